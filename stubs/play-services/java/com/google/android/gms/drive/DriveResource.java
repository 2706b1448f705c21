// Stand-in for Play services Drive's DriveResource; no instance exists (see DriveApi).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface DriveResource {

	PendingResult<MetadataResult> getMetadata(GoogleApiClient client);

	interface MetadataResult extends Result {
		Metadata getMetadata();
	}
}
