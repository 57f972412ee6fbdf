/*
 * Drives the ArmPi side of the app under Robolectric and checks each user action by what the robot
 * object from StandIn.robot("ArmPi") logs. Port 9030 entries carry a JSON-RPC method and its
 * params, 9029 entries carry hex servo packets, and 9040 carries the keep-alive text. Each test
 * stores the log size in mark first, so its checks only see entries logged after that point. The
 * home-page screens are entered by tile index; each one sends LoadFunc with its own number on
 * opening, StartFunc and StopFunc from its switch, and UnloadFunc on leaving. Every test ends with
 * Screens.leave on the controllers it opened.
 */
package com.Mellador.Pi.armpi;

import static com.Mellador.Pi.Screens.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Mellador.Pi.Activity.ARM.ArmHomePageActivity;
import com.Mellador.Pi.Activity.ARM.ArmPi.ArmPiHomePageActivity;
import com.Mellador.Pi.Activity.ARM.ArmPi.ArmPi_Color_Sorting_Activity;
import com.Mellador.Pi.Activity.ARM.ArmPi.ArmPi_Color_Tracking_Activity;
import com.Mellador.Pi.Activity.ARM.ArmPi.ArmPi_Control_Activity;
import com.Mellador.Pi.Activity.ARM.ArmPi.ArmPi_Intelligent_Palletizing_Activity;
import com.Mellador.Pi.Activity.ARM.ArmPi.ArmPi_Position_Correction_Activity;
import com.Mellador.Pi.Activity.ARM.ArmPi.ArmPi_Voice_Control_Activity;
import com.Mellador.Pi.Activity.ArmActivity;
import com.Mellador.Pi.Activity.TonyPi.Tonypi_Set_Threshold_Activity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.Screens;
import com.Mellador.Pi.StandIn;
import com.Mellador.Pi.utils.Parameters;
import com.Mellador.robot.RobotStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

/** The Arm kit page, the ArmPi home page and its six screens (JSON-RPC on 9030), ArmActivity. */
@RunWith(RobolectricTestRunner.class)
public class ArmPiTest {
  /**
   * Video address every camera screen here must load: port 8080 on StandIn.HOST with the stream
   * action, compared as an exact string.
   */
  private static final String STREAM = "http://" + StandIn.HOST + ":8080/?action=stream";

