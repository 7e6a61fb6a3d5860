package edu.ralvenor.scanple.util;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import calranor.com.webserver.server.ScanpleServer;

import edu.ralvenor.scanple.models.ScanpleFile;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Bound service that runs the slideshow web server (ScanpleServer) for the detail screen's list
 * while the detail screen is bound to it.
 */
public class ScanpleServerService extends Service {
	private static final String TAG = "ScanpleServerService";

	private final IBinder mBinder = new LocalBinder();
	private ScanpleServer server;

	public class LocalBinder extends Binder {
		public ScanpleServerService getService() {
			return ScanpleServerService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * (Re)starts the server on the given list, current position and detail category.
	 */
	public void startServer(ArrayList<ScanpleFile> list, int position, int category) {
		stopServer();
		try {
			server = new ScanpleServer(this, list, position, category);
			server.start();
		} catch (IOException e) {
			Log.e(TAG, "Cannot start the server - " + e);
			server = null;
		}
	}

	/**
	 * The detail pager's current position, which the slideshow follows.
	 */
	public void setServerPostion(int position) {
		if (server != null) {
			server.setPosition(position);
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		stopServer();
		return false;
	}

	@Override
	public void onDestroy() {
		stopServer();
		super.onDestroy();
	}

	private void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}
}
