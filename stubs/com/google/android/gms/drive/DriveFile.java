// Stand-in for the Google Drive Android API's DriveFile (see Drive): opens a file of the local Drive for reading, or
// deletes it.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public final class DriveFile {

    public static final int MODE_READ_ONLY = 268435456;

    public interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }

    private final DriveId driveId;

    DriveFile(DriveId driveId) {
        this.driveId = driveId;
    }

    /** Only reading is served (MODE_READ_ONLY). */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener) {
        // The mode and the progress listener are ignored: contents always open read-only, while
        // the real API also serves write modes and reports download progress.
        File data = new File(Drive.folder(client), driveId.id + ".data");
        try {
            DriveContents contents = new DriveContents(data, new FileInputStream(data), null);
            return PendingResults.immediatePendingResult(new DriveApi.DriveContentsResult(Status.RESULT_SUCCESS, contents));
        } catch (FileNotFoundException e) {
            return PendingResults.immediatePendingResult(new DriveApi.DriveContentsResult(new Status(CommonStatusCodes.ERROR, e.getMessage()), null));
        }
    }

    public PendingResult<Status> delete(GoogleApiClient client) {
        File folder = Drive.folder(client);
        boolean deleted = new File(folder, driveId.id + ".meta").delete();
        new File(folder, driveId.id + ".data").delete();
        return PendingResults.immediatePendingResult(deleted ? Status.RESULT_SUCCESS : new Status(CommonStatusCodes.ERROR));
    }
}
