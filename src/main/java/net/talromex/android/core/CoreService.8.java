package net.talromex.android.core;
import android.app.Service;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.core.c2dm.C2DMRegistration;
import net.talromex.android.core.cache.JobSqliteCache;
import net.talromex.android.core.comlog.CommunicationsLog;

import se.talromex.common.LanguageVariant;
import se.talromex.common.WorkResourceState;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.CoreClientException;
import se.talromex.core.client.cache.InviteCache;
import se.talromex.core.client.dto.ServerResponse;
import se.talromex.core.client.entities.ClientConfiguration;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.Invite;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.Message;
import se.talromex.core.client.entities.Route;
import se.talromex.core.client.entities.RouteResource;
import se.talromex.core.client.entities.TrackLocation;
import se.talromex.core.client.entities.User;
import se.talromex.restclient.QueuedRequest;
import se.talromex.restclient.RestClientException;

public class CoreService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener
{

	CoreClient coreClient;

	/**
	 * Wraps a single server call so that a ReportTask subclass can supply what it reports.
	 */
	private interface ReportRunner {
		ServerResponse report() throws CoreClientException, RestClientException;
	}

	/**
	 * Records what set the current status. A MANUAL status is never overwritten by setCurrentJob
	 * or setCurrentRoute.
	 */
	public enum ActivitySource {
		MANUAL,
		JOB,
		ROUTE
    }

	public interface MessageReceivedListener {
		void onMessagesReceived();
	}

	private ClientConfiguration clientConfiguration;
	private MessageReceivedListener messageReceivedListener;

	private GoogleApiClient mGoogleApiClient;

	private WorkResourceState pendingRouteState;
	private WorkResourceState pendingJobState;
	private boolean vehicleSet;

	private CommunicationsLog communicationsLog;

	/**
	 * Each call on these lists is synchronized, but iterating over one needs a lock on the list
	 * itself.
	 */
	private List<Invite> invitations = Collections.synchronizedList(new ArrayList<>());
	private List<Message> incomingMessages = Collections.synchronizedList(new ArrayList<>());
	private ReportTask activeReportTask;

	private List<QueuedRequest> failedQueuedRequests = Collections.synchronizedList(new ArrayList<>());

	private long currentDestinationSetTime;

	private String cachePath;

	private boolean impersonated;

	private boolean everLoggedIn;

	public ActivitySource statusActivitySource;

	private boolean cachedInfoLoaded;

	private GeofenceHandler geofenceHandler;

	private C2DMRegistration gcmRegistration;

	private LanguageVariant languageVariant;

	/**
	 * Message codes 4 and 5 on this handler are the ones cleared together with pendingJobState and
	 * pendingRouteState.
	 */
	private TimedTaskHandler handler = new TimedTaskHandler(this);

	private AutoStateHandler autoStateHandler = new AutoStateHandler(this);
	private DocumentUploadQueue documentUploadQueue = new DocumentUploadQueue(this);
	private Poller poller = new Poller(this);

	public boolean isVehicleSet() {
		return vehicleSet;
	}

	public ClientConfiguration getClientConfiguration() {
		return clientConfiguration;
	}

	public MessageReceivedListener getMessageReceivedListener() {
		return messageReceivedListener;
	}

	public void setMessageReceivedListener(MessageReceivedListener messageReceivedListener) {
		this.messageReceivedListener = messageReceivedListener;
	}

	/**
	 * Without a client this and the permission checks below return false rather than failing.
	 */
	public boolean hasExtensionService(String name) {
		if (coreClient == null) return false;
		return ( coreClient.getExtensionServiceByName(name) != null );
	}

	public boolean hasClientConfigurationExtraParameter(String name) {
		if (coreClient == null || coreClient.getClientConfiguration() == null) return false;
		return coreClient.getClientConfiguration().hasExtraParameter(name);
	}

	public boolean hasPermission(String permission) {
		if (coreClient == null) return false;
		return coreClient.hasPermission(permission);
	}

	public boolean hasGroupPermission(Long groupId, String permission) {
		if (coreClient == null)
			return false;
		return coreClient.hasGroupPermission(groupId, permission);
	}

	private long currentLocationTimeStamp;
	private Location lastReportedLocation;
	private boolean gpsEnabled = true;
	private boolean notifiedNewClientVersion;
	private boolean notNotifyingNewClientVersion;
	private boolean goingToSetupGuide;
	private boolean locationEnabled;
	private Location currentLocation;
	/**
	 * Unlike the lists above, this list is not synchronized.
	 */
	private ArrayList<TrackLocation> trackLocations = new ArrayList<>();

