/*
 * MainActivity lists the devices a network Scanner finds and opens a device-specific home page
 * picked by substring tests on the device id. onResume and the right title button both clear the
 * list adapter and call scanAll. The scan-over listener then fills the adapter with rows keyed
 * "item_id" and "item_ip". A tap either goes straight to gotoRightAcivity or first asks in a
 * dialog, and a long press opens DeviceInfoDialog, which can send a Wi-Fi reset command over TCP.
 * A separate dialog flow reads the current SSID, takes a password, stores it per SSID in the
 * "wifi" SharedPreferences and opens DirectConnectionModeActivity. The static fields are shared
 * state, and sp must be set in onCreate before the static save and read helpers run.
 */
package com.Mellador.Pi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.Mellador.Pi.Activity.ARM.ArmPi.ArmPiHomePageActivity;
import com.Mellador.Pi.Activity.ARM.ArmPiFPV.ArmPiFPVHomePageActivity;
import com.Mellador.Pi.Activity.ARM.ArmPiPro.ArmPiProHomePageActivity;
import com.Mellador.Pi.Activity.ARM.ArmPiUltra.ArmPiUltraHomePageActivity;
import com.Mellador.Pi.Activity.ArmPiMini.ArmPiMiniHomePageActivity;
import com.Mellador.Pi.Activity.ClawPi.ClawPiHomePageActivity;
import com.Mellador.Pi.Activity.DirectConnectionModeActivity;
import com.Mellador.Pi.Activity.GoGoPi.GoGoPiHomePageActivity;
import com.Mellador.Pi.Activity.LanderPi.LanderPiAckerHomePageActivity;
import com.Mellador.Pi.Activity.LanderPi.LanderPiHomePageActivity;
import com.Mellador.Pi.Activity.LanderPi.LanderPiTankHomePageActivity;
import com.Mellador.Pi.Activity.MasterPi.TruckPiHomePageActivity;
import com.Mellador.Pi.Activity.Puppy.PuppyPiHomePageActivity;
import com.Mellador.Pi.Activity.Puppy.V1.PuppyPiV1HomePageActivity;
import com.Mellador.Pi.Activity.ROSMentor.ROSMentorAckerHomePageActivity;
import com.Mellador.Pi.Activity.ROSMentor.ROSMentorHomePageActivity;
import com.Mellador.Pi.Activity.ROSMentor.ROSMentorTrackHomePageActivity;
import com.Mellador.Pi.Activity.SetNetActivity;
import com.Mellador.Pi.Activity.Spider.SpiderPi.SpiderPiHomePageActivity;
import com.Mellador.Pi.Activity.Spider.SpiderPiPRO.SpiderPiPROHomePageActivity;
import com.Mellador.Pi.Activity.TankPi.TankPiHomePageActivity;
import com.Mellador.Pi.Activity.TitleActivity;
import com.Mellador.Pi.Activity.TonyPi.TonyPi.TonyPiHomePageActivity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiPro.TonyPiProHomePageActivity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiProV1.TonyPiProV1HomePageActivity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiProV1.TonyPiProV2HomePageActivity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiV1.TonyPiV1HomePageActivity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiV1.TonyPiV2HomePageActivity;
import com.Mellador.Pi.Activity.TurboPi.TurboPiHomePageActivity;
import com.Mellador.Pi.Activity.TurboPi.V2.TurboPiV2HomePageActivity;
import com.Mellador.Pi.Activity.VideoActivity;
import com.Mellador.Pi.Activity.VideoTankActivity;
import com.Mellador.Pi.Activity.VisionPiActivity_Grading.VisionPiHomePageActivity;
import com.Mellador.Pi.Activity.photolistActivity;
import com.Mellador.Pi.Activity.uHandPi.uHandPiHomePageActivity;
import com.Mellador.Pi.Activity.uHandPiAvtivity;
import com.Mellador.Pi.component.HorizontalListView;
import com.Mellador.Pi.component.HorizontalListViewAdapter;
import com.Mellador.Pi.connect.Scanner;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.Parameters;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.widget.DeviceInfoDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends TitleActivity, which supplies the title-bar calls used here: setLeftBtn, showLeftBtn,
 * showRightBtn, showLogo, RefreshBtnAnimStart and the onRightBtn override.
 */
