// Stand-in for the Google Drive Android API's DriveApi (see Drive): the root folder and new contents of the local Drive.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public final class DriveApi {

    DriveApi() {}

    /**
     * A new DriveFolder is returned on every call, and the client is ignored.
     */
    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder();
    }

    /** Contents to write, kept in a scratch file of the Drive folder until createFile or discard. */
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        // The .new scratch file is opened at once and the result is already finished. If the file
        // cannot be opened, the result carries an ERROR status and null contents.
        File file = new File(Drive.folder(client), UUID.randomUUID() + ".new");
        try {
            DriveContents contents = new DriveContents(file, null, new FileOutputStream(file));
            return PendingResults.immediatePendingResult(new DriveContentsResult(Status.RESULT_SUCCESS, contents));
        } catch (IOException e) {
            return PendingResults.immediatePendingResult(new DriveContentsResult(new Status(CommonStatusCodes.ERROR, e.getMessage()), null));
        }
    }

    public static final class MetadataBufferResult implements Result, Releasable {

        private final Status status;
        private final MetadataBuffer buffer;

        MetadataBufferResult(Status status, MetadataBuffer buffer) {
            this.status = status;
            this.buffer = buffer;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public MetadataBuffer getMetadataBuffer() {
            return buffer;
        }

        @Override
        public void release() {
            buffer.release();
        }
    }

    public static final class DriveContentsResult implements Result {

        private final Status status;
        private final DriveContents contents;

        DriveContentsResult(Status status, DriveContents contents) {
            this.status = status;
            this.contents = contents;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveContents getDriveContents() {
            return contents;
        }
    }
}
