/*
 * Lists the available contents through `ContentAdapter` and opens `ContentDetailActivity` for a
 * tapped row, passing the row position as its content index; a separate button opens the about
 * page. While resumed, it listens on EventBus and refreshes the rows when an image download
 * succeeds. When a detail page reports a finished download, this activity finishes, which returns
 * control to the activity that opened it.
 */
package com.norralia.arart;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.norralia.arart.utils.Event;
import com.norralia.arart.views.ContentAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContentsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contents);

        contentListView = findViewById(R.id.content_list);
        adapter = new ContentAdapter(this);
        contentListView.setAdapter(adapter);
        contentListView.setOnItemClickListener(this);

        Button btn = findViewById(R.id.about_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ContentsActivity.this, AboutActivity.class);
                startActivity(intent);
            }
        });
    }

    ListView contentListView;
    ContentAdapter adapter;

    /**
     * Activity Life Cycle
     */
    public void onResume() {
        super.onResume();
        // Registration here pairs with unregistering in `onPause`, and the list is redrawn on each
        // resume to show state changed on the detail page.
        EventBus.getDefault().register(this);
        adapter.notifyDataSetChanged();

    }

    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, ContentDetailActivity.class);
        // The position is used directly as the index into `ARContentList.shared()` on the detail
        // page, so the adapter's rows must follow that list's order.
        intent.putExtra(ContentDetailActivity.CONTENT_INDEX_EXTRA_KEY, position);
        startActivityForResult(intent, REQUEST_CODE_DETAIL);
    }

    private static final int REQUEST_CODE_DETAIL = 101;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event event) {
        int id = event.getId();

        switch (id) {

            // A finished image download, so rows can show their new images.
            case Event.onBitmapDownLoaded: {
                // Only successful image downloads redraw the rows.
                if (event.isSuccess())  {
                    adapter.notifyDataSetChanged();
                }
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Closes the list only when the detail page set `RESULT_CODE_DOWNLOADED`, that is, when a
        // content reached `Prepared`.
        if (requestCode == REQUEST_CODE_DETAIL && resultCode == ContentDetailActivity.RESULT_CODE_DOWNLOADED) {
            finish();
        }
    }
}
