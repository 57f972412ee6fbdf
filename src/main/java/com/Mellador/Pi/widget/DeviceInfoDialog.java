/*
 * Shows details of one found device: its IP, the part of its id after the first colon, and an icon
 * picked by matching the upper-cased id against known model names. createDialog stores ip and id
 * both in fields and in the arguments, and onCreate reads them back, so a recreated dialog still
 * has them. onViewCreated also writes the ip into the shared static Parameters.ArmPi_FPV_ip, so
 * other code reading that field sees the last device shown here. Clicks go to onClick, which may
 * call the reset listener before closing.
 */
package com.Mellador.Pi.widget;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.Mellador.Pi.R;
import com.Mellador.Pi.utils.Parameters;

/**
 * 设备信息弹窗
 */
public class DeviceInfoDialog extends DialogFragment implements View.OnClickListener {
    private TextView ipTx, idTx;
    private ImageView deviceIcon;
    private String ip, id;
    private Button okBtn, resetWifiBtn;
    private OnClickResetWifiClickListener onClickResetWifiClickListener;

    /**
     * The values are stored in fields and in the arguments. The id must not be null, because
     * onViewCreated upper-cases it. The listener is only called when the reset button is clicked.
     */
    public static void createDialog(FragmentManager fm, String ip, String id, OnClickResetWifiClickListener listener) {
        DeviceInfoDialog dialog = new DeviceInfoDialog();
        dialog.ip = ip;
        dialog.id = id;
        dialog.onClickResetWifiClickListener = listener;
        Bundle args = new Bundle();
        args.putString("ip", ip);
        args.putString("id", id);
        dialog.setArguments(args);
        dialog.show(fm, "searchDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme()); // 设置DialogStyle
        // The arguments overwrite the fields that createDialog set with the same values; after the
        // system recreates the fragment they are the only source of ip and id.
        Bundle args = getArguments();
        if (args != null) {
            ip = args.getString("ip");
            id = args.getString("id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_deviceinfo, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deviceIcon = view.findViewById(R.id.img_list_item);
        ipTx = view.findViewById(R.id.device_ip);
        idTx = view.findViewById(R.id.device_id);
        okBtn = view.findViewById(R.id.dialog_btn);
        okBtn.setOnClickListener(this);
        resetWifiBtn = view.findViewById(R.id.reset_wifi_btn);
        resetWifiBtn.setOnClickListener(this);
        // Runs on every view creation, including after recreation, before the icon logic.
        Parameters.ArmPi_FPV_ip = ip;
        Log.d("hh_aa1","2 : = "+Parameters.ArmPi_FPV_ip);
        ipTx.setText(ip);

        // Checks run top to bottom and the first match wins, so order matters: any id containing
        // "ARM" lands in this group, and inside it "ARMPI_ULTRA_MECANUM" must be tested before
        // "ARMPI_ULTRA", which it also contains. An id that matches no branch leaves the icon as
        // inflated.
        if (id.toUpperCase().contains("ARM")) {
            if (id.toUpperCase().contains("ARMPIFPV")) {
                deviceIcon.setImageResource(R.drawable.arm_fpv);
            } else if (id.toUpperCase().contains("ARMPIPRO")) {
                deviceIcon.setImageResource(R.drawable.armpipro);
            } else if (id.toUpperCase().contains("ARMPIMINI")) {
                deviceIcon.setImageResource(R.drawable.arm_mini);
            } else if (id.toUpperCase().contains("ARMPI_ULTRA_MECANUM")) {
                deviceIcon.setImageResource(R.drawable.armpi_ultra_mecanum_dev);
            } else if(id.toUpperCase().contains("ARMPI_ULTRA")) {
                deviceIcon.setImageResource(R.drawable.armpi_ultra_dev);
            }
            else {
                deviceIcon.setImageResource(R.drawable.arm);
            }

        } else if (id.toUpperCase().contains("TANKPI")) {
            deviceIcon.setImageResource(R.drawable.tankpi);
        } else if (id.toUpperCase().contains("SPIDERPIPRO")) {
            deviceIcon.setImageResource(R.drawable.spiderpi_pro);
        } else if (id.toUpperCase().contains("SPIDER")) {
            deviceIcon.setImageResource(R.drawable.device);
        } else if (id.toUpperCase().contains("HUMAN")) {

            deviceIcon.setImageResource(R.drawable.human);
        } else if (id.toUpperCase().contains("VISIONPI")) {
            deviceIcon.setImageResource(R.drawable.vision);
        } else if (id.toUpperCase().contains("UHAND")) {
            deviceIcon.setImageResource(R.drawable.uhand);
        } else if (id.toUpperCase().contains("GOGOPI")) {
            deviceIcon.setImageResource(R.drawable.gogopi);
        } else if (id.toUpperCase().contains("PUPPYPI")) {
            deviceIcon.setImageResource(R.drawable.puppypi);
        } else if (id.toUpperCase().contains("MASTERPI")) {
            deviceIcon.setImageResource(R.drawable.truckpi);
        } else if (id.toUpperCase().contains("TONYPIPRO")) {
            deviceIcon.setImageResource(R.drawable.tonypi_pro);
        } else if (id.toUpperCase().contains("TURBOPI")) {
            deviceIcon.setImageResource(R.drawable.turbopi);
        } else if (id.toUpperCase().contains("MENTORPI_MECANUM")) {
            deviceIcon.setImageResource(R.drawable.mentorpi);
            resetWifiBtn.setVisibility(View.VISIBLE);
        } else if (id.toUpperCase().contains("MENTORPI_ACKER")){
            deviceIcon.setImageResource(R.drawable.mentorpi_acker);
            resetWifiBtn.setVisibility(View.VISIBLE);
        } else if (id.toUpperCase().contains("MENTORPI_TRACK")){
            deviceIcon.setImageResource(R.drawable.mentorpi_track_dev);
            resetWifiBtn.setVisibility(View.VISIBLE);
        }else if (id.toUpperCase().contains("LANDERPI_MECANUM")){
            deviceIcon.setImageResource(R.drawable.landerpi_mecanum_dev);
            resetWifiBtn.setVisibility(View.VISIBLE);
        }else if (id.toUpperCase().contains("LANDERPI_T")){
            deviceIcon.setImageResource(R.drawable.landerpi_track_dev);
            resetWifiBtn.setVisibility(View.VISIBLE);
        }else if (id.toUpperCase().contains("LANDERPI_ACKER")){
            deviceIcon.setImageResource(R.drawable.landerpi_acker_dev);
            resetWifiBtn.setVisibility(View.VISIBLE);
        }

        // With "TankPi:1234" the position is 6 and the text shown is "1234"; with no colon indexOf
        // returns -1, so substring(0) shows the whole id.
        int position = id.indexOf(":");
        String sub = id.substring(position+1);
        Log.d("hh_id","id  : = "+id);
        idTx.setText(sub);


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // The reset button first notifies the listener, then falls through to dismiss like every
        // other click. A dialog recreated by the system has no listener and only closes.
        if (v.getId() == R.id.reset_wifi_btn && onClickResetWifiClickListener != null){
            onClickResetWifiClickListener.onClickResetWifiClickListener();
        }
        dismissAllowingStateLoss();
    }
    /**
     * Implemented by the caller to act on the reset button; no device data is passed, so the
     * caller must already know which device is meant.
     */
    public interface  OnClickResetWifiClickListener{
         void onClickResetWifiClickListener();
    }
}
