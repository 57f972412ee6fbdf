package com.Mellador.Pi.tonypi;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.test.platform.app.InstrumentationRegistry;

import com.Mellador.Pi.R;
import com.Mellador.Pi.StandIn;
import com.Mellador.robot.RobotStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Opening and leaving screens as a user does, and what the stand-in received meanwhile. */
final class Screens {
  private final RobotStandIn robot;
  private int from;

  Screens(RobotStandIn robot) {
    this.robot = robot;
    mark();
  }

  /** Forgets what was received so far. */
  void mark() {
    from = robot.log().size();
  }

  /** Waits (running the main looper) for a line received since mark() that contains fragment. */
  String await(String fragment) throws InterruptedException {
    StandIn.until(() -> find(fragment) != null);
    return find(fragment);
  }

  /** The line received since mark() that contains fragment, or null. */
  String find(String fragment) {
    List<String> lines = robot.log();
    for (String line : lines.subList(Math.min(from, lines.size()), lines.size())) {
      if (line.contains(fragment)) {
        return line;
      }
    }
    return null;
  }

  /** A home page opened with the extras the device list gives it. */
  static <T extends Activity> T home(Class<T> type, String deviceId) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
        .putExtra("deviceid", deviceId).putExtra("deviceip", StandIn.HOST);
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /** Taps tile index of a home page's row and builds the screen it starts. */
  static <T extends Activity> T tile(Activity home, int index, Class<T> type) {
    LinearLayout row = home.findViewById(R.id.id_hsll);
    row.getChildAt(index).findViewById(R.id.horizon_img).performClick();
    return StandIn.next(home, type);
  }

  /** Taps the view id of a screen and builds the screen it starts. */
  static <T extends Activity> T tap(Activity from, int id, Class<T> type) {
    click(from, id);
    return StandIn.next(from, type);
  }

  static void click(Activity screen, int id) {
    View view = screen.findViewById(id);
    assertNotNull(view);
    view.performClick();
  }

  static String stream(Activity screen, int webViewId) {
    WebView view = screen.findViewById(webViewId);
    return shadowOf(view).getLastLoadedUrl();
  }

  /** The user leaves: each screen is paused, stopped and destroyed, last opened first. */
  static void leave(Activity... screens) {
    Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
    for (int i = screens.length - 1; i >= 0; i--) {
      Activity screen = screens[i];
      if (screen != null && !screen.isDestroyed()) {
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnStop(screen);
        instrumentation.callActivityOnDestroy(screen);
      }
    }
  }
}
