/*
 * Shows a kit selection screen where three tab buttons switch a horizontal strip between three
 * lists of robot images. Tapping an image sets Parameters.name and opens the matching activity.
 * The chosen tab is stored in the "kit" preferences under kit_select and restored in onCreate. At
 * start a background thread fetches the latest version JSON over HTTP, stores the body in
 * resultStr and posts READ_VERSION_OVER to mHandler. Its callback then compares versions on the
 * main thread and may show UpdateDialog. The title bar's backward button opens AboutUsDialog with
 * the installed version name.
 */
package com.Mellador.Pi;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.Mellador.Pi.Activity.ARM.ArmHomePageActivity;
import com.Mellador.Pi.Activity.Spider.SpiderHomePageActivity;
import com.Mellador.Pi.Activity.TitleActivity;
import com.Mellador.Pi.Activity.TonyPi.TonyHomePageActivity;
import com.Mellador.Pi.utils.Parameters;
import com.Mellador.Pi.widget.AboutUsDialog;
import com.Mellador.Pi.widget.UpdateDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.json.JSONTokener;

public class GuidanceAtivity extends TitleActivity {

  private static final int REQUEST_EXTERNAL_STORAGE = 1;
  private static String[] PERMISSIONS_STORAGE = {
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE
  };

  private LayoutInflater layoutInflater;
  private LinearLayout linearLayout;
  private Button primaryKitBtn, advancedKitBtn, seniorkitBtn;
  /**
   * Display size in pixels, refreshed on every window focus change; static, so the values are
   * shared by all instances and outlive this activity.
   */
  public static int screenWidth;
  public static int screenHigh;
  /**
   * Image resources for the primary tab; each array index becomes the ImageView tag that
   * setPrimary's click switch maps to a robot, so reordering entries changes which robot each
   * image opens.
   */
  private int[] primaryMovicetypes = {
    R.drawable.gogopi_picture, R.drawable.turbopi_picture, R.drawable.clawpi, R.drawable.minipi_picture,
    R.drawable.truckpi_picture, R.drawable.uhand_picture,R.drawable.vision_picture
  };
  /**
   * Advanced-tab images, indexed the same way for setAdvance's click switch.
   */
  private int[] advancedMovicetypes = {
    R.drawable.human_picture, R.drawable.spider_picture, R.drawable.puppy_picture, R.drawable.armpi_fpv_main,
    R.drawable.armpi_pro_picture,R.drawable.tankpi_picture
  };
  /**
   * Senior-tab images, indexed the same way for setSenior's click switch.
   */
  private int[] seniorMovicetypes={
    R.drawable.armpi_ultra, R.drawable.mentorpi_picture, R.drawable.mentorpi_acker_picture,R.drawable.mentorpi_track_picture,
    R.drawable.landerpi_mecanum,R.drawable.landerpi_track,R.drawable.landerpi_acker
  };
  /**
   * Created on the main thread in onCreate, so its callback runs there even though the version
   * thread is the one posting to it.
   */
  private Handler mHandler;
  private boolean isPrimary = true;
  private SharedPreferences sp;
  /**
   * Message code the version thread sends once resultStr holds the response body.
   */
  public final static int READ_VERSION_OVER = 1;
  private String version;
  /**
   * Written by the version thread before it posts READ_VERSION_OVER and read by MsgCallBack
   * afterwards, so the send order keeps the read after the write.
   */
  private String resultStr;
  private String downloadUrl;
  /**
   * Called when the activity is first created.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_guidance);

    setLeftBtn(false);
    showLeftBtn(true);
    showRightBtn(false);
    showLogo(true);
    showContactUsBtn(true);

    // The handler must exist before checkVersion starts, because the worker thread posts to it as
    // soon as the response arrives.
    mHandler = new Handler(new MsgCallBack());
    checkVersion();

    linearLayout = findViewById(R.id.id_hsll);
    layoutInflater = LayoutInflater.from(this);
    primaryKitBtn = findViewById(R.id.primarykit_btn);
    advancedKitBtn = findViewById(R.id.advancedkit_btn);
    seniorkitBtn = findViewById(R.id.seniorkit_btn);

    // Restores the last tab: 0 selects primary, 1 selects advanced and any other stored value
    // selects senior; with nothing saved, the default 0 picks primary.
    sp = this.getSharedPreferences("kit", Context.MODE_PRIVATE);
    if (sp.getInt("kit_select", 0) == 0) {
      setPrimary();
    } else if (sp.getInt("kit_select", 0) == 1) {
      setAdvance();
    }else {
      setSenior();
    }
    primaryKitBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setPrimary();
      }
    });
    advancedKitBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setAdvance();
      }
    });
    seniorkitBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setSenior();
      }
    });
  }
  /**
   * Runs on the main thread when the version thread reports; any JSON or number error is caught,
   * and then no dialog is shown.
   */
  class MsgCallBack implements Handler.Callback {

