/*
 * Shows one job document as a row with a thumbnail or file-type icon, a description and a
 * creator/time line, and opens the document on tap or from a context menu. updateViews fills the
 * child views, falling back from the server thumbnail to the file still in the upload queue to an
 * icon chosen by MIME type or file extension. viewDocument picks a route: the queued local file, a
 * public album folder for images and server-relative content, or an ACTION_VIEW hand-off for other
 * URLs. Local copies need storage permission below API 33, and downloads run in a BackgroundTask
 * that writes through MediaStore on API 29+ or to a plain file before viewFile builds the viewing
 * intent.
 */
package se.talromex.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import net.talromex.android.common.util.AndroidUtils;
import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.DocumentUploadQueue;
import net.talromex.android.core.R;
import net.talromex.android.core.view.CustomCompositeView;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import se.talromex.JobActions;
import se.talromex.common.Formatting;
import se.talromex.core.client.entities.Document;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobResource;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResponse;

@ContentView(R.layout.job_view_document)
public class DocumentView extends CustomCompositeView {
	/**
	 * Item ids inside the caller's menu group; onContextItemSelected switches on these same
	 * values.
	 */
	private static final int MENU_VIEW = 1;
	private static final int MENU_EDIT = 2;
	private static final int MENU_DELETE = 3;
	/**
	 * Subfolder name used under both the public Pictures and Downloads directories and in the
	 * MediaStore relative paths written by writeToFile.
	 */
	public static final String ALBUM_NAME = "Talromex";

	@InjectView(R.id.TimeText) TextView timeText;
	@InjectView(R.id.DescriptionText) TextView descriptionText;
	@InjectView(R.id.thumbnail) ImageView imageView;
	@InjectView(R.id.UploadProgress) ProgressBar uploadProgress;

	private Context context;
	/**
	 * When true the creator line uses long user names; when false it uses the "me" string or a job
	 * resource's short name.
	 */
	private boolean customerView;
	/**
	 * Controls whether the context menu offers Edit and Delete.
	 */
	private boolean editable;
	private Document document;
	private Job job;
	private CoreServiceConnection core;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;

	public DocumentView(final Context context, CoreServiceConnection core, ImageLoader imageLoader,
			final DisplayImageOptions imageOptions, Job job, Document document, boolean editable, 
			boolean customerView) {
		super(context);
		this.context = context;
		this.core = core;
		this.job = job;
		this.document = document;
		this.imageLoader = imageLoader;
		this.imageOptions = imageOptions;
		this.editable = editable;
		this.customerView = customerView;
		// Called last because it reads core, job, document and customerView, which must all be
		// assigned first.
		updateViews();
	}

