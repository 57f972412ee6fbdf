/*
 * Robolectric tests for the TonyPi Pro home page and its ten screens, checked through the RPC
 * lines the robot logs for port 9030. The class has no setUp, so each test takes the "TonyPiPro"
 * robot and stores the log size in mark itself; sent and got then search only newer entries. Most
 * screens are opened with Screens.tile from the home page. The switch screens then go through
 * switchAndLeave, which expects load, StartFunc when the switch turns on, StopFunc when it turns
 * off, UnloadFunc at teardown, and stopped timers. The two screens that need no home page are
 * built directly from an intent with a deviceip extra.
 */
package com.Mellador.Pi.tonypipro;

import static com.Mellador.Pi.Screens.got;
import static com.Mellador.Pi.Screens.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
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
import com.Mellador.Pi.Screens;
import com.Mellador.Pi.StandIn;
import com.Mellador.robot.RobotStandIn;
import com.suke.widget.SwitchButton;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** TonyPi Pro: its home page and the screens it opens, against the stand-in (RPC 9030, camera 8080). */
@RunWith(RobolectricTestRunner.class)
public class TonyPiProTest {
  private static final String NAME = "TonyPiPro";
  /**
   * Set at the start of each test, because the class has no setUp.
   */
  private RobotStandIn robot;
  private int mark;

