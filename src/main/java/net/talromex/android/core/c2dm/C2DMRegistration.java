/*
 * Obtains a push-messaging token from Google Play services and caches it in private
 * SharedPreferences with the app version code and the account's credentials name. It also reports
 * the token to the server through the CoreClient's REST client. register reads the cache through
 * getRegistrationId. An empty result fetches and stores a new token on a BackgroundTask; otherwise
 * the cached token is posted again. unregister deletes the token, clears the cache, unregisters
 * the messaging instance and asks the server to drop the registration. The gcm and regid fields
 * are written both on the calling thread and inside background tasks.
 */
package net.talromex.android.core.c2dm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import net.talromex.android.common.util.BackgroundTask;

import se.talromex.core.client.CoreClient;
import se.talromex.restclient.RestClientException;

public class C2DMRegistration {

    private static final String TAG = "CDN.gcm";

    /**
     * Passed with the scope "GCM" to both InstanceID.getToken and InstanceID.deleteToken.
     */
    public static final String GOOGLE_API_PROJECT_NO = "YOUR_GCM_PROJECT_NUMBER";

    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_CREDENTIAL_NAME = "credentialName";

    /**
     * Holds the last token read from preferences or fetched; register writes it on the caller's
     * thread and again inside its background task.
     */
    String regid;
    /**
     * Created lazily from the first Context seen, in both register and unregister, since either
     * may run first.
     */
    GoogleCloudMessaging gcm;
    CoreClient coreClient;

    public C2DMRegistration(CoreClient coreClient) {
        this.coreClient = coreClient;
    }

    /**
     * Failures are logged, not thrown. The outer catch of Throwable covers the synchronous part,
     * including a RuntimeException from getAppVersion, and each background task catches its own
     * errors.
     */
    public void register(final Context context) {

        try {

            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(context);
            }

            // Returns empty when nothing is stored, or when the stored token was saved under
            // another app version code or credentials name; any of these cases forces a new token.
            regid = getRegistrationId(context);

            if (regid.length() == 0) {

                new BackgroundTask(context) {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            if (gcm == null) {
                                gcm = GoogleCloudMessaging.getInstance(context);
                            }
                            // getToken blocks on the network, which is why it runs inside the
                            // BackgroundTask. An IOException skips both the server post and
                            // storeRegistrationId, so the next register call starts again with an
                            // empty cache.
                            regid = InstanceID.getInstance(context).getToken(GOOGLE_API_PROJECT_NO, "GCM");
                            Log.d(TAG, "GCM registration ID " + regid);

                            // register with server
                            if (coreClient != null && coreClient.getRestClient() != null && coreClient.isLoggedIn()) {
                                // The server is told only while logged in. If the post fails, the
                                // token is still stored below, so a later register call takes the
                                // reuse branch and posts it again.
                                try {
                                    coreClient.getRestClient().resource("/core/gcm").path("registration")
                                            .contentType("text/plain")
                                            .queuePost(regid);
                                }
                                catch (RestClientException e) {
                                    Log.e("CDN.service", "Error registering GCM with core", e);
                                }
                            }
                            else {
                                Log.e("CDN.service", "GCM registration received but CoreClient not ready for it");
                            }

                            // store the registration with the android local prefs
                            storeRegistrationId(context, regid);

                        }
                        catch (IOException e) {
                            Log.e(TAG, "GCM registration error", e);
                        }

                        return null;
                    }

                }.execute();

            }
            else {
                Log.d(TAG, "GCM registration reusing ID " + regid);

                // While logged in, a cached token is posted to the server on every register call;
                // this path writes nothing to preferences.
                if (coreClient != null && coreClient.getRestClient() != null && coreClient.isLoggedIn()) {
                    new BackgroundTask(context) {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                coreClient.getRestClient().resource("/core/gcm").path("registration")
                                    .contentType("text/plain")
                                    .queuePost(regid);
                            }
                            catch (RestClientException e) {
                                Log.e("CDN.service", "Error registering GCM with core", e);
                            }
                            return null;
                        }
                    }.execute();
                }
                else {
                    Log.e("CDN.service", "GCM registration received but CoreClient not ready for it");
                }

            }

        }
        catch (Throwable e) {
            Log.e(TAG, "Register failed", e);
        }

    }

    /**
     * Returns at once, with all steps running in order on a BackgroundTask inside one try. If
     * deleteToken throws, the stored preferences are kept, and neither gcm.unregister nor the
     * server delete is attempted.
     */
    public void unregister(final Context context) {
        new BackgroundTask(context) {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Log.d(TAG, "Unregistering GCM");

                    InstanceID.getInstance(context).deleteToken(GOOGLE_API_PROJECT_NO, "GCM");

                    removeStoredRegistrationId(context);

                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    gcm.unregister();

                    if (coreClient != null && coreClient.getRestClient() != null && coreClient.isLoggedIn()) {
                        try {
                            coreClient.getRestClient().resource("/core/gcm").path("registration")
                                    .queueDelete();
                        }
                        catch (RestClientException e) {
                            Log.e("CDN.service", "Error unregistering GCM with core", e);
                        }
                    }
                    else {
                        Log.e("CDN.service", "GCM registration received but CoreClient not ready for it");
                    }
                }
                catch (Throwable e) {
                    Log.e(TAG, "Unregister failed", e);
                }

                return null;
            }

        }.execute();
    }

    /**
     * Stores the registration ID, the app versionCode and the credentials name
     * in the application's {@code SharedPreferences}.
     *
     * @param context Application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {

        final SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        // The version code lets getRegistrationId discard the token after an app update. For
        // example, stored 12 with the app now at 13 yields an empty ID.
        editor.putInt(PROPERTY_APP_VERSION, getAppVersion(context));
        // Stored so getRegistrationId can reject a token saved under another account. Without a
        // coreClient no name is stored, so the token is not reused.
        editor.putString(PROPERTY_CREDENTIAL_NAME, coreClient != null ? coreClient.getCredentialsName() : null);
        editor.commit();
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    public String getRegistrationId(Context context) {
        // Returns the stored token only if all three checks pass: it is non-empty, its version
        // code is equal to the current one, and its stored credentials name equals the
        // CoreClient's current one.
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        // Check if app was updated; if so, the registration ID is not reused
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }

        // A null stored name, as written when storeRegistrationId ran without a coreClient, always
        // fails this test.
        String registeredCredentialName = prefs.getString(PROPERTY_CREDENTIAL_NAME, null);
        if (registeredCredentialName == null || !registeredCredentialName.equals(coreClient.getCredentialsName())) {
            Log.i(TAG, "Credentials changed.");
            return "";
        }

        return registrationId;
    }

    /**
     * Removes all three keys, so getRegistrationId returns empty and the next register fetches a
     * new token.
     */
    private void removeStoredRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(PROPERTY_REG_ID);
        editor.remove(PROPERTY_APP_VERSION);
        editor.remove(PROPERTY_CREDENTIAL_NAME);
        editor.commit();
    }

    /**
     * Uses one preferences file per app, shared by all accounts; only the stored credentials name
     * tells accounts apart.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences("C2DMRegistration", Context.MODE_PRIVATE);
    }

    /**
     * Reads the versionCode of the app's own package. If that lookup fails, the wrapped
     * RuntimeException reaches callers of getRegistrationId.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
