package com.Mellador.Pi.puppymaster;

import static com.Mellador.Pi.Screens.close;
import static com.Mellador.Pi.Screens.sent;
import static com.Mellador.Pi.Screens.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.fragment.app.DialogFragment;

import com.Mellador.Pi.Activity.Puppy.PuppyPiHomePageActivity;
import com.Mellador.Pi.Activity.Puppy.PuppyPi_Show_Mode_Activity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.Screens;
import com.Mellador.Pi.StandIn;
import com.Mellador.Pi.db.CommandDAO;
import com.Mellador.Pi.db.CommandModel;
import com.Mellador.robot.RobotStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The PuppyPi show mode and its action dialogs. */
@RunWith(RobolectricTestRunner.class)
public class PuppyPiShowModeTest {

  private static ActivityController<PuppyPi_Show_Mode_Activity> showMode() {
    PuppyPiHomePageActivity home = Screens.open(PuppyPiHomePageActivity.class, "PuppyPi").get();
    return Screens.tile(home, 1, PuppyPi_Show_Mode_Activity.class);
  }

  /**
   * Text of the latest toast; a missing toast reads as the text "null", not a null.
   */
  private static String toast() {
    return String.valueOf(ShadowToast.getTextOfLatestToast());
  }

  /**
   * The latest popup the application showed; each tap of action19 and each long press shows a new
   * one, so callers read it again after every such step.
   */
  private static PopupWindow popup() {
    return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
  }

  /** The AddDanceDialog on screen, once shown. */
  private static DialogFragment danceDialog(PuppyPi_Show_Mode_Activity screen) throws Exception {
    // The dialog is not present as soon as the triggering tap returns, so the helper waits until
    // its tag can be found.
    StandIn.until(() -> screen.getSupportFragmentManager().findFragmentByTag("AddDanceDialog") != null);
    return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("AddDanceDialog");
  }

  private static void fill(DialogFragment dialog, String title, String action) {
    ((EditText) dialog.getView().findViewById(R.id.dance_add_title)).setText(title);
    ((EditText) dialog.getView().findViewById(R.id.dance_add_action)).setText(action);
    // Confirms with the right button, then idles the main looper so that toasts, dismissal and
    // label updates posted by the dialog have run before the caller checks them.
    dialog.getDialog().findViewById(R.id.dialog_right_btn).performClick();
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  /**
   * Entering sends /performance/enter. Presets 3 and 12 send their targets, the switch toggles
   * self balancing on and off, and leaving sends a zero walk message and then exit.
   */
  @Test
  public void presetButtonsSendTheirActions() throws Exception {
    RobotStandIn robot = StandIn.robot("PuppyPi");
    int mark = robot.log().size();
    ActivityController<PuppyPi_Show_Mode_Activity> c = showMode();
    PuppyPi_Show_Mode_Activity screen = c.get();
    sent(robot, mark, "\"service\":\"/performance/enter\"");
    assertEquals("Stand", ((Button) screen.findViewById(R.id.action0)).getText().toString());
    assertEquals("Bark", ((Button) screen.findViewById(R.id.action17)).getText().toString());
    assertEquals("Dance", ((Button) screen.findViewById(R.id.action18)).getText().toString());
    screen.findViewById(R.id.action3).performClick();
    sent(robot, mark, "\"service\":\"/performance/set_target\",\"args\":{\"data\":\"bow\"}");
    screen.findViewById(R.id.action12).performClick();
    sent(robot, mark, "\"service\":\"/performance/set_target\",\"args\":{\"data\":\"moonwalk\"}");
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/performance/set_self_balancing\",\"args\":{\"data\":true}");
    screen.findViewById(R.id.switch_button).performClick();
    sent(robot, mark, "\"service\":\"/performance/set_self_balancing\",\"args\":{\"data\":false}");
    sent(robot, mark, "\"service\":\"/performance/heartbeat\",\"args\":{\"data\":true}");
    screen.findViewById(R.id.left_button).performClick();
    sent(robot, mark, "\"msg\":{\"x\":0,\"y\":0,\"yaw_rate\":0}");
    sent(robot, mark, "\"service\":\"/performance/exit\"");
    close(c);
  }

