/*
 * Opens each LanderPi screen from a home page under Robolectric and checks the messages the screen
 * sends to the robot and what it shows. Each test stores robot.log().size() in from before an
 * action, so the following sent and got checks only count messages logged after that point; from
 * is moved forward wherever an earlier message could satisfy a later check. The colour, gesture
 * and switch flows are shared with the MentorPi tests through ColourScreens, and the radar flow is
 * a private helper run from two home pages. Tests that change a robot rule restore it in a finally
 * block, so later screens get the successful reply again.
 */
package com.Mellador.Pi.landermentor;

import static com.Mellador.Pi.Screens.*;
import static com.Mellador.Pi.landermentor.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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

/**
 * The land qualifier makes Robolectric pick landscape resources, so findViewById resolves against
 * the landscape layouts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class LanderPiScreensTest {

  @Test
  public void mecanumControlDrivesTheChassisAndStepsTheArmWithinItsLimits() throws Exception {
    // The home page is built for the mecanum device name, and tile 0 of it opens the chassis
    // control screen.
    LanderPiHomePageActivity home = home(4, "LanderPi_Mecanum", LanderPiHomePageActivity.class);
    // Recorded before the screen opens, so the connect-time stop and arm pose are within range.
    int from = robot.log().size();
    ActivityController<LanderPiMecanumROS2ControlActivity> c =
        landscape(home, 0, LanderPiMecanumROS2ControlActivity.class);
    LanderPiMecanumROS2ControlActivity a = c.get();
    streams(a, R.id.video, "stream?topic=/ascamera/camera_publisher/rgb0/image");
    // On connect: a stop, then the arm's start pose in one message.
    sent(robot, from, "/controller/cmd_vel", "\"x\":0");
    sent(robot, from, "/servo_controller", "{\"id\":10,\"position\":70}", "\"duration\":1.5");
    // Moved past the connect messages so the drive checks can only match what the joystick sends.
    from = robot.log().size();
    // Here onDirection takes an angle: 90 sends x 0.36 with y 0, and 0 sends x 0 with y -0.36.
    a.onDirection(90);
    sent(robot, from, "cmd_vel", "\"linear\":{\"x\":0.36,\"y\":0");
    a.onDirection(0);
    sent(robot, from, "cmd_vel", "\"linear\":{\"x\":0,\"y\":-0.36");
    // A new speed resends the held direction: 100 gives 0.45.
    ((SeekBar) a.findViewById(R.id.seekbar)).setProgress(50);
    assertEquals("100", ((TextView) a.findViewById(R.id.tv_size1)).getText().toString());
    sent(robot, from, "cmd_vel", "\"y\":-0.45");
    // Plus on joint 1 lowers it by 5; the claw is already at its 70 maximum, so nothing is sent.
    press(a.findViewById(R.id.right_5));
    sent(robot, from, "/servo_controller", "{\"id\":1,\"position\":-5}", "\"duration\":0.1");
    assertEquals("-5", ((TextView) a.findViewById(R.id.slider5_value)).getText().toString());
    // Reset so the check for id 10 cannot match the start pose, which also carried id 10.
    from = robot.log().size();
    press(a.findViewById(R.id.right_1));
    // settle runs before the negative check so a late claw message would still be caught.
    settle();
    assertFalse(got(robot, from, "\"id\":10"));
    assertEquals("70", ((TextView) a.findViewById(R.id.slider1_value)).getText().toString());
    // Minus on the claw steps it down by 5 from its 70 maximum, so position 65 is sent.
    press(a.findViewById(R.id.left_1));
    sent(robot, from, "{\"id\":10,\"position\":65}");
    // The camera switch moves the video to the compressed depth image.
    a.findViewById(R.id.camera_switch).performClick();
    streams(a, R.id.video, "stream?topic=/depth_cam/image_raw&type=ros_compressed");
    // Recorded just before close, so the zero stop must come from closing the screen.
    from = robot.log().size();
    close(c);
    sent(robot, from, "cmd_vel", "\"linear\":{\"x\":0,\"y\":0");
  }

  @Test
  public void tankControlTurnsInPlaceAndATurnButtonKeepsItsTurnThroughAStop() throws Exception {
    // Same flow on the tank home page; its arm is also sent the claw start pose 70 on connect.
    LanderPiTankHomePageActivity home = home(5, "LanderPi_Tank", LanderPiTankHomePageActivity.class);
    int from = robot.log().size();
    ActivityController<LanderPiTankROS2ControlActivity> c =
        landscape(home, 0, LanderPiTankROS2ControlActivity.class);
    LanderPiTankROS2ControlActivity a = c.get();
    streams(a, R.id.video, "stream?topic=/ascamera/camera_publisher/rgb0/image");
    sent(robot, from, "/servo_controller", "{\"id\":10,\"position\":70}");
    from = robot.log().size();
    // The tank joystick passes direction codes rather than angles: 0 drives forward at 0.36, 1
    // turns in place with z -2.17, and -2 is the stop.
    a.onDirection(0);
    sent(robot, from, "cmd_vel", "\"linear\":{\"x\":0.36,\"y\":0");
    a.onDirection(1);
    sent(robot, from, "cmd_vel", "\"angular\":{\"x\":0,\"y\":0,\"z\":-2.17}");
    // The joystick's turn is not kept; a turn button's is, so the stop still turns.
    touch(a.findViewById(R.id.ibtn_left1), android.view.MotionEvent.ACTION_DOWN, 1, 1);
    sent(robot, from, "cmd_vel", "\"z\":2.17}");
    // Reset so the stop check cannot match the turn button's own message, which also carries z
    // 2.17.
    from = robot.log().size();
    a.onDirection(-2);
    sent(robot, from, "cmd_vel", "\"linear\":{\"x\":0,\"y\":0", "\"z\":2.17}");
    // Releasing the button ends its kept turn before the arm is tested.
    touch(a.findViewById(R.id.ibtn_left1), android.view.MotionEvent.ACTION_UP, 1, 1);
    // Minus on joint 1 raises it by 5.
    press(a.findViewById(R.id.left_5));
    sent(robot, from, "{\"id\":1,\"position\":5}");
    assertEquals("5", ((TextView) a.findViewById(R.id.slider5_value)).getText().toString());
    close(c);
  }

  @Test
  public void ackerControlDrivesWithTheLeverAndSteersWithThePwmServo() throws Exception {
    // On the Ackermann page the vertical lever drives and the separate wheel view steers.
    LanderPiAckerHomePageActivity home = home(6, "LanderPi_Acker", LanderPiAckerHomePageActivity.class);
    int from = robot.log().size();
    ActivityController<LanderPiAckerROS2ControlActivity> c =
        landscape(home, 0, LanderPiAckerROS2ControlActivity.class);
    LanderPiAckerROS2ControlActivity a = c.get();
    streams(a, R.id.video, "stream?topic=/ascamera/camera_publisher/rgb0/image");
    sent(robot, from, "/servo_controller", "{\"id\":10,\"position\":70}");
    from = robot.log().size();
    View lever = a.findViewById(R.id.vertical_controller);
    // A drag far above the lever gives full forward speed 0.36; far below gives -0.36.
    touch(lever, android.view.MotionEvent.ACTION_DOWN, 5, 5);
    touch(lever, android.view.MotionEvent.ACTION_MOVE, 5, -10000);
    sent(robot, from, "cmd_vel", "\"linear\":{\"x\":0.36");
    touch(lever, android.view.MotionEvent.ACTION_MOVE, 5, 10000);
    sent(robot, from, "cmd_vel", "\"linear\":{\"x\":-0.36");
    // Steering maps 0..100 % onto 1821..1179 and sends it as bare arrays.
    View wheel = a.findViewById(R.id.acker_turn);
    touch(wheel, android.view.MotionEvent.ACTION_DOWN, 5, 5);
    // Far right counts as 100 %, giving 1179 on servo 3; far left is 0 %, giving 1821.
    touch(wheel, android.view.MotionEvent.ACTION_MOVE, 10000, 5);
    sent(robot, from, "/ros_robot_controller/pwm_servo/set_state", "{\"id\":[3],\"position\":[1179]}");
    touch(wheel, android.view.MotionEvent.ACTION_MOVE, -10000, 5);
    sent(robot, from, "pwm_servo", "\"position\":[1821]");
    close(c);
  }

  @Test
  public void radarModesAreExclusiveAndSlidersSendTheParametersFromBothPages() throws Exception {
    // The same radar checks run from the mecanum and tank home pages, both opening tile 1.
    radar(home(4, "LanderPi_Mecanum", LanderPiHomePageActivity.class));
    radar(home(5, "LanderPi_Tank", LanderPiTankHomePageActivity.class));
  }

  /**
   * Opens the radar screen, checks enter and the first set_param, then walks the mode switches and
   * both sliders.
   */
  private void radar(android.app.Activity home) throws Exception {
    int from = robot.log().size();
    ActivityController<LanderPiRadarActivity> c = landscape(home, 1, LanderPiRadarActivity.class);
    LanderPiRadarActivity a = c.get();
    streams(a, R.id.video, "stream?topic=/ascamera/camera_publisher/rgb0/image");
    sent(robot, from, "/lidar_app/enter");
    sent(robot, from, "/lidar_app/set_param", ",90,");
    from = robot.log().size();
    a.findViewById(R.id.avoid_switch_button).performClick();
    // Avoid is mode 1, follow 2, alert 3, and 0 is the stop.
    sent(robot, from, "/lidar_app/set_running", "{\"data\":1}");
    // Follow switches avoid off without a stop; turning follow off stops.
    a.findViewById(R.id.follow_switch_button).performClick();
    sent(robot, from, "/lidar_app/set_running", "{\"data\":2}");
    // settle before asserting that no stop went out while switching from avoid straight to follow.
    settle();
    assertFalse(got(robot, from, "{\"data\":0}"));
    a.findViewById(R.id.follow_switch_button).performClick();
    sent(robot, from, "/lidar_app/set_running", "{\"data\":0}");
    a.findViewById(R.id.alert_switch_button).performClick();
    sent(robot, from, "/lidar_app/set_running", "{\"data\":3}");
    // The distance label is (progress + 3) / 10, so a progress of 2 reads "0.5", and set_param
    // starts with that value.
    int p = slide(a.findViewById(R.id.distance_seekbar), 0.1);
    String d = String.valueOf((p + 3) / 10.0);
    assertEquals(d, ((TextView) a.findViewById(R.id.distance_tv)).getText().toString());
    sent(robot, from, "/lidar_app/set_param", "[" + d + ",90,");
    // The speed label is 50 + progress, so 25 reads "75"; the set_param check then only pins the
    // leading distance and the 90.
    int s = slide(a.findViewById(R.id.speed_seekbar), 0.5);
    assertEquals(String.valueOf(50 + s), ((TextView) a.findViewById(R.id.speed_tv)).getText().toString());
    sent(robot, from, "/lidar_app/set_param", "[" + d + ",90,");
    sent(robot, from, "/lidar_app/heartbeat");
    // The back button sends exit for the lidar app.
    a.findViewById(R.id.left_button).performClick();
    sent(robot, from, "/lidar_app/exit");
    close(c);
  }

  @Test
  public void ackerRadarNamesItsParameterServiceByDeviceId() throws Exception {
    // Both Ackermann ids open the same radar screen, which picks its parameter service name from
    // the id.
    for (String name : new String[] {"LanderPi_Acker", "LanderPi_Acker_ROS2"}) {
      LanderPiAckerHomePageActivity home = home(6, name, LanderPiAckerHomePageActivity.class);
      int from = robot.log().size();
      ActivityController<LanderPiAckerRadarActivity> c = landscape(home, 1, LanderPiAckerRadarActivity.class);
      // The closing quote pins set_param exactly, since set_param is also the start of
      // set_parameters.
      sent(robot, from, name.endsWith("ROS2") ? "/lidar_app/set_param\"" : "/lidar_app/set_parameters", "90,");
      c.get().findViewById(R.id.avoid_switch_button).performClick();
      sent(robot, from, "/lidar_app/set_running", "{\"data\":1}");
      close(c);
    }
  }

  @Test
  public void objectTrackingPicksAColourFromBothPagesAndReportsAnUnreadableOne() throws Exception {
    // A full pick runs on the mecanum page; the unreadable reply is then tried on a fresh screen
    // from the Ackermann page.
    LanderPiHomePageActivity mecanum = home(4, "LanderPi_Mecanum", LanderPiHomePageActivity.class);
    int from = robot.log().size();
    ActivityController<LanderPiObjectTrackingActivity> c =
        landscape(mecanum, 2, LanderPiObjectTrackingActivity.class);
    ColourScreens.pick(c.get(), from, "object_tracking", "Tracking started");
    close(c);
    LanderPiAckerHomePageActivity acker = home(6, "LanderPi_Acker", LanderPiAckerHomePageActivity.class);
    c = landscape(acker, 2, LanderPiObjectTrackingActivity.class);
    // unreadable swaps the get_target_color reply itself and restores it in its own finally block.
    ColourScreens.unreadable(c.get(), "object_tracking");
    close(c);
  }

  @Test
  public void lineFollowingPicksAColourFromBothPagesAndIgnoresAFailedPick() throws Exception {
    // Line following is tile 3; the full pick runs on the tank page and the failing reply on the
    // mecanum page.
    LanderPiTankHomePageActivity tank = home(5, "LanderPi_Tank", LanderPiTankHomePageActivity.class);
    int from = robot.log().size();
    ActivityController<LanderPiDriveActivity> c = landscape(tank, 3, LanderPiDriveActivity.class);
    ColourScreens.pick(c.get(), from, "line_following", "Line following started");
    close(c);
    LanderPiHomePageActivity mecanum = home(4, "LanderPi_Mecanum", LanderPiHomePageActivity.class);
    c = landscape(mecanum, 3, LanderPiDriveActivity.class);
    // failed expects three get_target_color requests, no new toast and a hidden colour circle.
    ColourScreens.failed(c.get(), "line_following");
    close(c);
  }

  @Test
  public void gestureControlStartsAndStopsFromBothPages() throws Exception {
    // gesture opens tile 4 on each page; on these pages its help dialog button is tip_btn.
    ColourScreens.gesture(home(4, "LanderPi_Mecanum", LanderPiHomePageActivity.class),
        LanderPiGestureControlActivity.class, R.id.tip_btn);
    ColourScreens.gesture(home(5, "LanderPi_Tank", LanderPiTankHomePageActivity.class),
        LanderPiGestureControlActivity.class, R.id.tip_btn);
  }


  @Test
  public void arModelsChangeStopAndWaitForTheRobotsAnswer() throws Exception {
    LanderPiHomePageActivity mecanum = home(4, "LanderPi_Mecanum", LanderPiHomePageActivity.class);
    int from = robot.log().size();
    // The AR screen is tile 5 and streams the compressed AR result.
    ActivityController<LanderPiArActivity> c = landscape(mecanum, 5, LanderPiArActivity.class);
    LanderPiArActivity a = c.get();
    streams(a, R.id.video, "stream?topic=/ar_app/image_result&type=ros_compressed");
    sent(robot, from, "/ar_app/enter");
    connected(a);
    // action2 asks for fox and action4 for wolf; each change is waited on before the next tap, and
    // the second is confirmed by the toast count reaching 2.
    a.findViewById(R.id.action2).performClick();
    sent(robot, from, "/ar_app/set_model", "\"data\":\"fox\"");
    StandIn.until(() -> "AR model changed".equals(ShadowToast.getTextOfLatestToast()));
    a.findViewById(R.id.action4).performClick();
    sent(robot, from, "/ar_app/set_model", "\"data\":\"wolf\"");
    StandIn.until(() -> ShadowToast.shownToastCount() == 2);
    // Tapping the running model stops it.
    a.findViewById(R.id.action4).performClick();
    sent(robot, from, "/ar_app/set_model", "\"data\":\"\"");
    close(c);
    // Until the robot confirms a change, further taps are ignored.
    LanderPiAckerHomePageActivity acker = home(6, "LanderPi_Acker", LanderPiAckerHomePageActivity.class);
    // With every set_model reply failing, the first tap sends bicycle but is never confirmed, so
    // the later chair tap must send nothing.
    robot.rule("ws /ar_app/set_model", "{\"success\":false,\"message\":\"\"}");
    try {
      from = robot.log().size();
      c = landscape(acker, 5, LanderPiArActivity.class);
      connected(c.get());
      c.get().findViewById(R.id.action0).performClick();
      sent(robot, from, "/ar_app/set_model", "bicycle");
      c.get().findViewById(R.id.action1).performClick();
      // settle before the negative check so a delayed chair request would still show up.
      settle();
      assertFalse(got(robot, from, "chair"));
      close(c);
    } finally {
      // Restores the successful set_model reply even if an assertion above failed.
      robot.rule("ws /ar_app/set_model", "{\"success\":true,\"message\":\"\"}");
    }
  }
}
