/*
 * Lets the user change the scanner account password. onCreate first asks the scanner to verify the
 * password. On success it inflates the edit form and fills in the stored username; on failure it
 * shows an error layout and leaves has_scanner_flag false, which blocks the submit action.
 * Submitting checks the old password against the stored one and posts the change. It then shows a
 * progress dialog that counts the time field down once a second and finishes the activity when the
 * count runs out.
 */
package edu.ralvenor.scanple.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import avision.com.miscan.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import edu.ralvenor.scanple.libs.ScannerCallback;
import edu.ralvenor.scanple.libs.ScanpleHelper;
import edu.ralvenor.scanple.util.Utils;

public class EditAccountActivity extends SherlockActivity {
	private EditText username,new_pass,old_pass;
	private Activity activity;
	private TextView username_text;
	private ProgressDialog mProgressDialog;
	/**
	 * Set only in the verification callback; the menu reads it to know whether the form views
	 * exist.
	 */
	private boolean has_scanner_flag = false;
	
	/**
	 * Countdown in seconds, shared between the timer thread, which decrements it, and updateTime,
	 * which displays it.
	 */
	private int time = 20;
	final Handler mHandler = new Handler();
	/**
	 * The countdown thread posts this to the main thread because the dialog must be touched from
	 * the UI thread. It skips the update once time has reached -1.
	 */
	final Runnable updateTime = new Runnable(){
	       public void run(){
	    		if(EditAccountActivity.this.time!=-1){
		    	   mProgressDialog.setMessage(
		    			   getString(R.string.please_wait)+" "+EditAccountActivity.this.time+" "+getString(R.string.second));
		    	}
	        }
	   };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUpActionBar();
		// The layout is set inside the callback, so the views stay null until verification
		// answers, and findViews must follow setContentView.
		ScanpleHelper.getVerifyPassword(new ScannerCallback(){
			@Override
			public void onSuccess(String checkString) {
				setContentView(R.layout.edit_account);
				findViews();
				username_text.setText(getString(R.string.current_username)+Utils.VERIFY_USERNAME);
				username.setText(Utils.VERIFY_USERNAME);
				has_scanner_flag = true;
				super.onSuccess(checkString);
			}
			@Override
			public void onFailure(String sErrorMessage) {
				has_scanner_flag = false;
				setContentView(R.layout.edit_account_error);
				super.onFailure(sErrorMessage);
			}
		});
	}
	
	private void findViews(){
		activity = this;
		username = (EditText)findViewById(R.id.username);
		new_pass = (EditText)findViewById(R.id.new_pass);
		old_pass = (EditText)findViewById(R.id.old_pass);
		username_text = (TextView)findViewById(R.id.username_text);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu XML resource.
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.edite_account_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {		        
	        case R.id.submit:
	        	if(has_scanner_flag){
		        	// The old password is compared locally with the value saved at verification
		        	// before any request is sent.
		        	if(old_pass.getText().toString().equals(Utils.VERIFY_USERPWD)){
		        		createWaitDialog(getString(R.string.changing_password));
			        	ScanpleHelper.postEditAccount(
								Utils.URL_CHANGE_PASSWORD,
								Utils.paramsChangeScannerPassword(username.getText().toString(),new_pass.getText().toString(),old_pass.getText().toString()),
								new ScannerCallback(){
									@Override
									public void onSuccess(String checkString) {
										mProgressDialog.dismiss();
										// An empty message is what starts the countdown thread in
										// createWaitDialog, so on success the working dialog is
										// replaced by the timed one.
										createWaitDialog("");
										super.onSuccess(checkString);
									}
									@Override
									public void onStart() {
										super.onStart();
									}
									@Override
									public void onFailure(String sErrorMessage) {
										if(mProgressDialog != null){
											mProgressDialog.dismiss();
										}
										super.onFailure(sErrorMessage);
									}
								}
								);
		        	}else{
		        		Toast.makeText(this, getString(R.string.error_password), Toast.LENGTH_SHORT).show();
		        	}
	        	}else{
	        		Toast.makeText(this, getString(R.string.error_no_scanner), Toast.LENGTH_SHORT).show();
	        	}
	        	// Both branches return the superclass result rather than true.
	        	return super.onOptionsItemSelected(item);
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Builds and shows a non-cancelable dialog and keeps it in mProgressDialog so the callbacks
	 * can dismiss it.
	 */
	private void createWaitDialog(String message){
		mProgressDialog = new ProgressDialog(EditAccountActivity.this);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setTitle(getString(R.string.configuring));
		mProgressDialog.setMessage(message);
		mProgressDialog.show();
		
		if(message.equals("")){
			new Thread() {
	        	public void run() {
	        		try {
	        			// The loop runs while time is 0 or more. Starting from 20, it posts 21
	        			// updates over about 21 seconds and leaves time at -1, so a second run
	        			// would skip the loop and finish at once.
	        			while(EditAccountActivity.this.time>=0) {
	                        mHandler.post(updateTime);
	                        sleep(1000);
	                        EditAccountActivity.this.time -= 1;
	        			}
	        		} catch (Exception e) {
	        			e.printStackTrace();
	        		} finally {
	        			// Runs however the loop ends, dismissing the dialog and closing the
	        			// screen.
	        			mProgressDialog.dismiss();
						activity.finish();
	        		}
	        	}
	        }.start();
		}
	}
	
	private void setUpActionBar(){
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);		
		getSupportActionBar().setTitle(getString(R.string.edit_account));
	}
}
