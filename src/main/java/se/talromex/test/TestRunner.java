package se.talromex.test;

import android.app.Activity;
import android.util.Log;
import android.widget.TextView;

import java.util.Map;

import se.talromex.Application;

/**
 * Runs a suite's tests one after another against the app's core on the thread that runs it (the
 * test screen starts it on its own thread). The status text shows the test running and then the
 * end of the run; the summary text shows the counts so far and each failure with its message.
 */
public class TestRunner implements Runnable {

	private final Suite suite;
	private final Activity activity;
	private TextView statusText;
	private TextView summaryText;

	public TestRunner(Suite suite, Activity activity) {
		this.suite = suite;
		this.activity = activity;
	}

	public void setStatusText(TextView statusText) {
		this.statusText = statusText;
	}

	public void setSummaryText(TextView summaryText) {
		this.summaryText = summaryText;
	}

	@Override
	public void run() {
		long start = System.currentTimeMillis();
		int count = suite.getTests().size();
		int number = 0;
		int passed = 0;
		int failed = 0;
		String failures = "";
		show(summaryText, "");
		for (Map.Entry<String, Suite.Test> test : suite.getTests().entrySet()) {
			number++;
			show(statusText, "Running " + number + "/" + count + ": " + test.getKey());
			try {
				test.getValue().run(Application.getCore());
				passed++;
				Log.d("CDN.test", "Passed: " + test.getKey());
			} catch (Exception | AssertionError e) {
				failed++;
				failures += "\nFAILED " + test.getKey() + ": " + e;
				Log.e("CDN.test", "Failed: " + test.getKey(), e);
			}
			show(summaryText, passed + " passed, " + failed + " failed" + failures);
		}
		show(statusText, "Done: " + count + " tests in " + (System.currentTimeMillis() - start) + " ms");
	}

	private void show(final TextView view, final String text) {
		if (view == null || activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				view.setText(text);
			}
		});
	}
}
