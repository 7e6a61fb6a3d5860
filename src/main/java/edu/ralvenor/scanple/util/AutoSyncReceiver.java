package edu.ralvenor.scanple.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Auto sync: when Wi-Fi becomes connected, asks the Air grid to sync (the broadcast that
 * AirImageGridFragment.MsgReceiver handles). Disabled until the setting enables it.
 */
public class AutoSyncReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			return;
		}
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifi != null && wifi.isConnected()) {
			context.sendBroadcast(new Intent("avision.com.miscan.filter").putExtra("dataType", 10001));
		}
	}
}
