// Stand-in for the Google Drive Android API's DriveContents (see Drive): the stream of a file opened for reading,
// or of new contents being written.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public final class DriveContents {

    final File file;
    private final InputStream inputStream;
    private final OutputStream outputStream;

    DriveContents(File file, InputStream inputStream, OutputStream outputStream) {
        this.file = file;
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    void close() {
        Drive.close(inputStream);
        Drive.close(outputStream);
    }

    /** Closes the contents; new contents that were never saved are thrown away. */
    public void discard(GoogleApiClient client) {
        close();
        if (outputStream != null) file.delete();
    }
}
