/*
 * Drives each ClawPi screen under Robolectric: the home page, manual control with its joystick,
 * turn, servo and camera buttons and its tilt mode, lidar avoidance, line following, object
 * tracking and the large-model pages. Every test marks the robot's log size before acting and then
 * looks for message fragments with sent or got from that mark, so assertions follow the order of
 * the user actions. Reply rules changed on the robot are restored in finally blocks, either to a
 * known reply such as KEYS or by passing null. Screens are closed with Screens.leave, and each
 * call lists the innermost screen first and the home page last.
 */
package com.Mellador.Pi.spiderclaw;

import static com.Mellador.Pi.Screens.got;
import static com.Mellador.Pi.Screens.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Mellador.Pi.Activity.ClawPi.ClawPiAvoidActivity;
import com.Mellador.Pi.Activity.ClawPi.ClawPiControlMainActivity;
import com.Mellador.Pi.Activity.ClawPi.ClawPiHomePageActivity;
import com.Mellador.Pi.Activity.ClawPi.ClawPiLargeModelActivity;
import com.Mellador.Pi.Activity.ClawPi.ClawPiLargeModelGameActivity;
import com.Mellador.Pi.Activity.ClawPi.ClawPiLineFollowActivity;
import com.Mellador.Pi.Activity.ClawPi.ClawPiObjectTrackingActivity;
import com.Mellador.Pi.Activity.ClawPi.ClawPi_Large_model_Activity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.Screens;
import com.Mellador.Pi.StandIn;
import com.Mellador.Pi.utils.Parameters;
import com.Mellador.robot.RobotStandIn;
import com.suke.widget.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

/** ClawPi screens against the stand-in (rosbridge on 9090, RPC on 9030, camera on 8080). */
@RunWith(RobolectricTestRunner.class)
public class ClawPiTest {
  /**
   * The check_api_key reply the tests restore: network up, an LLM key present, an empty vision key
   * and English.
   */
  private static final String KEYS = "{\"network\":true,\"llm_key\":\"llm-key\",\"vllm_key\":\"\",\"language\":\"English\"}";

  /**
   * Opens the home page directly for "ClawPi", skipping the start screen and the kit list.
   */
  private static ActivityController<ClawPiHomePageActivity> home() {
    return Screens.open(ClawPiHomePageActivity.class, "ClawPi");
  }

