/*
 * Builds a row of menu entries from two parallel arrays of drawable and string ids; tapping an
 * entry's image starts the matching feature screen. The "deviceid" and "deviceip" extras read in
 * onCreate are passed on unchanged to that screen. handleRecvMessage parses a JSON reply and may
 * post MSG_SUPPORT_LAB to mHandler, whose MsgCallBack then shows the set_button that onCreate hid.
 */
package com.Mellador.Pi.Activity.uHandPi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Mellador.Pi.R;
import com.Mellador.Pi.widget.ContactDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class uHandPiHomePageActivity extends Activity  {
	
	private LinearLayout linearLayout;
	private LayoutInflater layoutInflater;
	private ImageButton setBtn;
	
	private Handler mHandler = null;
	
	
	/**
	 * Must have the same length as movicetypes_string: movicetype loops over this array and reads
	 * both at each index.
	 */
	private int [] movicetypes = new int[]{
			R.drawable.uhandpi_1,
			R.drawable.uhandpi_2,
			R.drawable.uhandpi_3,
			R.drawable.uhandpi_4,
			R.drawable.uhandpi_5,
			R.drawable.uhandpi_6
			

	};
	
	private int [] movicetypes_string = new int[]{
			R.string.uhandpi_title_1,
			R.string.uhandpi_title_2,
			R.string.uhandpi_title_3,
			R.string.uhandpi_title_4,
			R.string.uhandpi_title_5,
			R.string.uhandpi_title_6
	};

	/**
	 * Filled from the intent in onCreate and copied into every launch intent.
	 */
	private String _deviceId = "";
	private String _deviceIp = "";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_arm_pi_home_page);
		mHandler = new Handler(new MsgCallBack());
        setBtn = (ImageButton)findViewById(R.id.set_button);
        // Hidden until a MSG_SUPPORT_LAB message makes it visible.
        setBtn.setVisibility(View.GONE);


        Intent intent = getIntent();
        _deviceId = intent.getStringExtra("deviceid");
		_deviceIp = intent.getStringExtra("deviceip");
		linearLayout=(LinearLayout)findViewById(R.id.id_hsll);
        layoutInflater=LayoutInflater.from(this);
        movicetype();


    }
	@Override
	protected void onResume() {
		super.onResume();
		return ;

	}

    @Override
    protected void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

	/**
	 * Inflates one item per entry without attaching it at inflate time (false), then adds it to
	 * the row in array order.
	 */
	public void movicetype(){
    	for(int i=0;i<movicetypes.length;i++){
    		View view = layoutInflater.inflate(R.layout.item_in_vision_play, linearLayout, false);
    		ImageView imageView = (ImageView) view.findViewById(R.id.horizon_img);
			TextView textView = (TextView)view.findViewById(R.id.horizon_te);
			imageView.setImageResource(movicetypes[i]);
			textView.setText(movicetypes_string[i]);
			linearLayout.addView(view);
	        
        	// The tag stores the entry index, which the click handler reads back to choose the
        	// target screen.
        	imageView.setTag(i);
    		imageView.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// Unboxes the tag set in movicetype; only images tagged there carry this
    				// listener.
    				int index = (Integer) v.getTag();
					Intent intent = new Intent();

					intent.putExtra("deviceid", _deviceId);
					intent.putExtra("deviceip", _deviceIp);
					// Indexes 0 to 5 match the array order; any other index starts nothing.
					switch(index)
					{
						case 0:
							intent.setClass(getBaseContext(), uHandPiControlActivity.class);
							startActivity(intent);
							break;


						case 1:
							intent.setClass(getBaseContext(), uHandPiColorClassificationActivity.class);
							startActivity(intent);
							break;

						case 2:
							intent.setClass(getBaseContext(), uHandPiColorTrackingActivity.class);
							startActivity(intent);
							break;

						case 3:
							intent.setClass(getBaseContext(), uHandPiFaceDetectActivity.class);
							startActivity(intent);
							break;

						case 4:
							intent.setClass(getBaseContext(), uHandPiGameActivity.class);
							startActivity(intent);
							break;


							case 5:
							intent.setClass(getBaseContext(), uHandPiGestureActivity.class);
							startActivity(intent);
							break;

					}



				}
    		});
    	}
    	
    }
	
	/**
	 * Expects a JSON object whose "result" is an array: element 0 a boolean and element 2 a name.
	 * Only when element 0 is true and the name is "HaveLABAdjust" is MSG_SUPPORT_LAB posted.
	 */
	private void handleRecvMessage(String msg) {
		JSONObject jsonMsg; // 将字符串转换为json对象
		try {
			jsonMsg = new JSONObject(msg);
			if (!jsonMsg.has("result")) // 没有数据，则直接返回
				return;

			JSONArray _jsonObj = jsonMsg.getJSONArray("result");
			// An empty array or a non-boolean first element makes getBoolean throw a
			// JSONException, which is caught below.
			Boolean _bNextDir = Boolean.valueOf(_jsonObj.getBoolean(0));

			if(_bNextDir) {

				// Fewer than three elements, for example [true, 1], means there is no name to
				// check, so the reply is ignored.
				if(_jsonObj.length() < 3)
					return;
				String _strName = _jsonObj.getString(2);
				if(_strName.equals("HaveLABAdjust")) {
					Message message = new Message();
					message.what = MSG_SUPPORT_LAB;
					mHandler.sendMessage(message);

				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}
	}
    
    /**
     * Handles the back button, which closes this screen, and the contact button, which opens the
     * contact dialog.
     */
    public void onClick(View view) {
    	switch(view.getId()) {
    	case R.id.left_button:
    		finish();
			break;
    	case R.id.contact_button:
			ContactDialog.createDialog(getFragmentManager());
    		break;
    	}
    }

	/**
	 * The only code MsgCallBack acts on.
	 */
	public static final int MSG_SUPPORT_LAB = 1;

	class MsgCallBack implements Handler.Callback {


		public boolean handleMessage(Message msg) {
			switch (msg.what)
			{

				case MSG_SUPPORT_LAB:
					// Runs on the main thread, where mHandler was created, so the view can be
					// changed directly.
					setBtn.setVisibility(View.VISIBLE);
					break;

				default:
					break;
			}
			return true;
		}
	}


}
