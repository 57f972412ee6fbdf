/*
 * Edits one of five custom slots, each holding a name and a numeric action, and saves them to
 * config.dat in the app's files directory. createDialog is the entry point. It puts the context,
 * the 1-based slot index, the previous name and number, and the listener straight onto fields,
 * then shows the dialog. The view fills both fields from those values. Pressing OK with both
 * fields filled calls writeCustomData, passes its result to the listener and closes the dialog.
 * The file is one line of five "name:X action:Y" entries, each ended by ";".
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

public class InputActionDialog extends DialogFragment implements View.OnClickListener{
    private Button okBtn, cancelBtn;
    private TextView actionNameTx,actionNumTx;
    private OnInputActionDialogClickListenner onInputActionDialogClickListenner;
    /**
     * 1-based slot number: slot n is array index n-1 in writeCustomData.
     */
    private int indexCustom;
    /**
     * Gives the files directory for config.dat and the context for the toast; it is null only in a
     * copy that was not built by createDialog.
     */
    private Context context;
    private String prevName;
    private int prevAction;


    /**
     * Called only after OK with both fields filled. It gets writeCustomData's result: true when
     * config.dat was written, false when reading or writing threw.
     */
    public interface OnInputActionDialogClickListenner{
        void onInputActionDialogClick(boolean canSeePas);
    }

    public void setInputActionDialogClickListenner(OnInputActionDialogClickListenner onInputActionDialogClickListenner) {
        this.onInputActionDialogClickListenner = onInputActionDialogClickListenner;
    }


    /**
     * Use this instead of the constructor, since the values it sets are kept only on fields and
     * not in arguments. The debug log records the chosen slot.
     */
    public  static void createDialog(Context context, FragmentManager fm, int indexCustom,String prevName,int prevAction,
                                     OnInputActionDialogClickListenner listenner){
        InputActionDialog inputActionDialog = new InputActionDialog();
        Log.d("niubility","index : = "+indexCustom);
        inputActionDialog.indexCustom = indexCustom;
        inputActionDialog.context = context;
        inputActionDialog.prevName = prevName;
        inputActionDialog.prevAction = prevAction;
        inputActionDialog.setInputActionDialogClickListenner(listenner);
        inputActionDialog.show(fm,"InputActionDialog");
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
        // prevAction is an int, so the number field always starts with digits, for example "0" for
        // 0.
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
                // Both fields must hold text; otherwise only the toast is shown and the dialog
                // stays open so the user can finish them.
                if ((actionNameTx.getText().length()>0)&&(actionNumTx.getText().length()>0)){
                    // The write finishes before the listener runs, so the listener already sees
                    // the updated file.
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
        // Every slot is stored in this one file, so saving a slot rewrites the whole line.
        File configFile = new File(context.getFilesDir(), "config.dat");
        // The entered slot; ";" ends an entry in the file, so it is dropped from the input.
        String entry = "name:"+actionNameTx.getText().toString().replace(";","")+" action:"+actionNumTx.getText().toString().replace(";","");
        try {


            if (configFile.exists()) {

                FileInputStream fis = new FileInputStream(configFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                // Only the first line is read. An empty file gives null, the split below throws,
                // and the catch returns false without writing.
                String readStr = reader.readLine();
                fis.close();
                // Trailing empty strings are dropped, so "a;b;c;d;e;" splits into exactly five
                // entries, the shape this method writes.
                String[] customStr = readStr.split(";");

                if (customStr.length ==5){
                    readStr = "";
                    // An index outside 1..5 throws here, before any output stream is opened, so
                    // the file is left as it was and false is returned.
                    customStr[indexCustom-1] = entry;

                    // Puts ";" after every entry, giving back the five-entry shape that the next
                    // read expects.
                    for (int i=0;i< customStr.length;i++){
                        readStr += customStr[i];
                        readStr += ";";
                    }

                    // FileOutputStream opened without append truncates the file, so the rebuilt
                    // line replaces all previous content.
                    FileOutputStream fos = new FileOutputStream(configFile);
                    fos.write(readStr.getBytes());
                    fos.close();

                }else{
                    // malformed config: the chosen slot gets the entered values, the others are reset to defaults
                    readStr = "";
                    String[] data = new String[5];

                    // For indexCustom 2, name A and action 7 the line becomes "name:custom
                    // action:255;name:A action:7;name:custom action:255;name:custom
                    // action:255;name:custom action:255;".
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
                // On the first save the same five-slot line is created: the chosen slot holds the
                // input and the others hold the default entry.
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
            // In the two default-filling branches, an index outside 1..5 writes five defaults and
            // still reaches this true.
            return  true;

        }catch (Exception e){
            // Any I/O, null or index failure ends here and reaches the listener as false.
            e.printStackTrace();
            return  false;
        }

    }
}
