/*
 * Declares a callback that receives a byte array and a length.
 */
package com.alrilor.portdrivelibrary.listener;

public interface DataListener {

    void onData(byte[] data, int len);
}
