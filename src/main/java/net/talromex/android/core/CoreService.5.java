package net.talromex.android.core;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Locale;
import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.NotificationUtils;
import net.talromex.android.core.c2dm.C2DMRegistration;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.ClientApplication;
import se.talromex.core.client.entities.ClientConfiguration;
import se.talromex.core.client.entities.TrackLocation;

public class CoreService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    static public class CoreConfiguration {
        static public String intentPackage;
        static public String defaultServiceUri;
        static public String clientId;
        static public String apiKey;
        static public String helpUri;
    }

    public interface LocationUpdateListener {
        public void onLocationUpdate(Location location, boolean maxAccuracy);
    }

    private GoogleApiClient mGoogleApiClient;
    CoreClient coreClient;
    private C2DMRegistration gcmRegistration;

    private TimedTaskHandler handler = new TimedTaskHandler(this);
    private int locationUpdateInterval = 60*1000;
    private float locationUpdateDistance = 100;
    private int trackLocationInterval = 5*1000;
    private float trackLocationDistance = 5;
    private int reportInterval = 60*1000;
    private float reportDistance = 300;

    private Location currentLocation = null;
    private long currentLocationTimeStamp = 0; // Wall-clock time (System.currentTimeMillis())
    private ArrayList<TrackLocation> trackLocations = new ArrayList<TrackLocation>();

    private boolean locationEnabled = false;
    private boolean loggingOut = false;
    private String cachePath;
    private String queuePath;
    private ClientConfiguration clientConfiguration;
    private boolean simulatedLocation = false;
    private boolean impersonated;
    private ArrayList<LocationUpdateListener> locationUpdateListeners = new ArrayList<>();
    private TrackLocation lastTrackLocation = null;
    private Long gpsFixTimeStamp;
    private long gpsStatusTimeStamp;

    private boolean notifiedNewClientVersion = false;
    private String ongoingNotificationContent = null;
    private AutoStateHandler autoStateHandler = new AutoStateHandler(this);

    // Statistics collected since the last saved track location
    ArrayList<Float> trackAverageSpeeds = new ArrayList<>();
    int trackMaxSpeedLimit = 0;
    float trackMaxSpeed = Float.MIN_VALUE;
    float maxAcceleration = 0;
    String trackExtraData = null;

    private PowerBroadcastReceiver.Listener powerStateListener = new PowerBroadcastReceiver.Listener() {
        @Override
        public void onPowerStateChanged(boolean powered, int state) {
            // Flag 2 follows the power state.
            setMaxAccuracyFlag(2, powered);
        }
    };

    /**
     * Notification id 59 falls in the range cancelled by logout().
     */
    private void notifyNewClientVersion() {
        ClientApplication application = coreClient.getNewClientApplication();
        String ticker = MessageFormat.format(getString(net.talromex.android.lib.core.R.string.NewClientTicker), application.getName());
        String message = MessageFormat.format(getString(net.talromex.android.lib.core.R.string.NewClientText), application.getName(), application.getVersionName());
        Intent viewIntent = new Intent(CoreConfiguration.intentPackage + ".VIEW_STATUS");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(ticker)
                .setContentText(message)
                .setTicker(ticker)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentIntent(PendingIntent.getActivity(CoreService.this, 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT | Constants.FLAG_MUTABLE))
        ;
        // From Android O on, a notification needs a channel to be shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setChannelId(NotificationUtils.getOrCreateNotificationChannel(this));
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(59, builder.build());
        notifiedNewClientVersion = true;
    }

    /**
     * The preference is written only when not impersonated, so the real user's stored settings are
     * left alone.
     */
    private void updateConfiguration() {
        if (!impersonated) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("preferencesAccessible", clientConfiguration.isPreferencesAccessible());
            editor.commit();
        }

        // Configured intervals are seconds and are stored as ms, e.g. 30 becomes 30000.
        trackLocationInterval = clientConfiguration.getTrackLocationInterval() * 1000;
        trackLocationDistance = clientConfiguration.getTrackLocationDistance();
        reportInterval = clientConfiguration.getReportInterval() * 1000;
        reportDistance = clientConfiguration.getReportDistance();

        int newLocationUpdateInterval = clientConfiguration.getUpdateInterval() * 1000;
        float newLocationUpdateDistance = clientConfiguration.getUpdateDistance();
        // Message 3 is sent only when the interval or distance actually changed and max accuracy
        // is not in force.
        if (newLocationUpdateInterval != locationUpdateInterval ||
                newLocationUpdateDistance != locationUpdateDistance)
        {
            locationUpdateInterval = newLocationUpdateInterval;
            locationUpdateDistance = newLocationUpdateDistance;
            if (!isMaxAccuracy())
                handler.sendEmptyMessage(3);
        }
    }

    /**
     * Fixes arriving while location is disabled stop the updates and are dropped.
     */
    @Override
    public void onLocationChanged(Location location) {
        setMaxAccuracyFlag(32, false);
        if (!locationEnabled) {
            removeLocationUpdates();
            return;
        }

        // Fixes not newer by fix time than the current one are ignored, so duplicates and
        // out-of-order fixes never move the position back.
        if (currentLocation != null && location.getTime() <= currentLocation.getTime())
            return;

        Log.v("CDN.service", "Location changed: " +
                String.format(Locale.US, "%.6f %.6f", location.getLatitude(), location.getLongitude())
                        + (location.hasAccuracy() ? (" ±"+String.format("%.0f", location.getAccuracy())) : "")
        );

        currentLocation = location;
        // Wall-clock receipt time, unlike location.getTime(), which is the fix time.
        currentLocationTimeStamp = System.currentTimeMillis();
        autoStateHandler.onLocationUpdate(location);

        for (LocationUpdateListener listener: locationUpdateListeners) {
            listener.onLocationUpdate(location, isMaxAccuracy());
        }

        // Speeds are collected for every accepted fix, including ones not saved, so a saved
        // point's average and maximum span all fixes since the last saved point.
        if (location.hasSpeed()) {
            trackAverageSpeeds.add(location.getSpeed());
            if (location.getSpeed() > trackMaxSpeed)
                trackMaxSpeed = location.getSpeed();
        }

        boolean shouldSaveTrackLocation = shouldSaveTrackLocation(location);
        // Points are kept only while the own user shares location. The statistics are still reset
        // only when a point is built.
        if (shouldSaveTrackLocation && coreClient.getMe() != null && coreClient.getMe().isLocationShared()) {
            TrackLocation trackLocation = makeTrackLocation(location);
            trackLocations.add(trackLocation);
            lastTrackLocation = trackLocation;
        }

        gpsStatusTimeStamp = System.currentTimeMillis();
        // Set only once, at the first fix.
        if (gpsFixTimeStamp == null) gpsFixTimeStamp = System.currentTimeMillis();
    }

    /**
     * Builds a point from the fix plus the speed statistics gathered since the previous saved
     * point. It then resets those statistics, so each point covers only its own interval.
     */
    private TrackLocation makeTrackLocation(Location location) {
        TrackLocation trackLocation = new TrackLocation(location.getLatitude(), location.getLongitude());
        trackLocation.setTimeStamp(location.getTime());
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER))
            trackLocation.setProvider(se.talromex.core.client.entities.Location.Provider.GPS);
        else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER))
            trackLocation.setProvider(se.talromex.core.client.entities.Location.Provider.NETWORK);
        if (location.hasAccuracy())
            trackLocation.setAccuracy(location.getAccuracy());
        if (location.hasAltitude())
            trackLocation.setAltitude((float) location.getAltitude());
        if (location.hasSpeed())
            trackLocation.setSpeed(location.getSpeed());

        // With no collected speeds, the fix's own speed stands in as the average.
        if (!trackAverageSpeeds.isEmpty()) {
            float speedSum = 0;
            for (float s: trackAverageSpeeds) speedSum += s;
            trackLocation.setAverageSpeed(speedSum / trackAverageSpeeds.size());
        } else {
            if (location.hasSpeed())
                trackLocation.setAverageSpeed(location.getSpeed());
        }

        // Float.MIN_VALUE is the smallest positive float and marks "no maximum recorded". Only a
        // positive speed replaces it.
        if (trackMaxSpeed != Float.MIN_VALUE) trackLocation.setMaxSpeed(trackMaxSpeed);
        else if (location.hasSpeed()) trackLocation.setMaxSpeed(location.getSpeed());
        if (trackMaxSpeedLimit > 0) trackLocation.setSpeedLimit(trackMaxSpeedLimit);
        if (maxAcceleration > 0) trackLocation.setMaxAcceleration(maxAcceleration);
        if (trackExtraData != null) trackLocation.setExtraData(trackExtraData);

        if (location.hasBearing())
            trackLocation.setBearing(location.getBearing());

        trackAverageSpeeds.clear();
        trackMaxSpeed = Float.MIN_VALUE;
        trackMaxSpeedLimit = 0;
        maxAcceleration = 0;
        trackExtraData = null;
        return trackLocation;
    }

    /**
     * Decides whether a fix is worth reporting. A first fix is always reported, and so is one
     * whose accuracy radius is under half the last one's. Otherwise it needs reportDistance of
     * movement, or more than reportInterval ms elapsed plus movement beyond both accuracy radii.
     */
    public boolean shouldReportLocation(Location location, Location lastReportedLocation) {
        if (location == null)
            return false;

        if (lastReportedLocation == null)
            return true;

            if (location.hasAccuracy() && lastReportedLocation.hasAccuracy() && location.getAccuracy() < lastReportedLocation.getAccuracy() / 2)
                return true;

        // Example: 250 m apart with accuracies 20 and 30 gives 200 m after the subtraction. That
        // is below the default 300 m, but it reports once more than 60 s have passed.
        float distance = lastReportedLocation.distanceTo(location);
        if (distance >= reportDistance)
            return true;

        if (location.hasAccuracy())
            distance -= location.getAccuracy();
        if (lastReportedLocation.hasAccuracy())
            distance -= lastReportedLocation.getAccuracy();

        return (location.getTime() - lastReportedLocation.getTime() > reportInterval) &&
                (distance > 0);
    }

    /**
     * The first fix is always saved. After that a fix must be at least trackLocationInterval ms
     * newer and must have moved more than trackLocationDistance beyond the two accuracy radii.
     */
    public boolean shouldSaveTrackLocation(Location location) {
        if (lastTrackLocation == null)
            return true;

        if (location.getTime() - lastTrackLocation.getTimeStamp() < trackLocationInterval)
            return false;

        float[] distance = {0};
        Location.distanceBetween(
                location.getLatitude(),
                location.getLongitude(),
                lastTrackLocation.getLatitude(),
                lastTrackLocation.getLongitude(),
                distance
        );
        // Example: 40 m apart with accuracies 10 and 20 leaves 10 m. That beats the default 5 m,
        // so the fix is saved.
        if (location.hasAccuracy())
            distance[0] -= location.getAccuracy();
        if (lastTrackLocation.hasAccuracy())
            distance[0] -= lastTrackLocation.getAccuracy().floatValue();
        if (distance[0] <= trackLocationDistance)
            return false;

        return true;
    }

    /**
     * loggingOut stays true until the background logout finishes, or is cleared at once when there
     * is no client.
     */
    public void logout() {
        loggingOut = true;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("apiToken");
        editor.remove("autoLogin");
        editor.commit();

        if (gcmRegistration != null)
            gcmRegistration.unregister(this);

        PowerBroadcastReceiver.instance().removeListener(powerStateListener);
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
        // That exception is swallowed so logout always continues.
        try {
            this.unregisterReceiver(PowerBroadcastReceiver.instance());
        } catch (IllegalArgumentException ex) {
            // The receiver was not registered
        }

        handler.removeMessages(1);
        handler.removeMessages(3);
        handler.removeMessages(2);
        removeLocationUpdates();
        ongoingNotificationContent = null;

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancels ids 51 to 63 inclusive, which covers the new-version notification id 59.
        for (int id = 51; id <= 63; id++)
            nm.cancel(id);


        if (coreClient != null) {
            if (cachePath != null) {
                try {
                    long saveStart = System.currentTimeMillis();
                    // The cache is saved synchronously before the server logout starts, so it is
                    // written while credentials are still present.
                    coreClient.save(cachePath, false);
                    Log.i("CDN.service", "Saving caches took " + (System.currentTimeMillis() - saveStart) + " ms");
                } catch (IOException ex) {
		            Log.e("CDN.service", "Exception saving cache", ex);
                }
            }
            new BackgroundTask(CoreService.this) {
                @Override
                protected Void doInBackground(Void... arg0) {
                    try {
                        // The newest point goes first and the whole list goes with it. The list is
                        // cleared only if the report succeeds.
                        if (!trackLocations.isEmpty() && locationEnabled && !impersonated) {
                            if (coreClient.getMe() != null && coreClient.getMe().isLocationShared()) {
                                coreClient.reportLocation(
                                        trackLocations.get(trackLocations.size() - 1), trackLocations
                                );
                                trackLocations.clear();
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("CDN.service", "Exception reporting last location", ex);
                    }
                    // In its own try, so a failed report never prevents the server logout.
                    try {
                        coreClient.logout();
                    } catch (Exception ex) {
                        Log.e("CDN.service", "Exception logging out", ex);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Credentials are cleared and paths reset only after the background work, on
                    // the main thread.
                    coreClient.clearCredentials();
                    cachePath = queuePath = null;
                    loggingOut = false;
                    sendBroadcast(new Intent(getApplicationContext().getPackageName() + ".LOGOUT"));
                    sendToClients(android.os.Message.obtain(null, 1));
                    Log.d("CDN.service", "Logged out");
                    super.onPostExecute(result);
                }
            }.execute();
        } else
            loggingOut = false;
    }

    @Override
    public void onDestroy() {
        Log.d("CDN.service", "Destroy");
        // The enabled state is persisted for the real user only, never while impersonated.
        if (!impersonated) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("locationEnabled", locationEnabled);
            editor.commit();
        }
        // Disconnects location services before logout() stops updates and flushes data.
        mGoogleApiClient.disconnect();
        logout();
        super.onDestroy();
    }

    public void simulateLocation(Location location) {
        // A null location ends simulation.
        if (location == null) {
            simulatedLocation = false;
            handler.sendEmptyMessage(3);
        }
        else {
            setGpsEnabled(true);
            // Real updates are removed once, when simulation starts. Later simulated fixes still
            // pass through onLocationChanged, and only while location is enabled.
            if (!simulatedLocation) {
                simulatedLocation = true;
                removeLocationUpdates();
            }
            if (locationEnabled)
                onLocationChanged(location);
        }
    }

    public void acceptLicenseAgreement() {
        // Records the current license version and device language before retrying login.
        coreClient.setAcceptLicenseVersion(coreClient.getLicenseVersion());
        coreClient.setAcceptLicenseLocale(Locale.getDefault().getLanguage());
        new LoginTask().execute();
    }

    public void periodicallySaveCache() {
        // Saves at most once an hour
        if (cachePath != null &&
                coreClient.isLoggedIn() &&
                coreClient.getMe() != null &&
                coreClient.getPermissions() != null &&
                (System.currentTimeMillis() - lastSaveCacheTimestamp) > 60 * 60 * 1000L)
        {
            Log.d("CDN.service", "Saving cache");
            lastSaveCacheTimestamp = System.currentTimeMillis();
            try {
                saveCaches();
            } catch (Exception ex) {
                Log.e("CDN.service", "Exception saving cache", ex);
                // Retry after 30 seconds instead of a full interval.
                lastSaveCacheTimestamp = System.currentTimeMillis() + 30 * 1000L - 60 * 60 * 1000L;
            }
        }
    }

    private long lastSaveCacheTimestamp;

    public void saveCaches() throws IOException {
        if (cachePath != null)
            coreClient.save(cachePath, false);
    }
}
