/*
 * Shows a centered popup where the user enters one or two model keys and chooses OK or cancel.
 * createDialog inflates the layout, builds the popup and makes it focusable and dismissable by an
 * outside tap, and showDialog displays it. The constructor pre-fills the inputs and hides the
 * vision-key row for any language other than "English". OK checks the required keys, stores them,
 * reports true and closes. Cancel reports false and closes, and the two eye buttons switch each
 * key between hidden and plain text.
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

import com.Mellador.Pi.Activity.TonyPi.TonyPi.LargeMode.Tonypi_Large_model_Activity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.utils.Parameters;
import com.Mellador.Pi.utils.Toast_xiaomi;

/**
 * Popup for entering the language-model keys. It reads the keys from, and saves them to, static
 * fields on Tonypi_Large_model_Activity, and also saves them to Parameters.input_llmKey and
 * input_vllmKey.
 */
public class ApiKeySetDialog extends PopupWindow implements View.OnClickListener {

    private View view;
    private Button ok, cancel;
    private EditText llmKeyEdit, vllmKeyEdit;
    private Activity context;
    private TextView robotLanTv, llmKeyTv, vllmKeyTv, languageTv;
    /**
     * Each flag is true while its key is shown in plain text; starting at false makes the first
     * press of an eye button show the key.
     */
    private boolean llmCanSeePas = false, vllmCanSeePas = false;
    private ImageButton llmBtn, vllmBtn;

    private OnApiKeySetDialogClickListener onApiKeySetDialogClickListener;

    public interface OnApiKeySetDialogClickListener {
        void onApiKeySetDialogClick(boolean sure);
    }

    public ApiKeySetDialog(Activity context, View view, int width, int height) {
        // The popup is built non-focusable; createDialog turns focus on afterwards so the key
        // fields can take keyboard input.
        super(view, width, height, false);
        ok = view.findViewById(R.id.add_dance_ok);
        cancel = view.findViewById(R.id.add_dance_cancel);

        robotLanTv = view.findViewById(R.id.robot_lan_tv);
        llmKeyTv = view.findViewById(R.id.llm_key_tv);
        llmKeyEdit = view.findViewById(R.id.llm_key_edit);
        vllmKeyEdit = view.findViewById(R.id.vision_key_edit);
        vllmKeyTv = view.findViewById(R.id.vision_key_tv);
        languageTv = view.findViewById(R.id.language_tv);

        // Tonypi_Large_model_Activity.language must be set before construction, since the
        // constructor and onClick call equals on it.
        languageTv.setText(Tonypi_Large_model_Activity.language);

        this.context = context;

        ok.setOnClickListener(this);
        cancel.setOnClickListener(this);

        llmKeyEdit.setText(Tonypi_Large_model_Activity.llmKey);
        vllmKeyEdit.setText(Tonypi_Large_model_Activity.vllmKey);

        // Moves each cursor to the end of its pre-filled key.
        llmKeyEdit.setSelection(llmKeyEdit.length());
        vllmKeyEdit.setSelection(vllmKeyEdit.length());

        llmBtn = (ImageButton) view.findViewById(R.id.llm_key_btn);
        vllmBtn = (ImageButton) view.findViewById(R.id.vllm_key_btn);
        llmBtn.setOnClickListener(this);
        vllmBtn.setOnClickListener(this);


        //中文不需要visionkey
        if (!Tonypi_Large_model_Activity.language.equals("English")) {
            // The comparison is exact and case-sensitive, so any language value other than
            // "English" gets the single-key label and hint, and the whole vision-key row is
            // removed from the layout.
            llmKeyTv.setText(R.string.model_key);
            llmKeyEdit.setHint(R.string.model_key_hint);

            vllmKeyTv.setVisibility(View.GONE);
            vllmKeyEdit.setVisibility(View.GONE);
            vllmBtn.setVisibility(View.GONE);
        }

        // When languageType is 2 the three labels shrink to 11, which setTextSize(float) reads as
        // scaled pixels.
        if (MainActivity.languageType == 2) {
            robotLanTv.setTextSize(11);
            llmKeyTv.setTextSize(11);
            vllmKeyTv.setTextSize(11);
        }
    }

