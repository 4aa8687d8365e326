package com.alrilor.portdrivelibrary.procotol;

import android.content.Context;

import com.alrilor.portdrivelibrary.PortHelper;

import java.io.IOException;

public class PortsOperation {

    /**
     * 设置USB权限
     * <p>
     * 参数：Object—Context
     */
    public void setUsbPermission(Object o) {
        // o must be a Context; any other type throws ClassCastException.
        Context context = (Context) o;
        PortHelper.getDevice().requestPermission(context);
    }


    /**
     * 打开设备
     *
     * @param port     串口接口名
     * @param baudRate 波特率
     * @return 0:成功打开设备   -1：打开设备失败
     */

    public int openPort(String port, int baudRate) {
        try {
            // Only IOException maps to -1; other exceptions propagate to the caller.
            PortHelper.getDevice().connect(port, baudRate);
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }


    /**
     * 关闭设备
     *
     * @return 0:成功   -1：失败
     */

    public int closePort() {
        try {
            // The current device is disconnected before it is cleared. If disconnect
            // throws, clearDevice is skipped and -1 is returned.
            PortHelper.getDevice().disconnect();
            PortHelper.clearDevice();
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

}
