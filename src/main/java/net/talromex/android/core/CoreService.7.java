package net.talromex.android.core;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import net.talromex.android.core.c2dm.C2DMRegistration;
import net.talromex.android.core.test.CoreSimulator;
import net.talromex.android.lib.core.R;

import org.acra.ACRA;
import org.apache.http.client.HttpClient;
import se.talromex.common.WorkResourceState;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.dto.LoginResponse;
import se.talromex.core.client.dto.ServerResponse;
import se.talromex.core.client.entities.Activity;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.ExtensionServiceAccount;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.Route;
import se.talromex.core.client.entities.RouteResource;
import se.talromex.core.client.entities.User;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.UnexpectedResponseException;

public class CoreService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener{
	
	public interface LocationUpdateListener {
		public void onLocationUpdate(Location l, boolean highAccuracy);
	}

	private TimedTaskHandler handler = new TimedTaskHandler(this);
	
    private final Object clientLock = new Object();
	private C2DMRegistration gcmRegistration;

	private Location currentLocation = null;
	private long currentLocationTimeStamp = 0;

	private String serviceUri;
	CoreClient coreClient; // Do not use broadcasting methods of the clients directly
	HttpClient httpClient;

	private WorkResourceState pendingJobState;
	private boolean goingToSetupGuide = false;


	private WorkResourceState pendingRouteState;
	private ArrayList<LocationUpdateListener> locationUpdateListeners = new ArrayList<LocationUpdateListener>();

	private boolean everLoggedIn = false;
	private boolean googleLogin = false;
	
	private String ongoingNotificationContent = null;

	private List<Messenger> clients = new ArrayList<Messenger>();
	
	private DocumentUploadQueue documentUploadQueue = new DocumentUploadQueue(this);
	private Poller poller = new Poller(this);
	private String cachePath;
	
	private long lastSaveCacheTimestamp;
	private long lastLoginTimeStamp;
	private int loginAttemptCount;
	private Throwable loginFailureCause;
	private GoogleApiClient mGoogleApiClient;
	private boolean mIsRecivingLocation = false;
	
	public static class CoreConfiguration {
		public static String intentPackage;
		public static String defaultServiceUri;
		public static String helpUri;
		public static String apiKey;
		public static String clientId;
	}

	private void notifyOngoing(int icon, String title, String text, Route currentRoute, Job currentJob) {
		Intent contentIntent = new Intent(CoreConfiguration.intentPackage + ".VIEW_STATUS");
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setContentTitle(title)
				.setContentText(text)
				.setSmallIcon(icon)
				.setOngoing(true)	// Making it "undeletable"
				.setColor(getResources().getColor(R.color.cdn_orange)); // For Lollipop and later the icon color

		// Without a known user, no actions and no content intent are attached.
		if (coreClient != null && coreClient.getMe() != null) {
			if (currentRoute != null) {
				addRouteNotificationActions(currentRoute, mBuilder, text);
			} else if (currentJob != null) {
				addJobNotificationActions(currentJob, mBuilder);
			} else {
				mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			}
		}
		
		ongoingNotificationContent = text;
	}

