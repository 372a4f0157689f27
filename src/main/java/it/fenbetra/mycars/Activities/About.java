/*
 * Shows the app's about screen. onCreate sets up the toolbar with an up arrow, then shows the
 * subtitle when either license check passes, and swaps the title when a premium license is
 * present. Five views send their clicks to onClick, which picks an action by view id. The
 * changelog view opens a dialog, the email view opens a mail chooser, and the other three views
 * start view intents. Addresses and links come from default shared preferences, with a built-in
 * fallback for each. The two static helpers send a link to an installed, enabled app when one is
 * found, and to the plain web address otherwise.
 */
package it.fenbetra.mycars.Activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import it.fenbetra.mycars.ChangelogDialog;
import it.fenbetra.mycars.LicenseManager;
import it.fenbetra.mycars.R;

public final class About extends AppCompatActivity implements View.OnClickListener {

    private TextView titleView;
    private TextView subtitleView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The up-arrow calls below use the action bar that setSupportActionBar has just created
        // from the toolbar.
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        // From API 21 on, content is laid out full screen behind the status bar with stable
        // insets. Older versions keep the default layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // All five views share this activity as their listener, so onClick must have a case for
        // each id.
        findViewById(R.id.changelog).setOnClickListener(this);
        findViewById(R.id.wordpress).setOnClickListener(this);
        findViewById(R.id.facebook).setOnClickListener(this);
        findViewById(R.id.googleplus).setOnClickListener(this);
        findViewById(R.id.email).setOnClickListener(this);

        titleView = findViewById(R.id.title);
        subtitleView = findViewById(R.id.subtitle);

        // The subtitle shows when either check passes, but the title changes only for premium. A
        // user with pro access and no premium license sees the subtitle under the layout's default
        // title.
        boolean showSubtitle = false;
        boolean hasPro = LicenseManager.hasProAccess(this);
        boolean hasPremium = LicenseManager.hasPremiumLicense(this);

        if (hasPro)
            showSubtitle = true;
        else if (hasPremium)
            showSubtitle = true;

        subtitleView.setVisibility(showSubtitle ? View.VISIBLE : View.GONE);

        if (hasPremium) {
            titleView.setText(R.string.premiumLicense);
        }

    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.empty, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow only finishes this screen, so control returns to whichever activity
            // started it.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onClick(View view) {
        // Each link or address is read by key from the default preferences. The literal fallback
        // applies only when that key was never stored.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        Uri uri;
        String app_info_url;
        Intent intent;

        switch (view.getId()) {
            case R.id.changelog:
                new ChangelogDialog(this).buildDialog().show();
                break;

            case R.id.email:
                intent = new Intent(Intent.ACTION_SEND);
                // The rfc822 type narrows the chooser to apps that handle mail messages. If no
                // activity can be started, the ActivityNotFoundException is caught below and shown
                // as a short toast.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{sharedPref.getString("email", "support@mail.example")});
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_TEXT, "");
        
                try {
                    startActivity(Intent.createChooser(intent, getString(R.string.sendMail)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(this, getString(R.string.noMailClients), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.facebook:
                app_info_url = sharedPref.getString("facebook_url", "https://www.facebook.com/developer.profile");
                intent = createFacebookIntent(getPackageManager(), app_info_url);
                startActivity(intent);
                break;

            case R.id.googleplus:
                app_info_url = sharedPref.getString("google_plus_url", "https://plus.google.com/+DeveloperProfile");
                intent = createGooglePlusIntent(getPackageManager(), app_info_url);
                startActivity(intent);
                break;

            case R.id.wordpress:
                app_info_url = sharedPref.getString("website_url", "https://developer.example");
                uri = Uri.parse(app_info_url);
                intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;
        }
    }

    /**
     * Returns a view intent for url. If the package checked below is installed and enabled, the
     * URI is rewritten to that app's own scheme, with the web address passed as its href
     * parameter. If the package is missing, NameNotFoundException is swallowed and the plain web
     * URI is kept, so any browser can open it.
     */
    private static Intent createFacebookIntent(PackageManager packageManager, String url) {
        Uri uri = Uri.parse(url);

        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo("com.facebook.katana", 0);

            if (applicationInfo.enabled)
                uri = Uri.parse("fb://facewebmodal/f?href=" + url);

        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Unlike the helper above, this keeps the web URI unchanged. It pins the intent to the checked
     * package only when that package is installed and enabled. Otherwise any app that handles the
     * URL may receive it.
     */
    private static Intent createGooglePlusIntent(PackageManager packageManager, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo("com.google.android.apps.plus", 0);

            if (applicationInfo.enabled)
                intent.setPackage("com.google.android.apps.plus");

        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return intent;
    }

}
