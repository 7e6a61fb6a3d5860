/*
 * Shows the settings screen built from R.xml.settings and keeps each preference's summary in step
 * with the stored shared preferences. onCreate looks up the preferences, attaches click listeners,
 * fills the summaries, and asks ScanpleHelper for the scanner firmware, which a callback writes
 * into its summary. Change listening is registered in onResume and removed in onPause, so
 * summaries refresh only while the screen is visible. Clicks open the system Wi-Fi picker or an
 * account dialog.
 */
package edu.ralvenor.scanple.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.Display;
import android.view.WindowManager;
import android.widget.BaseAdapter;

import avision.com.miscan.R;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import edu.ralvenor.scanple.libs.ScannerCallback;
import edu.ralvenor.scanple.libs.ScanpleHelper;
import edu.ralvenor.scanple.util.Utils;

import myutils.InputAccPassDialog;
import myutils.MyLog;

public class SettingActivity extends SherlockPreferenceActivity  implements SharedPreferences.OnSharedPreferenceChangeListener,
Preference.OnPreferenceClickListener{
	
	private ActionBar actionbar;
	
	private SharedPreferences prefs;

	private Preference edit_account;
	private Preference firmware;
	private Preference ssid;
	private Preference wifi;
	private CheckBoxPreference auto_sync;
	private ListPreference connectivity;
	private ListPreference sort;
	
	/**
	 * Request code 0 reaches an empty branch in onActivityResult; the Wi-Fi picker uses code 1,
	 * which falls through to the superclass.
	 */
	private static final int REQUEST_LINK_TO_DBX = 0;
	
	public static final String KEY_EDIT_ACCOUNT = "edit_account";
	public static final String KEY_AUTO_SYNC = "auto_sync";
	public static final String KEY_CONNECTIVITY = "connectivity";
	public static final String KEY_SSID = "ssid";
	public static final String KEY_FIRMWARE = "firmware";
	public static final String KEY_WIFI = "wifi";
	/**
	 * Both the grid adapter and SortDialogFragment read this key, and they expect it to hold the
	 * display label of the chosen sort.
	 */
	public static final String KEY_GRIDVIEW_SORT = "gridview_sort";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        actionbar = getSupportActionBar();
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayUseLogoEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);
        
        // findViews must run first, because setListeners and updateAll dereference the fields it
        // assigns.
        findViews();
        setListeners();
        updateAll();
        
        // On success the firmware summary shows the returned string; on failure it shows the
        // cannot_find_scanner text.
        ScanpleHelper.getFirmware(new ScannerCallback() {
            @Override
            public void onSuccess(String checkString) {
                firmware.setSummary(checkString);
                super.onSuccess(checkString);
            }
            
            @Override
            public void onFailure(String sErrorMessage) {
                super.onFailure(sErrorMessage);
                firmware.setSummary(getString(R.string.cannot_find_scanner));
            }
        });
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result;
	    switch (item.getItemId()) {
	        // Home finishes the activity; setUpActionBar enables the up affordance that sends this
	        // id.
	        case android.R.id.home:
	            finish();
	            result = true;
	            break;
	        default:
	            result = super.onOptionsItemSelected(item);
	            break;
	    }
	    return result;
	}
	
	private void setUpActionBar() {
        ActionBar actioBar = getSupportActionBar();
        actioBar.setDisplayHomeAsUpEnabled(true);
        actioBar.setTitle(R.string.settings);
    }
	
	@SuppressWarnings("deprecation")
	private void findViews() {
		
		//get preference object
		prefs = getPreferenceManager().getSharedPreferences();
		
		// addPreferencesFromResource must run before any findPreference call, or each lookup
		// returns null.
		setUpActionBar();
		
		//add Preferences
		addPreferencesFromResource(R.xml.settings);
		
		//get edit_account from xml
		edit_account = findPreference(KEY_EDIT_ACCOUNT);
		
		//get Firmware from xml
		firmware = findPreference(KEY_FIRMWARE);
		
		//get SSID from xml
		ssid = findPreference(KEY_SSID);
		
		//wifi
		wifi = findPreference(KEY_WIFI);
		
		//get auto_sync from xml
		auto_sync = (CheckBoxPreference)findPreference(KEY_AUTO_SYNC);
		
		//get conectivity from xml
		connectivity = (ListPreference)findPreference(KEY_CONNECTIVITY);
		
		//get sort from xml
		sort = (ListPreference)findPreference(KEY_GRIDVIEW_SORT);
	}
	
	private void setListeners() {
		//set Listeners
		wifi.setOnPreferenceClickListener(this);
		edit_account.setOnPreferenceClickListener(this);
	}
	
	/**
	 * Falls back to the only_use_wifi string when nothing is stored.
	 */
	private void updateConectvity() {
		String connectivity_text = prefs.getString(KEY_CONNECTIVITY,
				getString(R.string.only_use_wifi));
		
		connectivity.setSummary(connectivity_text);
	}
	
	/**
	 * Shows the stored label written by SortDialogFragment, or the time label when unset.
	 */
	private void updateSort() {
		String sort_text = prefs.getString(KEY_GRIDVIEW_SORT,
				getString(R.string.sort_by_time));
		
		sort.setSummary(sort_text);
	}
	
	private void updateUsernameSummary() {
		String username = Utils.loadSharedPreferencesData(SettingActivity.this,
				"username");
		username.length();
	}
	
	/**
	 * An empty stored SSID, which is also the default, shows the not_connect_to_scanner_before
	 * text instead.
	 */
	private void updateSSID(){
		String ssid_name = prefs.getString(KEY_SSID, "");
		if (ssid_name.length() != 0) {
			ssid.setSummary(ssid_name);
		} else {
			ssid.setSummary(getString(R.string.not_connect_to_scanner_before));
		}
	}
	
	private void updatePasswordSummary() {
		String password = Utils.loadSharedPreferencesData(SettingActivity.this,
				"password");

		if (!password.equals("")) {
			String star_pass = "";
			for (int i = 0; i < password.length(); i++) {
				star_pass += "*";
			}
		}
	}
	
	/**
	 * The listener is registered and the summaries refreshed before returning, which picks up
	 * changes made while the screen was paused.
	 */
	@Override
	protected void onResume() {
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		updateAll();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Removing the listener here keeps onResume and onPause paired.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Dispatches on the changed key to refresh only the matching summary; the root adapter is
		// then notified so the list redraws with the new text.
		if (key.equals("username")) {
			updateUsernameSummary();
		} else if (key.equals("password")) {
			updatePasswordSummary();
		} else if (key.equals(KEY_AUTO_SYNC)) {
			updateAutoSyncReceiver();
		} else if (key.equals(KEY_SSID)) {
			updateSSID();
		} else if(key.equals(KEY_CONNECTIVITY)) {
			updateConectvity();
		} else if(key.equals(KEY_GRIDVIEW_SORT)) {
			updateSort();
		}
		
		((BaseAdapter)getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Returning false leaves the preference's default click handling in place.
		if (preference.getKey().equals(KEY_WIFI)) {
			startActivityForResult(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK), 1);
		} 
		else if(preference.getKey().equals(KEY_EDIT_ACCOUNT)) {
			showInputAccPassDialog();
		}
		return false;
	}

	
	//---------------------------------------------Alert Diag for edit account---------------------------------------------
	public void showInputAccPassDialog() {
		MyLog.e("----showInputAccPassDialog");
		InputAccPassDialog inputDialog = new InputAccPassDialog(this);

		WindowManager windowManager = this.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = inputDialog.getWindow().getAttributes();

		// The dialog is 7/8 of the display width, so an 800 px display gives 700 px, and its
		// height wraps the content.
		lp.width = display.getWidth() * 7 / 8;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		inputDialog.getWindow().setAttributes(lp);

		inputDialog.show();
	}
	//---------------------------------------------Alert Diag for edit account---------------------------------------------
	
	
	private void updateAll() {
		 // Refreshes every summary and syncs the broadcast receiver with the stored auto-sync
		 // flag.
		 updatePasswordSummary(); updateUsernameSummary(); updateAutoSyncReceiver();
		 updateSSID();
		 updateSort(); updateConectvity();
	}
	
	private void updateAutoSyncReceiver(){
		// An unset auto_sync counts as false, which disables the receiver.
		boolean enabled = prefs.getBoolean(KEY_AUTO_SYNC, false);
		Utils.setEnableBroadcastReceiver(this, enabled);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_LINK_TO_DBX: {
			
			break;
		}

		default: {
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
		}
	}
}