  @Test
  public void fromTheStartThePageAsksForLabAdjustAndShowsItsSetButton() throws Exception {
    robot = StandIn.robot(NAME);
    mark = robot.log().size();
    // The main screen's advancedkit button leads to the TonyHomePageActivity robot row.
    TonyHomePageActivity tony = StandIn.fromStart(R.id.advancedkit_btn, 0, TonyHomePageActivity.class);
    LinearLayout robots = tony.findViewById(R.id.id_hsll);
    // The second robot in the row opens the device list, where the TonyPi Pro entry is picked.
    robots.getChildAt(1).findViewById(R.id.horizon_img).performClick();
    MainActivity list = StandIn.next(tony, MainActivity.class);
    TonyPiProHomePageActivity home = StandIn.pick(list, NAME, TonyPiProHomePageActivity.class);
    // Ten tiles, indexed 0 to 9 by the tests below.
    assertEquals(10, ((LinearLayout) home.findViewById(R.id.id_hsll)).getChildCount());
    // The home page sends HaveLABAdjust on opening, and the accepting reply makes the set button
    // visible.
    sent(robot, mark, "9030 HaveLABAdjust []");
    View set = home.findViewById(R.id.set_button);
    StandIn.until(() -> set.getVisibility() == View.VISIBLE);
    set.performClick();
    // The set button starts the shared threshold screen, which is compared here by class name.
    assertEquals("com.Mellador.Pi.Activity.TonyPi.Tonypi_Set_Threshold_Activity",
        shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    home.finish();
    list.finish();
  }

  @Test
  public void labAdjustRefusedOrUnreadableLeavesTheSetButtonHidden() throws Exception {
    robot = StandIn.robot(NAME);
    mark = robot.log().size();
    try {
      // Three replies that must each leave the button hidden: a false result, a plain string, and
      // an array with nothing after the true.
      for (String reply : new String[] {"[false,[],\"HaveLABAdjust\"]", "\"busy\"", "[true]"}) {
        robot.rule("rpc HaveLABAdjust", reply);
        // Resetting mark each round makes the request check match this round's page and not an
        // earlier one.
        mark = robot.log().size();
        ActivityController<TonyPiProHomePageActivity> home = Screens.open(TonyPiProHomePageActivity.class, NAME);
        sent(robot, mark, "9030 HaveLABAdjust");
        // The button starts hidden, so the assertion only means something once the reply has had
        // time to be handled; the sleep and the empty until give it that time.
        Thread.sleep(300);
        StandIn.until(() -> true);
        assertEquals(reply, View.GONE, home.get().findViewById(R.id.set_button).getVisibility());
        // Each round's page is torn down before the next reply rule is set.
        home.pause().stop().destroy();
      }
    } finally {
      // Restores the accepting reply so later tests see the set button again.
      robot.rule("rpc HaveLABAdjust", "[true,[],\"HaveLABAdjust\"]");
    }
  }

  @Test
  public void control() throws Exception {
    robot = StandIn.robot(NAME);
    mark = robot.log().size();
    ActivityController<TonyPiProHomePageActivity> home = Screens.open(TonyPiProHomePageActivity.class, NAME);
    ActivityController<TonyPiPro_Control_Activity> c = Screens.tile(home.get(), 0, TonyPiPro_Control_Activity.class);
    TonyPiPro_Control_Activity screen = c.get();
    Screens.streams(screen, R.id.video, "?action=stream");
    // The control screen loads function 1 on opening.
    sent(robot, mark, "9030 LoadFunc [1]");
    screen.findViewById(R.id.bt_3).performClick();
    sent(robot, mark, "9030 StandUp []");
    screen.findViewById(R.id.ibtn_middle1).performClick();
    // The middle arrow runs action 23 once.
    sent(robot, mark, "9030 RunAction [\"23\",\"1\"]");
    View left = screen.findViewById(R.id.ibtn_left1);
    // Holding the left arrow runs action 7, and releasing it runs action 0.
    left.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
    sent(robot, mark, "9030 RunAction [\"7\",\"1\"]");
    left.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
    sent(robot, mark, "9030 RunAction [\"0\",\"1\"]");
    // onDirection(2) sends action 2 with "0" as its second argument. That check has no port
    // prefix, so mark moves forward before the reverse direction, which must send action 0.
    screen.onDirection(2);
    sent(robot, mark, "RunAction [\"2\",\"0\"]");
    mark = robot.log().size();
    screen.onDirection(-2);
    sent(robot, mark, "9030 RunAction [\"0\",\"1\"]");
    // bt_1 opens the action dialog; its bt3 runs action 22 and closes the dialog.
    screen.findViewById(R.id.bt_1).performClick();
    Dialog actions = ShadowDialog.getLatestDialog();
    actions.findViewById(R.id.bt3).performClick();
    sent(robot, mark, "9030 RunAction [\"22\",\"1\"]");
    assertTrue(!actions.isShowing());
    // Text actions that the TonyPi AI screen saved in the shared config.dat give the defaults.
    Files.writeString(new File(screen.getFilesDir(), "config.dat").toPath(), "name:wave action:wave;".repeat(5));
    // Once the five text entries are saved, the dialog's bt4 runs action "255".
    screen.findViewById(R.id.bt_1).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.bt4).performClick();
    sent(robot, mark, "9030 RunAction [\"255\",\"1\"]");
    // bt_2 opens a help dialog that bt1 dismisses.
    screen.findViewById(R.id.bt_2).performClick();
    Dialog help = ShadowDialog.getLatestDialog();
    help.findViewById(R.id.bt1).performClick();
    assertTrue(!help.isShowing());
    // Full screen shows the second video view, loaded with the same URL as the first.
    screen.findViewById(R.id.fullscreen).performClick();
    assertEquals(View.VISIBLE, screen.findViewById(R.id.fullscreen_layout).getVisibility());
    assertEquals(shadowOf((WebView) screen.findViewById(R.id.video)).getLastLoadedUrl(),
        shadowOf((WebView) screen.findViewById(R.id.fullscreen_video)).getLastLoadedUrl());
    // A long press on a custom slot opens its editor; a turn of the phone closes it.
    screen.findViewById(R.id.bt_1).performClick();
    // Holding bt4 down is enough to open the InputActionDialog fragment; the wait covers the
    // fragment being shown asynchronously.
    Screens.touch(ShadowDialog.getLatestDialog().findViewById(R.id.bt4), MotionEvent.ACTION_DOWN);
    StandIn.until(() -> c.get().getFragmentManager().findFragmentByTag("InputActionDialog") != null);
    // recreate applies the configuration change, and idling the main looper lets the dismissal run
    // before the check.
    screen = c.recreate().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(screen.getFragmentManager().findFragmentByTag("InputActionDialog"));
    // Destroying the screen sends UnloadFunc and stops at least one timer.
    c.pause().stop().destroy();
    sent(robot, mark, "9030 UnloadFunc []");
    assertTrue(Screens.timersStopped(screen) > 0);
    home.pause().stop().destroy();
  }

