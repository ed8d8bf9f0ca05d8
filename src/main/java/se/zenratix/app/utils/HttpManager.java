/*
 * Keeps one process-wide Volley request queue and an image loader built on that queue, both
 * created by init. init must run before addToRequestQueue or getImageLoader, because both read the
 * static fields that init sets. Calling init again replaces the queue, the loader and its bitmap
 * cache.
 */
package se.zenratix.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley queue that every request goes through, and the image loader that shares it.
 */
public class HttpManager {

    /**
     * Bitmaps kept in memory by the image loader.
     */
    private static final int IMAGE_CACHE_SIZE = 20;

    private static RequestQueue mRequestQueue;
    private static ImageLoader mImageLoader;

    public synchronized static void init(Context context) {
        mRequestQueue = Volley.newRequestQueue(context);
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            // LruCache's default sizeOf counts each entry as 1, so this holds at most 20 bitmaps
            // whatever their byte size, and the least recently used URL is dropped first.
            private final LruCache<String, Bitmap> mCache = new LruCache<>(IMAGE_CACHE_SIZE);

            @Override
            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }
        });
    }

    public static void addToRequestQueue(Request request) {
        mRequestQueue.add(request);
    }

    public static ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
