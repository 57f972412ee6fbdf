/*
 * Asks for the servo move time in a title-less dialog and hands a number in range to a listener.
 * create keeps the prefill text both in a field and in the arguments Bundle, onCreate reads it
 * back from the Bundle, and onViewCreated writes it into the field with the cursor at the end.
 * onClick parses the text and checks the range; OK either reports and closes or shows a toast and
 * stays open.
 */
package com.Mellador.Pi.widget;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.Mellador.Pi.R;

/**
 * Asks for the servo move time in milliseconds. OK passes a value from MIN_SPEED to MAX_SPEED to
 * the listener and closes; anything else shows a toast and keeps the dialog open.
 */
public class SetServoSpeed extends DialogFragment implements View.OnClickListener {

    /** The range ArmActivity accepts when it reads the value back. */
    private static final int MIN_SPEED = 20;
    private static final int MAX_SPEED = 2000;

    private Button okBtn, cancelBtn;
    private EditText speedEdit;
    /**
     * Prefill text; create sets it directly and onCreate sets it again from the arguments.
     */
    String speedValue;
    /**
     * Set only by create and not put in the arguments, so the null check in onClick guards its
     * absence.
     */
    private OnSetSpeedClickListener onSetSpeedClickListener;

    public interface OnSetSpeedClickListener {
        void SetSpeedClick(int value);
    }

    /**
     * speedValue prefills the field; null leaves it empty.
     */
    public static void create(FragmentManager fm, String speedValue, OnSetSpeedClickListener listener) {
        SetServoSpeed dialog = new SetServoSpeed();
        dialog.speedValue = speedValue;
        dialog.onSetSpeedClickListener = listener;
        // The arguments are kept by the FragmentManager, so onCreate can restore the prefill when
        // the fragment is rebuilt.
        Bundle args = new Bundle();
        args.putString("speedValue", speedValue);
        dialog.setArguments(args);
        dialog.show(fm, "SetServoSpeed");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE drops the window title bar while keeping the current theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
        // getArguments is null only when the fragment was built without create; the field then
        // keeps what it had.
        if (getArguments() != null) {
            speedValue = getArguments().getString("speedValue");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves the view unattached; the DialogFragment places it itself.
        View view = inflater.inflate(R.layout.set_servo_speed, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        okBtn = (Button) view.findViewById(R.id.dialog_right_btn);
        okBtn.setOnClickListener(this);
        cancelBtn = (Button) view.findViewById(R.id.dialog_left_btn);
        cancelBtn.setOnClickListener(this);
        speedEdit = (EditText) view.findViewById(R.id.servo_speed_edit);
        // setSelection puts the cursor after the text, so typing appends to the prefilled value.
        if (speedValue != null) {
            speedEdit.setText(speedValue);
            speedEdit.setSelection(speedEdit.length());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_right_btn:
                int value;
                try {
                    // trim lets " 500 " parse; empty text, letters or a number beyond int range
                    // throw NumberFormatException.
                    value = Integer.parseInt(speedEdit.getText().toString().trim());
                } catch (NumberFormatException e) {
                    // -1 is below MIN_SPEED, so bad text takes the same toast path as a number out
                    // of range.
                    value = -1;
                }
                // Both ends are allowed: 20 and 2000 pass, while 19 or 2001 show the toast.
                if (value < MIN_SPEED || value > MAX_SPEED) {
                    Toast.makeText(getActivity(), "Enter " + MIN_SPEED + " to " + MAX_SPEED + " ms",
                            Toast.LENGTH_SHORT).show();
                    // Returning before dismiss keeps the dialog open with the typed text, so the
                    // user can correct it.
                    return;
                }
                if (onSetSpeedClickListener != null) {
                    onSetSpeedClickListener.SetSpeedClick(value);
                }
                dismiss();
                break;
            // Cancel and any other id close without calling the listener.
            case R.id.dialog_left_btn:
            default:
                dismiss();
                break;
        }
    }
}
