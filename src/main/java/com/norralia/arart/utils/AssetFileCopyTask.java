/*
 * Copies one asset to a file on a background thread, reporting bytes copied against the asset's
 * length and then a single boolean result. doInBackground copies in 1024-byte chunks and passes
 * each running total through publishProgress to onProgressUpdate and the optional
 * IProgressHandler. onPostExecute or onCancelled then pass the outcome to the optional
 * IBoolHandler.
 */
package com.norralia.arart.utils;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetFileCopyTask extends AsyncTask<Integer, Integer, Boolean> {
    private String assetFileName;
    /**
     * Used as the full path of the output file, not a directory; FileOutputStream creates or
     * truncates it.
     */
    private String outputDir;
    private IBoolHandler handler;
    private IProgressHandler progressHandler;

    public AssetFileCopyTask(String assetFileName, String outputDir,
                             IBoolHandler handler, IProgressHandler progressHandler) {
        this.assetFileName = assetFileName;
        this.outputDir = outputDir;
        this.handler = handler;
        this.progressHandler = progressHandler;
    }

    @Override
    public void onPreExecute() {
    }

    protected Boolean doInBackground(Integer... params) {
        boolean result = true;

        InputStream in = null;
        OutputStream out = null;
        try {
            AssetFileDescriptor descriptor = App.res().getAssets().openFd(assetFileName);
            in = descriptor.createInputStream();
            out = new FileOutputStream(outputDir);

            // The length from the asset descriptor, cast to int, is used as the progress maximum.
            int totalSize = (int) descriptor.getLength();
            int downloadedSize = 0;
            byte[] buffer = new byte[1024];

            int bufferLength;
            while((bufferLength = in.read(buffer)) != -1) {
                downloadedSize += bufferLength;
                // Progress is published before the chunk is written, so the reported total can run
                // one chunk ahead of the file.
                publishProgress(downloadedSize, totalSize);

                out.write(buffer, 0, bufferLength);
            }

            out.flush();
        }
        catch(IOException e) {
            LOG.e(e.toString());
            // Any IOException while opening, reading or writing makes the result false; the
            // streams are still closed below.
            result = false;
        }
        finally {
            try {
                if(in != null)
                    in.close();
            }
            catch(Exception e) {
            }

            try {
                if(out != null)
                    out.close();
            }
            catch(Exception e) {
            }
        }

        return result;
    }

    protected void onProgressUpdate(Integer... progress) {
        if(progressHandler != null)
            progressHandler.onProgress(progress[0], progress[1]);
    }

    protected void onPostExecute(Boolean result) {
        done(result);
    }

    protected void onCancelled() {
        // Cancellation reports false through the same path as a failed copy.
        done(false);
    }

    private void done(boolean result) {
        if(handler != null)
            handler.onBool(result);
    }
}
