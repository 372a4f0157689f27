/*
 * Shared base for list fragments that let the user select rows in a contextual action mode. The
 * mode callbacks lock the host DrawerActivity's drawer, turn off paging through PagingCallback,
 * hide the FAB through ActionBarLockCallback and disable swipeRefresh while the mode is shown,
 * then reverse these in onDestroyActionMode. Each activity hook runs only if the host implements
 * the matching interface, and is skipped otherwise. Subclasses start background work through
 * executeTask, so cancelTasks can later stop whatever is still running. They reach the database
 * through the adapter getters.
 */
package it.fenbetra.mycars.Layout;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.fenbetra.mycars.Annotations.RestClient;
import it.fenbetra.mycars.Database.DBAdapterCharge;
import it.fenbetra.mycars.Database.DBAdapterDbLog;
import it.fenbetra.mycars.Database.DBAdapterDeadline;
import it.fenbetra.mycars.Database.DBAdapterDocument;
import it.fenbetra.mycars.Database.DBAdapterVehicle;
import it.fenbetra.mycars.R;
import it.fenbetra.mycars.callbacks.ActionBarLockCallback;
import it.fenbetra.mycars.callbacks.MenuCallbacks;
import it.fenbetra.mycars.callbacks.PagingCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for list fragments with a contextual action mode. While the mode is active, paging, the
 * FAB and swipe refresh are disabled and the drawer lock mode changes. onDestroyActionMode
 * turns paging and the FAB back on, and swipe refresh as the fragments set it up.
 */
public abstract class BaseListFragment extends Fragment implements ActionMode.Callback, MenuCallbacks {

    /**
     * Every task handed to executeTask, in start order; cancelTasks walks this list.
     */
    private List<AsyncTask> asyncTasks = new ArrayList<>();
    /**
     * Non-null only from the first onPrepareActionMode until onDestroyActionMode, so it tells
     * whether a mode is on screen.
     */
    protected ActionMode actionMode;
    /**
     * Edit action of the edit_delete menu, kept so it can be changed after onCreateActionMode has
     * built the menu.
     */
    protected MenuItem editMenuItem;
    protected CoordinatorLayout coordinatorLayout;
    protected SwipeRefreshLayout swipeRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Captured here, because this runs after onCreateActionMode and again on each
        // invalidate().
        actionMode = mode;
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // For a color attribute, the resolved data field holds the color int. The status bar
            // keeps this tint while the mode is shown, and restoreStatusBarColor later sets it
            // back to colorPrimaryDark.
            TypedValue tv = new TypedValue();
            getActivity().getTheme().resolveAttribute(R.attr.statusBarColor, tv, true);
            int statusBarColor = tv.data;
            getActivity().getWindow().setStatusBarColor(statusBarColor);
        }

        // The cast throws ClassCastException if getActivity() returns an activity that is not a
        // DrawerActivity. Only null is tolerated.
        DrawerActivity drawerActivity = (DrawerActivity)getActivity();
        if(drawerActivity != null)
            drawerActivity.lockDrawer();

        setMainUiEnabled(false);
        setFabVisible(false);
        // Nothing in this class assigns swipeRefresh, so it stays null unless a subclass sets it.
        if(swipeRefresh != null)
            swipeRefresh.setEnabled(false);

        // Returning false tells the framework this call did not change the menu.
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.edit_delete, menu);
        editMenuItem = menu.findItem(R.id.action_edit);
        // The mode opens with one row selected, so the title starts at a count of 1.
        updateSelectionTitle(mode, 1);
        // Returning true lets the mode start; false would cancel it.
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The color reset is posted to run 400 ms later on the thread that created the
            // Handler. By then the fragment may have lost its activity, which
            // restoreStatusBarColor catches.
            new Handler().postDelayed(this::restoreStatusBarColor, 400);
        }

        DrawerActivity drawerActivity = (DrawerActivity)getActivity();
        if(drawerActivity != null)
            drawerActivity.unlockDrawer();

        setMainUiEnabled(true);
        setFabVisible(true);
        // Swipe refresh comes back only in mock mode, whatever its state was before the mode
        // started.
        if(swipeRefresh != null)
            swipeRefresh.setEnabled(RestClient.isMockMode());
        actionMode = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.empty, menu);
    }

    private void setMainUiEnabled(boolean isEnabled) {
        FragmentActivity activity = getActivity();
        if(activity != null && activity instanceof PagingCallback) {
            ((PagingCallback) activity).setPagingEnabled(isEnabled);
        }
    }

    public final void showMessage(String message) {
        FragmentActivity activity = getActivity();
        if(activity != null && activity instanceof PagingCallback) {
            ((PagingCallback) activity).showMessage(message);
        }
    }

    protected final void setFabVisible(boolean visible) {
        FragmentActivity activity = getActivity();
        if(activity != null && activity instanceof ActionBarLockCallback) {
            ((ActionBarLockCallback) activity).setFabVisible(visible);
        }
    }

    protected final void updateSelectionTitle(ActionMode mode, int currentCount) {
        // Picks the plural form of selected for currentCount and passes the count again as the
        // format argument. For example, 3 selects the form for 3 and fills it with 3.
        mode.setTitle(getResources().getQuantityString(R.plurals.selected, currentCount, currentCount));
    }

    /**
     * The task is recorded before it starts, so cancelTasks can reach it while it runs. AsyncTask
     * throws IllegalStateException if the same task is executed twice.
     */
    protected final <T extends AsyncTask> void executeTask(T task) {
        asyncTasks.add(task);
        // A raw execute() would pass an Object[], which the Void... tasks cannot take.
        task.execute(new Void[0]);
    }

    /**
     * These adapters pass the application context. getActivity() must be non-null when they are called.
     */
    protected final DBAdapterDbLog getDbLogAdapter() {
        return DBAdapterDbLog.getInstance(getActivity().getApplicationContext());
    }

    protected final DBAdapterVehicle getVehicleAdapter() {
        return DBAdapterVehicle.getInstance(getActivity().getApplicationContext());
    }

    protected final DBAdapterDocument getDocumentAdapter() {
        return DBAdapterDocument.getInstance(getActivity().getApplicationContext());
    }

    public final DBAdapterCharge getChargeAdapter() {
        return DBAdapterCharge.getInstance(getActivity().getApplicationContext());
    }

    protected final DBAdapterDeadline getDeadlineAdapter() {
        return DBAdapterDeadline.getInstance(getActivity().getApplicationContext());
    }

    /**
     * Any exception is printed and dropped, including the NullPointerException thrown when
     * getActivity() is null because the fragment detached before the delayed call ran.
     */
    private void restoreStatusBarColor() {
        try {
            TypedValue tv = new TypedValue();
            getActivity().getTheme().resolveAttribute(R.attr.colorPrimaryDark, tv, true);
            int statusBarColor = tv.data;
            getActivity().getWindow().setStatusBarColor(statusBarColor);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void cancelTasks() {
        // Only RUNNING tasks are cancelled, with interruption allowed; PENDING and FINISHED ones
        // are left as they are.
        for (AsyncTask task : asyncTasks) {
            if(task != null && task.getStatus() == AsyncTask.Status.RUNNING)
                task.cancel(true);
        }
    }

}
