/*
 * Wraps ARContent.startDownloadZip and rescales its progress onto a single 0..100000 range. The
 * download fills the first 80000 and the extraction the remaining 20000, so the caller sees one
 * bar across both phases.
 */
package com.norralia.arart.contents;

import android.support.annotation.NonNull;

import com.norralia.arart.utils.IContentProgressHandler;

public class ARContentDownloader {
    /**
     * The download reaches this value when it completes; 50 of 200 bytes gives 20000.
     */
    private final int PROGRESS_ZIP_DOWNLOADED = 80000;
    private final int PROGRESS_COMPLETE = 100000;

    private ARContent content;

    public ARContentDownloader(@NonNull ARContent content) {
        this.content = content;
    }

    public void execute(@NonNull final IContentProgressHandler handler) {
        this.content.startDownloadZip(new IContentProgressHandler() {
            @Override
            public void onProgress(int progress, int total, ARContentState state) {
                switch (state) {
                    case None:
                        // A failure resets the reported progress to 0.
                        handler.onProgress(0, PROGRESS_COMPLETE, ARContentState.None);
                        break;
                    case Downloading: {
                        int percent = Math.round((float) PROGRESS_ZIP_DOWNLOADED * progress / total);
                        handler.onProgress(percent, PROGRESS_COMPLETE, ARContentState.Downloading);
                    }
                    break;
                    case Downloaded: {
                        // Extraction starts at 80000 and adds its share of 20000, so 3 of 4
                        // entries gives 95000.
                        int percent =
                                Math.round(PROGRESS_ZIP_DOWNLOADED + (float) (PROGRESS_COMPLETE - PROGRESS_ZIP_DOWNLOADED) * progress / total);
                        handler.onProgress(percent, PROGRESS_COMPLETE, ARContentState.Downloaded);
                    }
                    break;
                    case Prepared:
                        handler.onProgress(PROGRESS_COMPLETE, PROGRESS_COMPLETE, ARContentState.Prepared);
                        break;
                    default:
                        break;
                }
            }
        });
    }
}
