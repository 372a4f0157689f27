package it.fenbetra.mycars.tasks;

import java.util.List;

/**
 * A page whose records are loaded by DataLoadTask: loadItems runs in the background,
 * onItemsLoaded on the UI thread with its result.
 */
public interface DataLoadListener<T> {
    List<T> loadItems();

    void onItemsLoaded(List<T> items);

    void reloadData();
}
