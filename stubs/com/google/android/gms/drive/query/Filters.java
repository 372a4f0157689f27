// Stand-in for the Google Drive Android API's Filters (see com.google.android.gms.drive.Drive).
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.SearchableMetadataField;

public final class Filters {

    private Filters() {}

    public static <T> Filter eq(SearchableMetadataField<T> field, T value) {
        // Fields the stub Metadata lacks read as null, never matching.
        return metadata -> value.equals(metadata.get(field));
    }

    public static Filter and(Filter filter, Filter... additionalFilters) {
        return metadata -> {
            if (!filter.matches(metadata)) return false;
            for (Filter other : additionalFilters)
                if (!other.matches(metadata)) return false;
            return true;
        };
    }
}
