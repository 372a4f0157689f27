// Stand-in for the Google Drive Android API's MetadataField (see com.google.android.gms.drive.Drive): a metadata
// value by name.
package com.google.android.gms.drive.metadata;

public interface MetadataField<T> {

    String getName();
}
