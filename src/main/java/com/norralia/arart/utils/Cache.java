/*
 * Caches bitmaps in two layers, keyed by the MD5 hex of a URL: an in-memory LruCache sized to one
 * eighth of the app's memory class, and PNG files named CACHE_<key> in the ARCache folder of
 * internal storage. storeCacheBitmap fills memory at once and writes the file on a new thread.
 * cachedBitmap checks memory first and falls back to the file, either synchronously or by reading
 * on the app thread and returning the result through App.post. Both layers are created lazily, and
 * the first file access in a process deletes cache files older than ten days.
 */
package com.norralia.arart.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Cache {
    private final static String CACHE_DIR = "ARCache";
    private final static String CACHE_PREFIX = "CACHE_";
    /**
     * 1000 * 60 * 60 * 24 * 10 = 864,000,000 ms, which is ten days; the int product stays below
     * the int limit.
     */
    private final static long REMOVE_FILE_PERIOD = 1000 * 60 * 60 * 24 * 10;
    /**
     * Guards the one-time cleanup in initFileCache; being static, it stays true for the rest of
     * the process.
     */
    private static boolean pastfilesRemoved = false;
    private static LruCache<String, Bitmap> memoryCache;

    private static void initMemCache() {
        if(memoryCache != null)
            return;

        final int maxMemory = 1024 * 1024 * ((ActivityManager) App.context().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // Sizes are counted in bytes through sizeOf; e.g. a memory class of 64 gives 67,108,864
        // bytes and a cache of 8,388,608 bytes.
        final int cacheSize = maxMemory / 8;

        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bmp) {
                return bmp.getByteCount();
            }
        };
    }

    public static void storeMemoryCacheBitmap(String key, Bitmap bmp) {
        // The lookup also runs initMemCache, so memoryCache is non-null for the put; an entry
        // already under the key is kept, not replaced.
        if(memoryCachedBitmap(key) == null)
            memoryCache.put(key, bmp);
    }

    public static Bitmap memoryCachedBitmap(String key) {
        initMemCache();
        return memoryCache.get(key);
    }

    public static Bitmap memoryCachedBitmapFromURL(String url) {
        return memoryCachedBitmap(md5(url));
    }

    private static void initFileCache() {
        if(! pastfilesRemoved) {
            pastfilesRemoved = true;
            removePastFiles();
        }

        FileUtils.makeDir(CACHE_DIR);
    }

    public static void storeFileCacheBitmap(String key, Bitmap bmp) {
        initFileCache();
        FileUtils.writeFile(bmp, CACHE_DIR + "/" + CACHE_PREFIX + key);
    }

    public static Bitmap fileCachedBitmap(String key) {
        initFileCache();
        return FileUtils.readBitmapFile(CACHE_DIR + "/" + CACHE_PREFIX + key);
    }

    public static Bitmap fileCachedBitmapFromURL(String url) {
        return fileCachedBitmap(md5(url));
    }

    public static void asyncStoreFileCacheBitmap(final String key, final Bitmap bmp) {
        new Thread(new Runnable() {
            public void run() {
                Cache.storeFileCacheBitmap(key, bmp);
            }
        }).start();
    }

    public static void asyncFileCachedBitmap(final String key, final IBitmapHandler handler) {
        // The read and decode run on the app thread; the handler is called through App.post.
        App.postThread(new Runnable() {
            public void run() {
                final Bitmap bmp = Cache.fileCachedBitmap(key);
                App.post(new Runnable() {
                    public void run() {
                        handler.onBitmap(bmp);
                    }
                });
            }
        });
    }

    public static void storeCacheBitmap(String url, Bitmap bmp) {
        String key = md5(url);
        storeMemoryCacheBitmap(key, bmp);
        asyncStoreFileCacheBitmap(key, bmp);
    }

    public static Bitmap cachedBitmap(String url) {
        String key = md5(url);
        Bitmap bmp = memoryCachedBitmap(key);
        if(bmp == null)
            bmp = fileCachedBitmap(key);

        return bmp;
    }

    public static void cachedBitmap(String url, IBitmapHandler handler) {
        String key = md5(url);
        Bitmap bmp = memoryCachedBitmap(key);
        // On a memory hit the handler is called synchronously on the caller's thread; on a miss it
        // is called later through App.post, with null if no readable file exists.
        if(bmp == null)
            asyncFileCachedBitmap(key, handler);
        else
            handler.onBitmap(bmp);
    }

    public static String md5(String str) {
        String digest = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(str.getBytes());
            byte[] bytes = messageDigest.digest();

            StringBuilder builder = new StringBuilder();
            // Each byte becomes the hex of its unsigned value, e.g. 0xAB gives "ab" and 0x0A gives
            // "a".
            for(byte b : bytes)
                builder.append(Integer.toHexString(0xFF & b));

            digest = builder.toString();
        }
        catch(NoSuchAlgorithmException e) {
            // If MD5 is unavailable, the method returns null.
            LOG.e(e.toString());
        }

        return digest;
    }

    public static void removeFiles(long period) {
        // Remove cache files older than the given period
        File[] files = new File(FileUtils.getFilePath() + "/" + CACHE_DIR).listFiles();
        if(files == null)
            return;

        long now = System.currentTimeMillis();
        // Walks the array from last to first; files without the CACHE_ prefix are left alone.
        for(int i = files.length; i > 0; i--) {
            File file = files[i - 1];
            if(! file.getName().startsWith(CACHE_PREFIX))
                continue;

            // With period 0, as removeAllFiles passes, every prefixed file last modified before
            // now is deleted.
            if(file.lastModified() + period < now)
                file.delete();
        }
    }

    public static void removePastFiles() {
        removeFiles(REMOVE_FILE_PERIOD);
    }

    public static void removeAllFiles() {
        removeFiles(0);
    }

    public static void clearCache() {
        // Only the memory layer is emptied; cache files stay until removeFiles deletes them.
        if(memoryCache != null)
            memoryCache.evictAll();
    }
}
