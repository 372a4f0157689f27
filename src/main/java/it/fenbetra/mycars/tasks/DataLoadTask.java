package it.fenbetra.mycars.tasks;

import android.os.AsyncTask;

import java.util.List;

/**
 * Loads a page's records off the UI thread through its DataLoadListener.
 */
public class DataLoadTask<T> extends AsyncTask<T, Void, List<T>> {

    private final DataLoadListener<T> listener;

    public DataLoadTask(DataLoadListener<T> listener) {
        this.listener = listener;
    }

    @Override
    protected List<T> doInBackground(T... params) {
        return listener.loadItems();
    }

    @Override
    protected void onPostExecute(List<T> items) {
        listener.onItemsLoaded(items);
    }
}
