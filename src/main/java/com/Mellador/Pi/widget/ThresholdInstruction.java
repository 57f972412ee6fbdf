/*
 * Shows a title-less help dialog built from the threshold_instruction layout. createDialog adds it
 * under the tag ThresholdInstruction, and the fragment listens to its one button, which only
 * dismisses it.
 */
package com.Mellador.Pi.widget;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.Mellador.Pi.R;

/**
 * Explains the colour threshold screen: pick a colour, tune its L, A and B ranges, then save. The
 * button only dismisses it.
 */
public class ThresholdInstruction extends DialogFragment implements View.OnClickListener {

    private Button okBtn;

    public static void createDialog(FragmentManager fm) {
        ThresholdInstruction dialog = new ThresholdInstruction();
        dialog.show(fm, "ThresholdInstruction");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE drops the window title bar while keeping the current theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.threshold_instruction, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        okBtn = (Button) view.findViewById(R.id.dialog_btn);
        // The fragment is the click listener, so onClick must match this button's id.
        okBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_btn:
                dismiss();
                break;
            // No other view is given this listener, so other ids do nothing.
            default:
                break;
        }
    }
}