	private void addRouteNotificationActions(Route route,
			NotificationCompat.Builder mBuilder, String status) {
		if(route == null){
			return;
		}
		
		// No actions are added when the logged-in user is not a resource on this route.
		RouteResource rres = route.getResource(coreClient.getMe());
		if(rres == null) return;
		
		if(route.isStateTracked()){			
			// A locally pending state overrides the server state, so the buttons reflect an action
			// the server has not confirmed yet.
			WorkResourceState state = (pendingRouteState != null ? pendingRouteState : rres.getState());

			Destination currentDestination = getCurrentDestination();
			int currentDestinationIdx = route.getDestinations().indexOf(currentDestination);
			
			if(currentDestinationIdx > 0){
				Intent backIntent = new Intent(this, CoreService.class);
				backIntent.setAction("PREV_CURRENT_ROUTE");
				
				PendingIntent pendingBackIntent = PendingIntent.getService(this, 0, backIntent, Constants.FLAG_MUTABLE);
				mBuilder.addAction(R.drawable.ic_stat_hardware_keyboard_arrow_left, getString(R.string.RouteActionPrevious), pendingBackIntent);				
			}
			
			// indexOf yields -1 when the current destination is null or not on this route, so such
			// a route counts as not yet moved on. It then shows Start, unless the state is already
			// IN_TRANSIT or later.
			if(currentDestinationIdx > 0 || (state != null && state.ordinal() >= WorkResourceState.IN_TRANSIT.ordinal())){
				// On the last destination, Stop replaces Next until the state reaches FINISHED. A
				// null state also counts as not finished here.
				if(currentDestinationIdx == route.getDestinations().size() - 1 && (state == null || state.ordinal() < WorkResourceState.FINISHED.ordinal())){
					Intent stopIntent = new Intent(this, CoreService.class);
					stopIntent.setAction("STOP_CURRENT_ROUTE");
					PendingIntent pendingStopIntent = PendingIntent.getService(this, 0, stopIntent, Constants.FLAG_MUTABLE);
					mBuilder.addAction(R.drawable.ic_stat_av_stop, getString(R.string.JobActionStop), pendingStopIntent);
				} else {
					Intent forwardIntent = new Intent(this, CoreService.class);
					forwardIntent.setAction("NEXT_CURRENT_ROUTE");
					PendingIntent pendingForwardIntent = PendingIntent.getService(this, 0, forwardIntent, Constants.FLAG_MUTABLE);
					mBuilder.addAction(R.drawable.ic_stat_hardware_keyboard_arrow_right, getString(R.string.RouteActionNext), pendingForwardIntent);
				}
			} else {
				Intent startIntent = new Intent(this, CoreService.class);
				startIntent.setAction("START_CURRENT_ROUTE");
				// Need the url to keep intents unique
				startIntent.setData(Uri.parse("cdn" + ".route://" + route.getUuid()));
				startIntent.putExtra("routeUuid", route.getUuid());
				PendingIntent pendingStartIntent = PendingIntent.getService(this, 0, startIntent, Constants.FLAG_MUTABLE);
				mBuilder.addAction(R.drawable.ic_stat_av_play_arrow, getString(R.string.JobActionStart), pendingStartIntent);
			}
			
			if(route.resourceIsLate(rres)){
				mBuilder.setColor(getResources().getColor(R.color.state_late));
			}
		}
		
		// Tapping opens the status view for the current route and the route view for any other
		// route.
		if(route.equals(coreClient.getRouteCache().getCurrentRoute())){
			mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(CoreConfiguration.intentPackage + ".VIEW_STATUS"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		} else {
			Intent noti = new Intent(CoreConfiguration.intentPackage + ".VIEW_ROUTE");
			noti.putExtra("routeUuid", route.getUuid());
			noti.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, noti, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT ));			
		}
	}

	private void addJobNotificationActions(Job job, NotificationCompat.Builder mBuilder) {
		
		if(job == null){
			return;
		}

		JobResource jres = job.getResource(coreClient.getMe());
		if(jres == null){
			return;
		}

		// A pending job state overrides the server state. With no state at all, no actions or
		// content intent are added.
		WorkResourceState state = (pendingJobState != null ? pendingJobState : jres.getState());
		if(state == null){
			return;
		}
		
		if(job.isStateTracked()){
			// These checks compare ordinals, so the declaration order of WorkResourceState decides
			// which actions appear. Reordering the enum changes every button. Start is offered
			// before STARTED and again from PAUSED onwards, for resuming.
			if (state.ordinal() < WorkResourceState.STARTED.ordinal() || state.ordinal() >= WorkResourceState.PAUSED.ordinal()){
				Intent startIntent = new Intent(this, CoreService.class);
				startIntent.setAction("START_CURRENT_JOB");
				// Need the url to keep intents unique
				startIntent.setData(Uri.parse("cdn" + ".job://" + job.getUuid()));
				startIntent.putExtra("jobUuid", job.getUuid());
				PendingIntent pendingStartIntent = PendingIntent.getService(this, 0, startIntent, Constants.FLAG_MUTABLE);				
				String startTitle = getString(R.string.JobActionStart);
				if(job.isTransitStatesUsed()){
					if(state.ordinal() < WorkResourceState.IN_TRANSIT.ordinal()){
						startTitle = getString(R.string.JobActionInTransit);
					} else if(state.ordinal() < WorkResourceState.ON_STATION.ordinal()){
						startTitle = getString(R.string.JobActionOnStation);
					}
				}
				mBuilder.addAction(R.drawable.ic_stat_av_play_arrow, startTitle, pendingStartIntent);
			}
			
			// Pause is offered from IN_TRANSIT up to, but not including, PAUSED.
			if(state.ordinal() >= WorkResourceState.IN_TRANSIT.ordinal() && state.ordinal() < WorkResourceState.PAUSED.ordinal()){
				Intent stopIntent2 = new Intent(this, CoreService.class);
				stopIntent2.setAction("PAUSE_CURRENT_JOB");
				PendingIntent pendingStopIntent2 = PendingIntent.getService(this, 0, stopIntent2, Constants.FLAG_MUTABLE);				
				mBuilder.addAction(R.drawable.ic_stat_av_pause, getString(R.string.JobActionsPause), pendingStopIntent2);
			}

			// Stop stays available from IN_TRANSIT until DAY_FINISHED, so a paused job can also be
			// stopped.
			if(state.ordinal() >= WorkResourceState.IN_TRANSIT.ordinal() && state.ordinal() < WorkResourceState.DAY_FINISHED.ordinal()){
				Intent stopIntent = new Intent(this, CoreService.class);
				stopIntent.setAction("STOP_CURRENT_JOB");
				PendingIntent pendingStopIntent = PendingIntent.getService(this, 0, stopIntent, Constants.FLAG_MUTABLE);				
				mBuilder.addAction(R.drawable.ic_stat_av_stop, getString(R.string.JobActionStop), pendingStopIntent);
			}
		}

		// Report appears only once the day is finished, and only while a required report is still
		// open. It does not depend on state tracking.
		if(state.ordinal() >= WorkResourceState.DAY_FINISHED.ordinal() && job.isToBeReported() && !jres.isReportFinished()){
			Intent reportIntent = new Intent(CoreConfiguration.intentPackage + ".REPORT_JOB");
			reportIntent.putExtra("jobUuid", job.getUuid());
			PendingIntent pendingReportIntent = PendingIntent.getActivity(this, 0, reportIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT );
			mBuilder.addAction(R.drawable.ic_stat_glyphicons_152_check2x, getString(R.string.JobActionReport), pendingReportIntent);
		}

		if(job.resourceIsLate(jres)){
			PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			mBuilder.setColor(getResources().getColor(R.color.state_late));
		}

		if(job.equals(coreClient.getJobCache().getCurrentJob())){
			mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(CoreConfiguration.intentPackage + ".VIEW_STATUS"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		} else {
			Intent noti = new Intent(CoreConfiguration.intentPackage + ".VIEW_JOB");
			noti.putExtra("jobUuid", job.getUuid());
			noti.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, noti, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT ));
		}		
	}
	
	/**
	 * Retries stop after a failed login, within 10 s of the last attempt, once more than 10
	 * attempts were made, or on a 401. Retries also need cached info, credentials, the user and
	 * permissions.
	 */
	public boolean shouldRetryLogin() {
		if(loginFailed){
			return false;
		}
		
		if(coreClient != null && coreClient.isLoggedIn()){
			return false; // Already logged in
		}
		
		// lastLoginTimeStamp starts at 0, so the first check never blocks here.
		if(System.currentTimeMillis() - lastLoginTimeStamp <= 10 * 1000){
			return false; // Last login was moments ago		
		}
		
		if(loginAttemptCount > 10){
			return false; // Too many attempts
		}
		
		// -1 stands for no HTTP status: no failure recorded, or a cause other than
		// UnexpectedResponseException.
		int status = -1;
		if(loginFailureCause != null){
			if(loginFailureCause instanceof UnexpectedResponseException){
				status = ((UnexpectedResponseException)loginFailureCause).getStatus(); 
			} else {
				status = -1;
			}
		}
		
		if(status == 401){ // User credentials not valid anymore
			return false;
		}

		// Retry only if cached info, credentials, user and permissions are available
		if(isCachedInfoLoaded() && coreClient.hasCredentials() && coreClient.getMe() != null && coreClient.getPermissions() != null){
			return true;
		} else {
			return false;
		}
	}

	private void completeLogin(ServerResponse res) {
		loggingIn = false;
		loginFailed = false;
		everLoggedIn = true;
		loginAttemptCount = 0;
		ACRA.getErrorReporter().putCustomData("userName", coreClient.getCredentialsName());

		// Failure to cancel the notification is ignored so that the rest of login completion still
		// runs.
		try {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(52);
		} catch (Throwable t){
		}

		loadPreferences();
		
		User me = coreClient.getMe();
		if(me != null){
			if(me.getStatusActivityId() != null){
				Activity statusActivity = coreClient.getActivityCache().getActivityById(me.getStatusActivityId());
				// This bit follows the status activity. A missing activity clears it.
				setMaxAccuracyFlag(4, statusActivity != null ? statusActivity.isMaxAccuracy() : false);
			}
			
			// The avatar is replaced only when it is absent or already points at Google. No update
			// is queued if it already equals the stored photo.
			if(isGoogleLogin() && (me.getAvatarUrl() == null || me.getAvatarUrl().contains("google"))){
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				if(prefs.contains("googlePhoto") && (me.getAvatarUrl() == null || !me.getAvatarUrl().equals(prefs.getString("googlePhoto", null)))){
					try {
						coreClient.queueUpdateMe(new HashMap<String, Object>(){{	
							put("avatarUrl", prefs.getString("googlePhoto", null));	 
						}});
					} catch (RestClientException e) {
						Log.e("CDN.service", "Failed to update avatar url", e);
					}			
				}
			}
		}
		Intent intent = new Intent(getApplicationContext().getPackageName() + ".LOGIN_COMPLETE");
		android.os.Message msg = android.os.Message.obtain(null, 6);
		Bundle data = new Bundle();
		msg.setData(data);
		
		if(res != null){
			// res must be a LoginResponse; any other ServerResponse subtype throws
			// ClassCastException here.
			LoginResponse lres = (LoginResponse)res;
			if(lres.isSetupGuide()){
				goingToSetupGuide = true;
				Log.d("CDN.service", "Setup Guide");
				data.putBoolean("setupGuide", true);	
				intent.putExtra("setupGuide", true);
			}
			
			if(lres.isPasswordChangeRequired()){
				Log.d("CDN.service", "Password change required");
				data.putBoolean("passwordChangeRequired", true);				
				intent.putExtra("passwordChangeRequired", true);
			}
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// One bracketed name per extension service, for example "[A][B]". It stays empty when
		// there are none.
		String nameStr = "";
		if(coreClient.getExtensionServices() != null){
			for(ExtensionServiceAccount esa : coreClient.getExtensionServices()){
				nameStr += "[" + esa.getName() + "]";			
			}
		}

		// When the client is not logged in, the stored token is restored before being written back
		// below.
		if (!coreClient.isLoggedIn()) {
		    // Read the token from preferences.
		    coreClient.setApiTokenAndLoggedIn(prefs.getString("apiToken", null));
		}
		
		
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putString("extensionServices", nameStr);
		if(hasPermission("testing")){
			prefEditor.putBoolean("testingAvailable", true);        	
		}
		prefEditor.putBoolean("autoLogin", true); // Logged in
		prefEditor.putString("apiToken", coreClient.getApiToken());
		// commit writes synchronously, so receivers of the broadcast below read the new token and
		// autoLogin flag.
		prefEditor.commit();
		
		if(me != null && me.getUserName() != null){
			intent.putExtra("username", me.getUserName());
			data.putString("username", me.getUserName());
		}
		sendBroadcast(intent);
		sendToClients(msg);

		if(gcmRegistration != null){
			gcmRegistration.register(getApplicationContext());
		}

		// A current route takes precedence over a current job.
		if(coreClient.getRouteCache() != null && coreClient.getRouteCache().getCurrentRoute() != null){
			Log.d("CDN.service", "Current route: " + coreClient.getRouteCache().getCurrentRoute().getTitleExtended());
			setCurrentRoute(coreClient.getRouteCache().getCurrentRoute());
		} else if(coreClient.getJobCache() != null && coreClient.getJobCache().getCurrentJob() != null){
			Log.d("CDN.service", "Current job: " + coreClient.getJobCache().getCurrentJob().getTitleExtended());
			setCurrentJob(coreClient.getJobCache().getCurrentJob());
		}
		
		lastSaveCacheTimestamp = System.currentTimeMillis();
		poller.reset();
		
		updateInitState();
	}

	private void loadCaches() {
		Log.d("CDN.service", "Loading caches from " + cachePath);
		long startTime = System.currentTimeMillis();
		int i = coreClient.load(cachePath, true);
		
		// Long.MAX_VALUE marks a missing activity cache. The log then shows that value divided by
		// 1000.
		long age = coreClient.getActivityCache() != null ? coreClient.getActivityCache().getAge() : Long.MAX_VALUE;
				
		Log.d("CDN.service", "Loaded " + i + " caches in " + (System.currentTimeMillis() - startTime) + " ms, age " + age / 1000 + " s");
		
		int n = documentUploadQueue.load(cachePath);

		Log.d("CDN.service", "Loaded " + n + " documents in upload queue");
		
		sendToClients(android.os.Message.obtain(null, 7));
	}

	public CoreClient getCoreClient() {
        // Reads go through clientLock so they pair with code that swaps the clients under the same
        // lock.
        synchronized (clientLock) { 
            return coreClient;
        }
    }

	public HttpClient getHttpClient() {
		synchronized (clientLock) { 
			return httpClient;
		}
	}
	
	public URLConnection getURLConnection(String url) throws MalformedURLException, IOException{
		URLConnection retval = null;
		// Relative paths are resolved against serviceUri. Service URLs are built under clientLock,
		// and the simulator yields null, so callers must handle a null connection.
		if(url.startsWith("/") || url.startsWith(serviceUri)){
			synchronized (clientLock) {
				if(coreClient instanceof CoreSimulator){
					return null;
				} else if (url.startsWith("/")){
					retval = new URL(serviceUri + url).openConnection();					
				} else {
					retval = new URL(url).openConnection();				
				}
				// A 30 s connect timeout and a 30 s read timeout apply to every connection
				// returned.
				retval.setConnectTimeout(30000);
				retval.setReadTimeout(30000);
			}
		} else {
			retval = new URL(url).openConnection();		
			retval.setConnectTimeout(30000);
			retval.setReadTimeout(30000);
		}
		return retval;
	}

	public Location getCurrentLocation() {
		return currentLocation;
	}
	
	public long getCurrentLocationAge() {
		// Long.MAX_VALUE means no fix has been received yet, so any age limit rejects it.
		return (currentLocationTimeStamp > 0 ? System.currentTimeMillis() - currentLocationTimeStamp : Long.MAX_VALUE);
	}
	
	public boolean isMaxAccuracy() {
		return maxAccuracyFlags != 0;
	}

	private boolean loggingIn = false;
	private boolean loginFailed = false;
	private boolean loggingOut = false;

	private boolean simulatedLocation = false;
	private int maxAccuracyFlags;

	/**
	 * Each flag is one bit owned by a separate requester. Max accuracy stays on while any bit is
	 * set. Example: 0, set 4 gives 4 (refresh), set 2 gives 6 (no refresh), clear 4 gives 2 (no
	 * refresh), clear 2 gives 0 (refresh).
	 */
	public void setMaxAccuracyFlag(int flag, boolean b) {
		int oldFlags = maxAccuracyFlags;
		
		if(b){
			maxAccuracyFlags = maxAccuracyFlags | flag;
		} else {
			maxAccuracyFlags = maxAccuracyFlags & ~flag;			
		}

		// Only refresh location updates when max accuracy is switched on or off
		if((maxAccuracyFlags == 0 && oldFlags != 0) || (maxAccuracyFlags != 0 && oldFlags == 0)){
			handler.sendEmptyMessage(3);		
		}
	}

	public int getMaxAccuracyFlags() {
		return maxAccuracyFlags;
	}

	public void updateAccuracySettings(){
		// Updates are re-registered only while connected and already receiving. Otherwise nothing
		// is changed here.
		if(mGoogleApiClient != null && mGoogleApiClient.isConnected() && mIsRecivingLocation){
			removeLocationUpdates();
			setupLocationUpdates();
		}
	}

	public boolean isSimulatedLocation() {
		return simulatedLocation;
	}

	/**
	 * Duplicate registrations are ignored. A new listener gets the last known location at once
	 * instead of waiting for the next fix.
	 */
	public void addLocationUpdateListener(LocationUpdateListener l){
		if(!locationUpdateListeners.contains(l)){
			locationUpdateListeners.add(l);

            if(currentLocation != null){
                l.onLocationUpdate(currentLocation, isMaxAccuracy());
            }
		}	
	}

	/**
	 * A client already in the list is not added twice, so it receives each message once.
	 */
	public void addClient(Messenger client){
		if(!clients.contains(client)){
			clients.add(client);
		}	
	}

	public void removeClient(Messenger client){
		clients.remove(client);
	}

	/**
	 * A client whose send throws is dropped. Removing through the iterator avoids
	 * ConcurrentModificationException.
	 */
	protected void sendToClients(android.os.Message msg) {
		Iterator<Messenger> i = clients.iterator();
		while(i.hasNext()){
			Messenger m = i.next();
			try {
				m.send(msg);
			} catch (Exception e) {
				Log.w("CDN.service", "Failed to send message to client - dropping it");
				i.remove();
			}
		}			
	}

	public void removeLocationUpdateListener(LocationUpdateListener l){
		locationUpdateListeners.remove(l);
	}

	public boolean isLoggingIn() {
		return loggingIn;
	}

	public boolean isLoggingOut() {
		return loggingOut;
	}

	public boolean isLoginFailed() {
		return loginFailed;
	}

	public Throwable getLoginFailureCause() {
		return loginFailureCause;
	}

    public boolean isGoogleLogin() {
        return googleLogin;
    }

}
