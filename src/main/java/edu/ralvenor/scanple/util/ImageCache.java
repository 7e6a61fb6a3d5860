package edu.ralvenor.scanple.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of decoded images, keyed by their data (URL or path). There is no disk cache.
 */
public class ImageCache {

	private final LruCache<String, Bitmap> mMemoryCache;

	public ImageCache(ImageCacheParams cacheParams) {
		// Sizes are in kilobytes.
		mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				final int size = bitmap.getByteCount() / 1024;
				return size == 0 ? 1 : size;
			}
		};
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	public void clearCache() {
		mMemoryCache.evictAll();
	}

	/**
	 * Settings of an ImageCache.
	 */
	public static class ImageCacheParams {
		// 5 MB unless a percentage is set.
		private int memCacheSize = 5 * 1024;

		/**
		 * uniqueName would name a disk cache; only the memory cache exists.
		 */
		public ImageCacheParams(Context context, String uniqueName) {
		}

		/**
		 * Sets the memory cache to the given fraction (e.g. 0.25f) of the app's maximum memory.
		 */
		public void setMemCacheSizePercent(float percent) {
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}
}
