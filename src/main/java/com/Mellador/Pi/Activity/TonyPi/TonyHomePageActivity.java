/*
 * Shows a horizontal row of two robot pictures and, when one is tapped, stores which robot model
 * was picked in a static field and opens MainActivity. onCreate fills the picture array before
 * movicetype inflates one item per entry. Each image's tag carries its array index, so one shared
 * click logic can tell the pictures apart.
 */
package com.Mellador.Pi.Activity.TonyPi;

import android.app.Activity;
import android.content.Intent;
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

public class TonyHomePageActivity extends Activity {
    /**
     * Drawable ids in display order. Index 0 leads to the name "HUMAN" and index 1 to "TONYPIPRO"
     * in the click switch, so reordering entries changes which name is chosen.
     */
    private int[] movicetypes1 = new int[2];

    private LayoutInflater layoutInflater;
    private LinearLayout linearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arm_home_page);

        linearLayout = findViewById(R.id.id_hsll);

        layoutInflater = LayoutInflater.from(this);
        movicetypes1[0] = R.drawable.tonypi_picture;
        movicetypes1[1] = R.drawable.tonypi_pro_picture;

        // Runs last because it reads both the filled array and the inflater.
        movicetype();
    }

    public void movicetype() {
        for (int i = 0; i < movicetypes1.length; i++) {
            Log.d("niubility", "mov");
            // Passing the parent with false applies the container's layout params without
            // attaching the view; addView below attaches it.
            View view = layoutInflater.inflate(R.layout.item_in_movicetype,
                    linearLayout, false);
            ImageView img = view
                    .findViewById(R.id.horizon_img);
            img.setImageResource(movicetypes1[i]);
            linearLayout.addView(view);

            // The tag is the boxed index i, which the listener casts back to int; tapping the
            // second picture gives tag 1, so name becomes "TONYPIPRO".
            img.setTag(i);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("niubility", "id: =" + v.getTag());
                    Intent it = new Intent();
                    int object_id = (int) v.getTag();
                    switch (object_id) {
                        case 0:
                            it.setClass(getBaseContext(), MainActivity.class);
                            // The static name is set before startActivity so it is already in
                            // place when MainActivity starts.
                            Parameters.name="HUMAN";
                            startActivity(it);
                            break;
                        case 1:
                            it.setClass(getBaseContext(), MainActivity.class);
                            Parameters.name="TONYPIPRO";
                            startActivity(it);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Handles header buttons by view id: the left button closes this screen and the contact button
     * shows the dialog. Its public (View) signature matches what a layout onClick attribute needs.
     */
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.left_button:
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            default:
                break;
        }
    }
}
