/*
 * Tests the GoGoPi home page and its screens against the RobotStandIn named GoGoPi, which setUp
 * creates along with mark. Most tests go through screen. It opens the home page for a device name,
 * stores the controller in home for tearDown, and opens one tile. The tests then call the
 * activity's listener methods or press views and assert the 9030 messages logged after mark. back
 * ends those tests: Back must finish the screen and send UnloadFunc, then Cameras.leave tears the
 * screen down. Tests that skip screen leave home null and tear down what they opened themselves.
 */
package com.Mellador.Pi.turbogogo;

import static com.Mellador.Pi.Screens.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.Mellador.Pi.Activity.GoGoPi.GoGoPiHomePageActivity;
import com.Mellador.Pi.Activity.GoGoPi.GoGoPi_Color_Tracking_Activity;
import com.Mellador.Pi.Activity.GoGoPi.GoGoPi_Control_2;
import com.Mellador.Pi.Activity.GoGoPi.GoGoPi_Control_Activity;
import com.Mellador.Pi.Activity.GoGoPi.GoGoPi_Face_Tracking_Activity;
import com.Mellador.Pi.Activity.GoGoPi.GoGoPi_Gesture_Recognition_Activity;
import com.Mellador.Pi.Activity.GoGoPi.GoGoPi_Obstacle_Avoidance_Activity;
import com.Mellador.Pi.Activity.GoGoPi.GoGoPi_Unmanned_Activity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.Screens;
import com.Mellador.Pi.StandIn;
import com.Mellador.Pi.component.VerticalSeekBar;
import com.Mellador.robot.RobotStandIn;
import com.suke.widget.SwitchButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** GoGoPi page (RPC on 9030) and its screens. */
@RunWith(RobolectricTestRunner.class)
public class GoGoPiTest {
  /**
   * Suffix that every video view's stream URL is expected to carry.
   */
  private static final String STREAM = "?action=stream";
  private RobotStandIn robot;
  private int mark;
  /**
   * Set only by screen; tearDown destroys it when a test opened a home page.
   */
  private ActivityController<GoGoPiHomePageActivity> home;

  @Before
  public void setUp() throws Exception {
    robot = StandIn.robot("GoGoPi");
    mark = robot.log().size();
  }

  @After
  public void tearDown() {
    if (home != null) {
      home.pause().stop().destroy();
    }
  }

  /**
   * The device name picks the home page's version: with "GoGoPi" tile 0 opens
   * GoGoPi_Control_Activity, and with "GoGoPi_1.0" it opens GoGoPi_Control_2.
   */
  private <T extends Activity> ActivityController<T> screen(String deviceId, int tile, Class<T> type) {
    home = Screens.open(GoGoPiHomePageActivity.class, deviceId);
    return Screens.tile(home.get(), tile, type);
  }

  /** Taps Back on the screen: UnloadFunc goes out and the screen finishes; then it is torn down. */
  private void back(ActivityController<? extends Activity> screen, int... webViews) throws Exception {
    // A separate mark, so UnloadFunc must follow the tap and not come from an earlier entry.
    int before = robot.log().size();
    screen.get().findViewById(R.id.left_button).performClick();
    assertTrue(screen.get().isFinishing());
    sent(robot, before, "9030 UnloadFunc []");
    Cameras.leave(screen, webViews);
  }

  @Test
  public void homePageFromTheStartListsFiveModes() throws Exception {
    // Index 0 in the primary kit leads to the device list, where "GoGoPi" matches the robot that
    // setUp made.
    MainActivity list = StandIn.fromStart(R.id.primarykit_btn, 0, MainActivity.class);
    GoGoPiHomePageActivity page = StandIn.pick(list, "GoGoPi", GoGoPiHomePageActivity.class);
    ViewGroup tiles = page.findViewById(R.id.id_hsll);
    assertEquals(5, tiles.getChildCount());
    // Opening the page asks HaveLABAdjust, and Set is shown only later, so the visibility is
    // polled.
    sent(robot, mark, "9030 HaveLABAdjust []");
    View set = page.findViewById(R.id.set_button);
    StandIn.until(() -> set.getVisibility() == View.VISIBLE);
    // The page did not come from a controller, so it is finished directly.
    page.finish();
  }

