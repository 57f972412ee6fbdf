package com.Mellador.Pi.tonypipro;

import static org.junit.Assert.assertEquals;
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
import com.Mellador.Pi.StandIn;
import com.suke.widget.SwitchButton;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** uHand: the 1.0 home page with its screens (RPC 9030) and the older page on TCP 9029/9040. */
@RunWith(RobolectricTestRunner.class)
public class UHandTest {
  private static final String V1 = "uHand_1.0";

  @Test
  public void fromTheStartTheHomePageListsSixScreens() throws Exception {
    Activity home = pick(V1, uHandPiHomePageActivity.class);
    assertEquals(6, ((LinearLayout) home.findViewById(R.id.id_hsll)).getChildCount());
    assertEquals(View.GONE, home.findViewById(R.id.set_button).getVisibility());
    home.findViewById(R.id.left_button).performClick();
    assertTrue(home.isFinishing());
  }

  @Test
  public void controlStepsTheServoBy20WithinItsRangeAndRunsActions() throws Exception {
    Robot robot = new Robot(V1);
    ActivityController<uHandPiHomePageActivity> home = Robot.home(uHandPiHomePageActivity.class, V1);
    ActivityController<uHandPiControlActivity> c = Robot.open(home.get(), 0, uHandPiControlActivity.class);
    Activity screen = c.get();
    robot.await("9030 LoadFunc [1]");
    Robot.assertStream(screen);
    TextView angle = screen.findViewById(R.id.ptz_angle);
    screen.findViewById(R.id.right_btn).performClick();
    robot.await("9030 SetServo [20,1,6,1480]");
    assertEquals("1480", angle.getText().toString());
    for (int i = 0; i < 52; i++) {
      screen.findViewById(R.id.turn_left_btn).performClick();
    }
    assertEquals("2500", angle.getText().toString());
    robot.await("9030 SetServo [20,1,6,2500]");
    screen.findViewById(R.id.middle_btn).performClick();
    robot.await("9030 SetServo [1000,1,6,1500]");
    assertEquals("1500", angle.getText().toString());
    View right = screen.findViewById(R.id.right_btn);
    right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
    StandIn.until(() -> robot.since().stream().anyMatch(l -> l.contains("SetServo [20,1,6,1460]")));
    right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    screen.findViewById(R.id.choose_action).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.paper_btn).performClick();
    robot.await("9030 RunAction [\"15\",\"1\"]");
    screen.findViewById(R.id.choose_action).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.scissors_btn).performClick();
    robot.await("9030 RunAction [\"6\",\"1\"]");
    assertTrue(robot.since().stream().noneMatch(l -> l.contains("2520") || l.contains(",480]")));
    leave(robot, c);
    home.pause().stop().destroy();
  }

  @Test
  public void colorClassificationSendsTheWholeSetOfCheckedColours() throws Exception {
    Robot robot = new Robot(V1);
    ActivityController<uHandPiHomePageActivity> home = Robot.home(uHandPiHomePageActivity.class, V1);
    ActivityController<uHandPiColorClassificationActivity> c =
        Robot.open(home.get(), 1, uHandPiColorClassificationActivity.class);
    Activity screen = c.get();
    robot.await("9030 LoadFunc [2]");
    Robot.assertStream(screen);
    switchOnOff(robot, screen);
    CheckBox red = screen.findViewById(R.id.red_check);
    CheckBox blue = screen.findViewById(R.id.blue_check);
    red.setChecked(true);
    robot.await("9030 SetSortColor [\"red\"]");
    blue.setChecked(true);
    robot.await("9030 SetSortColor [\"red\",\"blue\"]");
    red.setChecked(false);
    robot.await("9030 SetSortColor [\"blue\"]");
    blue.setChecked(false);
    robot.await("9030 SetSortColor []");
    screen.findViewById(R.id.left_button).performClick();
    robot.await("9030 UnloadFunc []");
    leave(robot, c);
    home.pause().stop().destroy();
  }

  @Test
  public void colorTrackingSendsAColourOnlyWhileOn() throws Exception {
    Robot robot = new Robot(V1);
    ActivityController<uHandPiHomePageActivity> home = Robot.home(uHandPiHomePageActivity.class, V1);
    ActivityController<uHandPiColorTrackingActivity> c = Robot.open(home.get(), 2, uHandPiColorTrackingActivity.class);
    Activity screen = c.get();
    robot.await("9030 LoadFunc [3]");
    Robot.assertStream(screen);
    screen.findViewById(R.id.bt_red).performClick();
    ((SwitchButton) screen.findViewById(R.id.switch_button)).setChecked(true);
    robot.await("9030 StartFunc []");
    assertTrue(robot.since().stream().noneMatch(l -> l.contains("SetTargetTrackingColor")));
    screen.findViewById(R.id.bt_red).performClick();
    robot.await("9030 SetTargetTrackingColor [\"red\"]");
    assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_color_red).getVisibility());
    screen.findViewById(R.id.bt_blue).performClick();
    robot.await("9030 SetTargetTrackingColor [\"blue\"]");
    assertEquals(View.GONE, screen.findViewById(R.id.ll_color_red).getVisibility());
    leave(robot, c);
    home.pause().stop().destroy();
  }

  @Test
  public void faceDetectGameAndGestureLoadTheirFunctions() throws Exception {
    Robot robot = new Robot(V1);
    ActivityController<uHandPiHomePageActivity> home = Robot.home(uHandPiHomePageActivity.class, V1);
    Class<?>[] screens = {uHandPiFaceDetectActivity.class, uHandPiGameActivity.class, uHandPiGestureActivity.class};
    int[] titles = {R.string.uhandpi_title_4, R.string.uhandpi_title_5, R.string.uhandpi_title_6};
    for (int i = 0; i < screens.length; i++) {
      robot.mark();
      ActivityController<? extends Activity> c = Robot.open(home.get(), 3 + i, screens[i].asSubclass(Activity.class));
      robot.await("9030 LoadFunc [" + (4 + i) + "]");
      Robot.assertStream(c.get());
      assertEquals(c.get().getString(titles[i]), ((TextView) c.get().findViewById(R.id.title_text)).getText().toString());
      switchOnOff(robot, c.get());
      leave(robot, c);
    }
    home.pause().stop().destroy();
  }

  @Test
  public void olderUHandSendsActionFramesAndModesOverTcp() throws Exception {
    Robot robot = new Robot("uHand");
    uHandPiAvtivity screen = pick("uHand", uHandPiAvtivity.class);
    Robot.assertStream(screen);
    uHandPiAvtivity s = screen;
    StandIn.until(() -> (boolean) field(s, "connectData") && (boolean) field(s, "connectModeData"));
    screen.findViewById(R.id.actionText).performClick();
    assertEquals(View.VISIBLE, screen.findViewById(R.id.action_list).getVisibility());
    screen.findViewById(R.id.turn_around).performClick();
    robot.await("9029 555505060F0100");
    assertEquals(View.GONE, screen.findViewById(R.id.action_list).getVisibility());
    screen.findViewById(R.id.back_catch).performClick();
    robot.await("9029 55550506060100");
    screen.findViewById(R.id.playTypeText).performClick();
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play_type_list).getVisibility());
    ListView modes = screen.findViewById(R.id.playlist);
    modes.performItemClick(null, 2, 2);
    robot.await("9040 MODE=2");
    assertEquals(screen.getString(R.string.color_tracking_uHandPi),
        ((TextView) screen.findViewById(R.id.playTypeText)).getText().toString());
    StandIn.until(() -> s.getString(R.string.play_success).equals(ShadowToast.getTextOfLatestToast()));
    try {
      robot.stand.rule("tcp 9040 MODE=4", "NO");
      modes.performItemClick(null, 4, 4);
      robot.await("9040 MODE=4");
      StandIn.until(() -> s.getString(R.string.play_fail).equals(ShadowToast.getTextOfLatestToast()));
    } finally {
      robot.stand.rule("tcp 9040 MODE=4", "OK");
    }
    StandIn.until(() -> robot.since().contains("9029 3") && robot.since().contains("9040 3"));
    Instrumentation lifecycle = InstrumentationRegistry.getInstrumentation();
    lifecycle.callActivityOnPause(screen);
    assertNull(field(screen, "dataSocket"));
    assertNull(field(screen, "playTypeSocket"));
    lifecycle.callActivityOnStop(screen);
    lifecycle.callActivityOnDestroy(screen);
    Robot.assertTimersStopped(screen);
  }

  /** Start screen, primary kit, the uHand picture, the device list, the stand-in as name. */
  private static <T extends Activity> T pick(String name, Class<T> type) throws Exception {
    StandIn.robot(name);
    MainActivity list = StandIn.fromStart(R.id.primarykit_btn, 5, MainActivity.class);
    T page = StandIn.pick(list, name, type);
    list.finish();
    return page;
  }

  private static void switchOnOff(Robot robot, Activity screen) throws Exception {
    SwitchButton on = screen.findViewById(R.id.switch_button);
    on.setChecked(true);
    robot.await("9030 StartFunc []");
    on.setChecked(false);
    robot.await("9030 StopFunc []");
  }

  /** Leaving the screen unloads its function and stops its timer. */
  private static void leave(Robot robot, ActivityController<? extends Activity> c) throws Exception {
    robot.mark();
    c.pause().stop().destroy();
    robot.await("9030 UnloadFunc []");
    Robot.assertTimersStopped(c.get());
  }

  private static Object field(Object owner, String name) {
    try {
      Field f = owner.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(owner);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }
}
