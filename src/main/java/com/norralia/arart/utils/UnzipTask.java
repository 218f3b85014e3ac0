/*
 * Extracts the zip at zipFilePath into outputDir on a background thread, sending progress to
 * progressHandler and the outcome to handler.onBool. Progress is the byte position of the archive
 * file's channel against the archive's length, so it tracks compressed bytes consumed, not bytes
 * written. Both cancellation and completion go through done, so handler hears the outcome either
 * way.
 */
package com.norralia.arart.utils;

import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipTask extends AsyncTask<Integer,Integer,Boolean>
{
  private String zipFilePath;
  private String outputDir;
  private IBoolHandler handler;
  private IProgressHandler progressHandler;

  public UnzipTask(String src,String dst,IBoolHandler handler,IProgressHandler progressHandler)
  {
    this.zipFilePath =src;
    this.outputDir=dst;
    this.handler=handler;
    this.progressHandler=progressHandler;
  }

  @Override
  public void onPreExecute()
  {
  }

  @Override
  protected Boolean doInBackground(Integer... params)
  {
    File dir=new File(outputDir);
    dir.mkdirs();
    File zipfile=new File(zipFilePath);
    int total=(int)(zipfile.length());
    boolean success=false;

    ZipInputStream zin=null;
    try
    {
      FileInputStream fs=new FileInputStream(zipfile.getCanonicalFile());
      // The channel shares its position with fs, so it shows how far ZipInputStream, including its
      // read-ahead, has read.
      FileChannel fc=fs.getChannel();
      zin=new ZipInputStream(fs);
      // Both sides are canonical, so ".." and links resolve before comparing.
      String dirPath=dir.getCanonicalPath();
      while(true)
      {
        ZipEntry entry=zin.getNextEntry();
        if(entry==null) break;
        File dstfile=new File(dirPath,entry.getName());
        // reject entries that would be written outside the output directory
        String dstPath=dstfile.getCanonicalPath();
        // With dirPath "/data/out", entry "../x" resolves to "/data/x" and throws, and the
        // separator suffix keeps "/data/outside/x" from passing as inside.
        if(!dstPath.equals(dirPath) && !dstPath.startsWith(dirPath+File.separator))
        {
          throw new IOException("Entry outside output directory: "+entry.getName());
        }
        if(!entry.isDirectory())
        {
          // An archive may list a file before, or without, its directory entry.
          dstfile.getParentFile().mkdirs();
          BufferedOutputStream ofs=new BufferedOutputStream(new FileOutputStream(dstfile));
          final int writesize=1024;
          int c;
          byte[] buf=new byte[writesize];
          // A failed read, write or final flush ends the extraction as a failure.
          try
          {
            while((c=zin.read(buf))!=-1)
            {
              ofs.write(buf,0,c);
              int p=(int)(fc.position());
              // Published after each read of up to 1024 bytes.
              publishProgress(p,total);
            }
          }
          finally
          {
            ofs.close();
          }
        }
        else
        {
          dstfile.mkdirs();
        }
          zin.closeEntry();
        // Set only after an entry is extracted, so an archive with no entries returns false, and
        // cleared by a failure in any entry.
        success=true;
      }
    }
    catch(Exception e)
    {
      // Files already extracted stay on disk when a later entry fails.
      LOG.e("ZipException: "+e);
      success=false;
    }
    finally
    {
      if(zin!=null) try{zin.close();}catch(IOException e){}
    }
    return success;
  }

  @Override
  protected void onProgressUpdate(Integer... progresses)
  {
    // Index 0 is the channel position and index 1 the archive length.
    if(progressHandler!=null) progressHandler.onProgress(progresses[0],progresses[1]);
  }


  @Override
  protected void onCancelled()
  {
    // Reports false even if some entries were already written.
    done(false);
  }

  @Override
  protected void onPostExecute(Boolean result)
  {
    done(result.booleanValue());
  }

  private void done(boolean success)
  {
    if(handler!=null) handler.onBool(success);
  }
}
