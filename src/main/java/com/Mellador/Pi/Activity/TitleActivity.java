package com.Mellador.Pi.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.Mellador.Pi.R;
import com.Mellador.Pi.widget.ContactDialog;

/**
 * Base screen with a title bar: logo, left button (back or about), title text, a refresh button
 * on the right and a contact-us button. setContentView puts the screen's own layout under the bar.
 * Only the title text is shown until a subclass turns the other parts on.
 */
public class TitleActivity extends Activity {

    private ImageView logoView;
    private ImageButton leftBtn;
    private TextView titleText;
    private ImageButton rightBtn;
    private ImageButton contactBtn;
    private FrameLayout contentLayout;
    private RotateAnimation refreshAnim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bar replaces the window's own title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void setContentView(int layoutResID) {
        initTitleBar();
        getLayoutInflater().inflate(layoutResID, contentLayout, true);
    }

    /**
     * Inflates the bar once and wires its buttons to the overridable handlers.
     */
    private void initTitleBar() {
        if (contentLayout != null) {
            contentLayout.removeAllViews();
            return;
        }
        super.setContentView(R.layout.activity_title);
        logoView = findViewById(R.id.title_logo);
        leftBtn = findViewById(R.id.title_left_btn);
        titleText = findViewById(R.id.title_bar_text);
        rightBtn = findViewById(R.id.title_refresh_btn);
        contactBtn = findViewById(R.id.title_contact_btn);
        contentLayout = findViewById(R.id.title_content);
        titleText.setText(getTitle());
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackward(v);
            }
        });
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightBtn(v);
            }
        });
        contactBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactDialog.createDialog(getFragmentManager());
            }
        });
    }

    /**
     * setTitle ends here too, so the bar always shows the activity's current title.
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * true shows a back arrow, false an "about" icon; the click goes to onBackward either way.
     */
    protected void setLeftBtn(boolean isBack) {
        if (isBack) {
            leftBtn.setImageResource(android.R.drawable.ic_menu_revert);
            leftBtn.setContentDescription("Back");
        } else {
            leftBtn.setImageResource(android.R.drawable.ic_menu_info_details);
            leftBtn.setContentDescription("About");
        }
    }

    protected void showLeftBtn(boolean show) {
        leftBtn.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    protected void showRightBtn(boolean show) {
        if (!show) {
            rightBtn.clearAnimation();
        }
        rightBtn.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    protected void showLogo(boolean show) {
        logoView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    protected void showContactUsBtn(boolean show) {
        contactBtn.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Spins the refresh button endlessly (one turn a second) while start is true; false stops it
     * where it is and puts it back upright.
     */
    protected void RefreshBtnAnimStart(boolean start) {
        if (start) {
            if (refreshAnim == null) {
                refreshAnim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                refreshAnim.setDuration(1000);
                refreshAnim.setRepeatCount(Animation.INFINITE);
                refreshAnim.setInterpolator(new LinearInterpolator());
            }
            rightBtn.startAnimation(refreshAnim);
        } else {
            rightBtn.clearAnimation();
        }
    }

    /**
     * Left button handler. By default it closes the screen.
     */
    protected void onBackward(View backwardView) {
        finish();
    }

    /**
     * Right (refresh) button handler. The base has nothing to refresh, so it only stops the spin.
     */
    protected void onRightBtn(View view) {
        RefreshBtnAnimStart(false);
    }
}
