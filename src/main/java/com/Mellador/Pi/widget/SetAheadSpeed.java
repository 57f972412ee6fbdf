/*
 * Lets the user set the forward speed held in the static VideoTankActivity.aHeadSpeed, either with
 * a seek bar or by typing a number. Bar progress p stands for speed p+1. create fills the title,
 * button labels and an optional starting text on fields and in arguments, and onCreate restores
 * them from arguments. On the positive button, a typed value within the bar's range is stored and
 * the bar is reset to the stored speed.
 */
package com.Mellador.Pi.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.Mellador.Pi.Activity.VideoTankActivity;
import com.Mellador.Pi.R;

public class SetAheadSpeed extends BaseDialog implements DialogInterface.OnClickListener {
    private TextView tips;
    /**
     * Passes no starting text, so the number field keeps whatever the layout gives it.
     */
    public static DialogFragment create(Context context, FragmentManager fm) {
       return create(context,fm,null);
    }

    /**
     * Returns the fragment that is already being shown; the title and button labels come from
     * string resources through the given context.
     */
    public static DialogFragment create(Context context, FragmentManager fm,String speedStrValue) {
        SetAheadSpeed setAheadSpeed = new SetAheadSpeed();
        setAheadSpeed.context =context;
        setAheadSpeed.title = context.getString(R.string.speed_set);
        setAheadSpeed.leftBtnText = context.getString(R.string.dialog_cancel);
        setAheadSpeed.rightBtnText = context.getString(R.string.dialog_yes);
        setAheadSpeed.speedStrValue = speedStrValue;
        setAheadSpeed.fm = fm;
        Bundle args = new Bundle();
        args.putString("title", setAheadSpeed.title);
        args.putString("leftBtnText", setAheadSpeed.leftBtnText);
        args.putString("rightBtnText", setAheadSpeed.rightBtnText);
        args.putString("speedStrValue", speedStrValue);
        setAheadSpeed.setArguments(args);
        setAheadSpeed.show(fm, "SetAheadSpeed");
        return setAheadSpeed;
    }
    private FragmentManager fm;
    private SeekBar setSpeed;
    private EditText speedValue;
    private String speedStrValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this object for button presses through the inherited setOnClickListener;
        // onClick below receives the DialogInterface button codes.
        setOnClickListener(this);
        if (getArguments() != null) {
            title = getArguments().getString("title");
            leftBtnText = getArguments().getString("leftBtnText");
            rightBtnText = getArguments().getString("rightBtnText");
            speedStrValue = getArguments().getString("speedStrValue");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_speed_set,container, false);
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tips = view.findViewById(R.id.tips);
        tips.setText(getString(R.string.speed_));
        speedValue = view.findViewById(R.id.angeValueEdit);
        // Null or empty starting text leaves the field unchanged.
        if (!TextUtils.isEmpty(speedStrValue)){
            speedValue.setText(speedStrValue);
        }
        speedValue.setSelection(speedValue.length());

        setSpeed = view.findViewById(R.id.seekbarSetSpeed);
        // Runs before the listener is attached, so it does not overwrite the starting text; with
        // aHeadSpeed 5 the bar shows progress 4.
        setSpeed.setProgress(VideoTankActivity.aHeadSpeed-1);
        setSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 writes "1" and progress 9 writes "10", keeping the text one above the
                // bar.
                speedValue.setText(progress+1+"");
                speedValue.setSelection(speedValue.length());

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button changes anything; the other buttons are ignored here.
        if (which == DialogInterface.BUTTON_POSITIVE){
            String speed = speedValue.getText().toString();
            if (speed.length()!= 0){
                int value = Integer.parseInt(speed);
                // With a bar max of 99, typed values 1 to 100 are stored, while 0 or 150 leave
                // aHeadSpeed unchanged.
                if (value >= 1 && value <= setSpeed.getMax() + 1){
                    VideoTankActivity.aHeadSpeed = value;
                }
            }
            // Resyncs the bar to the stored speed. This fires onProgressChanged, which rewrites
            // the field. Typed values outside the bar's range are not stored, so aHeadSpeed
            // always stays within what the bar can show.
            setSpeed.setProgress(VideoTankActivity.aHeadSpeed-1);

        }
    }

}
