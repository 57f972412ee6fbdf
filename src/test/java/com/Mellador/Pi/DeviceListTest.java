/*
 * Drives MainActivity, the device list, under Robolectric against the robot that StandIn serves,
 * covering scanning, the choice of home page for each robot name, the long-press info dialog,
 * Wi-Fi setup, the photo list and the back key. Parameters.name is static and is set before each
 * activity is built, so a test must set it itself rather than rely on an earlier one.
 * StandIn.until waits, running the main looper, for results that arrive from the network, and
 * robot.await checks which commands reached the robot.
 */
package com.Mellador.Pi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.Mellador.Pi.Activity.DirectConnectionModeActivity;
import com.Mellador.Pi.Activity.Puppy.PuppyPiHomePageActivity;
import com.Mellador.Pi.Activity.SetNetActivity;
import com.Mellador.Pi.Activity.TurboPi.TurboPiHomePageActivity;
import com.Mellador.Pi.Activity.VideoActivity;
import com.Mellador.Pi.Activity.VideoTankActivity;
import com.Mellador.Pi.Activity.WifiListActivity;
import com.Mellador.Pi.Activity.photolistActivity;
import com.Mellador.Pi.component.HorizontalListView;
import com.Mellador.Pi.utils.Parameters;
import com.Mellador.robot.RobotStandIn;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

  /**
   * Sets Parameters.name first so it is in place when setup() takes the activity from onCreate to
   * resumed.
   */
  private static MainActivity deviceList(String kind) {
    Parameters.name = kind;
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /**
   * Makes the Wi-Fi shadow report ssid as a completed connection and the connectivity shadow
   * report Wi-Fi as connected, so the list sees the phone on ssid; the tests switch between
   * HomeNet and HW-robot with it.
   */
  private static void connectTo(String ssid) {
    Context app = RuntimeEnvironment.getApplication();
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setSSID(ssid);
    shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
    shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
        ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
        Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
  }

  /**
   * ShadowToast returns null when no toast was shown, so calling this before any toast throws
   * NullPointerException.
   */
  private static String latestToast() {
    return ShadowToast.getTextOfLatestToast().toString();
  }

  @Test
  public void scanListsTheRobotAndTapOpensItsHomePage() throws Exception {
    MainActivity list = StandIn.fromStart(R.id.advancedkit_btn, 2, MainActivity.class);
    StandIn.robot("PuppyPi");
    // onRightBtn starts a scan: the refresh button must be animating right after and have no
    // animation once the list fills.
    list.onRightBtn(null);
    assertNotNull(list.findViewById(R.id.title_refresh_btn).getAnimation());
    HorizontalListView devices = list.findViewById(R.id.horizon_listview);
    StandIn.until(() -> devices.getAdapter().getCount() > 0);
    assertNull(list.findViewById(R.id.title_refresh_btn).getAnimation());
    TextView name = devices.getAdapter().getView(0, null, devices).findViewById(R.id.item_name);
    assertEquals("PuppyPi", name.getText().toString());

    // Tapping the first item must hand the robot's name as deviceid and StandIn.HOST as deviceip
    // to the PuppyPi home page.
    devices.performItemClick(null, 0, 0);
    PuppyPiHomePageActivity home = StandIn.next(list, PuppyPiHomePageActivity.class);
    assertEquals("PuppyPi", home.getIntent().getStringExtra("deviceid"));
    assertEquals(StandIn.HOST, home.getIntent().getStringExtra("deviceip"));
  }

  @Test
  public void withNoRobotTheListSaysNoneFound() throws Exception {
    StandIn.robot("");
    MainActivity list = deviceList("PUPPY");
    TextView info = list.findViewById(R.id.searchInfoText);
    // In this case the scan must end with the no_find_device text shown, the same text as the
    // latest toast, and the refresh animation cleared.
    StandIn.until(() -> info.getText().toString().equals(list.getString(R.string.no_find_device)));
    assertNull(list.findViewById(R.id.title_refresh_btn).getAnimation());
    assertEquals(list.getString(R.string.no_find_device), latestToast());
  }

  @Test
  public void aRobotOfAnotherKindAsksBeforeConnecting() throws Exception {
    StandIn.robot("TurboPi");
    // The list is opened for PUPPY while a TurboPi answers, so a tap asks for confirmation instead
    // of opening a home page.
    MainActivity list = deviceList("PUPPY");
    HorizontalListView devices = list.findViewById(R.id.horizon_listview);
    StandIn.until(() -> devices.getAdapter().getCount() > 0);

    devices.performItemClick(null, 0, 0);
    // btn_connect goes ahead and opens the TurboPi home page anyway.
    ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_connect).performClick();
    StandIn.next(list, TurboPiHomePageActivity.class);

    devices.performItemClick(null, 0, 0);
    // btn_cancel instead starts GuidanceAtivity.
    ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_cancel).performClick();
    assertEquals(GuidanceAtivity.class.getName(),
        shadowOf(list).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void matchingFollowsTheOrderOfTheBranches() {
    MainActivity list = deviceList("");
    // Order matters because a longer name must win over its prefix: ArmPiFPV must reach
    // ArmPiFPVHomePageActivity, not ArmPiHomePageActivity, and TonyPiPro_2.0 and TonyPi_2.0 must
    // not fall to TonyPiHomePageActivity.
    String[][] cases = {
      {"TankPi", "TankPiHomePageActivity"},
      {"ArmPiFPV", "ArmPiFPVHomePageActivity"},
      {"ArmPi", "ArmPiHomePageActivity"},
      {"SpiderPiPro", "SpiderPiPROHomePageActivity"},
      {"HUMAN_1.0", "TonyPiV1HomePageActivity"},
      {"TonyPiPro_2.0", "TonyPiProV2HomePageActivity"},
      {"TonyPi_2.0", "TonyPiV2HomePageActivity"},
      {"TonyPi", "TonyPiHomePageActivity"},
      {"TurboPi_3.0", "TurboPiV2HomePageActivity"},
      {"LanderPi_Tank", "LanderPiTankHomePageActivity"},
      {"Tank_cam", "VideoTankActivity"},
    };
    for (String[] c : cases) {
      // The name is passed as both arguments, and the started class name must end with the
      // expected screen, with the name as deviceid.
      list.gotoRightAcivity(c[0], c[0], "10.0.0.9");
      Intent intent = shadowOf(list).getNextStartedActivity();
      assertTrue(c[0] + " -> " + intent.getComponent().getClassName(),
          intent.getComponent().getClassName().endsWith("." + c[1]));
      assertEquals(c[0], intent.getStringExtra("deviceid"));
    }
    // The list also keeps the ip in the static Parameters.ArmPi_FPV_ip.
    assertEquals("10.0.0.9", Parameters.ArmPi_FPV_ip);
  }

  @Test
  public void longPressShowsTheRobotAndResetsItsWifi() throws Exception {
    RobotStandIn robot = StandIn.robot("PuppyPi");
    Parameters.name = "PUPPY";
    // The controller is kept so the same screen can be recreated later, as on rotation.
    ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity list = screen.get();
    HorizontalListView devices = list.findViewById(R.id.horizon_listview);
    StandIn.until(() -> devices.getAdapter().getCount() > 0);
    devices.getOnItemLongClickListener().onItemLongClick(devices, null, 0, 0);
    // Idling the main looper commits the pending fragment transaction, so searchDialog can be
    // found.
    shadowOf(Looper.getMainLooper()).idle();
    DialogFragment info = (DialogFragment) list.getFragmentManager().findFragmentByTag("searchDialog");
    assertEquals(StandIn.HOST, ((TextView) info.getDialog().findViewById(R.id.device_ip)).getText().toString());
    info.getDialog().findViewById(R.id.reset_wifi_btn).performClick();
    // The reset button must make the robot receive the resetwifi command; await returning non-null
    // shows it arrived.
    assertNotNull(robot.await("9028 resetwifi"));
    // Recreated (as on rotation) while open, the dialog still shows the robot.
    devices.getOnItemLongClickListener().onItemLongClick(devices, null, 0, 0);
    shadowOf(Looper.getMainLooper()).idle();
    // recreate destroys the activity and builds a new one; its FragmentManager restores
    // searchDialog, whose ip must come back.
    MainActivity turned = screen.recreate().get();
    shadowOf(Looper.getMainLooper()).idle();
    DialogFragment again = (DialogFragment) turned.getFragmentManager().findFragmentByTag("searchDialog");
    assertEquals(StandIn.HOST, ((TextView) again.getDialog().findViewById(R.id.device_ip)).getText().toString());
    // Waits until the new list's refresh animation clears before the test ends.
    StandIn.until(() -> turned.findViewById(R.id.title_refresh_btn).getAnimation() == null);
  }

  @Test
  public void directButtonsOpenTheVideoScreensWithFixedIds() {
    MainActivity list = deviceList("PUPPY");
    int[] buttons = {R.id.btn_robot, R.id.btn_spdier, R.id.btn_tank};
    Class<?>[] screens = {VideoActivity.class, VideoActivity.class, VideoTankActivity.class};
    // The three arrays are matched by index: each button gives a fixed deviceid instead of a
    // scanned one, and only btn_tank opens VideoTankActivity.
    String[] ids = {"HUMAN:666666", "SPIDER:666666", "TANK:666666"};
    for (int i = 0; i < buttons.length; i++) {
      list.findViewById(buttons[i]).performClick();
      Intent intent = shadowOf(list).getNextStartedActivity();
      assertEquals(screens[i].getName(), intent.getComponent().getClassName());
      assertEquals(ids[i], intent.getStringExtra("deviceid"));
    }
  }

  @Test
  public void wifiSetupChecksThePasswordKeepsItAndSendsItToTheRobot() throws Exception {
    RobotStandIn robot = StandIn.robot("PuppyPi");
    // The phone is on HomeNet, the network the robot is later told to join.
    connectTo("HomeNet");
    MainActivity list = deviceList("PUPPY");
    list.onCickWifi(null);
    ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.llSoftap).performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    EditText password = dialog.findViewById(R.id.passwordET);

    // OK with an empty password only shows the input_password toast.
    dialog.findViewById(R.id.okBtn).performClick();
    assertEquals(list.getString(R.string.input_password), latestToast());
    // Seven characters are still refused with wifi_more; eight are accepted further on.
    password.setText("1234567");
    dialog.findViewById(R.id.okBtn).performClick();
    assertEquals(list.getString(R.string.wifi_more), latestToast());
    // Each tap on the eye flips the field between visible and hidden password input types.
    dialog.findViewById(R.id.eye_password).performClick();
    assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
    dialog.findViewById(R.id.eye_password).performClick();
    assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());

    password.setText("12345678");
    dialog.findViewById(R.id.okBtn).performClick();
    // An accepted password opens DirectConnectionModeActivity, and reopening the dialog shows the
    // password was kept.
    Intent direct = shadowOf(list).getNextStartedActivity();
    assertEquals(DirectConnectionModeActivity.class.getName(), direct.getComponent().getClassName());
    list.onCickWifi(null);
    ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.llSoftap).performClick();
    EditText again = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.passwordET);
    assertEquals("12345678", again.getText().toString());

    // The direct connection screen is built with the phone on HW-robot, and the robot must receive
    // setwifi with the HomeNet ssid and the saved password as JSON.
    connectTo("HW-robot");
    Robolectric.buildActivity(DirectConnectionModeActivity.class, direct).setup();
    assertNotNull(robot.await("9026 {\"setwifi\":{\"ssid\":\"HomeNet\",\"passwd\":\"12345678\"}}"));
  }

  @Test
  public void softapOnTheRobotsNetworkSetsItUpThroughSetNet() throws Exception {
    RobotStandIn robot = StandIn.robot("PuppyPi");
    // With the phone already on the robot's network, the softap choice opens SetNetActivity with
    // the robot's ip instead of asking for a password.
    connectTo("HW-robot");
    MainActivity list = deviceList("PUPPY");
    HorizontalListView devices = list.findViewById(R.id.horizon_listview);
    StandIn.until(() -> devices.getAdapter().getCount() > 0);
    list.onCickWifi(null);
    ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.llSoftap).performClick();
    SetNetActivity setNet = StandIn.next(list, SetNetActivity.class);
    assertEquals(StandIn.HOST, setNet.getIntent().getStringExtra("deviceip"));

    Context app = RuntimeEnvironment.getApplication();
    // One scan result, HomeNet at 2412 MHz and -50 dBm, is the only network SetNet may list.
    ScanResult home = ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:55", "", -50, 2412);
    shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(home));
    setNet.onClickWifi(null);
    ListView wifis = setNet.findViewById(R.id.wifi_list);
    assertEquals(1, wifis.getAdapter().getCount());
    wifis.performItemClick(null, 0, 0);
    shadowOf(Looper.getMainLooper()).idle();
    // The password input is a fragment found under the tag searchDialog.
    DialogFragment input = (DialogFragment) setNet.getFragmentManager().findFragmentByTag("searchDialog");
    ((EditText) input.getDialog().findViewById(R.id.passwordET)).setText("abcdefgh");
    input.getDialog().findViewById(R.id.okBtn).performClick();
    // OK must send setwifi with the chosen ssid and the typed password to the robot.
    assertNotNull(robot.await("9026 {\"setwifi\":{\"ssid\":\"HomeNet\",\"passwd\":\"abcdefgh\"}}"));

    // WifiListActivity only has to build and show its title.
    assertNotNull(Robolectric.buildActivity(WifiListActivity.class).setup().get().findViewById(R.id.title_content));
  }

  @Test
  public void photoListShowsTheSavedPhotos() throws Exception {
    MainActivity list = deviceList("PUPPY");
    list.onCickPhoto(null);
    Intent open = shadowOf(list).getNextStartedActivity();
    ListView photos = Robolectric.buildActivity(photolistActivity.class, open).setup().get()
        .findViewById(R.id.photolist_list);
    // The list starts empty; after each file is created a new screen is built from the same
    // intent, and the new file must be its last item, ending with two.
    assertEquals(0, photos.getAdapter().getCount());
    for (String name : new String[] {"a.jpg", "b.jpg"}) {
      new File(MainActivity.photofile_path, name).createNewFile();
      photos = Robolectric.buildActivity(photolistActivity.class, open).setup().get()
          .findViewById(R.id.photolist_list);
      assertEquals(name, photos.getAdapter().getItem(photos.getAdapter().getCount() - 1));
    }
    assertEquals(2, photos.getAdapter().getCount());
  }

  @Test
  public void backOnceRemindsAndTwiceLeaves() {
    MainActivity list = deviceList("PUPPY");
    list.onBackPressed();
    // The first back only shows exit_remind and leaves the activity running; the second finishes
    // it.
    assertEquals(list.getString(R.string.exit_remind), latestToast());
    assertTrue(!list.isFinishing());
    list.onBackPressed();
    assertTrue(list.isFinishing());
  }
}
