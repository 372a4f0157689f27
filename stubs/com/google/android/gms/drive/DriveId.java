// Stand-in for the Google Drive Android API's DriveId (see Drive): names one file of the local Drive.
package com.google.android.gms.drive;

public final class DriveId {

    final String id;

    DriveId(String id) {
        this.id = id;
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }
}