	/**
	 * Safe to call repeatedly, for example after an edit; it hides the progress bar first so a row
	 * no longer in the upload queue does not keep showing it.
	 */
	public void updateViews() {
		uploadProgress.setVisibility(View.GONE);
		if (document.getThumbUrl() != null) {
			String url = document.getThumbUrl();
			if (url.startsWith("/")) {
				// A server-relative thumbnail path is made absolute and authenticated: "/x"
				// becomes service URI + "/x?api_token=" + the client's token; absolute URLs are
				// passed to the loader unchanged.
				url = core.client().getServiceUri() + url + "?api_token=" + core.client().getApiToken();
			}
			imageLoader.displayImage(url, imageView, imageOptions);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			// Check if the document is in the upload queue instead
			DocumentUploadQueue.Entry uploadEntry = null;
			// Either the service or its queue may be null, in which case the row falls through to
			// a type icon.
			if (core.service() != null && core.service().getDocumentUploadQueue() != null) {
				uploadEntry = core.service().getDocumentUploadQueue().getEntryForDocumentUuid(document
						.getUuid());
			}
			if (uploadEntry != null) {
				// Queue entry exists
				Uri imageUri = AndroidUtils.getUriFromFile(getContext(), new File(uploadEntry.fileName));
				imageLoader.displayImage(imageUri.toString(), imageView, imageOptions);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// The progress bar appears only while the document's file is still waiting in the
				// upload queue.
				uploadProgress.setVisibility(View.VISIBLE);
				
			} else {
				// An empty string lets the extension checks below simply fail when there is no
				// file name.
				String lowerCaseFileName = document.getFileName() != null ? document.getFileName().toLowerCase() : "";
				int iconId = R.drawable.filetype_xls;
				// Exact MIME matches win first, any "video/" type shares one icon, and only then
				// does the lowercased extension decide; e.g. MIME "application/octet-stream" with
				// name "Deck.PPTX" ends in ".pptx" and gets the PowerPoint icon.
				if ("image/png".equals(document.getMimeType())) {
					iconId = R.drawable.filetype_png;
				} else if ("image/jpeg".equals(document.getMimeType())) {
					iconId = R.drawable.filetype_jpeg;
				} else if ("image/jpg".equals(document.getMimeType())) {
					iconId = R.drawable.filetype_jpg;
				} else if ("application/pdf".equals(document.getMimeType())) {
					iconId = R.drawable.filetype_pdf;
				} else if ("text/plain".equals(document.getMimeType())) {
					iconId = R.drawable.filetype_txt;
				} else if ("application/msword".equals(document.getMimeType())) {
					iconId = R.drawable.filetype_doc;
				} else if ("application/vnd.ms-excel".equals(document.getMimeType())) {
					iconId = R.drawable.filetype_xls;
				} else if ("application/vnd.google-apps.document".equals(document.getMimeType())) {
					iconId = R.drawable.docs;
				} else if ("application/vnd.google-apps.spreadsheet".equals(document.getMimeType())) {
					iconId = R.drawable.spreadsheets;
				} else if ("application/vnd.google-apps.presentation".equals(document.getMimeType())) {
					iconId = R.drawable.presentations;
				} else if ("audio/x-wav".equals(document.getMimeType())) {
					iconId = R.drawable.filetype_wav;
				} else if ("audio/mpeg".equals(document.getMimeType())) {
					iconId = R.drawable.filetype_mp3;
				} else if ("application/zip".equals(document.getMimeType())) {
					iconId = R.drawable.filetype_zip;
				} else if (document.getMimeType() != null && document.getMimeType().startsWith("video/")) {
					iconId = R.drawable.filetype_mov;
	
				// "Fall back" to file extension
				} else if (lowerCaseFileName.endsWith(".pdf")) {
					iconId = R.drawable.filetype_pdf;
				} else if (lowerCaseFileName.endsWith(".doc") || lowerCaseFileName.endsWith(".docx")) {
					iconId = R.drawable.filetype_doc;
				} else if (lowerCaseFileName.endsWith(".xls") || lowerCaseFileName.endsWith(".xlsx")) {
					iconId = R.drawable.filetype_xls;
				} else if (lowerCaseFileName.endsWith(".ppt") || lowerCaseFileName.endsWith(".pptx")) {
					iconId = R.drawable.filetype_ppt;
					
				} else if (document.getContentUrl() != null && document.getContentUrl().startsWith("http")) {
					iconId = R.drawable.filetype_url;
					
				} else {
					iconId = R.drawable.filetype_default;
				}
				imageView.setImageDrawable(getResources().getDrawable(iconId));
				// CENTER keeps the icon at its own size, whereas loaded images use FIT_CENTER.
				imageView.setScaleType(ImageView.ScaleType.CENTER);
			}
		}
		
		// Display some description
		descriptionText.setVisibility(View.VISIBLE);
		// Text priority is description, then file name; the "empty document" text is used only
		// when there is no thumbnail either, so a thumbnail-only document hides the description
		// line.
		if (document.getDescription() != null) {
			descriptionText.setText(document.getDescription());
		} else if (document.getFileName() != null) {
			descriptionText.setText(document.getFileName());
		} else if (document.getThumbUrl() == null) {
			descriptionText.setText(R.string.JobDocumentEmpty);
		} else {
			descriptionText.setVisibility(View.GONE);
		}
		
		// Add info about creator and time
		if (document.getCreationTimeStamp() == null) {
			// A missing creation time stamp means the server has not stored the document yet.
			timeText.setText(R.string.PendingDocument);
		} else {
			String name = "";
			if (document.getCreatorId() != null) {
				// In customer view the current user and everyone else get long names from the
				// client and its user cache; otherwise the current user is "me" and others are
				// looked up among the job's resources.
				if (customerView) {
					name = core.client().getMe() != null
							&& document.getCreatorId().equals(core.client().getMe().getId())
							? (core.client().getMe().longName() + " ") 
							: (core.client().getUserCache().longName(document.getCreatorId()) + " ");
				} else {
					if (core.client().getMe() != null && core.client().getMe().getId().equals(document
							.getCreatorId())) {
						name = context.getString(R.string.me) + " ";
					} else {
						if (job != null && job.getResources() != null) {
							// The loop does not stop at a match, so the last matching resource
							// wins; a creator who is not a resource leaves the name empty and only
							// the date is shown.
							for (JobResource r : job.getResources()) {
								if (document.getCreatorId().equals(r.getId())) {
									name = r.shortName() + " ";
								}
							}
						}
					}
				}
			}
			// name already ends with a space when set; the date is formatted relative to now.
			timeText.setText(name + Formatting.date(document.getCreationTimeStamp(), new Date(), false));
		}
		// Internal documents get a semi-transparent grey background (alpha 0xaa); others are fully
		// transparent.
		findViewById(R.id.innerLayout).setBackgroundColor(document.isInternal() 
				? 0xaacccccc // Grey-ish
				: 0x00000000); // Default

		// Set click actions
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				viewDocument();
			}
		});
	}

	/**
	 * menuId is used as the group id so the caller can tell which row's items were chosen; View is
	 * always offered.
	 */
	public void onCreateContextMenu(int menuId, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.JobDocument);
		core.client().getMe();
		menu.add(menuId, MENU_VIEW, 0, R.string.View);
		if (editable) {
			menu.add(menuId, MENU_EDIT, 0, R.string.Edit);
			menu.add(menuId, MENU_DELETE, 0, R.string.Delete);
		}
	}

	/**
	 * Returns false for ids this view did not add so other handlers can process them.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_VIEW: 
			viewDocument();
			return true;
		case MENU_EDIT: 
			// The Runnable refreshes this row once the edit has been applied; the cast requires
			// the context to be an Activity.
			JobActions.editDocument((Activity) context, core, document, new Runnable() {
				public void run() {
					updateViews();
				}
			});
			return true;
		case MENU_DELETE: 
			CoreDialogs.yesNoDialog(context, R.string.ConfirmDeleteDocumentTitle, 
					R.string.ConfirmDeleteDocumentContent,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						// The job detach is queued before the delete; if the delete then throws,
						// the detach stays queued and the row stays visible while a toast shows
						// the error.
						if (job != null) {
							core.client().getJobCache().queueDetachDocument(job, document);
						}
						core.client().getDocumentCache().queueDeleteDocument(document.getUuid());
						// The row is only hidden, not removed from its parent.
						setVisibility(View.GONE);
					} catch (RestClientException e) {
						Toast.makeText(context, ErrorMessages.format(context, R.string.Failed, e, false), 
								Toast.LENGTH_LONG).show();
					}
				}
			}).show();
			return true;
		default: 
			return false;
		}
	}
	
	/**
	 * Static so it outlives this call: verifyOrRequestExternalStoragePermission sets it to the
	 * view that triggered a permission request, and every viewDocument call clears it.
	 */
	public static DocumentView viewBeforePermissionRequest = null;
	public void viewDocument() {
		viewBeforePermissionRequest = null;
		
		// Check for local copy
		String localName = document.getUuid() + (document.getFileName() != null 
				&& document.getFileName().lastIndexOf(".") >= 0
				? document.getFileName().substring(document.getFileName().lastIndexOf(".")) 
						: "");

		// Without a content URL only a queued upload file can be opened; otherwise the tap does
		// nothing.
		if (document.getContentUrl() == null) {
			// No URL. Check if we have the document in the upload queue instead
			DocumentUploadQueue.Entry uploadEntry = null;
			if (core.service() != null && core.service().getDocumentUploadQueue() != null) {
				uploadEntry = core.service().getDocumentUploadQueue().getEntryForDocumentUuid(document
						.getUuid());
			}
			if (uploadEntry != null) {
				viewFile(new File(uploadEntry.fileName), document);
			}
		} else if (document.getMimeType() != null && document.getMimeType().startsWith("image/") && !document
				.getContentUrl().contains("/drive.google.com/")) {
			// Store image among other images in a public folder
			File directory = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES), ALBUM_NAME);
			// mkdirs is tried before every download; its result is ignored, so an existing folder
			// is fine.
			directory.mkdirs();
			downloadOrViewFile(directory, document, localName);
			
		} else {
			String url = document.getContentUrl();
			// Server-relative content is downloaded into Downloads/ALBUM_NAME; any other URL is
			// handed to whichever app handles ACTION_VIEW for it.
			if (url.startsWith("/")) {
				// Store file in a public folder
				File directory = new File(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_DOWNLOADS), ALBUM_NAME);
				directory.mkdirs();
				downloadOrViewFile(directory, document, localName);
			} else {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		}
	}

	/**
	 * The first parameter is the target directory, and localName is resolved inside it; nothing
	 * opens on this call when permission has just been requested.
	 */
	private void downloadOrViewFile(File file, Document document, String localName) {
		if (verifyOrRequestExternalStoragePermission()) {
			File f = new File(file, localName);
			try {
				Log.d("CDN.DocumentView", "file.canonicalPath: " + f.getCanonicalPath());
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// The app may currently not have permission to read the file.
			// If there is a file in the folder containing the document UUID, use that instead.
			if (f.exists() && !f.canRead()) {
				// An existing but unreadable copy is replaced by the first readable-or-not file in
				// the folder whose name contains the UUID, in listFiles order; listFiles returns
				// null when the folder cannot be listed.
				File[] files = file.listFiles();
				if (files != null) {
					for (File f2 : files) {
						if (f2.getName().contains(document.getUuid())) {
							viewFile(f2, document);
							return;
						}
					}
				}
			}
			
			// Downloads again unless an absolute, existing, readable copy is present.
			if (!f.exists() || !f.canRead() || !f.isAbsolute()) {
				downloadAndViewFile(f, document, localName);
			} else {
				viewFile(f, document);
			}
		}
	}

	private boolean verifyOrRequestExternalStoragePermission() {
		// From API 33 no check is made and true is returned; below it both read and write
		// permission must already be granted.
		if (Build.VERSION.SDK_INT < 33 && (ContextCompat.checkSelfPermission(context, Manifest
				.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
				!= PackageManager.PERMISSION_GRANTED)) {
			
			// A request can only be issued from an Activity context; false is returned either way
			// so the caller stops.
			if (context instanceof Activity) {
				viewBeforePermissionRequest = this;
				ActivityCompat.requestPermissions((Activity) context,
						new String[]{
								Manifest.permission.READ_EXTERNAL_STORAGE,
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
						}, 178);
			}
			return false;
		}
		return true;
	}

	private void downloadAndViewFile(final File file, final Document document, final String localName) {
		// Download the file and view it
		new BackgroundTask(context) {
			// Set only by the MediaStore path on API 29+; stays null on older versions, where the
			// file itself is viewed.
			Uri uri = null;

			@Override
			protected Void doInBackground(Void... params) {
				try {
					Log.d("CDN.job", "Get file " + document.getContentUrl());
					RestResponse restResponse = core.client().getDocumentCache()
							.fetchDocumentContent(document);
					try {
						Log.d("CDN.job", "Got file response " + restResponse.getSize());
						for (String key : restResponse.getHeaders().keySet()) {
							Log.v("CDN.job", "  " + key + ": " + restResponse.getHeaders().get(key));
						}
						uri = writeToFile(restResponse.getContentStream(), file, localName);
					} finally {
						// The content stream is closed even when writing fails, before the outer
						// catch runs.
						if (restResponse != null && restResponse.getContentStream() != null) {
							restResponse.getContentStream().close();
						}
					}

				} catch (Exception e) {
					Log.e("CDN.job", "Failed to download file", e);
					// errorMessage is left null for a cancelled task, so onPostExecute's check
					// also relies on isCancelled.
					if (!isCancelled()) {
						errorMessage = ErrorMessages.format(context, null, e, false);
					}
					try {
						// Removes a partial plain file; any failure while deleting is ignored.
						file.delete();
					} catch (Exception e2) {
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// The file is opened only after a download that neither failed nor was cancelled.
				if (errorMessage == null && !isCancelled()) {
					if (uri != null) {
						viewFile(uri, document);
					} else {
						viewFile(file, document);
					}
				}
			}
		}.progressDialog(context.getString(document.getMimeType() != null && document.getMimeType()
				.startsWith("image") ? R.string.DownloadingImage : R.string.DownloadingFile)).cancelable()
		.execute();
	}

	/**
	 * On API 29+ the bytes go into a new MediaStore row and its URI is returned; earlier versions
	 * write straight to file and return null.
	 */
	private Uri writeToFile(InputStream input, File file, String localName) throws IOException {
		// Write data to file
    	Uri uri = null;
    	OutputStream output = null;
    	if (Build.VERSION.SDK_INT >= 29) {
    		ContentValues values = new ContentValues();
    		Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
    		// Images other than drive links go to the Images collection under Pictures/ALBUM_NAME
    		// and relative content to Downloads/ALBUM_NAME; any other case inserts an empty row
    		// into the Downloads collection.
    		if (document.getMimeType() != null && document.getMimeType().startsWith("image/") && !document
    				.getContentUrl().contains("/drive.google.com/")) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" 
						+ ALBUM_NAME);
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, localName);
				collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				
    		} else if (document.getContentUrl().startsWith("/")) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" 
						+ ALBUM_NAME);
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, localName);
    		}
    		
    		ContentResolver resolver = context.getContentResolver();
    		uri = resolver.insert(collection, values);
    		output = resolver.openOutputStream(uri);
    		
    	} else {
        	output = new FileOutputStream(file);
    	}

        long total = 0;
        try {
            try {
                byte[] data = new byte[8192];
                int count;
                // Copies in 8 KiB chunks until read returns -1, summing bytes only for the log.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                }
            } finally {
                // Flush and close run even when reading fails, and a failing close is caught by
                // the outer catch as well.
                output.flush();
                output.close();
            }
        } catch (IOException | RuntimeException e) {
            // An incomplete MediaStore entry is removed so it is not later opened as complete.
            if (uri != null) {
                context.getContentResolver().delete(uri, null, null);
            }
            throw e;
        }
        Log.d("CDN.job", "Total bytes received: " + total);
		
        return uri;
	}

	private void viewFile(File file, Document document) {
		// Routes file paths through AndroidUtils so both overloads end at the same URI-based
		// intent code.
		viewFile(AndroidUtils.getUriFromFile(context, file), document);
	}

	private void viewFile(final Uri uri, Document document) {
		Log.d("CDN.job", "View file " + uri.toString());
		
		// Set intent to view file
		Intent viewIntent = new Intent();
		viewIntent.setAction(Intent.ACTION_VIEW);
		String mimeType = document.getMimeType();
		// A generic binary type is replaced by the PowerPoint type when the name ends in "ppt" or
		// "pptx" (case-sensitive, e.g. "deck.pptx"); otherwise the type is dropped and the intent
		// carries only the URI.
		if ("application/octet-stream".equals(mimeType)) {
			// Guess PowerPoint from the file name, otherwise leave the type open
			if (document.getFileName() != null && (document.getFileName().endsWith("ppt") || document
					.getFileName().endsWith("pptx"))) {
				mimeType = "application/vnd.ms-powerpoint";
			} else {
				mimeType = null;
			}
		}
		
		// Let the receiving app read the URI
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
		    // From API 24 the receiving app is granted read access to the URI.
		    viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		
		if (mimeType != null) {
			viewIntent.setDataAndType(uri, mimeType);
		} else {
			viewIntent.setData(uri);
		}
		// With no app to handle the intent, a dialog names the type; for five known types it also
		// offers a store listing for a suggested app, but only if a store intent can be resolved.
		if (!AndroidUtils.isIntentAvailable(context, viewIntent)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.NoAppForViewingFile);
			final String packageName;
			final String appName;
			String message = context.getString(R.string.NoAppForViewingFileOfType)
					+(mimeType!=null ? (" " + mimeType) : "") + ".";
			if ("application/pdf".equals(mimeType)) {
				appName = "Adobe Reader";
				packageName = "com.adobe.reader";
			} else if ("application/msword".equals(mimeType)) {
				appName = "Google Documents";
				packageName ="com.google.android.apps.docs.editors.docs";
			} else if ("application/vnd.ms-excel".equals(mimeType)) {
				appName = "Google Sheets";
				packageName = "com.google.android.apps.docs.editors.sheets";
			} else if ("application/vnd.ms-powerpoint".equals(mimeType)) {
				appName = "Google Slides";
				packageName = "com.google.android.apps.docs.editors.slides";
			} else if ("application/zip".equals(mimeType)) {
				appName = "ES File Explorer";
				packageName = "com.estrongs.android.pop";
			} else {
				appName = null;
				packageName = null;
			}
			if (appName != null && packageName != null) {
				final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" 
						+ packageName));
				if (AndroidUtils.isIntentAvailable(context, marketIntent)) {
					message += " " + context.getString(R.string.NoAppForViewingFileRecommendApp) + " " 
							+ appName + ".";
					builder.setPositiveButton(context.getString(R.string.Download) + " " + appName, 
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							context.startActivity(marketIntent);
						}
					});
				}
			}
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setMessage(message);
			builder.show();
			
		} else {
			try {
				// A SecurityException from the receiving app is only logged; the user sees no
				// message.
				context.startActivity(viewIntent);
			} catch (SecurityException e) {
				Log.e("CDN.document", "Cannot start intent " + viewIntent + " for file " + uri.toString(), e);
			}
		}
	}

	public Document getDocument() {
		return document;
	}
	/**
	 * Does not refresh the views; call updateViews afterwards to show the new document.
	 */
	public void setDocument(Document document) {
		this.document = document;
	}
}
