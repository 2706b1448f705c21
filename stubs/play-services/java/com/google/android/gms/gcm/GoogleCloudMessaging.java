// Stand-in for Play services' GoogleCloudMessaging (com.google.android.gms:play-services-gcm),
// which no registry serves. No push service is reached: the app's own polling keeps it up to date.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public void unregister() throws IOException {
	}
}
