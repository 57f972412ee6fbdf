/*
 * Drives the ArmPi FPV home page and its mode screens under Robolectric against the one shared
 * RobotStandIn, checking the rosbridge JSON each screen sends and how its views react. Each test
 * records the robot log's size as a mark, so its checks only look at messages logged after that
 * point, past earlier tests' traffic on the same server. Screens are opened, tapped and left
 * through the Screens helpers. Tests that change the robot's answers with rule put the usual
 * answer back in a finally block, since every later test talks to the same server.
 */
package com.Mellador.Pi.armpi;

import static com.Mellador.Pi.Screens.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipDescription;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Mellador.Pi.Activity.ARM.ArmHomePageActivity;
import com.Mellador.Pi.Activity.ARM.ArmPiFPV.ArmPiFPVHomePageActivity;
import com.Mellador.Pi.Activity.ARM.ArmPiFPV.ArmPi_FPV_Control_Activity;
import com.Mellador.Pi.Activity.ARM.ArmPiFPV.ArmPi_FPV_Face_Recognition_Activity;
import com.Mellador.Pi.Activity.ARM.ArmPiFPV.ArmPi_FPV_Intelligent_Palletizing_Activity;
import com.Mellador.Pi.Activity.ARM.ArmPiFPV.ArmPi_FPV_Object_Sorting_Activity;
import com.Mellador.Pi.Activity.ARM.ArmPiFPV.ArmPi_FPV_Object_Tracking_Activity;
import com.Mellador.Pi.Activity.ARM.ArmPiFPV.ArmPi_FPV_Set_Threshold_Activity;
import com.Mellador.Pi.Activity.ARM.ArmPiFPV.ArmPi_FPV_Smart_Storage_Activity;
import com.Mellador.Pi.Activity.ARM.ArmPiFPV.ArmPi_FPV_Smart_Transfer_Activity;
import com.Mellador.Pi.Activity.ARM.ArmPiFPV.ArmPi_FPV_Smart_Warehouse_Activity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.Screens;
import com.Mellador.Pi.StandIn;
import com.Mellador.Pi.utils.Parameters;
import com.Mellador.robot.RobotStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/** The ArmPi FPV home page and its screens, which talk rosbridge JSON on the WebSocket 9090. */
@RunWith(RobolectricTestRunner.class)
public class ArmPiFPVTest {
  /**
   * Prefix of each screen's expected video URL: port 8080 with the topic appended, compared
   * against what the screen's video view loads.
   */
  private static final String CAMERA = "http://" + StandIn.HOST + ":8080/stream?topic=";
  /**
   * Topic fragment of the joint driven by the first row's buttons and shown in tv1; the control
   * test counts messages that start with it.
   */
  private static final String R_JOINT = "\"topic\":\"/r_joint_controller/command_duration\"";

  @Before
  public void setUp() {
    Parameters.ArmPi_FPV_ip = StandIn.HOST;
  }

  private static ActivityController<ArmPiFPVHomePageActivity> home() {
    // Opens the home page directly under the device name ArmPiFPV, skipping the start screen and
    // device list.
    return Screens.open(ArmPiFPVHomePageActivity.class, "ArmPiFPV");
  }

