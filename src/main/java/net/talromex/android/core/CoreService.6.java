package net.talromex.android.core;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.NotificationUtils;
import net.talromex.android.core.cache.JobListEntry;
import net.talromex.android.core.cache.JobSqliteCache;
import net.talromex.android.core.cache.RouteListEntry;
import net.talromex.android.core.cache.RouteSqliteCache;
import net.talromex.android.lib.core.R;
import se.talromex.common.Priority;
import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.Activity;
import se.talromex.core.client.entities.Attachment;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.Message;
import se.talromex.core.client.entities.Route;
import se.talromex.core.client.entities.RouteResource;
import se.talromex.core.client.entities.User;

/**
 * Background service that keeps the ongoing status notification current and raises notifications
 * for incoming messages and for jobs the user is late for.
 */
public class CoreService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {


    private String ongoingNotificationContent = null;


    public interface MessageReceivedListener
    {
        public void onMessagesReceived();
    }

    private MessageReceivedListener messageReceivedListener;
    /**
     * Ids of jobs already alerted as late, so each late job alerts only once until it stops being
     * late.
     */
    private List<Long> notifiedLateJobIds  = new ArrayList<Long>();

    /**
     * The synchronized wrapper covers single calls only; iterating it from several threads still
     * needs a lock on the list.
     */
    private List<Message> incomingMessages = Collections.synchronizedList(new ArrayList<Message>());

    private int maxAccuracyFlags;
    private long lastCheckLateTimestamp;
    CoreClient coreClient;
    private boolean stayAlive;
    private WorkResourceState pendingRouteState;
    private WorkResourceState pendingJobState;


    /**
     * Process-wide static settings; intentPackage is the prefix for the actions fired here, such
     * as intentPackage + ".VIEW_MESSAGES".
     */
    public static class CoreConfiguration {
        public static String intentPackage;
        public static String defaultServiceUri;
        public static String apiKey;
        public static String clientId;
        public static String helpUri;
    }




