/*
 * Shows the about screen, where each of two image buttons opens a web page in `App.openURL`, one
 * taken from the `museum_url` string resource and the other from `info_url`.
 */
package com.norralia.arart;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

import com.norralia.arart.utils.App;

public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ImageButton btn = findViewById(R.id.museum_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.openURL(AboutActivity.this, getString(R.string.museum_url));
            }
        });

        // The same local variable is reused for the second button, since each listener is attached
        // before it is reassigned.
        btn = findViewById(R.id.link_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.openURL(AboutActivity.this, getString(R.string.info_url));
            }
        });
    }
}
