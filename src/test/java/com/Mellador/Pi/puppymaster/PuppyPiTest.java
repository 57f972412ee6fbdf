package com.Mellador.Pi.puppymaster;

import static com.Mellador.Pi.Screens.close;
import static com.Mellador.Pi.Screens.connected;
import static com.Mellador.Pi.Screens.got;
import static com.Mellador.Pi.Screens.open;
import static com.Mellador.Pi.Screens.sent;
import static com.Mellador.Pi.Screens.streams;
import static com.Mellador.Pi.Screens.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Mellador.Pi.Activity.ARM.ArmPiFPV.ArmPi_FPV_Set_Threshold_Activity;
import com.Mellador.Pi.Activity.Puppy.PuppyPiHomePageActivity;
import com.Mellador.Pi.Activity.Puppy.PuppyPi_Color_Recognition_Activity;
import com.Mellador.Pi.Activity.Puppy.PuppyPi_Color_Tracking_Activity;
import com.Mellador.Pi.Activity.Puppy.PuppyPi_Control_Activity;
import com.Mellador.Pi.Activity.Puppy.PuppyPi_Face_Detection_Activity;
import com.Mellador.Pi.Activity.Puppy.PuppyPi_Lidar_Activity;
import com.Mellador.Pi.Activity.Puppy.PuppyPi_LineTrackingActivity;
import com.Mellador.Pi.Activity.Puppy.PuppyPi_Tag_Recognition_Activity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.Screens;
import com.Mellador.Pi.StandIn;
import com.Mellador.robot.RobotStandIn;
import com.suke.widget.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The PuppyPi home page and its screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PuppyPiTest {

  /**
   * Text of the latest toast; a missing toast reads as the text "null", not a null.
   */
  private static String toast() {
    return String.valueOf(ShadowToast.getTextOfLatestToast());
  }

  /**
   * Goes from the start screen (advanced kit, picture 2) to an eight-tile home page whose set
   * button opens the ArmPi FPV threshold screen. It then checks the control screen's startup
   * messages, pitch, height, arm and stick.
   */
  @Test
  public void controlFromTheStartWalksPosesAndMovesTheArm() throws Exception {
    RobotStandIn robot = StandIn.robot("PuppyPi");
    int mark = robot.log().size();
    MainActivity list = StandIn.fromStart(R.id.advancedkit_btn, 2, MainActivity.class);
    PuppyPiHomePageActivity home = StandIn.pick(list, "PuppyPi", PuppyPiHomePageActivity.class);
    assertEquals(8, ((android.view.ViewGroup) home.findViewById(R.id.id_hsll)).getChildCount());
    home.onClick(home.findViewById(R.id.set_button));
    assertEquals(ArmPi_FPV_Set_Threshold_Activity.class.getName(),
        shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    ActivityController<PuppyPi_Control_Activity> c = Screens.tile(home, 0, PuppyPi_Control_Activity.class);
    PuppyPi_Control_Activity screen = c.get();
    streams(screen, R.id.video, "stream?topic=/usb_cam/image_raw");
    streams(screen, R.id.fullscreen_video, "stream?topic=/usb_cam/image_raw");
    // On opening, the screen sends go_home and puts servo 9 at pulse 1500 with time 500; 1500 is
    // the top the arm tests below step from.
    sent(robot, mark, "\"service\":\"/puppy_control/go_home\"");
    sent(robot, mark, "\"topic\":\"/puppy_control/setServo\",\"msg\":{\"id\":9,\"pulse\":1500,\"time\":500}");

    // Pitch: progress 300 is level, 10 steps a degree, sent in radians with the height.
    SeekBar pitch = screen.findViewById(R.id.seekbar);
    // Traced: 450 is 150 above 300, so 15 degrees, shown as 15.0 and sent as 15 × π / 180 ≈ 0.26;
    // 200 is 10 degrees below level, sent as -0.17.
    pitch.setProgress(450);
    sent(robot, mark, "\"pitch\":0.26,\"yaw\":0,\"height\":-10");
    assertEquals("15.0", ((TextView) screen.findViewById(R.id.tv_size1)).getText().toString());
    pitch.setProgress(200);
    sent(robot, mark, "\"pitch\":-0.17,\"yaw\":0,\"height\":-10");
    // onStop is the height control's release callback; 80 is expected to give height -13, shown as
    // 13.0, while the last pitch is kept.
    screen.onStop(null, 80);
    sent(robot, mark, "\"pitch\":-0.17,\"yaw\":0,\"height\":-13");
    assertEquals("13.0", ((TextView) screen.findViewById(R.id.tv_size)).getText().toString());

    // Arm: a tap steps servo 9 by 20 down from its top; at the top it only vibrates.
    View plus = screen.findViewById(R.id.right_1);
    // Plus at pulse 1500 sends no 1520; minus then steps the servo to 1480, and both the command
    // and the label show it.
    touch(plus, MotionEvent.ACTION_DOWN);
    touch(plus, MotionEvent.ACTION_UP);
    View minus = screen.findViewById(R.id.left_1);
    touch(minus, MotionEvent.ACTION_DOWN);
    touch(minus, MotionEvent.ACTION_UP);
    sent(robot, mark, "\"msg\":{\"id\":9,\"pulse\":1480,\"time\":0}");
    assertFalse(got(robot, mark, "\"pulse\":1520"));
    assertEquals("1480", ((TextView) screen.findViewById(R.id.slider1_value)).getText().toString());
    // Held, plus keeps stepping up as its tap does, to the top.
    touch(plus, MotionEvent.ACTION_DOWN);
    // Held for 800 ms, after which StandIn.until lets the repeated steps run; the value climbs
    // back to 1500 and goes no further.
    Thread.sleep(800);
    StandIn.until(() -> true);
    touch(plus, MotionEvent.ACTION_UP);
    assertEquals("1500", ((TextView) screen.findViewById(R.id.slider1_value)).getText().toString());
    touch(screen.findViewById(R.id.right_2), MotionEvent.ACTION_DOWN);
    touch(screen.findViewById(R.id.right_2), MotionEvent.ACTION_UP);
    // Right 2 must send servo 10 to pulse 510.
    sent(robot, mark, "\"msg\":{\"id\":10,\"pulse\":510,\"time\":0}");

    // Stick: normal mode walks at level 8 whatever the push; 80 degrees snaps to straight ahead.
    screen.onDirection(80, 3);
    // With a push of only 3, the expected message still starts with x 16 and y 0, straight ahead.
    sent(robot, mark, "\"msg\":{\"x\":16,\"y\":0,");
    // Mark taken before the stop, so the zero message must come from the -1.
    int stop = robot.log().size();
    screen.onDirection(-1, 0);
    sent(robot, stop, "\"msg\":{\"x\":0,\"y\":0,\"yaw_rate\":0}");
    // The back button finishes the activity.
    screen.findViewById(R.id.left_button).performClick();
    assertTrue(screen.isFinishing());
    close(c);
  }

  /**
   * Opens the control screen directly. The pitch panel stays hidden until senior mode, tapping the
   * active mode again only shows its tip, and the arm and full screen panels open and close.
   */
  @Test
  public void controlModesSwitchTheStickAndShowTheirPanels() throws Exception {
    RobotStandIn robot = StandIn.robot("PuppyPi");
    int mark = robot.log().size();
    ActivityController<PuppyPi_Control_Activity> c = open(PuppyPi_Control_Activity.class, "PuppyPi");
    PuppyPi_Control_Activity screen = c.get();
    connected(screen);
    assertEquals(View.INVISIBLE, screen.findViewById(R.id.pitch_layout).getVisibility());
    // Normal is the starting mode, so tapping it shows its tip.
    screen.findViewById(R.id.normal_button).performClick();
    assertEquals(screen.getString(R.string.puppipy_nomal_mode_tip), toast());
    screen.findViewById(R.id.senior_button).performClick();
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pitch_layout).getVisibility());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.show_arm).getVisibility());
    screen.findViewById(R.id.senior_button).performClick();
    assertEquals(screen.getString(R.string.puppipy_senior_mode_tip), toast());
    // Senior mode passes the level on: 190 snaps to 180, a turn on the spot at level 4.
    screen.onDirection(190, 4);
    // A turn on the spot keeps x and y at 0, and only yaw_rate carries the level 4 turn.
    sent(robot, mark, "\"msg\":{\"x\":0,\"y\":0,\"yaw_rate\":0.21}");
    screen.onDirection(-2, 0);
    screen.findViewById(R.id.show_arm).performClick();
    assertEquals(View.VISIBLE, screen.findViewById(R.id.control_arm_layout).getVisibility());
    screen.findViewById(R.id.normal_button).performClick();
    // Going back to normal mode hides the arm panel along with it.
    assertEquals(View.GONE, screen.findViewById(R.id.control_arm_layout).getVisibility());
    screen.findViewById(R.id.fullscreen).performClick();
    assertEquals(View.VISIBLE, screen.findViewById(R.id.fullscreen_layout).getVisibility());
    screen.findViewById(R.id.fullscreen_back_button).performClick();
    assertEquals(View.GONE, screen.findViewById(R.id.fullscreen_layout).getVisibility());
    close(c);
  }

  /** Opens tile index of a PuppyPi home page built with the stand-in's address. */
  private static <T extends Activity> ActivityController<T> fromHome(int index, Class<T> type) {
    PuppyPiHomePageActivity home = open(PuppyPiHomePageActivity.class, "PuppyPi").get();
    return Screens.tile(home, index, type);
  }

  /**
   * Enter on opening; set_running true with a start toast and a heartbeat; false with a stop
   * toast; exit on the back button.
   */
  @Test
  public void colorRecognitionStartsAndStops() throws Exception {
    RobotStandIn robot = StandIn.robot("PuppyPi");
    int mark = robot.log().size();
    ActivityController<PuppyPi_Color_Recognition_Activity> c =
        fromHome(2, PuppyPi_Color_Recognition_Activity.class);
    PuppyPi_Color_Recognition_Activity screen = c.get();
    streams(screen, R.id.video, "stream?topic=/color_detect/image_result");
    sent(robot, mark, "\"service\":\"/color_detect/enter\"");
    SwitchButton sw = screen.findViewById(R.id.switch_button);
    sw.performClick();
    sent(robot, mark, "\"service\":\"/color_detect/set_running\",\"args\":{\"data\":true}");
    assertEquals(screen.getString(R.string.start_recognition), toast());
    sent(robot, mark, "\"service\":\"/color_detect/heartbeat\",\"args\":{\"data\":true}");
    sw.performClick();
    sent(robot, mark, "\"service\":\"/color_detect/set_running\",\"args\":{\"data\":false}");
    assertEquals(screen.getString(R.string.stop_recognition), toast());
    screen.findViewById(R.id.left_button).performClick();
    sent(robot, mark, "\"service\":\"/color_detect/exit\"");
    close(c);
  }

  /**
   * A colour tapped before the switch only shows the please-open toast; once set_running is true,
   * each colour goes out as set_target.
   */
  @Test
  public void colorTrackingNeedsTheSwitchBeforeAColour() throws Exception {
    RobotStandIn robot = StandIn.robot("PuppyPi");
    int mark = robot.log().size();
    ActivityController<PuppyPi_Color_Tracking_Activity> c =
        fromHome(3, PuppyPi_Color_Tracking_Activity.class);
    PuppyPi_Color_Tracking_Activity screen = c.get();
    streams(screen, R.id.video, "stream?topic=/object_tracking/image_result");
    sent(robot, mark, "\"service\":\"/object_tracking/enter\"");
    screen.findViewById(R.id.bt_red).performClick();
    assertEquals(screen.getString(R.string.please_open_color_tracking), toast());
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/object_tracking/set_running\",\"args\":{\"data\":true}");
    screen.findViewById(R.id.bt_red).performClick();
    sent(robot, mark, "\"service\":\"/object_tracking/set_target\",\"args\":{\"data\":\"red\"}");
    screen.findViewById(R.id.bt_blue).performClick();
    sent(robot, mark, "\"service\":\"/object_tracking/set_target\",\"args\":{\"data\":\"blue\"}");
    // The system back press sends exit, as the back button does on the other screens.
    screen.onBackPressed();
    sent(robot, mark, "\"service\":\"/object_tracking/exit\"");
    close(c);
  }

  /**
   * Runs and stops tag recognition, then shows the instructions. The NormalPromptDialog is looked
   * up through the platform fragment manager rather than the support one.
   */
  @Test
  public void tagRecognitionRunsAndShowsItsInstructions() throws Exception {
    RobotStandIn robot = StandIn.robot("PuppyPi");
    int mark = robot.log().size();
    ActivityController<PuppyPi_Tag_Recognition_Activity> c =
        fromHome(4, PuppyPi_Tag_Recognition_Activity.class);
    PuppyPi_Tag_Recognition_Activity screen = c.get();
    streams(screen, R.id.video, "stream?topic=/apriltag_detect/image_result");
    sent(robot, mark, "\"service\":\"/apriltag_detect/enter\"");
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/apriltag_detect/set_running\",\"args\":{\"data\":true}");
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/apriltag_detect/set_running\",\"args\":{\"data\":false}");
    screen.findViewById(R.id.instruction_btn).performClick();
    StandIn.until(() -> screen.getFragmentManager().findFragmentByTag("NormalPromptDialog") != null);
    screen.findViewById(R.id.left_button).performClick();
    sent(robot, mark, "\"service\":\"/apriltag_detect/exit\"");
    close(c);
  }

  /**
   * Enter on opening, set_running true with a start toast, then false, and exit on the back
   * button.
   */
  @Test
  public void faceDetectionRunsAndClosesItsSocket() throws Exception {
    RobotStandIn robot = StandIn.robot("PuppyPi");
    int mark = robot.log().size();
    ActivityController<PuppyPi_Face_Detection_Activity> c =
        fromHome(5, PuppyPi_Face_Detection_Activity.class);
    PuppyPi_Face_Detection_Activity screen = c.get();
    streams(screen, R.id.video, "stream?topic=/face_detect/image_result");
    sent(robot, mark, "\"service\":\"/face_detect/enter\"");
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/face_detect/set_running\",\"args\":{\"data\":true}");
    assertEquals(screen.getString(R.string.start_detect), toast());
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/face_detect/set_running\",\"args\":{\"data\":false}");
    screen.findViewById(R.id.left_button).performClick();
    sent(robot, mark, "\"service\":\"/face_detect/exit\"");
    close(c);
  }

  /**
   * The entered toast armpi_fpv_toast_3 only appears once the enter reply is handled, so the test
   * waits for it before tapping colours. After the switch, black shows its panel and white hides
   * it again.
   */
  @Test
  public void lineTrackingReadsTheEnterReplyAndSendsColours() throws Exception {
    RobotStandIn robot = StandIn.robot("PuppyPi");
    int mark = robot.log().size();
    ActivityController<PuppyPi_LineTrackingActivity> c =
        fromHome(6, PuppyPi_LineTrackingActivity.class);
    PuppyPi_LineTrackingActivity screen = c.get();
    streams(screen, R.id.video, "stream?topic=/visual_patrol/image_result");
    sent(robot, mark, "\"service\":\"/visual_patrol/enter\"");
    String entered = screen.getString(R.string.armpi_fpv_toast_3);
    StandIn.until(() -> entered.equals(toast()));
    screen.findViewById(R.id.bt_black).performClick();
    assertEquals(screen.getString(R.string.please_open_line_tracking), toast());
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/visual_patrol/set_running\",\"args\":{\"data\":true}");
    screen.findViewById(R.id.bt_black).performClick();
    sent(robot, mark, "\"service\":\"/visual_patrol/set_target\",\"args\":{\"data\":\"black\"}");
    assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_color_black).getVisibility());
    screen.findViewById(R.id.bt_white).performClick();
    sent(robot, mark, "\"args\":{\"data\":\"white\"}");
    assertEquals(View.GONE, screen.findViewById(R.id.ll_color_black).getVisibility());
    screen.onBackPressed();
    sent(robot, mark, "\"service\":\"/visual_patrol/exit\"");
    close(c);
  }

  @Test
  public void lineTrackingIgnoresAFailedEnter() throws Exception {
    RobotStandIn robot = StandIn.robot("PuppyPi");
    robot.rule("ws /visual_patrol/enter", "false");
    try {
      int mark = robot.log().size();
      ActivityController<PuppyPi_LineTrackingActivity> c =
          open(PuppyPi_LineTrackingActivity.class, "PuppyPi");
      sent(robot, mark, "\"service\":\"/visual_patrol/enter\"");
      sent(robot, mark, "/visual_patrol/heartbeat");
      assertFalse(c.get().getString(R.string.armpi_fpv_toast_3).equals(toast()));
      close(c);
    } finally {
      robot.rule("ws /visual_patrol/enter", "{\"success\":true}");
    }
  }

  /**
   * Avoid, follow and alert send set_running 1, 2 and 3. Turning one on turns the previous one off
   * without a 0 in between, and turning the last one off sends 0.
   */
  @Test
  public void lidarKeepsOneModeOnAndSendsItsParameters() throws Exception {
    RobotStandIn robot = StandIn.robot("PuppyPi");
    int mark = robot.log().size();
    ActivityController<PuppyPi_Lidar_Activity> c = fromHome(7, PuppyPi_Lidar_Activity.class);
    PuppyPi_Lidar_Activity screen = c.get();
    streams(screen, R.id.video, "stream?topic=/usb_cam/image_raw");
    sent(robot, mark, "\"service\":\"/lidar_app/enter\"");
    // Parameters sent on entry: distance 0.5 and speed 50, with the middle 90 unchanged throughout
    // this test.
    sent(robot, mark, "\"service\":\"/lidar_app/set_parameters\",\"args\":{\"data\":[0.5,90,50]}");
    SwitchButton avoid = screen.findViewById(R.id.avoid_switch_button);
    SwitchButton follow = screen.findViewById(R.id.follow_switch_button);
    avoid.performClick();
    sent(robot, mark, "\"service\":\"/lidar_app/set_running\",\"args\":{\"data\":1}");
    int next = robot.log().size();
    follow.performClick();
    sent(robot, next, "\"service\":\"/lidar_app/set_running\",\"args\":{\"data\":2}");
    assertFalse(avoid.isChecked());
    screen.findViewById(R.id.alert_switch_button).performClick();
    sent(robot, next, "\"args\":{\"data\":3}");
    assertFalse(got(robot, next, "\"args\":{\"data\":0}"));
    screen.findViewById(R.id.alert_switch_button).performClick();
    sent(robot, next, "\"service\":\"/lidar_app/set_running\",\"args\":{\"data\":0}");

    // Distance in 0.1 m steps from 0.5, speed as progress + 10; both go out on release.
    SeekBar distance = screen.findViewById(R.id.distance_seekbar);
    SeekBar speed = screen.findViewById(R.id.speed_seekbar);
    assertEquals(40, speed.getProgress());
    // Traced: distance progress 7 gives 0.5 + 7 × 0.1 = 1.2. Speed starts at progress 40, sent as
    // 50, and progress 80 goes out as 90. The release is played by calling onStopTrackingTouch by
    // hand.
    distance.setProgress(7);
    shadowOf(distance).getOnSeekBarChangeListener().onStopTrackingTouch(distance);
    sent(robot, mark, "\"args\":{\"data\":[1.2,90,50]}");
    assertEquals("1.2", ((TextView) screen.findViewById(R.id.distance_tv)).getText().toString());
    speed.setProgress(80);
    shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
    sent(robot, mark, "\"args\":{\"data\":[1.2,90,90]}");
    assertEquals("90", ((TextView) screen.findViewById(R.id.speed_tv)).getText().toString());
    sent(robot, mark, "\"service\":\"/lidar_app/heartbeat\",\"args\":{\"data\":true}");
    screen.findViewById(R.id.left_button).performClick();
    sent(robot, mark, "\"service\":\"/lidar_app/exit\"");
    close(c);

    // The values are kept for the next visit.
    ActivityController<PuppyPi_Lidar_Activity> again = open(PuppyPi_Lidar_Activity.class, "PuppyPi");
    assertEquals("1.2", ((TextView) again.get().findViewById(R.id.distance_tv)).getText().toString());
    // The seek bar itself comes back at 80, not only its label.
    assertEquals(80, ((SeekBar) again.get().findViewById(R.id.speed_seekbar)).getProgress());
    close(again);
  }
}
