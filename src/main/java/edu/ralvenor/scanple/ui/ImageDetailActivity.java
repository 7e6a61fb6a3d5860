/*
 * Shows a full-screen, swipeable pager of images and acts on the file currently shown.
 * checkCategory reads the launching intent and fills the fragment list. It also sets CATEGORY: 0
 * for the AIR extra, 1 for LOCAL, 2 for EDITED, 3 for ACTION_VIEW and 4 for ACTION_SEND_MULTIPLE.
 * Pages for categories 0 to 2 come from the shared static lists LocalImageGridFragment.mLocalFile
 * or AirImageGridFragment.mAirFile. Page i of array_fragment_image_detail must stay aligned with
 * entry i of that list, so delete, rename and edit-insert change both lists and then call
 * notifyDataSetChanged. Menu actions first resolve url from CATEGORY and the pager position, and a
 * bound ScanpleServerService is told the list and every page change.
 */
package edu.ralvenor.scanple.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import avision.com.miscan.R;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.gallery3d.filtershow.FilterShowActivity;

import edu.ralvenor.scanple.database.FileDataSource;
import edu.ralvenor.scanple.libs.ScanpleHelper;
import edu.ralvenor.scanple.models.ScanpleFile;
import edu.ralvenor.scanple.util.ImageCache;
import edu.ralvenor.scanple.util.ImageFetcher;
import edu.ralvenor.scanple.util.MultiDownloadService;
import edu.ralvenor.scanple.util.ScanpleServerService;
import edu.ralvenor.scanple.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import myutils.DeleteAirFileDialog;
import myutils.MyLog;
import myutils.ReNameFileDialog;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 資料檢視表 Activity
 */
