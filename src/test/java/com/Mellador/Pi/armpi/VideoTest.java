/*
 * Exercises the video screens that talk to a robot directly and the line-drawing screen, under
 * Robolectric against the robot object from StandIn.robot("Tank"). Commands appear in that
 * object's log as hex packets on port 9029 and as text on port 9040, such as MODE requests and the
 * keep-alive 3. The deviceid passed to each screen decides which controls it shows, as the
 * humanoid and spider tests compare. The connected helper waits for each screen's connectData
 * field before commands are checked, so a packet is never expected before the socket is up.
 */
package com.Mellador.Pi.armpi;

import static com.Mellador.Pi.Screens.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.Mellador.Pi.Activity.DrawLineActivity;
import com.Mellador.Pi.Activity.VideoActivity;
import com.Mellador.Pi.Activity.VideoTankActivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.Screens;
import com.Mellador.Pi.StandIn;
import com.Mellador.Pi.component.HorizontalListView;
import com.Mellador.robot.RobotStandIn;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The direct video screens (TCP 9029 commands, 9040 play modes) and the line-drawing screen. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
  /**
   * Exact video URL each camera screen must load.
   */
  private static final String STREAM = "http://" + StandIn.HOST + ":8080/?action=stream";

  /**
   * Polls the screen's private connectData field until it is true; the screen is passed as Object
   * so that every screen class can use this helper.
   */
  private static void connected(Object screen) throws InterruptedException {
    StandIn.until(() -> ReflectionHelpers.<Boolean>getField(screen, "connectData"));
  }

  @Test
  public void tankFromTheStartDrivesAtTheSetSpeed() throws Exception {
    RobotStandIn robot = StandIn.robot("Tank");
    int mark = robot.log().size();
    // Goes through the start flow with the primary kit button, then refreshes the device list and
    // waits until at least one robot has been found before clicking the first one.
    MainActivity list = StandIn.fromStart(R.id.primarykit_btn, 0, MainActivity.class);
    list.findViewById(R.id.title_refresh_btn).performClick();
    HorizontalListView devices = list.findViewById(R.id.horizon_listview);
    StandIn.until(() -> devices.getAdapter().getCount() > 0);
    devices.performItemClick(null, 0, 0);
    // "Tank" is not the robot picked on the start screen, so the list asks before connecting.
    ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_connect).performClick();
    // The connect confirmation starts the tank video screen from the list.
    ActivityController<VideoTankActivity> c = Screens.started(list, VideoTankActivity.class);
    VideoTankActivity screen = c.get();
    assertEquals(STREAM, Screens.url(screen, R.id.video));
    // The tank screen hides the auto-tracking row.
    assertEquals(View.GONE, screen.findViewById(R.id.ll_auto_tracking).getVisibility());
    // Taps on the right of the video hide the servo panel, then show it again.
    View video = screen.findViewById(R.id.video_layout);
    View servo = screen.findViewById(R.id.rl_servo);
    // Each down/up pair at 90% of the screen width toggles the servo panel, so the first pair
    // hides it and the second pair shows it again.
    for (int shown : new int[] {View.GONE, View.VISIBLE}) {
      Screens.touch(video, MotionEvent.ACTION_DOWN, VideoTankActivity.screenWidth * 0.9f, 10);
      Screens.touch(video, MotionEvent.ACTION_UP, VideoTankActivity.screenWidth * 0.9f, 10);
      assertEquals(shown, servo.getVisibility());
    }
    connected(screen);
    // The speed is a static field, so it is set directly before the direction commands; directions
    // 0 and 1 at speed 100 give packets that differ only in their last byte.
    VideoTankActivity.aHeadSpeed = 100;
    screen.onDirection(0);
    sent(robot, mark, "9029 5555040F6464");
    screen.onDirection(1);
    sent(robot, mark, "9029 5555040F649C");
    // The speed dialog keeps the speed on an empty field and takes a typed one.
    screen.findViewById(R.id.ibtn_speed_set).performClick();
    screen.getSupportFragmentManager().executePendingTransactions();
    DialogFragment speed = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("SetAheadSpeed");
    EditText field = speed.getDialog().findViewById(R.id.angeValueEdit);
    assertEquals("100", field.getText().toString());
    field.setText("");
    speed.getDialog().findViewById(R.id.dialog_right_btn).performClick();
    // An empty field leaves the static speed at 100.
    assertEquals(100, VideoTankActivity.aHeadSpeed);
    field.setText("50");
    speed.getDialog().findViewById(R.id.dialog_right_btn).performClick();
    assertEquals(50, VideoTankActivity.aHeadSpeed);
    // At the new speed of 50, direction 2 sends a packet whose speed bytes differ from those sent
    // at 100.
    screen.onDirection(2);
    sent(robot, mark, "9029 5555040FCECE");
    // Keep-alive "3" on the mode port every 2.7 s.
    sent(robot, mark, "9040 3");
    screen.findViewById(R.id.hide_view).performClick();
    assertEquals(View.GONE, screen.findViewById(R.id.titleView).getVisibility());
    screen.findViewById(R.id.left_button).performClick();
    assertTrue(screen.isFinishing());
    Screens.leave(c);
    // Leaving the screen drops its data socket reference.
    assertEquals(null, ReflectionHelpers.getField(screen, "dataSocket"));
    // Restores the static speed so tests that run later start from 100.
    VideoTankActivity.aHeadSpeed = 100;
  }

  @Test
  public void humanoidVideoPlaysActionsAndModes() throws Exception {
    RobotStandIn robot = StandIn.robot("Tank");
    int mark = robot.log().size();
    ActivityController<MainActivity> m = Screens.open(MainActivity.class, "");
    // The direct robot button opens VideoActivity as a humanoid with the fixed id shown.
    m.get().findViewById(R.id.btn_robot).performClick();
    Intent direct = shadowOf(m.get()).getNextStartedActivity();
    assertEquals(VideoActivity.class.getName(), direct.getComponent().getClassName());
    assertEquals("HUMAN:666666", direct.getStringExtra("deviceid"));
    // An empty action file is read as five default actions.
    new FileOutputStream(new File(m.get().getFilesDir(), "config.dat")).close();
    // The direct button's fixed address 999999 is no robot; the screen is run on the stand-in's.
    ActivityController<VideoActivity> c = Screens.open(VideoActivity.class, "HUMAN:666666");
    VideoActivity screen = c.get();
    assertEquals(STREAM, Screens.url(screen, R.id.video));
    // The humanoid form shows patrol and hides the spider's obstacle control and the distance
    // text.
    assertEquals(View.VISIBLE, screen.findViewById(R.id.tvhumanoid_patrol).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.avoid_obstacle).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.distanceText).getVisibility());
    connected(screen);
    // The action label opens the humanoid action list, and it is clicked again before each further
    // action.
    screen.findViewById(R.id.actionText).performClick();
    assertEquals(View.VISIBLE, screen.findViewById(R.id.human_action_list).getVisibility());
    screen.findViewById(R.id.bow).performClick();
    sent(robot, mark, "9029 555505060A0100");
    screen.findViewById(R.id.actionText).performClick();
    screen.findViewById(R.id.wave_hand).performClick();
    sent(robot, mark, "9029 55550506090100");
    // Pressing and releasing the left slider each send their own packet.
    Screens.touch(screen.findViewById(R.id.left_slid), MotionEvent.ACTION_DOWN);
    sent(robot, mark, "9029 555505060B0000");
    Screens.touch(screen.findViewById(R.id.left_slid), MotionEvent.ACTION_UP);
    sent(robot, mark, "9029 55550506190100");
    screen.findViewById(R.id.playTypeText).performClick();
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play_type_list).getVisibility());
    screen.findViewById(R.id.tvhumanoid_patrol).performClick();
    // Choosing patrol sends MODE=4 on the mode port, and an OK answer leads to the success toast.
    sent(robot, mark, "9040 MODE=4");
    StandIn.until(() -> screen.getString(R.string.play_success).equals(ShadowToast.getTextOfLatestToast()));
    // A robot that never answers OK: five tries, then the failure toast.
    robot.rule("tcp 9040 MODE=3", "NO");
    // The finally block restores the OK answer even if the retry check fails, so later tests are
    // not affected.
    try {
      screen.findViewById(R.id.tvhumanoid_gesture_recognition).performClick();
      StandIn.until(() -> screen.getString(R.string.play_fail).equals(ShadowToast.getTextOfLatestToast()));
      // Five MODE=3 requests were made before the failure toast.
      assertEquals(5, Screens.count(robot, mark, "MODE=3"));
    } finally {
      robot.rule("tcp 9040 MODE=3", "OK");
    }
    screen.onBackPressed();
    Screens.leave(c, m);
    // The data socket reference is dropped on leaving, as for the tank screen.
    assertEquals(null, ReflectionHelpers.getField(screen, "dataSocket"));
  }

  @Test
  public void spiderVideoShowsItsOwnModesAndActions() throws Exception {
    RobotStandIn robot = StandIn.robot("Tank");
    int mark = robot.log().size();
    ActivityController<MainActivity> m = Screens.open(MainActivity.class, "");
    // The spider button opens the same VideoActivity with a SPIDER id.
    m.get().findViewById(R.id.btn_spdier).performClick();
    assertEquals("SPIDER:666666", shadowOf(m.get()).getNextStartedActivity().getStringExtra("deviceid"));
    ActivityController<VideoActivity> c = Screens.open(VideoActivity.class, "SPIDER:666666");
    VideoActivity screen = c.get();
    // The spider form shows obstacle avoidance and hides humanoid patrol.
    assertEquals(View.VISIBLE, screen.findViewById(R.id.avoid_obstacle).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.tvhumanoid_patrol).getVisibility());
    connected(screen);
    screen.findViewById(R.id.actionText).performClick();
    assertEquals(View.VISIBLE, screen.findViewById(R.id.action_list).getVisibility());
    // Choosing an action sends its packet and closes the action list.
    screen.findViewById(R.id.back_catch).performClick();
    sent(robot, mark, "9029 55550506060100");
    assertEquals(View.GONE, screen.findViewById(R.id.action_list).getVisibility());
    // Obstacle avoidance requests MODE=2 on the mode port.
    screen.findViewById(R.id.avoid_obstacle).performClick();
    sent(robot, mark, "9040 MODE=2");
    screen.findViewById(R.id.hide_view).performClick();
    assertEquals(View.GONE, screen.findViewById(R.id.titleView).getVisibility());
    screen.findViewById(R.id.left_button).performClick();
    Screens.leave(c, m);
  }

  @Test
  public void drawLineRunsTheDrawnPath() throws Exception {
    RobotStandIn robot = StandIn.robot("Tank");
    int mark = robot.log().size();
    ActivityController<DrawLineActivity> c = Screens.open(DrawLineActivity.class, "SPIDER:666666");
    DrawLineActivity screen = c.get();
    connected(screen);
    // Once connected, the drawing screen sends "3" on 9029.
    sent(robot, mark, "9029 3");
    Button play = screen.findViewById(R.id.play_btn);
    // Nothing drawn yet: play does not start.
    play.performClick();
    // The label still reads play, showing that playback did not start without a drawn path.
    assertEquals(screen.getString(R.string.play), play.getText().toString());
    View path = screen.findViewById(R.id.drawPath);
    for (int[] p : new int[][] {{MotionEvent.ACTION_DOWN, 20, 20}, {MotionEvent.ACTION_MOVE, 60, 20},
        {MotionEvent.ACTION_MOVE, 100, 60}, {MotionEvent.ACTION_UP, 100, 60}}) {
      // Each row gives the action, then x and y; the stroke runs from (20,20) to (60,20) to
      // (100,60) and ends there. Down and event times are both 0 and there is no meta state.
      MotionEvent e = MotionEvent.obtain(0, 0, p[0], p[1], p[2], 0);
      path.dispatchTouchEvent(e);
      e.recycle();
    }
    play.performClick();
    // With a path drawn, play starts and its label turns to pause; a second press turns it back to
    // play.
    assertEquals(screen.getString(R.string.pause), play.getText().toString());
    play.performClick();
    assertEquals(screen.getString(R.string.play), play.getText().toString());
    // By now the log also holds this action packet from the drawing run.
    sent(robot, mark, "9029 55550506000100");
    screen.findViewById(R.id.clear_btn).performClick();
    screen.findViewById(R.id.title_left_btn).performClick();
    // Finishing may happen after the click returns, so the test polls for it instead of asserting
    // at once.
    StandIn.until(screen::isFinishing);
    Screens.leave(c);
  }
}
