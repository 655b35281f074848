/*
 * Eagerly created singleton that holds a fixed thread pool and an LRU bitmap cache measured in
 * kilobytes. release shuts down the pool, empties the cache and the task lists, and clears the
 * static instance. Nothing in this class creates the singleton again after release.
 */
package org.ixvoro.slideshow.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.ixvoro.slideshow.save.VideoParam;

public class BitmapCache {

    private static BitmapCache instance = new BitmapCache();

    private LruCache<String, Bitmap> cache = null;
    private boolean released = false; //is released?

    private ThreadPoolExecutor executor = null;

    private BitmapCache() {

        int numCores = Runtime.getRuntime().availableProcessors();
        // Uses at least four threads: 2 cores gives 4 workers and 8 cores gives 8.
        int workers = numCores >= 4 ? numCores : 4;
        executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(workers);

        // A quarter of the maximum heap, in KB. For example, a 256 MB heap is 262144 KB, giving a
        // cache of 65536 KB.
        final int cacheSize = (int) ((Runtime.getRuntime().maxMemory() / 1024)) / 4;
        // If construction fails, cache stays null, and release checks for that.
        try {
            cache = new LruCache<String, Bitmap>(cacheSize) {
                // 测量每个bitmap的大小（KB），默认实现是返回条目的个数
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Returns KB so that it uses the same unit as maxSize. A 1080x1920 ARGB_8888
                    // bitmap has 4320 row bytes × 1920 rows / 1024 = 8100 KB. A bitmap under 1 KB
                    // counts as 0.
                    return value.getRowBytes() * value.getHeight() / 1024;
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }


    private ArrayList<Object> pendingTasks = new ArrayList();
    private ArrayList<Object> finishedTasks = new ArrayList();

    public void release() {
        // The flag makes a second call a no-op.
        if (released) return;
        released = true;
        if (executor != null) {
            try {
                // shutdownNow interrupts running tasks and drops queued ones. The finally block
                // still nulls the field if it throws.
                executor.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                executor = null;
            }
        }
        if (cache != null) {
            cache.evictAll();
            cache = null;
        }
        if (pendingTasks != null) {
            pendingTasks.clear();
            pendingTasks = null;
        }
        if (finishedTasks != null) {
            finishedTasks.clear();
            finishedTasks = null;
        }
        instance = null;

    }


    private boolean paused = false;


    private int targetWidth = VideoParam.VIDEO_WIDTH;

    private int maxCount = 50;

}