public class MainActivity extends TitleActivity {
    /**
     * Created in onCreate. A scan is started from onResume and onRightBtn, and results come back
     * through the OnScanOverListener set in onCreate.
     */
    public static Scanner _scanner;

    /**
     * Each row is a HashMap with "item_id", the name reported by the scan, and "item_ip", the host
     * address as text. The adapter is static, and addDevice's softap path reads row 0 from it.
     */
    public static HorizontalListViewAdapter hListViewAdapter;
    public static boolean needScan = true;

    HorizontalListView hListView;

    /**
     * Screen width and height in pixels, captured once in onCreate from the default display.
     */
    public static int screenWidth;
    public static int screenHigh;
    private TextView searchingInfoText;

    /**
     * Double-back-to-exit flag: it is true for 2000 ms after the first back press, and a second
     * press in that window ends the app.
     */
    private boolean confirm;
    /**
     * Set by the OK button of the password dialog once the input has at least 8 characters.
     */
    public static String Password;
    /**
     * Filled by wifi() with the current SSID, without quotes, or "" when it can't be read. It is
     * also the key the password is saved under in sp.
     */
    public static String WIFI_Name;
    private AlertDialog dialog;
    /**
     * Folder paths relative to getFilesDir(), created by createSDCardDir; the photo folder sits
     * inside the first one.
     */
    private String RAKVideo = "/WonderPi";
    private String RAKVideo_Photo = "/WonderPi/Photo";
    public static String wififile_path;
    /**
     * Rewritten by every createSDCardDir call to getFilesDir() plus RAKVideo_Photo, whatever
     * folder that call was asked to create.
     */
    public static String photofile_path;
    Intent intent;
    /**
     * Connection mode handed on through this static: 1 when the user picks the airlink option, 2
     * when the softap option asks for a password or OK accepts one.
     */
    public static int model = 1;
    /**
     * 0 for simplified Chinese, 1 for traditional Chinese in Hong Kong or Taiwan, 2 for every
     * other locale; set once in onCreate.
     */
    public static int languageType = 0;
    /**
     * Private "wifi" preferences file holding one entry per SSID, with the SSID as key and the
     * password as value.
     */
    private static SharedPreferences sp;
    /**
     * Whether the password field shows plain text; flipped by the eye icon and reset to false when
     * the password panel opens.
     */
    private boolean canSeePas = false;
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The folders and sp are set up first, so the static read and save helpers work before any
        // dialog can call them.
        setContentView(R.layout.activity_main);

        createSDCardDir(RAKVideo);
        createSDCardDir(RAKVideo_Photo);
        sp = getSharedPreferences("wifi", Context.MODE_PRIVATE);

