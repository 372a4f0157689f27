/*
 * Shows the license products that can be bought and links the list to the app's billing layer.
 * BillingManager gets a BillingUpdatesListener that holds this activity twice, once as the
 * BillingProvider whose state it reads and once as the BillingCallbacks that it calls back.
 * loadProducts queries in-app products first and, in that query's finish callback, subscriptions.
 * Both results go into one shared list that is sorted and handed to a SkuDetailsAdapter. Premium
 * and in-app answers come from LicenseManager, and purchases count as blocked until the billing
 * client reports OK.
 */
package it.fenbetra.mycars.Activities;

import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import it.fenbetra.mycars.LicenseManager;
import it.fenbetra.mycars.R;
import it.fenbetra.mycars.billing.BillingCallbacks;
import it.fenbetra.mycars.billing.BillingManager;
import it.fenbetra.mycars.billing.BillingProvider;
import it.fenbetra.mycars.billing.BillingUpdatesListener;
import it.fenbetra.mycars.ui.purchases.ItemSpacingDecoration;
import it.fenbetra.mycars.ui.purchases.SkuDetailsAdapter;
import it.fenbetra.mycars.ui.purchases.billing.SkuClickHandler;
import it.fenbetra.mycars.ui.purchases.billing.SkuRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LicenseUpgrade extends AppCompatActivity implements BillingProvider, BillingCallbacks {
    /**
     * Gets its adapter, spacing and layout manager on the first non-empty product response, not in
     * onCreate.
     */
    private RecyclerView skusList;
    private SkuDetailsAdapter skuAdapter;
    private BillingManager billingManager;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve UI elements
        setContentView(R.layout.license_upgrade);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Let the layout extend behind the status bar
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        skusList = (RecyclerView) findViewById(R.id.skusList);
        // Connect billing manager
        BillingUpdatesListener dataProvider = new BillingUpdatesListener(this, this);
        // The manager keeps the billing response code that onResume and isPurchaseBlocked check.
        billingManager = new BillingManager(this, dataProvider);
    }
    @Override
    public final void onResume() {
        super.onResume();
        // Refreshes the purchases on each resume, but only after the billing client has reported
        // OK.
        if (billingManager != null && billingManager.billingClientResponseCode == BillingClient.BillingResponse.OK) {
            billingManager.queryPurchases();
        }
    }

    @Override
    public final void onDestroy() {
        // Releases the billing connection before the activity is torn down.
        if (billingManager != null) {
            billingManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.empty, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Close the activity when the Home/Up button is pressed
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final BillingManager getBillingManager() {
        return billingManager;
    }

    @Override
    public final boolean isSubscriptionSupported() {
        // Gives the same answer as hasPurchasedPremium, the premium-license check from
        // LicenseManager.
        return LicenseManager.hasPremiumLicense(this);
    }

    @Override
    public final boolean isInAppSupported() {
        return LicenseManager.isInAppPurchaseAvailable(this);
    }

    @Override
    public final boolean hasPurchasedPremium() {
        return LicenseManager.hasPremiumLicense(this);
    }

    @Override
    public final boolean isPurchaseBlocked() {
        // Buying needs a connected billing client
        return billingManager == null || billingManager.billingClientResponseCode != BillingClient.BillingResponse.OK;
    }

    @Override
    public final void refreshAdapter() {
        if (skuAdapter != null) {
            skuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Ends the chain: the subscription query passes no finish callback.
     */
    private void addSubscriptionSkus(SkuClickHandler skuClickHandler, final List skus) {
        // Query for subscriptions purchases
        querySkus(skus, skuClickHandler.handlers.getSkusByType(BillingClient.SkuType.SUBS), BillingClient.SkuType.SUBS, null);
    }

    /**
     * The reply is sent to onSkuDetailsResponse with the same shared list and callback, so a query
     * can append to rows added by an earlier one.
     */
    private void querySkus(final List<SkuRow> skus, final List<String> skuList, final String billingType, final Runnable onFinishCallback) {
        billingManager.querySkuDetailsAsync(billingType, skuList, (responseCode, skuDetailsList) -> onSkuDetailsResponse(skus, billingType, onFinishCallback, responseCode, skuDetailsList));
    }

    /**
     * Rows are added only for an OK reply with at least one product. The finish callback runs in
     * every case, so a failed in-app query still goes on to the subscription query.
     */
    private void onSkuDetailsResponse(List skus, String billingType, Runnable onFinishCallback, int responseCode, List skuDetailsList) {
        // If responseCode is not ok, then there is no products listed
        // If product list is empty there is no products
        if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null && skuDetailsList.size() > 0) {
            // Add section header
            skus.add(new SkuRow(getString(BillingClient.SkuType.INAPP.equals(billingType) ? R.string.oneTimePurchases : R.string.annualSubscriptions), billingType));

            // found skus for this section
            for (SkuDetails skuInfo : (List<SkuDetails>) skuDetailsList) {
                skus.add(new SkuRow(skuInfo, billingType));
            }

            // If no objects are found, not categories is visibile in list
            if (skus.size() != 0) {
                // Sort items
                Collections.sort(skus);

                // set up the RecyclerView
                if (skusList.getAdapter() == null) {
                    skusList.setAdapter(skuAdapter);
                    // Spacing of 8 units scaled by the screen's horizontal dpi over 160. For
                    // example xdpi 320 gives 320 / 160 * 8 = 16 px.
                    skusList.addItemDecoration(new ItemSpacingDecoration(skuAdapter, Math.round(getResources().getDisplayMetrics().xdpi / 160f * 8f)));
                    skusList.setLayoutManager(new LinearLayoutManager(this));
                }

                // The adapter holds the same list object that later replies append to.
                skuAdapter.skus = skus;
                skuAdapter.notifyDataSetChanged();
            }
        }

        // Continue with the next query, if any
        if (onFinishCallback != null) {
            onFinishCallback.run();
        }
    }

    @Override
    public final void loadProducts() {
        // A new list, adapter and click handler are built on each call.
        final List skus = new ArrayList<>();

        // Initialize the adapter with the lists for the display.
        skuAdapter = new SkuDetailsAdapter(LicenseUpgrade.this);

        // Handle clicks
        SkuClickHandler skuClickHandler = new SkuClickHandler(skuAdapter, this);
        // The click handler also holds the adapter and this provider, so a row tap can reach the
        // billing manager.
        skuAdapter.purchaseController = skuClickHandler;

        // Query for in-app purchases and execute the callback
        querySkus(skus, skuClickHandler.handlers.getSkusByType(BillingClient.SkuType.INAPP), BillingClient.SkuType.INAPP, () -> {
            // Query for subscriptions purchases
            addSubscriptionSkus(skuClickHandler, skus);
        });
    }
}
