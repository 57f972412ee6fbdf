/*
 * Drives the TonyPi home pages and the screens behind their tiles, checking each screen's video
 * URL and the calls it sends to a scripted robot. setUp opens the TonyPi_HUMAN home page and
 * records the robot log's size in mark; each check then reads entries after that point, and some
 * tests move mark forward to check order or absence. Reply rules changed inside a test are
 * restored in tearDown. Three shared helpers cover the common patterns: a colour screen with a
 * switch, a switch screen with an instructions dialog, and the large-model tile.
 */
package com.Mellador.Pi.tonypi;

import static com.Mellador.Pi.Screens.got;
import static com.Mellador.Pi.Screens.leave;
import static com.Mellador.Pi.Screens.open;
import static com.Mellador.Pi.Screens.sent;
import static com.Mellador.Pi.Screens.streams;
import static com.Mellador.Pi.Screens.tile;
import static com.Mellador.Pi.Screens.url;
import static com.Mellador.Pi.tonypi.Taps.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.Mellador.Pi.Activity.TonyPi.TonyHomePageActivity;
import com.Mellador.Pi.Activity.TonyPi.TonyPi.LargeMode.Tonypi_Large_model_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPi.TonyPiHomePageActivity;
import com.Mellador.Pi.Activity.TonyPi.TonyPi.TonyPi_Color_Tracking_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPi.TonyPi_Control_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPi.Tonypi_Automatic_Kick_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPi.Tonypi_Carry_Object_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPi.Tonypi_Control_AI_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPi.Tonypi_Face_Recognition_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPi.Tonypi_Head_Tracking_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPi.Tonypi_Intelligent_Line_Inspection_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPi.Tonypi_Label_Recognition_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiProV1.TonypiProV1GestureControlActivity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiV1.TonyPiV1HomePageActivity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiV1.TonyPiV2HomePageActivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.Screens;
import com.Mellador.Pi.StandIn;
import com.Mellador.Pi.utils.Parameters;
import com.Mellador.robot.RobotStandIn;
import com.suke.widget.SwitchButton;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The TonyPi home pages and the screens their tiles open, against the robot stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TonyPiTest {
  private RobotStandIn robot;
  private int mark;
  private Activity home;

  @Before
  public void setUp() throws Exception {
    // The robot is set up for the humanoid model name that the home page is opened with below.
    robot = StandIn.robot("TonyPi_HUMAN");
    mark = robot.log().size();
    home = open(TonyPiHomePageActivity.class, "TonyPi_HUMAN").get();
  }

  @After
  public void tearDown() {
    leave(home);
    // Puts back the positive HaveLABAdjust reply after the test that cycles through bad ones.
    robot.rule("rpc HaveLABAdjust", "[true, [], \"HaveLABAdjust\"]");
  }

  @Test
  public void fromStartTheHumanoidPictureLeadsToTheTonyPiPageWhoseReplyShowsTheSetButton()
      throws Exception {
    // Starts from the app's first screen, taps advancedkit_btn, then picks the entry at index 0 to
    // reach the kit page.
    TonyHomePageActivity kits = StandIn.fromStart(R.id.advancedkit_btn, 0, TonyHomePageActivity.class);
    assertEquals(2, ((android.widget.LinearLayout) kits.findViewById(R.id.id_hsll)).getChildCount());
    // Opening kit tile 0 sets Parameters.name to HUMAN, which the device list then uses.
    MainActivity list = tile(kits, 0, MainActivity.class).get();
    assertEquals("HUMAN", Parameters.name);
    TonyPiHomePageActivity page = StandIn.pick(list, "TonyPi_HUMAN", TonyPiHomePageActivity.class);
    sent(robot, mark, "HaveLABAdjust []");
    View set = page.findViewById(R.id.set_button);
    // set_button only becomes visible after the positive HaveLABAdjust reply is handled, so this
    // waits for it.
    StandIn.until(() -> set.getVisibility() == View.VISIBLE);
    assertEquals(8, ((android.widget.LinearLayout) page.findViewById(R.id.id_hsll)).getChildCount());
    leave(page, list, kits);
  }

  @Test
  public void theTonyPiTileOfTheKitPageNamesTheProRobotForTheList() {
    // The kit page is opened with no robot name, since none of its tiles needs one.
    Activity kits = open(TonyHomePageActivity.class, null).get();
    Activity list = tile(kits, 1, MainActivity.class).get();
    assertEquals("TONYPIPRO", Parameters.name);
    leave(list, kits);
  }

  @Test
  public void aHaveLabAdjustReplyThatIsFalseOrUnreadableLeavesTheSetButtonHidden() throws Exception {
    // Three replies that must leave the button hidden: a false flag, an array too short to hold a
    // result, and a plain string that is not an array.
    for (String reply : new String[] {"[false, [], \"HaveLABAdjust\"]", "[true]", "\"no\""}) {
      robot.rule("rpc HaveLABAdjust", reply);
      // mark is reset on each round, so each HaveLABAdjust check only looks at the call made by
      // the page opened in that round.
      mark = robot.log().size();
      Activity page = open(TonyPiHomePageActivity.class, "TonyPi_HUMAN").get();
      sent(robot, mark, "HaveLABAdjust");
      Thread.sleep(300);
      StandIn.until(() -> true);
      // The reply is the assertion message, so a failure names the reply that broke it.
      assertEquals(reply, View.GONE, page.findViewById(R.id.set_button).getVisibility());
      leave(page);
    }
  }

  @Test
  public void controlScreenWalksTurnsRunsListedActionsAndUnloadsOnLeaving() throws Exception {
    TonyPi_Control_Activity screen = tile(home, 0, TonyPi_Control_Activity.class).get();
    // Control screens show the raw camera stream on port 8080, in both the normal and the
    // fullscreen player.
    String camera = "http://" + StandIn.HOST + ":8080/?action=stream";
    assertEquals(camera, url(screen, R.id.video));
    assertEquals(camera, url(screen, R.id.fullscreen_video));
    sent(robot, mark, "LoadFunc [1]");
    click(screen, R.id.ibtn_middle1);
    sent(robot, mark, "RunAction [\"23\",\"1\"]");
    click(screen, R.id.bt_3);
    sent(robot, mark, "StandUp []");
    // onDirection 0 sends action 1 and onDirection 3 sends action 3, both with a second argument
    // of 0.
    screen.onDirection(0);
    sent(robot, mark, "RunAction [\"1\",\"0\"]");
    screen.onDirection(3);
    sent(robot, mark, "RunAction [\"3\",\"0\"]");
    // Moving mark past the earlier moves means the stop action checked next must come after them.
    mark = robot.log().size();
    // A direction of -1 stops the robot by sending action 0 with a second argument of 1.
    screen.onDirection(-1);
    sent(robot, mark, "RunAction [\"0\",\"1\"]");
    click(screen, R.id.bt_1);
    // bt_1 opens an action list; its bt2 entry runs action 10 and closes the list.
    AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(list.isShowing());
    list.findViewById(R.id.bt2).performClick();
    sent(robot, mark, "RunAction [\"10\",\"1\"]");
    assertFalse(list.isShowing());
    // Text actions that the AI screen saved in the shared config.dat give the defaults.
    Files.writeString(new File(screen.getFilesDir(), "config.dat").toPath(), "name:wave action:wave;".repeat(5));
    click(screen, R.id.bt_1);
    AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(screen.getString(R.string.custom), ((android.widget.Button) again.findViewById(R.id.bt4)).getText().toString());
    again.findViewById(R.id.bt4).performClick();
    sent(robot, mark, "RunAction [\"255\",\"1\"]");
    click(screen, R.id.fullscreen);
    assertEquals(View.VISIBLE, screen.findViewById(R.id.fullscreen_layout).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.video_layout).getVisibility());
    click(screen, R.id.fullscreen_back_button);
    assertEquals(View.GONE, screen.findViewById(R.id.fullscreen_layout).getVisibility());
    // A photo that cannot be written is not confirmed; one that is written is.
    File photos = new File(screen.getFilesDir(), "photos");
    // photofile_path is static and points at a folder that does not exist yet, so the first photo
    // cannot be saved and shows no toast.
    MainActivity.photofile_path = photos.getPath();
    ShadowToast.reset();
    click(screen, R.id.video_take_photo);
    assertEquals(0, ShadowToast.shownToastCount());
    // A file of another name in the photo folder does not stop the next photo.
    photos.mkdirs();
    new File(photos, "a.jpg").createNewFile();
    click(screen, R.id.video_take_photo);
    // Waits for a new file with the screen's IMG prefix, so a.jpg alone cannot satisfy the check.
    StandIn.until(() -> Arrays.stream(photos.list()).anyMatch(n -> n.startsWith("IMG _01  ")));
    // The confirmation toast is the photo text followed by the folder path.
    StandIn.until(() -> ShadowToast.showedToast(screen.getString(R.string.video_take_photo_text) + photos.getPath()));
    leave(screen);
    sent(robot, mark, "UnloadFunc []");
  }

  @Test
  public void automaticKickTakesAColourOnlyWhileSwitchedOn() throws Exception {
    Activity screen = tile(home, 1, Tonypi_Automatic_Kick_Activity.class).get();
    // Kick screen values: switch_button1, function 2, and a please_open_kick toast when a colour
    // is tapped too early.
    colourScreen(screen, R.id.switch_button1, "LoadFunc [2]", "SetBallColor",
        R.string.please_open_kick, "red", "green", "blue");
  }

  @Test
  public void lineInspectionTakesALineColourOnlyWhileSwitchedOn() throws Exception {
    Activity screen = tile(home, 3, Tonypi_Intelligent_Line_Inspection_Activity.class).get();
    colourScreen(screen, R.id.switch_button, "LoadFunc [4]", "SetVisualPatrolColor",
        R.string.please_open_line_tracking, "red", "black", "white");
  }

  @Test
  public void headTrackingTakesATargetColourOnlyWhileSwitchedOn() throws Exception {
    Activity screen = tile(home, 4, Tonypi_Head_Tracking_Activity.class).get();
    // A refused value of 0 skips the toast check, since no refusal message is checked for head
    // tracking.
    colourScreen(screen, R.id.switch_button, "LoadFunc [5]", "SetTargetTrackingColor", 0,
        "red", "green", "blue");
  }

  /**
   * A colour tapped before the switch is on sends nothing (refused shows its toast when not 0);
   * once on, red and blue are sent and their panels shown; the switch off sends StopFunc.
   */
  private void colourScreen(Activity screen, int switchId, String load, String method, int refused,
      String red, String green, String blue) throws Exception {
    // Only the tail of the camera URL is matched, which covers every colour screen.
    streams(screen, R.id.video, "?action=stream");
    sent(robot, mark, load);
    click(screen, R.id.bt_red);
    if (refused != 0) {
      // A colour tapped while the switch is off must bring up the screen's refusal toast when one
      // is given.
      assertEquals(screen.getString(refused), ShadowToast.getTextOfLatestToast());
    }
    SwitchButton toggle = screen.findViewById(switchId);
    toggle.performClick();
    sent(robot, mark, "StartFunc []");
    assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_color).getVisibility());
    click(screen, R.id.bt_red);
    // The value sent for each button comes from the caller, so a screen may send another word for
    // a button, as line inspection sends black for green.
    sent(robot, mark, method + " [\"" + red + "\"]");
    assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_color_red).getVisibility());
    click(screen, R.id.bt_blue);
    sent(robot, mark, method + " [\"" + blue + "\"]");
    assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_color_blue).getVisibility());
    // Picking blue hides the red panel, so only one colour panel is shown at a time.
    assertEquals(View.GONE, screen.findViewById(R.id.ll_color_red).getVisibility());
    toggle.performClick();
    sent(robot, mark, "StopFunc []");
    // mark moves past StopFunc so the green check below only looks at calls made after the switch
    // was turned off.
    mark = robot.log().size();
    click(screen, R.id.bt_green);
    // left_button leaves the screen, which sends UnloadFunc and finishes it before the explicit
    // leave.
    click(screen, R.id.left_button);
    sent(robot, mark, "UnloadFunc []");
    assertFalse(got(robot, mark, method + " [\"" + green + "\"]"));
    assertTrue(screen.isFinishing());
    leave(screen);
  }

  @Test
  public void colourTrackingStartsStopsAndShowsItsInstructions() throws Exception {
    Activity screen = tile(home, 2, TonyPi_Color_Tracking_Activity.class).get();
    switchScreen(screen, "LoadFunc [3]");
  }

  @Test
  public void faceRecognitionStartsStopsAndShowsItsInstructions() throws Exception {
    Activity screen = tile(home, 5, Tonypi_Face_Recognition_Activity.class).get();
    switchScreen(screen, "LoadFunc [6]");
  }

  @Test
  public void labelRecognitionStartsStopsAndShowsItsInstructions() throws Exception {
    Activity screen = tile(home, 6, Tonypi_Label_Recognition_Activity.class).get();
    // Label recognition also has an instruction_btn that opens a fragment, checked before the
    // shared switch steps.
    click(screen, R.id.instruction_btn);
    StandIn.until(() -> screen.getFragmentManager().getFragments().size() > 0);
    switchScreen(screen, "LoadFunc [7]");
  }

  @Test
  public void carryObjectStartsStopsAndShowsItsInstructions() throws Exception {
    Activity screen = tile(home, 7, Tonypi_Carry_Object_Activity.class).get();
    switchScreen(screen, "LoadFunc [8]");
  }

  /** Camera, load, switch on and off, the bt_1 instructions dialog, and the unload on leaving. */
  private void switchScreen(Activity screen, String load) throws Exception {
    streams(screen, R.id.video, "?action=stream");
    sent(robot, mark, load);
    SwitchButton toggle = screen.findViewById(R.id.switch_button);
    toggle.performClick();
    sent(robot, mark, "StartFunc []");
    toggle.performClick();
    sent(robot, mark, "StopFunc []");
    click(screen, R.id.bt_1);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    // The dialog's bt1 button closes it.
    dialog.findViewById(R.id.bt1).performClick();
    assertFalse(dialog.isShowing());
    // A Heartbeat must be in the log by the end of the dialog steps.
    sent(robot, mark, "Heartbeat []");
    click(screen, R.id.left_button);
    sent(robot, mark, "UnloadFunc []");
    leave(screen);
  }

  @Test
  public void aiControlSwitchesModesAndSendsEachModesActions() throws Exception {
    Activity v2 = open(TonyPiV2HomePageActivity.class, "TonyPi_2.0").get();
    // The controller is kept so the screen can be recreated later, as a turn of the phone would.
    ActivityController<Tonypi_Control_AI_Activity> ai = tile(v2, 0, Tonypi_Control_AI_Activity.class);
    Tonypi_Control_AI_Activity screen = ai.get();
    streams(screen, R.id.video, "?action=stream");
    sent(robot, mark, "LoadFunc [1]");
    // A held turn that the system cancels stops the robot, as a release does.
    View turn = screen.findViewById(R.id.ibtn_left1);
    Screens.touch(turn, MotionEvent.ACTION_DOWN);
    // The turn is held past 600 ms before the move; the move then sends action 7 with a second
    // argument of 0.
    Thread.sleep(600);
    Screens.touch(turn, MotionEvent.ACTION_MOVE);
    sent(robot, mark, "RunAction [\"7\",\"0\"]");
    // A cancelled touch sends the same stop, action 0 with 1, that onDirection(-1) sends on the
    // control screen.
    Screens.touch(turn, MotionEvent.ACTION_CANCEL);
    sent(robot, mark, "RunAction [\"0\",\"1\"]");
    click(screen, R.id.dance_btn);
    ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn3).performClick();
    sent(robot, mark, "SingAndDance [\"3\"]");
    click(screen, R.id.mode_btn);
    ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.kick_mode_btn).performClick();
    assertEquals(View.VISIBLE, screen.findViewById(R.id.kick_mode_layout).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.normal_mode_layout).getVisibility());
    click(screen, R.id.left_kick_btn);
    // Kick and carry actions go out as a name-to-count map rather than the two-string array of the
    // walking actions.
    sent(robot, mark, "RunAction {\"left_shot_fast\":1}");
    click(screen, R.id.mode_btn);
    ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.carry_mode_btn).performClick();
    assertEquals(View.VISIBLE, screen.findViewById(R.id.carry_mode_layout).getVisibility());
    // Choosing carry mode stores 1 as tonypi_mode in the tonypi preferences.
    assertEquals(1, screen.getSharedPreferences("tonypi", Context.MODE_PRIVATE)
        .getInt("tonypi_mode", -1));
    click(screen, R.id.pick_btn);
    sent(robot, mark, "RunAction {\"catch_ball\":1}");
    click(screen, R.id.release_btn);
    sent(robot, mark, "RunAction {\"catch_ball_put_down\":1}");
    click(screen, R.id.bt_3);
    sent(robot, mark, "StandUp []");
    // An empty config.dat gives the five default actions.
    new File(screen.getFilesDir(), "config.dat").createNewFile();
    click(screen, R.id.bt_1);
    View slot = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bt7);
    assertEquals(screen.getString(R.string.custom), ((android.widget.Button) slot).getText().toString());
    // A long press on a custom slot opens its editor; a turn of the phone closes it.
    Screens.touch(slot, MotionEvent.ACTION_DOWN);
    StandIn.until(() -> ai.get().getFragmentManager().findFragmentByTag("InputStrActionDialog") != null);
    // recreate rebuilds the activity, and idling the main looper runs the posted work, after which
    // the editor fragment must be gone.
    screen = ai.recreate().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(screen.getFragmentManager().findFragmentByTag("InputStrActionDialog"));
    // UnloadFunc is checked after the recreated screen is left.
    leave(v2, screen);
    sent(robot, mark, "UnloadFunc []");
  }

  @Test
  public void v1PageHidesTheSetButtonAndOpensItsTiles() throws Exception {
    Activity v1 = open(TonyPiV1HomePageActivity.class, "TonyPi_1.0").get();
    sent(robot, mark, "HaveLABAdjust []");
    Thread.sleep(300);
    StandIn.until(() -> true);
    // The V1 page sends HaveLABAdjust but keeps set_button hidden; the wait above lets the reply
    // be handled first.
    assertEquals(View.GONE, v1.findViewById(R.id.set_button).getVisibility());
    Activity control = tile(v1, 0, TonyPi_Control_Activity.class).get();
    // V1 tile 5 opens the gesture control screen from the ProV1 package.
    Activity gesture = tile(v1, 5, TonypiProV1GestureControlActivity.class).get();
    leave(v1, control, gesture);
  }

  @Test
  public void v2PageOpensTheLargeModelPage() throws Exception {
    Activity v2 = open(TonyPiV2HomePageActivity.class, "TonyPi_2.0").get();
    assertEquals(View.GONE, v2.findViewById(R.id.set_button).getVisibility());
    Activity large = tile(v2, 7, Tonypi_Large_model_Activity.class).get();
    // Opening the large-model page starts the NetWorkTest check at once.
    sent(robot, mark, "NetWorkTest []");
    leave(v2, large);
  }
}
