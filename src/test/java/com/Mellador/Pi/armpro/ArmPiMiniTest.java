/*
 * Drives each screen reachable from ArmPiMiniHomePageActivity under Robolectric and checks the
 * command text the robot records on port 9030, together with labels, panels and dialogs on screen.
 * setUp stores the robot's current log size in mark, and every check passes an index like it to
 * sent so that only messages logged after that point can match. Each test opens a screen, passes
 * it to Screens.streams, clicks or presses its buttons, and then checks the log. Closing with
 * Screens.close comes before the UnloadFunc checks, because those checks only pass once the screen
 * has been left.
 */
package com.Mellador.Pi.armpro;

import static com.Mellador.Pi.Screens.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Mellador.Pi.Activity.ArmPiMini.ArmPiMiniHomePageActivity;
import com.Mellador.Pi.Activity.ArmPiMini.ArmPiMini_Color_Recognize_Activity;
import com.Mellador.Pi.Activity.ArmPiMini.ArmPiMini_Color_Sorting_Activity;
import com.Mellador.Pi.Activity.ArmPiMini.ArmPiMini_Control2_Activity;
import com.Mellador.Pi.Activity.ArmPiMini.ArmPiMini_Control_Activity;
import com.Mellador.Pi.Activity.ArmPiMini.ArmPiMini_Intelligent_Stacking_Activity;
import com.Mellador.Pi.Activity.ArmPiMini.ArmPiMini_Object_Tracking_Activity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.Screens;
import com.Mellador.Pi.StandIn;
import com.Mellador.robot.RobotStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The ArmPi mini home page and its screens, against the stand-in's JSON-RPC port 9030. */
@RunWith(RobolectricTestRunner.class)
public class ArmPiMiniTest {
  /**
   * Stream suffix that every screen here is expected to load into its R.id.video view; one
   * constant serves all tests because each screen uses the same path.
   */
  private static final String STREAM = "?action=stream?dummy=param.mjpg";
  private RobotStandIn robot;
  /**
   * Log index taken before the test acts, so entries already in the robot's log cannot satisfy
   * this test's checks; subList(mark, size) elsewhere relies on the same meaning.
   */
  private int mark;

  @Before
  public void setUp() throws Exception {
    // The "ArmPiMini" id passed here is the same one given to Screens.open and StandIn.pick, so
    // screens and robot refer to the same device.
    robot = StandIn.robot("ArmPiMini");
    mark = robot.log().size();
  }

  private ArmPiMiniHomePageActivity home() {
    return Screens.open(ArmPiMiniHomePageActivity.class, "ArmPiMini").get();
  }

