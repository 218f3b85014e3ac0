/*
 * Keeps the single list of available contents, built from a downloaded ContentList.plist, and
 * registers an ARConfig for every prepared content. setup() clears the temp directory, fetches the
 * plist and falls back to the bundled copy when no file exists. It then parses the list and makes
 * sure the default content is prepared before reporting completion through the handler. Every
 * re-read of the plist rebuilds the ARContent objects, so their states are recomputed from the
 * files on disk.
 */
package com.norralia.arart.contents;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.norralia.arart.art_app.ARConfig;
import com.norralia.arart.art_app.ARConfigList;
import com.norralia.arart.utils.DownloadTask;
import com.norralia.arart.utils.Event;
import com.norralia.arart.utils.FileUtils;
import com.norralia.arart.utils.IContentProgressHandler;
import com.norralia.arart.utils.IEventHandler;
import com.norralia.arart.utils.LOG;
import com.norralia.arart.utils.Utils;

import java.util.ArrayList;

public class ARContentList {

    /**
     * Progress reported on ARContentDownloader's 0..100000 scale just before the default content
     * download begins.
     */
    public static final int ShouldDefaultContentDownloadProgress = 10;

    private final String PlistName = "ContentList.plist";
    private ArrayList<ARContent> contentList = new ArrayList<>();

    private ARContentList() {
    }

    /**
     * The holder class is initialized by the JVM on the first call, which creates the instance
     * once.
     */
    public static ARContentList shared() {
        return SingletonHolder.instance;
    }

    /**
     * Clearing temp first discards files left there by earlier runs, and recreating it gives the
     * download and unzip steps their working directory.
     */
    public void setup(@NonNull final IContentProgressHandler contentHandler) {
        this.clearTempFiles();
        FileUtils.makeDir("temp");

        String dest = FileUtils.getFilePath();
        // The callback ignores whether the download succeeded: an existing ContentList.plist is
        // used as is, and otherwise the bundled asset is copied in.
        DownloadTask task = new DownloadTask(plistUrl(), dest, Event.onPlistDownLoaded, new IEventHandler() {
            @Override
            public void onEvent(Event event) {
                // fallback: when ContentList is not being downloaded
                if (!FileUtils.existsFile(PlistName)) {
                    FileUtils.copyAssetFile(PlistName, PlistName);
                }
                ARContentList.this.readPList();
                ARContentList.this.setupDefaultDataIfNeed(contentHandler);
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Downloads the default content if it has not been prepared yet.
     */
    private void setupDefaultDataIfNeed(@NonNull final IContentProgressHandler contentHandler) {
        // A list without the default content counts as a successful setup.
        ARContent content = this.find(ARContent.defaultId);
        if (content == null) {
            this.didSetup(contentHandler, true);
            return;
        }

        // Only None starts a download and Prepared finishes at once; with any other state the
        // handler is not called.
        switch (content.getState()) {
            case None:
                contentHandler.onProgress(ShouldDefaultContentDownloadProgress, 100000, ARContentState.None);
                ARContentDownloader downloader = new ARContentDownloader(content);
                downloader.execute(new IContentProgressHandler() {
                    @Override
                    public void onProgress(int progress, int total, ARContentState state) {
                        switch (state) {
                            case None:
                                // A failed default download still rebuilds the configs, then
                                // reports failure.
                                ARContentList.this.didSetup(contentHandler, false);
                                break;
                            case Downloading:
                            case Downloaded:
                                contentHandler.onProgress(progress, total, state);
                                break;
                            case Prepared:
                                ARContentList.this.didSetup(contentHandler, true);
                                break;
                            default:
                                break;
                        }
                    }
                });
                break;
            case Prepared:
                this.didSetup(contentHandler, true);
                break;
            default:
                break;
        }
    }

    /**
     * Configs are rebuilt on both paths so that ARConfigList matches whatever is prepared on disk.
     */
    private void didSetup(@NonNull IContentProgressHandler contentHandler, boolean success) {
        this.resetARConfigs();
        if (success) {
            contentHandler.onProgress(1, 1, ARContentState.Prepared);
        } else {
            contentHandler.onProgress(0, 1, ARContentState.None);
        }
    }

    /**
     * Re-reads the plist, which replaces every ARContent, then adds one ARConfig per prepared
     * content, loading ARConfig.plist from that content's folder.
     */
    public void resetARConfigs() {
        ARConfigList.shared().clear();
        this.readPList();
        for (ARContent content : this.contentList) {
            if (content.getState() == ARContentState.Prepared) {
                ARConfig config = new ARConfig(content.identifier, "ARConfig.plist");
                ARConfigList.shared().add(config);
            }
        }
    }

    private void readPList() {
        String path = FileUtils.getFilePath() + "/" + PlistName;
        this.setConfigList(path);
    }

    /**
     * Only a top-level array is accepted. A parse error is logged and any other root type is
     * ignored; in both cases the previous list stays in place, since clearing happens inside
     * setup(NSArray).
     */
    private void setConfigList(String path) {
        try {
            NSObject plist = PropertyListParser.parse(path);
            if (plist != null) {
                if (plist.getClass().equals(NSArray.class)) {
                    setup((NSArray) plist);
                }
            }
        } catch (Exception e) {
            LOG.e("Exception: " + e);
        }
    }

    //================================================================================

    private void setup(NSArray array) {
        // Non-dictionary entries are skipped.
        this.contentList.clear();
        for (NSObject item : array.getArray()) {
            if (item.getClass().equals(NSDictionary.class)) {
                ARContent content = new ARContent((NSDictionary) item);
                this.add(content);
            }
        }
    }

    //================================================================================

    public void add(ARContent item) {
        this.contentList.add(item);
    }

    public int count() {
        return this.contentList.size();
    }

    public ARContent get(int index) {
        return this.contentList.get(index);
    }

    /**
     * Returns the first content whose identifier matches, or null.
     */
    private ARContent find(String identifier) {
        for (ARContent content : this.contentList) {
            if (Utils.equalString(identifier, content.identifier)) {
                return content;
            }
        }
        return null;
    }

    //================================================================================

    private void clearTempFiles() {
        FileUtils.removeFile("temp");
    }

    private String plistUrl() {
        return "http://content.example/app/resources/media/collection3/" + PlistName;
    }

    private static final class SingletonHolder {
        private static final ARContentList instance = new ARContentList();
    }
}
