package net.talromex.android.core;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;

import flexjson.JSONDeserializer;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.NotificationUtils;
import net.talromex.android.core.comlog.CommunicationsLog;
import net.talromex.android.core.event.GroupMembershipsChanged;
import net.talromex.android.core.event.PushEntityUpdate;

import org.acra.ACRA;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.CoreClientException;
import se.talromex.core.client.dto.ServerResponse;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobEvent;
import se.talromex.core.client.entities.JobOrder;
import se.talromex.core.client.entities.Message;
import se.talromex.core.client.entities.Route;
import se.talromex.eb.Bus;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.UnexpectedResponseException;

public class CoreService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
	
	CoreClient coreClient;
	
	private CommunicationsLog communicationsLog;
	
	private boolean googleLogin = false;
	private String googleToken;
	
	public static class CoreConfiguration { 
		public static String intentPackage;
		public static String helpUri;
		public static String defaultServiceUri;
		public static String clientId;
		public static String apiKey;
	}

	/**
	 * Handles one push message, dispatching on its "action" extra. Every push is written to the
	 * communications log before the client check, so pushes that arrive without a client are still
	 * recorded. A null action does nothing.
	 */
	public void handleC2dmMessage(Intent msg) {
		if (communicationsLog != null) {
			String logmessage = "";
			for (String key : msg.getExtras().keySet()) {
				logmessage += key + "=" + msg.getExtras().get(key) + " ";
			}
			communicationsLog.add(CommunicationsLog.EventType.PUSH, logmessage, 0);	
		}
		
		String action = msg.getStringExtra("action");
		if (coreClient == null) {
			Log.e("CDN.service", "No core client when receiving push message");
			return;
		}
		if (action == null) {
			// Not an action notification
		} else if (action.equals("sync")) {
			// A sync is started only when the pushed server time is newer than the last report's
			// server time. "serverTime" must be a decimal long, or parseLong throws.
			long serverTime = Long.parseLong(msg.getStringExtra("serverTime"));
			if (serverTime > coreClient.getLastReportServerTime()) {
				new SyncTask().execute();				
			}
		} else if (action.equals("message")) {
			String messageJson = msg.getStringExtra("message");
			if (messageJson != null) {
				Message message = new JSONDeserializer<Message>().use(null, Message.class).deserialize(messageJson);
				acceptIncomingMessages(Arrays.asList(new Message[] { message }));
			}
		} else if (action.equals("entityUpdate")) {
			try {
				final String entityClassName = msg.getStringExtra("entityClass");
				final String uuid = msg.getStringExtra("uuid");
				final String content = msg.getStringExtra("content");
				String versionStr = msg.getStringExtra("version"); 
				// A missing version becomes -1. The uuid branches below treat any negative version
				// as unknown and always fetch.
				final int version = (versionStr != null ? Integer.parseInt(versionStr) : -1);
				
				new BackgroundTask<Void, Void, Void>(this) {
					
					// This is set in the background and published on the main thread in
					// onPostExecute. It stays null when the update is ignored or the fetch fails,
					// so nothing is published then.
					Object event;
					
					@Override
					protected Void doInBackground(Void... params) {
						if ("Job".equals(entityClassName)) {
							if (content != null) {
								Job job = new JSONDeserializer<Job>().use(null, Job.class).deserialize(content);
								Job existing = coreClient.getJobCache().getById(job.getId());
								Log.d("CDN.service", "Push update job " + job.getId() + " version " + job.getVersion() + " existing " + (existing != null ? existing.getVersion() : "(null)"));
								// Only a strictly newer version replaces the cached job. An equal
								// version is ignored.
								if (existing == null || existing.getVersion() < job.getVersion()) {
									// If this fetch fails, the pushed job without events is still
									// merged and published.
									if (existing != null && existing.getEvents() != null && job.getEvents() == null) {
										// The push has no events, so fetch the job from the server to get full details.
										try {
											job = coreClient.getJobCache().fetch(job.getUuid());
										} catch (RestClientException e) {
											Log.e("CDN.service", "Failed to fetch details for push updated job", e);
										}
									}
									coreClient.getJobCache().merge(job);
									event = new PushEntityUpdate<Job>(job);
								} else {
									Log.d("CDN.service", "Push update job same.. ignored.");
								}
								
							} else if (uuid != null) {
								Job existing = coreClient.getJobCache().getByUuid(uuid);
								// When there is no content, the job is fetched by uuid. The
								// fetched job is published but not merged here.
								if (existing == null || version < 0 || existing.getVersion() < version) {
									try {
										Job job = coreClient.getJobCache().fetch(uuid);
										event = new PushEntityUpdate<Job>(job);
									} catch (RestClientException e) {
										Log.e("CDN.service", "Failed to fetch details for push updated job", e);
									}									
								} else {
									Log.d("CDN.service", "Push update job same.. ignored.");
								}
							}
						} else if ("Route".equals(entityClassName)) {
							if (content != null) {
								Route route = new JSONDeserializer<Route>().use(null, Route.class).deserialize(content);
								Route existing = coreClient.getRouteCache().getById(route.getId());
								Log.d("CDN.service", "Push update route " + route.getId() + " version " + route.getVersion() + " existing " + (existing != null ? existing.getVersion() : "(null)"));
								if (existing == null || existing.getVersion() < route.getVersion()) {
									if (existing != null && existing.getEvents() != null && route.getEvents() == null) {
										// The push has no events, so fetch the route from the server to get full details.
										try {
											// Routes are fetched by their id as a string, not by
											// uuid.
											route = coreClient.getRouteCache().fetch(route.getId().toString());
										} catch (RestClientException e) {
											Log.e("CDN.service", "Failed to fetch details for push updated route", e);
										}
									}
									coreClient.getRouteCache().merge(route);
									event = new PushEntityUpdate<Route>(route);
								} else {
									Log.d("CDN.service", "Push update route same.. ignored.");
								}
							} else if (uuid != null) {
								Route existing = coreClient.getRouteCache().getByUuid(uuid);
								if (existing == null || version < 0 || existing.getVersion() < version) {
									try {
										Route route = coreClient.getRouteCache().fetch(uuid);
										event = new PushEntityUpdate<Route>(route);
									} catch (RestClientException e) {
										Log.e("CDN.service", "Failed to fetch details for push updated route", e);
									}
								} else {
									Log.d("CDN.service", "Push update route same.. ignored.");
								}
							}
						} else if ("JobOrder".equals(entityClassName)) {
							// Job orders are only fetched by uuid. Any pushed content is not used.
							if (uuid != null) {
								JobOrder existing = coreClient.getJobOrderCache().getByUuid(uuid);
								if (existing == null || version < 0 || existing.getVersion() < version) {
									try {
										JobOrder order = coreClient.getJobOrderCache().fetch(uuid);
										event = new PushEntityUpdate<JobOrder>(order);
									} catch (RestClientException e) {
										Log.e("CDN.service", "Failed to fetch details for push updated order", e);
									}
								} else {
									Log.d("CDN.service", "Push update order same.. ignored.");
								}
							}
						} else {
							Log.w("CDN.service", "Unknown entity class: " + entityClassName);
						}
						return null;
					}
					
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						if (event != null) {
							Bus.publish(event);
						}
					}
				}.execute();
			} catch (NumberFormatException e) {
				Log.e("CDN.service", "NumberFormatException in push entity update", e);
			}
		} else if (action.equals("jobEvent")) {
			String eventJsonRepresentation = msg.getStringExtra("event");
			final String jobUuid = msg.getStringExtra("jobUuid");
			final JobEvent jobEvent = new JSONDeserializer<JobEvent>().use(null, JobEvent.class).deserialize(eventJsonRepresentation);
			// Only UNSCHEDULE events that carry a job uuid lead to a refresh or notification.
			// Other job events are dropped.
			if ("UNSCHEDULE".equals(jobEvent.getType()) && jobUuid != null) {
				// Refresh the unscheduled job from the server, then notify the event.
				new BackgroundTask<Void, Void, Void>(this) {
					
					Object event;
					
					@Override
					protected Void doInBackground(Void... params) {
						try {
							Job job = coreClient.getJobCache().fetch(jobUuid);
							coreClient.getJobCache().merge(job);
							event = new PushEntityUpdate<Job>(job);
						} catch (UnexpectedResponseException e) {
							e.printStackTrace();
							// 403 means the job is no longer visible to this user. The current job
							// is cleared before the cached copy is removed, so it never points at
							// a removed job.
							if (e.getStatus() == 403) {
								// No access to the job any more, so drop it from the cache
								Job existingJob = coreClient.getJobCache().getByUuid(jobUuid);
								Job currentJob = coreClient.getJobCache().getCurrentJob();
								if (existingJob != null && currentJob != null && existingJob.getId().equals(currentJob.getId())) {
									setCurrentJob(null);
								}
								coreClient.getJobCache().remove(existingJob);
								event = new PushEntityUpdate<Job>(existingJob);
							}
						} catch (RestClientException e) {
							e.printStackTrace();
						}
						return null;
					}
					
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						if (event != null) {
							Bus.publish(event);
						}
						// This runs after publishing, even when the fetch failed. It then uses
						// whatever copy is still cached, and there is none after a 403 removal.
						notifyJobEvent(jobEvent, jobUuid);
					}

				}.execute();

			}
		} else if (action.equals("routeEvent")) {
			// Route events are ignored
		} else if (action.equals("groupMembershipsChanged")) {
			Log.i("CDN.service", "Group memberships changed - full reload");
			// Caches are cleared on the calling thread before the reload starts. The change event
			// is published even if the reload fails.
			coreClient.clearCaches();
			new BackgroundTask<Void, Void, Void>(this) {
				protected Void doInBackground(Void... params) {
					try {
						coreClient.fetchMe();
						coreClient.fetchPermissions();
						coreClient.fetchGroupPermissions();
						coreClient.fetchExtensionServices();
						saveCaches();
					} catch (RestClientException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				};
				
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					Bus.publish(new GroupMembershipsChanged());
				};
				
			}.execute();
		} else {
			Log.e("CDN.service", "Unknown GCM action: " + action);
		}
	}
	
	/**
	 * Appends the event to the cached job if it is not already there, then shows a notification
	 * for it.
	 */
	private void notifyJobEvent(JobEvent event, String jobUuid) {
		Job job = coreClient.getJobCache().getByUuid(jobUuid);
		if (job != null && event.getType() != null) {
			if (job.getEvents() == null) {
				job.setEvents(new ArrayList<JobEvent>());
			}
			if (! job.getEvents().contains(event)) {
				job.getEvents().add(event);
				coreClient.getJobCache().merge(job);
			}
			String eventTranslation = Translations.jobEventTitle(this, event, job, coreClient);
			// A title that starts with the raw event type is taken to mean no translation exists.
			if (eventTranslation.startsWith(event.getType())) {
				// Not interesting to make a notification unless there is translation
				return;
			}
			// "by <name>" is only added when the acting user differs from the receiving user.
			if (event.getUserId() != null && ! event.getUserId().equals(event.getToUserId())) {
				String sourceUserName = coreClient.getUserCache().shortName(event.getUserId());
				eventTranslation += " " + getString(net.talromex.android.lib.core.R.string.by) + " " + sourceUserName;
			}
			Intent launchIntent = new Intent(CoreConfiguration.intentPackage + ".VIEW_JOB");
			launchIntent.putExtra("jobUuid", jobUuid);
			launchIntent.putExtra("eventType", event.getType());
			// Request code 0 with FLAG_UPDATE_CURRENT means the latest job and event extras
			// replace those of any earlier pending intent.
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
			        .setContentTitle(job.getTitleExtended())
			        .setContentText(eventTranslation)
			        .setTicker(job.getTitleExtended() + "\n" + eventTranslation)
			        .setWhen(event.getEventTimeStamp() != null ? event.getEventTimeStamp().getTime() : System.currentTimeMillis())
			        .setShowWhen(true)
			        .setSmallIcon(net.talromex.android.lib.core.R.drawable.ic_stat_glyphicons_357_suitcase)
			        .setContentIntent(PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | Constants.FLAG_MUTABLE));
			if (event.getComment() != null) {
				notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(eventTranslation + ":\n" + event.getComment()));
			}
			if (Build.VERSION.SDK_INT >= 26) {
				notificationBuilder.setChannelId(NotificationUtils.getOrCreateNotificationChannel(this));
			}
			notificationBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + net.talromex.android.lib.core.R.raw.cdn_change_notification));
	        		
			Log.d("CDN.service", "Notifying job event " + event.getType() + " " + jobUuid);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The fixed id 61 makes each job event notification replace the previous one.
			notificationManager.notify(61, notificationBuilder.build());
		}
	}
	
	private static String loadServiceUri(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String serviceUri = sharedPreferences.getString("serviceURL", CoreService.CoreConfiguration.defaultServiceUri);
		// Allow plain host names without a scheme
		if (! serviceUri.contains("://")) 
			serviceUri = "https://" + serviceUri;
		if (serviceUri.endsWith("/core"))
			serviceUri = serviceUri.substring(0, serviceUri.lastIndexOf("/core"));
		return serviceUri;
	}

	/**
	 * Load credentials and return true if load complete. Otherwise return false if load failed
	 */
	public boolean loadCredentials() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean autoLogin = settings.contains("autoLogin");
		boolean result;
		if (autoLogin) {
			boolean credentials = false;
			if (settings.contains("username") && settings.contains("password")) {
				String username = settings.getString("username", null);
				String password = settings.getString("password", null);
				coreClient.setCredentials(username, password);
				credentials = true;
			} else if (settings.contains("googleToken")) {
				googleToken = settings.getString("googleToken", null);
				String googleEmail = settings.getString("googleEmail", null);
				String googleServiceNameCache = settings.getString("googleServiceName", null);
				coreClient.setGoogleCredentials(googleEmail, googleServiceNameCache, googleToken);
				googleLogin = true;
				credentials = true;
			}
			// A stored API token marks the client as logged in and makes the result true, even
			// without credentials.
			if (settings.contains("apiToken")) {
				String apiToken = settings.getString("apiToken", null);
				coreClient.setApiTokenAndLoggedIn(apiToken);
				Log.d("CDN.services", "Loaded API token");
				result = true;
			} else {
				result = credentials;
			}
		} else {
			result = false;
		}
		// The credentials name is reported to ACRA even when auto login is off.
		String credentialsName = coreClient.getCredentialsName();
		ACRA.getErrorReporter().putCustomData("userName", credentialsName);
		if (credentialsName != null) {
			Log.d("CDN.service", "Loaded credentials " + credentialsName);
		}
		return result;
	}
	
	/**
	 * A report task named "sync" whose runner performs coreClient.sync().
	 */
	private class SyncTask extends ReportTask {
		
		public SyncTask() {
			super("sync", null);
			this.runner = new ReportRunner() {
				
				@Override
				public ServerResponse report() throws CoreClientException, RestClientException {
					return coreClient.sync();
				}
			};
		}		
	}
	
}
