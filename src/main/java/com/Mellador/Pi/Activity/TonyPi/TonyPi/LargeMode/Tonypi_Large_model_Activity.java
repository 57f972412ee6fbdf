/*
 * Serves as the hub for the robot's large-model modes and talks JSON-RPC to port 9030 on the
 * device from the "deviceip" extra. onCreate sends NetWorkTest, and every reply goes through
 * handleRecvMessage. That method records whether the device is online, then requests GetAPIKey,
 * whose reply fills the static llmKey, vllmKey and language. Mode buttons must pass netAndKeyCheck
 * before a sub-activity starts with the device id and IP, and the key dialog's confirm sends the
 * keys back with SetLLMKey and SetVLLMKey. Results that need user feedback are posted to mHandler,
 * so MsgCallBack shows the toasts on the main thread.
 */
package com.Mellador.Pi.Activity.TonyPi.TonyPi.LargeMode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.widget.ApiKeySetDialog;
import com.Mellador.Pi.widget.ContactDialog;
import com.deng.netlibrary.netLib.ZyNetHttps;
import com.deng.netlibrary.netLib.response.StrResponseHandler;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tonypi_Large_model_Activity extends Activity {

    public static final int MSG_NET_TIMEOUT = 1;
    public static final int MSG_SHOW_NET_TIP = 2;
    public static final int MSG_LLM_SUCCESS = 3;
    public static final int MSG_LLM_FAIL = 4;
    public static final int MSG_VLLM_SUCCESS = 5;
    public static final int MSG_VLLM_FAIL = 6;
    /**
     * Static, so the values outlive this instance until onDestroy resets them; filled from the
     * GetAPIKey reply and sent by sendTwoKeyCmd.
     */
    public static String llmKey = "";
    public static String vllmKey = "";
    public static String language = "";
    private Handler mHandler;
    private String _deviceId="";
    private String _deviceIp="";
    private ImageButton setBtn;
    Timer timerShow = new Timer();
    private int timerCnt = 0;
    /**
     * Set only from a successful NetWorkTest reply and false until then, so every mode is blocked
     * before the first reply arrives.
     */
    private boolean netConnectFlag = false;
    private LinearLayout linearLayout;
    private LayoutInflater layoutInflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_largemodel_home_page);
        Intent intent = getIntent();
        _deviceId=intent.getStringExtra("deviceid");
        _deviceIp=intent.getStringExtra("deviceip");
        mHandler = new Handler(new MsgCallBack());
        SetTimerTaskShowHide();
        // Starts the chain NetWorkTest then GetAPIKey; type 5 calls carry no parameters.
        postRpc("NetWorkTest", 5, null, null, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Clears the shared values so a later instance starts empty and fetches them again.
        llmKey = "";
        vllmKey = "";
        language = "";
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Every successful reply goes to handleRecvMessage; a transport failure posts MSG_NET_TIMEOUT,
     * which shows the disconnect toast.
     */
    private void postRpc(String method, int type, int[] params_array,String[] params_string,float[] params_float){
        String url = "http://" + _deviceIp+":9030/";
        ZyNetHttps.getInstances().newBuilder(url, method).tag(this)
                .type(type)
                .params_array(params_array,params_string,params_float)
                .callBack(new StrResponseHandler(){
                    @Override
                    public void onSuccess(int status_code, String response) {
                        handleRecvMessage(response);
                    }
                    @Override
                    public void onFailure(int status_code, String response){
                        mHandler.sendEmptyMessage(MSG_NET_TIMEOUT);
                    }
                    @Override
                    public void onFinish(int status_code) {}
                })
                .RPC();
    }

    /**
     * Expects {"result": [ok, payload, action]}. A reply without "result" or with fewer than three
     * entries is dropped, and bad JSON is only printed. For example [true, true, "NetWorkTest"]
     * sets netConnectFlag, while [false, x, "SetLLMKey"] posts MSG_LLM_FAIL.
     */
    private void handleRecvMessage(String msg){
        try {
            Log.i("devlog123", "rpc reply received");
            JSONObject json_object = new JSONObject(msg);
            if(json_object.has("result") == false) return;
            JSONArray result = json_object.getJSONArray("result");
            Boolean success = result.getBoolean(0);
            // One Message is made up front and sent by whichever branch needs it.
            Message message = new Message();
            if (success) {
                if(result.length()<3)return;
                String action = result.getString(2);
                if(action.equals("NetWorkTest")){
                    netConnectFlag = result.getBoolean(1);
                    if(netConnectFlag == false){
                        message.what = MSG_NET_TIMEOUT;
                        mHandler.sendMessage(message);
                    }
                    // GetAPIKey is requested even when the device reports no network, so the
                    // stored keys still load.
                    postRpc("GetAPIKey", 5, null, null, null);
                }else if(action.equals("SetLLMKey")){
                    message.what = MSG_LLM_SUCCESS;
                    mHandler.sendMessage(message);
                }else if(action.equals("SetVLLMKey")){
                    message.what = MSG_VLLM_SUCCESS;
                    mHandler.sendMessage(message);
                }else if(action.equals("GetAPIKey")){
                    // The payload is an object read field by field; if vllm_key is missing,
                    // getString throws after llmKey was already updated, leaving vllmKey and
                    // language as they were.
                    JSONObject get_key_object = result.getJSONObject(1);
                    llmKey = get_key_object.getString("llm_key");
                    vllmKey = get_key_object.getString("vllm_key");
                    language = get_key_object.getString("language");
                }

            }else{
                if(result.length()<3)return;
                String action = result.getString(2);
                if(action.equals("SetLLMKey")){
                    message.what = MSG_LLM_FAIL;
                    mHandler.sendMessage(message);
                }else if(action.equals("SetVLLMKey")){
                    message.what = MSG_VLLM_FAIL;
                    mHandler.sendMessage(message);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onClick(View v)
    {
        // Mode cases launch only after netAndKeyCheck passes, and each one passes on the device id
        // and IP extras.
        int id = v.getId();
        Intent intent=new Intent();
        switch (id)
        {
            case R.id.scene_mode:
                if(!netAndKeyCheck()) break;
                intent.setClass(getBaseContext(), SceneRecognitionActivity.class);
                intent.putExtra("deviceid",_deviceId);
                intent.putExtra("deviceip",_deviceIp);
                startActivity(intent);
                break;
            case R.id.kick_mode:
                if(!netAndKeyCheck()) break;
                intent.setClass(getBaseContext(), KickBallActivity.class);
                intent.putExtra("deviceid",_deviceId);
                intent.putExtra("deviceip",_deviceIp);
                startActivity(intent);
                break;
            case R.id.tracking_mode:
                if(!netAndKeyCheck()) break;
                intent.setClass(getBaseContext(), TrackingActivity.class);
                intent.putExtra("deviceid",_deviceId);
                intent.putExtra("deviceip",_deviceIp);
                startActivity(intent);
                break;
            case R.id.dialogue_mode:
                if(!netAndKeyCheck()) break;
                intent.setClass(getBaseContext(), DialogueActivity.class);
                intent.putExtra("deviceid",_deviceId);
                intent.putExtra("deviceip",_deviceIp);
                startActivity(intent);
                break;
            case R.id.voice_mode:
                if(!netAndKeyCheck()) break;
                intent.setClass(getBaseContext(), VoiceControlActivity.class);
                intent.putExtra("deviceid",_deviceId);
                intent.putExtra("deviceip",_deviceIp);
                startActivity(intent);
                break;
            case R.id.left_button:
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.set_button:
                // The dialog is sized to two thirds of the screen; a confirm sends the keys to the
                // device.
                ApiKeySetDialog.createDialog(this,GuidanceAtivity.screenWidth*2/3,GuidanceAtivity.screenHigh*2/3, new ApiKeySetDialog.OnApiKeySetDialogClickListener() {
                    @Override
                    public void onApiKeySetDialogClick(boolean click) {
                        if(click) {
                            sendTwoKeyCmd();
                        }
                    }
                }).showDialog();
                break;
            case R.id.weather_mode:
                if(!netAndKeyCheck()) break;
                intent.setClass(getBaseContext(), WeatherActivity.class);
                intent.putExtra("deviceid",_deviceId);
                intent.putExtra("deviceip",_deviceIp);
                startActivity(intent);
                break;
        }
    }

    /**
     * Returns true only when the last NetWorkTest said online and llmKey is non-empty; vllmKey is
     * not checked. With the key missing it opens the key dialog at 3/4 width and 1/2 height (a
     * 2400 by 1080 screen gives 1800 by 540). It still returns false, so after saving the user
     * must tap the mode again.
     */
    private boolean netAndKeyCheck(){
        if(!netConnectFlag){
            Toast_xiaomi.setToast(this, R.string.network_disconect_tip);
            return false;
        }
        if(llmKey.length() == 0){
            ApiKeySetDialog.createDialog(this,GuidanceAtivity.screenWidth*3/4,GuidanceAtivity.screenHigh*1/2, new ApiKeySetDialog.OnApiKeySetDialogClickListener() {
                @Override
                public void onApiKeySetDialogClick(boolean click) {
                   if(click){
                       sendTwoKeyCmd();
                   }
                }
            }).showDialog();
            return false;
        }
        return true;
    }

    /**
     * SetLLMKey is always sent; SetVLLMKey only when language is exactly "English". Both are type
     * 2 calls with one string parameter, and their replies return through handleRecvMessage as
     * success or failure messages.
     */
    private void sendTwoKeyCmd(){
        postRpc("SetLLMKey", 2, null, new String[]{llmKey}, null);
        if(language.equals("English")) {
            postRpc("SetVLLMKey", 2, null, new String[]{vllmKey}, null);
        }
    }

    private void SetTimerTaskShowHide() {
        // Schedules a task every 1000 ms from now; onDestroy cancels the timer.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0, 1000);
    }

    /**
     * Turns the posted result codes into toasts on the main thread.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_NET_TIP:
                    break;
                case MSG_NET_TIMEOUT:
                    Toast_xiaomi.setToast(Tonypi_Large_model_Activity.this, R.string.network_disconect_tip);
                    break;
                case MSG_LLM_SUCCESS:
                    Toast_xiaomi.setToast(Tonypi_Large_model_Activity.this, R.string.set_llm_key);
                    break;
                case MSG_VLLM_SUCCESS:
                    Toast_xiaomi.setToast(Tonypi_Large_model_Activity.this, R.string.set_vllm_key);
                    break;
            }
            return true;
        }
    }
}
