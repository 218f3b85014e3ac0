/*
 * Shows one `ARContent`, picked from `ARContentList` by the index in the starting intent, with its
 * texts, header image, a download button with a progress bar, a marker link and a delete menu
 * item. Download progress comes through the `IContentProgressHandler` passed to
 * `ARContentDownloader`, while button and menu state follow `onContentStateChanged` events from
 * EventBus. The activity stays registered from `onCreate` to `onDestroy`, so it also picks up
 * state and header-image events while paused. Reaching `Prepared` rebuilds the AR configs and sets
 * `RESULT_CODE_DOWNLOADED`, which `ContentsActivity` answers by closing itself.
 */
package com.norralia.arart;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norralia.arart.contents.ARContent;
import com.norralia.arart.contents.ARContentDownloader;
import com.norralia.arart.contents.ARContentList;
import com.norralia.arart.contents.ARContentState;
import com.norralia.arart.utils.App;
import com.norralia.arart.utils.Event;
import com.norralia.arart.utils.IContentProgressHandler;
import com.norralia.arart.views.RoundButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContentDetailActivity extends AppCompatActivity {
    public static final int RESULT_CODE_NONE = 0;
    /**
     * `ContentsActivity` finishes when it receives this result code; any other code leaves the
     * list open.
     */
    public static final int RESULT_CODE_DOWNLOADED = 101;

    public static final String CONTENT_INDEX_EXTRA_KEY = "contentIndex";

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults the result to none, so leaving without a completed download reports
        // `RESULT_CODE_NONE`.
        setResult(RESULT_CODE_NONE);

        Intent intent = getIntent();
        // A missing extra falls back to index 0, the first content in the list.
        int contentIndex = intent.getIntExtra(CONTENT_INDEX_EXTRA_KEY, 0);

        content = ARContentList.shared().get(contentIndex);

        setContentView(R.layout.activity_content_detail);

        downloadBtn = findViewById(R.id.download_button);
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled at once so repeated taps cannot start parallel downloads;
                // `progressBar` is assigned below but before any click can happen.
                downloadBtn.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                download();
            }
        });

        progressBar = findViewById(R.id.download_progress);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.INVISIBLE);

        ImageButton markerBtn = findViewById(R.id.marker_button);
        markerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markerPDF();
            }
        });

        // Runs after `downloadBtn` is assigned, which it needs; the menu may not exist yet, and
        // `setMenuState` skips it in that case.
        contentStateChange(content.getState());

        ((TextView) findViewById(R.id.name_ja)).setText(content.title);
        ((TextView) findViewById(R.id.name_en)).setText(content.title_en);

        ((TextView) findViewById(R.id.text_ja)).setText(content.text);
        ((TextView) findViewById(R.id.text_en)).setText(content.text_en);

        ((TextView) findViewById(R.id.content_num_ja)).setText(this.getString(R.string.content_num_ja) + content.contentsCount);
        ((TextView) findViewById(R.id.content_num_en)).setText(this.getString(R.string.content_num_en) + content.contentsCount);

        // With no cached image, a download starts. onBitmapDownLoaded then calls setHeaderImage
        // again.
        if (!setHeaderImage()) {
            content.startDownloadImage();
        }

        EventBus.getDefault().register(this);
    }

    RoundButton downloadBtn;
    ProgressBar progressBar;
    private ARContent content;

    /**
     * Activity Life Cycle: events are received from onCreate to onDestroy, so a download that ends
     * while the page is paused still updates it.
     */
    public void onDestroy() {
        // Unregisters here rather than in `onPause`, matching the registration in `onCreate`.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Null until `onCreateOptionsMenu` runs, which is why `setMenuState` checks it.
     */
    Menu menu = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.content_detail_menu, menu);
        this.menu = menu;
        this.setMenuState();
        return true;
    }

    void setMenuState() {
        if (menu != null) {
            // Delete is enabled only when the content is `Prepared`.
            boolean state = (content.getState() == ARContentState.Prepared);
            menu.setGroupEnabled(R.id.group_delete, state);
        }
    }

    /**
     * Returns true when a cached bitmap was shown; otherwise it shows a placeholder and returns
     * false.
     */
    boolean setHeaderImage() {
        ImageView imageView = findViewById(R.id.image_header);

        Bitmap bmp = content.getImage();
        if (bmp != null) {
            imageView.setImageBitmap(bmp);
            return true;
        } else {
            imageView.setImageResource(R.drawable.clear_image);
            return false;
        }
    }

    /**
     * Download
     */

    void download() {

        new ARContentDownloader(content).execute(new IContentProgressHandler() {
            @Override
            public void onProgress(int progress, int max, ARContentState state) {

                // The maximum is reset on every callback, so each reported state scales the bar
                // against the current total.
                progressBar.setMax(max);

                switch (state) {
                    // A `None` state during a download is treated as a network failure: the bar
                    // resets and a toast is shown.
                    case None:
                        progressBar.setProgress(0);
                        Toast.makeText(ContentDetailActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                        break;
                    case Downloading:
                        progressBar.setProgress(progress);
                        break;
                    case Downloaded:
                        progressBar.setProgress(progress);
                        break;
                    case Prepared:
                        // `Prepared` fills the bar regardless of the reported progress.
                        progressBar.setProgress(max);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Event Bus Connector
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event event) {
        int id = event.getId();

        switch (id) { // separated by item id
            // Configs are rebuilt when content becomes None or Prepared.
            case Event.onContentStateChanged: {
                // Button and menu state are refreshed from the content's current state, not from a
                // value carried by the event.
                contentStateChange(content.getState());
                switch (content.getState()) {
                    case None:
                        ARContentList.shared().resetARConfigs();
                        break;
                    case Prepared:
                        ARContentList.shared().resetARConfigs();
                        // Only reaching `Prepared` marks the result as downloaded; a later
                        // deletion back to `None` rebuilds configs but leaves this result in
                        // place.
                        setResult(RESULT_CODE_DOWNLOADED);
                        break;
                    default:
                        break;
                }
            }
            break;
            case Event.onBitmapDownLoaded: {
                if (event.isSuccess()) {
                    setHeaderImage();
                }
            }
            break;
        }
    }

    void contentStateChange(ARContentState state) {
        switch (state) {
            case None:
                downloadBtn.setEnabled(true);
                downloadBtn.setText(R.string.before_download);
                break;
            case Downloading:
                downloadBtn.setEnabled(false);
                downloadBtn.setText(R.string.downloading);
                break;
            case Downloaded:
                downloadBtn.setEnabled(false);
                downloadBtn.setText(R.string.extracting);
                break;
            case Prepared:
                // A prepared content with an update available re-enables the button, so the user
                // can download again.
                if (content.isUpdatable()) {
                    downloadBtn.setEnabled(true);
                    downloadBtn.setText(R.string.updatable);
                } else {
                    downloadBtn.setEnabled(false);
                    downloadBtn.setText(R.string.downloaded);
                }
                break;
        }

        this.setMenuState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Delete asks for confirmation first; cancelling or dismissing the dialog does nothing.
        if (itemId == R.id.delete_button) { // Delete button
            new AlertDialog.Builder(ContentDetailActivity.this, R.style.AlertDialogStyle)
                    .setMessage(R.string.are_you_sure)
                    .setCancelable(true)
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The progress bar is reset and hidden here, while button and menu
                            // state wait for the next state-change event.
                            content.delete();
                            progressBar.setProgress(0);
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
        // Returns true for every item, including ones other than delete.
        return true;
    }

    /**
     * Marker
     *
     */

    private void markerPDF() {
        // Opens the content's marker target URL through `App.openURL`.
        App.openURL(this, content.targetUrl());
    }
}
