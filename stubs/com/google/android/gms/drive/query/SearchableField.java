// Stand-in for the Google Drive Android API's SearchableField (see com.google.android.gms.drive.Drive).
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.SearchableMetadataField;

public final class SearchableField {

    public static final SearchableMetadataField<String> TITLE = () -> "title";
    public static final SearchableMetadataField<String> MIME_TYPE = () -> "mimeType";

    private SearchableField() {}
}