  @Test
  public void positionCorrectionFromTheStart() throws Exception {
    RobotStandIn robot = StandIn.robot("ArmPi");
    // Log size before the test acts; every sent and count call below looks only at entries after
    // it.
    int mark = robot.log().size();
    ArmHomePageActivity kit = StandIn.fromStart(R.id.advancedkit_btn, 3, ArmHomePageActivity.class);
    // The kit page lists two entries, and the second one (index 1) leads to the arm device list.
    assertEquals(2, ((ViewGroup) kit.findViewById(R.id.id_hsll)).getChildCount());
    ((ViewGroup) kit.findViewById(R.id.id_hsll)).getChildAt(1).findViewById(R.id.horizon_img).performClick();
    // Clicking that entry switches Parameters.name to "ARM" before the device list opens, so the
    // list is filtered for arm robots.
    assertEquals("ARM", Parameters.name);
    MainActivity list = StandIn.next(kit, MainActivity.class);
    ActivityController<ArmPiHomePageActivity> h = Arm.pick(list, "ArmPi", ArmPiHomePageActivity.class);
    ArmPiHomePageActivity home = h.get();
    assertEquals(6, ((ViewGroup) home.findViewById(R.id.id_hsll)).getChildCount());
    // The home page opens with an intro dialog that must be dismissed with its bt button before
    // the tiles are used.
    AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(intro.isShowing());
    intro.findViewById(R.id.bt).performClick();
    assertFalse(intro.isShowing());
    // The home page asks HaveLABAdjust on opening; set_button becomes visible only after a good
    // reply, so the test waits for it rather than reading it at once.
    sent(robot, mark, "9030 HaveLABAdjust []");
    View set = home.findViewById(R.id.set_button);
    StandIn.until(() -> set.getVisibility() == View.VISIBLE);
    set.performClick();
    // The threshold screen is reached from the ArmPi home page and gets the robot's host as the
    // deviceip extra.
    Intent threshold = shadowOf(home).getNextStartedActivity();
    assertEquals(Tonypi_Set_Threshold_Activity.class.getName(), threshold.getComponent().getClassName());
    assertEquals(StandIn.HOST, threshold.getStringExtra("deviceip"));

    ActivityController<ArmPi_Position_Correction_Activity> c =
        Screens.tile(home, 0, ArmPi_Position_Correction_Activity.class);
    ArmPi_Position_Correction_Activity screen = c.get();
    assertEquals(STREAM, Screens.url(screen, R.id.video));
    // Tile 0 loads function 6, so tile index and LoadFunc number are not the same for this screen.
    sent(robot, mark, "9030 LoadFunc [6]");
    // Pressing ll_1 before the switch is on sends nothing; together with the later presses this
    // gives three ll_1 clicks but only one FinishFunc, checked after the pause below.
    screen.findViewById(R.id.ll_1).performClick();
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc []");
    screen.findViewById(R.id.ll_1).performClick();
    sent(robot, mark, "9030 FinishFunc []");
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StopFunc []");
    screen.findViewById(R.id.ll_1).performClick();
    // Gives any stray FinishFunc from the last press, made while stopped, time to reach the log
    // before the count is checked.
    Thread.sleep(200);
    assertEquals(1, Screens.count(robot, mark, "FinishFunc"));
    screen.findViewById(R.id.ll_2).performClick();
    // The guide dialog pages by hiding one panel and showing the next: bt2 shows rl1 and hides
    // rl2, bt5 shows rl4 and hides rl1, and bt7 closes the dialog.
    AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
    guide.findViewById(R.id.bt2).performClick();
    assertEquals(View.VISIBLE, guide.findViewById(R.id.rl1).getVisibility());
    assertEquals(View.GONE, guide.findViewById(R.id.rl2).getVisibility());
    guide.findViewById(R.id.bt5).performClick();
    assertEquals(View.VISIBLE, guide.findViewById(R.id.rl4).getVisibility());
    assertEquals(View.GONE, guide.findViewById(R.id.rl1).getVisibility());
    guide.findViewById(R.id.bt7).performClick();
    assertFalse(guide.isShowing());
    // The back button both unloads the function on the robot and finishes the screen.
    screen.findViewById(R.id.left_button).performClick();
    sent(robot, mark, "9030 UnloadFunc []");
    assertTrue(screen.isFinishing());
    Screens.leave(c, h);
  }

  @Test
  public void thresholdButtonStaysHiddenWithoutAGoodReply() throws Exception {
    RobotStandIn robot = StandIn.robot("ArmPi");
    // Two bad replies are tried in turn: a false result and a bare string that is not a result
    // list. Neither may reveal the threshold button.
    for (String reply : new String[] {"[false, [], \"HaveLABAdjust\"]", "\"busy\""}) {
      robot.rule("rpc HaveLABAdjust", reply);
      int mark = robot.log().size();
      ActivityController<ArmPiHomePageActivity> c = Screens.open(ArmPiHomePageActivity.class, "ArmPi");
      sent(robot, mark, "9030 HaveLABAdjust");
      // Gives the reply time to arrive and be handled before the button's visibility is read;
      // otherwise the check could pass only because no reply had been processed yet.
      Thread.sleep(300);
      StandIn.until(() -> true);
      assertEquals(View.GONE, c.get().findViewById(R.id.set_button).getVisibility());
      Screens.leave(c);
    }
    // Puts back the good reply so that tests run after this one, against the same robot, still see
    // the threshold button.
    robot.rule("rpc HaveLABAdjust", "[true, [], \"HaveLABAdjust\"]");
  }

