/*
 * Drives the TurboPi home page and its six mode screens under Robolectric, and checks the commands
 * the robot object logs for port 9030. As in the TankPi tests, mark holds the log size at setUp,
 * and checks read the log from mark or from an index taken just before an action. Screens are left
 * through Cameras.leave directly. The tests then check the UnloadFunc and stop angle that leaving
 * causes. home() opens the page and keeps its controller for tearDown. One test rewrites the
 * HaveLABAdjust reply rule, and tearDown puts back a true reply after every test.
 */
package com.Mellador.Pi.turbogogo;

import static com.Mellador.Pi.Screens.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Mellador.Pi.Activity.TonyPi.Tonypi_Set_Threshold_Activity;
import com.Mellador.Pi.Activity.TurboPi.TurboPiAvoidActivity;
import com.Mellador.Pi.Activity.TurboPi.TurboPiColorRecognitionActivity;
import com.Mellador.Pi.Activity.TurboPi.TurboPiControlActivity;
import com.Mellador.Pi.Activity.TurboPi.TurboPiHomePageActivity;
import com.Mellador.Pi.Activity.TurboPi.TurboPiLineFollowActivity;
import com.Mellador.Pi.Activity.TurboPi.TurboPiObjectTrackingActivity;
import com.Mellador.Pi.Activity.TurboPi.TurboPiQrCodeActivity;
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
import org.robolectric.util.ReflectionHelpers;

/** TurboPi first page (RPC on 9030) and its screens. */
@RunWith(RobolectricTestRunner.class)
public class TurboPiTest {
  /**
   * Query suffix the screens' video views are expected to load; it differs from the TankPi suffix.
   */
  private static final String STREAM = "?action=stream?dummy=param.mjpg";
  private RobotStandIn robot;
  private int mark;
  private ActivityController<TurboPiHomePageActivity> home;

  @Before
  public void setUp() throws Exception {
    robot = StandIn.robot("TurboPi");
    mark = robot.log().size();
  }

  @After
  public void tearDown() {
    // Runs after every test, so the refusal or unreadable reply set by the LAB adjust test is
    // replaced by a true reply whatever that test did.
    robot.rule("rpc HaveLABAdjust", "[true, [], \"HaveLABAdjust\"]");
    if (home != null) {
      home.pause().stop().destroy();
    }
  }

  /**
   * Stores the controller in home for tearDown; a test that calls this more than once must destroy
   * and clear the previous one itself.
   */
  private TurboPiHomePageActivity home() {
    home = Screens.open(TurboPiHomePageActivity.class, "TurboPi");
    return home.get();
  }

  @Test
  public void homePageFromTheStartShowsSettingsWhenLabAdjustIsSupported() throws Exception {
    // Reached from the main list, the TurboPi page has six tiles, one more than the TankPi page.
    MainActivity list = StandIn.fromStart(R.id.primarykit_btn, 1, MainActivity.class);
    TurboPiHomePageActivity page = StandIn.pick(list, "TurboPi", TurboPiHomePageActivity.class);
    ViewGroup tiles = page.findViewById(R.id.id_hsll);
    assertEquals(6, tiles.getChildCount());
    sent(robot, mark, "9030 HaveLABAdjust []");
    View set = page.findViewById(R.id.set_button);
    StandIn.until(() -> set.getVisibility() == View.VISIBLE);
    // With LAB adjust supported, the set button opens the threshold screen and passes the page's
    // host under deviceip.
    set.performClick();
    Intent threshold = shadowOf(page).getNextStartedActivity();
    assertEquals(Tonypi_Set_Threshold_Activity.class.getName(), threshold.getComponent().getClassName());
    assertEquals(StandIn.HOST, threshold.getStringExtra("deviceip"));
    page.finish();
  }

  @Test
  public void labAdjustRefusedOrUnreadableKeepsSettingsHidden() throws Exception {
    // Two replies are tried, a refusal array and a bare string that is not an array; both must
    // leave the set button hidden.
    for (String reply : new String[] {"[false]", "\"busy\""}) {
      robot.rule("rpc HaveLABAdjust", reply);
      // Each round takes its own start index, so the HaveLABAdjust check only matches the request
      // from this round's page.
      int before = robot.log().size();
      TurboPiHomePageActivity page = home();
      sent(robot, before, "HaveLABAdjust");
      StandIn.until(() -> true);
      // The pause gives the reply time to arrive and be handled, so GONE afterwards is not just a
      // reply still pending.
      Thread.sleep(300);
      StandIn.until(() -> true);
      assertEquals(View.GONE, page.findViewById(R.id.set_button).getVisibility());
      // Destroyed and cleared here so the next round's home() starts fresh and tearDown does not
      // destroy it twice.
      home.pause().stop().destroy();
      home = null;
    }
  }

