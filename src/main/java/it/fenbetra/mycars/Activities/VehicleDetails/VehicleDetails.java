/*
 * Shows one vehicle, whose id comes from the "vehicleId" intent extra, across four tabbed pages:
 * summary, data, charges and deadlines. A TabPagerAdapter builds these pages and receives a bundle
 * that carries the id. The drawer's matching items are made visible, and onResume checks the one
 * for the current tab. The visible page is refreshed through MenuCallbacks when it is selected and
 * when the activity resumes. reloadFragments and onStop send reload and cancel calls to every
 * stored page. The floating button passes its taps to the current page's ActivityCallbacks. Cached
 * license flags read in onResume can refresh the FAB setup or close the screen.
 */
package it.fenbetra.mycars.Activities.VehicleDetails;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import it.fenbetra.mycars.Database.DBAdapterVehicle;
import it.fenbetra.mycars.LicenseManager;
import it.fenbetra.mycars.Layout.CustomViewPager;
import it.fenbetra.mycars.Layout.DrawerActivity;
import it.fenbetra.mycars.Layout.FABScrollBehavior;
import it.fenbetra.mycars.Layout.TabPagerAdapter;
import it.fenbetra.mycars.Models.Vehicle;
import it.fenbetra.mycars.R;
import it.fenbetra.mycars.Utils.Logger;
import it.fenbetra.mycars.Utils.TabLayoutUtils;
import it.fenbetra.mycars.callbacks.ActionBarLockCallback;
import it.fenbetra.mycars.callbacks.ActivityCallbacks;
import it.fenbetra.mycars.callbacks.MenuCallbacks;
import it.fenbetra.mycars.callbacks.PagingCallback;

public final class VehicleDetails extends DrawerActivity implements ActionBarLockCallback, PagingCallback {
    private Long vehicleId;
    private CustomViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private FloatingActionButton fab;
    private CoordinatorLayout coordinatorLayout;
    private TabLayout tabLayout;
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        // Called when a page becomes selected: refresh it
        @Override
        public final void onPageSelected(int position) {
            // The page fragment is cast to MenuCallbacks, so every page must implement it, and a
            // null fragment is skipped.
            MenuCallbacks callbacks = (MenuCallbacks) VehicleDetails.this.pagerAdapter.getFragment(position);
            if (callbacks != null) {
                callbacks.onRefresh();
            }
        }

