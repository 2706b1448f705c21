package se.talromex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import net.talromex.android.core.R;

/**
 * Actions on routes shared by several screens.
 */
public class RouteActions {

	/**
	 * Warns that GPS is off while a route is current, and offers the system location settings.
	 * No string resource covers this message, so it is plain text.
	 */
	public static void showGpsDisabledWarningDialog(final Activity activity) {
		if (activity == null || activity.isFinishing())
			return;
		new AlertDialog.Builder(activity)
			.setMessage(R.string.GpsDisabledWarning)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			})
			.setNegativeButton(R.string.no, null)
			.show();
	}
}
