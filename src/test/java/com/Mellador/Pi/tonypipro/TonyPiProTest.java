package com.Mellador.Pi.tonypipro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.GestureDetector;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.Mellador.Pi.Activity.TonyPi.TonyHomePageActivity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiPro.TonyPiProHomePageActivity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiPro.TonyPiPro_Color_Tracking_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiPro.TonyPiPro_Control_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiPro.TonypiPro_Automatic_Kick_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiPro.TonypiPro_Carry_Object_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiPro.TonypiPro_Color_Sorting_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiPro.TonypiPro_Face_Recognition_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiPro.TonypiPro_Head_Tracking_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiPro.TonypiPro_Hurdle_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiPro.TonypiPro_Intelligent_Line_Inspection_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiPro.TonypiPro_Label_Recognition_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiPro.TonypiPro_Up_Down_Activity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.StandIn;
import com.suke.widget.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** TonyPi Pro: its home page and the screens it opens, against the stand-in (RPC 9030, camera 8080). */
@RunWith(RobolectricTestRunner.class)
public class TonyPiProTest {
  private static final String NAME = "TonyPiPro";

  @Test
  public void fromTheStartThePageAsksForLabAdjustAndShowsItsSetButton() throws Exception {
    Robot robot = new Robot(NAME);
    TonyHomePageActivity tony = StandIn.fromStart(R.id.advancedkit_btn, 0, TonyHomePageActivity.class);
    LinearLayout robots = tony.findViewById(R.id.id_hsll);
    robots.getChildAt(1).findViewById(R.id.horizon_img).performClick();
    MainActivity list = StandIn.next(tony, MainActivity.class);
    TonyPiProHomePageActivity home = StandIn.pick(list, NAME, TonyPiProHomePageActivity.class);
    assertEquals(10, ((LinearLayout) home.findViewById(R.id.id_hsll)).getChildCount());
    robot.await("9030 HaveLABAdjust []");
    View set = home.findViewById(R.id.set_button);
    StandIn.until(() -> set.getVisibility() == View.VISIBLE);
    set.performClick();
    assertEquals("com.Mellador.Pi.Activity.TonyPi.Tonypi_Set_Threshold_Activity",
        shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    home.finish();
    list.finish();
  }

  @Test
  public void labAdjustRefusedOrUnreadableLeavesTheSetButtonHidden() throws Exception {
    Robot robot = new Robot(NAME);
    try {
      for (String reply : new String[] {"[false,[],\"HaveLABAdjust\"]", "\"busy\"", "[true]"}) {
        robot.stand.rule("rpc HaveLABAdjust", reply);
        robot.mark();
        ActivityController<TonyPiProHomePageActivity> home = Robot.home(TonyPiProHomePageActivity.class, NAME);
        robot.await("9030 HaveLABAdjust");
        Thread.sleep(300);
        StandIn.until(() -> true);
        assertEquals(reply, View.GONE, home.get().findViewById(R.id.set_button).getVisibility());
        home.pause().stop().destroy();
      }
    } finally {
      robot.stand.rule("rpc HaveLABAdjust", "[true,[],\"HaveLABAdjust\"]");
    }
  }

  @Test
  public void control() throws Exception {
    Robot robot = new Robot(NAME);
    ActivityController<TonyPiProHomePageActivity> home = Robot.home(TonyPiProHomePageActivity.class, NAME);
    ActivityController<TonyPiPro_Control_Activity> c = Robot.open(home.get(), 0, TonyPiPro_Control_Activity.class);
    TonyPiPro_Control_Activity screen = c.get();
    Robot.assertStream(screen);
    robot.await("9030 LoadFunc [1]");
    screen.findViewById(R.id.bt_3).performClick();
    robot.await("9030 StandUp []");
    screen.findViewById(R.id.ibtn_middle1).performClick();
    robot.await("9030 RunAction [\"23\",\"1\"]");
    View left = screen.findViewById(R.id.ibtn_left1);
    left.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
    robot.await("9030 RunAction [\"7\",\"1\"]");
    left.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
    robot.await("9030 RunAction [\"0\",\"1\"]");
    screen.onDirection(2);
    StandIn.until(() -> robot.since().stream().anyMatch(l -> l.contains("RunAction [\"2\",\"0\"]")));
    robot.mark();
    screen.onDirection(-2);
    robot.await("9030 RunAction [\"0\",\"1\"]");
    screen.findViewById(R.id.bt_1).performClick();
    Dialog actions = ShadowDialog.getLatestDialog();
    actions.findViewById(R.id.bt3).performClick();
    robot.await("9030 RunAction [\"22\",\"1\"]");
    assertTrue(!actions.isShowing());
    screen.findViewById(R.id.bt_1).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.bt4).performClick();
    robot.await("9030 RunAction [\"255\",\"1\"]");
    screen.findViewById(R.id.bt_2).performClick();
    Dialog help = ShadowDialog.getLatestDialog();
    help.findViewById(R.id.bt1).performClick();
    assertTrue(!help.isShowing());
    screen.findViewById(R.id.fullscreen).performClick();
    assertEquals(View.VISIBLE, screen.findViewById(R.id.fullscreen_layout).getVisibility());
    assertEquals(shadowOf((WebView) screen.findViewById(R.id.video)).getLastLoadedUrl(),
        shadowOf((WebView) screen.findViewById(R.id.fullscreen_video)).getLastLoadedUrl());
    c.pause().stop().destroy();
    robot.await("9030 UnloadFunc []");
    Robot.assertTimersStopped(screen);
    home.pause().stop().destroy();
  }

