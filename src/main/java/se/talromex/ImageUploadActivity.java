package se.talromex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;

import se.talromex.core.client.entities.Document;
import se.talromex.core.client.entities.Job;

/**
 * Shows the image at the "path" extra with a note field. Send queues the image for upload in the
 * service's DocumentUploadQueue, for the job named by "jobUuid" (or "jobId") when given, and
 * returns RESULT_OK with the queued "document"; the service uploads it and attaches it to the job.
 * Cancel returns RESULT_CANCELED.
 */
public class ImageUploadActivity extends Activity {

	/** Longest side of the preview bitmap, in pixels. */
	private static final int PREVIEW_SIZE = 1024;

	private CoreServiceConnection core;
	private String path;
	private EditText descriptionEdit;

	/**
	 * A new file for the camera to write to, in the app's external Pictures directory. The upload
	 * queue deletes files from that directory once they are uploaded.
	 */
	public static File createImageFile() {
		File directory = Application.instance().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		directory.mkdirs();
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		return new File(directory, "IMG_" + timeStamp + ".jpg");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		core = Application.getCore();
		path = getIntent().getStringExtra("path");
		if (path == null || core.service() == null || core.client() == null) {
			finish();
			return;
		}

		// No layout resource fits, so the screen is built here: preview, note, then the buttons.
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageBitmap(decodePreview(path));
		layout.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		descriptionEdit = new EditText(this);
		descriptionEdit.setHint(R.string.Note);
		layout.addView(descriptionEdit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		Button cancelButton = new Button(this);
		cancelButton.setText(R.string.Cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		Button sendButton = new Button(this);
		sendButton.setText(R.string.Send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				queueUpload();
			}
		});
		buttons.addView(sendButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		layout.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(layout);
	}

	/**
	 * Decodes the image scaled down by a power of two so that its longest side is at most
	 * PREVIEW_SIZE. Null when the file cannot be decoded.
	 */
	private static Bitmap decodePreview(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / sampleSize > PREVIEW_SIZE)
			sampleSize *= 2;
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	private void queueUpload() {
		File file = new File(path);
		if (!file.exists() || core.service() == null) {
			Toast.makeText(this, R.string.FailedToUploadImage, Toast.LENGTH_LONG).show();
			return;
		}

		String jobUuid = getIntent().getStringExtra("jobUuid");
		if (jobUuid == null && getIntent().hasExtra("jobId")) {
			Job job = core.client().getJobCache().getById(getIntent().getLongExtra("jobId", -1));
			if (job != null)
				jobUuid = job.getUuid();
		}

		Document document = new Document();
		document.setFileName(file.getName());
		document.setMimeType(mimeType(file.getName()));
		document.setSize(file.length());
		String description = descriptionEdit.getText().toString().trim();
		if (description.length() > 0)
			document.setDescription(description);

		core.service().getDocumentUploadQueue().queue(document, file.getAbsolutePath(), jobUuid);

		Intent data = new Intent();
		data.putExtra("document", document);
		setResult(RESULT_OK, data);
		finish();
	}

	/** The MIME type for the file's extension, image/jpeg when unknown. */
	private static String mimeType(String fileName) {
		int dot = fileName.lastIndexOf('.');
		String type = dot >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US)) : null;
		return type != null ? type : "image/jpeg";
	}
}
