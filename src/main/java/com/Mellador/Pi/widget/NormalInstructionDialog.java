/*
 * Shows a tip text with a single button that closes the dialog. createDialog puts the text in
 * arguments, and onCreate reads it from there, so it is restored when the dialog is rebuilt.
 * onViewCreated places the text in the tip view.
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

public class NormalInstructionDialog extends DialogFragment implements View.OnClickListener{

    private Button okBtn;
    private TextView tipTv;
    String tipText;

    public static void createDialog(FragmentManager fm, String tipText){
        NormalInstructionDialog normalPromptDialog = new NormalInstructionDialog();
        Bundle args = new Bundle();
        args.putString("tipText", tipText);
        normalPromptDialog.setArguments(args);
        normalPromptDialog.show(fm,"NormalPromptDialog");
        // show only queues the fragment transaction, so onCreate runs later and reads the same
        // text from arguments; this line gives the field that value as well.
        normalPromptDialog.tipText = tipText;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getTheme());
        if (getArguments() != null) {
            tipText = getArguments().getString("tipText");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_normal_instruction,container,false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        okBtn = (Button)view.findViewById(R.id.dialog_btn);
        okBtn.setOnClickListener(this);
        tipTv= (TextView)view.findViewById(R.id.tip_text);
        // A null tipText leaves the tip view empty.
        tipTv.setText(tipText);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.dialog_btn:
                // The only button; any other id is ignored.
                dismiss();
                break;
            default:
                break;
        }
    }
}
