package com.Mellador.Pi.connect;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * One blocking TCP connection to a device port. Callers run every call off the UI thread; no
 * method throws, failures are logged and reported through the return values.
 */
public class TcpSocket {
    private static final String TAG = "TcpSocket";
    private static final int CONNECT_TIMEOUT_MS = 3000;

    private volatile Socket socket;
    private volatile InputStream in;
    private volatile OutputStream out;

    /**
     * Opens the connection, closing any earlier one first, and waits up to 3 s for it. A Close
     * from another thread aborts the wait. Returns whether it is connected.
     */
    public boolean Connect(String host, int port) {
        Close();
        Socket s = new Socket();
        socket = s;
        try {
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            s.setTcpNoDelay(true);
            in = s.getInputStream();
            out = s.getOutputStream();
            return true;
        } catch (Exception e) {
            Log.w(TAG, "connect " + host + ":" + port + " failed: " + e);
            Close();
            return false;
        }
    }

    /** Writes all bytes. */
    public void Send(byte[] data) {
        Send_Byte(data, 0, data.length);
    }

    /** Writes the string's UTF-8 bytes. */
    public void Send_Str(String text) {
        Send(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes length bytes of data starting at offset. */
    public synchronized void Send_Byte(byte[] data, int offset, int length) {
        OutputStream stream = out;
        if (stream == null) {
            Log.w(TAG, "send while not connected");
            return;
        }
        try {
            stream.write(data, offset, length);
            stream.flush();
        } catch (IOException e) {
            Log.w(TAG, "send failed: " + e);
        }
    }

    /**
     * Returns the bytes that have already arrived, without waiting, or null when none are
     * waiting or the socket is not connected. Callers poll it.
     */
    public byte[] Read() {
        InputStream stream = in;
        if (stream == null) {
            return null;
        }
        try {
            int available = stream.available();
            if (available <= 0) {
                return null;
            }
            byte[] buf = new byte[available];
            int n = stream.read(buf);
            if (n <= 0) {
                return null;
            }
            if (n < available) {
                byte[] part = new byte[n];
                System.arraycopy(buf, 0, part, 0, n);
                return part;
            }
            return buf;
        } catch (IOException e) {
            Log.w(TAG, "read failed: " + e);
            return null;
        }
    }

    /** Closes the connection; safe to call at any time and more than once. */
    public void Close() {
        Socket s = socket;
        socket = null;
        in = null;
        out = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Log.w(TAG, "close failed: " + e);
            }
        }
    }
}
