/*
 * Keeps a persistent first-in-first-out list of documents waiting to be uploaded, saved as JSON in
 * a file named DocumentUploadQueue under the path given to load. load must run first, since save
 * does nothing until cachePath is set. uploadNextDocument takes the head entry and runs it on a
 * BackgroundTask. There, onPreExecute shows an uploading notification, doInBackground sends the
 * file through the client's document cache, and onPostExecute reports the outcome, queues
 * attaching the document to its job and saves the queue. The list is touched from both the calling
 * thread and the task's background thread.
 */
package net.talromex.android.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.NotificationUtils;

import se.talromex.core.client.dto.UploadResponse;
import se.talromex.core.client.entities.Document;
import se.talromex.core.client.entities.Job;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.UnexpectedResponseException;

public class DocumentUploadQueue {

    /**
     * One pending upload: the document metadata, the local file path and the owning job.
     * lastAttemptTime starts at 0 and is stamped when an upload begins.
     */
    public static class Entry {
        public long lastAttemptTime;
        public Document document;
        public String fileName;
        public String jobUuid;
        /**
         * Not set by either constructor shown here.
         */
        public String jobOrderUuid;

        public Entry() {
        }

        public Entry(Document document, String fileName, String jobUuid) {
            this();
            this.document = document;
            this.fileName = fileName;
            this.jobUuid = jobUuid;
        }
    }

    private String cachePath;
    private CoreService coreService;
    /**
     * setQueue replaces this with a new synchronized wrapper around the list it is given.
     */
    private List<Entry> queue = Collections.synchronizedList(new ArrayList<Entry>());

    public DocumentUploadQueue(CoreService coreService) {
        this.coreService = coreService;
    }

    public void clear() {
        queue.clear();
    }

    public int size() {
        return queue.size();
    }