  @Test
  public void controlDrivesSlidesAndLights() throws Exception {
    ActivityController<TurboPiControlActivity> screen = Screens.tile(home(), 0, TurboPiControlActivity.class);
    TurboPiControlActivity control = screen.get();
    Screens.streams(control, R.id.video, STREAM);
    // Both the normal and the full-screen video views must load the stream.
    Screens.streams(control, R.id.fullscreen_video, STREAM);
    sent(robot, mark, "9030 LoadFunc [1]");
    // Opening the control screen loads function 1, sends a servo command and turns the light red.
    sent(robot, mark, "9030 SetPWMServo [1000,2,1,0,2,0]");
    sent(robot, mark, "9030 SetSonarRGB [0,255,0,0]");
    // Angles 90, 95 and 180 are sent in turn; 90, 180 and the stop value -1 must reach the robot,
    // while 95 right after 90 must not.
    control.onDirection(90);
    sent(robot, mark, "SetMovementAngle [90]");
    control.onDirection(95);
    control.onDirection(180);
    sent(robot, mark, "SetMovementAngle [180]");
    control.onDirection(-1);
    sent(robot, mark, "SetMovementAngle [-1]");
    assertFalse(Screens.got(robot, mark, "SetMovementAngle [95]"));
    // Holding the left slide sends -100 to motors 1 and 3 and 100 to motors 2 and 4, and releasing
    // it stops all four; the right slide gives the opposite signs.
    Screens.touch(control.findViewById(R.id.left_slide), MotionEvent.ACTION_DOWN);
    sent(robot, mark, "SetBrushMotor [1,-100,2,100,3,-100,4,100]");
    Screens.touch(control.findViewById(R.id.left_slide), MotionEvent.ACTION_UP);
    sent(robot, mark, "SetBrushMotor [1,0,2,0,3,0,4,0]");
    Screens.touch(control.findViewById(R.id.right_slide), MotionEvent.ACTION_DOWN);
    sent(robot, mark, "SetBrushMotor [1,100,2,-100,3,100,4,-100]");
    // A press the system cancels stops the motors as a release does.
    int moving = robot.log().size();
    Screens.touch(control.findViewById(R.id.right_slide), MotionEvent.ACTION_CANCEL);
    sent(robot, moving, "SetBrushMotor [1,0,2,0,3,0,4,0]");
    // Switching the light off sends all zeros.
    control.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "SetSonarRGB [0,0,0,0]");
    // Switched on again between two colour send ticks, the light comes back red.
    int on = robot.log().size();
    // sendFlag is forced false by reflection to reach that state without waiting for a send tick.
    ReflectionHelpers.setField(control, "sendFlag", false);
    control.findViewById(R.id.switch_button).performClick();
    sent(robot, on, "SetSonarRGB [0,255,0,0]");
    // Full-screen mode swaps which layout is visible, and the full-screen back button restores the
    // normal layout.
    control.findViewById(R.id.fullscreen).performClick();
    assertEquals(View.VISIBLE, control.findViewById(R.id.fullscreen_layout).getVisibility());
    assertEquals(View.GONE, control.findViewById(R.id.video_layout).getVisibility());
    control.findViewById(R.id.fullscreen_back_button).performClick();
    assertEquals(View.VISIBLE, control.findViewById(R.id.video_layout).getVisibility());
    int before = robot.log().size();
    // The index is taken first, so the stop angle and UnloadFunc checked next must come from
    // leaving the screen.
    Cameras.leave(screen, R.id.video, R.id.fullscreen_video);
    sent(robot, before, "SetMovementAngle [-1]");
    sent(robot, before, "UnloadFunc []");
  }

  @Test
  public void controlOfAVersionOneCarMirrorsTheSlides() throws Exception {
    // Opened with the name TurboPi_1.0, the right slide sends -100 to all four motors instead of
    // the alternating signs a TurboPi gets.
    ActivityController<TurboPiControlActivity> screen = Screens.open(TurboPiControlActivity.class, "TurboPi_1.0");
    Screens.touch(screen.get().findViewById(R.id.right_slide), MotionEvent.ACTION_DOWN);
    sent(robot, mark, "SetBrushMotor [1,-100,2,-100,3,-100,4,-100]");
    Cameras.leave(screen, R.id.video);
  }

  @Test
  public void colorRecognitionStartsStopsAndReloadsAfterAPause() throws Exception {
    ActivityController<TurboPiColorRecognitionActivity> screen =
        Screens.tile(home(), 1, TurboPiColorRecognitionActivity.class);
    TurboPiColorRecognitionActivity activity = screen.get();
    Screens.streams(activity, R.id.video, STREAM);
    sent(robot, mark, "9030 LoadFunc [2]");
    activity.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc []");
    assertEquals(activity.getString(R.string.start_recognition), ShadowToast.getTextOfLatestToast());
    // Pausing unloads the function; resuming with the switch still on loads function 2 and starts
    // it again, and before makes sure those two are new.
    screen.pause();
    sent(robot, mark, "9030 UnloadFunc []");
    int before = robot.log().size();
    screen.resume();
    sent(robot, before, "9030 LoadFunc [2]");
    sent(robot, before, "9030 StartFunc []");
    activity.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StopFunc []");
    // The threshold button opens the same threshold screen as the home page's set button.
    activity.findViewById(R.id.goto_threshold_btn).performClick();
    assertEquals(Tonypi_Set_Threshold_Activity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    Cameras.leave(screen, R.id.video);
  }

  @Test
  public void objectTrackingNeedsTheSwitchBeforeAColour() throws Exception {
    ActivityController<TurboPiObjectTrackingActivity> screen =
        Screens.tile(home(), 2, TurboPiObjectTrackingActivity.class);
    TurboPiObjectTrackingActivity activity = screen.get();
    Screens.streams(activity, R.id.video, STREAM);
    sent(robot, mark, "9030 LoadFunc [3]");
    // The car switch stays disabled until StartFunc; tapping it then sends ColorTrackingWheel 1,
    // and switching off sends StopFunc and ColorTrackingWheel 0 and disables it again.
    View car = activity.findViewById(R.id.car_switch_button);
    assertFalse(car.isEnabled());
    activity.findViewById(R.id.bt_red).performClick();
    assertEquals(activity.getString(R.string.please_open_color_tracking), ShadowToast.getTextOfLatestToast());
    activity.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc []");
    assertTrue(car.isEnabled());
    activity.findViewById(R.id.bt_red).performClick();
    sent(robot, mark, "9030 ColorTracking [\"red\"]");
    assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_color_red).getVisibility());
    // Picking blue hides the red marker, so only the current colour's marker shows.
    activity.findViewById(R.id.bt_blue).performClick();
    sent(robot, mark, "9030 ColorTracking [\"blue\"]");
    assertEquals(View.GONE, activity.findViewById(R.id.ll_color_red).getVisibility());
    car.performClick();
    sent(robot, mark, "9030 ColorTrackingWheel [1]");
    activity.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StopFunc []");
    sent(robot, mark, "9030 ColorTrackingWheel [0]");
    assertFalse(car.isEnabled());
    int before = robot.log().size();
    Cameras.leave(screen, R.id.video);
    sent(robot, before, "9030 UnloadFunc []");
  }

  @Test
  public void lineFollowPicksALineColourOnlyWhileRunning() throws Exception {
    ActivityController<TurboPiLineFollowActivity> screen =
        Screens.tile(home(), 3, TurboPiLineFollowActivity.class);
    TurboPiLineFollowActivity activity = screen.get();
    Screens.streams(activity, R.id.video, STREAM);
    sent(robot, mark, "9030 LoadFunc [4]");
    // Tapping black before the switch is on must send no VisualPatrol at all.
    activity.findViewById(R.id.bt_black).performClick();
    assertFalse(Screens.got(robot, mark, "VisualPatrol"));
    activity.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc []");
    activity.findViewById(R.id.bt_black).performClick();
    sent(robot, mark, "9030 VisualPatrol [\"black\"]");
    assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_color_black).getVisibility());
    activity.findViewById(R.id.bt_red).performClick();
    sent(robot, mark, "9030 VisualPatrol [\"red\"]");
    assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_color_red).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.ll_color_black).getVisibility());
    int before = robot.log().size();
    Cameras.leave(screen, R.id.video);
    sent(robot, before, "9030 UnloadFunc []");
  }

  @Test
  public void qrCodeShowsTheChosenCodeWhileRunning() throws Exception {
    ActivityController<TurboPiQrCodeActivity> screen =
        Screens.tile(home(), 4, TurboPiQrCodeActivity.class);
    TurboPiQrCodeActivity activity = screen.get();
    Screens.streams(activity, R.id.video, STREAM);
    sent(robot, mark, "9030 LoadFunc [5]");
    // Without the switch on, a code button only shows the enable tip.
    activity.findViewById(R.id.qr_1).performClick();
    assertEquals(activity.getString(R.string.enable_qr_tip), ShadowToast.getTextOfLatestToast());
    activity.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc []");
    TextView label = activity.findViewById(R.id.qr_code_tv);
    // While running, a code button shows its label and hides the video; stopping shows the video
    // again and sets the label back to the tracking text.
    activity.findViewById(R.id.qr_2).performClick();
    assertEquals(activity.getString(R.string.backward_2), label.getText().toString());
    assertEquals(View.GONE, activity.findViewById(R.id.video).getVisibility());
    activity.findViewById(R.id.qr_4).performClick();
    assertEquals(activity.getString(R.string.right_2), label.getText().toString());
    activity.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StopFunc []");
    assertEquals(View.VISIBLE, activity.findViewById(R.id.video).getVisibility());
    assertEquals(activity.getString(R.string.tracking_qr), label.getText().toString());
    int before = robot.log().size();
    Cameras.leave(screen, R.id.video);
    sent(robot, before, "9030 UnloadFunc []");
  }

  @Test
  public void avoidSendsThresholdsAndLightColour() throws Exception {
    ActivityController<TurboPiAvoidActivity> screen =
        Screens.tile(home(), 5, TurboPiAvoidActivity.class);
    TurboPiAvoidActivity activity = screen.get();
    Screens.streams(activity, R.id.video, STREAM);
    sent(robot, mark, "9030 LoadFunc [6]");
    // Starting avoidance also sends the current distance 30 and speed 50.
    activity.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc []");
    sent(robot, mark, "9030 SetSonarDistanceThreshold [30]");
    sent(robot, mark, "9030 SetAvoidanceSpeed [50]");
    // Release at 5 gives a threshold of 15; speed progress 60 shows 100 before release and sends
    // it only on the stop-tracking callback.
    activity.onStop((VerticalSeekBar) activity.findViewById(R.id.verticalSeekBar), 5);
    sent(robot, mark, "9030 SetSonarDistanceThreshold [15]");
    assertEquals("15", ((TextView) activity.findViewById(R.id.distance_tv)).getText().toString());
    SeekBar speed = activity.findViewById(R.id.seekbar);
    speed.setProgress(60);
    assertEquals("100", ((TextView) activity.findViewById(R.id.speed_value_tv)).getText().toString());
    shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
    sent(robot, mark, "9030 SetAvoidanceSpeed [100]");
    activity.onColorChanged(0x0000ff);
    sent(robot, mark, "9030 SetSonarRGB [0,0,0,255]");
    // Two taps on the colour switch end with the light off, all zeros.
    activity.findViewById(R.id.switch_Color_button).performClick();
    activity.findViewById(R.id.switch_Color_button).performClick();
    sent(robot, mark, "9030 SetSonarRGB [0,0,0,0]");
    activity.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StopFunc []");
    int before = robot.log().size();
    Cameras.leave(screen, R.id.video);
    sent(robot, before, "9030 UnloadFunc []");
    // A fresh avoid screen opened afterwards still shows 15 and 100, so the chosen values outlive
    // the screen.
    ActivityController<TurboPiAvoidActivity> again = Screens.open(TurboPiAvoidActivity.class, "TurboPi");
    assertEquals("15", ((TextView) again.get().findViewById(R.id.distance_tv)).getText().toString());
    assertEquals("100", ((TextView) again.get().findViewById(R.id.speed_value_tv)).getText().toString());
    Cameras.leave(again, R.id.video);
  }
}
