/*
 * Follows the licence upgrade path: Home starts and restores purchases, the drawer opens
 * LicenseUpgrade, its product row's buy button runs a purchase, and LicenseManager's flags decide
 * whether Home shows a banner ad. The PaidBilling call made before startHome sets what billing
 * answers. tearDown calls PaidBilling.unpaid and closes the database. homeController is kept so
 * openUpgrade can pause and stop Home, and a test can later restart and resume it. That return to
 * Home is when Home picks up a licence change.
 */
package it.fenbetra.mycars.Upgrade;

import it.fenbetra.mycars.TestDb;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.PaidBilling;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import it.fenbetra.mycars.Activities.Home.Home;
import it.fenbetra.mycars.Activities.LicenseUpgrade;
import it.fenbetra.mycars.Database.DBHelper;
import it.fenbetra.mycars.LicenseManager;
import it.fenbetra.mycars.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The upgrade screen, the purchase restore at start and the banner ad, on the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private Context context;
    /**
     * Set by startHome; openUpgrade and the tests move Home through its lifecycle with it, so
     * startHome must run first.
     */
    private ActivityController<Home> homeController;

    @Before
    public void setUp() throws Exception {
        TestDb.resetSingletons();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        PaidBilling.unpaid();
        DBHelper.getInstance(context).close();
    }

    private Home startHome() {
        homeController = Robolectric.buildActivity(Home.class).setup();
        ShadowLooper.idleMainLooper();
        return homeController.get();
    }

    /** The banner in Home's ads frame, or null when none is showing. */
    static AdView shownBanner(Home home) {
        // Only a visible AdView counts: a hidden one left in the frame still gives null.
        ViewGroup ads = home.findViewById(R.id.adsLayout);
        for (int i = 0; i < ads.getChildCount(); i++)
            if (ads.getChildAt(i) instanceof AdView && ads.getChildAt(i).getVisibility() == View.VISIBLE)
                return (AdView) ads.getChildAt(i);
        return null;
    }

    /** Drawer → Upgrade: the screen lists the products that billing answers. */
    private RecyclerView openUpgrade(Home home) {
        ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.dr_pro, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(LicenseUpgrade.class.getName(), intent.getComponent().getClassName());
        // Pauses and stops Home as Android does when another screen covers it, so the later
        // restart, start and resume replay the return to Home.
        homeController.pause().stop();
        LicenseUpgrade upgrade = Robolectric.buildActivity(LicenseUpgrade.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = upgrade.findViewById(R.id.skusList);
        // The list has no real window size, so it is measured and laid out by hand at 480 by 800;
        // until then no view holders exist for findViewHolderForAdapterPosition.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private static Button buyButton(RecyclerView list) {
        // Position 1 is the product row; position 0 is the one-time purchases header.
        return list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.state_button);
    }

    @Test
    public void unpaidUpgradeListsPremiumAndBuyGrantsNothing() {
        Home home = startHome();
        assertNotNull("banner without pro access", shownBanner(home));

        RecyclerView list = openUpgrade(home);
        // Two items: the header row and the one product billing answers.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(context.getString(R.string.oneTimePurchases), text(list, 0, R.id.title));
        assertEquals("premium_license", text(list, 1, R.id.title));
        assertEquals("1.00 €", text(list, 1, R.id.price));
        assertEquals(context.getString(R.string.buy), buyButton(list).getText().toString());

        // Without completePurchases the purchase grants nothing, so both licence checks stay false
        // and the button still reads buy.
        buyButton(list).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(LicenseManager.hasPremiumLicense(context));
        assertFalse(LicenseManager.hasProAccess(context));
        assertEquals(context.getString(R.string.buy), buyButton(list).getText().toString());

        // Coming back to Home after a failed purchase must leave the banner showing.
        homeController.restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertNotNull(shownBanner(home));
    }

    @Test
    public void paidPurchaseRecordsLicenceAndRefreshesHome() {
        // Lets the purchase flow complete, so the buy click grants the premium licence.
        PaidBilling.completePurchases();
        Home home = startHome();
        RecyclerView list = openUpgrade(home);

        buyButton(list).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(LicenseManager.hasPremiumLicense(context));
        assertTrue(LicenseManager.hasProAccess(context));
        assertEquals(context.getString(R.string.bought), buyButton(list).getText().toString());
        // The purchase leaves a cached flag that Home reads when it resumes.
        assertTrue(LicenseManager.getInstance().premiumLicenseCached);

        // Back on Home: the cached flags are consumed and the banner is gone.
        homeController.restart().start().resume();
        ShadowLooper.idleMainLooper();
        // Resuming Home clears both cached flags and hides the banner.
        assertFalse(LicenseManager.getInstance().premiumLicenseCached);
        assertFalse(LicenseManager.getInstance().proLicenseCached);
        assertNull(shownBanner(home));
    }

    @Test
    public void homeRestoresOwnedPurchaseAndDropsBanner() {
        // Marks the product as owned before Home starts, so Home's restore grants the licence with
        // no buy click.
        PaidBilling.own("premium_license");
        Home home = startHome();
        assertTrue(LicenseManager.hasPremiumLicense(context));
        assertNull(shownBanner(home));
    }

    @Test
    public void ownedPurchaseOfAnotherProductGrantsNothing() {
        // An owned purchase under another product id grants no pro access, and the banner stays.
        PaidBilling.own("other_product");
        Home home = startHome();
        assertFalse(LicenseManager.hasProAccess(context));
        assertNotNull(shownBanner(home));
    }
}