    /**
     * Remembers cachePath even when no file exists, so later saves write a fresh file. Returns the
     * entry count after loading: 0 when there is no file, and the current size if reading fails.
     */
    public int load(String cachePath) {
        this.cachePath = cachePath;
        // Load
        File serializedObject = new File(cachePath + File.separator + "DocumentUploadQueue");
        if (!serializedObject.exists()) {
            return 0;
        }
        try {
            JSONDeserializer<DocumentUploadQueue> deserializer = new JSONDeserializer<DocumentUploadQueue>();
            FileInputStream inputStream = new FileInputStream(serializedObject);
            try {
                // Fills this existing instance instead of creating a new one, so the coreService
                // reference set in the constructor is kept.
                deserializer.deserializeInto(new InputStreamReader(inputStream, "UTF-8"), this);
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            Log.e("CDN.image", "Failed to save document upload queue", e);
        }
        return size();
    }

    public void save() {
        if (cachePath == null) {
            return;
        }
        try {
            JSONSerializer serializer = new JSONSerializer();
            // Locking on this stops two threads that both call save from writing the file at the
            // same time.
            synchronized (this) {
                FileOutputStream outputStream = new FileOutputStream(new File(cachePath + File.separator + "DocumentUploadQueue"));
                try {
                    OutputStreamWriter writer = new OutputStreamWriter(outputStream, "UTF-8");
                    // Deep serialization with include("*") writes nested objects as well, so each
                    // entry's document is stored in full.
                    serializer.include("*").deepSerialize(this, writer);
                    writer.close();
                } finally {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            Log.e("CDN.image", "Failed to save document upload queue", e);
        }
    }

    /**
     * Silently ignored when checkDocumentBeforeQueue rejects the document; accepted entries are
     * written to disk at once.
     */
    public void queue(Document document, String fileName, String jobUuid) {
        if (checkDocumentBeforeQueue(document)) {
            queue.add(new Entry(document, fileName, jobUuid));
            save();
        }
    }

    /**
     * Rejects a null document, a document without a uuid, and a document whose uuid is already
     * queued, so each document is queued at most once.
     */
    private boolean checkDocumentBeforeQueue(Document document) {
        if (document == null || document.getUuid() == null) {
            return false;
        }
        for (Entry entry : queue) {
            if (entry.document != null && entry.document.getUuid() != null && entry.document.getUuid().equals(document.getUuid())) {
                // Document uuid already queued
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first entry whose document uuid matches, or null when none matches or the
     * argument is null.
     */
    public Entry getEntryForDocumentUuid(String documentUuid) {
        for (Entry entry : queue) {
            if (entry.document != null && entry.document.getUuid() != null && entry.document.getUuid().equals(documentUuid)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Entries without a job uuid never match, and a null argument gives false.
     */
    public boolean hasEntryForJobUuid(String jobUuid) {
        for (Entry entry : queue) {
            if (entry.jobUuid != null && entry.jobUuid.equals(jobUuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works like hasEntryForJobUuid, but on the jobOrderUuid field.
     */
    public boolean hasEntryForJobOrderUuid(String jobOrderUuid) {
        for (Entry entry : queue) {
            if (entry.jobOrderUuid != null && entry.jobOrderUuid.equals(jobOrderUuid)) {
                return true;
            }
        }
        return false;
    }

    public void uploadNextDocument() {
        if (queue.isEmpty()) {
            return;
        }
        // The entry leaves the in-memory queue before the upload starts. The saved file still
        // holds it until onPostExecute saves, so an upload that is cut short is found again by the
        // next load.
        final Entry entry = queue.remove(0);
        // This check only logs and does not return, so an entry tried 10 seconds ago is still
        // uploaded now.
        if (System.currentTimeMillis() - entry.lastAttemptTime < 30 * 1000) {
            Log.i("CDN.image", "Holding off attempt to upload image - last attempt within 30 secs");
        }

        new BackgroundTask(coreService) {
            UploadResponse response;
            Notification notification;
            boolean isUploadSuccess;
            Job job;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Stamped before the upload, so an entry put back for retry carries the time of
                // this attempt.
                entry.lastAttemptTime = System.currentTimeMillis();
                // Upload file
                String shortFileName = new File(entry.fileName).getName();
                Log.i("CDN.image", "Uploading " + shortFileName);

                // Tapping the notification opens the job view for this entry's job.
                Intent intent = new Intent(CoreService.CoreConfiguration.intentPackage + ".VIEW_JOB");
                intent.putExtra("jobUuid", entry.jobUuid);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // Build the notification used to show uploading progress
                NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(coreService)
                        .setContentTitle(coreService.getString(net.talromex.android.lib.core.R.string.UploadingImage))
                        .setContentText(shortFileName)
                        .setTicker(coreService.getString(net.talromex.android.lib.core.R.string.UploadingImage) + " " + shortFileName)
                        .setSmallIcon(android.R.drawable.stat_sys_upload)
                        .setContentIntent(PendingIntent.getActivity(coreService, 0, intent, CoreService.Constants.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                        .setPriority(NotificationCompat.PRIORITY_MAX);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    nBuilder.setChannelId(NotificationUtils.getOrCreateNotificationChannel(context, "low_priority_channel_id"));
                }
                notification = nBuilder.build();
                NotificationManager notificationManager = (NotificationManager) coreService.getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancelling first and reusing one id means only the latest upload's notification
                // is shown.
                notificationManager.cancel(CoreService.Constants.NOTIFICATION_ID_UPLOADING_IMAGE);
                notificationManager.notify(CoreService.Constants.NOTIFICATION_ID_UPLOADING_IMAGE, notification);
            }

            @Override
            protected Void doInBackground(Void... none) {
                // Call backend
                isUploadSuccess = false;
                // Touches the cached job's fetch timestamp before uploading; a null jobUuid or a
                // job missing from the cache skips this step.
                if (entry.jobUuid != null) {
                    // Mark fetch timestamp on the cached job
                    job = coreService.getCoreClient().getJobCache().getByUuid(entry.jobUuid);
                    if (job != null) {
                        job.setFetchTimestamp(System.currentTimeMillis());
                        coreService.getCoreClient().getJobCache().merge(job);
                    }
                }
                try {
                    File begin = new File(entry.fileName);

                    response = coreService.getCoreClient().getDocumentCache().uploadDocument(entry.document, begin);
                    // A response that is not a success drops the entry for good and sets the
                    // message shown in onPostExecute.
                    if (!response.isSuccess()) {
                        errorMessage = coreService.getString(net.talromex.android.lib.core.R.string.FailedToUploadImage);
                    } else {
                        PreferenceManager.getDefaultSharedPreferences(context).getBoolean("imageSave", true);
                        Log.d("CDN.image", "Image uploaded: " + response.getDocument().getMimeType() + " " + response.getDocument().getSize() + " " + response.getDocument().getUuid() + ".jpg");

                        // Only files inside the app's external pictures directory are deleted
                        // after upload; files elsewhere stay in place.
                        if (begin.getParent().equals(coreService.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString())) {
                            // Remove intermediate file
                            begin.delete();
                        }
                        isUploadSuccess = true;
                    }
                } catch (UnexpectedResponseException e) {
                    // This clause comes first, so an UnexpectedResponseException drops the entry
                    // and shows a message, while any other RestClientException puts the entry back
                    // at the tail without one.
                    Log.w("CDN.image", "Failed to upload image", e);
                    errorMessage = coreService.getString(net.talromex.android.lib.core.R.string.FailedToUploadImage);
                } catch (RestClientException e) {
                    Log.w("CDN.image", "Failed unexpectedly to upload image", e);
                    // We keep a unexpectedly failed upload for later retry
                    DocumentUploadQueue.this.queue.add(entry);
                }
                if (entry.jobUuid != null) {
                    // Read again after the upload so that onPostExecute works with the job as it
                    // now stands in the cache.
                    job = coreService.getCoreClient().getJobCache().getByUuid(entry.jobUuid);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void none) {
                super.onPostExecute(none);
                // A failure without a message, which is the retried case, leaves the uploading
                // notification in place.
                if (!isUploadSuccess) {
                    if (errorMessage != null) {
                        NotificationManager notificationManager = (NotificationManager) coreService.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(CoreService.Constants.NOTIFICATION_ID_UPLOADING_IMAGE);
                        Toast.makeText(coreService, errorMessage, Toast.LENGTH_LONG).show();
                    }
                } else {
                    NotificationManager notificationManager = (NotificationManager) coreService.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(CoreService.Constants.NOTIFICATION_ID_UPLOADING_IMAGE);
                    Toast.makeText(coreService, coreService.getString(net.talromex.android.lib.core.R.string.ImageUploadSuccess), Toast.LENGTH_SHORT).show();
                    if (response != null) {
                        // The server's copy of the document replaces the local one before it is
                        // broadcast and attached.
                        entry.document = response.getDocument();
                    }
                    Intent i = new Intent(coreService.getApplicationContext().getPackageName() + ".IMAGE_UPLOADED");
                    i.putExtra("document", entry.document);
                    coreService.sendBroadcast(i);

                    // Queue attaching the uploaded document to the job
                    if (job != null) {
                        // Attaching is queued on the job cache rather than sent here; a
                        // RestClientException is only printed.
                        try {
                            job.setFetchTimestamp(System.currentTimeMillis());
                            coreService.getCoreClient().getJobCache().queueAttachDocument(job, entry.document);
                        } catch (RestClientException e) {
                            e.printStackTrace();
                        }
                    }
                }
                DocumentUploadQueue.this.save(); // Remove uploaded entry from queue saved on file
            }
        }.execute();
    }

    public List<Entry> getQueue() {
        return queue;
    }

    public void setQueue(List<Entry> queue) {
        // The synchronized wrapper is a view over the given list, so the caller's list and this
        // queue share the same elements.
        this.queue = Collections.synchronizedList(queue);
    }
}
