/*
 * Hosts the main scanning screen: it builds icon tabs on the ActionBarSherlock action bar and
 * swaps image-grid fragments into the content area as tabs are selected. It owns a thumbnail
 * ImageFetcher and a FileDataSource that other code reaches through getImageFetcher and
 * getDataSource. setUpMemoryCache runs in onCreate before onResume, onPause and onDestroy use the
 * fetcher. Each resume starts a background task that uploads local images to the linked Dropbox
 * account. Helper methods open several dialogs, each sized to seven eighths of the display width.
 */
package edu.ralvenor.scanple.ui;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import avision.com.miscan.R;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.app.ActionBarImpl;
import com.actionbarsherlock.internal.app.ActionBarWrapper;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.flurry.android.FlurryAgent;

import edu.ralvenor.scanple.database.FileDataSource;
import edu.ralvenor.scanple.libs.GetScanpleFileListCallback;
import edu.ralvenor.scanple.libs.ScanpleHelper;
import edu.ralvenor.scanple.models.ScanpleFile;
import edu.ralvenor.scanple.util.AsyncTask;
import edu.ralvenor.scanple.util.ImageCache;
import edu.ralvenor.scanple.util.ImageFetcher;
import edu.ralvenor.scanple.util.PathFileObserver;
import edu.ralvenor.scanple.util.Utils;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import myutils.ChoseConnectTypeDialog;
import myutils.InputAccPassDialog;
import myutils.InputIpAddressDialog;
import myutils.MyLog;
import myutils.TipChoseWifiSetupDialog;

