/*
 * Tests the uHand pages in two protocols. The 1.0 page opens six screens, and each screen's RPC
 * traffic is compared with the log. The older page sends hex action frames and MODE lines, and its
 * replies are shown as toasts. Each test names the robot with StandIn.robot and keeps the log size
 * in mark. It then works views, dialogs or touch events and asserts with sent, got and since what
 * was logged after mark. switchOnOff reads mark as the caller left it; leave moves mark to the
 * current log size before destroying the screen.
 */
package com.Mellador.Pi.tonypipro;

import static com.Mellador.Pi.Screens.got;
import static com.Mellador.Pi.Screens.sent;
import static com.Mellador.Pi.Screens.since;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.Mellador.Pi.Activity.uHandPi.uHandPiColorClassificationActivity;
import com.Mellador.Pi.Activity.uHandPi.uHandPiColorTrackingActivity;
import com.Mellador.Pi.Activity.uHandPi.uHandPiControlActivity;
import com.Mellador.Pi.Activity.uHandPi.uHandPiFaceDetectActivity;
import com.Mellador.Pi.Activity.uHandPi.uHandPiGameActivity;
import com.Mellador.Pi.Activity.uHandPi.uHandPiGestureActivity;
import com.Mellador.Pi.Activity.uHandPi.uHandPiHomePageActivity;
import com.Mellador.Pi.Activity.uHandPiAvtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.Screens;
import com.Mellador.Pi.StandIn;
import com.Mellador.robot.RobotStandIn;
import com.suke.widget.SwitchButton;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** uHand: the 1.0 home page with its screens (RPC 9030) and the older page on TCP 9029/9040. */
@RunWith(RobolectricTestRunner.class)
public class UHandTest {
  /**
   * Device name of the 1.0 page; the older page's test uses "uHand" instead.
   */
  private static final String V1 = "uHand_1.0";
  private RobotStandIn robot;
  private int mark;

  @Test
  public void fromTheStartTheHomePageListsSixScreens() throws Exception {
    // The page is reached from the start screen through the device list, not from a controller.
    Activity home = pick(V1, uHandPiHomePageActivity.class);
    // Six tiles, which correspond to tiles 0 through 5 used by the tests below.
    assertEquals(6, ((LinearLayout) home.findViewById(R.id.id_hsll)).getChildCount());
    // Unlike the TonyPi Pro pages, this page hides Set.
    assertEquals(View.GONE, home.findViewById(R.id.set_button).getVisibility());
    home.findViewById(R.id.left_button).performClick();
    assertTrue(home.isFinishing());
  }

