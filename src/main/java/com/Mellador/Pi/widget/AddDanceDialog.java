/*
 * Shows a dialog with a title field and an action field that either stores a new command record or
 * rewrites an existing one through CommandDAO for the chosen product. create() fills the fields,
 * picks add or edit mode from whether a title was passed, and shows the dialog. onCreate registers
 * this object for button presses, and onViewCreated pre-fills the two inputs. Only the positive
 * button is handled: it checks both fields, saves, reports true or false to the listener and shows
 * a toast.
 */
package com.Mellador.Pi.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.Mellador.Pi.R;
import com.Mellador.Pi.db.CommandDAO;
import com.Mellador.Pi.db.CommandModel;

public class AddDanceDialog extends BaseDialog implements DialogInterface.OnClickListener {
    /**
     * Passed unchanged as the last CommandModel constructor argument on every save.
     */
    private int type;
    private String product;
    /**
     * Used only in edit mode, as the id of the record that update() rewrites.
     */
    private int danceId;
    private String danceTitle;
    private String danceAction;
    /**
     * True when create() got a null or empty title; it makes onClick choose insert over update.
     */
    private boolean addMode;
    private EditText titleET;
    private EditText actionET;
    private OnAddDanceDialogClickListener onAddDanceDialogClickListener;
    /**
     * Only read here by the log line in create().
     */
    public static int model;

    public interface OnAddDanceDialogClickListener {
        /**
         * 添加动作回调
         *
         * @param sure 已保存的true,未保存false
         */
        void onAddDanceDialogClick(boolean sure);
    }

    public void setAddDanceDialogClickListener(OnAddDanceDialogClickListener onAddDanceDialogClickListener) {
        this.onAddDanceDialogClickListener = onAddDanceDialogClickListener;
    }

    /**
     * prod must not be null, because onViewCreated calls equals on it. Example: a title of "Wave"
     * gives the edit heading with addMode false, and null or "" gives the add heading with addMode
     * true.
     */
    public static DialogFragment create(Context context, FragmentManager manager, String prod, int type,
                                        int danceId, String danceTitle, String danceAction,
                                        OnAddDanceDialogClickListener listener) {
        AddDanceDialog dialog = new AddDanceDialog();
        dialog.context = context;
        dialog.type = type;

        Log.d("hiwonder","model  : = "+model);

        // TextUtils.isEmpty treats null and "" alike, so both mean add mode.
        if (!TextUtils.isEmpty(danceTitle)) {
            dialog.title = context.getString(R.string.dialog_dance_edit_title);
            dialog.addMode = false;
        } else {
            dialog.title = context.getString(R.string.dialog_dance_add_title);
            dialog.addMode = true;
        }
        // title and the two button texts are fields of BaseDialog, set here before show().
        dialog.leftBtnText = context.getString(R.string.dialog_cancel);
        dialog.rightBtnText = context.getString(R.string.dialog_yes);

        dialog.danceId = danceId;
        dialog.danceTitle = danceTitle;
        dialog.danceAction = danceAction;
        dialog.product = prod;
        dialog.setAddDanceDialogClickListener(listener);
        dialog.show(manager, "AddDanceDialog");

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this class with BaseDialog so the button presses reach onClick below.
        setOnClickListener(this);
        // A turn of the phone rebuilds a shown dialog with the empty constructor, without the
        // product, context and listener that create() set, so that copy is closed.
        if (product == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_dance_add, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleET = view.findViewById(R.id.dance_add_title);
        actionET = view.findViewById(R.id.dance_add_action);
        // For every product except exactly "PuppyPi" the action field accepts digits only; PuppyPi
        // keeps the input type from the layout.
        if(!product.equals("PuppyPi")){
            actionET.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        if (!TextUtils.isEmpty(danceTitle)) {
            titleET.setText(danceTitle);
            // Puts the cursor after the pre-filled text so typing continues at the end.
            titleET.setSelection(danceTitle.length());
        }
        if (!TextUtils.isEmpty(danceAction)) {
            actionET.setText(danceAction);
            actionET.setSelection(danceAction.length());
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only BUTTON_POSITIVE has a case; any other button press does nothing in this method.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // An empty title or action shows a toast and returns without calling the listener
                // or touching the database.
                if (TextUtils.isEmpty(titleET.getText())) {
                    Toast.makeText(context, R.string.dialog_dance_add_title_requite,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(actionET.getText())) {
                    Toast.makeText(context, R.string.dialog_dance_add_action_requite,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // The title text fills the first three constructor arguments, and the action text
                // fills the fourth.
                CommandModel commandModel = new CommandModel(titleET.getText().toString(), titleET.getText().toString(), titleET.getText().toString(), actionET.getText().toString(), true, type);
                // A new DAO is built for each save, scoped to the product passed to create().
                CommandDAO commandDAO = new CommandDAO(context,product);
                if (addMode) {
                    if (commandDAO.insert(commandModel)) {
                        // The listener set in create() must be non-null; it gets true after a
                        // successful insert and false after a failed one.
                        onAddDanceDialogClickListener.onAddDanceDialogClick(true);
                        Toast.makeText(context, R.string.dialog_dance_add_success,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        onAddDanceDialogClickListener.onAddDanceDialogClick(false);
                        Toast.makeText(context, R.string.dialog_dance_add_failure,
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // In edit mode the record id comes from danceId, so update() targets the row
                    // that was opened.
                    commandModel.setId(danceId);
                    if (commandDAO.update(commandModel)) {
                        onAddDanceDialogClickListener.onAddDanceDialogClick(true);
                        Toast.makeText(context, R.string.dialog_dance_update_success,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        onAddDanceDialogClickListener.onAddDanceDialogClick(false);
                        // A failed update reuses the add-failure message.
                        Toast.makeText(context, R.string.dialog_dance_add_failure,
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

}
