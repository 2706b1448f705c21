package se.talromex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import net.talromex.android.common.util.CommonIntents;
import net.talromex.android.core.R;
import se.talromex.barcodescanner.MultiTrackerActivity;
import se.talromex.common.WorkResourceState;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.CustomForm;
import se.talromex.core.client.entities.Document;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobEvent;
import se.talromex.core.client.entities.WorkItem;
import se.talromex.core.client.entities.WorkReportItem;

/** What a job holds (C in jobs.md): notes, items and work items, barcodes, photos and documents, signature, share, forms, map. */
@RunWith(RobolectricTestRunner.class)
public class JobContentTest extends JobScreens {

	// a note picked from the group's phrases is added to the job, shown under Notes and stored on the server
	@Test
	public void addsANoteFromAPhrase() throws Exception {
		Job job = jobByErik("Replace the pump", WorkResourceState.SCHEDULED);
		JobViewFragment view = jobView(openJob("Replace the pump"));
		tap(view.getView().findViewById(R.id.AddJobNoteButton));
		pickFromListDialog("Customer was not at home");
		pressOk();
		sent();
		ViewGroup notes = view.getView().findViewById(R.id.NotesListLayout);
		assertEquals(1, notes.getChildCount());
		boolean stored = false;
		for (JobEvent e : otherClient("erik", "erik-pass").getJobCache().fetch(job.getUuid()).getEvents())
			stored |= "NOTE".equals(e.getType()) && "Customer was not at home".equals(e.getComment());
		assertTrue(stored);
	}

	// the dispatcher edits another user's note from its long-press menu, then deletes it
	@Test
	public void editsAndDeletesANote() throws Exception {
		Job job = jobByErik("Replace the pump", WorkResourceState.SCHEDULED);
		CoreClient erik = otherClient("erik", "erik-pass");
		JobEvent note = new JobEvent(JobEvent.Type.NOTE).now().userId(2L);
		note.setComment("Pump is rusty");
		erik.getJobCache().postEvent(fetch(erik, job), note);
		JobViewPagerActivity pager = openJob("Replace the pump");
		ViewGroup notes = jobView(pager).getView().findViewById(R.id.NotesListLayout);
		assertTrue(notes.getChildAt(0).performLongClick());
		TestHost.idle(300);
		pickFromListDialog(pager.getString(R.string.Edit));
		answerInputDialog("Pump is rusty, bring a new one");
		sent();
		assertEquals(Arrays.asList("Pump is rusty, bring a new one"), notesOnServer(erik, job));
		assertTrue(notes.getChildAt(0).performLongClick());
		TestHost.idle(300);
		pickFromListDialog(pager.getString(R.string.Delete));
		sent();
		assertEquals(Collections.emptyList(), notesOnServer(erik, job));
	}

	// a work item ticked off on the job screen is done on the server
	@Test
	public void ticksOffAWorkItem() throws Exception {
		Job job = withWorkItems(jobByErik("Replace the pump", WorkResourceState.STARTED));
		JobViewPagerActivity pager = openJob("Replace the pump");
		tap(workItem(pager, 0));
		sent();
		List<WorkItem> stored = fetch(otherClient("erik", "erik-pass"), job).getWorkItems();
		assertTrue(stored.get(0).isDone());
		assertFalse(stored.get(1).isDone());
	}

	// an article item is added to the job in its item editor and saved to the server
	@Test
	public void addsAnItemToTheJob() throws Exception {
		Job job = jobByErik("Replace the pump", WorkResourceState.STARTED);
		JobViewPagerActivity pager = openJob("Replace the pump");
		IntentForResult[] started = new IntentForResult[1];
		WorkReportEditActivity items = openJobItems(pager, started);
		pickFromListDialog("100 Work hour");
		// an article in hours takes its amount in the hours picker
		assertEquals(View.VISIBLE, items.findViewById(R.id.WorkReportItemsLayout).findViewById(R.id.amountButton).getVisibility());
		saveJobItems(pager, items, started[0]);
		assertEquals(Arrays.asList("100"), itemArticleNos(fetch(otherClient("erik", "erik-pass"), job)));
	}