  @Test
  public void controlStepsTheServoBy20WithinItsRangeAndRunsActions() throws Exception {
    robot = StandIn.robot(V1);
    mark = robot.log().size();
    ActivityController<uHandPiHomePageActivity> home = Screens.open(uHandPiHomePageActivity.class, V1);
    ActivityController<uHandPiControlActivity> c = Screens.tile(home.get(), 0, uHandPiControlActivity.class);
    Activity screen = c.get();
    sent(robot, mark, "9030 LoadFunc [1]");
    Screens.streams(screen, R.id.video, "?action=stream");
    TextView angle = screen.findViewById(R.id.ptz_angle);
    screen.findViewById(R.id.right_btn).performClick();
    // A single right press sends 1480, and the angle text shows the same value.
    sent(robot, mark, "9030 SetServo [20,1,6,1480]");
    assertEquals("1480", angle.getText().toString());
    // Each left press adds 20. From 1480, 52 presses would reach 1480 + 52 × 20 = 2520, so the
    // value is expected to stop at 2500.
    for (int i = 0; i < 52; i++) {
      screen.findViewById(R.id.turn_left_btn).performClick();
    }
    assertEquals("2500", angle.getText().toString());
    sent(robot, mark, "9030 SetServo [20,1,6,2500]");
    // Centring sends 1500, with 1000 where single steps send 20.
    screen.findViewById(R.id.middle_btn).performClick();
    sent(robot, mark, "9030 SetServo [1000,1,6,1500]");
    assertEquals("1500", angle.getText().toString());
    View right = screen.findViewById(R.id.right_btn);
    // After centring at 1500, one step gives 1480. Seeing 1460 therefore means a held press goes
    // on stepping until it is lifted.
    right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
    sent(robot, mark, "SetServo [20,1,6,1460]");
    right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    screen.findViewById(R.id.choose_action).performClick();
    // Each dialog choice maps to a fixed RunAction argument: paper sends "15" and scissors sends
    // "6".
    ShadowDialog.getLatestDialog().findViewById(R.id.paper_btn).performClick();
    sent(robot, mark, "9030 RunAction [\"15\",\"1\"]");
    screen.findViewById(R.id.choose_action).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.scissors_btn).performClick();
    sent(robot, mark, "9030 RunAction [\"6\",\"1\"]");
    // Neither 2520, a step past the top, nor any value ending in ",480]" may appear at any point
    // since mark.
    assertFalse(got(robot, mark, "2520") || got(robot, mark, ",480]"));
    leave(c);
    home.pause().stop().destroy();
  }

  @Test
  public void colorClassificationSendsTheWholeSetOfCheckedColours() throws Exception {
    robot = StandIn.robot(V1);
    mark = robot.log().size();
    ActivityController<uHandPiHomePageActivity> home = Screens.open(uHandPiHomePageActivity.class, V1);
    ActivityController<uHandPiColorClassificationActivity> c =
        Screens.tile(home.get(), 1, uHandPiColorClassificationActivity.class);
    Activity screen = c.get();
    sent(robot, mark, "9030 LoadFunc [2]");
    Screens.streams(screen, R.id.video, "?action=stream");
    switchOnOff(screen);
    CheckBox red = screen.findViewById(R.id.red_check);
    CheckBox blue = screen.findViewById(R.id.blue_check);
    red.setChecked(true);
    sent(robot, mark, "9030 SetSortColor [\"red\"]");
    blue.setChecked(true);
    sent(robot, mark, "9030 SetSortColor [\"red\",\"blue\"]");
    red.setChecked(false);
    sent(robot, mark, "9030 SetSortColor [\"blue\"]");
    blue.setChecked(false);
    sent(robot, mark, "9030 SetSortColor []");
    // Back sends UnloadFunc here. leave then moves mark, so its own UnloadFunc must come from the
    // destroy.
    screen.findViewById(R.id.left_button).performClick();
    sent(robot, mark, "9030 UnloadFunc []");
    leave(c);
    home.pause().stop().destroy();
  }

  @Test
  public void colorTrackingSendsAColourOnlyWhileOn() throws Exception {
    robot = StandIn.robot(V1);
    mark = robot.log().size();
    ActivityController<uHandPiHomePageActivity> home = Screens.open(uHandPiHomePageActivity.class, V1);
    ActivityController<uHandPiColorTrackingActivity> c = Screens.tile(home.get(), 2, uHandPiColorTrackingActivity.class);
    Activity screen = c.get();
    sent(robot, mark, "9030 LoadFunc [3]");
    Screens.streams(screen, R.id.video, "?action=stream");
    screen.findViewById(R.id.bt_red).performClick();
    ((SwitchButton) screen.findViewById(R.id.switch_button)).setChecked(true);
    sent(robot, mark, "9030 StartFunc []");
    assertFalse(got(robot, mark, "SetTargetTrackingColor"));
    screen.findViewById(R.id.bt_red).performClick();
    sent(robot, mark, "9030 SetTargetTrackingColor [\"red\"]");
    assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_color_red).getVisibility());
    screen.findViewById(R.id.bt_blue).performClick();
    sent(robot, mark, "9030 SetTargetTrackingColor [\"blue\"]");
    assertEquals(View.GONE, screen.findViewById(R.id.ll_color_red).getVisibility());
    leave(c);
    home.pause().stop().destroy();
  }

  @Test
  public void faceDetectGameAndGestureLoadTheirFunctions() throws Exception {
    robot = StandIn.robot(V1);
    mark = robot.log().size();
    ActivityController<uHandPiHomePageActivity> home = Screens.open(uHandPiHomePageActivity.class, V1);
    Class<?>[] screens = {uHandPiFaceDetectActivity.class, uHandPiGameActivity.class, uHandPiGestureActivity.class};
    int[] titles = {R.string.uhandpi_title_4, R.string.uhandpi_title_5, R.string.uhandpi_title_6};
    // Screen i sits at tile 3 + i and loads function 4 + i. For example, i = 0 opens face detect
    // at tile 3 with LoadFunc [4], and i = 2 opens gesture at tile 5 with LoadFunc [6].
    for (int i = 0; i < screens.length; i++) {
      // mark is moved on each pass, so one screen's messages cannot satisfy the checks for the
      // next.
      mark = robot.log().size();
      ActivityController<? extends Activity> c = Screens.tile(home.get(), 3 + i, screens[i].asSubclass(Activity.class));
      sent(robot, mark, "9030 LoadFunc [" + (4 + i) + "]");
      Screens.streams(c.get(), R.id.video, "?action=stream");
      assertEquals(c.get().getString(titles[i]), ((TextView) c.get().findViewById(R.id.title_text)).getText().toString());
      switchOnOff(c.get());
      // A paused screen loads its function again on return, and starts it if it was on.
      ((SwitchButton) c.get().findViewById(R.id.switch_button)).setChecked(true);
      mark = robot.log().size();
      c.pause().resume();
      sent(robot, mark, "9030 LoadFunc [" + (4 + i) + "]");
      sent(robot, mark, "9030 StartFunc []");
      // A photo that was not saved (the test's WebView has no size) is not confirmed.
      ShadowToast.reset();
      c.get().findViewById(R.id.video_take_photo).performClick();
      assertEquals(0, ShadowToast.shownToastCount());
      leave(c);
    }
    home.pause().stop().destroy();
  }

  @Test
  public void olderUHandSendsActionFramesAndModesOverTcp() throws Exception {
    robot = StandIn.robot("uHand");
    mark = robot.log().size();
    uHandPiAvtivity screen = pick("uHand", uHandPiAvtivity.class);
    Screens.streams(screen, R.id.video, "?action=stream");
    uHandPiAvtivity s = screen;
    // The screen must report both connections, read through Screens.field, before any frame or
    // mode is sent.
    StandIn.until(() -> (boolean) Screens.field(s, "connectData") && (boolean) Screens.field(s, "connectModeData"));
    screen.findViewById(R.id.actionText).performClick();
    assertEquals(View.VISIBLE, screen.findViewById(R.id.action_list).getVisibility());
    // Each action button writes its own fixed frame on 9029, and picking one hides the action
    // list.
    screen.findViewById(R.id.turn_around).performClick();
    sent(robot, mark, "9029 555505060F0100");
    assertEquals(View.GONE, screen.findViewById(R.id.action_list).getVisibility());
    screen.findViewById(R.id.back_catch).performClick();
    sent(robot, mark, "9029 55550506060100");
    screen.findViewById(R.id.playTypeText).performClick();
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play_type_list).getVisibility());
    ListView modes = screen.findViewById(R.id.playlist);
    // Position 2 sends "MODE=2", sets the title text to the colour tracking label and shows the
    // play_success toast once "OK" comes back.
    modes.performItemClick(null, 2, 2);
    sent(robot, mark, "9040 MODE=2");
    assertEquals(screen.getString(R.string.color_tracking_uHandPi),
        ((TextView) screen.findViewById(R.id.playTypeText)).getText().toString());
    StandIn.until(() -> s.getString(R.string.play_success).equals(ShadowToast.getTextOfLatestToast()));
    try {
      // A "NO" reply to MODE=4 gives the play_fail toast.
      robot.rule("tcp 9040 MODE=4", "NO");
      modes.performItemClick(null, 4, 4);
      sent(robot, mark, "9040 MODE=4");
      StandIn.until(() -> s.getString(R.string.play_fail).equals(ShadowToast.getTextOfLatestToast()));
      // The longer "OK11" confirmation has its own message.
      robot.rule("tcp 9040 MODE=4", "OK11");
      modes.performItemClick(null, 4, 4);
      StandIn.until(() -> s.getString(R.string.email_set_ok).equals(ShadowToast.getTextOfLatestToast()));
    } finally {
      // The default "OK" reply is put back even if an assertion fails.
      robot.rule("tcp 9040 MODE=4", "OK");
    }
    // Waits until both ports have logged, since mark, a message whose text begins with "3".
    StandIn.until(() -> since(robot, mark).contains("9029 3") && since(robot, mark).contains("9040 3"));
    // The page did not come from an ActivityController, so its lifecycle is driven through
    // Instrumentation.
    Instrumentation lifecycle = InstrumentationRegistry.getInstrumentation();
    lifecycle.callActivityOnPause(screen);
    // Pausing must already drop both sockets, before stop or destroy have run.
    assertNull(Screens.field(screen, "dataSocket"));
    assertNull(Screens.field(screen, "playTypeSocket"));
    lifecycle.callActivityOnStop(screen);
    lifecycle.callActivityOnDestroy(screen);
    assertTrue(Screens.timersStopped(screen) > 0);
  }

  /** Start screen, primary kit, the uHand picture, the device list, the stand-in as name. */
  private static <T extends Activity> T pick(String name, Class<T> type) throws Exception {
    StandIn.robot(name);
    // Index 5 selects the uHand picture in the primary kit.
    MainActivity list = StandIn.fromStart(R.id.primarykit_btn, 5, MainActivity.class);
    T page = StandIn.pick(list, name, type);
    // Only the list is finished; the returned page stays open for the caller.
    list.finish();
    return page;
  }

  /**
   * Checks StartFunc and then StopFunc from the current mark. A caller whose earlier messages must
   * not count moves mark first.
   */
  private void switchOnOff(Activity screen) throws Exception {
    SwitchButton on = screen.findViewById(R.id.switch_button);
    on.setChecked(true);
    sent(robot, mark, "9030 StartFunc []");
    on.setChecked(false);
    sent(robot, mark, "9030 StopFunc []");
  }

  /** Leaving the screen unloads its function and stops its timer. */
  private void leave(ActivityController<? extends Activity> c) throws Exception {
    // mark is moved so that only the UnloadFunc from this destroy counts.
    mark = robot.log().size();
    c.pause().stop().destroy();
    sent(robot, mark, "9030 UnloadFunc []");
    assertTrue(Screens.timersStopped(c.get()) > 0);
  }
}
