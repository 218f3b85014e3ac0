/*
 * Runs posted Runnables one at a time, in post order, on a dedicated HandlerThread.
 */
package com.norralia.arart.utils;

import android.os.Handler;
import android.os.HandlerThread;

// Thread module

public class ThreadHandler
{
  private Handler mHandler;

  public ThreadHandler(String label)
  {
    HandlerThread thread=new HandlerThread(label);
    thread.start();
    // getLooper waits for the started thread to prepare its looper.
    mHandler=new Handler(thread.getLooper());
  }

  public ThreadHandler()
  {
    this("");
  }

  public void post(Runnable runnable)
  {
    mHandler.post(runnable);
  }

}
