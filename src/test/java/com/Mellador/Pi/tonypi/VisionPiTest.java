/*
 * Robolectric tests for the VisionPi home page and the screens its tiles open, checked through the
 * lines the robot logs for TCP port 9040 and through the toasts each screen shows. setUp takes the
 * robot for "VisionPi", stores the log size in mark so sent and got search only newer entries, and
 * opens the home page. tearDown closes the page and restores the "OK" reply to MODE=1, which one
 * test changes to "NO". On connecting, a screen sends its MODE=n=0 line and toasts play_success
 * once the reply confirms it; a switch then sends =1 and =0. switchScreen holds that sequence for
 * the four screens that only switch.
 */
package com.Mellador.Pi.tonypi;

import static com.Mellador.Pi.Screens.got;
import static com.Mellador.Pi.Screens.leave;
import static com.Mellador.Pi.Screens.open;
import static com.Mellador.Pi.Screens.sent;
import static com.Mellador.Pi.Screens.streams;
import static com.Mellador.Pi.Screens.tile;
import static com.Mellador.Pi.tonypi.Taps.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.Mellador.Pi.Activity.VisionPiActivity_Grading.VisionPiActivity;
import com.Mellador.Pi.Activity.VisionPiActivity_Grading.VisionPiHomePageActivity;
import com.Mellador.Pi.Activity.VisionPiActivity_Grading.VisionPi_Color_Tracking_Activity;
import com.Mellador.Pi.Activity.VisionPiActivity_Grading.VisionPi_Face_Detection_Activity;
import com.Mellador.Pi.Activity.VisionPiActivity_Grading.VisionPi_Face_Tracking_Activity;
import com.Mellador.Pi.Activity.VisionPiActivity_Grading.VisionPi_Gesture_Control_Activity;
import com.Mellador.Pi.Activity.VisionPiActivity_Grading.VisionPi_Qbject_Tracking_Activity;
import com.Mellador.Pi.Activity.VisionPiActivity_Grading.VisionPi_Qr_Code_Recognition_Activity;
import com.Mellador.Pi.Activity.VisionPiActivity_Grading.VisionPi_Remote_Activity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.StandIn;
import com.Mellador.robot.RobotStandIn;
import com.suke.widget.SwitchButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The VisionPi home page and its screens: mode commands on TCP 9040, camera on 8080. */
@RunWith(RobolectricTestRunner.class)
public class VisionPiTest {
  private RobotStandIn robot;
  /**
   * Log index that sent and got search from; switchScreen moves it forward between checks.
   */
  private int mark;
  private Activity home;

  @Before
  public void setUp() throws Exception {
    robot = StandIn.robot("VisionPi");
    mark = robot.log().size();
    home = open(VisionPiHomePageActivity.class, "VisionPi").get();
  }

  @After
  public void tearDown() {
    leave(home);
    robot.rule("tcp 9040 MODE=1", "OK");
  }

