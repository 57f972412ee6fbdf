/*
 * Offers the download of a newer version in a title-less dialog. createDialog keeps the URL both
 * in a field and in the arguments Bundle, and onCreate reads it back from the Bundle, so a
 * fragment rebuilt on rotation still knows it. The right button starts an ACTION_VIEW intent for
 * the URL and then closes; the left button only closes. Both close with dismissAllowingStateLoss.
 */
package com.Mellador.Pi.widget;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.Mellador.Pi.R;

/**
 * Tells the user a newer version exists. The right button opens downloadUrl in a browser; the
 * left one only dismisses.
 */
public class UpdateDialog extends DialogFragment implements View.OnClickListener {

    private Button laterBtn;
    private Button downloadBtn;
    String downloadUrl;

    public static void createDialog(FragmentManager fm, String downloadUrl) {
        UpdateDialog dialog = new UpdateDialog();
        dialog.downloadUrl = downloadUrl;
        Bundle args = new Bundle();
        // Stored under the key downloadUrl, which onCreate reads back.
        args.putString("downloadUrl", downloadUrl);
        dialog.setArguments(args);
        dialog.show(fm, "UpdateDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null only when the fragment was built without createDialog; the field
        // then keeps what it had.
        if (getArguments() != null) {
            downloadUrl = getArguments().getString("downloadUrl");
        }
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.update_dialog, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        laterBtn = (Button) view.findViewById(R.id.dialog_left_btn);
        laterBtn.setOnClickListener(this);
        downloadBtn = (Button) view.findViewById(R.id.dialog_right_btn);
        downloadBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_right_btn:
                try {
                    // The intent goes to any app that handles ACTION_VIEW for this URI, usually a
                    // browser.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
                } catch (ActivityNotFoundException e) {
                    // No browser on the device: say so instead of crashing.
                    Toast.makeText(getActivity(), "No app can open " + downloadUrl, Toast.LENGTH_LONG).show();
                }
                // Unlike dismiss, dismissAllowingStateLoss does not throw IllegalStateException
                // when the activity has already saved its state.
                dismissAllowingStateLoss();
                break;
            case R.id.dialog_left_btn:
            default:
                dismissAllowingStateLoss();
                break;
        }
    }
}
