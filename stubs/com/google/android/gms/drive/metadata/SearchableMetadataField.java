// Stand-in for the Google Drive Android API's SearchableMetadataField (see com.google.android.gms.drive.Drive).
package com.google.android.gms.drive.metadata;

public interface SearchableMetadataField<T> extends MetadataField<T> {
}