  @Test
  public void controlFromTheStart() throws Exception {
    // Starts the shared server on first use and sets the name it answers discovery with.
    RobotStandIn robot = StandIn.robot("ArmPiFPV");
    int mark = robot.log().size();
    // Advanced kit, fourth picture, then the first picture on the arm kit page picks this robot,
    // which the next assert sees in Parameters.name.
    ArmHomePageActivity kit = StandIn.fromStart(R.id.advancedkit_btn, 3, ArmHomePageActivity.class);
    ((ViewGroup) kit.findViewById(R.id.id_hsll)).getChildAt(0).findViewById(R.id.horizon_img).performClick();
    assertEquals("ARMPIFPV", Parameters.name);
    MainActivity list = StandIn.next(kit, MainActivity.class);
    // Reaches the robot through the list's refresh button and taps the first device found.
    ActivityController<ArmPiFPVHomePageActivity> h = Arm.pick(list, "ArmPiFPV", ArmPiFPVHomePageActivity.class);
    ArmPiFPVHomePageActivity home = h.get();
    // Eight tiles; the tests below open them by index 0 to 7, and the threshold screen through
    // set_button.
    assertEquals(8, ((ViewGroup) home.findViewById(R.id.id_hsll)).getChildCount());
    // The home page asks lab_adjust on open; set_button only becomes visible after that answer,
    // and stays GONE when the answer is false.
    sent(robot, mark, "\"service\":\"/lab_config_manager/lab_adjust\"");
    View set = home.findViewById(R.id.set_button);
    StandIn.until(() -> set.getVisibility() == View.VISIBLE);

    ActivityController<ArmPi_FPV_Control_Activity> c = Screens.tile(home, 0, ArmPi_FPV_Control_Activity.class);
    ArmPi_FPV_Control_Activity screen = c.get();
    assertEquals(CAMERA + "/usb_cam/image_raw", Screens.url(screen, R.id.video));
    // On open the control screen advertises each joint topic and zeroes the joints with a 1000
    // duration.
    sent(robot, mark, "{\"op\":\"advertise\",\"topic\":\"/joint1_controller/command_duration\"");
    sent(robot, mark, "\"topic\":\"/joint1_controller/command_duration\",\"msg\":{\"data\":0,\"duration\":1000}");
    TextView tv1 = screen.findViewById(R.id.tv1);
    Screens.press(screen.findViewById(R.id.ibtn_left1));
    // One press moves the joint 2 degrees: the label reads 2 and the message carries
    // 0.0349065850398, that angle in radians.
    sent(robot, mark, R_JOINT + ",\"msg\":{\"data\":0.0349065850398");
    assertEquals("2", tv1.getText().toString());
    Screens.press(screen.findViewById(R.id.ibtn_right3));
    sent(robot, mark, "\"topic\":\"/joint1_controller/command_duration\",\"msg\":{\"data\":-0.0349065850398");
    // ibtn_right3 steps the joint1 topic down, and tv3 shows the negative step.
    assertEquals("-2", ((TextView) screen.findViewById(R.id.tv3)).getText().toString());
    // The gripper opens to 20 degrees at most: the step that reaches it is sent, the next is not.
    tv1.setText("18");
    Screens.press(screen.findViewById(R.id.ibtn_left1));
    // From 18 the step to 20 is sent as 0.349065850398; the second press leaves the label at 20
    // and, as the count below proves, sends nothing.
    sent(robot, mark, R_JOINT + ",\"msg\":{\"data\":0.349065850398");
    Screens.press(screen.findViewById(R.id.ibtn_left1));
    assertEquals("20", tv1.getText().toString());
    screen.findViewById(R.id.ibtn_middle1).performClick();
    // The middle button zeroes the joint with a 1000 duration and sets its label back to 0.
    sent(robot, mark, R_JOINT + ",\"msg\":{\"data\":0,\"duration\":1000}");
    assertEquals(1, Screens.count(robot, mark, R_JOINT + ",\"msg\":{\"data\":0.349065850398"));
    assertEquals("0", tv1.getText().toString());
    // The floor is -90: after a step up from it, the next step down reaches it again.
    tv1.setText("-88");
    Screens.press(screen.findViewById(R.id.ibtn_right1));
    Screens.press(screen.findViewById(R.id.ibtn_left1));
    Screens.press(screen.findViewById(R.id.ibtn_right1));
    // From -88: down to -90 is sent, up to -88, down to -90 again, so the message for
    // -1.5707963267948966 appears twice.
    StandIn.until(() -> Screens.count(robot, mark, R_JOINT + ",\"msg\":{\"data\":-1.5707963267948966") == 2);
    // A held step that the system cancels stops repeating.
    View raise = screen.findViewById(R.id.ibtn_left2);
    TextView tv2 = screen.findViewById(R.id.tv2);
    // Held for 600 ms so the repeat has started before the move and the cancel arrive.
    Screens.touch(raise, MotionEvent.ACTION_DOWN);
    Thread.sleep(600);
    Screens.touch(raise, MotionEvent.ACTION_MOVE);
    Screens.touch(raise, MotionEvent.ACTION_CANCEL);
    // A condition that is already true runs the main looper exactly once, letting posted steps run
    // before the label is read.
    StandIn.until(() -> true);
    String held = tv2.getText().toString();
    // Half a second later the label must not have moved, which shows the repeat stopped at the
    // cancel.
    Thread.sleep(500);
    StandIn.until(() -> true);
    assertEquals(held, tv2.getText().toString());
    // Back from a pause the joints are zeroed, and the labels show it.
    c.pause().resume();
    assertEquals("0", tv2.getText().toString());
    // bt_2 toggles the second video panel: the first click shows it, the second hides it.
    screen.findViewById(R.id.bt_2).performClick();
    assertEquals(View.VISIBLE, screen.findViewById(R.id.videoll1).getVisibility());
    screen.findViewById(R.id.bt_2).performClick();
    assertEquals(View.GONE, screen.findViewById(R.id.videoll1).getVisibility());
    // bt_1 opens a guide dialog whose own bt1 closes it.
    screen.findViewById(R.id.bt_1).performClick();
    AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
    guide.findViewById(R.id.bt1).performClick();
    assertFalse(guide.isShowing());
    screen.findViewById(R.id.left_button).performClick();
    assertTrue(screen.isFinishing());
    // Leaving both screens clears their client fields, as the two asserts below check.
    Screens.leave(c, h);
    assertNull(ReflectionHelpers.getField(screen, "client"));
    assertNull(ReflectionHelpers.getField(home, "client"));
  }

