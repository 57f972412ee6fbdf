package com.Mellador.Pi.tonypipro;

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
import com.Mellador.Pi.StandIn;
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
  private static final String V1 = "TonyPiPro_1.0";
  private static final String V2 = "TonyPiPro_2.0";
  private static final String RGB = "[true,[200,100,50],\"GetRGBValue\"]";

  @Test
  public void fromTheStartBothVersionsOpenTheirPagesWithTheSetButton() throws Exception {
    new Robot(V1);
    Activity v1 = home(V1, TonyPiProV1HomePageActivity.class);
    assertEquals(10, ((LinearLayout) v1.findViewById(R.id.id_hsll)).getChildCount());
    Activity v2 = home(V2, TonyPiProV2HomePageActivity.class);
    assertEquals(11, ((LinearLayout) v2.findViewById(R.id.id_hsll)).getChildCount());
    for (Activity home : new Activity[] {v1, v2}) {
      home.findViewById(R.id.set_button).performClick();
      Intent set = shadowOf(home).getNextStartedActivity();
      assertEquals("com.Mellador.Pi.Activity.TonyPi.Tonypi_Set_Threshold_Activity", set.getComponent().getClassName());
      assertEquals(StandIn.HOST, set.getStringExtra("deviceip"));
      home.finish();
    }
  }

  @Test
  public void automaticKickPicksAColourAndSetsItsThreshold() throws Exception {
    Robot robot = new Robot(V1);
    robot.stand.rule("rpc GetRGBValue", RGB);
    ActivityController<TonyPiProV1HomePageActivity> home = Robot.home(TonyPiProV1HomePageActivity.class, V1);
    ActivityController<TonypiProV1_Automatic_Kick_Activity> c =
        Robot.open(home.get(), 1, TonypiProV1_Automatic_Kick_Activity.class);
    Activity screen = c.get();
    Robot.assertStream(screen);
    robot.await("9030 LoadFunc [2]");
    SeekBar seek = screen.findViewById(R.id.color_seekbar);
    assertEquals("0.35", ((TextView) screen.findViewById(R.id.color_threshold_tv)).getText().toString());
    for (int progress : new int[] {50, 0}) {
      seek.setProgress(progress);
      shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
    }
    robot.await("9030 SetThreshold [2,0.55]");
    robot.await("9030 SetThreshold [2,0.05]");
    assertEquals("0.05", ((TextView) screen.findViewById(R.id.color_threshold_tv)).getText().toString());
    ((SwitchButton) screen.findViewById(R.id.switch_button)).setChecked(true);
    robot.await("9030 StartFunc []");
    pickColour(robot, screen, "2,[0.46,0.45]");
    robot.mark();
    ((SwitchButton) screen.findViewById(R.id.switch_button)).setChecked(false);
    robot.await("9030 StopFunc []");
    assertEquals(View.INVISIBLE, screen.findViewById(R.id.color_circle).getVisibility());
    screen.findViewById(R.id.instruction_btn).performClick();
    screen.findViewById(R.id.left_button).performClick();
    c.pause().stop().destroy();
    robot.await("9030 UnloadFunc []");
    Robot.assertTimersStopped(screen);
    home.pause().stop().destroy();
  }

  @Test
  public void aRefusedOrUnreadableColourIsAskedThreeTimesAndNotShown() throws Exception {
    Robot robot = new Robot(V1);
    ActivityController<TonypiProV1_Head_Tracking_Activity> c = Robolectric.buildActivity(
        TonypiProV1_Head_Tracking_Activity.class, new Intent().putExtra("deviceip", StandIn.HOST)).setup();
    Activity screen = c.get();
    try {
      for (String reply : new String[] {"[false,[],\"GetRGBValue\"]", "\"GetRGBValue?\""}) {
        robot.stand.rule("rpc GetRGBValue", reply);
        robot.mark();
        screen.findViewById(R.id.choose_color_btn).performClick();
        screen.findViewById(R.id.choose_color_btn).performClick();
        StandIn.until(() -> robot.since().stream().filter(l -> l.contains("GetRGBValue [5]")).count() == 3);
        Thread.sleep(600);
        StandIn.until(() -> true);
        assertEquals(3, robot.since().stream().filter(l -> l.contains("GetRGBValue")).count());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.color_circle).getVisibility());
      }
    } finally {
      robot.stand.rule("rpc GetRGBValue", RGB);
    }
    c.pause().stop().destroy();
  }

  @Test
  public void headTracking() throws Exception {
    Robot robot = new Robot(V2);
    robot.stand.rule("rpc GetRGBValue", RGB);
    ActivityController<TonyPiProV2HomePageActivity> home = Robot.home(TonyPiProV2HomePageActivity.class, V2);
    ActivityController<TonypiProV1_Head_Tracking_Activity> c =
        Robot.open(home.get(), 3, TonypiProV1_Head_Tracking_Activity.class);
    robot.await("9030 LoadFunc [5]");
    Robot.assertStream(c.get());
    pickColour(robot, c.get(), "5,[0.46,0.45]");
    leave(robot, c);
    home.pause().stop().destroy();
  }

  @Test
  public void lineInspection() throws Exception {
    Robot robot = new Robot(V2);
    robot.stand.rule("rpc GetRGBValue", RGB);
    ActivityController<TonyPiProV2HomePageActivity> home = Robot.home(TonyPiProV2HomePageActivity.class, V2);
    ActivityController<TonypiProV1_Intelligent_Line_Inspection_Activity> c =
        Robot.open(home.get(), 2, TonypiProV1_Intelligent_Line_Inspection_Activity.class);
    robot.await("9030 LoadFunc [4]");
    Robot.assertStream(c.get());
    SeekBar seek = c.get().findViewById(R.id.color_seekbar);
    seek.setProgress(20);
    shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
    robot.await("9030 SetThreshold [4,0.25]");
    pickColour(robot, c.get(), "4,[0.46,0.45]");
    leave(robot, c);
    home.pause().stop().destroy();
  }

  @Test
  public void gestureControl() throws Exception {
    Robot robot = new Robot(V1);
    ActivityController<TonyPiProV1HomePageActivity> home = Robot.home(TonyPiProV1HomePageActivity.class, V1);
    ActivityController<TonypiProV1GestureControlActivity> c =
        Robot.open(home.get(), 5, TonypiProV1GestureControlActivity.class);
    robot.await("9030 LoadFunc [3]");
    Robot.assertStream(c.get());
    c.get().findViewById(R.id.instruction_btn).performClick();
    StandIn.until(() -> c.get().getFragmentManager().findFragmentByTag("NormalPromptDialog") != null);
    leave(robot, c);
    home.pause().stop().destroy();
  }

  @Test
  public void colorTrackingRunWithItsExtras() throws Exception {
    Robot robot = new Robot(V1);
    ActivityController<TonyPiProV1_Color_Tracking_Activity> c = Robolectric.buildActivity(
        TonyPiProV1_Color_Tracking_Activity.class, new Intent().putExtra("deviceip", StandIn.HOST)).setup();
    robot.await("9030 LoadFunc [3]");
    Robot.assertStream(c.get());
    c.get().findViewById(R.id.bt_1).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.bt1).performClick();
    leave(robot, c);
  }

  /** Start screen, advanced kit, humanoid, TonyPi Pro, the device list, the stand-in as name. */
  private static <T extends Activity> T home(String name, Class<T> type) throws Exception {
    StandIn.robot(name);
    TonyHomePageActivity tony = StandIn.fromStart(R.id.advancedkit_btn, 0, TonyHomePageActivity.class);
    ((LinearLayout) tony.findViewById(R.id.id_hsll)).getChildAt(1).findViewById(R.id.horizon_img).performClick();
    MainActivity list = StandIn.next(tony, MainActivity.class);
    T home = StandIn.pick(list, name, type);
    assertEquals(View.VISIBLE, home.findViewById(R.id.set_button).getVisibility());
    list.finish();
    return home;
  }

  /**
   * Picks a colour on the video: the first press shows the picker, the second sends the point
   * (order, then x and y as fractions) and asks for its colour, whose reply shows the circle.
   */
  private static void pickColour(Robot robot, Activity screen, String point) throws Exception {
    Button choose = screen.findViewById(R.id.choose_color_btn);
    View video = screen.findViewById(R.id.video);
    video.setRight(video.getLeft() + 640);
    video.setBottom(video.getTop() + 480);
    choose.performClick();
    assertEquals(View.VISIBLE, screen.findViewById(R.id.circle_picker).getVisibility());
    assertEquals(screen.getString(R.string.confirm_color), choose.getText().toString());
    choose.performClick();
    assertNotNull(robot.await("9030 SetPoint [\"" + point));
    robot.await("9030 GetRGBValue");
    View circle = screen.findViewById(R.id.color_circle);
    StandIn.until(() -> circle.getVisibility() == View.VISIBLE);
    assertEquals(screen.getString(R.string.get_color), choose.getText().toString());
  }

  /** Switch on and off, then the back button; the screen unloads its function and its timer stops. */
  private static void leave(Robot robot, ActivityController<? extends Activity> c) throws Exception {
    Activity screen = c.get();
    SwitchButton on = screen.findViewById(R.id.switch_button);
    on.setChecked(true);
    robot.await("9030 StartFunc []");
    on.setChecked(false);
    robot.await("9030 StopFunc []");
    screen.findViewById(R.id.left_button).performClick();
    assertTrue(screen.isFinishing());
    c.pause().stop().destroy();
    robot.await("9030 UnloadFunc []");
    Robot.assertTimersStopped(screen);
  }
}
