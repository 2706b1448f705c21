/*
 * Opens the Google Drive file picker through a GoogleApiClient and returns the chosen file's
 * metadata as a Document under the "document" extra. The client connects in onResume and
 * disconnects in onPause. Each onConnected either launches the picker while no driveId is known,
 * or, once onActivityResult has stored the picked driveId and reconnected, fetches that file's
 * metadata and finishes with it. A failed connection starts its resolution when one exists and
 * reconnects on success; otherwise an error dialog is shown and the activity finishes when it is
 * dismissed.
 */
package se.talromex;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;

import se.talromex.core.client.entities.Document;

@SuppressWarnings("deprecation")
public class SelectGoogleDriveFileActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Request code for the connection resolution flow; onActivityResult reconnects on RESULT_OK.
	 */
	public static final int RESOLVE_CONNECTION_REQUEST_CODE = 101;
	/**
	 * Request code for the file picker; its result carries the chosen DriveId.
	 */
	public static final int REQUEST_CODE_OPENER = 102;
	GoogleApiClient mGoogleApiClient;
	/**
	 * Null until the picker returns; it decides which branch onConnected takes.
	 */
	DriveId driveId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("CDN.test", "onCreate " + savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		Log.d("CDN.test", "onResume");
		super.onResume();
		// The client is built once and reused; connect runs on every resume because onPause
		// disconnects it.
		if (mGoogleApiClient == null) {
			mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(Drive.API)
				.addScope(Drive.SCOPE_FILE)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		}
		mGoogleApiClient.connect();
	}
	
	@Override
	protected void onPause() {
		Log.d("CDN.test", "onPause");
		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}
		super.onPause();
	}

	public void onConnected(Bundle connectionHint) {
		Log.d("CDN.test", "onConnected");
		// The picker's answer comes back through onActivityResult under REQUEST_CODE_OPENER.
		if (driveId == null) {
    		IntentSender intentSender = Drive.DriveApi
    				.newOpenFileActivityBuilder()
    				.build(mGoogleApiClient);
    		try {
				startIntentSenderForResult(intentSender, REQUEST_CODE_OPENER, null, 0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
				Log.w("CDN.test", "Unable to send intent", e);
			}
		} else {
    		DriveFile file = Drive.DriveApi.getFile(mGoogleApiClient, driveId);
    		file.getMetadata(mGoogleApiClient).setResultCallback(new ResultCallback<DriveResource.MetadataResult>() {
        		@Override
        		public void onResult(DriveResource.MetadataResult result) {
        			// A failed lookup is logged and the activity finishes without a result.
        			if (!result.getStatus().isSuccess()) {
        				Log.d("CDN.test", "Problem while trying to fetch metadata");
        				setResult(RESULT_CANCELED);
        				finish();
        				return;
        			}
    
        			Metadata metadata = result.getMetadata();
        			Intent i = new Intent();
        			Document document = new Document();
    				// The file's alternate link becomes the content URL and its title is stored as
    				// the description.
    				document.setContentUrl(metadata.getAlternateLink());
    				document.setDescription(metadata.getTitle());
    				document.setMimeType(metadata.getMimeType());
    				document.setSize(metadata.getFileSize());
    				document.setCreationTimeStamp(metadata.getCreatedDate());
    				i.putExtra("document", document);
    				setResult(RESULT_OK, i);
    				finish();
        		}
    		});
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d("CDN.test", "onConnectionSuspended");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Called whenever the API client fails to connect.
		Log.d("CDN.test", "onConnectionFailed " + result);
		if (result.hasResolution()) {
			Log.d("CDN.test", "resolution");
			try {
				// The resolution's outcome arrives in onActivityResult under
				// RESOLVE_CONNECTION_REQUEST_CODE.
				result.startResolutionForResult(this, RESOLVE_CONNECTION_REQUEST_CODE);
			} catch (IntentSender.SendIntentException e) {
				Log.e("CDN.test", "Exception while starting resolution activity", e);
			}
		} else {
			Log.d("CDN.test", "error");
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0);
			// getErrorDialog can return null; either way the activity ends, after dismissal when a
			// dialog is shown.
			if (dialog != null) {
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface d) {
						finish();
					}
				});
				dialog.show();
			} else {
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("CDN.test", "onActivityResult");
		switch (requestCode) {
			case RESOLVE_CONNECTION_REQUEST_CODE:
				if (resultCode == RESULT_OK) {
					Log.d("CDN.test", "OK connect");
					mGoogleApiClient.connect();
				} else {
					Log.e("CDN.test", "Not OK");
					finish();
				}
				break;
			case REQUEST_CODE_OPENER:
				Log.d("CDN.test", "opener " + resultCode);
				// A cancelled picker returns no extras, so the activity finishes without a result.
				if (data != null && data.getExtras() != null) {
					Log.d("CDN.test", "data " + data.getExtras());
					
					// Stored before reconnecting so the next onConnected fetches this file's
					// metadata instead of reopening the picker.
					driveId = (DriveId)data.getParcelableExtra("response_drive_id");
					Log.d("CDN.test", "id " + driveId);
					mGoogleApiClient.connect();
				} else {
					Log.e("CDN.test", "No data");
    				finish();
				}
				break;
		}
	}
}
