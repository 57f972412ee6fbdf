/*
 * Checks the TonyPi 2.0 large-model page and the six mode screens it opens, using a scripted robot
 * whose replies are set with rule and whose received calls are read back from its log. Each test
 * opens the V2 home page in setUp, reaches the large-model page through its tile, and waits for
 * the key reply before acting. The page keeps llmKey, vllmKey and language in static fields, so
 * they outlive the activity and are read directly. Tests that change a reply rely on tearDown to
 * restore it.
 */
package com.Mellador.Pi.tonypi;

import static com.Mellador.Pi.Screens.got;
import static com.Mellador.Pi.Screens.leave;
import static com.Mellador.Pi.Screens.open;
import static com.Mellador.Pi.Screens.sent;
import static com.Mellador.Pi.Screens.streams;
import static com.Mellador.Pi.Screens.tile;
import static com.Mellador.Pi.tonypi.Taps.click;
import static com.Mellador.Pi.tonypi.Taps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.Mellador.Pi.Activity.TonyPi.TonyPi.LargeMode.DialogueActivity;
import com.Mellador.Pi.Activity.TonyPi.TonyPi.LargeMode.KickBallActivity;
import com.Mellador.Pi.Activity.TonyPi.TonyPi.LargeMode.SceneRecognitionActivity;
import com.Mellador.Pi.Activity.TonyPi.TonyPi.LargeMode.Tonypi_Large_model_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPi.LargeMode.TrackingActivity;
import com.Mellador.Pi.Activity.TonyPi.TonyPi.LargeMode.VoiceControlActivity;
import com.Mellador.Pi.Activity.TonyPi.TonyPi.LargeMode.WeatherActivity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiV1.TonyPiV2HomePageActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.StandIn;
import com.Mellador.robot.RobotStandIn;
import com.suke.widget.SwitchButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The large-model page (keys, network gate) and the six modes it opens. */
@RunWith(RobolectricTestRunner.class)
public class TonyPiLargeModelTest {
  /**
   * The reply the robot gives to GetAPIKey by default: a success flag, a map holding both keys and
   * the language, then the method name. openPage("llm-1") and the vllm-1 check both depend on
   * these values.
   */
  private static final String KEYS =
      "[true, {\"llm_key\": \"llm-1\", \"vllm_key\": \"vllm-1\", \"language\": \"English\"}, \"GetAPIKey\"]";
  private RobotStandIn robot;
  private int mark;
  private Activity v2;
  private Tonypi_Large_model_Activity page;

  @Before
  public void setUp() throws Exception {
    robot = StandIn.robot("TonyPi_2.0");
    // The log's size before any screen opens, passed to every sent and got check in this class.
    mark = robot.log().size();
    v2 = open(TonyPiV2HomePageActivity.class, "TonyPi_2.0").get();
  }

  @After
  public void tearDown() {
    // Both screens are closed here, so each test leaves the page open and cleanup still happens
    // when an assertion fails.
    leave(page, v2);
    // Restores the three replies that individual tests override, so a later test sees the network
    // as up, reads the KEYS values and has its LLM key accepted.
    robot.rule("rpc NetWorkTest", "[true, true, \"NetWorkTest\"]");
    robot.rule("rpc GetAPIKey", KEYS);
    robot.rule("rpc SetLLMKey", "[true, [], \"SetLLMKey\"]");
  }

  /** The page from the V2 home tile, once it has read the device's keys. */
  private void openPage(String keys) throws Exception {
    page = tile(v2, 7, Tonypi_Large_model_Activity.class).get();
    sent(robot, mark, "NetWorkTest []");
    sent(robot, mark, "GetAPIKey []");
    // language starts empty and only fills once the GetAPIKey reply is handled, so this waits for
    // that reply before the key is compared.
    StandIn.until(() -> Tonypi_Large_model_Activity.language.length() > 0);
    assertEquals(keys, Tonypi_Large_model_Activity.llmKey);
  }

  private static PopupWindow popup() {
    return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
  }

  @Test
  public void keysReadFromTheDeviceAreEditedAndSentBack() throws Exception {
    openPage("llm-1");
    assertEquals("vllm-1", Tonypi_Large_model_Activity.vllmKey);
    // set_button opens a popup holding the current keys and language, so the edits below act on
    // values that came from the device.
    click(page, R.id.set_button);
    PopupWindow dialog = popup();
    assertTrue(dialog.isShowing());
    EditText llm = dialog.getContentView().findViewById(R.id.llm_key_edit);
    EditText vllm = dialog.getContentView().findViewById(R.id.vision_key_edit);
    assertEquals("llm-1", llm.getText().toString());
    assertEquals("English", ((TextView) dialog.getContentView().findViewById(R.id.language_tv)).getText().toString());
    // With the vision key blank, OK must be refused with the input_apikey_tip toast and the popup
    // must stay open.
    vllm.setText("");
    dialog.getContentView().findViewById(R.id.add_dance_ok).performClick();
    assertEquals(page.getString(R.string.input_apikey_tip), ShadowToast.getTextOfLatestToast());
    assertTrue(dialog.isShowing());
    llm.setText("llm-2");
    vllm.setText("vllm-2");
    dialog.getContentView().findViewById(R.id.add_dance_ok).performClick();
    sent(robot, mark, "SetLLMKey [\"llm-2\"]");
    sent(robot, mark, "SetVLLMKey [\"vllm-2\"]");
    String llmSet = page.getString(R.string.set_llm_key);
    String vllmSet = page.getString(R.string.set_vllm_key);
    // Both keys are sent and answered separately, so the last toast may belong to either reply,
    // and either one is accepted.
    StandIn.until(() -> vllmSet.equals(ShadowToast.getTextOfLatestToast())
        || llmSet.equals(ShadowToast.getTextOfLatestToast()));
    assertEquals("llm-2", Tonypi_Large_model_Activity.llmKey);
  }

