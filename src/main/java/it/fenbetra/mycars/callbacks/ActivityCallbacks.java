package it.fenbetra.mycars.callbacks;

/**
 * Implemented by pages that add a record when the activity's FAB is clicked.
 */
public interface ActivityCallbacks {
    void onAddClicked();
}
