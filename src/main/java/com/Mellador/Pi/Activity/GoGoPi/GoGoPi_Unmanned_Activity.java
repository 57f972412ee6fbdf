/*
 * Shows a screen whose video area reveals the title bar when touched, and whose left button clears
 * MainActivity.needScan and closes the activity.
 */
package com.Mellador.Pi.Activity.GoGoPi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;

public class GoGoPi_Unmanned_Activity extends Activity {

    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    private int cntTitle = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gogopi_unmanned);
        videoLayout = findViewById(R.id.video_layout);
        titleLayout = findViewById(R.id.titleView);
        setVideoViewTouch();
    }

    public void setVideoViewTouch(){
        // A touch on the video area makes the title bar visible and resets cntTitle. The listener
        // returns true, so the touch is consumed here.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                Log.d("niubility","点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }

    /**
     * Only the left button is handled. It clears needScan before finishing, and other view ids are
     * ignored.
     */
    public void onClick(View arg0) {
        switch (arg0.getId()){
            case R.id.left_button:
                MainActivity.needScan = false;
                finish();
                break;
        }
    }

}
