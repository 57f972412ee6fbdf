/*
 * Drives the PuppyPi V1 home page and three of the screens it opens under Robolectric, checking
 * widgets on one side and the robot's message log on the other. Each test notes the log size
 * before it acts and passes that mark to every sent check, so the checks cover the messages the
 * test's own steps produce. Screens are reached by tapping home tiles by index: 0 is control, 1 is
 * show mode, 2 is colour tracking and 5 is line tracking. Each test reaches the robot again
 * through StandIn.robot by model name, so the one reply rule a test changes is put back in a
 * finally block.
 */
package com.Mellador.Pi.puppymaster;

import static com.Mellador.Pi.Screens.close;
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

import com.Mellador.Pi.Activity.Puppy.PuppyPi_Show_Mode_Activity;
import com.Mellador.Pi.Activity.Puppy.V1.PuppyPiV1HomePageActivity;
import com.Mellador.Pi.Activity.Puppy.V1.PuppyPiV1_Color_Tracking_Activity;
import com.Mellador.Pi.Activity.Puppy.V1.PuppyPiV1_Control_Activity;
import com.Mellador.Pi.Activity.Puppy.V1.PuppyPiV1_LineTrackingActivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.Screens;
import com.Mellador.Pi.StandIn;
import com.Mellador.robot.RobotStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The PuppyPi V1 home page and its own screens. */
@RunWith(RobolectricTestRunner.class)
public class PuppyPiV1Test {

  /**
   * String.valueOf turns a missing toast into the text "null", so the equals checks inside until
   * lambdas return false rather than throw.
   */
  private static String toast() {
    return String.valueOf(ShadowToast.getTextOfLatestToast());
  }

  /**
   * Each call builds its own home page for model "PuppyPi_1.0", taps the tile at index and returns
   * the controller of the screen that tile starts.
   */
  private static <T extends Activity> ActivityController<T> fromHome(int index, Class<T> type) {
    PuppyPiV1HomePageActivity home = Screens.open(PuppyPiV1HomePageActivity.class, "PuppyPi_1.0").get();
    return Screens.tile(home, index, type);
  }

  /**
   * Goes through Screens.field by the field's name and unboxes the result, so this string must
   * keep matching the activity's field.
   */
  private static int curColor(Activity screen) throws Exception {
    return (int) Screens.field(screen, "curColor");
  }

