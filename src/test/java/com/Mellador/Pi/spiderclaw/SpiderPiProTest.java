/*
 * Robolectric tests that drive each SpiderPi Pro screen and check the RPC messages it sends to the
 * robot named "SpiderPiPro", along with the views and dialogs it shows. Each test takes a mark
 * from the robot log size before the action it checks, so the `sent` and `got` checks that follow
 * are given that mark as their starting point. Screens are opened from the home page by tile index
 * through Screens.tile. The LoadFunc number each screen sends is its tile index plus one. Every
 * test hands the controllers it opened to Screens.leave, innermost screen first.
 */
package com.Mellador.Pi.spiderclaw;

import static com.Mellador.Pi.Screens.got;
import static com.Mellador.Pi.Screens.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Mellador.Pi.Activity.Spider.SpiderHomePageActivity;
import com.Mellador.Pi.Activity.Spider.SpiderPiPRO.SpiderPiPROHomePageActivity;
import com.Mellador.Pi.Activity.Spider.SpiderPiPRO.SpiderPiPRO_Color_Recognition_Activity;
import com.Mellador.Pi.Activity.Spider.SpiderPiPRO.SpiderPiPRO_Color_Tracking_Activity;
import com.Mellador.Pi.Activity.Spider.SpiderPiPRO.SpiderPiPRO_Control_Activity;
import com.Mellador.Pi.Activity.Spider.SpiderPiPRO.SpiderPiPRO_Face_Detection_Activity;
import com.Mellador.Pi.Activity.Spider.SpiderPiPRO.SpiderPiPRO_Line_Tracking_Activity;
import com.Mellador.Pi.Activity.Spider.SpiderPiPRO.SpiderPiPRO_Obstacle_Avoidance_Activity;
import com.Mellador.Pi.Activity.Spider.SpiderPiPRO.SpiderPiPRO_Tag_Recognition_Activity;
import com.Mellador.Pi.Activity.TonyPi.Tonypi_Set_Threshold_Activity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.Screens;
import com.Mellador.Pi.StandIn;
import com.Mellador.Pi.component.colorpicker.ColorPickerView;
import com.Mellador.Pi.utils.Parameters;
import com.Mellador.robot.RobotStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** SpiderPi Pro screens against the stand-in (RPC on 9030, camera on 8080). */
@RunWith(RobolectricTestRunner.class)
public class SpiderPiProTest {
  /**
   * Query suffix passed to Screens.streams for each video view that a test checks.
   */
  private static final String STREAM = "?action=stream";

  /**
   * Opens the Pro home page bound to the "SpiderPiPro" robot. Other tests use it to skip the start
   * screens that fromTheStartToColorRecognition walks through.
   */
  private static ActivityController<SpiderPiPROHomePageActivity> home() {
    return Screens.open(SpiderPiPROHomePageActivity.class, "SpiderPiPro");
  }

  @Test
  public void fromTheStartToColorRecognition() throws Exception {
    RobotStandIn robot = StandIn.robot("SpiderPiPro");
    // The mark is taken before any navigation, so the LoadFunc check below is searched from before
    // the home page opened.
    int mark = robot.log().size();
    SpiderHomePageActivity spider = StandIn.fromStart(R.id.advancedkit_btn, 1, SpiderHomePageActivity.class);
    ((ViewGroup) spider.findViewById(R.id.id_hsll)).getChildAt(1).findViewById(R.id.horizon_img).performClick();
    MainActivity list = StandIn.next(spider, MainActivity.class);
    SpiderPiPROHomePageActivity home = StandIn.pick(list, "SpiderPiPro", SpiderPiPROHomePageActivity.class);
    ViewGroup tiles = home.findViewById(R.id.id_hsll);
    // The seven tiles, in the index order the other tests use, are control, colour recognition,
    // colour tracking, line tracking, face detection, tag recognition and obstacle avoidance.
    assertEquals(7, tiles.getChildCount());
    assertEquals(View.VISIBLE, home.findViewById(R.id.set_button).getVisibility());
    home.findViewById(R.id.set_button).performClick();
    // getNextStartedActivity returns the intent queued by the set button, so the threshold
    // screen's class is checked without that screen being run.
    assertEquals(Tonypi_Set_Threshold_Activity.class.getName(),
        shadowOf(home).getNextStartedActivity().getComponent().getClassName());

    ActivityController<SpiderPiPRO_Color_Recognition_Activity> screen =
        Screens.tile(home, 1, SpiderPiPRO_Color_Recognition_Activity.class);
    SpiderPiPRO_Color_Recognition_Activity color = screen.get();
    Screens.streams(color, R.id.video, STREAM);
    // Tile 1 sends LoadFunc with 2, which is its index plus one.
    sent(robot, mark, "9030 LoadFunc [2]");
    // The switch toggles. The first click sends StartFunc and the second sends StopFunc.
    color.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc []");
    color.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StopFunc []");
    color.findViewById(R.id.hide_view).performClick();
    assertEquals(View.GONE, color.findViewById(R.id.titleView).getVisibility());
    // The left button leaves the screen, which unloads the function.
    color.findViewById(R.id.left_button).performClick();
    sent(robot, mark, "9030 UnloadFunc []");
    Screens.leave(screen);
    Screens.leave(home, list, spider);
  }

