/*
 * Shows a screen with the Wi-Fi list layout under the shared title bar.
 */
package com.Mellador.Pi.Activity;

import android.os.Bundle;

import com.Mellador.Pi.R;

public class WifiListActivity extends TitleActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_list);

    }
}
