/*
 * Shows a title-less tip dialog whose text depends on an int passed to createDialog, and closes
 * when its button is tapped. The int travels through the arguments, onCreate reads it back, and
 * onViewCreated uses it to choose the tip text.
 */
package com.Mellador.Pi.widget;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.Mellador.Pi.R;

/**
 * 提示弹窗
 */
public class GestureTipPromptDialog extends DialogFragment implements View.OnClickListener {
    private TextView tip1Tv, tip2Tv;
    private Button okBtn;
    /**
     * A value of 0, or anything other than 1 or 2, leaves both tips as inflated.
     */
    int chooseTip = 0;
    public static void createDialog(FragmentManager fm, int choose) {
        GestureTipPromptDialog dialog = new GestureTipPromptDialog();
        Bundle args = new Bundle();
        args.putInt("chooseTip", choose);
        dialog.setArguments(args);
        dialog.show(fm, "NormalPromptDialog");
        // onCreate also sets this from the arguments, so the tip shown does not depend on this
        // line running before the fragment is created.
        dialog.chooseTip = choose;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme()); // 设置DialogStyle
        if (getArguments() != null) {
            chooseTip = getArguments().getInt("chooseTip");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_gesture_tip_prompt, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        okBtn = (Button) view.findViewById(R.id.dialog_btn);
        okBtn.setOnClickListener(this);
        tip1Tv = (TextView) view.findViewById(R.id.gesture_tip1);
        tip2Tv = (TextView) view.findViewById(R.id.gesture_tip2);
        // A value of 1 replaces only the second tip's text; 2 hides the first tip and puts the
        // general gesture tip into the second.
        if(chooseTip == 1){
            tip2Tv.setText(R.string.gesture_tips2_2);
        }else if(chooseTip == 2){
            tip1Tv.setVisibility(View.GONE);
            tip2Tv.setText(R.string.gesture_tip);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public void onClick(View v) {
        // Only the OK button has this listener registered, and its click closes the dialog.
        switch (v.getId()) {
            case R.id.dialog_btn:
                dismiss();
                break;
        }
    }
}
