package com.alrilor.portdrivelibrary;

import com.alrilor.portdrivelibrary.listener.DataListener;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the stream on its own thread and hands each chunk to the listener. It ends on interrupt,
 * on a missing stream or listener, at end of stream, or on any read error.
 */
public final class StreamReader extends Thread {
	
	private DataListener listener;
	private InputStream input;
	
	public StreamReader(InputStream input, DataListener listener){
		this.listener = listener;
		this.input = input;
	}

	@Override
	public final void run() {
		super.run();
		
		// Interrupt is only checked between reads, so a blocking read keeps the thread alive until
		// it returns.
		while (true) {
			if (isInterrupted()) {
				return;
			}
			
            try {  
            	
                // A fresh array for each read, so the listener may keep the one it was given.
                final byte[] buffer = new byte[64];
                
                if (input == null) {
                	return;
                }
                
                int size;
                if (listener != null) {
                	size = input.read(buffer);
                	if (size > 0) {
                		listener.onData(buffer, size);
                	} else if (size < 0) {
                		return;
                	}
                } else {
                	return;
                }
            
            } catch (final IOException e) {  
                e.printStackTrace();
                return;
            }
        }  
		
	}
	
}
