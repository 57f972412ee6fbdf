// Discovery: one UDP datagram holding the ASCII query "DISCOVER" goes to port 9027 of the
// broadcast address 255.255.255.255 (through Parameters.host, so a stand-in on this machine can
// answer). Every robot answers with one datagram holding its name in UTF-8, e.g. "SPIDER:1A2B3C";
// the answer's source address is the robot's address. Answers are collected for 2.5 s.
package com.Mellador.Pi.connect;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.Mellador.Pi.utils.Parameters;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Finds robots on the local network and reports their names by address.
 */
public class Scanner {
    private static final String TAG = "Scanner";
    private static final int PORT = 9027;
    private static final byte[] QUERY = "DISCOVER".getBytes(StandardCharsets.US_ASCII);
    private static final int LISTEN_MS = 2500;

    private final Handler mainHandler;
    private OnScanOverListener listener;

    public Scanner(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    public void setOnScanOverListener(OnScanOverListener listener) {
        this.listener = listener;
    }

    /**
     * Starts one scan in the background. The listener gets the result on the main thread, an empty
     * map when nobody answered or the network is unusable.
     */
    public void scanAll() {
        new Thread("Scanner") {
            @Override
            public void run() {
                final Map<InetAddress, String> found = scan();
                final InetAddress local = localAddress();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onResult(found, local);
                        }
                    }
                });
            }
        }.start();
    }

    private Map<InetAddress, String> scan() {
        Map<InetAddress, String> found = new LinkedHashMap<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            InetAddress target = InetAddress.getByName(Parameters.host("255.255.255.255"));
            socket.send(new DatagramPacket(QUERY, QUERY.length, target, PORT));
            long deadline = System.currentTimeMillis() + LISTEN_MS;
            byte[] buf = new byte[512];
            while (true) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                socket.setSoTimeout((int) left);
                DatagramPacket reply = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException e) {
                    break;
                }
                String name = new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8).trim();
                if (!name.isEmpty()) {
                    found.put(reply.getAddress(), name);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "scan failed: " + e);
        }
        return found;
    }

    /** First IPv4 address of an active, non-loopback interface, or null. */
    private static InetAddress localAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "no local address: " + e);
        }
        return null;
    }

    public interface OnScanOverListener {
        /**
         * Called on the main thread with each robot's name by address and this phone's address
         * (null when unknown).
         */
        void onResult(Map<InetAddress, String> map, InetAddress currInetAddress);
    }
}
