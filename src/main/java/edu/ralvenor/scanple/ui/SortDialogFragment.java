/*
 * Offers a single-choice dialog for sorting the grid by time or by size. It writes the chosen
 * label to the gridview_sort preference and then refreshes the grid fragment of the tab that
 * opened it. The tab number travels in the fragment arguments, so it survives recreation. The host
 * activity must be StartUpActivity, because the refresh reaches into its fragments.
 */
package edu.ralvenor.scanple.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import avision.com.miscan.R;

public class SortDialogFragment extends DialogFragment{
	private SharedPreferences.Editor editor;
	private SharedPreferences prefs;
	
	public static SortDialogFragment newInstance(int TAB_MODE) {
	    SortDialogFragment f = new SortDialogFragment();

        // Supply the tab mode as an argument.
        Bundle args = new Bundle();
        args.putInt("TAB_MODE", TAB_MODE);
        f.setArguments(args);
        
	    return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment lifecycle calls onCreate before onCreateDialog, so prefs and editor are
		// ready when the dialog is built.
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		editor = prefs.edit();
	}
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final int TAB_MODE = getArguments().getInt("TAB_MODE");
		final String[] sortLabels = new String[2];
		
        sortLabels[0] = getActivity().getString(R.string.sort_by_time);
        sortLabels[1] = getActivity().getString(R.string.sort_by_size);
		
		int checkedItem = 0;
		// Pre-selects time only when the stored label equals the time label; an unset key ("0") or
		// any other value pre-selects size.
		String sortLabel = prefs.getString(SettingActivity.KEY_GRIDVIEW_SORT, "0");
		if (sortLabel.equals(getActivity().getString(R.string.sort_by_time))) {
			checkedItem = 0;
		} else {
			checkedItem = 1;
		}
		
	    return new AlertDialog.Builder(getActivity())
	            .setSingleChoiceItems(sortLabels, checkedItem, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	switch (which) {
						case 0:
							Toast.makeText(getActivity(), getActivity().getString(R.string.sort_by_time), Toast.LENGTH_SHORT).show();
							editor.putString(SettingActivity.KEY_GRIDVIEW_SORT, getActivity().getString(R.string.sort_by_time));
							// commit writes synchronously, so the refresh below reads the new sort
							// when the adapter re-reads the preference.
							editor.commit();
							dismiss();
							break;

						case 1:
							Toast.makeText(getActivity(), getActivity().getString(R.string.sort_by_size), Toast.LENGTH_SHORT).show();
							editor.putString(SettingActivity.KEY_GRIDVIEW_SORT, getActivity().getString(R.string.sort_by_size));
							editor.commit();
							dismiss();
							break;

						default:
							break;
						}
	                	// refresh the grid of the tab that opened the dialog
	                	switch (TAB_MODE) {
						case 0:
							((AirImageGridFragment)((StartUpActivity)getActivity()).airImageGridFragment).refresh();
							break;
						case 1:
							((LocalImageGridFragment)((StartUpActivity)getActivity()).localImageGridFragment).refresh();
							break;
						case 2:
							((LocalImageGridFragment)((StartUpActivity)getActivity()).editedImageGridFragment).refresh();
							break;

						default:
							break;
						}
	                	
	                }
	            })
	            .create();
	}
}
