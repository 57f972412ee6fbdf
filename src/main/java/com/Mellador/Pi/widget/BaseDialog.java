package com.Mellador.Pi.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.Mellador.Pi.R;

/**
 * Dialog frame with a title and two buttons around the view a subclass returns from
 * onCreateView. The left button reports BUTTON_NEGATIVE and the right one BUTTON_POSITIVE to the
 * listener; either click then closes the dialog, except the right one while a text field of the
 * subclass's view is empty, so the user can fill it in. An empty title or button text hides that
 * part.
 */
public class BaseDialog extends DialogFragment {
    protected Context context;
    protected String title;
    protected String leftBtnText;
    protected String rightBtnText;
    private DialogInterface.OnClickListener onClickListener;

    public void setOnClickListener(DialogInterface.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    /**
     * DialogFragment hands the subclass's view to setContentView, so the frame is put around it
     * there.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(requireActivity(), getTheme()) {
            @Override
            public void setContentView(View view) {
                super.setContentView(wrapContent(this, view));
            }
        };
    }

    private View wrapContent(final Dialog dialog, View content) {
        View frame = LayoutInflater.from(dialog.getContext()).inflate(R.layout.base_dialog, null);
        TextView titleTv = frame.findViewById(R.id.dialog_title);
        setTextOrHide(titleTv, title);
        ((FrameLayout) frame.findViewById(R.id.base_dialog_content)).addView(content);
        Button leftBtn = frame.findViewById(R.id.dialog_left_btn);
        setTextOrHide(leftBtn, leftBtnText);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButton(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });
        Button rightBtn = frame.findViewById(R.id.dialog_right_btn);
        setTextOrHide(rightBtn, rightBtnText);
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButton(dialog, DialogInterface.BUTTON_POSITIVE);
            }
        });
        return frame;
    }

    private void setTextOrHide(TextView view, String text) {
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
        }
    }

    private void onButton(Dialog dialog, int which) {
        if (onClickListener != null) {
            onClickListener.onClick(dialog, which);
        }
        if (which == DialogInterface.BUTTON_NEGATIVE || !hasEmptyField(getView())) {
            dismissAllowingStateLoss();
        }
    }

    /** Whether view is, or holds, an empty text field. */
    private static boolean hasEmptyField(View view) {
        if (view instanceof EditText) {
            return TextUtils.isEmpty(((EditText) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasEmptyField(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }
}
