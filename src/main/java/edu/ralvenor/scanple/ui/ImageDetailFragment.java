package edu.ralvenor.scanple.ui;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * One page of the detail screen: a zoomable image (PhotoView, an ImageView with its own
 * PhotoViewAttacher) loaded through the activity's ImageFetcher. A path starting with "http" is
 * fetched from the scanner, anything else is read as a local file. Taps go to the activity's
 * onPhotoTap.
 */
public class ImageDetailFragment extends Fragment {

	private static final String IMAGE_DATA_EXTRA = "extra_image_data";

	private String mImagePath;
	private PhotoView mImageView;

	public static ImageDetailFragment newInstance(String path) {
		ImageDetailFragment f = new ImageDetailFragment();
		Bundle args = new Bundle();
		args.putString(IMAGE_DATA_EXTRA, path);
		f.setArguments(args);
		return f;
	}

	/** A file Uri is loaded by its path, any other Uri by its string. */
	public static ImageDetailFragment newInstance(Uri uri) {
		return newInstance("file".equals(uri.getScheme()) ? uri.getPath() : uri.toString());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImagePath = getArguments() != null ? getArguments().getString(IMAGE_DATA_EXTRA) : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mImageView = new PhotoView(getActivity());
		mImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		if (getActivity() instanceof PhotoViewAttacher.OnPhotoTapListener) {
			mImageView.setOnPhotoTapListener((PhotoViewAttacher.OnPhotoTapListener) getActivity());
		}
		return mImageView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mImagePath != null && getActivity() instanceof ImageDetailActivity) {
			((ImageDetailActivity) getActivity()).getImageFetcher().loadImage(mImagePath, mImageView,
					mImagePath.startsWith("http") ? 0 : 1);
		}
	}

	/** Stops showing this page's image; the pager calls it when the page is dropped. */
	public void cancelWork() {
		if (mImageView != null) {
			mImageView.setImageDrawable(null);
		}
	}
}
