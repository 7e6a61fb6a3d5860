package edu.ralvenor.scanple;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.view.MenuItem;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import edu.ralvenor.scanple.util.Utils;
import scanner.ScannerStandIn;

/**
 * The host's part for the tests: device state through Robolectric's shadows, the scanner stand-in
 * on loopback, and waiting on the main looper while background work runs.
 */
public final class Device {

	private Device() {
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Joins (or leaves) a Wi-Fi network with the given SSID and access point. */
	public static void wifi(boolean connected, String ssid, String bssid) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		shadowOf(cm).setActiveNetworkInfo(info);
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setSSID(ssid);
		shadowOf(wifiInfo).setBSSID(bssid);
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
	}

	/** Starts the scanner stand-in on a free loopback port and points the app's scanner address at it. */
	public static ScannerStandIn scanner(File root) throws IOException {
		ScannerStandIn scanner = new ScannerStandIn(0, root);
		scanner.start();
		Utils.setScannerAddress(app(), "127.0.0.1:" + scanner.getPort());
		return scanner;
	}

	/** Runs the main looper until the condition holds, or fails after ten seconds. */
	public static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(20);
		}
	}

	/** Runs the main looper for a while, so that background replies are handled. */
	public static void settle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Writes a JPEG of the given size and colour; exifDate ("yyyy:MM:dd HH:mm:ss") is stored as its
	 * EXIF date when not null.
	 */
	public static File jpeg(File file, int width, int height, int color, String exifDate) throws IOException {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		if (exifDate != null) {
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			exif.setAttribute(ExifInterface.TAG_DATETIME, exifDate);
			exif.saveAttributes();
		}
		return file;
	}

	/** A menu item with the given id, as ActionBarSherlock hands it to the menu handlers. */
	public static MenuItem item(int id) {
		return new ActionMenuItem(app(), 0, id, 0, 0, "");
	}
}
