/*
 * Drives the About screen and the first-run Wizard under Robolectric, idling the main looper after
 * each build so queued work runs before views are checked. About is reached as a user reaches it,
 * through Home's drawer. Its buttons are judged by the intents they start, without launching those
 * targets. Whether About shows the premium title depends on the PaidBilling call made before Home
 * starts. tearDown calls PaidBilling.unpaid and closes the DBHelper, so a test does not carry
 * billing or database state into the next.
 */
package it.fenbetra.mycars.Upgrade;

import it.fenbetra.mycars.TestDb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.PaidBilling;
import com.google.android.material.navigation.NavigationView;

import it.fenbetra.mycars.Activities.About;
import it.fenbetra.mycars.Activities.Home.Home;
import it.fenbetra.mycars.Activities.Wizard.Wizard;
import it.fenbetra.mycars.Database.DBHelper;
import it.fenbetra.mycars.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;


import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The About screen and the first-run wizard. */
@RunWith(RobolectricTestRunner.class)
public class AboutWizardTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Runs first, so the singletons are reset before any activity in this test reaches them.
        TestDb.resetSingletons();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        PaidBilling.unpaid();
        // Closes the database the activities opened through DBHelper, after billing has been set
        // back to unpaid.
        DBHelper.getInstance(context).close();
    }

    /** Home → drawer → About. */
    private About openAbout() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Runs whatever Home queued on the main looper before the drawer menu is used.
        ShadowLooper.idleMainLooper();
        ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.dr_about, 0);
        // The activity Home asked for is not started on its own: the intent is taken from Home's
        // shadow and About is built from it, so About gets the same extras Home gave it.
        About about = Robolectric.buildActivity(About.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return about;
    }

    /**
     * Returns the intent the click started, or null when the click started none.
     */
    private static Intent click(About about, int id) {
        about.findViewById(id).performClick();
        return shadowOf(about).getNextStartedActivity();
    }

    @Test
    public void aboutShowsChangelogAndContactsFromPreferences() {
        About about = openAbout();
        assertEquals(context.getString(R.string.app_name), ((TextView) about.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, about.findViewById(R.id.subtitle).getVisibility());

        about.findViewById(R.id.changelog).performClick();
        AlertDialog changelog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(changelog.isShowing());
        String text = shadowOf(changelog).getMessage().toString();
        // A split with limit 2 keeps everything after the first bar, even later bars, and only
        // that trimmed part must appear in the dialog text.
        for (String entry : context.getResources().getStringArray(R.array.changelog))
            assertTrue(text.contains(entry.split("\\|", 2)[1].trim()));

        // The addresses that MyApplication copied from Remote Config into the preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Guards the array check below, which would otherwise compare against a null address.
        assertNotNull(prefs.getString("email", null));
        Intent mail = click(about, R.id.email);
        // The email button wraps its send intent in a chooser, so the ACTION_SEND intent is read
        // from EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{prefs.getString("email", null)}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));

        Intent site = click(about, R.id.wordpress);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(prefs.getString("website_url", null), site.getDataString());
        Intent facebook = click(about, R.id.facebook);
        assertEquals(prefs.getString("facebook_url", null), facebook.getDataString());
    }

    @Test
    public void aboutShowsPremiumLicenceRestoredByBilling() {
        // Set before Home starts, so the purchase restore during Home's startup finds the product
        // and About then shows the premium title with a visible subtitle.
        PaidBilling.own("premium_license");
        About about = openAbout();
        assertEquals(context.getString(R.string.premiumLicense), ((TextView) about.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.subtitle).getVisibility());
    }

    @Test
    public void wizardIsDeclaredAndShowsTwoPages() {
        Intent intent = new Intent(context, Wizard.class);
        // resolveActivity returns null unless the manifest declares Wizard, so this fails on an
        // undeclared activity.
        assertNotNull(context.getPackageManager().resolveActivity(intent, 0));
        Wizard wizard = Robolectric.buildActivity(Wizard.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        ViewPager pager = wizard.findViewById(R.id.pagerWizard);
        assertEquals(2, pager.getAdapter().getCount());

        // With two pages and ViewPager's default offscreen limit of one, both pages stay attached
        // after the move, which is why two children are expected.
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2, pager.getChildCount());
    }
}
