/*
 * Drives the TurboPi home page and each of its five mode screens under Robolectric, against the
 * robot returned by StandIn.robot. Each test opens a screen through screen() and acts on the
 * screen's views. It then checks the commands the robot logged since mark, the log size taken in
 * setUp. Finally it calls leave() to check the exit message and that the screen dropped its
 * client. A test may change one of the robot's reply rules with robot.rule. tearDown puts the
 * get_target_color reply back and closes the home page that screen() kept in home.
 */
package com.Mellador.Pi.turbogogo;

import static com.Mellador.Pi.Screens.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Mellador.Pi.Activity.TurboPi.V2.TurboPiV2AvoidActivity;
import com.Mellador.Pi.Activity.TurboPi.V2.TurboPiV2ControlActivity;
import com.Mellador.Pi.Activity.TurboPi.V2.TurboPiV2HomePageActivity;
import com.Mellador.Pi.Activity.TurboPi.V2.TurboPiV2LineFollowActivity;
import com.Mellador.Pi.Activity.TurboPi.V2.TurboPiV2ObjectTrackingActivity;
import com.Mellador.Pi.Activity.TurboPi.V2.TurboPiV2QrCodeActivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.Screens;
import com.Mellador.Pi.StandIn;
import com.Mellador.Pi.component.VerticalSeekBar;
import com.Mellador.robot.RobotStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** TurboPi 2.0 / 3.0 page (RPC on 9030) and its screens (rosbridge WebSocket on 9090). */
@RunWith(RobolectricTestRunner.class)
public class TurboPiV2Test {
  private RobotStandIn robot;
  /**
   * Log size when the test began; checks given this index look only at lines the robot logged
   * during this test, not at earlier ones.
   */
  private int mark;
  /**
   * JUnit makes a new instance per test, so this is null unless screen() ran; the home-page test
   * reaches its page another way and closes it itself.
   */
  private ActivityController<TurboPiV2HomePageActivity> home;

  @Before
  public void setUp() throws Exception {
    robot = StandIn.robot("TurboPi_2.0");
    mark = robot.log().size();
  }

  @After
  public void tearDown() {
    // Restores the readable colour reply that the unreadable-colour test replaces, so a later test
    // on the same robot, such as lineFollowShowsThePickedColour, gets a colour it can show.
    robot.rule("ws /line_following/get_target_color", "{\"success\":true,\"message\":\"255,0,0\"}");
    if (home != null) {
      // Closes the home page that screen() opened; the mode screen itself is closed by leave().
      home.pause().stop().destroy();
    }
  }

  /**
   * deviceId picks the model, so "TurboPi_3.0" can be opened although the robot was set up as 2.0.
   * Tile indices as the tests use them: 0 control, 1 object tracking, 2 line follow, 3 QR code, 4
   * avoidance.
   */
  private <T extends Activity> ActivityController<T> screen(String deviceId, int tile, Class<T> type)
      throws Exception {
    home = Screens.open(TurboPiV2HomePageActivity.class, deviceId);
    return Screens.tile(home.get(), tile, type);
  }

  /** Leaves the screen and checks it said goodbye to service and dropped its socket. */
  private void leave(ActivityController<? extends Activity> screen, String exit) throws Exception {
    // Taken here so the exit message must come from leaving, not from anything sent while
    // entering.
    int before = robot.log().size();
    Cameras.leave(screen, R.id.video);
    // Control screens pass null, as they are left without a service exit call.
    if (exit != null) {
      sent(robot, before, exit);
    }
    // Reads the private field "client" by its name, so renaming that field in the screen breaks
    // this check.
    assertNull(Screens.field(screen.get(), "client"));
  }