    public void setApiKeySetDialogClickListener(OnApiKeySetDialogClickListener onApiKeySetDialogClickListener) {
        this.onApiKeySetDialogClickListener = onApiKeySetDialogClickListener;
    }

    public static ApiKeySetDialog createDialog(Activity activity, int width, int height,
                                               OnApiKeySetDialogClickListener listener) {
        View view = activity.getLayoutInflater().inflate(R.layout.layout_apikey_set_dialog, null);
        ApiKeySetDialog dialog = new ApiKeySetDialog(activity, view, width, height);
        // Kept so showDialog can pass it to showAtLocation.
        dialog.view = view;
        dialog.setApiKeySetDialogClickListener(listener);

        // A tap outside closes the popup only with outside touch on and a background drawable set.
        // Closing that way does not run onClick, so the listener is not called.
        dialog.setOutsideTouchable(true);
        dialog.setFocusable(true);
        dialog.setBackgroundDrawable(new ColorDrawable());

        return dialog;
    }

    public void showDialog() {
        // update() applies the outside-touch, focus and background settings before the popup is
        // shown.
        update();
        showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.add_dance_ok) {
            //chinese just llm key

            if (Tonypi_Large_model_Activity.language.equals("English")) {

                // English requires both keys, and any other language requires only the LLM key. An
                // empty required field shows a tip and keeps the popup open.
                if (llmKeyEdit.length() == 0 || vllmKeyEdit.length() == 0) {
                    Toast_xiaomi.setToast(context, R.string.input_apikey_tip);
                    return;
                }
            } else {
                if (llmKeyEdit.length() == 0) {
                    Toast_xiaomi.setToast(context, R.string.input_apikey_tip);
                    return;
                }
            }

            Tonypi_Large_model_Activity.llmKey = llmKeyEdit.getText().toString();
            // The vision key is stored even when its row is hidden; it then holds whatever text
            // was pre-filled.
            Tonypi_Large_model_Activity.vllmKey = vllmKeyEdit.getText().toString();
            // The ClawPi screens send the keys from Parameters.
            Parameters.input_llmKey = Tonypi_Large_model_Activity.llmKey;
            Parameters.input_vllmKey = Tonypi_Large_model_Activity.vllmKey;

            // The listener passed to createDialog must be non-null, because OK and cancel both
            // call it.
            onApiKeySetDialogClickListener.onApiKeySetDialogClick(true);
            dismiss();

        } else if (id == R.id.add_dance_cancel) {
            onApiKeySetDialogClickListener.onApiKeySetDialogClick(false);
            dismiss();
        } else if (id == R.id.llm_key_btn) {
            // Pressing the eye button flips the flag, the input type and the icon together, so the
            // blue eye always marks a key that is shown in plain text.
            if (llmCanSeePas == true) {
                llmCanSeePas = false;
                llmKeyEdit.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_PASSWORD);
                llmBtn.setImageResource(R.drawable.eye);
            } else {
                llmCanSeePas = true;
                // Showing sets TYPE_CLASS_TEXT with the visible-password variation, and hiding
                // restores the class together with the password variation.
                llmKeyEdit.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                llmBtn.setImageResource(R.drawable.eye_blue);
            }
            // The cursor is put back at the end of the text after the input type changes.
            llmKeyEdit.setSelection(llmKeyEdit.length());
        } else if (id == R.id.vllm_key_btn) {
            if (vllmCanSeePas == true) {
                vllmCanSeePas = false;
                vllmKeyEdit.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_PASSWORD);
                vllmBtn.setImageResource(R.drawable.eye);
            } else {
                vllmCanSeePas = true;
                vllmKeyEdit.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                vllmBtn.setImageResource(R.drawable.eye_blue);
            }
            // The vision-key toggle works the same way as the LLM-key toggle above, with its own
            // flag and icon.
            vllmKeyEdit.setSelection(vllmKeyEdit.length());
        }
    }
}
