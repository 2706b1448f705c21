/*
 * Builds an Apache HttpClient whose connect and read timeouts, in milliseconds, come from the
 * caller, and whose connection manager can serve several threads at once.
 */
package net.talromex.android.common.util;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Utility functions.
 */

public class HttpUtils {

    /** Create an HTTP client with a thread-safe connection manager */
    public static HttpClient createHttpClient(int connectionTimeout, int socketTimeout) {
        // This first client is used only to obtain default parameters and its scheme registry.
        DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
        ClientConnectionManager clientConnectionManager = defaultHttpClient.getConnectionManager();
        HttpParams httpParams = defaultHttpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
        // The new client shares the same params object, so both timeouts apply to its connections.
        return new DefaultHttpClient(
                new ThreadSafeClientConnManager(httpParams,
                        clientConnectionManager.getSchemeRegistry()), httpParams);
    }
}
