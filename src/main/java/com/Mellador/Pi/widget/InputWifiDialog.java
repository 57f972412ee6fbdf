/*
 * Asks for the Wi-Fi password of a named device and prefills a known password when it is longer
 * than three characters. createDialog stores the device name and password both on fields and in
 * arguments. onCreate reads them back from arguments, so they survive a rebuild; the listener is
 * kept only on its field. OK hands non-empty text to the listener, the eye button toggles whether
 * the text is visible, and both OK and cancel close the dialog.
 */
package com.Mellador.Pi.widget;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.Mellador.Pi.R;
import com.Mellador.Pi.utils.Toast_xiaomi;

public class InputWifiDialog extends DialogFragment implements View.OnClickListener{

    private Button okBtn, cancelBtn;
    private TextView title;
    private String deviceName;
    private EditText wifiPassword;
    private String password;
    private ImageButton showPswBtn;
    /**
     * Starts false, so the first tap on the eye switches the field to visible text.
     */
    private boolean canSeePas = false;

    /**
     * Not kept in arguments, so after a rebuild it is null and OK passes nothing on.
     */
    private OnInputPasswordListenner onInputPasswordListenner;

    public interface OnInputPasswordListenner{
        void onInputPassword(String password);
    }

    public void setInputPasswordListenner(OnInputPasswordListenner onInputPasswordListenner) {
        this.onInputPasswordListenner = onInputPasswordListenner;
    }


    public  static void createDialog(FragmentManager fm, String deviceName, String password, OnInputPasswordListenner listenner){
        InputWifiDialog inputPasswordDialog = new InputWifiDialog();
        inputPasswordDialog.deviceName = deviceName;
        inputPasswordDialog.password = password;
        inputPasswordDialog.setInputPasswordListenner(listenner);
        Bundle args = new Bundle();
        args.putString("deviceName", deviceName);
        args.putString("password", password);
        inputPasswordDialog.setArguments(args);
        inputPasswordDialog.show(fm,"searchDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getTheme());
        if (getArguments() != null) {
            deviceName = getArguments().getString("deviceName");
            password = getArguments().getString("password");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_input,container,false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        title = (TextView)view.findViewById(R.id.dialog_title);
        // The title joins the input_tips string, the device name and the password_tips string with
        // no separator added.
        title.setText(getString(R.string.input_tips)+deviceName+getString(R.string.password_tips));
        wifiPassword = (EditText)view.findViewById(R.id.passwordET);
        showPswBtn = (ImageButton)view.findViewById(R.id.eye_password);
        showPswBtn.setOnClickListener(this);
        okBtn = (Button)view.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(this);
        cancelBtn = (Button)view.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(this);

        // A null password, or one of three characters or fewer, leaves the field empty;
        // setSelection places the cursor after the prefilled text.
        if (password!=null&&password.length()>3){
            wifiPassword.setText(password);
            wifiPassword.setSelection(wifiPassword.length());
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cancelBtn:
                    dismissAllowingStateLoss();
                break;
            case R.id.okBtn:
                // Empty input only shows a toast, but the dismiss below still runs, so the dialog
                // closes either way.
                if (wifiPassword.getText().toString().length()==0){
                    Toast_xiaomi.setToast(getActivity(),R.string.input_password);
                }else{
                    if(onInputPasswordListenner!=null){
                        // Sends what is in the field now, which may differ from the prefilled
                        // password.
                        onInputPasswordListenner.onInputPassword(wifiPassword.getText().toString());
                    }
                }
                dismissAllowingStateLoss();
                break;
            case R.id.eye_password:
                // Visible goes to hidden with the plain eye icon; hidden goes to visible with the
                // blue eye icon.
                if (canSeePas){
                    canSeePas = false;
                    wifiPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showPswBtn.setImageResource(R.drawable.eye);
                }else {
                    canSeePas = true;
                    wifiPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showPswBtn.setImageResource(R.drawable.eye_blue);
                }
                // A change of input type can move the cursor, so it is put back at the end of the
                // text.
                wifiPassword.setSelection(wifiPassword.length());
                break;


        }
    }


}
