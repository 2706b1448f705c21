// Stand-in for Play services Drive's file Metadata; no instance exists (see DriveApi).
package com.google.android.gms.drive;

import java.util.Date;

public abstract class Metadata {

	public abstract String getAlternateLink();

	public abstract String getTitle();

	public abstract String getMimeType();

	public abstract long getFileSize();

	public abstract Date getCreatedDate();
}