        @Override
        public final void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getLayoutInflater().inflate(R.layout.vehicle_details, this.contentFrame);
        this.coordinatorLayout = this.findViewById(R.id.coordinator);
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar ab = this.getSupportActionBar();
        assert ab != null;
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_menu);
        androidx.appcompat.app.ActionBarDrawerToggle mDrawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, this.drawerLayout, toolbar, R.string.drawerOpen, R.string.drawerClose);
        this.drawerLayout.addDrawerListener(mDrawerToggle);
        this.navigationView.getMenu().findItem(R.id.dr_summary).setVisible(true);
        this.navigationView.getMenu().findItem(R.id.dr_data).setVisible(true);
        this.navigationView.getMenu().findItem(R.id.dr_charges).setVisible(true);
        this.navigationView.getMenu().findItem(R.id.dr_deadlines).setVisible(true);
        if (this.getIntent().getExtras() != null) {
            this.vehicleId = this.getIntent().getExtras().getLong("vehicleId");
        }
        final Bundle bundle = new Bundle();
        // The same bundle goes to the adapter with the pages, giving each page the vehicle id.
        bundle.putLong("vehicleId", this.vehicleId);
        Vehicle vehicle = DBAdapterVehicle.getInstance(this).get(this.vehicleId);
        Logger.logVerbose("VehicleDetails", "Show vehicle: " + vehicle);
        if (vehicle != null) {
            this.setTitle(vehicle.getManufacturer() + " " + vehicle.getModel());
        }
        this.viewPager = findViewById(R.id.pager);
        // With four pages, a limit of 3 keeps every other page alive from any position, so pages
        // are not recreated while swiping.
        this.viewPager.setOffscreenPageLimit(3);
        this.viewPager.addOnPageChangeListener(this.pageChangeListener);
        final CharSequence[] tabTitles = new CharSequence[]{this.getResources().getString(R.string.summary),
                this.getResources().getString(R.string.data), this.getResources().getString(R.string.charges),
                this.getResources().getString(R.string.deadlines)};
        // The order must match tabTitles and the position-to-drawer mapping in onResume: index 0
        // is summary, 1 is data, 2 is charges and 3 is deadlines.
        final Fragment[] pages = new Fragment[]{new SummaryFragment(), new VehicleDetailsFragment(),
                new ChargesFragment(), new DeadlinesFragment()};
        this.pagerAdapter = new TabPagerAdapter(this.getSupportFragmentManager(), pages, tabTitles, bundle);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.tabLayout = this.findViewById(R.id.tabs);
        this.tabLayout.setupWithViewPager(this.viewPager);
        // Landscape uses fixed tabs and portrait uses scrollable ones. Any other orientation value
        // keeps the layout's default mode.
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.tabLayout.setTabMode(TabLayout.MODE_FIXED);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }
        this.fab = this.findViewById(R.id.fab);
        this.fab.setOnClickListener(view -> VehicleDetails.this.onFabClicked(view));
        updateFabBehavior();
    }

    private void onFabClicked(View view) {
        Fragment fragment = this.pagerAdapter.getFragment(this.viewPager.getCurrentItem());
        if (fragment != null && fragment instanceof ActivityCallbacks) {
            ((ActivityCallbacks) fragment).onAddClicked();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // SettingsFragment sets this flag when showFab changes, so on return the menu is rebuilt
        // and the FAB behavior is applied again.
        if (LicenseManager.getInstance().proLicenseCached) {
            this.invalidateOptionsMenu();
            this.updateFabBehavior();
        }
        if (LicenseManager.getInstance().premiumLicenseCached) {
            // Closes the screen with RESULT_OK, but the rest of this method still runs during this
            // call.
            this.setResult(RESULT_OK);
            this.finish();
        }
        // Maps the current pager position to its drawer item. A position outside 0 to 3 leaves the
        // drawer selection unchanged.
        switch (this.viewPager.getCurrentItem()) {
            case 0:
                this.selectMenuItem(R.id.dr_summary);
                break;
            case 1:
                this.selectMenuItem(R.id.dr_data);
                break;
            case 2:
                this.selectMenuItem(R.id.dr_charges);
                break;
            case 3:
                this.selectMenuItem(R.id.dr_deadlines);
                break;
        }
        MenuCallbacks callbacks = (MenuCallbacks) this.pagerAdapter.getFragment(this.viewPager.getCurrentItem());
        if (callbacks != null) {
            callbacks.onRefresh();
        }
    }

    @Override
    public final void onStop() {
        // Entries are read by key for keys 0 up to size minus 1, and each non-null one has its
        // background tasks cancelled before the activity stops.
        SparseArray callbacks = this.pagerAdapter.fragments;
        for (int i = 0, len = callbacks.size(); i < len; i++) {
            MenuCallbacks callback = (MenuCallbacks) callbacks.get(i);
            if (callback != null) {
                callback.cancelTasks();
            }
        }
        super.onStop();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void finish() {
        // Every exit, including the up arrow and back navigation that go through finish, reports
        // RESULT_OK to the caller.
        this.setResult(RESULT_OK);
        this.drawerLayout = null;
        super.finish();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.tabLayout.setTabMode(TabLayout.MODE_FIXED);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }
    }

    @Override
    public final void reloadFragments() {
        // Reloads the vehicle first, so an edited manufacturer or model updates the title before
        // each page reloads its data.
        Vehicle vehicle = DBAdapterVehicle.getInstance(this).get(this.vehicleId);
        if (vehicle != null) {
            this.setTitle(vehicle.getManufacturer() + " " + vehicle.getModel());
        }
        SparseArray callbacks = this.pagerAdapter.fragments;
        for (int i = 0, len = callbacks.size(); i < len; i++) {
            MenuCallbacks callback = (MenuCallbacks) callbacks.get(i);
            if (callback != null) {
                callback.reloadData();
            }
        }
    }

    @Override
    public final void setPagingEnabled(boolean enabled) {
        // Swiping and tab taps are locked or unlocked together, so the user cannot change pages by
        // either route.
        this.viewPager.setPagingEnabled(enabled);
        TabLayoutUtils.setTabsEnabled(this.tabLayout, enabled);
    }

    @Override
    public final void showMessage(String msg) {
        // The Snackbar needs the coordinator as its anchor, so no message is shown before the
        // layout is inflated.
        if (this.coordinatorLayout == null) {
            return;
        }
        Snackbar.make(this.coordinatorLayout, msg, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Copies the show-FAB setting into the FABScrollBehavior's hideOnScroll flag. It does nothing
     * when the button, its CoordinatorLayout params or its behavior is missing.
     */
    private void updateFabBehavior() {
        if (this.fab == null) {
            return;
        }
        final boolean showFab = LicenseManager.isShowFabEnabled(this);
        final CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) this.fab.getLayoutParams();
        if (lp != null) {
            final FABScrollBehavior fabBehavior = (FABScrollBehavior) lp.getBehavior();
            if (fabBehavior != null) {
                fabBehavior.hideOnScroll = showFab;
            }
        }
    }

    @Override
    public final void setFabVisible(boolean visible) {
        if (this.fab == null) {
            return;
        }
        // The button is shown only when the setting allows it and the caller asks for it; every
        // other combination hides it.
        if (LicenseManager.isShowFabEnabled(this) && visible) {
            this.fab.show();
        } else {
            this.fab.hide();
        }
    }

    private void selectMenuItem(int id) {
        this.navigationView.setCheckedItem(id);
    }
}
