/*
 * Covers StartUpActivity behaviour beyond the grid listing: syncing the Air grid when Wi-Fi is
 * joined with the receiver enabled, copying local images to a linked folder on resume, the help
 * dialogs on both tabs, and clearing the thumbnail cache. setUp makes the local folders, removes
 * their files, marks external storage mounted and turns Wi-Fi off, so each test begins with no
 * scanner connection. joinWifi imitates the system broadcast by sending CONNECTIVITY_ACTION to
 * each receiver the package manager returns.
 */
package edu.ralvenor.scanple.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import avision.com.miscan.R;
import edu.ralvenor.scanple.Device;
import edu.ralvenor.scanple.util.ImageFetcher;
import edu.ralvenor.scanple.util.Utils;
import scanner.ScannerStandIn;

/** Auto sync, the Dropbox upload, help and clear cache around StartUpActivity and its grids. */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		Utils.makeScanpleFolder();
		// Only files are deleted; subfolders stay.
		for (String folder : new String[] { Utils.SCANPLE_FOLDER, Utils.EDIT_FOLDER }) {
			for (File file : new File(folder).listFiles()) {
				if (file.isFile()) {
					file.delete();
				}
			}
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Device.wifi(false, "", "");
	}

	private static StartUpActivity start() {
		StartUpActivity activity = Robolectric.buildActivity(StartUpActivity.class).setup().get();
		// Idling the main looper runs the work posted during setup.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** As the system does: the change goes to the manifest's receivers that are enabled. */
	private static void joinWifi() throws Exception {
		Device.wifi(true, "Scanner", "02:00:00:00:00:01");
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		for (ResolveInfo receiver : Device.app().getPackageManager().queryBroadcastReceivers(change, 0)) {
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(Device.app(), change);
		}
	}

	@Test
	public void withAutoSyncOnJoiningWifiFillsTheAirGrid() throws Exception {
		for (String name : new String[] { "A.jpg", "B.jpg" }) {
			Device.jpeg(new File(tmp.getRoot(), "sda1/DCIM/100PHOTO/" + name), 8, 8, 0xFF3366CC, null);
		}
		Files.write(new File(tmp.getRoot(), "account.properties").toPath(), "user=u\npwd=p\n".getBytes("UTF-8"));
		PreferenceManager.getDefaultSharedPreferences(Device.app()).edit().putString("username", "u")
				.putString("password", "p").commit();
		ScannerStandIn scanner = Device.scanner(tmp.getRoot());
		try {
			StartUpActivity activity = start();
			joinWifi();
			Device.settle(500);
			// While the receiver is still disabled, joining Wi-Fi leaves the grid empty after half
			// a second.
			assertEquals(0, AirImageGridFragment.mAirFile.size());

			Utils.setEnableBroadcastReceiver(activity, true); // as the auto sync setting does
			joinWifi();
			// Once it is enabled, the same join syncs both images.
			Device.until(() -> AirImageGridFragment.mAirFile.size() == 2);
		} finally {
			// The scanner is stopped even when an assertion fails.
			scanner.stop();
		}
	}

	@Test
	public void aResumeCopiesTheLocalImagesToTheLinkedDropboxOnly() throws Exception {
		// One image in SCANPLE_FOLDER and one in EDIT_FOLDER, and both must be copied.
		Device.jpeg(new File(Utils.SCANPLE_FOLDER, "scan.jpg"), 8, 8, 0xFF3366CC, null);
		Device.jpeg(new File(Utils.EDIT_FOLDER, "edit.jpg"), 8, 8, 0xFFCC6633, null);
		final File store = tmp.newFolder("dropbox");
		ActivityController<StartUpActivity> controller = Robolectric.buildActivity(StartUpActivity.class).setup();
		Device.settle(300);
		// With no folder linked in preferences, nothing is copied.
		assertEquals(0, store.list().length);

		PreferenceManager.getDefaultSharedPreferences(Device.app()).edit()
				.putString("dropbox_standin_folder", store.getPath()).commit();
		// Linking the folder in preferences, then pausing and resuming, triggers the copy.
		controller.pause().resume();
		Device.until(() -> store.list().length == 2);
		assertEquals(new HashSet<String>(Arrays.asList("edit.jpg", "scan.jpg")), new HashSet<String>(Arrays.asList(store.list())));
	}

	/** Shows the tab; gives its grid. */
	private static SherlockFragment tab(StartUpActivity activity, int tab) {
		activity.getSupportActionBar().setSelectedNavigationItem(tab);
		shadowOf(Looper.getMainLooper()).idle();
		// Tab 0 is the Air grid and 1 is the local grid.
		return (SherlockFragment) (tab == 0 ? activity.airImageGridFragment : activity.localImageGridFragment);
	}

	@Test
	public void helpShowsTheTabsTitleTextAndVersionInBothGrids() {
		StartUpActivity activity = start();
		// Each tab's help has its own title and text, with the version line appended.
		String[] titles = { "Scanner help", "Local help" };
		int[] texts = { R.string.air_help_info, R.string.local_help_info };
		for (int tab = 0; tab < 2; tab++) {
			tab(activity, tab).onOptionsItemSelected(Device.item(R.id.air_help));
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(help.isShowing());
			assertEquals(titles[tab], shadowOf(help).getTitle().toString());
			assertEquals(activity.getString(texts[tab]) + "\nVersion : 1.0", shadowOf(help).getMessage().toString());
		}
	}

	@Test
	public void clearCacheEmptiesTheThumbnailCacheAndRebindsBothGrids() throws Exception {
		final String path = Device.jpeg(new File(Utils.SCANPLE_FOLDER, "scan.jpg"), 8, 8, 0xFF3366CC, null).getPath();
		StartUpActivity activity = start();
		final ImageFetcher fetcher = activity.getImageFetcher();
		for (int tab = 0; tab < 2; tab++) {
			SherlockFragment shown = tab(activity, tab);
			final GridView grid = (GridView) activity.findViewById(R.id.gridView);
			// Waits until the grid has an adapter and the thumbnail is in the fetcher's cache.
			Device.until(() -> grid.getAdapter() != null && cached(fetcher, path));
			// A one-element array lets the anonymous observer record the call.
			final boolean[] rebound = new boolean[1];
			grid.getAdapter().registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onInvalidated() {
					rebound[0] = true;
				}
			});
			// Clearing must both empty the cache and invalidate the adapter so the grid rebinds.
			shown.onOptionsItemSelected(Device.item(R.id.air_clearCache));
			assertFalse(cached(fetcher, path)); // checked before the rebound grid loads again
			assertTrue(rebound[0]);
		}
	}

	/** Whether the fetcher shows the file at once from its cache. */
	private static boolean cached(ImageFetcher fetcher, String path) {
		ImageView view = new ImageView(Device.app());
		// On a new view, a cached image is set at once; otherwise the empty_photo placeholder is
		// shown, so any other drawable counts as cached.
		fetcher.loadImage(path, view, 1);
		return shadowOf(view.getDrawable()).getCreatedFromResId() != R.drawable.empty_photo;
	}
}
