/*
 * Drives the TankPi home page and each of its mode screens under Robolectric, and checks the
 * commands the robot object receives on port 9030. setUp records the robot log size in mark, and
 * each sent check reads the log from mark or from a later index taken just before an action, so
 * only messages caused by this test or that action count. Screens opened from a home tile keep the
 * home controller in a field so tearDown can destroy it. Screens opened directly leave it null.
 * Every test except the home page test ends through back, which taps Back, expects UnloadFunc and
 * tears the screen and its web views down.
 */
package com.Mellador.Pi.turbogogo;

import static com.Mellador.Pi.Screens.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Mellador.Pi.Activity.TankPi.TankPiHomePageActivity;
import com.Mellador.Pi.Activity.TankPi.TankPi_Color_Tracking_Activity;
import com.Mellador.Pi.Activity.TankPi.TankPi_Control_Activity;
import com.Mellador.Pi.Activity.TankPi.TankPi_Control_Robotic_Arm_Activity;
import com.Mellador.Pi.Activity.TankPi.TankPi_Control_Robotic_Arm_Activity2;
import com.Mellador.Pi.Activity.TankPi.TankPi_Face_Tracking_Activity;
import com.Mellador.Pi.Activity.TankPi.TankPi_Gesture_Recognition_Activity;
import com.Mellador.Pi.Activity.TankPi.TankPi_Obstacle_Avoidance_Activity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.Screens;
import com.Mellador.Pi.StandIn;
import com.Mellador.Pi.component.VerticalSeekBar;
import com.Mellador.Pi.utils.Parameters;
import com.Mellador.robot.RobotStandIn;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** TankPi page (RPC on 9030) and its screens. */
@RunWith(RobolectricTestRunner.class)
public class TankPiTest {
  /**
   * Query suffix each screen's video view is expected to load, passed to Screens.streams.
   */
  private static final String STREAM = "?action=stream";
  private RobotStandIn robot;
  /**
   * Log size when the test began; checks against it ignore messages logged by earlier tests.
   */
  private int mark;
  /**
   * Set only by screen, so tests that open a screen directly leave it null and tearDown skips it.
   */
  private ActivityController<TankPiHomePageActivity> home;

  @Before
  public void setUp() throws Exception {
    robot = StandIn.robot("TankPi");
    mark = robot.log().size();
  }

  @After
  public void tearDown() {
    if (home != null) {
      home.pause().stop().destroy();
    }
  }

  /**
   * Opens the TankPi home page, then the screen behind the tile at index tile; the home controller
   * is kept so tearDown can pause, stop and destroy it.
   */
  private <T extends Activity> ActivityController<T> screen(int tile, Class<T> type) {
    home = Screens.open(TankPiHomePageActivity.class, "TankPi");
    return Screens.tile(home.get(), tile, type);
  }

  /** Taps Back on the screen: UnloadFunc goes out and the screen finishes; then it is torn down. */
  private void back(ActivityController<? extends Activity> screen, int... webViews) throws Exception {
    // Taken before the tap so the UnloadFunc check cannot be met by an earlier unload already in
    // the log.
    int before = robot.log().size();
    screen.get().findViewById(R.id.left_button).performClick();
    assertTrue(screen.get().isFinishing());
    sent(robot, before, "9030 UnloadFunc []");
    Cameras.leave(screen, webViews);
  }

  /** Opens the instructions with Help, checks the dialog and closes it with its button. */
  private static void instructions(Activity activity) {
    // bt_1 is the Help button; the latest dialog Robolectric recorded is the one this tap opened.
    activity.findViewById(R.id.bt_1).performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    dialog.findViewById(R.id.bt1).performClick();
    assertFalse(dialog.isShowing());
  }

  @Test
  public void homePageFromTheStartListsFiveModes() throws Exception {
    // Reaches the TankPi page the way a user does, from the main list, and expects five mode
    // tiles; HaveLABAdjust is asked on opening, and the set button must then become visible.
    MainActivity list = StandIn.fromStart(R.id.advancedkit_btn, 5, MainActivity.class);
    TankPiHomePageActivity page = StandIn.pick(list, "TankPi", TankPiHomePageActivity.class);
    ViewGroup tiles = page.findViewById(R.id.id_hsll);
    assertEquals(5, tiles.getChildCount());
    sent(robot, mark, "9030 HaveLABAdjust []");
    View set = page.findViewById(R.id.set_button);
    StandIn.until(() -> set.getVisibility() == View.VISIBLE);
    page.finish();
  }

