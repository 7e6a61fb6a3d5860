/*
 * Drives the Air tab's download, share, delete and PDF-open actions in AirImageGridFragment and
 * ImageDetailActivity under Robolectric, against a ScannerStandIn serving a temporary folder with
 * two JPEGs under 100PHOTO and one PDF under 200DOC. Each test starts from syncedGrid, which
 * empties the local target folders, builds the scanner folder, starts the activity and waits for a
 * two-image grid; stop destroys any bound server service and then the scanner. Action-mode
 * callbacks are reached through reflection on private fields. Started services are run by hand on
 * the test thread, so downloads finish before their files are compared byte for byte with the
 * scanner's copies.
 */
package edu.ralvenor.scanple.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;

import avision.com.miscan.R;
import edu.ralvenor.scanple.Device;
import edu.ralvenor.scanple.util.MultiDownloadService;
import edu.ralvenor.scanple.util.ScanpleServerService;
import edu.ralvenor.scanple.util.Utils;
import scanner.ScannerStandIn;

/** Air tab file actions (jobs 4 to 7) against the scanner stand-in holding two JPEGs and a PDF. */
@RunWith(RobolectricTestRunner.class)
public class AirFileActionsTest {
	/**
	 * root is the scanner's temporary folder, photos its image folder, and pdfFolder the local
	 * folder a tapped PDF is copied into.
	 */
	private File root, photos, pdfFolder;
	private ScannerStandIn scanner;
	private StartUpActivity activity;
	private AirImageGridFragment air;
	private GridView grid;
	/**
	 * Set only by detail(), so it stays null in tests that never open the detail screen.
	 */
	private ServiceController<ScanpleServerService> server;

	@Before
	public void syncedGrid() throws Exception {
		pdfFolder = new File(Environment.getExternalStorageDirectory(), "Scanple");
		// The share download writes here; it is SCANPLE_FOLDER in a run, which is fixed by the first test.
		File shared = new File(Environment.getExternalStorageDirectory(), "MiScan");
		// Folders are emptied before each test because downloads land in shared storage and would
		// otherwise carry over into the next test's counts and byte checks.
		clean(new File(Utils.SCANPLE_FOLDER));
		clean(shared);
		clean(pdfFolder);
		// Created so the share download has a folder to write into.
		shared.mkdirs();
		// The two JPEGs differ in size and colour (64x48 red, 80x60 blue), so their bytes differ
		// and a swapped download cannot pass the comparison.
		root = Files.createTempDirectory("scanner").toFile();
		photos = new File(root, "sda1/DCIM/100PHOTO");
		Device.jpeg(new File(photos, "IMG_0001.jpg"), 64, 48, Color.RED, null);
		Device.jpeg(new File(photos, "IMG_0002.jpg"), 80, 60, Color.BLUE, null);
		new File(root, "sda1/DCIM/200DOC").mkdirs();
		Files.write(new File(root, "sda1/DCIM/200DOC/DOC_0001.pdf").toPath(), "%PDF-1.4 scan\n%%EOF\n".getBytes());
		Device.wifi(true, "\"scanner\"", "00:11:22:33:44:55");
		scanner = Device.scanner(root);
		activity = Robolectric.buildActivity(StartUpActivity.class).setup().get();
		air = (AirImageGridFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		grid = (GridView) air.getView().findViewById(R.id.gridView);
		// The first list holds only the two images; the PDF appears in mAirFile only after the
		// document view is chosen.
		synced(2);
	}

	@After
	public void stop() {
		// server is null unless the test opened the detail screen.
		if (server != null) {
			server.destroy();
		}
		scanner.stop();
	}

	@Test
	public void downloadsChosenFilesFromActionModeAndHeader() throws Exception {
		// In select mode with nothing chosen, download must only show the no-file toast and start
		// no service.
		air.onOptionsItemSelected(Device.item(R.id.air_select));
		action(R.id.air_download);
		assertEquals(activity.getString(R.string.no_file), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity.getApplication()).peekNextStartedService());

		// In action mode, taps at positions 0 and 1 choose both images, and download() runs the
		// service so the files exist locally before the comparison.
		air.onItemClick(grid, null, 0, 0);
		air.onItemClick(grid, null, 1, 0);
		action(R.id.air_download);
		assertEquals(2, download().length);
		assertSameBytes("IMG_0001.jpg");
		assertSameBytes("IMG_0002.jpg");

		// Emptied again so the header-menu download has to write both files itself instead of
		// finding the first run's copies.
		clean(new File(Utils.SCANPLE_FOLDER));
		air.onHeaderClick(grid, null, 0);
		// Item 1 of the header dialog downloads; item 0 shares, as the share test uses it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(2, download().length);
		assertSameBytes("IMG_0001.jpg");
		assertSameBytes("IMG_0002.jpg");
	}