public class ImageDetailActivity extends SherlockFragmentActivity implements
		ViewPager.OnPageChangeListener, PhotoViewAttacher.OnPhotoTapListener, View.OnClickListener {

	/**
	 * Intent extra key for the starting page index; when it is absent, the read yields -1 and the
	 * pager stays on page 0.
	 */
	public static final String EXTRA_IMAGE = "extra_image";

	private ProgressDialog mProgressDialog;
	private ImageFetcher mImageFetcher;
	/**
	 * Its current item is the index used for both array_fragment_image_detail and the category's
	 * file list.
	 */
	private HackViewPager mPager;
	/**
	 * Static, so each onCreate replaces the shared instance with one backed by this activity's
	 * fragment list.
	 */
	public static ImagePagerAdapter mAdapter;
	private ServiceConnection conn;
	/**
	 * Null until onServiceConnected runs and again after a disconnect, which is why onPageSelected
	 * checks it.
	 */
	private ScanpleServerService serverService;
	private FileDataSource datasource;
	/**
	 * One fragment per page, built in checkCategory; index i shows the file at index i of the
	 * category's list.
	 */
	private ArrayList<ImageDetailFragment> array_fragment_image_detail;
	/**
	 * Set only when an image ACTION_VIEW intent starts the activity (CATEGORY 3).
	 */
	private ScanpleFile intentImage;
	/**
	 * For CATEGORY 3 a one-element list holding intentImage; for LOCAL and EDITED launches, the
	 * LocalImageGridFragment.mLocalFile object captured in checkCategory, assigned only when the
	 * size extra is above zero.
	 */
	private ArrayList<ScanpleFile> star_list;
	/**
	 * Captured in onPrepareOptionsMenu only for categories 1 and 2 with a non-empty local list,
	 * and otherwise null, so onPageSelected null-checks them.
	 */
	private MenuItem stared_item;
	private MenuItem unstared_item;
	private  ActionBar actionbar;
	/**
	 * True until the delayed hide runs or any menu item is chosen; it makes the first low-profile
	 * switch show the action bar for 4.5 s.
	 */
	private boolean isFirstTimeOpen ;
	private TextView  actionbar_title,actionbar_position;
	/**
	 * url holds the current file's path, refreshed at the start of onOptionsItemSelected;
	 * startCropImage, downloadDuplicate and deleteFile read it afterwards.
	 */
	private String url, deleteUri;
	/**
	 * size is the list length taken from the intent extra, not from the list itself.
	 */
	private int CATEGORY,size;
	/**
	 * Static flag cleared on every page selection.
	 */
	public static boolean isSelected;

	/**
	 * startCropImage starts the filter activity with REQUEST_CODE_GALLERY, and onActivityResult
	 * handles only that code.
	 */
	public static final int REQUEST_CODE_GALLERY      = 0x1;
	public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
	public static final int REQUEST_CODE_CROP_IMAGE   = 0x3;
	private File mFileTemp;
	static final int REQUEST_CROP_PHOTO = 200;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters here: checkCategory must fill the fragment list and set CATEGORY
		// before the adapter, the position label and the title read them.
		Log.e("HG", "====>  1  ImageDetailActivity   ========");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);
		actionbar = getSupportActionBar();
		// Pins the activity to whatever orientation the screen has now, so turning the device does
		// not recreate it.
		lockScreenOrientation();

		isFirstTimeOpen=true; 
		this.datasource = new FileDataSource(this);

		// Fetch screen height and width, to use as our max size when loading
		// images as this activity runs full screen
		final DisplayMetrics displayMetrics = new DisplayMetrics();

		Log.e("HG", "====> 111111  aaa ========");

		getWindowManager().getDefaultDisplay().getMetrics(
				displayMetrics);

		final int height = displayMetrics.heightPixels;
		final int width = displayMetrics.widthPixels;
		array_fragment_image_detail = new ArrayList<ImageDetailFragment>();
		checkCategory();

		// Use half of the longest side to resize the images. As the
		// image scaling ensures the image is larger than this, we should be
		// left with a resolution that is appropriate for both portrait and
		// landscape.
		final int longest = (height > width ? height : width) / 2;

		final ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "thumbs");
		cacheParams.setMemCacheSizePercent(0.35f); // Set memory cache
													// to 35% of
													// app memory

		// The ImageFetcher takes care of loading images into our ImageView
		// children
		// asynchronously
		mImageFetcher = new ImageFetcher(this, longest);
		// The cache is attached through the fragment manager before any page asks the fetcher for
		// an image.
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
		mImageFetcher.setImageFadeIn(false);

		// Set up ViewPager and backing adapter
		mAdapter = new ImagePagerAdapter(getSupportFragmentManager());
		// The adapter is set before the listener and the starting item, so setCurrentItem below
		// already has pages to select.
		mPager = (HackViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.setPageMargin((int) getResources().getDimension(
				R.dimen.image_detail_pager_margin));
		mPager.setOnPageChangeListener(this);
		// 設定快取的頁面數量
		mPager.setOffscreenPageLimit(1);

		// Set the current item based on the extra passed in to this
		// activity
		final int extraCurrentItem = getIntent().getIntExtra(EXTRA_IMAGE, -1);
		actionbar.setDisplayShowHomeEnabled(true);
		actionbar.setDisplayUseLogoEnabled(true);
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setCustomView(R.layout.actionbar_detail_activity);
		actionbar.setTitle("adsas");
		actionbar.setSplitBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#88000000")));
		actionbar_title = (TextView) actionbar.getCustomView()
				.findViewById(R.id.title_text);
		actionbar_position = (TextView) actionbar.getCustomView()
				.findViewById(R.id.position_text);
		// A missing extra (-1) is clamped to 0 so the label reads "1 of N"; an extra of 4 with 10
		// fragments gives "   5 of 10".
		actionbar_position.setText("   " + (Math.max(extraCurrentItem, 0) + 1) + " of "
				+ array_fragment_image_detail.size());
		actionbar_title.setOnClickListener(this);
		Log.e("HG", "====> 222222222  aaa ========");

		// CATEGORY 3 takes the last URI segment, and CATEGORY 4 leaves the title alone. The other
		// categories read the name at the pager's current item, which is still 0 here; when the
		// extra names another page, setCurrentItem below fires onPageSelected, which rewrites the
		// title.
		if (CATEGORY == 3) {
			String imageUri = getIntent().getData().toString();
			actionbar_title.setText(imageUri.split("/")[imageUri.split("/").length - 1]);
		}else if (CATEGORY != 4)
		{
			if (CATEGORY > 0)
				actionbar_title.setText(LocalImageGridFragment.mLocalFile
						.get(mPager.getCurrentItem()).getName());
			else
				actionbar_title.setText(AirImageGridFragment.mAirFile.get(
						mPager.getCurrentItem()).getName());
		}

		// The low-profile flag hides the action bar and clearing it shows the bar. The first time,
		// the bar stays up for 4500 ms; the delayed hide is skipped if a menu selection has
		// already cleared isFirstTimeOpen.
		mPager.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int vis) {
				if ((vis & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
					if(isFirstTimeOpen)
					{
						// Show the action bar briefly on first open, then hide it
						actionbar.show();
						Handler h = new Handler();
						h.postDelayed(new Runnable() {

							public void run() {
								if(isFirstTimeOpen)
								{
									actionbar.hide();
									isFirstTimeOpen=false;
								}
							}

						}, 4500);
					}
					else actionbar.hide();
				} else
					actionbar.show();  
			}
		});

		// Starting in low profile triggers the listener's first-open branch, which briefly shows
		// the action bar.
		mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

		// With -1 the pager stays on page 0 and no page-selected callback fires.
		if (extraCurrentItem != -1)
			mPager.setCurrentItem(extraCurrentItem);
		// On connect, the service gets the list matching CATEGORY, the current page and CATEGORY.
		// That list is star_list for 3, LocalImageGridFragment.mLocalFile for any other positive
		// value (including 4), and the air list for 0.
		conn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				serverService = ((ScanpleServerService.LocalBinder) service).getService();
				serverService.startServer(CATEGORY == 3 ? star_list : CATEGORY > 0 ? LocalImageGridFragment.mLocalFile
						: AirImageGridFragment.mAirFile, mPager.getCurrentItem(), CATEGORY);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				serverService = null;
			}
		};
		// BIND_AUTO_CREATE starts the service if needed; onDestroy unbinds through the same conn.
		bindService(new Intent(this, ScanpleServerService.class), conn, BIND_AUTO_CREATE);
		Log.e("HG", "====> 33333333  aaa ========");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		isFirstTimeOpen=false;
		// Resolves url for the current page; CATEGORY 4 matches no case, so url keeps its previous
		// value.
		switch (CATEGORY) {
		case 0: {
			url = AirImageGridFragment.mAirFile.get(mPager.getCurrentItem())
					.getPath();
		}
			break;
		case 1:
			url = LocalImageGridFragment.mLocalFile
					.get(mPager.getCurrentItem()).getPath();
			break;
		case 2:
			url = LocalImageGridFragment.mLocalFile
					.get(mPager.getCurrentItem()).getPath();
			break;
		case 3:
			url = intentImage.getPath();
			break;
		}

		switch (item.getItemId()) {
		// 點下箭頭時回到前一個Activity
		case android.R.id.home:

			finish();
			return true;

		case R.id.detail_open_with:
			Log.d("HG", "====>  detail_open_with");
			Intent viewIntent = new Intent();
			viewIntent.setAction(android.content.Intent.ACTION_VIEW);
			File file = new File(url);
			viewIntent.setDataAndType(Uri.fromFile(file), "image/*");
			startActivity(viewIntent);
			return true;
		// The file name is the last segment after '/', so url "/x/y/scan.jpg" gives "scan.jpg". An
		// existing copy in Utils.SCANPLE_FOLDER opens dialog type 6; otherwise the download
		// service starts at once.
		case R.id.download: {
			Log.d("HG", "====>R.id.download . CATEGORY: " + CATEGORY);
			String[] array = url.split("\\/");
			String fileName = array[array.length - 1];
			Log.i("hg", "url : " + url);
			Log.i("hg", "fileName : " + fileName);
			File fileCheck = new File(Utils.SCANPLE_FOLDER + "/" + fileName);
			if (fileCheck.exists() == true) {
				showDuplicaeDialog();
			} else
				downloadDuplicate();
		}
			return true;
		// Sends the file as EXTRA_STREAM with type image/jpeg through a chooser titled with the
		// share string.
		case R.id.detail_share:
			Log.d("HG", "====>R.id.detail_share  . CATEGORY: " + CATEGORY);
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/jpeg");

			File f = new File(url);
			Uri uri = Uri.fromFile(f);
			share.putExtra(Intent.EXTRA_STREAM, uri);
			startActivity(Intent.createChooser(share, getString(R.string.share)));
			return true;
		// The dialog receives the path and the current pager index.
		case R.id.detail_rename: {
			Log.d("HG","====>  detail_rename  url: "+url);
			showReNameFileDialog(url);
		}
			return true;
			
		case R.id.detail_crop: {
			Log.d("HG", "====>  startCropImage");
			startCropImage();
		}
			return true;

		// The file whose properties are shown is picked by CATEGORY; CATEGORY 3 uses intentImage,
		// since no static list holds it.
		case R.id.detail_porperties: {
			Log.d("HG", "====>  R.id.detail_porperties  .. CATEGORY: "
					+ CATEGORY);
			ScanpleFile current = null;
			switch (CATEGORY) {
			case 0:
				current = AirImageGridFragment.mAirFile.get(mPager.getCurrentItem());
				
				break;
			case 1:
				current = LocalImageGridFragment.mLocalFile.get(mPager
						.getCurrentItem());
				
				break;
			case 2:
				current = LocalImageGridFragment.mLocalFile.get(mPager
						.getCurrentItem());
			
				break;
			case 3: {
				current = intentImage;
				
			}

				break;
			}
			showPropertiesDialog(current.getName(), current.getTime(), current.getSize());
		}
			return true;

		// Air files use DeleteAirFileDialog with the path; local files use DeleteDialogFragment
		// type 4.
		case R.id.detail_delete: {
			Log.d("HG", "====>  R.id.detail_delete  .. CATEGORY: " + CATEGORY);
			if (CATEGORY == 0) {
				showDeleteAirFileDialog(url);
			} else {
				showDeleteDialog();
			}
			return true;
		}
		// The starred item is the visible one while the file is starred, so choosing it asks to
		// remove the star (dialog type 5); invalidateOptionsMenu reruns onPrepareOptionsMenu.
		case R.id.detail_stared:
			showDeleteFavoriteDialog();
			invalidateOptionsMenu();
			return true;
		// Marks the current local file as starred (1), both in the database under "Local_Image"
		// and in the static list, and swaps which star item is visible.
		case R.id.detail_unstared: {
			ScanpleFile unstared = LocalImageGridFragment.mLocalFile.get(mPager
					.getCurrentItem());
			datasource.open();
			unstared.setStared(1);
			datasource.setFavoriteFile(unstared, "Local_Image");
			unstared_item.setVisible(false);
			stared_item.setVisible(true);
			datasource.close();
			LocalImageGridFragment.mLocalFile.get(mPager.getCurrentItem())
					.setStared(1);
			invalidateOptionsMenu();
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.e("HG", "====> 444444  aaa ========");
		MenuInflater inflater;

		inflater = getSupportMenuInflater();

		if (getIntent().getBooleanExtra("EDITED", false)) {

			Log.e("HG", "====>1  aaa ========");
			inflater.inflate(R.menu.local_image_detail_menu, menu);

		} else if (getIntent().getBooleanExtra("LOCAL", false)) {
			inflater.inflate(R.menu.local_image_detail_menu, menu);
			Log.e("HG", "====>2  aaa ========");
		} else if (getIntent().getBooleanExtra("AIR", false)) {
			inflater.inflate(R.menu.air_image_detail_menu, menu);
			Log.e("HG", "====>3  aaa ========");

		}

		Log.e("HG", "====> 5555555  aaa ========");

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if ((CATEGORY != 3) && (CATEGORY !=4)) {

			if ((CATEGORY > 0)&& (LocalImageGridFragment.mLocalFile.size()>0)) {
				
				
				stared_item = menu.findItem(R.id.detail_stared);
				unstared_item = menu.findItem(R.id.detail_unstared);

				if (LocalImageGridFragment.mLocalFile
						.get(mPager.getCurrentItem()).getStared() == 1) {
					unstared_item.setVisible(false);
					stared_item.setVisible(true);
				} else {
					unstared_item.setVisible(true);
					stared_item.setVisible(false);
				}

				unstared_item.setVisible(false);
				stared_item.setVisible(false);
			}
		}
		Log.e("HG", "====> 9  aaa ========");
		return true;
	}

	public ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}

	/**
	 * Rotates about the bitmap centre, so 90 degrees on a 400x300 bitmap gives 300x400. The input
	 * is recycled only when createBitmap returned a new bitmap; degrees 0 or a null bitmap returns
	 * the input unchanged.
	 */
	public static Bitmap rotate(Bitmap b, int degrees) {
		if (degrees != 0 && b != null) {
			Matrix matrix = new Matrix();
			matrix.setRotate(degrees, (float) b.getWidth() / 2,
					(float) b.getHeight() / 2);
			try {
				Bitmap rotated = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
						b.getHeight(), matrix, true);
				if (b != rotated) {
					b.recycle();
					b = rotated;
				}
			} catch (OutOfMemoryError ex) {
				throw ex;
			}
		}
		return b;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		isSelected = false;
		actionbar_position.setText("   " + (position + 1) + " of "
				+ array_fragment_image_detail.size());

		if (CATEGORY > 0) {
			actionbar_title.setText(LocalImageGridFragment.mLocalFile.get(
					mPager.getCurrentItem()).getName());
			if (LocalImageGridFragment.mLocalFile.get(mPager.getCurrentItem())
					.getStared() == 1) {
				if (unstared_item != null)
					unstared_item.setVisible(false);
				if (stared_item != null)
					stared_item.setVisible(true);
			} else {
				if (unstared_item != null)
					unstared_item.setVisible(true);

				if (stared_item != null)
					stared_item.setVisible(false);
			}
			// Rebuilds the menu through onPrepareOptionsMenu so the visible star items match the
			// newly shown file.
			invalidateOptionsMenu();
		} else
			actionbar_title.setText(AirImageGridFragment.mAirFile.get(
					mPager.getCurrentItem()).getName());

		// Skipped before the service connects; onServiceConnected sends the position current at
		// that time instead.
		if (serverService != null)
			serverService.setServerPostion(position);
	}

	/**
	 * Opens the filter editor on the current file; onActivityResult inserts the edited copy under
	 * REQUEST_CODE_GALLERY.
	 */
	private void startCropImage() {
		Intent intent = new Intent(this, FilterShowActivity.class);
		intent.setData(Uri.fromFile(new File(url)));
		startActivityForResult(intent, REQUEST_CODE_GALLERY);
	}

	/**
	 * Inserts the edited image returned by the filter activity into the
	 * local list, keeping the current sort order.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intentdata) {
		// Cancelled or failed results return here without reaching super.onActivityResult.
		if (resultCode != RESULT_OK){
			return;
		}
			

		switch (requestCode) {
		case REQUEST_CODE_GALLERY:
			int position_new = 0;
			if(resultCode == RESULT_OK){

				// Builds a new unstarred, unchecked entry from the returned path; its time is the
				// current date as an eight-digit yyyyMMdd integer.
				Uri result = intentdata.getData();
				File editedImage = new File(result.getPath());
				
				String timeStamp = new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());
				ScanpleFile editedFile = new ScanpleFile();
				editedFile.setCheckState(false);
				editedFile.setThumnail(editedImage.getPath());
				editedFile.setPath(editedImage.getPath());
				editedFile.setSize(editedImage.length());
				editedFile.setName(editedImage.getName());
				editedFile.setStared(0);
				editedFile.setDownload_time(0);
				editedFile.setTime(Integer.parseInt(timeStamp));

				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
				// A missing preference gives "", which falls into the time-ordered branch below.
				String sortOrder = settings.getString(SettingActivity.KEY_GRIDVIEW_SORT, "");
				int i = 0;

				// Keeps sizes in descending order by inserting before the first smaller entry.
				// With sizes [900, 500, 200], a new 600 goes to index 1, and the fragment goes to
				// the same index so the lists stay aligned.
				if (sortOrder.equals(getString(R.string.sort_by_size))) {
					long tmp_size = editedFile.getSize();
					for (; i < LocalImageGridFragment.mLocalFile.size(); ++i) {
						if (LocalImageGridFragment.mLocalFile.get(i).getSize() < tmp_size) {
							LocalImageGridFragment.mLocalFile.add(i,editedFile);
							array_fragment_image_detail.add(i,ImageDetailFragment.newInstance(editedFile.getPath()));
							position_new=i;
							tmp_size = -1; // marks the file as inserted
							break;
						}
					}

					// When tmp_size is not -1, no smaller entry was found, and the file is
					// appended to the end of both lists.
					if (tmp_size != -1) {
						LocalImageGridFragment.mLocalFile.add(LocalImageGridFragment.mLocalFile.size(), editedFile);
						array_fragment_image_detail.add(LocalImageGridFragment.mLocalFile.size() - 1,ImageDetailFragment.newInstance(editedFile.getPath()));
						position_new = LocalImageGridFragment.mLocalFile	.size();
					}

				} else {
					 // The same insertion by time: the new file carries today's stamp, so it lands
					 // before the first entry with an older stamp.
					 int tmp_time = editedFile.getTime();

					for (; i < LocalImageGridFragment.mLocalFile.size(); ++i)   {
						if (LocalImageGridFragment.mLocalFile.get(i).getTime() < tmp_time) {
							LocalImageGridFragment.mLocalFile.add(i, editedFile);
							array_fragment_image_detail.add(i,ImageDetailFragment.newInstance(editedFile.getPath()));
							position_new = i;
							tmp_time = -1; // marks the file as inserted
							break;
						}
					}

					if (tmp_time != -1) {
						LocalImageGridFragment.mLocalFile.add(LocalImageGridFragment.mLocalFile.size(), editedFile);
						array_fragment_image_detail.add(LocalImageGridFragment.mLocalFile.size() - 1,ImageDetailFragment.newInstance(editedFile.getPath()));
						position_new = LocalImageGridFragment.mLocalFile.size();
					}
				}

				// The edited file is recorded under "Local_Image" only after both in-memory lists
				// hold it.
				datasource.open();
				datasource.addScanpleFile(editedFile, "Local_Image");
				datasource.close();
				
				// getItemPosition returns POSITION_NONE, so this rebuilds every page; the jump to
				// the new page is not animated.
				mAdapter.notifyDataSetChanged();
				mPager.setCurrentItem(position_new,false);

			}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intentdata);
	}

	/**
	 * Copies in 1 KB chunks until read returns -1; neither stream is closed, so the caller owns
	 * them.
	 */
	public static void copyStream(InputStream input, OutputStream output)
			throws IOException {
		byte[] buffer = new byte[1024]; // Adjust if you want
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}

	/**
	 * The finally block closes the input even when opening or writing the output fails; out stays
	 * null if FileOutputStream throws.
	 */
	public void copyFile(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = null;
		try {
			out = new FileOutputStream(dst);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
			if (out != null)
				out.close();
		}
	}

	@Override
	public void onBackPressed() {
		// The caller always receives RESULT_OK on back, whether or not anything changed.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		mImageFetcher.setExitTasksEarly(false);
	}

	@Override
	protected void onDestroy() {
		// For EDITED launches (CATEGORY 2), the static local list is reassigned to the list
		// captured in checkCategory.
		super.onDestroy();
		mImageFetcher.closeCache();

		if (CATEGORY == 2)
			LocalImageGridFragment.mLocalFile = star_list;

		if (conn != null) {
			unbindService(conn);
		}
		datasource.close();

	}

	/**
	 * postRotate turns about the origin, and createBitmap shifts the result so all of it is kept.
	 * Unlike rotate, the source is not recycled, and a null source yields null.
	 */
	public static Bitmap rotateImage(Bitmap src, float degree) {
		// create new matrix object
		Matrix matrix = new Matrix();
		// setup rotation degree
		matrix.postRotate(degree);
		// return new bitmap rotated using matrix
		
		
		Bitmap bitmap=null;
		if(src!=null)
			bitmap=Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
		return bitmap;
	}

	public void lockScreenOrientation() {
		setRequestedOrientation(getScreenOrientation());
	}

	@Override
	public void onPhotoTap(View view, float x, float y) {

		int vis = mPager.getSystemUiVisibility();
		if ((vis & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
			mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		} else {
			mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}
	
	/**
	 * Natural orientation is judged from the current rotation and pixel sizes. A 1080x1920 phone
	 * at ROTATION_90 reports 1920x1080, counts as portrait-natural and maps to LANDSCAPE. A
	 * 1920x1200 tablet at ROTATION_0 takes the else branch, giving LANDSCAPE, and at ROTATION_90
	 * gives REVERSE_PORTRAIT.
	 */
	private int getScreenOrientation(){
    int rotation = getWindowManager().getDefaultDisplay().getRotation();
    DisplayMetrics dm = new DisplayMetrics(); 
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    int width = dm.widthPixels; 
    int height = dm.heightPixels;
    int orientation;
    // if the device's natural orientation is portrait:
    if ((rotation == Surface.ROTATION_0
            || rotation == Surface.ROTATION_180) && height > width ||
        (rotation == Surface.ROTATION_90
            || rotation == Surface.ROTATION_270) && width > height) {
        switch(rotation) {
            case Surface.ROTATION_0:
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case Surface.ROTATION_90:
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case Surface.ROTATION_180:
                orientation =
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case Surface.ROTATION_270:
                orientation =
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            default:
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
        }
    }
    // if the device's natural orientation is landscape or if the device
    // is square:
    else {
        switch(rotation) {
            case Surface.ROTATION_0:
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case Surface.ROTATION_90:
                orientation =
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case Surface.ROTATION_180:
                orientation =
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case Surface.ROTATION_270:
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            default:
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
        }
    }

    return orientation;
}
    
	/**
	 * The three dialog helpers differ only in the second argument: 4 here, 6 for a duplicate
	 * download and 5 for unstarring, all under the tag "delete_dialog".
	 */
	public void showDeleteDialog() {

		DialogFragment newFragment = DeleteDialogFragment.newInstance(1, 4);
		newFragment.show(getSupportFragmentManager(), "delete_dialog");
	}

	public void showDuplicaeDialog() {
		DialogFragment newFragment = DeleteDialogFragment.newInstance(1, 6);
		newFragment.show(getSupportFragmentManager(), "delete_dialog");
	}

	public void showDeleteFavoriteDialog() {
		DialogFragment newFragment = DeleteDialogFragment.newInstance(1, 5);
		newFragment.show(getSupportFragmentManager(), "delete_dialog");
	}

	/**
	 * Sends a one-element path array as the "downloadFiles" extra; the download menu calls this
	 * directly when no local copy exists.
	 */
	public void downloadDuplicate() {
		Intent downloadIntent = new Intent(this,
				MultiDownloadService.class);
		String[] imagepaths = new String[1];
		imagepaths[0] = url;
		downloadIntent.putExtra("downloadFiles", imagepaths);
		startService(downloadIntent);
	}

	/* rename   each file*/
	public void renameLocalFile(String oldPath, String folderPath,
			String newFileName) {
		Log.d("hg",
				"=====renameLocalFile  ====oldFile=  " + oldPath);
		
		
		FileUtils.myCopyFile(oldPath, folderPath + newFileName);
	// To add new ScanpleFile in local file		
		
		ScanpleFile renamedFile = LocalImageGridFragment.mLocalFile
				.get(mPager.getCurrentItem());
		int position = mPager.getCurrentItem();

		datasource.open();
		 
		renamedFile.setName(newFileName);
		renamedFile.setPath(folderPath + newFileName);
		datasource.addScanpleFile(renamedFile, "Local_Image");
		datasource.close();
		LocalImageGridFragment.mLocalFile.add(renamedFile);
		
		
		actionbar_title.setText(renamedFile.getName());
		datasource.open();
		 File oldFile = new File(oldPath);
			if (oldFile.delete() == true) {
				datasource.removeScanpleFiles(oldFile.getName(), "Local_Image");
				array_fragment_image_detail.remove(position);
				LocalImageGridFragment.mLocalFile.remove(position);
				mAdapter.notifyDataSetChanged();
			}
		datasource.close();
		this.finish();
	}

	public void deleteFavoriteFile() {
		// Relies on onPrepareOptionsMenu having captured both star items before this runs.
		ScanpleFile favorite = LocalImageGridFragment.mLocalFile.get(mPager
				.getCurrentItem());
		datasource.open();
		favorite.setStared(0);
		ArrayList<ScanpleFile> favorites = new ArrayList<ScanpleFile>();
		favorites.add(favorite);
		datasource.removeFavoriteFile(favorites, 0);
		unstared_item.setVisible(true);
		stared_item.setVisible(false);
		datasource.close();

		LocalImageGridFragment.mLocalFile.get(mPager.getCurrentItem())
				.setStared(0);

		// The position label and title are refreshed before notifyDataSetChanged, from the index the
		// pager still holds; star_list is this category's file list and still holds the entry, so
		// the title names the file shown next.
		if (CATEGORY == 2) {
			int position = mPager.getCurrentItem();
			array_fragment_image_detail.remove(position);
			actionbar_position.setText("   " + (position + 1) + " of "
					+ array_fragment_image_detail.size());
			if (CATEGORY > 0)
				actionbar_title.setText(LocalImageGridFragment.mLocalFile.get(position + 1 < LocalImageGridFragment.mLocalFile
						.size() ? position + 1 : Math.max(position - 1, 0)).getName());
			else
				actionbar_title.setText(AirImageGridFragment.mAirFile.get(
						mPager.getCurrentItem()).getName());

			star_list.remove(position);
		}
		mAdapter.notifyDataSetChanged();
	}

	public void deleteFile() {
		datasource.open();
		int position = mPager.getCurrentItem();

		File file = new File(url);
		if (file.delete() == true) {
			datasource.removeScanpleFiles(file.getName(), "Local_Image");

			array_fragment_image_detail.remove(position);

			// The label uses the index from before the removal. For example, deleting page 3 of 5
			// shows "3 of 4", which is now the next file, and the title names that next file (the
			// previous one when the last page goes, as the pager then shows it).
			actionbar_position.setText("   " + Math.min(position + 1, array_fragment_image_detail.size()) + " of "
					+ array_fragment_image_detail.size());
			if (CATEGORY > 0)
				actionbar_title.setText(LocalImageGridFragment.mLocalFile.get(position + 1 < LocalImageGridFragment.mLocalFile
						.size() ? position + 1 : Math.max(position - 1, 0)).getName());
			else
				actionbar_title.setText(AirImageGridFragment.mAirFile.get(
						mPager.getCurrentItem()).getName());

			// Removed last, after the title lookup, because that lookup's indices still count this
			// entry.
			LocalImageGridFragment.mLocalFile.remove(position);
			mAdapter.notifyDataSetChanged();
		}
		datasource.close();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Serves the prebuilt fragments in array_fragment_image_detail instead of creating them on
	 * demand.
	 */
	public class ImagePagerAdapter extends FragmentStatePagerAdapter {

		public ImagePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getItemPosition(Object object) {

			// Reporting every page as gone makes each notifyDataSetChanged re-request all pages,
			// so insertions and removals by index appear at once.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			// CATEGORY 3 and 4 always report one page, so a multi-send launch shows only its first
			// stream.
			return (CATEGORY == 3||CATEGORY == 4) ? 1
					: array_fragment_image_detail.size();
		}

		@Override
		public Fragment getItem(int position) {
			return array_fragment_image_detail.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Stops the fragment's pending image load before the state adapter saves and removes
			// it.
			ImageDetailFragment fragment = (ImageDetailFragment) object;
			fragment.cancelWork();
			super.destroyItem(container, position, object);
		}

		@Override
		public void notifyDataSetChanged() {
			// An empty fragment list shows the no-file toast and finishes the activity; super is
			// still called afterwards.
			if (array_fragment_image_detail.size() == 0) {
				Toast.makeText(ImageDetailActivity.this,
						getString(R.string.no_file),
						Toast.LENGTH_SHORT).show();
				ImageDetailActivity.this.finish();
			}
			super.notifyDataSetChanged();
		}

	};

	/**
	 * Checks run in order: ACTION_VIEW, then ACTION_SEND_MULTIPLE, then the EDITED, LOCAL and AIR
	 * extras. ACTION_VIEW with any non-null type sets CATEGORY 3, but only an image type adds a
	 * page.
	 */
	private void checkCategory() {
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		if (Intent.ACTION_VIEW.equals(action) && type != null) {
			if (type.startsWith("image/")) {
				handleSendImage(intent); // Handle single image being sent
				intentImage = new ScanpleFile(getIntent().getData());
				array_fragment_image_detail.add(ImageDetailFragment
						.newInstance(intent.getData()));
				star_list = new ArrayList<ScanpleFile>();
				star_list.add(intentImage);
			}
			CATEGORY = 3;
		}else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
		    if (type.startsWith("image/")) {
		        handleSendMultipleImages(intent); // Handle multiple images being sent
		    }
		
			CATEGORY = 4;
		} else // Handle other intents, such as being started from the home
		if (intent.getBooleanExtra("EDITED", false)) {

			// Each size extra must not exceed its static list's length, since entries 0 to size-1
			// are read.
			size = intent.getIntExtra("EDITED_LIST_SIZE", 0);
			
			
			for (int i = 0; i < size; i++) {
				
				if (LocalImageGridFragment.mLocalFile != null)
					array_fragment_image_detail.add(ImageDetailFragment.newInstance(LocalImageGridFragment.mLocalFile.get(i).getPath()));
				star_list = LocalImageGridFragment.mLocalFile;
				
			}
			CATEGORY = 2;
			return;
		} else if (intent.getBooleanExtra("LOCAL", false)) {

			size = intent.getIntExtra("LOCAL_LIST_SIZE", 0);
			
			for (int i = 0; i < size; i++) {
				
				if (LocalImageGridFragment.mLocalFile != null)
					array_fragment_image_detail.add(ImageDetailFragment.newInstance(LocalImageGridFragment.mLocalFile
							.get(i).getPath()));
				star_list = LocalImageGridFragment.mLocalFile;
			
			}
			CATEGORY = 1;
			return;

		}else if (intent.getBooleanExtra("AIR", false)) {

			// Air launches never set star_list, so for CATEGORY 0 it stays null.
			size = intent.getIntExtra("AIR_LIST_SIZE", 0);

			for (int i = 0; i < size; i++) {
				if (AirImageGridFragment.mAirFile != null)
							array_fragment_image_detail.add(ImageDetailFragment
									.newInstance(AirImageGridFragment.mAirFile
											.get(i).getPath()));
			}
			CATEGORY = 0;
			return;

		}
	}

	/**
	 * Wraps the name, the integer time and the byte size in a properties dialog fragment.
	 */
	public void showPropertiesDialog(String filename, int time, long size) {
		DialogFragment newFragment = PropertiesDialogFragment.newInstance(
				filename, time, size);
		newFragment.show(getSupportFragmentManager(), "properties_dialog");
	}

	/**
	 * The dialog's window is made 7/8 of the display width before show; a 1080-pixel-wide display
	 * gives 945.
	 */
	private void showReNameFileDialog(String url) {
		int position = mPager.getCurrentItem();
		MyLog.e("----showReNameFileDialog");
		ReNameFileDialog d = new ReNameFileDialog(this,url,position);
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();

		WindowManager.LayoutParams lp = d.getWindow().getAttributes();
		
		lp.width = (display.getWidth()) * 7 / 8;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		d.getWindow().setAttributes(lp);
		d.show();

	}

	/**
	 * Sized like the rename dialog; the path is passed through so the dialog can act on it.
	 */
	private void showDeleteAirFileDialog(String url) {
		MyLog.e("----showChoseWeekDialog");
		DeleteAirFileDialog d = new DeleteAirFileDialog(this, url, null);
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();

		WindowManager.LayoutParams lp = d.getWindow().getAttributes();
		
		lp.width = (display.getWidth()) * 7 / 8;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		d.getWindow().setAttributes(lp);
		d.show();

	}

	/**
	 * Finishes straight after the helper call, so no page state needs updating.
	 */
	public void deleteAirFile(String url) {
		ScanpleHelper.deleteAirFile(url);
		this.finish();
	}

	@Override
	public void onClick(View v) {
		finish();
	}
	
	

	/**
	 * Handle receiving the initial intent.
	 */
	void handleSendImage(Intent intent) {
	    Uri imageUri = intent.getData();
	    if (imageUri != null) {
	       Toast.makeText(ImageDetailActivity.this, imageUri.getPath(), Toast.LENGTH_LONG).show();
	    }
	}
	
	/**
	 * Handle receiving more intents
	 */
	void handleSendMultipleImages(Intent intent) {
	    for (Uri uri : intent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM))
	        array_fragment_image_detail.add(ImageDetailFragment.newInstance(uri));
	}
	
}