        setLeftBtn(true);
        showLeftBtn(true);
        showRightBtn(true);
        showLogo(true);
        // The refresh animation runs until the scan listener's onResult turns it off.
        RefreshBtnAnimStart(true);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHigh = dm.heightPixels;
        Locale locale;
        // 判断系统版本
        if (Build.VERSION.SDK_INT >= 24) {
            locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = getResources().getConfiguration().locale;
        }
        // toLanguageTag gives BCP 47 tags. For example, "zh-Hans-CN" contains "zh-Hans" and gives
        // 0, "zh-TW" gives 1, and "zh-Hant-MO" or "en-US" match neither test and give 2.
        String language = locale.toLanguageTag();
        if (language.contains("zh-Hans") || language.equals("zh-CN")) {
            languageType = 0;
        } else if (language.equals("zh-HK") || language.equals("zh-Hant-HK") || language.equals("zh-TW") || language.equals("zh-Hant-TW")) {
            languageType = 1;
        } else {
            languageType = 2;
        }
        hListView = (HorizontalListView) findViewById(R.id.horizon_listview);
        hListViewAdapter = new HorizontalListViewAdapter(this);
        hListView.setAdapter(hListViewAdapter);
        searchingInfoText = (TextView) findViewById(R.id.searchInfoText);
        _scanner = new Scanner(this);
        // Called when a scan finishes. A null map adds no rows and leaves the searching text as it
        // is, and an empty adapter afterwards switches the text and toast to the not-found case.
        _scanner.setOnScanOverListener(new Scanner.OnScanOverListener() {
            @Override
            public void onResult(Map<InetAddress, String> map, InetAddress currInetAddress) {
                if (map != null) {
                    for (Map.Entry<InetAddress, String> entry : map.entrySet()) {
                        String name = entry.getValue();
                        String ip = entry.getKey().getHostAddress();
                        // Drops rows whose item_id equals this name, so a device that answers
                        // again with a new address replaces its old row.
                        for (int i = 0; i < hListViewAdapter.getCount(); i++) {
                            HashMap<String, String> map1 = hListViewAdapter.getItem(i);
                            if (map1.get("item_id").equals(name)) {
                                hListViewAdapter.remove(i);
                            }
                        }
                        HashMap<String, String> map1 = new HashMap<String, String>();
                        map1.put("item_id", name);
                        map1.put("item_ip", ip);
                        hListViewAdapter.add(map1);
                    }
                    // Set for any non-null map, even an empty one; the empty-adapter check below
                    // then overrides it with the not-found text.
                    searchingInfoText.setText(R.string.device_list);
                }
                if (hListViewAdapter.getCount() == 0) {
                    searchingInfoText.setText(R.string.no_find_device);
                    // With Wi-Fi off, the user is told to turn it on; otherwise the plain
                    // not-found message is shown.
                    if (!checkWifiIsEnable()) {
                        Toast.makeText(getBaseContext(), R.string.need_open_wifi, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast_xiaomi.setToast(getBaseContext(), R.string.no_find_device);
                    }
                }
                // Stops the refresh animation in every case, whether or not devices were found.
                RefreshBtnAnimStart(false);
            }
        });
        hListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> hashMap = hListViewAdapter.getItem(position);
                Log.d("niubility", "name  := " + Parameters.name);
                Log.d("niubility", "mapElement id := " + hashMap.get("item_id").toUpperCase());
                Log.d("niubility", "mapElement ip := " + hashMap.get("item_ip").toUpperCase());
                Log.d("niubility", "判断  := " + (hashMap.get("item_id").toUpperCase().contains("FPV")));
                //跟前一个完全一致，其他的放到后面
                if (hashMap.get("item_id").toUpperCase().contains(Parameters.name)) {
                    gotoRightAcivity(hashMap.get("item_id").toUpperCase(), hashMap.get("item_id"), hashMap.get("item_ip"));
                }
                //人形在连接时需要转到人形页面
                else if (hashMap.get("item_id").toUpperCase().contains("TONYPI") && Parameters.name.contains("HUMAN")) {
                    gotoRightAcivity(hashMap.get("item_id").toUpperCase(), hashMap.get("item_id"), hashMap.get("item_ip"));
                }else {//列表上储存的id和ip跟上一个页面不同，则弹窗提醒
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    View view2 = LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog_connect_ble, null);
                    //连接
                    Button connect = (Button) view2.findViewById(R.id.btn_connect);
                    connect.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Reads the dialog field at click time, after the assignment below has
                            // stored the dialog built here.
                            dialog.dismiss();
                            gotoRightAcivity(hashMap.get("item_id").toUpperCase(), hashMap.get("item_id"), hashMap.get("item_ip"));
                        }
                    });
                    Button cancel = (Button) view2.findViewById(R.id.btn_cancel);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            Intent intent = new Intent();
                            intent.setClass(getBaseContext(), GuidanceAtivity.class);
                            startActivity(intent);
                        }
                    });
                    builder.setView(view2);
                    // Kept in the field so both button listeners can dismiss it. Touching outside
                    // does not close it, so the buttons are the way out.
                    dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }

            }
        });

        hListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("hh_aa1", "position : = " + position);
                HashMap<String, String> mapElement = hListViewAdapter.getItem(position);

                // A row with this fixed address only logs and opens no dialog. Every other row
                // opens DeviceInfoDialog with its address and id.
                if (mapElement.get("item_ip").equals("192.168.149.1")) {
                    Log.d("hh_aa1", "1 : = ");
                } else {
                    Log.d("hh_aa1", "2 : = " + mapElement.get("item_ip"));
                    DeviceInfoDialog.createDialog(getFragmentManager(), mapElement.get("item_ip"), mapElement.get("item_id"), new DeviceInfoDialog.OnClickResetWifiClickListener() {
                        @Override
                        public void onClickResetWifiClickListener() {
                            // The socket work runs on its own thread because Android does not
                            // allow network I/O on the main thread. The toast below shows at once,
                            // before the send finishes, and shows even if the send fails.
                            new Thread() {
                                @Override
                                public void run() {
                                    Socket socket = null;
                                    try {
                                        // The command is the UTF-8 bytes of "resetwifi" sent over
                                        // TCP to port 9028. The socket closes right after the
                                        // write, or when the write fails, and no reply is read.
                                        socket = new Socket(mapElement.get("item_ip"), 9028);
                                        OutputStream outputStream = socket.getOutputStream();
                                        String myInfo = "resetwifi";
                                        byte[] buf = myInfo.getBytes("utf-8");
                                        outputStream.write(buf);
                                        outputStream.close();
                                        socket.close();
                                    } catch (IOException e) {
                                        // 发送异常
                                        e.printStackTrace();
                                    } finally {
                                        // Closes the socket again when an exception skipped the
                                        // close in the try block. Closing a socket that is already
                                        // closed has no effect.
                                        if (socket != null) {
                                            try {
                                                socket.close();
                                            } catch (IOException ignored) {
                                            }
                                        }
                                    }
                                }
                            }.start();
                            Toast.makeText(MainActivity.this, R.string.cmd_send_success, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                return false;
            }
        });
    }

    /**
     * item_id is the upper-cased id used for matching, item_id1 is the id as listed and is passed
     * on as the "deviceid" extra, and item_ip is the device address.
     */
    public void gotoRightAcivity(String item_id, String item_id1, String item_ip) {
        Intent intent = new Intent();
        String deviceId = item_id.toUpperCase();
        // The branch order matters because the tests use contains on the upper-cased id.
        // "TONYPIPRO" must come before "TONYPI", "SPIDERPIPRO" is tested inside "SPIDER", and
        // "ARMPIFPV", "ARMPIPRO", "ARMPIMINI" and "ARMPI_ULTRA" are tested inside the general
        // "ARM" branch. For example, "TONYPIPRO_2.0" would open the TonyPi V2 page if the two
        // TONYPI tests swapped places.
        if (deviceId.contains("TANKPI")) {
            intent.setClass(getBaseContext(), TankPiHomePageActivity.class);
        } else if (deviceId.contains("ARM")) {
            if (deviceId.contains("ARMPIFPV")) {
                intent.setClass(getBaseContext(), ArmPiFPVHomePageActivity.class);
            } else if (deviceId.contains("ARMPIPRO")) {
                intent.setClass(getBaseContext(), ArmPiProHomePageActivity.class);
            } else if (deviceId.contains("ARMPIMINI")) {
                intent.setClass(getBaseContext(), ArmPiMiniHomePageActivity.class);
            } else if (deviceId.contains("ARMPI_ULTRA")) {
                intent.setClass(getBaseContext(), ArmPiUltraHomePageActivity.class);
            } else {
                intent.setClass(getBaseContext(), ArmPiHomePageActivity.class);
            }
        } else if (deviceId.contains("VISIONPI")) {
            intent.setClass(getBaseContext(), VisionPiHomePageActivity.class);
        } else if (deviceId.contains("SPIDER")) {
            if (deviceId.contains("SPIDERPIPRO")) {
                intent.setClass(getBaseContext(), SpiderPiPROHomePageActivity.class);
            } else {
                intent.setClass(getBaseContext(), SpiderPiHomePageActivity.class);
            }
        } else if (deviceId.contains("HUMAN")) {
            if (deviceId.contains("1.0")) {
                intent.setClass(getBaseContext(), TonyPiV1HomePageActivity.class);
            } else {
                intent.setClass(getBaseContext(), TonyPiHomePageActivity.class);
            }
        } else if (deviceId.contains("TONYPIPRO")) {
            if (deviceId.contains("1.0")) {
                intent.setClass(getBaseContext(), TonyPiProV1HomePageActivity.class);
            } else if (deviceId.contains("2.0")) {
                intent.setClass(getBaseContext(), TonyPiProV2HomePageActivity.class);
            } else {
                intent.setClass(getBaseContext(), TonyPiProHomePageActivity.class);
            }
        } else if (deviceId.contains("TONYPI")) {
            if (deviceId.contains("1.0")) {
                intent.setClass(getBaseContext(), TonyPiV1HomePageActivity.class);
            } else if (deviceId.contains("2.0")) {
                intent.setClass(getBaseContext(), TonyPiV2HomePageActivity.class);
            } else {
                intent.setClass(getBaseContext(), TonyPiHomePageActivity.class);
            }
        } else if (deviceId.contains("UHAND")) {
            if (deviceId.contains("1.0")) {
                intent.setClass(getBaseContext(), uHandPiHomePageActivity.class);
            } else {
                intent.setClass(getBaseContext(), uHandPiAvtivity.class);
            }
        } else if (deviceId.contains("GOGOPI")) {
            intent.setClass(getBaseContext(), GoGoPiHomePageActivity.class);
        } else if (deviceId.contains("PUPPY")) {
            if (deviceId.contains("1.0")) {
                intent.setClass(getBaseContext(), PuppyPiV1HomePageActivity.class);
            } else {
                intent.setClass(getBaseContext(), PuppyPiHomePageActivity.class);
            }
        } else if (deviceId.contains("MASTERPI")) {
            intent.setClass(getBaseContext(), TruckPiHomePageActivity.class);
        } else if (deviceId.contains("TURBOPI")) {
            // TurboPi ids with "2.0" or "3.0" share the V2 page, for example "TURBOPI_3.0". Any
            // other TurboPi id opens the original page.
            if (deviceId.contains("2.0") || deviceId.contains("3.0")) {
                intent.setClass(getBaseContext(), TurboPiV2HomePageActivity.class);
            } else {
                intent.setClass(getBaseContext(), TurboPiHomePageActivity.class);
            }
        }else if (deviceId.contains("MENTORPI_MECANUM")) {
            intent.setClass(getBaseContext(), ROSMentorHomePageActivity.class);
        } else if (deviceId.contains("MENTORPI_ACKER")) {
            intent.setClass(getBaseContext(), ROSMentorAckerHomePageActivity.class);
        } else if (deviceId.contains("MENTORPI_TRACK")) {
            intent.setClass(getBaseContext(), ROSMentorTrackHomePageActivity.class);
        }else if (deviceId.contains("LANDERPI_MECANUM")) {
            intent.setClass(getBaseContext(), LanderPiHomePageActivity.class);
        } else if (deviceId.contains("LANDERPI_ACKER")) {
            intent.setClass(getBaseContext(), LanderPiAckerHomePageActivity.class);
        }else if (deviceId.contains("LANDERPI_T")){
            intent.setClass(getBaseContext(), LanderPiTankHomePageActivity.class);
        }
          else if (deviceId.contains("TANK")) {//tank模型识别为摄像头
            intent.setClass(getBaseContext(), VideoTankActivity.class);
        } else if (deviceId.contains("CLAWPI")) {
            intent.setClass(getBaseContext(), ClawPiHomePageActivity.class);
        }
        // Stored for every device, not only ArmPi FPV, so later pages can read the last chosen
        // address from Parameters.
        Parameters.ArmPi_FPV_ip = item_ip;
        // Extras the target page receives: the id in its listed case and the device address.
        intent.putExtra("deviceid", item_id1);
        intent.putExtra("deviceip", item_ip);
        startActivity(intent);
    }

    /**
     * 判断wifi是否打开
     */
    private boolean checkWifiIsEnable() {
        // Uses the application context and returns false when no WifiManager is available.
        boolean result = false;
        Context context = getApplicationContext();//得到全局context
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);//得到wifi管理器
        if (wifi != null) {
            result = wifi.isWifiEnabled();
        }

        return result;
    }

    /**
     * Every return to this screen empties the list and rescans, so rows never carry over from an
     * earlier visit. The text shows "searching" until onResult replaces it.
     */
    @Override
    public void onResume() {
        super.onResume();
        RefreshBtnAnimStart(true);
        hListViewAdapter.clear();
        _scanner.scanAll();
        searchingInfoText.setText(R.string.searching);
    }

    @Override
    protected void onRightBtn(View view) {
        Log.d("hh_hh", "111");
        RefreshBtnAnimStart(true);
        hListViewAdapter.clear();
        _scanner.scanAll();
        searchingInfoText.setText(R.string.searching);
    }

    @Override
    public void onBackPressed() {
        // The first press only arms the flag and shows the exit reminder, and a Timer thread
        // clears the flag 2000 ms later.
        if (!confirm) {
            confirm = true;
            Toast_xiaomi.setToast(this, R.string.exit_remind);
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    confirm = false;
                }
            }, 2000);
        } else {
            super.onBackPressed();
            // Ends the whole process after the activity finishes, which also drops every static
            // field above.
            Process.killProcess(Process.myPid());
        }
    }

    /**
     * The parameter hides the field of the same name. Folders go under the app's internal
     * getFilesDir(), and the title changes only when a folder had to be created.
     */
    private void createSDCardDir(String RAKVideo) {
        File sdcardDir = new File(this.getFilesDir() + RAKVideo);//RAKVideo为文件夹名称
        if (!sdcardDir.exists()) {//如果该文件夹不存在
            // mkdirs also creates missing parent folders, so the photo folder could be created
            // even without the earlier call; its return value is not checked.
            sdcardDir.mkdirs();
            setTitle("path ok,path:" + RAKVideo);
        }
        photofile_path = getFilesDir() + RAKVideo_Photo;
    }

    /**
     * Opens the photo list screen.
     */
    public void onCickPhoto(View view) {
        Intent intent = new Intent();
        intent.setClass(this, photolistActivity.class);
        startActivity(intent);
    }

    /**
     * mayRequestLocation may only show a toast and return, but the device dialog opens in every
     * case because nothing here checks its outcome.
     */
    public void onCickWifi(View view) {
        mayRequestLocation();
        addDevice(false);
    }

    /**
     * Asks for fine location if it is missing, then reads the SSID. The permission request is
     * asynchronous, so a first call can read the SSID before the user answers.
     */
    public void wifi() {
        grantPermm();
        grantPermm();
        WIFI_Name = getWifiName(getApplicationContext());
        Log.d("hiwonder3", "wifi-name:" + WIFI_Name);
    }

    /**
     * Request code 101; any exception from the check or the request is swallowed.
     */
    private void grantPermm() {
        // 运行时权限处理
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Gives the SSID without quotes only when Wi-Fi is on and the supplicant state maps to
     * CONNECTED or OBTAINING_IPADDR. Every other path shows a toast and returns "". For example,
     * an SSID reported as "\"Home\"" becomes "Home", and "<unknown ssid>" becomes "".
     */
    public static String getWifiName(Context context) {
        String result = "";
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            if (wifiManager.isWifiEnabled()) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                if (null != wifiInfo) {
                    NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo
                            .getSupplicantState());

                    if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                        result = wifiInfo.getSSID();

                        if (result.equalsIgnoreCase("<unknown ssid>")) {
                            Toast.makeText(context, "You are connected to mobile data", Toast.LENGTH_SHORT).show();
                            result = "";
                        }

                        result = result.replace("\"", "");

                    } else {
                        Toast.makeText(context, "WIFI not connected", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(context, "No WIFI Information", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, "WIFI not enabled", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            Toast.makeText(context, e.getMessage().toString(), Toast.LENGTH_SHORT).show();
            result = "";
        }

        return result;
    }

    /**
     * 判断wifi是否可用
     */
    public boolean isWifiConnect() {
        //获取电话状态的系统服务
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // 获取WIFI网络的连接情况
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnected();

    }
    /**
     * With isSoftap false, the dialog shows the mode choice panel. With true, it shows the
     * password panel, titled with WIFI_Name.
     */
    private void addDevice(boolean isSoftap) {
        // AlertDialog blocks the soft keyboard unless its set view can take text input. Passing an
        // EditText here keeps the keyboard available for the password field in the layout
        // installed below.
        Dialog sureDialog = new AlertDialog.Builder(this, R.style.alert_dialog_style).setView(new EditText(this)).create();
        sureDialog.setCanceledOnTouchOutside(true);
        // show() installs the dialog's window content first, and setContentView then replaces it
        // with alert_gos_overflow. All the findViewById calls below search that replacement
        // layout.
        sureDialog.show();
        Window window = sureDialog.getWindow();
        window.setContentView(R.layout.alert_gos_overflow);
        WindowManager.LayoutParams lp = window.getAttributes();
        // Stretches the dialog to the full window width.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        LinearLayout llChoose = (LinearLayout) window.findViewById(R.id.llChoose);
        LinearLayout llEnterPassword = (LinearLayout) window.findViewById(R.id.llEnterPassword);
        TextView tvWifiTitle = (TextView) window.findViewById(R.id.tvWifiTitle);
        if (isSoftap) {
            canSeePas = false;
            llChoose.setVisibility(View.GONE);
            llEnterPassword.setVisibility(View.VISIBLE);
            tvWifiTitle.setText(getString(R.string.input_tips) + " " + WIFI_Name + " " + getString(R.string.password_tips));
            DisplayUtils.setCorner(this, llEnterPassword, 15);
        }
        LinearLayout llAirlink = (LinearLayout) window.findViewById(R.id.llAirlink);
        LinearLayout llSoftap = (LinearLayout) window.findViewById(R.id.llSoftap);
        LinearLayout llCancel = (LinearLayout) window.findViewById(R.id.llCancel);
        Button cancelBtn = (Button) window.findViewById(R.id.cancelBtn);
        Button okBtn = (Button) window.findViewById(R.id.okBtn);
        final EditText passwordET = (EditText) window.findViewById(R.id.passwordET);
        final ImageView eye_password = (ImageView) window.findViewById(R.id.eye_password);

        //读取wifi名称和密码
        final ArrayList<ConnectWifiInfo> list = readWifiInfoJson();
        // Prefills the password saved under the current WIFI_Name. Preference keys are unique, so
        // at most one entry matches.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).wifiName.equals(WIFI_Name)) {
                passwordET.setText(list.get(i).password);
            }
        }
        // Refreshes WIFI_Name. A name starting with "HW-" only shows the connected_mode toast; any
        // other name sets model 1 and opens direct connection mode. The length check keeps
        // substring(0, 3) from throwing on names shorter than three characters, such as "".
        llAirlink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //获取当前wifi名称
                wifi();
                if (WIFI_Name.length() > 2 && WIFI_Name.substring(0, 3).equals("HW-")) {
                    Toast_xiaomi.setToast(MainActivity.this, R.string.connected_mode);
                    sureDialog.dismiss();
                } else {
                    model = 1;
                    intent = new Intent(MainActivity.this, DirectConnectionModeActivity.class);
                    startActivity(intent);
                    sureDialog.dismiss();
                }
            }
        });
        // This dialog closes first. With Wi-Fi connected, an SSID starting with "HW-" opens
        // SetNetActivity for the first listed device, if there is one; any other SSID sets model 2
        // and reopens this dialog in password mode. Without Wi-Fi, only a toast is shown.
        llSoftap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sureDialog.dismiss();
                //检测wifi是否可用
                if (isWifiConnect()) {
                    wifi();
                    if (WIFI_Name.length() > 2 && WIFI_Name.substring(0, 3).equals("HW-")) {
                        if (hListViewAdapter.getCount() != 0) {
                            HashMap<String, String> mapElement = hListViewAdapter.getItem(0);
                            Intent intent1 = new Intent();
                            intent1.setClass(getBaseContext(), SetNetActivity.class);
                            intent1.putExtra("deviceid", mapElement.get("item_id"));
                            intent1.putExtra("deviceip", mapElement.get("item_ip"));
                            startActivity(intent1);
                        }
                        sureDialog.dismiss();
                    } else {
                        Log.d("hh_aaa", " model = 2");
                        model = 2;
                        // Builds a new dialog on the password panel; the current one was already
                        // dismissed when the click began.
                        addDevice(true);
                    }
                } else {
                    Toast_xiaomi.setToast(MainActivity.this, R.string.please_switch_to_wifi);
                }
            }
        });
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sureDialog.dismiss();
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input gives input_password, 1 to 7 characters give wifi_more, and 8 or
                // more are accepted. For example, "abc123" has 6 characters and is rejected.
                if (passwordET.getText().toString().length() == 0) {
                    Toast_xiaomi.setToast(MainActivity.this, R.string.input_password);
                } else if (passwordET.getText().toString().length() < 8) {
                    Toast_xiaomi.setToast(MainActivity.this, R.string.wifi_more);
                } else {
                    Password = passwordET.getText().toString();
                    model = 2;
                    // Saved before leaving, so the next dialog for the same SSID is prefilled with
                    // this password.
                    saveWifiInfoJson(WIFI_Name, Password);
                    intent = new Intent(MainActivity.this, DirectConnectionModeActivity.class);
                    startActivity(intent);
                    sureDialog.dismiss();
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sureDialog.dismiss();
            }
        });
        // Switches between hidden and visible password input and swaps the icon. setInputType
        // moves the cursor, so setSelection puts it back at the end of the text.
        eye_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canSeePas) {
                    canSeePas = false;
                    passwordET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    eye_password.setImageResource(R.drawable.eye);
                } else {
                    canSeePas = true;
                    passwordET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    eye_password.setImageResource(R.drawable.eye_blue);
                }
                passwordET.setSelection(passwordET.length());
            }
        });
        // Overrides the earlier true, so a touch outside no longer closes the dialog.
        sureDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Each button opens a video page with a fixed id and ip. The id prefix HUMAN, SPIDER or TANK
     * matches the same substrings gotoRightAcivity tests, and any other view id does nothing.
     */
    public void doclick(View view) {
        Intent rIntent = new Intent();
        switch (view.getId()) {
            case R.id.btn_robot:
                rIntent.setClass(this, VideoActivity.class);
                rIntent.putExtra("deviceid", "HUMAN:666666");
                rIntent.putExtra("deviceip", "999999");
                startActivity(rIntent);
                break;
            case R.id.btn_spdier:
                rIntent.setClass(this, VideoActivity.class);
                rIntent.putExtra("deviceid", "SPIDER:666666");
                rIntent.putExtra("deviceip", "999999");
                startActivity(rIntent);
                break;
            case R.id.btn_tank:
                rIntent.setClass(this, VideoTankActivity.class);
                rIntent.putExtra("deviceid", "TANK:666666");
                rIntent.putExtra("deviceip", "999999");
                startActivity(rIntent);
                break;
            default:
                break;
        }
    }

    private void mayRequestLocation() {
        // When the system location setting is off, only the gps_prompt toast is shown and no
        // permission is requested.
        if (!isLocationEnabled()) {
            Toast_xiaomi.setToast(this, R.string.gps_prompt);
            return;
        }
        // On API 23 and later, coarse location is requested with request code 0 when missing. The
        // result of shouldShowRequestPermissionRationale is not used.
        if (Build.VERSION.SDK_INT >= 23) {
            //校验是否已具有模糊定位权限
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION);
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }
        }
    }

    public boolean isLocationEnabled() {
        int locationMode;
        boolean location;
        try {
            // LOCATION_MODE_OFF gives false and any other mode gives true; a missing setting also
            // gives false.
            locationMode = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE);
            location = locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return location;

    }

    /**
     * wifi名称和密码保存
     */
    public static void saveWifiInfoJson(String createWifiName, String createWifiPassword) {
        // commit writes synchronously, and saving the same SSID again replaces its password. sp is
        // assigned only in onCreate, so this must not run before that.
        sp.edit().putString(createWifiName, createWifiPassword).commit();
    }

    /**
     * wifi名称和密码读取
     */
    public static ArrayList<ConnectWifiInfo> readWifiInfoJson() {
        // Turns every preference entry into a ConnectWifiInfo(SSID, password). The cast assumes
        // every stored value is a String, which holds while saveWifiInfoJson is the only writer.
        // The list order follows the map's key order, which is not defined.
        ArrayList<ConnectWifiInfo> connectWifiInfoList = new ArrayList<>();
        Map<String, ?> map = sp.getAll();
        Iterator<String> it = map.keySet().iterator();
        String value;
        while (it.hasNext()) {
            String key = it.next();
            value = (String) map.get(key);
            connectWifiInfoList.add(new ConnectWifiInfo(key, value));
        }
        return connectWifiInfoList;
    }

    public static void verifyStoragePermissions(Activity activity) {
    }

}
