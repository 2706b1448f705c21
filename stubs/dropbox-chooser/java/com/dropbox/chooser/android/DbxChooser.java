// Stand-in for the Dropbox Chooser (com.dropbox.chooser.android.DbxChooser), which no registry
// serves. The chooser cannot be launched here: launch() answers the request at once with
// RESULT_CANCELED through the activity's own onActivityResult, so no file is ever chosen.
package com.dropbox.chooser.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import java.lang.reflect.Method;
import java.util.Map;

public class DbxChooser {

	public enum ResultType {
		PREVIEW_LINK
	}

	public DbxChooser(String appKey) {
	}

	public DbxChooser forResultType(ResultType resultType) {
		return this;
	}

	public void launch(Activity activity, int requestCode) {
		PendingIntent result = activity.createPendingResult(requestCode, new Intent(),
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		try {
			if (result != null) {
				result.send(Activity.RESULT_CANCELED);
			} else {
				// no pending result to send (a host may give none): the answer goes to onActivityResult itself
				Method answer = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
				answer.setAccessible(true);
				answer.invoke(activity, requestCode, Activity.RESULT_CANCELED, null);
			}
		} catch (PendingIntent.CanceledException | ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A chosen file. The activity builds one only from a RESULT_OK answer, which this stand-in
	 * never gives.
	 */
	public static class Result {

		public Result(Intent intent) {
			throw new IllegalStateException("Dropbox Chooser is not available");
		}

		// Unreachable: no Result can be constructed.
		public String getName() {
			return null;
		}

		public Uri getLink() {
			return null;
		}

		public Map<String, Uri> getThumbnails() {
			return null;
		}

		public long getSize() {
			return 0;
		}
	}
}
