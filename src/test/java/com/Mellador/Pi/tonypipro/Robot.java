package com.Mellador.Pi.tonypipro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.Mellador.Pi.R;
import com.Mellador.Pi.StandIn;
import com.Mellador.robot.RobotStandIn;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The shared stand-in seen from one test: waits only for lines printed after the mark, so lines
 * left by other tests never count.
 */
final class Robot {
  final RobotStandIn stand;
  private int mark;

  Robot(String name) throws Exception {
    stand = StandIn.robot(name);
    mark();
  }

  /** From now on only newer lines count. */
  void mark() {
    mark = stand.log().size();
  }

  /** The lines printed since the mark. */
  List<String> since() {
    List<String> log = stand.log();
    return log.subList(Math.min(mark, log.size()), log.size());
  }

  /** Waits up to 5 s for a line after the mark that contains fragment; returns it. */
  String await(String fragment) throws InterruptedException {
    for (int i = 0; i < 50; i++) {
      List<String> log = stand.log();
      for (String line : log.subList(Math.min(mark, log.size()), log.size())) {
        if (line.contains(fragment)) {
          return line;
        }
      }
      Thread.sleep(100);
    }
    fail("the stand-in never received " + fragment + "; since the mark it got " + since());
    return null;
  }

  /** Builds home with the extras the device list gives it. */
  static <T extends Activity> ActivityController<T> home(Class<T> home, String name) {
    Intent intent = new Intent().putExtra("deviceid", name).putExtra("deviceip", StandIn.HOST);
    return Robolectric.buildActivity(home, intent).setup();
  }

  /** Taps tile index on a home page and builds the screen it starts. */
  static <T extends Activity> ActivityController<T> open(Activity home, int index, Class<T> type) {
    LinearLayout row = home.findViewById(R.id.id_hsll);
    row.getChildAt(index).findViewById(R.id.horizon_img).performClick();
    Intent intent = shadowOf(home).getNextStartedActivity();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup();
  }

  /** The camera view (id video) shows the stand-in's stream. */
  static void assertStream(Activity screen) {
    WebView video = screen.findViewById(R.id.video);
    assertEquals("http://" + StandIn.HOST + ":8080/?action=stream", shadowOf(video).getLastLoadedUrl());
  }

  /** Every Timer field of the screen has been cancelled. */
  static void assertTimersStopped(Activity screen) throws Exception {
    int timers = 0;
    for (Field field : screen.getClass().getDeclaredFields()) {
      if (field.getType() == Timer.class) {
        field.setAccessible(true);
        timers++;
        try {
          ((Timer) field.get(screen)).schedule(new TimerTask() {
            @Override
            public void run() {
            }
          }, 1000);
          fail(field.getName() + " still runs");
        } catch (IllegalStateException cancelled) {
          // expected
        }
      }
    }
    assertTrue("no Timer field", timers > 0);
  }
}
