/*
 * Keeps downloaded album art in a process-wide cache of at most twelve bitmaps, evicting the least
 * recently used. getBigImage reads it, and fetch fills it from a new thread.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Album art by url. fetch loads a url's image off the main thread; a load that fails leaves the
 * cache as it was.
 */
public final class AlbumArtCache {

    private static final String TAG = "AlbumArtCache";
    /**
     * LruCache counts entries here, not bytes, so the limit is twelve images of any size.
     */
    private static final int MAX_IMAGES = 12;
    private static final AlbumArtCache sInstance = new AlbumArtCache();

    private final LruCache<String, Bitmap> mCache = new LruCache<>(MAX_IMAGES);

    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    public Bitmap getBigImage(String url) {
        return mCache.get(url);
    }

    /** Loads the url's image into the cache, then runs onLoaded on the main thread. */
    public void fetch(final String url, final Runnable onLoaded) {
        // Each call starts its own thread, so two fetches of one url both download.
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // Data that doesn't decode gives a null bitmap: nothing is cached and onLoaded
                // never runs.
                if (bitmap != null) {
                    mCache.put(url, bitmap);
                    new Handler(Looper.getMainLooper()).post(onLoaded);
                }
            } catch (IOException e) {
                Log.w(TAG, "album art not loaded: " + url, e);
            }
        }).start();
    }
}
