// Stand-in for Play services Drive's DriveApi. Only reachable from onConnected, which a client
// with Drive.API never gets (see Drive), so both calls fail loudly instead of faking a file.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

public final class DriveApi {

	DriveApi() {
	}

	public OpenFileActivityBuilder newOpenFileActivityBuilder() {
		throw new IllegalStateException("Google Drive is not available");
	}

	public DriveFile getFile(GoogleApiClient client, DriveId driveId) {
		throw new IllegalStateException("Google Drive is not available");
	}
}
