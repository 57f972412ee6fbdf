package com.Mellador.Pi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.Mellador.robot.RobotStandIn;

import org.java_websocket.client.WebSocketClient;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/** Steps shared by the screen tests: opening and leaving screens, and what the stand-in got. */
public final class Screens {
  private Screens() {
  }

  /** The intent, with the extras the device list or a home page gives, that starts type. */
  public static Intent intent(Class<? extends Activity> type, String deviceId) {
    return new Intent(RuntimeEnvironment.getApplication(), type)
        .putExtra("deviceid", deviceId).putExtra("deviceip", StandIn.HOST);
  }

  /** Builds type up to resumed with the extras the device list or a home page gives it. */
  public static <T extends Activity> ActivityController<T> open(Class<T> type, String deviceId) {
    return Robolectric.buildActivity(type, intent(type, deviceId)).setup();
  }

  /** Taps the picture of tile index in a home page's row. */
  public static void tile(Activity home, int index) {
    ViewGroup row = home.findViewById(R.id.id_hsll);
    row.getChildAt(index).findViewById(R.id.horizon_img).performClick();
  }

  /** Taps tile index of a home page and builds the screen of type that it starts. */
  public static <T extends Activity> ActivityController<T> tile(Activity home, int index, Class<T> type) {
    tile(home, index);
    return started(home, type);
  }

  /** Checks that from started an activity of type last and builds it up to resumed. */
  public static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup();
  }

  /** The lines the stand-in printed after mark, JSON's escaped slashes ("\/") read as "/". */
  public static List<String> since(RobotStandIn robot, int mark) {
    List<String> log = robot.log();
    List<String> lines = new ArrayList<>();
    for (String line : log.subList(Math.min(mark, log.size()), log.size())) {
      lines.add(line.replace("\\/", "/"));
    }
    return lines;
  }

  /** Waits up to 10 s (running the main looper) for a line after mark with all fragments. */
  public static String sent(RobotStandIn robot, int mark, String... fragments)
      throws InterruptedException {
    for (int i = 0; i < 200; i++) {
      for (String line : since(robot, mark)) {
        boolean all = true;
        for (String fragment : fragments) {
          all &= line.contains(fragment);
        }
        if (all) {
          return line;
        }
      }
      StandIn.until(() -> true);
      Thread.sleep(50);
    }
    throw new AssertionError("stand-in never received " + String.join(" ", fragments)
        + "; since the mark it got " + since(robot, mark));
  }

  /** Whether a line printed after mark contains fragment. */
  public static boolean got(RobotStandIn robot, int mark, String fragment) {
    return count(robot, mark, fragment) > 0;
  }

  /** How many lines printed after mark contain fragment. */
  public static long count(RobotStandIn robot, int mark, String fragment) {
    return since(robot, mark).stream().filter(line -> line.contains(fragment)).count();
  }

  /** Runs the main looper for about 0.4 s so that messages in flight are handled. */
  public static void settle() throws InterruptedException {
    long end = System.currentTimeMillis() + 400;
    StandIn.until(() -> System.currentTimeMillis() > end);
  }

  /** The URL the WebView with id loaded last. */
  public static String url(Activity activity, int id) {
    WebView web = activity.findViewById(id);
    assertNotNull(web);
    return shadowOf(web).getLastLoadedUrl();
  }

  /** Checks that the WebView with id loaded the stand-in's camera at path. */
  public static void streams(Activity activity, int id, String path) {
    assertEquals("http://" + StandIn.HOST + ":8080/" + path, url(activity, id));
  }

  /** Sends one touch action at (x, y) straight to view. */
  public static void touch(View view, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    view.dispatchTouchEvent(event);
    event.recycle();
  }

  /** Sends one touch action to view. */
  public static void touch(View view, int action) {
    touch(view, action, 1, 1);
  }

  /** Presses view, then releases it, as a finger does on a control that acts on touch. */
  public static void press(View view) {
    touch(view, MotionEvent.ACTION_DOWN);
    touch(view, MotionEvent.ACTION_UP);
  }

  /** Gives view the size a device lays it out at (Robolectric leaves a WebView 0 x 0). */
  public static void size(View view, int width, int height) {
    view.setRight(view.getLeft() + width);
    view.setBottom(view.getTop() + height);
  }

  /** The value of owner's field name, declared in its class or a superclass. */
  public static Object field(Object owner, String name) {
    for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
      } catch (NoSuchFieldException e) {
        // Look in the superclass.
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
    }
    throw new AssertionError("no field " + name);
  }

  /** The values of the screen's fields of type, in its class and superclasses. */
  private static <T> List<T> fields(Activity screen, Class<T> type) {
    List<T> values = new ArrayList<>();
    for (Class<?> c = screen.getClass(); c != Activity.class; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        if (type.isAssignableFrom(field.getType())) {
          field.setAccessible(true);
          try {
            values.add(type.cast(field.get(screen)));
          } catch (IllegalAccessException e) {
            throw new AssertionError(e);
          }
        }
      }
    }
    return values;
  }

  /** Waits until the screen's WebSocket is open. */
  public static void connected(Activity screen) throws InterruptedException {
    StandIn.until(() -> {
      WebSocketClient client = fields(screen, WebSocketClient.class).stream().findFirst().orElse(null);
      return client != null && client.isOpen();
    });
  }

  /** Checks that every Timer of the screen is cancelled; returns how many it has. */
  public static int timersStopped(Activity screen) {
    List<Timer> timers = fields(screen, Timer.class);
    for (Timer timer : timers) {
      try {
        timer.schedule(new TimerTask() {
          @Override
          public void run() {
          }
        }, 100000);
        fail("a timer of " + screen.getClass().getSimpleName() + " still runs");
      } catch (IllegalStateException cancelled) {
        // The screen cancelled it.
      }
    }
    return timers.size();
  }

  /** Pauses, stops and destroys each screen not yet destroyed, in the order given. */
  public static void leave(ActivityController<?>... screens) {
    for (ActivityController<?> screen : screens) {
      if (!screen.get().isDestroyed()) {
        screen.pause().stop().destroy();
      }
    }
  }

  /** Pauses, stops and destroys each activity not yet destroyed, in the order given. */
  public static void leave(Activity... screens) {
    Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
    for (Activity screen : screens) {
      if (screen != null && !screen.isDestroyed()) {
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnStop(screen);
        instrumentation.callActivityOnDestroy(screen);
      }
    }
  }

  /** Leaves the screen and checks that it closed its WebSockets and cancelled its timers. */
  public static void close(ActivityController<? extends Activity> screen) throws InterruptedException {
    leave(screen);
    Activity activity = screen.get();
    assertTrue(activity.isDestroyed());
    StandIn.until(() -> fields(activity, WebSocketClient.class).stream()
        .allMatch(client -> client == null || client.isClosed()));
    timersStopped(activity);
  }
}
