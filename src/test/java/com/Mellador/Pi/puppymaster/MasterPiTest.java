package com.Mellador.Pi.puppymaster;

import static com.Mellador.Pi.Screens.close;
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
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Mellador.Pi.Activity.MasterPi.MasterPiControl2;
import com.Mellador.Pi.Activity.MasterPi.TruckPiAvoidActivity;
import com.Mellador.Pi.Activity.MasterPi.TruckPiColorRecognitionActivity;
import com.Mellador.Pi.Activity.MasterPi.TruckPiColorSortingActivity;
import com.Mellador.Pi.Activity.MasterPi.TruckPiControlActivity;
import com.Mellador.Pi.Activity.MasterPi.TruckPiHomePageActivity;
import com.Mellador.Pi.Activity.MasterPi.TruckPiLineFollowActivity;
import com.Mellador.Pi.Activity.MasterPi.TruckPiObjectTrackingActivity;
import com.Mellador.Pi.Activity.TonyPi.Tonypi_Set_Threshold_Activity;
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

/** The MasterPi home page (TruckPi classes) and its screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MasterPiTest {
  /**
   * Stream path that the video views on these screens are expected to load, checked through
   * streams.
   */
  private static final String STREAM = "?action=stream?dummy=param.mjpg";

  /**
   * Text of the latest toast; String.valueOf turns a missing toast into the text "null", so an
   * assertEquals fails on a readable value rather than on a null.
   */
  private static String toast() {
    return String.valueOf(ShadowToast.getTextOfLatestToast());
  }

  private static <T extends Activity> ActivityController<T> fromHome(String id, int index, Class<T> type) {
    TruckPiHomePageActivity home = open(TruckPiHomePageActivity.class, id).get();
    return Screens.tile(home, index, type);
  }

  /**
   * Shared check for screens with a threshold button: tapping it must start
   * Tonypi_Set_Threshold_Activity, the same screen the home page's set button opens.
   */
  private static void startsThreshold(Activity screen) {
    screen.findViewById(R.id.goto_threshold_btn).performClick();
    assertEquals(Tonypi_Set_Threshold_Activity.class.getName(),
        shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
  }

  /**
   * Follows the user's route from the start screen (primary kit, picture 4) to a six-tile home
   * page, then checks the control screen's opening commands, its light switch, the drift button,
   * stick filtering and servo steps.
   */
  @Test
  public void controlFromTheStartDrivesLightsAndServos() throws Exception {
    RobotStandIn robot = StandIn.robot("MasterPi");
    int mark = robot.log().size();
    MainActivity list = StandIn.fromStart(R.id.primarykit_btn, 4, MainActivity.class);
    TruckPiHomePageActivity home = StandIn.pick(list, "MasterPi", TruckPiHomePageActivity.class);
    assertEquals(6, ((ViewGroup) home.findViewById(R.id.id_hsll)).getChildCount());
    sent(robot, mark, "9030 HaveLABAdjust []");
    StandIn.until(() -> home.findViewById(R.id.set_button).getVisibility() == View.VISIBLE);
    home.onClick(home.findViewById(R.id.set_button));
    assertEquals(Tonypi_Set_Threshold_Activity.class.getName(),
        shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    ActivityController<TruckPiControlActivity> c = Screens.tile(home, 0, TruckPiControlActivity.class);
    TruckPiControlActivity screen = c.get();
    streams(screen, R.id.video, STREAM);
    streams(screen, R.id.fullscreen_video, STREAM);
    // Opening the control screen loads function 1, sets the servos' starting positions and turns
    // the sonar light on, which is why the light switch starts checked.
    sent(robot, mark, "9030 LoadFunc [1]");
    sent(robot, mark, "9030 SetPWMServo [1000,5,1,4,3,74,4,-80,5,66,6,0]");
    sent(robot, mark, "9030 SetSonarRGB [0,255,0,0]");
    SwitchButton light = screen.findViewById(R.id.switch_button);
    assertTrue(light.isChecked());
    light.performClick();
    sent(robot, mark, "9030 SetSonarRGB [0,0,0,0]");
    // A fresh mark, so the "on" command sent at opening cannot satisfy the check that switching
    // back on sends it again.
    int on = robot.log().size();
    light.performClick();
    sent(robot, on, "9030 SetSonarRGB [0,255,0,0]");

    // Pressing left drift sends a motor command; releasing it must send the all-zero
    // SetBrushMotor, so the car only drifts while the button is held.
    touch(screen.findViewById(R.id.left_drift), MotionEvent.ACTION_DOWN);
    sent(robot, mark, "9030 SetBrushMotor [1,0,2,100,3,100,4,-100]");
    touch(screen.findViewById(R.id.left_drift), MotionEvent.ACTION_UP);
    sent(robot, mark, "9030 SetBrushMotor [1,0,2,0,3,0,4,0]");

    // Directions closer than 16 degrees to the last one sent are dropped; a stop goes out once.
    screen.onDirection(90);
    screen.onDirection(100);
    screen.onDirection(106);
    screen.onDirection(-1);
    screen.onDirection(-2);
    // Traced: 90 goes out first; 100 lies 10 from it and is dropped; 106 lies 16 from 90 and goes
    // out; -1 and then -2 are both stops, and the first of them must appear.
    sent(robot, mark, "9030 SetMovementAngle [106]");
    sent(robot, mark, "9030 SetMovementAngle [-1]");
    assertTrue(got(robot, mark, "9030 SetMovementAngle [90]"));
    assertFalse(got(robot, mark, "9030 SetMovementAngle [100]"));

    // Servo 1 steps by 2 up to its limit of 6.
    for (int i = 0; i < 2; i++) {
      // Two taps in a row: the first reaches 6, and the second would step past the limit, so no
      // "[50,1,1,8]" may appear in the log.
      touch(screen.findViewById(R.id.left_button1), MotionEvent.ACTION_DOWN);
      touch(screen.findViewById(R.id.left_button1), MotionEvent.ACTION_UP);
    }
    sent(robot, mark, "9030 SetPWMServo [50,1,1,6]");
    assertTrue(((TextView) screen.findViewById(R.id.servo1Text)).getText().toString().endsWith("6"));
    // Left button 2 moves servo 3; the command and the label must both read 72.
    touch(screen.findViewById(R.id.left_button2), MotionEvent.ACTION_DOWN);
    touch(screen.findViewById(R.id.left_button2), MotionEvent.ACTION_UP);
    sent(robot, mark, "9030 SetPWMServo [50,1,3,72]");
    assertEquals("ID3:72", ((TextView) screen.findViewById(R.id.servo2Text)).getText().toString());
    assertFalse(got(robot, mark, "[50,1,1,8]"));
    // Mark taken just before closing, so only the UnloadFunc sent on close counts.
    int left = robot.log().size();
    close(c);
    sent(robot, left, "9030 UnloadFunc []");
  }

  /**
   * Two unusable HaveLABAdjust replies, a false result and a string in place of a list, must each
   * leave the home page's set button gone.
   */
  @Test
  public void homeKeepsSettingsHiddenWithoutLab() throws Exception {
    RobotStandIn robot = StandIn.robot("MasterPi");
    try {
      for (String reply : new String[] {"[false, [], \"HaveLABAdjust\"]", "\"no list\""}) {
        robot.rule("rpc HaveLABAdjust", reply);
        int mark = robot.log().size();
        ActivityController<TruckPiHomePageActivity> c = open(TruckPiHomePageActivity.class, "MasterPi");
        sent(robot, mark, "9030 HaveLABAdjust");
        // Nothing on screen marks that the reply has been handled, so the test pumps StandIn.until
        // and sleeps 10 × 50 ms, about half a second, so that a late reply would have had time to
        // show the button.
        for (int i = 0; i < 10; i++) {
          StandIn.until(() -> true);
          Thread.sleep(50);
        }
        assertEquals(View.GONE, c.get().findViewById(R.id.set_button).getVisibility());
        // Each page is torn down before the next reply is tried, so the two runs never share a
        // page.
        c.pause().stop().destroy();
      }
    } finally {
      robot.rule("rpc HaveLABAdjust", "[true, [], \"HaveLABAdjust\"]");
    }
  }

  /**
   * The "MasterPi_1.0" home page opens MasterPiControl2 on tile 0, whose opening servo command
   * differs from the one the control screen sends; its slides, light, stick, servo button, reset
   * and full screen are checked in turn.
   */
  @Test
  public void control2ServesVersionOneDevices() throws Exception {
    RobotStandIn robot = StandIn.robot("MasterPi");
    int mark = robot.log().size();
    ActivityController<MasterPiControl2> c = fromHome("MasterPi_1.0", 0, MasterPiControl2.class);
    MasterPiControl2 screen = c.get();
    streams(screen, R.id.video, STREAM);
    sent(robot, mark, "9030 LoadFunc [1]");
    sent(robot, mark, "9030 SetPWMServo [1000,1,4,3,74,4,-80,5,66,6,0]");
    // A press and release on the right slide must end with the all-zero motor command.
    touch(screen.findViewById(R.id.right_slide), MotionEvent.ACTION_DOWN);
    touch(screen.findViewById(R.id.right_slide), MotionEvent.ACTION_UP);
    sent(robot, mark, "9030 SetBrushMotor [1,0,2,0,3,0,4,0]");
    // A slide that the system cancels stops the motors, as a release does.
    touch(screen.findViewById(R.id.left_slide), MotionEvent.ACTION_DOWN);
    sent(robot, mark, "9030 SetBrushMotor [1,100,2,100,3,100,4,100]");
    // Mark taken after the slide has started, so the zero command must come from the cancel
    // itself.
    int slid = robot.log().size();
    touch(screen.findViewById(R.id.left_slide), MotionEvent.ACTION_CANCEL);
    sent(robot, slid, "9030 SetBrushMotor [1,0,2,0,3,0,4,0]");
    // Switched off and on, the light comes back red.
    SwitchButton light = screen.findViewById(R.id.switch_button);
    light.performClick();
    // Mark taken between off and on, so the red colour is checked on the way back on.
    int on = robot.log().size();
    light.performClick();
    sent(robot, on, "9030 SetSonarRGB [0,255,0,0]");
    screen.onDirection(0);
    sent(robot, mark, "9030 SetMovementAngle [0]");
    touch(screen.findViewById(R.id.right_button5), MotionEvent.ACTION_DOWN);
    touch(screen.findViewById(R.id.right_button5), MotionEvent.ACTION_UP);
    sent(robot, mark, "9030 SetPWMServo [50,6,2]");
    screen.findViewById(R.id.reset_btn).performClick();
    // Reset is only clicked here; the full screen button must show the full screen layout.
    screen.findViewById(R.id.fullscreen).performClick();
    assertEquals(View.VISIBLE, screen.findViewById(R.id.fullscreen_layout).getVisibility());
    int left = robot.log().size();
    close(c);
    sent(robot, left, "9030 UnloadFunc []");
  }

  /**
   * Starts avoidance, changes its speed, distance and colour, stops it, then reopens the screen to
   * check that distance and speed were kept.
   */
  @Test
  public void avoidSendsItsThresholdsAndKeepsThem() throws Exception {
    RobotStandIn robot = StandIn.robot("MasterPi");
    int mark = robot.log().size();
    ActivityController<TruckPiAvoidActivity> c = fromHome("MasterPi", 5, TruckPiAvoidActivity.class);
    TruckPiAvoidActivity screen = c.get();
    streams(screen, R.id.video, STREAM);
    sent(robot, mark, "9030 LoadFunc [6]");
    // Switching on starts the function and sends the distance 30 and speed 40 along with it.
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc []");
    sent(robot, mark, "9030 SetSonarDistanceThreshold [30]");
    sent(robot, mark, "9030 SetAvoidanceSpeed [40]");
    assertEquals(screen.getString(R.string.start_avoid), toast());
    SeekBar speed = screen.findViewById(R.id.seekbar);
    speed.setProgress(20);
    // onStopTrackingTouch is called by hand after setProgress, as a finger lifting off would call
    // it; progress 20 must then show up as speed 60.
    shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
    sent(robot, mark, "9030 SetAvoidanceSpeed [60]");
    // onStop is the distance control's release callback; the value 35 is expected to go out as
    // threshold 45.
    screen.onStop(null, 35);
    sent(robot, mark, "9030 SetSonarDistanceThreshold [45]");
    // An ARGB colour int: its red, green and blue bytes 0x00, 0xff and 0x80 must appear as
    // 0,255,128 after the leading 0.
    screen.onColorChanged(0xff00ff80);
    sent(robot, mark, "9030 SetSonarRGB [0,0,255,128]");
    // After two clicks on the colour switch, the light-off command must be in the log.
    screen.findViewById(R.id.switch_Color_button).performClick();
    screen.findViewById(R.id.switch_Color_button).performClick();
    sent(robot, mark, "9030 SetSonarRGB [0,0,0,0]");
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StopFunc []");
    assertEquals(screen.getString(R.string.stop_avoid), toast());
    close(c);
    sent(robot, mark, "9030 UnloadFunc []");

    // The reopened screen must read back distance 45, speed 60 and progress 20 with no input.
    ActivityController<TruckPiAvoidActivity> again = open(TruckPiAvoidActivity.class, "MasterPi");
    assertEquals("45", ((TextView) again.get().findViewById(R.id.distance_tv)).getText().toString());
    assertEquals("60", ((TextView) again.get().findViewById(R.id.speed_value_tv)).getText().toString());
    assertEquals(20, ((SeekBar) again.get().findViewById(R.id.seekbar)).getProgress());
    close(again);
  }

  /**
   * Pausing while recognition runs must unload the function; resuming must load it and start it
   * again.
   */
  @Test
  public void colorRecognitionReloadsAfterAPause() throws Exception {
    RobotStandIn robot = StandIn.robot("MasterPi");
    int mark = robot.log().size();
    ActivityController<TruckPiColorRecognitionActivity> c =
        fromHome("MasterPi", 1, TruckPiColorRecognitionActivity.class);
    TruckPiColorRecognitionActivity screen = c.get();
    streams(screen, R.id.video, STREAM);
    sent(robot, mark, "9030 LoadFunc [2]");
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc []");
    assertEquals(screen.getString(R.string.start_recognition), toast());
    // Mark taken before the pause, so the reload and the restart must both come after it.
    int paused = robot.log().size();
    c.pause();
    sent(robot, paused, "9030 UnloadFunc []");
    c.resume();
    sent(robot, paused, "9030 LoadFunc [2]");
    sent(robot, paused, "9030 StartFunc []");
    // The heartbeat is checked from the first mark and may have come at any time since opening.
    sent(robot, mark, "9030 Heartbeat []");
    startsThreshold(screen);
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StopFunc []");
    close(c);
  }

  /**
   * Starting sorting sends the three colour names; the back button unloads the function before the
   * controller closes.
   */
  @Test
  public void colorSortingSortsThreeColours() throws Exception {
    RobotStandIn robot = StandIn.robot("MasterPi");
    int mark = robot.log().size();
    ActivityController<TruckPiColorSortingActivity> c =
        fromHome("MasterPi", 2, TruckPiColorSortingActivity.class);
    TruckPiColorSortingActivity screen = c.get();
    streams(screen, R.id.video, STREAM);
    sent(robot, mark, "9030 LoadFunc [3]");
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc []");
    sent(robot, mark, "9030 ColorSorting [\"red\",\"green\",\"blue\"]");
    assertEquals(screen.getString(R.string.start_sorting), toast());
    startsThreshold(screen);
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StopFunc []");
    // left_button must send UnloadFunc while the screen is still open, before close runs.
    screen.findViewById(R.id.left_button).performClick();
    sent(robot, mark, "9030 UnloadFunc []");
    close(c);
  }

  /**
   * A colour tapped before the switch is refused with the toast text checked here. Once the switch
   * is on, each colour goes out as a VisualPatrol, and only black shows its colour panel.
   */
  @Test
  public void lineFollowNeedsTheSwitchBeforeAColour() throws Exception {
    RobotStandIn robot = StandIn.robot("MasterPi");
    int mark = robot.log().size();
    ActivityController<TruckPiLineFollowActivity> c =
        fromHome("MasterPi", 4, TruckPiLineFollowActivity.class);
    TruckPiLineFollowActivity screen = c.get();
    streams(screen, R.id.video, STREAM);
    sent(robot, mark, "9030 LoadFunc [5]");
    screen.findViewById(R.id.bt_black).performClick();
    assertEquals("请先开启玩法", toast());
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc []");
    screen.findViewById(R.id.bt_black).performClick();
    sent(robot, mark, "9030 VisualPatrol [\"black\"]");
    assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_color_black).getVisibility());
    screen.findViewById(R.id.bt_red).performClick();
    sent(robot, mark, "9030 VisualPatrol [\"red\"]");
    assertEquals(View.GONE, screen.findViewById(R.id.ll_color_black).getVisibility());
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StopFunc []");
    close(c);
    sent(robot, mark, "9030 UnloadFunc []");
  }

  /**
   * The wheel switch stays disabled until tracking starts and then turns wheel following on.
   * Stopping tracking sends it back off and disables it again, and colour taps are refused while
   * tracking is off.
   */
  @Test
  public void objectTrackingGatesColoursAndWheels() throws Exception {
    RobotStandIn robot = StandIn.robot("MasterPi");
    int mark = robot.log().size();
    ActivityController<TruckPiObjectTrackingActivity> c =
        fromHome("MasterPi", 3, TruckPiObjectTrackingActivity.class);
    TruckPiObjectTrackingActivity screen = c.get();
    streams(screen, R.id.video, STREAM);
    sent(robot, mark, "9030 LoadFunc [4]");
    SwitchButton wheels = screen.findViewById(R.id.car_switch_button);
    assertFalse(wheels.isEnabled());
    screen.findViewById(R.id.bt_red).performClick();
    assertEquals(screen.getString(R.string.please_open_color_tracking), toast());
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc []");
    assertTrue(wheels.isEnabled());
    wheels.performClick();
    sent(robot, mark, "9030 ColorTrackingWheel [1]");
    screen.findViewById(R.id.bt_green).performClick();
    sent(robot, mark, "9030 ColorTracking [\"green\"]");
    assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_color_green).getVisibility());
    screen.findViewById(R.id.bt_blue).performClick();
    sent(robot, mark, "9030 ColorTracking [\"blue\"]");
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StopFunc []");
    sent(robot, mark, "9030 ColorTrackingWheel [0]");
    assertFalse(wheels.isEnabled());
    // After the stop, a colour tap is refused again with the same toast.
    screen.findViewById(R.id.bt_blue).performClick();
    assertEquals(screen.getString(R.string.please_open_color_tracking), toast());
    close(c);
    sent(robot, mark, "9030 UnloadFunc []");
  }
}