	@Test
	public void detailScreenDownloadsAndAsksBeforeReplacing() throws Exception {
		// detail(0) binds the server service and opens the first image's detail screen.
		ImageDetailActivity detail = detail(0);
		String name = AirImageGridFragment.mAirFile.get(0).getName();
		detail.onOptionsItemSelected(Device.item(R.id.download));
		assertEquals(1, download().length);
		assertSameBytes(name);

		// A second download of a file that already exists locally starts no service until the
		// replace prompt's positive button is pressed.
		detail.onOptionsItemSelected(Device.item(R.id.download));
		Device.settle(100);
		assertNull(shadowOf(activity.getApplication()).peekNextStartedService());
		DialogFragment prompt = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("delete_dialog");
		((AlertDialog) prompt.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.settle(50);
		// After confirming, exactly one URL, the first file's path, is passed to the download
		// service.
		assertArrayEquals(new String[] { AirImageGridFragment.mAirFile.get(0).getPath() }, download());
	}

	@Test
	public void sharesDownloadedFilesFromActionModeAndHeader() throws Exception {
		// Share from the header dialog: the shared URIs must point at local files that hold the
		// scanner's bytes.
		air.onHeaderClick(grid, null, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertSharedBoth();

		// Emptied so that the action-mode share has to fetch both files again.
		clean(new File(Utils.SCANPLE_FOLDER));
		// The long press starts action mode with position 0 chosen, and the tap adds position 1.
		air.onItemLongClick(grid, null, 0, 0);
		air.onItemClick(grid, null, 1, 0);
		action(R.id.air_share);
		assertSharedBoth();

		// A download cut short leaves no file that a later share would take for the whole one
		final ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket s = cut.accept()) {
				s.getInputStream().read(new byte[4096]);
				// In chunked encoding the size line is hex, so 3e8 announces 1000 bytes, but only
				// 10 follow before the socket closes, which ends the body early.
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3e8\r\n0123456789".getBytes());
			} catch (IOException e) {
			}
		}).start();
		File part = new File(Utils.SCANPLE_FOLDER, "cut.jpg");
		// downloadUrlToStream must report failure and leave no partial file behind.
		assertFalse(air.downloadUrlToStream("http://127.0.0.1:" + cut.getLocalPort() + "/cut.jpg", part));
		assertFalse(part.exists());
		cut.close();
	}

	@Test
	public void deletesOnTheScannerFromActionModeAndDetailScreen() throws Exception {
		String first = AirImageGridFragment.mAirFile.get(0).getName();
		String second = AirImageGridFragment.mAirFile.get(1).getName();
		// The long press selects the first image, and the confirm dialog's OK button is found by
		// its text anywhere in the dialog's content view.
		air.onItemLongClick(grid, null, 0, 0);
		action(R.id.local_delete);
		click(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), activity.getString(R.string.ok));
		// After OK the grid re-syncs to one image, the file is gone from the scanner folder, and
		// the remaining image moves to position 0.
		synced(1);
		assertFalse(new File(photos, first).exists());
		assertEquals(second, AirImageGridFragment.mAirFile.get(0).getName());

		// Deleting from the detail screen must close it and leave the scanner with no images.
		ImageDetailActivity detail = detail(0);
		detail.onOptionsItemSelected(Device.item(R.id.detail_delete));
		click(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), activity.getString(R.string.ok));
		assertTrue(detail.isFinishing());
		synced(0);
		assertFalse(new File(photos, second).exists());
	}

	@Test
	public void opensTappedPdfInViewerOrStore() throws Exception {
		// A single ACTION_UP sent to the document button is enough to switch the list to the one
		// PDF.
		MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
		air.getView().findViewById(R.id.document_view).dispatchTouchEvent(up);
		assertEquals(1, AirImageGridFragment.mAirFile.size());
		// Tapping the PDF copies it into pdfFolder and opens that copy with ACTION_VIEW and type
		// application/pdf.
		air.onItemClick(grid, null, 0, 0);
		Intent view = started();
		File copy = new File(pdfFolder, "DOC_0001.pdf");
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(Uri.fromFile(copy), view.getData());
		assertSameBytes(new File(root, "sda1/DCIM/200DOC/DOC_0001.pdf"), copy);

		// With checkActivities on, the PDF view intent has no handler, so the fragment must start
		// the store page intent registered here and show the no-PDF-app toast.
		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.adobe.reader"));
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "store";
		info.activityInfo.name = "store.Details";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, info);
		shadowOf(activity.getApplication()).checkActivities(true);
		air.onItemClick(grid, null, 0, 0);
		assertEquals(store.getData(), started().getData());
		assertEquals(activity.getString(R.string.no_pdf_app), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Polls until mAirFile holds the given count and the grid is visible; mAirFile is a static
	 * list read straight from the class.
	 */
	private void synced(final int images) throws Exception {
		Device.until(() -> AirImageGridFragment.mAirFile.size() == images && grid.getVisibility() == View.VISIBLE);
	}

	/**
	 * Calls the fragment's private action-mode callback with its current mode, as a menu tap
	 * would.
	 */
	private void action(int id) throws Exception {
		((ActionMode.Callback) field("mActionModeCallback")).onActionItemClicked((ActionMode) field("mMode"), Device.item(id));
	}

	private Object field(String name) throws Exception {
		Field field = AirImageGridFragment.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(air);
	}

	/** Runs the started MultiDownloadService; returns the URLs it was given. */
	private String[] download() {
		// handleIntent runs on the test thread, so the downloads are complete when this returns;
		// the intent is consumed, so each call needs a newly started service.
		Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(MultiDownloadService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildIntentService(MultiDownloadService.class, intent).create().handleIntent();
		return intent.getStringArrayExtra("downloadFiles");
	}

	/** Opens the detail screen by tapping the image at position in the grid. */
	private ImageDetailActivity detail(int position) {
		// The detail screen binds ScanpleServerService, and registering the built service's binder
		// lets that bind succeed under Robolectric.
		server = Robolectric.buildService(ScanpleServerService.class);
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(activity, ScanpleServerService.class), server.create().get().onBind(null));
		air.onItemClick(grid, null, position, 0);
		ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class, started()).setup().get();
		// Removes one pending started service so that the next download() call takes the download
		// service.
		shadowOf(activity.getApplication()).getNextStartedService();
		return detail;
	}

	private Intent started() {
		try {
			// Waits for the activity because it may start only after background work, and turns a
			// timeout into an assertion failure.
			Device.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return shadowOf(activity).getNextStartedActivity();
	}

	private void assertSharedBoth() {
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps one ACTION_SEND_MULTIPLE whose stream URIs are matched to the scanner
		// photos by their last path segment.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
		for (Uri uri : uris) {
			assertSameBytes(new File(photos, uri.getLastPathSegment()), new File(uri.getPath()));
		}
	}

	private void assertSameBytes(String name) {
		// Compares the scanner photo with the file of the same name in SCANPLE_FOLDER.
		assertSameBytes(new File(photos, name), new File(Utils.SCANPLE_FOLDER, name));
	}

	private static void assertSameBytes(File expected, File actual) {
		try {
			assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
		} catch (Exception e) {
			// A missing or unreadable file becomes an assertion failure that names the file.
			throw new AssertionError(actual + ": " + e);
		}
	}

	/**
	 * Depth-first search for the first TextView whose text matches exactly; it returns whether a
	 * click was performed.
	 */
	private static boolean click(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view.performClick();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (click(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Deletes only direct children; for a missing folder listFiles gives null, and the loop skips
	 * it.
	 */
	private static void clean(File folder) {
		File[] files = folder.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
	}
}
