/*
 * Shows the images and documents stored on a scanner reachable over Wi-Fi as a sectioned grid, and
 * lets the user select, share, download, open or delete them. A sync runs as a chain of steps
 * through the main-thread handler: check the server, verify or log in, fetch the image list, then
 * fetch the document list. Each step runs on a new worker thread and reports back with a message
 * whose arg1 holds a STATUS_ value and whose arg2 holds a WHAT_ value. The handler_running flag
 * gates that chain, and each lifecycle exit clears it. Fetched lists go into the datasource tables
 * "Image" and "Document", and setViewMode reads one of them back into the static mAirFile list
 * that the adapter and all selection code share.
 */
package edu.ralvenor.scanple.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import avision.com.miscan.R;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.RequestParams;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import edu.ralvenor.scanple.database.FileDataSource;
import edu.ralvenor.scanple.libs.GetScanpleFileListCallback;
import edu.ralvenor.scanple.libs.ScannerCallback;
import edu.ralvenor.scanple.libs.ScanpleHelper;
import edu.ralvenor.scanple.models.ScanpleFile;
import edu.ralvenor.scanple.util.ImageFetcher;
import edu.ralvenor.scanple.util.MultiDownloadService;
import edu.ralvenor.scanple.util.Utils;
import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import myutils.DeleteAirFileDialog;
import myutils.MyLog;

/**
 * The fragment is its own listener for header clicks, item clicks and long clicks, touches on the
 * two mode buttons and the grid, and clicks on the error crouton view, so the id and mode checks
 * inside each callback decide which case applies.
 */
