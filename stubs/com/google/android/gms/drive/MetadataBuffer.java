// Stand-in for the Google Drive Android API's MetadataBuffer (see Drive): the files a query found, in order.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Releasable;

import java.util.Iterator;
import java.util.List;

public final class MetadataBuffer implements Iterable<Metadata>, Releasable {

    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    @Override
    public Iterator<Metadata> iterator() {
        return items.iterator();
    }

    @Override
    public void release() {
        items.clear();
    }
}