  @Test
  public void versionOneDevicesTimeServoMovesInSeconds() throws Exception {
    RobotStandIn robot = StandIn.robot("ArmPiFPV");
    int mark = robot.log().size();
    // Opened under the name ArmPiFPV_1.0, the same joints take durations in seconds: zeroing sends
    // 1 instead of 1000.
    ActivityController<ArmPi_FPV_Control_Activity> c = Screens.open(ArmPi_FPV_Control_Activity.class, "ArmPiFPV_1.0");
    // Steps go out once the socket is open and the joints are zeroed.
    sent(robot, mark, "\"topic\":\"/joint1_controller/command_duration\",\"msg\":{\"data\":0,\"duration\":1}");
    Screens.press(c.get().findViewById(R.id.ibtn_left2));
    String step = sent(robot, mark, "\"topic\":\"/joint5_controller/command_duration\",\"msg\":{\"data\":-0.0349065850398");
    // A single step then carries a 0.05 duration.
    assertTrue(step, step.endsWith("\"duration\":0.05}}"));
    c.get().findViewById(R.id.ibtn_middle2).performClick();
    sent(robot, mark, "\"topic\":\"/joint5_controller/command_duration\",\"msg\":{\"data\":0,\"duration\":1}");
    Screens.leave(c);
  }

  @Test
  public void thresholdButtonStaysHiddenWhenLabAdjustFails() throws Exception {
    RobotStandIn robot = StandIn.robot("ArmPiFPV");
    // The robot now answers lab_adjust with false; the finally block puts back {} for later tests.
    robot.rule("ws /lab_config_manager/lab_adjust", "false");
    try {
      int mark = robot.log().size();
      ActivityController<ArmPiFPVHomePageActivity> h = home();
      sent(robot, mark, "/lab_config_manager/lab_adjust");
      // Waits and runs the looper once so a late answer would already be handled before visibility
      // is checked.
      Thread.sleep(500);
      StandIn.until(() -> true);
      assertEquals(View.GONE, h.get().findViewById(R.id.set_button).getVisibility());
      Screens.leave(h);
    } finally {
      robot.rule("ws /lab_config_manager/lab_adjust", "{}");
    }
  }