  @Test
  public void longPressEditsAPresetAndEmptyFieldsAreRefused() throws Exception {
    RobotStandIn robot = StandIn.robot("PuppyPi");
    int mark = robot.log().size();
    ActivityController<PuppyPi_Show_Mode_Activity> c = showMode();
    PuppyPi_Show_Mode_Activity screen = c.get();
    // ACTION_DOWN alone opens the editor, filled in with the preset's label and action.
    touch(screen.findViewById(R.id.action1), MotionEvent.ACTION_DOWN);
    DialogFragment dialog = danceDialog(screen);
    EditText title = dialog.getView().findViewById(R.id.dance_add_title);
    assertEquals("Sit", title.getText().toString());
    assertEquals("sit", ((EditText) dialog.getView().findViewById(R.id.dance_add_action)).getText().toString());

    // An empty field shows a toast, keeps the dialog open and changes nothing.
    fill(dialog, "", "sit_down");
    assertEquals(screen.getString(R.string.dialog_dance_add_title_requite), toast());
    assertTrue(dialog.getDialog() != null && dialog.getDialog().isShowing());
    fill(dialog, "Sit down", "");
    assertEquals(screen.getString(R.string.dialog_dance_add_action_requite), toast());
    // Neither refused attempt may change the preset's label.
    assertEquals("Sit", ((Button) screen.findViewById(R.id.action1)).getText().toString());

    fill(dialog, "Sit down", "sit_down");
    assertEquals(screen.getString(R.string.dialog_dance_update_success), toast());
    // The dialog counts as closed whether it was dismissed or dropped altogether.
    assertTrue(dialog.getDialog() == null || !dialog.getDialog().isShowing());
    assertEquals("Sit down", ((Button) screen.findViewById(R.id.action1)).getText().toString());
    screen.findViewById(R.id.action1).performClick();
    // The edited preset now sends its new action.
    sent(robot, mark, "\"args\":{\"data\":\"sit_down\"}");
    // A turn of the phone while the dialog is open rebuilds the screen and closes the dialog.
    touch(screen.findViewById(R.id.action1), MotionEvent.ACTION_DOWN);
    danceDialog(screen);
    // recreate plays the part of the turn: the rebuilt screen has no dialog, yet it keeps the
    // edited label.
    PuppyPi_Show_Mode_Activity turned = c.recreate().get();
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertNull(turned.getSupportFragmentManager().findFragmentByTag("AddDanceDialog"));
    assertEquals("Sit down", ((Button) turned.findViewById(R.id.action1)).getText().toString());
    close(c);
  }

  /**
   * Adds a custom entry from the empty list and inserts a second one straight through CommandDAO.
   * It then plays, edits and deletes the first.
   */
  @Test
  public void customActionsAreAddedPlayedEditedAndDeleted() throws Exception {
    RobotStandIn robot = StandIn.robot("PuppyPi");
    int mark = robot.log().size();
    ActivityController<PuppyPi_Show_Mode_Activity> c = showMode();
    PuppyPi_Show_Mode_Activity screen = c.get();
    screen.findViewById(R.id.action19).performClick();
    PopupWindow list = popup();
    assertTrue(list.isShowing());
    // The list starts empty; tapping add closes the popup before the dialog opens.
    assertEquals(0, ((ListView) list.getContentView().findViewById(R.id.dance_list)).getCount());
    list.getContentView().findViewById(R.id.dance_add).performClick();
    assertFalse(list.isShowing());
    DialogFragment dialog = danceDialog(screen);
    fill(dialog, "Wave twice", "wave_twice");
    assertEquals(screen.getString(R.string.dialog_dance_add_success), toast());
    // Written straight into the PuppyPi command store, so it appears in the list without going
    // through the dialog.
    new CommandDAO(screen, "PuppyPi").insert(new CommandModel("Fixed", "Fixed", "Fixed", "fixed", false, 1));

    // A tap plays the entry; a long press on a fixed one is refused.
    screen.findViewById(R.id.action19).performClick();
    // The popup is built anew on each tap, so the list is looked up again; the added entry comes
    // first and the inserted one second.
    ListView items = popup().getContentView().findViewById(R.id.dance_list);
    assertEquals(2, items.getCount());
    assertEquals("Wave twice", items.getAdapter().getItem(0));
    items.performItemClick(null, 0, 0);
    sent(robot, mark, "\"service\":\"/performance/set_target\",\"args\":{\"data\":\"wave_twice\"}");
    screen.findViewById(R.id.action19).performClick();
    items = popup().getContentView().findViewById(R.id.dance_list);
    // Position 1 holds the entry inserted above, and a long press on it only shows the can_edit
    // toast.
    items.getOnItemLongClickListener().onItemLongClick(items, null, 1, 1);
    assertEquals(screen.getString(R.string.dialog_dance_add_can_edit), toast());

    // Yes on the choice edits the entry, no deletes it.
    items.getOnItemLongClickListener().onItemLongClick(items, null, 0, 0);
    popup().getContentView().findViewById(R.id.choose_yes).performClick();
    // Runs the pending fragment transaction so the edit dialog is attached before it is looked up.
    screen.getSupportFragmentManager().executePendingTransactions();
    dialog = danceDialog(screen);
    assertEquals("Wave twice", ((EditText) dialog.getView().findViewById(R.id.dance_add_title)).getText().toString());
    fill(dialog, "Wave", "wave");
    screen.findViewById(R.id.action19).performClick();
    items = popup().getContentView().findViewById(R.id.dance_list);
    assertEquals("Wave", items.getAdapter().getItem(0));
    items.getOnItemLongClickListener().onItemLongClick(items, null, 0, 0);
    popup().getContentView().findViewById(R.id.choose_no).performClick();
    // The DAO is read back after the delete: one entry under query(1) and 19 under query(0).
    assertEquals(1, new CommandDAO(screen, "PuppyPi").query(1).size());
    assertEquals(19, new CommandDAO(screen, "PuppyPi").query(0).size());
    close(c);
  }
}
