/*
 * Opens SettingActivity the way a user does, through the Air grid's Settings menu item, then
 * checks preference summaries and what clicking items does. open idles the main looper before
 * calling the fragment. click finds the preference's row in the root adapter and clicks it.
 */
package edu.ralvenor.scanple.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import avision.com.miscan.R;
import edu.ralvenor.scanple.Device;
import edu.ralvenor.scanple.util.AutoSyncReceiver;
import myutils.InputAccPassDialog;
import scanner.ScannerStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** As the user opens it: the Air grid's Settings item. */
	private static SettingActivity open() {
		Device.wifi(false, "", "");
		StartUpActivity start = Robolectric.buildActivity(StartUpActivity.class).setup().get();
		// Queued startup work runs before the Air fragment's menu handler is called.
		shadowOf(Looper.getMainLooper()).idle();
		((AirImageGridFragment) start.airImageGridFragment).onOptionsItemSelected(Device.item(R.id.air_settings));
		Intent intent = shadowOf(start).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
	}

	private static String summary(SettingActivity activity, String key) {
		return String.valueOf(activity.findPreference(key).getSummary());
	}

	private static void click(SettingActivity activity, String key) {
		ListAdapter items = activity.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// The row is found by comparing each adapter item to the preference itself.
			if (items.getItem(i) == activity.findPreference(key)) {
				activity.getListView().performItemClick(null, i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firmwareIsTheScannersVersionOrCannotBeFound() throws Exception {
		ScannerStandIn scanner = Device.scanner(tmp.getRoot());
		// With the scanner stopped at once nothing answers, so the summary must settle on the
		// cannot-find text.
		scanner.stop();
		final SettingActivity lost = open();
		Device.until(() -> summary(lost, "firmware").equals(lost.getString(R.string.cannot_find_scanner)));

		// A fresh scanner over the folder holding firmware.txt; the summary must become its text
		// exactly.
		Files.write(new File(tmp.getRoot(), "firmware.txt").toPath(), "2.7.1".getBytes("UTF-8"));
		scanner = Device.scanner(tmp.getRoot());
		try {
			final SettingActivity found = open();
			Device.until(() -> summary(found, "firmware").equals("2.7.1"));
		} finally {
			scanner.stop();
		}
	}

	@Test
	public void summariesShowTheStoredSsidAndSortLabel() {
		PreferenceManager.getDefaultSharedPreferences(Device.app()).edit().putString("ssid", "Scanner-42")
				.putString("gridview_sort", Device.app().getString(R.string.sort_by_size)).commit();
		SettingActivity activity = open();
		assertEquals("Scanner-42", summary(activity, "ssid"));
		assertEquals(activity.getString(R.string.sort_by_size), summary(activity, "gridview_sort"));
		// Removing the SSID while the screen is open must update the summary without reopening it.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("ssid").commit();
		assertEquals(activity.getString(R.string.not_connect_to_scanner_before), summary(activity, "ssid"));
	}

	@Test
	public void itemsStartThePickerOpenTheAccountDialogAndSwitchAutoSync() {
		SettingActivity activity = open();
		click(activity, "wifi");
		// The Wi-Fi item starts the system network picker.
		assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, shadowOf(activity).getNextStartedActivity().getAction());
		click(activity, "edit_account");
		assertTrue(ShadowDialog.getLatestDialog() instanceof InputAccPassDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		ComponentName receiver = new ComponentName(activity, AutoSyncReceiver.class);
		// The first auto sync click enables AutoSyncReceiver, the second disables it.
		for (int state : new int[] { PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.COMPONENT_ENABLED_STATE_DISABLED }) {
			click(activity, "auto_sync");
			assertEquals(state, activity.getPackageManager().getComponentEnabledSetting(receiver));
		}
	}
}
