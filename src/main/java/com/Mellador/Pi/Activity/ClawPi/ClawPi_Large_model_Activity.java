/*
 * Connects to the device over a WebSocket on port 9090 from a background thread and asks it to
 * check its network and API keys. The check reply fills netConnectFlag and the shared Parameters
 * key and language fields. A tap on any view not named in onClick opens the game screen, but only
 * once netAndKeyCheck passes; otherwise it shows a network toast or a key-entry dialog. Confirming
 * either key dialog sends the entered keys over the same socket, and the reply to that request is
 * shown as a toast on the UI thread. onDestroy clears the shared fields, interrupts the thread and
 * closes the socket.
 */
package com.Mellador.Pi.Activity.ClawPi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.JWebSocketClient;
import com.Mellador.Pi.utils.JSONutils;
import com.Mellador.Pi.utils.Parameters;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.widget.ApiKeySetDialog;
import com.Mellador.Pi.widget.ApiKeySetDialogROS;
import com.Mellador.Pi.widget.ContactDialog;

import java.net.URI;

import org.json.JSONObject;

public class ClawPi_Large_model_Activity extends Activity{
    private String _deviceId = "";
    private String _deviceIp = "";
    JWebSocketClient client;
    private Thread connectThread;
    /**
     * Stays false until a check reply reports network true. It is written on the socket's message
     * thread and read on the UI thread by netAndKeyCheck.
     */
    private boolean netConnectFlag = false;
    /**
     * handleRecvMsg matches replies to these service names with contains, not equals.
     */
    private String kCheck_Api_Key = "lm_app/check_api_key";
    private String kGet_Api_Key = "lm_app/set_api_key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claw_pi_large_model);
        Intent intent = getIntent();
        _deviceId = intent.getStringExtra("deviceid");
        _deviceIp = intent.getStringExtra("deviceip");