	// "Scan barcode" in the item editor opens the scanner; the scanned code finds the article, whose item is saved on the job
	@Test
	public void addsAnItemByBarcode() throws Exception {
		Job job = jobByErik("Replace the pump", WorkResourceState.STARTED);
		JobViewPagerActivity pager = openJob("Replace the pump");
		IntentForResult[] started = new IntentForResult[1];
		WorkReportEditActivity items = openJobItems(pager, started);
		pickFromListDialog(items.getString(R.string.scan_barcode));
		IntentForResult scan = shadowOf(items).getNextStartedActivityForResult();
		assertEquals(MultiTrackerActivity.class.getName(), scan.intent.getComponent().getClassName());
		// the camera can't run here: the scanner answers as it does when it reads the code
		shadowOf(items).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("barcode", "100"));
		TestHost.waitFor(() -> ((ViewGroup) items.findViewById(R.id.WorkReportItemsLayout)).getChildCount() > 0);
		saveJobItems(pager, items, started[0]);
		assertEquals(Arrays.asList("100"), itemArticleNos(fetch(otherClient("erik", "erik-pass"), job)));
	}

	// a photo taken for the job is previewed, sent with a note, uploaded and attached to the job on the server
	@Test
	public void uploadsAPhotoToTheJob() throws Exception {
		// the device has a gallery app, and the user lets the app use the camera
		ResolveInfo gallery = new ResolveInfo();
		gallery.activityInfo = new ActivityInfo();
		gallery.activityInfo.packageName = "com.example.gallery";
		gallery.activityInfo.name = "com.example.gallery.Pick";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		Job job = jobByErik("Replace the pump", WorkResourceState.SCHEDULED);
		JobViewPagerActivity pager = openJob("Replace the pump");
		tap(jobView(pager).getView().findViewById(R.id.PhotoButton));
		IntentForResult camera = shadowOf(pager).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// the camera app writes its picture to the file the app handed it
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("/pictures/" + output.getLastPathSegment(), output.getPath());
		File picture = new File(pager.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
		try (OutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(pager).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		TestHost.idle(300);
		Intent uploadIntent = shadowOf(pager).getNextStartedActivityForResult().intent;
		assertEquals(ImageUploadActivity.class.getName(), uploadIntent.getComponent().getClassName());
		assertEquals(job.getUuid(), uploadIntent.getStringExtra("jobUuid"));
		ImageUploadActivity upload = Robolectric.buildActivity(ImageUploadActivity.class, uploadIntent).setup().get();
		EditText note = findEditText(upload.getWindow().getDecorView());
		note.setText("The old pump");
		tap(findButton(upload.getWindow().getDecorView(), upload.getString(R.string.Send)));
		assertTrue(upload.isFinishing());
		CoreClient erik = otherClient("erik", "erik-pass");
		TestHost.waitFor(() -> !fetch(erik, job).getDocuments().isEmpty());
		assertEquals("The old pump", fetch(erik, job).getDocuments().get(0).getDescription());
	}

	// a document on the job gets a new description from its long-press menu, and is then removed from the job
	@Test
	public void editsAndRemovesADocument() throws Exception {
		Job job = jobByErik("Replace the pump", WorkResourceState.SCHEDULED);
		CoreClient erik = otherClient("erik", "erik-pass");
		File file = File.createTempFile("manual", ".txt");
		Files.write(file.toPath(), "Pump manual".getBytes("UTF-8"));
		Document upload = new Document();
		upload.setFileName("manual.txt");
		upload.setMimeType("text/plain");
		Document doc = erik.getDocumentCache().uploadDocument(upload, file).getDocument();
		erik.getJobCache().attachDocument(fetch(erik, job), doc);
		JobViewPagerActivity pager = openJob("Replace the pump");
		ViewGroup documents = jobView(pager).getView().findViewById(R.id.DocumentsListLayout);
		assertEquals(1, documents.getChildCount());
		// Dropbox can't be reached here: its chooser answers "cancelled" and adds nothing
		tap(jobView(pager).getView().findViewById(R.id.DropboxButton));
		Intent dropbox = shadowOf(pager).getNextStartedActivityForResult().intent;
		SelectDropboxFileActivity chooser = Robolectric.buildActivity(SelectDropboxFileActivity.class, dropbox).setup().get();
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
		assertTrue(documents.getChildAt(0).performLongClick());
		TestHost.idle(300);
		pickFromListDialog(pager.getString(R.string.Edit));
		answerInputDialog("Pump manual, page 4");
		sent();
		assertEquals("Pump manual, page 4", erik.getDocumentCache().fetchDocument(doc.getUuid()).getDescription());
		assertTrue(documents.getChildAt(0).performLongClick());
		TestHost.idle(300);
		pickFromListDialog(pager.getString(R.string.Delete));
		pressOk();
		sent();
		assertTrue(fetch(erik, job).getDocuments().isEmpty());
	}

	// the customer signs the job: review with a name, the pad's drawing, Done; the signature reaches the server
	@Test
	public void signsAJob() throws Exception {
		Job job = jobByErik("Replace the pump", WorkResourceState.STARTED);
		JobViewPagerActivity pager = openJob("Replace the pump");
		tap(jobView(pager).getView().findViewById(R.id.SignButton));
		IntentForResult toReview = shadowOf(pager).getNextStartedActivityForResult();
		assertEquals(SignReviewActivity.class.getName(), toReview.intent.getComponent().getClassName());
		SignReviewActivity review = Robolectric.buildActivity(SignReviewActivity.class, toReview.intent).setup().get();
		TestHost.idle(500);
		((EditText) review.findViewById(R.id.NameEdit)).setText("Carl Contact");
		tap(review.findViewById(R.id.SignButton));
		IntentForResult toPad = shadowOf(review).getNextStartedActivityForResult();
		SignActivity pad = Robolectric.buildActivity(SignActivity.class, toPad.intent).setup().get();
		// the pad's page hands the drawing to the app as its script does
		((SignActivity.Bridge) shadowOf(pad.webview).getJavascriptInterface("bridge")).processOutput("[{\"lx\":1,\"ly\":2,\"mx\":3,\"my\":4}]", 300, 100);
		assertTrue(shadowOf(pad).clickMenuItem(SignActivity.MENU_DONE));
		TestHost.idle(600);
		assertTrue(pad.isFinishing());
		shadowOf(review).receiveResult(toPad.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
		assertTrue(review.isFinishing());
		shadowOf(pager).receiveResult(toReview.intent, shadowOf(review).getResultCode(), shadowOf(review).getResultIntent());
		TestHost.idle(300);
		assertEquals("Carl Contact", text(jobView(pager), R.id.SignatureNameText));
		sent();
		Job stored = otherClient("erik", "erik-pass").getJobCache().fetch(job.getUuid());
		assertEquals("Carl Contact", stored.getSignature().getFullName());
		assertEquals(300, stored.getSignature().getWidth());
	}

	// the job is shared by e-mail from its Share screen; the server sends it to the address typed
	@Test
	public void sharesAJobByEmail() throws Exception {
		Job job = jobByErik("Replace the pump", WorkResourceState.SCHEDULED);
		ShareActivity share = openShare(job);
		((EditText) share.findViewById(R.id.email)).setText("carl@acme.example");
		assertTrue(shadowOf(share).clickMenuItem(ShareActivity.MENU_SEND));
		TestHost.waitFor(share::isFinishing);
		boolean shared = false;
		for (JobEvent e : otherClient("erik", "erik-pass").getJobCache().fetch(job.getUuid()).getEvents())
			shared |= "SHARE".equals(e.getType()) && "carl@acme.example".equals(e.getComment());
		assertTrue(shared);
	}

	// "More options" hands a link to the job to other apps, and the link opens the job on the server
	@Test
	public void sharesALinkToTheJob() throws Exception {
		Job job = jobByErik("Replace the pump", WorkResourceState.SCHEDULED);
		ShareActivity share = openShare(job);
		assertTrue(shadowOf(share).clickMenuItem(ShareActivity.MENU_MORE));
		TestHost.waitFor(() -> shadowOf(share).peekNextStartedActivityForResult() != null);
		Intent chooser = shadowOf(share).getNextStartedActivityForResult().intent;
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		String link = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(link, link.startsWith(server.getBaseUri() + "/"));
		try (InputStream in = new URL(link).openStream()) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("Replace the pump"));
		}
	}

	// a form from the group's template is filled in on the job, saved complete to the server and listed on the job
	@Test
	public void fillsInAFormOnTheJob() throws Exception {
		Job job = jobByErik("Replace the pump", WorkResourceState.STARTED);
		JobViewPagerActivity pager = openJob("Replace the pump");
		tap(jobView(pager).getView().findViewById(R.id.AddFormButton));
		pickFromListDialog("Safety check");
		IntentForResult toForm = shadowOf(pager).getNextStartedActivityForResult();
		assertEquals(FormEditActivity.class.getName(), toForm.intent.getComponent().getClassName());
		FormEditActivity formScreen = Robolectric.buildActivity(FormEditActivity.class, toForm.intent).setup().get();
		TestHost.idle(500);
		findEditText(formScreen.findViewById(R.id.CustomFieldsLayout)).setText("2.5 bar");
		assertTrue(shadowOf(formScreen).clickMenuItem(FormEditFragment.MENU_SAVE));
		assertTrue(formScreen.isFinishing());
		sent();
		CustomForm form = (CustomForm) shadowOf(formScreen).getResultIntent().getSerializableExtra("form");
		CustomForm stored = otherClient("erik", "erik-pass").getCustomFormCache().fetch(form.getUuid());
		assertEquals("2.5 bar", stored.getFields().get(0).getValue());
		assertEquals(fetch(otherClient("erik", "erik-pass"), job).getId(), stored.getJobId());
		assertEquals(CustomForm.State.COMPLETE, stored.getState());
		shadowOf(pager).receiveResult(toForm.intent, shadowOf(formScreen).getResultCode(), shadowOf(formScreen).getResultIntent());
		TestHost.idle(300);
		assertEquals(1, ((ViewGroup) jobView(pager).getView().findViewById(R.id.FormsListLayout)).getChildCount());
		assertEquals(form.getUuid(), fetch(otherClient("erik", "erik-pass"), job).getForms().get(0).getFormUuid());
	}

	// the navigate button of the job's destination hands its position to the maps app
	@Test
	public void navigatesToTheJobsDestination() throws Exception {
		// the device has a navigation app
		ResolveInfo maps = new ResolveInfo();
		maps.activityInfo = new ActivityInfo();
		maps.activityInfo.packageName = "com.example.maps";
		maps.activityInfo.name = "com.example.maps.Navigate";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				CommonIntents.navigator(0, 0), maps);
		jobByErik("Replace the pump", WorkResourceState.SCHEDULED);
		JobViewPagerActivity pager = openJob("Replace the pump");
		ViewGroup destinations = jobView(pager).getView().findViewById(R.id.DestinationsListLayout);
		tap(destinations.getChildAt(0).findViewById(R.id.navigateButton));
		Intent started = shadowOf(pager).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertTrue(started.getDataString(), started.getDataString().contains("59.332600,18.064900"));
	}

	static List<String> notesOnServer(CoreClient client, Job job) {
		List<String> notes = new ArrayList<String>();
		for (JobEvent e : fetch(client, job).getEvents())
			if ("NOTE".equals(e.getType()))
				notes.add(e.getComment());
		return notes;
	}

	/** Add item on the job opens the item editor, which at once offers the articles. */
	WorkReportEditActivity openJobItems(JobViewPagerActivity pager, IntentForResult[] started) throws Exception {
		tap(jobView(pager).getView().findViewById(R.id.EditItemsButton));
		started[0] = shadowOf(pager).getNextStartedActivityForResult();
		assertEquals(WorkReportEditActivity.class.getName(), started[0].intent.getComponent().getClassName());
		WorkReportEditActivity items = Robolectric.buildActivity(WorkReportEditActivity.class, started[0].intent).setup().get();
		TestHost.idle(500);
		return items;
	}

	/** Saves the item editor and hands its result back to the job screen. */
	void saveJobItems(JobViewPagerActivity pager, WorkReportEditActivity items, IntentForResult started) throws Exception {
		assertTrue(shadowOf(items).clickMenuItem(WorkReportEditFragment.MENU_SAVE));
		TestHost.idle(300);
		assertTrue(items.isFinishing());
		shadowOf(pager).receiveResult(started.intent, shadowOf(items).getResultCode(), shadowOf(items).getResultIntent());
		TestHost.idle(300);
		sent();
	}

	static List<String> itemArticleNos(Job job) {
		List<String> nos = new ArrayList<String>();
		for (WorkReportItem item : job.getItems())
			nos.add(item.getArticleNo());
		return nos;
	}

	static Button findButton(View v, String text) {
		if (v instanceof Button && ((Button) v).getText().toString().equals(text))
			return (Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = findButton(((ViewGroup) v).getChildAt(i), text);
				if (b != null)
					return b;
			}
		return null;
	}

	ShareActivity openShare(Job job) throws Exception {
		JobViewPagerActivity pager = openJob(job.getTitle());
		pickMenu(pager, JobViewFragment.MENU_SHARE);
		Intent intent = shadowOf(pager).getNextStartedActivityForResult().intent;
		assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
	}
}
