// Stand-in for Play services Drive's DriveId, the Parcelable the picker would return. The picker
// never runs here (see Drive), so no DriveId is ever created.
package com.google.android.gms.drive;

import android.os.Parcelable;

public abstract class DriveId implements Parcelable {
}