  @Test
  public void objectTrackingNeedsTheSwitchBeforeATarget() throws Exception {
    RobotStandIn robot = StandIn.robot("ArmPiFPV");
    int mark = robot.log().size();
    ActivityController<ArmPiFPVHomePageActivity> h = home();
    ActivityController<ArmPi_FPV_Object_Tracking_Activity> c =
        Screens.tile(h.get(), 1, ArmPi_FPV_Object_Tracking_Activity.class);
    ArmPi_FPV_Object_Tracking_Activity screen = c.get();
    assertEquals(CAMERA + "/object_tracking/image_result", Screens.url(screen, R.id.video));
    sent(robot, mark, "\"service\":\"/object_tracking/enter\"");
    screen.findViewById(R.id.bt_red).performClick();
    // Choosing a colour before the switch is on only shows a toast.
    assertEquals(screen.getString(R.string.please_open_color_tracking), ShadowToast.getTextOfLatestToast());
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/object_tracking/set_running\",\"args\":{\"data\":true}");
    screen.findViewById(R.id.bt_red).performClick();
    sent(robot, mark, "\"service\":\"/object_tracking/set_target\",\"args\":{\"data\":\"red\"}");
    // Each chosen target shows its own marker; choosing #2 next shows ll_2 and hides the red one.
    assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_color_red).getVisibility());
    screen.findViewById(R.id.bt_2).performClick();
    sent(robot, mark, "\"service\":\"/object_tracking/set_target\",\"args\":{\"data\":\"#2\"}");
    assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_2).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.ll_color_red).getVisibility());
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/object_tracking/set_running\",\"args\":{\"data\":false}");
    // With the switch off the heartbeat message is also expected.
    sent(robot, mark, "\"service\":\"/object_tracking/heartbeat\",\"args\":{\"data\":true}");
    screen.findViewById(R.id.left_button).performClick();
    // The back button sends exit before the screen closes.
    sent(robot, mark, "\"service\":\"/object_tracking/exit\"");
    Screens.leave(c, h);
    assertNull(ReflectionHelpers.getField(screen, "client"));
  }

  @Test
  public void faceRecognitionStartsAndStops() throws Exception {
    RobotStandIn robot = StandIn.robot("ArmPiFPV");
    int mark = robot.log().size();
    ActivityController<ArmPiFPVHomePageActivity> h = home();
    ActivityController<ArmPi_FPV_Face_Recognition_Activity> c =
        Screens.tile(h.get(), 2, ArmPi_FPV_Face_Recognition_Activity.class);
    ArmPi_FPV_Face_Recognition_Activity screen = c.get();
    assertEquals(CAMERA + "/face_detect/image_result", Screens.url(screen, R.id.video));
    sent(robot, mark, "\"service\":\"/face_detect/enter\"");
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/face_detect/set_running\",\"args\":{\"data\":true}");
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/face_detect/set_running\",\"args\":{\"data\":false}");
    screen.findViewById(R.id.bt_1).performClick();
    AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
    guide.findViewById(R.id.bt1).performClick();
    assertFalse(guide.isShowing());
    // The system back key sends exit just as the back button does.
    screen.onBackPressed();
    sent(robot, mark, "\"service\":\"/face_detect/exit\"");
    Screens.leave(c, h);
  }

  @Test
  public void objectSortingAndPalletizingRunTheirModes() throws Exception {
    RobotStandIn robot = StandIn.robot("ArmPiFPV");
    int mark = robot.log().size();
    ActivityController<ArmPiFPVHomePageActivity> h = home();
    ActivityController<ArmPi_FPV_Object_Sorting_Activity> s =
        Screens.tile(h.get(), 3, ArmPi_FPV_Object_Sorting_Activity.class);
    assertEquals(CAMERA + "/object_sorting/image_result", Screens.url(s.get(), R.id.video));
    sent(robot, mark, "\"service\":\"/object_sorting/enter\"");
    // After a pause the screen enters again and still drives the robot.
    int paused = robot.log().size();
    s.pause().resume();
    sent(robot, paused, "\"service\":\"/object_sorting/enter\"");
    s.get().findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/object_sorting/set_running\",\"args\":{\"data\":true}");
    s.get().findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/object_sorting/set_running\",\"args\":{\"data\":false}");
    s.get().findViewById(R.id.left_button).performClick();
    sent(robot, mark, "\"service\":\"/object_sorting/exit\"");
    Screens.leave(s);

    ActivityController<ArmPi_FPV_Intelligent_Palletizing_Activity> p =
        Screens.tile(h.get(), 4, ArmPi_FPV_Intelligent_Palletizing_Activity.class);
    // The palletizing screen's topic and service path spell object_pallezting as the robot side
    // does.
    assertEquals(CAMERA + "/object_pallezting/image_result", Screens.url(p.get(), R.id.video));
    sent(robot, mark, "\"service\":\"/object_pallezting/enter\"");
    p.get().findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/object_pallezting/set_running\",\"args\":{\"data\":true}");
    p.get().findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/object_pallezting/set_running\",\"args\":{\"data\":false}");
    p.get().onBackPressed();
    sent(robot, mark, "\"service\":\"/object_pallezting/exit\"");
    Screens.leave(p, h);
  }

  @Test
  public void modeScreensOpenWhileTheRobotIsSlowToAnswer() throws Exception {
    // A robot that takes the socket but holds its handshake answer for 10 s.
    try (ServerSocket slow = new ServerSocket(9090, 10, InetAddress.getByName("127.0.0.2"))) {
      // Accepts each connection and holds it 10 s without answering; closing the server socket
      // makes accept throw, which ends the thread.
      new Thread(() -> {
        while (true) {
          try (Socket held = slow.accept()) {
            Thread.sleep(10000);
          } catch (Exception closed) {
            return;
          }
        }
      }).start();
      Parameters.ArmPi_FPV_ip = "127.0.0.2";
      // Seven mode screens, each opened against the silent robot in turn.
      for (Class<? extends Activity> type : Arrays.asList(ArmPi_FPV_Intelligent_Palletizing_Activity.class,
          ArmPi_FPV_Object_Sorting_Activity.class, ArmPi_FPV_Object_Tracking_Activity.class,
          ArmPi_FPV_Smart_Storage_Activity.class, ArmPi_FPV_Smart_Warehouse_Activity.class,
          ArmPi_FPV_Smart_Transfer_Activity.class, ArmPi_FPV_Control_Activity.class)) {
        long start = System.nanoTime();
        ActivityController<? extends Activity> c = Screens.open(type, "ArmPiFPV");
        // Each screen must come up within 5 s, half the time the robot holds its answer.
        assertTrue(type.getSimpleName(), System.nanoTime() - start < 5_000_000_000L);
        Screens.leave(c);
      }
    }
  }

  @Test
  public void smartStorageSendsThePlacedGoods() throws Exception {
    RobotStandIn robot = StandIn.robot("ArmPiFPV");
    int mark = robot.log().size();
    ActivityController<ArmPiFPVHomePageActivity> h = home();
    ActivityController<ArmPi_FPV_Smart_Storage_Activity> c =
        Screens.tile(h.get(), 5, ArmPi_FPV_Smart_Storage_Activity.class);
    ArmPi_FPV_Smart_Storage_Activity screen = c.get();
    assertEquals(CAMERA + "/in/image_result", Screens.url(screen, R.id.video));
    sent(robot, mark, "\"service\":\"/in/enter\"");
    // Storage sends enter and then set_running true when it opens, with no switch.
    sent(robot, mark, "\"service\":\"/in/set_running\",\"args\":{\"data\":true}");
    screen.findViewById(R.id.start).performClick();
    // Start with no pieces placed only shows this toast and sends no target.
    assertEquals(screen.getString(R.string.armpi_fpv_toast_5), ShadowToast.getTextOfLatestToast());
    drop(screen, R.id.rl1, "fpv_color_sorting_1");
    drop(screen, R.id.rl6, "fpv_color_sorting_6");
    // A piece dropped on a zone hides that zone's button until reset.
    assertEquals(View.GONE, screen.findViewById(R.id.bt1).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.bt6).getVisibility());
    screen.findViewById(R.id.start).performClick();
    // The two drops give matching two-entry target and position lists.
    sent(robot, mark, "\"service\":\"/in/set_target\",\"args\":{\"target\":[\"red\",\"tag3\"],\"position\":[\"L3\",\"R1\"]}");
    screen.findViewById(R.id.reset).performClick();
    // Reset sends empty lists and shows the zone buttons again.
    sent(robot, mark, "\"service\":\"/in/set_target\",\"args\":{\"target\":[],\"position\":[]}");
    assertEquals(View.VISIBLE, screen.findViewById(R.id.bt1).getVisibility());
    screen.findViewById(R.id.left_button).performClick();
    // Leaving stops the mode with set_running false before sending exit.
    sent(robot, mark, "\"service\":\"/in/set_running\",\"args\":{\"data\":false}");
    sent(robot, mark, "\"service\":\"/in/exit\"");
    Screens.leave(c, h);
  }

  @Test
  public void smartWarehouseSendsTheChosenSlots() throws Exception {
    RobotStandIn robot = StandIn.robot("ArmPiFPV");
    int mark = robot.log().size();
    ActivityController<ArmPiFPVHomePageActivity> h = home();
    ActivityController<ArmPi_FPV_Smart_Warehouse_Activity> c =
        Screens.tile(h.get(), 6, ArmPi_FPV_Smart_Warehouse_Activity.class);
    ArmPi_FPV_Smart_Warehouse_Activity screen = c.get();
    assertEquals(CAMERA + "/out/image_result", Screens.url(screen, R.id.video));
    // Warehouse sends set_running true on open; no enter is checked here.
    sent(robot, mark, "\"service\":\"/out/set_running\",\"args\":{\"data\":true}");
    screen.findViewById(R.id.start).performClick();
    assertEquals(screen.getString(R.string.armpi_fpv_toast_5), ShadowToast.getTextOfLatestToast());
    drop(screen, R.id.ll1, "armpi_fpv_a3");
    drop(screen, R.id.ll5, "armpi_fpv_b1");
    screen.findViewById(R.id.start).performClick();
    // The warehouse sends positions only, with no target list.
    sent(robot, mark, "\"service\":\"/out/set_target\",\"args\":{\"position\":[\"L3\",\"R1\"]}");
    screen.findViewById(R.id.reset).performClick();
    sent(robot, mark, "\"service\":\"/out/set_target\",\"args\":{\"position\":[]}");
    screen.onBackPressed();
    sent(robot, mark, "\"service\":\"/out/exit\"");
    Screens.leave(c, h);
  }

  @Test
  public void smartTransferSwapsTwoSlots() throws Exception {
    RobotStandIn robot = StandIn.robot("ArmPiFPV");
    int mark = robot.log().size();
    ActivityController<ArmPiFPVHomePageActivity> h = home();
    ActivityController<ArmPi_FPV_Smart_Transfer_Activity> c =
        Screens.tile(h.get(), 7, ArmPi_FPV_Smart_Transfer_Activity.class);
    ArmPi_FPV_Smart_Transfer_Activity screen = c.get();
    assertEquals(CAMERA + "/exchange/image_result", Screens.url(screen, R.id.video));
    sent(robot, mark, "\"service\":\"/exchange/set_running\",\"args\":{\"data\":true}");
    screen.findViewById(R.id.start).performClick();
    assertEquals(screen.getString(R.string.armpi_fpv_toast_5), ShadowToast.getTextOfLatestToast());
    drop(screen, R.id.ll1, "armpi_fpv_a1");
    // A start with only the left slot filled is refused and adds nothing to the next one.
    screen.findViewById(R.id.start).performClick();
    drop(screen, R.id.ll3, "armpi_fpv_b2");
    screen.findViewById(R.id.start).performClick();
    // The list holds exactly two positions, so the refused start added nothing.
    sent(robot, mark, "\"service\":\"/exchange/set_target\",\"args\":{\"position\":[\"L1\",\"R2\"]}");
    // The two labels swap places, as the pieces do.
    assertEquals("R2", ((TextView) screen.findViewById(R.id.tv1)).getText().toString());
    assertEquals("L1", ((TextView) screen.findViewById(R.id.tv5)).getText().toString());
    screen.findViewById(R.id.reset).performClick();
    sent(robot, mark, "\"service\":\"/exchange/set_target\",\"args\":{\"position\":[]}");
    assertEquals("L1", ((TextView) screen.findViewById(R.id.tv1)).getText().toString());
    screen.findViewById(R.id.left_button).performClick();
    sent(robot, mark, "\"service\":\"/exchange/exit\"");
    // The transfer screen is closed with close rather than leave, then the home page is left.
    Screens.close(c);
    Screens.leave(h);
  }

  @Test
  public void setThresholdReadsAndTunesTheColourRanges() throws Exception {
    RobotStandIn robot = StandIn.robot("ArmPiFPV");
    int mark = robot.log().size();
    ActivityController<ArmPiFPVHomePageActivity> h = home();
    View set = h.get().findViewById(R.id.set_button);
    // The button only shows after lab_adjust is answered, so the test waits for it before
    // clicking.
    StandIn.until(() -> set.getVisibility() == View.VISIBLE);
    set.performClick();
    ActivityController<ArmPi_FPV_Set_Threshold_Activity> c =
        Screens.started(h.get(), ArmPi_FPV_Set_Threshold_Activity.class);
    ArmPi_FPV_Set_Threshold_Activity screen = c.get();
    assertEquals(CAMERA + "/lab_config_manager/image_result", Screens.url(screen, R.id.colorVideo));
    sent(robot, mark, "\"service\":\"/lab_config_manager/enter\"");
    sent(robot, mark, "\"service\":\"/lab_config_manager/get_all_color_name\"");
    View red = screen.findViewById(R.id.red_btn);
    StandIn.until(() -> red.getVisibility() == View.VISIBLE);
    // The colour names the robot reports decide which colour buttons show; black is not among
    // them.
    assertEquals(View.GONE, screen.findViewById(R.id.black_btn).getVisibility());
    // The list puts blue first, so blue is selected and its range asked for.
    sent(robot, mark, "\"service\":\"/lab_config_manager/get_range\",\"args\":{\"color_name\":\"blue\"}");
    TextView lMin = screen.findViewById(R.id.L_min_value);
    // The robot's usual range is min 10,20,30 and max 200,210,220, so L min reads 10 and B max
    // 220.
    StandIn.until(() -> lMin.getText().toString().equals("10"));
    assertEquals("220", ((TextView) screen.findViewById(R.id.B_max_value)).getText().toString());
    Screens.press(screen.findViewById(R.id.L_min_add));
    assertEquals("11", lMin.getText().toString());
    // One press raises L min to 11 and sends the whole range with only that value changed.
    sent(robot, mark, "\"args\":{\"min\":[11,20,30],\"max\":[200,210,220]}");
    Screens.press(screen.findViewById(R.id.A_max_minus));
    // A max minus takes A max from 210 to 209.
    sent(robot, mark, "\"args\":{\"min\":[11,20,30],\"max\":[200,209,220]}");
    red.performClick();
    // Choosing red asks its range by colour name.
    sent(robot, mark, "\"args\":{\"color_name\":\"red\"}");
    screen.findViewById(R.id.save_btn).performClick();
    // Save first stashes the chosen colour's range, then asks to save to disk, then shows
    // save_success.
    sent(robot, mark, "\"service\":\"/lab_config_manager/stash_range\",\"args\":{\"color_name\":\"red\"}");
    sent(robot, mark, "\"service\":\"/lab_config_manager/save_to_disk\"");
    StandIn.until(() -> screen.getString(R.string.save_success).equals(ShadowToast.getTextOfLatestToast()));
    screen.findViewById(R.id.left_button).performClick();
    sent(robot, mark, "\"service\":\"/lab_config_manager/exit\"");
    Screens.leave(c, h);
    assertNull(ReflectionHelpers.getField(screen, "client"));
  }

  @Test
  public void setThresholdReportsRefusalsAndKeepsValuesInRange() throws Exception {
    RobotStandIn robot = StandIn.robot("ArmPiFPV");
    // Refused enter, a full 0 to 255 range and a refused save, each undone in the finally block.
    robot.rule("ws /lab_config_manager/enter", "false");
    robot.rule("ws /lab_config_manager/get_range", "{\"min\":[0,0,0],\"max\":[255,255,255]}");
    robot.rule("ws /lab_config_manager/save_to_disk", "false");
    try {
      int mark = robot.log().size();
      ActivityController<ArmPi_FPV_Set_Threshold_Activity> c =
          Screens.open(ArmPi_FPV_Set_Threshold_Activity.class, "ArmPiFPV");
      ArmPi_FPV_Set_Threshold_Activity screen = c.get();
      // A refused enter shows toast 4, yet the screen still reads the range.
      StandIn.until(() -> screen.getString(R.string.armpi_fpv_toast_4).equals(ShadowToast.getTextOfLatestToast()));
      TextView lMax = screen.findViewById(R.id.L_max_value);
      StandIn.until(() -> lMax.getText().toString().equals("255"));
      sent(robot, mark, "\"args\":{\"min\":[0,0,0],\"max\":[255,255,255]}");
      Screens.press(screen.findViewById(R.id.L_max_add));
      Screens.press(screen.findViewById(R.id.L_min_minus));
      // Presses at the limits leave 255 and 0 unchanged.
      assertEquals("255", lMax.getText().toString());
      assertEquals("0", ((TextView) screen.findViewById(R.id.L_min_value)).getText().toString());
      screen.findViewById(R.id.save_btn).performClick();
      sent(robot, mark, "\"service\":\"/lab_config_manager/save_to_disk\"");
      StandIn.until(() -> screen.getString(R.string.save_fail).equals(ShadowToast.getTextOfLatestToast()));
      // Only one set_range goes out, the one checked above, so the presses at the limits sent
      // none.
      assertEquals(1, Screens.count(robot, mark, "set_range"));
      Screens.leave(c);
    } finally {
      robot.rule("ws /lab_config_manager/enter", "{}");
      // Restores the usual range, which the other threshold test reads.
      robot.rule("ws /lab_config_manager/get_range", "{\"min\":[10,20,30],\"max\":[200,210,220]}");
      robot.rule("ws /lab_config_manager/save_to_disk", "{}");
    }
  }

  /**
   * Drags a piece tagged tag onto zone and drops it there: the zone's drag listener gets the
   * events the drag framework would send it.
   */
  private static void drop(Activity screen, int zone, String tag) {
    View target = screen.findViewById(zone);
    // The drag listener is read from the view's listener info by reflection, since a view exposes
    // no getter for it.
    View.OnDragListener listener =
        ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(target, "getListenerInfo"), "mOnDragListener");
    // The piece's tag rides as the description's second MIME type.
    ClipDescription description = new ClipDescription("data", new String[] {"text/plain", tag});
    // Each event in turn goes straight to the listener: started, entered, then ended.
    for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENTERED,
        DragEvent.ACTION_DRAG_ENDED}) {
      // DragEvent has no public constructor, so the event is built and its action and description
      // are set by reflection.
      DragEvent event = ReflectionHelpers.callConstructor(DragEvent.class);
      ReflectionHelpers.setField(event, "mAction", action);
      ReflectionHelpers.setField(event, "mClipDescription", description);
      listener.onDrag(target, event);
    }
  }
}