  @Test
  public void fromTheStartToControl() throws Exception {
    RobotStandIn robot = StandIn.robot("ClawPi");
    int mark = robot.log().size();
    MainActivity list = StandIn.fromStart(R.id.primarykit_btn, 2, MainActivity.class);
    // Choosing the kit is expected to set the static Parameters.name to "CLAWPI".
    assertEquals("CLAWPI", Parameters.name);
    ClawPiHomePageActivity home = StandIn.pick(list, "ClawPi", ClawPiHomePageActivity.class);
    // The home page asks over the RPC port 9030 whether LAB adjustment exists, with empty
    // arguments.
    sent(robot, mark, "9030 HaveLABAdjust []");
    // The set button only shows once that reply has been handled, so the test waits for it.
    StandIn.until(() -> home.findViewById(R.id.set_button).getVisibility() == View.VISIBLE);
    // Five tiles in the ClawPi home strip.
    assertEquals(5, ((ViewGroup) home.findViewById(R.id.id_hsll)).getChildCount());

    ActivityController<ClawPiControlMainActivity> screen = Screens.tile(home, 0, ClawPiControlMainActivity.class);
    ClawPiControlMainActivity control = screen.get();
    Screens.streams(control, R.id.video, "stream?topic=/image_raw");
    // Opening control centres servo 4 at pulse 1500 over duration 1, sets servo 2 to 1500 and
    // sends a zero cmd_vel.
    sent(robot, mark, "\"/servo_controller\",\"msg\":{\"position_unit\":\"pulse\",\"position\":[{\"id\":4,\"position\":1500}],\"duration\":1");
    sent(robot, mark, "{\"state\":[{\"id\":[2],\"position\":[1500]}],\"duration\":1");
    sent(robot, mark, "\"/app/cmd_vel\",\"msg\":{\"linear\":{\"x\":0,\"y\":0,\"z\":0},\"angular\":{\"x\":0,\"y\":0,\"z\":0}}");

    // Direction 90 drives linear x at 0.36 and direction 180 drives linear y at 0.36; direction -1
    // releases the stick.
    control.onDirection(90);
    sent(robot, mark, "\"/app/cmd_vel\",\"msg\":{\"linear\":{\"x\":0.36,");
    control.onDirection(180);
    sent(robot, mark, "\"/app/cmd_vel\",\"msg\":{\"linear\":{\"x\":0,\"y\":0.36,");
    control.onDirection(-1);
    Screens.press(control.findViewById(R.id.ibtn_left1));
    // The left turn at the starting speed sends angular z 1.8.
    sent(robot, mark, "\"angular\":{\"x\":0,\"y\":0,\"z\":1.8");
    SeekBar speed = control.findViewById(R.id.seekbar);
    // Progress 30 shows "50", and the right turn after it is expected at angular z -1.1 rather
    // than the magnitude of 1.8 seen before.
    speed.setProgress(30);
    assertEquals("50", ((TextView) control.findViewById(R.id.tv_size1)).getText().toString());
    Screens.press(control.findViewById(R.id.ibtn_right1));
    sent(robot, mark, "\"angular\":{\"x\":0,\"y\":0,\"z\":-1.1");

    Screens.press(control.findViewById(R.id.camera_up_btn));
    // Camera up moves servo 1 from 1500 to 1450 over 0.02, and camera left moves servo 2 to 1550.
    sent(robot, mark, "{\"id\":[1],\"position\":[1450]}],\"duration\":0.02");
    Screens.press(control.findViewById(R.id.camera_left_btn));
    sent(robot, mark, "{\"id\":[2],\"position\":[1550]}]");
    // A fling on the video brings servo 1 back to 1500 with the same 0.02 duration.
    Touch.fling(control.findViewById(R.id.video), 100, 200, 100, 20);
    sent(robot, mark, "{\"id\":[1],\"position\":[1500]}],\"duration\":0.02");

    Screens.press(control.findViewById(R.id.right_1));
    // right_1 steps servo 4 from 1500 to 1550 over 0.1.
    sent(robot, mark, "[{\"id\":4,\"position\":1550}],\"duration\":0.1");
    int before = robot.log().size();
    Screens.press(control.findViewById(R.id.left_2));
    // left_2 changes the label to 1200, yet after pending work settles no message putting servo 3
    // at 1150 is found.
    assertEquals("1200", ((TextView) control.findViewById(R.id.slider2_value)).getText().toString());
    Screens.settle();
    assertFalse(got(robot, before, "\"id\":3,\"position\":1150"));
    control.findViewById(R.id.reset_btn).performClick();
    // Reset puts the first slider's label back at 1500.
    assertEquals("1500", ((TextView) control.findViewById(R.id.slider1_value)).getText().toString());

    control.findViewById(R.id.camera_switch).performClick();
    // The camera switch moves the stream to the compressed depth camera topic, and fullscreen
    // shows that same topic.
    Screens.streams(control, R.id.video, "stream?topic=/depth_cam/image_raw&type=ros_compressed");
    control.findViewById(R.id.fullscreen).performClick();
    Screens.streams(control, R.id.fullscreen_video, "stream?topic=/depth_cam/image_raw&type=ros_compressed");
    assertEquals(View.VISIBLE, control.findViewById(R.id.fullscreen_layout).getVisibility());
    control.findViewById(R.id.fullscreen_back_button).performClick();
    assertEquals(View.GONE, control.findViewById(R.id.fullscreen_layout).getVisibility());
    control.onBackPressed();
    // Back finishes the control screen.
    assertTrue(control.isFinishing());
    Screens.leave(screen);
    // The kit list is left after the home page it opened.
    Screens.leave(home, list);
  }

  @Test
  public void labCheckKeepsTheSetButtonHiddenOnAFalseReply() throws Exception {
    RobotStandIn robot = StandIn.robot("ClawPi");
    // The rule makes the RPC reply start with false.
    robot.rule("rpc HaveLABAdjust", "[false,[],\"HaveLABAdjust\"]");
    try {
      int mark = robot.log().size();
      ActivityController<ClawPiHomePageActivity> home = home();
      // The RPC call is still sent; only its reply differs.
      sent(robot, mark, "9030 HaveLABAdjust");
      Screens.settle();
      // After the false reply settles, the set button stays gone.
      assertEquals(View.GONE, home.get().findViewById(R.id.set_button).getVisibility());
      Screens.leave(home);
    } finally {
      // Reset with null so later tests are not given the false reply.
      robot.rule("rpc HaveLABAdjust", null);
    }
  }

