/*
 * Drives ImageDetailActivity the ways it is reached: a tap in the Local grid of StartUpActivity,
 * an Air list served by a running scanner, and VIEW or SEND_MULTIPLE intents from other apps. It
 * then checks paging, menu actions, the folder and the database. Each test starts from an emptied
 * Scanple folder and a bound ScanpleServerService. tapLocal writes three dated JPEGs and opens the
 * screen through the grid, and shown reads back title, position and decoded width as one string.
 * open keeps the controller in a field so teardown can destroy the activity before the service.
 */
package edu.ralvenor.scanple.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.gallery3d.filtershow.FilterShowActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import avision.com.miscan.R;
import edu.ralvenor.scanple.Device;
import edu.ralvenor.scanple.database.FileDataSource;
import edu.ralvenor.scanple.models.ScanpleFile;
import edu.ralvenor.scanple.util.ScanpleServerService;
import edu.ralvenor.scanple.util.Utils;
import scanner.ScannerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ImageDetailActivityTest {

	/**
	 * Every local image goes here; clean deletes it before each test so files from earlier tests
	 * can't change counts like "2 of 3".
	 */
	private final File dir = new File(Utils.SCANPLE_FOLDER);
	private ScanpleServerService server;
	private ActivityController<ImageDetailActivity> detail;

	@Before
	public void bindServerAndCleanFolders() {
		clean(dir);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The service is created through its lifecycle, then its onBind binder is registered for
		// this intent so a bindService call from the app connects to this same instance.
		server = Robolectric.setupService(ScanpleServerService.class);
		Intent bind = new Intent(Device.app(), ScanpleServerService.class);
		shadowOf((Application) Device.app()).setComponentNameAndServiceForBindServiceForIntent(bind,
				bind.getComponent(), server.onBind(bind));
	}

	@After
	public void stopServer() {
		// Tests that never opened a detail screen leave the controller null; an activity already
		// destroyed is not driven through destroy again.
		if (detail != null && !detail.get().isDestroyed()) {
			detail.destroy();
		}
		server.onDestroy();
	}

	@Test
	public void localTapShowsThatImageAndPagingFollows() throws Exception {
		// Position 1 is b.jpg because the grid lists newest first: a (2099-01-03), b (2099-01-02),
		// c (2013). The 420 is b's width, so the right bitmap was decoded, not only the right
		// title.
		ImageDetailActivity a = tapLocal(1);
		assertEquals("b.jpg 2 of 3 420", shown(a));
		pager(a).setCurrentItem(2);
		assertEquals("c.jpg 3 of 3 43", shown(a));
	}

	@Test
	public void airTapLoadsTheImageFromTheScanner() throws Exception {
		// Only IMG_2.JPG exists under the scanner's folder while the list names two files, so the
		// check passes only if index 1 is fetched.
		File root = new File(Device.app().getCacheDir(), "scanner");
		Device.jpeg(new File(root, "sda1/DCIM/100PHOTO/IMG_2.JPG"), 44, 30, Color.RED, null);
		ScannerStandIn scanner = Device.scanner(root);
		try {
			// The Air list is a static field, filled here directly instead of through the Air
			// grid.
			AirImageGridFragment.mAirFile = new ArrayList<ScanpleFile>();
			for (String name : new String[] { "IMG_1.JPG", "IMG_2.JPG" }) {
				ScanpleFile f = new ScanpleFile();
				f.setName(name);
				f.setPath(Utils.URL_BASE2 + "/sda1/DCIM/100PHOTO/" + name);
				AirImageGridFragment.mAirFile.add(f);
			}
			// extra_image picks index 1 and AIR_LIST_SIZE gives the "of 2"; width 44 shows the
			// image really came from the scanner.
			ImageDetailActivity a = open(new Intent(Device.app(), ImageDetailActivity.class)
					.putExtra("extra_image", 1).putExtra("AIR", true).putExtra("AIR_LIST_SIZE", 2));
			assertEquals("IMG_2.JPG 2 of 2 44", shown(a));
		} finally {
			// Stopped even when an assertion fails, so the scanner doesn't run into later tests.
			scanner.stop();
		}
	}

	@Test
	public void anotherAppsViewIntentShowsItsImage() throws Exception {
		File f = Device.jpeg(new File(dir, "sent.jpg"), 45, 30, Color.RED, null);
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "image/jpeg");
		// First checks that the manifest routes a JPEG VIEW intent to this activity, then that the
		// single file shows as 1 of 1.
		assertEquals(ImageDetailActivity.class.getName(),
				Device.app().getPackageManager().resolveActivity(view, 0).activityInfo.name);
		assertEquals("sent.jpg 1 of 1 45", shown(open(view)));
	}

	@Test
	public void severalImagesSentByAnotherAppShowTheFirst() throws Exception {
		ArrayList<Uri> sent = new ArrayList<Uri>();
		sent.add(Uri.fromFile(Device.jpeg(new File(dir, "s1.jpg"), 47, 30, Color.RED, null)));
		sent.add(Uri.fromFile(Device.jpeg(new File(dir, "s2.jpg"), 48, 30, Color.BLUE, null)));
		// The title is expected empty for sent images, so shown starts with a space that trim
		// removes; s1, width 47, is the page shown.
		assertEquals("1 of 2 47", shown(open(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, sent))).trim());
	}

	@Test
	public void openWithAndShareHandTheFileOn() throws Exception {
		ImageDetailActivity a = tapLocal(1);
		Uri b = Uri.fromFile(new File(dir, "b.jpg"));
		a.onOptionsItemSelected(Device.item(R.id.detail_open_with));
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " " + b + " image/*", view.getAction() + " " + view.getData() + " " + view.getType());
		a.onOptionsItemSelected(Device.item(R.id.detail_share));
		// Share must start a chooser whose wrapped SEND intent carries b's URI as its stream.
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(b, send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void propertiesShowNameTimeAndSize() throws Exception {
		ImageDetailActivity a = tapLocal(1);
		a.onOptionsItemSelected(Device.item(R.id.detail_porperties));
		// The dialog appears through posted work, so the main looper is drained before fetching
		// it.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog d = ShadowDialog.getLatestDialog();
		// Whole kilobytes by integer division; requiring more than zero keeps the expected text
		// from being a trivial 0 KB. Time 20990102 comes from b's date 2099:01:02.
		long kb = new File(dir, "b.jpg").length() / 1024;
		assertTrue(kb > 0);
		assertEquals("Name: b.jpg Time: 20990102 Size: " + kb + " KB", text(d, R.id.properties_name) + " "
				+ text(d, R.id.properties_time) + " " + text(d, R.id.properties_size));
	}

	@Test
	public void renameStoresTheFileUnderTheNewName() throws Exception {
		ImageDetailActivity a = tapLocal(1);
		a.onOptionsItemSelected(Device.item(R.id.detail_rename));
		// The rename dialog holds one form: its first child is the name field, its second a button
		// row whose second button confirms.
		ViewGroup form = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText("renamed");
		((ViewGroup) form.getChildAt(1)).getChildAt(1).performClick();
		// The .jpg extension is kept, the old file is gone, the database row carries the new name,
		// and the screen closes.
		assertTrue(new File(dir, "renamed.jpg").exists());
		assertFalse(new File(dir, "b.jpg").exists());
		assertEquals("[a.jpg, c.jpg, renamed.jpg]", stored());
		assertTrue(a.isFinishing());
	}

	@Test
	public void deleteDropsTheFileAndTheLastOneClosesTheScreen() throws Exception {
		// Deleting a, the first of three, leaves the pager on b, now 1 of 2.
		ImageDetailActivity a = tapLocal(0);
		delete(a);
		assertFalse(new File(dir, "a.jpg").exists());
		assertEquals("[b.jpg, c.jpg]", stored());
		assertEquals("b.jpg 1 of 2 420", shown(a));
		delete(a);
		delete(a);
		assertEquals("No files", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void editInsertsTheSavedCopyInSortOrder() throws Exception {
		ImageDetailActivity a = tapLocal(1);
		// The saved copy is inserted right after b, at index 2 of the static list, and the pager
		// moves to it (3 of 4); its name must sort between b.jpg and c.jpg.
		String copy = edit(a);
		assertEquals(copy + " 3 of 4 420", shown(a));
		assertEquals(copy, LocalImageGridFragment.mLocalFile.get(2).getName());
		assertEquals("[a.jpg, b.jpg, " + copy + ", c.jpg]", stored());
	}

	@Test
	public void editUnderSizeSortGoesAfterTheSameSize() throws Exception {
		// Under size sort b, the largest image, comes first; its copy, also 420 wide, is expected
		// straight after it at 2 of 4.
		PreferenceManager.getDefaultSharedPreferences(Device.app()).edit()
				.putString("gridview_sort", Device.app().getString(R.string.sort_by_size)).commit();
		ImageDetailActivity a = tapLocal(0);
		assertEquals("b.jpg 1 of 3 420", shown(a));
		assertEquals(edit(a) + " 2 of 4 420", shown(a));
	}

	/** Edit runs the gallery editor stand-in and hands its result back; gives the saved copy's name. */
	private static String edit(ImageDetailActivity a) {
		a.onOptionsItemSelected(Device.item(R.id.detail_crop));
		Intent edit = shadowOf(a).getNextStartedActivity();
		// The editor is only created, and its result code and intent are fed back to the detail
		// screen as if it had returned.
		FilterShowActivity editor = Robolectric.buildActivity(FilterShowActivity.class, edit).create().get();
		shadowOf(a).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		return new File(shadowOf(editor).getResultIntent().getData().getPath()).getName();
	}

	/** Three local images, newest first (a, b dated ahead of today, c before); the Local grid taps one. */
	private ImageDetailActivity tapLocal(int position) throws Exception {
		// The last argument is the date written into each image; b is by far the largest, which
		// the size-sort test relies on.
		Device.jpeg(new File(dir, "a.jpg"), 41, 30, Color.RED, "2099:01:03 10:00:00");
		Device.jpeg(new File(dir, "b.jpg"), 420, 300, Color.GREEN, "2099:01:02 10:00:00");
		Device.jpeg(new File(dir, "c.jpg"), 43, 30, Color.BLUE, "2013:01:01 10:00:00");
		Device.wifi(false, "", "");
		StartUpActivity start = Robolectric.buildActivity(StartUpActivity.class).setup().get();
		start.getSupportActionBar().setSelectedNavigationItem(1);
		final LocalImageGridFragment grid = (LocalImageGridFragment) start.localImageGridFragment;
		// Clicking before the grid's view and adapter exist would open nothing, so both are
		// awaited.
		Device.until(() -> grid.getView() != null
				&& ((GridView) grid.getView().findViewById(R.id.gridView)).getAdapter() != null);
		grid.onItemClick(null, null, position, position);
		return open(shadowOf(start).getNextStartedActivity());
	}

	private ImageDetailActivity open(Intent intent) throws Exception {
		// setup takes the activity through create, start and resume; idling then runs work posted
		// during startup.
		detail = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return detail.get();
	}

	private void delete(ImageDetailActivity a) {
		a.onOptionsItemSelected(Device.item(R.id.detail_delete));
		// The confirmation appears only after the looper runs; the second idle lets deletion and
		// the pager update finish.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ViewPager pager(ImageDetailActivity a) {
		return (ViewPager) a.findViewById(R.id.pager);
	}

	/** Title, "n of m" and the width of the image the current page shows once the ImageFetcher has loaded it. */
	private static String shown(ImageDetailActivity a) throws Exception {
		final ImageView view = (ImageView) ((ViewGroup) ImageDetailActivity.mAdapter
				.getItem(pager(a).getCurrentItem()).getView()).getChildAt(0);
		// Loading is asynchronous, so it waits for a decoded BitmapDrawable before measuring
		// width.
		Device.until(() -> view.getDrawable() instanceof BitmapDrawable);
		ViewGroup bar = (ViewGroup) a.getSupportActionBar().getCustomView();
		return text(bar, R.id.title_text) + " " + text(bar, R.id.position_text) + " "
				+ ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
	}

	private static String text(Object parent, int id) {
		TextView t = (TextView) (parent instanceof Dialog ? ((Dialog) parent).findViewById(id)
				: ((ViewGroup) parent).findViewById(id));
		return t.getText().toString().trim();
	}

	private static String stored() {
		ArrayList<String> names = new ArrayList<String>();
		FileDataSource db = new FileDataSource(Device.app());
		// Only Local_Image rows are read; sorting the names makes the result independent of row
		// order.
		for (ScanpleFile f : db.getAllFiles(0, "Local_Image")) {
			names.add(f.getName());
		}
		db.close();
		java.util.Collections.sort(names);
		return names.toString();
	}

	/**
	 * Depth first, because File.delete fails on a directory that still has entries; listFiles is
	 * null for a plain file or a missing path, which ends the recursion.
	 */
	private static void clean(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				clean(f);
			}
		}
		file.delete();
	}
}
