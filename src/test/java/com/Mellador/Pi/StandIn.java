package com.Mellador.Pi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.LinearLayout;

import com.Mellador.Pi.component.HorizontalListView;
import com.Mellador.robot.RobotStandIn;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The robot stand-in as a test fixture (one for the whole run, on -Drobot.host, default
 * 127.0.0.1), and a wait that runs the main looper while the app works in the background.
 */
public final class StandIn {
  public static final String HOST = System.getProperty("robot.host", "127.0.0.1");
  private static RobotStandIn robot;

  private StandIn() {
  }

  /** The running stand-in, answering discovery with name. */
  public static synchronized RobotStandIn robot(String name) throws IOException {
    if (robot == null) {
      robot = RobotStandIn.start(name, HOST);
    }
    robot.name(name);
    return robot;
  }

  /** Runs the main looper until condition holds; fails after 10 s. */
  public static void until(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 200; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("condition not met within 10 s");
  }

  /** Checks that from started an activity of type last, and builds it up to resumed. */
  public static <T extends Activity> T next(Activity from, Class<T> type) {
    return Screens.started(from, type).get();
  }

  /**
   * The user's first steps: the start screen, a kit button (R.id.primarykit_btn, advancedkit_btn
   * or seniorkit_btn) and the robot picture at index; returns the screen that the picture opens.
   */
  public static <T extends Activity> T fromStart(int kitButton, int picture, Class<T> type) {
    GuidanceAtivity start = Robolectric.buildActivity(GuidanceAtivity.class).setup().get();
    start.findViewById(kitButton).performClick();
    LinearLayout row = start.findViewById(R.id.id_hsll);
    row.getChildAt(picture).findViewById(R.id.horizon_img).performClick();
    return next(start, type);
  }

  /**
   * On the device list, rescans with the stand-in answering robotName, taps it and returns the
   * home page that opens.
   */
  public static <T extends Activity> T pick(MainActivity list, String robotName, Class<T> home)
      throws Exception {
    robot(robotName);
    list.onRightBtn(null);
    HorizontalListView devices = list.findViewById(R.id.horizon_listview);
    until(() -> position(devices, robotName) >= 0);
    devices.performItemClick(null, position(devices, robotName), 0);
    return next(list, home);
  }

  /** Where the list shows robotName (a scan begun before may still list an earlier name). */
  private static int position(HorizontalListView devices, String robotName) {
    for (int i = 0; i < devices.getAdapter().getCount(); i++) {
      if (robotName.equals(((Map<?, ?>) devices.getAdapter().getItem(i)).get("item_id"))) {
        return i;
      }
    }
    return -1;
  }
}