  @Test
  public void headFlingsStepBy50AndStopAtTheLimits() throws Exception {
    robot = StandIn.robot(NAME);
    mark = robot.log().size();
    // Built directly from an intent, so the gesture listener can be reached without the home page.
    ActivityController<TonyPiPro_Control_Activity> c = Robolectric.buildActivity(TonyPiPro_Control_Activity.class,
        new Intent().putExtra("deviceip", StandIn.HOST)).setup();
    // The listener is read from the activity's mOnGestureListener field.
    GestureDetector.OnGestureListener gestures =
        (GestureDetector.OnGestureListener) Screens.field(c.get(), "mOnGestureListener");
    // An upward fling (y from 300 to 100) steps by 50 to 1550; the third argument is 1 for
    // vertical flings and 2 for horizontal ones.
    gestures.onFling(at(100, 300), at(100, 100), 0, -1000);
    sent(robot, mark, "9030 SetPWMServo [20,1,1,1550]");
    gestures.onFling(at(300, 100), at(100, 100), -1000, 0);
    sent(robot, mark, "9030 SetPWMServo [20,1,2,1550]");
    // Ten more upward flings would reach 2050 at 50 a step from 1550, but the value stops at 2000.
    for (int i = 0; i < 10; i++) {
      gestures.onFling(at(100, 300), at(100, 100), 0, -1000);
    }
    sent(robot, mark, "9030 SetPWMServo [20,1,1,2000]");
    mark = robot.log().size();
    // A further upward fling does not go past 2000, and a downward fling steps back to 1950; no
    // 2050 appears after mark.
    gestures.onFling(at(100, 300), at(100, 100), 0, -1000);
    gestures.onFling(at(100, 100), at(100, 300), 0, 1000);
    sent(robot, mark, "9030 SetPWMServo [20,1,1,1950]");
    assertFalse(got(robot, mark, "[20,1,1,2050]"));
    c.pause().stop().destroy();
  }

