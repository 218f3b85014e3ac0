/*
 * Robolectric tests for ContentsActivity. The first checks that each list row shows the entry's
 * two names and a state label set by its recorded revision. It also checks that each row's icon is
 * fetched and then shown again once the server is stopped. The second follows the about button to
 * AboutActivity and checks the addresses its two link buttons open. Row views are read from the
 * list view's children, so the helpers call populateItems first to make Robolectric create them.
 */
package com.norralia.arart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.dd.plist.NSDictionary;
import com.norralia.arart.utils.App;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentsActivityTest {

    /**
     * Returns 0 while the icon is not yet a BitmapDrawable, so idleUntil keeps polling instead of
     * failing on a cast.
     */
    private static int iconWidth(ContentsActivity activity, int row) {
        shadowOf(activity.contentListView).populateItems();
        Drawable icon = ((ImageView) activity.contentListView.getChildAt(row).findViewById(R.id.imageView)).getDrawable();
        return icon instanceof BitmapDrawable ? ((BitmapDrawable) icon).getBitmap().getWidth() : 0;
    }

    private static String text(ContentsActivity activity, int row, int id) {
        return ((TextView) activity.contentListView.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void eachRowShowsItsNamesStateAndIconDownloadedOnce() throws Exception {
        TestContent content = new TestContent();
        String none = TestContent.newId();
        String downloaded = TestContent.newId();
        String updatable = TestContent.newId();
        // Served revisions are 1, 1 and 2.
        NSDictionary[] entries = {TestContent.entry(none, 1), TestContent.entry(downloaded, 1), TestContent.entry(updatable, 2)};
        content.serveList(entries);
        // Both were downloaded at revision 1.
        App.pref().edit().putInt("revision/" + downloaded, 1).putInt("revision/" + updatable, 1).apply();
        Map<String, Map<String, byte[]>> files = new HashMap<>();
        // Each entry recorded as downloaded also gets an ARConfig.plist on disk.
        for (String id : new String[]{downloaded, updatable}) {
            Map<String, byte[]> config = new HashMap<>();
            config.put("ARConfig.plist", TestContent.config());
            files.put(id, config);
        }
        TestContent.prepare(entries, files);

        ContentsActivity activity = Robolectric.buildActivity(ContentsActivity.class).setup().get();
        // All three rows must show their icon, whatever their download state.
        TestContent.idleUntil(() -> iconWidth(activity, 0) == 7 && iconWidth(activity, 1) == 7 && iconWidth(activity, 2) == 7);
        assertEquals("Title " + none, text(activity, 0, R.id.jpNameTextView));
        assertEquals("English " + none, text(activity, 0, R.id.enNameTextView));
        assertEquals(activity.getString(R.string.downloadable), text(activity, 0, R.id.downloadTextView));
        assertEquals(activity.getString(R.string.downloaded), text(activity, 1, R.id.downloadTextView));
        assertEquals(activity.getString(R.string.updatable), text(activity, 2, R.id.downloadTextView));

        // Once downloaded, the icons come from the cache.
        content.server.stop();
        ContentsActivity again = Robolectric.buildActivity(ContentsActivity.class).setup().get();
        // Asserted once, not polled, because the stored icon must appear without network work.
        assertEquals(7, iconWidth(again, 1));
    }

    @Test
    public void aboutOpensThePageWhoseButtonsOpenTheMuseumAndInfoLinks() throws Exception {
        ContentsActivity activity = Robolectric.buildActivity(ContentsActivity.class).setup().get();
        activity.findViewById(R.id.about_button).performClick();
        Intent about = shadowOf(activity).getNextStartedActivity();
        // Compares the target class name, since the intent is only inspected and the page is then
        // built from it.
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        AboutActivity page = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        page.findViewById(R.id.museum_button).performClick();
        assertEquals(Uri.parse(page.getString(R.string.museum_url)), shadowOf(page).getNextStartedActivity().getData());
        page.findViewById(R.id.link_button).performClick();
        assertEquals(Uri.parse(page.getString(R.string.info_url)), shadowOf(page).getNextStartedActivity().getData());
    }
}
