/*
 * Builds a plain alert dialog whose title and message come from the "title" and "message" strings
 * in the fragment's arguments, so a caller must set an arguments bundle before the dialog is
 * shown.
 */
package com.zalrolia.sgflight.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class ProgressDialogFragment extends DialogFragment {
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    String title = getArguments().getString("title");
	    String message = getArguments().getString("message");

	    return new AlertDialog.Builder(getActivity())
	           .setTitle(title)
	           .setMessage(message)
	           .create();

	}

}
