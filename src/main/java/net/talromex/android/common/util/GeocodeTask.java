/*
 * Looks up the street address for one fixed coordinate pair on a background thread and hands the
 * result to a subclass. doInBackground stores the first address found and its lines joined with
 * newlines in the address and text fields, and onPostExecute later reads those fields after the
 * superclass step and passes them to onGeocodeResult. When nothing matches or the lookup fails,
 * address stays null and text stays empty.
 */
package net.talromex.android.common.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * A wrapper for Geocoder calls to support running them in the background.
 */

public abstract class GeocodeTask extends BackgroundTask {

    double latitude;
    double longitude;
    String text = "";
    Address address = null;

    public GeocodeTask(Context context, double latitude, double longitude) {
        super(context);
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    protected Void doInBackground(Void... nothings) {
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            // A maximum of 1 means at most one result, so only the best match is used.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                address = addresses.get(0);
                // getMaxAddressLineIndex() is the index of the last line, so include it
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    // The separator goes before every line except the first, so the lines "Main St
                    // 1" and "Town" become "Main St 1\nTown" with no trailing newline.
                    if (i != 0)
                        text += "\n";
                    text += address.getAddressLine(i);
                }
            }
        } catch (IOException e) {
            Log.e("CDN.map", "Exception geocoding", e);
            // The message goes into the errorMessage field inherited from BackgroundTask, while
            // address and text keep their empty defaults.
            errorMessage = ErrorMessages.format(context, null, e, false);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The original coordinates are always passed back, even when address is null, so the
        // callback can tell which request finished.
        onGeocodeResult(latitude, longitude, address, text);
    }

    protected abstract void onGeocodeResult(double latitude, double longitude, Address address, String text);
}
