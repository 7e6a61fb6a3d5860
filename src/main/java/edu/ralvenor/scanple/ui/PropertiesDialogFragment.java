/*
 * Shows a small panel dialog with a file's name, time and size. newInstance puts the values in the
 * argument bundle, onCreate reads them back into fields and sets the panel theme, and onCreateView
 * writes them into three text views.
 */
package edu.ralvenor.scanple.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import avision.com.miscan.R;

public class PropertiesDialogFragment extends DialogFragment {

	String filename;
	long value_size;
	int value_time;
	
	public static PropertiesDialogFragment newInstance(String name, int time, long size) {		
		PropertiesDialogFragment frag = new PropertiesDialogFragment();
        Bundle args = new Bundle();
        args.putString("name",name);
        args.putInt("time",time);
        args.putLong("size",size);
        frag.setArguments(args);
        return frag;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filename = getArguments().getString("name");
        value_time = getArguments().getInt("time");
        value_size = getArguments().getLong("size");
        // The style is set here, before the dialog is built, so that the theme applies to it.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Light_Panel);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.properties_dialog_fragment, container, false);
        TextView fileName_tv = (TextView) v.findViewById(R.id.properties_name);
        TextView time_tv = (TextView) v.findViewById(R.id.properties_time);
        TextView size_tv = (TextView) v.findViewById(R.id.properties_size);
        fileName_tv.setText("Name: " + filename);
        time_tv.setText("Time: "+value_time);
        // Integer division truncates to whole kilobytes, e.g. 5000 bytes shows as 4 KB and
        // anything under 1024 bytes shows as 0 KB.
        size_tv.setText("Size: " + (value_size/1024) + " KB");
        
        // Lets a tap outside the panel close it. getDialog returns null if the fragment is
        // embedded instead of shown as a dialog.
        getDialog().setCanceledOnTouchOutside(true);
        return v;
	}

}
