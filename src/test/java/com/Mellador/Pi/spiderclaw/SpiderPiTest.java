/*
 * Robolectric tests that drive each SpiderPi screen against the robot named "SpiderPi" and check
 * the RPC messages it logs, the views it shows and the dialogs it opens. Each test takes a mark
 * from the robot log before the action it checks. Expected messages are checked from that mark
 * with `sent`, and absent ones with `got`, usually after Screens.settle. The home page sends
 * HaveLABAdjust as it opens. Two tests set replies through robot.rule to see how the app reacts to
 * odd HaveLABAdjust and Stand replies. Tiles are opened by index, and wherever LoadFunc is checked
 * in full its number is the index plus one.
 */
package com.Mellador.Pi.spiderclaw;

import static com.Mellador.Pi.Screens.got;
import static com.Mellador.Pi.Screens.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Mellador.Pi.Activity.Spider.SpiderHomePageActivity;
import com.Mellador.Pi.Activity.Spider.SpiderPi.SpiderPiHomePageActivity;
import com.Mellador.Pi.Activity.Spider.SpiderPi.SpiderPi_Color_Recognition_Activity;
import com.Mellador.Pi.Activity.Spider.SpiderPi.SpiderPi_Control_Activity;
import com.Mellador.Pi.Activity.Spider.SpiderPi.SpiderPi_Face_Recognition_Activity;
import com.Mellador.Pi.Activity.Spider.SpiderPi.SpiderPi_Handling_Control_Activity;
import com.Mellador.Pi.Activity.Spider.SpiderPi.SpiderPi_Label_Recognition_Activity;
import com.Mellador.Pi.Activity.Spider.SpiderPi.SpiderPi_Obstacle_Avoidance_Activity;
import com.Mellador.Pi.Activity.Spider.SpiderPi.Spiderpi_Head_Tracking_Activity;
import com.Mellador.Pi.Activity.Spider.SpiderPi.Spiderpi_Intelligent_Line_Inspection_Activity;
import com.Mellador.Pi.Activity.TonyPi.Tonypi_Set_Threshold_Activity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.Screens;
import com.Mellador.Pi.StandIn;
import com.Mellador.Pi.component.VerticalSeekBar;
import com.Mellador.Pi.component.colorpicker.ColorPickerView;
import com.Mellador.Pi.utils.Parameters;
import com.Mellador.robot.RobotStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** SpiderPi screens against the stand-in (RPC on 9030, camera on 8080). */
@RunWith(RobolectricTestRunner.class)
public class SpiderPiTest {
  /**
   * Query suffix passed to Screens.streams for each video view that a test checks.
   */
  private static final String STREAM = "?action=stream";

  /**
   * Opens the SpiderPi home page bound to the "SpiderPi" robot. It skips the start screens that
   * fromTheStartToColorRecognition walks through.
   */
  private static ActivityController<SpiderPiHomePageActivity> home() {
    return Screens.open(SpiderPiHomePageActivity.class, "SpiderPi");
  }

