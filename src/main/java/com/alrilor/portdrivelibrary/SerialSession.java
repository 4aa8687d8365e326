/*
 * Runs a serial-port session in which a background StreamReader passes received bytes to an inner
 * listener while the caller sends a command and waits for the reply. The listener collects hex
 * text in a shared buffer. Once the buffer holds a frame that passes the start, end, length and
 * checksum checks, the listener stores the payload as JSON and sets a volatile ready flag. write
 * clears that state and waitResponse polls the flag, so each write is followed by a waitResponse
 * between open and close.
 */
package com.alrilor.portdrivelibrary;

import android.os.SystemClock;
import android.util.Log;

import com.alrilor.portdrivelibrary.listener.DataListener;
import com.alrilor.portdrivelibrary.utils.HexUtils;
import com.alrilor.portdrivelibrary.utils.SerialPort;
import com.alrilor.portdrivelibrary.utils.SerialPortHolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

import org.json.JSONException;
import org.json.JSONObject;

public final class SerialSession {
	
	private OutputStream output;
	private InputStream input;
	private SerialPort serialPort;
	
	private StringBuffer buffer;
	private StreamReader reader;
	
	/**
	 * response is written before responseReady is set to true, so a thread that sees the flag also
	 * sees the stored response.
	 */
	private volatile boolean responseReady;
	private volatile String response;
	
	private DataListener listener = new DataListener() {
		@Override
		public final void onData(byte[] data, int size) {
	        if (buffer == null) {
	            buffer = new StringBuffer();
	        }
			buffer.append(HexUtils.bytesToHexRange(data, 0, size));

			Log.i("stringBuffer", buffer.toString());
			
			int index = buffer.toString().indexOf("02");
			// Returning without clearing the buffer keeps the partial data, so a frame that
			// arrives over several reads is assembled across calls.
			if (index == -1) {
				SerialSession.this.responseReady = false;
				return;
			}
			
			String newStr = buffer.toString().substring(index);
			Log.i("newStr", newStr);
			
			boolean stopFlag = newStr.endsWith("03");
			if (!stopFlag) {
				SerialSession.this.responseReady = false;
				return;
			}

			boolean isLengthValid = PortHelper.checkFrameLength(newStr);
			if (!isLengthValid) {
				SerialSession.this.responseReady = false;
				return;
			}
			
	        byte[] strBuf = HexUtils.hexToBytes(newStr);
			boolean isChecksumValid = PortHelper.checkChecksum(strBuf);
			if (!isChecksumValid) {
				SerialSession.this.responseReady = false;
				return;
			}
			
			String dataStr = "";
			try {
				dataStr = HexUtils.bytesToHex(PortHelper.extractPayload(strBuf));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// An empty payload clears the response without marking it ready, so waitResponse
			// returns "" only after its timeout.
			if (dataStr.equals("")) {
				SerialSession.this.response = "";
				return;
			}
			
	        JSONObject json = new JSONObject();
	        try {
	            // For example, payload 0F1000ABCD gives com 0F10 and para ABCD; the third byte is
	            // not kept.
	            json.put("com", dataStr.substring(0, 4));
	            if (dataStr.length() > 6) {
	                json.put("para", dataStr.substring(6));
	            } else {
	                json.put("para", "");
	            }

	            SerialSession.this.response = json.toString();
	            
	        } catch (JSONException e) {
	            e.printStackTrace();
	            SerialSession.this.response = "";
	        }
	        
	        SerialSession.this.responseReady = true;
	        
		}
	};
	
	public final void open(String path, int baudRate) throws InvalidParameterException, SecurityException, IOException {
		if (buffer == null) {
			buffer = new StringBuffer();
		}
		
		serialPort = SerialPortHolder.openSerialPort(path, baudRate);
		 
		input = serialPort.getInputStream();
		output = serialPort.getOutputStream();
		
		// If a reader thread is already running, startReader returns it unchanged and this
		// listener receives no data.
		reader = (StreamReader) PortHelper.startReader(input, listener);
	}
	
	
	public final int write(String cmd) throws IOException {
		
		// Clearing before sending keeps leftover bytes or an old reply from being taken as the
		// answer to this command.
		buffer.setLength(0);
		response = "";
		responseReady = false;
		
		Log.i("writeData", cmd);
		
		byte[] bytes = HexUtils.hexToBytes(cmd);
		output.write(bytes);
		return 1;
	}
	
	// Busy-waits until the listener has a complete frame or the timeout (seconds) elapses
	public final String waitResponse(int timeout) {
		long start = SystemClock.elapsedRealtime();
		
		while (true) {
			long end = SystemClock.elapsedRealtime();
			// The timeout is in seconds, so 5 means 5000 ms; with 0 the loop ends at once.
			if (end - start >= timeout * 1000) {
				break;
			}
			
			if (responseReady) {
				break;
			}
		}
		
        buffer.setLength(0);
        responseReady = false;
        return response;
	}
	
	
	public final void close() throws IOException {
		PortHelper.stopReader();
		
		if (reader != null) {
			reader = null;
		}

		SerialPortHolder.closeSerialPort();

		if (serialPort != null) {
			serialPort = null;
		}

		if (output != null) {
			output.flush();
			output.close();
			output = null;
		}
		
		if (input != null) {
			input.close();
			input = null;
		}

		// write and waitResponse use buffer, so open must run again before either of them is
		// called.
		buffer = null;
	}
	

}
