package it.fenbetra.mycars.callbacks;

/**
 * Implemented by the pager activities (Home, VehicleDetails) for their pages.
 */
public interface PagingCallback {
    void setPagingEnabled(boolean enabled);

    void showMessage(String message);

    void reloadFragments();
}