@SuppressWarnings("unused")
public class AirImageGridFragment extends SherlockFragment implements StickyGridHeadersGridView.OnHeaderClickListener,
		AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener,
		SaveFileDialog.EditTimeDialogListener {
	/**
	 * Log tag used by most of the sync and view-mode log lines.
	 */
	private static String TAG = "hg";
	/**
	 * The STATUS_ values travel in Message.arg1 and the WHAT_ values in Message.arg2; the handler
	 * reads both fields together to pick the next sync step.
	 */
	public static final int STATUS_START = 100;
	public static final int STATUS_SUCCESS = 200;
	public static final int STATUS_ERROR = 400;
	public static final int WHAT_CHECK_SERVER = 101;
	public static final int WHAT_GET_AIR_IMAGE = 103;
	public static final int WHAT_GET_AIR_DOCUMENT = 104;
	public static final int WHAT_POST_LOGIN = 105;
	public static final int WHAT_VERIFY_ACCOUNT = 102;
	/**
	 * Static, so every instance and caller sees the same flag. A successful login or account check
	 * sets it, a failure or an infinite crouton clears it, and the share and select actions refuse
	 * to run while it is false.
	 */
	public static boolean CONNECTED_TO_SCANNER = false;
	private ImageFetcher mImageFetcher;
	private int mImageThumbSize;
	private int mImageThumbSpacing;
	private Menu mMenu;
	private Handler pollingHandler;
	private ImageView loading;
	private GridView mGridView;
	private ScanpleGridAdapter mAdapter;
	/**
	 * Public and static, and the fragment assigns it a new list both in onCreateView and in
	 * setViewMode, so any code holding an older reference must call updateAdapter or read the
	 * field again to see the current items.
	 */
	public static ArrayList<ScanpleFile> mAirFile;

	private FileDataSource datasource;
	private Context context;
	private Crouton crouton;
	private ProgressDialog progressDialog;
	public static final int REQUEST_SCANPLE_SETTINGS = 88;
	public static final int REQUEST_DETAIL = 89;
	private int crouton_intent_flag;
	public static final int CROUTON_INFINITE = 0;
	public static final int CROUTON_NORMAL = 1;
	public static final float SHOWCASE_SPINNER_SCALE = 1.0f;
	public static final float SHOWCASE_OVERFLOW_ITEM_SCALE = 0.5f;
	/**
	 * isActionMode is true while the contextual action bar is open, and it changes what item and
	 * header clicks do; isFileEmpty stops the scroll gesture from hiding the bottom bar when there
	 * is nothing to scroll.
	 */
	private boolean crouton_active_flag = true, isActionMode, isAllSelected = false, isFileEmpty;
	/**
	 * One flag per sticky header, indexed by the header id. updateAdapter reallocates it to the
	 * current header count, which also resets every section to unselected.
	 */
	private boolean isSectionSelected[];
	private Activity activity;
	/**
	 * 0 shows the "Image" table and 1 shows the "Document" table; only setViewMode changes it.
	 */
	private int VIEW_MODE = 0;
	private int TAB_MODE = 0;
	private Button mImage, mDocument;
	private LinearLayout button_mode;
	private boolean animFlag = true;
	private GestureDetector gesture;
	private MsgReceiver msgReceiver = null;
	private ActionMode mMode;
	private int mHeaderCount;
	/**
	 * Gate for the sync chain: start only posts the first message while this is false, and
	 * handleMessage drops every message while it is false. stopLoadingAnimation, a handled error,
	 * onPause, onDetach and onDestroyView all clear it.
	 */
	private boolean handler_running = false;
	/**
	 * A no-op Callbacks instance.
	 */
	private Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(final int id) {
		}
	};

	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		int visibility;

		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
			// Inflate a menu resource providing context menu items
			final MenuInflater inflater = mode.getMenuInflater();
			// Records the bar's visibility when the mode opens, so that onDestroyActionMode
			// restores the bar only if it was showing to begin with.
			visibility = button_mode.getVisibility();
			inflater.inflate(R.menu.air_action_mode_menu, menu);
			isActionMode = true;
			mMode = mode;
			if (visibility == View.VISIBLE) {
				// SubFuncBarAnim toggles the bar, so calling it while the bar is visible slides it
				// away.
				SubFuncBarAnim();
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(final ActionMode mode) {
			Log.e("HG", "onDestroyActionMode:" + mode);
			if (visibility == View.VISIBLE) {
				SubFuncBarAnim();
			}
			isActionMode = false;
			isAllSelected = false;
			// Clearing isActionMode before the redraw lets the adapter draw items without their
			// selection state.
			mAdapter.notifyDataSetChanged();
			if (null != mAirFile) {
				ScanpleHelper.clearSelected(mAirFile);
			}
		}

		@Override
		public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
			// Hides the bottom bar again if it became visible after the mode was created.
			// Returning false tells the action mode that the menu was not changed.
			if (button_mode.getVisibility() == View.VISIBLE) {
				SubFuncBarAnim();
			}
			mode.setTitle(getString(R.string.select_image));
			return false;
		} // Return false if nothing is done

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
			int list_size;
			switch (item.getItemId()) {
			// Select all acts as a toggle. The first press checks every item and every section,
			// and the next press clears them all. isAllSelected holds which of the two the next
			// press will do.
			case R.id.air_select_all:
				if (null != mAirFile) {
					list_size = mAirFile.size();
				} else {
					list_size = 0;
				}
				if (!isAllSelected) {
					for (int i = 0; i < list_size; i++) {
						mAirFile.get(i).setCheckState(true);
					}
					Arrays.fill(isSectionSelected, true);
				} else {
					for (int i = 0; i < list_size; i++) {
						mAirFile.get(i).setCheckState(false);
					}
					Arrays.fill(isSectionSelected, false);
				}
				isAllSelected = !isAllSelected;
				mAdapter.notifyDataSetChanged();
				// The title is the selected count followed by the chosen-items string, so with 4
				// of 10 items checked it starts with "4".
				mMode.setTitle("" + ScanpleHelper.getSelectedArray(mAirFile).size() + getString(R.string.action_mode_item_chosen));
				return true;
			case R.id.air_share:
				// Sharing needs a live scanner connection because DownloadImageTask fetches each
				// selected path over the network before handing the files to the share chooser.
				if (null != mAirFile && CONNECTED_TO_SCANNER) {
					// getSelectedArray is called twice here: once to fill the array and once to
					// size it.
					String[] download_list = ScanpleHelper.getSelectedArray(mAirFile).toArray(
							new String[ScanpleHelper.getSelectedArray(mAirFile).size()]);
					if (download_list.length > 0) {
						final DownloadImageTask task = new DownloadImageTask();
						task.execute(download_list);
					} else {
						Toast.makeText(getActivity(), getString(R.string.no_file), Toast.LENGTH_SHORT).show();
					}

				} else {
					Toast.makeText(getActivity(), getString(R.string.no_file), Toast.LENGTH_SHORT).show();
				}
				return true;
			case R.id.local_delete:
				showDeleteAirFileDialog();
				return true;
			case R.id.air_download:
				// The action bar closes only when a download service was started. With nothing
				// selected, downloadFiles shows a toast and clears the selection, and the mode
				// stays open.
				boolean result = downloadFiles();
				if (result) {
					mode.finish(); // Action picked, so close the CAB
				}
				return true;
			default:
				mode.finish();
				return false;
			}
		}
	};
	/**
	 * Created with the no-argument Handler constructor in a field initializer, so it runs on the
	 * looper of the thread that builds the fragment. Worker threads and network callbacks post
	 * their results here, which keeps every view change on that thread.
	 */
	private Handler handler = new Handler() {
		MenuItem item = null;

		@Override
		public void handleMessage(final Message msg) {
			// Messages still queued from a sync that was stopped are dropped here instead of
			// restarting worker threads or touching views after teardown.
			if (handler_running) {
				super.handleMessage(msg);
				// For STATUS_START, each step's runnable is started on a fresh thread so that the
				// blocking network call never runs on the handler's thread.
				switch (msg.arg1) {
				case STATUS_START:
					if (msg.arg2 == WHAT_CHECK_SERVER) { // 第一次連線時｀
						new Thread(runnable_get_server_state).start();
					} else if (msg.arg2 == WHAT_VERIFY_ACCOUNT) {
						new Thread(runnable_get_verify_account).start();
					} else if (msg.arg2 == WHAT_GET_AIR_IMAGE) {
						new Thread(runnable_get_air_image).start();
					} else if (msg.arg2 == WHAT_GET_AIR_DOCUMENT) {
						new Thread(runnable_get_air_document).start();
					} else if (msg.arg2 == WHAT_POST_LOGIN) {
						new Thread(runnable_post_login).start();
					}

					break;
				case STATUS_SUCCESS:
					// Success moves the chain forward one step: server check to account check,
					// account check to image list, image list to document list. A 401 during the
					// server check skips the account check, because the login step reports its own
					// success as WHAT_VERIFY_ACCOUNT.
					if (msg.arg2 == WHAT_CHECK_SERVER) {
						Message m = obtainMessage();
						m.arg1 = STATUS_START;
						m.arg2 = WHAT_VERIFY_ACCOUNT;
						sendMessage(m);
					} else if (msg.arg2 == WHAT_VERIFY_ACCOUNT) {
						Message m = obtainMessage();
						m.arg1 = STATUS_START;
						m.arg2 = WHAT_GET_AIR_IMAGE;
						sendMessage(m);
					} else if (msg.arg2 == WHAT_GET_AIR_IMAGE) {
						Message m = obtainMessage();
						m.arg1 = STATUS_START;
						m.arg2 = WHAT_GET_AIR_DOCUMENT;
						sendMessage(m);
					} else if (msg.arg2 == WHAT_GET_AIR_IMAGE || msg.arg2 == WHAT_GET_AIR_DOCUMENT) {
						crouton_active_flag = false;
						if (item != null) {
							item.setVisible(true);
						}
						mAdapter.notifyDataSetChanged();
						if (isAdded()) {
							// Rebuilds mAirFile from the freshly written tables in the current
							// view mode. The isAdded check keeps getString and getResources from
							// running after the fragment has been detached.
							setViewMode(VIEW_MODE);
						}
						if (getMenu() != null) {
							final MenuItem selectItem = getMenu().findItem(R.id.air_select);
							if (selectItem != null) {
								selectItem.setVisible(true);
							}
						}

						// The listener leaves once it has set the column height, so each successful
						// sync has one.
						mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								// Both operands are ints, so the division already truncates before
								// Math.floor. For example, a width of 720 with a thumb size of 100
								// and spacing of 8 gives 720 / 108 = 6 columns.
								final int numColumns = (int) Math.floor(mGridView.getWidth() / (mImageThumbSize + mImageThumbSpacing));
								if (numColumns > 0) {
									// Continuing the example, 720 / 6 − 8 = 112 pixels is passed
									// to the adapter as the item height, which makes the cells
									// square. While the width is still 0, numColumns is 0 and the
									// listener stays registered for the next layout pass.
									final int columnWidth = (mGridView.getWidth() / numColumns) - mImageThumbSpacing;
									mAdapter.setItemHeight(columnWidth);
									mGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
								}
							}
						});
						// stopLoadingAnimation also clears handler_running, which ends the sync
						// and lets start or polling begin the next one.
						stopLoadingAnimation();
					}
					break;
				case STATUS_ERROR:
					// Error handling, including clearing handler_running, runs only while the
					// fragment is attached. A detached fragment instead relies on onDetach or
					// onPause having already cleared the flag.
					if (isAdded()) {
						if (msg.arg2 == WHAT_CHECK_SERVER) {
							MyLog.d("==>WHAT_CHECK_SERVER  STATUS_ERROR    ");
							// Setting the flag to CROUTON_INFINITE makes a tap on the crouton open
							// the Wi-Fi picker (see onClick).
							crouton_intent_flag = CROUTON_INFINITE;
							showCrouton(getString(R.string.error_no_scanner), getString(R.string.error_open_wifi_settings), CROUTON_INFINITE);
							mGridView.setVisibility(View.GONE);
							// Casts the stored activity to StartUpActivity, so the fragment has to
							// be hosted by that activity for this path to work.
							final StartUpActivity startUpActivity = (StartUpActivity) (activity);
							startUpActivity.showChoseConnectTypeDialog();

						} else if (msg.arg2 == WHAT_VERIFY_ACCOUNT) {
							// 進行登入驗證　
							Log.e(TAG, "WHAT_VERIFY_ACCOUNT");
							if (null != item) {
								item.setVisible(false);
							}
							// Setting the flag to CROUTON_NORMAL makes a tap on the crouton reopen
							// the account dialog. The crouton and the dialog appear only when the
							// stored credentials did not match, as checkAccount decides.
							crouton_intent_flag = CROUTON_NORMAL;
							if (!Utils.AUTHORIZED) {
								showCrouton(getString(R.string.error_account), getString(R.string.error_open_settings), CROUTON_INFINITE);

								Log.e(TAG, "Auto Show Dialog input account");
								final StartUpActivity startUpActivity = (StartUpActivity) (getActivity());
								startUpActivity.showInputAccPassDialog();
							}
						} else if (msg.arg2 == WHAT_GET_AIR_IMAGE) {
						} else if (msg.arg2 == WHAT_GET_AIR_DOCUMENT) {
						}
						handler_running = false;
					}
					break;
				}

			}
		}

	};
	private Runnable runnable_get_server_state = new Runnable() { // 判斷Wifi是否有連線到Scanner,是否需要授權
		Message m = new Message();

		@Override
		public void run() {
			// Runs on a worker thread started by the handler. Without a Wi-Fi connection, no
			// request is made and the server check fails at once.
			final ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			if (mWifi.isConnected()) {
				try {
					Log.d("hg", "now    Utils.URL_BASE:" + Utils.URL_BASE2);
					final URL url = new java.net.URL(Utils.URL_BASE2);
					final HttpURLConnection urlcon = (HttpURLConnection) url.openConnection();
					// The connect timeout is 600 ms, so an unreachable scanner address gives an
					// IOException quickly, and the catch block turns it into a server-check error.
					urlcon.setConnectTimeout(600);

					urlcon.connect(); // 鏈結

					// A 200 continues the normal chain. A 401 goes to the login post instead, and
					// its success is reported as a verified account, so getVerifyPassword is
					// skipped on that path. Any other status code fails the check.
					if (urlcon.getResponseCode() == HttpURLConnection.HTTP_OK) {
						Log.i("myDebug", "runnable_get_server_state isConnected");
						m = handler.obtainMessage();
						m.arg1 = STATUS_SUCCESS;
						m.arg2 = WHAT_CHECK_SERVER;
						handler.sendMessage(m);

					} else {
						if (urlcon.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
							/****** 授權已失效 ********/
							Log.i("myDebug", "---401 ---需要進行授權驗證...");
							m = handler.obtainMessage();
							m.arg1 = STATUS_START;
							m.arg2 = WHAT_POST_LOGIN;
							handler.sendMessage(m);
						} else {
							m = handler.obtainMessage();
							m.arg1 = STATUS_ERROR;
							m.arg2 = WHAT_CHECK_SERVER;
							handler.sendMessage(m);
						}
					}
					// The connection is released only on this normal path. After an IOException,
					// the catch block goes straight to reporting the error.
					urlcon.disconnect();
				} catch (final java.io.IOException e) {
					e.printStackTrace();
					m = handler.obtainMessage();
					m.arg1 = STATUS_ERROR;
					m.arg2 = WHAT_CHECK_SERVER;
					m.obj = e;
					handler.sendMessage(m);
				}

			} else {
				m = handler.obtainMessage();
				m.arg1 = STATUS_ERROR;
				m.arg2 = WHAT_CHECK_SERVER;
				handler.sendMessage(m);
			}

		}
	};

	private Runnable runnable_post_login = new Runnable() {
		Message m = new Message();

		@Override
		public void run() {
			// Posts the saved username and password to the scanner's home.asp page. Both values
			// come from Utils.loadSharedPreferencesData, read once for the request parameters and
			// again for the helper's own arguments.
			Log.i("myDebug", "--2-----runnable_post_login>>>" + Utils.URL_BASE2
					+ "home.asp");
			final RequestParams params = new RequestParams();
			params.put("user", Utils.loadSharedPreferencesData(activity, "username"));
			params.put("pwd", Utils.loadSharedPreferencesData(activity, "password"));
			ScanpleHelper.postLogin(Utils.URL_BASE2 + "home.asp", params,
					Utils.loadSharedPreferencesData(activity, "username"),
					Utils.loadSharedPreferencesData(activity, "password"),
					new ScannerCallback() {
						@Override
						public void onSuccess(final String checkString) {
							super.onSuccess(checkString);
							Log.i("myDebug", "runnable_post_login onSuccess");
							// A successful login marks the scanner as connected and continues the
							// chain as if the account check had passed, which leads next to the
							// image list.
							CONNECTED_TO_SCANNER = true;
							m = handler.obtainMessage();
							m.arg1 = STATUS_SUCCESS;
							m.arg2 = WHAT_VERIFY_ACCOUNT;
							handler.sendMessage(m);

						}

						@Override
						public void onFailure(final String sErrorMessage) {
							Log.i("myDebug", "got call back---runnable_post_login onFailure");
							CONNECTED_TO_SCANNER = false;
							m = handler.obtainMessage();
							// The message is obtained before the superclass callback runs, and its
							// fields are filled in afterwards. The error text is carried in obj,
							// but the handler does not read it.
							super.onFailure(sErrorMessage);
							m.arg1 = STATUS_ERROR;
							m.arg2 = WHAT_VERIFY_ACCOUNT;
							m.obj = sErrorMessage;
							handler.sendMessage(m);
						}
					}
					);

		}
	};

	private Runnable runnable_get_verify_account = new Runnable() { // 由Server端登入驗證

		Message m = new Message();

		@Override
		public void run() {
			// On this path the scanner's answer alone is not enough: checkAccount must also find
			// that the saved credentials equal Utils.VERIFY_USERNAME and Utils.VERIFY_USERPWD.
			Log.i("myDebug", "---getVerifyPassword");
			ScanpleHelper.getVerifyPassword(new ScannerCallback() {
				@Override
				public void onSuccess(final String checkString) {
					super.onSuccess(checkString);
					Log.i("myDebug", "runnable_get_verify_account onSuccess");
					// checkAccount also sets Utils.AUTHORIZED. The handler's error branch reads
					// that flag to decide whether to show the account crouton and dialog.
					if (checkAccount()) {
						CONNECTED_TO_SCANNER = true;
						m = handler.obtainMessage();
						m.arg1 = STATUS_SUCCESS; // 表示成功
						m.arg2 = WHAT_VERIFY_ACCOUNT;
						handler.sendMessage(m);
					} else {
						m = handler.obtainMessage();
						m.arg1 = STATUS_ERROR;
						m.arg2 = WHAT_VERIFY_ACCOUNT;
						handler.sendMessage(m);
					}
				}

				@Override
				public void onFailure(final String sErrorMessage) {
					CONNECTED_TO_SCANNER = false;
					m = handler.obtainMessage();
					super.onFailure(sErrorMessage);
					m.arg1 = STATUS_ERROR;
					m.arg2 = WHAT_VERIFY_ACCOUNT;
					m.obj = sErrorMessage;
					handler.sendMessage(m);
					Log.i(TAG, "runnable_get_verify_account onFailure");
				}
			});

		}
	};

	private Runnable runnable_get_air_document = new Runnable() {

		Message m = new Message();

		@Override
		public void run() {
			Log.i(TAG, "---->Utils.URL_DOCUMENTS: " + Utils.URL_DOCUMENTS);
			ScanpleHelper.getAirScanpleDocument(Utils.URL_DOCUMENTS, new GetScanpleFileListCallback() {
				@Override
				public void onSuccess(final ArrayList<ScanpleFile> documentList) {
					// An empty document list still counts as success. The "Document" table was
					// already dropped by the image step, so it stays empty.
					Log.i(TAG, "---->11111111: ");
					if (documentList.size() <= 0) {
						m = handler.obtainMessage();
						m.arg1 = STATUS_SUCCESS; // 表示成功
						m.arg2 = WHAT_GET_AIR_DOCUMENT;
						handler.sendMessage(m);

						Log.i(TAG, "---->3333333: ");
					} else {
						Log.i(TAG, "---->222222: ");

						// Drops the table before inserting, so the table ends up holding exactly
						// the scanner's current document list and no leftovers from an earlier
						// sync.
						datasource.dropTable("Document");
						datasource.addScanpleFiles(documentList, "Document");

						m = handler.obtainMessage();
						m.arg1 = STATUS_SUCCESS; // 表示成功
						m.arg2 = WHAT_GET_AIR_DOCUMENT;
						handler.sendMessage(m);
						Log.i(TAG, "getAirScanpleDocument onSuccess");
					}
				}

				@Override
				public void onFailure(final String sErrorMessage) {
					super.onFailure(sErrorMessage);
					m = handler.obtainMessage();
					m.arg1 = STATUS_ERROR;
					m.arg2 = WHAT_GET_AIR_DOCUMENT;
					m.obj = sErrorMessage;
					handler.sendMessage(m);
					Log.i(TAG, "getAirScanpleDocument onFailure");
				}
			});
		}
	};

	private Runnable runnable_get_air_image = new Runnable() {

		Message m = new Message();

		@Override
		public void run() {
			// Fetches the image list from Utils.URL_IMAGE. This is the step that resets both local
			// tables before the document step runs.
			Log.i("myDebug", "-----runnable_get_air_image:====");

			ScanpleHelper.getAirScanpleImage(Utils.URL_IMAGE, new GetScanpleFileListCallback() {

				@Override
				public void onSuccess(final ArrayList<ScanpleFile> imageList) {
					// An empty list is reported as success, so the chain still goes on to fetch
					// documents.
					if (imageList.size() <= 0) {
						// An empty scanner lists nothing: files deleted there must go too.
						datasource.dropTable("Image");
						datasource.dropTable("Document");
						m = handler.obtainMessage();
						m.arg1 = STATUS_SUCCESS; // 表示成功
						m.arg2 = WHAT_GET_AIR_IMAGE;
						handler.sendMessage(m);
					} else {
						// A non-empty image list replaces both tables, so the document step that
						// follows refills "Document" from scratch.
						datasource.dropTable("Image");
						datasource.dropTable("Document");
						datasource.addScanpleFiles(imageList, "Image");
						// The shared list is refilled in place from the network result.
						// setViewMode later replaces it with a fresh read from the database.
						mAirFile.clear();
						mAirFile.addAll(imageList);

						// The current SSID and access-point BSSID are compared with the stored
						// ones to tell whether this is the same scanner as before. A different
						// network, or a different access point under the same SSID, clears the
						// image cache so that thumbnails from another scanner are not shown.
						final String current_ssid = Utils.getCurrentSSID(context);
						// Uses the default shared preferences with an empty default, so on first
						// use the stored SSID is "" and any real network counts as a different
						// scanner.
						final String scanner_ssid = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("ssid", "");

						final String scanner_mac_address = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
								"ScannerMacAddress", "");
						Log.e(TAG, "scanner_mac_address = " + scanner_mac_address + " getMacAddress() = " + getMacAddress());

						if (current_ssid.equals(scanner_ssid) && getMacAddress().equals(scanner_mac_address)) {
							Log.i(TAG, scanner_ssid + " same scanner,do NOTHING");
						} else {
							updateSSID(current_ssid); // Update ssid
							updateMacAddress();
							mImageFetcher.clearCache();
							Log.i(TAG, "his is a different scanner, KILL ALL THE Cache");
						}

						// Records the current SSID in the datasource on every non-empty image
						// sync, whether or not the scanner changed.
						datasource.addScannerRecord(current_ssid);

						m = handler.obtainMessage();
						m.arg1 = STATUS_SUCCESS; // 表示成功
						m.arg2 = WHAT_GET_AIR_IMAGE;
						handler.sendMessage(m);
					}
				}

				@Override
				public void onFailure(final String sErrorMessage) {
					super.onFailure(sErrorMessage);
					m = handler.obtainMessage();
					m.arg1 = STATUS_ERROR;
					m.arg2 = WHAT_GET_AIR_IMAGE;
					m.obj = sErrorMessage;
					handler.sendMessage(m);
					Log.i(TAG, "getAirScanpleDocument onFailure");
				}
			});

		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// setUpMemoryCache has to run before anything that uses activity, context, the thumb sizes
		// or mImageFetcher, and that includes onCreateView.
		MyLog.e("================== AirImageGridFragment onCreate =================");
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Clears croutons left on screen by an earlier instance before this one starts syncing.
		Crouton.cancelAllCroutons();
		isActionMode = false;
		setUpMemoryCache();
		// The datasource belongs to the hosting StartUpActivity and is shared with it, not created
		// here.
		datasource = ((StartUpActivity) getSherlockActivity()).getDataSource();
		MyLog.e("----->  =====.registerReceiver  ");
		msgReceiver = new MsgReceiver();
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("avision.com.miscan.filter");
		// The receiver registered here is unregistered in onDestroy, so the two calls have to stay
		// paired across the same lifecycle pair.
		getActivity().registerReceiver(msgReceiver, intentFilter);
	}

	@TargetApi(11)
	private int getNumColumnsCompat11() {
		return mGridView.getNumColumns();
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onHeaderClick(final AdapterView<?> parent, final View view, final long id) {

		// The adapter returns the item range covered by this header: range[0] is the first
		// position and range[1] is one past the last, as both loops use i < range[1].
		final int[] range = mAdapter.getSectionItemPositionRagne((int) id);

		MyLog.d("   onHeaderClick ");
		if (!isActionMode) {
			final AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
			builderSingle.setTitle(getString(R.string.header_click_title));
			final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item);
			arrayAdapter.add(getString(R.string.header_click_item_share));
			arrayAdapter.add(getString(R.string.header_click_item_download));

			builderSingle.setNegativeButton(getString(R.string.header_click_item_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
				}
			});

			builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// The section's items are checked first so that getSelectedArray and
					// downloadFiles, which read the selection, act on exactly this header's files.
					// The selection is cleared again once the chosen action has run.
					for (int i = range[0]; i < range[1]; i++) {
						mAirFile.get(i).setCheckState(true);
					}					
					switch (which) {
					// The share case reads the selected paths into its array before the selection
					// is cleared below, so the background task keeps its own list.
					case 0:// share
						final String[] download_list = ScanpleHelper.getSelectedArray(mAirFile).toArray(
								new String[ScanpleHelper.getSelectedArray(mAirFile).size()]);
						final DownloadImageTask task = new DownloadImageTask();
						task.execute(download_list);
						break;
					case 1:// download
						downloadFiles();
						break;
					}
					ScanpleHelper.clearSelected(mAirFile);
				}
			});
			builderSingle.show();

		} else {
			// In action mode a header tap toggles its whole section using the per-header flag, not
			// the items' own states. A section that was partly checked by hand therefore gets
			// fully checked on the first tap.
			if (isSectionSelected[(int) id] == false) {
				for (int i = range[0]; i < range[1]; i++) {
					mAirFile.get(i).setCheckState(true);
				}
			} else {
				for (int i = range[0]; i < range[1]; i++) {
					mAirFile.get(i).setCheckState(false);
				}
			}
			isSectionSelected[(int) id] = !isSectionSelected[(int) id];
			mAdapter.notifyDataSetChanged();
			mMode.setTitle("" + ScanpleHelper.getSelectedArray(mAirFile).size() + getString(R.string.action_mode_item_chosen));
		}

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		// findViews must run before the adapter and listeners are set up, because they use
		// mGridView, the mode buttons and the bottom bar it looks up.
		final View v = inflater.inflate(R.layout.image_grid_fragment, container, false);
		findViews(v);

		// A fresh empty list is shared with the new adapter. The grid stays hidden until a sync
		// finishes and setViewMode fills the list.
		mAirFile = new ArrayList<ScanpleFile>();
		mAdapter = new ScanpleGridAdapter(context, R.layout.header, mAirFile, mImageFetcher, TAB_MODE);
		mGridView.setAdapter(mAdapter);
		setUpListeners();

		mGridView.setVisibility(View.GONE);

		gesture = new GestureDetector(getSherlockActivity(), new GestureDetector.OnGestureListener() {
			boolean barShown = true;

			@Override
			public boolean onDown(final MotionEvent e) {
				return false;
			}

			@Override
			public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
				return false;
			}

			@Override
			public void onLongPress(final MotionEvent e) {
			}

			@Override
			public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
				// Hide the bottom bar when scrolling down, show it again when scrolling up
				if (!isFileEmpty && ViewCompat.canScrollVertically(mGridView, 1) && !mAdapter.getMergeMode() && !isActionMode) {
					// distanceY is positive when the content scrolls toward the end. The gap
					// between 0.9 and -1.0 ignores small jitter. barShown stops each direction from
					// firing again until the other direction has fired.
					if (distanceY >= 0.9) {

						// barShown ensures that a run of scroll-down events hides the bar once,
						// and that it is shown again only by an upward scroll.
						if (button_mode.isShown() && barShown) {
							barShown = false;
							SubFuncBarAnim();
						}
					} else if (distanceY < -1.0f) {

						if (!button_mode.isShown() && !barShown) {
							barShown = true;
							SubFuncBarAnim();
						}
					}
				}
				return false;
			}

			@Override
			public void onShowPress(final MotionEvent e) {
			}

			@Override
			public boolean onSingleTapUp(final MotionEvent e) {
				return false;
			}
		});
		// Long presses are left to the grid's own item long-click listener.
		gesture.setIsLongpressEnabled(false);

		return v;
	}

	/**
	 * Toggles the bottom bar: slides it down 100 pixels over 152 ms when it is showing, or makes
	 * it visible and slides it up from 100 pixels when it is hidden. The hide path only moves the
	 * bar; AnimListener sets it to GONE when the slide ends.
	 */
	private void SubFuncBarAnim() {
		if (button_mode.isShown()) {
			final AnimListener listener = new AnimListener();
			final TranslateAnimation slideAnimation = new TranslateAnimation(0, 0, 0, 100);
			slideAnimation.setAnimationListener(listener);
			final AnimationSet animationSet = new AnimationSet(true);
			animationSet.addAnimation(slideAnimation);
			animationSet.setDuration(152);
			button_mode.startAnimation(animationSet);
			animFlag = false;
		} else {
			button_mode.setVisibility(View.VISIBLE);
			final TranslateAnimation slideAnimation = new TranslateAnimation(0, 0, 100, 0);
			final AnimationSet animationSet = new AnimationSet(true);
			animationSet.addAnimation(slideAnimation);
			animationSet.setDuration(152);
			button_mode.startAnimation(animationSet);
			animFlag = true;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the flag first makes any message still in flight get dropped by handleMessage
		// after detach. The polling handler is emptied as well so it cannot call start again.
		handler_running = false;
		if (pollingHandler != null)
			pollingHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every return to the foreground begins a new sync. start does nothing if one is already
		// running.
		start();

	}

	@Override
	public void onPause() {
		super.onPause();
		Crouton.cancelAllCroutons();

		// With the flag cleared, results that worker threads post after the pause are ignored. The
		// final removeCallbacksAndMessages(null) empties the handler's whole queue, whatever the
		// earlier calls matched.
		handler_running = false;
		if (pollingHandler != null)
			pollingHandler.removeCallbacksAndMessages(null);

		handler.removeCallbacks(runnable_get_air_document);
		handler.removeCallbacks(runnable_get_air_image);
		handler.removeCallbacks(runnable_get_server_state);
		handler.removeCallbacks(runnable_get_verify_account);
		handler.removeMessages(WHAT_CHECK_SERVER);
		handler.removeMessages(WHAT_GET_AIR_DOCUMENT);
		handler.removeMessages(WHAT_GET_AIR_IMAGE);
		handler.removeMessages(WHAT_VERIFY_ACCOUNT);
		handler.removeMessages(WHAT_POST_LOGIN);
		handler.removeCallbacksAndMessages(null);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (msgReceiver != null) {
			// Undoes the registration made in onCreate.
			getActivity().unregisterReceiver(msgReceiver);
		}

	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		mMenu = menu;
		inflater.inflate(R.menu.air_grid_menu, menu);
		// The merge item is always hidden in this menu.
		menu.findItem(R.id.air_merge).setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.air_refresh:
			// While the loading spinner is visible a sync is under way, so refresh is not allowed
			// to start a second one.
			if (!loading.isShown()) {
				refresh();
			}
			break;
		case R.id.air_select:
			// Selection mode opens only with a live scanner connection and at least one listed
			// file; otherwise a no-file toast is shown.
			if (null == mAirFile || (!CONNECTED_TO_SCANNER)) {
				Toast.makeText(getActivity(), getString(R.string.no_file), Toast.LENGTH_SHORT).show();
			} else {
				if (mAirFile.size() > 0) {
					getSherlockActivity().startActionMode(mActionModeCallback);
				} else {
					Toast.makeText(getActivity(), getString(R.string.no_file), Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.air_sort:
			showSortDialog();
			break;
		case R.id.air_settings:
			final Intent intent = new Intent();
			intent.setClass(context, SettingActivity.class);
			startActivityForResult(intent, REQUEST_SCANPLE_SETTINGS);
			break;
		case R.id.air_wifi:
			// Request code 1 is shared with the crouton's Wi-Fi action. Either way,
			// onActivityResult restarts the sync when the picker returns.
			startActivityForResult(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK), 1);
			break;
		case R.id.air_help:
			final HelpInfoFragment alert = HelpInfoFragment.newInstance(getString(R.string.air_help_title),
					getString(R.string.air_help_info) + "\nVersion : " + getString(R.string.version));
			alert.show(getFragmentManager(), "dialog");
			break;
		case R.id.air_clearCache:
			mImageFetcher.clearCache();
			// After the cache is cleared, updateAdapter rebuilds the adapter state so the
			// thumbnails are fetched again.
			updateAdapter();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void showDeleteAirFileDialog() {
		MyLog.e("----showChose air group file Dialog");
		// Passes the selected paths to DeleteAirFileDialog, which does the deletion.
		final String[] delete_list = ScanpleHelper.getSelectedArray(mAirFile).toArray(new String[ScanpleHelper.getSelectedArray(mAirFile).size()]);
		final DeleteAirFileDialog d = new DeleteAirFileDialog(getActivity(), "list", delete_list);
		final WindowManager wm = getActivity().getWindowManager();

		final Display display = wm.getDefaultDisplay();
		final WindowManager.LayoutParams lp = d.getWindow().getAttributes();

		// The dialog is 7/8 of the display width; for example, a 1080-pixel-wide display gives 945
		// pixels.
		lp.width = display.getWidth() * 7 / 8;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		d.getWindow().setAttributes(lp);
		d.show();
	}

	@TargetApi(16)
	@Override
	public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
		// Positions below zero are skipped; the existing note marks -1 as a header.
		if (position >= 0) { // positon==-1 表示 header
			// A JPG opens the image detail screen, and any other extension is downloaded and
			// opened as a PDF. In action mode both kinds only toggle their check state.
			if (mAirFile.get(position).getExt().equalsIgnoreCase("JPG")) {
				final Intent intent = new Intent(context, ImageDetailActivity.class);

				if (null != mAirFile) {
					if (!isActionMode) {
						// The detail screen receives only the position and the list size, so it
						// has to read the same static mAirFile list to find the image.
						intent.putExtra(ImageDetailActivity.EXTRA_IMAGE, position);
						intent.putExtra("AIR", true);
						intent.putExtra("AIR_LIST_SIZE", mAirFile.size());
						startActivityForResult(intent, REQUEST_DETAIL);
					} else {
						if (mAirFile.get(position).getCheckState() == false) {
							mAirFile.get(position).setCheckState(true);
						} else {
							mAirFile.get(position).setCheckState(false);
						}
						final int selectedCount = ScanpleHelper.getSelectedArray(mAirFile).size();

						// When no item is selected the title goes back to the plain select prompt
						// instead of showing "0".
						if (selectedCount > 0) {
							mMode.setTitle("" + selectedCount + getString(R.string.action_mode_item_chosen));
						} else {
							mMode.setTitle(getString(R.string.select_image));
						}
						mAdapter.notifyDataSetChanged();
					}
				}
			} else {
				if (!isActionMode) {
					final DownloadPDFTask task = new DownloadPDFTask();
					final String download_item = mAirFile.get(position).getPath();
					task.execute(download_item);
				} else {
					if (mAirFile.get(position).getCheckState() == false) {
						mAirFile.get(position).setCheckState(true);
					} else {
						mAirFile.get(position).setCheckState(false);
					}
					mMode.setTitle("" + ScanpleHelper.getSelectedArray(mAirFile).size() + getString(R.string.action_mode_item_chosen));
					mAdapter.notifyDataSetChanged();
				}

			}
		}

	}

	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		Log.e("HG", "------  onItemLongClick");
		if (!isActionMode) {
			// The long-pressed item is checked before the action mode starts, so the title set
			// below already counts it.
			mAirFile.get(position).setCheckState(true);
			getSherlockActivity().startActionMode(mActionModeCallback);
		} else {
			if (mAirFile.get(position).getCheckState() == false) {
				mAirFile.get(position).setCheckState(true);
			} else {
				mAirFile.get(position).setCheckState(false);
			}
		}
		// mMode is set by onCreateActionMode. This call relies on startActionMode having run that
		// callback before it returns.
		mMode.setTitle("" + ScanpleHelper.getSelectedArray(mAirFile).size() + getString(R.string.action_mode_item_chosen));
		mAdapter.notifyDataSetChanged();

		return true;
	}

	private void showInfoCrouton(final String title, final String message, final int mode) {
	}

	private void showCrouton(final String title, final String message, final int mode) {

		// Croutons are shown only while attached, because context, the layout inflater and the
		// activity are needed. Showing one also stops the loading animation, which clears
		// handler_running.
		if (isAdded()) {

			stopLoadingAnimation(); // 停止loading
			final LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View view = mInflater.inflate(R.layout.crouton_error, null);
			final TextView crouton_title = (TextView) view.findViewById(R.id.crouton_title);
			final TextView crouton_message = (TextView) view.findViewById(R.id.crouton_message);
			view.setOnClickListener(this);
			crouton_title.setText(title);
			crouton_message.setText(message);
			crouton = Crouton.make(activity, view);

			switch (mode) {
			case CROUTON_INFINITE:
				// An infinite crouton stays until it is tapped or cancelled, and it also marks the
				// scanner as disconnected.
				final Configuration crouton_configuration = new Configuration.Builder().setDuration(Configuration.DURATION_INFINITE).build();
				crouton.setConfiguration(crouton_configuration).show();
				CONNECTED_TO_SCANNER = false;

				break;
			case CROUTON_NORMAL:

				crouton.show();
				break;
			}

		}
	}

	@Override
	public void onClick(final View v) {
		// A tap on the crouton's view hides it and then acts on crouton_intent_flag:
		// CROUTON_INFINITE opens the Wi-Fi picker, CROUTON_NORMAL reopens the account dialog, and
		// any other value, such as the 2 set by setViewMode, only hides it.
		if (crouton != null) {
			Crouton.hide(crouton);
			if (crouton_intent_flag == CROUTON_INFINITE) {
				startActivityForResult(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK), 1);
			} else if (crouton_intent_flag == CROUTON_NORMAL) {
				final StartUpActivity startUpActivity = (StartUpActivity) getActivity();
				startUpActivity.showInputAccPassDialog();

			}

			crouton = null;
		}

	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Request code 1 is the Wi-Fi picker; after the user picks a network, the sync starts
		// over.
		case 1:
			start();
			break;
		case REQUEST_SCANPLE_SETTINGS:
			Log.e("HG2", "------  REQUEST_SCANPLE_SETTINGS  5555");

			Log.e("HG2", "------  reflash!");
			// Returning from settings hides the grid and restarts the sync, so the grid reappears
			// only after the chain succeeds.
			mGridView.setVisibility(View.GONE);
			crouton_active_flag = true;
			start();
			break;
		case REQUEST_DETAIL:
			// The detail screen may have changed the shared list, so its size sets isFileEmpty and
			// the adapter is rebuilt.
			if (mAirFile.size() > 0) {
				isFileEmpty = false;
			} else {
				showInfoCrouton(getString(R.string.no_file), getString(R.string.add_from_scanner), CROUTON_INFINITE);
				isFileEmpty = true;
				mGridView.setVisibility(View.GONE);
			}
			updateAdapter();
			break;

		}

	}

	/**
	 * Returns true at once when the file already exists, so a repeat request reuses the earlier
	 * download without contacting the scanner.
	 */
	public boolean downloadUrlToStream(final String urlString, final File file) {
		if (file.exists()) {
			return true;
		}
		ImageFetcher.disableConnectionReuseIfNecessary();
		HttpURLConnection urlConnection = null;
		BufferedOutputStream out = null;
		BufferedInputStream in = null;
		try {
			final URL url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
			out = new BufferedOutputStream(new FileOutputStream(file), 8192);
			int b;
			// The copy goes one byte at a time, and both streams have 8192-byte buffers so that
			// each read and write does not reach the network or the disk.
			while ((b = in.read()) != -1) {
				out.write(b);
			}
			return true;
		} catch (final IOException e) {
			// A broken download leaves no partial file behind to be taken for a whole one
			file.delete();
			return false;
		} finally {
			// The finally block runs on every path, including the early success return, so the
			// connection is closed and both streams are released whether or not the copy finished.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (final IOException e) {
			}
		}
	}

	@Override
	public void onDestroyView() {
		// The flag is cleared before the queue is emptied, so a worker that posts between the two
		// steps is still ignored. super.onDestroyView runs last, after the handler cleanup.
		handler_running = false;

		Crouton.cancelAllCroutons();
		handler.removeCallbacks(runnable_get_air_document);
		handler.removeCallbacks(runnable_get_air_image);
		handler.removeCallbacks(runnable_get_server_state);
		handler.removeCallbacks(runnable_get_verify_account);
		handler.removeCallbacks(runnable_post_login);
		handler.removeMessages(WHAT_CHECK_SERVER);
		handler.removeMessages(WHAT_GET_AIR_DOCUMENT);
		handler.removeMessages(WHAT_GET_AIR_IMAGE);
		handler.removeMessages(WHAT_VERIFY_ACCOUNT);
		handler.removeMessages(WHAT_POST_LOGIN);
		handler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

	public Menu getMenu() {
		return mMenu;
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		// The two mode buttons consume ACTION_DOWN and return true, which Android requires for the
		// view to receive the matching ACTION_UP that switches the mode. Touches on any other
		// view, which in practice is the grid, go to the scroll gesture detector.
		switch (v.getId()) {
		case R.id.image_view:

			if (VIEW_MODE == 0) {// Pic now

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// The press colour only lasts until ACTION_UP, because setViewMode then sets
					// both buttons' colours.
					mDocument.setBackgroundColor(getResources().getColor(R.color.bottom_press));
					return true;
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					setViewMode(0); // Image
					return true;
				}
				return false;
			} else {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mImage.setBackgroundColor(getResources().getColor(R.color.bottom_press));
					return true;
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					setViewMode(0); // Image
					return true;
				}
				return false;
			}

		case R.id.document_view:
			if (VIEW_MODE == 1) {// Doc

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mImage.setBackgroundColor(getResources().getColor(R.color.bottom_press));
					return true;
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					setViewMode(1); // Document
					return true;
				}
				return false;
			} else {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mDocument.setBackgroundColor(getResources().getColor(R.color.bottom_press));
					return true;
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					setViewMode(1); // Document
					return true;
				}
				return false;
			}

		default:

			return gesture.onTouchEvent(event);
		}

	}

	/**
	 * set all items's view mode: (0/Image, 1/Document)
	 * 
	 * @param viewMode
	 */

	private void setViewMode(final int viewMode) {
		// The sort preference picks the query order: a value equal to the sort-by-time string
		// passes 0 to getAllFiles, and any other value, including the "" default, passes 1.
		switch (viewMode) {
		case 0:
			if (activity.getPreferences(Context.MODE_PRIVATE).getString(SettingActivity.KEY_GRIDVIEW_SORT, "").equals(getString(R.string.sort_by_time))) {
				mAirFile = datasource.getAllFiles(0, "Image");
			} else {
				mAirFile = datasource.getAllFiles(1, "Image");
			}
			// The action mode is closed because any selection belonged to the previous list
			// object, which is being replaced.
			if (mMode != null)
				mMode.finish();
			mImage.setBackgroundColor(getResources().getColor(R.color.bottom_selected));
			mImage.setTextColor(getResources().getColor(R.color.bottom_deselected));
			mDocument.setBackgroundColor(getResources().getColor(R.color.bottom_deselected));
			mDocument.setTextColor(getResources().getColor(R.color.bottom_selected));
			VIEW_MODE = 0;
			break;
		case 1:
			if (activity.getPreferences(Context.MODE_PRIVATE).getString(SettingActivity.KEY_GRIDVIEW_SORT, "").equals(getString(R.string.sort_by_time))) {
				mAirFile = datasource.getAllFiles(0, "Document");
			} else {
				mAirFile = datasource.getAllFiles(1, "Document");
			}
			if (mMode != null)
				mMode.finish();
			mDocument.setBackgroundColor(getResources().getColor(R.color.bottom_selected));
			mDocument.setTextColor(getResources().getColor(R.color.bottom_deselected));
			mImage.setBackgroundColor(getResources().getColor(R.color.bottom_deselected));
			mImage.setTextColor(getResources().getColor(R.color.bottom_selected));
			VIEW_MODE = 1;
			break;
		}

		// An empty table sets isFileEmpty and, when authorized, sets crouton_intent_flag to 2, a
		// value onClick ignores. When the table is not empty, a flag above CROUTON_NORMAL cancels
		// the croutons left from that empty state.
		if (mAirFile.size() == 0) {
			if (Utils.AUTHORIZED) {
				crouton_intent_flag = 2;
				showInfoCrouton(getString(R.string.no_file), getString(R.string.scanner_empty), CROUTON_INFINITE);
			}

			isFileEmpty = true;

		} else {
			isFileEmpty = false;
			Log.e(TAG, "crouton_intent_flag = " + crouton_intent_flag);
			if (crouton_intent_flag > CROUTON_NORMAL) {
				Crouton.cancelAllCroutons();
			}

		}
		// The adapter is rebuilt last, after mAirFile and VIEW_MODE have both been set, so it gets
		// the new list and mode together.
		updateAdapter();
		animFlag = true;
	}

	/* SaveFileDialog Listener */
	@Override
	public void onFinishEditDialog(final String inputText) {

	}

	/**
	 * Compares the saved credentials with the expected pair and stores the answer in
	 * Utils.AUTHORIZED, which is also the return value.
	 */
	public boolean checkAccount() {

		if (Utils.loadSharedPreferencesData(activity, "username").equals(Utils.VERIFY_USERNAME)
				&& Utils.loadSharedPreferencesData(activity, "password").equals(Utils.VERIFY_USERPWD)) {
			Utils.AUTHORIZED = true;
		} else {
			Utils.AUTHORIZED = false;
		}
		return Utils.AUTHORIZED;
	}

	public void updateSSID(final String ssid) {
		// Writes to the activity's private preferences under the key "ssid".
		final SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString("ssid", ssid);
		editor.commit();
	}

	private void start() {
		// Authorization is reset at the start of every sync, so it reflects only the current run's
		// account check.
		Utils.AUTHORIZED = false;
		if (null != crouton) {
			Crouton.cancelAllCroutons();
		}
		if (!handler_running) {
			// The flag is set after sendMessage, but the message is only queued, not handled at
			// once. When the handler runs it on the same thread, the flag is already true, so the
			// message is not dropped.
			Message m = handler.obtainMessage();
			m.arg1 = STATUS_START;
			m.arg2 = WHAT_CHECK_SERVER;
			handler.sendMessage(m);
			handler_running = true;
		}
	}

	/**
	 * Caches the activity and the application context, the thumbnail size and spacing in pixels,
	 * and the activity-owned image fetcher. Most of the fragment reads these fields.
	 */
	private void setUpMemoryCache() {
		activity = getSherlockActivity();
		context = getSherlockActivity().getApplicationContext();
		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
		mImageFetcher = ((StartUpActivity) getSherlockActivity()).getImageFetcher();
	}

	private void setUpListeners() {
		// View Mode Listeners
		mImage.setOnTouchListener(this);
		mDocument.setOnTouchListener(this);

		// GridView Listeners
		((StickyGridHeadersGridView) mGridView).setOnHeaderClickListener(this);
		// The cast above requires the layout's gridView to be a StickyGridHeadersGridView.
		mGridView.setOnItemLongClickListener(this);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnTouchListener(this);
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(final AbsListView absListView, final int scrollState) {
				// Pause fetcher to ensure smoother scrolling when flinging
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					// Image loading pauses during a fling and resumes on any other scroll state,
					// including idle.
					mImageFetcher.setPauseWork(true);
				} else {
					mImageFetcher.setPauseWork(false);
				}

			}

			@Override
			public void onScroll(final AbsListView absListView, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
			}
		});
	}

	private void findViews(final View v) {

		mGridView = (GridView) v.findViewById(R.id.gridView);
		mImage = (Button) v.findViewById(R.id.image_view);
		loading = (ImageView) v.findViewById(R.id.loading);
		// The spinner starts here, so a new view shows the loading state until the first sync
		// stops it.
		loading.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate));
		mDocument = (Button) v.findViewById(R.id.document_view);
		button_mode = (LinearLayout) v.findViewById(R.id.button_mode);
	}

	private void updateAdapter() {
		if (null != mAdapter) {
			// Rebuilds the adapter around the current mAirFile and view mode. It recounts the
			// headers and sizes isSectionSelected to match, so header ids used in onHeaderClick
			// stay within the array.
			mAdapter.notifyDataSetInvalidated();
			mAdapter.setViewMode(VIEW_MODE);
			mAdapter.setDataSource(mAirFile);
			mAdapter.countHeaders();
			isSectionSelected = new boolean[mAdapter.getNumHeaders()];
			mAdapter.notifyDataSetChanged();
		}
	}

	public class MsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// A broadcast on the action registered in onCreate with dataType 10001 starts a full
			// refresh; any other dataType, or none (read as 0), is ignored.
			MyLog.e("---MainActivity--> MsgRecei");

			final int dataType = intent.getIntExtra("dataType", 0);
			if (dataType == 10001) {
				refresh();
			}

		}
	}

	/**
	 * Downloads the given paths to a folder under external storage on a background thread, shows
	 * progress in a dialog, and finally offers every resulting file through the share chooser.
	 */
	private class DownloadImageTask extends AsyncTask<String, Integer, Integer> {

		File file;
		int mProgress = 1, noOfURLs;
		ArrayList<Uri> files = new ArrayList<Uri>();

		@Override
		protected void onPreExecute() {
			// The dialog starts with a maximum of 1, because the number of URLs is known only when
			// doInBackground starts; onProgressUpdate then raises the maximum.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle(getString(R.string.downloading));
			progressDialog.setMessage(getString(R.string.downloading_info));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(1);
			progressDialog.setIcon(android.R.drawable.ic_menu_save);
			progressDialog.setCancelable(true);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(final String... urls) {
			// The progress counter starts at 1 and grows after each file up to the URL count. With
			// 3 URLs, the progress values published are 1, 2 and 3, and the task returns 3.
			noOfURLs = urls.length;
			for (final String url : urls) {
				// The local name is the last path segment, so a path ending in "dir/IMG_0001.JPG"
				// is saved as "IMG_0001.JPG".
				file = new File(Environment.getExternalStorageDirectory() + "/MiScan", url.split("/")[url.split("/").length - 1]);
				// Each file's Uri is added before its download starts, so the share list has one
				// entry for each requested path.
				files.add(Uri.fromFile(file));
				publishProgress(mProgress);
				downloadUrlToStream(url, file);
				if (mProgress < noOfURLs)
					mProgress++;
			}
			return mProgress;
		}

		@Override
		protected void onProgressUpdate(final Integer... progress) {
			progressDialog.setMax(noOfURLs);
			progressDialog.setProgress(progress[0]);
			// The message reads the task's progress field, not the published value.
			progressDialog.setMessage(getString(R.string.downloading) + " " + mProgress + "/" + noOfURLs);
		}

		@Override
		protected void onPostExecute(final Integer result) {
			if (null != progressDialog) {
				progressDialog.dismiss();
			}

			Toast.makeText(getActivity(), getString(R.string.download_finish), Toast.LENGTH_SHORT).show();
			final Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
			share.setType("image/jpeg");
			share.putExtra(Intent.EXTRA_STREAM, files);
			// All the collected Uris are sent as one multiple-send intent with the JPEG MIME type,
			// through a chooser that uses the share label as its title.
			startActivity(Intent.createChooser(share, getString(R.string.header_click_item_share)));
		}
	}

	private class DownloadPDFTask extends AsyncTask<String, Integer, Integer> {

		File file;
		int mProgress = 1;
		String pdfFolderPath = "";

		/**
		 * The folder path is fixed when the task is created and passed to FileUtils.checkDir
		 * before any download starts.
		 */
		public DownloadPDFTask() {
			pdfFolderPath = Environment.getExternalStorageDirectory() + "/Scanple";
			FileUtils.checkDir(pdfFolderPath);
		}

		@Override
		protected Integer doInBackground(final String... urls) {

			// The file field ends up holding the last path's target, and onPostExecute opens that
			// file.
			for (final String url : urls) {
				file = new File(pdfFolderPath, url.split("/")[url.split("/").length - 1]);
				publishProgress(mProgress);
				downloadUrlToStream(url, file);
				Log.e("Download", "url:" + url);
			}
			return mProgress;
		}

		@Override
		protected void onProgressUpdate(final Integer... progress) {

		}

		@Override
		protected void onPostExecute(final Integer result) {
			Log.e("Download", "onPostExecute");
			// The PDF is opened only if selection mode is not active when the download ends.
			if (!isActionMode) {
				Log.e("Download", "Path: " + file);
				final Uri uri = Uri.fromFile(file);
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, "application/pdf");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// If no app can view PDFs, a toast is shown and a store page is opened instead.
				try {
					startActivity(intent);
				} catch (final ActivityNotFoundException e) {
					final Uri marketUri = Uri.parse("market://details?id=com.adobe.reader");
					final Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
					Toast.makeText(getActivity(), getString(R.string.no_pdf_app), Toast.LENGTH_SHORT).show();
					startActivity(marketIntent);
				}
			}
		}
	}

	/**
	 * Hands the selected paths to MultiDownloadService as the "downloadFiles" extra and returns
	 * whether a service start was requested. With nothing selected, it shows a toast and clears
	 * the selection.
	 */
	private boolean downloadFiles() {
		boolean result = false;
		if (null != mAirFile) {
			final String[] download_list = ScanpleHelper.getSelectedArray(mAirFile).toArray(new String[ScanpleHelper.getSelectedArray(mAirFile).size()]);
			if (download_list.length > 0) {
				// Start downloading
				final Intent intent = new Intent(context, MultiDownloadService.class);
				intent.putExtra("downloadFiles", download_list);
				context.startService(intent);
				result = true;
			} else {
				Toast.makeText(getActivity(), getString(R.string.no_file), Toast.LENGTH_SHORT).show();
				ScanpleHelper.clearSelected(mAirFile);
			}
		}
		return result;
	}

	/*
	 * SHOW Sort Dialog
	 */

	public void showSortDialog() {
		final DialogFragment newFragment = SortDialogFragment.newInstance(0);

		newFragment.show(getFragmentManager(), "sort_dialog");
	}

	/**
	 * A callback interface that all activities containing this fragment must implement. This mechanism allows activities to be notified of item selections.
	 */
	public interface Callbacks {

		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(int id);
	}

	/*
	 * Refresh
	 */
	public void refresh() {
		// Resets the connection and authorization flags and shows the spinner before calling
		// start, so the UI shows loading while the chain runs.
		Log.e("HG", "----refresh-222234---");
		mGridView.invalidate();
		startLoadingAnimation();
		crouton_active_flag = true;
		CONNECTED_TO_SCANNER = false;
		Utils.AUTHORIZED = false;
		start(); // 重新執行數次動作
		updateAdapter();
	}

	private void startLoadingAnimation() {
		// Hides the grid and restarts the spinner.
		if (null != mGridView) {
			mGridView.setVisibility(View.GONE);
		}
		loading.setVisibility(View.VISIBLE);
		loading.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate));
	}

	private void stopLoadingAnimation() {
		// Shows the grid, hides the spinner and ends the sync by clearing handler_running.
		mGridView.setVisibility(View.VISIBLE);
		loading.setVisibility(View.GONE);
		loading.clearAnimation();
		handler_running = false;
	}

	public String getMacAddress() {
		final WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
		final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// getBSSID gives the hardware address of the connected access point, and that is the value
		// compared with the stored ScannerMacAddress.
		return wifiInfo.getBSSID();
	}

	public void updateMacAddress() {
		Log.e(TAG, "updateMacAddress =" + getMacAddress());
		// Writes the current access-point address to the activity's private preferences under
		// "ScannerMacAddress".
		final SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString("ScannerMacAddress", getMacAddress());
		editor.commit();
	}

	/**
	 * Attached only to the hide animation in SubFuncBarAnim. It sets the bar to GONE when the
	 * slide ends, because the animation only moves how the bar is drawn.
	 */
	public class AnimListener implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(final Animation animation) {
			button_mode.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(final Animation animation) {
		}

		@Override
		public void onAnimationStart(final Animation animation) {
		}
	}

	/**
	 * Every second, if no sync is running, it starts one and schedules itself again; if a sync is
	 * running it does not reschedule, so polling stops. For example, at 1 s it starts a sync, and
	 * at 2 s it stops if that sync is still running.
	 */
	public void startPolling() {
		pollingHandler = new Handler();
		pollingHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!handler_running) {
					start();
					pollingHandler.postDelayed(this, 1000); // one sec
				}
			}
		}, 1000);
	}
}