  @Test
  public void controlDrivesAndTurnsTheCamera() throws Exception {
    ActivityController<GoGoPi_Control_Activity> screen = screen("GoGoPi", 0, GoGoPi_Control_Activity.class);
    GoGoPi_Control_Activity control = screen.get();
    Screens.streams(control, R.id.video, STREAM);
    Screens.streams(control, R.id.fullscreen_video, STREAM);
    sent(robot, mark, "9030 LoadFunc [1]");
    // On this car 0 drives both motors at +50, 2 at −50, and −1 stops both.
    control.onDirection(0);
    sent(robot, mark, "9030 SetBrushMotor [1,50,2,50]");
    control.onDirection(2);
    sent(robot, mark, "9030 SetBrushMotor [1,-50,2,-50]");
    control.onDirection(-1);
    sent(robot, mark, "9030 SetBrushMotor [1,0,2,0]");
    // On the stick, lifting the finger stops the car too.
    View stick = control.findViewById(R.id.hand_shake);
    // The stick gets a 300 by 300 size, so (150, 0) is the middle of its top edge.
    Screens.size(stick, 300, 300);
    Screens.touch(stick, MotionEvent.ACTION_DOWN, 150, 0);
    // A stop was already sent by onDirection(−1), so a new mark makes sure the stop comes from the
    // lift.
    int lift = robot.log().size();
    Screens.touch(stick, MotionEvent.ACTION_UP, 150, 0);
    sent(robot, lift, "9030 SetBrushMotor [1,0,2,0]");
    // Each menu item sends its own servo command, and until(() -> true) gives posted work a pass
    // before each check. Item 5 sends both servos to 1500 at once.
    control.onMenuClicked(1, true);
    StandIn.until(() -> true);
    sent(robot, mark, "9030 SetPWMServo [2,1550,100]");
    control.onMenuClicked(2, true);
    StandIn.until(() -> true);
    sent(robot, mark, "9030 SetPWMServo [1,1550,100]");
    control.onMenuClicked(5, true);
    StandIn.until(() -> true);
    sent(robot, mark, "9030 SetPWMServo [1,1500,500,2,1500,500]");
    // A press on the pad that the system cancels stops repeating its camera move.
    View pad = control.findViewById(R.id.rcv_remote);
    Screens.touch(pad, MotionEvent.ACTION_DOWN);
    Screens.touch(pad, MotionEvent.ACTION_CANCEL);
    try {
      assertNull(Screens.field(pad, "scheduledExecutor"));
    } finally {
      // The pad is released even if the check fails, so it is not left pressed.
      Screens.touch(pad, MotionEvent.ACTION_UP);
    }
    back(screen, R.id.video, R.id.fullscreen_video);
  }

  @Test
  public void controlOfAVersionOneCarUsesItsOwnMotorSigns() throws Exception {
    ActivityController<GoGoPi_Control_2> screen = screen("GoGoPi_1.0", 0, GoGoPi_Control_2.class);
    GoGoPi_Control_2 control = screen.get();
    Screens.streams(control, R.id.video, STREAM);
    sent(robot, mark, "9030 LoadFunc [1]");
    // The 1.0 car uses its own motor signs: 0 sends −50 and +50, and 3 sends +50 on both.
    control.onDirection(0);
    sent(robot, mark, "9030 SetBrushMotor [1,-50,2,50]");
    control.onDirection(3);
    sent(robot, mark, "9030 SetBrushMotor [1,50,2,50]");
    // On this car menu item 3 sends servo 2 to 1450.
    control.onMenuClicked(3, true);
    StandIn.until(() -> true);
    sent(robot, mark, "9030 SetPWMServo [2,1450,50]");
    control.findViewById(R.id.fullscreen).performClick();
    assertEquals(View.VISIBLE, control.findViewById(R.id.fullscreen_layout).getVisibility());
    back(screen, R.id.video, R.id.fullscreen_video);
  }