  @Test
  public void headFlingsStepBy50AndStopAtTheLimits() throws Exception {
    Robot robot = new Robot(NAME);
    ActivityController<TonyPiPro_Control_Activity> c = Robolectric.buildActivity(TonyPiPro_Control_Activity.class,
        new Intent().putExtra("deviceip", StandIn.HOST)).setup();
    Field f = TonyPiPro_Control_Activity.class.getDeclaredField("mOnGestureListener");
    f.setAccessible(true);
    GestureDetector.OnGestureListener gestures = (GestureDetector.OnGestureListener) f.get(c.get());
    gestures.onFling(at(100, 300), at(100, 100), 0, -1000);
    robot.await("9030 SetPWMServo [20,1,1,1550]");
    gestures.onFling(at(300, 100), at(100, 100), -1000, 0);
    robot.await("9030 SetPWMServo [20,1,2,1550]");
    for (int i = 0; i < 10; i++) {
      gestures.onFling(at(100, 300), at(100, 100), 0, -1000);
    }
    robot.await("9030 SetPWMServo [20,1,1,2000]");
    robot.mark();
    gestures.onFling(at(100, 300), at(100, 100), 0, -1000);
    gestures.onFling(at(100, 100), at(100, 300), 0, 1000);
    robot.await("9030 SetPWMServo [20,1,1,1950]");
    assertTrue(robot.since().stream().noneMatch(l -> l.contains("[20,1,1,2050]")));
    c.pause().stop().destroy();
  }

