/*
 * Creates and places AdMob ads: banner, adaptive banner, medium-rectangle and interstitial ads are
 * built with an ad unit id, an optional listener and a request from buildAdRequest, and start
 * loading at once. When AppConfig.testMode is set, unit ids are swapped for the test ids in
 * resources and the request names this device, identified by an uppercase MD5 hex of its
 * ANDROID_ID, as a test device. showAdInContainer later puts a built view into a layout, but only
 * while AppConfig.adsEnabled is true.
 */
package com.rallafen.weather.forecast.weather.helpers;

import android.content.Context;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.AppConfig;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AdsHelper {
    public static final AdRequest adRequest = new AdRequest.Builder().build();

    public static void showAdInContainer(ViewGroup container, AdView adView) {
        try {
            if (!AppConfig.adsEnabled || adView == null) {
                return;
            }

            // A view can have only one parent, so the ad is first taken out of wherever it was
            // shown; this clears every child of that old parent, not just the ad.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeAllViews();
            }

            // Any exception here, such as from a null container, is swallowed, so a failed
            // placement is silent.
            container.setVisibility(View.VISIBLE);
            container.removeAllViews();
            container.addView(adView);
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds a banner for the id (the test id in test mode), puts it into the container and shows
     * it once it has loaded.
     */
    public static void showBanner(LinearLayout container, String bannerId) {
        Context context = container.getContext();
        String adId = AppConfig.testMode ? context.getString(R.string.banner_test_id) : bannerId;
        final AdView adView = createBannerAd(context, adId, null);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
        showAdInContainer(container, adView);
    }

    public static InterstitialAd createInterstitialAd(Context context, String adUnitId, AdListener adListener) {
        InterstitialAd interstitialAd = new InterstitialAd(context);

        if (AppConfig.testMode) {
            interstitialAd.setAdUnitId(context.getString(R.string.interstitial_test_id));
        } else {
            interstitialAd.setAdUnitId(adUnitId);
        }

        if (adListener != null) {
            interstitialAd.setAdListener(adListener);
        }

        // Loading starts right away, so the listener has to be attached before this call to hear
        // the load result.
        interstitialAd.loadAd(buildAdRequest(context));
        return interstitialAd;
    }

    public static AdRequest buildAdRequest(Context context) {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (AppConfig.testMode) {
            // Registers this device's hashed id as a test device so requests from it are flagged
            // as test traffic.
            builder.addTestDevice(getHashedDeviceId(context));
        }
        return builder.build();
    }

    public static String getHashedDeviceId(Context context) {
        try {
            String deviceId =
                    Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
            MessageDigest messageDigest;
            // The ANDROID_ID string is hashed with MD5 into 16 bytes and written as 32 uppercase
            // hex digits; if the algorithm is unavailable the empty string is returned.
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(deviceId.getBytes());
            byte[] digest = messageDigest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // Masking with 0xFF stops a negative byte from sign-extending, and the loop pads
                // single digits, so byte -1 becomes "ff" and byte 10 becomes "0a".
                String str = Integer.toHexString(0xFF & digest[i]);
                while (str.length() < 2) {
                    str = "0" + str;
                }
                hexString.append(str);
            }
            return hexString.toString().toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static AdView createMediumBannerAd(Context context, AdListener adListener) {
        String adId = context.getString(R.string.banner_medium_ad_weather_news);
        return createBannerAd(context, AppConfig.testMode ? context.getString(R.string.banner_test_id) : adId,
                adListener);
    }

    public static AdView createBannerAd(Context context, String bannerId, AdListener adListener) {
        AdView mAdView = new AdView(context);

        mAdView.setAdSize(AdSize.LARGE_BANNER);
        mAdView.setAdUnitId(bannerId);

        if (adListener != null) {
            mAdView.setAdListener(adListener);
        }

        // Returned hidden while already loading; making it visible is up to the caller.
        mAdView.setVisibility(View.GONE);
        mAdView.loadAd(buildAdRequest(context));

        return mAdView;
    }

    public static AdView createAdaptiveBannerAd(Context context, Display display, String bannerId, AdListener adListener) {
        if (context == null) {
            return null;
        }

        String adId = AppConfig.testMode ? context.getString(R.string.banner_test_id) : bannerId;

        // The view is built on the application context, while the passed context still supplies
        // the size and the ad request.
        AdView adView = new AdView(context.getApplicationContext());
        adView.setAdSize(getAdaptiveBannerSize(context, display));
        adView.setAdUnitId(adId);

        if (adListener != null) {
            adView.setAdListener(adListener);
        }
        adView.setVisibility(View.GONE);
        adView.loadAd(buildAdRequest(context));

        return adView;
    }

    public static AdSize getAdaptiveBannerSize(Context context, Display display) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        float widthPixels = displayMetrics.widthPixels;
        float density = displayMetrics.density;
        // The anchored adaptive size takes its width in density-independent pixels, so the screen
        // width is divided by density; e.g. 1080 px at density 2.625 gives 411 dp.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }

    public static AdView createMediumRectangleAd(Context context, String bannerId, AdListener adListener) {
        // Returns null for a null context, like createAdaptiveBannerAd, so callers must check the
        // result.
        if (context == null) {
            return null;
        }

        String adId = AppConfig.testMode ? context.getString(R.string.banner_test_id) : bannerId;
        AdView adView = new AdView(context);

        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(adId);

        if (adListener != null) {
            adView.setAdListener(adListener);
        }

        adView.setVisibility(View.GONE);
        adView.loadAd(buildAdRequest(context));

        return adView;
    }
}