	public boolean isGpsEnabled() {
		return gpsEnabled;
	}

	public void setGpsEnabled(boolean gpsEnabled) {
		if (gpsEnabled != this.gpsEnabled) {
			this.gpsEnabled = gpsEnabled;
		}
	}

	public List<Invite> getInvitations() {
		return invitations;
	}

	public Location getLastReportedLocation() {
		return lastReportedLocation;
	}

	public GeofenceHandler getGeofenceHandler() {
		return geofenceHandler;
	}

	/**
	 * Converts between the Android location and the core client's location type through
	 * LocationMapper.
	 */
	public se.talromex.core.client.entities.Location getLastReportedCoreLocation() {
		return LocationMapper.createCoreLocation(lastReportedLocation);
	}

	public void setLastReportedCoreLocation(se.talromex.core.client.entities.Location location) {
		this.lastReportedLocation = LocationMapper.createAndroidLocation(location);
	}

	public CommunicationsLog getCommunicationsLog() { return communicationsLog; }

	public List<QueuedRequest> getFailedQueuedRequests() {
		return failedQueuedRequests;
	}

	public boolean isLocationEnabled() { return locationEnabled; }

	public void setLocationEnabled(boolean locationEnabled ) { this.locationEnabled = locationEnabled; }


	public boolean isNotifiedNewClientVersion() {
		return notifiedNewClientVersion;
	}

	/**
	 * This resets the notified flag and marks the client as not notifying about a new version.
	 */
	public void dontNotifyNewClientVersion() {
		notifiedNewClientVersion = false;
		notNotifyingNewClientVersion = true;
	}

	public boolean isGoingToSetupGuide() {
		return goingToSetupGuide;
	}

	public void setGoingToSetupGuide(boolean goingToSetupGuide) {
		this.goingToSetupGuide = goingToSetupGuide;
	}

	private int flagCount;

	public int getFlagCount() {
		return flagCount;
	}

	public void setFlagCount(int flagCount) {
		this.flagCount = flagCount;
	}

	public void increaseFlagCount() {
		flagCount++;
	}

	/**
	 * Returns null when no user is known.
	 */
	public Destination getCurrentDestination() {
		return coreClient.getMe() != null ? coreClient.getMe().getCurrentDestination() : null;
	}

	/**
	 * The pending state wins over the cached resource state, and a current job takes precedence
	 * over the route. With no client or job cache this returns null, and with neither job nor
	 * route it also returns null.
	 */
	public WorkResourceState getCurrentResourceState() {
		WorkResourceState resourceState = null;
		if(coreClient == null || coreClient.getJobCache() == null) return null;
		Job job = coreClient.getJobCache().getCurrentJob();
		if (job != null) {
			if (pendingJobState != null)
				resourceState = pendingJobState;
			else {
				JobResource jobResource = job.getResource(coreClient.getMe());
				if (jobResource != null)
					resourceState = jobResource.getState();
			}
		} else {
			if (pendingRouteState != null)
				resourceState = pendingRouteState;
			else {
				Route route = coreClient.getRouteCache().getCurrentRoute();
				if (route != null) {
					RouteResource routeResource = route.getResource(coreClient.getMe());
					if (routeResource != null)
						resourceState = routeResource.getState();
				}
			}
		}
		return resourceState;
	}

	/**
	 * The old destination is captured before the change so that autoStateHandler receives both the
	 * previous and the new value.
	 */
	public void setCurrentDestinationAndUpdateStates(Destination destination) {
		Destination lastDestination = getCurrentDestination();
		setCurrentDestination(destination);

		// Handle requested automatic status changes
		autoStateHandler.onDestinationChange(lastDestination, destination);
	}

	/**
	 * With no user this does nothing and the timestamp is not updated. A null destination still
	 * updates currentDestinationSetTime.
	 */
	public void setCurrentDestination(Destination destination) {
		User me = coreClient.getMe();
		if (me == null) return;
		if (destination != null) {
			// On a route the destination also selects its job, and its id is stored on this user's
			// route resource. Merging the route back into the cache keeps that destination id.
			if (me.getCurrentRouteId() != null) {
				// On Route
				setCurrentJobId(destination.getJobId()); // Will set current job, resource, title
				Route route= coreClient.getRouteCache().getById(me.getCurrentRouteId());
				if (route != null) {
					RouteResource routeResource = route.getResource(me);
					if (routeResource != null) {
						routeResource.setStateDestinationId(destination.getId());
					}
					coreClient.getRouteCache().merge(route);
				}
			}
			me.setCurrentDestination(destination);
		} else {
			me.setCurrentDestination(null);
		}
		currentDestinationSetTime = System.currentTimeMillis();
	}