  @Test
  public void fromTheStartToColorRecognition() throws Exception {
    RobotStandIn robot = StandIn.robot("SpiderPi");
    int mark = robot.log().size();
    SpiderHomePageActivity spider = StandIn.fromStart(R.id.advancedkit_btn, 1, SpiderHomePageActivity.class);
    ViewGroup models = spider.findViewById(R.id.id_hsll);
    // The kit page has two models. Index 1 sets Parameters.name to "SPIDERPIPRO" and index 0 sets
    // it to "SPIDER".
    assertEquals(2, models.getChildCount());
    models.getChildAt(1).findViewById(R.id.horizon_img).performClick();
    assertEquals("SPIDERPIPRO", Parameters.name);
    // The launch queued by the Pro click is taken off the queue here, so the launch checked next
    // is the one from index 0.
    shadowOf(spider).getNextStartedActivity();
    models.getChildAt(0).findViewById(R.id.horizon_img).performClick();
    assertEquals("SPIDER", Parameters.name);
    MainActivity list = StandIn.next(spider, MainActivity.class);
    SpiderPiHomePageActivity home = StandIn.pick(list, "SpiderPi", SpiderPiHomePageActivity.class);
    // The home page sends HaveLABAdjust while it opens.
    sent(robot, mark, "9030 HaveLABAdjust []");
    ViewGroup tiles = home.findViewById(R.id.id_hsll);
    // Eight tiles are shown. Index 2 is colour recognition, whose label is checked here before
    // that tile is opened below.
    assertEquals(8, tiles.getChildCount());
    assertEquals(home.getString(R.string.spiderpi_color_recognition),
        ((TextView) tiles.getChildAt(2).findViewById(R.id.horizon_te)).getText().toString());
    home.findViewById(R.id.set_button).performClick();
    // The set button queues the threshold screen, which is read from the queue without being run.
    assertEquals(Tonypi_Set_Threshold_Activity.class.getName(),
        shadowOf(home).getNextStartedActivity().getComponent().getClassName());

    ActivityController<SpiderPi_Color_Recognition_Activity> screen =
        Screens.tile(home, 2, SpiderPi_Color_Recognition_Activity.class);
    SpiderPi_Color_Recognition_Activity color = screen.get();
    Screens.streams(color, R.id.video, STREAM);
    // Tile 2 sends LoadFunc 3, its index plus one.
    sent(robot, mark, "9030 LoadFunc [3]");
    color.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc []");
    color.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StopFunc []");
    // bt_1 opens a help dialog, and its bt1 button closes it again.
    color.findViewById(R.id.bt_1).performClick();
    AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(help.isShowing());
    help.findViewById(R.id.bt1).performClick();
    assertFalse(help.isShowing());
    // hide_view hides the title bar.
    color.findViewById(R.id.hide_view).performClick();
    assertEquals(View.GONE, color.findViewById(R.id.titleView).getVisibility());
    color.onBackPressed();
    sent(robot, mark, "9030 UnloadFunc []");
    Screens.leave(screen);
    Screens.leave(home, list, spider);
  }

  @Test
  public void labCheckShowsTheSetButtonOnlyOnATrueReply() throws Exception {
    RobotStandIn robot = StandIn.robot("SpiderPi");
    // Each reply is tried in turn. A false reply naming HaveLABAdjust, a bare [true] and an
    // unparsable string are all expected to leave the set button hidden. Only the null entry
    // expects it visible.
    for (String reply : new String[] {"[false,[],\"HaveLABAdjust\"]", "[true]", "\"unparsable\"", null}) {
      // The rule is set before the home page is built, so the first HaveLABAdjust already gets
      // this reply.
      robot.rule("rpc HaveLABAdjust", reply);
      int mark = robot.log().size();
      ActivityController<SpiderPiHomePageActivity> home = Robolectric.buildActivity(
          SpiderPiHomePageActivity.class,
          Screens.intent(SpiderPiHomePageActivity.class, "SpiderPi")).create();
      View set = home.get().findViewById(R.id.set_button);
      // The button is hidden after create and before start, so only the reply handling can make it
      // visible again.
      set.setVisibility(View.GONE);
      home.start().resume().visible();
      sent(robot, mark, "9030 HaveLABAdjust");
      // settle runs before visibility is read, so the reply has been handled by then.
      Screens.settle();
      assertEquals(reply == null ? View.VISIBLE : View.GONE, set.getVisibility());
      Screens.leave(home);
    }
  }