public class StartUpActivity extends SherlockFragmentActivity implements
		SaveFileDialog.EditTimeDialogListener {
	private static final String TAG = "StartUpActivity";
	/**
	 * Created in onCreate; PushToDropboxTask checks it for a linked account, and syncImage opens
	 * that account's file system through it.
	 */
	private DbxAccountManager mDbxAcctMgr;
	public Fragment airImageGridFragment;
	/**
	 * Indexed by tab position, so switchFragment and NavigationListener use itemPos directly as
	 * the index; positions 0 to 2 must stay aligned with their switch cases.
	 */
	private String[] mTabTags = { "Air", "Local", "Edited" };
	public Fragment localImageGridFragment;
	public Fragment editedImageGridFragment;
	/**
	 * Fragment most recently chosen, written by switchFragment and NavigationListener.
	 */
	public Fragment mFragment;

	/*
	 * file observer
	 */
	private PathFileObserver mObserver;

	/**
	 * Built in setUpMemoryCache; onResume, onPause and onDestroy dereference it without a null
	 * check.
	 */
	private ImageFetcher mImageFetcher;
	private SharedPreferences prefs;
	/**
	 * Set by the first Back press and cleared by a runnable posted 1888 ms later.
	 */
	private boolean doubleBackToExitPressedOnce;

	private FileDataSource datasource;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyLog.e("================== StartUpActivity onCreate =================");
		super.onCreate(savedInstanceState);

		// Create Small Image Cache
		setUpMemoryCache();
		Utils.makeScanpleFolder();
		datasource = new FileDataSource(this);
		// Bound to the application context rather than the activity.
		mDbxAcctMgr = DbxAccountManager.getInstance(
				getApplicationContext(), "YOUR_DROPBOX_APP_KEY",
				"YOUR_DROPBOX_APP_SECRET");

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Utils.loadScannerAddress(this);
		
		setUpActionBar();
		setUpTabNavigation(getSupportActionBar(), savedInstanceState);

		// With false, defaults from the settings XML are applied only if they have not been
		// applied before.
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);
		
		// create folder
		Utils.makeScanpleFolder();

	}

	public FileDataSource getDataSource() {
		return datasource;
	}

	@Override
	protected void onStart() {
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("debug");

		super.onStart();
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	public void doPositiveClick() {

	}

	public void doNegativeClick() {

	}

	@Override
	public void onFinishEditDialog(String inputText) {

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back under the same "tab" key in setUpTabNavigation, defaulting to 0.
		outState.putInt("tab", getSupportActionBar()
				.getSelectedNavigationIndex());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Callers must pass 0 to 2; another value matches no case and then indexing mTabTags throws
	 * ArrayIndexOutOfBoundsException. For example, 1 puts localImageGridFragment in the content
	 * area under the tag "Local", and the back-stack entry lets Back return to the previous
	 * fragment.
	 */
	public void switchFragment(int itemPos) {
		switch (itemPos) {
		case 0:
			mFragment = airImageGridFragment;
			break;
		case 1:
			mFragment = localImageGridFragment;
			break;
		case 2:
			mFragment = editedImageGridFragment;
			break;
		}

		// Keeps this fragment instance across configuration changes instead of rebuilding it.
		mFragment.setRetainInstance(true);
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.replace(android.R.id.content, mFragment, mTabTags[itemPos]);
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	protected void onResume() {

		// Runs off the UI thread; PushToDropboxTask itself skips the upload when no account is
		// linked.
		new PushToDropboxTask().execute();
		super.onResume();		
		// Undoes onPause, which set exit-early to true.
		mImageFetcher.setExitTasksEarly(false);
		mImageFetcher.setPauseWork(false);
	}

	// Embedded tabs support

	// This is a cheat to add embedded tabs to the actionbar.
	private void enableEmbeddedTabs(Object actionBar) {
		// setHasEmbeddedTabs is not public, so it is looked up and invoked by reflection. Any
		// failure is only logged, and the bar keeps its default tab layout.
		try {
			Method setHasEmbeddedTabsMethod = actionBar.getClass()
					.getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
			setHasEmbeddedTabsMethod.setAccessible(true);
			setHasEmbeddedTabsMethod.invoke(actionBar, true);
		} catch (Exception e) {
			Log.e(TAG, "Error marking actionbar embedded", e);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		
		// Lifts any pause and asks in-flight work to exit early, then flushes the cache; onResume
		// switches exit-early back off.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the cache attached in setUpMemoryCache and drops any queued Crouton messages.
		mImageFetcher.closeCache();
		Crouton.cancelAllCroutons();

	}

	@Override
	public void onBackPressed() {
		// Two presses within 1888 ms reach the default Back handling; a single press only shows
		// the toast.
		if (doubleBackToExitPressedOnce) {
			super.onBackPressed();
		} else {
			this.doubleBackToExitPressedOnce = true;
			Toast.makeText(this, getString(R.string.back_again_to_quit),
					Toast.LENGTH_SHORT).show();

			// Created on the main thread, so the reset runs there too, and a later press sees the
			// cleared flag.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					doubleBackToExitPressedOnce = false;
				}
			}, 1888L);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only a change to portrait reapplies embedded tabs; landscape takes no action.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setEmbeddedTabs();
		}
	}

	public void setUpActionBar() {
		getSupportActionBar().setIcon(android.R.color.transparent);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		setEmbeddedTabs();
	}

	public void setEmbeddedTabs() {
		// ActionBarImpl is the library's own bar and takes the call directly. ActionBarWrapper
		// holds the platform bar in its private mActionBar field, which is read by reflection. Any
		// other bar type is left as it is.
		if (getSupportActionBar() instanceof ActionBarImpl) {
			enableEmbeddedTabs(getSupportActionBar());
		} else if (getSupportActionBar() instanceof ActionBarWrapper) {
			try {
				Field actionBarField = getSupportActionBar().getClass()
						.getDeclaredField("mActionBar");
				actionBarField.setAccessible(true);
				enableEmbeddedTabs(actionBarField.get(getSupportActionBar()));
			} catch (Exception e) {
				Log.e(TAG, "Error enabling embedded tabs", e);
			}
		}
	}

	/**
	 * All tabs are removed first so a repeated call does not duplicate them. Tabs are added as Air
	 * then Local, matching mTabTags positions 0 and 1.
	 */
	private void setUpTabNavigation(ActionBar actionbar, Bundle savedInstanceState) {
		actionbar.removeAllTabs();
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		ActionBar.Tab airTab = actionbar.newTab().setIcon(
				R.drawable.scanner2);
		ActionBar.Tab localTab = actionbar.newTab().setIcon(
				R.drawable.ic_menu_local_folder);
		ActionBar.Tab editedTab = actionbar.newTab().setIcon(
				R.drawable.ic_menu_edited);


		// The Local grid is built through newInstance with argument 1; the Air grid uses its plain
		// constructor.
		localImageGridFragment = LocalImageGridFragment
				.newInstance(1);
		airImageGridFragment = new AirImageGridFragment();

		// Each listener keeps its fragment and swaps it into the content area when its tab is
		// selected.
		airTab.setTabListener(new TabsListener(airImageGridFragment));
		localTab.setTabListener(new TabsListener(localImageGridFragment));
		

		actionbar.addTab(airTab);
		actionbar.addTab(localTab);

		// On first launch the state is null, so the first added tab, Air, stays selected.
		if (savedInstanceState != null)
			actionbar.setSelectedNavigationItem(savedInstanceState.getInt(
					"tab", 0));
	}

	@Override
	public SharedPreferences getPreferences(int mode) {
		return prefs;
	}

	/**
	 * A fragment the manager already holds under the tab's tag is reused, for example after
	 * recreation. Otherwise the field for the position is used, and an unknown position returns
	 * false without a transaction.
	 */
	public class NavigationListener implements ActionBar.OnNavigationListener {
		/**
		 * Compared only against 0, so it marks whether a selection has happened yet.
		 */
		private int firstTime = 0;

		@Override
		public boolean onNavigationItemSelected(int itemPos, long itemId) {
			mFragment = getSupportFragmentManager().findFragmentByTag(
					mTabTags[itemPos]);

			if (mFragment == null) {
				switch (itemPos) {
				case 0:
					mFragment = airImageGridFragment;
					break;
				case 1:
					mFragment = localImageGridFragment;
					break;
				case 2:
					mFragment = editedImageGridFragment;
					break;
				default:
					return false;
				}

				mFragment.setRetainInstance(true);
			}

			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();

			// The first fragment is added with no back-stack entry, so it is not on the back
			// stack; each later selection replaces it and pushes an entry.
			if (firstTime == 0) {
				firstTime++;
				ft.add(android.R.id.content, mFragment, mTabTags[itemPos]);
			} else {
				ft.replace(android.R.id.content, mFragment, mTabTags[itemPos]);
				ft.addToBackStack(null);
			}

			ft.commit();
			return true;
		}
	}

	/*******************************************************************
	 * Tabs listener (Tab)
	 *******************************************************************
	 */
	class TabsListener implements ActionBar.TabListener {
		public Fragment fragment;

		public TabsListener(Fragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Reselecting only sets the transition; the shown fragment stays the same.
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			// The action bar commits this transaction itself, so no commit is called here.
			ft.replace(android.R.id.content, fragment);
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			// Runs when another tab takes over, clearing this tab's fragment before the new one is
			// swapped in.
			ft.remove(fragment);
		}
	}

	/**
	 * Uploads the local scanned and edited images to the linked Dropbox account
	 */
	private void syncImage() {
		// Both the scan folder and the edit folder are listed. DbxException.Unauthorized from the
		// callback's initializer reaches the catch below, because the anonymous object is built
		// inside this try.
		try {
			ScanpleHelper.getLocalScanpleImage(new String[] {
					Utils.SCANPLE_FOLDER, Utils.EDIT_FOLDER },
					new GetScanpleFileListCallback() {
						// Opened once per sync when the callback is constructed, then shared by
						// every upload in onSuccess.
						DbxFileSystem dbxFs;

						{
							dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr
									.getLinkedAccount());
						}

						@Override
						public void onSuccess(ArrayList<ScanpleFile> fileSet) {
							// For each file: create a Dropbox file at a path made from its name,
							// copy in the local contents, then close. A failure on one file is
							// printed and the loop moves on to the next.
							for (int i = 0; i < fileSet.size(); i++) {
								DbxFile dropboxFile;
								try {
									dropboxFile = dbxFs.create(new DbxPath(
											fileSet.get(i).getName()));
									// With false, the local file is copied and stays in place.
									dropboxFile.writeFromExistingFile(new File(
											fileSet.get(i).getPath()), false);
									dropboxFile.close();
								} catch (DbxPath.InvalidPathException e) {
									e.printStackTrace();
								} catch (DbxException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}

							}
							// Passes the list on to the base callback after the uploads finish.
							super.onSuccess(fileSet);
						}
					});
		} catch (DbxException.Unauthorized e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create cache for small images
	 */
	public void setUpMemoryCache() {
		// Cache entries go under "thumbs", and 0.45f gives the memory cache 45 percent of the
		// share the parameters compute from.
		final ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				this, "thumbs");
		cacheParams.setMemCacheSizePercent(0.45f);
		// Thumbnail size comes from a dimension resource already converted to pixels.
		mImageFetcher = new ImageFetcher(this, getResources()
				.getDimensionPixelSize(R.dimen.image_thumbnail_size));
		// Drawable shown while a thumbnail is still loading.
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher
				.addImageCache(getSupportFragmentManager(), cacheParams);
	}

	public ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}

	public class PushToDropboxTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Runs on the background thread, so syncImage never runs on the UI thread.
			if (mDbxAcctMgr.hasLinkedAccount()) {
				syncImage();
			}
			return null;
		}

	}
	
	/**
	 * Width is multiplied before dividing, so a 1080 px display gives 1080 * 7 / 8 = 945 px;
	 * height wraps the content.
	 */
	public void showInputAccPassDialog() {
		MyLog.e("----showInputAccPassDialog");
		InputAccPassDialog d = new InputAccPassDialog(this);
		
		WindowManager wm  = getWindowManager();
		Display display = wm.getDefaultDisplay();
		WindowManager.LayoutParams lp = d.getWindow().getAttributes();
		lp.width = (display.getWidth()) * 7 / 8;
		lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
		d.getWindow().setAttributes(lp);
		
		d.show();
	}

	/**
	 * Sized the same way as showInputAccPassDialog.
	 */
	public void showChoseConnectTypeDialog() {
		MyLog.e("----showChoseConnectTypeDialog");
		ChoseConnectTypeDialog d = new ChoseConnectTypeDialog(this);
		
		WindowManager wm  = getWindowManager();
		Display display = wm.getDefaultDisplay();
		WindowManager.LayoutParams lp = d.getWindow().getAttributes();
		lp.width = (display.getWidth()) * 7 / 8;
		lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
		d.getWindow().setAttributes(lp);
		
		d.show();
	}
	
	/**
	 * Same seven-eighths width and wrapped height as the other dialogs.
	 */
	public void showTipChoseWifiSetupDialog() {
		MyLog.e("----showChoseConnectTypeDialog");
		TipChoseWifiSetupDialog d = new TipChoseWifiSetupDialog(this);
		
		WindowManager wm  = getWindowManager();
		Display display = wm.getDefaultDisplay();
		WindowManager.LayoutParams lp = d.getWindow().getAttributes();
		lp.width = (display.getWidth()) * 7 / 8;
		lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
		d.getWindow().setAttributes(lp);
		
		d.show();
	}
	
	/**
	 * Same sizing; the dialog is shown at once and this method returns without waiting.
	 */
	public void showInputIpDialog() {
		MyLog.e("----showInputIpDialog");
		InputIpAddressDialog d = new InputIpAddressDialog(this);
		
		WindowManager wm  = getWindowManager();
		Display display = wm.getDefaultDisplay();
		WindowManager.LayoutParams lp = d.getWindow().getAttributes();
		lp.width = (display.getWidth()) * 7 / 8;
		lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
		d.getWindow().setAttributes(lp);
		
		d.show();
	}
}
