// Stand-in for Play services Drive's file picker builder; never handed out (see DriveApi).
package com.google.android.gms.drive;

import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

public interface OpenFileActivityBuilder {

	IntentSender build(GoogleApiClient client);
}
