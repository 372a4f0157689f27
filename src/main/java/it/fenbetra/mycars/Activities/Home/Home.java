package it.fenbetra.mycars.Activities.Home;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import it.fenbetra.mycars.AdBanner;
import it.fenbetra.mycars.ChangelogDialog;
import it.fenbetra.mycars.Database.DBAdapterAlarm;
import it.fenbetra.mycars.Exceptions.OperationNotAllowedException;
import it.fenbetra.mycars.LicenseManager;
import it.fenbetra.mycars.Layout.CustomViewPager;
import it.fenbetra.mycars.Layout.DrawerActivity;
import it.fenbetra.mycars.Layout.FABScrollBehavior;
import it.fenbetra.mycars.Layout.TabPagerAdapter;
import it.fenbetra.mycars.R;
import it.fenbetra.mycars.Utils.TabLayoutUtils;
import it.fenbetra.mycars.billing.BillingCallbacks;
import it.fenbetra.mycars.billing.BillingManager;
import it.fenbetra.mycars.billing.BillingUpdatesListener;
import it.fenbetra.mycars.callbacks.ActionBarLockCallback;
import it.fenbetra.mycars.callbacks.ActivityCallbacks;
import it.fenbetra.mycars.callbacks.MenuCallbacks;
import it.fenbetra.mycars.callbacks.PagingCallback;
import it.fenbetra.mycars.tasks.DataLoadListener;

/**
 * Start screen with the vehicles and documents tabs. It also drives billing, banner ads and the
 * FAB according to the license state.
 */
public final class Home extends DrawerActivity implements BillingCallbacks, ActionBarLockCallback, PagingCallback {

	private BillingManager billingHelper;

	private TabPagerAdapter pagerAdapter;
	private CustomViewPager viewPager;
	private TabLayout tabLayout;
	private FloatingActionButton fab;
	private AdView adView;
	/* Snackbar */
	private CoordinatorLayout coordinatorLayout;

	/* PageChangeListener */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public final void onPageSelected(int position) {
			// The cast assumes every page implements MenuCallbacks. A null result means that page
			// has no fragment yet.
			final MenuCallbacks pageCallbacks = (MenuCallbacks) pagerAdapter.getFragment(position);
			if (pageCallbacks != null)
				pageCallbacks.onRefresh();
		}

