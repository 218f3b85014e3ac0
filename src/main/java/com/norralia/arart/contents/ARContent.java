/*
 * Represents one downloadable content package described by a plist dictionary and tracks its
 * lifecycle through ARContentState. startDownloadZip fetches the package archive, then unZip
 * extracts it into a folder named by the identifier. Each step updates the state, calls the
 * caller's progress handler and posts an onContentStateChanged event. The revision last installed
 * is kept in shared preferences so isUpdatable can compare it with the listed revision, while the
 * initial state comes only from whether the extracted ARConfig.plist exists.
 */
package com.norralia.arart.contents;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.dd.plist.NSDictionary;
import com.norralia.arart.utils.App;
import com.norralia.arart.utils.Cache;
import com.norralia.arart.utils.DownloadTask;
import com.norralia.arart.utils.Event;
import com.norralia.arart.utils.FileUtils;
import com.norralia.arart.utils.IBoolHandler;
import com.norralia.arart.utils.IContentProgressHandler;
import com.norralia.arart.utils.IEventHandler;
import com.norralia.arart.utils.IProgressHandler;
import com.norralia.arart.utils.ImageDownloadTask;
import com.norralia.arart.utils.NSUtils;
import com.norralia.arart.utils.UnzipTask;

public class ARContent {
    public static final String defaultId = "";
    public String title;
    public String title_en;
    public int contentNumber;
    public String artist;
    public String identifier;
    public int revision;
    public String contentsCount;
    public String text;
    public String text_en;
    /**
     * In-memory lifecycle state. Downloading and Downloaded exist only here, while setState also
     * reflects None and Prepared in preferences.
     */
    private ARContentState mState = ARContentState.None;
    /**
     * Revision recorded when the content was last prepared, or -1 when none is stored; isUpdatable
     * compares it with revision.
     */
    private int currentRevision;

    /**
     * Missing keys fall back to the given defaults, so a partial dictionary still yields an
     * object.
     */
    ARContent(NSDictionary dict) {
        this.title = NSUtils.stringValue(dict, "title", "");
        this.title_en = NSUtils.stringValue(dict, "title_en", "");
        this.contentNumber = NSUtils.intValue(dict, "contentNumber", 0);
        this.artist = NSUtils.stringValue(dict, "artist", "");
        this.identifier = NSUtils.stringValue(dict, "identifier", "");
        this.revision = NSUtils.intValue(dict, "revision", 0);
        this.contentsCount = NSUtils.stringValue(dict, "contentsCount", "");
        this.text = NSUtils.stringValue(dict, "text", "");
        this.text_en = NSUtils.stringValue(dict, "text_en", "");

        // The state is derived from the extracted files, not from the stored revision, so a folder
        // that exists without a stored revision counts as Prepared and also as updatable.
        this.currentRevision = App.pref().getInt(revisionKey(), -1);
        if (FileUtils.existsFile(this.identifier + "/ARConfig.plist")) {
            mState = ARContentState.Prepared;
        } else {
            mState = ARContentState.None;
        }
    }

    private String revisionKey() {
        return "revision/" + this.identifier;
    }

    public boolean isDefaultContent() {
        return defaultId.equals(identifier);
    }

    /**
     * Persists only the two stable states: None deletes the stored revision and Prepared stores
     * the current one, while the transient states change the field alone.
     */
    private void setState(ARContentState state) {
        mState = state;

        switch (state) {
            case None:
                App.pref().edit().remove(revisionKey()).apply();
                currentRevision = -1;
                break;
            case Prepared:
                App.pref().edit().putInt(revisionKey(), revision).apply();
                currentRevision = revision;
                break;
            default:
                break;
        }
    }

    public ARContentState getState() {
        return mState;
    }

    /**
     * With a stored revision of 2 and a listed revision of 3 this is true; with no stored revision
     * (-1), any listed revision of 0 or more counts as newer.
     */
    public boolean isUpdatable() {
        return currentRevision < revision;
    }

    /**
     * Every remote location is built from the identifier, with one path per kind of asset.
     */
    private String contentsImageUrl() {
        return "http://content.example/app/resources/media/collection3/contentsImage/" + identifier + ".png";
    }

    private String iconImageUrl() {
        return "http://content.example/app/resources/media/collection3/iconImage/" + identifier + ".png";
    }

    public String targetUrl() {
        return "http://content.example/app/resources/media/collection3/targets/" + identifier + ".pdf";
    }

    private String zipUrl() {
        return "http://content.example/app/resources/media/collection3/project/" + identifier + ".zip";
    }

