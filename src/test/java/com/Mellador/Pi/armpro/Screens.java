package com.Mellador.Pi.armpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.Mellador.Pi.R;
import com.Mellador.Pi.StandIn;
import com.Mellador.robot.RobotStandIn;

import org.java_websocket.client.WebSocketClient;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

/** Steps shared by the ArmPi screen tests. */
final class Screens {
  private Screens() {
  }

  /** Builds type up to resumed with the extras a home page passes on. */
  static <T extends Activity> ActivityController<T> open(Class<T> type, String deviceId) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
        .putExtra("deviceid", deviceId).putExtra("deviceip", StandIn.HOST);
    return Robolectric.buildActivity(type, intent).setup();
  }

  /** Taps card index on a home page and builds the screen it starts, of type. */
  static <T extends Activity> ActivityController<T> card(Activity home, int index, Class<T> type) {
    ViewGroup cards = home.findViewById(R.id.id_hsll);
    cards.getChildAt(index).findViewById(R.id.horizon_img).performClick();
    return started(home, type);
  }

  /** Builds the activity of type that from started last. */
  static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup();
  }

  /** Waits for a line printed after mark that contains fragment (read with "\/" as "/"). */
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

  /** Checks that the WebView with id shows the stand-in's camera at path. */
  static void streams(Activity activity, int id, String path) {
    WebView web = activity.findViewById(id);
    assertEquals("http://" + StandIn.HOST + ":8080/" + path, shadowOf(web).getLastLoadedUrl());
  }

  /** Waits until the view with id is gone. */
  static void gone(Activity activity, int id) throws InterruptedException {
    View view = activity.findViewById(id);
    StandIn.until(() -> view.getVisibility() == View.GONE);
  }

  /** Leaves the screen and checks that its WebSocket clients are dropped or closed. */
  static void leave(ActivityController<? extends Activity> controller) throws Exception {
    Activity activity = controller.pause().stop().destroy().get();
    for (Class<?> c = activity.getClass(); c != Activity.class; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        if (WebSocketClient.class.isAssignableFrom(field.getType())) {
          field.setAccessible(true);
          WebSocketClient client = (WebSocketClient) field.get(activity);
          StandIn.until(() -> client == null || client.isClosed());
        }
      }
    }
    assertTrue(activity.isDestroyed());
  }
}