  @Test
  public void colorTrackingNeedsTheSwitchBeforeAColour() throws Exception {
    ActivityController<GoGoPi_Color_Tracking_Activity> screen =
        screen("GoGoPi", 1, GoGoPi_Color_Tracking_Activity.class);
    GoGoPi_Color_Tracking_Activity activity = screen.get();
    Screens.streams(activity, R.id.video, STREAM);
    sent(robot, mark, "9030 LoadFunc [2]");
    activity.findViewById(R.id.bt_red).performClick();
    assertEquals(activity.getString(R.string.please_open_color_tracking), ShadowToast.getTextOfLatestToast());
    activity.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc []");
    activity.findViewById(R.id.bt_green).performClick();
    sent(robot, mark, "9030 SetTargetTrackingColor [\"green\"]");
    assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_color_green).getVisibility());
    activity.findViewById(R.id.bt_blue).performClick();
    sent(robot, mark, "9030 SetTargetTrackingColor [\"blue\"]");
    activity.onDirection(0);
    sent(robot, mark, "9030 SetBrushMotor [1,50,2,50]");
    activity.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StopFunc []");
    back(screen, R.id.video);
  }

  @Test
  public void faceTrackingFollowsOnlyWhileTracking() throws Exception {
    ActivityController<GoGoPi_Face_Tracking_Activity> screen =
        screen("GoGoPi", 2, GoGoPi_Face_Tracking_Activity.class);
    GoGoPi_Face_Tracking_Activity activity = screen.get();
    Screens.streams(activity, R.id.video, STREAM);
    sent(robot, mark, "9030 LoadFunc [3]");
    SwitchButton follow = activity.findViewById(R.id.switch_button1);
    follow.performClick();
    StandIn.until(() -> !follow.isChecked());
    assertEquals(activity.getString(R.string.body_following_tip), ShadowToast.getTextOfLatestToast());
    sent(robot, mark, "9030 SetFaceTrackingWheel [0]");
    activity.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc []");
    follow.performClick();
    sent(robot, mark, "9030 SetFaceTrackingWheel [1]");
    // Switching tracking off must send StopFunc and wheel [0] and uncheck following, all after
    // this mark.
    int before = robot.log().size();
    activity.findViewById(R.id.switch_button).performClick();
    sent(robot, before, "9030 StopFunc []");
    sent(robot, before, "9030 SetFaceTrackingWheel [0]");
    assertFalse(follow.isChecked());
    ListView faces = activity.findViewById(R.id.lv_tracking);
    assertEquals(6, faces.getAdapter().getCount());
    back(screen, R.id.video);
  }

  @Test
  public void gestureRecognitionStartsAndStops() throws Exception {
    ActivityController<GoGoPi_Gesture_Recognition_Activity> screen =
        screen("GoGoPi", 3, GoGoPi_Gesture_Recognition_Activity.class);
    GoGoPi_Gesture_Recognition_Activity activity = screen.get();
    Screens.streams(activity, R.id.video, STREAM);
    sent(robot, mark, "9030 LoadFunc [4]");
    activity.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc []");
    activity.onDirection(1);
    sent(robot, mark, "9030 SetBrushMotor");
    activity.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StopFunc []");
    back(screen, R.id.video);
  }

  @Test
  public void obstacleAvoidanceSendsDistanceAndLight() throws Exception {
    ActivityController<GoGoPi_Obstacle_Avoidance_Activity> screen =
        screen("GoGoPi", 4, GoGoPi_Obstacle_Avoidance_Activity.class);
    GoGoPi_Obstacle_Avoidance_Activity activity = screen.get();
    Screens.streams(activity, R.id.video, STREAM);
    sent(robot, mark, "9030 LoadFunc [5]");
    sent(robot, mark, "9030 SetSonarRGB [0,160,32,240]");
    activity.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc []");
    sent(robot, mark, "9030 SetSonarDistanceThreshold [20]");
    // A stop at 30 sends 30 as the threshold while the label reads "40".
    activity.onStop((VerticalSeekBar) activity.findViewById(R.id.verticalSeekBar), 30);
    assertEquals("40", ((TextView) activity.findViewById(R.id.tv_size)).getText().toString());
    sent(robot, mark, "9030 SetSonarDistanceThreshold [30]");
    SwitchButton light = activity.findViewById(R.id.switch_Color_button);
    // Turning the light switch off sends all zeros. onColorChanged(0x00ff00) then sends 255 in the
    // third slot and zero in the others.
    light.performClick();
    sent(robot, mark, "9030 SetSonarRGB [0,0,0,0]");
    activity.onColorChanged(0x00ff00);
    sent(robot, mark, "9030 SetSonarRGB [0,0,255,0]");
    back(screen, R.id.video);
  }

  @Test
  public void unmannedShowsItsTitleAndLeaves() {
    ActivityController<GoGoPi_Unmanned_Activity> screen = Screens.open(GoGoPi_Unmanned_Activity.class, "GoGoPi");
    GoGoPi_Unmanned_Activity activity = screen.get();
    View title = activity.findViewById(R.id.titleView);
    title.setVisibility(View.GONE);
    // A touch on the video area shows the title again after it was hidden.
    Screens.touch(activity.findViewById(R.id.video_layout), MotionEvent.ACTION_DOWN);
    assertEquals(View.VISIBLE, title.getVisibility());
    activity.findViewById(R.id.left_button).performClick();
    assertTrue(activity.isFinishing());
    screen.pause().stop().destroy();
  }
}
