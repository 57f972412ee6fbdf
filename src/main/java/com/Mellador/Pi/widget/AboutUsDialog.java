/*
 * Shows a dialog fragment with no title bar, holding the version text and a close button.
 * createDialog stores the version both in a field and in the arguments bundle. onCreate reads it
 * back from the bundle, and onViewCreated writes it into the layout.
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
 * About box showing the app's version name, as read by the caller from the PackageManager. The
 * button only dismisses it.
 */
public class AboutUsDialog extends DialogFragment implements View.OnClickListener {

    private Button okBtn;
    private TextView versionTv;
    String versionName;

    public static void createDialog(FragmentManager fm, String versionName) {
        AboutUsDialog dialog = new AboutUsDialog();
        dialog.versionName = versionName;
        Bundle args = new Bundle();
        // The bundle copy survives when the framework recreates the fragment through its empty
        // constructor; the field alone would then be null.
        args.putString("versionName", versionName);
        dialog.setArguments(args);
        dialog.show(fm, "AboutUsDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
        if (getArguments() != null) {
            versionName = getArguments().getString("versionName");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_us_dialog, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        okBtn = (Button) view.findViewById(R.id.dialog_btn);
        okBtn.setOnClickListener(this);
        versionTv = (TextView) view.findViewById(R.id.about_us_version);
        // A null version name shows as "Version null".
        versionTv.setText("Version " + versionName);
    }

    @Override
    public void onClick(View v) {
        // Both labels share one branch, so any click routed here closes the dialog.
        switch (v.getId()) {
            case R.id.dialog_btn:
            default:
                // Unlike dismiss, this does not throw when the activity has already saved its
                // state.
                dismissAllowingStateLoss();
                break;
        }
    }
}