  @Test
  public void controlTiltModeDrivesByGravity() throws Exception {
    RobotStandIn robot = StandIn.robot("ClawPi");
    ActivityController<ClawPiHomePageActivity> home = home();
    int mark = robot.log().size();
    // The horizon_img tile is clicked and the intent it started is taken, so the controller can be
    // built before setup runs.
    home.get().findViewById(R.id.id_hsll).findViewById(R.id.horizon_img).performClick();
    ActivityController<ClawPiControlMainActivity> screen = Robolectric.buildActivity(
        ClawPiControlMainActivity.class, shadowOf(home.get()).getNextStartedActivity());
    SensorManager sensors = (SensorManager) screen.get().getSystemService(Context.SENSOR_SERVICE);
    // The accelerometer is added to the shadow SensorManager before setup starts the screen, so
    // one exists when the screen looks for it.
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    ClawPiControlMainActivity control = screen.setup().get();
    // Opening control still sends a cmd_vel first; the mark is then moved past it.
    sent(robot, mark, "\"/app/cmd_vel\"");
    mark = robot.log().size();
    // Switches to tilt mode, in which joystick direction 90 must send no cmd_vel.
    control.findViewById(R.id.switch_button).performClick();
    control.onDirection(90);
    Screens.settle();
    assertFalse(got(robot, mark, "/app/cmd_vel"));
    // Worked tilts: y 5 gives linear y -0.36, x 5 gives linear x -0.36, x -5 gives linear x 0.36,
    // and a nearly flat 0, 1, 9 gives zero motion.
    tilt(sensors, 0, 5, 8);
    sent(robot, mark, "\"/app/cmd_vel\",\"msg\":{\"linear\":{\"x\":0,\"y\":-0.36,");
    tilt(sensors, 5, 0, 8);
    sent(robot, mark, "\"/app/cmd_vel\",\"msg\":{\"linear\":{\"x\":-0.36,");
    tilt(sensors, -5, 0, 8);
    sent(robot, mark, "\"/app/cmd_vel\",\"msg\":{\"linear\":{\"x\":0.36,");
    tilt(sensors, 0, 1, 9);
    sent(robot, mark, "\"linear\":{\"x\":0,\"y\":0,\"z\":0}");
    // Switching tilt mode off means a later tilt sends nothing.
    control.findViewById(R.id.switch_button).performClick();
    Screens.settle();
    mark = robot.log().size();
    tilt(sensors, 0, 5, 8);
    Screens.settle();
    assertFalse(got(robot, mark, "/app/cmd_vel"));
    Screens.leave(screen, home);
  }

