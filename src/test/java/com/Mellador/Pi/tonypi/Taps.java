package com.Mellador.Pi.tonypi;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import com.Mellador.Pi.StandIn;

/** Taps on a screen's own views, as the TonyPi tests make them. */
final class Taps {
  private Taps() {
  }

  /** Taps the view id of a screen and builds the screen it starts. */
  static <T extends Activity> T tap(Activity from, int id, Class<T> type) {
    click(from, id);
    return StandIn.next(from, type);
  }

  /** Taps the view id of a screen, which must have it. */
  static void click(Activity screen, int id) {
    View view = screen.findViewById(id);
    assertNotNull(view);
    view.performClick();
  }
}
