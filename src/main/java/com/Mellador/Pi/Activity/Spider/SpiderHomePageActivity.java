/*
 * Shows a two-tile chooser between two spider robot models. Tapping a tile records the model name
 * in the static Parameters.name and then opens MainActivity without extras, so MainActivity
 * depends on that shared field. onClick handles the back and contact buttons.
 */
package com.Mellador.Pi.Activity.Spider;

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

public class SpiderHomePageActivity extends Activity {
	/**
	 * Starts as two zeros and is filled in onCreate; the loop in movicetype() takes its tile count
	 * from this length.
	 */
	private int[] movicetypes1 = new int[2];

	private LinearLayout linearLayout;
	private LayoutInflater layoutInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_arm_home_page);

		linearLayout = (LinearLayout) findViewById(R.id.id_hsll);
		layoutInflater = LayoutInflater.from(this); // 转化xml布局
		// Both entries must be set before movicetype() runs, because that method reads them.
		movicetypes1[0] = R.drawable.spiderpi_picture;
		movicetypes1[1] = R.drawable.spiderpro_picture;
		movicetype();
	}

	public void movicetype() {

		for (int i = 0; i < movicetypes1.length; i++) {
			Log.d("niubility", "mov");
			View view = layoutInflater.inflate(R.layout.item_in_movicetype, linearLayout, false);
			ImageView img = (ImageView) view.findViewById(R.id.horizon_img);
			img.setImageResource(movicetypes1[i]);
			linearLayout.addView(view);
			// The index is stored as a tag so the shared listener code can tell which tile was
			// tapped.
			img.setTag(i);
			img.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.d("niubility", "id: =" + v.getTag());
					Intent intent = new Intent();
					switch ((int) v.getTag()) {
					
					case 0:
						intent.setClass(getBaseContext(), MainActivity.class);
						// Set before startActivity so the new activity reads this model name from
						// the shared static field.
						Parameters.name = "SPIDER";
						startActivity(intent);
						break;
					case 1:
						intent.setClass(getBaseContext(), MainActivity.class);
						Parameters.name = "SPIDERPIPRO";
						startActivity(intent);
						break;
					default:
						break;

					}

				}
			});
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			this.finish();
			break;

		case R.id.contact_button:
			ContactDialog.createDialog(this.getFragmentManager());
			break;
		}
	}
}