    /**
     * Adds unseen messages to the pending set and posts one combined notification for everything
     * still pending. Only messages with a non-null id above the last notified id are accepted.
     */
    private void acceptIncomingMessages(List<Message> messages) {

        boolean newMessage = false;
        for (Message message : messages) {
            // Duplicates are detected with Message equality, so a message already pending is not
            // added twice.
            if (!incomingMessages.contains(message)) {
                if (message.getId() != null && message.getId() > coreClient.getNotifiedMessageId()) {
                    incomingMessages.add(message);
                    coreClient.getMessageCache().merge(message);
                    newMessage = true;
                }
            }
        }
        // Nothing new in this batch, so nothing is shown or played again.
        if (!newMessage) {
            return;
        }
        Log.d("CDN.service", incomingMessages.size()+" incoming messages");

        // The highest id among all pending messages is stored so the same messages are not
        // accepted again, even after clearIncomingMessages empties the list.
        long maxId = 0;
        for (Message m : incomingMessages) if (m.getId() != null && m.getId() > maxId) maxId = m.getId();
        if (maxId > 0) coreClient.setNotifiedMessageId(maxId);

        String contentTitle = "";
        String contentText = "";
        String tickerText = "";
        if (incomingMessages.size() == 1) {
            Message message = incomingMessages.get(0);
            String username = "?";
            // A message without a sender id is a system message. One with an id but no name keeps
            // "?" as its name.
            if (message.getFromUserName() == null || message.getFromUserId() == null) {
                if (message.getFromUserId() == null) {
                    username = getString(R.string.SystemMessage); // From system
                }
                contentTitle = username;
            }
            else {
                User user = coreClient.getUserCache().getUserById(message.getFromUserId());
                if (user != null) {
                    username = user.shortName();
                    contentTitle = user.longName();
                }
                else {
                    username = message.getFromUserName();
                    contentTitle = message.getFromUserName();
                }
            }
            String messageContent = "(null)";
            if (message.getContent() != null) {
                messageContent = Html.fromHtml(message.getContent()).toString();
            }
            contentText = messageContent;
            tickerText = username+": "+contentText;
            // Keeps the ticker at 80 characters: 77 characters plus "...".
            if (tickerText.length() > 80) {
                tickerText = tickerText.substring(0, 77) + "...";
            }
            message.getId();
        }
        else if (!incomingMessages.isEmpty()) {
            contentTitle = incomingMessages.size() +" "+ getString(R.string.newMessages);
            for (Message message : incomingMessages) {
                String str = "?";
                if (message.getFromUserName() != null) {
                    str = message.getFromUserName();
                }
                else if (message.getFromUserId() == null) {
                    str = getString(R.string.SystemMessage);
                }

                // Builds ", A, B" from distinct sender names, and substring(2) below drops the
                // leading ", " to give "From A, B". The check is a substring match, so a name
                // contained in one already listed is not added.
                if (!tickerText.contains(str)) tickerText += ", "+str;
                // Safe to unbox, because only messages with a non-null id are ever added to the
                // pending set.
                if (message.getId() > maxId) maxId = message.getId();
            }
            contentText = getString(R.string.From)+" " + tickerText.substring(2);
            tickerText = contentTitle;

        }
        if (incomingMessages.isEmpty()) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // Default system message notification sound
        Uri chatNotification = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.cdn_system_message_notification);
        long timestamp = 0;
        boolean urgent = false;
        // The sound and timestamp come from this batch only, not from every pending message. An
        // urgent message's sound wins, and once urgent is set a regular message cannot replace it.
        for (Message message : messages) {
            if (message.getDate()!=null && message.getDate().getTime() > timestamp) timestamp = message.getDate().getTime();
            // Message notification if not system message
            if (!urgent && message.getFromUserId() != null) {
                chatNotification = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.cdn_message_notification);
            }
            if (message.getPriority() != null && message.getPriority().ordinal() >= Priority.URGENT.ordinal()) {
                chatNotification = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.cdn_message_urgent_notification);
                urgent = true;
            }
        }
        // Falls back to the current time when no message in the batch has a date.
        if (timestamp == 0) {
            timestamp = System.currentTimeMillis();
        }
        // Notify the listener if one is registered, otherwise show standard notification
        if (messageReceivedListener != null) {
            messageReceivedListener.onMessagesReceived();
            if (chatNotification != null) {
                Ringtone ringtone = RingtoneManager.getRingtone(this, chatNotification);
                ringtone.play();
            }
        }
        else {
            // PendingIntents are matched on the intent action, not its extras. Because of that,
            // this one, the job one and the route one stay separate even though they share request
            // code 0.
            Intent notificationIntent = new Intent(CoreConfiguration.intentPackage+".VIEW_MESSAGES");

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setTicker(tickerText)
                    .setWhen(timestamp)
                    .setShowWhen(true)
                    .setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                    .setSmallIcon(R.drawable.ic_stat_social_chat);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (chatNotification != null && prefs.getBoolean("messageSound", true)) builder.setSound(chatNotification);
            if (prefs.getBoolean("messageVibrate", true)) {
                // Vibration patterns alternate off and on durations in milliseconds, starting with
                // a zero delay. The urgent pattern repeats short-short-long twice.
                if (urgent) builder.setVibrate(new long[] {0,200,200,200,200,600, 400,200,200,200,200,600});
                else builder.setVibrate(new long[] {0,200,200,200,200,200});
            }
            if (incomingMessages.size() == 1) {
                // View entire message if just a single message
                Message message = incomingMessages.get(0);

                String messageContent = "(null)";
                if (message.getContent() != null) {
                    messageContent = Html.fromHtml(message.getContent()).toString();
                }
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(messageContent));

                // Add action for attachment
                if (message.getAttachments() != null && message.getAttachments().size() == 1) {
                    Attachment attachment = message.getAttachments().get(0);
                    if ("job".equals(attachment.getType())) {

                        Intent jobIntent = new Intent(CoreConfiguration.intentPackage + ".VIEW_JOB");
                        jobIntent.putExtra("jobId", attachment.getReferenceId());
                        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent
                        // with the same action, so the action always opens the latest attached
                        // job.
                        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, jobIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        builder.addAction(R.drawable.ic_stat_glyphicons_357_suitcase, attachment.getTitle(), contentIntent);
                    }
                    else if ("route".equals(attachment.getType())) {

                        Intent routeIntent = new Intent(CoreConfiguration.intentPackage + ".VIEW_ROUTE");
                        routeIntent.putExtra("routeId", attachment.getReferenceId());
                        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, routeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        builder.addAction(R.drawable.ic_stat_glyphicons_026_road, attachment.getTitle(), contentIntent);
                    }
                }
            }

            // From Android O, sound and importance belong to the channel, so urgent messages need
            // a channel that carries their sound.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (urgent) {
                    builder.setChannelId(NotificationUtils.getOrCreateUrgentNotificationChannel(this, chatNotification));
                }
                else {
                    builder.setChannelId(NotificationUtils.getOrCreateNotificationChannel(this));
                }
            }
            if (mNotificationManager != null) {
                // The fixed id 53 replaces the previous message notification, which always lists
                // every pending message until clearIncomingMessages is called.
                mNotificationManager.notify(53, builder.build());
            }

        }
    }

    /**
     * Only empties the pending list. The stored notified id is kept, so cleared messages are not
     * announced again.
     */
    public void clearIncomingMessages() {
        incomingMessages.clear();
    }


    /**
     * Alerts at most once per job when a timed job is more than five minutes past its start time.
     */
    public void checkLateForJob() {
        // Throttled to one check every 30 seconds. The timestamp starts at 0, so the first call
        // always runs.
        if (System.currentTimeMillis()-lastCheckLateTimestamp < 30 * 1000) {
            return;
        }
        lastCheckLateTimestamp = System.currentTimeMillis();
        Log.d("CDN.service", "Checking late for job");

        new BackgroundTask(CoreService.this) {
            @Override
            protected Void doInBackground(Void... params) {
                // This cast requires the job cache to be a JobSqliteCache.
                Cursor cursor = ((JobSqliteCache)coreClient.getJobCache()).getNextJobsCursor();
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            JobListEntry item = new JobListEntry().fromCursor(cursor);
                            if (!item.iAmLate()) {
                                // A job that is no longer late is forgotten, so it can alert again
                                // if it becomes late later.
                                notifiedLateJobIds.remove(item.getId());
                                continue;
                            }
                            if (notifiedLateJobIds.contains(item.getId())) {
                                continue;
                            }
                            // All-day jobs never raise a late alert.
                            if (item.iAmLate() && !item.isAllDay()) {
                                // Alert for job
                                if (System.currentTimeMillis() - item.getStartTime().getTime() > 5 * 60 * 1000) {
                                    Intent jobIntent = new Intent(CoreConfiguration.intentPackage+".VIEW_JOB");
                                    jobIntent.putExtra("jobUuid", item.getUuid());
                                    jobIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    String contentTitle = getString(R.string.LateForJob);
                                    String contentText = new SimpleDateFormat("HH:mm").format(item.getStartTime())+" "+item.getTitleExtended();
                                    NotificationCompat.Builder builder = new NotificationCompat.Builder(CoreService.this)
                                            .setContentTitle(contentTitle)
                                            .setContentText(contentText)
                                            .setColor(getResources().getColor(R.color.state_late))
                                            .setTicker(contentTitle+"\n"+contentText)
                                            .setSmallIcon(R.drawable.ic_stat_device_access_time)
                                            .setContentIntent(PendingIntent.getActivity(CoreService.this, 0, jobIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                                    if (prefs.getBoolean("reminderSound", true)) {
                                        Uri alert = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.cdn_reminder_notification);
                                        builder.setSound(alert);
                                    }
                                    if (prefs.getBoolean("reminderVibrate", true)) builder.setVibrate(new long[]{0,200,200,200,200,600});

                                    Log.d("CDN.service", "Notifying late for job "+item.getTitleExtended());
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        builder.setChannelId(NotificationUtils.getOrCreateNotificationChannel(CoreService.this));
                                    }
                                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    // The fixed id 56 means a later late-job alert replaces the
                                    // earlier one.
                                    mNotificationManager.notify(56, builder.build());
                                    notifiedLateJobIds.add(item.getId());
                                }

                            }
                        } while (cursor.moveToNext());
                    }
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return null;

            }
        }.execute();

    }



    /**
     * Drops the current route or job once the cache shows it closed or deleted.
     */
    public void checkCurrentDeletedOrClosed() {
        if (coreClient == null) {
            return;
        }
        // Check current route deleted or closed
        Route currentRoute = coreClient.getRouteCache().getCurrentRoute();
        if (currentRoute != null) {
            if (currentRoute.getState() != null && currentRoute.getState().equals(WorkState.CLOSED)) {
                Log.i("CDN.service","Current route is closed!");
                setCurrentRoute(null);
            }
            if (currentRoute.isDeleted()) {
                Log.i("CDN.service", "current route is deleted!");
                setCurrentRoute(null);
            }
        }
        // Check current job deleted or closed
        Job currentJob = coreClient.getJobCache().getCurrentJob();
        if (currentJob != null) {
            if (currentJob.getState() != null && currentJob.getState().equals(WorkState.CLOSED)) {
                Log.i("CDN.service","Current job is closed!");
                setCurrentJob(null);
            }
            else if (currentJob.isDeleted()) {
                Log.i("CDN.service", "Current job is deleted!");
                setCurrentJob(null);
            }
        }
    }

    /**
     * Runs in the background because it reads the SQLite caches. It rebuilds the ongoing
     * notification from the current route, current job, upcoming work or user status, in that
     * order of priority.
     */
    public void setStandardOngoingNotification() {
        new BackgroundTask(CoreService.this){

            @Override
            protected Void doInBackground(Void... params) {
                int notificationIcon = R.drawable.ic_stat_talromex;

                String contentTitle = getString(R.string.app_name);
                if (coreClient != null && coreClient.getSiteInfo() != null) {
                    contentTitle = coreClient.getSiteInfo().getSiteName();
                }
                String contentText = "";
                Route currentRoute = null;
                Job currentJob = null;
                RouteListEntry nextRoute = null;
                JobListEntry nextJob = null;

                if (coreClient != null && coreClient.getMe() != null) {
                    User me = coreClient.getMe();
                    currentRoute = coreClient.getRouteCache().getCurrentRoute();
                    currentJob = coreClient.getJobCache().getCurrentJob();
                    if (currentRoute == null && currentJob == null) {
                        // check if next job or route should be displayed
                        Cursor nextRoutesCursor = ((RouteSqliteCache) coreClient.getRouteCache()).getNextRoutesCursor();
                        Cursor nextJobsCursor = ((JobSqliteCache) coreClient.getJobCache()).getNextJobsCursor();
                        try {
                            // The last row of each cursor is taken as the candidate.
                            if (nextRoutesCursor.moveToLast()) {
                                nextRoute = new RouteListEntry().fromCursor(nextRoutesCursor);
                            }
                            if (nextJobsCursor.moveToLast()) {
                                nextJob = new JobListEntry().fromCursor(nextJobsCursor);
                            }
                            // Show either the job or the route, not both
                            if (nextRoute != null && nextJob != null) {
                                // The route is kept when it has a start time and the job has none
                                // or starts before it. Otherwise the job is kept.
                                if (nextRoute.startTime != null && (nextJob.getStartTime() == null || nextJob.getStartTime().getTime() < nextRoute.startTime.getTime())) {
                                    nextJob = null;
                                } else nextRoute = null;
                            }
                        } finally {
                            if (nextRoutesCursor != null) {
                                nextRoutesCursor.close();
                            }
                            if (nextJobsCursor != null) {
                                nextJobsCursor.close();
                            }
                        }
                    }

                    // Current route
                    if (currentRoute != null) {
                        RouteResource rr = currentRoute.getResource(me);
                        if (rr != null) {
                            // A pending state, when set, takes precedence over the resource's own
                            // state.
                            WorkResourceState state = pendingRouteState != null ? pendingRouteState : rr.getState();
                            // Depends on enum declaration order: states from ASSIGNED inclusive up
                            // to DAY_FINISHED exclusive count as active.
                            if (state != null && state.ordinal() >= WorkResourceState.ASSIGNED.ordinal() && state.ordinal() < WorkResourceState.DAY_FINISHED.ordinal()) {
                                contentTitle = currentRoute.getTitleExtended();
                                Destination currentDest = getCurrentDestination();
                                if (currentDest != null) {
                                    int destIndex = currentRoute.getDestinations().indexOf(currentDest);
                                    // Index 0 gets the start label and the last index the end
                                    // label. Stops in between show their index, so with five
                                    // destinations index 2 shows "2".
                                    if (destIndex == 0) contentText += getString(R.string.DestinationStart);
                                    else if (destIndex == currentRoute.getDestinations().size() - 1)  contentText += getString(R.string.DestinationEnd);
                                    else contentText += Integer.toString(destIndex);
                                    if (currentDest.getLocation() != null) {
                                        contentText += " - " + currentDest.getLocation().getPlaceName();
                                    }
                                    if (currentDest.getLocationDescription() != null && currentDest.getLocationDescription().length() > 0) {
                                        contentText += "\n" + currentDest.getLocationDescription();
                                    }
                                    // Produces text like "<state>: 2 - <place name>", with the
                                    // description on a second line.
                                    contentText = Translations.jobResourceState(CoreService.this, state) + ": " +contentText;
                                } else contentText += Translations.jobResourceState(CoreService.this, state);
                            }
                        }
                    }
                    else if (currentJob != null) {
                        JobResource jr = currentJob.getResource(me);
                        if (jr != null) {
                            WorkResourceState state = pendingJobState != null ? pendingJobState : jr.getState();
                            // A job also stays shown past DAY_FINISHED while its report is still
                            // due and not finished.
                            if (state != null && state.ordinal() >= WorkResourceState.ASSIGNED.ordinal() &&
                                    (state.ordinal() < WorkResourceState.DAY_FINISHED.ordinal() ||
                                            (currentJob.isToBeReported() && !jr.isReportFinished()))) {
                                contentTitle = currentJob.getTitleExtended();
                                contentText += Translations.jobResourceState(CoreService.this, state);
                            }
                        }
                    }
                    else if (nextRoute != null && nextRoute.startTime != null && Math.abs(nextRoute.startTime.getTime() - System.currentTimeMillis()) < 60 * 60 * 1000) {
                        contentTitle = nextRoute.title;
                        contentText += getString(R.string.StartTime) + " " + new SimpleDateFormat("HH:mm").format(nextRoute.startTime);
                    }
                    else if (nextJob != null && nextJob.getStartTime() != null && Math.abs(nextJob.getStartTime().getTime() - System.currentTimeMillis()) < 60 * 60 * 1000) {
                        contentTitle = nextJob.getTitleExtended();
                        contentText += getString(R.string.StartTime) + " " + new SimpleDateFormat("HH:mm").format(nextJob.getStartTime());
                    }
                    else if (me.getStatusActivityId() != null || me.getStatusText() != null) {
                        if (me.getStatusActivityId() != null) {
                            Activity activity = coreClient.getActivityCache().getActivityById(me.getStatusActivityId());
                            // If the status activity is not in the cache, the status text is not
                            // shown either.
                            if (activity != null) {
                                contentText += activity.getName();
                                if (me.getStatusText() != null) {
                                    contentText += ": " + me.getStatusText();
                                }
                            }
                        }
                        else if (me.getStatusText() != null) {
                            contentText += me.getStatusText();
                        }
                    }
                }

                // Bit 1 of the accuracy flags: max accuracy
                if (contentText.length() == 0 && (maxAccuracyFlags & 1) > 0) {
                    contentText += getString(R.string.MaxAccuracy);
                }

                // Without content the notification is posted only if stayAlive is set. Resetting
                // the last content ensures the next non-empty text gets posted.
                if (contentText.length() > 0 || stayAlive) {
                    if (coreClient != null && coreClient.isLoggedIn()) {
                        // Unchanged text is not posted again.
                        if (!contentText.equals(ongoingNotificationContent)) {
                            if (currentRoute != null) notifyOngoing(notificationIcon, contentTitle, contentText, currentRoute, null);
                            else if (currentJob != null) notifyOngoing(notificationIcon, contentTitle, contentText, null, currentJob);
                            else if (nextRoute != null) {
                                // The list entry holds only summary fields, so the full route is
                                // looked up by uuid. The lookup can return null, and null is then
                                // passed on.
                                Route route = coreClient.getRouteCache().getByUuid(nextRoute.uuid);
                                notifyOngoing(notificationIcon, contentTitle, contentText, route, null);
                            }
                            else if (nextJob != null) {
                                Job job = coreClient.getJobCache().getByUuid(nextJob.getUuid());
                                notifyOngoing(notificationIcon, contentTitle, contentText, null, job);
                            }
                            else notifyOngoing(notificationIcon, contentTitle, contentText, null, null);
                        }
                    }
                }
                else {
                    ongoingNotificationContent = null;
                }
                return null;
            }
        }.execute();


    }



}
