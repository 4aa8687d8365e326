/*
 * Wraps health-card reader commands as Java calls that return status codes or strings. Each method
 * logs its name and sends a Quantity command code, with optional hex data, through
 * PortHelper.getDevice(), the same accessor PortsOperation uses to connect and disconnect. The
 * reply is then parsed as JSON with a "com" status and a "para" data field. Int methods map "0000"
 * to 0 and any other status to -1, while String methods join "com" and "para" with one space. An
 * IOException becomes -2 or "7771", and a JSONException becomes -3 or "7772".
 */
package com.alrilor.portdrivelibrary.procotol;

import android.util.Log;

import com.alrilor.portdrivelibrary.PortHelper;
import com.alrilor.portdrivelibrary.utils.DigitalTrans;
import com.alrilor.portdrivelibrary.utils.Quantity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class HealthCardPro {

    /**
     * 设置CPU卡
     *
     * @param value 地址码
     * @return 0 设置成功
     * -1 设置失败
     * -2 通讯异常
     * -3 应答解析失败
     */
    public int setCpu(String value) {
        try {
            Log.i("setCpu", "&&&&&&&&&&&&&&&&setCpu&&&&&&&&&&&&&");
            // The address code goes out as the data of the exist command (0300), and buildFrame
            // left-pads it with "0" when its hex length is odd.
            String s = PortHelper.getDevice().sendAndReceive(Quantity.exist, value, 5);
            JSONObject jsonObject = new JSONObject(s);
            // optString gives an empty string when "com" is absent, so such a reply counts as
            // failure (-1) rather than as a parse error.
            if (jsonObject.optString("com").equals("0000")) {
                return 0;
            } else {
                return -1;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -2;
        } catch (JSONException e) {
            e.printStackTrace();
            return -3;
        }
    }

    /**
     * 射频复位
     *
     * @param time 0：关闭射频；其他值：射频复位
     * @return 0   成功<br>
     * -1  失败<br>
     * -2  通讯异常<br>
     * -3  应答解析失败<br>
     */
    public int reset(int time) {
        try {
            Log.i("reset", "&&&&&&&&&&&&&&&&reset&&&&&&&&&&&&&");
            String s;
            // Only exactly 0 closes the RF field; any other value, negative ones included, sends
            // the reset command.
            if (time == 0) {
                s = PortHelper.getDevice().sendCommand(Quantity.rfClose, 5);

            } else {
                s = PortHelper.getDevice().sendCommand(Quantity.rfReset, 5);
            }
            JSONObject jsonObject = new JSONObject(s);
            if (jsonObject.optString("com").equals("0000")) {
                return 0;
            } else {
                return -1;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -2;
        } catch (JSONException e) {
            e.printStackTrace();
            return -3;
        }
    }

    /**
     * rf_card
     * <p>
     * 参数：mode 0：寻卡方式0x26；其他值：寻卡方式0x52
     *
     * @param mode
     * @return 应答码与数据，以空格分隔<br>
     * "7771"	通讯异常<br>
     * "7772"	应答解析失败<br>
     */
    public String card(int mode) {
        try {
            Log.i("card", "&&&&&&&&&&&&&&&&card&&&&&&&&&&&&&");
            String s;
            // mode 0 searches with 26 (MODE_SELEC_FREE); any other value searches with 52.
            if (mode == 0) {
                s = PortHelper.getDevice().sendAndReceive(Quantity.rfRats, Quantity.MODE_SELEC_FREE, 5);
            } else {
                s = PortHelper.getDevice().sendAndReceive(Quantity.rfRats, Quantity.MODE_SELEC_ALL, 5);
            }
            JSONObject jsonObject = new JSONObject(s);
            // Status and data are joined even when the status is not "0000", so a reply without
            // "para" still ends with a trailing space.
            return jsonObject.optString("com") + " " + jsonObject.optString("para");
        } catch (IOException e) {
            e.printStackTrace();
            return "7771";
        } catch (JSONException e) {
            e.printStackTrace();
            return "7772";
        }
    }

    /**
     * 非接触式卡复位（带ATS）
     *
     * @return 成功时返回应答码与去掉头部后的数据，以空格分隔；失败时返回应答码 <br>
     * "7771"	通讯异常 <br>
     * "7772"	应答解析失败 <br>
     */
    public String pro_reset() {
        try {
            Log.i("pro_reset", "&&&&&&&&&&&&&&&&pro_reset&&&&&&&&&&&&&");
            String s = PortHelper.getDevice().sendCommand(Quantity.rfCardResetATS, 5);
            JSONObject jsonObject = new JSONObject(s);
            String com = jsonObject.optString("com");
            // On any status other than "0000" only the code comes back, with no space and no data
            // part, so callers must handle both shapes.
            if (!com.equals("0000")) {
                return com;
            } else {
                String para = jsonObject.optString("para");
                // 第二个字节给出需跳过的字节数，再加上前两个字节
                int difference = 4 + 2 * DigitalTrans.hexToInt(para.substring(2, 4));
                // For example, if the second byte reads as 3, difference is 4 + 6 = 10, so the
                // first 10 hex digits (5 bytes) are dropped. A para shorter than 4 digits, or
                // shorter than difference, throws StringIndexOutOfBoundsException and is reported
                // as "7772".
                String substring = para.substring(difference);
                return com + " " + substring;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "7771";
        } catch (JSONException | StringIndexOutOfBoundsException e) {
            e.printStackTrace();
            return "7772";
        }
    }

    /**
     * iccpureset
     * 功能：对接触式卡进行复位
     *
     * @param time 复位参数，后面补"0000"发送
     * @return 应答码与数据，以空格分隔 <br>
     * "7771"	通讯异常<br>
     * "7772"	应答解析失败<br>
     */
    public String cpureset(String time) {
        try {
            Log.i("cpureset", "&&&&&&&&&&&&&&&&cpureset&&&&&&&&&&&&&");
            // The payload is time plus "0000"; if time has an odd number of digits, buildFrame
            // pads the whole payload with a leading "0".
            String s = PortHelper.getDevice().sendAndReceive(Quantity.coldReset, time + "0000", 5);
            JSONObject jsonObject = new JSONObject(s);
            return jsonObject.optString("com") + " " + jsonObject.optString("para");
        } catch (IOException e) {
            e.printStackTrace();
            return "7771";
        } catch (JSONException e) {
            e.printStackTrace();
            return "7772";
        }
    }

    /**
     * 执行非接触式CPU卡指令，返回卡应答数据
     *
     * @param data 发送数据
     * @return 应答码与数据，以空格分隔<br>
     * "7771"：通讯异常<br>
     * "7772"：应答解析失败
     */
    public String pro_commandlink(String data) {
        try {
            Log.i("pro_commandlink", "&&&&&&&&&&&&&&&&pro_commandlink&&&&&&&&&&&&&");
            // proCommandInt is the one command for which Quantity.buildFrame inserts a byte count
            // of the padded data ahead of that data.
            String s = PortHelper.getDevice().sendAndReceive(Quantity.proCommandInt, data, 5);
            JSONObject jsonObject = new JSONObject(s);
            return jsonObject.optString("com") + " " + jsonObject.optString("para");
        } catch (IOException e) {
            e.printStackTrace();
            return "7771";
        } catch (JSONException e) {
            e.printStackTrace();
            return "7772";
        }
    }


    /**
     * 向接触式CPU卡发送APDU指令
     * 命令：0304
     *
     * @param length
     * @param data
     * @return 应答码与数据，以空格分隔；"7771"：通讯异常 "7772"：应答解析失败
     */
    public String cpuapdusource(String length, String data) {
        try {
            Log.i("cpuapdusource", "&&&&&&&&&&&&&&&&cpuapdusource&&&&&&&&&&&&&");
            // length and data are concatenated without any conversion, so length must already be
            // hex text; an odd total is padded by buildFrame.
            String s = PortHelper.getDevice().sendAndReceive(Quantity.APDU, length + data, 5);
            JSONObject jsonObject = new JSONObject(s);
            return jsonObject.optString("com") + " " + jsonObject.optString("para");
        } catch (IOException e) {
            e.printStackTrace();
            return "7771";
        } catch (JSONException e) {
            e.printStackTrace();
            return "7772";
        }

    }

}
