/*
 * Debug screen for the core client and service. On view creation it wires buttons that play a
 * sound, run a test suite on a background thread, queue test REST requests, drop the API token,
 * clear chosen client caches, open the communications log or throw a crash. It then starts a
 * self-reposting handler message that rebuilds an HTML status summary of the service and client
 * every second until onDestroy removes it. onActivityResult uploads a captured photo as a document
 * in a background task, or resolves a gallery pick to a file path and forwards it to
 * ImageUploadActivity. The core connection is fetched once in onCreate and used by the handlers
 * that talk to the server.
 */
package se.talromex;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.LinkedHashMap;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;

import roboguice.RoboGuice;
import roboguice.fragment.RoboFragment;

import se.talromex.core.client.dto.UploadResponse;
import se.talromex.core.client.entities.ClientConfiguration;
import se.talromex.core.client.entities.Document;
import se.talromex.restclient.RestClientException;
import se.talromex.test.Suite;
import se.talromex.test.TestRunner;

@SuppressLint("NewApi")
public class TestFragment extends RoboFragment {

	/**
	 * Message code for the periodic status refresh; TIMED_TASK_INTERVAL is the delay in
	 * milliseconds between refreshes.
	 */
	private static final int MESSAGE_TIMED_TASK = 1;
	private static final int TIMED_TASK_INTERVAL = 1000; // 1s

	/**
	 * Request codes that onActivityResult compares against to pick a branch.
	 */
	private static final int REQUEST_PHOTO = 100;
	private static final int REQUEST_GALLERY = 101;

	private static final int RESOLVE_CONNECTION_REQUEST_CODE = 103;

	private static final int REQUEST_CODE_OPENER = 102;

	/**
	 * File read by the REQUEST_PHOTO branch; onActivityResult calls exists() on it, so it must be
	 * set before that result arrives.
	 */
	File photoFile;

	/**
	 * Core connection taken from Application in onCreate; gives the REST client, caches and token
	 * through client() and the service through service().
	 */
	CoreServiceConnection core;

	/**
	 * Thread running the current test suite; the runTests button clears it once it has ended, so
	 * only one run is active at a time.
	 */
	Thread testRunnerThread;