  /**
   * Pauses 110 ms of real time before each reading, so readings arrive at least that far apart,
   * then sends x, y and z to the listeners of the default accelerometer.
   */
  private static void tilt(SensorManager sensors, float x, float y, float z) throws InterruptedException {
    Thread.sleep(110);
    Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    shadowOf(sensors).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, z}).build());
  }

  @Test
  public void avoidSwitchesModesAndSendsThresholds() throws Exception {
    RobotStandIn robot = StandIn.robot("ClawPi");
    ActivityController<ClawPiHomePageActivity> home = home();
    int mark = robot.log().size();
    ActivityController<ClawPiAvoidActivity> screen = Screens.tile(home.get(), 1, ClawPiAvoidActivity.class);
    ClawPiAvoidActivity avoid = screen.get();
    Screens.streams(avoid, R.id.video, "stream?topic=/image_raw");
    // Opening sends enter and then set_param with distance 0.5, 90 and speed 0.18.
    sent(robot, mark, "\"service\":\"/lidar_app/enter\"");
    sent(robot, mark, "\"service\":\"/lidar_app/set_param\",\"args\":{\"data\":[0.5,90,0.18]}");
    // Avoid sends mode 1 and follow sends mode 2, and follow also unchecks the avoid switch.
    avoid.findViewById(R.id.avoid_switch_button).performClick();
    sent(robot, mark, "\"/lidar_app/set_running\",\"args\":{\"data\":1}");
    avoid.findViewById(R.id.follow_switch_button).performClick();
    sent(robot, mark, "\"/lidar_app/set_running\",\"args\":{\"data\":2}");
    assertFalse(((SwitchButton) avoid.findViewById(R.id.avoid_switch_button)).isChecked());
    Screens.settle();
    // Moving from avoid to follow must not send mode 0 on the way.
    assertFalse(got(robot, mark, "\"args\":{\"data\":0}"));
    avoid.findViewById(R.id.alert_switch_button).performClick();
    sent(robot, mark, "\"/lidar_app/set_running\",\"args\":{\"data\":3}");
    // Turning alert off again sends mode 0.
    avoid.findViewById(R.id.alert_switch_button).performClick();
    sent(robot, mark, "\"/lidar_app/set_running\",\"args\":{\"data\":0}");
    SeekBar distance = avoid.findViewById(R.id.distance_seekbar);
    // Progress 9 changes only the first parameter, to 1.2.
    distance.setProgress(9);
    shadowOf(distance).getOnSeekBarChangeListener().onStopTrackingTouch(distance);
    sent(robot, mark, "\"args\":{\"data\":[1.2,90,0.18]}");
    SeekBar speed = avoid.findViewById(R.id.speed_seekbar);
    // Progress 0 changes only the last parameter, to 0.05, and the label reads "10".
    speed.setProgress(0);
    shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
    sent(robot, mark, "\"args\":{\"data\":[1.2,90,0.05]}");
    assertEquals("10", ((TextView) avoid.findViewById(R.id.speed_tv)).getText().toString());
    // A heartbeat with true is expected by this point.
    sent(robot, mark, "\"/lidar_app/heartbeat\",\"args\":{\"data\":true}");
    // The left button alone sends exit.
    avoid.findViewById(R.id.left_button).performClick();
    sent(robot, mark, "\"/lidar_app/exit\"");
    Screens.leave(screen, home);
  }

  @Test
  public void lineFollowPicksTheLineColourAndReportsABadReply() throws Exception {
    RobotStandIn robot = StandIn.robot("ClawPi");
    ActivityController<ClawPiHomePageActivity> home = home();
    int mark = robot.log().size();
    ActivityController<ClawPiLineFollowActivity> screen = Screens.tile(home.get(), 3, ClawPiLineFollowActivity.class);
    ClawPiLineFollowActivity line = screen.get();
    Screens.streams(line, R.id.video, "stream?topic=/line_following/image_result");
    sent(robot, mark, "\"/line_following/enter\"");
    line.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"/line_following/set_running\",\"args\":{\"data\":true}");
    // A 320 by 240 video centres the picker at 160 and 120, which goes out as x 0.5 and y 0.5.
    Screens.size(line.findViewById(R.id.video), 320, 240);
    line.findViewById(R.id.choose_color_btn).performClick();
    assertEquals(View.VISIBLE, line.findViewById(R.id.circle_picker).getVisibility());
    line.findViewById(R.id.choose_color_btn).performClick();
    sent(robot, mark, "\"/line_following/set_target_color\",\"args\":{\"data\":{\"x\":0.5,\"y\":0.5,\"z\":0}}");
    sent(robot, mark, "\"/line_following/get_target_color\"");
    // Waits for the circle to show, then expects the success toast.
    StandIn.until(() -> line.findViewById(R.id.color_circle).getVisibility() == View.VISIBLE);
    assertEquals(line.getString(R.string.getting_color_success), ShadowToast.getTextOfLatestToast());
    SeekBar threshold = line.findViewById(R.id.color_seekbar);
    // Progress 15 goes out as threshold 0.2.
    threshold.setProgress(15);
    shadowOf(threshold).getOnSeekBarChangeListener().onStopTrackingTouch(threshold);
    sent(robot, mark, "\"/line_following/set_threshold\",\"args\":{\"data\":0.2}");
    // A reply whose message is a colour name rather than numbers must end in the failed toast.
    robot.rule("ws /line_following/get_target_color", "{\"success\":true,\"message\":\"red\"}");
    try {
      line.findViewById(R.id.choose_color_btn).performClick();
      line.findViewById(R.id.choose_color_btn).performClick();
      StandIn.until(() -> line.getString(R.string.getting_color_failed).equals(ShadowToast.getTextOfLatestToast()));
    } finally {
      // Restores the numeric reply "255,0,0" for later tests.
      robot.rule("ws /line_following/get_target_color", "{\"success\":true,\"message\":\"255,0,0\"}");
    }
    line.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"/line_following/set_running\",\"args\":{\"data\":false}");
    Screens.leave(screen, home);
    // Exit is looked for only after the screen and the home page are left.
    sent(robot, mark, "\"/line_following/exit\"");
  }

  @Test
  public void objectTrackingPicksTheTargetColour() throws Exception {
    RobotStandIn robot = StandIn.robot("ClawPi");
    ActivityController<ClawPiHomePageActivity> home = home();
    int mark = robot.log().size();
    ActivityController<ClawPiObjectTrackingActivity> screen = Screens.tile(home.get(), 2, ClawPiObjectTrackingActivity.class);
    ClawPiObjectTrackingActivity tracking = screen.get();
    Screens.streams(tracking, R.id.video, "stream?topic=/object_tracking/image_result");
    sent(robot, mark, "\"/object_tracking/enter\"");
    tracking.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"/object_tracking/set_running\",\"args\":{\"data\":true}");
    Screens.size(tracking.findViewById(R.id.video), 320, 240);
    tracking.findViewById(R.id.choose_color_btn).performClick();
    tracking.findViewById(R.id.choose_color_btn).performClick();
    // Only the start of the point is checked, up to the x key.
    sent(robot, mark, "\"/object_tracking/set_target_color\",\"args\":{\"data\":{\"x\":");
    StandIn.until(() -> tracking.findViewById(R.id.color_circle).getVisibility() == View.VISIBLE);
    tracking.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"/object_tracking/set_running\",\"args\":{\"data\":false}");
    // Stopping tracking hides the circle as INVISIBLE.
    assertEquals(View.INVISIBLE, tracking.findViewById(R.id.color_circle).getVisibility());
    // The left button sends exit before the screen is left.
    tracking.findViewById(R.id.left_button).performClick();
    sent(robot, mark, "\"/object_tracking/exit\"");
    Screens.leave(screen, home);
  }

  @Test
  public void largeModelChecksTheKeyBeforeStarting() throws Exception {
    RobotStandIn robot = StandIn.robot("ClawPi");
    ActivityController<ClawPiHomePageActivity> home = home();
    // Set before the tile opens, so the key check made on opening gets a reply with no network and
    // no keys.
    robot.rule("ws /lm_app/check_api_key", "{\"network\":false,\"llm_key\":\"\",\"vllm_key\":\"\",\"language\":\"English\"}");
    int mark = robot.log().size();
    try {
      ActivityController<ClawPiLargeModelActivity> screen = Screens.tile(home.get(), 4, ClawPiLargeModelActivity.class);
      ClawPiLargeModelActivity model = screen.get();
      Screens.streams(model, R.id.video, "stream?topic=/image_raw");
      sent(robot, mark, "\"/llm_control/enter\"");
      sent(robot, mark, "\"/lm_app/check_api_key\"");
      Screens.settle();
      SwitchButton start = model.findViewById(R.id.switch_button);
      start.performClick();
      // With that reply the start switch turns itself back off, and the toast warns about the
      // network.
      StandIn.until(() -> !start.isChecked());
      assertEquals(model.getString(R.string.network_disconect_tip), ShadowToast.getTextOfLatestToast());
      Screens.leave(screen);
    } finally {
      // KEYS is restored even if an assertion fails, and the screen is opened again under it.
      robot.rule("ws /lm_app/check_api_key", KEYS);
    }
    mark = robot.log().size();
    ActivityController<ClawPiLargeModelActivity> screen = Screens.tile(home.get(), 4, ClawPiLargeModelActivity.class);
    ClawPiLargeModelActivity model = screen.get();
    sent(robot, mark, "\"/lm_app/check_api_key\"");
    Screens.settle();
    model.findViewById(R.id.switch_button).performClick();
    // With KEYS the start switch sends set_running true.
    sent(robot, mark, "\"/llm_control/set_running\",\"args\":{\"data\":true}");
    model.findViewById(R.id.larger_model_key).performClick();
    PopupWindow keys = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    // OK with both fields empty only shows the tip asking for a key.
    keys.getContentView().findViewById(R.id.add_dance_ok).performClick();
    assertEquals(model.getString(R.string.input_apikey_tip), ShadowToast.getTextOfLatestToast());
    ((EditText) keys.getContentView().findViewById(R.id.llm_key_edit)).setText("new-llm");
    ((EditText) keys.getContentView().findViewById(R.id.vision_key_edit)).setText("new-vllm");
    // With both fields filled, each key goes out in its own set_api_key call.
    keys.getContentView().findViewById(R.id.add_dance_ok).performClick();
    sent(robot, mark, "\"/lm_app/set_api_key\",\"args\":{\"llm_key\":\"new-llm\"}");
    sent(robot, mark, "\"/lm_app/set_api_key\",\"args\":{\"vllm_key\":\"new-vllm\"}");
    // Waits for the email_set_ok toast, which shows once the key calls have been handled.
    StandIn.until(() -> model.getString(R.string.email_set_ok).equals(ShadowToast.getTextOfLatestToast()));
    Screens.leave(screen, home);
    // Exit is looked for only after leaving.
    sent(robot, mark, "\"/llm_control/exit\"");
  }

  @Test
  public void largeModelPageOpensEachGame() throws Exception {
    RobotStandIn robot = StandIn.robot("ClawPi");
    // Network up, but both keys empty and the language Chinese.
    robot.rule("ws /lm_app/check_api_key", "{\"network\":true,\"llm_key\":\"\",\"vllm_key\":\"\",\"language\":\"Chinese\"}");
    int mark = robot.log().size();
    try {
      ActivityController<ClawPi_Large_model_Activity> page =
          Screens.open(ClawPi_Large_model_Activity.class, "ClawPi");
      sent(robot, mark, "\"/lm_app/check_api_key\"");
      Screens.settle();
      // With no LLM key, game tag "3" starts no screen and opens the key popup instead.
      page.get().getWindow().getDecorView().findViewWithTag("3").performClick();
      assertEquals(null, shadowOf(page.get()).getNextStartedActivity());
      PopupWindow keys = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
      ((EditText) keys.getContentView().findViewById(R.id.llm_key_edit)).setText("new-llm");
      keys.getContentView().findViewById(R.id.add_dance_ok).performClick();
      // Filling only the LLM key sends a set_api_key call with that key.
      sent(robot, mark, "\"/lm_app/set_api_key\",\"args\":{\"llm_key\":\"new-llm\"}");
      Screens.leave(page);
    } finally {
      robot.rule("ws /lm_app/check_api_key", KEYS);
    }
    mark = robot.log().size();
    ActivityController<ClawPi_Large_model_Activity> page =
        Screens.open(ClawPi_Large_model_Activity.class, "ClawPi");
    sent(robot, mark, "\"/lm_app/check_api_key\"");
    Screens.settle();
    page.get().getWindow().getDecorView().findViewWithTag("3").performClick();
    // With KEYS, the same tag starts the game screen with index 3 in its intent.
    android.content.Intent intent = shadowOf(page.get()).getNextStartedActivity();
    assertEquals(3, intent.getIntExtra("index", -1));
    ActivityController<ClawPiLargeModelGameActivity> screen =
        Robolectric.buildActivity(ClawPiLargeModelGameActivity.class, intent).setup();
    ClawPiLargeModelGameActivity game = screen.get();
    // The game streams vllm_track's result topic and calls its enter service.
    Screens.streams(game, R.id.video, "stream?topic=/vllm_track/image_result");
    sent(robot, mark, "\"/vllm_track/enter\"");
    game.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"/vllm_track/set_running\",\"args\":{\"data\":true}");
    game.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"/vllm_track/set_running\",\"args\":{\"data\":false}");
    Screens.leave(screen);
    sent(robot, mark, "\"/vllm_track/exit\"");
    // Tag "5" starts a screen with index 5.
    page.get().getWindow().getDecorView().findViewWithTag("5").performClick();
    assertEquals(5, shadowOf(page.get()).getNextStartedActivity().getIntExtra("index", -1));
    Screens.leave(page);
    // The static Parameters.llmKey is expected to be empty once the page is left.
    assertEquals("", Parameters.llmKey);
  }
}
