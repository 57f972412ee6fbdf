package com.Mellador.Pi.landermentor;

import static com.Mellador.Pi.Screens.*;
import static com.Mellador.Pi.landermentor.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Mellador.Pi.R;
import com.Mellador.Pi.StandIn;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Steps shared by the colour-picking screens (object tracking, line following), switches and gesture screens. */
final class ColourScreens {
  private ColourScreens() {
  }

  /** Turns the screen's switch on and off; each sends set_running and toasts. */
  static void switchRuns(Activity a, int from, String service, String on, String off) throws Exception {
    connected(a);
    a.findViewById(R.id.switch_button).performClick();
    sent(robot, from, "/" + service + "/set_running", "{\"data\":true}");
    assertEquals(on, ShadowToast.getTextOfLatestToast());
    a.findViewById(R.id.switch_button).performClick();
    sent(robot, from, "/" + service + "/set_running", "{\"data\":false}");
    assertEquals(off, ShadowToast.getTextOfLatestToast());
  }

  /** The gesture screen at the home page's tile 4: stream, enter, switch, heartbeat and its tip dialog. */
  static void gesture(Activity home, Class<? extends Activity> type, int tip) throws Exception {
    int from = robot.log().size();
    ActivityController<? extends Activity> c = landscape(home, 4, type);
    Activity a = c.get();
    streams(a, R.id.video, "stream?topic=/hand_trajectory/image_result");
    sent(robot, from, "/hand_gesture/enter");
    switchRuns(a, from, "hand_gesture", "Control started", "Control stopped");
    sent(robot, from, "/hand_gesture/heartbeat");
    a.findViewById(tip).performClick();
    StandIn.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    close(c);
  }

  /** The camera, the switch, the threshold and a colour picked at the point shown. */
  static void pick(Activity a, int from, String service, String started) throws Exception {
    streams(a, R.id.video, "stream?topic=/" + service + "/image_result");
    sent(robot, from, "/" + service + "/enter");
    connected(a);
    a.findViewById(R.id.switch_button).performClick();
    sent(robot, from, "/" + service + "/set_running", "{\"data\":true}");
    assertEquals(started, ShadowToast.getTextOfLatestToast());
    SeekBar bar = a.findViewById(R.id.color_seekbar);
    for (double share : new double[] {0.2, 0.6}) {
      int p = slide(bar, share);
      String value = String.valueOf((p + 5) / 100.0);
      assertEquals(value, ((TextView) a.findViewById(R.id.color_threshold_tv)).getText().toString());
      sent(robot, from, "/" + service + "/set_threshold", "{\"data\":" + value + "}");
    }
    choose(a, from, service);
    View circle = a.findViewById(R.id.color_circle);
    StandIn.until(() -> circle.getVisibility() == View.VISIBLE);
    assertEquals("Color picked", ShadowToast.getTextOfLatestToast());
    sent(robot, from, "/" + service + "/heartbeat");
  }

  /** A colour reply that is not three numbers shows the failure toast. */
  static void unreadable(Activity a, String service) throws Exception {
    String key = "ws /" + service + "/get_target_color";
    robot.rule(key, "{\"success\":true,\"message\":\"12,34\"}");
    try {
      choose(a, robot.log().size(), service);
      StandIn.until(() -> "Could not get the color".equals(ShadowToast.getTextOfLatestToast()));
      assertNotEquals(View.VISIBLE, a.findViewById(R.id.color_circle).getVisibility());
    } finally {
      robot.rule(key, "{\"success\":true,\"message\":\"" + (service.equals("line_following") ? "255,0,0" : "0,0,255") + "\"}");
    }
  }

  /** A reply with success false changes nothing; the screen asks three times. */
  static void failed(Activity a, String service) throws Exception {
    String key = "ws /" + service + "/get_target_color";
    robot.rule(key, "{\"success\":false,\"message\":\"\"}");
    try {
      int from = robot.log().size();
      int toasts = ShadowToast.shownToastCount();
      choose(a, from, service);
      Thread.sleep(1700);
      assertEquals(3, count(robot, from, "get_target_color"));
      StandIn.until(() -> true);
      assertEquals(toasts, ShadowToast.shownToastCount());
      assertNotEquals(View.VISIBLE, a.findViewById(R.id.color_circle).getVisibility());
    } finally {
      robot.rule(key, "{\"success\":true,\"message\":\"" + (service.equals("line_following") ? "255,0,0" : "0,0,255") + "\"}");
    }
  }

  /** The colour button twice: show the picker, then send its point and ask for the colour. */
  private static void choose(Activity a, int from, String service) throws Exception {
    connected(a);
    TextView button = a.findViewById(R.id.choose_color_btn);
    button.performClick();
    assertEquals(View.VISIBLE, a.findViewById(R.id.circle_picker).getVisibility());
    button.performClick();
    assertEquals(View.INVISIBLE, a.findViewById(R.id.circle_picker).getVisibility());
    // Robolectric's WebView has no size, so the picked point is not a number and the screen
    // skips set_target_color; it still asks for the colour.
    sent(robot, from, "/" + service + "/get_target_color");
  }
}
