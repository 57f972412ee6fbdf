/*
 * Inflates the choose_dialog layout into a popup centred on the screen and turns clicks on its two
 * buttons into one boolean callback. createDialog is the entry point: it builds the popup,
 * attaches the listener and makes outside touches close it. showDialog then displays it.
 */
package com.Mellador.Pi.view;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;

import com.Mellador.Pi.R;

/**
 * Popup asking what to do with a stored action: the edit button reports true, the delete button
 * false. Either closes the popup; a touch outside closes it without reporting.
 */
public class ChooseDialog extends PopupWindow implements View.OnClickListener {
    private OnChooseDialogClickListener onChooseDialogClickListener;
    private View view;
    private Button yes;
    private Button no;

    private ChooseDialog(View view, int width, int height) {
        // Not focusable, so key input such as the back key stays with the activity underneath.
        super(view, width, height, false);
        this.view = view;
        yes = (Button) view.findViewById(R.id.choose_yes);
        no = (Button) view.findViewById(R.id.choose_no);
        yes.setOnClickListener(this);
        no.setOnClickListener(this);
    }

    public void setChooseDialogClickListener(OnChooseDialogClickListener onChooseDialogClickListener) {
        this.onChooseDialogClickListener = onChooseDialogClickListener;
    }

    /**
     * Width and height go straight to the popup, so they are pixels or layout constants such as
     * MATCH_PARENT.
     */
    public static ChooseDialog createDialog(AppCompatActivity context, int width, int height, OnChooseDialogClickListener onChooseDialogClickListener) {
        View view = context.getLayoutInflater().inflate(R.layout.choose_dialog, null);
        ChooseDialog chooseDialog = new ChooseDialog(view, width, height);
        chooseDialog.setChooseDialogClickListener(onChooseDialogClickListener);
        chooseDialog.setOutsideTouchable(true);
        // Outside touches dismiss the popup only when it has a background drawable.
        chooseDialog.setBackgroundDrawable(new ColorDrawable());
        return chooseDialog;
    }

    public void showDialog() {
        this.update();
        this.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // With no listener set, a click still closes the popup; a view other than the two buttons
        // reports nothing but also closes it.
        if (onChooseDialogClickListener != null) {
            if (id == R.id.choose_yes) {
                onChooseDialogClickListener.onChooseDialogClick(true);
            } else if (id == R.id.choose_no) {
                onChooseDialogClickListener.onChooseDialogClick(false);
            }
        }
        // Dismissal follows the callback, so the listener runs while the popup is still showing.
        this.dismiss();
    }

    public interface OnChooseDialogClickListener {
        void onChooseDialogClick(boolean yes);
    }
}
