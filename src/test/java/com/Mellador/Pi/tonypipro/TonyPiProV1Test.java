/*
 * Runs the TonyPi Pro 1.0 and 2.0 screens under Robolectric against a RobotStandIn and checks
 * which messages reach its log. Each test names the robot with StandIn.robot and stores the log
 * size in mark. It then opens a home page and a tile through Screens, or builds a screen directly
 * with a deviceip extra, works its views and asserts on what was logged after mark. pickColour and
 * leave read the robot and mark fields, so a test must set both before calling them. A screen's
 * UnloadFunc and its stopped timers are checked only once pause, stop and destroy have run.
 */
package com.Mellador.Pi.tonypipro;

import static com.Mellador.Pi.Screens.count;
import static com.Mellador.Pi.Screens.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Mellador.Pi.Activity.TonyPi.TonyHomePageActivity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiProV1.TonyPiProV1HomePageActivity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiProV1.TonyPiProV1_Color_Tracking_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiProV1.TonyPiProV2HomePageActivity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiProV1.TonypiProV1GestureControlActivity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiProV1.TonypiProV1_Automatic_Kick_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiProV1.TonypiProV1_Head_Tracking_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiProV1.TonypiProV1_Intelligent_Line_Inspection_Activity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.Screens;
import com.Mellador.Pi.StandIn;
import com.Mellador.robot.RobotStandIn;
import com.suke.widget.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** TonyPi Pro 1.0 and 2.0: their home pages and the screens only they open. */
@RunWith(RobolectricTestRunner.class)
public class TonyPiProV1Test {
  /**
   * Device names; each test passes the one that matches the home page class it opens, so StandIn
   * and Screens pick the 1.0 or 2.0 page.
   */
  private static final String V1 = "TonyPiPro_1.0";
  private static final String V2 = "TonyPiPro_2.0";
  /**
   * Reply installed for "rpc GetRGBValue": a true flag, three colour components and the method
   * name. pickColour waits for the colour circle, which appears only when the reply has this form.
   */
  private static final String RGB = "[true,[200,100,50],\"GetRGBValue\"]";
  private RobotStandIn robot;
  /**
   * Log size taken before an action, so that sent and count look only at entries logged after it.
   */
  private int mark;

  @Test
  public void fromTheStartBothVersionsOpenTheirPagesWithTheSetButton() throws Exception {
    Activity v1 = home(V1, TonyPiProV1HomePageActivity.class);
    // The 1.0 page is expected to list 10 tiles and the 2.0 page 11.
    assertEquals(10, ((LinearLayout) v1.findViewById(R.id.id_hsll)).getChildCount());
    Activity v2 = home(V2, TonyPiProV2HomePageActivity.class);
    assertEquals(11, ((LinearLayout) v2.findViewById(R.id.id_hsll)).getChildCount());
    for (Activity home : new Activity[] {v1, v2}) {
      // On both versions Set opens the threshold screen and passes StandIn.HOST as deviceip.
      home.findViewById(R.id.set_button).performClick();
      Intent set = shadowOf(home).getNextStartedActivity();
      assertEquals("com.Mellador.Pi.Activity.TonyPi.Tonypi_Set_Threshold_Activity", set.getComponent().getClassName());
      assertEquals(StandIn.HOST, set.getStringExtra("deviceip"));
      home.finish();
    }
  }