  /**
   * Casts to TextView, so id must name a TextView in a's layout; any other view type throws
   * ClassCastException, and an absent id gives a NullPointerException.
   */
  private static String text(android.app.Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  @Test
  public void controlFromTheStartStepsServosUpToTheirLimits() throws Exception {
    // Reaches the home page through MainActivity's start path instead of opening it directly, so
    // this one test also covers the navigation into the device list.
    MainActivity list = StandIn.fromStart(R.id.primarykit_btn, 3, MainActivity.class);
    ArmPiMiniHomePageActivity home = StandIn.pick(list, "ArmPiMini", ArmPiMiniHomePageActivity.class);
    // The home page's horizontal list must hold five tiles, which are the indices 0 to 4 used by
    // the tests below.
    assertEquals(5, ((ViewGroup) home.findViewById(R.id.id_hsll)).getChildCount());
    ActivityController<ArmPiMini_Control2_Activity> c =
        Screens.tile(home, 0, ArmPiMini_Control2_Activity.class);
    ArmPiMini_Control2_Activity screen = c.get();
    Screens.streams(screen, R.id.video, STREAM);
    // On entry the control screen must load function 1 and send a multi-servo command before any
    // button is pressed.
    sent(robot, mark, "9030 LoadFunc [1]");
    sent(robot, mark, "9030 SetPWMServo [1000,5,1,0,3,0,4,0,5,0,6,0]");
    // Four presses on left_button1; the label then reads 6 and the matching message ends in 6, so
    // the last command and the shown value agree.
    for (int i = 0; i < 4; i++) {
      Screens.press(screen.findViewById(R.id.left_button1));
    }
    sent(robot, mark, "9030 SetPWMServo [50,1,1,6]");
    assertEquals(screen.getString(R.string.armpi_hand) + "6", text(screen, R.id.servo1Text));
    Screens.press(screen.findViewById(R.id.left_button2));
    // A single press on left_button2 takes the ID3 label to -2, so this button moves its servo the
    // opposite way from left_button1.
    sent(robot, mark, "9030 SetPWMServo [50,1,3,-2]");
    assertEquals("ID3:-2", text(screen, R.id.servo2Text));
    Screens.press(screen.findViewById(R.id.right_button5));
    sent(robot, mark, "9030 SetPWMServo [50,1,6,2]");
    assertEquals(screen.getString(R.string.armpi_bottom) + "2", text(screen, R.id.servo5Text));
    // After reset only a Heartbeat entry is checked; the servo labels are not checked again.
    screen.findViewById(R.id.reset_btn).performClick();
    sent(robot, mark, "9030 Heartbeat");
    Screens.close(c);
    // UnloadFunc is checked only after close, because leaving the screen is what unloads the
    // function.
    sent(robot, mark, "9030 UnloadFunc");
  }

  @Test
  public void colorRecognitionReloadsAndRestartsAfterAPause() throws Exception {
    ActivityController<ArmPiMini_Color_Recognize_Activity> c =
        Screens.tile(home(), 1, ArmPiMini_Color_Recognize_Activity.class);
    ArmPiMini_Color_Recognize_Activity screen = c.get();
    Screens.streams(screen, R.id.video, STREAM);
    assertEquals(screen.getString(R.string.armpi_mini_color_recognition), text(screen, R.id.title_text));
    // Colour recognition is tile 1 and loads function 2 on entry.
    sent(robot, mark, "9030 LoadFunc [2]");
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc");
    // Pausing must unload the function even while it is running.
    c.pause();
    sent(robot, mark, "9030 UnloadFunc");
    // A fresh index is taken after the pause so that the LoadFunc [2] and StartFunc found next can
    // only come from the resume, not from the first entry.
    int paused = robot.log().size();
    c.resume();
    sent(robot, paused, "9030 LoadFunc [2]");
    // No click happens between resume and this check, so the resume itself restarts the function
    // that was running before the pause.
    sent(robot, paused, "9030 StartFunc");
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, paused, "9030 StopFunc");
    // The threshold button opens a screen from the TonyPi package; the check compares the class
    // name of the next started intent.
    screen.findViewById(R.id.goto_threshold_btn).performClick();
    assertEquals("com.Mellador.Pi.Activity.TonyPi.Tonypi_Set_Threshold_Activity",
        org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    Screens.close(c);
  }

  @Test
  public void colorSortingSendsItsColours() throws Exception {
    ActivityController<ArmPiMini_Color_Sorting_Activity> c =
        Screens.tile(home(), 2, ArmPiMini_Color_Sorting_Activity.class);
    ArmPiMini_Color_Sorting_Activity screen = c.get();
    Screens.streams(screen, R.id.video, STREAM);
    sent(robot, mark, "9030 LoadFunc [3]");
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc");
    // Starting sorting sends the three colours red, green and blue without any colour being picked
    // on screen.
    sent(robot, mark, "9030 ColorSorting [\"red\",\"green\",\"blue\"]");
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StopFunc");
    // The back arrow finishes the screen without any message being checked.
    screen.findViewById(R.id.left_button).performClick();
    assertTrue(screen.isFinishing());
    Screens.close(c);
  }

  @Test
  public void objectTrackingTakesColoursOnlyWhileOn() throws Exception {
    ActivityController<ArmPiMini_Object_Tracking_Activity> c =
        Screens.tile(home(), 3, ArmPiMini_Object_Tracking_Activity.class);
    ArmPiMini_Object_Tracking_Activity screen = c.get();
    Screens.streams(screen, R.id.video, STREAM);
    sent(robot, mark, "9030 LoadFunc [4]");
    // Red is clicked before tracking is switched on, so its panel must stay GONE: colour picks are
    // ignored while the function is off.
    screen.findViewById(R.id.bt_red).performClick();
    assertEquals(View.GONE, screen.findViewById(R.id.ll_color_red).getVisibility());
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc");
    // Once running, red sends ColorTracking and shows its panel.
    screen.findViewById(R.id.bt_red).performClick();
    sent(robot, mark, "9030 ColorTracking [\"red\"]");
    assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_color_red).getVisibility());
    // Picking blue shows its panel and hides red's, so only one colour panel is visible at a time.
    screen.findViewById(R.id.bt_blue).performClick();
    sent(robot, mark, "9030 ColorTracking [\"blue\"]");
    assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_color_blue).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.ll_color_red).getVisibility());
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StopFunc");
    Screens.close(c);
  }

  @Test
  public void stackingStartsAndStops() throws Exception {
    ActivityController<ArmPiMini_Intelligent_Stacking_Activity> c =
        Screens.tile(home(), 4, ArmPiMini_Intelligent_Stacking_Activity.class);
    ArmPiMini_Intelligent_Stacking_Activity screen = c.get();
    Screens.streams(screen, R.id.video, STREAM);
    assertEquals(screen.getString(R.string.armpi_mini_stacking), text(screen, R.id.title_text));
    // Stacking is tile 4 and loads function 5; as on the control screen, closing it sends
    // UnloadFunc.
    sent(robot, mark, "9030 LoadFunc [5]");
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc");
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StopFunc");
    Screens.close(c);
    sent(robot, mark, "9030 UnloadFunc");
  }

  @Test
  public void gestureControlCentresStepsAndShowsItsInstructions() throws Exception {
    // This screen is opened by class rather than through a tile, and the controller is given
    // window focus before the screen is used.
    ActivityController<ArmPiMini_Control_Activity> c = Screens.open(ArmPiMini_Control_Activity.class, "ArmPiMini");
    ArmPiMini_Control_Activity screen = c.windowFocusChanged(true).get();
    Screens.streams(screen, R.id.video, STREAM);
    sent(robot, mark, "9030 SetPWMServo [1000,5,1,0,3,0,4,0,5,0,6,0]");
    // One press on ibtn_left1 sends a single-servo command ending in 2.
    Screens.press(screen.findViewById(R.id.ibtn_left1));
    sent(robot, mark, "9030 SetPWMServo [20,1,1,2]");
    // ibtn_right3 sends to servo 6, and tv3 shows the same 2 that ends the message.
    Screens.press(screen.findViewById(R.id.ibtn_right3));
    sent(robot, mark, "9030 SetPWMServo [20,1,6,2]");
    assertEquals("2", text(screen, R.id.tv3));
    // The middle button centres that servo: the message ends in 0, as does the label.
    screen.findViewById(R.id.ibtn_middle3).performClick();
    sent(robot, mark, "9030 SetPWMServo [500,1,6,0]");
    assertEquals("0", text(screen, R.id.tv3));
    // bt_1 shows an AlertDialog; bt1 inside its content dismisses it.
    screen.findViewById(R.id.bt_1).performClick();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    dialog.findViewById(R.id.bt1).performClick();
    assertFalse(dialog.isShowing());
    // After bt_ is clicked, tv1 must read 0.
    screen.findViewById(R.id.bt_).performClick();
    assertEquals("0", text(screen, R.id.tv1));
    Screens.close(c);
    sent(robot, mark, "9030 UnloadFunc");
  }
}
