package com.Mellador.Pi.landermentor;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.Screens;
import com.Mellador.Pi.StandIn;
import com.Mellador.robot.RobotStandIn;

import org.robolectric.android.controller.ActivityController;

/** The user's path to a LanderPi or MentorPi screen, laid out as on a landscape phone. */
final class Steps {
  /** The stand-in, named by the last home(). */
  static RobotStandIn robot;

  private Steps() {
  }

  /** Start screen, senior kit, picture, device list with the stand-in named robotName, home. */
  static <T extends Activity> T home(int picture, String robotName, Class<T> home) throws Exception {
    robot = StandIn.robot(robotName);
    MainActivity list = StandIn.fromStart(R.id.seniorkit_btn, picture, MainActivity.class);
    return StandIn.pick(list, robotName, home);
  }

  /** Taps the home page's tile, builds the screen it starts and lays it out at 1600 x 720. */
  static <T extends Activity> ActivityController<T> landscape(Activity home, int tile, Class<T> type) {
    ActivityController<T> screen = Screens.tile(home, tile, type);
    View root = screen.get().getWindow().getDecorView();
    root.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 1600, 720);
    return screen;
  }

  /** Drags a seek bar to a share of its track and lets go; returns the progress it reached. */
  static int slide(SeekBar bar, double share) {
    float x = (float) (bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()));
    Screens.touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
    Screens.touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
    return bar.getProgress();
  }
}
