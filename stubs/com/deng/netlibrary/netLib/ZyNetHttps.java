// Stand-in for the unavailable library com.deng.netlibrary: ZyNetHttps, JSON-RPC 2.0 requests over HTTP.
package com.deng.netlibrary.netLib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.deng.netlibrary.netLib.response.StrResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Posts JSON-RPC 2.0 requests, {"jsonrpc":"2.0","method":m,"params":[...],"id":n}, to a device's
 * HTTP RPC port. Use: getInstances().newBuilder(url, method).tag(..).type(..)
 * .params_array(ints, strings, floats).callBack(handler).RPC().
 */
public class ZyNetHttps {
    private static final String TAG = "ZyNetHttps";
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int READ_TIMEOUT_MS = 5000;
    private static final ZyNetHttps INSTANCE = new ZyNetHttps();

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicInteger nextId = new AtomicInteger(1);

    public static ZyNetHttps getInstances() {
        return INSTANCE;
    }

    public Builder newBuilder(String url, String method) {
        return new Builder(url, method);
    }

    /**
     * One request being put together; RPC() sends it.
     */
    public class Builder {
        private final String url;
        private final String method;
        private Object tag;
        private int type;
        private Object params = new JSONArray();
        private StrResponseHandler handler;

        Builder(String url, String method) {
            this.url = url;
            this.method = method;
        }

        /**
         * Owner of the request. When it is an Activity that has been destroyed by the time the reply
         * arrives, the callbacks are skipped.
         */
        public Builder tag(Object tag) {
            this.tag = tag;
            return this;
        }

        /** Caller's number for this request, handed back to every callback. */
        public Builder type(int type) {
            this.type = type;
            return this;
        }

        /** Positional params: the ints, then the strings, then the floats; null arrays are skipped. */
        public Builder params_array(int[] ints, String[] strings, float[] floats) {
            JSONArray array = new JSONArray();
            if (ints != null) {
                for (int i : ints) {
                    array.put(i);
                }
            }
            if (strings != null) {
                for (String s : strings) {
                    array.put(s);
                }
            }
            if (floats != null) {
                for (float f : floats) {
                    // Through the decimal text, so 0.1f goes out as 0.1 and not 0.10000000149011612.
                    array.put(Double.valueOf(Float.toString(f)));
                }
            }
            params = array;
            return this;
        }

        /** Named params; array values become JSON arrays. */
        public Builder params(Map<String, Object> map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<String, Object> e : map.entrySet()) {
                try {
                    object.put(e.getKey(), JSONObject.wrap(e.getValue()));
                } catch (JSONException ex) {
                    throw new IllegalArgumentException(e.getKey(), ex);
                }
            }
            params = object;
            return this;
        }

        public Builder callBack(StrResponseHandler handler) {
            this.handler = handler;
            return this;
        }

        /** Sends the request on a background thread; the reply, if wanted, comes to callBack. */
        public void RPC() {
            final String body;
            try {
                body = new JSONObject()
                        .put("jsonrpc", "2.0")
                        .put("method", method)
                        .put("params", params)
                        .put("id", nextId.getAndIncrement())
                        .toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    post(body);
                }
            });
        }

        private void post(String body) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                conn.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(bytes);
                }
                int status = conn.getResponseCode();
                if (status >= 200 && status < 300) {
                    deliver(true, readAll(conn.getInputStream()));
                } else {
                    InputStream err = conn.getErrorStream();
                    deliver(false, "HTTP " + status + (err == null ? "" : ": " + readAll(err)));
                }
            } catch (Exception e) {
                Log.w(TAG, method + " to " + url + " failed: " + e);
                deliver(false, String.valueOf(e.getMessage()));
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        private void deliver(final boolean success, final String text) {
            if (handler == null) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (tag instanceof Activity && ((Activity) tag).isDestroyed()) {
                        return;
                    }
                    if (success) {
                        handler.onSuccess(type, text);
                    } else {
                        handler.onFailure(type, text);
                    }
                    handler.onFinish(type);
                }
            });
        }
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = stream.read(chunk)) > 0) {
                buf.write(chunk, 0, n);
            }
            return buf.toString("UTF-8");
        }
    }
}
