package edu.ralvenor.scanple.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.loopj.android.http.RequestParams;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shared settings of the app: the scanner's URLs (their address is a setting), the account state
 * verified against the scanner, the app's folders on external storage and small helpers.
 */
public class Utils {

	private static final String KEY_SCANNER_ADDRESS = "scanner_address";

	public static String URL_BASE2 = "http://10.10.100.1/";
	public static String URL_LOGIN_WEBPAGE2;
	public static String URL_FIRMWARE;
	public static String URL_IMAGE;
	public static String URL_DOCUMENTS;
	public static String URL_CHANGE_PASSWORD;

	static {
		setUrls(URL_BASE2);
	}

	public static boolean AUTHORIZED;
	public static String VERIFY_USERNAME = "";
	public static String VERIFY_USERPWD = "";

	public static String SCANPLE_FOLDER = Environment.getExternalStorageDirectory() + "/MiScan";
	public static String EDIT_FOLDER = SCANPLE_FOLDER + "/Edit";

	private static void setUrls(String base) {
		URL_BASE2 = base;
		URL_LOGIN_WEBPAGE2 = base + "login.asp";
		URL_FIRMWARE = base + "firmware.asp";
		URL_IMAGE = base + "image_list.xml";
		URL_DOCUMENTS = base + "document_list.xml";
		URL_CHANGE_PASSWORD = base + "password.asp";
	}

	/**
	 * Stores the scanner address (e.g. "10.10.100.1" or "127.0.0.1:8123") and points every
	 * scanner URL at it.
	 */
	public static void setScannerAddress(Context c, String address) {
		PreferenceManager.getDefaultSharedPreferences(c).edit()
				.putString(KEY_SCANNER_ADDRESS, address).commit();
		setUrls("http://" + address + "/");
	}

	/**
	 * Applies the stored scanner address, if one was set.
	 */
	public static void loadScannerAddress(Context c) {
		String address = loadSharedPreferencesData(c, KEY_SCANNER_ADDRESS);
		if (address.length() > 0) {
			setUrls("http://" + address + "/");
		}
	}

	public static void makeScanpleFolder() {
		new File(SCANPLE_FOLDER).mkdirs();
		new File(EDIT_FOLDER).mkdirs();
	}

	/**
	 * A string of the default preferences, "" when unset.
	 */
	public static String loadSharedPreferencesData(Context c, String key) {
		return PreferenceManager.getDefaultSharedPreferences(c).getString(key, "");
	}

	/**
	 * Today as a yyyyMMdd number, e.g. 20131205.
	 */
	public static int getCurrentTimeInt() {
		return Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date()));
	}

	/**
	 * The SSID of the current Wi-Fi connection without its quotes, "" when there is none.
	 */
	public static String getCurrentSSID(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info == null || info.getSSID() == null || "<unknown ssid>".equals(info.getSSID())) {
			return "";
		}
		String ssid = info.getSSID();
		if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	public static RequestParams paramsChangeScannerPassword(String user, String newPass, String oldPass) {
		RequestParams params = new RequestParams();
		params.put("user", user);
		params.put("pwd", newPass);
		params.put("old_pwd", oldPass);
		return params;
	}

	/**
	 * Switches the auto sync receiver on or off.
	 */
	public static void setEnableBroadcastReceiver(Context context, boolean enabled) {
		context.getPackageManager().setComponentEnabledSetting(
				new ComponentName(context, AutoSyncReceiver.class),
				enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
						: PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}
}