  /**
   * Polls until the latest toast matches the given string resource, so a toast shown after an
   * asynchronous reply is still caught.
   */
  private void toast(Activity screen, int text) throws InterruptedException {
    String expected = screen.getString(text);
    StandIn.until(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
  }

  private void camera(Activity screen) {
    streams(screen, R.id.video, "?action=stream");
  }

  @Test
  public void fromStartTheVisionPictureAndTheStandInLeadToTheVisionPiPage() throws Exception {
    // Reaches the VisionPi page from the main screen through the primarykit button and the device
    // pick, the same way a user would.
    Activity start = StandIn.fromStart(R.id.primarykit_btn, 6, MainActivity.class);
    VisionPiHomePageActivity page = StandIn.pick((MainActivity) start, "VisionPi", VisionPiHomePageActivity.class);
    // Seven tiles, indexed 0 to 6 by the tile calls in these tests.
    assertEquals(7, ((LinearLayout) page.findViewById(R.id.id_hsll)).getChildCount());
    Activity qr = tile(page, 5, VisionPi_Qr_Code_Recognition_Activity.class).get();
    // The three screens are closed innermost first.
    leave(qr, page, start);
  }

  @Test
  public void colourTrackingTakesAColourOnlyWhileSwitchedOnAndShowsTheConfirmedOne()
      throws Exception {
    Activity screen = tile(home, 1, VisionPi_Color_Tracking_Activity.class).get();
    camera(screen);
    // Opening the screen sends MODE=1=0 on 9040, and play_success shows once the reply confirms
    // it.
    sent(robot, mark, "9040 MODE=1=0");
    toast(screen, R.string.play_success);
    // While the switch is off, a colour button only prompts to turn tracking on.
    click(screen, R.id.bt_red);
    toast(screen, R.string.please_open_color_tracking);
    ((SwitchButton) screen.findViewById(R.id.switch_button)).performClick();
    toast(screen, R.string.start_colors);
    click(screen, R.id.bt_green);
    // The colour number follows the button: red sends =1 (see the next test), green =2 and blue
    // =3.
    sent(robot, mark, "9040 MODE=1=2");
    View green = screen.findViewById(R.id.ll_color_green);
    StandIn.until(() -> green.getVisibility() == View.VISIBLE);
    click(screen, R.id.bt_blue);
    sent(robot, mark, "9040 MODE=1=3");
    View blue = screen.findViewById(R.id.ll_color_blue);
    // Only the confirmed colour's panel is shown, so picking blue hides the green one.
    StandIn.until(() -> blue.getVisibility() == View.VISIBLE);
    assertEquals(View.GONE, green.getVisibility());
    // A bare "3" line is also expected on port 9040 after mark.
    sent(robot, mark, "9040 3");
    leave(screen);
  }

  @Test
  public void aModeCommandNotConfirmedWithOkShowsThatPlayingFailed() throws Exception {
    // With "NO" as the reply, no MODE=1 command is confirmed.
    robot.rule("tcp 9040 MODE=1", "NO");
    Activity screen = tile(home, 1, VisionPi_Color_Tracking_Activity.class).get();
    ((SwitchButton) screen.findViewById(R.id.switch_button)).performClick();
    toast(screen, R.string.start_colors);
    click(screen, R.id.bt_red);
    sent(robot, mark, "9040 MODE=1=1");
    toast(screen, R.string.play_fail);
    // The red panel stays hidden because the mode was never confirmed.
    assertEquals(View.GONE, screen.findViewById(R.id.ll_color_red).getVisibility());
    leave(screen);
  }

  @Test
  public void faceDetectionChecksTheMailFieldsBeforeSendingThem() throws Exception {
    Activity screen = tile(home, 2, VisionPi_Face_Detection_Activity.class).get();
    camera(screen);
    // Face detection is mode 2, so connecting sends MODE=2=0.
    sent(robot, mark, "9040 MODE=2=0");
    toast(screen, R.string.play_success);
    SwitchButton mail = screen.findViewById(R.id.bt_open);
    // Turning the mail switch on before detection is on is refused with the please_open prompt;
    // setChecked(false) then resets it without a click.
    mail.performClick();
    toast(screen, R.string.please_open);
    mail.setChecked(false);
    ((SwitchButton) screen.findViewById(R.id.switch_button)).performClick();
    // Turning detection on sends MODE=2=1.
    sent(robot, mark, "9040 MODE=2=1");
    toast(screen, R.string.start_detection_testing);
    ((EditText) screen.findViewById(R.id.et_receive)).setText("123456@qq.com");
    ((EditText) screen.findViewById(R.id.et_send)).setText("654321@qq.com");
    ((EditText) screen.findViewById(R.id.et_authorization)).setText("");
    // An empty authorization stops the mail switch with a prompt, and no SEND line is written.
    mail.performClick();
    toast(screen, R.string.email_authorization_prompt);
    assertFalse(got(robot, mark, "SEND="));
    mail.setChecked(false);
    ((EditText) screen.findViewById(R.id.et_send)).setText("x@qq.com");
    mail.performClick();
    toast(screen, R.string.email_send_prompt);
    mail.setChecked(false);
    ((EditText) screen.findViewById(R.id.et_send)).setText("654321@qq.com");
    ((EditText) screen.findViewById(R.id.et_authorization)).setText("code");
    // Once all three fields are accepted, the switch sends MODE=2=3 and then a SEND line that
    // joins receiver, sender and authorization with "=".
    mail.performClick();
    sent(robot, mark, "MODE=2=3");
    sent(robot, mark, "SEND=123456@qq.com=654321@qq.com=code");
    // The authorization is kept in the private "data" preferences under the key "authorization".
    assertEquals("code", screen.getSharedPreferences("data", Context.MODE_PRIVATE)
        .getString("authorization", ""));
    toast(screen, R.string.start_detection_email);
    // Turning mail off again returns to plain detection with MODE=2=2.
    mail.performClick();
    sent(robot, mark, "9040 MODE=2=2");
    leave(screen);
  }

  @Test
  public void faceTrackingSwitchesAndSendsTheChosenExpression() throws Exception {
    // Face tracking opens from tile 3 but uses MODE=4, so tile index and mode number do not match.
    Activity screen = tile(home, 3, VisionPi_Face_Tracking_Activity.class).get();
    switchScreen(screen, "MODE=4", R.string.start_tracking_testing, R.string.end_tracking_testing);
    ListView list = screen.findViewById(R.id.lv_tracking);
    // The number sent is the list position plus one, so position 2 sends EMOJI=3.
    list.performItemClick(null, 2, 2);
    sent(robot, mark, "9040 EMOJI=3");
    // The delete row clears the expression with EMOJI=0.
    click(screen, R.id.ll_delete_tracking);
    sent(robot, mark, "9040 EMOJI=0");
    leave(screen);
  }

  @Test
  public void objectTrackingSwitches() throws Exception {
    // Object tracking opens from tile 4 and uses MODE=3.
    Activity screen = tile(home, 4, VisionPi_Qbject_Tracking_Activity.class).get();
    switchScreen(screen, "MODE=3", R.string.start_tracking_qbject, R.string.stop_qbject_tracking);
    leave(screen);
  }

  @Test
  public void qrCodeRecognitionSwitches() throws Exception {
    Activity screen = tile(home, 5, VisionPi_Qr_Code_Recognition_Activity.class).get();
    switchScreen(screen, "MODE=5", R.string.start_tracking_qr_code, R.string.stop_tracking_qr_code);
    leave(screen);
  }

  @Test
  public void gestureControlSwitches() throws Exception {
    Activity screen = tile(home, 6, VisionPi_Gesture_Control_Activity.class).get();
    switchScreen(screen, "MODE=6", R.string.start_tracking_gesture, R.string.stop_tracking_gesture);
    leave(screen);
  }

  /** Camera, the mode's =0 on connecting, then =1 and =0 from the switch, each confirmed. */
  private void switchScreen(Activity screen, String mode, int on, int off) throws Exception {
    camera(screen);
    // The =0 line sent on connecting has to come first, before the switch is touched.
    sent(robot, mark, "9040 " + mode + "=0");
    toast(screen, R.string.play_success);
    SwitchButton toggle = screen.findViewById(R.id.switch_button);
    toggle.performClick();
    sent(robot, mark, "9040 " + mode + "=1");
    toast(screen, on);
    // Moving mark past the =1 line stops the next =0 check from matching the =0 sent on
    // connecting.
    mark = robot.log().size();
    toggle.performClick();
    sent(robot, mark, "9040 " + mode + "=0");
    toast(screen, off);
  }

  @Test
  public void remoteConnectsBothPortsAndItsMenuPicksTheCameraPicture() throws Exception {
    // Tile 0 opens the remote screen, which uses mode 0.
    VisionPi_Remote_Activity screen = tile(home, 0, VisionPi_Remote_Activity.class).get();
    camera(screen);
    sent(robot, mark, "9040 MODE=0=0");
    ImageView picture = screen.findViewById(R.id.iv_remote);
    // Menu item 2 switches the picture between the two remote drawings: true shows
    // vision_pi_remote_1, false shows vision_pi_remote_0.
    screen.onMenuClicked(2, true);
    assertEquals(R.drawable.vision_pi_remote_1, shadowOf(picture.getDrawable()).getCreatedFromResId());
    screen.onMenuClicked(2, false);
    assertEquals(R.drawable.vision_pi_remote_0, shadowOf(picture.getDrawable()).getCreatedFromResId());
    // The confirmation it compares with is an empty text, so no reply confirms the mode.
    toast(screen, R.string.play_fail);
    leave(screen);
  }

  @Test
  public void theVisionPageRunWithItsExtrasConnectsAndShowsTheStream() throws Exception {
    // The vision page is built directly from an intent with the name and deviceip extras, without
    // going through the home page.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), VisionPiActivity.class)
        .putExtra("name", "VisionPi").putExtra("deviceip", StandIn.HOST);
    Activity screen = Robolectric.buildActivity(VisionPiActivity.class, intent).setup().get();
    camera(screen);
    sent(robot, mark, "9040 3");
    // hide_view hides the title bar.
    click(screen, R.id.hide_view);
    assertEquals(View.GONE, screen.findViewById(R.id.titleView).getVisibility());
    // The title's back button finishes the activity.
    click(screen, R.id.left_button);
    assertTrue(screen.isFinishing());
    leave(screen);
  }
}
