/*
 * Launches the Dropbox chooser once for a preview link and turns the picked file into a Document
 * returned under the "document" extra with RESULT_OK. A cancelled pick finishes without a result.
 */
package se.talromex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.dropbox.chooser.android.DbxChooser;

import java.util.Date;

import se.talromex.core.client.entities.Document;

public class SelectDropboxFileActivity extends Activity {
	/**
	 * Request code passed to launch and matched in onActivityResult.
	 */
	static final int DBX_CHOOSER_REQUEST = 0;
	private DbxChooser dbxChooser;

	private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbxChooser = new DbxChooser(APP_KEY);
        // Launch only on first creation; after recreation the chooser is already open and its
        // result still arrives in onActivityResult.
        if (savedInstanceState == null) {
            dbxChooser.forResultType(DbxChooser.ResultType.PREVIEW_LINK).launch(this, DBX_CHOOSER_REQUEST);
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == DBX_CHOOSER_REQUEST) {
            if (resultCode == RESULT_OK) {
                DbxChooser.Result result = new DbxChooser.Result(intent);

                Log.d("CDN.dbx", "Name " + result.getName());
                Log.d("CDN.dbx", "Link "+ result.getLink());
				// The MIME type derived from the link's extension is only logged; the document's
				// own type is set further down.
				String ext = MimeTypeMap.getFileExtensionFromUrl(result.getLink().toString());
				Log.d("CDN.dbx", "Mime type: " + MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));

				Intent i = new Intent();
				Document document = new Document();
				document.setContentUrl(result.getLink().toString());
				if (result.getThumbnails() != null) {
	                for (String thumbLink : result.getThumbnails().keySet()) {
		                Log.d("CDN.dbx", "Thumbnail " + thumbLink + " " + result.getThumbnails().get(thumbLink));
	                }
	                // Of the offered thumbnails only the "200x200" one, when present, becomes the
	                // document's thumbnail URL.
	                if (result.getThumbnails().containsKey("200x200")) {
	                	document.setThumbUrl(result.getThumbnails().get("200x200").toString());
	                }
				}
				document.setFileName(result.getName());
				document.setSize(result.getSize());
				document.setMimeType("text/html");
				document.setCreationTimeStamp(new Date());
				i.putExtra("document", document);
				setResult(RESULT_OK, i);
				
            }
            // When the pick was cancelled no setResult happened, so the caller receives
            // RESULT_CANCELED.
            finish();
        } else {
            finish();
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
