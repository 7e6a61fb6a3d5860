/*
 * Exercises the Air tab of StartUpActivity against a ScannerStandIn whose folder holds three JPEGs
 * dated on two days, one PDF, and an account file that matches the stored username and password.
 * Tests cover the date-header listing, login on a 401, no Wi-Fi or no reachable scanner, a changed
 * account, entering an address by hand, and action-mode selection. start() builds the activity and
 * waits for the loading view to go, and await() waits for a newly shown dialog of a given class.
 * The view helpers find fields and buttons by their text.
 */
package edu.ralvenor.scanple.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import avision.com.miscan.R;
import edu.ralvenor.scanple.Device;
import edu.ralvenor.scanple.database.FileDataSource;
import edu.ralvenor.scanple.models.ScanpleFile;
import edu.ralvenor.scanple.util.Utils;
import myutils.ChoseConnectTypeDialog;
import myutils.InputAccPassDialog;
import myutils.InputIpAddressDialog;
import myutils.TipChoseWifiSetupDialog;
import scanner.ScannerStandIn;

/** The Air tab against the scanner stand-in: sync, its errors, reaching the scanner, selection. */
@RunWith(RobolectricTestRunner.class)
public class AirImageGridFragmentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ScannerStandIn scanner;
	private ActivityController<StartUpActivity> controller;
	private StartUpActivity activity;
	private AirImageGridFragment air;
	/**
	 * The dialog last returned by await(), so the next await accepts only a different one.
	 */
	private Dialog last;

	@Before
	public void setUp() throws Exception {
		// A and B share 2013-12-05 and C is on 2014-03-01, which gives two date headers, newest
		// first.
		jpeg("A.jpg", "2013-12-05");
		jpeg("B.jpg", "2013-12-05");
		jpeg("C.jpg", "2014-03-01");
		write("sda1/DCIM/200DOC/D.pdf", "%PDF-1.4\n");
		// The scanner's account equals the preferences written below, so sync starts already
		// logged in.
		write("account.properties", "user=user\npwd=pass\n");
		scanner = Device.scanner(tmp.getRoot());
		Device.wifi(true, "Scanner", "02:00:00:00:00:01");
		PreferenceManager.getDefaultSharedPreferences(Device.app()).edit().putString("username", "user")
				.putString("password", "pass").commit();
	}

	@After
	public void tearDown() {
		scanner.stop();
	}

	@Test
	public void listsImagesUnderDateHeadersAndPdfsAfterTheDocumentButton() throws Exception {
		start();
		// Headers are read from the grid's visible children, newest day first.
		assertEquals(Arrays.asList("March 1, 2014", "December 5, 2013"), headers());
		// The synced files are also stored in FileDataSource under the Image and Document kinds.
		assertEquals(3, new FileDataSource(activity).getAllFiles(0, "Image").size());
		assertEquals("D.pdf", new FileDataSource(activity).getAllFiles(0, "Document").get(0).getName());
		// Switching to documents replaces mAirFile with the single PDF.
		documents();
		assertEquals(1, AirImageGridFragment.mAirFile.size());
		assertEquals("D.pdf", AirImageGridFragment.mAirFile.get(0).getName());
	}

	@Test
	public void aScannerAnswering401IsLoggedInWithTheStoredAccount() throws Exception {
		// require_login makes the scanner ask for login, and the grid still fills because the
		// stored account is sent.
		write("account.properties", "user=user\npwd=pass\nrequire_login=true\n");
		start();
		assertEquals(3, AirImageGridFragment.mAirFile.size());
		// After that login, a plain request to URL_BASE2 gets 200.
		assertEquals(200, ((HttpURLConnection) new URL(Utils.URL_BASE2).openConnection()).getResponseCode());
	}

	@Test
	public void noWifiOrNoScannerShowsTheErrorAndTheConnectTypeDialog() throws Exception {
		// Without Wi-Fi, the connect-type dialog appears along with the not-found message.
		Device.wifi(false, "", "");
		start();
		await(ChoseConnectTypeDialog.class).dismiss();
		shown("Scanner not found");
		Device.wifi(true, "Scanner", "02:00:00:00:00:01");
		// With Wi-Fi back but the address on a closed port, a refresh fails the same way.
		Utils.setScannerAddress(activity, dead());
		air.onOptionsItemSelected(Device.item(R.id.air_refresh));
		await(ChoseConnectTypeDialog.class);
		shown("Scanner not found");
	}

	@Test
	public void aChangedScannerAccountIsAskedForAndTheGridComesBack() throws Exception {
		start();
		// Held by reference, because a later successful sync is expected to put a new list object
		// into mAirFile.
		final ArrayList<ScanpleFile> before = AirImageGridFragment.mAirFile;
		write("account.properties", "user=new\npwd=word\n");
		air.onOptionsItemSelected(Device.item(R.id.air_refresh));
		Dialog dialog = await(InputAccPassDialog.class);
		shown("Wrong scanner account");
		// The EditTexts are filled in view order, user then password, matching the new account
		// file.
		type(dialog, "new", "word");
		click(dialog, R.string.ok);
		Device.until(() -> AirImageGridFragment.mAirFile != before && AirImageGridFragment.mAirFile.size() == 3);
		// The accepted account is saved to preferences.
		assertEquals("new", Utils.loadSharedPreferencesData(activity, "username"));
	}

	@Test
	public void theConnectTypeDialogLeadsToTheWifiPickerAndTheScannerAddress() throws Exception {
		// The ScannerStandIn's real address, typed by hand after the stored one is made dead.
		String address = "127.0.0.1:" + scanner.getPort();
		Utils.setScannerAddress(Device.app(), dead());
		start();
		click(await(ChoseConnectTypeDialog.class), R.string.dialog_connect_wifi);
		click(await(TipChoseWifiSetupDialog.class), R.string.dialog_wifi_open);
		// The Wi-Fi setup tip opens the system Wi-Fi picker.
		assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(activity).getNextStartedActivity().getAction());
		air.onOptionsItemSelected(Device.item(R.id.air_refresh));
		click(await(ChoseConnectTypeDialog.class), R.string.dialog_connect_address);
		Dialog dialog = await(InputIpAddressDialog.class);
		type(dialog, address);
		click(dialog, R.string.ok);
		Device.until(() -> AirImageGridFragment.mAirFile.size() == 3);
		// Every scanner URL must now be built on the typed address.
		for (String url : new String[] { Utils.URL_LOGIN_WEBPAGE2, Utils.URL_FIRMWARE, Utils.URL_IMAGE,
				Utils.URL_DOCUMENTS, Utils.URL_CHANGE_PASSWORD }) {
			assertTrue(url, url.startsWith("http://" + address + "/"));
		}
		// a restart: the address comes from the settings again
		controller.pause().stop().destroy();
		// The URLs are reset to a dead address, so the next start can reach the scanner only by
		// reading the saved address back.
		Utils.URL_BASE2 = Utils.URL_LOGIN_WEBPAGE2 = Utils.URL_IMAGE = Utils.URL_DOCUMENTS = "http://" + dead() + "/";
		start();
		assertEquals("http://" + address + "/image_list.xml", Utils.URL_IMAGE);
		assertEquals(3, AirImageGridFragment.mAirFile.size());
	}

	@Test
	public void theActionModeSelectsByLongPressTapsSelectAllAndHeadersAndCounts() throws Exception {
		start();
		// The long press at position 2 opens action mode with one item, and later taps toggle
		// items; null parent views are accepted here.
		air.onItemLongClick(null, null, 2, 2);
		shown("1 selected");
		air.onItemClick(null, null, 1, 1);
		shown("2 selected");
		air.onItemClick(null, null, 1, 1);
		shown("1 selected");
		// Select all toggles: the first press selects all 3 and the second clears them.
		View selectAll = shown(activity.getString(android.R.string.selectAll));
		selectAll.performClick();
		shown("3 selected");
		selectAll.performClick();
		shown("0 selected");
		// The header at 1 selects the two images under the second header and leaves mAirFile's
		// first entry unchecked; a second press clears them.
		air.onHeaderClick(null, null, 1);
		shown("2 selected");
		assertEquals(false, AirImageGridFragment.mAirFile.get(0).getCheckState());
		air.onHeaderClick(null, null, 1);
		shown("0 selected");
		// Action mode works the same way on the document list.
		documents();
		air.onItemLongClick(null, null, 0, 0);
		shown("1 selected");
		air.onItemClick(null, null, 0, 0);
		shown("0 selected");
	}

	private void start() throws Exception {
		controller = Robolectric.buildActivity(StartUpActivity.class).setup();
		activity = controller.get();
		air = (AirImageGridFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		final View loading = activity.findViewById(R.id.loading);
		// Waiting for the loading view to go, plus a short settle, lets the sync results reach the
		// grid.
		Device.until(() -> loading.getVisibility() != View.VISIBLE);
		Device.settle(100);
	}

	private Dialog await(final Class<? extends Dialog> type) throws Exception {
		final Dialog before = last;
		// Polls until the latest dialog is of the given class, is showing and differs from the
		// previous await result, then records it.
		Device.until(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog() != before
				&& ShadowDialog.getLatestDialog().isShowing());
		return last = ShadowDialog.getLatestDialog();
	}

	private List<String> headers() {
		StickyGridHeadersGridView grid = (StickyGridHeadersGridView) activity.findViewById(R.id.gridView);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (grid.getHeaderAt(i) != null) {
				texts.add(((TextView) grid.getHeaderAt(i).findViewById(R.id.header_text)).getText().toString());
			}
		}
		return texts;
	}

	private void documents() {
		View button = activity.findViewById(R.id.document_view);
		// A down and up pair makes a full tap.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	private TextView shown(String text) {
		// Searches the whole window and ignores case, so action-mode titles count too; it fails,
		// naming the text, if no view matches.
		TextView view = text(activity.getWindow().getDecorView(), text);
		assertNotNull(text, view);
		return view;
	}

	private static void click(Dialog dialog, int text) {
		text(dialog.getWindow().getDecorView(), dialog.getContext().getString(text)).performClick();
	}

	/**
	 * Fills the EditTexts in depth-first order with one text each, so it needs at least as many
	 * texts as there are EditTexts.
	 */
	private static void type(Dialog dialog, String... texts) {
		int i = 0;
		for (View view : views(dialog.getWindow().getDecorView(), new ArrayList<View>())) {
			if (view instanceof EditText) {
				((EditText) view).setText(texts[i++]);
			}
		}
	}

	/**
	 * Returns the first case-insensitive match in depth-first order, or null.
	 */
	private static TextView text(View root, String text) {
		for (View view : views(root, new ArrayList<View>())) {
			if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)) {
				return (TextView) view;
			}
		}
		return null;
	}

	private static List<View> views(View view, List<View> out) {
		out.add(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			views(((ViewGroup) view).getChildAt(i), out);
		}
		return out;
	}

	/**
	 * Binds a free port and closes it, which gives a local address with no listener as long as no
	 * other socket takes that port meanwhile.
	 */
	private static String dead() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return "127.0.0.1:" + socket.getLocalPort();
	}

	private void jpeg(String name, String day) throws Exception {
		File file = Device.jpeg(new File(tmp.getRoot(), "sda1/DCIM/100PHOTO/" + name), 8, 8, 0xFF3366CC, null);
		// Sets the file's modified time to noon, local time, on the given day.
		file.setLastModified(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(day + " 12:00").getTime());
	}

	private void write(String path, String text) throws Exception {
		File file = new File(tmp.getRoot(), path);
		// Parent folders are created so nested scanner paths can be written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}
}
