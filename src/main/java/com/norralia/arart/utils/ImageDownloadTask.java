/*
 * Fetches a bitmap for one URL on a background thread, trying Cache.fileCachedBitmapFromURL first
 * and decoding the network stream only on a miss, then hands any bitmap it got to
 * Cache.storeCacheBitmap. A static list of in-flight URLs, added to in onPreExecute and cleared in
 * onPostExecute, lets one task per URL run at a time.
 */
package com.norralia.arart.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class ImageDownloadTask extends AsyncTask<Void,Void,Bitmap>
{
  private String url;

  public ImageDownloadTask(String url)
  {
    this.url=url;
 }

  @Override
  public void onPreExecute()
  {
    // A duplicate cancels itself, so AsyncTask ends it through the empty onCancelled instead of
    // onPostExecute and it posts nothing.
    if(downloading_urls.indexOf(url)<0) downloading_urls.add(url);
    else cancel(true);
  }

  private static  ArrayList<String> downloading_urls=new ArrayList<String>();

  @Override
  protected Bitmap doInBackground(Void... v)
  {
    Bitmap bitmap=Cache.fileCachedBitmapFromURL(url);
    if(bitmap==null)
    {
      InputStream in=null;
      try
      {
        in=new URL(url).openStream();
        bitmap= BitmapFactory.decodeStream(in);
      }
      catch(Exception e)
      {
        // A malformed URL, network error or undecodable stream leaves bitmap null, so nothing is
        // cached or posted.
        LOG.e(e.toString());
      }
      finally
      {
        if(in!=null)
        {
          try{in.close();}catch(IOException ie){}
        }
      }
    }
    if(bitmap!=null)
    {
      Cache.storeCacheBitmap(url, bitmap);
    }
    return bitmap;
  }

  @Override
  protected void onCancelled()
  {
  }

  @Override
  protected void onPostExecute(Bitmap bmp)
  {
    // Removed whether or not decoding worked, so a later task can retry the URL.
    downloading_urls.remove(url);
    if(bmp!=null)
    {
      SparseArray<Object> info=new SparseArray<Object>();
      // The event carries the bitmap and the URL, and is posted only when decoding succeeded.
      info.put(Event.UserInfoBitmapKey,bmp);
      info.put(Event.UserInfoURLKey,url);
      Event.post(Event.onBitmapDownLoaded,true,info);
    }
  }
}
