// Stand-in for the Google Drive Android API (play-services-drive), whose service is gone: a working Drive kept in a
// folder on this machine, the system property drive.standin.dir or else <files dir>/drive-standin, with a
// folder in it for each account name.
// Each file is <id>.data (its contents) beside <id>.meta (title, mime type, modified date, trashed flag).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public final class Drive {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Drive.API");
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {}

    static File folder(GoogleApiClient client) {
        String dir = System.getProperty("drive.standin.dir");
        File folder = dir != null ? new File(dir) : new File(client.getContext().getFilesDir(), "drive-standin");
        if (client.getAccountName() != null)
            folder = new File(folder, client.getAccountName());
        folder.mkdirs();
        return folder;
    }

    static void close(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
