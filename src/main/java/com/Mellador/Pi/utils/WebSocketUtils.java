package com.Mellador.Pi.utils;

import android.util.Log;

import org.java_websocket.client.WebSocketClient;

/**
 * Shared socket teardown for the ROS screens.
 */
public class WebSocketUtils {
    /**
     * Closes the screen's WebSocket client if it exists and is not already closed. The caller's
     * field still refers to the closed client; it is replaced on the next resume.
     */
    public static void disconnectAllSocket(WebSocketClient client) {
        if (client == null) {
            return;
        }
        try {
            if (!client.isClosed()) {
                client.close();
            }
        } catch (Exception e) {
            Log.w("WebSocketUtils", "close failed", e);
        }
    }
}