  @Test
  public void withoutAKeyAModeAsksForOneAndOnlyTheLlmKeyIsSentForAnotherLanguage()
      throws Exception {
    // Empty keys make any mode tap open the key popup instead of a screen, and Chinese as the
    // language hides the vision key field.
    robot.rule("rpc GetAPIKey", "[true, {\"llm_key\": \"\", \"vllm_key\": \"\", \"language\": \"Chinese\"}, \"GetAPIKey\"]");
    // A failed SetLLMKey reply, so the final check can confirm that no set_llm_key toast appears.
    robot.rule("rpc SetLLMKey", "[false, [], \"SetLLMKey\"]");
    openPage("");
    click(page, R.id.weather_mode);
    assertNull(shadowOf(page).getNextStartedActivity());
    PopupWindow dialog = popup();
    assertTrue(dialog.isShowing());
    assertEquals(android.view.View.GONE,
        dialog.getContentView().findViewById(R.id.vision_key_edit).getVisibility());
    ((EditText) dialog.getContentView().findViewById(R.id.llm_key_edit)).setText("llm-3");
    dialog.getContentView().findViewById(R.id.add_dance_ok).performClick();
    sent(robot, mark, "SetLLMKey [\"llm-3\"]");
    // The pause and the always-true wait give any further call and its reply time to arrive, so
    // the absence of SetVLLMKey below is meaningful.
    Thread.sleep(300);
    StandIn.until(() -> true);
    assertFalse(got(robot, mark, "SetVLLMKey"));
    // A refused key shows no confirmation.
    assertTrue(!page.getString(R.string.set_llm_key).equals(ShadowToast.getTextOfLatestToast()));
  }

  @Test
  public void withoutNetworkTheModesStayShut() throws Exception {
    // The second element false reports no network, which brings up network_disconect_tip and keeps
    // every mode shut.
    robot.rule("rpc NetWorkTest", "[true, false, \"NetWorkTest\"]");
    openPage("llm-1");
    StandIn.until(() -> page.getString(R.string.network_disconect_tip)
        .equals(ShadowToast.getTextOfLatestToast()));
    click(page, R.id.kick_mode);
    assertNull(shadowOf(page).getNextStartedActivity());
  }

  @Test
  public void sceneRecognition() throws Exception {
    // Each mode test differs only in its button, screen class, title string and the function
    // number that LoadFunc must carry, here 17.
    mode(R.id.scene_mode, SceneRecognitionActivity.class, R.string.scene_understanding, 17);
  }

  @Test
  public void kickBall() throws Exception {
    mode(R.id.kick_mode, KickBallActivity.class, R.string.automatic_kick, 15);
  }

  @Test
  public void tracking() throws Exception {
    mode(R.id.tracking_mode, TrackingActivity.class, R.string.real_time_tracking, 16);
  }

  @Test
  public void dialogue() throws Exception {
    mode(R.id.dialogue_mode, DialogueActivity.class, R.string.sequential_dialogue, 13);
  }

  @Test
  public void voiceControl() throws Exception {
    mode(R.id.voice_mode, VoiceControlActivity.class, R.string.voice_control, 14);
  }

  @Test
  public void weather() throws Exception {
    mode(R.id.weather_mode, WeatherActivity.class, R.string.weather_inquiry, 18);
  }

  /**
   * A mode opened from the page: its title, the processed stream, LoadFunc with its number, the
   * switch's StartFunc and StopFunc, its tip, a heartbeat, and UnloadFunc when it stops.
   */
  private void mode(int button, Class<? extends Activity> type, int title, int func)
      throws Exception {
    openPage("llm-1");
    Activity screen = tap(page, button, type);
    assertEquals(screen.getString(title), ((TextView) screen.findViewById(R.id.title_text)).getText().toString());
    // A mode screen shows the processed image topic rather than the raw camera stream used by the
    // home-page screens.
    streams(screen, R.id.video, "stream?topic=/app/image_result");
    sent(robot, mark, "LoadFunc [" + func + "]");
    SwitchButton toggle = screen.findViewById(R.id.switch_button);
    // The first click turns the switch on and sends StartFunc; the second turns it off and sends
    // StopFunc, so the order of the two checks matters.
    toggle.performClick();
    sent(robot, mark, "StartFunc []");
    toggle.performClick();
    sent(robot, mark, "StopFunc []");
    click(screen, R.id.tip_btn);
    // tip_btn shows its tip as a fragment, so this waits until the fragment manager holds one
    // before the Heartbeat check.
    StandIn.until(() -> screen.getFragmentManager().getFragments().size() > 0);
    sent(robot, mark, "Heartbeat []");
    // Leaving the screen is what sends UnloadFunc, and the screen must then be finishing.
    leave(screen);
    sent(robot, mark, "UnloadFunc []");
    assertTrue(screen.isFinishing());
  }
}
