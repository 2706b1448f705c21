// Stand-in for Play services Drive's DriveFile; no instance exists (see DriveApi).
package com.google.android.gms.drive;

public interface DriveFile extends DriveResource {
}
