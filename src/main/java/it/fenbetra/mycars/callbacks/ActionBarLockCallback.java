package it.fenbetra.mycars.callbacks;

/**
 * Implemented by the pager activities: list pages show or hide the activity's FAB through it
 * (hidden while an action mode runs).
 */
public interface ActionBarLockCallback {
    void setFabVisible(boolean visible);
}