		@Override
		public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public final void onPageScrollStateChanged(int state) {

		}
	};

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		/*
		This method is called when the activity is first created.
		This is where most initialization should go.
		*/
		super.onCreate(savedInstanceState);

		final android.view.LayoutInflater inflater = getLayoutInflater();
		final android.view.ViewGroup contentFrameLayout = contentFrame;
		inflater.inflate(R.layout.home, contentFrameLayout);

		final BillingUpdatesListener purchListener = new BillingUpdatesListener(this, getBaseContext());
		billingHelper = new BillingManager(this, purchListener);

		final ChangelogDialog changelogDialog = new ChangelogDialog(this);
		// Runs once per increase in version code. The changelog is skipped on first run, but
		// alarms are still rebuilt.
		final boolean newerThanLastKnownVersion = changelogDialog.lastVersionCode < changelogDialog.currentVersionCode;
		if (newerThanLastKnownVersion) {
			// Show changelog popup
			if (!changelogDialog.isFirstRun()) {
				changelogDialog.getDialog(changelogDialog.isFirstRun()).show();
			}
			// Force alarms recreate & resubscription
			try {
				// Existing alarms are unscheduled before being recreated and scheduled again, so
				// none are left from the previous rows.
				DBAdapterAlarm.unscheduleAlarms(this);
				DBAdapterAlarm.recreateAllAlarms(this);
				DBAdapterAlarm.scheduleAlarms(this);
			} catch (OperationNotAllowedException ignored) {
				// ignored
			}
		}

		// setup coordinator
		coordinatorLayout = findViewById(R.id.coordinator);

		// Toolbar
		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		assert actionBar != null;
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
		// Navigation drawer toggle (which changes the hamburger into an arrow)
		final androidx.appcompat.app.ActionBarDrawerToggle mDrawerToggle = new
				androidx.appcompat.app.ActionBarDrawerToggle(getParent(), drawerLayout, toolbar, R.string.drawerOpen, R.string.drawerClose);
		drawerLayout.addDrawerListener(mDrawerToggle);

		// hide unnecessary items
		navigationView.getMenu().findItem(R.id.dr_summary).setVisible(false);
		navigationView.getMenu().findItem(R.id.dr_data).setVisible(false);
		navigationView.getMenu().findItem(R.id.dr_charges).setVisible(false);
		navigationView.getMenu().findItem(R.id.dr_deadlines).setVisible(false);

		// Setup pager and pages
		viewPager = findViewById(R.id.pager);
		viewPager.addOnPageChangeListener(pageChangeListener);

		final CharSequence[] pagesTitles = {
				getResources().getString(R.string.vehicles),
				getResources().getString(R.string.documents)
		};
		final Fragment[] pages = {
				new VehiclesFragment(),
				new DocumentsFragment()
		};
		// tab layout with pager adapter
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), pages, pagesTitles, null);
		viewPager.setAdapter(pagerAdapter);
		tabLayout = findViewById(R.id.tabs);
		// add pages to tabs
		tabLayout.setupWithViewPager(viewPager);

		// FAB click listener
		fab = findViewById(R.id.fab);
		fab.setOnClickListener(view -> onFabClick(view));
		updateFabBehavior();
	}

	private void onFabClick(final View v) {
		final Fragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
		if (fragment != null && fragment instanceof ActivityCallbacks)
			((ActivityCallbacks) fragment).onAddClicked();
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Connect only from state 0, so a resume does not restart a helper that is already past
		// that state.
		if (billingHelper != null && billingHelper.connectionState == 0)
			billingHelper.connect();
		// The ads are updated before adView.resume(), so a banner created here also receives that call.
		updateAds();

		if (adView != null)
			adView.resume();
		// Cached license flags are consumed: they are reset before use, so this work runs only on
		// the first resume after the change.
		if (LicenseManager.getInstance().proLicenseCached) {
			LicenseManager.getInstance().proLicenseCached = false;
			invalidateOptionsMenu();
			updateFabBehavior();
		}
		// notify the current page
		final MenuCallbacks pageCallbacks = (MenuCallbacks) pagerAdapter.getFragment(viewPager.getCurrentItem());
		if (pageCallbacks != null)
			pageCallbacks.onRefresh();
		// A premium change notifies every created page, not just the visible one.
		if (LicenseManager.getInstance().premiumLicenseCached) {
			LicenseManager.getInstance().premiumLicenseCached = false;
			// update ALL fragments callbacks
			SparseArray<Fragment> fragments = pagerAdapter.fragments;
			// SparseArray.get takes a key, not a position. This loop reaches every page only while
			// the keys are exactly 0..size-1.
			for (int index = 0, size = fragments.size(); index < size; index++) {
				MenuCallbacks callbacks = (MenuCallbacks) fragments.get(index);
				if (callbacks != null)
					callbacks.reloadData();
			}
		}
		// A restored backup is consumed the same way: every created page reloads its data.
		if (LicenseManager.getInstance().backupRestored) {
			LicenseManager.getInstance().backupRestored = false;
			reloadFragments();
		}
	}

	@Override
	public final void onPause() {
		/*
		Called when the system is about to start resuming another activity.
		This method is typically used to commit unsaved changes to persistent data,
		stop animations and other things that may be consuming CPU, and so on.
		*/
		if (adView != null)
			adView.pause();
		super.onPause();
	}

	@Override
	public final void onStop() {
		/*
		Called when the activity is no longer visible to the user, because another activity has been resumed and is covering this one.
		This may happen because a new activity is being started, an existing one is being brought in front of this one, or this one is being destroyed.
		*/
		// notify all fragments
		SparseArray<Fragment> fragments = pagerAdapter.fragments;
		// Pages are told about the stop before the activity's own onStop runs.
		for (int index = 0, size = fragments.size(); index < size; index++) {
			MenuCallbacks callbacks = (MenuCallbacks) fragments.get(index);
			if (callbacks != null)
				callbacks.cancelTasks();
		}
		super.onStop();
	}

	@Override
	public final void onDestroy() {
		if (billingHelper != null)
			billingHelper.destroy();
		if (adView != null)
			adView.destroy();
		super.onDestroy();
	}

	// callbacks

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home, menu);
		return true;
	}


	@Override
	public final void reloadFragments() {
		// update ALL fragments
		SparseArray<Fragment> fragments = pagerAdapter.fragments;
		for (int index = 0, size = fragments.size(); index < size; index++) {
			Fragment f = fragments.get(index);
			if (f != null && f instanceof DataLoadListener)
				((DataLoadListener) f).reloadData();
		}
	}

	@Override
	public final void setPagingEnabled(boolean canSwipe) {
		// Pager swipes and tab taps are locked or unlocked together.
		viewPager.setPagingEnabled(canSwipe);
		TabLayoutUtils.setTabsEnabled(tabLayout, canSwipe);
	}

	@Override
	public final void showMessage(final String errMsg) {
		// Messages are dropped if the coordinator layout was not found.
		if (coordinatorLayout != null)
			Snackbar.make(coordinatorLayout, errMsg, Snackbar.LENGTH_SHORT).show();
	}

	@Override
	public final void onPurchaseCompleted() {
		updateAds();
	}

	@Override
	public final void onPurchasesLoaded() {
		updateAds();
	}

	private void updateFabBehavior() {
		if (fab != null) {
			// hideOnScroll follows the show-FAB setting, and the behaviour is changed only when
			// one is attached to the layout params.
			boolean showFab = LicenseManager.isShowFabEnabled(this);

			final CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
			if (params != null) {
				FABScrollBehavior behavior = (FABScrollBehavior) params.getBehavior();
				if (behavior != null)
					behavior.hideOnScroll = showFab;
			}
		}
	}

	@Override
	public final void setFabVisible(final boolean visible) {

		if (fab == null)
			return;
		// The FAB appears only when the setting allows it and the caller asks for it. Otherwise it
		// is hidden.
		if (LicenseManager.isShowFabEnabled(this) && visible)
			fab.show();
		else
			fab.hide();
	}

	/* Load & set AdBanner for non-pro users, and deletes it for pro users */
	private void updateAds() {
		// assume pro users will not use ads, and simply don't show adBanner
		boolean noAds = LicenseManager.hasProAccess(this);

		// if we have to add it add new ads to layout
		if (!noAds && adView == null) {
			final FrameLayout adContainer = findViewById(R.id.adsLayout);
			// showAdBanner
			adView = AdBanner.addBannerAd(adContainer, getApplicationContext());
		} else if (noAds && adView != null) {
			// remove if ads not needed anymore (pro purchase)
			adView.destroy();
			// adView stays non-null after hiding. A later call without pro access therefore
			// neither adds a new banner nor shows this one again.
			adView.setVisibility(View.GONE);
		}
	}

}
