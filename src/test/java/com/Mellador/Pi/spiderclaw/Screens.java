package com.Mellador.Pi.spiderclaw;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.Mellador.Pi.R;
import com.Mellador.Pi.StandIn;
import com.Mellador.robot.RobotStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Test helpers shared by the SpiderPi and ClawPi screen tests. */
final class Screens {
  private Screens() {
  }

  /** Builds a home page up to resumed with the extras the device list gives it. */
  static <T extends Activity> ActivityController<T> home(Class<T> type, String deviceId) {
    return Robolectric.buildActivity(type, intent(type, deviceId)).setup();
  }

  /** The intent the device list starts a home page with. */
  static Intent intent(Class<? extends Activity> type, String deviceId) {
    return new Intent(RuntimeEnvironment.getApplication(), type)
        .putExtra("deviceid", deviceId).putExtra("deviceip", StandIn.HOST);
  }

  /** Taps tile index on the home page's picture row and builds the screen it starts. */
  static <T extends Activity> ActivityController<T> tap(Activity home, int index, Class<T> type) {
    ViewGroup row = home.findViewById(R.id.id_hsll);
    row.getChildAt(index).findViewById(R.id.horizon_img).performClick();
    Intent intent = shadowOf(home).getNextStartedActivity();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup();
  }

  /** Waits for a line printed after mark that contains fragment (read with "\\/" as "/"). */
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

  /** Whether a line printed after mark contains fragment, after letting replies come back. */
  static boolean got(RobotStandIn robot, int mark, String fragment) throws InterruptedException {
    settle();
    List<String> log = robot.log();
    for (String line : log.subList(Math.min(mark, log.size()), log.size())) {
      if (line.replace("\\/", "/").contains(fragment)) {
        return true;
      }
    }
    return false;
  }

  /** How many lines printed after mark contain fragment. */
  static int count(RobotStandIn robot, int mark, String fragment) {
    List<String> log = robot.log();
    int n = 0;
    for (String line : log.subList(Math.min(mark, log.size()), log.size())) {
      if (line.contains(fragment)) {
        n++;
      }
    }
    return n;
  }

  /** Runs the main looper for about 0.4 s so that replies in flight are handled. */
  static void settle() throws InterruptedException {
    long end = System.currentTimeMillis() + 400;
    StandIn.until(() -> System.currentTimeMillis() > end);
  }

  /** Checks that the WebView with id shows the stand-in's camera at path. */
  static void streams(Activity activity, int id, String path) {
    WebView web = activity.findViewById(id);
    assertEquals("http://" + StandIn.HOST + ":8080/" + path, shadowOf(web).getLastLoadedUrl());
  }

  /**
   * Gives a WebView the on-screen size it has on a device: Robolectric's WebView keeps a 0 x 0
   * frame, and the colour-pick screens send the touch point as a fraction of that size.
   */
  static void size(View webView, int width, int height) {
    ReflectionHelpers.setField(webView, "mRight", webView.getLeft() + width);
    ReflectionHelpers.setField(webView, "mBottom", webView.getTop() + height);
  }

  /** Leaves each screen as the user does: pause, stop, destroy. */
  static void close(ActivityController<?>... screens) {
    for (ActivityController<?> screen : screens) {
      if (!screen.get().isDestroyed()) {
        screen.pause().stop().destroy();
      }
    }
  }

  /** Leaves an activity built by the StandIn fixture. */
  static void close(Activity... activities) {
    for (Activity activity : activities) {
      if (!activity.isDestroyed()) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnDestroy(activity);
      }
    }
  }
}
