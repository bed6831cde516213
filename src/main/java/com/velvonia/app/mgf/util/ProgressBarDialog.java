/*
 * Wraps a TalkDialog that holds a progress bar and a message line inflated from a layout. The
 * dialog is built on the first show and reused after that. Title and cancel button go to the
 * builder, so they take effect only if set before that first show. Message, max and progress
 * change the views directly and work at any time.
 */
package com.velvonia.app.mgf.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvonia.app.mgf.R;

public class ProgressBarDialog {

	private Context mContext;
	private Dialog mDialog;
	private TalkDialog.Builder mBuilder;
	private ProgressBar mProg;
	private TextView mMsg;

	public ProgressBarDialog (Context context) {

		mContext = context;

		// layout
		View v = LayoutInflater.from(context).inflate(R.layout.dlg_progress_bar, null);
		mProg = (ProgressBar) v.findViewById(R.id.progress);
		mMsg = (TextView)v.findViewById(R.id.message);

		mBuilder = new TalkDialog.Builder(context);
		mBuilder.setCancelable(false);
		mBuilder.setView(v);
	}

	public void setTitle(String title) {
		mBuilder.setTitle(title);
	}

	public void setMessage(String message) {
		mMsg.setText(message);
	}

	public void setOnCanceledListener(DialogInterface.OnClickListener cancelListener) {
		// Adds a Cancel button whose clicks go to the given listener.
		mBuilder.setNegativeButton(android.R.string.cancel, cancelListener);
	}

	public void setMax(int max) {
		mProg.setMax(max);
	}

	public void setProgress(int progress) {
		mProg.setProgress(progress);
	}

	public void show() {
		// The builder is turned into a dialog only once, so later builder changes are not seen.
		if(mDialog == null) {
			mDialog = mBuilder.create();
		}
		mDialog.show();
	}

	public void dismiss() {
		if(mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	public boolean isShowing() {
		return mDialog != null && mDialog.isShowing();
	}
}
