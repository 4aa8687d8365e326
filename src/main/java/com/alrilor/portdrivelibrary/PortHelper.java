/*
 * Keeps process-wide static singletons (a reader thread, a ReaderDevice and a USB connection)
 * along with the frame checks that both transports run on replies. A reply goes through
 * checkFrameLength as hex text, then through checkChecksum and extractPayload as bytes. Each
 * getter or starter creates its object on first use and returns that same object until the
 * matching stop, clear or release call drops it.
 */
package com.alrilor.portdrivelibrary;

import android.hardware.usb.UsbManager;

import com.alrilor.portdrivelibrary.listener.DataListener;
import com.alrilor.portdrivelibrary.utils.HexUtils;
import com.alrilor.portdrivelibrary.utils.UsbConnection;

import java.io.InputStream;

public class PortHelper {

	private static Thread readerThread = null;
	
	/**
	 * While a reader is set, the arguments are ignored and the running thread is returned, so a
	 * second stream gets no reader until stopReader runs.
	 */
	public static Thread startReader(Object inputStream, DataListener listener) {
		if (readerThread == null) {
			readerThread = new StreamReader((InputStream) inputStream, listener);
			readerThread.start();
		}
		return readerThread;
	}
	
	public static void stopReader() {
		if (readerThread != null) {
			// The StreamReader checks this flag only between reads.
			readerThread.interrupt();
			readerThread = null;
		}
	}
	
	private static ReaderDevice device = null; 
	public static ReaderDevice getDevice() {
		if (device == null) {
			device = new ReaderDevice();
		}
		return device;
	}

	public static void clearDevice() {
		if (device != null) {
			device = null;
		}
	}
	
	/**
	 * Reads the 4 length bytes after the start byte as one big-endian hex number, then copies that
	 * many bytes from offset 5: for example, 02 00000003 AABBCC .. 03 gives length 3 and payload
	 * AABBCC.
	 */
	public static byte[] extractPayload(byte[] strBuf) throws Exception {
		byte[] lenBuf = new byte[4];
		System.arraycopy(strBuf, 1, lenBuf, 0, lenBuf.length); // 获取长度
		int length = Integer.parseInt(HexUtils.bytesToHex(lenBuf), 16); // 数据包总长度（16进制）
		byte[] dataBuf = new byte[length]; // 数据
		System.arraycopy(strBuf, 5, dataBuf, 0, dataBuf.length); // 拷贝数据
		return dataBuf;
	}
	
	// Hex frame: 1 start byte, 4 length bytes, payload, checksum byte, end byte
	public static boolean checkFrameLength(String data) {
        try {
            String lenStr = data.subSequence(2, 10).toString();
            int length = Integer.parseInt(lenStr, 16);

            // A length of 3 means 3 payload bytes plus 7 framing bytes, which is 10 bytes or 20
            // hex chars.
            if (data.length() != (length << 1) + 14) {
                return false;
            } else {
                return true;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }
    }
	
	// XOR of all bytes before the checksum must equal the checksum byte
	public static boolean checkChecksum(byte[] packet) {
		try {
	        byte[] lrcData = new byte[packet.length-2];
	        System.arraycopy(packet, 0, lrcData, 0, packet.length-2);

	        // The running XOR leaves in the last element the XOR of every byte from the start byte
	        // up to the one before the checksum.
	        for (int j = 0; j < lrcData.length - 1; ++j) {
	            lrcData[j + 1] = (byte) (lrcData[j] ^ lrcData[j + 1]);
	        }

	        String lrc = HexUtils.byteToHex(lrcData[lrcData.length - 1]);
	        String lrcResp = HexUtils.byteToHex(packet[packet.length-2]);

	        if (lrc.equals(lrcResp)) {
	            return true;
	        } else {
	            return false;
	        }

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
    }
	
	private static UsbConnection usbDriver = null;
	/**
	 * The manager from the first call is kept, and the arguments of later calls are ignored until
	 * releaseUsbDriver runs.
	 */
	public static UsbConnection getUsbDriver(UsbManager usbManager){
		if(usbDriver == null){
			usbDriver = new UsbConnection(usbManager);  
		}
		return usbDriver;
	}
	
	public static void releaseUsbDriver() {
		if (usbDriver != null) {
			usbDriver.close();
			usbDriver = null;
		}
	}
	
}
