/*
 * Builds a row of feature tiles for a vision device and opens the matching feature screen when a
 * tile's icon is tapped. onCreate reads the device id and IP from the launching intent, then
 * movicetype inflates one tile per drawable and tags each icon with its index. The click listener
 * reads that tag back to pick the activity to start, passing the same id and IP along. Separately,
 * onClick finishes the screen for the left_button view.
 */
package com.Mellador.Pi.Activity.VisionPiActivity_Grading;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Mellador.Pi.R;

public class VisionPiHomePageActivity extends Activity{
	private LayoutInflater layoutInflater;
	
	/**
	 * Parallel to movicetypes_string: index i in both describes the same tile. The order must
	 * match the switch cases 0–6 below.
	 */
	private int[] movicetypes=new int[]{
		R.drawable.visionpi_1,
		R.drawable.visionpi_2,
		R.drawable.visionpi_3,
		R.drawable.visionpi_4,
		R.drawable.visionpi_5,
		R.drawable.visionpi_6,
		R.drawable.visionpi_7
	};
	
	/**
	 * Must hold at least as many entries as movicetypes, because the loop is bounded by
	 * movicetypes.length only.
	 */
	private int[] movicetypes_string=new int[]{
		R.string.remote_vision,
		R.string.color_tracking,
		R.string.visionpi_face_detection,
		R.string.face_tracking,
		R.string.qbject_tracking,
		R.string.qr_code_recognition,
		R.string.gesture_control
	};
	/**
	 * Overwritten in onCreate by getStringExtra, which yields null when the extra is absent, so
	 * these can end up null.
	 */
	private String _deviceId = "";
	private String _deviceIp ="";
	
	private LinearLayout linearLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vision_pi_home_page);
		Intent intent = this.getIntent();
		_deviceId = intent.getStringExtra("deviceid");
		_deviceIp = intent.getStringExtra("deviceip");
		linearLayout=(LinearLayout) findViewById(R.id.id_hsll);
		layoutInflater =LayoutInflater.from(this);
		movicetype();
	}

	public void movicetype(){
		for(int i=0;i<movicetypes.length;i++){
			// The parent is passed with attachToRoot false so the row's layout params are applied,
			// while the view is attached explicitly by addView below.
			View  view=layoutInflater.inflate(R.layout.item_in_vision_play, linearLayout, false);
			ImageView icon=(ImageView) view.findViewById(R.id.horizon_img);
			TextView text=(TextView) view.findViewById(R.id.horizon_te);
			icon.setImageResource(movicetypes[i]);
			text.setText(movicetypes_string[i]);
			linearLayout.addView(view);
			// The index is boxed into the tag. Example: the third tile gets tag 2, which the
			// listener maps to the face detection screen.
			icon.setTag(i);
			icon.setOnClickListener(new View.OnClickListener() {   
			    @Override   
			    public void onClick(View v) {   
			    	int id = (Integer) v.getTag();   
			    	Intent intent = null;  
			      	// A tag outside 0–6 matches no case, so no activity is started.
			      	switch(id){
		    		case 0:
			    		intent = new Intent();  
			    		intent.setClass(getBaseContext(), VisionPi_Remote_Activity.class);  
			    		intent.putExtra("deviceid", _deviceId);
			    		intent.putExtra("deviceip", _deviceIp);
			    		startActivity(intent);						
			    		break;
		    		case 1:
			    		intent = new Intent();  
			    		intent.setClass(getBaseContext(), VisionPi_Color_Tracking_Activity.class);  
			    		intent.putExtra("deviceid", _deviceId);
			    		intent.putExtra("deviceip", _deviceIp);
			    		startActivity(intent);		
		    			break;
			    	case 2:
			    		intent = new Intent();  
			    		intent.setClass(getBaseContext(), VisionPi_Face_Detection_Activity.class);  
			    		intent.putExtra("deviceid", _deviceId);
			    		intent.putExtra("deviceip", _deviceIp);
			    		startActivity(intent);		
			    		break;
			    	case 3:
			    		intent = new Intent();  
			    		intent.setClass(getBaseContext(), VisionPi_Face_Tracking_Activity.class);  
			    		intent.putExtra("deviceid", _deviceId);
			    		intent.putExtra("deviceip", _deviceIp);
			    		startActivity(intent);		
			    		break;
			    	case 4:
			    		intent = new Intent();  
			    		intent.setClass(getBaseContext(), VisionPi_Qbject_Tracking_Activity.class);  
			    		intent.putExtra("deviceid", _deviceId);
			    		intent.putExtra("deviceip", _deviceIp);
			    		startActivity(intent);		
			    		break;
			    	case 5:
			    		intent = new Intent();  
			    		intent.setClass(getBaseContext(), VisionPi_Qr_Code_Recognition_Activity.class);  
			    		intent.putExtra("deviceid", _deviceId);
			    		intent.putExtra("deviceip", _deviceIp);
			    		startActivity(intent);		
			    		break;
			    	case 6:
			    		intent = new Intent();  
			    		intent.setClass(getBaseContext(), VisionPi_Gesture_Control_Activity.class);  
			    		intent.putExtra("deviceid", _deviceId);
			    		intent.putExtra("deviceip", _deviceIp);
			    		startActivity(intent);		
			    		break;
			      	}
			    }   
			});   
		}
	}
	
	/**
	 * Dispatches on the clicked view's id. Any id other than left_button is ignored.
	 */
	public void onClick(View v) {
	      switch (v.getId()) {
			case R.id.left_button:
				finish();
				break;
	      }
	}
}
