/*
 * Works out why the app cannot reach its backend and leaves one Result value in the result field,
 * running as a background task. With no network it only tells airplane mode apart from a plain
 * lack of connection. Otherwise it first asks the backend for site info. Only when that fails does
 * it walk a ladder of probes: a DNS lookup of a public host, a TCP connect to port 80, an HTTP
 * fetch, then the vendor site and finally the backend base URI. The first failing probe decides
 * the result.
 */
package net.talromex.android.core;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;

import net.talromex.android.common.util.AndroidUtils;
import net.talromex.android.common.util.BackgroundTask;

import se.talromex.core.client.CoreClient;
import se.talromex.core.client.dto.SiteInfo;
import se.talromex.restclient.RestClientException;

public class ConnectivityChecker extends BackgroundTask {
    private static final String TAG = "CDN.connectivity";
    private static final String internetUrl = "http://google.com/";
    private static final String talromexUrl = "http://vendor-site.example/";

    /**
     * Ordered from the device outward; each value names the first check in doInBackground that
     * failed.
     */
    public enum Result {
        AIRPLANE_MODE,          // Airplane mode is on
        NO_NETWORK_CONNECTION,  // (data service is off)
        NO_INTERNET_DNS,        // can't resolve DNS (no access to internet)
        NO_INTERNET_CONNECT,    // can't connect to google (successful DNS but failed connect to well
                                //   known host)
        NO_INTERNET_HTTP,       // can't fetch HTTP from google (successful connect but failed fetch
                                //   HTTP resource)
        NO_TALROMEX,        // can't fetch HTTP from the vendor site
        NO_BACKEND,             // can't fetch HTTP from the core backend
        OK,                     // everything seems OK
        UNKNOWN,                // No check gave a result
        ERROR                   // Exception thrown
    }

    /**
     * Null until doInBackground has run, so getResult returns null if it is called earlier.
     */
    Result result = null;
    public ConnectivityChecker(Context context) {
        super(context);
    }

    @Override
    protected Void doInBackground(Void... params) {
        Log.d(TAG, "Checking connectivity");
        try {
            if (!AndroidUtils.isNetworkConnected(context)) {
                if (AndroidUtils.isAirplaneModeOn(context)) {
                    result = Result.AIRPLANE_MODE;
                } else {
                    result = Result.NO_NETWORK_CONNECTION;
                }

            } else {
                // A successful site info fetch counts as proof that everything works, so none of
                // the later probes run.
                SiteInfo siteInfo = null;
                CoreClient client = CoreService.createCoreClient(context);
                try {
                    siteInfo = client.fetchSiteInfo();
                } catch (RestClientException e) {
                    Log.d(TAG, "Failed to fetch site info", e);
                }
                if (siteInfo != null) {
                    Log.d(TAG, "Got site info");
                    result = Result.OK;
                } else {
                    // DNS
                    URI uri = URI.create(internetUrl);
                    // The connect step below resolves the host a second time with getByName; if
                    // that throws, the outer catch turns it into ERROR rather than a probe result.
                    if (!AndroidUtils.isHostResolvable(uri.getHost())) {
                        result = Result.NO_INTERNET_DNS;
                    } else {
                        // Connect
                        if (!AndroidUtils.canConnect(InetAddress.getByName(uri.getHost()), 80)) {
                            result = Result.NO_INTERNET_CONNECT;
                        } else {
                            // Fetch HTTP resource
                            if (!tryHttp(internetUrl)) {
                                result = Result.NO_INTERNET_HTTP;
                            }
                        }
                    }
                    // Check vendor site resource
                    if (result == null) {
                        // Each later probe runs only while result is still null, so the first
                        // failure wins. For example, if DNS, connect and HTTP pass but the vendor
                        // fetch fails, the result is NO_TALROMEX.
                        if (!tryHttp(talromexUrl)) {
                            result = Result.NO_TALROMEX;
                        }
                    }
                    // Check backend resource
                    if (result == null) {
                        if (!tryHttp(client.getRestClient().getBaseUri())) {
                            result = Result.NO_BACKEND;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Any exception ends the ladder as ERROR, including a malformed URL or a connection
            // that tryHttp cannot open.
            Log.e(TAG, "Check connectivity error", e);
            result = Result.ERROR;
        }
        // Ran out of steps
        if (result == null) {
            // Reached when site info failed but every probe passed, since no step sets a value in
            // that case.
            result = Result.UNKNOWN;
        }
        Log.i(TAG, "Connectivity " + result);
        return null;
    }

    /**
     * Any HTTP status counts as reachable, so 404 or 500 still return true; false comes only when
     * getResponseCode throws. Errors from building the URL or opening the connection propagate to
     * the caller instead.
     */
    public boolean tryHttp(String url) throws IOException {
        URL urlObj = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
        try {
            Log.d(TAG, url + " response " + conn.getResponseCode());
        } catch (Exception e) {
            Log.e(TAG, url, e);
            return false;
        } finally {
            conn.disconnect();
        }
        return true;
    }

    public Result getResult() {
        return result;
    }
}
