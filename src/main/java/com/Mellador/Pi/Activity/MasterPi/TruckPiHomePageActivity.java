/*
 * Builds a home menu for a device known by the "deviceid" and "deviceip" extras. Six entries, each
 * an image and label inflated into a horizontal layout, open the activity mapped to their index
 * and pass both extras along. On creation a HaveLABAdjust RPC goes to port 9030 of the device. If
 * the reply confirms the feature, handleRecvMessage posts MSG_SUPPORT_LAB to mHandler, and
 * MsgCallBack shows the settings button, which is hidden until then and opens the threshold
 * screen.
 */
package com.Mellador.Pi.Activity.MasterPi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Mellador.Pi.Activity.TonyPi.Tonypi_Set_Threshold_Activity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.widget.ContactDialog;
import com.deng.netlibrary.netLib.ZyNetHttps;
import com.deng.netlibrary.netLib.response.StrResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TruckPiHomePageActivity extends Activity {

    private ImageButton setBtn;
    public static final int MSG_SUPPORT_LAB = 0x01;
    private Handler mHandler;

    /**
     * Parallel to movicetypes_string: index i pairs an image with its label and also selects the
     * target in the click switch. The loop runs over movicetypes.length, so the label array must
     * be at least as long.
     */
    private int[] movicetypes = new int[]{R.drawable.armpi_mini_1,R.drawable.armpi_mini_2,R.drawable.armpi_mini_3,
            R.drawable.armpi_mini_4, R.drawable.truckpi_linefollow, R.drawable.truckpi_avoid};
    private int[] movicetypes_string = new int[]{R.string.armpi_mini_control,R.string.armpi_mini_color_recognition,
            R.string.armpi_mini_color_sorting,R.string.armpi_mini_object_track, R.string.tonypi_intelligent_line_inspection,
            R.string.intelligent_avoid_obstacle};

    private LinearLayout linearLayout;
    private LayoutInflater layoutInflater;
    private String _deviceId = "";
    private  String _deviceIp  = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arm_pi_home_page);
        mHandler  = new Handler(new MsgCallBack());
        setBtn = (ImageButton)findViewById(R.id.set_button);
        // Hidden until the device confirms LAB adjustment support through the RPC reply.
        setBtn.setVisibility(View.GONE);
        Intent  intent = getIntent();
        _deviceId = intent.getStringExtra("deviceid");
        _deviceIp = intent.getStringExtra("deviceip");
        linearLayout = (LinearLayout)findViewById(R.id.id_hsll);
        layoutInflater =LayoutInflater.from(TruckPiHomePageActivity.this);
        movicetype();
        postRpc("HaveLABAdjust", 5, null, null, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void movicetype(){
        for(int i =0; i < movicetypes.length; i++)
        {
            // Each item is inflated with attachToRoot false and added to linearLayout by hand, so
            // the entries keep array order.
            View view=layoutInflater.inflate(R.layout.item_in_vision_play,linearLayout,false);
            ImageView imageView = (ImageView)view.findViewById(R.id.horizon_img);
            TextView textView =(TextView) view.findViewById(R.id.horizon_te);
            imageView.setImageResource(movicetypes[i]);
            textView.setText(movicetypes_string[i]);
            linearLayout.addView(view);
            // The tag stores the item's index and is read back in the listener, so one listener
            // body serves every entry.
            imageView.setTag(i);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent_Data = new Intent();
                    intent_Data.putExtra("deviceid",_deviceId);
                    intent_Data.putExtra("deviceip",_deviceIp);
                    int i =(int)view.getTag();
                    switch (i) {
                        case 0:
                            // The control entry picks MasterPiControl2 when the device id contains
                            // "1.0" and TruckPiControlActivity otherwise.
                            if (_deviceId.contains("1.0")){
                                intent_Data.setClass(getBaseContext(), MasterPiControl2.class);
                            }else {
                                intent_Data.setClass(getBaseContext(), TruckPiControlActivity.class);
                            }
                            startActivity(intent_Data);
                            break;
                        case 1:
                            intent_Data.setClass(getBaseContext(), TruckPiColorRecognitionActivity.class);
                            startActivity(intent_Data);
                            break;
                        case 2:
                            intent_Data.setClass(getBaseContext(), TruckPiColorSortingActivity.class);
                            startActivity(intent_Data);
                            break;
                        case 3:
                            intent_Data.setClass(getBaseContext(), TruckPiObjectTrackingActivity.class);
                            startActivity(intent_Data);
                            break;
                        case 4:
                            intent_Data.setClass(getBaseContext(), TruckPiLineFollowActivity.class);
                            startActivity(intent_Data);
                            break;
                        case 5:
                            intent_Data.setClass(getBaseContext(), TruckPiAvoidActivity.class);
                            startActivity(intent_Data);
                            break;
                            // Tags come only from 0 to 5, so the default branch opens nothing.
                            default:
                            break;
                    }
                }
            });
        }
    }

    private void Dialog(){
        LayoutInflater inflater = LayoutInflater.from(TruckPiHomePageActivity.this);
        View v = inflater.inflate(R.layout.dialog_armpi_home, null);
        final AlertDialog dialog = new AlertDialog.Builder(TruckPiHomePageActivity.this).setView(v).create();
        Button btn = (Button)v.findViewById(R.id.bt);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Display display1 = getWindowManager().getDefaultDisplay();
        android.view.WindowManager.LayoutParams lp = dialog.getWindow()
                .getAttributes();
        lp.width = (int) (display1.getWidth() * 0.4);
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Posts an RPC to port 9030 of the device. Only successful replies are used, and they go to
     * handleRecvMessage, while failures are ignored.
     */
    private void postRpc(String method,int Tag, int[] intParams, String[] strParams, float[] floatParams){
        String url = "http://" + _deviceIp;
        String fullUrl = url+":9030/";

        ZyNetHttps.getInstances().newBuilder(fullUrl,method)
                .tag(this)
                .type(Tag)
                .params_array(intParams,strParams,floatParams)
                .callBack(new StrResponseHandler() {
                    @Override
                    public void onSuccess(int type, String response) {
                        handleRecvMessage(response);
                    }

                    @Override
                    public void onFailure(int type, String error) {

                    }

                    @Override
                    public void onFinish(int type) {

                    }
                })
                .RPC();
    }

    /**
     * Acts only on a reply whose "result" array has true at index 0 and "HaveLABAdjust" at index
     * 2. For example, {"result":[true,0,"HaveLABAdjust"]} shows the button, while [false,...] or a
     * two-element array does nothing.
     */
    private void handleRecvMessage(String response){
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("result") == false){
                return;
            }
            JSONArray jsonArray = jsonObject.getJSONArray("result");
            // A non-boolean first element throws JSONException, which is caught below, so the
            // reply is ignored.
            Boolean reslutState = jsonArray.getBoolean(0);
            if (reslutState == true)
            {

                if (jsonArray.length() < 3){
                    return;
                }
                String str = jsonArray.getString(2);
                if (str.equals("HaveLABAdjust"))
                {
                    // The view is changed through mHandler, so the button update runs on the
                    // thread that created the handler in onCreate.
                    Message msgTitle = new Message();
                    msgTitle.what = MSG_SUPPORT_LAB;
                    mHandler.sendMessage(msgTitle);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The settings case hands both extras to the threshold screen; the back button finishes
     * without sending any RPC.
     */
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.set_button:
                Intent intent_Data = new Intent();
                intent_Data.setClass(getBaseContext(), Tonypi_Set_Threshold_Activity.class);
                intent_Data.putExtra("deviceid",_deviceId);
                intent_Data.putExtra("deviceip",_deviceIp);
                startActivity(intent_Data);
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.left_button:
                finish();
                break;
        }
    }

    /**
     * Handles only MSG_SUPPORT_LAB. Any other message is still reported as handled, with nothing
     * done.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case MSG_SUPPORT_LAB:
                {
                    setBtn.setVisibility(View.VISIBLE);
                }break;
            }
            return true;
        }
    }
}