  @Test
  public void controlDrivesAtTwoSpeedsAndTurnsTheCamera() throws Exception {
    // Tile 0 opens manual control, which loads function 1.
    ActivityController<TankPi_Control_Activity> screen = screen(0, TankPi_Control_Activity.class);
    TankPi_Control_Activity control = screen.get();
    Screens.streams(control, R.id.video, STREAM);
    sent(robot, mark, "9030 LoadFunc [1]");
    // The expected motor values pin the mapping: direction 0 at level 5 drives both motors at 100,
    // direction 1 at level 3 gives 70 and -70, and direction -1 stops both.
    control.onDirection(0, 5);
    sent(robot, mark, "9030 SetBrushMotor [1,100,2,100]");
    control.onDirection(1, 3);
    sent(robot, mark, "9030 SetBrushMotor [1,70,2,-70]");
    control.onDirection(-1, 0);
    sent(robot, mark, "9030 SetBrushMotor [1,0,2,0]");
    // Menu item 1 must send a servo command for servo 2 alone, and item 5 one for servos 1 and 2
    // together; each check comes after an until call.
    control.onMenuClicked(1, true);
    StandIn.until(() -> true);
    sent(robot, mark, "9030 SetPWMServo [2,1550,100]");
    control.onMenuClicked(5, true);
    StandIn.until(() -> true);
    sent(robot, mark, "9030 SetPWMServo [1,1500,500,2,1500,500]");
    instructions(control);
    // The control screen also has a full-screen video view, so both web views are handed to back.
    back(screen, R.id.video, R.id.fullscreen_video);
  }