  @Test
  public void controlStepsTheServosWithinTheirLimits() throws Exception {
    RobotStandIn robot = StandIn.robot("ArmPi");
    int mark = robot.log().size();
    ActivityController<ArmPiHomePageActivity> h = Screens.open(ArmPiHomePageActivity.class, "ArmPi");
    ActivityController<ArmPi_Control_Activity> c = Screens.tile(h.get(), 1, ArmPi_Control_Activity.class);
    ArmPi_Control_Activity screen = c.get();
    // On opening, the control screen sends one message that sets all six servos to 500, then loads
    // function 1.
    sent(robot, mark, "9030 SetBusServoPulse [1000,6,1,500,2,500,3,500,4,500,5,500,6,500]");
    sent(robot, mark, "9030 LoadFunc [1]");
    TextView tv1 = screen.findViewById(R.id.tv1);
    // Each press steps a servo by 10 from the number shown in its text view: tv1 goes 500 + 10 =
    // 510, and the message ends in that same value.
    Screens.press(screen.findViewById(R.id.ibtn_left1));
    sent(robot, mark, "9030 SetBusServoPulse [20,1,1,510]");
    assertEquals("510", tv1.getText().toString());
    Screens.press(screen.findViewById(R.id.ibtn_right3));
    // The tv3 buttons address servo 6 in the message, and the right button steps down: 500 - 10 =
    // 490.
    sent(robot, mark, "9030 SetBusServoPulse [20,1,6,490]");
    assertEquals("490", ((TextView) screen.findViewById(R.id.tv3)).getText().toString());
    // Servo 1 is capped at 700: the step that reaches it is sent, the next one is not.
    tv1.setText("695");
    // 695 + 10 would be 705, so the step is clamped and sends 700.
    Screens.press(screen.findViewById(R.id.ibtn_left1));
    sent(robot, mark, "9030 SetBusServoPulse [20,1,1,700]");
    Screens.press(screen.findViewById(R.id.ibtn_left1));
    assertEquals("700", tv1.getText().toString());
    // The middle button recentres servo 2 to 500 in a single message of its own.
    screen.findViewById(R.id.ibtn_middle2).performClick();
    sent(robot, mark, "9030 SetBusServoPulse [500,1,2,500]");
    // Only one 700 message is in the log, which proves the second press at the cap sent nothing.
    assertEquals(1, Screens.count(robot, mark, "[20,1,1,700]"));
    // A minus step off the cap lets the next plus step reach it again.
    Screens.press(screen.findViewById(R.id.ibtn_right1));
    sent(robot, mark, "9030 SetBusServoPulse [20,1,1,690]");
    Screens.press(screen.findViewById(R.id.ibtn_left1));
    // 690 + 10 reaches the cap again, so a second 700 message appears.
    StandIn.until(() -> Screens.count(robot, mark, "[20,1,1,700]") == 2);
    c.windowFocusChanged(true);
    screen.findViewById(R.id.bt_).performClick();
    // The reset message now appears twice: once from opening the screen and once from the reset
    // button, after which tv1 shows 500 again.
    StandIn.until(() -> Screens.count(robot, mark, "[1000,6,1,500,2,500,3,500,4,500,5,500,6,500]") == 2);
    assertEquals("500", tv1.getText().toString());
    screen.findViewById(R.id.bt_1).performClick();
    AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
    guide.findViewById(R.id.bt1).performClick();
    assertFalse(guide.isShowing());
    // The system back key unloads the function just as the on-screen back button does.
    screen.onBackPressed();
    sent(robot, mark, "9030 UnloadFunc []");
    Screens.leave(c, h);
  }