	/**
	 * Each MESSAGE_TIMED_TASK redraws the info text and posts itself again after
	 * TIMED_TASK_INTERVAL, forming a one-second loop started at the end of onViewCreated and ended
	 * by onDestroy.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            if (m.what == MESSAGE_TIMED_TASK) {
            	showServiceInformation();
            	// Re-posting here keeps the loop going; any other message code is ignored.
            	handler.sendEmptyMessageDelayed(MESSAGE_TIMED_TASK, TIMED_TASK_INTERVAL);
            }
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only non-view members are injected now; view members wait for onViewCreated, when the
		// view exists.
		RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);

		this.core = Application.getCore();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.test, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Second injection phase, now that the inflated view is available.
		RoboGuice.getInjector(getActivity()).injectViewMembers(this);
		getActivity().setProgressBarIndeterminateVisibility(false);



		((Button)view.findViewById(R.id.fakeLocation)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Builds an android.resource URI from this package name and a fixed path, then
				// plays it as a ringtone; the Ringtone is not kept, so nothing here stops it.
				Ringtone r = RingtoneManager.getRingtone(getActivity(), Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getActivity().getPackageName() + "/2131492867"));

		        r.play();
			}

		});

		((Button) view.findViewById(R.id.runTests)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// A thread that has ended is discarded so a new run may start; a live thread makes
				// the click show a toast instead.
				if (testRunnerThread != null && !testRunnerThread.isAlive()) {
					testRunnerThread = null;
				}

				if (testRunnerThread == null) {
					TestRunner runner = new TestRunner(new Suite(), getActivity());

					// The runner gets the status and summary TextViews to report its progress
					// into.
					runner.setStatusText((TextView)getView().findViewById(R.id.testStatus));
					runner.setSummaryText((TextView)getView().findViewById(R.id.testSummary));

					testRunnerThread = new Thread(runner);
					testRunnerThread.start();
				} else {
					Toast.makeText(getActivity(), "Test is still running", Toast.LENGTH_SHORT).show();
				}

			}
		});

		((Button) view.findViewById(R.id.crash)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Thrown on the UI thread on purpose, to exercise crash handling.
				throw new RuntimeException("Exception for testing. Don't worry");
			}

		});

		((Button) view.findViewById(R.id.clearCrashReports)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(getActivity(), "NO CAN DO BRO", Toast.LENGTH_SHORT).show();
			}

		});

		// opens the communications log
		((Button) view.findViewById(R.id.commsLog)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), CommunicationsLogActivity.class));
			}

		});


		((Button) view.findViewById(R.id.queueFail)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Queues a GET to a test endpoint addressed by status code 500, tagged "foo",
					// to exercise queued-request failure handling; a RestClientException is only
					// printed.
					core.client().getRestClient().resource("core/test/statuscode/500")
					.tag("foo").description("Foo test")
					.queueGet();
				} catch (RestClientException e) {
					e.printStackTrace();
				}
			}

		});

		((Button) view.findViewById(R.id.queue)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Queues a GET for the current user, tagged "bar", to exercise a normal queued
					// request.
					core.client().getRestClient().resource("core/user/me")
					.tag("bar").description("Foobar test")
					.queueGet();
				} catch (RestClientException e) {
					e.printStackTrace();
				}
			}

		});

		((Button) view.findViewById(R.id.gc)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Drop the API token so that requests become unauthorized (for testing)
				core.client().setApiToken(null);

				// Also removes the "apiToken" key from the default shared preferences; apply()
				// writes it asynchronously.
				PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).edit()
				.remove("apiToken")
				.apply();
			}

		});

		((Button) view.findViewById(R.id.clearData)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// LinkedHashMap keeps insertion order, so the dialog lists the choices in this
				// order, each mapped to the number the listener switches on.
				LinkedHashMap<CharSequence, Integer> options = new LinkedHashMap<CharSequence,Integer>();
				options.put("ALL", 1);
				options.put("Customers", 2);
				options.put("Groups", 3);
				options.put("Jobs & templates", 4);
				options.put("Routes", 5);
				options.put("Reports & templates", 6);


				CoreDialogs.choiceDialog(getActivity(), "Zap it?", options, new CoreDialogs.ChoiceListener() {

					@Override
					public void onSelected(int which) {
						// Cases match the numbers put in the map, e.g. choosing "Routes" gives 5
						// and clears only the route cache; 1 also clears caches with no option of
						// their own, such as users, vehicles, assets, articles, phrases, places,
						// activities and categories.
						switch(which) {
						case 1: // all
							core.client().getGroupCache().clear();
							core.client().getUserCache().clear();
							core.client().getVehicleCache().clear();
							core.client().getCustomerCache().clear();
							core.client().getCustomerCache().clearTemplates();
							core.client().getAssetCache().clear();
							core.client().getAssetCache().clearTypes();

							core.client().getJobCache().clear();
							core.client().getJobCache().clearTemplates();

							core.client().getRouteCache().clear();

							core.client().getWorkReportCache().clear();
							core.client().getWorkReportCache().clearTemplates();

							core.client().getArticleCache().clear();
							core.client().getPhraseCache().clear();
							core.client().getPlaceCache().clear();

							core.client().getActivityCache().clear();
							core.client().getCategoryCache().clear();
							break;

						case 2: // customers
							core.client().getCustomerCache().clear();
							break;

						case 3: // groups
							core.client().getGroupCache().clear();
							break;

						case 4: // jobs
							core.client().getJobCache().clear();
							core.client().getJobCache().clearTemplates();
							break;

						case 5: // routes
							core.client().getRouteCache().clear();
							break;

						case 6: // reports
							core.client().getWorkReportCache().clear();
							core.client().getWorkReportCache().clearTemplates();
							break;
						}
					}

				})
				.show();
			}

		});

		 // The first message runs at once, so the info text fills without waiting a second.
		 handler.sendEmptyMessage(MESSAGE_TIMED_TASK);
	}

	@Override
	public void onDestroy() {
		// Removing pending messages ends the refresh loop before the fragment is destroyed.
		handler.removeMessages(MESSAGE_TIMED_TASK);
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	private void showServiceInformation() {

		// Built as HTML and rendered through Html.fromHtml into the infoText view.
		String info = "";

		if (core.service() != null && core.service().getActiveReportTask() != null) {
			info += "Active report task: " + core.service().getActiveReportTask().getName() + "<br/>";
		}


		if (core.service() == null) {
			info += "Core service is null!<br/>";
		}
		if (core.client() == null) {
			info += "Core client is null!<br/>";
		} else {
			// Ages are whole seconds by integer division, e.g. a request 2500 ms ago shows "2s
			// ago".
			info += "Last request " + ((System.currentTimeMillis() - core.client().getLastRequestTimeStamp()) / 1000) + "s ago<br/>";
			info += "Last response " + ((System.currentTimeMillis() - core.client().getLastResponseTimeStamp()) / 1000) + "s ago<br/>";
			info += "Last successful report " + ((System.currentTimeMillis() - core.client().getLastSuccessfulReportTimeStamp()) / 1000) + "s ago<br/>";
		}

		if (core.service() != null) {
			if (core.client() != null) {

				info += "<h3>" + "General" + "</h3>";

				// Queue sizes are shown only when nonzero.
				if (core.client().getRestClient().getRequestQueueSize() > 0) {
					info += "<b>" + core.client().getRestClient().getRequestQueueSize() + "</b> requests in queue.<br/>";
				}

				if (core.service().getDocumentUploadQueue().size() > 0) {
					info += "<b>" + core.service().getDocumentUploadQueue().size() + "</b> documents in upload queue.<br/>";
				}

				if (core.service().isMaxAccuracy()) {
					info += "<b>" + "Max accuracy" + "</b>:";
					// Each flag bit is tested on its own and appends one word, e.g. power and user
					// bits set give "Max accuracy: power user".
					int flags = core.service().getMaxAccuracyFlags();
					if ((flags & CoreService.FLAG_MAXACCURACY_POWER) != 0) {
						info += " power";
					}
					if ((flags & CoreService.FLAG_MAXACCURACY_ACTIVITY) != 0) {
						info += " activity";
					}
					if ((flags & CoreService.FLAG_MAXACCURACY_USER) != 0) {
						info += " user";
					}
					if ((flags & CoreService.FLAG_MAXACCURACY_ISA_WARNING) != 0) {
						info += " ISA";
					}
					if ((flags & CoreService.FLAG_MAXACCURACY_VIEW) != 0) {
						info += " view";
					}
					info += "<br/>";
				}
			}

			info += "<h3>" + "Status handling" + "</h3>";

			info += "<p>";
			if (core.service().isAutoSelectNextDestination()) {
				info += "Next ";
			}
			if (core.service().isAutoUpdateJobResourceState()) {
				info += "State ";
			}
			if (core.service().isAutoUpdateLocked()) {
				info += "Locked";
			}
			info += "</p>";
			// Newlines become <br/> so the diagnostics keep their line breaks once rendered as
			// HTML.
			info += "<pre>" + core.service().getAutoStateHandler().getDiagnostics().replaceAll("\n", "<br/>") + "</pre>";
			info += "<p>Activity: " + core.service().getStatusActivitySource() + "</p>";

			info += "<h3>" + "Client Configuration" + "</h3>";
			info += "<p>";
			ClientConfiguration configuration = core.service().getClientConfiguration();
			if (configuration != null) {
				// The name is skipped when null or the literal text "null".
				if (configuration.getName() != null && !configuration.getName().equals("null")) {
					info += "Name: <b>" + configuration.getName() + "</b><br/>";
				}
				info += "Version: <b>" + configuration.getVersion() + "</b><br/>";
				info += "Update Interval: <b>" + configuration.getUpdateInterval() + "</b><br/>";
				info += "Update Distance: <b>" + configuration.getUpdateDistance() + "</b><br/>";
				info += "Track Interval: <b>" + configuration.getTrackLocationInterval() + "</b><br/>";
				info += "Track Distance: <b>" + configuration.getTrackLocationDistance() + "</b><br/>";
				info += "Report Interval: <b>" + configuration.getReportInterval() + "</b><br/>";
				info += "Report Distance: <b>" + configuration.getReportDistance() + "</b>";
				info += "</p>";
			} else {
				info += "<p>Default</p>";
			}
			if (core.client() != null) {
				info += "<h3>API Token</h3><p>" + core.client().getApiToken() + "</p>";
			}

			if (core.service().getGcmRegistration() != null) {
				info += "<h3>GCM Token</h3><p>" + core.service().getGcmRegistration().getRegistrationId(core.service()) + "</p>";
			}

		} else {
			info += "Service is offline.";
		}

		// getView() is null when the timer fires without a view; the text is then not updated.
		if (getView() != null) {
			((TextView)getView().findViewById(R.id.infoText)).setText(Html.fromHtml(info));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The upload starts only if the photo file exists.
		if (requestCode == REQUEST_PHOTO) {

			Log.d("CDN.test", "look i made dis");

			if (photoFile.exists()) {
				final Document document = new Document();
				document.setDescription("Uploaded from Android");

				new BackgroundTask(getActivity()) {

					@Override
					protected Void doInBackground(Void... v) {

						try {

							// Runs off the UI thread; a RestClientException is formatted into the
							// task's errorMessage field instead of propagating.
							UploadResponse answer = core.client().getDocumentCache().uploadDocument(document, photoFile);

							Log.d("CDN.test", "is photo en servero " + (answer.isSuccess() ? "ok " : "NO BUENO ") + answer.getDocument().getMimeType() + " " + answer.getDocument().getSize() + " " + answer.getDocument().getUuid());


						} catch (RestClientException e) {
							errorMessage = ErrorMessages.format(TestFragment.this.getActivity(), R.string.Failed, e, false);
						}

						return null;
					}

				}.progressDialog("I makes it fly...").cancelable().execute();
			}
		} else if (requestCode == REQUEST_GALLERY) {
			// Queries the MediaStore DATA column for the picked URI to turn it into a file path.
			Uri uri = data.getData();

			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
			try {
				cursor.moveToFirst();

				int column_index = cursor.getColumnIndex(projection[0]);
				String imgPath = cursor.getString(column_index);

				cursor.close();

				// Passes the path, and the current job's id when there is one, to
				// ImageUploadActivity.
				Intent i = new Intent(getActivity(), ImageUploadActivity.class);
				i.putExtra("path", imgPath);
				if (core.client().getJobCache().getCurrentJob() != null) {
					i.putExtra("jobId", core.client().getJobCache().getCurrentJob().getId());
				}

				startActivity(i);

			} finally {
				// The finally block closes the cursor whenever the query returned one.
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		// Every result, whatever the branch, is passed on to the superclass.
		super.onActivityResult(requestCode, resultCode, data);

	}

}
