/*
 * Builds a horizontal menu of five ArmPi Mini functions and opens the matching screen when an
 * entry's image is tapped. onCreate reads the device id and IP from its own launch intent, then
 * movicetype inflates one item per entry into linearLayout and attaches a click listener that
 * forwards both values to the chosen activity. The public onClick handles the title-bar buttons by
 * view id: back, contact and settings.
 */
package com.Mellador.Pi.Activity.ArmPiMini;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Mellador.Pi.Activity.TonyPi.Tonypi_Set_Threshold_Activity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.widget.ContactDialog;

public class ArmPiMiniHomePageActivity extends Activity {
    private LayoutInflater layoutInflater;
    private LinearLayout linearLayout;
    private ImageButton setBtn;
    /**
     * movicetypes and movicetypes_string are parallel arrays. Index i gives the image and caption
     * of the i-th entry, and the same index picks the target screen in the click switch, so both
     * arrays must keep the same length and order.
     */
    private int [] movicetypes = {R.drawable.armpi_mini_1,R.drawable.armpi_mini_2,
            R.drawable.armpi_mini_3,R.drawable.armpi_mini_4,R.drawable.armpi_mini_5};
    private int [] movicetypes_string = {R.string.armpi_mini_control,R.string.armpi_mini_color_recognition
    ,R.string.armpi_mini_color_sorting,R.string.armpi_mini_object_track,
            R.string.armpi_mini_stacking};

    /**
     * Replaced in onCreate by the intent extras. getStringExtra returns null when an extra is
     * absent, and that null is then forwarded unchanged to the next screen.
     */
    private String _deviceId = "";
    private String _deviceIp = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arm_pi_home_page);
        setBtn = (ImageButton) findViewById(R.id.set_button);
        setBtn.setVisibility(View.VISIBLE);
        Intent intent = getIntent();
        _deviceId = intent.getStringExtra("deviceid");
        _deviceIp = intent.getStringExtra("deviceip");
        linearLayout = (LinearLayout) findViewById(R.id.id_hsll);
        layoutInflater = LayoutInflater.from(this);
        // Must run after linearLayout and layoutInflater are assigned, because movicetype
        // dereferences both.
        movicetype();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void movicetype() {
        for (int i = 0;i< movicetypes.length;i++){
            // Inflating with the parent but attachToRoot false gives the item the parent's layout
            // params without adding it. addView then adds it once.
            View view = layoutInflater.inflate(
                    R.layout.item_in_vision_play, linearLayout, false);
            ImageView iv =(ImageView)view.findViewById( R.id.horizon_img);
            TextView tv = (TextView)view.findViewById(R.id.horizon_te);
            iv.setImageResource(movicetypes[i]);
            tv.setText(movicetypes_string[i]);
            linearLayout.addView(view);
            // The tag stores the loop index as a boxed Integer, which the listener unboxes with
            // the (int) cast. For example, the third tile gets tag 2 and opens the color sorting
            // screen.
            iv.setTag(i);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A fresh intent is built on every click, so it carries the id and IP values
                    // current at click time.
                    Intent intent =new Intent();
                    intent.putExtra("deviceid",_deviceId);
                    intent.putExtra("deviceip",_deviceIp);
                    int index = (int)v.getTag();
                    // Each case from 0 to 4 matches one position in the arrays. An index outside
                    // that range matches no case, and nothing is started.
                    switch (index){
                        case 4:
                            intent.setClass(getBaseContext(), ArmPiMini_Intelligent_Stacking_Activity.class);
                            startActivity(intent);
                            break;
                        case 3:
                            intent.setClass(getBaseContext(), ArmPiMini_Object_Tracking_Activity.class);
                            startActivity(intent);
                            break;
                        case 2:
                            intent.setClass(getBaseContext(), ArmPiMini_Color_Sorting_Activity.class);
                            startActivity(intent);
                            break;
                        case 1:
                            intent.setClass(getBaseContext(), ArmPiMini_Color_Recognize_Activity.class);
                            startActivity(intent);
                            break;
                        case 0:
                            intent.setClass(getBaseContext(), ArmPiMini_Control2_Activity.class);
                            startActivity(intent);
                            break;
                    }
                }
            });
        }
    }
    private void Dialog(){
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_armpi_home,null);
        final AlertDialog dialog = new AlertDialog.Builder(ArmPiMiniHomePageActivity.this)
                .setView(view).create();
        Button btn = (Button)view.findViewById(R.id.bt);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
       // 禁止点击窗口外屏幕
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Display m = getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
        p.width = (int) (m.getWidth() * 0.4); // 宽度设置为屏幕的0.4
        dialog.getWindow().setAttributes(p); // 设置生效;
    }

    /**
     * Dispatches on the clicked view's id. Ids other than the three listed are ignored.
     */
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.left_button:
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.set_button:
                // The settings screen receives both the device id and the IP, like the function
                // screens.
                Intent intent =new Intent();
                intent.setClass(getBaseContext(), Tonypi_Set_Threshold_Activity.class);
                intent.putExtra("deviceid",_deviceId);
                intent.putExtra("deviceip",_deviceIp);
                startActivity(intent);
                break;
        }
    }

}
