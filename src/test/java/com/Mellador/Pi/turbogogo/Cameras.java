package com.Mellador.Pi.turbogogo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.Mellador.Pi.Screens;

import org.robolectric.android.controller.ActivityController;

/** The TurboPi, GoGoPi and TankPi tests' own step: leaving a screen that shows cameras. */
final class Cameras {
  private Cameras() {
  }

  /** Pauses, stops and destroys the screen; checks its camera views were let go. */
  static void leave(ActivityController<? extends Activity> screen, int... webViews) {
    Activity activity = screen.get();
    WebView[] views = new WebView[webViews.length];
    for (int i = 0; i < webViews.length; i++) {
      views[i] = activity.findViewById(webViews[i]);
    }
    Screens.leave(screen);
    for (WebView web : views) {
      assertTrue(shadowOf(web).wasDestroyCalled());
    }
  }
}