  @Test
  public void automaticKickPicksAColourAndSetsItsThreshold() throws Exception {
    robot = StandIn.robot(V1);
    mark = robot.log().size();
    // The rule is installed before the screen opens, so the first colour request already gets the
    // success reply.
    robot.rule("rpc GetRGBValue", RGB);
    ActivityController<TonyPiProV1HomePageActivity> home = Screens.open(TonyPiProV1HomePageActivity.class, V1);
    ActivityController<TonypiProV1_Automatic_Kick_Activity> c =
        Screens.tile(home.get(), 1, TonypiProV1_Automatic_Kick_Activity.class);
    Activity screen = c.get();
    Screens.streams(screen, R.id.video, "?action=stream");
    // Opening tile 1 loads function 2, and that same number leads the SetThreshold and SetPoint
    // arguments below.
    sent(robot, mark, "9030 LoadFunc [2]");
    SeekBar seek = screen.findViewById(R.id.color_seekbar);
    // The threshold is shown before the bar is touched.
    assertEquals("0.35", ((TextView) screen.findViewById(R.id.color_threshold_tv)).getText().toString());
    // setProgress alone does not call onStopTrackingTouch, so the listener is called directly. The
    // expected values fit threshold = progress/100 + 0.05: 50 gives 0.55 and 0 gives 0.05.
    for (int progress : new int[] {50, 0}) {
      seek.setProgress(progress);
      shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
    }
    sent(robot, mark, "9030 SetThreshold [2,0.55]");
    sent(robot, mark, "9030 SetThreshold [2,0.05]");
    assertEquals("0.05", ((TextView) screen.findViewById(R.id.color_threshold_tv)).getText().toString());
    ((SwitchButton) screen.findViewById(R.id.switch_button)).setChecked(true);
    sent(robot, mark, "9030 StartFunc []");
    pickColour(screen, "2,[0.46,0.45]");
    // mark is moved here, so the StopFunc and UnloadFunc below must come after this point and not
    // from earlier entries.
    mark = robot.log().size();
    ((SwitchButton) screen.findViewById(R.id.switch_button)).setChecked(false);
    sent(robot, mark, "9030 StopFunc []");
    // Switching off hides the colour circle that pickColour made visible.
    assertEquals(View.INVISIBLE, screen.findViewById(R.id.color_circle).getVisibility());
    screen.findViewById(R.id.instruction_btn).performClick();
    screen.findViewById(R.id.left_button).performClick();
    // UnloadFunc is expected only from the destroy that runs here.
    c.pause().stop().destroy();
    sent(robot, mark, "9030 UnloadFunc []");
    assertTrue(Screens.timersStopped(screen) > 0);
    home.pause().stop().destroy();
  }