  @Test
  public void colorTrackingNeedsTheSwitchBeforeAColour() throws Exception {
    RobotStandIn robot = StandIn.robot("ArmPi");
    int mark = robot.log().size();
    ActivityController<ArmPiHomePageActivity> h = Screens.open(ArmPiHomePageActivity.class, "ArmPi");
    ActivityController<ArmPi_Color_Tracking_Activity> c = Screens.tile(h.get(), 2, ArmPi_Color_Tracking_Activity.class);
    ArmPi_Color_Tracking_Activity screen = c.get();
    assertEquals(STREAM, Screens.url(screen, R.id.video));
    sent(robot, mark, "9030 LoadFunc [2]");
    // Choosing a colour while tracking is off only shows a toast and sends no ColorTracking
    // message.
    screen.findViewById(R.id.bt_red).performClick();
    assertEquals(screen.getString(R.string.please_open_color_tracking), ShadowToast.getTextOfLatestToast());
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc []");
    screen.findViewById(R.id.bt_green).performClick();
    sent(robot, mark, "9030 ColorTracking [\"green\"]");
    // Only the chosen colour's marker is shown; picking blue hides green's.
    assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_color_green).getVisibility());
    screen.findViewById(R.id.bt_blue).performClick();
    sent(robot, mark, "9030 ColorTracking [\"blue\"]");
    assertEquals(View.GONE, screen.findViewById(R.id.ll_color_green).getVisibility());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_color_blue).getVisibility());
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StopFunc []");
    // After stopping, the whole colour row stays visible.
    assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_color).getVisibility());
    screen.onBackPressed();
    sent(robot, mark, "9030 UnloadFunc []");
    Screens.leave(c, h);
  }

  @Test
  public void colorSortingSendsTheChosenColoursInOrder() throws Exception {
    RobotStandIn robot = StandIn.robot("ArmPi");
    int mark = robot.log().size();
    ActivityController<ArmPiHomePageActivity> h = Screens.open(ArmPiHomePageActivity.class, "ArmPi");
    ActivityController<ArmPi_Color_Sorting_Activity> c = Screens.tile(h.get(), 3, ArmPi_Color_Sorting_Activity.class);
    ArmPi_Color_Sorting_Activity screen = c.get();
    assertEquals(STREAM, Screens.url(screen, R.id.video));
    sent(robot, mark, "9030 LoadFunc [3]");
    ((CheckBox) screen.findViewById(R.id.checkbox3)).setChecked(true);
    // checkbox3 stands for blue, and each change resends the complete list of checked colours.
    sent(robot, mark, "9030 ColorSorting [\"blue\"]");
    ((CheckBox) screen.findViewById(R.id.checkbox1)).setChecked(true);
    // The list is ordered red, then blue, by checkbox and not by the order they were checked.
    sent(robot, mark, "9030 ColorSorting [\"red\",\"blue\"]");
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc []");
    // StartFunc resends the colours already chosen.
    StandIn.until(() -> Screens.count(robot, mark, "ColorSorting [\"red\",\"blue\"]") == 2);
    ((CheckBox) screen.findViewById(R.id.checkbox1)).setChecked(false);
    ((CheckBox) screen.findViewById(R.id.checkbox3)).setChecked(false);
    // Unchecking every box sends an empty list rather than nothing.
    sent(robot, mark, "9030 ColorSorting []");
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StopFunc []");
    screen.findViewById(R.id.left_button).performClick();
    sent(robot, mark, "9030 UnloadFunc []");
    Screens.leave(c, h);
  }

  @Test
  public void palletizingSendsTheChosenColours() throws Exception {
    RobotStandIn robot = StandIn.robot("ArmPi");
    int mark = robot.log().size();
    ActivityController<ArmPiHomePageActivity> h = Screens.open(ArmPiHomePageActivity.class, "ArmPi");
    ActivityController<ArmPi_Intelligent_Palletizing_Activity> c =
        Screens.tile(h.get(), 4, ArmPi_Intelligent_Palletizing_Activity.class);
    ArmPi_Intelligent_Palletizing_Activity screen = c.get();
    assertEquals(STREAM, Screens.url(screen, R.id.video));
    sent(robot, mark, "9030 LoadFunc [4]");
    ((CheckBox) screen.findViewById(R.id.checkbox2)).setChecked(true);
    // Palletizing uses its own method name; checkbox2 stands for green.
    sent(robot, mark, "9030 ColorPalletizing [\"green\"]");
    ((CheckBox) screen.findViewById(R.id.checkbox1)).setChecked(true);
    ((CheckBox) screen.findViewById(R.id.checkbox3)).setChecked(true);
    // With all three boxes checked, the list again follows checkbox order: red, green, blue.
    sent(robot, mark, "9030 ColorPalletizing [\"red\",\"green\",\"blue\"]");
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc []");
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StopFunc []");
    screen.onBackPressed();
    sent(robot, mark, "9030 UnloadFunc []");
    Screens.leave(c, h);
  }

  @Test
  public void voiceControlStartsAndShowsItsCommands() throws Exception {
    RobotStandIn robot = StandIn.robot("ArmPi");
    int mark = robot.log().size();
    ActivityController<ArmPiHomePageActivity> h = Screens.open(ArmPiHomePageActivity.class, "ArmPi");
    ActivityController<ArmPi_Voice_Control_Activity> c = Screens.tile(h.get(), 5, ArmPi_Voice_Control_Activity.class);
    ArmPi_Voice_Control_Activity screen = c.get();
    assertEquals(STREAM, Screens.url(screen, R.id.video));
    sent(robot, mark, "9030 LoadFunc [5]");
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc []");
    // The voice button opens a dialog listing the commands while tracking is on.
    screen.findViewById(R.id.bt_voice).performClick();
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StopFunc []");
    // The heartbeat goes out about every 2 s while the screen is open.
    sent(robot, mark, "9030 Heartbeat []");
    screen.findViewById(R.id.left_button).performClick();
    sent(robot, mark, "9030 UnloadFunc []");
    Screens.leave(c, h);
  }

  @Test
  public void armActivitySendsServoPacketsOverTcp() throws Exception {
    RobotStandIn robot = StandIn.robot("ArmPi");
    int mark = robot.log().size();
    // ArmActivity is opened with the device id "ARM:666666" and sends binary packets on 9029
    // instead of JSON-RPC.
    ActivityController<ArmActivity> c = Screens.open(ArmActivity.class, "ARM:666666");
    ArmActivity screen = c.get();
    assertEquals(STREAM, Screens.url(screen, R.id.video));
    // The reset in onCreate is dropped while the socket connects; the reset button sends it.
    screen.findViewById(R.id.reset_btn).performClick();
    // One packet resets all six servos together.
    sent(robot, mark, "9029 55551703060A0001DC0502DC0503DC0504DC0505DC0506DC05");
    // Servo 1 is held to 500..1500: plus from the middle stays at 1500, minus steps by 25.
    screen.findViewById(R.id.plus_1).performClick();
    sent(robot, mark, "9029 55550803010A0001DC05");
    assertEquals("1500", ((TextView) screen.findViewById(R.id.servo1AngleText)).getText().toString());
    screen.findViewById(R.id.minus_1).performClick();
    sent(robot, mark, "9029 55550803010A0001C305");
    assertEquals("1475", ((TextView) screen.findViewById(R.id.servo1AngleText)).getText().toString());
    // Servo 2 is mirrored: its bar moves the other way, the command still steps down.
    screen.findViewById(R.id.minus_2).performClick();
    sent(robot, mark, "9029 55550803010A0002C305");
    // The packet repeats the value bytes of servo 1's 1475 step, yet the bar reads 1025, so for
    // servo 2 the bar and the pulse add up to 2500 here.
    assertEquals(1025, ((SeekBar) screen.findViewById(R.id.seekbar2)).getProgress());
    // A bar let go between the drag's send ticks still sends where it was let go.
    SeekBar bar = screen.findViewById(R.id.seekbar1);
    // Clearing the screen's m_TaskFlag means no periodic drag send runs, so the packet below can
    // only come from the release handler.
    ReflectionHelpers.setField(screen, "m_TaskFlag", false);
    bar.setProgress(300);
    shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    // The bar's progress of 300 is sent as servo 1's position when the bar is released.
    sent(robot, mark, "9029 55550803010A00012003");
    // At the bar's end plus holds servo 1 there.
    TextView label = screen.findViewById(R.id.servo1AngleText);
    // 2000 puts the bar at its end; the label shown there is kept to prove that plus changes
    // nothing.
    bar.setProgress(2000);
    shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    String end = label.getText().toString();
    screen.findViewById(R.id.plus_1).performClick();
    assertEquals(end, label.getText().toString());
    // The keep-alive byte 0x33 ("3") every 2.7 s.
    sent(robot, mark, "9040 3");
    // The hide button collapses the arm settings panel.
    screen.findViewById(R.id.hide_view).performClick();
    assertEquals(View.GONE, screen.findViewById(R.id.arm_set_view).getVisibility());
    // The speed dialog keeps an empty field open and saves a valid value to config.dat.
    File config = new File(screen.getFilesDir(), "config.dat");
    // The speed file already holds 150 when the screen has been opened, and that value is the one
    // the dialog shows.
    assertEquals("servo speed:150", new String(Files.readAllBytes(config.toPath())));
    screen.findViewById(R.id.right_button).performClick();
    screen.getFragmentManager().executePendingTransactions();
    DialogFragment speed = (DialogFragment) screen.getFragmentManager().findFragmentByTag("SetServoSpeed");
    EditText field = speed.getDialog().findViewById(R.id.servo_speed_edit);
    assertEquals("150", field.getText().toString());
    field.setText("");
    // An empty value is refused: the dialog stays open and the file keeps 150.
    speed.getDialog().findViewById(R.id.dialog_right_btn).performClick();
    assertTrue(speed.getDialog().isShowing());
    field.setText("300");
    speed.getDialog().findViewById(R.id.dialog_right_btn).performClick();
    // A valid value is written to the file straight away in the same "servo speed:" form.
    assertEquals("servo speed:300", new String(Files.readAllBytes(config.toPath())));
    // The new speed holds at once: the dialog opens on it again.
    screen.findViewById(R.id.right_button).performClick();
    screen.getFragmentManager().executePendingTransactions();
    speed = (DialogFragment) screen.getFragmentManager().findFragmentByTag("SetServoSpeed");
    assertEquals("300", ((EditText) speed.getDialog().findViewById(R.id.servo_speed_edit)).getText().toString());
    screen.findViewById(R.id.left_button).performClick();
    assertTrue(screen.isFinishing());
    Screens.leave(c);
  }

  @Test
  public void armActivityReachesARobotThatComesUpLate() throws Exception {
    // Nothing answers at first; the robot's binary port opens after the first attempt failed.
    ActivityController<ArmActivity> c = Robolectric.buildActivity(ArmActivity.class,
        Screens.intent(ArmActivity.class, "ARM:666666").putExtra("deviceip", "127.0.0.2")).setup();
    ArmActivity screen = c.get();
    // Waits for the screen's version field to turn false, which this test uses as the sign that
    // the first attempt has ended.
    StandIn.until(() -> !ReflectionHelpers.<Boolean>getField(screen, "version"));
    // Opens port 9029 on that address only now, with a backlog of 1, and keeps it open until the
    // screen reports connectData; try-with-resources closes it afterwards.
    try (ServerSocket robot = new ServerSocket(9029, 1, InetAddress.getByName("127.0.0.2"))) {
      StandIn.until(() -> ReflectionHelpers.<Boolean>getField(screen, "connectData"));
    }
    Screens.leave(c);
  }
}
