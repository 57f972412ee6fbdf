package com.Mellador.Pi.puppymaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.Mellador.Pi.StandIn;
import com.Mellador.robot.RobotStandIn;

import org.java_websocket.client.WebSocketClient;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/** Helpers shared by the PuppyPi and MasterPi screen tests. */
final class Screens {
  private Screens() {
  }

  /** Builds type up to resumed with the extras its home page gives it. */
  static <T extends Activity> ActivityController<T> open(Class<T> type, String deviceId) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
        .putExtra("deviceid", deviceId).putExtra("deviceip", StandIn.HOST);
    return Robolectric.buildActivity(type, intent).setup();
  }

  /** As StandIn.next, but hands back the controller so the test can leave the screen. */
  static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup();
  }

  /** Taps tile index of a home page's row. */
  static void tile(Activity home, int index) {
    View row = home.findViewById(com.Mellador.Pi.R.id.id_hsll);
    ((android.view.ViewGroup) row).getChildAt(index)
        .findViewById(com.Mellador.Pi.R.id.horizon_img).performClick();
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

  /** Whether any line printed after mark contains fragment. */
  static boolean got(RobotStandIn robot, int mark, String fragment) {
    List<String> log = robot.log();
    return log.subList(Math.min(mark, log.size()), log.size()).stream()
        .anyMatch(line -> line.replace("\\/", "/").contains(fragment));
  }

  /** Checks that the WebView with id loads the stand-in's camera at path. */
  static void streams(Activity activity, int id, String path) {
    WebView web = activity.findViewById(id);
    assertNotNull(web);
    assertEquals("http://" + StandIn.HOST + ":8080/" + path, shadowOf(web).getLastLoadedUrl());
  }

  /** Sends one touch action straight to view. */
  static void touch(View view, int action) {
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
  }

  /** Waits until the screen's WebSocket is open. */
  static void connected(Activity activity) throws Exception {
    StandIn.until(() -> {
      WebSocketClient client = (WebSocketClient) field(activity, WebSocketClient.class);
      return client != null && client.isOpen();
    });
  }

  /** Leaves the screen; then its timers are cancelled and its WebSocket, if any, is closed. */
  static void leave(ActivityController<? extends Activity> controller) throws Exception {
    Activity activity = controller.get();
    controller.pause().stop().destroy();
    for (Class<?> c = activity.getClass(); c != Activity.class; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        f.setAccessible(true);
        if (f.getType() == Timer.class) {
          try {
            ((Timer) f.get(activity)).schedule(new TimerTask() {
              @Override
              public void run() {
              }
            }, 0);
            fail(f.getName() + " still runs");
          } catch (IllegalStateException cancelled) {
            // The timer was cancelled.
          }
        }
      }
    }
    StandIn.until(() -> {
      WebSocketClient client = (WebSocketClient) field(activity, WebSocketClient.class);
      return client == null || client.isClosed();
    });
  }

  /** The value of the first field of activity (or its superclasses) of type. */
  static Object field(Object owner, Class<?> type) {
    for (Class<?> c = owner.getClass(); c != Object.class; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        if (type.isAssignableFrom(f.getType())) {
          f.setAccessible(true);
          try {
            return f.get(owner);
          } catch (IllegalAccessException e) {
            throw new AssertionError(e);
          }
        }
      }
    }
    return null;
  }
}
