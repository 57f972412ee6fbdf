/*
 * Builds the robot's home screen as a horizontal row of six image-and-label tiles, each of which
 * starts one LanderPi feature activity. The device id and IP arrive as Intent extras in onCreate
 * and are forwarded unchanged to whichever activity a tile opens. movicetype creates the tiles
 * from two parallel resource arrays and stores each tile index as its image's tag, which the click
 * handler maps to an activity class.
 */
package com.Mellador.Pi.Activity.LanderPi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Mellador.Pi.R;
import com.Mellador.Pi.widget.ContactDialog;

public class LanderPiHomePageActivity extends Activity {

    private LayoutInflater layoutInflater;
    private LinearLayout linearLayout;              //线性布局，用来接收指定view控件对象

    /**
     * 声明一个图片数组及对应的文字数组
     * */
    private int [] movicetypes = {R.drawable.control,R.drawable.landerpi_mecanum_radar,R.drawable.object_traking,
            R.drawable.line_follow,R.drawable.gesture,R.drawable.ar};
    /**
     * Labels parallel to movicetypes: index i of both arrays and case i of the tile click switch
     * must describe the same feature. This array must be at least as long because the loop only
     * checks movicetypes.length.
     */
    private int [] movicetypes_string = {R.string.robot_control,R.string.radar,R.string.object_track,R.string.color_line_follow,
            R.string.gesture_control,R.string.ar};

    private String _deviceId = "";
    private String _deviceIp = "";
    private ImageButton setBtn;

    /**
     * Creado cuando la actividad se inicia por primera vez
     * @param savedInstanceState último estado almacenado de la actividad
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arm_pi_home_page);
        setBtn = (ImageButton)findViewById(R.id.set_button);
        // The settings button is hidden on this screen.
        setBtn.setVisibility(View.GONE);
        Intent intent = getIntent();
        _deviceId =  intent.getStringExtra("deviceid");
        _deviceIp =  intent.getStringExtra("deviceip");
        //得到控件对象
        linearLayout =  (LinearLayout) findViewById(R.id.id_hsll);      //水平线性布局
        //获取一个布局加载器
        layoutInflater =  LayoutInflater.from(this);


        //调用自定义方法movicetype()执行动态加载水平布局代码
        movicetype();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 自定义方法movicetype(),执行水平加载view,动态布局加载
     * */
    public void  movicetype(){
        // Example: i = 4 gives the gesture image and the gesture_control label, and a tap on that
        // image opens LanderPiGestureControlActivity through case 4.
        for (int i =0;i<movicetypes.length;i++){
            //加载item_in_vision_play布局
            View view = layoutInflater.inflate(R.layout.item_in_vision_play,linearLayout,false);
            //实例化控件对象用来接收view
            ImageView moviesimg =(ImageView)view.findViewById(R.id.horizon_img);
            TextView moviestext =(TextView)view.findViewById(R.id.horizon_te);

            moviesimg.setImageResource(movicetypes[i]);                     //用来动态设置每个控件里面的图片
            moviestext.setText(movicetypes_string[i]);
            // inflate was called with attachToRoot false, so the tile takes its layout params from
            // linearLayout while addView does the attaching.
            linearLayout.addView(view);                         //向水平布局中添加该布局，linearLayout是父容器

            // The listener reads this index back to pick the activity, so the tag must match the
            // array position.
            moviesimg.setTag(i);

            //设置view监听事件
            moviesimg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // Unboxes the Integer tag set in the loop; a tag outside 0 to 5 falls to
                    // default and does nothing.
                    int tmpTag = (int)v.getTag();
                    switch(tmpTag)
                    {
                        case 0:
                            //切换到机器人控制页面
                            intent.setClass(getBaseContext(), LanderPiMecanumROS2ControlActivity.class);
                            // Every case forwards the same deviceid and deviceip extras so the
                            // opened activity talks to the same robot.
                            intent.putExtra("deviceid",_deviceId);
                            intent.putExtra("deviceip",_deviceIp);
                            startActivity(intent);
                            break;
                        case 1:
                            //切换到环境感知
                            intent.setClass(getBaseContext(), LanderPiRadarActivity.class);
                            intent.putExtra("deviceid",_deviceId);
                            intent.putExtra("deviceip",_deviceIp);
                            startActivity(intent);
                            break;

                        case 2:
                            //切换到目标跟踪
                            intent.setClass(getBaseContext(), LanderPiObjectTrackingActivity.class);
                            intent.putExtra("deviceid",_deviceId);
                            intent.putExtra("deviceip",_deviceIp);
                            startActivity(intent);
                            break;
                        case 3:
                            //切换到寻线行走
                            intent.setClass(getBaseContext(), LanderPiDriveActivity.class);
                            intent.putExtra("deviceid",_deviceId);
                            intent.putExtra("deviceip",_deviceIp);
                            startActivity(intent);
                            break;
						case 4:
							 //切换到手势控制
                            intent.setClass(getBaseContext(), LanderPiGestureControlActivity.class);
                            intent.putExtra("deviceid",_deviceId);
                            intent.putExtra("deviceip",_deviceIp);
                            startActivity(intent);
							break;
                        case 5:
                            //切换到AR综合实验页面
                            intent.setClass(getBaseContext(), LanderPiArActivity.class);
                            intent.putExtra("deviceid",_deviceId);
                            intent.putExtra("deviceip",_deviceIp);
                            startActivity(intent);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * @param v
     * annotaion onclick click event
     */
    public void onClick(View v)
    {
        // left_button closes this screen and contact_button opens the contact dialog.
        switch(v.getId())
        {
            case R.id.left_button:
                this.finish();
                break;
            case R.id.set_button:
            {
                Intent intent = new Intent();
                intent.putExtra("deviceid",_deviceId);
                intent.putExtra("deviceip",_deviceIp);
                startActivity(intent);
            }
            break;
            case R.id.contact_button:
            {
                ContactDialog.createDialog(getFragmentManager());
            }
            break;
            default:
                break;
        }
    }
}
