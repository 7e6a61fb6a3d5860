/*
 * Prompts for a file name under which a list of items is merged. newInstance stores the list and a
 * mode in the arguments. On OK, a non-empty name sends the list to ScanpleHelper, as a PDF merge
 * in mode 1 or an image merge in any other mode, and then asks the host's local image grid to
 * refresh. An empty name only shows a toast.
 */
package edu.ralvenor.scanple.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import avision.com.miscan.R;

import edu.ralvenor.scanple.libs.ScanpleHelper;

import java.util.ArrayList;
import java.util.List;

public class SaveFileDialog extends DialogFragment {
	/**
	 * Argument keys shared by newInstance and onCreateDialog, which must both use the same
	 * strings.
	 */
	public static String KEY_MERGE_LIST = "merge_list";
	public static String KEY_MODE = "mode";
	public static SaveFileDialog newInstance(ArrayList<String> merge_list, int mode) {
		SaveFileDialog frag = new SaveFileDialog();
        Bundle args = new Bundle();
        args.putStringArrayList(KEY_MERGE_LIST, merge_list);
        args.putInt(KEY_MODE, mode);
        frag.setArguments(args);
        return frag;
    }
	
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
    	Log.d("HG", "====>    SaveFileDialog---");
    	// Declared final so the button listener can read them after this method returns.
    	final List<String> merge_list = getArguments().getStringArrayList(KEY_MERGE_LIST);
    	final int mode = getArguments().getInt(KEY_MODE);
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	 
        builder.setTitle(getString(R.string.input_filename));
 
        final EditText editText = new EditText(getActivity());
        editText.setHint(getString(R.string.filename));
        builder.setView(editText);
 
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	Log.d("HG", "====>    setPositiveButton---"+merge_list.toString());
                // Only the length is checked, so a name made of spaces passes.
                if (editText.getText().length() != 0){
                	// mode 1 merges into a PDF, anything else into an image
                	if(mode==1)
                		ScanpleHelper.mergePDF(merge_list, editText.getText().toString());
                	else
                		ScanpleHelper.mergeImage(merge_list, editText.getText().toString());
                	Log.d("HG", "====>    done---- ");
                	// The refresh expects a StartUpActivity host holding a LocalImageGridFragment.
                	// Any failure there is logged and not rethrown, since the merge has already
                	// run.
                	try{
                		((LocalImageGridFragment)((StartUpActivity)getActivity()).
        						localImageGridFragment).refresh();
                	}catch(Exception e){
                        Log.d("HG", "====>ERROR  -- "+e.toString());
                	}
                }                 		
				else {
					Toast.makeText(getActivity(), getString(R.string.please_input_filename), Toast.LENGTH_SHORT).show();
				}
            }
        });
 
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) { }
        });
 
        // builder.show() displays the dialog as soon as it is built and returns that same
        // instance.
        return builder.show();
    }
 
    /**
     * Callback contract for passing entered text back to a host; nothing in this class calls it.
     */
    public interface EditTimeDialogListener {
        void onFinishEditDialog(String inputText);
    }
}
