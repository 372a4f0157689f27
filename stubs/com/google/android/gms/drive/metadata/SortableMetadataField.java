// Stand-in for the Google Drive Android API's SortableMetadataField (see com.google.android.gms.drive.Drive).
package com.google.android.gms.drive.metadata;

public interface SortableMetadataField<T> extends MetadataField<T> {
}
