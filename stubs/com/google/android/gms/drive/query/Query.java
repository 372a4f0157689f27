// Stand-in for the Google Drive Android API's Query (see com.google.android.gms.drive.Drive): all its filters must
// match; the sort order may be null.
package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.List;

public final class Query {

    private final Filter filter;
    private final SortOrder sortOrder;

    Query(Filter filter, SortOrder sortOrder) {
        this.filter = filter;
        this.sortOrder = sortOrder;
    }

    public Filter getFilter() {
        return filter;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public static final class Builder {

        private final List<Filter> filters = new ArrayList<>();
        private SortOrder sortOrder;

        public Builder addFilter(Filter filter) {
            filters.add(filter);
            return this;
        }

        public Builder setSortOrder(SortOrder sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        public Query build() {
            List<Filter> all = new ArrayList<>(filters);
            return new Query(metadata -> {
                for (Filter filter : all)
                    if (!filter.matches(metadata)) return false;
                return true;
            }, sortOrder);
        }
    }
}
