package com.Mellador.Pi.armpi;

import android.app.Activity;

import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.Screens;
import com.Mellador.Pi.StandIn;
import com.Mellador.Pi.component.HorizontalListView;

import org.robolectric.android.controller.ActivityController;

/** The arm tests' own step: picking the stand-in with the device list's refresh button. */
final class Arm {
  private Arm() {
  }

  /** On the device list, rescans with the stand-in answering name, taps it and builds the page. */
  static <T extends Activity> ActivityController<T> pick(MainActivity list, String name, Class<T> home)
      throws Exception {
    StandIn.robot(name);
    list.findViewById(R.id.title_refresh_btn).performClick();
    HorizontalListView devices = list.findViewById(R.id.horizon_listview);
    StandIn.until(() -> devices.getAdapter().getCount() > 0);
    devices.performItemClick(null, 0, 0);
    return Screens.started(list, home);
  }
}
