package com.Mellador.Pi.landermentor;

import static com.Mellador.Pi.landermentor.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Mellador.Pi.Activity.LanderPi.*;
import com.Mellador.Pi.R;
import com.Mellador.Pi.StandIn;

import org.robolectric.shadows.ShadowToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class LanderPiScreensTest {

  @Test
  public void mecanumControlDrivesTheChassisAndStepsTheArmWithinItsLimits() throws Exception {
    LanderPiHomePageActivity home = home(4, "LanderPi_Mecanum", LanderPiHomePageActivity.class);
    int from = mark();
    ActivityController<LanderPiMecanumROS2ControlActivity> c =
        open(home, 0, LanderPiMecanumROS2ControlActivity.class);
    LanderPiMecanumROS2ControlActivity a = c.get();
    assertEquals(stream("/ascamera/camera_publisher/rgb0/image"), url(a, R.id.video));
    // On connect: a stop, then the arm's start pose in one message.
    sent(from, "/controller/cmd_vel", "\"x\":0");
    sent(from, "/servo_controller", "{\"id\":10,\"position\":70}", "\"duration\":1.5");
    from = mark();
    a.onDirection(90);
    sent(from, "cmd_vel", "\"linear\":{\"x\":0.36,\"y\":0");
    a.onDirection(0);
    sent(from, "cmd_vel", "\"linear\":{\"x\":0,\"y\":-0.36");
    // A new speed resends the held direction: 100 gives 0.45.
    ((SeekBar) a.findViewById(R.id.seekbar)).setProgress(50);
    assertEquals("100", ((TextView) a.findViewById(R.id.tv_size1)).getText().toString());
    sent(from, "cmd_vel", "\"y\":-0.45");
    // Plus on joint 1 lowers it by 5; the claw is already at its 70 maximum, so nothing is sent.
    tap(a.findViewById(R.id.right_5));
    sent(from, "/servo_controller", "{\"id\":1,\"position\":-5}", "\"duration\":0.1");
    assertEquals("-5", ((TextView) a.findViewById(R.id.slider5_value)).getText().toString());
    from = mark();
    tap(a.findViewById(R.id.right_1));
    assertTrue(notSent(from, "\"id\":10"));
    assertEquals("70", ((TextView) a.findViewById(R.id.slider1_value)).getText().toString());
    tap(a.findViewById(R.id.left_1));
    sent(from, "{\"id\":10,\"position\":65}");
    a.findViewById(R.id.camera_switch).performClick();
    assertEquals(stream("/depth_cam/image_raw&type=ros_compressed"), url(a, R.id.video));
    from = mark();
    leave(c);
    sent(from, "cmd_vel", "\"linear\":{\"x\":0,\"y\":0");
  }

  @Test
  public void tankControlTurnsInPlaceAndATurnButtonKeepsItsTurnThroughAStop() throws Exception {
    LanderPiTankHomePageActivity home = home(5, "LanderPi_Tank", LanderPiTankHomePageActivity.class);
    int from = mark();
    ActivityController<LanderPiTankROS2ControlActivity> c =
        open(home, 0, LanderPiTankROS2ControlActivity.class);
    LanderPiTankROS2ControlActivity a = c.get();
    assertEquals(stream("/ascamera/camera_publisher/rgb0/image"), url(a, R.id.video));
    sent(from, "/servo_controller", "{\"id\":10,\"position\":70}");
    from = mark();
    a.onDirection(0);
    sent(from, "cmd_vel", "\"linear\":{\"x\":0.36,\"y\":0");
    a.onDirection(1);
    sent(from, "cmd_vel", "\"angular\":{\"x\":0,\"y\":0,\"z\":-2.1}");
    // The joystick's turn is not kept; a turn button's is, so the stop still turns.
    touch(a.findViewById(R.id.ibtn_left1), android.view.MotionEvent.ACTION_DOWN, 1, 1);
    sent(from, "cmd_vel", "\"z\":2.17}");
    from = mark();
    a.onDirection(-2);
    sent(from, "cmd_vel", "\"linear\":{\"x\":0,\"y\":0", "\"z\":2.17}");
    touch(a.findViewById(R.id.ibtn_left1), android.view.MotionEvent.ACTION_UP, 1, 1);
    // Minus on joint 1 raises it by 5.
    tap(a.findViewById(R.id.left_5));
    sent(from, "{\"id\":1,\"position\":5}");
    assertEquals("5", ((TextView) a.findViewById(R.id.slider5_value)).getText().toString());
    leave(c);
  }

  @Test
  public void ackerControlDrivesWithTheLeverAndSteersWithThePwmServo() throws Exception {
    LanderPiAckerHomePageActivity home = home(6, "LanderPi_Acker", LanderPiAckerHomePageActivity.class);
    int from = mark();
    ActivityController<LanderPiAckerROS2ControlActivity> c =
        open(home, 0, LanderPiAckerROS2ControlActivity.class);
    LanderPiAckerROS2ControlActivity a = c.get();
    assertEquals(stream("/ascamera/camera_publisher/rgb0/image"), url(a, R.id.video));
    sent(from, "/servo_controller", "{\"id\":10,\"position\":70}");
    from = mark();
    View lever = a.findViewById(R.id.vertical_controller);
    touch(lever, android.view.MotionEvent.ACTION_DOWN, 5, 5);
    touch(lever, android.view.MotionEvent.ACTION_MOVE, 5, -10000);
    sent(from, "cmd_vel", "\"linear\":{\"x\":0.36");
    touch(lever, android.view.MotionEvent.ACTION_MOVE, 5, 10000);
    sent(from, "cmd_vel", "\"linear\":{\"x\":-0.36");
    // Steering maps 0..100 % onto 1821..1179 and sends it as bare arrays.
    View wheel = a.findViewById(R.id.acker_turn);
    touch(wheel, android.view.MotionEvent.ACTION_DOWN, 5, 5);
    touch(wheel, android.view.MotionEvent.ACTION_MOVE, 10000, 5);
    sent(from, "/ros_robot_controller/pwm_servo/set_state", "{\"id\":[3],\"position\":[1179]}");
    touch(wheel, android.view.MotionEvent.ACTION_MOVE, -10000, 5);
    sent(from, "pwm_servo", "\"position\":[1821]");
    leave(c);
  }

  @Test
  public void radarModesAreExclusiveAndSlidersSendTheParametersFromBothPages() throws Exception {
    radar(home(4, "LanderPi_Mecanum", LanderPiHomePageActivity.class));
    radar(home(5, "LanderPi_Tank", LanderPiTankHomePageActivity.class));
  }

  private void radar(android.app.Activity home) throws Exception {
    int from = mark();
    ActivityController<LanderPiRadarActivity> c = open(home, 1, LanderPiRadarActivity.class);
    LanderPiRadarActivity a = c.get();
    assertEquals(stream("/ascamera/camera_publisher/rgb0/image"), url(a, R.id.video));
    sent(from, "/lidar_app/enter");
    sent(from, "/lidar_app/set_param", ",90,");
    from = mark();
    a.findViewById(R.id.avoid_switch_button).performClick();
    sent(from, "/lidar_app/set_running", "{\"data\":1}");
    // Follow switches avoid off without a stop; turning follow off stops.
    a.findViewById(R.id.follow_switch_button).performClick();
    sent(from, "/lidar_app/set_running", "{\"data\":2}");
    assertTrue(notSent(from, "{\"data\":0}"));
    a.findViewById(R.id.follow_switch_button).performClick();
    sent(from, "/lidar_app/set_running", "{\"data\":0}");
    a.findViewById(R.id.alert_switch_button).performClick();
    sent(from, "/lidar_app/set_running", "{\"data\":3}");
    int p = slide(a.findViewById(R.id.distance_seekbar), 0.1);
    String d = String.valueOf((p + 3) / 10.0);
    assertEquals(d, ((TextView) a.findViewById(R.id.distance_tv)).getText().toString());
    sent(from, "/lidar_app/set_param", "[" + d + ",90,");
    int s = slide(a.findViewById(R.id.speed_seekbar), 0.5);
    assertEquals(String.valueOf(50 + s), ((TextView) a.findViewById(R.id.speed_tv)).getText().toString());
    sent(from, "/lidar_app/set_param", "[" + d + ",90,");
    sent(from, "/lidar_app/heartbeat");
    a.findViewById(R.id.left_button).performClick();
    sent(from, "/lidar_app/exit");
    leave(c);
  }

  @Test
  public void ackerRadarNamesItsParameterServiceByDeviceId() throws Exception {
    for (String name : new String[] {"LanderPi_Acker", "LanderPi_Acker_ROS2"}) {
      LanderPiAckerHomePageActivity home = home(6, name, LanderPiAckerHomePageActivity.class);
      int from = mark();
      ActivityController<LanderPiAckerRadarActivity> c = open(home, 1, LanderPiAckerRadarActivity.class);
      sent(from, name.endsWith("ROS2") ? "/lidar_app/set_param\"" : "/lidar_app/set_parameters", "90,");
      c.get().findViewById(R.id.avoid_switch_button).performClick();
      sent(from, "/lidar_app/set_running", "{\"data\":1}");
      leave(c);
    }
  }

  @Test
  public void objectTrackingPicksAColourFromBothPagesAndReportsAnUnreadableOne() throws Exception {
    LanderPiHomePageActivity mecanum = home(4, "LanderPi_Mecanum", LanderPiHomePageActivity.class);
    int from = mark();
    ActivityController<LanderPiObjectTrackingActivity> c =
        open(mecanum, 2, LanderPiObjectTrackingActivity.class);
    ColourScreens.pick(c.get(), from, "object_tracking", "Tracking started");
    leave(c);
    LanderPiAckerHomePageActivity acker = home(6, "LanderPi_Acker", LanderPiAckerHomePageActivity.class);
    c = open(acker, 2, LanderPiObjectTrackingActivity.class);
    ColourScreens.unreadable(c.get(), "object_tracking");
    leave(c);
  }

  @Test
  public void lineFollowingPicksAColourFromBothPagesAndIgnoresAFailedPick() throws Exception {
    LanderPiTankHomePageActivity tank = home(5, "LanderPi_Tank", LanderPiTankHomePageActivity.class);
    int from = mark();
    ActivityController<LanderPiDriveActivity> c = open(tank, 3, LanderPiDriveActivity.class);
    ColourScreens.pick(c.get(), from, "line_following", "Line following started");
    leave(c);
    LanderPiHomePageActivity mecanum = home(4, "LanderPi_Mecanum", LanderPiHomePageActivity.class);
    c = open(mecanum, 3, LanderPiDriveActivity.class);
    ColourScreens.failed(c.get(), "line_following");
    leave(c);
  }

  @Test
  public void gestureControlStartsAndStopsFromBothPages() throws Exception {
    gesture(home(4, "LanderPi_Mecanum", LanderPiHomePageActivity.class));
    gesture(home(5, "LanderPi_Tank", LanderPiTankHomePageActivity.class));
  }

  private void gesture(android.app.Activity home) throws Exception {
    int from = mark();
    ActivityController<LanderPiGestureControlActivity> c = open(home, 4, LanderPiGestureControlActivity.class);
    LanderPiGestureControlActivity a = c.get();
    assertEquals(stream("/hand_trajectory/image_result"), url(a, R.id.video));
    sent(from, "/hand_gesture/enter");
    ColourScreens.switchRuns(a, from, "hand_gesture", "Control started", "Control stopped");
    sent(from, "/hand_gesture/heartbeat");
    a.findViewById(R.id.tip_btn).performClick();
    StandIn.until(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
        && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    leave(c);
  }

  @Test
  public void arModelsChangeStopAndWaitForTheRobotsAnswer() throws Exception {
    LanderPiHomePageActivity mecanum = home(4, "LanderPi_Mecanum", LanderPiHomePageActivity.class);
    int from = mark();
    ActivityController<LanderPiArActivity> c = open(mecanum, 5, LanderPiArActivity.class);
    LanderPiArActivity a = c.get();
    assertEquals(stream("/ar_app/image_result&type=ros_compressed"), url(a, R.id.video));
    sent(from, "/ar_app/enter");
    connected(a);
    a.findViewById(R.id.action2).performClick();
    sent(from, "/ar_app/set_model", "\"data\":\"fox\"");
    StandIn.until(() -> "AR model changed".equals(ShadowToast.getTextOfLatestToast()));
    a.findViewById(R.id.action4).performClick();
    sent(from, "/ar_app/set_model", "\"data\":\"wolf\"");
    StandIn.until(() -> ShadowToast.shownToastCount() == 2);
    // Tapping the running model stops it.
    a.findViewById(R.id.action4).performClick();
    sent(from, "/ar_app/set_model", "\"data\":\"\"");
    leave(c);
    // Until the robot confirms a change, further taps are ignored.
    LanderPiAckerHomePageActivity acker = home(6, "LanderPi_Acker", LanderPiAckerHomePageActivity.class);
    Screens.robot.rule("ws /ar_app/set_model", "{\"success\":false,\"message\":\"\"}");
    try {
      from = mark();
      c = open(acker, 5, LanderPiArActivity.class);
      connected(c.get());
      c.get().findViewById(R.id.action0).performClick();
      sent(from, "/ar_app/set_model", "bicycle");
      c.get().findViewById(R.id.action1).performClick();
      assertTrue(notSent(from, "chair"));
      leave(c);
    } finally {
      Screens.robot.rule("ws /ar_app/set_model", "{\"success\":true,\"message\":\"\"}");
    }
  }
}
