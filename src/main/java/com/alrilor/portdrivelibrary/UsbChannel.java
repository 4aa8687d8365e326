/*
 * Exchanges framed commands with the device over USB control transfers on the shared connection
 * from PortHelper. sendControl writes a whole frame in one transfer and resets the read state.
 * receiveResponse then reads 64-byte transfers, takes the payload length from the first one, keeps
 * reading until the frame is complete, and checks and parses it the same way the serial path does.
 * The two calls must run in that order for each command, because the packet counters are kept in
 * fields.
 */
package com.alrilor.portdrivelibrary;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.alrilor.portdrivelibrary.utils.DigitalTrans;
import com.alrilor.portdrivelibrary.utils.HexUtils;
import com.alrilor.portdrivelibrary.utils.Quantity;
import com.alrilor.portdrivelibrary.utils.UsbConnection;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class UsbChannel {
	
	private UsbManager usbManager;
	private UsbConnection usbDriver;
	private UsbDeviceConnection connection;
	
	private StringBuffer buffer;
	
	private int packetIndex;
	private int totalPackets;
	private boolean awaitingLength;
	private int dataLength;
	
	public UsbChannel(UsbManager usbManager) {
		this.usbManager = usbManager;
	}

	public final void open(UsbDevice usbDevice) throws IOException {
		buffer = new StringBuffer();

        usbDriver = PortHelper.getUsbDriver(usbManager);
		// Throws a bare IOException when the shared connection cannot open the device.
		if (!usbDriver.open(usbDevice)) {
            throw new IOException();
        }

        connection = usbDriver.getConnection();

	}
	
	public final int sendControl(String command, int timeout) {
		if (connection == null) {
            return -1;
        }
		
		Log.i("command", command);
		byte[] bytes = HexUtils.hexToBytes(command);
		
		// The timeout in seconds is converted to milliseconds. The result is the number of bytes
		// transferred, or a negative value on failure.
		int status = connection.controlTransfer(
				33, 
				9, 
				768, 
				0, 
				bytes, bytes.length, 
				timeout * 1000);
		
		// The read state is reset even when the transfer failed, so a following receiveResponse
		// starts from an empty buffer and expects a length packet.
		this.buffer.setLength(0);
		
		awaitingLength = true;
		totalPackets = 0;
		dataLength = 0;
		packetIndex = 0;
		
		return status;
	}

	public final String receiveResponse(String command, int timeout) {
		
		while (true) {
			byte[] readBuffer = new byte[64];
			int readLen = connection.controlTransfer(
	                161,
	                1,
	                768,
	                0,
	                readBuffer, readBuffer.length,
	                timeout * 1000);
			
			// The first packet carries the payload length; derive how many packets to read
			if (awaitingLength) {  
                Log.i("len", readLen + "");
                
                if (readLen <= 0) {
                	return "";
                }

                awaitingLength = false;
                byte[] lenBuf = new byte[4];
                System.arraycopy(readBuffer, 1, lenBuf, 0, lenBuf.length);
                Log.i("lenBuf", HexUtils.bytesToHex(lenBuf));
                String lenStr = HexUtils.bytesToHex(lenBuf);
                dataLength = DigitalTrans.parseInt(lenStr, -1, 16);
                Log.i("length", dataLength + "");

                // The upper bound keeps (dataLength + 7) << 1 from overflowing when the frame's
                // hex length is computed below; a negative parse result is also rejected.
                if (dataLength < 0 || dataLength > (Integer.MAX_VALUE >> 1) - 7) {
                	return "";
                }
                
                if (command.equals(Quantity.versions) && dataLength > 256) {
                	return "";
                }
                
                // Rounds the frame size up to whole reads: dataLength 100 gives 107 bytes, and
                // with 64-byte reads 107 / 64 is 1 remainder 43, so 2 packets are needed.
                if ((dataLength + 7) % readLen == 0) {
                    totalPackets = (dataLength + 7) / readLen;
                } else {
                    totalPackets = (dataLength + 7) / readLen + 1;
                }
            }
			
			if (readLen <= 0) {
				return "";
			}
			
			// All 64 bytes are appended even after a short read; the substring below trims the
			// text to the frame's size.
			buffer.append(HexUtils.bytesToHex(readBuffer));
			++packetIndex;
			
			if (packetIndex < totalPackets) {
				continue;
			}
			
			break;
		}
		
		// Frame is payload plus 7 bytes of framing, two hex chars per byte
		String dataStr = buffer.toString().substring(0, (dataLength + 7) << 1);
		Log.i("dataStr", dataStr);
		
		if (!dataStr.startsWith("02")) {
            return "";
        }
		
		if (!dataStr.endsWith("03")) {
            return "";
        }
		
		boolean isLengthValid = PortHelper.checkFrameLength(dataStr);
		if (!isLengthValid) {
			return "";
		}
		
		byte[] strBuf = HexUtils.hexToBytes(dataStr);
		boolean isChecksumValid = PortHelper.checkChecksum(strBuf);
		if (!isChecksumValid) {
			return "";
		}
		
		String dataBuf = "";
		try {
			dataBuf = HexUtils.bytesToHex(PortHelper.extractPayload(strBuf));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (dataBuf.equals("")) {
			return "";
		}
		
		JSONObject json = new JSONObject();
        try {
            json.put("com", dataBuf.substring(0, 4));
            if (dataBuf.length() > 6) {
                json.put("para", dataBuf.substring(6));
            } else {
                json.put("para", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

        return json.toString();
	}
	
	/**
	 * Releasing closes the process-wide connection held by PortHelper, which ends it for every
	 * caller of getUsbDriver.
	 */
	public final void close() throws IOException {
		PortHelper.releaseUsbDriver();
		
		if (usbDriver != null) {
			usbDriver = null;
		}
		
		if (connection != null) {
			connection = null;
		}
		
		buffer = null;
	}
	
}
