/*
 * Drives the screens behind ArmPiProHomePageActivity, plus its threshold screen, and checks the
 * rosbridge JSON the robot logs: advertise and publish messages on topics, and service calls with
 * their args. Most vision screens follow one lifecycle: an enter service on opening, a placeholder
 * view that goes away once enter is accepted, set_running true and false from switch_button, and
 * an exit service on back or on the left button. Tests that change a service's reply with
 * robot.rule put the default back in a finally block, so later tests that share the robot see
 * normal replies even after a failed assertion. The control screen test also covers joint step
 * limits, the chassis speed bar, the turn buttons and fullscreen video.
 */
package com.Mellador.Pi.armpro;

import static com.Mellador.Pi.Screens.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Mellador.Pi.Activity.ARM.ArmPiPro.ArmPiColorGrabActivity;
import com.Mellador.Pi.Activity.ARM.ArmPiPro.ArmPiProColorTrackingActivity;
import com.Mellador.Pi.Activity.ARM.ArmPiPro.ArmPiProControlActivity;
import com.Mellador.Pi.Activity.ARM.ArmPiPro.ArmPiProFaceRecognitionActivity;
import com.Mellador.Pi.Activity.ARM.ArmPiPro.ArmPiProHomePageActivity;
import com.Mellador.Pi.Activity.ARM.ArmPiPro.ArmPiProLineTrackingActivity;
import com.Mellador.Pi.Activity.ARM.ArmPiPro.ArmPiProSetThresholdActivity;
import com.Mellador.Pi.Activity.ARM.ArmPiPro.ArmPiProTagRecognitionActivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.Screens;
import com.Mellador.Pi.StandIn;
import com.Mellador.Pi.utils.Parameters;
import com.Mellador.robot.RobotStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The ArmPi Pro home page and its screens, against the robot stand-in (rosbridge on 9090). */
@RunWith(RobolectricTestRunner.class)
public class ArmPiProTest {
  private RobotStandIn robot;
  /**
   * Log index taken before the test acts; sent and Screens.count look only at entries from this
   * index on.
   */
  private int mark;

  @Before
  public void setUp() throws Exception {
    robot = StandIn.robot("ArmPiPro");
    mark = robot.log().size();
  }

  /** Waits until the view with id is gone. */
  private static void gone(Activity activity, int id) throws InterruptedException {
    View view = activity.findViewById(id);
    StandIn.until(() -> view.getVisibility() == View.GONE);
  }

  private ArmPiProHomePageActivity home() {
    // A static field, set before the home page is created so it holds StandIn.HOST by then; being
    // static, it stays set for every later test in the same process.
    Parameters.ArmPi_FPV_ip = StandIn.HOST;
    return Screens.open(ArmPiProHomePageActivity.class, "ArmPiPro").get();
  }

