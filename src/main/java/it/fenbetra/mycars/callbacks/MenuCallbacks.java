package it.fenbetra.mycars.callbacks;

/**
 * Implemented by every pager page; the hosting activity calls it when the page is shown, when the
 * page data must be reloaded and when the activity stops.
 */
public interface MenuCallbacks {
    void onRefresh();

    void reloadData();

    void cancelTasks();
}
