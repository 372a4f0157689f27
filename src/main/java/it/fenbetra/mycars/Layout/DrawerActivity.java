/*
 * Base activity that hosts subclass screens in a navigation-drawer layout. It turns each drawer
 * pick into either a page change on the CustomViewPager with id pager or a new activity. The
 * wanted page can also arrive as an int extra named fragmentId: onCreate marks the matching drawer
 * item, and onStart moves the pager and then removes the extra. VehicleDetails uses this to reopen
 * Home on the vehicles or documents page. BaseListFragment calls lockDrawer and unlockDrawer
 * around its action mode, and the drawer fields are set only once this onCreate has run.
 */
package it.fenbetra.mycars.Layout;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.navigation.NavigationView;

import it.fenbetra.mycars.Activities.About;
import it.fenbetra.mycars.Activities.Backup.ImportExport;
import it.fenbetra.mycars.Activities.Home.Home;
import it.fenbetra.mycars.Activities.LicenseUpgrade;
import it.fenbetra.mycars.Activities.PoI.PlacesOfInterest;
import it.fenbetra.mycars.Activities.Settings.SettingsActivity;
import it.fenbetra.mycars.Activities.VehicleDetails.VehicleDetails;
import it.fenbetra.mycars.LicenseManager;
import it.fenbetra.mycars.R;

public abstract class DrawerActivity extends AppCompatActivity {

    protected DrawerLayout drawerLayout;
    protected FrameLayout contentFrame;
    protected NavigationView navigationView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain content_frame, drawer_layout and navigation_view. The drawer
        // header must hold headerAppTitle and headerAccount, or the calls below throw
        // NullPointerException.
        setContentView(R.layout.drawer_activity);

        contentFrame = findViewById(R.id.content_frame);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation_view);

        // First view of the navigation drawer's header
        View headerView = navigationView.getHeaderView(0);
        TextView headerTitle = headerView.findViewById(R.id.headerAppTitle);
        LinearLayout headerAccount = headerView.findViewById(R.id.headerAccount);

        // The header shows the app title and hides the account block.
        headerTitle.setVisibility(View.VISIBLE);
        headerAccount.setVisibility(View.GONE);

        navigationView.setNavigationItemSelectedListener(item -> handleNavigationItem(item));

        // Vehicles is checked by default; a fragmentId extra overrides it below.
        navigationView.setCheckedItem(R.id.dr_vehicles);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("fragmentId")) {
            // The fallback dr_documents is used only when the key exists but holds no int.
            int fragmentId = extras.getInt("fragmentId", R.id.dr_documents);
            navigationView.setCheckedItem(fragmentId);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets content draw behind the status bar while the layout insets stay stable as the
            // system bars change.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    private boolean handleNavigationItem(MenuItem item) {
        // Looked up on every pick. In an activity with no view of id pager this is null, and every
        // pager move below is skipped.
        CustomViewPager pager = findViewById(R.id.pager);

        // Page indexes are 0 for vehicles and summary, 1 for documents and data, 2 for charges and
        // 3 for deadlines. Returning true marks the item as selected in the NavigationView;
        // unknown ids return false.
        switch (item.getItemId()) {
            case R.id.dr_vehicles: {
                // Home switches pages in place. VehicleDetails restarts Home with the page id as
                // an extra, which the new Home applies in onStart. Any other activity consumes the
                // pick without acting, and the drawer stays open.
                if(this instanceof Home) {
                    if (pager != null)
                        pager.setCurrentItem(0);
                    drawerLayout.closeDrawers();
                } else if(this instanceof VehicleDetails) {
                    Intent intent = new Intent(getBaseContext(), Home.class);
                    // NEW_TASK with CLEAR_TASK clears the existing task, so pressing back in the
                    // new Home does not return here; finish() ends this activity as well.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("fragmentId", R.id.dr_vehicles);
                    startActivity(intent);
                    finish();
                }
                return true;
            }
            case R.id.dr_summary: {
                if (pager != null)
                    pager.setCurrentItem(0);
                closeDrawer();
                return true;
            }
            case R.id.dr_documents: {
                if(this instanceof Home) {
                    if (pager != null)
                        pager.setCurrentItem(1);
                    closeDrawer();
                } else if(this instanceof VehicleDetails) {
                    Intent intent = new Intent(getBaseContext(), Home.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("fragmentId", R.id.dr_documents);
                    startActivity(intent);
                    finish();
                }
                return true;
            }
            case R.id.dr_charges: {
                if (pager != null)
                    pager.setCurrentItem(2);
                closeDrawer();
                return true;
            }
            case R.id.dr_deadlines: {
                if (pager != null)
                    pager.setCurrentItem(3);
                closeDrawer();
                return true;
            }
            case R.id.dr_data: {
                if (pager != null)
                    pager.setCurrentItem(1);
                closeDrawer();
                return true;
            }
            case R.id.dr_import_export: {
                closeDrawer();
                startActivity(new Intent(this, ImportExport.class));
                return true;
            }
            case R.id.dr_settings: {
                closeDrawer();
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            }
            case R.id.dr_about: {
                closeDrawer();
                startActivity(new Intent(this, About.class));
                return true;
            }
            case R.id.dr_poi: {
                closeDrawer();
                // Places of interest need both pro access and Google Play services. With pro
                // access but no services, nothing opens and no message is shown.
                if (LicenseManager.hasProAccess(this)) {
                    int errorCheck = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getBaseContext());
                    // 0 means Google Play services are available
                    if (errorCheck == ConnectionResult.SUCCESS)
                        startActivity(new Intent(this, PlacesOfInterest.class));
                } else {
                    Toast.makeText(this, getString(R.string.onlyPremiumLicense), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            case R.id.dr_pro: {
                closeDrawer();
                startActivity(new Intent(this, LicenseUpgrade.class));
                return true;
            }
        }

        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible. Removing the extra from the activity's
        // intent keeps a later onStart, such as after returning from Settings, from moving the
        // pager again.
        Intent intent = getIntent();
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("fragmentId")) {
            // Only vehicles, documents and deadlines move the pager; any other id is removed with
            // no effect.
            int fragmentId = extras.getInt("fragmentId", R.id.dr_vehicles);
            intent.removeExtra("fragmentId");
            CustomViewPager pager = findViewById(R.id.pager);
            if (fragmentId == R.id.dr_vehicles) {
                if (pager != null)
                    pager.setCurrentItem(0);
            } else if(fragmentId == R.id.dr_documents) {
                if (pager != null)
                    pager.setCurrentItem(1);
            } else if(fragmentId == R.id.dr_deadlines) {
                if (pager != null)
                    pager.setCurrentItem(3);
            }

        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null) {
            // Back is consumed only when a start-gravity drawer view exists and passes the
            // isDrawerOpen check. Otherwise the default back handling runs.
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawers();
                return;
            }
        }
        super.onBackPressed();
    }

    // Closes the open drawers
    private void closeDrawer() {
        drawerLayout.closeDrawers();
    }

    public final void unlockDrawer() {
        // Lets the user open the drawer again after lockDrawer.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public final void lockDrawer() {
        // Keeps the drawer closed: the user cannot open it, though code still can.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public final void checkNavigationItem(int resId) {
        // Only changes which item is marked checked; the selection listener is not called and no
        // navigation happens.
        navigationView.setCheckedItem(resId);
    }

}
