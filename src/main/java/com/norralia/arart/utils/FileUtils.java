/*
 * Reads, writes, copies, checks and deletes files, resolving every plain file name against the
 * app's internal files directory from getFilePath, and reads assets through App's resources.
 * Failures are logged and turned into false, null or no effect instead of being thrown, so callers
 * must check return values. Bitmaps are written as PNG and read by decoding a stream; text comes
 * from default-charset bytes or from asset lines.
 */
package com.norralia.arart.utils;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public class FileUtils {
    public static boolean writeFile(String str, String fileName) {
        // The string's bytes use the platform default charset.
        return writeFile(str.getBytes(), fileName);
    }

    public static void writeFile(Bitmap bmp, String fileName) {
        // The boolean result of the three-argument overload is dropped here.
        writeFile(bmp, getFilePath(), fileName);
    }

    public static boolean writeFile(Bitmap bmp, String targetDir, String fileName) {
        try {
            String fileLocation = targetDir + "/" + fileName;
            FileOutputStream fos = new FileOutputStream(fileLocation);
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            return true;
        }
        catch(Exception e) {
            LOG.e(e.toString());
            return false;
        }
    }

    private static boolean writeFile(byte[] data, String fileName) {
        try {
            String fileLocation = getFilePath() + "/" + fileName;
            FileOutputStream fos = new FileOutputStream(fileLocation);
            try {
                // The inner finally closes the stream even when the write fails; the outer catch
                // then logs the error and returns false.
                fos.write(data, 0, data.length);
            }
            finally {
                fos.close();
            }
            return true;
        }
        catch(Exception e) {
            LOG.e(e.toString());
            return false;
        }
    }

    public static String readTextFile(String fileName) {
        byte[] data = readFile(fileName);
        if(data != null)
            return new String(data);
        else
            return null;
    }

    public static Bitmap readBitmapFileFromAsset(String fileName) {
        try {
            AssetManager assetManager = App.res().getAssets();
            InputStream is = assetManager.open(fileName);
            Bitmap bmp = BitmapFactory.decodeStream(is);
            is.close();
            return bmp;
        }
        catch(FileNotFoundException e) {
            // A missing asset is logged at debug level and gives null; other I/O errors are logged
            // as errors.
            LOG.d("NotFound:" + fileName);
            return null;
        }
        catch(IOException e) {
            LOG.e(e.toString());
            return null;
        }
    }

    public static Bitmap readBitmapFile(String fileName) {
        try {
            String fileLocation = getFilePath() + "/" + fileName;
            FileInputStream fis = new FileInputStream(fileLocation);
            Bitmap bmp = BitmapFactory.decodeStream(fis);
            fis.close();
            return bmp;
        }
        catch(FileNotFoundException e) {
            LOG.d("NotFound:" + fileName);
            return null;
        }
        catch(IOException e) {
            LOG.e(e.toString());
            return null;
        }
    }

    private static byte[] readFile(String fileName) {
        try {
            String fileLocation = getFilePath() + "/" + fileName;
            FileInputStream fis = new FileInputStream(fileLocation);
            // The buffer size comes from available() on the just-opened stream.
            int size = fis.available();
            byte[] buffer = new byte[size];
            fis.read(buffer);
            fis.close();

            return buffer;
        }
        catch(FileNotFoundException e) {
            LOG.d("NotFound:" + fileName);
            return null;
        }
        catch(IOException e) {
            LOG.e(e.toString());
            return null;
        }
    }

    public static String readAssetTextFile(String fileName) {
        String result = null;
        try {
            InputStream is = App.res().getAssets().open(fileName);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuilder builder = new StringBuilder();

            String str;
            // readLine strips line terminators and no separator is appended, so a file holding
            // "a\nb" yields "ab".
            while((str = br.readLine()) != null)
                builder.append(str);

            result = builder.toString();
            br.close();
        }
        catch(IOException e) {
            LOG.e(e.toString());
        }

        // Null when the asset cannot be opened or read.
        return result;
    }

    public static void copyAssetFile(String assetFileName, String destFileName) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = App.res().getAssets().open(assetFileName);
            // destFileName is relative to the files directory, unlike AssetFileCopyTask, whose
            // output path is used as given.
            out = new FileOutputStream(getFilePath() + "/" + destFileName);

            byte[] buffer = new byte[1024];
            int bufferLength;
            while((bufferLength = in.read(buffer)) != -1)
                out.write(buffer, 0, bufferLength);

            out.flush();
        }
        catch(IOException e) {
            // Errors are only logged; the method returns nothing either way.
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
    }

    public static void removeFile(String fileName) {
        remove(new File(getFilePath() + "/" + fileName));
    }

    /**
     * Deletes the children before the directory itself, because File.delete does not remove a
     * non-empty directory; a plain file skips the loop.
     */
    private static void remove(File file) {
        // Recursive remove
        if(file.isDirectory())
            for(String fileName : file.list())
                remove(new File(file, fileName));

        file.delete();
    }

    public static boolean existsFile(String fileName) {
        File file = new File(getFilePath() + "/" + fileName);
        return file.exists();
    }

    public static boolean existsDir(String dirName) {
        File dir = new File(getFilePath() + "/" + dirName);
        // False when the path exists but is a file.
        return dir.exists() && dir.isDirectory();
    }

    public static boolean existsAssetFile(String assetDir, String fileName) {
        try {
            // Matches only an exact name directly inside assetDir; a listing error gives false.
            List<String> files = Arrays.asList(App.res().getAssets().list(assetDir));
            return files.contains(fileName);
        }
        catch(IOException e) {
            LOG.e(e.toString());
            return false;
        }
    }

    public static String getFilePath() {
        return App.context().getFilesDir().getPath();
    }

    public static void makeDir(String dirName) {
        File dir = new File(getFilePath() + "/" + dirName);
        // mkdirs also creates missing parents, so nested names such as "a/b" work.
        if(! dir.exists())
            dir.mkdirs();
    }

    public static File[] getFiles(String dirName) {
        // listFiles returns null when the directory is missing or is not a directory.
        return (new File(getFilePath() + "/" + dirName)).listFiles();
    }
}
