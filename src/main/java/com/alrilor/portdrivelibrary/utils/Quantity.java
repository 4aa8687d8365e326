/*
 * Holds the reader's USB identifiers, parameter codes and command codes, plus the builder that
 * wraps a command into a frame. buildFrame emits "02", a length field, the command, the shared
 * sequence number bseq, the data, an XOR checksum over everything before it, and "03". Command
 * codes are four hex digits, and the first two decide how data is encoded. Several groups reuse
 * the same values, such as "00" or "93", so a constant's meaning depends on the command it goes
 * with.
 */
package com.alrilor.portdrivelibrary.utils;

import android.util.Log;

public class Quantity {

    /**
     * USB参数 厂商id 产品id 类id 子类id
     */
    public final static int vendorId = 9595;
    public final static int productId = 12305;
    public final static int classId = 3;
    public final static int subclassId = 0;
    public final static int protocolId = 0;
    public final static String ACTION_USB_PERMISSION = "com.alrilor.t10.usb";

    /**
     * 接触式ESAM卡
     */

    public static final String TOUCH_CASSETTE_1 = "00";
    public static final String TOUCH_CASSETTE_2 = "01";
    public static final String SIM_1 = "02";
    public static final String SIM_2 = "03";
    public static final String SIM_3 = "04";
    public static final String SIM_4 = "05";
    public static final String ESAM = "07";



    /**
     * This field is public and mutable. buildFrame reads it for every frame but never assigns it,
     * so it changes only where other code sets it.
     */
    public static int bseq = 0; // 发送的帧序号

    /**
     * 波特率
     */
    public static final String BAUD_RATE_9600 = "00";
    public static final String BAUD_RATE_19200 = "01";
    public static final String BAUD_RATE_38400 = "02";
    public static final String BAUD_RATE_57600 = "03";
    public static final String BAUD_RATE_115200 = "04";


    /**
     * 电压
     */
    public static final String VOLTAGE_5 = "00";
    public static final String VOLTAGE_3_3 = "01";
    public static final String VOLTAGE_1_8 = "02";

    /**
     * type_A寻卡模式
     */
    public static final String MODE_SELEC_FREE = "26";
    /**
     * HealthCardPro.card sends MODE_SELEC_FREE when its mode is 0 and MODE_SELEC_ALL for any other
     * mode.
     */
    public static final String MODE_SELEC_ALL = "52";

    /**
     * 非接触式卡
     */
    public static final String CONTACT_EQUALS_ONE = "93";
    public static final String CONTACT_EQUALS_TWO = "95";
    public static final String CONTACT_EQUALS_THREE = "97";

    /**
     * 二代证
     */
    //可获取的信息
    public static final String ALL_INFO = "00";
    public static final String NAME = "01";
    public static final String SEX = "02";
    public static final String NATION = "03";
    public static final String BIRTH = "04";
    public static final String ID_NUM = "06";
    public static final String ADDRESS = "05";
    public static final String ISS_AUTH = "07";
    public static final String EXP_DATA_START = "08";
    public static final String EXP_DATA_END = "09";
    public static final String PICTURE = "0A";




    public static final String IC_CARD_INFO = "ICCardInfo";
    public static final String GET_TX_DETAIL = "GetTxDetail";
    public static final String GEN_ARQC = "GenARQC";
    public static final String ARPC_EXE_IC_SCRIPT = "ARPCExeICScript";

    /**
     * 二代证卡类型
     */
    public static final String CARD_GRADE_1 = "93";
    public static final String CARD_GRADE_2 = "95";
    public static final String CARD_GRADE_3 = "97";


    /**
     * ULtraLight验证类型
     */

    public static final String VERIFICATION_TYPE_A = "60";
    public static final String VERIFICATION_TYPE_B = "61";



    /**
     * 设备指令码
     */
    public static final String writeData1 = "0550";
    /**
     * Codes starting with 03 or 04 have odd-length data left-padded in buildFrame; HealthCardPro
     * uses exist, coldReset and APDU from this group.
     */
    public static final String exist = "0300";
    public static final String coldReset = "0301";
    public static final String APDU = "0304";
    public static final String downElec ="0303";

