/*
 * Drives the screens behind ArmPiUltraHomePageActivity and SetThresholdArgsActivity, checking the
 * rosbridge JSON the robot logs and the state of labels, toasts and fragments. The id passed to
 * the home page changes it: "ArmPi_Ultra" has eight tiles, "ArmPi_Ultra_usb_cam" has seven, and
 * "ArmPi_Ultra_Mecanum" opens a mecanum control at tile 1 where the plain id opens the starter
 * control. Vision screens call an enter service on opening, toggle an enable or set_running
 * service from their switch, and call exit when closed or when they leave for another screen.
 * Service replies changed with robot.rule are restored in finally blocks for later tests.
 */
package com.Mellador.Pi.armpro;

import static com.Mellador.Pi.Screens.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Mellador.Pi.Activity.ARM.ArmPiUltra.ArmPiUltraColorPalletizingActivity;
import com.Mellador.Pi.Activity.ARM.ArmPiUltra.ArmPiUltraDeepSortActivity;
import com.Mellador.Pi.Activity.ARM.ArmPiUltra.ArmPiUltraGarbageClassificationActivity;
import com.Mellador.Pi.Activity.ARM.ArmPiUltra.ArmPiUltraGestureActivity;
import com.Mellador.Pi.Activity.ARM.ArmPiUltra.ArmPiUltraHomePageActivity;
import com.Mellador.Pi.Activity.ARM.ArmPiUltra.ArmPiUltraMecanumControlActivity;
import com.Mellador.Pi.Activity.ARM.ArmPiUltra.ArmPiUltraObjectSortingActivity;
import com.Mellador.Pi.Activity.ARM.ArmPiUltra.ArmPiUltraObjectTrackActivity;
import com.Mellador.Pi.Activity.ARM.ArmPiUltra.ArmPiUltraPositionActivity;
import com.Mellador.Pi.Activity.ARM.ArmPiUltra.ArmPiUltraSmartStackingActivity;
import com.Mellador.Pi.Activity.ARM.ArmPiUltra.ArmPiUltraStarterControlActivity;
import com.Mellador.Pi.Activity.SetThresholdArgsActivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.Screens;
import com.Mellador.Pi.StandIn;
import com.Mellador.robot.RobotStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The ArmPi Ultra home page, its screens and SetThresholdArgsActivity, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ArmPiUltraTest {
  private RobotStandIn robot;
  /**
   * Log index taken before the test acts; every sent check and the final log scan start from here.
   */
  private int mark;

  @Before
  public void setUp() throws Exception {
    // The robot uses the plain "ArmPi_Ultra" id while the home page can be opened with variant
    // ids; all three variants log to this one robot.
    robot = StandIn.robot("ArmPi_Ultra");
    mark = robot.log().size();
  }

  /**
   * The id chooses the home page variant and with it the tile count and what some tiles open.
   */
  private ArmPiUltraHomePageActivity home(String id) {
    return Screens.open(ArmPiUltraHomePageActivity.class, id).get();
  }

  private static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  @Test
  public void positionFromTheStartStartsCalibration() throws Exception {
    // Reaches the home page through MainActivity's start path, covering the route into the device
    // list once.
    MainActivity list = StandIn.fromStart(R.id.seniorkit_btn, 0, MainActivity.class);
    ArmPiUltraHomePageActivity home = StandIn.pick(list, "ArmPi_Ultra", ArmPiUltraHomePageActivity.class);
    // Eight tiles for the plain id, matching the indices 0 to 7 used below.
    assertEquals(8, ((ViewGroup) home.findViewById(R.id.id_hsll)).getChildCount());
    ActivityController<ArmPiUltraPositionActivity> c = Screens.tile(home, 0, ArmPiUltraPositionActivity.class);
    ArmPiUltraPositionActivity screen = c.get();
    Screens.streams(screen, R.id.video, "stream?topic=/calibration/image_result");
    sent(robot, mark, "/calibration/enter");
    // The first-step button starts calibration, and heartbeat calls follow while the screen is
    // open.
    screen.findViewById(R.id.first_step_btn).performClick();
    sent(robot, mark, "\"service\":\"/calibration/start\"");
    sent(robot, mark, "/calibration/heartbeat");
    Screens.close(c);
    // Exit is checked after close, because closing the screen is what calls it.
    sent(robot, mark, "/calibration/exit");
  }

  @Test
  public void usbCameraHomeHidesDeepSortAndMecanumIdsGetTheMecanumControl() throws Exception {
    // The usb camera id gives seven tiles, one fewer than the plain id.
    ArmPiUltraHomePageActivity usb = home("ArmPi_Ultra_usb_cam");
    assertEquals(7, ((ViewGroup) usb.findViewById(R.id.id_hsll)).getChildCount());
    // With the Mecanum id, tile 1 opens the mecanum control instead of the starter control.
    ActivityController<ArmPiUltraMecanumControlActivity> c =
        Screens.tile(home("ArmPi_Ultra_Mecanum"), 1, ArmPiUltraMecanumControlActivity.class);
    ArmPiUltraMecanumControlActivity screen = c.get();
    Screens.streams(screen, R.id.video, "stream?topic=/depth_cam/rgb/image_raw");
    sent(robot, mark, "\"topic\":\"/servo_controller\"");
    // Waits for slider 6 to show its opening value of 210 after the servo_controller publish.
    StandIn.until(() -> text(screen, R.id.slider6_value).equals("210"));
    ((SeekBar) screen.findViewById(R.id.seekbar)).setProgress(30);
    assertEquals("40", text(screen, R.id.tv_size1));
    // Direction 90 publishes cmd_vel with linear x 18.33 and y 0.
    screen.onDirection(90);
    sent(robot, mark, "{\"op\":\"publish\",\"topic\":\"/cmd_vel\",\"msg\":{\"linear\":{\"x\":18.33,\"y\":0,");
    View left = screen.findViewById(R.id.ibtn_left1);
    // Pressing ibtn_left1 adds an angular z of 109.98 to the published message.
    Screens.touch(left, MotionEvent.ACTION_DOWN);
    sent(robot, mark, "\"angular\":{\"x\":0,\"y\":0,\"z\":109.98}");
    // The slider label updates later, so the test waits for it to leave 500 rather than checking
    // an exact value.
    Screens.press(screen.findViewById(R.id.right_1));
    StandIn.until(() -> !text(screen, R.id.slider1_value).equals("500"));
    // Reset puts slider 1 back at 500.
    screen.findViewById(R.id.reset_arm).performClick();
    assertEquals("500", text(screen, R.id.slider1_value));
    Screens.close(c);
  }

  @Test
  public void starterControlStepsAJointAndResets() throws Exception {
    ActivityController<ArmPiUltraStarterControlActivity> c =
        Screens.tile(home("ArmPi_Ultra"), 1, ArmPiUltraStarterControlActivity.class);
    ArmPiUltraStarterControlActivity screen = c.get();
    Screens.streams(screen, R.id.video, "stream?topic=/depth_cam/rgb/image_raw");
    // Opening sends the arm positions in pulse units, id 1 at 500 among them.
    sent(robot, mark, "\"msg\":{\"position_unit\":\"pulse\",\"position\":[{\"id\":1,\"position\":500}");
    Screens.press(screen.findViewById(R.id.right_3));
    StandIn.until(() -> !text(screen, R.id.slider3_value).equals("500"));
    // The label is read only after it has changed, so the message check below uses the exact value
    // shown.
    String value = text(screen, R.id.slider3_value);
    // The value from slider 3 is expected under servo id 4, so slider 3 drives that id.
    sent(robot, mark, "\"position\":[{\"id\":4,\"position\":" + value + "}]");
    // One press on left_3 undoes one press on right_3 and brings the label back to 500.
    Screens.press(screen.findViewById(R.id.left_3));
    StandIn.until(() -> text(screen, R.id.slider3_value).equals("500"));
    screen.findViewById(R.id.reset_arm).performClick();
    assertEquals("500", text(screen, R.id.slider1_value));
    Screens.close(c);
  }

  @Test
  public void objectSortingSendsEachTargetOnAndOff() throws Exception {
    ActivityController<ArmPiUltraObjectSortingActivity> c =
        Screens.tile(home("ArmPi_Ultra"), 2, ArmPiUltraObjectSortingActivity.class);
    ArmPiUltraObjectSortingActivity screen = c.get();
    Screens.streams(screen, R.id.video, "stream?topic=/object_sorting/image_result");
    sent(robot, mark, "/object_sorting/enter");
    ((CheckBox) screen.findViewById(R.id.red_checkbox)).setChecked(true);
    sent(robot, mark, "\"service\":\"/object_sorting/set_target\",\"args\":{\"data_str\":\"red\",\"data_bool\":true}");
    ((CheckBox) screen.findViewById(R.id.checkbox5)).setChecked(true);
    // checkbox5 sends the target tag2.
    sent(robot, mark, "{\"data_str\":\"tag2\",\"data_bool\":true}");
    ((CheckBox) screen.findViewById(R.id.red_checkbox)).setChecked(false);
    sent(robot, mark, "{\"data_str\":\"red\",\"data_bool\":false}");
    // The switch turns sorting on and off through enable_sorting.
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/object_sorting/enable_sorting\",\"args\":{\"data\":true}");
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/object_sorting/enable_sorting\",\"args\":{\"data\":false}");
    Screens.close(c);
    sent(robot, mark, "/object_sorting/exit");
  }

  @Test
  public void gestureTracesAndShowsItsTips() throws Exception {
    ActivityController<ArmPiUltraGestureActivity> c =
        Screens.tile(home("ArmPi_Ultra"), 3, ArmPiUltraGestureActivity.class);
    ArmPiUltraGestureActivity screen = c.get();
    Screens.streams(screen, R.id.video, "stream?topic=/finger_trace/image_result");
    sent(robot, mark, "/finger_trace/enter");
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/finger_trace/enable_trace\",\"args\":{\"data\":true}");
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/finger_trace/enable_trace\",\"args\":{\"data\":false}");
    screen.findViewById(R.id.tip_btn).performClick();
    // The tip button adds a fragment; the wait ends once any fragment is present.
    StandIn.until(() -> screen.getFragmentManager().getFragments().size() > 0);
    Screens.close(c);
    sent(robot, mark, "/finger_trace/exit");
  }

  @Test
  public void objectTrackingSwitchesBetweenColourAndFace() throws Exception {
    ArmPiUltraHomePageActivity home = home("ArmPi_Ultra");
    ActivityController<ArmPiUltraObjectTrackActivity> c = Screens.tile(home, 4, ArmPiUltraObjectTrackActivity.class);
    ArmPiUltraObjectTrackActivity screen = c.get();
    Screens.streams(screen, R.id.video, "stream?topic=/object_tracking/image_result");
    sent(robot, mark, "/object_tracking/enter");
    // Switching on colour tracking enables it, sets target 0 and shows a toast asking for a
    // colour.
    screen.findViewById(R.id.color_switch_button).performClick();
    sent(robot, mark, "\"service\":\"/object_tracking/enable_color_tracking\",\"args\":{\"data\":true}");
    sent(robot, mark, "\"service\":\"/object_tracking/set_target_color\",\"args\":{\"data\":0}");
    assertEquals(screen.getString(R.string.start_tracking_select_color), ShadowToast.getTextOfLatestToast());
    // Picking green sends target 2.
    screen.findViewById(R.id.green_color_iv).performClick();
    sent(robot, mark, "\"service\":\"/object_tracking/set_target_color\",\"args\":{\"data\":2}");
    // Switching on face tracking also turns colour tracking off, so only one mode runs at a time.
    screen.findViewById(R.id.face_switch_button).performClick();
    sent(robot, mark, "\"service\":\"/object_tracking/enable_face_tracking\",\"args\":{\"data\":true}");
    sent(robot, mark, "\"service\":\"/object_tracking/enable_color_tracking\",\"args\":{\"data\":false}");
    // Going to the threshold screen calls exit before SetThresholdArgsActivity is taken up.
    screen.findViewById(R.id.goto_threshold_btn).performClick();
    sent(robot, mark, "/object_tracking/exit");
    ActivityController<SetThresholdArgsActivity> t = Screens.started(screen, SetThresholdArgsActivity.class);
    Screens.streams(t.get(), R.id.video, "stream?topic=/depth_cam/rgb/image_raw");
    Screens.close(t);
    Screens.close(c);
  }

  @Test
  public void garbageClassificationTransportsAndGoesToPosition() throws Exception {
    ActivityController<ArmPiUltraGarbageClassificationActivity> c =
        Screens.tile(home("ArmPi_Ultra"), 5, ArmPiUltraGarbageClassificationActivity.class);
    ArmPiUltraGarbageClassificationActivity screen = c.get();
    Screens.streams(screen, R.id.video, "stream?topic=/waste_classification/image_result");
    sent(robot, mark, "/waste_classification/enter");
    // The switch turns transport on.
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/waste_classification/enable_transport\",\"args\":{\"data\":true}");
    // Going to the position screen turns transport off and calls exit, then the position screen is
    // started and closed.
    screen.findViewById(R.id.goto_position_btn).performClick();
    sent(robot, mark, "\"service\":\"/waste_classification/enable_transport\",\"args\":{\"data\":false}");
    sent(robot, mark, "/waste_classification/exit");
    Screens.close(Screens.started(screen, ArmPiUltraPositionActivity.class));
    Screens.close(c);
  }

  @Test
  public void smartStackingStartsAndStops() throws Exception {
    ActivityController<ArmPiUltraSmartStackingActivity> c =
        Screens.tile(home("ArmPi_Ultra"), 6, ArmPiUltraSmartStackingActivity.class);
    ArmPiUltraSmartStackingActivity screen = c.get();
    Screens.streams(screen, R.id.video, "stream?topic=/tag_stackup/image_result");
    sent(robot, mark, "/tag_stackup/enter");
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/tag_stackup/enable_stackup\",\"args\":{\"data\":true}");
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/tag_stackup/enable_stackup\",\"args\":{\"data\":false}");
    Screens.close(c);
    sent(robot, mark, "/tag_stackup/exit");
  }

  @Test
  public void deepSortSwitchesCameraAndSkipsTheStopOfItsResumeReset() throws Exception {
    ActivityController<ArmPiUltraDeepSortActivity> c =
        Screens.tile(home("ArmPi_Ultra"), 7, ArmPiUltraDeepSortActivity.class);
    ArmPiUltraDeepSortActivity screen = c.get();
    Screens.streams(screen, R.id.video, "stream?topic=/shape_recognition/image_result");
    sent(robot, mark, "/shape_recognition/enter");
    // The first click on switch_button2 sends rgb_or_depth false, and the second sends true.
    screen.findViewById(R.id.switch_button2).performClick();
    sent(robot, mark, "\"service\":\"/shape_recognition/rgb_or_depth\",\"args\":{\"data\":false}");
    screen.findViewById(R.id.switch_button2).performClick();
    sent(robot, mark, "\"service\":\"/shape_recognition/rgb_or_depth\",\"args\":{\"data\":true}");
    screen.findViewById(R.id.switch_button).performClick();
    // Only the start of set_running is sent before the screen is closed.
    sent(robot, mark, "\"service\":\"/shape_recognition/set_running\",\"args\":{\"data\":true}");
    Screens.close(c);
    sent(robot, mark, "/shape_recognition/exit");
    // Scans every entry since mark and fails, naming the line, if any set_running false was sent,
    // including one from the reset done on resume.
    for (String line : robot.log().subList(mark, robot.log().size())) {
      assertFalse(line, line.contains("set_running\",\"args\":{\"data\":false"));
    }
  }

  @Test
  public void colorPalletizingStartsAndStops() throws Exception {
    // Opened by class instead of from a home page tile.
    ActivityController<ArmPiUltraColorPalletizingActivity> c =
        Screens.open(ArmPiUltraColorPalletizingActivity.class, "ArmPi_Ultra");
    ArmPiUltraColorPalletizingActivity screen = c.get();
    Screens.streams(screen, R.id.video, "stream?topic=/palletizing/image_result");
    // The title must show the colour palletizing string.
    assertEquals(screen.getString(R.string.color_palletizing), text(screen, R.id.title_text));
    sent(robot, mark, "/palletizing/enter");
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/palletizing/set_running\",\"args\":{\"data\":true}");
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/palletizing/set_running\",\"args\":{\"data\":false}");
    Screens.close(c);
    sent(robot, mark, "/palletizing/exit");
  }

  @Test
  public void thresholdArgsLoadTuneSaveAndReportAFailedSave() throws Exception {
    ArmPiUltraHomePageActivity home = home("ArmPi_Ultra");
    // The set button starts SetThresholdArgsActivity, which Screens.started then takes up.
    home.findViewById(R.id.set_button).performClick();
    ActivityController<SetThresholdArgsActivity> c = Screens.started(home, SetThresholdArgsActivity.class);
    SetThresholdArgsActivity screen = c.get();
    Screens.streams(screen, R.id.video, "stream?topic=/depth_cam/rgb/image_raw");
    sent(robot, mark, "/lab_config_manager/enter");
    sent(robot, mark, "/lab_config_manager/get_all_color_name");
    // The colour preview WebView must end up loading the lab_config_manager stream on port 8080 of
    // StandIn.HOST; the URL is polled because it loads after entry.
    android.webkit.WebView color = screen.findViewById(R.id.colorVideo);
    StandIn.until(() -> ("http://" + StandIn.HOST + ":8080/stream?topic=/lab_config_manager/image_result")
        .equals(org.robolectric.Shadows.shadowOf(color).getLastLoadedUrl()));
    TextView aMax = screen.findViewById(R.id.A_max_value);
    // A_max is max[1] of the range reply [200,210,220], so it shows 210.
    StandIn.until(() -> aMax.getText().toString().equals("210"));
    // One press takes A_max from 210 to 211, so set_range carries max [200,211,220].
    Screens.press(screen.findViewById(R.id.A_max_add));
    sent(robot, mark, "\"args\":{\"min\":[10,20,30],\"max\":[200,211,220]}");
    // Picking red asks for red's range.
    screen.findViewById(R.id.red_btn).performClick();
    sent(robot, mark, "\"args\":{\"color_name\":\"red\"}");
    // save_to_disk answers false for this block, so saving must stash red's range and then show
    // the save_fail toast.
    robot.rule("ws /lab_config_manager/save_to_disk", "false");
    try {
      screen.findViewById(R.id.save_btn).performClick();
      sent(robot, mark, "\"service\":\"/lab_config_manager/stash_range\",\"args\":{\"color_name\":\"red\"}");
      StandIn.until(() -> screen.getString(R.string.save_fail).equals(ShadowToast.getTextOfLatestToast()));
    } finally {
      // Restores the normal save reply even if the wait above fails.
      robot.rule("ws /lab_config_manager/save_to_disk", "{}");
    }
    // The left button calls exit and finishes the screen.
    screen.findViewById(R.id.left_button).performClick();
    sent(robot, mark, "/lab_config_manager/exit");
    assertTrue(screen.isFinishing());
    Screens.close(c);
  }
}
