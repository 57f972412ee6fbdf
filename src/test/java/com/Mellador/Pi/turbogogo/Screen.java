package com.Mellador.Pi.turbogogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.Mellador.Pi.StandIn;
import com.Mellador.robot.RobotStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Helpers for the TurboPi, GoGoPi and TankPi screen tests. */
final class Screen {
  private Screen() {
  }

  /** Builds type up to resumed with the extras its home page gives it. */
  static <T extends Activity> ActivityController<T> open(Class<T> type, String deviceId) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
        .putExtra("deviceid", deviceId).putExtra("deviceip", StandIn.HOST);
    return Robolectric.buildActivity(type, intent).setup();
  }

  /** Taps tile index on a home page and returns the intent it started. */
  static Intent tile(Activity home, int index) {
    home.findViewById(com.Mellador.Pi.R.id.id_hsll).findViewWithTag(index).performClick();
    return shadowOf(home).getNextStartedActivity();
  }

  /** Builds the screen that intent names, up to resumed. */
  static <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup();
  }

  /** Waits for a line printed after mark that contains fragment ("\\/" read as "/"); returns it. */
  static String sent(RobotStandIn robot, int mark, String fragment) throws InterruptedException {
    for (int i = 0; i < 100; i++) {
      List<String> log = robot.log();
      for (String line : log.subList(Math.min(mark, log.size()), log.size())) {
        if (line.replace("\\/", "/").contains(fragment)) {
          return line;
        }
      }
      StandIn.until(() -> true);
      Thread.sleep(50);
    }
    throw new AssertionError("stand-in never received " + fragment);
  }

  /** Whether any line printed after mark contains fragment. */
  static boolean seen(RobotStandIn robot, int mark, String fragment) {
    List<String> log = robot.log();
    return log.subList(Math.min(mark, log.size()), log.size()).stream()
        .anyMatch(l -> l.replace("\\/", "/").contains(fragment));
  }

  /** Checks that the WebView with id loads the stand-in's camera at path. */
  static void streams(Activity activity, int id, String path) {
    WebView web = activity.findViewById(id);
    assertEquals("http://" + StandIn.HOST + ":8080/" + path, shadowOf(web).getLastLoadedUrl());
  }

  /** Pauses, stops and destroys the screen; checks its camera views were let go. */
  static void leave(ActivityController<? extends Activity> screen, int... webViews) {
    Activity activity = screen.get();
    WebView[] views = new WebView[webViews.length];
    for (int i = 0; i < webViews.length; i++) {
      views[i] = activity.findViewById(webViews[i]);
    }
    screen.pause().stop().destroy();
    for (WebView web : views) {
      assertTrue(shadowOf(web).wasDestroyCalled());
    }
  }

  /** The value of the screen's field name (e.g. its socket client). */
  static Object field(Object screen, String name) throws ReflectiveOperationException {
    java.lang.reflect.Field field = screen.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(screen);
  }

  /** Gives the camera view of activity the size a device lays it out at (Robolectric leaves it 0). */
  static void size(Activity activity, int id, int width, int height) {
    View view = activity.findViewById(id);
    view.setRight(view.getLeft() + width);
    view.setBottom(view.getTop() + height);
  }

  /** Sends a press (down) or a release (up) to view. */
  static void touch(View view, int action) {
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
  }
}