  @Test
  public void automaticKickAsksToStartBeforeAColourAndSendsTheChosenBall() throws Exception {
    robot = StandIn.robot(NAME);
    mark = robot.log().size();
    ActivityController<TonyPiProHomePageActivity> home = Screens.open(TonyPiProHomePageActivity.class, NAME);
    ActivityController<TonypiPro_Automatic_Kick_Activity> c =
        Screens.tile(home.get(), 1, TonypiPro_Automatic_Kick_Activity.class);
    Activity screen = c.get();
    Screens.streams(screen, R.id.video, "?action=stream");
    // Automatic kick loads function 2.
    sent(robot, mark, "9030 LoadFunc [2]");
    screen.findViewById(R.id.bt_red).performClick();
    ((SwitchButton) screen.findViewById(R.id.switch_button1)).setChecked(true);
    sent(robot, mark, "9030 StartFunc []");
    assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_color).getVisibility());
    screen.findViewById(R.id.bt_red).performClick();
    // Each colour button sends SetBallColor with its name and shows only that colour's panel, so
    // blue hides red.
    sent(robot, mark, "9030 SetBallColor [\"red\"]");
    assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_color_red).getVisibility());
    screen.findViewById(R.id.bt_blue).performClick();
    sent(robot, mark, "9030 SetBallColor [\"blue\"]");
    assertEquals(View.GONE, screen.findViewById(R.id.ll_color_red).getVisibility());
    ((SwitchButton) screen.findViewById(R.id.switch_button1)).setChecked(false);
    sent(robot, mark, "9030 StopFunc []");
    // mark moves past StopFunc, so the final check covers only the green press and the back
    // button.
    mark = robot.log().size();
    screen.findViewById(R.id.bt_green).performClick();
    screen.findViewById(R.id.left_button).performClick();
    sent(robot, mark, "9030 UnloadFunc []");
    // With the switch off, the green press sends no colour.
    assertFalse(got(robot, mark, "green"));
    c.pause().stop().destroy();
    assertTrue(Screens.timersStopped(screen) > 0);
    home.pause().stop().destroy();
  }

  @Test
  public void colorTracking() throws Exception {
    robot = StandIn.robot(NAME);
    mark = robot.log().size();
    ActivityController<TonyPiProHomePageActivity> home = Screens.open(TonyPiProHomePageActivity.class, NAME);
    ActivityController<TonyPiPro_Color_Tracking_Activity> c =
        Screens.tile(home.get(), 2, TonyPiPro_Color_Tracking_Activity.class);
    // Colour tracking loads function 3 and starts with the switch off, so switchAndLeave turns it
    // on.
    switchAndLeave(c, "9030 LoadFunc [3]", true);
    home.pause().stop().destroy();
  }

  @Test
  public void lineInspectionSendsItsLineColourOnlyWhileOn() throws Exception {
    robot = StandIn.robot(NAME);
    mark = robot.log().size();
    ActivityController<TonyPiProHomePageActivity> home = Screens.open(TonyPiProHomePageActivity.class, NAME);
    ActivityController<TonypiPro_Intelligent_Line_Inspection_Activity> c =
        Screens.tile(home.get(), 3, TonypiPro_Intelligent_Line_Inspection_Activity.class);
    Activity screen = c.get();
    // Only the LoadFunc prefix is checked here.
    sent(robot, mark, "9030 LoadFunc [");
    // A colour press before switching on is not sent; the got check below covers the whole log
    // from the start of the test.
    screen.findViewById(R.id.bt_green).performClick();
    ((SwitchButton) screen.findViewById(R.id.switch_button)).setChecked(true);
    sent(robot, mark, "9030 StartFunc []");
    assertFalse(got(robot, mark, "SetVisualPatrolColor"));
    screen.findViewById(R.id.bt_green).performClick();
    // The green button's command carries "black".
    sent(robot, mark, "9030 SetVisualPatrolColor [\"black\"]");
    screen.findViewById(R.id.bt_red).performClick();
    sent(robot, mark, "9030 SetVisualPatrolColor [\"red\"]");
    // The switch is already on, so switchAndLeave skips its load check and the switch-on step.
    switchAndLeave(c, null, false);
    home.pause().stop().destroy();
  }

  @Test
  public void headTrackingSendsTheTrackedColour() throws Exception {
    robot = StandIn.robot(NAME);
    mark = robot.log().size();
    ActivityController<TonyPiProHomePageActivity> home = Screens.open(TonyPiProHomePageActivity.class, NAME);
    ActivityController<TonypiPro_Head_Tracking_Activity> c =
        Screens.tile(home.get(), 4, TonypiPro_Head_Tracking_Activity.class);
    Activity screen = c.get();
    sent(robot, mark, "9030 LoadFunc [");
    ((SwitchButton) screen.findViewById(R.id.switch_button)).setChecked(true);
    sent(robot, mark, "9030 StartFunc []");
    screen.findViewById(R.id.bt_blue).performClick();
    // Head tracking sends SetTargetTrackingColor with the pressed colour and shows that colour's
    // panel.
    sent(robot, mark, "9030 SetTargetTrackingColor [\"blue\"]");
    assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_color_blue).getVisibility());
    screen.findViewById(R.id.bt_red).performClick();
    sent(robot, mark, "9030 SetTargetTrackingColor [\"red\"]");
    switchAndLeave(c, null, false);
    home.pause().stop().destroy();
  }

  @Test
  public void faceRecognition() throws Exception {
    robot = StandIn.robot(NAME);
    mark = robot.log().size();
    ActivityController<TonyPiProHomePageActivity> home = Screens.open(TonyPiProHomePageActivity.class, NAME);
    ActivityController<TonypiPro_Face_Recognition_Activity> c =
        Screens.tile(home.get(), 5, TonypiPro_Face_Recognition_Activity.class);
    // bt_1 opens a dialog whose bt1 is pressed before the switch steps.
    c.get().findViewById(R.id.bt_1).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.bt1).performClick();
    switchAndLeave(c, "9030 LoadFunc [", true);
    home.pause().stop().destroy();
  }

  @Test
  public void labelRecognition() throws Exception {
    robot = StandIn.robot(NAME);
    mark = robot.log().size();
    ActivityController<TonyPiProHomePageActivity> home = Screens.open(TonyPiProHomePageActivity.class, NAME);
    ActivityController<TonypiPro_Label_Recognition_Activity> c =
        Screens.tile(home.get(), 6, TonypiPro_Label_Recognition_Activity.class);
    c.get().findViewById(R.id.bt_1).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.bt1).performClick();
    // Label recognition loads function 7.
    switchAndLeave(c, "9030 LoadFunc [7]", true);
    home.pause().stop().destroy();
  }

  @Test
  public void carryObjectBehindItsHiddenTile() throws Exception {
    robot = StandIn.robot(NAME);
    mark = robot.log().size();
    ActivityController<TonyPiProHomePageActivity> home = Screens.open(TonyPiProHomePageActivity.class, NAME);
    LinearLayout row = home.get().findViewById(R.id.id_hsll);
    // The carry-object tile's image is hidden, yet Screens.tile still opens the screen at index 7.
    assertEquals(View.GONE, row.getChildAt(7).findViewById(R.id.horizon_img).getVisibility());
    ActivityController<TonypiPro_Carry_Object_Activity> c =
        Screens.tile(home.get(), 7, TonypiPro_Carry_Object_Activity.class);
    c.get().findViewById(R.id.bt_1).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.bt1).performClick();
    switchAndLeave(c, "9030 LoadFunc [8]", true);
    home.pause().stop().destroy();
  }

  @Test
  public void hurdle() throws Exception {
    robot = StandIn.robot(NAME);
    mark = robot.log().size();
    ActivityController<TonyPiProHomePageActivity> home = Screens.open(TonyPiProHomePageActivity.class, NAME);
    ActivityController<TonypiPro_Hurdle_Activity> c = Screens.tile(home.get(), 8, TonypiPro_Hurdle_Activity.class);
    switchAndLeave(c, "9030 LoadFunc [", true);
    home.pause().stop().destroy();
  }

  @Test
  public void upDownSteps() throws Exception {
    robot = StandIn.robot(NAME);
    mark = robot.log().size();
    ActivityController<TonyPiProHomePageActivity> home = Screens.open(TonyPiProHomePageActivity.class, NAME);
    ActivityController<TonypiPro_Up_Down_Activity> c = Screens.tile(home.get(), 9, TonypiPro_Up_Down_Activity.class);
    switchAndLeave(c, "9030 LoadFunc [", true);
    home.pause().stop().destroy();
  }

  @Test
  public void colorSortingReloadsWith12AndRestartsWhenOnAfterAResume() throws Exception {
    robot = StandIn.robot(NAME);
    mark = robot.log().size();
    ActivityController<TonypiPro_Color_Sorting_Activity> c = Robolectric.buildActivity(
        TonypiPro_Color_Sorting_Activity.class, new Intent().putExtra("deviceip", StandIn.HOST)).setup();
    // Colour sorting loads function 12 without a home page.
    sent(robot, mark, "9030 LoadFunc [12]");
    ((SwitchButton) c.get().findViewById(R.id.switch_button)).setChecked(true);
    sent(robot, mark, "9030 StartFunc []");
    // Pausing while the switch is on unloads the function.
    c.pause();
    sent(robot, mark, "9030 UnloadFunc []");
    mark = robot.log().size();
    // Resuming loads 12 again and, because the switch is still on, starts it again.
    c.resume();
    sent(robot, mark, "LoadFunc [12]");
    sent(robot, mark, "9030 StartFunc []");
    switchAndLeave(c, null, false);
  }

  /**
   * Shared steps of the switch screens: the load line, the stream, the switch on and off, then
   * leaving by the title's back button; the timers stop.
   */
  private void switchAndLeave(ActivityController<? extends Activity> c, String load,
      boolean toggle) throws Exception {
    Activity screen = c.get();
    // A null load means the caller has already checked its LoadFunc line.
    if (load != null) {
      sent(robot, mark, load);
    }
    Screens.streams(screen, R.id.video, "?action=stream");
    SwitchButton on = screen.findViewById(R.id.switch_button);
    // toggle is false when the switch is already on.
    if (toggle) {
      on.setChecked(true);
      sent(robot, mark, "9030 StartFunc []");
    }
    // mark moves here, so StopFunc and UnloadFunc match only lines logged after the switch-on
    // steps.
    mark = robot.log().size();
    on.setChecked(false);
    sent(robot, mark, "9030 StopFunc []");
    // The title's back button finishes the screen; UnloadFunc is checked only after the controller
    // destroys it.
    screen.findViewById(R.id.left_button).performClick();
    assertTrue(screen.isFinishing());
    c.pause().stop().destroy();
    sent(robot, mark, "9030 UnloadFunc []");
    assertTrue(Screens.timersStopped(screen) > 0);
  }

  /**
   * A touch at (10, 10) stamped with the current uptime, for pressing and releasing a button.
   */
  private static MotionEvent touch(int action) {
    long now = SystemClock.uptimeMillis();
    return MotionEvent.obtain(now, now, action, 10, 10, 0);
  }

  /**
   * A move event at the given point, used only as the start or end of a fling.
   */
  private static MotionEvent at(float x, float y) {
    long now = SystemClock.uptimeMillis();
    return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0);
  }
}
