/*
 * Gates entry to the camera screen on runtime permissions and on preparing AR content. onCreate
 * hides every widget and calls setup. When no permission is denied, setup starts ARContentList
 * loading and drives the progress bar, status text and start button from its progress callbacks,
 * then launches the camera activity once content reports Prepared. Otherwise the start button is
 * shown, and tapping it requests the missing permissions, whose result calls setup again. While
 * resumed, the activity listens on the default EventBus so content state changes update the status
 * text on the main thread.
 */
package com.norralia.arart;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norralia.arart.contents.ARContent;
import com.norralia.arart.contents.ARContentList;
import com.norralia.arart.contents.ARContentState;
import com.norralia.arart.utils.Event;
import com.norralia.arart.utils.IContentProgressHandler;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SplashScreenActivity extends AppCompatActivity {
    /**
     * Request code matched in onRequestPermissionsResult; results under any other code are
     * ignored.
     */
    final static int PERMISSIONS_REQUEST = 130;
    /**
     * Each entry is checked on its own in deniedPermissions, and only the missing ones are
     * requested.
     */
    final static String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    ImageButton startBtn;
    ProgressBar progressBar;
    TextView stateTextView;
    ProgressBar loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        startBtn = findViewById(R.id.start_btn);
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled so repeated taps cannot issue overlapping requests; setup re-enables it
                // when permissions are still missing or loading fails.
                startBtn.setEnabled(false);
                permissionsRequest();
            }
        });
        // All four widgets start hidden, and setup decides which ones to show.
        startBtn.setVisibility(View.INVISIBLE);

        progressBar = findViewById(R.id.download_progress);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.INVISIBLE);

        stateTextView = findViewById(R.id.status_text);
        stateTextView.setText(null);
        stateTextView.setVisibility(View.INVISIBLE);

        loading = findViewById(R.id.loading);
        loading.setVisibility(View.INVISIBLE);

        setup();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so events arrive only while the activity is in
        // the foreground.
        EventBus.getDefault().register(this);
    }
    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event event) {
        switch (event.getId()) {
            // Zip download events are received but change nothing on this screen.
            case Event.onZipDownLoaded:
                break;

            case Event.onContentStateChanged:
                // The user info entry at UserInfoARContentKey must hold an ARContent, or this cast
                // throws ClassCastException.
                ARContent content = (ARContent) event.getUserInfo().get(Event.UserInfoARContentKey);
                // The text trails the state by one step: Downloaded shows the extracting message,
                // and Prepared shows the downloaded one.
                switch (content.getState()) {
                    case None:
                        stateTextView.setText(null);
                        break;
                    case Downloading:
                        stateTextView.setText(R.string.downloading_first_content);
                        break;
                    case Downloaded:
                        stateTextView.setText(R.string.extracting);
                        break;
                    case Prepared:
                        stateTextView.setText(R.string.downloaded);
                        break;
                }
                break;
        }
    }

    /**
     * Runs from onCreate, after a permission result, and when the button is tapped with nothing
     * denied.
     */
    void setup() {
        String[] denied = deniedPermissions();
        if (denied.length == 0) {
            this.loading.setVisibility(View.VISIBLE);
            ARContentList.shared().setup(new IContentProgressHandler() {
                @Override
                public void onProgress(int progress, int count, ARContentState state) {
                    // The max is reset to count on every callback, so progress is always measured
                    // against the latest total; for example, count 4 and progress 2 fill half the
                    // bar.
                    progressBar.setMax(count);
                    switch (state) {
                        case None:
                            loading.setVisibility(View.INVISIBLE);
                            // In the None state, a progress equal to
                            // ShouldDefaultContentDownloadProgress means a download is about to
                            // begin. Any other value is treated as a network failure, which brings
                            // back the start button so a tap retries through permissionsRequest
                            // and setup.
                            if (progress == ARContentList.ShouldDefaultContentDownloadProgress) {
                                progressBar.setVisibility(View.VISIBLE);
                                stateTextView.setVisibility(View.VISIBLE);
                                progressBar.setProgress(0);
                                startBtn.setVisibility(View.INVISIBLE);
                            } else {
                                Toast.makeText(SplashScreenActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                                progressBar.setVisibility(View.INVISIBLE);
                                stateTextView.setVisibility(View.INVISIBLE);
                                startBtn.setVisibility(View.VISIBLE);
                                startBtn.setEnabled(true);
                            }
                            break;
                        case Downloading:
                            progressBar.setProgress(progress);
                            break;
                        case Downloaded:
                            progressBar.setProgress(progress);
                            break;
                        case Prepared:
                            // Filling the bar to count shows it complete before start replaces
                            // this screen.
                            progressBar.setProgress(count);
                            loading.setVisibility(View.INVISIBLE);
                            start();
                            break;
                    }
                }
            });
        } else {
            // Some permission is still missing, so the screen waits for the user to tap start.
            startBtn.setVisibility(View.VISIBLE);
            startBtn.setEnabled(true);
        }
    }
    void start() {
        Intent intent = new Intent(SplashScreenActivity.this, CameraActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so pressing back in the camera screen
        // does not return here.
        finish();
    }

    String[] deniedPermissions() {
        ArrayList<String> denied = new ArrayList<>();
        // Below API level M, permissions are granted at install, so the list stays empty and setup
        // proceeds directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String perm : PERMISSIONS) {
                if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(perm);
                }
            }
        }
        return denied.toArray(new String[denied.size()]);
    }
    void permissionsRequest() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] denied = deniedPermissions();
            // Only the missing permissions are requested; when none are missing, loading starts
            // straight away.
            if (denied.length > 0) {
                requestPermissions(denied, PERMISSIONS_REQUEST);
            } else {
                setup();
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST: {
                // setup runs whatever grantResults holds, because it rechecks the permissions
                // itself; a refusal simply shows the start button again.
                setup();
                break;
            }
        }
    }
}
