/*
 * Shows two picture tiles whose images depend on the device language, and tapping a tile stores a
 * model name in the shared Parameters.name field and opens MainActivity. onCreate fills the image
 * array first and then calls movicetype to build the tiles, so the array must be set before the
 * loop reads it. A separate onClick method handles the contact and back buttons by view id.
 */
package com.Mellador.Pi.Activity.ARM;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.utils.Parameters;
import com.Mellador.Pi.widget.ContactDialog;

public class ArmHomePageActivity extends Activity{



    private LayoutInflater layoutInflater;
    private LinearLayout linearLayout;
    private int[] movicetypes1 = new int[2];


    @Override
    protected void onCreate(Bundle savedInstanceState){
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_arm_home_page);
            linearLayout = findViewById(R.id.id_hsll);
            layoutInflater = LayoutInflater.from(this);
            // From Android N on, the first entry of the locale list is used; older versions fall
            // back to the single configuration locale.
            String languageTag = Build.VERSION.SDK_INT>=Build.VERSION_CODES.N?
                    getResources().getConfiguration().getLocales().get(0).toLanguageTag():
                        getResources().getConfiguration().locale.toLanguageTag();
            // A substring test, so any tag containing "zh" (for example "zh-CN" or "zh-TW") picks
            // the Chinese images, and a tag like "en-US" picks the English ones.
            if (languageTag.contains("zh")){
                movicetypes1[0] = R.drawable.armpi_fpv_first_perspective;
                movicetypes1[1] = R.drawable.armpi_third_perspective;
            }else{
                movicetypes1[0] = R.drawable.armpi_fpv_en;
                movicetypes1[1] = R.drawable.armpi_en;
            }
            movicetype();
        }

        public void movicetype() {
            for (int i = 0; i < movicetypes1.length; i++) {
                Log.d("niubility","mov");
                // Passing the container with attachToRoot false gives the item its layout params,
                // and the explicit addView below is what actually attaches it.
                View view = layoutInflater.inflate(R.layout.item_in_movicetype, linearLayout, false);
                ImageView img1 = view.findViewById(R.id.horizon_img);
                img1.setImageResource(movicetypes1[i]);
                linearLayout.addView(view);
                // The tile index is kept as the tag so every tile can share the same listener
                // logic: tag 0 selects "ARMPIFPV" and tag 1 selects "ARM".
                img1.setTag(i);
                img1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("niubility","id: ="+v.getTag());
                        Intent intent = new Intent();
                        // Tags other than 0 or 1 match no case, so the intent is built but never
                        // started.
                        switch ((int)v.getTag()){
                            case 0:
                                //ARMPI FPV
                                intent.setClass(getBaseContext(), MainActivity.class);
                                // Parameters.name is a shared static field, and it is set before
                                // startActivity so it already holds the choice when MainActivity
                                // starts.
                                Parameters.name = "ARMPIFPV";
                                startActivity(intent);
                                break;
                            case 1:
                                //ARMPI
                                intent.setClass(getBaseContext(), MainActivity.class);
                                Parameters.name = "ARM";
                                startActivity(intent);
                        }
                    }
                });
            }
    }

    /**
     * Any id other than the contact or back button is ignored.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.left_button:
                finish();
                break;

            default:
                break;
        }
    }
}
