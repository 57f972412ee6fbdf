/*
 * Shows the same key-entry popup and layout as ApiKeySetDialog, but reads and writes Parameters
 * instead of the TonyPi activity. createDialog builds the popup and makes it focusable and
 * dismissable by an outside tap, and showDialog centers it. The inputs are pre-filled from
 * Parameters.llmKey and vllmKey, yet OK saves only into input_llmKey and input_vllmKey, fields
 * this class never reads back. OK reports true after the check passes, and cancel reports false;
 * both then close the popup.
 */
package com.Mellador.Pi.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.utils.Parameters;
import com.Mellador.Pi.utils.Toast_xiaomi;

public class ApiKeySetDialogROS extends PopupWindow implements View.OnClickListener {

    private View view;
    private Button ok, cancel;
    private EditText llmKeyEdit, vllmKeyEdit;
    private Activity context;
    private TextView robotLanTv, llmKeyTv, vllmKeyTv, languageTv;
    /**
     * Each flag is true while its key is shown in plain text, so the first press of an eye button
     * shows the key.
     */
    private boolean llmCanSeePas=false, vllmCanSeePas=false;
    private ImageButton llmBtn, vllmBtn;

    private OnApiKeySetDialogClickListener onApiKeySetDialogClickListener;

    public interface OnApiKeySetDialogClickListener {
        void onApiKeySetDialogClick(boolean sure);
    }

    public ApiKeySetDialogROS(Activity context, View view, int width, int height) {
        // The popup starts non-focusable; createDialog turns focus on afterwards so the key fields
        // accept typing.
        super(view, width, height, false);
        ok = view.findViewById(R.id.add_dance_ok);
        cancel = view.findViewById(R.id.add_dance_cancel);

        robotLanTv = view.findViewById(R.id.robot_lan_tv);
        llmKeyTv = view.findViewById(R.id.llm_key_tv);
        llmKeyEdit = view.findViewById(R.id.llm_key_edit);
        vllmKeyEdit = view.findViewById(R.id.vision_key_edit);
        vllmKeyTv = view.findViewById(R.id.vision_key_tv);
        languageTv = view.findViewById(R.id.language_tv);

        // Parameters.language must be non-null, since the constructor and onClick call equals on
        // it.
        languageTv.setText(Parameters.language);

        this.context = context;

        ok.setOnClickListener(this);
        cancel.setOnClickListener(this);

        llmKeyEdit.setText(Parameters.llmKey);
        vllmKeyEdit.setText(Parameters.vllmKey);

        llmKeyEdit.setSelection(llmKeyEdit.length());
        vllmKeyEdit.setSelection(vllmKeyEdit.length());

        llmBtn = (ImageButton) view.findViewById(R.id.llm_key_btn);
        vllmBtn = (ImageButton) view.findViewById(R.id.vllm_key_btn);
        llmBtn.setOnClickListener(this);
        vllmBtn.setOnClickListener(this);


        //中文不需要visionkey
        if (!Parameters.language.equals("English")) {
            // Any value other than exactly "English" switches the LLM label and hint and hides the
            // vision-key label, field and eye button.
            llmKeyTv.setText(R.string.model_key);
            llmKeyEdit.setHint(R.string.model_key_hint);

            vllmKeyTv.setVisibility(View.GONE);
            vllmKeyEdit.setVisibility(View.GONE);
            vllmBtn.setVisibility(View.GONE);
        }

        // languageType 2 shrinks the three labels to 11 scaled pixels.
        if(MainActivity.languageType == 2){
            robotLanTv.setTextSize(11);
            llmKeyTv.setTextSize(11);
            vllmKeyTv.setTextSize(11);
        }
    }

    public void setApiKeySetDialogClickListener(OnApiKeySetDialogClickListener onApiKeySetDialogClickListener) {
        this.onApiKeySetDialogClickListener = onApiKeySetDialogClickListener;
    }

    public static ApiKeySetDialogROS createDialog(Activity activity, int width, int height,
                                                  OnApiKeySetDialogClickListener listener) {
        View view = activity.getLayoutInflater().inflate(R.layout.layout_apikey_set_dialog, null);
        ApiKeySetDialogROS dialog = new ApiKeySetDialogROS(activity, view, width, height);
        // Stored for showDialog, which anchors showAtLocation on it.
        dialog.view = view;
        dialog.setApiKeySetDialogClickListener(listener);

        // Outside touch plus a background drawable let a tap outside close the popup. That path
        // skips onClick, so the listener hears nothing.
        dialog.setOutsideTouchable(true);
        dialog.setFocusable(true);
        dialog.setBackgroundDrawable(new ColorDrawable());

        return dialog;
    }

    public void showDialog() {
        update();
        showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.add_dance_ok) {
            //chinese just llm key

            if(Parameters.language.equals("English")){

                // With English both fields must be filled, and otherwise only the LLM key must be.
                // A failed check shows a tip and leaves the popup open.
                if(llmKeyEdit.length() == 0 || vllmKeyEdit.length() == 0){
                    Toast_xiaomi.setToast(context, R.string.input_apikey_tip);
                    return;
                }
            }else {
                if(llmKeyEdit.length() == 0){
                    Toast_xiaomi.setToast(context, R.string.input_apikey_tip);
                    return;
                }
            }

            Parameters.input_llmKey = llmKeyEdit.getText().toString();
            // The vision key is saved even when its row is hidden, so it keeps the pre-filled
            // Parameters.vllmKey text.
            Parameters.input_vllmKey = vllmKeyEdit.getText().toString();

            // The listener from createDialog must be non-null.
            onApiKeySetDialogClickListener.onApiKeySetDialogClick(true);
            dismiss();

        } else if (id == R.id.add_dance_cancel) {
            onApiKeySetDialogClickListener.onApiKeySetDialogClick(false);
            dismiss();
        } else if (id == R.id.llm_key_btn) {
            if(llmCanSeePas == true){
                llmCanSeePas = false;
                llmKeyEdit.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_PASSWORD);
                llmBtn.setImageResource(R.drawable.eye);
            }else {
                llmCanSeePas = true;
                // Showing the key sets TYPE_CLASS_TEXT with the visible-password variation; hiding it
                // restores TYPE_CLASS_TEXT together with the password variation.
                llmKeyEdit.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                llmBtn.setImageResource(R.drawable.eye_blue);
            }
            // The cursor is put back at the end of the text after the input type is swapped.
            llmKeyEdit.setSelection(llmKeyEdit.length());
        } else if (id == R.id.vllm_key_btn) {
            // The vision-key toggle mirrors the LLM-key toggle with its own flag and icon.
            if(vllmCanSeePas == true){
                vllmCanSeePas = false;
                vllmKeyEdit.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_PASSWORD);
                vllmBtn.setImageResource(R.drawable.eye);
            }else {
                vllmCanSeePas = true;
                vllmKeyEdit.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                vllmBtn.setImageResource(R.drawable.eye_blue);
            }
            vllmKeyEdit.setSelection(vllmKeyEdit.length());
        }
    }
}
