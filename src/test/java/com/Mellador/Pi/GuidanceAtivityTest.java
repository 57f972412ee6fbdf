/*
 * Drives GuidanceAtivity under Robolectric. The three kit buttons fill the row id_hsll with
 * different tiles and store the choice under kit_select in the kit preferences; each tile opens
 * either a home page of its own or MainActivity with Parameters.name set. The version check must
 * offer UpdateDialog only when the version the test sets in the robot.version system property is
 * newer, and the title bar opens the about and contact dialogs.
 */
package com.Mellador.Pi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Mellador.Pi.Activity.ARM.ArmHomePageActivity;
import com.Mellador.Pi.Activity.Spider.SpiderHomePageActivity;
import com.Mellador.Pi.Activity.TonyPi.TonyHomePageActivity;
import com.Mellador.Pi.utils.Parameters;
import com.Mellador.robot.RobotStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuidanceAtivityTest {

  @After
  public void resetVersion() {
    // System properties belong to the whole JVM, so the version is cleared to keep it from
    // reaching the next test.
    System.clearProperty("robot.version");
  }

  @Test
  public void kitButtonsSwapTheRobotRowAndTheChoiceIsKept() {
    GuidanceAtivity activity = Robolectric.buildActivity(GuidanceAtivity.class).setup().get();
    LinearLayout row = activity.findViewById(R.id.id_hsll);
    // The row starts with seven tiles; the advanced kit shows six and stores 1, the senior kit
    // shows seven and stores 2.
    assertEquals(7, row.getChildCount());

    activity.findViewById(R.id.advancedkit_btn).performClick();
    assertEquals(6, row.getChildCount());
    assertEquals(1, activity.getSharedPreferences("kit", Context.MODE_PRIVATE).getInt("kit_select", -1));

    activity.findViewById(R.id.seniorkit_btn).performClick();
    assertEquals(7, row.getChildCount());

    // A new activity must show the senior row again and still hold 2.
    GuidanceAtivity again = Robolectric.buildActivity(GuidanceAtivity.class).setup().get();
    assertEquals(7, ((LinearLayout) again.findViewById(R.id.id_hsll)).getChildCount());
    assertEquals(2, again.getSharedPreferences("kit", Context.MODE_PRIVATE).getInt("kit_select", -1));
  }

  @Test
  public void eachPictureOpensItsRobotsScreen() {
    // Each row holds a kit button id and then one entry per tile in order: a class means that home
    // page opens directly, a string means MainActivity opens with Parameters.name set to that
    // string.
    Object[][] kits = {
      {R.id.primarykit_btn, "GOGOPI", "TURBOPI", "CLAWPI", "ARMPIMINI", "MASTERPI", "UHAND", "VISIONPI"},
      {R.id.advancedkit_btn, TonyHomePageActivity.class, SpiderHomePageActivity.class, "PUPPY",
          ArmHomePageActivity.class, "ARMPIPRO", "TANKPI"},
      {R.id.seniorkit_btn, "ARMPI_ULTRA", "MENTORPI_MECANUM", "MENTORPI_ACKER", "MENTORPI_TRACK",
          "LANDERPI_MECANUM", "LANDERPI_TANK", "LANDERPI_ACKER"},
    };
    GuidanceAtivity activity = Robolectric.buildActivity(GuidanceAtivity.class).setup().get();
    LinearLayout row = activity.findViewById(R.id.id_hsll);
    for (Object[] kit : kits) {
      activity.findViewById((Integer) kit[0]).performClick();
      for (int i = 1; i < kit.length; i++) {
        // Reset before each tap so the check after it proves the tap set the name.
        Parameters.name = "none";
        row.getChildAt(i - 1).findViewById(R.id.horizon_img).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        Class<?> screen = kit[i] instanceof Class ? (Class<?>) kit[i] : MainActivity.class;
        assertEquals(screen.getName(), started.getComponent().getClassName());
        if (kit[i] instanceof String) {
          assertEquals(kit[i], Parameters.name);
        }
      }
    }
  }

  @Test
  public void versionCheckOffersOnlyANewerVersion() throws Exception {
    RobotStandIn robot = StandIn.robot("TonyPi_2.0");
    // 1.0.1 is newer than the 1.0.0 the About dialog shows, so the UpdateDialog must appear.
    System.setProperty("robot.version", "1.0.1");
    ActivityController<GuidanceAtivity> start = Robolectric.buildActivity(GuidanceAtivity.class).setup();
    GuidanceAtivity newer = start.get();
    StandIn.until(() -> newer.getFragmentManager().findFragmentByTag("UpdateDialog") != null);
    // Recreated (as on rotation), the offer still opens its download link.
    System.setProperty("robot.version", "1.0.0");
    GuidanceAtivity turned = start.recreate().get();
    shadowOf(Looper.getMainLooper()).idle();
    DialogFragment offer = (DialogFragment) turned.getFragmentManager().findFragmentByTag("UpdateDialog");
    offer.getDialog().findViewById(R.id.dialog_right_btn).performClick();
    assertEquals(Intent.ACTION_VIEW, shadowOf(turned).getNextStartedActivity().getAction());

    // The log size marks where this check starts; a new line shows the robot was asked, and the
    // sleep and idle give the reply time to arrive before checking that no dialog was offered.
    int before = robot.log().size();
    GuidanceAtivity equal = Robolectric.buildActivity(GuidanceAtivity.class).setup().get();
    StandIn.until(() -> robot.log().size() > before);
    Thread.sleep(300);
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(equal.getFragmentManager().findFragmentByTag("UpdateDialog"));
  }

  @Test
  public void titleBarOpensAboutWithTheVersionAndContactUs() {
    GuidanceAtivity activity = Robolectric.buildActivity(GuidanceAtivity.class).setup().get();
    activity.findViewById(R.id.title_left_btn).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    DialogFragment about = (DialogFragment) activity.getFragmentManager().findFragmentByTag("AboutUsDialog");
    TextView version = about.getDialog().findViewById(R.id.about_us_version);
    // The About dialog opens under the tag AboutUsDialog and shows the version as Version 1.0.0.
    assertEquals("Version 1.0.0", version.getText().toString());

    activity.findViewById(R.id.title_contact_btn).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertNotNull(activity.getFragmentManager().findFragmentByTag("contactDialog"));
  }
}
