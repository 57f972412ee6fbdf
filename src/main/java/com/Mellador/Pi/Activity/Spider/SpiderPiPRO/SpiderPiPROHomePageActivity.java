/*
 * Shows the SpiderPi Pro home page as a horizontal strip of seven picture-and-caption items, each
 * of which opens a different function screen. onCreate reads the device id and IP from the
 * launching Intent into fields, then movicetype inflates the items. Every item click, and the
 * settings button, forwards those two values as "deviceid" and "deviceip" extras to the next
 * activity. A Handler with MsgCallBack can show the settings button on the main thread, and its
 * queue is emptied in onDestroy.
 */
package com.Mellador.Pi.Activity.Spider.SpiderPiPRO;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Mellador.Pi.Activity.TonyPi.Tonypi_Set_Threshold_Activity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.widget.ContactDialog;

public class SpiderPiPROHomePageActivity extends Activity {
    private ImageButton setBtn;
    /**
     * Both fields start empty, but onCreate replaces them with getStringExtra results, which are
     * null when an extra is missing; that null is then passed on unchanged to every screen opened
     * from here.
     */
    private String _deviceId="";
    private String _deviceIp="";


    /**
     * The image and caption arrays are read by the same index in movicetype, and that index is
     * also the click tag, so entry i of both arrays must describe the screen that case i of the
     * click switch opens. The loop runs over movicetypes.length, so the caption array must be at
     * least as long.
     */
    private int[] movicetypes=new int[]{R.drawable.spiderpi_pro_1,R.drawable.spiderpi_pro_2,R.drawable.spiderpi_pro_3,R.drawable.spiderpi_pro_4,
            R.drawable.spiderpi_pro_5,R.drawable.spiderpi_pro_6,R.drawable.spiderpi_pro_7};
    private int[] movicetypes_string=new int[]{R.string.spiderpi_pro_title1,R.string.spiderpi_pro_title2, R.string.spiderpi_pro_title3,
            R.string.spiderpi_pro_title4,R.string.spiderpi_pro_title5, R.string.spiderpi_pro_title6, R.string.spiderpi_pro_title7};
    private LayoutInflater layoutInflater;
    private LinearLayout linearLayout;

    public static final int MSG_SUPPORT_LAB = 1;
    private Handler mHandler;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arm_pi_home_page);
        // MsgCallBack runs on the main thread that creates this Handler, so messages sent to it
        // may change views.
        mHandler = new Handler( new MsgCallBack());
        setBtn = (ImageButton) findViewById(R.id.set_button);
        // The settings button is shown right away here, whether or not MSG_SUPPORT_LAB ever
        // arrives.
        setBtn.setVisibility(View.VISIBLE);
        Intent intent = getIntent();
        _deviceId = intent.getStringExtra("deviceid");
        _deviceIp = intent.getStringExtra("deviceip");
        linearLayout = (LinearLayout) findViewById(R.id.id_hsll);
        layoutInflater = LayoutInflater.from(this);
        // This has to run after linearLayout and layoutInflater are set, because movicetype uses
        // both.
        movicetype();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Dropping pending messages keeps MsgCallBack from touching views after the activity is
        // gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Builds one item per image. Each item is inflated without attaching it to the parent, filled
     * in, and then added to the horizontal layout by hand, so the items appear in array order.
     */
    public void movicetype(){
        for(int i=0; i< movicetypes.length; i++){
            //去加载item，第二个图片，第三个文字
            View view = layoutInflater.inflate(R.layout.item_in_vision_play, linearLayout, false);
            //找到图片，和文字
            ImageView img = (ImageView) view.findViewById(R.id.horizon_img);
            TextView text = (TextView) view.findViewById(R.id.horizon_te);
            img.setImageResource(movicetypes[i]);
            text.setText(movicetypes_string[i]);
            //去加入到linearlayout
            linearLayout.addView(view);
            // The loop index is stored as the tag because the click listener reads it back to
            // choose the screen; with seven entries the tags run from 0 to 6 and match the switch
            // cases.
            img.setTag(i);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast unboxes the Integer tag set above; a tag outside 0 to 6 matches no
                    // case, and the click then does nothing.
                    switch ((int)v.getTag())
                    {
                        case 0:
                        {
                            // Each case builds an explicit Intent to its screen and copies the
                            // device id and IP, so that screen talks to the same robot.
                            Intent intent = new Intent();
                            intent.setClass(getBaseContext(), SpiderPiPRO_Control_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        }
                        case 1: {
                            Intent intent = new Intent();
                            intent.setClass(getBaseContext(), SpiderPiPRO_Color_Recognition_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        }
                        case 2:
                            Intent intent = new Intent();
                            intent.setClass(getBaseContext(), SpiderPiPRO_Color_Tracking_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 3:
                            Intent intent1 = new Intent();
                            intent1.setClass(getBaseContext(), SpiderPiPRO_Line_Tracking_Activity.class);
                            intent1.putExtra("deviceid",_deviceId);
                            intent1.putExtra("deviceip",_deviceIp);
                            startActivity(intent1);
                            break;
                        case 4:
                            Intent intent2 = new Intent();
                            intent2.setClass(getBaseContext(), SpiderPiPRO_Face_Detection_Activity.class);
                            intent2.putExtra("deviceid",_deviceId);
                            intent2.putExtra("deviceip",_deviceIp);
                            startActivity(intent2);
                            break;
                        case 5:
                            Intent intent3 = new Intent();
                            intent3.setClass(getBaseContext(), SpiderPiPRO_Tag_Recognition_Activity.class);
                            intent3.putExtra("deviceid",_deviceId);
                            intent3.putExtra("deviceip",_deviceIp);
                            startActivity(intent3);
                            break;
                        case 6:
                            Intent intent4 = new Intent();
                            intent4.setClass(getBaseContext(), SpiderPiPRO_Obstacle_Avoidance_Activity.class);
                            intent4.putExtra("deviceid",_deviceId);
                            intent4.putExtra("deviceip",_deviceIp);
                            startActivity(intent4);
                            break;
                    }

                }
            });

        }
    }


    /**
     * Click handler for the title bar. Left finishes this screen, contact opens the contact
     * dialog, and the set button opens the TonyPi threshold screen with the same device extras.
     */
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.left_button:
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.set_button:
            {
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), Tonypi_Set_Threshold_Activity.class);
                intent.putExtra("deviceid", _deviceId);
                intent.putExtra("deviceip", _deviceIp);
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * Only MSG_SUPPORT_LAB has an effect, which is to show the settings button; returning true
     * marks every message as handled.
     */
    class MsgCallBack implements android.os.Handler.Callback
    {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what)
            {
                case MSG_SUPPORT_LAB:
                    setBtn.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            return true;
        }
    }

}
