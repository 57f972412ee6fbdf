/*
 * Shows a Wi-Fi list and, once a network is picked or chosen in the system picker, runs a timed
 * progress view while joining networks through WifiAdmin. On resume with MainActivity.model equal
 * to 2 and a current SSID starting with "HW-", it waits 3 s, then sends a JSON "setwifi" object
 * with MainActivity.WIFI_Name and MainActivity.Password over a socket on port 9026. After that it
 * drops the current network and adds the target one. ScanProcessTask steps the shared value field
 * from 0 to TIMEOUT and posts each step to mHandler. MsgCallBack redraws the progress view for
 * each step and finishes the activity when the run ends.
 */
package com.Mellador.Pi.Activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.component.BluetoothProgressView;
import com.Mellador.Pi.connect.WifiAdmin;
import com.Mellador.Pi.utils.Parameters;
import com.Mellador.Pi.utils.Toast_xiaomi;

import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DirectConnectionModeActivity extends TitleActivity {

    /**
     * Message codes read by MsgCallBack: 0 redraws the progress at the current value, 1 ends the
     * activity.
     */
    public static final int MSG_UPDATA_VALUE = 0;
    public static final int MSG_SCAN_OVER = 1;

    protected WifiAdmin mWifiAdmin;                //WifiAdmin声明
    private List<ScanResult> mWifiList;            //接收搜索到的Wifi热点
    private WifiAdapter wifiAdapter;

    private ListView wifiList;
    private TextView tvNo_wifi;

    private Button btn_WIFI;

    private BluetoothProgressView bluetoothProgressView;  //自定义界面
    private Handler mHandler;
    private ScanProcessTask scanTask;

    /**
     * Written by ScanProcessTask on its worker thread and read by MsgCallBack on the main thread;
     * it counts progress steps from 0 up to TIMEOUT.
     */
    protected int value = 0;	//自定义进度条值
    /**
     * Each step sleeps 150 ms and steps run from 0 through 100, so one run lasts 101 × 150 ms,
     * about 15.2 s, before the activity finishes.
     */
    private int TIMEOUT = 100;  //自定义进度条时间
    private int timing = 0;
    private int wifi_number = 0;

    /**
     * SSID of the current connection as WifiManager reports it, read again in onCreate and
     * onResume.
     */
    private String WIFI_Name_;

    /*********************************************************************************************************************
     * 连接状态编码
     * 1 正在连接小车
     * 2 正在配网
     ********************************************************************************************************************/
    private int connectState = 1;
    private String wifi_name;
    private String select_ssid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direct_connection_mode);

        showLogo(true);
        setLeftBtn(true);
        showLeftBtn(true);

        // The Handler is bound to the main looper, so progress messages sent from the background
        // task update views on the UI thread.
        mHandler = new Handler(new MsgCallBack());

        btn_WIFI=findViewById(R.id.btn_WIFI);
        wifiList = findViewById(R.id.wifi_list);
        tvNo_wifi = findViewById(R.id.tvNo_wifi);
        bluetoothProgressView = findViewById(R.id.bluetooth_progress);
        bluetoothProgressView.setText(getString(R.string.connecting));
        bluetoothProgressView.setColor(Color.parseColor("#F99000"));
        bluetoothProgressView.setTextColor(Color.parseColor("#F99000"));

        mWifiAdmin = new WifiAdmin(this);//实例化WifiAdmin
        wifiAdapter =new WifiAdapter(this);
        wifiList.setAdapter(wifiAdapter);

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        android.net.wifi.WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        WIFI_Name_=wifiInfo.getSSID();

        Log.d("DirectConnMode","model:"+MainActivity.model);
        // Tapping an entry hides the list, starts a progress run and joins the chosen SSID with an
        // empty password and type 1; the progress run finishes the activity when it ends, whatever
        // the join result.
        wifiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //获取WiFi名称
                select_ssid=wifiAdapter.getItem(position).wifiName;
                wifiList.setVisibility(View.GONE);
                bluetoothProgressView.setVisibility(View.VISIBLE);
                bluetoothProgressView.setText(getString(R.string.connecting));
                scanTask = new ScanProcessTask();
                scanTask.execute();
                // addNetwork runs on its own thread so the main thread stays free to draw the
                // progress.
                new Thread() {
                    public void run() {
                        connectState=1;
                        mWifiAdmin.addNetwork(mWifiAdmin.CreateWifiInfo(select_ssid,"",1));
                    }
                }.start();
            }
        });

    }

    /**
     * Runs each time the screen returns to the foreground, including after the system picker
     * opened by onClick_bt_wifi. For a reported SSID of "\"HW-1234\"", startsWith("HW-", 1) is
     * true; for "\"Home\"" it is false and nothing happens.
     */
    @Override
    protected void onResume() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        android.net.wifi.WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        WIFI_Name_=wifiInfo.getSSID();
        mHandler = new Handler(new MsgCallBack());
        // SSID 带引号，跳过首字符比较前缀
        if(WIFI_Name_.startsWith("HW-", 1)){
            // Only model 2 runs network setup here; any other model value opens MainActivity and
            // closes this screen.
            if (MainActivity.model == 2) {
                btn_WIFI.setVisibility(View.GONE);
                wifiList.setVisibility(View.GONE);
                bluetoothProgressView.setVisibility(View.VISIBLE);
                bluetoothProgressView.setText(getString(R.string.connecting));
                scanTask = new ScanProcessTask();
                scanTask.execute();
                new Thread() {
                    public void run() {
                        try {
                            // Setup waits 3 s before the socket opens; an interrupt is ignored and
                            // setup still goes ahead.
                            sleep(3000);
                        } catch (InterruptedException e) {
                        }
                        if (MainActivity.model == 2) {
                            wifi_name=MainActivity.WIFI_Name;
                            new Thread() {
                                public void run() {
                                    java.net.Socket socket = null;
                                    try {
                                        // Any failure to connect or write lands in the catch,
                                        // which shows connect_fail and skips the network switch
                                        // below.
                                        socket = new java.net.Socket(Parameters.host("192.168.149.1"), 9026);
                                        OutputStream outputStream = socket.getOutputStream();
                                        // The payload is {"setwifi":{"ssid":...,"passwd":...}},
                                        // sent as UTF-8 with no delimiter. Closing the output
                                        // stream right after also closes the socket, so the peer
                                        // reads the whole payload up to end of stream.
                                        JSONObject cmd = new JSONObject();
                                        JSONObject wifi = new JSONObject();
                                        wifi.put("ssid", wifi_name);
                                        wifi.put("passwd", MainActivity.Password);
                                        cmd.put("setwifi", wifi);
                                        Log.i("setwifi", cmd.toString());
                                        outputStream.write(cmd.toString().getBytes("utf-8"));
                                        outputStream.close();
                                        socket.close();
                                        //小车wifi初次配网的流程
                                        mWifiAdmin.disconnectWifi(mWifiAdmin.getNetworkId());
                                        mWifiAdmin.addNetwork(mWifiAdmin.CreateWifiInfo(wifi_name, MainActivity.Password, 3));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast_xiaomi.setToast(DirectConnectionModeActivity.this, R.string.connect_fail);
                                    } finally {
                                        // Closes the socket when an exception came before the
                                        // close inside try; closing a Socket that is already
                                        // closed has no effect.
                                        if (socket != null) {
                                            try {
                                                socket.close();
                                            } catch (java.io.IOException ignored) {
                                            }
                                        }
                                    }
                                }
                            }.start();
                            // connectState becomes 2 as soon as the sender thread starts, not when
                            // it finishes.
                            connectState=2;
                        }
                    }
                }.start();
            }
            else{
                startActivity(new Intent(this,MainActivity.class));
                DirectConnectionModeActivity.this.finish();
            }
        }
        super.onResume();
    }


    //打开系统自带的wifi配置界面
    public void onClick_bt_wifi(View view) {
        // Opens the system Wi-Fi picker through the PICK_WIFI_NETWORK action; coming back from it
        // runs onResume, which checks the newly joined SSID.
        wifiList.setVisibility(View.GONE);
        Intent intent = new Intent();
        intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
        startActivity(intent);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the loop's sleep so doInBackground returns early; a cancelled
        // AsyncTask skips onPostExecute, so MSG_SCAN_OVER is not sent after destruction.
        if (scanTask != null) {
            scanTask.cancel(true);
        }
    }

    /*********************************************************************************************************************
     * 更新进度条
     ********************************************************************************************************************/
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            // Returns true for every message, so unknown codes are consumed too.
            switch (msg.what) {
                case MSG_UPDATA_VALUE:
                    bluetoothProgressView.setValue(value);
                    bluetoothProgressView.postInvalidate();
                    break;
                case MSG_SCAN_OVER:
                    bluetoothProgressView.postInvalidate();
                    // Closes this screen once a full progress run has ended.
                    DirectConnectionModeActivity.this.finish();
                    break;
            }
            return true;
        }
    }

    /*********************************************************************************************************************
     * 自定义进度条
     ********************************************************************************************************************/
    class ScanProcessTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Each pass posts an update before sleeping, so the view receives values 0 through
            // 100; after the pass that posts 100, value becomes 101 and the loop stops.
            for (value = 0; value <= TIMEOUT; ) {
                Message message = new Message();
                message.what = MSG_UPDATA_VALUE;
                mHandler.sendMessage(message);
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    // An interrupt from cancel(true) ends the run without reaching MSG_SCAN_OVER.
                    return null;
                }
                value++;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Message message = new Message();
            message.what = MSG_SCAN_OVER;
            mHandler.sendMessage(message);
        }
    }

    /*********************************************************************************************************************
     * 内部类 wifi列表适配器（wifi名称及信号强度）
     ********************************************************************************************************************/
    class WifiAdapter extends BaseAdapter {

        /**
         * Each mutator below calls notifyDataSetChanged so the ListView redraws from wifiInfoList.
         */
        private Context context;

        private ArrayList<WifiInfo> wifiInfoList;

        public WifiAdapter(Context context) {
            this.context = context;
            wifiInfoList = new ArrayList<WifiInfo>();
        }

        //添加        包含//Wifi名称,以及Wifi信号强度
        public void add(String name, int signal_strength) {
            WifiInfo wifiInfo = new WifiInfo(name, signal_strength);
            wifiInfoList.add(wifiInfo);
            notifyDataSetChanged();
        }
        //删除
        public void remove(int id) {

            // Removes by index; an index outside 0..size-1 throws IndexOutOfBoundsException.
            wifiInfoList.remove(id);
            notifyDataSetChanged();
        }
        //清除
        public void clear() {
            wifiInfoList.clear();
            notifyDataSetChanged();
        }

        public void notifydata() {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return wifiInfoList.size();
        }

        @Override
        public WifiInfo getItem(int position) {
            return wifiInfoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // An item's id is just its position in the list.
            return position;
        }

        /**
         * A recycled convertView reuses its tagged ViewHolder, which skips inflating and
         * findViewById. New rows are inflated with attachToRoot false because the ListView
         * attaches them itself.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.wifi_item, parent,false);
                vh = new ViewHolder();
                vh.wifiNameText = (TextView) convertView.findViewById(R.id.wifi_name);
                vh.rssiImag = (ImageView) convertView.findViewById(R.id.rssi_img);
                convertView.setTag(vh);
            }
            else {
                vh = (ViewHolder) convertView.getTag();
            }
            WifiInfo wifiInfo = wifiInfoList.get(position);
            vh.wifiNameText.setText(wifiInfo.wifiName);
            // Levels 0–4 choose the matching icon, and any other value falls back to wifi_4. For
            // example, Rssi 7 and Rssi -1 both show wifi_4.
            switch (wifiInfo.Rssi) {
                case 0:
                    vh.rssiImag.setImageResource(R.drawable.wifi_0);
                    break;
                case 1:
                    vh.rssiImag.setImageResource(R.drawable.wifi_1);
                    break;
                case 2:
                    vh.rssiImag.setImageResource(R.drawable.wifi_2);
                    break;
                case 3:
                    vh.rssiImag.setImageResource(R.drawable.wifi_3);
                    break;
                case 4:
                    vh.rssiImag.setImageResource(R.drawable.wifi_4);
                    break;
                default:
                    vh.rssiImag.setImageResource(R.drawable.wifi_4);
                    break;
            }
            return convertView;
        }

        /**
         * Row model for the adapter: the SSID text and a signal level, expected to be 0–4.
         */
        class WifiInfo {
            String wifiName;
            int Rssi;
            public WifiInfo(String wifiName, int rssi) {
                this.wifiName = wifiName;
                Rssi = rssi;
            }
        }

        class ViewHolder {
            TextView wifiNameText;
            ImageView rssiImag;
        }
    }
}
