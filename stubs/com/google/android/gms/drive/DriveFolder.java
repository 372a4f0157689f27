// Stand-in for the Google Drive Android API's DriveFolder (see Drive): the root of the local Drive, where files are
// found by query and created.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public final class DriveFolder {

    DriveFolder() {}

    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query) {
        List<Metadata> found = new ArrayList<>();
        Status status = Status.RESULT_SUCCESS;
        try {
            // Every file in the account's local folder counts as a child, so there are no nested
            // folders as in real Drive.
            for (File metaFile : Drive.folder(client).listFiles((dir, name) -> name.endsWith(".meta"))) {
                Metadata metadata = Metadata.read(metaFile);
                if (query.getFilter().matches(metadata)) found.add(metadata);
            }
            if (query.getSortOrder() != null) Collections.sort(found, query.getSortOrder());
        } catch (IOException | RuntimeException e) {
            status = new Status(CommonStatusCodes.ERROR, e.getMessage());
            found.clear();
        }
        return PendingResults.immediatePendingResult(new DriveApi.MetadataBufferResult(status, new MetadataBuffer(found)));
    }

    /** Saves the written contents as a new file titled and typed by the change set, modified now. */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents) {
        File folder = Drive.folder(client);
        // The id is a random UUID made locally, not one the Drive service issues.
        DriveId driveId = new DriveId(UUID.randomUUID().toString());
        contents.close();
        try {
            if (!contents.file.renameTo(new File(folder, driveId.id + ".data")))
                throw new IOException("Can't save " + contents.file);
            new Metadata(driveId, changeSet.title, changeSet.mimeType, new Date(), false).write(folder);
            return PendingResults.immediatePendingResult(new DriveFileResult(Status.RESULT_SUCCESS, driveId.asDriveFile()));
        } catch (IOException e) {
            return PendingResults.immediatePendingResult(new DriveFileResult(new Status(CommonStatusCodes.ERROR, e.getMessage()), null));
        }
    }

    public static final class DriveFileResult implements Result {

        private final Status status;
        private final DriveFile driveFile;

        DriveFileResult(Status status, DriveFile driveFile) {
            this.status = status;
            this.driveFile = driveFile;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveFile getDriveFile() {
            return driveFile;
        }
    }
}