	private void setCurrentJobId(Long jobId) {
		if (jobId != null)
			setCurrentJob(coreClient.getJobCache().getById(jobId));
		else
			setCurrentJob(null);
	}

	/**
	 * Clearing message 4 and pendingJobState pairs them the same way clearPendingJobState does.
	 * This happens before the null check on me, so any pending job state is dropped even when
	 * there is no user.
	 */
	public void setCurrentJob(Job job) {
		// Cancel any pending job state message
		handler.removeMessages(4);
		pendingJobState = null;

		User me = coreClient.getMe();
		if (me == null) return;

		// The previous job is read before anything changes so that autoStateHandler can compare
		// the old job with the new one.
		Job lastJob = coreClient.getJobCache().getCurrentJob();

		if (job != null) {
			Log.i("CDN.service", "Current job " + job.getId() + " " + job.getTitleExtended());
			me.setCurrentJobId(job.getId());

			// Save current job to cache immediately
			if(coreClient.getJobCache() != null && coreClient.getJobCache() instanceof JobSqliteCache)
				((JobSqliteCache)coreClient.getJobCache()).setCurrentJob(job);

			// When assigning current job we also want to start tracking the resource state
			JobResource jobResource = job.getResource(me.getId());
			me.setCurrentJobResourceState((jobResource != null) ? jobResource.getState() : null);

			me.setCurrentJobTitle(job.getTitleExtended());

			if (me.getCurrentRouteId() != null) {
				Route route = coreClient.getRouteCache().getCurrentRoute();
				if (route != null && route.containsJobId(job.getId())) {
					// Current route
				} else {
					// Current route is not the route of the Job so we remove it
					me.setCurrentRouteId(null);
					me.setCurrentRouteTitle(null);
				}
			}

			if (!job.equals(lastJob)) {
				// Handle requested automatic status changes
				autoStateHandler.onCurrentJobChanged(lastJob, job);
			}
			// A status set manually is never replaced by a job. A job supplies its activity only
			// when this user's resource on it is active or when the job is not state tracked.
			if (statusActivitySource == null || statusActivitySource != ActivitySource.MANUAL) {
				// Don't overwrite a manually set status; only set it for an active job resource or an untracked job
				if ( (jobResource != null && jobResource.active()) || !job.isStateTracked() )
					setStatus(job.getActivityId(), ActivitySource.JOB, null, null, false);
			}

			// The job is queued only when the cache is a JobSqliteCache. A RestClientException
			// leaves it unqueued and does not stop the remaining steps.
			if(coreClient.getJobCache() != null && coreClient.getJobCache() instanceof JobSqliteCache) {
				try {
					coreClient.getJobCache().queueCurrentJob(coreClient.getJobCache().getCurrentJob());
				} catch (RestClientException e) {
				}
			}
			Log.d("CDN.service", "current job " + coreClient.getJobCache().getCurrentJob());
			Log.d("CDN.service", "activity " + job.getActivityId() + " source " + statusActivitySource);
		} else {
			// No current job
			Log.i("CDN.service", "No current job");
			me.setCurrentJobId(null);
			me.setCurrentJobResourceState(null);
			me.setCurrentJobTitle(null);

			if(coreClient.getJobCache() != null && coreClient.getJobCache() instanceof JobSqliteCache) {
				((JobSqliteCache)coreClient.getJobCache()).setCurrentJob(null);
				try {
					coreClient.getJobCache().queueCurrentJob((Job) null);
				} catch (RestClientException e) {
				}
			}

			// Handle requested automatic status changes
			if (lastJob != null)
				autoStateHandler.onCurrentJobChanged(lastJob, job);

			// The status is touched only when the job controlled it. With a route present, the
			// status falls back to the route's activity only if that route is not state tracked.
			// Otherwise the status is left as it is.
			if (statusActivitySource != null && statusActivitySource == ActivitySource.JOB) {
				// The status is controlled by the job that is removed, remove the status too
				if (me.getCurrentRouteId() != null) {
					// There is a Route so set the activity id to the one of the Route
					Route lastRoute = coreClient.getRouteCache().getCurrentRoute();
					if (lastRoute != null) {
						if (!lastRoute.isStateTracked()) {
							setStatus(lastRoute.getActivityId(), ActivitySource.ROUTE, null, null, false);
						}
					}
				} else {
					// No Route either so clear out status completely
					setStatus(null, null, null, null, false);
				}
			}
		}

		// The destination survives only while on a route and for a job that belongs to a route. A
		// job without a route always clears it.
		if ( me.getCurrentRouteId() == null
				|| ( job != null && job.getRouteId() == null ) ) {
			me.setCurrentDestination(null);
		}

		// The cache is written on a background thread, so the caller does not wait. A failure
		// there is only logged.
		new BackgroundTask(this) {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					coreClient.getJobCache().save(cachePath + File.separator + Job.class.getSimpleName());
				} catch (Exception e) {
					Log.e("CDN.service", "Failed to save JobCache after setCurrentJob", e);
				}
				return null;
			}
		}.execute();
	}



	/**
	 * Message 5 and pendingRouteState are cleared together, as in clearPendingRouteState, even
	 * when there is no user.
	 */
	public void setCurrentRoute(Route route) {
		// Cancel any pending route state message
		handler.removeMessages(5);
		pendingRouteState = null;

		User me = coreClient.getMe();
		if (me == null) return;
		if (route != null) {
			// The route id must be set before setCurrentDestination below, because that method
			// links the destination's job only while a route id is present.
			me.setCurrentRouteId(route.getId());
			me.setCurrentRouteTitle(route.getTitleExtended());
			RouteResource routeResource = route.getResource(me.getId());
			if (statusActivitySource == null || statusActivitySource != ActivitySource.MANUAL) {
				// We also don't want to overwrite the status of a manual status controlled Route
				if ( (routeResource != null && routeResource.active()) || !route.isStateTracked() )
					setStatus(route.getActivityId(), ActivitySource.ROUTE, null, null, false);
			}
			// Dropping a job that is off the route leaves the route id in place, so setCurrentJob
			// does not clear the destination.
			if (me.getCurrentJobId() != null && !route.containsJobId(me.getCurrentJobId())) {
				// Job not on Route so we remove it
				setCurrentJob(null);
			}
			// The resource's stored destination is restored, and through it possibly that
			// destination's job.
			Long destinationId = (routeResource != null ? routeResource.getStateDestinationId() : null);
			if (destinationId != null) {
				Destination destination = route.getDestinationById(destinationId);
				if (destination != null) {
					setCurrentDestination(destination);
				}
			}
			// We have a current Route so we enable location updates
			locationEnabled = true;
			// Only the route branch enables location updates. Clearing the route leaves
			// locationEnabled unchanged.
			setupLocationUpdates();
		} else {
			me.setCurrentRouteId(null);
			me.setCurrentRouteTitle(null);
			me.setCurrentJobId(null);
			me.setCurrentJobResourceState(null);
			me.setCurrentJobTitle(null);
			me.setCurrentDestination(null);
			// Removing the route clears any status that was not set manually.
			if (statusActivitySource != null && statusActivitySource != ActivitySource.MANUAL) {
					setStatus(null, null, null, null, false);
			}
		}

		// This is called for a null route too, so the handler sees the route being cleared.
		autoStateHandler.onCurrentRouteChanged(route);

		new BackgroundTask(this) {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					coreClient.getRouteCache().save(cachePath + File.separator + Route.class.getSimpleName());
				} catch (Exception e) {
					Log.e("CDN.service", "Failed to save RouteCache after setCurrentRoute", e);
				}
				return null;
			}
		}.execute();
	}

	public class FetchInvitationsTask extends BackgroundTask {

		public FetchInvitationsTask() { super(CoreService.this); }

		@Override
		protected Void doInBackground(Void... params) {
			try {
				List<Invite> newInvitations = InviteCache.fetchIncomingInvites(coreClient.getRestClient());
				// clear and addAll are separate calls on the synchronized list, so a reader
				// between them can see an empty list.
				invitations.clear();
				invitations.addAll(newInvitations);
				Log.d("CDN.service", "Got " + invitations.size() + " invitations");
			} catch (RestClientException e) {
				Logger.getLogger(CoreService.class.getName()).log(Level.SEVERE, null, e);
			}
			return null;
		}
	}

	/**
	 * Sends the rest client's queued requests and logs only when at least one was sent.
	 */
	private class ExecuteQueueTask extends BackgroundTask {

		private ExecuteQueueTask() { super(CoreService.this); }

		@Override
		protected Void doInBackground(Void... params) {
			int requestsSent = coreClient.getRestClient().executeQueue();
			if (requestsSent > 0)
				Log.i("CDN.service", "Sent " + requestsSent + " queued requests");
			return null;
		}
	}

	public DocumentUploadQueue getDocumentUploadQueue() {
		return documentUploadQueue;
	}

	/**
	 * Called when connected to Google APIs, starts location updates
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d("CDN.service", "Connected to GoogleApi");
		// The fused provider can return null before any fix exists. The timestamp is set only when
		// a location is available.
		currentLocation = LocationServices.FusedLocationApi.getLastLocation( mGoogleApiClient );
		if ( currentLocation != null ) {
			currentLocationTimeStamp = System.currentTimeMillis();
		}
		setupLocationUpdates();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// The connection to Google Play services was lost for some reason.
		Log.d("CDN.service", "Disconnected from GoogleApi");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Refer to the javadoc for ConnectionResult to see what error codes might be returned in
		// onConnectionFailed.
		Log.e("CDN.service", "Google API connection failed");
	}

	public boolean isAutoUpdateLocked() {
		return autoStateHandler.autoUpdateLocked;
	}

	/**
	 * commit writes the preference synchronously on the calling thread.
	 */
	public void setAutoUpdateLocked(boolean autoUpdateLocked) {
		autoStateHandler.autoUpdateLocked = autoUpdateLocked;
		// Persist the setting
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putBoolean("autoUpdateLocked", autoUpdateLocked);
		editor.commit();
	}

	public boolean isAutoUpdateJobResourceState() {
		return autoStateHandler.autoUpdateJobResourceState;
	}

	public boolean isAutoSelectNextDestination() {
		return autoStateHandler.autoSelectNextDestination;
	}

	public long getCurrentDestinationSetTime() {
		return currentDestinationSetTime;
	}

	public WorkResourceState getPendingRouteState() {
		return pendingRouteState;
	}

	public WorkResourceState getPendingJobState() {
		return pendingJobState;
	}

	public void clearPendingRouteState() {
		handler.removeMessages(5);
		pendingRouteState = null;
	}

	public void clearPendingJobState() {
		handler.removeMessages(4);
		pendingJobState = null;
	}

	public AutoStateHandler getAutoStateHandler() {
		return autoStateHandler;
	}

	public ActivitySource getStatusActivitySource() {
		return statusActivitySource;
	}

	public boolean isCachedInfoLoaded() {
		return cachedInfoLoaded;
	}

	public String getCachePath() {
		return cachePath;
	}

	public Poller poller() {
		return poller;
	}

	public void setLanguageVariant(LanguageVariant languageVariant) {
		this.languageVariant = languageVariant;
	}

	/**
	 * Returns an empty string when no variant has been set.
	 */
	public String getLanguageVariant() {
		return languageVariant != null ? languageVariant.name() : "";
	}

	public List<TrackLocation> getTrackLocations() {
		return trackLocations;
	}

	public boolean isImpersonated() {
		return impersonated;
	}

	public List<Message> getIncomingMessages() {
		return incomingMessages;
	}

	public ReportTask getActiveReportTask() {
		return activeReportTask;
	}

	public C2DMRegistration getGcmRegistration() {
		return gcmRegistration;
	}

	public boolean isEverLoggedIn() {
		return everLoggedIn;
	}

	/**
	 * The runner is assigned after the super call, so it exists once the constructor returns.
	 */
	private class SyncTask extends ReportTask {

		public SyncTask() {
			super("sync", null);
			runner = new ReportRunner() {
				@Override
				public ServerResponse report() throws CoreClientException, RestClientException {
					return coreClient.sync();
				}
			};
		}
	}

	private class ReportIdleTask extends ReportTask {

		/**
		 * The runner captures updateTimeStamp when the task is built, and reports that value,
		 * which may be null.
		 */
		public ReportIdleTask(Long updateTimeStamp) {
			super("idle", null);
			runner = new ReportRunner() {
				@Override
				public ServerResponse report() throws CoreClientException, RestClientException {
					return coreClient.reportIdle(updateTimeStamp);
				}
			};
		}
	}

}