  @Test
  public void controlDrivesWalksAndRunsActions() throws Exception {
    RobotStandIn robot = StandIn.robot("SpiderPi");
    // Speed 100 is set before the screen opens. It appears in every Move until the bar changes it.
    Parameters.SpiderPi_control_speed = 100;
    ActivityController<SpiderPiHomePageActivity> home = home();
    int mark = robot.log().size();
    ActivityController<SpiderPi_Control_Activity> screen = Screens.tile(home.get(), 0, SpiderPi_Control_Activity.class);
    SpiderPi_Control_Activity control = screen.get();
    Screens.streams(control, R.id.video, STREAM);
    Screens.streams(control, R.id.fullscreen_video, STREAM);
    // On open, the screen sends LoadFunc 1 and then Stand with height 100.
    sent(robot, mark, "9030 LoadFunc [1]");
    sent(robot, mark, "9030 Stand [100,2,400]");

    // Direction 0 presses heading 0. Direction 1 then releases it (last field 1) and presses
    // heading 270 (last field 0).
    control.onDirection(0);
    sent(robot, mark, "9030 Move [2,0,0,100,0]");
    control.onDirection(1);
    sent(robot, mark, "9030 Move [2,0,0,100,1]");
    sent(robot, mark, "9030 Move [2,270,0,100,0]");
    // A negative direction releases the current heading, 270.
    control.onDirection(-1);
    sent(robot, mark, "9030 Move [2,270,0,100,1]");
    // A left turn sends rotation -20, first pressed and then released.
    Screens.press(control.findViewById(R.id.ibtn_left1));
    sent(robot, mark, "9030 Move [2,0,-20,100,0]");
    sent(robot, mark, "9030 Move [2,0,-20,100,1]");

    SeekBar speed = control.findViewById(R.id.seekbar);
    // Progress 30 plus 50 gives 80. The label shows it, and the next turn uses it.
    speed.setProgress(30);
    shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
    assertEquals("80", ((TextView) control.findViewById(R.id.tv_size1)).getText().toString());
    Screens.press(control.findViewById(R.id.ibtn_right1));
    sent(robot, mark, "9030 Move [2,0,20,80,0]");

    VerticalSeekBar height = control.findViewById(R.id.verticalSeekBar);
    // A height drag that starts at 45 and moves to 75 sends Stand with 130, and tv_size shows 130.
    control.onStart(height, 45);
    Thread.sleep(60);
    control.onProgress(height, 75);
    sent(robot, mark, "9030 Stand [130,2,40]");
    assertEquals("130", ((TextView) control.findViewById(R.id.tv_size)).getText().toString());

    // bt3 in the action dialog runs action "10".
    control.findViewById(R.id.bt_1).performClick();
    ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bt3).performClick();
    sent(robot, mark, "9030 RunAction [\"10\",\"1\"]");
    control.findViewById(R.id.bt_1).performClick();
    ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bt5).performClick();
    PopupWindow custom = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    ListView actions = custom.getContentView().findViewById(R.id.dance_list);
    // The custom action list holds two entries, and item 1 runs action "12".
    assertEquals(2, actions.getAdapter().getCount());
    actions.performItemClick(null, 1, 1);
    sent(robot, mark, "9030 RunAction [\"12\",\"1\"]");

    // The posture button toggles. The first click sends PostureDetect 1. When the dialog is
    // reopened, the button reads spiderpi_control_10 and sends 0.
    control.findViewById(R.id.bt_3).performClick();
    ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bt_attitude).performClick();
    sent(robot, mark, "9030 PostureDetect [1]");
    control.findViewById(R.id.bt_3).performClick();
    TextView attitude = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bt_attitude);
    assertEquals(control.getString(R.string.spiderpi_control_10), attitude.getText().toString());
    attitude.performClick();
    sent(robot, mark, "9030 PostureDetect [0]");

    // bt_2 opens a dialog.
    control.findViewById(R.id.bt_2).performClick();
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    // fullscreen shows the full-screen layout, and its back button hides it again.
    control.findViewById(R.id.fullscreen).performClick();
    assertEquals(View.VISIBLE, control.findViewById(R.id.fullscreen_layout).getVisibility());
    control.findViewById(R.id.fullscreen_back_button).performClick();
    assertEquals(View.GONE, control.findViewById(R.id.fullscreen_layout).getVisibility());
    // A swipe down on the video, from y 50 to 250, moves PWM servo 1 to 1450. A swipe left, from x
    // 250 to 50, moves servo 2 to 1550.
    Touch.fling(control.findViewById(R.id.video_layout), 100, 50, 100, 250);
    sent(robot, mark, "9030 SetPWMServo [20,1,1,1450]");
    Touch.fling(control.findViewById(R.id.video_layout), 250, 100, 50, 100);
    sent(robot, mark, "9030 SetPWMServo [20,1,2,1550]");
    // The left button unloads the function and finishes the activity.
    control.findViewById(R.id.left_button).performClick();
    sent(robot, mark, "9030 UnloadFunc []");
    assertTrue(control.isFinishing());
    Screens.leave(screen, home);
  }

  @Test
  public void controlStandsAgainWhileTheStandReplyIsFalse() throws Exception {
    RobotStandIn robot = StandIn.robot("SpiderPi");
    ActivityController<SpiderPiHomePageActivity> home = home();
    ActivityController<SpiderPi_Control_Activity> screen = Screens.tile(home.get(), 0, SpiderPi_Control_Activity.class);
    // A mark of 0 searches the whole log for the Stand sent while the screen opened. settle lets
    // that exchange finish before the replies are changed.
    sent(robot, 0, "9030 Stand [100,2,400]");
    Screens.settle();
    try {
      // Neither an unparsable reply nor a false reply naming another method makes the screen stand
      // again. After the one Stand sent by the middle button, no further Stand may appear.
      for (String reply : new String[] {"\"unparsable\"", "[false,[],\"Other\"]"}) {
        robot.rule("rpc Stand", reply);
        int mark = robot.log().size();
        // The middle button sends StopActionGroup and then Stand with height 100.
        screen.get().findViewById(R.id.ibtn_middle1).performClick();
        sent(robot, mark, "9030 StopActionGroup []");
        sent(robot, mark, "9030 Stand [100,2,400]");
        mark = robot.log().size();
        Screens.settle();
        assertFalse(got(robot, mark, "9030 Stand"));
      }
      // A false reply naming Stand makes the screen send Stand again and again. The test waits
      // until at least three have been sent.
      robot.rule("rpc Stand", "[false,[],\"Stand\"]");
      int mark = robot.log().size();
      screen.get().findViewById(R.id.ibtn_middle1).performClick();
      // mark is reassigned below, so the lambda captures this copy, which never changes.
      int from = mark;
      StandIn.until(() -> Screens.count(robot, from, "9030 Stand [100,2,400]") >= 3);
      // Clearing the rule ends the repeats. The mark is taken between two settles: a Stand already
      // under way is not counted, while any later one is.
      robot.rule("rpc Stand", null);
      Screens.settle();
      mark = robot.log().size();
      Screens.settle();
      assertFalse(got(robot, mark, "9030 Stand"));
    } finally {
      robot.rule("rpc Stand", null);
      Screens.leave(screen, home);
    }
  }

  @Test
  public void handlingControlCarriesAndWalks() throws Exception {
    RobotStandIn robot = StandIn.robot("SpiderPi");
    ActivityController<SpiderPiHomePageActivity> home = home();
    int mark = robot.log().size();
    ActivityController<SpiderPi_Handling_Control_Activity> screen =
        Screens.tile(home.get(), 1, SpiderPi_Handling_Control_Activity.class);
    SpiderPi_Handling_Control_Activity handling = screen.get();
    Screens.streams(handling, R.id.video, STREAM);
    // Tile 1 loads function 2 and stands with 100, 4, 1000.
    sent(robot, mark, "9030 LoadFunc [2]");
    sent(robot, mark, "9030 Stand [100,4,1000]");
    // bt_1 sends Transport 1 and bt_2 sends Transport 0.
    handling.findViewById(R.id.bt_1).performClick();
    sent(robot, mark, "9030 Transport [1]");
    handling.findViewById(R.id.bt_2).performClick();
    sent(robot, mark, "9030 Transport [0]");
    // Moves on this screen start with 4, where the control screen uses 2. Direction 2 is heading
    // 180. The expected text stops before the speed, so any speed passes.
    handling.onDirection(2);
    sent(robot, mark, "9030 Move [4,180,0,");
    handling.onDirection(-2);
    sent(robot, mark, "9030 Move [4,180,0,");
    // A left turn here also sends rotation -20.
    Screens.press(handling.findViewById(R.id.ibtn_left1));
    sent(robot, mark, "9030 Move [4,0,-20,");
    // bt_3 opens a help dialog, and its bt1 button closes it.
    handling.findViewById(R.id.bt_3).performClick();
    AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
    help.findViewById(R.id.bt1).performClick();
    assertFalse(help.isShowing());
    handling.findViewById(R.id.left_button).performClick();
    sent(robot, mark, "9030 UnloadFunc []");
    Screens.leave(screen, home);
  }

  @Test
  public void faceRecognitionTurnsOnAndMovesTheHead() throws Exception {
    RobotStandIn robot = StandIn.robot("SpiderPi");
    ActivityController<SpiderPiHomePageActivity> home = home();
    int mark = robot.log().size();
    ActivityController<SpiderPi_Face_Recognition_Activity> screen =
        Screens.tile(home.get(), 5, SpiderPi_Face_Recognition_Activity.class);
    SpiderPi_Face_Recognition_Activity face = screen.get();
    Screens.streams(face, R.id.video, STREAM);
    // Tile 5 loads function 6. Starting it also shows the spiderpi_start_face toast.
    sent(robot, mark, "9030 LoadFunc [6]");
    face.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc []");
    assertEquals(face.getString(R.string.spiderpi_start_face), ShadowToast.getTextOfLatestToast());
    // Swipes here go to video_layout. A swipe down, from y 50 to 250, sets servo 1 to 1750, and a
    // swipe up brings it back to 1800.
    View video = face.findViewById(R.id.video_layout);
    Touch.fling(video, 100, 50, 100, 250);
    sent(robot, mark, "9030 SetPWMServo [20,1,1,1750]");
    Touch.fling(video, 100, 250, 100, 50);
    sent(robot, mark, "9030 SetPWMServo [20,1,1,1800]");
    face.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StopFunc []");
    // bt_1 opens a dialog.
    face.findViewById(R.id.bt_1).performClick();
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    face.onBackPressed();
    sent(robot, mark, "9030 UnloadFunc []");
    Screens.leave(screen, home);
  }

  @Test
  public void labelRecognitionStartsAndStops() throws Exception {
    RobotStandIn robot = StandIn.robot("SpiderPi");
    ActivityController<SpiderPiHomePageActivity> home = home();
    int mark = robot.log().size();
    ActivityController<SpiderPi_Label_Recognition_Activity> screen =
        Screens.tile(home.get(), 6, SpiderPi_Label_Recognition_Activity.class);
    SpiderPi_Label_Recognition_Activity label = screen.get();
    Screens.streams(label, R.id.video, STREAM);
    // Only the start of LoadFunc is checked, so the function number is left open.
    sent(robot, mark, "9030 LoadFunc [");
    label.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc []");
    label.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StopFunc []");
    // bt_1 opens a dialog.
    label.findViewById(R.id.bt_1).performClick();
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    label.findViewById(R.id.left_button).performClick();
    sent(robot, mark, "9030 UnloadFunc []");
    Screens.leave(screen, home);
  }

  @Test
  public void obstacleAvoidanceSetsThresholdAndLight() throws Exception {
    RobotStandIn robot = StandIn.robot("SpiderPi");
    // Parameters.size is set before the screen opens and becomes the threshold sent on start (50).
    Parameters.size = 50;
    ActivityController<SpiderPiHomePageActivity> home = home();
    int mark = robot.log().size();
    ActivityController<SpiderPi_Obstacle_Avoidance_Activity> screen =
        Screens.tile(home.get(), 7, SpiderPi_Obstacle_Avoidance_Activity.class);
    SpiderPi_Obstacle_Avoidance_Activity avoid = screen.get();
    Screens.streams(avoid, R.id.video, STREAM);
    // Tile 7 loads function 8. On load the sonar light is set to 160, 32, 240 after a leading 0.
    sent(robot, mark, "9030 LoadFunc [8]");
    sent(robot, mark, "9030 SetSonarRGB [0,160,32,240]");
    avoid.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc []");
    sent(robot, mark, "9030 SetSonarDistanceThreshold [50]");
    SeekBar threshold = avoid.findViewById(R.id.seekbar);
    // The threshold is progress plus 30, so progress 0 sends 30 and progress 45 sends 75, which
    // tv_size shows.
    for (int progress : new int[] {0, 45}) {
      threshold.setProgress(progress);
      shadowOf(threshold).getOnSeekBarChangeListener().onStopTrackingTouch(threshold);
      sent(robot, mark, "9030 SetSonarDistanceThreshold [" + (progress + 30) + "]");
    }
    assertEquals("75", ((TextView) avoid.findViewById(R.id.tv_size)).getText().toString());
    // Turning on the colour switch first sends an all-zero light.
    avoid.findViewById(R.id.switch_Color_button).performClick();
    sent(robot, mark, "9030 SetSonarRGB [0,0,0,0]");
    ((ColorPickerView) avoid.findViewById(R.id.colorPicker)).setInitialColor(0x00FF00);
    sent(robot, mark, "9030 SetSonarRGB [0,0,255,0]");
    assertTrue(((com.suke.widget.SwitchButton) avoid.findViewById(R.id.switch_Color_button)).isChecked());
    avoid.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StopFunc []");
    avoid.findViewById(R.id.left_button).performClick();
    sent(robot, mark, "9030 UnloadFunc []");
    Screens.leave(screen, home);
  }

  @Test
  public void headTrackingTakesAColourOnlyOnceStarted() throws Exception {
    RobotStandIn robot = StandIn.robot("SpiderPi");
    ActivityController<SpiderPiHomePageActivity> home = home();
    int mark = robot.log().size();
    ActivityController<Spiderpi_Head_Tracking_Activity> screen =
        Screens.tile(home.get(), 4, Spiderpi_Head_Tracking_Activity.class);
    Spiderpi_Head_Tracking_Activity head = screen.get();
    Screens.streams(head, R.id.video, STREAM);
    // Only the start of LoadFunc is checked.
    sent(robot, mark, "9030 LoadFunc [");
    // Before start, a colour press only shows the please_open_tracking toast.
    head.findViewById(R.id.bt_red).performClick();
    assertEquals(head.getString(R.string.please_open_tracking), ShadowToast.getTextOfLatestToast());
    head.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc []");
    // Picking green sends "green" and shows its ll_color_green marker. Picking blue sends "blue"
    // and hides the green marker again.
    head.findViewById(R.id.bt_green).performClick();
    sent(robot, mark, "9030 SetTargetTrackingColor [\"green\"]");
    assertEquals(View.VISIBLE, head.findViewById(R.id.ll_color_green).getVisibility());
    head.findViewById(R.id.bt_blue).performClick();
    sent(robot, mark, "9030 SetTargetTrackingColor [\"blue\"]");
    assertEquals(View.GONE, head.findViewById(R.id.ll_color_green).getVisibility());
    head.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StopFunc []");
    // After StopFunc, a colour press must send no SetTargetTrackingColor. settle runs first so
    // that any send queued by the click has had its chance to appear.
    int after = robot.log().size();
    head.findViewById(R.id.bt_red).performClick();
    Screens.settle();
    assertFalse(got(robot, after, "SetTargetTrackingColor"));
    head.findViewById(R.id.left_button).performClick();
    sent(robot, mark, "9030 UnloadFunc []");
    Screens.leave(screen, home);
  }

  @Test
  public void lineInspectionTakesALineColourOnlyOnceStarted() throws Exception {
    RobotStandIn robot = StandIn.robot("SpiderPi");
    ActivityController<SpiderPiHomePageActivity> home = home();
    int mark = robot.log().size();
    ActivityController<Spiderpi_Intelligent_Line_Inspection_Activity> screen =
        Screens.tile(home.get(), 3, Spiderpi_Intelligent_Line_Inspection_Activity.class);
    Spiderpi_Intelligent_Line_Inspection_Activity line = screen.get();
    Screens.streams(line, R.id.video, STREAM);
    // Tile 3 loads function 4.
    sent(robot, mark, "9030 LoadFunc [4]");
    // Before start, a colour press only shows the please_open_line_tracking toast.
    line.findViewById(R.id.bt_blue).performClick();
    assertEquals(line.getString(R.string.please_open_line_tracking), ShadowToast.getTextOfLatestToast());
    line.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StartFunc []");
    // bt_red sends "red" and bt_green sends "black". The green marker becomes visible.
    line.findViewById(R.id.bt_red).performClick();
    sent(robot, mark, "9030 SetVisualPatrolColor [\"red\"]");
    line.findViewById(R.id.bt_green).performClick();
    sent(robot, mark, "9030 SetVisualPatrolColor [\"black\"]");
    assertEquals(View.VISIBLE, line.findViewById(R.id.ll_color_green).getVisibility());
    line.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "9030 StopFunc []");
    line.onBackPressed();
    sent(robot, mark, "9030 UnloadFunc []");
    Screens.leave(screen, home);
  }

  @Test
  public void heartbeatRunsWhileOpenAndStopsOnLeaving() throws Exception {
    RobotStandIn robot = StandIn.robot("SpiderPi");
    ActivityController<SpiderPiHomePageActivity> home = home();
    int mark = robot.log().size();
    ActivityController<Spiderpi_Head_Tracking_Activity> screen =
        Screens.tile(home.get(), 4, Spiderpi_Head_Tracking_Activity.class);
    // Opening the head tracking screen is enough for a Heartbeat to be sent.
    sent(robot, mark, "9030 Heartbeat []");
    Screens.leave(screen, home);
    // The mark is taken after leaving. A 2.5 s wait followed by settle must then log no Heartbeat.
    mark = robot.log().size();
    Thread.sleep(2500);
    Screens.settle();
    assertFalse(got(robot, mark, "Heartbeat"));
  }
}
