/*
 * Looks up a street address for a client Location with the platform Geocoder on a background
 * thread. It then writes the first address into that same Location's place name once the task
 * finishes. A failed lookup leaves the place name untouched and records an error message instead.
 */
package net.talromex.android.core.task;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;

import se.talromex.core.client.entities.Location;

/**
 * Decode a location into an address.
 */
public class ReverseGeocodeTask extends BackgroundTask {

	private List<Address> addresses;
	private Location location;

	public ReverseGeocodeTask(Context context, Location location) {
		super(context);

		this.location = location;
	}

	@Override
	protected Void doInBackground(Void... ignore) {
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		try {
			// Asks for at most one result; on IOException addresses stays null, so onPostExecute
			// changes nothing.
			addresses = geocoder.getFromLocation(
				location.getLatitude().doubleValue(),
				location.getLongitude().doubleValue(),
				1);
		} catch (IOException e) {
			Log.e("CDN.jobDetails", "Exception geocoding", e);
			errorMessage = ErrorMessages.format(context, null, e, false);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void ignore) {
		super.onPostExecute(ignore);

		if (!isCancelled() && addresses != null && !addresses.isEmpty()) {
			location.setPlaceName(ReverseGeocodeTask.formatAddress(addresses.get(0)));
		}
	}

	/**
	 * Helper function to concatenate address lines.
	 */
	private static String formatAddress(Address address) {
		String text = "";
		// The bound is inclusive, and getMaxAddressLineIndex is -1 when there are no lines, giving
		// an empty string; lines "A" and "B" build "A\nB\n", which is trimmed to "A\nB".
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			text += address.getAddressLine(i) + "\n";
		}

		return text.trim();
	}
}