  @Test
  public void controlWalksMovesTheArmAndRunsActions() throws Exception {
    RobotStandIn robot = StandIn.robot("SpiderPiPro");
    ActivityController<SpiderPiPROHomePageActivity> home = home();
    // The mark is taken after the home page is open, so its own messages are left out of the
    // checks.
    int mark = robot.log().size();
    ActivityController<SpiderPiPRO_Control_Activity> screen =
        Screens.tile(home.get(), 0, SpiderPiPRO_Control_Activity.class);
    SpiderPiPRO_Control_Activity control = screen.get();
    Screens.streams(control, R.id.video, STREAM);
    Screens.streams(control, R.id.fullscreen_video, STREAM);
    // On open, the screen sends LoadFunc 1, then Stand, then one SetBusServoPulse with the
    // starting arm positions: servo 25 at 500, 24 at 250 and 23 at 100. The arm steps below move
    // from these values.
    sent(robot, mark, "9030 LoadFunc [1]");
    sent(robot, mark, "9030 Stand [100,2,400]");
    sent(robot, mark, "9030 SetBusServoPulse [1500,5,25,500,24,250,23,100,22,760,21,500]");
    SeekBar speed = control.findViewById(R.id.seekbar);
    // The speed label shows progress plus 50. Progress 150 reads as 200, and the Move messages
    // below carry 200.
    assertEquals(150, speed.getProgress());
    assertEquals("200", ((TextView) control.findViewById(R.id.tv_size1)).getText().toString());

    // onDirection(3) first releases heading 0 (last field 1) and then presses heading 90 (last
    // field 0).
    control.onDirection(3);
    sent(robot, mark, "9030 Move [2,0,0,200,1]");
    sent(robot, mark, "9030 Move [2,90,0,200,0]");
    // A negative direction releases the current heading, here 90, with last field 1.
    control.onDirection(-2);
    sent(robot, mark, "9030 Move [2,90,0,200,1]");
    // Progress 20 plus 50 gives speed 70. setProgress does not call onStopTrackingTouch, so the
    // test calls the listener by hand.
    speed.setProgress(20);
    shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
    // Screens.press gives a press and then a release. The right turn sends rotation 20 at speed
    // 70, first with last field 0, then with 1.
    Screens.press(control.findViewById(R.id.ibtn_right1));
    sent(robot, mark, "9030 Move [2,0,20,70,0]");
    sent(robot, mark, "9030 Move [2,0,20,70,1]");

    // show_arm toggles the arm panel. The second click shows it again, so the arm buttons below
    // can be used.
    control.findViewById(R.id.show_arm).performClick();
    assertEquals(View.GONE, control.findViewById(R.id.control_arm_layout).getVisibility());
    control.findViewById(R.id.show_arm).performClick();
    assertEquals(View.VISIBLE, control.findViewById(R.id.control_arm_layout).getVisibility());
    // One press of right_1 steps servo 25 from its starting 500 down to 495.
    Screens.press(control.findViewById(R.id.right_1));
    sent(robot, mark, "9030 SetBusServoPulse [50,1,25,495]");
    // One press of left_2 steps servo 24 from 250 up to 255, and slider2_value shows the new
    // value.
    Screens.press(control.findViewById(R.id.left_2));
    sent(robot, mark, "9030 SetBusServoPulse [20,1,24,255]");
    assertEquals("255", ((TextView) control.findViewById(R.id.slider2_value)).getText().toString());
    View arm = control.findViewById(R.id.horizontal_controller3);
    // The test waits for layout so the controller has a size before touch coordinates are taken
    // from it.
    StandIn.until(() -> arm.getWidth() > 0);
    long t = SystemClock.uptimeMillis();
    // A down event followed by a move at x = 0, half way down, drags controller 3 to its left end.
    // This sends servo 23 at 110, up from its starting 100.
    arm.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, arm.getHeight() / 2f, 0));
    arm.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 0, arm.getHeight() / 2f, 0));
    sent(robot, mark, "9030 SetBusServoPulse [20,1,23,110]");
    arm.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 0, arm.getHeight() / 2f, 0));
    // Reset puts slider 3 back to 100, the starting value of servo 23.
    control.findViewById(R.id.reset_btn).performClick();
    assertEquals("100", ((TextView) control.findViewById(R.id.slider3_value)).getText().toString());

    control.findViewById(R.id.bt_1).performClick();
    ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bt2).performClick();
    // bt2 in the action dialog runs an action. The expected text stops after the opening quote, so
    // the action number is left unchecked.
    sent(robot, mark, "9030 RunAction [\"");
    control.findViewById(R.id.bt_1).performClick();
    ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bt5).performClick();
    // bt5 opens the custom action list in a popup window. Item 0 of that list runs action "11".
    ListView actions = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
        .getContentView().findViewById(R.id.dance_list);
    actions.performItemClick(null, 0, 0);
    sent(robot, mark, "9030 RunAction [\"11\",\"1\"]");
    // bt_2 opens a dialog of its own.
    control.findViewById(R.id.bt_2).performClick();
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    // The middle button sends StopActionGroup.
    control.findViewById(R.id.ibtn_middle1).performClick();
    sent(robot, mark, "9030 StopActionGroup []");
    control.onBackPressed();
    sent(robot, mark, "9030 UnloadFunc []");
    Screens.leave(screen, home);
    // After leaving, speed 70 from the bar above is stored under "spider_speed" in the "spider"
    // preferences.
    assertEquals(70, control.getSharedPreferences("spider", Context.MODE_PRIVATE).getInt("spider_speed", 0));
  }

  @Test
  public void colorTrackingTakesAColourOnlyWhileSwitchedOn() throws Exception {
    RobotStandIn robot = StandIn.robot("SpiderPiPro");
    ActivityController<SpiderPiPROHomePageActivity> home = home();
    int mark = robot.log().size();
    ActivityController<SpiderPiPRO_Color_Tracking_Activity> screen =
        Screens.tile(home.get(), 2, SpiderPiPRO_Color_Tracking_Activity.class);
    SpiderPiPRO_Color_Tracking_Activity tracking = screen.get();
    Screens.streams(tracking, R.id.video, STREAM);
    // Tile 2 loads function 3.
    sent(robot, mark, "9030 LoadFunc [3]");
    // Before the switch is on, a colour press only shows the please_open_color_tracking toast.
    tracking.findViewById(R.id.bt_red).performClick();
    assertEquals(tracking.getString(R.string.please_open_color_tracking), ShadowToast.getTextOfLatestToast());
    tracking.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc []");
    // Once started, each colour button sends its own name as the tracking colour.
    tracking.findViewById(R.id.bt_red).performClick();
    sent(robot, mark, "9030 SetTargetTrackingColor [\"red\"]");
    tracking.findViewById(R.id.bt_blue).performClick();
    sent(robot, mark, "9030 SetTargetTrackingColor [\"blue\"]");
    tracking.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StopFunc []");
    tracking.onBackPressed();
    sent(robot, mark, "9030 UnloadFunc []");
    Screens.leave(screen, home);
  }

  @Test
  public void lineTrackingTakesALineColourOnlyOnceStarted() throws Exception {
    RobotStandIn robot = StandIn.robot("SpiderPiPro");
    ActivityController<SpiderPiPROHomePageActivity> home = home();
    int mark = robot.log().size();
    ActivityController<SpiderPiPRO_Line_Tracking_Activity> screen =
        Screens.tile(home.get(), 3, SpiderPiPRO_Line_Tracking_Activity.class);
    SpiderPiPRO_Line_Tracking_Activity line = screen.get();
    Screens.streams(line, R.id.video, STREAM);
    // Tile 3 loads function 4.
    sent(robot, mark, "9030 LoadFunc [4]");
    // Before start, a colour press only shows the please_open_line_tracking toast.
    line.findViewById(R.id.bt_red).performClick();
    assertEquals(line.getString(R.string.please_open_line_tracking), ShadowToast.getTextOfLatestToast());
    line.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc []");
    // bt_blue sends the patrol colour "white", and its ll_color_blue marker becomes visible.
    line.findViewById(R.id.bt_blue).performClick();
    sent(robot, mark, "9030 SetVisualPatrolColor [\"white\"]");
    assertEquals(View.VISIBLE, line.findViewById(R.id.ll_color_blue).getVisibility());
    line.findViewById(R.id.bt_red).performClick();
    sent(robot, mark, "9030 SetVisualPatrolColor [\"red\"]");
    line.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StopFunc []");
    // After StopFunc, a colour press must send no SetVisualPatrolColor. settle runs first so that
    // any send queued by the click has had its chance to appear.
    int after = robot.log().size();
    line.findViewById(R.id.bt_green).performClick();
    Screens.settle();
    assertFalse(got(robot, after, "SetVisualPatrolColor"));
    line.findViewById(R.id.left_button).performClick();
    sent(robot, mark, "9030 UnloadFunc []");
    Screens.leave(screen, home);
  }

  @Test
  public void faceDetectionTurnsOnAndTiltsTheHead() throws Exception {
    RobotStandIn robot = StandIn.robot("SpiderPiPro");
    ActivityController<SpiderPiPROHomePageActivity> home = home();
    int mark = robot.log().size();
    ActivityController<SpiderPiPRO_Face_Detection_Activity> screen =
        Screens.tile(home.get(), 4, SpiderPiPRO_Face_Detection_Activity.class);
    SpiderPiPRO_Face_Detection_Activity face = screen.get();
    Screens.streams(face, R.id.video, STREAM);
    // Tile 4 loads function 5.
    sent(robot, mark, "9030 LoadFunc [5]");
    face.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc []");
    View video = face.findViewById(R.id.video);
    // A swipe up on the video, from y 200 to 30, moves PWM servo 1 to 1850. The reverse swipe
    // brings it back to 1800.
    Touch.fling(video, 100, 200, 100, 30);
    sent(robot, mark, "9030 SetPWMServo [20,1,1,1850]");
    Touch.fling(video, 100, 30, 100, 200);
    sent(robot, mark, "9030 SetPWMServo [20,1,1,1800]");
    face.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StopFunc []");
    face.onBackPressed();
    sent(robot, mark, "9030 UnloadFunc []");
    Screens.leave(screen, home);
  }

  @Test
  public void tagRecognitionStartsAndStops() throws Exception {
    RobotStandIn robot = StandIn.robot("SpiderPiPro");
    ActivityController<SpiderPiPROHomePageActivity> home = home();
    int mark = robot.log().size();
    ActivityController<SpiderPiPRO_Tag_Recognition_Activity> screen =
        Screens.tile(home.get(), 5, SpiderPiPRO_Tag_Recognition_Activity.class);
    SpiderPiPRO_Tag_Recognition_Activity tag = screen.get();
    Screens.streams(tag, R.id.video, STREAM);
    // Tile 5 loads function 6.
    sent(robot, mark, "9030 LoadFunc [6]");
    tag.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc []");
    tag.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StopFunc []");
    tag.findViewById(R.id.left_button).performClick();
    sent(robot, mark, "9030 UnloadFunc []");
    Screens.leave(screen, home);
  }

  @Test
  public void obstacleAvoidanceSetsThresholdAndLamp() throws Exception {
    RobotStandIn robot = StandIn.robot("SpiderPiPro");
    // Parameters.size is set before the screen opens. It is the first threshold the screen sends
    // on start (50).
    Parameters.size = 50;
    ActivityController<SpiderPiPROHomePageActivity> home = home();
    int mark = robot.log().size();
    ActivityController<SpiderPiPRO_Obstacle_Avoidance_Activity> screen =
        Screens.tile(home.get(), 6, SpiderPiPRO_Obstacle_Avoidance_Activity.class);
    SpiderPiPRO_Obstacle_Avoidance_Activity avoid = screen.get();
    Screens.streams(avoid, R.id.video, STREAM);
    sent(robot, mark, "9030 LoadFunc [7]");
    // On load, the sonar light is set to 160, 32, 240 after a leading 0.
    sent(robot, mark, "9030 SetSonarRGB [0,160,32,240]");
    avoid.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc []");
    sent(robot, mark, "9030 SetSonarDistanceThreshold [50]");
    SeekBar threshold = avoid.findViewById(R.id.seekbar);
    // The threshold is progress plus 30, so progress 70 sends 100.
    threshold.setProgress(70);
    shadowOf(threshold).getOnSeekBarChangeListener().onStopTrackingTouch(threshold);
    sent(robot, mark, "9030 SetSonarDistanceThreshold [100]");
    // Turning on the colour switch first sends an all-zero light.
    avoid.findViewById(R.id.switch_Color_button).performClick();
    sent(robot, mark, "9030 SetSonarRGB [0,0,0,0]");
    ((ColorPickerView) avoid.findViewById(R.id.colorPicker)).setInitialColor(0x0000FF);
    sent(robot, mark, "9030 SetSonarRGB [0,0,0,255]");
    avoid.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StopFunc []");
    avoid.onBackPressed();
    sent(robot, mark, "9030 UnloadFunc []");
    Screens.leave(screen, home);
  }
}
