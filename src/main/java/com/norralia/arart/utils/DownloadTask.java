/*
 * Downloads one URL into a directory on a background thread. It then reports the saved path, the
 * URL and a success flag as an Event, sent to an optional IEventHandler and posted on the
 * EventBus. A static list of in-flight URLs cancels a second task for the same URL before it
 * fetches. Progress is published as bytes read against the server's content length and forwarded
 * to an optional IProgressHandler on the main thread.
 */
package com.norralia.arart.utils;

import android.os.AsyncTask;
import android.util.SparseArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class DownloadTask extends AsyncTask<Integer, Integer, String> {
    /**
     * URLs currently downloading, once for each task. It is touched only in onPreExecute,
     * onPostExecute and onCancelled, which run on the main thread.
     */
    private static ArrayList<String> downloading_urls = new ArrayList<>();

    private String urlString;
    private String outputDir;
    private IEventHandler handler = null;
    private IProgressHandler progressHandler = null;
    /**
     * Becomes the id of the Event built in done, so receivers can tell downloads apart.
     */
    private int eventId;

    public DownloadTask(String urlStr, String outputDir, int eventId, IEventHandler handler) {
        this.urlString = urlStr;
        this.outputDir = outputDir;
        this.eventId = eventId;
        this.handler = handler;
    }

    public DownloadTask(String urlStr, String outputDir, int eventId) {
        this(urlStr, outputDir, eventId, null);
    }

    public void setProgressHandler(IProgressHandler handler) {
        progressHandler = handler;
    }

    public void onPreExecute() {
        // A URL already in the list cancels this task. Its onCancelled then reports failure and
        // removes the entry added here, leaving the running task's.
        int index = downloading_urls.indexOf(urlString);
        downloading_urls.add(urlString);
        if(index >= 0)
            this.cancel(true);
    }

    protected String doInBackground(Integer... params) {
        String result = null;
        InputStream in = null;
        OutputStream out = null;

        try {
            // Creates the output directory and any missing parents before the file is opened.
            new File(outputDir).mkdirs();
            URL url = new URL(urlString);
            String fileName = urlString.substring(urlString.lastIndexOf('/') + 1, urlString.length());
            String fileLocation = outputDir + "/" + fileName;

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // HttpURLConnection returns -1 when the server does not report a length, and that
            // value is passed on as the progress maximum.
            int totalSize = connection.getContentLength();
            int downloadedSize = 0;
            // An initial 0-of-total update lets a listener show the expected size before any bytes
            // arrive.
            publishProgress(downloadedSize, totalSize);

            in = connection.getInputStream();
            out = new FileOutputStream(fileLocation);

            byte[] buffer = new byte[1024];
            int bufferLength;
            while((bufferLength = in.read(buffer)) != -1) {
                downloadedSize += bufferLength;
                publishProgress(downloadedSize, totalSize);

                out.write(buffer, 0, bufferLength);
            }

            out.flush();
            // Set only after every chunk is written and flushed; any exception leaves it null,
            // which onPostExecute turns into a failed event.
            result = fileLocation;
        }
        catch(Exception e) {
            LOG.e(e.toString());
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

    protected void onPostExecute(String result) {
        // Here or in onCancelled the URL is removed, allowing it to be downloaded again.
        downloading_urls.remove(urlString);
        done(result, urlString, result != null);
    }

    /**
     * onPostExecute is skipped, so the URL is removed from downloading_urls here.
     */
    protected void onCancelled() {
        LOG.l("onCancelled: " + urlString);
        downloading_urls.remove(urlString);
        done(null, urlString, false);
    }

    private void done(String fileLocation, String url, boolean result) {
        // The file path is null for failed or cancelled downloads; the URL is always present.
        SparseArray<Object> userInfo = new SparseArray<>();
        userInfo.put(Event.UserInfoFilePathKey, fileLocation);
        userInfo.put(Event.UserInfoURLKey, url);
        Event event = new Event(eventId, result, userInfo);

        // The handler runs before the event is posted to the EventBus.
        if(handler != null)
            handler.onEvent(event);

        Event.post(event);
    }
}