  @Test
  public void controlFromTheStartPosesWalksAndResets() throws Exception {
    RobotStandIn robot = StandIn.robot("PuppyPi_1.0");
    // Taken before the start screen is shown, so the messages sent on opening the control screen
    // fall after the mark.
    int mark = robot.log().size();
    MainActivity list = StandIn.fromStart(R.id.advancedkit_btn, 2, MainActivity.class);
    PuppyPiV1HomePageActivity home = StandIn.pick(list, "PuppyPi_1.0", PuppyPiV1HomePageActivity.class);
    // The home strip holds seven tiles, and for this model the set button stays gone.
    assertEquals(7, ((ViewGroup) home.findViewById(R.id.id_hsll)).getChildCount());
    assertEquals(View.GONE, home.findViewById(R.id.set_button).getVisibility());
    // Tile 1 is tapped without an expected type; the next started intent must name the shared show
    // mode activity in the Puppy package, not a V1 class.
    Screens.tile(home, 1);
    assertEquals(PuppyPi_Show_Mode_Activity.class.getName(),
        shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    ActivityController<PuppyPiV1_Control_Activity> c = Screens.tile(home, 0, PuppyPiV1_Control_Activity.class);
    PuppyPiV1_Control_Activity screen = c.get();
    // Opening control must stream the raw USB camera topic, call go_home and set servo 11 to pulse
    // 500 with time 500.
    streams(screen, R.id.video, "stream?topic=/usb_cam/image_raw");
    sent(robot, mark, "\"service\":\"/puppy_control/go_home\"");
    sent(robot, mark, "\"msg\":{\"id\":11,\"pulse\":500,\"time\":500}");

    // Pitch centre is 150 here; attention puts height and pitch back.
    screen.findViewById(R.id.senior_button).performClick();
    assertEquals(View.VISIBLE, screen.findViewById(R.id.attention_btn).getVisibility());
    ((SeekBar) screen.findViewById(R.id.seekbar)).setProgress(300);
    // Progress 300 must go out as pitch 0.26 with yaw 0 and height still -10.
    sent(robot, mark, "\"pitch\":0.26,\"yaw\":0,\"height\":-10");
    // The stop callback with value 80 changes only height, to -13, while pitch stays at 0.26.
    screen.onStop(null, 80);
    sent(robot, mark, "\"pitch\":0.26,\"yaw\":0,\"height\":-13");
    screen.findViewById(R.id.attention_btn).performClick();
    sent(robot, mark, "\"pitch\":0,\"yaw\":0,\"height\":-10");
    // After attention the size label reads "0.0".
    assertEquals("0.0", ((TextView) screen.findViewById(R.id.tv_size1)).getText().toString());

    // Down and up on both buttons of the third servo row, which ends with servo 11 at pulse 510
    // sent with time 0 and the row's label showing 510.
    touch(screen.findViewById(R.id.left_3), MotionEvent.ACTION_DOWN);
    touch(screen.findViewById(R.id.left_3), MotionEvent.ACTION_UP);
    touch(screen.findViewById(R.id.right_3), MotionEvent.ACTION_DOWN);
    touch(screen.findViewById(R.id.right_3), MotionEvent.ACTION_UP);
    sent(robot, mark, "\"msg\":{\"id\":11,\"pulse\":510,\"time\":0}");
    assertEquals("510", ((TextView) screen.findViewById(R.id.slider3_value)).getText().toString());
    screen.findViewById(R.id.reset_btn).performClick();
    // Reset puts the label back at 500, the pulse the screen set when it opened.
    assertEquals("500", ((TextView) screen.findViewById(R.id.slider3_value)).getText().toString());
    // Held, minus keeps stepping down as its tap does.
    touch(screen.findViewById(R.id.left_1), MotionEvent.ACTION_DOWN);
    // Holds the button for 800 ms of real time before release, so repeated steps have time to run.
    Thread.sleep(800);
    StandIn.until(() -> true);
    touch(screen.findViewById(R.id.left_1), MotionEvent.ACTION_UP);
    TextView first = screen.findViewById(R.id.slider1_value);
    // Only a value below 1480 is required, because the number of repeated steps depends on timing;
    // the text itself is the failure message.
    assertTrue(first.getText().toString(), Integer.parseInt(first.getText().toString()) < 1480);

    // Senior mode: 270 at level 5 walks back at twice the level.
    screen.onDirection(270, 5);
    // Matched by prefix: x -10 and y 0, whatever the fields after them.
    sent(robot, mark, "\"msg\":{\"x\":-10,\"y\":0,");
    // A fresh mark after the walk, so the zero-velocity check is matched only against what
    // direction -1 sends.
    int stop = robot.log().size();
    screen.onDirection(-1, 0);
    sent(robot, stop, "\"msg\":{\"x\":0,\"y\":0,\"yaw_rate\":0}");
    close(c);
  }

  @Test
  public void colorTrackingPicksAColourAndSetsItsThreshold() throws Exception {
    RobotStandIn robot = StandIn.robot("PuppyPi_1.0");
    int mark = robot.log().size();
    ActivityController<PuppyPiV1_Color_Tracking_Activity> c =
        fromHome(2, PuppyPiV1_Color_Tracking_Activity.class);
    PuppyPiV1_Color_Tracking_Activity screen = c.get();
    streams(screen, R.id.video, "stream?topic=/object_tracking/image_result");
    // Opening the screen calls the enter service before any user action.
    sent(robot, mark, "\"service\":\"/object_tracking/enter\"");
    // Screens.connected is called before the start switch is clicked.
    Screens.connected(screen);
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/object_tracking/set_running\",\"args\":{\"data\":true}");
    assertEquals(screen.getString(R.string.start_tracking), toast());

    SeekBar threshold = screen.findViewById(R.id.color_seekbar);
    // The threshold bar opens at 30.
    assertEquals(30, threshold.getProgress());
    threshold.setProgress(50);
    // setProgress does not call onStopTrackingTouch, and the threshold is expected only once
    // tracking stops, so the test calls the listener itself.
    shadowOf(threshold).getOnSeekBarChangeListener().onStopTrackingTouch(threshold);
    sent(robot, mark, "\"service\":\"/object_tracking/set_threshold\",\"args\":{\"data\":0.55}");
    // Progress 50 is sent and shown as 0.55.
    assertEquals("0.55", ((TextView) screen.findViewById(R.id.color_threshold_tv)).getText().toString());

    // The picked point goes out as a fraction of the video: the picker starts at its centre.
    View video = screen.findViewById(R.id.video);
    // With left and top still 0, the video becomes 640 by 480, so its centre, 320 and 240, goes
    // out as x 0.5 and y 0.5.
    video.setRight(640);
    video.setBottom(480);
    // The first click shows the picker; the second confirms it and sends the set and get calls.
    screen.findViewById(R.id.choose_color_btn).performClick();
    assertEquals(View.VISIBLE, screen.findViewById(R.id.circle_picker).getVisibility());
    screen.findViewById(R.id.choose_color_btn).performClick();
    sent(robot, mark, "\"service\":\"/object_tracking/set_target_color\",\"args\":{\"data\":{\"x\":0.5,\"y\":0.5,\"z\":0}}");
    sent(robot, mark, "\"service\":\"/object_tracking/get_target_color\"");
    String got = screen.getString(R.string.getting_color_success);
    // The reply to get_target_color arrives later, so the test waits for the success toast.
    StandIn.until(() -> got.equals(toast()));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.color_circle).getVisibility());
    // Only the alpha byte is compared: the picked colour must be fully opaque, whatever its red,
    // green and blue.
    assertEquals(0xFF000000, curColor(screen) & 0xFF000000);
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/object_tracking/set_running\",\"args\":{\"data\":false}");
    // Stopping hides the colour circle as INVISIBLE, not GONE.
    assertEquals(View.INVISIBLE, screen.findViewById(R.id.color_circle).getVisibility());
    // A mark taken just before close, so the exit call is found among what closing sends.
    int left = robot.log().size();
    close(c);
    sent(robot, left, "\"service\":\"/object_tracking/exit\"");
  }

  @Test
  public void lineTrackingReportsAColourReplyItCannotSplit() throws Exception {
    RobotStandIn robot = StandIn.robot("PuppyPi_1.0");
    // The rule makes the colour reply a message with only two comma parts, "0,0", instead of
    // three.
    robot.rule("ws /visual_patrol/get_target_color", "{\"success\":true,\"message\":\"0,0\"}");
    try {
      int mark = robot.log().size();
      ActivityController<PuppyPiV1_LineTrackingActivity> c =
          fromHome(5, PuppyPiV1_LineTrackingActivity.class);
      PuppyPiV1_LineTrackingActivity screen = c.get();
      streams(screen, R.id.video, "stream?topic=/visual_patrol/image_result");
      sent(robot, mark, "\"service\":\"/visual_patrol/enter\"");
      Screens.connected(screen);
      screen.findViewById(R.id.switch_button).performClick();
      sent(robot, mark, "\"service\":\"/visual_patrol/set_running\",\"args\":{\"data\":true}");
      // Picker opened and confirmed without giving the video a size.
      screen.findViewById(R.id.choose_color_btn).performClick();
      screen.findViewById(R.id.choose_color_btn).performClick();
      sent(robot, mark, "\"service\":\"/visual_patrol/get_target_color\"");
      String failed = screen.getString(R.string.getting_color_failed);
      // Waits for the failed toast, which follows the reply asynchronously.
      StandIn.until(() -> failed.equals(toast()));
      // The bad reply must not show the colour circle.
      assertFalse(screen.findViewById(R.id.color_circle).getVisibility() == View.VISIBLE);
      close(c);
    } finally {
      // Puts back the three-part reply, so other tests that ask for the line colour do not get
      // "0,0".
      robot.rule("ws /visual_patrol/get_target_color", "{\"success\":true,\"message\":\"0,0,255\"}");
    }
  }
}
