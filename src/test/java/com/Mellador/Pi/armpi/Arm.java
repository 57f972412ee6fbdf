package com.Mellador.Pi.armpi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.component.HorizontalListView;
import com.Mellador.Pi.StandIn;
import com.Mellador.Pi.utils.Parameters;
import com.Mellador.robot.RobotStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Steps shared by the arm and video screen tests. */
final class Arm {
  private Arm() {
  }

  /** Builds type up to resumed with the extras the device list gives it. */
  static <T extends Activity> ActivityController<T> open(Class<T> type, String deviceId) {
    Parameters.ArmPi_FPV_ip = StandIn.HOST;
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
        .putExtra("deviceid", deviceId).putExtra("deviceip", StandIn.HOST);
    return Robolectric.buildActivity(type, intent).setup();
  }

  /** Taps the picture of card index on a home page and builds the screen it opens. */
  static <T extends Activity> ActivityController<T> tap(Activity home, int index, Class<T> type) {
    ViewGroup cards = home.findViewById(R.id.id_hsll);
    cards.getChildAt(index).findViewById(R.id.horizon_img).performClick();
    return next(home, type);
  }

  /** Checks that from started type last and builds it up to resumed. */
  static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup();
  }

  /** On the device list, rescans with the stand-in answering name, taps it and builds the page. */
  static <T extends Activity> ActivityController<T> pick(MainActivity list, String name, Class<T> home)
      throws Exception {
    StandIn.robot(name);
    list.findViewById(R.id.title_refresh_btn).performClick();
    HorizontalListView devices = list.findViewById(R.id.horizon_listview);
    StandIn.until(() -> devices.getAdapter().getCount() > 0);
    devices.performItemClick(null, 0, 0);
    return next(list, home);
  }

  /**
   * Waits for a line printed after mark that contains fragment; returns it. JSON's escaped
   * slashes ("\\/") are read as "/".
   */
  static String sent(RobotStandIn robot, int mark, String fragment) throws InterruptedException {
    for (int i = 0; i < 100; i++) {
      List<String> log = robot.log();
      for (String line : log.subList(Math.min(mark, log.size()), log.size())) {
        if (line.replace("\\/", "/").contains(fragment)) {
          return line.replace("\\/", "/");
        }
      }
      StandIn.until(() -> true);
      Thread.sleep(50);
    }
    throw new AssertionError("stand-in never received " + fragment);
  }

  /** How many lines printed after mark contain fragment. */
  static long count(RobotStandIn robot, int mark, String fragment) {
    List<String> log = robot.log();
    return log.subList(Math.min(mark, log.size()), log.size()).stream()
        .filter(line -> line.replace("\\/", "/").contains(fragment)).count();
  }

  /** The stream URL loaded by the WebView with id. */
  static String stream(Activity activity, int id) {
    WebView web = activity.findViewById(id);
    return shadowOf(web).getLastLoadedUrl();
  }

  /** Presses and releases view, as a finger does. */
  static void press(View view) {
    touch(view, MotionEvent.ACTION_DOWN);
    touch(view, MotionEvent.ACTION_UP);
  }

  static void touch(View view, int action) {
    MotionEvent event = MotionEvent.obtain(0, 0, action, 1, 1, 0);
    view.dispatchTouchEvent(event);
    event.recycle();
  }

  /** Pauses, stops and destroys each screen. */
  static void leave(ActivityController<?>... screens) {
    for (ActivityController<?> screen : screens) {
      screen.pause().stop().destroy();
    }
  }
}
