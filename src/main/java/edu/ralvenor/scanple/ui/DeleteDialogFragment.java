/*
 * Shows a confirmation dialog for deleting images, removing them from favorites, or downloading a
 * duplicate. newInstance stores an item count and a mode in the arguments. onCreateDialog picks
 * the message from the mode and count, and the OK button sends the action, chosen by the same
 * mode, to the host activity or to one of its grid fragments. Modes 1 and 2 expect a
 * StartUpActivity host, and modes 4 to 6 expect an ImageDetailActivity.
 */
package edu.ralvenor.scanple.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import avision.com.miscan.R;

public class DeleteDialogFragment extends DialogFragment{
	
	/**
	 * The values go into the argument bundle so they survive the fragment being recreated.
	 */
	public static DeleteDialogFragment newInstance(int count, int TAB_MODE) {
		DeleteDialogFragment frag = new DeleteDialogFragment();
		Bundle args = new Bundle();
		args.putInt("count", count);
		args.putInt("TAB_MODE", TAB_MODE);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int count = getArguments().getInt("count");
		final int TAB_MODE = getArguments().getInt("TAB_MODE");
		
		String message = null;
		switch (TAB_MODE) {
		
		case 1:	// from LocalImage Tab Menu: delete(s)
			// A count of 1 uses the "selected" wording. Any other count, including 0, spells out
			// the number, e.g. count 3 gives delete + " 3 " + delete_how_many.
			if (count == 1)
				message = getString(R.string.delete) + " "+ getString(R.string.delete_selected);
			else
				message = getString(R.string.delete) + " "+count+" "+getString(R.string.delete_how_many);
			break;
		case 2://from LocalImage Tab Menu: remove
			// Only a count above 1 uses the plural string, so 0 and 1 both get the singular one,
			// and the number is joined without spaces.
			if (count > 1)
				message = getString(R.string.remove_fav) + count + getString(R.string.remove_fav_items);
			else
				message = getString(R.string.remove_fav) + count + getString(R.string.remove_fav_item);
			break;
		case 4:	// from ImageDetail Menu: delete this image
			if (count == 1)
				message = getString(R.string.delete) + " "+ getString(R.string.delete_selected);
			else
				message = getString(R.string.delete) + " "+count+" "+getString(R.string.delete_how_many);
			break;
		case 5:
			message = getString(R.string.remove_from_fav);
			break;
		case 6:
			message = getString(R.string.duplicate);
			break;
		// Mode 3 and any unlisted value leave the message null, so the dialog shows only a title
		// and buttons.
		default:
			break;			
		}
		
		// Mode 6 gets the download title, and every other mode, including those with no message,
		// is titled delete.
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setMessage(message)
		.setTitle( TAB_MODE == 6 ? 
				getString(R.string.header_click_item_download) :
					getString(R.string.delete))
		.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				try{
				// Each action casts the activity to the host type it expects. A
				// NullPointerException, for example from a null grid fragment field or a detached
				// fragment, is swallowed so the dialog simply closes.
				switch (TAB_MODE) {
				case 1:
					((LocalImageGridFragment)((StartUpActivity)getActivity()).
						localImageGridFragment).deleteFiles();
					break;
				case 2:
					((LocalImageGridFragment)((StartUpActivity)getActivity()).
						editedImageGridFragment).removeFavorite();
					break;
				case 4:
					((ImageDetailActivity)getActivity()).deleteFile();
					break;
				case 5:
					((ImageDetailActivity)getActivity()).deleteFavoriteFile();
				    break;
				case 6:
					((ImageDetailActivity)getActivity()).downloadDuplicate();
					break;
				default:
					break;
				}
				}catch(NullPointerException e){}
			}
		})
		.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {}
		}).create();
		
		return dialog;
	}
}
