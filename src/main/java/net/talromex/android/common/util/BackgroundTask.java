/*
 * Base class for Android background jobs: a caller configures it through chained setters before
 * execute(), and subclasses supply doInBackground. onPreExecute shows a progress dialog only when
 * a message was set. onPostExecute dismisses it, then either reports errorMessage as a toast and
 * log entry or runs the finish runnable. Cancelling the dialog cancels the task and then forwards
 * to the caller's listener.
 */
package net.talromex.android.common.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

public abstract class BackgroundTask extends AsyncTask<Void,Integer,Void> implements OnCancelListener {

	protected Context context;
	protected String progressDialogMessage;
	protected OnCancelListener onCancelListener;
	protected Runnable onFinishRunnable;
	
	protected boolean cancelable = false;
	protected boolean determinate = false;
	
	protected String errorMessage;
	protected ProgressDialog pd;
	
	public BackgroundTask(Context context) {
		super();
		this.context = context;
	}
	
	public BackgroundTask progressDialog(String message) {
		this.progressDialogMessage = message;
		return this;
	}
	
	public BackgroundTask onFinish(Runnable onFinishRunnable) {
		this.onFinishRunnable = onFinishRunnable;
		return this;
	}
	
	public BackgroundTask onCancel(OnCancelListener onCancelListener) {
		this.onCancelListener = onCancelListener;
		return this;
	}
	
	public BackgroundTask cancelable() {
		cancelable = true;
		return this;
	}
	
	public BackgroundTask determinate() {
		determinate = true;
		return this;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (progressDialogMessage!=null) {
			pd = new ProgressDialog(context);
			if (determinate) pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMessage(progressDialogMessage);
			// Back press can close the dialog if cancelable() was called or a cancel listener was
			// given; otherwise the user cannot abort from it.
			pd.setCancelable(cancelable || onCancelListener!=null);
			pd.setOnCancelListener(this);
			pd.show();
		}
	}
	
    @Override
    protected void onPostExecute(Void result) {
    	try {
    		if (pd!=null) pd.dismiss();
    	} catch (IllegalArgumentException e) {
    		// dialog is no longer attached to a window; ignore
    	}
    	// A set errorMessage suppresses the finish runnable, so onFinish runs only when no error
    	// was recorded.
    	if (errorMessage!=null) {
    		if (context!=null) Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
    		Log.e("CDN.task", errorMessage);
    	}
    	else if (onFinishRunnable!=null) {
    		onFinishRunnable.run();
    	}
    }

	@Override
	public void onCancel(DialogInterface dialog) {
		// cancel(false) does not interrupt doInBackground, but AsyncTask then calls onCancelled
		// instead of onPostExecute, so neither the toast nor the finish runnable fires.
		cancel(false);
		if (onCancelListener!=null) onCancelListener.onCancel(dialog);
	}

}
