package com.Mellador.Pi.connect;

import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * WebSocket client for the device's rosbridge socket. Screens subclass it to handle onMessage,
 * which runs on the socket's own thread; the other events are logged.
 */
public class JWebSocketClient extends WebSocketClient {
    private static final String TAG = "JWebSocketClient";

    public JWebSocketClient(URI serverUri) {
        super(serverUri);
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        Log.d(TAG, "open " + getURI() + " status " + handshake.getHttpStatus());
    }

    @Override
    public void onMessage(String message) {
        Log.d(TAG, "message " + message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.d(TAG, "close " + getURI() + " code " + code + " remote " + remote + " " + reason);
    }

    @Override
    public void onError(Exception ex) {
        Log.w(TAG, "error " + getURI(), ex);
    }
}