    /**
     * HealthCardPro uses rfReset, rfClose, rfRats, rfCardResetATS and proCommandInt from this
     * group.
     */
    public static final String rfReset ="0400";
    public static final String rfRats = "0401";
    public static final String rfContact = "0402";
    public static final String selectCard_1 = "0403";
    public static final String selectCard_2 = "0430";
    public static final String verification_secret_key = "0404";
    public static final String verification_secret_key_ciphertext = "0440";
    public static final String verification_secret_no_key = "0441";
    public static final String read_piece_data = "0405";
    public static final String write_piece_data = "0406";
    public static final String init_wallet = "0407";
    public static final String read_wallet_value = "0408";
    public static final String wallet_appreciation = "0409";
    public static final String wallet_withhold = "040A";
    public static final String wallet_backups = "040B";
    public static final String RF_TYPE_A_termination = "040C";
    public static final String RF_TYPE_A_termination_no_timeout = "0437";
    public static final String rfCardReset = "0410";
    public static final String rfCardResetATS = "0443";
    public static final String proCommandInt = "0411";
    public static final String rfClose = "040D";

    public static final String readIdCard = "0420";
    public static final String idCardState = "0421";
    public static final String idCardInfo = "0422";

    /**
     * 磁条卡
     */

    public static final String magneticStripeCard = "0700";
    public static final String twoPathwayEncryptData = "0704";
    public static final String uploadSecretKey = "0705";
    public static final String plaintextSecretKey = "0706";
    public static final String workSecretKey = "0707";
    public static final String versions = "0F10";
    public static final String startCreditCard = "0701";
    public static final String magneticStripeCardData = "0703";
    public static final String StopCard = "0702";



    /**
     * 组帧
     *
     * @param writeData 设备指令
     * @param data     数据
     * @return 完整帧
     */


    public static String buildFrame(String writeData, String data) {

        String frame;

        // With no data the frame carries only the command and sequence number; a null data throws
        // NullPointerException at this call.
        if (data.equals("")) {
            writeData = writeData + DigitalTrans.intToHex(bseq, 2);
            // The length field counts bytes from the command to the end of the data, not the
            // checksum or "03"; for example, 4 + 2 + 6 hex digits give 6.
            frame = "02" + DigitalTrans.intToHex(writeData.length() / 2, 8) + writeData;
            String checksum = Quantity.computeChecksum(frame);
            frame = frame + checksum + "03";
            return frame;
        } else {
            // Both substrings need a writeData of at least four characters, which every command
            // constant here has.
            String command = writeData.substring(0, 4);
            String group = writeData.substring(0, 2);

            if (group.equals("03") || group.equals("04")) {
                if (data.length() % 2 != 0) {
                    // Padding keeps whole bytes, so "123" becomes "0123"; without it, length / 2
                    // would drop the odd digit.
                    data = "0" + data;
                }
                if (command.equals(proCommandInt)) {
                    // The count is taken from the padded data, so "0123" yields 2.
                    String byteCount = DigitalTrans.intToHex(data.length() / 2, 4);
                    writeData = writeData + DigitalTrans.intToHex( bseq, 2) + byteCount + data;
                } else {
                    writeData = writeData + DigitalTrans.intToHex( bseq, 2) + data;
                }

            } else if(command.equals(magneticStripeCard)) {
                // data must be decimal text such as "12", which is converted to hex with width 2;
                // non-numeric text throws NumberFormatException, and buildFrame does not catch it.
                writeData = writeData + DigitalTrans.intToHex(bseq, 2)+DigitalTrans.intToHex(Integer.parseInt(data), 2);
            }else {
                writeData = writeData + DigitalTrans.intToHex( bseq, 2) + data;
            }



            frame = "02" + DigitalTrans.intToHex(writeData.length() / 2, 8) + writeData;
            String checksum = Quantity.computeChecksum(frame);
            Log.i("dataXor(value)", checksum);
            frame = frame + checksum + "03";
            return frame;
        }

    }


    /**
     * XORs every byte of the hex string, including the leading 02 and the length field; for
     * example, bytes 02 and 03 give 01. Negative bytes sign-extend into lrc, but the cast back to
     * byte keeps only the low eight bits.
     */
    private static String computeChecksum(String data) {
        int lrc = 0;
        byte[] bytes = HexUtils.hexToBytes(data);
        for (byte b : bytes) {
            lrc = lrc ^ b;
        }
        return HexUtils.byteToHex((byte) lrc);

    }


}
