package com.Mellador.Pi.spiderclaw;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** Touch gestures fed to a view as the user makes them. */
final class Touch {
  private Touch() {
  }

  /** A quick drag from (x1, y1) to (x2, y2), read as a fling by a GestureDetector. */
  static void fling(View view, float x1, float y1, float x2, float y2) {
    long t = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
    for (int i = 1; i <= 3; i++) {
      view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
          x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, 0));
    }
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, y2, 0));
  }
}
