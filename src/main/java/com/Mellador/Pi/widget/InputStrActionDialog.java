/*
 * Works like InputActionDialog's slot editor, except that the previous action arrives as a String
 * instead of an int. createDialog sets the context, the 1-based slot, the previous values and the
 * listener on fields and shows the dialog. OK with both fields filled writes the slot and reports
 * the outcome to the listener. It reads and writes the same config.dat, one line of five ";"-ended
 * "name:X action:Y" entries. A slot saved here therefore replaces what InputActionDialog stored in
 * that slot, and the reverse.
 */
package com.Mellador.Pi.widget;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.Mellador.Pi.R;
import com.Mellador.Pi.utils.Toast_xiaomi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

public class InputStrActionDialog extends DialogFragment implements View.OnClickListener{
    private Button okBtn, cancelBtn;
    private TextView actionNameTx,actionNumTx;
    /**
     * Kept only on this field, so only a dialog built by createDialog can report back.
     */
    private OnInputActionDialogClickListenner onInputActionDialogClickListenner;
    /**
     * Slots are numbered 1 to 5; writeCustomData turns slot n into array index n-1.
     */
    private int indexCustom;
    private Context context;
    private String prevName;
    private String prevAction;


    public interface OnInputActionDialogClickListenner{
        void onInputActionDialogClick(boolean isChange);
    }

    public void setInputActionDialogClickListenner(OnInputActionDialogClickListenner onInputActionDialogClickListenner) {
        this.onInputActionDialogClickListenner = onInputActionDialogClickListenner;
    }


    /**
     * Skips the arguments bundle entirely: everything it sets lives on fields, which onCreate
     * relies on to spot a rebuilt copy.
     */
    public  static void createDialog(Context context, FragmentManager fm, int indexCustom,String prevName,String prevAction,
                                     OnInputActionDialogClickListenner listenner){
        InputStrActionDialog inputActionDialog = new InputStrActionDialog();
        Log.d("niubility","index : = "+indexCustom);
        inputActionDialog.indexCustom = indexCustom;
        inputActionDialog.context = context;
        inputActionDialog.prevName = prevName;
        inputActionDialog.prevAction = prevAction;
        inputActionDialog.setInputActionDialogClickListenner(listenner);
        inputActionDialog.show(fm,"InputStrActionDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getTheme());
        // A turn of the phone rebuilds a shown dialog with the empty constructor, without the
        // context, slot and listener that createDialog set, so that copy is closed.
        if (context == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_input_dialog,container,false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        okBtn = (Button)view.findViewById(R.id.dialog_right_btn);
        okBtn.setOnClickListener(this);
        cancelBtn = (Button)view.findViewById(R.id.dialog_left_btn);
        cancelBtn.setOnClickListener(this);

        actionNameTx = (EditText)view.findViewById(R.id.dance_add_title);
        actionNameTx.setText(prevName);
        actionNumTx = (EditText)view.findViewById(R.id.dance_add_action);
        // String.valueOf returns the String unchanged, or the text "null" when prevAction is null.
        actionNumTx.setText(String.valueOf(prevAction));

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }


    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.dialog_left_btn:
                dismiss();
                break;
            case R.id.dialog_right_btn:
                // An empty name or action shows the toast and leaves the dialog open; no file
                // access happens.
                if ((actionNameTx.getText().length()>0)&&(actionNumTx.getText().length()>0)){
                    // isChange is true when the file was written, false when the write threw.
                    boolean canSeePas = writeCustomData();
                    if (onInputActionDialogClickListenner != null){
                        onInputActionDialogClickListenner.onInputActionDialogClick(canSeePas);
                    }
                    dismiss();
                }else{
                    Toast_xiaomi.setToast(context,R.string.information_erro);
                }
                break;
            default:
                break;
        }

    }

    private boolean writeCustomData(){
        File configFile = new File(context.getFilesDir(), "config.dat");
        // The entered slot; ";" ends an entry in the file, so it is dropped from the input.
        String entry = "name:"+actionNameTx.getText().toString().replace(";","")+" action:"+actionNumTx.getText().toString().replace(";","");
        try {


            if (configFile.exists()) {

                FileInputStream fis = new FileInputStream(configFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                // A file with no lines gives null here; the split then throws and the method
                // returns false.
                String readStr = reader.readLine();
                fis.close();
                // "a;b;c;d;e;" gives five parts because trailing empty strings are dropped; any
                // other count falls to the reset branch.
                String[] customStr = readStr.split(";");

                if (customStr.length ==5){
                    readStr = "";
                    // A slot outside 1..5 throws before the file is opened for writing, so nothing
                    // changes on disk.
                    customStr[indexCustom-1] = entry;

                    for (int i=0;i< customStr.length;i++){
                        readStr += customStr[i];
                        readStr += ";";
                    }

                    // Opening without append truncates, so the five rebuilt entries replace the
                    // old line.
                    FileOutputStream fos = new FileOutputStream(configFile);
                    fos.write(readStr.getBytes());
                    fos.close();

                }else{
                    // malformed config: the chosen slot gets the entered values, the others are reset to defaults
                    readStr = "";
                    String[] data = new String[5];

                    // Slot i+1 gets the entry; for indexCustom 5 only the last of the five
                    // positions holds the input.
                    for (int i=0;i< data.length;i++){
                        if (indexCustom == i+1){
                            data[i] = entry+";";
                        }else {
                            data[i] = "name:custom action:255;";
                        }
                    }

                    for (int i=0;i< data.length;i++){
                        readStr+=data[i];
                    }
                    FileOutputStream fos = new FileOutputStream(configFile);
                    fos.write(readStr.getBytes());
                    fos.close();
                }

            }else{
                // No file yet: it is created with the chosen slot filled and the rest set to
                // "name:custom action:255;".
                String readStr = "";
                String[] data = new String[5];

                for (int i=0;i< data.length;i++){
                    if (indexCustom == i+1){
                        data[i] = entry+";";
                    }else {
                        data[i] = "name:custom action:255;";
                    }
                }

                for (int i=0;i< data.length;i++){
                    readStr+=data[i];
                }

                FileOutputStream fos = new FileOutputStream(configFile);
                fos.write(readStr.getBytes());
                fos.close();
            }
            // Reached whenever a line was written, including a slot outside 1..5 in the default
            // branches, which writes only defaults.
            return  true;

        }catch (Exception e){
            // Read, write or index failures all end here and reach the listener as false.
            e.printStackTrace();
            return  false;
        }

    }
}
