// Stand-in for the Google Drive Android API's SortOrder (see com.google.android.gms.drive.Drive).
// As a Comparator (the stand-in's own) it orders the files that a query found.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.metadata.SortableMetadataField;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class SortOrder implements Comparator<Metadata> {

    private final List<SortableMetadataField<?>> fields;

    SortOrder(List<SortableMetadataField<?>> fields) {
        this.fields = fields;
    }

    /** Each field sorts descending (the only order the app asks for); later fields break ties. */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int compare(Metadata a, Metadata b) {
        for (SortableMetadataField<?> field : fields) {
            int order = ((Comparable) b.get(field)).compareTo(a.get(field));
            if (order != 0) return order;
        }
        return 0;
    }

    public static final class Builder {

        private final List<SortableMetadataField<?>> fields = new ArrayList<>();

        public Builder addSortDescending(SortableMetadataField<?> sortField) {
            fields.add(sortField);
            return this;
        }

        public SortOrder build() {
            return new SortOrder(fields);
        }
    }
}
