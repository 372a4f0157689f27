/*
 * Builds a smart-sized banner ad view inside a given frame layout and starts loading an ad into
 * it. The ads SDK is initialised, the view is set up and attached, and a request listing fixed
 * test devices is sent. The view is returned so the caller can keep and manage it, or null when
 * either argument is missing.
 */
package it.fenbetra.mycars;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public final class AdBanner {

    public static AdView addBannerAd(FrameLayout layout, Context context) {
        // Both arguments are needed: the ad unit string comes from the context's resources and the
        // view goes into the layout, so with either one null nothing is created.
        if(layout != null && context != null) {
            MobileAds.initialize(context, context.getResources().getString(R.string.ADMOB_AD_UNIT_ID));

            AdView adView = new AdView(context);
            adView.setAdUnitId(context.getResources().getString(R.string.ADMOB_AD_UNIT_ID));
            adView.setAdSize(AdSize.SMART_BANNER);

            layout.addView(adView);

            // Requests from the listed test devices are served test ads.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("0C2C3269624931B2EA136F70DBADB9DD")
                    .addTestDevice("8333FE74B57FB2AF6CC7AD14CD727E01")
                    .build();

            adView.loadAd(adRequest);

            return adView;
        }

        return null;
    }

}
