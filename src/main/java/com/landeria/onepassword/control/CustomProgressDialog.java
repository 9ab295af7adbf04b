/*
 * An AlertDialog with a custom layout that shows a spinner, a message and a status icon, used as a
 * base for long-running tasks. Once shown it starts in progress mode with both buttons hidden.
 * switchToErrorMode swaps the spinner for a failure icon and reveals a diagnostics button and a
 * close button. finishWithSuccess shows a success icon, and one second later it calls the subclass
 * hook finishAction and dismisses. updateProgress sends a user message to the screen and a second
 * message to a diagnostic buffer.
 */
package com.landeria.onepassword.control;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.DiagnosticViewerActivity;
import com.landeria.onepassword.support.Utils;

public class CustomProgressDialog extends AlertDialog implements DialogInterface.OnClickListener {
	
    private ProgressBar mProgressBar;
	private TextView mMessageText;
	private ImageView mImageIcon;
	private View mProgressFrame;
	/**
	 * Set from getContext after super; subclasses may replace it with their Activity.
	 */
	protected Context mContext;
	/**
	 * Nothing in this class sets it; it decides whether the positive button dismisses or opens the
	 * diagnostic viewer.
	 */
	protected boolean mCompletedWithSuccess;

    /**
     * Diagnostic lines collected by addDrMsg, each preceded by a newline.
     */
    protected StringBuffer mDRMsgs = new StringBuffer();

	public CustomProgressDialog(Context context) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.progress_dialog_layout, null, false);

		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		mMessageText = (TextView) view.findViewById(R.id.message);
		mImageIcon = (ImageView) view.findViewById(R.id.icon);
		mProgressFrame = view.findViewById(R.id.progressFrame);
		this.setView(view);
		mProgressBar.setVisibility(View.VISIBLE);

		// Buttons are set before show so getButton can return them later; show then hides them
		// until an error occurs.
		setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.ContactSupportBtn), this);
		setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.CancelBtn), this);
		mContext = getContext();
		this.setCancelable(false);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				if(mCompletedWithSuccess) {
					dismiss();
				}else {
					// After a failure, the positive button opens the diagnostic log viewer and
					// leaves the dialog open.
					getContext().startActivity(new Intent(getContext(), DiagnosticViewerActivity.class));
				}
				break;
            case DialogInterface.BUTTON_NEGATIVE:
                dismiss();
                break;
            default:
		}
	}

	@Override
	public void show(){
		super.show();
		// getButton returns buttons only after the dialog has been created by super.show, so they
		// are hidden here rather than in the constructor.
		getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
		getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
	}

	/**
	 * Sets the drawable that will be drawn by this indeterminate progress dialog.
	 * This replaces ProgressBar with static image
	 * If you pass null you'll make the progress bar gone
	 * @param d The drawable to be used.
	 */
    public void setIndeterminateDrawable(Drawable d) {
		if(d != null) {
			// INVISIBLE keeps the spinner's space in the layout, unlike GONE, while the static
			// icon is shown instead.
			mProgressBar.setVisibility(View.INVISIBLE);
			mImageIcon.setVisibility(View.VISIBLE);
			mImageIcon.setImageDrawable(d);
		}else{
			// A null drawable hides the whole frame, icon included.
			mProgressFrame.setVisibility(View.GONE);
		}
	}

	@Override
	public void setMessage(CharSequence message) {
		mMessageText.setText(message);
	}
	
	/**
	 * method shows First message to user
	 * Second message goes to diagnostic report
	 * @param msgs message for user, then message for diagnostic report
	 */
	public void updateProgress(String...msgs){
		if(msgs != null){
			// e.g. updateProgress("Syncing", null) updates the screen only; an empty first entry
			// leaves the current message unchanged.
			if(msgs.length > 0 && !TextUtils.isEmpty(msgs[0])){
				setMessage(msgs[0]);
			}
			if(msgs.length > 1 && !TextUtils.isEmpty(msgs[1])){
				addDrMsg(msgs[1]);
			}
		}
	}

    protected void switchToErrorMode(int errMsgId){
        String errMsg = getContext().getString(errMsgId);
        switchToErrorMode(errMsg);
    }

	public void switchToErrorMode(String errMsg){
		setMessage(errMsg);
		setIndeterminateDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_dialog_fail));
		getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);		// Show button to view diagnostic log
		getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);		// Close button
	}

	protected void finishWithSuccess(String msg){
		setMessage(msg);
		setIndeterminateDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_dialog_success));

		// Keeps the success icon on screen for 1000 ms before the finishing code and the dismissal
		// run.
		Utils.delayAction(new Runnable() {
			@Override
			public void run() {
				finishAction();
				// The base context behind the dialog's wrapper is checked; when it is an Activity
				// that is finishing or destroyed, for example because finishAction just finished
				// it, dismiss is skipped.
				Context context = ((ContextWrapper) getContext()).getBaseContext();
				if(context instanceof Activity) {
					Activity activity = (Activity) context;
					if(!activity.isFinishing() && !activity.isDestroyed()){
						CustomProgressDialog.this.dismiss();
					}
				}else {
					CustomProgressDialog.this.dismiss();
				}
			}
		}, 1000l);
	}

    /**
     * Hook that runs inside the delayed success step, before the dialog is dismissed.
     */
    protected void finishAction(){
		// do nothing here. Subclasses put their finishing code here
	}

	/**
	 * method shows Default finishing message
	 */
	public void finishWithSuccess(){
        finishWithSuccess(getContext().getString(R.string.DoneMsg));
    }
	
	protected void addDrMsg(String newMsg){
		mDRMsgs.append("\n" + newMsg);
	}
}
