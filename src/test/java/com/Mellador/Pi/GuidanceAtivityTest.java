package com.Mellador.Pi;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuidanceAtivityTest {

  @Test
  public void kitButtonsSwapTheRobotRowAndTheChoiceIsKept() {
    GuidanceAtivity activity = Robolectric.buildActivity(GuidanceAtivity.class).setup().get();
    LinearLayout row = activity.findViewById(R.id.id_hsll);
    assertEquals(7, row.getChildCount());

    activity.findViewById(R.id.advancedkit_btn).performClick();
    assertEquals(6, row.getChildCount());
    assertEquals(1, activity.getSharedPreferences("kit", Context.MODE_PRIVATE).getInt("kit_select", -1));

    activity.findViewById(R.id.seniorkit_btn).performClick();
    assertEquals(7, row.getChildCount());

    GuidanceAtivity again = Robolectric.buildActivity(GuidanceAtivity.class).setup().get();
    assertEquals(7, ((LinearLayout) again.findViewById(R.id.id_hsll)).getChildCount());
    assertEquals(2, again.getSharedPreferences("kit", Context.MODE_PRIVATE).getInt("kit_select", -1));
  }
}
