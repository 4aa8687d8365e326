/*
 * Opens a serial device for byte I/O. stty first sets the line raw at the given rate, then one
 * read-write descriptor backs both the input and the output stream, and close ends both. The
 * constructor throws IOException if stty exits non-zero or the wait for it is interrupted, and it
 * opens nothing in either case.
 */
package com.alrilor.portdrivelibrary.utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;

/**
 * A serial line opened as its device file, set raw at the baud rate with stty.
 */
public final class SerialPort {

    private FileDescriptor mFd;
    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;
    private InputStream mInputStream;

    /**
     * flags is kept for the callers' form; the line is always opened for reading and writing.
     */
    public SerialPort(File device, int baudRate, int flags) throws SecurityException, IOException {
        // stty fails on a path that is missing or no terminal, before anything is opened.
        Process stty = new ProcessBuilder("stty", "-F", device.getPath(), String.valueOf(baudRate), "raw",
                "-echo").redirectErrorStream(true).start();
        try {
            // stty's exit code is the only check made on the device. Its output is merged into
            // stdout and never read. A rate that stty does not accept also gives a non-zero code.
            if (stty.waitFor() != 0) {
                throw new IOException("cannot set " + device + " to " + baudRate);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        // Only the RandomAccessFile's descriptor is kept. Both streams below share it, so closing
        // either one releases the descriptor that both use.
        mFd = new RandomAccessFile(device, "rw").getFD();
        mFileInputStream = new FileInputStream(mFd);
        mFileOutputStream = new FileOutputStream(mFd);
        // Reads go through the channel, so close() or an interrupt ends a read that is waiting.
        mInputStream = Channels.newInputStream(mFileInputStream.getChannel());
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() {
        try {
            // Closing the channel stream closes the channel over mFd. Any IOException is printed
            // and swallowed, so close never throws.
            mInputStream.close();
            mFileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setFileDescriptor(FileDescriptor fd) {
        mFd = fd;
    }

    public void setFileInputStream(FileInputStream fileInputStream) {
        mFileInputStream = fileInputStream;
    }

    public void setFileOutputStream(FileOutputStream fileOutputStream) {
        mFileOutputStream = fileOutputStream;
    }
}