  @Test
  public void homePageFromTheStartListsFiveModes() throws Exception {
    MainActivity list = StandIn.fromStart(R.id.primarykit_btn, 1, MainActivity.class);
    TurboPiV2HomePageActivity page = StandIn.pick(list, "TurboPi_2.0", TurboPiV2HomePageActivity.class);
    ViewGroup tiles = page.findViewById(R.id.id_hsll);
    assertEquals(5, tiles.getChildCount());
    // Opening the page asks for HaveLABAdjust over RPC on 9030 with an empty parameter list.
    sent(robot, mark, "9030 HaveLABAdjust []");
    View set = page.findViewById(R.id.set_button);
    // The set button is polled for because it is not yet visible when the page first opens.
    StandIn.until(() -> set.getVisibility() == View.VISIBLE);
    // Opens tile 2 from the page reached through the start list, without checking which screen
    // type comes up.
    Screens.tile(page, 2);
    page.finish();
  }

  @Test
  public void controlDrivesTurnsAndMovesTheClaw() throws Exception {
    // A 3.0 is chosen because only that model shows the claw button used below.
    ActivityController<TurboPiV2ControlActivity> screen = screen("TurboPi_3.0", 0, TurboPiV2ControlActivity.class);
    TurboPiV2ControlActivity control = screen.get();
    Screens.streams(control, R.id.video, "stream?topic=/image_raw");
    // Entering sends the start pulses for both servos: id 6 at 1500 and id 5 at 1200.
    sent(robot, mark, "\"topic\":\"/servo_controller\",\"msg\":{\"position_unit\":\"pulse\",\"position\":[{\"id\":6,\"position\":1500}]");
    sent(robot, mark, "[{\"id\":5,\"position\":1200}]");
    // The expected mappings: direction 88 drives x 0.5 forward, and direction 0 drives y -0.5
    // sideways.
    control.onDirection(88);
    sent(robot, mark, "\"topic\":\"/cmd_vel\",\"msg\":{\"linear\":{\"x\":0.5,\"y\":0,\"z\":0}");
    control.onDirection(0);
    sent(robot, mark, "\"linear\":{\"x\":0,\"y\":-0.5,\"z\":0}");
    // Pressing the left slide turns with angular z 2.5; the right slide turns with -2.5.
    Screens.touch(control.findViewById(R.id.left_slide), MotionEvent.ACTION_DOWN);
    sent(robot, mark, "\"angular\":{\"x\":0,\"y\":0,\"z\":2.5}");
    Screens.touch(control.findViewById(R.id.right_slide), MotionEvent.ACTION_DOWN);
    sent(robot, mark, "\"angular\":{\"x\":0,\"y\":0,\"z\":-2.5}");
    control.findViewById(R.id.servo_id).performClick();
    assertEquals(View.VISIBLE, control.findViewById(R.id.control_arm_layout).getVisibility());
    View plus = control.findViewById(R.id.right_1);
    // One press and release of right_1 steps servo 6 by 50, from 1500 to 1550, and the label
    // follows.
    Screens.touch(plus, MotionEvent.ACTION_DOWN);
    Screens.touch(plus, MotionEvent.ACTION_UP);
    sent(robot, mark, "{\"id\":6,\"position\":1550}");
    assertEquals("1550", ((TextView) control.findViewById(R.id.slider1_value)).getText().toString());
    View minus = control.findViewById(R.id.left_2);
    // Servo 5 already sits at 1200, and the minus press leaves it and its label there.
    Screens.touch(minus, MotionEvent.ACTION_DOWN);
    Screens.touch(minus, MotionEvent.ACTION_UP);
    assertEquals("1200", ((TextView) control.findViewById(R.id.slider2_value)).getText().toString());
    // Back from a pause, a held plus repeats its step again.
    int back = robot.log().size();
    // Pausing and resuming sends servo 6 at its start value 1500 again.
    screen.pause().resume();
    sent(robot, back, "{\"id\":6,\"position\":1500}");
    StandIn.until(() -> true);
    Screens.touch(plus, MotionEvent.ACTION_DOWN);
    // Holding for 800 ms lets the button repeat. A reading above 1550, the value a single press
    // reached earlier, shows the hold kept stepping.
    Thread.sleep(800);
    StandIn.until(() -> true);
    Screens.touch(plus, MotionEvent.ACTION_UP);
    TextView first = control.findViewById(R.id.slider1_value);
    assertTrue(first.getText().toString(), Integer.parseInt(first.getText().toString()) > 1550);
    // Off and on again, the lights come back red.
    int lit = robot.log().size();
    // Two clicks turn the lights off and on again. The all-zero message only has to appear since
    // mark, but the red one must come after lit.
    control.findViewById(R.id.switch_button).performClick();
    control.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"topic\":\"/sonar_controller/set_rgb\",\"msg\":{\"states\":[{\"index\":0,\"red\":0,\"green\":0,\"blue\":0}");
    sent(robot, lit, "{\"index\":0,\"red\":255,\"green\":0,\"blue\":0}");
    // Fullscreen starts a second stream of the same topic in fullscreen_video.
    control.findViewById(R.id.fullscreen).performClick();
    Screens.streams(control, R.id.fullscreen_video, "stream?topic=/image_raw");
    // 1150 is 1200 minus the step of 50. Asserting it was never sent shows the earlier minus press
    // at 1200 did not move servo 5.
    assertFalse(Screens.got(robot, mark, "{\"id\":5,\"position\":1150}"));
    leave(screen, null);
  }

  @Test
  public void controlOfA2HidesTheClaw() throws Exception {
    ActivityController<TurboPiV2ControlActivity> screen = screen("TurboPi_2.0", 0, TurboPiV2ControlActivity.class);
    // On a 2.0 the claw button is gone, yet entering still publishes to /servo_controller.
    assertEquals(View.GONE, screen.get().findViewById(R.id.servo_id).getVisibility());
    sent(robot, mark, "/servo_controller");
    leave(screen, null);
  }

  @Test
  public void objectTrackingPicksAColourAndFollows() throws Exception {
    ActivityController<TurboPiV2ObjectTrackingActivity> screen =
        screen("TurboPi_2.0", 1, TurboPiV2ObjectTrackingActivity.class);
    TurboPiV2ObjectTrackingActivity activity = screen.get();
    Screens.streams(activity, R.id.video, "stream?topic=/object_tracking/image_result");
    sent(robot, mark, "\"service\":\"/object_tracking/enter\"");
    activity.findViewById(R.id.switch_button).performClick();
    // Each switch turns its feature on with data true: pan-tilt first, then chassis following.
    sent(robot, mark, "\"service\":\"/object_tracking/set_pan_tilt\",\"args\":{\"data\":true}");
    activity.findViewById(R.id.switch_button2).performClick();
    sent(robot, mark, "\"service\":\"/object_tracking/set_chassis_following\",\"args\":{\"data\":true}");
    SeekBar threshold = activity.findViewById(R.id.color_seekbar);
    // setProgress only updates the label, here to "0.5". The set_threshold call is made on stop
    // tracking, which setProgress does not fire, so the listener is called by hand through the
    // shadow.
    threshold.setProgress(45);
    assertEquals("0.5", ((TextView) activity.findViewById(R.id.color_threshold_tv)).getText().toString());
    shadowOf(threshold).getOnSeekBarChangeListener().onStopTrackingTouch(threshold);
    sent(robot, mark, "\"service\":\"/object_tracking/set_threshold\",\"args\":{\"data\":0.5}");
    // The video gets a 640×480 size before picking; the point sent is x 0.5 and y 0.5.
    Screens.size(activity.findViewById(R.id.video), 640, 480);
    View pick = activity.findViewById(R.id.choose_color_btn);
    // The first press shows the circle picker. The second sends the point with set_target_color
    // and then asks get_target_color for the colour.
    pick.performClick();
    assertEquals(View.VISIBLE, activity.findViewById(R.id.circle_picker).getVisibility());
    pick.performClick();
    sent(robot, mark, "\"service\":\"/object_tracking/set_target_color\",\"args\":{\"data\":{\"x\":0.5,\"y\":0.5,\"z\":0}}");
    sent(robot, mark, "\"service\":\"/object_tracking/get_target_color\"");
    View circle = activity.findViewById(R.id.color_circle);
    // The colour circle appears only after the reply is read, together with the success toast.
    StandIn.until(() -> circle.getVisibility() == View.VISIBLE);
    assertEquals(activity.getString(R.string.getting_color_success), ShadowToast.getTextOfLatestToast());
    activity.findViewById(R.id.switch_button2).performClick();
    // Turning following off again sends data false.
    sent(robot, mark, "\"service\":\"/object_tracking/set_chassis_following\",\"args\":{\"data\":false}");
    activity.findViewById(R.id.instruction_btn).performClick();
    StandIn.until(() -> true);
    // The help dialog is found by its fragment tag "NormalPromptDialog".
    assertNotNull(activity.getFragmentManager().findFragmentByTag("NormalPromptDialog"));
    leave(screen, "\"service\":\"/object_tracking/exit\"");
  }

  @Test
  public void lineFollowTellsAnUnreadableColourAndIgnoresARefusal() throws Exception {
    // A successful reply whose message is not a colour must end in the failure toast.
    robot.rule("ws /line_following/get_target_color", "{\"success\":true,\"message\":\"no colour\"}");
    ActivityController<TurboPiV2LineFollowActivity> screen =
        screen("TurboPi_2.0", 2, TurboPiV2LineFollowActivity.class);
    TurboPiV2LineFollowActivity activity = screen.get();
    Screens.streams(activity, R.id.video, "stream?topic=/line_following/image_result");
    sent(robot, mark, "\"service\":\"/line_following/enter\"");
    activity.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/line_following/set_running\",\"args\":{\"data\":true}");
    Screens.size(activity.findViewById(R.id.video), 640, 480);
    View pick = activity.findViewById(R.id.choose_color_btn);
    pick.performClick();
    pick.performClick();
    sent(robot, mark, "\"service\":\"/line_following/set_target_color\",\"args\":{\"data\":{\"x\":0.5,\"y\":0.5,\"z\":0}}");
    sent(robot, mark, "/line_following/get_target_color");
    StandIn.until(() -> activity.getString(R.string.getting_color_failed).equals(ShadowToast.getTextOfLatestToast()));
    // A reply of "false" makes the robot answer with result false, a refusal.
    robot.rule("ws /line_following/get_target_color", "false");
    // Clearing toasts here makes the later null check concern only this second pick.
    ShadowToast.reset();
    int before = robot.log().size();
    pick.performClick();
    pick.performClick();
    sent(robot, before, "/line_following/get_target_color");
    // Waiting for a heartbeat logged after the second pick gives the refused reply time to be
    // handled. Only then do the checks for no toast and a hidden circle mean anything.
    StandIn.until(() -> Screens.got(robot, before, "/line_following/heartbeat"));
    assertNull(ShadowToast.getLatestToast());
    // The circle stays INVISIBLE, not GONE, after a refusal.
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.color_circle).getVisibility());
    activity.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/line_following/set_running\",\"args\":{\"data\":false}");
    leave(screen, "\"service\":\"/line_following/exit\"");
  }

  @Test
  public void lineFollowShowsThePickedColour() throws Exception {
    // Relies on the readable colour reply restored in tearDown.
    ActivityController<TurboPiV2LineFollowActivity> screen =
        screen("TurboPi_2.0", 2, TurboPiV2LineFollowActivity.class);
    TurboPiV2LineFollowActivity activity = screen.get();
    sent(robot, mark, "\"service\":\"/line_following/enter\"");
    Screens.size(activity.findViewById(R.id.video), 640, 480);
    View pick = activity.findViewById(R.id.choose_color_btn);
    pick.performClick();
    pick.performClick();
    View circle = activity.findViewById(R.id.color_circle);
    StandIn.until(() -> circle.getVisibility() == View.VISIBLE);
    // Only the service name is matched here, not the full exit call.
    leave(screen, "/line_following/exit");
  }

  @Test
  public void qrCodeRunsAndShowsTheChosenCode() throws Exception {
    ActivityController<TurboPiV2QrCodeActivity> screen = screen("TurboPi_2.0", 3, TurboPiV2QrCodeActivity.class);
    TurboPiV2QrCodeActivity activity = screen.get();
    Screens.streams(activity, R.id.video, "stream?topic=/qrcode/image_result");
    sent(robot, mark, "\"service\":\"/qrcode/enter\"");
    // Picking a code before the mode runs only shows the enable_qr_tip toast.
    activity.findViewById(R.id.qr_1).performClick();
    assertEquals(activity.getString(R.string.enable_qr_tip), ShadowToast.getTextOfLatestToast());
    activity.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/qrcode/set_running\",\"args\":{\"data\":true}");
    // Once running, qr_3 shows the left_2 text and the code image.
    activity.findViewById(R.id.qr_3).performClick();
    assertEquals(activity.getString(R.string.left_2),
        ((TextView) activity.findViewById(R.id.qr_code_tv)).getText().toString());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.qr_img).getVisibility());
    activity.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/qrcode/set_running\",\"args\":{\"data\":false}");
    // Switching off also sends a heartbeat with data true.
    sent(robot, mark, "\"service\":\"/qrcode/heartbeat\",\"args\":{\"data\":true}");
    leave(screen, "\"service\":\"/qrcode/exit\"");
  }

  @Test
  public void avoidSendsDistanceSpeedAndLight() throws Exception {
    ActivityController<TurboPiV2AvoidActivity> screen = screen("TurboPi_2.0", 4, TurboPiV2AvoidActivity.class);
    TurboPiV2AvoidActivity activity = screen.get();
    Screens.streams(activity, R.id.video, "stream?topic=/avoidance_node/image_result");
    TextView distance = activity.findViewById(R.id.distance_tv);
    // The screen opens with a distance of 50 and a speed of 40.
    assertEquals("50", distance.getText().toString());
    assertEquals("40", ((TextView) activity.findViewById(R.id.speed_value_tv)).getText().toString());
    sent(robot, mark, "\"service\":\"/avoidance_node/enter\"");
    activity.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/avoidance_node/set_running\",\"args\":{\"data\":true}");
    // onStop is called directly with 15, and the label shows 25. set_param carries the pair
    // [distance, speed], here [25, 40].
    activity.onStop((VerticalSeekBar) activity.findViewById(R.id.verticalSeekBar), 15);
    assertEquals("25", distance.getText().toString());
    sent(robot, mark, "\"service\":\"/avoidance_node/set_param\",\"args\":{\"data\":[25,40]}");
    SeekBar speed = activity.findViewById(R.id.seekbar);
    // After the speed change the pair is resent with the unchanged distance 25 and speed 70.
    speed.setProgress(30);
    shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
    sent(robot, mark, "{\"data\":[25,70]}");
    // The first click sets index 0 to white. The second sends all zeros for index 1, turning the
    // lights off.
    activity.findViewById(R.id.switch_Color_button).performClick();
    sent(robot, mark, "\"topic\":\"/sonar_controller/set_rgb\",\"msg\":{\"states\":[{\"index\":0,\"red\":255,\"green\":255,\"blue\":255}");
    activity.findViewById(R.id.switch_Color_button).performClick();
    sent(robot, mark, "{\"index\":1,\"red\":0,\"green\":0,\"blue\":0}");
    leave(screen, "\"service\":\"/avoidance_node/exit\"");
  }
}
