package net.talromex.android.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Device, network and platform queries.
 */

public class AndroidUtils {

    private static final String TAG = "CDN.util";

    /** Connect timeout in milliseconds for canConnect. */
    private static final int CONNECT_TIMEOUT = 5000;

    /** True when there is an active network and it is connected. */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isAirplaneModeOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /** Blocks while the name is looked up, so call it off the main thread. */
    public static boolean isHostResolvable(String host) {
        try {
            InetAddress.getByName(host);
            return true;
        } catch (UnknownHostException e) {
            Log.d(TAG, "Can't resolve " + host, e);
            return false;
        }
    }

    /** Opens and closes a TCP connection. Blocks up to CONNECT_TIMEOUT, so call it off the main thread. */
    public static boolean canConnect(InetAddress address, int port) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
            return true;
        } catch (IOException e) {
            Log.d(TAG, "Can't connect to " + address + ":" + port, e);
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /** The maps screens use Google Maps, which needs usable Google Play services. */
    public static boolean isGoogleMapsAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS;
    }

    /** True when some app handles the turn-by-turn navigation intent. */
    public static boolean isGoogleNavigatorAvailable(Context context) {
        return CommonIntents.intentHasHandler(context, CommonIntents.navigator(0, 0));
    }

    /**
     * From Android N on, file:// URIs can't be passed to other apps, so a content URI from the
     * app's FileProvider (authority "<package>.fileprovider") is returned there; the caller grants
     * read permission. Older versions get a plain file URI.
     */
    public static Uri getUriFromFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }

    @SuppressWarnings("deprecation")
    public static int getColor(Context context, int colorId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(colorId);
        }
        return context.getResources().getColor(colorId);
    }

    /** True when at least one activity can handle the intent. */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        return !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