    @Override
    public boolean handleMessage(Message msg) {

      switch (msg.what) {
        case READ_VERSION_OVER:
          try {
            JSONObject jsonObject = (JSONObject) new JSONTokener(resultStr).nextValue();
            JSONObject jsonObject1 = jsonObject.getJSONObject("data");
            version = jsonObject1.getString("version");
            downloadUrl = jsonObject1.getString("download_url");
            // Versions are compared by deleting the dots and reading the digits as one integer.
            // For example, installed "1.2.3" becomes 123 and server "1.3.0" becomes 130, so 123 <
            // 130 passes.
            if (Integer.valueOf(getVersionName().replace(".", "")) < Integer.valueOf(version.replace(".", ""))) {
              // The update dialog opens only when the download address contains the expected host
              // text.
              if (downloadUrl.contains("vendor.example")) {
                UpdateDialog.createDialog(getFragmentManager(), downloadUrl);
              }
            }
          } catch (Exception e) {
          }
          break;
      }
      // Returning true marks every message as handled, including codes other than
      // READ_VERSION_OVER.
      return true;
    }
  }
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);


    // Reads the default display's pixel size each time focus changes, overwriting the static
    // fields.
    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    screenWidth = dm.widthPixels;
    screenHigh = dm.heightPixels;
  }

  @Override
  protected void onDestroy() {
    // Drops pending messages so a late version result is not handled after the activity is
    // destroyed.
    mHandler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  /**
   * Runs the blocking HTTP call on a new thread, because Android does not allow network access on
   * the main thread.
   */
  public void checkVersion() {
    new Thread() {

      @Override
      public void run() {
        networdRequest();
      }
    }.start();
  }

  private void networdRequest() {
    String path = Parameters.url("https://www.vendor.example/downloads-getNewVersion?soft_name=WonderPi");

    HttpURLConnection connection = null;
    try {
      URL url = new URL(path);
      connection = (HttpURLConnection) url.openConnection();
      // Three-second connect and read limits keep the worker thread from hanging; a timeout lands
      // in the catch and no message is posted.
      connection.setConnectTimeout(3000);
      connection.setReadTimeout(3000);
      connection.setRequestMethod("GET");
      connection.setDoInput(true);
      connection.setDoOutput(false);
      connection.connect();

      int code = connection.getResponseCode();
      // Any status other than 200 becomes an IOException, so the same catch handles it and the
      // handler is never notified.
      if (code != 200) {
        throw new IOException("HTTP error code" + code);
      }
      InputStream is = connection.getInputStream();
      String result1 = getStringByStream(is);
      if (result1 == null) {
        Log.d("vendor4", "失败了");
      } else {
        // resultStr is set before the message is sent so the callback reads the new body.
        resultStr = result1;
        Message message = new Message();
        message.what = READ_VERSION_OVER;
        mHandler.sendMessage(message);
        Log.d("vendor4", "result:" + result1);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads the whole stream as UTF-8 text in 512-char chunks and returns null if decoding or
   * reading fails, a case networdRequest logs instead of posting.
   */
  private String getStringByStream(InputStream is) {
    Reader reader;
    try {
      reader = new InputStreamReader(is, "UTF-8");
      char[] rawBuffer;
      rawBuffer = new char[512];
      int len;
      StringBuffer buffer = new StringBuffer();
      /*
       * 如果当前 rawBuffer 中存在数据就直接取出来后append到StringBuffer中.
       */
      while ((len = reader.read(rawBuffer)) != -1) {
        // Appends only the len chars just read, since the tail of rawBuffer may still hold data
        // from an earlier, longer read.
        buffer.append(rawBuffer, 0, len);
      }
      return buffer.toString();

    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Highlights the primary tab, saves 0 as kit_select and rebuilds the strip from
   * primaryMovicetypes; setAdvance and setSenior follow the same steps with their own array and
   * value.
   */
  public void setPrimary() {
    primaryKitBtn.setBackground(getDrawable(R.drawable.armpi_button));
    primaryKitBtn.setTextColor(0xFFFFFFFF);

    advancedKitBtn.setBackground(getDrawable(R.drawable.kit_button_unselected));
    advancedKitBtn.setTextColor(Color.parseColor("#F99000"));

    seniorkitBtn.setBackground(getDrawable(R.drawable.kit_button_unselected));
    seniorkitBtn.setTextColor(Color.parseColor("#F99000"));
    // Clearing first stops images from the previous tab staying in the strip.
    linearLayout.removeAllViews();
    // commit writes synchronously, so the choice is stored before the method returns.
    sp.edit().putInt("kit_select", 0).commit();
    for (int i = 0; i < primaryMovicetypes.length; i++) {

      // Inflated with attachToRoot false so the item keeps its layout parameters and is added
      // explicitly below.
      View view = layoutInflater.inflate(R.layout.item_in_movicetype, linearLayout, false);
      ImageView imageView = (ImageView) view.findViewById(R.id.horizon_img);
      imageView.setImageResource(primaryMovicetypes[i]);
      // The loop index is stored as the tag because the listener has no other way to tell which
      // image was tapped.
      imageView.setTag(i);
      linearLayout.addView(view);
      imageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Log.d("niubility", "id: =" + view.getTag());
          Intent intent = new Intent();
          // Each case sets the static Parameters.name before starting the activity, so the name is
          // already in place when it launches; for example, tag 3 sets "ARMPIMINI". A tag with no
          // matching case does nothing.
          switch ((int) view.getTag()) {
            case 0:
              intent.setClass(getBaseContext(), MainActivity.class);
              Parameters.name = "GOGOPI";
              startActivity(intent);
              break;
            case 1:
              intent.setClass(getBaseContext(), MainActivity.class);
              Parameters.name = "TURBOPI";
              startActivity(intent);
              break;
            case 2:
              intent.setClass(getBaseContext(), MainActivity.class);
              Parameters.name = "CLAWPI";
              startActivity(intent);
              break;
            case 3:
              intent.setClass(getBaseContext(), MainActivity.class);
              Parameters.name = "ARMPIMINI";
              startActivity(intent);
              break;
            case 4:
              intent.setClass(getBaseContext(), MainActivity.class);
              Parameters.name = "MASTERPI";
              startActivity(intent);
              break;
            case 5:
              intent.setClass(getBaseContext(), MainActivity.class);
              Parameters.name = "UHAND";
              startActivity(intent);
              break;
            case 6:
              intent.setClass(getBaseContext(), MainActivity.class);
              Parameters.name = "VISIONPI";
              startActivity(intent);
              break;
            case 7:
              intent.setClass(getBaseContext(), MainActivity.class);
              Parameters.name = "TANK";
              startActivity(intent);
              break;
          }
        }
      });
    }
  }

  /**
   * Same steps as setPrimary for the advanced list, stored as kit_select 1.
   */
  public void setAdvance() {
    advancedKitBtn.setBackground(getDrawable(R.drawable.armpi_button));
    advancedKitBtn.setTextColor(0xFFFFFFFF);

    primaryKitBtn.setBackground(getDrawable(R.drawable.kit_button_unselected));
    primaryKitBtn.setTextColor(Color.parseColor("#F99000"));

    seniorkitBtn.setBackground(getDrawable(R.drawable.kit_button_unselected));
    seniorkitBtn.setTextColor(Color.parseColor("#F99000"));
    linearLayout.removeAllViews();
    sp.edit().putInt("kit_select", 1).commit();
    for (int i = 0; i < advancedMovicetypes.length; i++) {
      View view = layoutInflater.inflate(R.layout.item_in_movicetype, linearLayout, false);
      ImageView imageView = (ImageView) view.findViewById(R.id.horizon_img);
      imageView.setImageResource(advancedMovicetypes[i]);
      imageView.setTag(i);
      linearLayout.addView(view);
      imageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Log.d("niubility", "id: =" + view.getTag());
          Intent intent = new Intent();
          // Robots with their own screens open TonyHomePageActivity, SpiderHomePageActivity or
          // ArmHomePageActivity; the rest share MainActivity with a name set.
          switch ((int) view.getTag()) {
            case 0:
              intent.setClass(getBaseContext(), TonyHomePageActivity.class);
              Parameters.name = "HUMAN";
              startActivity(intent);
              break;
            case 1:
              intent.setClass(getBaseContext(), SpiderHomePageActivity.class);
              Parameters.name = "SPIDER";
              startActivity(intent);
              break;
            case 2:
              intent.setClass(getBaseContext(), MainActivity.class);
              Parameters.name = "PUPPY";
              startActivity(intent);
              break;
            case 3:
              // This case starts ArmHomePageActivity without assigning Parameters.name, so it
              // keeps whatever value it held before.
              intent.setClass(getBaseContext(), ArmHomePageActivity.class);
              startActivity(intent);
              break;
            case 4:
              intent.setClass(getBaseContext(), MainActivity.class);
              Parameters.name = "ARMPIPRO";
              startActivity(intent);
              break;
            case 5:
              intent.setClass(getBaseContext(), MainActivity.class);
              Parameters.name = "TANKPI";
              startActivity(intent);
              break;

          }
        }
      });
    }
  }
  /**
   * Same steps for the senior list, stored as kit_select 2, which onCreate restores through its
   * else branch.
   */
  public void setSenior() {
    seniorkitBtn.setBackground(getDrawable(R.drawable.armpi_button));
    seniorkitBtn.setTextColor(0xFFFFFFFF);

    advancedKitBtn.setBackground(getDrawable(R.drawable.kit_button_unselected));
    advancedKitBtn.setTextColor(Color.parseColor("#F99000"));

    primaryKitBtn.setBackground(getDrawable(R.drawable.kit_button_unselected));
    primaryKitBtn.setTextColor(Color.parseColor("#F99000"));
    linearLayout.removeAllViews();
    sp.edit().putInt("kit_select", 2).commit();
    for (int i = 0; i < seniorMovicetypes.length; i++) {
      View view = layoutInflater.inflate(R.layout.item_in_movicetype, linearLayout, false);
      ImageView imageView = (ImageView) view.findViewById(R.id.horizon_img);
      imageView.setImageResource(seniorMovicetypes[i]);
      imageView.setTag(i);
      linearLayout.addView(view);
      imageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Log.d("niubility", "id: =" + view.getTag());
          Intent intent = new Intent();
          // All seven senior images open MainActivity and differ only in the name set; tag 4, for
          // instance, gives "LANDERPI_MECANUM".
          switch ((int) view.getTag()) {
            case 0:
              intent.setClass(getBaseContext(), MainActivity.class);
              Parameters.name = "ARMPI_ULTRA";
              startActivity(intent);
              break;
            case 1:
              intent.setClass(getBaseContext(), MainActivity.class);
              Parameters.name = "MENTORPI_MECANUM";
              startActivity(intent);
              break;
          case 2:
          intent.setClass(getBaseContext(), MainActivity.class);
          Parameters.name = "MENTORPI_ACKER";
          startActivity(intent);
          break;
          case 3:
          intent.setClass(getBaseContext(), MainActivity.class);
          Parameters.name = "MENTORPI_TRACK";
          startActivity(intent);
          break;
          case 4:
          intent.setClass(getBaseContext(), MainActivity.class);
          Parameters.name = "LANDERPI_MECANUM";
          startActivity(intent);
          break;
          case 5:
          intent.setClass(getBaseContext(), MainActivity.class);
          Parameters.name = "LANDERPI_TANK";
          startActivity(intent);
          break;
          case 6:
          intent.setClass(getBaseContext(), MainActivity.class);
          Parameters.name = "LANDERPI_ACKER";
          startActivity(intent);
          break;
          }
        }
      });
    }
  }



  /**
   * Shows AboutUsDialog with the installed version when the title bar's backward button is
   * pressed.
   */
  @Override
  protected void onBackward(View backwardView) {
    String versionName = getVersionName();
    AboutUsDialog.createDialog(getFragmentManager(), versionName);

  }

  /**
   * Reads versionName from the package manager; if the package lookup fails it returns "1.0.0", so
   * the version compare still gets a number.
   */
  private String getVersionName() {
    PackageManager packageManager = getPackageManager();
    PackageInfo packInfo = null;
    String versionName = null;
    try {
      packInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
      versionName = packInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      versionName = "1.0.0";
    }
    return versionName;
  }


  public static void verifyStoragePermissions(Activity activity) {
  }
}
