package net.talromex.android.core.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.widget.Toast;

import java.text.MessageFormat;
import java.util.Date;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.lib.core.R;

import se.talromex.common.Formatting;

/**
 * Get and return a location. The parameters <code>timeout</code> and
 * <code>maxAge</code> decides when and if to return a location, where
 * <code>timeout</code> is interpreted as the maximum time between
 * invocation and invocation + timeout and the <code>maxAge</code> as
 * the maximum allowed age of the location returned. If there's no timely
 * location observed in between invocation and invocation + timeout, the
 * user is offered the last known location, if there is one.
 */
public abstract class GetLocationTask extends BackgroundTask {

	private static final long DEFAULT_TIMEOUT_MILLIS = 10000L;
	private static final long DEFAULT_MAX_AGE_MILLIS = 10000L;

	private CoreServiceConnection core;

	protected Location location;

	/** Milliseconds to wait for a location before aborting. */
	private long timeout = DEFAULT_TIMEOUT_MILLIS;

	/** Time offset to deem returned location as too old to accept. */
	private long maxAge = DEFAULT_MAX_AGE_MILLIS;

	/** Clock time when onPreExecute was invoked. */
	private long start;

	public GetLocationTask(Context context, CoreServiceConnection core) {
		super(context);
		this.core = core;
	}

	public GetLocationTask timeout(long millis) {
		this.timeout = millis;
		return this;
	}

	public GetLocationTask maxAge(long millis) {
		this.maxAge = millis;
		return this;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Taken on the calling thread before doInBackground starts, so the timeout counts from
		// invocation.
		start = System.currentTimeMillis();
	}

	@Override
	protected Void doInBackground(Void... ignore) {
		// Without a service the loop is skipped and location stays null.
		if (core.service() != null) {
			// Polls every 500 ms, so the 10000 ms default allows about 20 checks; a timeout of
			// zero or less skips polling.
			while (System.currentTimeMillis() - start < timeout) {
				if (core.service().getCurrentLocationAge() < maxAge) {
					location = core.service().getCurrentLocation();
					return null;
				}

				// Set again on every pass while no fresh enough location exists; nothing here
				// clears it.
				core.service().setMaxAccuracyFlag(CoreService.FLAG_MAXACCURACY_GET_LOCATION, true);
				// An interrupt restores the interrupt status and stops polling.
				try { Thread.sleep(500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return null; }
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void ignore) {
		super.onPostExecute(ignore);

		// If context is an activity that has finished then we cannot display dialogs.
		if (Activity.class.isAssignableFrom(context.getClass()) && ((Activity)context).isFinishing()) return;

		if (location != null) {
			onLocationFound(location);
		} else if (location == null && core.service() != null && core.service().getCurrentLocation() != null) {
			final Location lastKnown = core.service().getCurrentLocation();
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setTitle(R.string.NoLocationFound);
			dialog.setMessage(MessageFormat.format(context.getString(R.string.GetLocationTimeout),
				Formatting.date(new Date(core.service().getCurrentLocation().getTime()), new Date(), true)));
			dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Taken when the dialog was built, so it is the location whose time the
					// dialog showed.
					location = lastKnown;
					onLocationFound(location);
				}
			});
			dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog.show();
		} else {
			// Reached when there is neither a fresh nor a last known location.
			Toast.makeText(context, R.string.NoLocationFound, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Abstract function to perform on tasks success if this task returned a Location.
	 */
	protected abstract void onLocationFound(Location newLocation);
}
