/*
 * Lazily builds one process-wide Volley request queue, plus an ImageLoader whose in-memory cache
 * maps each URL to its decoded bitmap and keeps the most recently used ones.
 */
package net.sylavel.klpga.banner;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The app's one shared Volley queue, with an ImageLoader over an in-memory bitmap cache.
 */
public class CustomVolleyRequestQueue {
    /**
     * Counts bitmaps, not bytes: LruCache's default sizeOf is 1, so twenty entries fit whatever
     * their size.
     */
    private static final int CACHE_ENTRIES = 20;

    private static CustomVolleyRequestQueue mInstance;
    private final RequestQueue mRequestQueue;
    private final ImageLoader mImageLoader;

    private CustomVolleyRequestQueue(Context context) {
        // Only the application context is handed to Volley, so the singleton does not keep hold of
        // the activity that first asked for it.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(CACHE_ENTRIES);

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

    /**
     * Synchronized so that two first callers cannot build two queues. The context passed on any
     * later call is ignored.
     */
    public static synchronized CustomVolleyRequestQueue getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CustomVolleyRequestQueue(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