  @Test
  public void colorTrackingNeedsTheSwitchBeforeAColour() throws Exception {
    ActivityController<TankPi_Color_Tracking_Activity> screen = screen(1, TankPi_Color_Tracking_Activity.class);
    TankPi_Color_Tracking_Activity activity = screen.get();
    Screens.streams(activity, R.id.video, STREAM);
    sent(robot, mark, "9030 LoadFunc [2]");
    // A colour tapped before the switch is on only shows a toast; the tracking colour is checked
    // for only after StartFunc has gone out.
    activity.findViewById(R.id.bt_red).performClick();
    assertEquals(activity.getString(R.string.please_open_color_tracking), ShadowToast.getTextOfLatestToast());
    activity.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc []");
    activity.findViewById(R.id.bt_red).performClick();
    sent(robot, mark, "9030 SetTargetTrackingColor [\"red\"]");
    assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_color_red).getVisibility());
    activity.findViewById(R.id.bt_blue).performClick();
    sent(robot, mark, "9030 SetTargetTrackingColor [\"blue\"]");
    activity.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StopFunc []");
    back(screen, R.id.video);
  }

  @Test
  public void faceTrackingStartsAndStops() throws Exception {
    ActivityController<TankPi_Face_Tracking_Activity> screen = screen(2, TankPi_Face_Tracking_Activity.class);
    TankPi_Face_Tracking_Activity activity = screen.get();
    Screens.streams(activity, R.id.video, STREAM);
    sent(robot, mark, "9030 LoadFunc [3]");
    activity.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc []");
    activity.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StopFunc []");
    back(screen, R.id.video);
  }

  @Test
  public void obstacleAvoidanceSendsDistanceSpeedAndLight() throws Exception {
    // Parameters fields are static, so the test sets distance and speed before opening the screen;
    // the screen shows 60 and later writes 80 back, which the last assertion reads.
    Parameters.TankPi_size = 60;
    Parameters.TankPi_speed = 60;
    ActivityController<TankPi_Obstacle_Avoidance_Activity> screen =
        screen(3, TankPi_Obstacle_Avoidance_Activity.class);
    TankPi_Obstacle_Avoidance_Activity activity = screen.get();
    Screens.streams(activity, R.id.video, STREAM);
    sent(robot, mark, "9030 LoadFunc [4]");
    // Opening the screen also sends an initial light colour for the sonar.
    sent(robot, mark, "9030 SetSonarRGB [0,160,32,240]");
    TextView distance = activity.findViewById(R.id.tv_size);
    assertEquals("60", distance.getText().toString());
    activity.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc []");
    sent(robot, mark, "9030 SetSonarDistanceThreshold [60]");
    // Releasing the vertical bar at 30 sends and shows a threshold of 80, so the sent value is not
    // the raw progress.
    activity.onStop((VerticalSeekBar) activity.findViewById(R.id.verticalSeekBar), 30);
    sent(robot, mark, "9030 SetSonarDistanceThreshold [80]");
    assertEquals("80", distance.getText().toString());
    SeekBar speed = activity.findViewById(R.id.seekbar);
    // setProgress alone sends nothing checked here; the stop-tracking callback is called by hand,
    // and progress 50 yields a speed of 90.
    speed.setProgress(50);
    shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
    sent(robot, mark, "9030 SetAvoidanceSpeed [90]");
    // The colour's three bytes go out as red, green and blue after a leading 0: 0x33, 0x66 and
    // 0x99 become 51, 102 and 153.
    activity.onColorChanged(0x336699);
    sent(robot, mark, "9030 SetSonarRGB [0,51,102,153]");
    activity.findViewById(R.id.switch_Color_button).performClick();
    // Tapping the light switch turns the colour off with all zeros.
    sent(robot, mark, "9030 SetSonarRGB [0,0,0,0]");
    back(screen, R.id.video);
    assertEquals(80, Parameters.TankPi_size);
  }

  @Test
  public void roboticArmMovesClawAndWristWithinTheirRanges() throws Exception {
    // Tile 4 opens the second arm screen, which loads function 1 like the control screen.
    ActivityController<TankPi_Control_Robotic_Arm_Activity2> screen =
        screen(4, TankPi_Control_Robotic_Arm_Activity2.class);
    TankPi_Control_Robotic_Arm_Activity2 arm = screen.get();
    Screens.streams(arm, R.id.video, STREAM);
    sent(robot, mark, "9030 LoadFunc [1]");
    // Direction 2 at level 5 drives both motors backwards at -100.
    arm.onDirection(2, 5);
    sent(robot, mark, "9030 SetBrushMotor [1,-100,2,-100]");
    // The controllers are driven through their callbacks: horizontal 2 moves servo 1 to 310 and
    // vertical 0 sets height 58; the bt_ button then sends 300 and height 60, with 1000 where the
    // callbacks send 20.
    arm.onHorizontalChange(arm.findViewById(R.id.horizontal_controller), 2);
    StandIn.until(() -> true);
    sent(robot, mark, "9030 SetBusServoPulse [20,1,1,310]");
    arm.onHorizontalChange(arm.findViewById(R.id.horizontal_controller), 1);
    arm.onVerticalChange(0);
    StandIn.until(() -> true);
    sent(robot, mark, "9030 SetArmHeight [58,20]");
    arm.onVerticalChange(1);
    arm.findViewById(R.id.bt_).performClick();
    sent(robot, mark, "9030 SetBusServoPulse [1000,1,1,300]");
    sent(robot, mark, "9030 SetArmHeight [60,1000]");
    instructions(arm);
    back(screen, R.id.video);
  }

  @Test
  public void firstRoboticArmScreenSlidesClawAndWrist() throws Exception {
    // Opened directly rather than from a tile, so home stays null.
    ActivityController<TankPi_Control_Robotic_Arm_Activity> screen =
        Screens.open(TankPi_Control_Robotic_Arm_Activity.class, "TankPi");
    TankPi_Control_Robotic_Arm_Activity arm = screen.get();
    Screens.streams(arm, R.id.video, STREAM);
    sent(robot, mark, "9030 LoadFunc [1]");
    SeekBar claw = arm.findViewById(R.id.seekbar1);
    // The claw bar starts at 1; moving it to 2 sends pulse 290 at once, and releasing it puts the
    // bar back to 1.
    assertEquals(1, claw.getProgress());
    claw.setProgress(2);
    sent(robot, mark, "9030 SetBusServoPulse [20,1,1,290]");
    shadowOf(claw).getOnSeekBarChangeListener().onStopTrackingTouch(claw);
    assertEquals(1, claw.getProgress());
    VerticalSeekBar wrist = arm.findViewById(R.id.verticalSeekBar);
    wrist.setProgress(2);
    // The wrist bar's progress callback at 2 sends height 65, and onStop at 2 puts the bar back at
    // 1.
    arm.onProgress(wrist, 2);
    sent(robot, mark, "9030 SetArmHeight [65,20]");
    arm.onStop(wrist, 2);
    assertEquals(1, wrist.getProgress());
    // Released bars end their stepping threads.
    StandIn.until(() -> Thread.getAllStackTraces().values().stream()
        .noneMatch(stack -> Arrays.toString(stack).contains("adjustAngleThread")));
    instructions(arm);
    back(screen, R.id.video);
  }

  @Test
  public void gestureRecognitionStartsAndStops() throws Exception {
    // Gesture recognition is opened directly and loads function 4, the same number the obstacle
    // screen loads from tile 3.
    ActivityController<TankPi_Gesture_Recognition_Activity> screen =
        Screens.open(TankPi_Gesture_Recognition_Activity.class, "TankPi");
    TankPi_Gesture_Recognition_Activity activity = screen.get();
    Screens.streams(activity, R.id.video, STREAM);
    sent(robot, mark, "9030 LoadFunc [4]");
    activity.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc []");
    activity.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StopFunc []");
    back(screen, R.id.video);
  }
}
