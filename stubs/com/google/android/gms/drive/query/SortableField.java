// Stand-in for the Google Drive Android API's SortableField (see com.google.android.gms.drive.Drive).
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.SortableMetadataField;

import java.util.Date;

public final class SortableField {

    public static final SortableMetadataField<Date> MODIFIED_DATE = () -> "modifiedDate";

    private SortableField() {}
}