  @Test
  public void automaticKickAsksToStartBeforeAColourAndSendsTheChosenBall() throws Exception {
    Robot robot = new Robot(NAME);
    ActivityController<TonyPiProHomePageActivity> home = Robot.home(TonyPiProHomePageActivity.class, NAME);
    ActivityController<TonypiPro_Automatic_Kick_Activity> c =
        Robot.open(home.get(), 1, TonypiPro_Automatic_Kick_Activity.class);
    Activity screen = c.get();
    Robot.assertStream(screen);
    robot.await("9030 LoadFunc [2]");
    screen.findViewById(R.id.bt_red).performClick();
    ((SwitchButton) screen.findViewById(R.id.switch_button1)).setChecked(true);
    robot.await("9030 StartFunc []");
    assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_color).getVisibility());
    screen.findViewById(R.id.bt_red).performClick();
    robot.await("9030 SetBallColor [\"red\"]");
    assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_color_red).getVisibility());
    screen.findViewById(R.id.bt_blue).performClick();
    robot.await("9030 SetBallColor [\"blue\"]");
    assertEquals(View.GONE, screen.findViewById(R.id.ll_color_red).getVisibility());
    ((SwitchButton) screen.findViewById(R.id.switch_button1)).setChecked(false);
    robot.await("9030 StopFunc []");
    robot.mark();
    screen.findViewById(R.id.bt_green).performClick();
    screen.findViewById(R.id.left_button).performClick();
    robot.await("9030 UnloadFunc []");
    assertTrue(robot.since().stream().noneMatch(l -> l.contains("green")));
    c.pause().stop().destroy();
    Robot.assertTimersStopped(screen);
    home.pause().stop().destroy();
  }

  @Test
  public void colorTracking() throws Exception {
    Robot robot = new Robot(NAME);
    ActivityController<TonyPiProHomePageActivity> home = Robot.home(TonyPiProHomePageActivity.class, NAME);
    ActivityController<TonyPiPro_Color_Tracking_Activity> c =
        Robot.open(home.get(), 2, TonyPiPro_Color_Tracking_Activity.class);
    switchAndLeave(robot, c, "9030 LoadFunc [3]", true);
    home.pause().stop().destroy();
  }

  @Test
  public void lineInspectionSendsItsLineColourOnlyWhileOn() throws Exception {
    Robot robot = new Robot(NAME);
    ActivityController<TonyPiProHomePageActivity> home = Robot.home(TonyPiProHomePageActivity.class, NAME);
    ActivityController<TonypiPro_Intelligent_Line_Inspection_Activity> c =
        Robot.open(home.get(), 3, TonypiPro_Intelligent_Line_Inspection_Activity.class);
    Activity screen = c.get();
    robot.await("9030 LoadFunc [");
    screen.findViewById(R.id.bt_green).performClick();
    ((SwitchButton) screen.findViewById(R.id.switch_button)).setChecked(true);
    robot.await("9030 StartFunc []");
    assertTrue(robot.since().stream().noneMatch(l -> l.contains("SetVisualPatrolColor")));
    screen.findViewById(R.id.bt_green).performClick();
    robot.await("9030 SetVisualPatrolColor [\"black\"]");
    screen.findViewById(R.id.bt_red).performClick();
    robot.await("9030 SetVisualPatrolColor [\"red\"]");
    switchAndLeave(robot, c, null, false);
    home.pause().stop().destroy();
  }

  @Test
  public void headTrackingSendsTheTrackedColour() throws Exception {
    Robot robot = new Robot(NAME);
    ActivityController<TonyPiProHomePageActivity> home = Robot.home(TonyPiProHomePageActivity.class, NAME);
    ActivityController<TonypiPro_Head_Tracking_Activity> c =
        Robot.open(home.get(), 4, TonypiPro_Head_Tracking_Activity.class);
    Activity screen = c.get();
    robot.await("9030 LoadFunc [");
    ((SwitchButton) screen.findViewById(R.id.switch_button)).setChecked(true);
    robot.await("9030 StartFunc []");
    screen.findViewById(R.id.bt_blue).performClick();
    robot.await("9030 SetTargetTrackingColor [\"blue\"]");
    assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_color_blue).getVisibility());
    screen.findViewById(R.id.bt_red).performClick();
    robot.await("9030 SetTargetTrackingColor [\"red\"]");
    switchAndLeave(robot, c, null, false);
    home.pause().stop().destroy();
  }

  @Test
  public void faceRecognition() throws Exception {
    Robot robot = new Robot(NAME);
    ActivityController<TonyPiProHomePageActivity> home = Robot.home(TonyPiProHomePageActivity.class, NAME);
    ActivityController<TonypiPro_Face_Recognition_Activity> c =
        Robot.open(home.get(), 5, TonypiPro_Face_Recognition_Activity.class);
    c.get().findViewById(R.id.bt_1).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.bt1).performClick();
    switchAndLeave(robot, c, "9030 LoadFunc [", true);
    home.pause().stop().destroy();
  }

  @Test
  public void labelRecognition() throws Exception {
    Robot robot = new Robot(NAME);
    ActivityController<TonyPiProHomePageActivity> home = Robot.home(TonyPiProHomePageActivity.class, NAME);
    ActivityController<TonypiPro_Label_Recognition_Activity> c =
        Robot.open(home.get(), 6, TonypiPro_Label_Recognition_Activity.class);
    c.get().findViewById(R.id.bt_1).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.bt1).performClick();
    switchAndLeave(robot, c, "9030 LoadFunc [7]", true);
    home.pause().stop().destroy();
  }

  @Test
  public void carryObjectBehindItsHiddenTile() throws Exception {
    Robot robot = new Robot(NAME);
    ActivityController<TonyPiProHomePageActivity> home = Robot.home(TonyPiProHomePageActivity.class, NAME);
    LinearLayout row = home.get().findViewById(R.id.id_hsll);
    assertEquals(View.GONE, row.getChildAt(7).findViewById(R.id.horizon_img).getVisibility());
    ActivityController<TonypiPro_Carry_Object_Activity> c =
        Robot.open(home.get(), 7, TonypiPro_Carry_Object_Activity.class);
    c.get().findViewById(R.id.bt_1).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.bt1).performClick();
    switchAndLeave(robot, c, "9030 LoadFunc [8]", true);
    home.pause().stop().destroy();
  }

  @Test
  public void hurdle() throws Exception {
    Robot robot = new Robot(NAME);
    ActivityController<TonyPiProHomePageActivity> home = Robot.home(TonyPiProHomePageActivity.class, NAME);
    ActivityController<TonypiPro_Hurdle_Activity> c = Robot.open(home.get(), 8, TonypiPro_Hurdle_Activity.class);
    switchAndLeave(robot, c, "9030 LoadFunc [", true);
    home.pause().stop().destroy();
  }

  @Test
  public void upDownSteps() throws Exception {
    Robot robot = new Robot(NAME);
    ActivityController<TonyPiProHomePageActivity> home = Robot.home(TonyPiProHomePageActivity.class, NAME);
    ActivityController<TonypiPro_Up_Down_Activity> c = Robot.open(home.get(), 9, TonypiPro_Up_Down_Activity.class);
    switchAndLeave(robot, c, "9030 LoadFunc [", true);
    home.pause().stop().destroy();
  }

  @Test
  public void colorSortingReloadsWith10AndRestartsWhenOnAfterAResume() throws Exception {
    Robot robot = new Robot(NAME);
    ActivityController<TonypiPro_Color_Sorting_Activity> c = Robolectric.buildActivity(
        TonypiPro_Color_Sorting_Activity.class, new Intent().putExtra("deviceip", StandIn.HOST)).setup();
    robot.await("9030 LoadFunc [12]");
    ((SwitchButton) c.get().findViewById(R.id.switch_button)).setChecked(true);
    robot.await("9030 StartFunc []");
    c.pause();
    robot.await("9030 UnloadFunc []");
    robot.mark();
    c.resume();
    StandIn.until(() -> robot.since().stream().anyMatch(l -> l.contains("LoadFunc [10]")));
    robot.await("9030 StartFunc []");
    switchAndLeave(robot, c, null, false);
  }

  /**
   * Shared steps of the switch screens: the load line, the stream, the switch on and off, then
   * leaving by the title's back button; the timers stop.
   */
  private static void switchAndLeave(Robot robot, ActivityController<? extends Activity> c, String load,
      boolean toggle) throws Exception {
    Activity screen = c.get();
    if (load != null) {
      robot.await(load);
    }
    Robot.assertStream(screen);
    SwitchButton on = screen.findViewById(R.id.switch_button);
    if (toggle) {
      on.setChecked(true);
      robot.await("9030 StartFunc []");
    }
    robot.mark();
    on.setChecked(false);
    robot.await("9030 StopFunc []");
    screen.findViewById(R.id.left_button).performClick();
    assertTrue(screen.isFinishing());
    c.pause().stop().destroy();
    robot.await("9030 UnloadFunc []");
    Robot.assertTimersStopped(screen);
  }

  private static MotionEvent touch(int action) {
    long now = SystemClock.uptimeMillis();
    return MotionEvent.obtain(now, now, action, 10, 10, 0);
  }

  private static MotionEvent at(float x, float y) {
    long now = SystemClock.uptimeMillis();
    return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0);
  }
}