  @Test
  public void lineTrackingFromTheStartSendsTargetsOnlyWhileRunning() throws Exception {
    // Reaches the home page through MainActivity's start path, so the route into the device list
    // is covered once here.
    MainActivity list = StandIn.fromStart(R.id.advancedkit_btn, 4, MainActivity.class);
    ArmPiProHomePageActivity home = StandIn.pick(list, "ArmPiPro", ArmPiProHomePageActivity.class);
    // Five tiles on the home page, matching the indices 0 to 4 used below.
    assertEquals(5, ((ViewGroup) home.findViewById(R.id.id_hsll)).getChildCount());
    ActivityController<ArmPiProLineTrackingActivity> c =
        Screens.tile(home, 1, ArmPiProLineTrackingActivity.class);
    ArmPiProLineTrackingActivity screen = c.get();
    Screens.streams(screen, R.id.video, "stream?topic=/visual_processing/image_result");
    // Opening the screen must call the enter service before the placeholder is expected to go.
    sent(robot, mark, "/visual_patrol/enter");
    gone(screen, R.id.placeholder);
    // A colour clicked before switching on must leave its panel hidden.
    screen.findViewById(R.id.bt_red).performClick();
    assertEquals(View.GONE, screen.findViewById(R.id.ll_color_red).getVisibility());
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/visual_patrol/set_running\",\"args\":{\"data\":true}");
    screen.findViewById(R.id.bt_black).performClick();
    // Once running, black is sent as the target and its panel shows.
    sent(robot, mark, "\"service\":\"/visual_patrol/set_target\",\"args\":{\"data\":\"black\"}");
    assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_color_black).getVisibility());
    // White is then sent as the target and black's panel is hidden; only the args fragment is
    // checked for white, not its panel.
    screen.findViewById(R.id.bt_white).performClick();
    sent(robot, mark, "{\"data\":\"white\"}");
    assertEquals(View.GONE, screen.findViewById(R.id.ll_color_black).getVisibility());
    // A heartbeat service call must appear while the screen is running.
    sent(robot, mark, "/visual_patrol/heartbeat");
    // Back must call the exit service before the controller is closed.
    screen.onBackPressed();
    sent(robot, mark, "/visual_patrol/exit");
    Screens.close(c);
    // The home page came from StandIn.pick, not from a controller here, so it is finished
    // directly.
    home.finish();
  }

  @Test
  public void colorTrackingRefusesColorsUntilStarted() throws Exception {
    ActivityController<ArmPiProColorTrackingActivity> c =
        Screens.tile(home(), 2, ArmPiProColorTrackingActivity.class);
    ArmPiProColorTrackingActivity screen = c.get();
    Screens.streams(screen, R.id.video, "stream?topic=/visual_processing/image_result");
    sent(robot, mark, "/color_tracking/enter");
    gone(screen, R.id.placeholder);
    // Before starting, a colour click gives a toast asking to open colour tracking instead of
    // sending a target.
    screen.findViewById(R.id.bt_red).performClick();
    assertEquals(screen.getString(R.string.please_open_color_tracking), ShadowToast.getTextOfLatestToast());
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/color_tracking/set_running\",\"args\":{\"data\":true}");
    screen.findViewById(R.id.bt_green).performClick();
    sent(robot, mark, "\"service\":\"/color_tracking/set_target\",\"args\":{\"data\":\"green\"}");
    screen.findViewById(R.id.bt_blue).performClick();
    sent(robot, mark, "{\"data\":\"blue\"}");
    // The second switch click sends set_running false.
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/color_tracking/set_running\",\"args\":{\"data\":false}");
    // The left button calls exit and finishes the screen.
    screen.findViewById(R.id.left_button).performClick();
    sent(robot, mark, "/color_tracking/exit");
    assertTrue(screen.isFinishing());
    Screens.close(c);
  }

  @Test
  public void faceRecognitionShowsItsInstructionsAndSwitches() throws Exception {
    ActivityController<ArmPiProFaceRecognitionActivity> c =
        Screens.tile(home(), 3, ArmPiProFaceRecognitionActivity.class);
    ArmPiProFaceRecognitionActivity screen = c.get();
    Screens.streams(screen, R.id.video, "stream?topic=/visual_processing/image_result");
    sent(robot, mark, "/face_detect/enter");
    gone(screen, R.id.placeholder);
    // bt_1 opens an instructions dialog; bt1 inside it closes it.
    screen.findViewById(R.id.bt_1).performClick();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    dialog.findViewById(R.id.bt1).performClick();
    assertFalse(dialog.isShowing());
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/face_detect/set_running\",\"args\":{\"data\":true}");
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/face_detect/set_running\",\"args\":{\"data\":false}");
    Screens.close(c);
  }

  @Test
  public void tagRecognitionKeepsLoadingWhenTheRobotRefusesToEnter() throws Exception {
    // Makes the enter service answer false for this test only.
    robot.rule("ws /apriltag_detect/enter", "false");
    try {
      ActivityController<ArmPiProTagRecognitionActivity> c =
          Screens.tile(home(), 4, ArmPiProTagRecognitionActivity.class);
      ArmPiProTagRecognitionActivity screen = c.get();
      Screens.streams(screen, R.id.video, "stream?topic=/visual_processing/image_result");
      sent(robot, mark, "/apriltag_detect/enter");
      // Even with enter refused, the switch still sends set_running true and then false.
      screen.findViewById(R.id.switch_button).performClick();
      sent(robot, mark, "\"service\":\"/apriltag_detect/set_running\",\"args\":{\"data\":true}");
      screen.findViewById(R.id.switch_button).performClick();
      sent(robot, mark, "\"service\":\"/apriltag_detect/set_running\",\"args\":{\"data\":false}");
      // With enter refused, the placeholder stays visible, unlike the other screens where gone()
      // waits for it to hide.
      assertEquals(View.VISIBLE, screen.findViewById(R.id.placeholder).getVisibility());
      Screens.close(c);
    } finally {
      // Restores the accepted enter reply even when an assertion above fails, so tests that share
      // the robot are not affected.
      robot.rule("ws /apriltag_detect/enter", "{\"success\":true}");
    }
  }

  @Test
  public void controlStepsJointsWithinLimitsAndDrivesTheChassis() throws Exception {
    ActivityController<ArmPiProControlActivity> c =
        Screens.tile(home(), 0, ArmPiProControlActivity.class);
    ArmPiProControlActivity screen = c.get();
    // The speed shown is the speed the chassis is driven at.
    assertEquals("8", ((TextView) screen.findViewById(R.id.tv_size1)).getText().toString());
    Screens.streams(screen, R.id.video, "stream?topic=/usb_cam/image_raw");
    Screens.streams(screen, R.id.fullscreen_video, "stream?topic=/usb_cam/image_raw");
    // The joint topic must be advertised before any publish on it.
    sent(robot, mark, "{\"op\":\"advertise\",\"topic\":\"/joint1_controller/command_duration\"");
    // Start command for r_joint: data -0.87 with duration 1000.
    sent(robot, mark, "\"topic\":\"/r_joint_controller/command_duration\",\"msg\":{\"data\":-0.87,\"duration\":1000}");
    // One press on right_button1 publishes -0.84 with duration 50, and the label moves from its
    // start of -50 to -48.
    Screens.press(screen.findViewById(R.id.right_button1));
    sent(robot, mark, "\"topic\":\"/r_joint_controller/command_duration\",\"msg\":{\"data\":-0.84,\"duration\":50}");
    assertEquals(screen.getString(R.string.armpi_hand) + "-48",
        ((TextView) screen.findViewById(R.id.servo1Text)).getText().toString());
    // Back from a pause the joints are sent to the start angles, and the labels show them.
    c.pause().resume();
    // After pause and resume the label is back at the start value of -50.
    assertEquals(screen.getString(R.string.armpi_hand) + "-50",
        ((TextView) screen.findViewById(R.id.servo1Text)).getText().toString());
    // The start command with -0.87 and duration 1000 now appears twice, once at opening and once
    // on resume; the wait allows for the second send arriving later.
    StandIn.until(() -> Screens.count(robot, mark, "\"msg\":{\"data\":-0.87,\"duration\":1000}") == 2);
    // right_button6 publishes -0.03 on joint1 and its label moves from 0 to -2, so this button
    // steps the opposite way from right_button1.
    Screens.press(screen.findViewById(R.id.right_button6));
    sent(robot, mark, "\"topic\":\"/joint1_controller/command_duration\",\"msg\":{\"data\":-0.03,\"duration\":50}");
    assertEquals("ID6:-2", ((TextView) screen.findViewById(R.id.servo6Text)).getText().toString());
    // From -48, 36 more steps of 2 would reach 24; the label stops at 20, so the joint is held at
    // its upper limit.
    for (int i = 0; i < 36; i++) {
      Screens.press(screen.findViewById(R.id.right_button1));
    }
    assertEquals(screen.getString(R.string.armpi_hand) + "20",
        ((TextView) screen.findViewById(R.id.servo1Text)).getText().toString());
    screen.findViewById(R.id.reset_btn).performClick();
    // Reset returns ID6 to 0.
    assertEquals("ID6:0", ((TextView) screen.findViewById(R.id.servo6Text)).getText().toString());
    ((SeekBar) screen.findViewById(R.id.seekbar)).setProgress(3);
    // Progress 3 on the speed bar shows 4, down from the opening value of 8.
    assertEquals("4", ((TextView) screen.findViewById(R.id.tv_size1)).getText().toString());
    View left = screen.findViewById(R.id.left_slide);
    // Pressing left_slide sends a turn with zero velocity and direction and angular 0.4.
    Screens.touch(left, MotionEvent.ACTION_DOWN);
    sent(robot, mark, "\"msg\":{\"velocity\":0,\"direction\":0,\"angular\":0.4");
    // A short tap stops the turn a little later; a press before then keeps it turning.
    Screens.touch(left, MotionEvent.ACTION_UP);
    Screens.touch(left, MotionEvent.ACTION_DOWN);
    Screens.touch(left, MotionEvent.ACTION_UP);
    Screens.touch(left, MotionEvent.ACTION_DOWN);
    // Index taken while the second press is held; any stop message from the earlier tap would be
    // logged after it.
    int held = robot.log().size();
    // Waits long enough for a delayed stop from the short tap to fire if it were still pending.
    Thread.sleep(600);
    StandIn.until(() -> true);
    // The first move is sent even within 10 of the starting direction 0.
    screen.onDirection(5);
    // Checked from the held index, so this is the move sent after the turn was kept going.
    sent(robot, held, "\"topic\":\"/chassis_control/set_velocity\",\"msg\":{\"velocity\":102,\"direction\":5,");
    // No zero-velocity, zero-angular stop may appear after held, proving the press cancelled the
    // pending stop.
    assertEquals(0, Screens.count(robot, held, "\"velocity\":0,\"direction\":0,\"angular\":0}"));
    screen.onDirection(90);
    sent(robot, mark, "\"topic\":\"/chassis_control/set_velocity\",\"msg\":{\"velocity\":102,\"direction\":90");
    // Fullscreen shows its layout and the back button hides it again.
    screen.findViewById(R.id.fullscreen).performClick();
    assertEquals(View.VISIBLE, screen.findViewById(R.id.fullscreen_layout).getVisibility());
    screen.findViewById(R.id.fullscreen_back_button).performClick();
    assertEquals(View.GONE, screen.findViewById(R.id.fullscreen_layout).getVisibility());
    Screens.close(c);
  }

  @Test
  public void thresholdsLoadTuneAndSaveAndReportRefusals() throws Exception {
    ArmPiProHomePageActivity home = home();
    // The set button starts the threshold screen, which Screens.started then takes up for the
    // test.
    home.findViewById(R.id.set_button).performClick();
    ActivityController<ArmPiProSetThresholdActivity> c =
        Screens.started(home, ArmPiProSetThresholdActivity.class);
    ArmPiProSetThresholdActivity screen = c.get();
    Screens.streams(screen, R.id.video, "stream?topic=/lab_config_manager/image_result");
    // On entry: enter, then the colour names, then the range for blue.
    sent(robot, mark, "/lab_config_manager/enter");
    sent(robot, mark, "/lab_config_manager/get_all_color_name");
    sent(robot, mark, "\"service\":\"/lab_config_manager/get_range\",\"args\":{\"color_name\":\"blue\"}");
    TextView lMin = screen.findViewById(R.id.L_min_value);
    // The reply's min [10,20,30] and max [200,210,220] fill the labels in L, A, B order: L_min is
    // min[0]=10 and B_max is max[2]=220.
    StandIn.until(() -> lMin.getText().toString().equals("10"));
    assertEquals("220", ((TextView) screen.findViewById(R.id.B_max_value)).getText().toString());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.red_btn).getVisibility());
    // The loaded range is sent back with set_range unchanged.
    sent(robot, mark, "\"service\":\"/lab_config_manager/set_range\",\"args\":{\"min\":[10,20,30],\"max\":[200,210,220]}");
    // L_min goes from 10 to 11 and B_max from 220 to 219, so set_range carries min[0]=11 and
    // max[2]=219.
    Screens.press(screen.findViewById(R.id.L_min_add));
    Screens.press(screen.findViewById(R.id.B_max_minus));
    sent(robot, mark, "\"args\":{\"min\":[11,20,30],\"max\":[200,210,219]}");
    assertEquals("11", lMin.getText().toString());
    // Picking red asks for red's range.
    screen.findViewById(R.id.red_btn).performClick();
    sent(robot, mark, "\"args\":{\"color_name\":\"red\"}");
    // Save stashes the range under the current colour, red, then calls save_to_disk, and a success
    // toast follows.
    screen.findViewById(R.id.save_btn).performClick();
    sent(robot, mark, "\"service\":\"/lab_config_manager/stash_range\",\"args\":{\"color_name\":\"red\"}");
    sent(robot, mark, "/lab_config_manager/save_to_disk");
    StandIn.until(() -> screen.getString(R.string.save_success).equals(ShadowToast.getTextOfLatestToast()));
    // get_range answers false here, so picking green must show the range error toast.
    robot.rule("ws /lab_config_manager/get_range", "false");
    try {
      screen.findViewById(R.id.green_btn).performClick();
      StandIn.until(() -> screen.getString(R.string.get_color_range_erro).equals(ShadowToast.getTextOfLatestToast()));
    } finally {
      // Restores the normal range reply even if the wait above fails.
      robot.rule("ws /lab_config_manager/get_range", "{\"min\":[10,20,30],\"max\":[200,210,220]}");
    }
    // Back calls the exit service.
    screen.onBackPressed();
    sent(robot, mark, "/lab_config_manager/exit");
    Screens.close(c);
  }

  @Test
  public void colorGrabEntersAndSwitches() throws Exception {
    // Opened by class instead of from a home page tile.
    ActivityController<ArmPiColorGrabActivity> c = Screens.open(ArmPiColorGrabActivity.class, "ArmPiPro");
    ArmPiColorGrabActivity screen = c.get();
    Screens.streams(screen, R.id.video, "stream?topic=/visual_processing/image_result");
    assertEquals(screen.getString(R.string.armpi_pro_title5),
        ((TextView) screen.findViewById(R.id.title_text)).getText().toString());
    // Same enter, placeholder, switch and exit pattern as the other vision screens, on the
    // intelligent_grasp services.
    sent(robot, mark, "/intelligent_grasp/enter");
    gone(screen, R.id.placeholder);
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/intelligent_grasp/set_running\",\"args\":{\"data\":true}");
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/intelligent_grasp/set_running\",\"args\":{\"data\":false}");
    screen.onBackPressed();
    sent(robot, mark, "/intelligent_grasp/exit");
    Screens.close(c);
  }
}
