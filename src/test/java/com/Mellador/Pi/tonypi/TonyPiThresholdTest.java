/*
 * Robolectric tests that reach the LAB threshold activity through a home page's set button and
 * check the values it shows and the RPC lines recorded in the robot's log. setUp takes the robot
 * for "TonyPi_HUMAN" and stores the current log size in mark, so every sent and got check searches
 * only entries logged after that point. open goes from the home page to the threshold screen and
 * waits for its start-up calls. tearDown closes both screens and restores a successful
 * SaveLABValue reply, because the second test replaces it with a refusal.
 */
package com.Mellador.Pi.tonypi;

import static com.Mellador.Pi.Screens.got;
import static com.Mellador.Pi.Screens.leave;
import static com.Mellador.Pi.Screens.sent;
import static com.Mellador.Pi.Screens.streams;
import static com.Mellador.Pi.tonypi.Taps.click;
import static com.Mellador.Pi.tonypi.Taps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.Mellador.Pi.Activity.ClawPi.ClawPiHomePageActivity;
import com.Mellador.Pi.Activity.TonyPi.TonyPi.TonyPiHomePageActivity;
import com.Mellador.Pi.Activity.TonyPi.Tonypi_Set_Threshold_Activity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.Screens;
import com.Mellador.Pi.StandIn;
import com.Mellador.robot.RobotStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The shared LAB threshold screen, opened from the set button of the TonyPi and ClawPi pages. */
@RunWith(RobolectricTestRunner.class)
public class TonyPiThresholdTest {
  private RobotStandIn robot;
  /**
   * Log index that sent and got search from; a test moves it forward to skip lines already
   * checked.
   */
  private int mark;
  private Activity home;
  private Activity screen;

  @Before
  public void setUp() throws Exception {
    robot = StandIn.robot("TonyPi_HUMAN");
    mark = robot.log().size();
  }

  @After
  public void tearDown() {
    leave(screen, home);
    robot.rule("rpc SaveLABValue", "[true, [], \"SaveLABValue\"]");
  }

  /** The screen from a home page's set button, shown once the device says it can adjust LAB. */
  private void open(Class<? extends Activity> page, String name) throws Exception {
    home = Screens.open(page, name).get();
    View set = home.findViewById(R.id.set_button);
    // The button turns visible only after an asynchronous reply, so a tap before this wait would
    // find it hidden.
    StandIn.until(() -> set.getVisibility() == View.VISIBLE);
    screen = tap(home, R.id.set_button, Tonypi_Set_Threshold_Activity.class);
    streams(screen, R.id.video, "?action=stream");
    // Each of these start-up calls has to appear in the log after mark before a test presses
    // anything.
    sent(robot, mark, "LoadFunc [9]");
    sent(robot, mark, "StartFunc []");
    sent(robot, mark, "GetLABValue []");
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  /**
   * The step buttons are driven with a raw down touch and then an up touch at (0, 0), not with
   * performClick.
   */
  private void press(int id) {
    View button = screen.findViewById(id);
    button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
  }

  @Test
  public void fromTonyPiTheReportedColoursAreShownSteppedAndSaved() throws Exception {
    open(TonyPiHomePageActivity.class, "TonyPi_HUMAN");
    // B max reaching 255 shows that the GetLABValue reply for blue has been applied to the fields.
    StandIn.until(() -> text(R.id.B_max_value).equals("255"));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.blue_btn).getVisibility());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.red_btn).getVisibility());
    assertEquals("0", text(R.id.L_min_value));
    assertEquals("253", text(R.id.L_max_value));
    // A SetLABValue is already logged before any press, so the later checks have to match on the
    // message content.
    sent(robot, mark, "SetLABValue");
    press(R.id.L_min_add);
    assertEquals("1", text(R.id.L_min_value));
    // Pressing L min add moves L from 0 to 1, so the blue minimum sent becomes [1,1,2] while the
    // maximum stays [253,254,255].
    String set = sent(robot, mark, "\"min\":[1,1,2]");
    assertTrue(set, set.contains("SetLABValue") && set.contains("\"color\":\"blue\"")
        && set.contains("\"max\":[253,254,255]"));
    // A max minus lowers the middle maximum from 254 to 253, giving [253,253,255].
    press(R.id.A_max_minus);
    sent(robot, mark, "\"max\":[253,253,255]");
    // Switching to red loads the red bounds, seen as L min 10 and B max 220.
    click(screen, R.id.red_btn);
    StandIn.until(() -> text(R.id.L_min_value).equals("10"));
    assertEquals("220", text(R.id.B_max_value));
    sent(robot, mark, "\"color\":\"red\"");
    click(screen, R.id.save_btn);
    sent(robot, mark, "SaveLABValue []");
    StandIn.until(() -> screen.getString(R.string.save_success).equals(ShadowToast.getTextOfLatestToast()));
    click(screen, R.id.instruction_btn);
    // The instruction button shows its help as a fragment.
    StandIn.until(() -> screen.getFragmentManager().getFragments().size() > 0);
    sent(robot, mark, "Heartbeat []");
    click(screen, R.id.left_button);
    sent(robot, mark, "UnloadFunc []");
    assertTrue(screen.isFinishing());
  }

  @Test
  public void aBoundAtItsLimitStaysAndVibratesAndARefusedSaveShowsAnError() throws Exception {
    // A false first element makes the device refuse the save.
    robot.rule("rpc SaveLABValue", "[false, [], \"SaveLABValue\"]");
    open(ClawPiHomePageActivity.class, "ClawPi");
    StandIn.until(() -> text(R.id.B_max_value).equals("255"));
    sent(robot, mark, "SetLABValue");
    // With mark moved here, the final check covers only the presses at the limits and the save.
    mark = robot.log().size();
    // L min is already 0 and B max already 255, so both presses leave the values unchanged and
    // cause a 30 ms vibration instead.
    press(R.id.L_min_minus);
    press(R.id.B_max_add);
    assertEquals("0", text(R.id.L_min_value));
    assertEquals("255", text(R.id.B_max_value));
    Vibrator vibrator = (Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE);
    assertEquals(30, shadowOf(vibrator).getMilliseconds());
    click(screen, R.id.save_btn);
    sent(robot, mark, "SaveLABValue []");
    StandIn.until(() -> screen.getString(R.string.unknow_error).equals(ShadowToast.getTextOfLatestToast()));
    // Neither press at a limit nor the refused save sends a new SetLABValue.
    assertFalse(got(robot, mark, "SetLABValue"));
  }
}
