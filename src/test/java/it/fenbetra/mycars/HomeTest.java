/*
 * Checks the app's entry point under Robolectric. The launcher intent must resolve to Home, and
 * Home must show two tabs. Each drawer item must then either switch Home's pager, start its own
 * screen (which must set up without finishing), or, for the pro-only item, start nothing and show
 * a toast.
 */
package it.fenbetra.mycars;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import it.fenbetra.mycars.Activities.About;
import it.fenbetra.mycars.Activities.Backup.ImportExport;
import it.fenbetra.mycars.Activities.Home.Home;
import it.fenbetra.mycars.Activities.LicenseUpgrade;
import it.fenbetra.mycars.Activities.Settings.SettingsActivity;
import it.fenbetra.mycars.Database.DBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The home screen: the launcher starts Home, whose drawer opens the other screens. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestDb.resetSingletons();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        DBHelper.getInstance(context).close();
    }

    @Test
    public void launcherStartsHomeWithTwoTabsAndTheDrawerOpensEachScreen() {
        // The package manager resolves the launcher activity declared for this package.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(Home.class.getName(), launch.getComponent().getClassName());
        Home home = Robolectric.buildActivity(Home.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        TabLayout tabs = home.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Vehicles", tabs.getTabAt(0).getText().toString());
        assertEquals("Documents", tabs.getTabAt(1).getText().toString());

        NavigationView drawer = home.findViewById(R.id.navigation_view);
        // The documents item switches the pager to tab 1 rather than starting a screen.
        drawer.getMenu().performIdentifierAction(R.id.dr_documents, 0);
        assertEquals(1, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
        // Each pair holds a drawer item id and the activity class that item must start.
        Object[][] items = {{R.id.dr_import_export, ImportExport.class}, {R.id.dr_settings, SettingsActivity.class},
                {R.id.dr_about, About.class}, {R.id.dr_pro, LicenseUpgrade.class}};
        for (Object[] item : items) {
            drawer.getMenu().performIdentifierAction((Integer) item[0], 0);
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(((Class<?>) item[1]).getName(), next.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) item[1], next).setup().get();
            assertFalse(screen.isFinishing());
            // Clears Home's queue so the next pass reads only the intent its own item started.
            shadowOf(home).clearNextStartedActivities();
        }

        // Without pro access this item starts nothing and only shows the premium-licence toast.
        drawer.getMenu().performIdentifierAction(R.id.dr_poi, 0);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(context.getString(R.string.onlyPremiumLicense), ShadowToast.getTextOfLatestToast());
    }
}
