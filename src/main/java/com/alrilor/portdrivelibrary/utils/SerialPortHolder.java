/*
 * Keeps one process-wide CommandSender and one SerialPort, each created on first request and
 * reused after that. closeSerialPort closes the port and drops it, so the next open builds a new
 * one.
 */
package com.alrilor.portdrivelibrary.utils;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;

public final class SerialPortHolder {

    private static CommandSender commandSender;
    private static SerialPort serialPort = null;


    public static CommandSender getCommandSender() {
        if (commandSender == null) {
            commandSender = new CommandSender();
        }
        return commandSender;

    }

    public static SerialPort openSerialPort(String path, int baudRate) throws SecurityException, IOException,
            InvalidParameterException {
        // Once a port exists, later calls return it unchanged and ignore path and baudRate, so
        // closeSerialPort must run first to reopen with other settings.
        if (serialPort == null) {

            serialPort = new SerialPort(new File(path), baudRate, 0);
        }
        return serialPort;
    }

    public static void closeSerialPort() {
        if (serialPort != null) {
            // 关闭串口
            serialPort.close();
            // 清空文件描述符
            serialPort.setFileDescriptor(null);
            // 清空文件输入流
            serialPort.setFileInputStream(null);
            // 清空文件输出流
            serialPort.setFileOutputStream(null);

            serialPort = null;
        }
    }

}
