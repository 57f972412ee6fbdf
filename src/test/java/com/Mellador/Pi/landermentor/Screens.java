package com.Mellador.Pi.landermentor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.StandIn;
import com.Mellador.robot.RobotStandIn;

import org.java_websocket.client.WebSocketClient;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/** The user's path to a screen of these robots, and checks on what the stand-in received. */
final class Screens {
  /** The stand-in, named by the last home(). */
  static RobotStandIn robot;

  private Screens() {
  }

  /** Start screen, senior kit, picture, device list with the stand-in named robotName, home. */
  static <T extends Activity> T home(int picture, String robotName, Class<T> home) throws Exception {
    robot = StandIn.robot(robotName);
    MainActivity list = StandIn.fromStart(R.id.seniorkit_btn, picture, MainActivity.class);
    return StandIn.pick(list, robotName, home);
  }

  /** Taps the home page's tile and builds the screen it starts, keeping its controller. */
  static <T extends Activity> ActivityController<T> open(Activity home, int tile, Class<T> type) {
    LinearLayout row = home.findViewById(R.id.id_hsll);
    row.getChildAt(tile).findViewById(R.id.horizon_img).performClick();
    Intent intent = shadowOf(home).getNextStartedActivity();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
    // Lays the screen out on a landscape phone, so the views get their sizes.
    View root = screen.get().getWindow().getDecorView();
    root.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 1600, 720);
    return screen;
  }

  /** Number of lines the stand-in has printed so far. */
  static int mark() throws Exception {
    return robot.log().size();
  }

  /** Waits up to 5 s for a line after from that contains all fragments; returns it. */
  static String sent(int from, String... fragments) throws Exception {
    for (int i = 0; i < 100; i++) {
      List<String> log = robot.log();
      for (String line : log.subList(Math.min(from, log.size()), log.size())) {
        boolean all = true;
        for (String fragment : fragments) {
          all &= line.contains(fragment.replace("/", "\\/"));
        }
        if (all) {
          return line;
        }
      }
      StandIn.until(() -> true);
      Thread.sleep(50);
    }
    throw new AssertionError("stand-in did not receive " + String.join(" ", fragments));
  }

  /** True if no line after from contains fragment (checked after a short wait). */
  static boolean notSent(int from, String fragment) throws Exception {
    Thread.sleep(300);
    List<String> log = robot.log();
    return log.subList(from, log.size()).stream().noneMatch(l -> l.contains(fragment.replace("/", "\\/")));
  }

  static String stream(String topic) {
    return "http://" + StandIn.HOST + ":8080/stream?topic=" + topic;
  }

  static String url(Activity a, int webView) {
    return shadowOf((WebView) a.findViewById(webView)).getLastLoadedUrl();
  }

  /** A tap on a control that acts on touch (down, then up). */
  static void tap(View view) {
    touch(view, MotionEvent.ACTION_DOWN, 1, 1);
    touch(view, MotionEvent.ACTION_UP, 1, 1);
  }

  /** Drags a seek bar to a share of its track and lets go; returns the progress it reached. */
  static int slide(SeekBar bar, double share) {
    float x = (float) (bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()));
    touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
    touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
    return bar.getProgress();
  }

  static void touch(View view, int action, float x, float y) {
    long t = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
  }

  /** Leaves the screen and checks that its socket is closed and its timer cancelled. */
  static void leave(ActivityController<? extends Activity> screen) throws Exception {
    Activity a = screen.get();
    screen.pause().stop().destroy();
    Object client = field(a, "client");
    assertTrue("socket left open", client == null || ((WebSocketClient) client).isClosed()
        || ((WebSocketClient) client).isClosing());
    Timer timer = (Timer) field(a, "timerShow");
    try {
      timer.schedule(new TimerTask() {
        @Override
        public void run() {
        }
      }, 100000);
      throw new AssertionError("timer still running");
    } catch (IllegalStateException cancelled) {
      // The screen cancelled its timer.
    }
  }

  /** Waits until the screen's socket is open. */
  static void connected(Activity a) throws Exception {
    StandIn.until(() -> {
      try {
        Object client = field(a, "client");
        return client != null && ((WebSocketClient) client).isOpen();
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
  }

  private static Object field(Object o, String name) throws Exception {
    for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
      } catch (NoSuchFieldException e) {
        // Look in the superclass.
      }
    }
    throw new NoSuchFieldException(name);
  }
}