        // Built from the IP passed in the launching Intent. getStringExtra returns null when that
        // extra is absent.
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // onMessage runs on the client's own thread, so handleRecvMsg must not touch views
        // directly.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", "message received");
                handleRecvMsg(message);
            }
        };
        // connectBlocking waits for the handshake, so it runs here rather than on the UI thread.
        // It is tried once, with no retry.
        connectThread = new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    // interrupted() is the static Thread.interrupted, which tests and clears the
                    // flag. It only skips the connect if onDestroy interrupted the thread before
                    // run reached this point.
                    if(!this.interrupted()) {
                        client.connectBlocking();
                        // The check request goes out only if the socket opened. If it did not,
                        // netConnectFlag stays false and every game tap shows the network tip.
                        if (client != null && client.isOpen()){
                            // 检测网络连接和key是否正常
                            client.send(JSONutils.sendString(kCheck_Api_Key));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        connectThread.start();
    }

//接收到消息
    private void handleRecvMsg(String message){
        Log.d("hiwonder123","handling message");
        try{
            // A reply lacking service, result or values throws JSONException, which is caught
            // below, and the message is dropped.
            JSONObject jsonObject = new JSONObject(message);
            String service = jsonObject.getString("service");
            Boolean result = jsonObject.getBoolean("result");
            JSONObject values = jsonObject.getJSONObject("values");
            if (service.contains(kCheck_Api_Key) && result){
                netConnectFlag = values.getBoolean("network");
                Parameters.llmKey = values.getString("llm_key");
                Parameters.vllmKey = values.getString("vllm_key");
                Parameters.language = values.getString("language");
            }
            else if (service.contains(kGet_Api_Key) && result) {
                // On success the localized confirmation is shown; otherwise the device's own
                // message text is shown.
                Boolean tip = values.getBoolean("success");
                String tipMessage = values.getString("message");
                // Toasts are shown from the UI thread because this code runs on the socket thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 更新UI组件
                        if (tip) {
                            Toast.makeText(getBaseContext(), R.string.email_set_ok, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getBaseContext(), tipMessage, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    protected void onDestroy() {
        // Resets the shared key fields so later screens don't see keys reported to this one.
        Parameters.llmKey = "";
        Parameters.vllmKey = "";
        Parameters.language = "";
        // The interrupt only matters if run has not yet reached the connect; a connect already
        // underway is ended by closing the socket below.
        if (connectThread != null) {
            connectThread.interrupt();
            connectThread = null;
        }
        disconnectAllSocket();
        super.onDestroy();
    }
    private void disconnectAllSocket() {
        if (client != null)
        {
            try {
                client.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Nulling the client makes the null check in sendTwoKeyCmd skip sending after close.
            client = null;
        }
    }

    /**
     * The default branch treats every other clicked view as a game entry whose tag is a numeric
     * string. A tag that is not numeric makes Integer.parseInt throw NumberFormatException.
     */
    public void onClick(View v){
        int id = v.getId();
        Intent intent = new Intent();
        switch (id) {
            case R.id.left_button://返回按钮
                this.finish();
                break;
            case R.id.set_button:
                // The dialog is two thirds of the screen width and 700 pixels high; keys are sent
                // only when the user confirms.
                ApiKeySetDialogROS.createDialog(ClawPi_Large_model_Activity.this, GuidanceAtivity.screenWidth * 2/3, 700, new ApiKeySetDialogROS.OnApiKeySetDialogClickListener() {
                    @Override
                    public void onApiKeySetDialogClick(boolean ok) {
                        if (ok){
                            sendTwoKeyCmd();
                        }
                    }
                }).showDialog();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            default:
                if (netAndKeyCheck()){
                    intent.setClass(getBaseContext(), ClawPiLargeModelGameActivity.class);
                    intent.putExtra("index", Integer.parseInt((String) v.getTag()));
                    intent.putExtra("deviceid", _deviceId);
                    intent.putExtra("deviceip", _deviceIp);
                    startActivity(intent);
                }
                break;
        }
    }
    /**
     * The network flag is checked before the key. With the network up and llmKey empty, the key
     * dialog opens and false is returned even if the user then confirms, so the game only opens on
     * a later tap.
     */
    private boolean netAndKeyCheck(){
        if (!netConnectFlag){
            Toast_xiaomi.setToast(ClawPi_Large_model_Activity.this,R.string.network_disconect_tip);
            return false;
        }
        else if (Parameters.llmKey.length() == 0) {
            ApiKeySetDialog.createDialog(ClawPi_Large_model_Activity.this, GuidanceAtivity.screenWidth * 3/4, GuidanceAtivity.screenHigh * 1/2, new ApiKeySetDialog.OnApiKeySetDialogClickListener() {
                @Override
                public void onApiKeySetDialogClick(boolean ok) {
                    if (ok){
                        sendTwoKeyCmd();
                    }
                }
            }).showDialog();
            return false;
        }
        return true;
    }
    //点击确定向机器人发送key的命令
    private void sendTwoKeyCmd(){
        // The llm key is always sent; the vllm key is sent as a second message only when the
        // reported language is exactly "English".
        if (client != null && client.isOpen()) {
            client.send(JSONutils.sendStringKey(kGet_Api_Key,"llm_key",Parameters.input_llmKey));
            if (Parameters.language.equals("English")) {
                client.send(JSONutils.sendStringKey(kGet_Api_Key,"vllm_key",Parameters.input_vllmKey));
            }
        }
    }
    public static final int MSG_NET_TIMEOUT = 1;//网络功能异常
    public static final int MSG_SHOW_NET_TIP = 2;//显示提示
    public static final int MSG_LLM_SUCCESS = 3;//llm检测成功
    public static final int MSG_LLM_FAIL = 4;//llm检测失败
    public static final int MSG_VLLM_SUCCESS = 5;//vllm检测成功
    public static final int MSG_VLLM_FAIL = 6;//vllm检测失败
}
