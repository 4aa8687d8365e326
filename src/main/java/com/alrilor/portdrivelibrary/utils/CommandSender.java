package com.alrilor.portdrivelibrary.utils;

/**
 * Handed out by SerialPortHolder.getCommandSender; commands themselves go through ReaderDevice.
 */
public final class CommandSender {
}
