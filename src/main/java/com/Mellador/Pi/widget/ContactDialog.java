/*
 * Shows a title-less dialog with a tappable web address and an optional scan-code view, both
 * chosen from the device's first locale, and closes on any click. createDialog builds and shows
 * it, onCreate sets the style, onCreateView inflates the layout, and onViewCreated reads the
 * language tag and fills in the views.
 */
package com.Mellador.Pi.widget;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.Mellador.Pi.R;

/**
 * 关于我们
 */
public class ContactDialog extends DialogFragment implements View.OnClickListener {

    private Button okBtn;
    private TextView webAdress;
    private TextView scanCode;

    /**
     * No arguments are stored, so a dialog recreated by the system rebuilds the same content from
     * whatever locale is current then.
     */
    public static void createDialog(FragmentManager fm) {
        ContactDialog dialog = new ContactDialog();
        dialog.show(fm, "contactDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme()); // 设置DialogStyle
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_contact, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String language ;
        // From API 24 the configuration holds a locale list whose first entry is the preferred
        // one; older versions expose a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            language = getResources().getConfiguration().getLocales().get(0).toLanguageTag();
        } else {
            language = getResources().getConfiguration().locale.toLanguageTag();
        }

        okBtn = (Button) view.findViewById(R.id.dialog_btn);
        okBtn.setOnClickListener(this);
        webAdress = (TextView) view.findViewById(R.id.www);
        String webAdressStr;
        // Only Simplified Chinese tags get the first address: "zh-CN" matches, while "zh-TW" and
        // "zh-Hant-HK" are excluded by the upper-cased checks, and "en-US" fails the first test.
        if (language.contains("zh") && !language.toUpperCase().contains("TW") && !language.toUpperCase().contains("HANT")) {
            webAdressStr = "www.vendor-cn.example";
        } else{
            webAdressStr = "www.vendor.example";
        }
        SpannableString ss = new SpannableString(webAdressStr);
        // The link target is the same text with an https scheme; both spans cover the whole
        // string, from 0 to its length.
        URLSpan urlSpan=new URLSpan("https://"+webAdressStr);
        ss.setSpan(urlSpan, 0, webAdressStr.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(view.getContext().getResources().getColor(R.color.backgroud_blue)),
                0, webAdressStr.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        webAdress.setText(ss);
        // Without LinkMovementMethod the URLSpan is drawn but taps on it do nothing.
        webAdress.setMovementMethod(LinkMovementMethod.getInstance());
        scanCode = (TextView) view.findViewById(R.id.scan_code);
        // Unlike the address check, any tag containing "zh", including "zh-TW", shows the scan
        // code.
        if (language.contains("zh")) {
            scanCode.setVisibility(View.VISIBLE);
        }else {
            scanCode.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // The case and default share one body, so every click dismisses; the state-loss variant
        // does not throw if the activity has already saved its state.
        switch (v.getId()) {
            case R.id.dialog_btn:
            default:
                dismissAllowingStateLoss();
                break;
        }
    }
}
