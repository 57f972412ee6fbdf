/*
 * Lets the user pick a scanned Wi-Fi network, sends its SSID and typed password to a device, and
 * then moves the phone onto that network. onClickWifi fills the list from a scan, and a row click
 * opens a password dialog prefilled from saved credentials. A background thread writes the
 * credentials as JSON over TCP to the device IP taken from the launching intent, then switches the
 * phone's network and raises inputNetConnect. A connectivity receiver saves the credentials once
 * Wi-Fi comes up while that flag is set. Meanwhile ScanProcessTask drives a progress view through
 * mHandler and closes the activity after about 15 seconds.
 */
package com.Mellador.Pi.Activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.Mellador.Pi.ConnectWifiInfo;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.component.BluetoothProgressView;
import com.Mellador.Pi.component.HorizontalListViewAdapter;
import com.Mellador.Pi.connect.WifiAdmin;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.widget.InputWifiDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SetNetActivity extends TitleActivity {
    /**
     * Message codes for MsgCallBack: one per progress tick to redraw, and one when the countdown
     * ends to close the screen.
     */
    public static final int MSG_UPDATA_VALUE = 0;
    public static final int MSG_SCAN_OVER = 1;


    /**
     * Filled from the launching intent in onResume; the IP is the socket target when credentials
     * are sent.
     */
    private String _deviceIp="";
    private String _deviceId="";

    /**
     * Raised by the send thread only after the device accepted the credentials, and cleared by the
     * receiver after it saves them once, so later connectivity broadcasts do not save or toast
     * again.
     */
    private boolean inputNetConnect=false;

    private BluetoothProgressView bluetoothProgressView;
    /**
     * Progress counter written by the background task and read by MsgCallBack; TIMEOUT 100 ticks
     * at 150 ms each gives about 15 seconds.
     */
    protected int value=0;
    private int  TIMEOUT = 100;
    private ScanProcessTask scanTask;
    private Handler mHandler;
    private String storePassword;

    private ListView wifiList;
    private WifiAdapter wifiAdapter;
    protected WifiAdmin mWifiAdmin;
    private List<ScanResult> mWifiList;

    private BroadcastReceiver mReceiver;
    private String ssid;
    private String wifiSSID;
    private String select_ssid;
    private String password;
    HorizontalListViewAdapter hListViewAdapter;
    /**
     * Saved name and password pairs, searched on row click to prefill the dialog.
     */
    private ArrayList<ConnectWifiInfo> connectList=new ArrayList<>();




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_set_net);
        setLeftBtn(true);
        showLeftBtn(true);
        showLogo(true);
        connectList=MainActivity.readWifiInfoJson();

        wifiList= (ListView) findViewById(R.id.wifi_list);
        bluetoothProgressView = (BluetoothProgressView) findViewById(R.id.bluetooth_progress);
        bluetoothProgressView.setText(getString(R.string.connecting));
        bluetoothProgressView.setColor(Color.parseColor("#F99000"));
        bluetoothProgressView.setTextColor(Color.parseColor("#F99000"));
        mWifiAdmin = new WifiAdmin(this);
        wifiAdapter=new WifiAdapter(this);
        wifiList.setAdapter(wifiAdapter);

        // The Handler is built on the main thread here, so MsgCallBack's view updates run on the
        // UI thread even though the task posts from a background thread.
        mHandler = new Handler(new MsgCallBack());
        // Any of the five actions below triggers it, and it checks the Wi-Fi connected state
        // itself rather than reading the intent.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (info.isConnected()) {
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(WIFI_SERVICE);
                    wifiSSID = wifiManager.getConnectionInfo().getSSID();
                    if (inputNetConnect){
                        // Saves the row the user chose (select_ssid), while the system-reported
                        // SSID is used only in the toast.
                        MainActivity.saveWifiInfoJson(select_ssid,password);
                        inputNetConnect=false;
                        Toast.makeText(SetNetActivity.this.getBaseContext(),wifiSSID+getBaseContext().getString(R.string.phone_connect_success), Toast.LENGTH_SHORT).show();
                        // Sets the shared flag that both back handlers clear.
                        MainActivity.needScan=true;
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        registerReceiver(mReceiver, intentFilter);

        wifiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The loop breaks on the first matching name, and each non-match before it resets
                // storePassword to null. For example, with saved [A, B] and B selected, A sets
                // null and B sets its password.
                select_ssid = wifiAdapter.getItem(i).wifiName;
                for (int j = 0; j < connectList.size(); j++) {
                    ConnectWifiInfo storeWifiInfo = connectList.get(j);
                    if (storeWifiInfo.wifiName.equals(select_ssid)) {
                        storePassword = storeWifiInfo.password;
                        break;
                    } else {
                        storePassword = null;
                    }
                }
                // The callback receives the typed password, stores it in the field used by both
                // the send thread and the receiver, then starts the countdown and the send.
                InputWifiDialog.createDialog(getFragmentManager(), select_ssid, storePassword, new InputWifiDialog.OnInputPasswordListenner() {
                    @Override
                    public void onInputPassword(String p) {
                        password = p;
                        //输入密码后 监听wifi状态，提示链接成功
                        wifiList.setVisibility(View.GONE);
                        bluetoothProgressView.setVisibility(View.VISIBLE);
                        bluetoothProgressView.setText(getString(R.string.connecting));
                        // The countdown finishes the activity when it ends, whether or not the
                        // connection has succeeded by then.
                        scanTask = new ScanProcessTask();
                        scanTask.execute();
                        //把WiFi名称和密码发给设备，再让手机连接该WiFi
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    Log.d("hh_aaa", "_deviceIp 12: =" + _deviceIp);
                                    Log.d("hh_aaa", "select_ssid : =" + select_ssid);
                                    // A null or unreachable IP throws here, and control jumps to
                                    // the catch, so the phone's network is left unchanged.
                                    Socket socket = new Socket(_deviceIp, 9026);
                                    try {
                                        OutputStream outputStream = socket.getOutputStream();
                                        // The payload is {"setwifi":{"ssid":…,"passwd":…}} in
                                        // UTF-8 with no terminator, and closing the stream ends
                                        // the message.
                                        JSONObject root = new JSONObject();
                                        JSONObject dataObj = new JSONObject();
                                        dataObj.put("ssid", select_ssid);
                                        dataObj.put("passwd", password);
                                        root.put("setwifi", dataObj);
                                        outputStream.write(root.toString().getBytes("utf-8"));
                                        outputStream.close();
                                    } finally {
                                        // The socket is closed even if building or writing the
                                        // payload throws.
                                        socket.close();
                                    }
                                    // The phone leaves its current network only after the send
                                    // succeeded, so a failed send never leads the receiver to save
                                    // the credentials.
                                    mWifiAdmin.disconnectWifi(mWifiAdmin.getNetworkId());
                                    inputNetConnect = true;
                                    Log.d("hh 局域网","select_ssid  : =  "+select_ssid);
                                    mWifiAdmin.addNetwork(mWifiAdmin.CreateWifiInfo(select_ssid, password, 3));

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // A failure in the send or in the network switch shows a
                                    // failure message, and the countdown keeps running.
                                    Toast_xiaomi.setToast(getBaseContext(), R.string.connect_fail);
                                }
                            }
                        }.start();
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        // The extras are read on every resume, and an absent extra yields null.
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        Log.d("hh_aaa","_deviceIp1 :="+_deviceIp);
        _deviceId = intent.getStringExtra("deviceid");
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the sleeping task, which returns early; a cancelled AsyncTask
        // skips onPostExecute, so MSG_SCAN_OVER is not sent after destroy.
        if (scanTask!=null){
            scanTask.cancel(true);
        }
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mReceiver);
    }

    /**
     * Holds scanned network names with bar levels, and each mutator calls notifyDataSetChanged so
     * the list redraws.
     */
    class WifiAdapter extends BaseAdapter {

        private Context context;

        private ArrayList<WifiInfo> wifiInfoList;

        public WifiAdapter(Context context) {
            this.context = context;
            wifiInfoList = new ArrayList<>();
        }

        public void add(String wifiName, int rssi) {
            WifiInfo wifiInfo = new WifiInfo(wifiName, rssi);
            wifiInfoList.add(wifiInfo);
            notifyDataSetChanged();
        }

        public void remove(int position) {
            wifiInfoList.remove(position);
            notifyDataSetChanged();
        }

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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A fresh holder is made on every call, but it is replaced by the tagged one when a
            // row view is recycled.
            ViewHolder viewHolder = new ViewHolder();
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.wifi_item, parent, false);
                viewHolder.wifiNameText = (TextView) convertView.findViewById(R.id.wifi_name);
                viewHolder.rssiImag = (ImageView) convertView.findViewById(R.id.rssi_img);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            WifiInfo wifiInfo = wifiInfoList.get(position);
            viewHolder.wifiNameText.setText(wifiInfo.wifiName);
            // calculateSignalLevel with 5 levels yields 0 to 4, and any other value shows full
            // bars.
            switch (wifiInfo.Rssi) {
                case 0:
                    viewHolder.rssiImag.setImageResource(R.drawable.wifi_0);
                    break;
                case 1:
                    viewHolder.rssiImag.setImageResource(R.drawable.wifi_1);
                    break;
                case 2:
                    viewHolder.rssiImag.setImageResource(R.drawable.wifi_2);
                    break;
                case 3:
                    viewHolder.rssiImag.setImageResource(R.drawable.wifi_3);
                    break;
                case 4:
                    viewHolder.rssiImag.setImageResource(R.drawable.wifi_4);
                    break;
                default:
                    viewHolder.rssiImag.setImageResource(R.drawable.wifi_4);
                    break;
            }
            return convertView;
        }

        class ViewHolder {
            TextView wifiNameText;
            ImageView rssiImag;
        }
    }

    /**
     * Row data for the list; Rssi holds a 0 to 4 bar level, not dBm.
     */
    class WifiInfo {
        String wifiName;
        int Rssi;

        public WifiInfo(String wifiName, int rssi) {
            this.wifiName = wifiName;
            Rssi = rssi;
        }
    }

    /**
     * Appends each "name:password" line from configWifi.dat in the app files directory to
     * connectList. A line without a colon throws ArrayIndexOutOfBoundsException, which is caught,
     * so reading stops there.
     */
    private void readWifiNet(){
        File configFile=new File(getFilesDir(),"configWifi.dat");
        if (configFile.exists()){
            try {
                FileInputStream inputStream=new FileInputStream(configFile);
                BufferedReader reader=new BufferedReader(new InputStreamReader(inputStream));
                String lineData=null;
                while ((lineData=reader.readLine())!=null){
                    String[] strings=lineData.split(":");
                    ConnectWifiInfo connectWifiInfo=new ConnectWifiInfo(strings[0],strings[1]);
                    connectList.add(connectWifiInfo);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * The pair is added to the in-memory list. FileOutputStream without append mode replaces the
     * file, which then holds only this pair with no newline.
     */
    private void writeWiFiNet(String newWiFiName,String newPasswd){
        connectList.add(new ConnectWifiInfo(newWiFiName,newPasswd));
        File configFileNew=new File(getFilesDir(),"configWifi.dat");
        try {
            FileOutputStream fileOutputStream=new FileOutputStream(configFileNew);
            String newWiFi=newWiFiName+":"+newPasswd;
            fileOutputStream.write(newWiFi.getBytes());
            fileOutputStream.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATA_VALUE:
                    bluetoothProgressView.setValue(value);
                    bluetoothProgressView.postInvalidate();
                    break;
                case MSG_SCAN_OVER:
                    bluetoothProgressView.postInvalidate();
                    finish();
                    break;
            }
            return true;
        }
    }

    /**
     * Counts value from 0 to 100 inclusive, which is 101 ticks, posting an update and then
     * sleeping 150 ms each time, for about 15.15 seconds in all.
     */
    class ScanProcessTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            value = 0;
            while (value <= TIMEOUT) {
                Message msg_m = new Message();
                msg_m.what = MSG_UPDATA_VALUE;
                mHandler.sendMessage(msg_m);
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    // An interrupt from cancel(true) ends the loop early.
                    return null;
                }
                value++;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Message msg_m = new Message();
            msg_m.what = MSG_SCAN_OVER;
            // Runs on the UI thread and routes the finish through the handler, so all progress
            // view changes stay in MsgCallBack.
            mHandler.sendMessage(msg_m);
        }
    }

    public void onClickWifi(View view) {
        mayRequestLocation();
        bluetoothProgressView.setVisibility(View.GONE);
        wifiList.setVisibility(View.VISIBLE);

        // Clears the adapter and the previous result list before reading new scan results.
        wifiAdapter.clear();
        if (mWifiList!=null){
            mWifiList.clear();
        }
        mWifiAdmin.startScan(this);
        mWifiList = mWifiAdmin.getWifiList();
        if (mWifiList != null) {
            for (int i = 0; i < mWifiList.size(); i++) {
                // Maps dBm to a 0 to 4 bar level; -100 or weaker gives 0 and -55 or stronger gives
                // 4.
                int level = WifiManager.calculateSignalLevel(mWifiList.get(i).level, 5);
                wifiAdapter.add(mWifiList.get(i).SSID, level);
            }
        }
    }

    /**
     * On API 23 and later, asks for coarse location when it is not granted, since Wi-Fi scan
     * results depend on it.
     */
    private void mayRequestLocation() {
        if (Build.VERSION.SDK_INT >= 23) {
            int checkCallPhonePermission = ContextCompat.checkSelfPermission(SetNetActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (checkCallPhonePermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.shouldShowRequestPermissionRationale(SetNetActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                // The request is asynchronous, so the caller's scan goes on without waiting for
                // the user's answer.
                ActivityCompat.requestPermissions(SetNetActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }
        }
    }

    @Override
    protected void onBackward(View view) {
        // Leaving by the title back button or the system back key clears needScan before closing.
        MainActivity.needScan = false;
        finish();
    }

    @Override
    public void onBackPressed() {
        MainActivity.needScan = false;
        finish();
    }

}