    //================================================================================

    public Bitmap getImage() {
        // Looks up the cache by the same URL that startDownloadImage downloads.
        return Cache.cachedBitmap(contentsImageUrl());
    }

    public Bitmap getIcon() {
        return Cache.cachedBitmap(iconImageUrl());
    }

    //================================================================================

    public void startDownloadZip(@NonNull final IContentProgressHandler handler) {
        // Only starts from None, or from Prepared when a newer revision is listed; in any other
        // state the call does nothing and the handler is never called.
        if (getState() == ARContentState.None || (getState() == ARContentState.Prepared && isUpdatable())) {
            // The archive goes to the temp directory, and unZip expects it there as
            // temp/<identifier>.zip.
            String fileName = FileUtils.getFilePath() + "/temp";
            // Kept so a failed download can put the state back without touching preferences.
            final ARContentState previousState = getState();

            DownloadTask task = new DownloadTask(zipUrl(), fileName, Event.onZipDownLoaded, new IEventHandler() {
                @Override
                public void onEvent(Event e) {
                    // On success the handler sees (1, 1, Downloaded) before the extraction starts
                    // reporting its own progress.
                    if (e.isSuccess()) {
                        setState(ARContentState.Downloaded);
                        postContentStateChange();
                        handler.onProgress(1, 1, ARContentState.Downloaded);
                        unZip(handler);
                    } else {
                        // The files are untouched until the unzip, so the content is as it was.
                        mState = previousState;
                        postContentStateChange();
                        handler.onProgress(0, 1, ARContentState.None);
                    }
                }
            });

            task.setProgressHandler(new IProgressHandler() {
                @Override
                public void onProgress(int downloaded, int totalSize) {
                    handler.onProgress(downloaded, totalSize, ARContentState.Downloading);
                }
            });
            // The task runs on the shared thread pool, so it does not wait behind other
            // AsyncTasks.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // The state becomes Downloading right after the task is queued; the completion
            // callback is what moves it on.
            setState(ARContentState.Downloading);
            postContentStateChange();
        }
    }

    public void startDownloadImage() {
        ImageDownloadTask task = new ImageDownloadTask(contentsImageUrl());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void startDownloadIcon() {
        ImageDownloadTask task = new ImageDownloadTask(iconImageUrl());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * There is no handler here; callers learn of completion only through the onPDFDownLoaded
     * event.
     */
    public void startDownloadPDF() {
        String fileName = FileUtils.getFilePath() + "/temp";
        DownloadTask task =
                new DownloadTask(targetUrl(), fileName, Event.onPDFDownLoaded);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void unZip(@NonNull final IContentProgressHandler handler) {
        String fileName = FileUtils.getFilePath();
        final String zipFileName = "temp/" + identifier + ".zip";
        // Any previous extraction is deleted before unpacking, so an update replaces the folder
        // instead of merging into it.
        FileUtils.removeFile(identifier);
        UnzipTask task =
                new UnzipTask(fileName + "/" + zipFileName, fileName, new IBoolHandler() {
                    @Override
                    public void onBool(boolean success) {
                        // Success stores the revision through Prepared; failure deletes the
                        // partial folder and clears the stored revision. In both cases the archive
                        // is removed afterwards.
                        if (success) {
                            setState(ARContentState.Prepared);
                            handler.onProgress(1, 1, ARContentState.Prepared);
                        } else {
                            FileUtils.removeFile(identifier);
                            setState(ARContentState.None);
                            handler.onProgress(0, 1, ARContentState.None);
                        }
                        FileUtils.removeFile("temp/" + identifier + ".zip");
                        postContentStateChange();
                    }
                }, new IProgressHandler() {
                    @Override
                    public void onProgress(int progress, int total) {
                        // Extraction progress is reported under the Downloaded state, which
                        // ARContentDownloader maps to the last part of its progress range.
                        handler.onProgress(progress, total, ARContentState.Downloaded);
                    }
                });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Listeners of onContentStateChanged receive this object under UserInfoARContentKey.
     */
    private void postContentStateChange() {
        SparseArray<Object> hash = new SparseArray<>();
        hash.put(Event.UserInfoARContentKey, this);
        Event.post(Event.onContentStateChanged, true, hash);
    }

    /**
     * Removes both the extracted folder and any leftover archive, then records None and notifies
     * listeners.
     */
    public void delete() {
        FileUtils.removeFile(identifier);
        FileUtils.removeFile("temp/" + identifier + ".zip");
        setState(ARContentState.None);
        postContentStateChange();
    }
}
