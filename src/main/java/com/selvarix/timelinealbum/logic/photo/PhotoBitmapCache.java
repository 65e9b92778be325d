/*
 * Keeps two process-wide bitmap caches, created lazily on first request: large images with room
 * for 3 entries and thumbnails with 1000, both BitmapQueueCache behind the BitmapCache interface.
 * The queue cache stores keys in insertion order and, when full, evicts the oldest, recycling its
 * bitmap. BitmapLruCache is another BitmapCache, bounded by bytes, that recycles bitmaps as
 * LruCache drops them.
 */
package com.selvarix.timelinealbum.logic.photo;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class PhotoBitmapCache {
    private volatile static BitmapCache largePicCache;
    private volatile static BitmapCache thumbPicCache;
    private static final int THUMB_BITMAP_SIZE = 1000;
    private static final int LARGE_BITMAP_SIZE = 3;

    public static BitmapCache getLargePicCache() {

        if (largePicCache == null) {
            largePicCache = new BitmapQueueCache(LARGE_BITMAP_SIZE);
        }
        return largePicCache;
    }

    public static BitmapCache getThumbPicCache() {
        if (thumbPicCache == null) {
            thumbPicCache = new BitmapQueueCache(THUMB_BITMAP_SIZE);
        }
        return thumbPicCache;
    }

    public static interface BitmapCache {
        public Bitmap getBitmap(String key);

        public void putBitmap(String key, Bitmap bitmap);

        public void clearAll();
    }

    public static class BitmapQueueCache extends HashMap<String, Bitmap>
            implements BitmapCache {
        /**
         * Keys in insertion order; the bounded queue holds at most count keys, so add throws once
         * it is full.
         */
        private Queue<String> queue;
        private int count;

        public BitmapQueueCache(int count) {
            super(count);
            queue = new LinkedBlockingQueue<String>(count);
            this.count = count;
        }

        private static final long serialVersionUID = -6807637823758604314L;

        @Override
        public void putBitmap(String key, Bitmap bitmap) {
            Log.d("TimeAlbum", queue.size() + "");
            // A key already queued only takes the new bitmap, so it is never queued twice.
            if (queue.contains(key)) {
                put(key, bitmap);
                return;
            }
            // Evicts the oldest key first. With count 3 and keys a, b, c, putting d polls a,
            // recycles and removes its bitmap, and leaves b, c, d.
            if (queue.size() >= count) {
                String oldKey = queue.poll();
                removeKey(oldKey);
            }
            // add throws IllegalStateException on a full bounded queue; the handler evicts one
            // more old key, and the new key is then stored in the map below without taking a queue
            // slot.
            try {
                queue.add(key);
            } catch (IllegalStateException e) {
                if (queue.size() >= count) {
                    String oldKey = queue.poll();
                    removeKey(oldKey);
                }
            }
            put(key, bitmap);
        }

        private void removeKey(String key) {
            // Only keys with a non-null bitmap are recycled and dropped from the map; recycling
            // affects every holder of that bitmap.
            Bitmap bitmap = get(key);
            if (bitmap != null) {
                try {
                bitmap.recycle();
                remove(key);
                Log.d("TimeAlbum", "removed "+ key);
                } catch (NullPointerException e) {
                }
            }
        }

        @Override
        public Bitmap getBitmap(String key) {
            return get(key);
        }

        @Override
        public void clearAll() {
            // Keys are copied first so the queue is emptied before each bitmap is recycled and
            // removed from the map.
            Queue<String> remove = new LinkedBlockingQueue<String>();
            remove.addAll(queue);
            queue.removeAll(remove);
            for (String key : remove) {
                Log.d("TimeAlbum", "remove key "+ key);
                removeKey(key);
            }
        }
    }

    public static class BitmapLruCache extends LruCache<String, Bitmap>
            implements BitmapCache {
        /**
         * Byte budget of width times height times 4, times count; 100 by 100 with count 10 gives
         * 400,000 bytes.
         */
        public BitmapLruCache(int width, int height, int count) {
            // Four bytes a pixel, as sizeOf counts them.
            super(width * height * 4 * count);
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue,
                                    Bitmap newValue) {
            Log.d("TA","BitmapLruCache entryRemoved");
            super.entryRemoved(evicted, key, oldValue, newValue);
            // Skips recycling when the same bitmap is put again under its key; on eviction
            // newValue is null, so the old bitmap is recycled.
            if (oldValue != newValue)
                oldValue.recycle();
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // On older levels, row bytes times height gives the byte count.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                return value.getByteCount();
            }
            return value.getRowBytes() * value.getHeight();
        }

        @Override
        public void putBitmap(String key, Bitmap bitmap) {
            put(key, bitmap);

        }

        @Override
        public Bitmap getBitmap(String key) {
            return get(key);
        }

        @Override
        public void clearAll() {
        }
    }
}
