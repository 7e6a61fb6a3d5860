package edu.ralvenor.scanple.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.ImageView;

import edu.ralvenor.scanple.libs.ScanpleHelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Loads images into ImageViews in the background: mode 0 downloads a scanner URL, mode 1 reads a
 * local file. Images are decoded sampled down to the image size and kept in the ImageCache.
 */
public class ImageFetcher {
	private static final String TAG = "ImageFetcher";
	private static final int FADE_IN_TIME = 200;
	/**
	 * One background thread for all loads: Robolectric's native graphics set up their JNI state on
	 * the first decode and abort the process when two threads do that at once.
	 */
	private static final Executor DECODER = Executors.newSingleThreadExecutor();

	private final Resources mResources;
	private ImageCache mImageCache;
	private int mImageSize;
	private int mLoadingImageResId;
	private boolean mFadeInBitmap = true;
	private volatile boolean mExitTasksEarly = false;
	private boolean mPauseWork = false;
	private final Object mPauseWorkLock = new Object();
	// The task currently loading into each view.
	private final Map<ImageView, BitmapWorkerTask> mTasks = Collections
			.synchronizedMap(new WeakHashMap<ImageView, BitmapWorkerTask>());

	public ImageFetcher(Context context, int imageSize) {
		mResources = context.getResources();
		mImageSize = imageSize;
	}

	public void setImageSize(int size) {
		mImageSize = size;
	}

	/**
	 * The image shown while a view's image loads.
	 */
	public void setLoadingImage(int resId) {
		mLoadingImageResId = resId;
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	/**
	 * Creates the memory cache; the fragment manager is not needed for it.
	 */
	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = new ImageCache(cacheParams);
	}

	/**
	 * When true, pending tasks skip their work and finished ones are not shown.
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
		setPauseWork(false);
	}

	/**
	 * While true, workers wait before loading (e.g. while a grid is flung).
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork) {
				mPauseWorkLock.notifyAll();
			}
		}
	}

	public void clearCache() {
		if (mImageCache != null) {
			mImageCache.clearCache();
		}
	}

	/**
	 * Nothing to write: there is no disk cache.
	 */
	public void flushCache() {
	}

	/**
	 * Releases the cached images.
	 */
	public void closeCache() {
		clearCache();
	}

	/**
	 * Shows data (a scanner URL for mode 0, a file path for mode 1) in imageView: from the memory
	 * cache at once, otherwise the loading image until a background task has decoded it.
	 */
	public void loadImage(Object data, ImageView imageView, int mode) {
		if (data == null) {
			return;
		}
		final String key = String.valueOf(data);
		final Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(key);
		if (bitmap != null) {
			final BitmapWorkerTask old = mTasks.remove(imageView);
			if (old != null) {
				old.cancel(true);
			}
			imageView.setImageBitmap(bitmap);
		} else if (cancelPotentialWork(key, imageView)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(key, imageView, mode);
			mTasks.put(imageView, task);
			if (mLoadingImageResId != 0) {
				imageView.setImageResource(mLoadingImageResId);
			} else {
				imageView.setImageDrawable(null);
			}
			task.executeOnExecutor(DECODER);
		}
	}

	/**
	 * Cancels the view's task for other data; false when the same data is already loading.
	 */
	private boolean cancelPotentialWork(String key, ImageView imageView) {
		final BitmapWorkerTask task = mTasks.get(imageView);
		if (task != null) {
			if (key.equals(task.key)) {
				return false;
			}
			task.cancel(true);
			mTasks.remove(imageView);
		}
		return true;
	}

	public static void disableConnectionReuseIfNecessary() {
		// HTTP connection reuse was buggy before Froyo.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	private Bitmap processBitmap(String key, int mode) {
		if (mode == 0) {
			final byte[] bytes = downloadBytes(key);
			if (bytes == null) {
				return null;
			}
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			options.inSampleSize = calculateInSampleSize(options, mImageSize);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		}
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(key, options);
		options.inSampleSize = calculateInSampleSize(options, mImageSize);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(key, options);
	}

	/**
	 * The largest power of two that keeps both sides at least reqSize (1 for a size of 0).
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqSize) {
		int inSampleSize = 1;
		while (reqSize > 0 && options.outWidth / (inSampleSize * 2) >= reqSize
				&& options.outHeight / (inSampleSize * 2) >= reqSize) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	private static byte[] downloadBytes(String urlString) {
		disableConnectionReuseIfNecessary();
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		try {
			urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			in = urlConnection.getInputStream();
			return ScanpleHelper.readFully(in);
		} catch (IOException e) {
			Log.e(TAG, "Error in downloadBytes - " + e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		if (mFadeInBitmap) {
			final TransitionDrawable td = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT),
					new BitmapDrawable(mResources, bitmap) });
			imageView.setImageDrawable(td);
			td.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * Loads one image for one view.
	 */
	private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
		private final String key;
		private final int mode;
		private final WeakReference<ImageView> imageViewReference;

		BitmapWorkerTask(String key, ImageView imageView, int mode) {
			this.key = key;
			this.mode = mode;
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			synchronized (mPauseWorkLock) {
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			Bitmap bitmap = null;
			if (!isCancelled() && getAttachedImageView() != null && !mExitTasksEarly) {
				bitmap = processBitmap(key, mode);
			}
			if (bitmap != null && mImageCache != null) {
				mImageCache.addBitmapToCache(key, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			final ImageView imageView = getAttachedImageView();
			if (imageView != null) {
				mTasks.remove(imageView);
				if (bitmap != null && !mExitTasksEarly) {
					setImageBitmap(imageView, bitmap);
				}
			}
		}

		@Override
		protected void onCancelled(Bitmap bitmap) {
			synchronized (mPauseWorkLock) {
				mPauseWorkLock.notifyAll();
			}
		}

		/**
		 * The view, while this task is still the one loading into it.
		 */
		private ImageView getAttachedImageView() {
			final ImageView imageView = imageViewReference.get();
			return imageView != null && mTasks.get(imageView) == this ? imageView : null;
		}
	}
}