  @Test
  public void aRefusedOrUnreadableColourIsAskedThreeTimesAndNotShown() throws Exception {
    robot = StandIn.robot(V1);
    mark = robot.log().size();
    // The screen is built directly with a deviceip extra, so no home page is involved.
    ActivityController<TonypiProV1_Head_Tracking_Activity> c = Robolectric.buildActivity(
        TonypiProV1_Head_Tracking_Activity.class, new Intent().putExtra("deviceip", StandIn.HOST)).setup();
    Activity screen = c.get();
    try {
      // The first reply has a false flag and an empty list; the second is a bare string with no
      // list at all.
      for (String reply : new String[] {"[false,[],\"GetRGBValue\"]", "\"GetRGBValue?\""}) {
        robot.rule("rpc GetRGBValue", reply);
        mark = robot.log().size();
        // As in pickColour, the first press shows the picker and the second sends the point and
        // asks for the colour.
        screen.findViewById(R.id.choose_color_btn).performClick();
        screen.findViewById(R.id.choose_color_btn).performClick();
        // Head tracking is function 5, so each request carries [5]; the wait ends once three
        // requests have been logged.
        StandIn.until(() -> count(robot, mark, "GetRGBValue [5]") == 3);
        // The pause, followed by one more pass of until, gives any fourth request a chance to be
        // logged before the exact count is checked.
        Thread.sleep(600);
        StandIn.until(() -> true);
        assertEquals(3, count(robot, mark, "GetRGBValue"));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.color_circle).getVisibility());
      }
    } finally {
      // The success reply is put back even if an assertion fails, so later use of this robot gets
      // the normal colour.
      robot.rule("rpc GetRGBValue", RGB);
    }
    c.pause().stop().destroy();
  }

  @Test
  public void headTracking() throws Exception {
    robot = StandIn.robot(V2);
    mark = robot.log().size();
    robot.rule("rpc GetRGBValue", RGB);
    ActivityController<TonyPiProV2HomePageActivity> home = Screens.open(TonyPiProV2HomePageActivity.class, V2);
    ActivityController<TonypiProV1_Head_Tracking_Activity> c =
        Screens.tile(home.get(), 3, TonypiProV1_Head_Tracking_Activity.class);
    sent(robot, mark, "9030 LoadFunc [5]");
    Screens.streams(c.get(), R.id.video, "?action=stream");
    pickColour(c.get(), "5,[0.46,0.45]");
    leave(c);
    home.pause().stop().destroy();
  }

  @Test
  public void lineInspection() throws Exception {
    robot = StandIn.robot(V2);
    mark = robot.log().size();
    robot.rule("rpc GetRGBValue", RGB);
    ActivityController<TonyPiProV2HomePageActivity> home = Screens.open(TonyPiProV2HomePageActivity.class, V2);
    ActivityController<TonypiProV1_Intelligent_Line_Inspection_Activity> c =
        Screens.tile(home.get(), 2, TonypiProV1_Intelligent_Line_Inspection_Activity.class);
    sent(robot, mark, "9030 LoadFunc [4]");
    Screens.streams(c.get(), R.id.video, "?action=stream");
    SeekBar seek = c.get().findViewById(R.id.color_seekbar);
    seek.setProgress(20);
    shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
    sent(robot, mark, "9030 SetThreshold [4,0.25]");
    pickColour(c.get(), "4,[0.46,0.45]");
    leave(c);
    home.pause().stop().destroy();
  }

  @Test
  public void gestureControl() throws Exception {
    robot = StandIn.robot(V1);
    mark = robot.log().size();
    ActivityController<TonyPiProV1HomePageActivity> home = Screens.open(TonyPiProV1HomePageActivity.class, V1);
    ActivityController<TonypiProV1GestureControlActivity> c =
        Screens.tile(home.get(), 5, TonypiProV1GestureControlActivity.class);
    sent(robot, mark, "9030 LoadFunc [3]");
    Screens.streams(c.get(), R.id.video, "?action=stream");
    c.get().findViewById(R.id.instruction_btn).performClick();
    StandIn.until(() -> c.get().getFragmentManager().findFragmentByTag("NormalPromptDialog") != null);
    leave(c);
    home.pause().stop().destroy();
  }

  @Test
  public void colorTrackingRunWithItsExtras() throws Exception {
    robot = StandIn.robot(V1);
    mark = robot.log().size();
    ActivityController<TonyPiProV1_Color_Tracking_Activity> c = Robolectric.buildActivity(
        TonyPiProV1_Color_Tracking_Activity.class, new Intent().putExtra("deviceip", StandIn.HOST)).setup();
    sent(robot, mark, "9030 LoadFunc [3]");
    Screens.streams(c.get(), R.id.video, "?action=stream");
    c.get().findViewById(R.id.bt_1).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.bt1).performClick();
    leave(c);
  }

  /** Start screen, advanced kit, humanoid, TonyPi Pro, the device list, the stand-in as name. */
  private static <T extends Activity> T home(String name, Class<T> type) throws Exception {
    // Registers the named robot so that its entry is in the device list that pick reads.
    StandIn.robot(name);
    TonyHomePageActivity tony = StandIn.fromStart(R.id.advancedkit_btn, 0, TonyHomePageActivity.class);
    ((LinearLayout) tony.findViewById(R.id.id_hsll)).getChildAt(1).findViewById(R.id.horizon_img).performClick();
    MainActivity list = StandIn.next(tony, MainActivity.class);
    T home = StandIn.pick(list, name, type);
    // Both Pro home pages show the Set button; the uHand page hides it.
    assertEquals(View.VISIBLE, home.findViewById(R.id.set_button).getVisibility());
    // Only the device list is finished; the caller owns the returned home page and finishes it.
    list.finish();
    return home;
  }

  /**
   * Picks a colour on the video: the first press shows the picker, the second sends the point
   * (order, then x and y as fractions) and asks for its colour, whose reply shows the circle.
   */
  private void pickColour(Activity screen, String point) throws Exception {
    Button choose = screen.findViewById(R.id.choose_color_btn);
    View video = screen.findViewById(R.id.video);
    // The video gets a 640 by 480 size, and the tapped point is sent as fractions of that size.
    Screens.size(video, 640, 480);
    choose.performClick();
    assertEquals(View.VISIBLE, screen.findViewById(R.id.circle_picker).getVisibility());
    assertEquals(screen.getString(R.string.confirm_color), choose.getText().toString());
    choose.performClick();
    // The match covers only the opening of the arguments, the function number followed by the
    // point, so this call does not check the rest of the message.
    assertNotNull(sent(robot, mark, "9030 SetPoint [\"" + point));
    sent(robot, mark, "9030 GetRGBValue");
    View circle = screen.findViewById(R.id.color_circle);
    // The circle turns visible only after the GetRGBValue reply has been handled, so the check
    // polls instead of asserting at once.
    StandIn.until(() -> circle.getVisibility() == View.VISIBLE);
    assertEquals(screen.getString(R.string.get_color), choose.getText().toString());
  }

  /** Switch on and off, then the back button; the screen unloads its function and its timer stops. */
  private void leave(ActivityController<? extends Activity> c) throws Exception {
    Activity screen = c.get();
    SwitchButton on = screen.findViewById(R.id.switch_button);
    on.setChecked(true);
    sent(robot, mark, "9030 StartFunc []");
    on.setChecked(false);
    sent(robot, mark, "9030 StopFunc []");
    screen.findViewById(R.id.left_button).performClick();
    // Back must finish the screen before the controller tears it down.
    assertTrue(screen.isFinishing());
    c.pause().stop().destroy();
    // mark is not moved in this method, so UnloadFunc may match any entry since the caller's mark.
    sent(robot, mark, "9030 UnloadFunc []");
    assertTrue(Screens.timersStopped(screen) > 0);
  }
}
