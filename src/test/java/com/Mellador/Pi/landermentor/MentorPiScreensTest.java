/*
 * Opens each MentorPi screen from a home page under Robolectric and checks the messages sent to
 * the robot and what the screen shows. As in the LanderPi tests, from holds the log size before an
 * action and is moved forward so each check only counts newer messages. Device ids choose the
 * variant: an Ackermann id ending in 1.0 uses another velocity topic and steering, and "_TRACK" in
 * the id chooses the plain radar stream. The radar helper takes the screen type, the expected
 * stream and the base of the speed label, since these differ between pages.
 */
package com.Mellador.Pi.landermentor;

import static com.Mellador.Pi.Screens.*;
import static com.Mellador.Pi.landermentor.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Mellador.Pi.Activity.ROSMentor.*;
import com.Mellador.Pi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The land qualifier makes Robolectric load the landscape layouts for every screen here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MentorPiScreensTest {

  @Test
  public void mecanumControlDrivesByAngleAndMovesTheCameraServos() throws Exception {
    // On this mecanum screen the camera arrows move two PWM servos rather than an arm.
    ROSMentorHomePageActivity home = home(1, "MentorPi_Mecanum", ROSMentorHomePageActivity.class);
    int from = robot.log().size();
    ActivityController<ROSMentorMecanumROSControlActivity> c =
        landscape(home, 0, ROSMentorMecanumROSControlActivity.class);
    ROSMentorMecanumROSControlActivity a = c.get();
    streams(a, R.id.video, "stream?topic=/ascamera/camera_publisher/rgb0/image");
    sent(robot, from, "/controller/cmd_vel", "\"x\":0");
    from = robot.log().size();
    // An angle of 95 still sends pure forward x 0.36 with y 0, and 180 sends y 0.36.
    a.onDirection(95);
    sent(robot, from, "cmd_vel", "\"linear\":{\"x\":0.36,\"y\":0");
    a.onDirection(180);
    sent(robot, from, "cmd_vel", "\"linear\":{\"x\":0,\"y\":0.36");
    ((SeekBar) a.findViewById(R.id.seekbar)).setProgress(90);
    assertEquals("100", ((TextView) a.findViewById(R.id.tv_size1)).getText().toString());
    sent(robot, from, "cmd_vel", "\"y\":0.45");
    // Up lowers servo 1 by 100 pulses, left raises servo 2.
    press(a.findViewById(R.id.camera_up_btn));
    sent(robot, from, "/ros_robot_controller/pwm_servo/set_state", "{\"id\":[1],\"position\":[1400]}");
    press(a.findViewById(R.id.camera_left_btn));
    sent(robot, from, "pwm_servo", "{\"id\":[2],\"position\":[1600]}");
    a.findViewById(R.id.camera_switch).performClick();
    streams(a, R.id.video, "stream?topic=/depth_cam/image_raw&type=ros_compressed");
    // Recorded just before close, so the zero stop must come from closing the screen.
    from = robot.log().size();
    close(c);
    sent(robot, from, "cmd_vel", "\"linear\":{\"x\":0,\"y\":0");
  }

  @Test
  public void trackControlSpinsInPlaceAndStopsOnRelease() throws Exception {
    ROSMentorTrackHomePageActivity home = home(3, "MentorPi_Track", ROSMentorTrackHomePageActivity.class);
    int from = robot.log().size();
    ActivityController<ROSMentorTrackROSControlActivity> c =
        landscape(home, 0, ROSMentorTrackROSControlActivity.class);
    ROSMentorTrackROSControlActivity a = c.get();
    streams(a, R.id.video, "stream?topic=/ascamera/camera_publisher/rgb0/image");
    sent(robot, from, "/controller/cmd_vel");
    from = robot.log().size();
    // Direction codes as on the LanderPi tank: 0 drives forward, 1 turns with z -2.17, and -2
    // stops with both linear and angular at zero because no turn button is held.
    a.onDirection(0);
    sent(robot, from, "cmd_vel", "\"linear\":{\"x\":0.36");
    a.onDirection(1);
    sent(robot, from, "cmd_vel", "\"z\":-2.17}");
    a.onDirection(-2);
    sent(robot, from, "cmd_vel", "\"linear\":{\"x\":0,\"y\":0,", "\"z\":0}");
    close(c);
  }

  @Test
  public void ackerControlSteersWithServo3OrWithTheTurnRateOnVersion1() throws Exception {
    // The plain id drives on /controller/cmd_vel and steers with PWM servo 3; the id ending in 1.0
    // drives on /app/cmd_vel and steers through angular z.
    for (String name : new String[] {"MentorPi_Acker", "MentorPi_Acker_1.0"}) {
      ROSMentorAckerHomePageActivity home = home(2, name, ROSMentorAckerHomePageActivity.class);
      int from = robot.log().size();
      ActivityController<ROSMentorAckerROSControlActivity> c =
          landscape(home, 0, ROSMentorAckerROSControlActivity.class);
      ROSMentorAckerROSControlActivity a = c.get();
      String topic = name.endsWith("1.0") ? "/app/cmd_vel" : "/controller/cmd_vel";
      sent(robot, from, topic);
      from = robot.log().size();
      View lever = a.findViewById(R.id.vertical_controller);
      touch(lever, MotionEvent.ACTION_DOWN, 5, 5);
      touch(lever, MotionEvent.ACTION_MOVE, 5, -10000);
      sent(robot, from, topic, "\"linear\":{\"x\":0.36");
      View wheel = a.findViewById(R.id.acker_turn);
      touch(wheel, MotionEvent.ACTION_DOWN, 5, 5);
      // Far right on the wheel gives z -0.65 on version 1.0, and a servo 3 command otherwise.
      touch(wheel, MotionEvent.ACTION_MOVE, 10000, 5);
      if (name.endsWith("1.0")) {
        sent(robot, from, topic, "\"z\":-0.65}");
      } else {
        sent(robot, from, "/ros_robot_controller/pwm_servo/set_state", "\"id\":[3]");
      }
      close(c);
    }
  }

  @Test
  public void ackerCameraButtonSwapsStreamsAndTiltControlDrivesAndStops() throws Exception {
    ROSMentorAckerHomePageActivity home = home(2, "MentorPi_Acker", ROSMentorAckerHomePageActivity.class);
    int from = robot.log().size();
    ActivityController<ROSMentorAckerROSControlActivity> c =
        landscape(home, 0, ROSMentorAckerROSControlActivity.class);
    ROSMentorAckerROSControlActivity a = c.get();
    sent(robot, from, "/controller/cmd_vel");
    // Each click swaps between two depth streams and their icons; two rounds show the toggle
    // returns to its first state.
    ImageButton camera = a.findViewById(R.id.camera_switch);
    for (int i = 0; i < 2; i++) {
      camera.performClick();
      streams(a, R.id.video, "stream?topic=/depth_cam/image_raw&type=ros_compressed");
      assertEquals(R.drawable.jetautopro_camera2, shadowOf(camera.getDrawable()).getCreatedFromResId());
      camera.performClick();
      streams(a, R.id.video, "stream?topic=/depth_cam/rgb/image_raw&type=ros_compressed");
      assertEquals(R.drawable.jetautopro_camera1, shadowOf(camera.getDrawable()).getCreatedFromResId());
    }
    // A gyroscope is added to the shadow sensor manager before the tilt switch is clicked.
    SensorManager sensors = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
    View shake = a.findViewById(R.id.hand_shakex);
    from = robot.log().size();
    a.findViewById(R.id.switch_button).performClick();
    // An orientation event whose third value is -40 drives forward at 0.36 and moves the shake
    // view's knob above its centre.
    a.onSensorChanged(SensorEventBuilder.newBuilder(
        ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION), new float[] {0, 0, -40}).build());
    sent(robot, from, "/controller/cmd_vel", "\"linear\":{\"x\":0.36");
    assertTrue((float) field(shake, "knobY") < (float) field(shake, "centerY"));
    from = robot.log().size();
    // Turning tilt off sends a zero stop and puts the knob back on its centre.
    a.findViewById(R.id.switch_button).performClick();
    sent(robot, from, "/controller/cmd_vel", "\"linear\":{\"x\":0,");
    assertEquals(field(shake, "centerY"), field(shake, "knobY"));
    close(c);
  }

  @Test
  public void radarModesAndParametersFromMecanumAndTrackPages() throws Exception {
    // Mecanum and track pages both open the same radar screen with a speed label base of 10.
    radar(home(1, "MentorPi_Mecanum", ROSMentorHomePageActivity.class), ROSMentorRadarActivity.class,
        "/ascamera/camera_publisher/rgb0/image&width=640&height=480", 10);
    // The plain stream is chosen by a case-sensitive "_TRACK" in the device id.
    radar(home(3, "MENTORPI_TRACK", ROSMentorTrackHomePageActivity.class), ROSMentorRadarActivity.class,
        "/ascamera/camera_publisher/rgb0/image", 10);
  }

  @Test
  public void ackerRadarModesAndParameters() throws Exception {
    // The Ackermann radar screen's speed label starts at 50.
    radar(home(2, "MentorPi_Acker", ROSMentorAckerHomePageActivity.class), ROSMentorAckerRadarActivity.class,
        "/ascamera/camera_publisher/rgb0/image&width=640&height=480", 50);
  }

  /**
   * Opens tile 1 as the given type and checks the stream, enter, the first set_param, the avoid
   * and follow modes, both sliders and heartbeat.
   */
  private <T extends Activity> void radar(Activity home, Class<T> type, String topic, int speedBase)
      throws Exception {
    int from = robot.log().size();
    ActivityController<T> c = landscape(home, 1, type);
    T a = c.get();
    streams(a, R.id.video, "stream?topic=" + topic);
    sent(robot, from, "/lidar_app/enter");
    sent(robot, from, "/lidar_app/set_param", ",90,");
    from = robot.log().size();
    a.findViewById(R.id.avoid_switch_button).performClick();
    sent(robot, from, "/lidar_app/set_running", "{\"data\":1}");
    a.findViewById(R.id.follow_switch_button).performClick();
    sent(robot, from, "/lidar_app/set_running", "{\"data\":2}");
    // settle before asserting that no stop went out between avoid and follow.
    settle();
    assertFalse(got(robot, from, "{\"data\":0}"));
    a.findViewById(R.id.follow_switch_button).performClick();
    sent(robot, from, "/lidar_app/set_running", "{\"data\":0}");
    int p = slide(a.findViewById(R.id.distance_seekbar), 0.1);
    // The distance label is (progress + 3) / 10, so a progress of 2 reads "0.5".
    String d = String.valueOf((p + 3) / 10.0);
    assertEquals(d, ((TextView) a.findViewById(R.id.distance_tv)).getText().toString());
    sent(robot, from, "/lidar_app/set_param", "[" + d + ",90,");
    int s = slide(a.findViewById(R.id.speed_seekbar), 0.5);
    // The speed label is speedBase + progress, so with base 10 a progress of 25 reads "35".
    assertEquals(String.valueOf(speedBase + s), ((TextView) a.findViewById(R.id.speed_tv)).getText().toString());
    sent(robot, from, "/lidar_app/heartbeat");
    close(c);
  }

  @Test
  public void objectTrackingPicksAColourFromTwoPagesAndReportsAnUnreadableOne() throws Exception {
    // The full pick runs from the mecanum page, then the unreadable reply on a fresh screen from
    // the Ackermann page.
    ROSMentorHomePageActivity mecanum = home(1, "MentorPi_Mecanum", ROSMentorHomePageActivity.class);
    int from = robot.log().size();
    ActivityController<ROSMentorObjectTrackingActivity> c =
        landscape(mecanum, 2, ROSMentorObjectTrackingActivity.class);
    ColourScreens.pick(c.get(), from, "object_tracking", "Tracking started");
    close(c);
    ROSMentorAckerHomePageActivity acker = home(2, "MentorPi_Acker", ROSMentorAckerHomePageActivity.class);
    c = landscape(acker, 2, ROSMentorObjectTrackingActivity.class);
    ColourScreens.unreadable(c.get(), "object_tracking");
    close(c);
  }

  @Test
  public void lineFollowingPicksAColourFromTwoPagesAndIgnoresAFailedPick() throws Exception {
    // The full pick runs from the track page and the failed reply from the mecanum page, both at
    // tile 3.
    ROSMentorTrackHomePageActivity track = home(3, "MentorPi_Track", ROSMentorTrackHomePageActivity.class);
    int from = robot.log().size();
    ActivityController<ROSMentorDriveActivity> c = landscape(track, 3, ROSMentorDriveActivity.class);
    ColourScreens.pick(c.get(), from, "line_following", "Line following started");
    close(c);
    ROSMentorHomePageActivity mecanum = home(1, "MentorPi_Mecanum", ROSMentorHomePageActivity.class);
    c = landscape(mecanum, 3, ROSMentorDriveActivity.class);
    ColourScreens.failed(c.get(), "line_following");
    close(c);
  }

  @Test
  public void gestureControlStartsAndStopsFromTwoPages() throws Exception {
    // On these pages the gesture screen's help dialog opens from instruction_btn.
    ColourScreens.gesture(home(1, "MentorPi_Mecanum", ROSMentorHomePageActivity.class),
        ROSMentorGestureControlActivity.class, R.id.instruction_btn);
    ColourScreens.gesture(home(2, "MentorPi_Acker", ROSMentorAckerHomePageActivity.class),
        ROSMentorGestureControlActivity.class, R.id.instruction_btn);
  }
}
