/*
 * Runs a performance-mode screen that drives a robot over a WebSocket on port 9090 of the IP
 * passed in the "deviceip" extra. onResume opens the connection on a background thread and enters
 * performance mode. The nineteen preset buttons send the action stored in a database row, the last
 * button picks an action from a dialog, and back or the left button stops walking and exits the
 * mode. A Timer ticks every 50 ms into a main-thread Handler, which times long presses that open
 * an editor for the pressed row and sends a periodic heartbeat. The button array and row list are
 * static, so they reflect whichever instance last ran onCreate or updateButtonText.
 */
package com.Mellador.Pi.Activity.Puppy;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.JWebSocketClient;
import com.Mellador.Pi.db.CommandDAO;
import com.Mellador.Pi.db.CommandModel;
import com.Mellador.Pi.utils.JSONutils;
import com.Mellador.Pi.view.CustomActionDialog;
import com.Mellador.Pi.widget.AddDanceDialog;
import com.Mellador.Pi.widget.ContactDialog;
import com.suke.widget.SwitchButton;

import java.net.URI;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PuppyPi_Show_Mode_Activity  extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener{

    /**
     * Counts MSG_HALF_SECOND messages; a heartbeat goes out when it passes 6, and then it resets.
     */
    private int Heartbeat=0;
    /**
     * Twenty buttons in layout order: indices 0 to 18 show preset rows, and index 19 opens the
     * custom action dialog.
     */
    public static Button[] customButton;
    JWebSocketClient client;
    private String url;
    private String _deviceIp="";
    private SwitchButton switchButton;
    /**
     * Rows from the "PuppyPi" table; onClick, the long-press handler and the edit dialog all index
     * it by a button's tag, so it needs a row for every tag in use.
     */
    public static List<CommandModel> buttonList;
    private Handler mHandler;
    /**
     * timerCnt and startCntFlag hold the long-press state: onTouch arms it on ACTION_DOWN and
     * clears it on ACTION_UP, and each 50 ms message advances it, all on the main thread.
     */
    public int timerCnt=0;
    public boolean startCntFlag;
    /**
     * Counts 50 ms ticks on the Timer thread to derive the slower MSG_HALF_SECOND.
     */
    private int halfSecondCnt=0;
    Timer timer = new Timer();
    /**
     * Row index of the button last touched, read when a long press completes.
     */
    private int listIndex;
    public static final int MSG_50ms_MSG=1;
    public static final int MSG_HALF_SECOND=2;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(1);
        setContentView(R.layout.activity_puppypi_show_mode_layout);
        // The Handler is bound to the main looper here and must exist before SetTimerTask50ms
        // runs, because its first tick fires at once and posts to it.
        mHandler = new Handler(new MsgCallBack());
        customButton = new Button[20];
        customButton[0] = (Button) findViewById(R.id.action0);
        customButton[1]= (Button) findViewById(R.id.action1);
        customButton[2]= (Button) findViewById(R.id.action2);
        customButton[3]= (Button) findViewById(R.id.action3);
        customButton[4]= (Button) findViewById(R.id.action4);
        customButton[5]= (Button) findViewById(R.id.action5);
        customButton[6]= (Button) findViewById(R.id.action6);
        customButton[7]= (Button) findViewById(R.id.action7);
        customButton[8]= (Button) findViewById(R.id.action8);
        customButton[9]= (Button) findViewById(R.id.action9);
        customButton[10]= (Button) findViewById(R.id.action10);
        customButton[11]= (Button) findViewById(R.id.action11);
        customButton[12]= (Button) findViewById(R.id.action12);
        customButton[13]= (Button) findViewById(R.id.action13);
        customButton[14]= (Button) findViewById(R.id.action14);
        customButton[15]= (Button) findViewById(R.id.action15);
        customButton[16]= (Button) findViewById(R.id.action16);
        customButton[17]= (Button) findViewById(R.id.action17);
        customButton[18]= (Button) findViewById(R.id.action18);
        customButton[19]= (Button) findViewById(R.id.action19);

        for(int i = 0;i < customButton.length;i++){
            customButton[i].setOnClickListener(this);
            // A long press edits a preset row, so action19 (custom actions) gets none.
            if (i < customButton.length - 1) customButton[i].setOnTouchListener(this);
        }

        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");

        SetTimerTask50ms();
        // Needs customButton filled first, since it writes the titles into buttons 0 to 18.
        updateButtonText();

        switchButton = findViewById(R.id.switch_button);

        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Sends set_self_balancing with "true" or "false" as the switch flips; when the
                // socket is not open, the change is neither sent nor retried.
                if (isChecked){
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.send_data("call_service","performance/set_self_balancing","true"));//ture为开，false为关
                    }
                }else {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.send_data("call_service","performance/set_self_balancing","false"));
                    }
                    Log.d("JWebSocketClient", "json : ="+JSONutils.send_data("call_service","performance/set_running","false"));
                }
            }
        });
    }

    public void updateButtonText(){
        CommandDAO dao = new CommandDAO(getBaseContext(), "PuppyPi");
        buttonList = dao.query(0);
        String[] buttonStr = new String[buttonList.size()];

        for (int i = 0;i < buttonList.size();i++){
            // Picks the title for MainActivity.languageType: 0 uses getTitle, 1 uses getTitleTw
            // and 2 uses getTitleEn; any other value leaves the entry null.
            if (MainActivity.languageType==0)
                buttonStr[i] = buttonList.get(i).getTitle();
            else if (MainActivity.languageType==1)
                buttonStr[i] = buttonList.get(i).getTitleTw();
            else if (MainActivity.languageType==2)
                buttonStr[i] = buttonList.get(i).getTitleEn();
        }

        // Stops before the last button so action19 keeps its own label; buttonStr must hold at
        // least 19 entries or this throws ArrayIndexOutOfBoundsException.
        for (int i = 0;i < customButton.length -1;i++){
            customButton[i].setText(buttonStr[i]);
        }
    }

    @Override
    protected void onResume() {
        url = "http://";
        url = url + _deviceIp;
        url = url + ":8080/stream?topic=/usb_cam/image_raw";

        // The rosbridge-style endpoint on port 9090 of the same device.
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // Closing the previous client first keeps each resume down to one live connection.
        if (client != null) client.close();
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // connectBlocking waits for the handshake, so it runs off the main thread;
        // performance/enter is sent only after it returns with the socket open. Any exception is
        // printed, and the screen stays without a connection until the next resume.
        Thread sendThread = new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    client.connectBlocking();
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.send("call_service","performance/enter"));//进入表演模式
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        sendThread.start();

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the Timer stops new ticks from posting to mHandler after the screen is gone.
        timer.cancel();
        if (client != null) client.close();
        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.left_button) {
            //返回
            if (client != null && client.isOpen()) {
                Log.d("hiwonder2", "performance/exit");
                controlAheadCmd(0,0,0);
                client.send(JSONutils.send("call_service","performance/exit"));//退出表演模式
            }
            finish();
        }else if (id == R.id.action0 || id == R.id.action1 || id == R.id.action2 || id == R.id.action3 || id == R.id.action4 || id == R.id.action5 || id == R.id.action6 || id == R.id.action7 || id == R.id.action8 || id == R.id.action9 || id == R.id.action10 || id == R.id.action11 || id == R.id.action12 || id == R.id.action13 || id == R.id.action14 || id == R.id.action15 || id == R.id.action16  || id == R.id.action17   || id == R.id.action18) {
            int index = 0;
            try {
                // A tag that is missing or not a number leaves index 0, so the first row's action
                // is sent.
                index = Integer.parseInt((String) v.getTag()); //button tag.
            }catch (Exception e) {
                e.printStackTrace();
            }
            String action = buttonList.get(index).getAction();
            Log.e("hiwonder2","button tag:" + index);
            Log.e("hiwonder2","action:" + action);
            sendShowActions(action);
        }
        else if (id == R.id.action19){//自定義動作
            // The dialog is sized to two fifths of the screen width and five sevenths of its
            // height; for a width of 1080 that is 1080*2/5 = 432. The chosen action goes through
            // the same path as a preset.
            CustomActionDialog.createDialog(this,"PuppyPi", 1,GuidanceAtivity.screenWidth *2 /5,GuidanceAtivity.screenHigh *5 /7, new CustomActionDialog.OnCustomDialogtClickListener() {
                @Override
                public void onCustomDialogClick(String action) {
                    sendShowActions(action);
                }
            }).showDialog();
        }
        else if (id == R.id.contact_button) {
            ContactDialog.createDialog(getFragmentManager());
        }

    }

    /**
     * Publishes one velocity message with op "publish", the autogait topic, and msg holding x, y
     * and yaw_rate; for example, (0,0,0) asks the gait to stand still. A JSON error is swallowed
     * and nothing is sent.
     */
    private void controlAheadCmd(double velocityX, double velocityY, double yaw_rate) {
        Log.e("hiwonder2","发送控制指令");
        try {
            //创建JSONObject对象
            JSONObject json = new JSONObject();

            //添加"op"属性
            json.put("op", "publish");

            //添加"topic"属性
            json.put("topic", "/puppy_control/velocity/autogait");

            //创建"msg"属性的JSONObject
            JSONObject msg = new JSONObject();
            msg.put("x", velocityX);
            msg.put("y", velocityY);
            msg.put("yaw_rate", yaw_rate);

            //将"msg"属性添加到json
            json.put("msg", msg);

            //输出json
            System.out.println(json.toString());

            if (client != null && client.isOpen()) {
                client.send(json.toString());//行走
            }

        } catch (Exception e) {

        }
    }

    @Override
    public void onBackPressed() {
        if (client != null && client.isOpen()) {
            Log.d("hiwonder2", "performance/exit");
            controlAheadCmd(0,0,0);
            client.send(JSONutils.send("call_service","performance/exit"));//退出表演模式
        }
        finish();
    }

    /**
     * Calls /performance/set_target with args.data set to the action string; if the socket is
     * closed the request is dropped, and any JSON error is swallowed.
     */
    private void sendShowActions(String action) {
        try {
            //创建JSONObject对象
            JSONObject json = new JSONObject();

            //添加"op"属性
            json.put("op", "call_service");

            //添加"service"属性
            json.put("service", "/performance/set_target");

            //创建"args"属性的JSONObject
            JSONObject msg = new JSONObject();
            msg.put("data", action);

            //将"args"属性添加到json
            json.put("args", msg);

            //输出json
            System.out.println(json.toString());
            Log.d("hiwonder3",json.toString());

            if (client != null && client.isOpen()) {
                client.send(json.toString());//表演动作
            }

        } catch (Exception e) {

        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Parsed without a guard, so every button with a touch listener must carry a numeric tag.
        listIndex = Integer.parseInt((String) v.getTag());
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startCntFlag = true;
            timerCnt = 0;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            startCntFlag = false;
            timerCnt = 0;
        }
        // 返回false表示不消耗事件，事件会继续传递给下面的View的onClick方法
        return false;
    }

    private void SetTimerTask50ms() {
        // Fixed-delay schedule starting now with a 50 ms period; the run body executes on the
        // Timer thread and only posts messages, leaving UI work to MsgCallBack.
        timer.schedule(new TimerTask() {

            @Override
            public void run()
            {
                Message message = new Message();
                message.what = MSG_50ms_MSG;
                mHandler.sendMessage(message);

                halfSecondCnt++;
                // Every sixth tick, so MSG_HALF_SECOND arrives about every 300 ms.
                if (halfSecondCnt >= 6) {
                    Message message1 = new Message();
                    message1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message1);
                    halfSecondCnt = 0;
                }
            }

        }, 0, 50);
    }

    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what)
            {
                case MSG_50ms_MSG:
                {
                    if (startCntFlag) {
                        // The post-increment compares the old value, so counts 0 through 20 fail
                        // and the dialog opens on the 22nd tick after ACTION_DOWN, about 1.1 s.
                        if (timerCnt++ > 20) {
                            //长按
                            if (customButton[listIndex] != null) {
                                // The dialog gets the row's id, its title in the current language
                                // and its action; any languageType other than 0 or 1 falls to the
                                // English title here. Saving reloads the button titles.
                                CommandModel bean = buttonList.get(listIndex);

                                String title = "";
                                if (MainActivity.languageType == 0){
                                    title = bean.getTitle();
                                }else if (MainActivity.languageType == 1){
                                    title = bean.getTitleTw();
                                }else {
                                    title = bean.getTitleEn();
                                }
                                AddDanceDialog.create(PuppyPi_Show_Mode_Activity.this, getSupportFragmentManager(),"PuppyPi", 0,bean.getId(), title, String.valueOf(bean.getAction()), new AddDanceDialog.OnAddDanceDialogClickListener() {
                                    @Override
                                    public void onAddDanceDialogClick(boolean isAdd){
                                        if (isAdd){
                                            updateButtonText();
                                        }
                                    }
                                });
                            }
                            // Disarming here makes one press open only one dialog, even if the
                            // finger stays down.
                            timerCnt = 0;
                            startCntFlag = false;
                        }
                    }
                    break;
                }

                case MSG_HALF_SECOND:
                {
                    Heartbeat++;
                    // Sends on the seventh MSG_HALF_SECOND, so a heartbeat goes out about every
                    // 2.1 s while the socket is open.
                    if (Heartbeat > 6)
                    {
                        if (client != null && client.isOpen()) {
                            Log.d("hiwonder2", "performance/heartbeat");
                            client.send(JSONutils.Heartbeat_data("call_service","performance/heartbeat","true"));//表演模式心跳包
                        }
                        Heartbeat = 0;
                    }
                    break;
                }
            }
            // Returning true marks every message as handled, including unknown what values.
            return true;
        }
    }
}
