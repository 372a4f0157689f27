// Stand-in for the Google Drive Android API's Metadata (see Drive): title, mime type, modified date and trashed flag
// of one file of the local Drive, read from and written to its <id>.meta file.
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.MetadataField;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class Metadata {

    private final DriveId driveId;
    private final Map<String, Object> values = new HashMap<>();

    Metadata(DriveId driveId, String title, String mimeType, Date modifiedDate, boolean trashed) {
        this.driveId = driveId;
        values.put("title", title);
        values.put("mimeType", mimeType);
        values.put("modifiedDate", modifiedDate);
        values.put("trashed", trashed);
    }

    /**
     * Only the four values kept here can be read; any other field gives null, while the real
     * Metadata answers for many more.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(MetadataField<T> field) {
        return (T) values.get(field.getName());
    }

    public String getMimeType() {
        return (String) values.get("mimeType");
    }

    public boolean isTrashed() {
        return (Boolean) values.get("trashed");
    }

    public Date getModifiedDate() {
        return (Date) values.get("modifiedDate");
    }

    public DriveId getDriveId() {
        return driveId;
    }

    static Metadata read(File metaFile) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(metaFile)) {
            properties.load(in);
        }
        String name = metaFile.getName();
        return new Metadata(new DriveId(name.substring(0, name.length() - ".meta".length())),
                properties.getProperty("title"), properties.getProperty("mimeType"),
                new Date(Long.parseLong(properties.getProperty("modifiedDate"))),
                Boolean.parseBoolean(properties.getProperty("trashed")));
    }

    void write(File folder) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("title", (String) values.get("title"));
        properties.setProperty("mimeType", getMimeType());
        properties.setProperty("modifiedDate", String.valueOf(getModifiedDate().getTime()));
        properties.setProperty("trashed", String.valueOf(isTrashed()));
        try (OutputStream out = new FileOutputStream(new File(folder, driveId.id + ".meta"))) {
            properties.store(out, null);
        }
    }
}
