package net.talromex.android.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.Locale;

/**
 * Intents for handing work to other apps: browser, phone, SMS, e-mail and Google Maps.
 */

public class CommonIntents {

    public static Intent viewUrl(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /** Places the call directly, so the caller must hold CALL_PHONE. */
    public static Intent phoneCall(String phoneNo) {
        return new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneNo, null));
    }

    /** Opens an SMS app addressed to phoneNo, with text prefilled unless it is null. */
    public static Intent sendSMS(String phoneNo, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", phoneNo, null));
        if (text != null) intent.putExtra("sms_body", text);
        return intent;
    }

    /** Opens an e-mail app addressed to emailAddress. A null subject or text is left out. */
    public static Intent sendEmail(String emailAddress, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null));
        if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /** Directions from the device's current location to the given point. */
    public static Intent directions(double toLatitude, double toLongitude) {
        return viewUrl("https://www.google.com/maps/dir/?api=1&destination="
                + latLon(toLatitude, toLongitude));
    }

    public static Intent directions(double fromLatitude, double fromLongitude,
                                    double toLatitude, double toLongitude) {
        return viewUrl("https://www.google.com/maps/dir/?api=1&origin="
                + latLon(fromLatitude, fromLongitude) + "&destination="
                + latLon(toLatitude, toLongitude));
    }

    /** Turn-by-turn navigation to the given point. */
    public static Intent navigator(double latitude, double longitude) {
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse("google.navigation:q=" + latLon(latitude, longitude)));
    }

    /** True when at least one activity can handle the intent. */
    public static boolean intentHasHandler(Context context, Intent intent) {
        return !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    // Locale.US keeps the decimal point (not a comma) and avoids the exponent form of Double.toString.
    private static String latLon(double latitude, double longitude) {
        return String.format(Locale.US, "%f,%f", latitude, longitude);
    }
}
