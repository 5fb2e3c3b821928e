/*
 * Runs the app's main weather screen: a ViewPager of saved addresses with an advertisement page
 * always kept last, a toolbar with title and location controls, and a side navigation drawer.
 * onCreate shows a splash under a countdown, registers receivers for connectivity, locale, address
 * updates, unlock and minute ticks, then starts location detection through LocationService or an
 * IP-based LocationDetector and preloads banner and interstitial ads through chained retries.
 * Broadcasts, IP lookups and child-activity results all refill the shared addresses list, pass it
 * through ensureAdViewAddress, then rebuild or notify the pager adapter. Lock screen, auto
 * background and exit behaviour are driven by SharedPreferences flags read when the user acts, and
 * every receiver registered in onCreate must be unregistered in onDestroy.
 */
package com.rallafen.weather.forecast.weather;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ombre.forecast.R;
import com.rallafen.lib.ExitGuard;
import com.rallafen.weather.forecast.weather.activities.MyLocationActivity;
import com.rallafen.weather.forecast.weather.activities.radar.RadarActivity;
import com.rallafen.weather.forecast.weather.adapters.AddressPagerAdapter;
import com.rallafen.weather.forecast.weather.base.BaseActivity;
import com.rallafen.weather.forecast.weather.custom.CustomViewPager;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.database.Preference;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.fragments.DailyWeatherFragment;
import com.rallafen.weather.forecast.weather.fragments.HourlyListFragment;
import com.rallafen.weather.forecast.weather.fragments.HourlyWeatherFragment;
import com.rallafen.weather.forecast.weather.fragments.NavigationDrawerFragment;
import com.rallafen.weather.forecast.weather.fragments.WeatherHomeFragment;
import com.rallafen.weather.forecast.weather.helpers.AdsHelper;
import com.rallafen.weather.forecast.weather.helpers.DisplayUtils;
import com.rallafen.weather.forecast.weather.helpers.LocationSettings;
import com.rallafen.weather.forecast.weather.helpers.PlaceCache;
import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;
import com.rallafen.weather.forecast.weather.models.LocationNetwork;
import com.rallafen.weather.forecast.weather.models.location.Address;
import com.rallafen.weather.forecast.weather.models.location.Geometry;
import com.rallafen.weather.forecast.weather.models.location.Location;
import com.rallafen.weather.forecast.weather.network.BaseApplication;
import com.rallafen.weather.forecast.weather.network.LocationDetector;
import com.rallafen.weather.forecast.weather.network.RequestType;
import com.rallafen.weather.forecast.weather.news.WeatherNewsPreferences;
import com.rallafen.weather.forecast.weather.service.LocationService;
import com.rallafen.weather.forecast.weather.service.NotificationService;
import com.rallafen.weather.forecast.weather.service.LockScreen;
import com.rallafen.weather.forecast.weather.weather.AdConfig;
import com.rallafen.weather.forecast.weather.weather.CirclePageIndicator;
import com.rallafen.weather.forecast.weather.weather.LockStateListener;
import com.rallafen.weather.forecast.weather.weather.TitleClickListener;
import com.rallafen.weather.forecast.weather.weather.customview.PageChangeListener;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Besides being the screen, it receives permission results, drawer item selections and lock-state
 * changes, and onCreate stores it in the static instance field so other code can reach the running
 * activity.
 */
public class MainActivity extends BaseActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback,
        NavigationDrawerFragment.NavigationDrawerCallbacks,
        LockStateListener {

    /**
     * Assigned from the layout in initViews; unlockReceiver and refreshAutoBackground null-check
     * it because they can run without it.
     */
    public static NavigationDrawerFragment navigationDrawer;
    public static MainActivity instance;
    /**
     * Set true at the end of onCreate and false in onStop, so it marks an activity that has been
     * created and not yet stopped.
     */
    public static boolean isActive = false;
    /**
     * Splash length in milliseconds; startSplashTimer adds 5000 to it, so the splash stays at most
     * 7000 ms even if no ad event arrives.
     */
    private static int TIME_OUT_TIME = 2 * 1000;
    private ImageView homeBackground;
    private TextView titleText;
    private ProgressDialog progressDialog;
    private AlertDialog exitDialog;
    private AlertDialog networkDialog;
    private ImageView locationButton;
    private LinearLayout locationLayout;
    private RelativeLayout optionLayout;
    private CirclePageIndicator pageIndicator;
    private LinearLayout llLock;
    private TextView lockText;
    private String currentTitle;
    private Toolbar toolbar;
    private LinearLayout titleToolbarLayout;
    private AddressPagerAdapter pagerAdapter;
    private CustomViewPager pager;
    private PageChangeListener pageChangeListener;
    /**
     * Read from the launching intent in initViews; when hasWidget is true, every full address
     * refresh reselects this address by name.
     */
    private String widgetLocation;
    /**
     * Cleared by the location button, so a later IP lookup or address refresh no longer jumps back
     * to the widget's address.
     */
    private boolean hasWidget;
    // auto change button
    private ImageView autoChangeBgButton;
    private int backgroundResId; // background khi o trang home khong tim kiem.
    private ImageView lockButton;
    private ImageView giftButton;
    /**
     * Shared list behind the pager: it is cleared and refilled in place everywhere rather than
     * reassigned, so the list object given to AddressPagerAdapter and PageChangeListener stays the
     * same, and after each refill ensureAdViewAddress leaves the advertisement entry last.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Holds UtilsLib.isNetworkConnect at creation, not a permission result; every startup
     * branch that loads ads or detects location is gated on it.
     */
    private boolean isOnlineAtLaunch = false;
    private LockStateListener lockListener;
    private View splashView;
    /**
     * Reloaded from KEY_LOCK_SCREEN on every lock click, so the toggle always starts from the
     * stored state rather than the icon.
     */
    private boolean lockPending = false;
    private boolean currentLocationEnabled;
    private boolean isFirstSettings = false;
    /**
     * Set by the location button; the next address update that yields at least two pages moves the
     * pager to page 1, then the flag is cleared.
     */
    private boolean locationRequested = false;
    private ConnectivityManager conMgr;
    /**
     * Written on the broadcast thread and read in onRestoreInstanceState, hence volatile.
     */
    public volatile boolean localeChanged = false;
    /**
     * Cleared first thing in onDestroy; location callbacks check it so a lookup that finishes
     * after destruction touches no views or dialogs.
     */
    public volatile boolean alive = true;
    private LocationDetector ipLocationRequester;
    /**
     * Drives the exit polling in exitRunnable; scheduleExit posts onto it.
     */
    private Handler delayHandler = new Handler();
    private PreferenceHelper preferences = new PreferenceHelper();
    /**
     * Failed attempts in the main banner chain, 0 to 2; each banner, gift and open-app chain has
     * its own counter with the same rules.
     */
    private int mainBannerRetryCount = 0;
    public HourlyListFragment hourlyListFragment;
    public DailyWeatherFragment dailyWeatherFragment;
    public HourlyWeatherFragment detailFragment;
    private int pageBannerRetryCount = 0;
    private int dialogBannerRetryCount = 0;
    private int extraRetryCount = 0;
    private int openAppRetryCount = 0;
    boolean isRequestPermission = false;
    /**
     * Fires when the address broadcast arrives: closes any progress dialog, reloads addresses from
     * ApplicationModules, and updates the pager.
     */
    private BroadcastReceiver addressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismissProgressDialog();
            List<Address> addressArray = ApplicationModules.getInstance().getAddressList(context);

            // The size before the refill is needed below to tell whether exactly one location was
            // added.
            int oldSize = addresses.size();
            addresses.clear();
            addresses.addAll(addressArray);
            ensureAdViewAddress(addresses);
            // The adapter is created lazily the first time addresses arrive; afterwards the same
            // adapter is notified because it holds the same list object.
            if (pagerAdapter == null) {
                setupPagerAdapter();
            } else {
                pagerAdapter.notifyDataSetChanged();
            }
            // Example: before the update only the advertisement entry existed (oldSize 1); after
            // it one address plus the advertisement gives size 2, so 2 - 1 == 1 and the pager
            // moves to the new address page.
            boolean locationAdded = (((addresses.size() - oldSize) == 1) && (oldSize == 1));
            if (pager != null && ((addresses.size() >= 2 && locationRequested) || locationAdded)) {
                pager.setCurrentItem(1);
            }
            // Cleared whether or not the pager moved, so one button press causes at most one jump.
            locationRequested = false;

            // Page 1 is refreshed even when no jump happened, so the first address page always
            // redraws with the newly stored data.
            if (pager.getCurrentItem() == 1) {
                pagerAdapter.refreshFragmentAt(1);
            }
        }
    };
    /**
     * Only raises the flag; the restart happens later in onRestoreInstanceState once the system
     * recreates the activity.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            localeChanged = true;
        }
    };
    /**
     * Set when connectivity changes while the app is disabled; onResume calls refreshLocationState
     * to catch up and that method clears it once online.
     */
    boolean pendingLocationRefresh = false;
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // CONNECTIVITY_ACTION is sticky, so registerReceiver delivers the last one
            // immediately; skipping it avoids refreshing on every onCreate.
            if (isInitialStickyBroadcast()) {
                return;
            }
            boolean isOnline = false;
            // Any failure while checking the network is treated as offline.
            try {
                isOnline = UtilsLib.isNetworkConnect(MainActivity.this);
            } catch (Exception e) {
            }
            try {
                // BaseApplication marks the activity visible in onResume and not in onPause, so changes seen
                // while the screen is paused are deferred through pendingLocationRefresh.
                if (BaseApplication.isActivityVisible()) {

                    if (isOnline) {
                        pendingLocationRefresh = false;
                        if (networkDialog != null && networkDialog.isShowing()) {
                            networkDialog.dismiss();
                        }
                        boolean showHeader = preferences.getBooleanSPR("KEY_CURRENT_LOCATION",
                                MainActivity.this);
                        Address currentAddress =
                                ApplicationModules.getCurrentAddress(getContext());

                        // With the current-location page enabled but no stored current address, an
                        // IP lookup fills it in; otherwise the stored list is simply redisplayed.
                        if (currentAddress == null && showHeader) {
                            requestLocationByIp(true);
                        } else {
                            List<Address> currentAddresses = ApplicationModules
                                    .getAddressList(MainActivity.this.getContext());
                            ArrayList<Address> addresses = new ArrayList<>(currentAddresses);
                            // A copy of the stored list is passed in because updateAddresses
                            // clears and refills the shared list and rebuilds the adapter.
                            updateAddresses(addresses);

                        }
                    } else {

                        // Offline: stops any pending detection spinner and tells the user, leaving
                        // the pages unchanged.
                        dismissProgressDialog();
                        Toast.makeText(getContext(),
                                getContext().getString(R.string.network_not_found),
                                Toast.LENGTH_LONG).show();

                    }
                } else {
                    pendingLocationRefresh = true;
                }
            } catch (Exception e) {
            }

        }
    };
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps the lock icon in step with KEY_LOCK_SCREEN when another component changes it,
            // and lets the drawer refresh its own state.
            boolean isLock = preferences.getBooleanSPR("KEY_LOCK_SCREEN", context);
            if (isLock) {
                lockButton.setImageResource(R.drawable.ic_lock_home);
            } else {
                lockButton.setImageResource(R.drawable.ic_unlock_home);
            }
            if (navigationDrawer != null) {
                navigationDrawer.onResume();
            }
        }
    };
    public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_TIME_TICK arrives once a minute; each tick is passed to the listener held in
            // AdConfig.
            AdConfig.timeTickListener.onTimeTick();
        }
    };
    private volatile boolean openAppAdShown = false;
    /**
     * True from the moment the open-app ad is shown until it closes; hideSplash leaves the splash
     * up while it is true, and onAdClosed uses it to continue startup exactly once.
     */
    private volatile boolean openAppAdClosePending = false;
    /**
     * Posted by startMarquee three seconds after a title change; a repeat limit of -1 makes the
     * marquee scroll indefinitely.
     */
    Runnable marqueeRunnable = () -> {
        titleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        titleText.setMarqueeRepeatLimit(-1);
        titleText.setSingleLine(true);
        titleText.setFocusable(true);
    };
    Handler handler;
    /**
     * Polls every 100 ms after scheduleExit until ExitGuard reports an exit request, then clears
     * the request, stops polling and finishes the activity.
     */
    private Runnable exitRunnable = new Runnable() {
        @Override
        public void run() {
            if (ExitGuard.isExitRequested()) {
                ExitGuard.setExitRequested(false);
                delayHandler.removeCallbacks(exitRunnable);
                exitRunnable = null;
                delayHandler = null;
                finish();
            } else {
                delayHandler.postDelayed(this, 100);
            }
        }
    };
    private boolean settingsPending = false;
    public volatile boolean locationPending = false;
    /**
     * Rebuilt by loadInterstitialAd and reloaded after every close, so showInterstitialIfReady
     * usually finds a loaded ad.
     */
    private InterstitialAd interstitialAd;
    private volatile boolean interstitialShown = false;
    /**
     * Counts back-stack pops that found a loaded interstitial; showInterstitialIfReady uses it to
     * space out shows.
     */
    private int adShowCount = 0;
    private CountDownTimer splashTimer;
    private MaterialDialog overlayDialog;
    /**
     * Null when the chain has given up or was never started; the splash timer treats null as
     * nothing to wait for.
     */
    private InterstitialAd openAppAd;
    /**
     * Timestamp of the last page refresh on resume, 0 until the first onResume.
     */
    private long lastResumeTime = 0;
    FrameLayout loadingLayer;
    int giftAdRetryCount;
    /**
     * Set from the OPEN_APP_SETTINGS intent extra; checkOpenSettingsExtra then opens the drawer
     * after a short delay.
     */
    public boolean openSettingsRequested = false;


    /**
     * The lock click handler and the overlay-permission result call this listener without a null
     * check, so it must be set before either can happen.
     */
    public void setLockListener(LockStateListener listener) {
        this.lockListener = listener;
    }

    public static MainActivity getInstance() {
        if (instance == null) {
            instance = new MainActivity();
        }
        return instance;
    }

    /**
     * Loading starts only when ads are enabled and a connection exists; the individual loaders
     * repeat these checks because their retries call them again directly.
     */
    private void loadAdsInBackground() {
        if (AppConfig.adsEnabled && UtilsLib.isNetworkConnect(getContext())) {
            new Thread(this::loadAllAds).run();
        }
    }

    /**
     * Each chain starts with its retry-0 ad unit id; the numbered ids are used only by the failure
     * handlers.
     */
    private void loadAllAds() {
        loadBannerAd(getString(R.string.banner_id_main_retry_0));
        loadDialogBannerAd(getString(R.string.banner_medium_ad_dialog_retry_0));
        loadPageBannerAd(getString(R.string.banner_medium_ad_page_retry_0));
        loadGiftAd(getString(R.string.interstitial_gift_retry0));
        loadInterstitialAd();

    }

    /**
     * Creates an adaptive banner sized for the default display and stores it in
     * AdConfig.mainBanner. A failed load retries with the next id: attempt 0 fails, counter
     * becomes 1 and retry_1 is loaded; that fails, counter becomes 2 and retry_2 is loaded; that
     * fails, the counter is reset to 0 and the chain stops, so at most three ids are tried.
     */
    private void loadBannerAd(final String adId) {

        Display display = getWindowManager().getDefaultDisplay();
        if (!AppConfig.adsEnabled) {
            return;
        }
        AdConfig.mainBanner = AdsHelper.createAdaptiveBannerAd(getContext(), display, adId, new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (AdConfig.mainBanner != null) {
                    AdConfig.mainBanner.setVisibility(View.GONE);
                }
                DebugLog.loge("\n---\n" + "adsId: " + adId + "\n" + "tryToReloadBannerAds: "
                        + mainBannerRetryCount + "\n" + "---");
                if (mainBannerRetryCount < 2) {
                    // The failed view is detached first because an Android view that still has a
                    // parent cannot be added to another ViewGroup, and the retry replaces
                    // AdConfig.mainBanner with a fresh view.
                    if ((AdConfig.mainBanner != null) && (AdConfig.mainBanner.getParent() != null)) {
                        ((ViewGroup) AdConfig.mainBanner.getParent()).removeView(AdConfig.mainBanner);
                    }
                    mainBannerRetryCount++;
                    if (mainBannerRetryCount == 1) {
                        loadBannerAd(getString(R.string.banner_id_main_retry_1));

                    } else if (mainBannerRetryCount == 2) {
                        loadBannerAd(getString(R.string.banner_id_main_retry_2));

                    }
                } else {
                    // Resetting after the last failure lets a later call start a full three-id
                    // chain again.
                    mainBannerRetryCount = 0;

                }

            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Success also resets the counter, so a later failure starts again from retry_1.
                mainBannerRetryCount = 0;
                if (AdConfig.mainBanner != null) {
                    AdConfig.mainBanner.setVisibility(View.VISIBLE);
                }

                // The weather fragments each reload their banner so they pick up the newly loaded
                // AdConfig.mainBanner.
                refreshAdFragments();

            }
        });
    }

    /**
     * Builds the medium rectangle that showExitDialog places in its container via
     * AdConfig.dialogBanner, with the same three-id retry chain as the main banner.
     */
    private void loadDialogBannerAd(final String adId) {
        if (!AppConfig.adsEnabled) {
            return;
        }
        // Offline, no new view is created and AdConfig.dialogBanner keeps whatever it held before.
        if (!UtilsLib.isNetworkConnect(getContext())) return;
        AdConfig.dialogBanner = AdsHelper.createMediumRectangleAd(getContext(), adId, new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);

                if (AdConfig.dialogBanner != null) {
                    AdConfig.dialogBanner.setVisibility(View.GONE);
                }
                DebugLog.loge("\n---\n" + "adsId: " + adId + "\n" + "tryToReloadBannerDialogQuitApp: "
                        + dialogBannerRetryCount + "\n" + "---");
                if (dialogBannerRetryCount < 2) {
                    if ((AdConfig.dialogBanner != null)
                            && (AdConfig.dialogBanner.getParent() != null)) {
                        ((ViewGroup) AdConfig.dialogBanner.getParent()).removeView(AdConfig.dialogBanner);
                    }
                    dialogBannerRetryCount++;
                    if (dialogBannerRetryCount == 1) {
                        loadDialogBannerAd(getString(R.string.banner_medium_ad_dialog_retry_1));


                    } else if (dialogBannerRetryCount == 2) {
                        loadDialogBannerAd(getString(R.string.banner_medium_ad_dialog_retry_2));

                    }
                } else {
                    dialogBannerRetryCount = 0;

                }

            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                dialogBannerRetryCount = 0;
                if (AdConfig.dialogBanner != null) {
                    AdConfig.dialogBanner.setVisibility(View.VISIBLE);
                }

            }
        });
    }


    /**
     * Same three-id chain as the other banners, stored in AdConfig.pageBanner for other screens to
     * display.
     */
    private void loadPageBannerAd(final String adId) {
        if (!AppConfig.adsEnabled) {
            return;
        }
        if (!UtilsLib.isNetworkConnect(getContext())) {
            return;
        }

        AdConfig.pageBanner = AdsHelper.createMediumRectangleAd(getContext(), adId, new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (AdConfig.pageBanner != null) {
                    AdConfig.pageBanner.setVisibility(View.GONE);
                }
                DebugLog.loge("\n---\n" + "adsId: " + adId + "\n" + "tryToReloadBannerAdsPage: "
                        + pageBannerRetryCount + "\n" + "---");
                if (pageBannerRetryCount < 2) {
                    if ((AdConfig.pageBanner != null) && (AdConfig.pageBanner.getParent() != null)) {
                        ((ViewGroup) AdConfig.pageBanner.getParent()).removeView(AdConfig.pageBanner);
                    }

                    pageBannerRetryCount++;
                    if (pageBannerRetryCount == 1) {
                        loadPageBannerAd(getString(R.string.banner_medium_ad_page_retry_1));


                    } else if (pageBannerRetryCount == 2) {
                        loadPageBannerAd(getString(R.string.banner_medium_ad_page_retry_2));

                    }
                } else {
                    pageBannerRetryCount = 0;

                }

            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                pageBannerRetryCount = 0;
                if (AdConfig.pageBanner != null) {
                    AdConfig.pageBanner.setVisibility(View.VISIBLE);
                }

            }
        });
    }


    /**
     * Loads the full-screen ad shown during the splash; it is shown as soon as it loads, and
     * startup continues from its close callback.
     */
    private void loadOpenAppAd(final String adId) {
        if (!AppConfig.adsEnabled) return;
        if (!UtilsLib.isNetworkConnect(getContext())) {
            return;
        }
        // PreferenceHelper decides from a stored show time whether another open-app ad is allowed
        // yet; onAdOpened below saves that time.
        if (!PreferenceHelper.canShowAdsOPA(getContext())) {
            DebugLog.loge("RETURN when previous show OPA less than 10 minutes");
            return;
        }

        openAppAd =
                AdsHelper.createInterstitialAd(getContext(), adId, new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        DebugLog.loge("\n---\n" + "adsId: " + adId + "\n"
                                + "tryToReloadInterstitialOPA: " + openAppRetryCount
                                + "\n" + "---");

                        if (openAppRetryCount < 2) {
                            openAppRetryCount++;
                            if (openAppRetryCount == 1) {
                                loadOpenAppAd(getString(R.string.interstitial_open_app_retry_1));


                            } else if (openAppRetryCount == 2) {
                                loadOpenAppAd(getString(R.string.interstitial_open_app_retry_2));

                            }
                        } else {
                            // After the third failure openAppAd is cleared, so the next splash
                            // tick sees null and hides the splash instead of waiting out the full
                            // timeout.
                            openAppAd = null;
                            openAppRetryCount = 0;

                        }

                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        PreferenceHelper.saveTimeShowAdsOPA(getContext(), System.currentTimeMillis());
                        if (openAppAdShown) {
                            openAppAdShown = false;

                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        // Shown immediately on load; marking the close as pending keeps hideSplash
                        // from removing the splash underneath the ad.
                        openAppAd.show();
                        openAppAdClosePending = true;

                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        // The splash and loading layer are hidden on every close; the location and
                        // lock startup in onLocationPermissionGranted runs only while a close is
                        // pending, so at most once per shown ad.
                        splashView.setVisibility(View.GONE);
                        loadingLayer.setVisibility(View.GONE);
                        if (openAppAdClosePending) {
                            openAppAdClosePending = false;
                            loadingLayer.setVisibility(View.GONE);
                            onLocationPermissionGranted();
                        }

                    }
                });
    }

    /**
     * The gift button stays hidden until an ad has actually loaded, so pressing it always has
     * something to show.
     */
    private void loadGiftAd(final String adId) {
        giftButton.setVisibility(View.GONE);
        if (!AppConfig.adsEnabled) {
            return;
        }
        if (!UtilsLib.isNetworkConnect(getContext())) {
            return;
        }
        // Like the open-app ad, the gift ad is skipped while PreferenceHelper says the last show
        // was too recent; onAdOpened records the new show time.
        if (!PreferenceHelper.canShowAdsGift(getContext())) {
            DebugLog.loge("RETURN when previous show Gift less than 2 minutes");
            return;
        }
        AdConfig.giftAd =
                AdsHelper.createInterstitialAd(getContext(), adId, new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        DebugLog.loge("\n---\n" + "adsId: " + adId + "\n"
                                + "tryToReloadInterstitialGift: " + giftAdRetryCount
                                + "\n" + "---");

                        if (giftAdRetryCount < 2) {
                            giftAdRetryCount++;
                            if (giftAdRetryCount == 1) {
                                loadGiftAd(getString(R.string.interstitial_gift_retry1));

                            } else if (giftAdRetryCount == 2) {
                                loadGiftAd(getString(R.string.interstitial_gift_retry2));

                            }
                        } else {
                            // Giving up clears the stored ad so showGiftAd finds nothing loaded,
                            // and keeps the button hidden.
                            AdConfig.giftAd = null;
                            giftAdRetryCount = 0;
                            giftButton.setVisibility(View.GONE);

                        }

                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        PreferenceHelper.saveTimeShowAdsGift(getContext(), System.currentTimeMillis());
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                    }

                    @Override
                    public void onAdLoaded() {
                        giftButton.setVisibility(View.VISIBLE);
                        super.onAdLoaded();
                    }
                });
    }


    /**
     * Any of the three fragments may not exist yet, so each is reloaded only when assigned.
     */
    private void refreshAdFragments() {
        if (dailyWeatherFragment != null) {
            dailyWeatherFragment.loadBannerAd();

        }
        if (hourlyListFragment != null) {
            hourlyListFragment.loadBannerAd();

        }
        if (detailFragment != null) {
            detailFragment.loadBannerAd();

        }
    }

    /**
     * Startup order matters: splash and loading views first, then receivers, location and lock
     * handling, views, and finally the posted ad loads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState stops the framework from restoring saved
        // fragments, so the pager and its pages are always built fresh.
        super.onCreate(null);
        setContentView(R.layout.activity_home);

        // The lock flag is reset on every launch, so updateLockScreenState below always reads
        // false and stops ServiceLockScreen.
        preferences.saveBooleanSPR("KEY_LOCK_SCREEN", false, getContext());

        splashView = findViewById(R.id.rl_splash);
        splashView.setVisibility(View.VISIBLE);
        loadingLayer = findViewById(R.id.progress_loading);

        // Whether a network is available; later branches depend on connectivity at launch.
        isOnlineAtLaunch = UtilsLib.isNetworkConnect(this);
        // The open-app ad is requested only when location permission is already held; the
        // zero-delay post runs it after onCreate returns.
        if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
            if (AppConfig.adsEnabled)
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isOnlineAtLaunch) {

                            loadOpenAppAd(getString(R.string.interstitial_open_app_retry_0));

                        }
                    }
                }, 0);
        }
        // Must follow the findViewById calls above because the timer shows and hides splashView
        // and loadingLayer.
        startSplashTimer();

        try {
            // The status bar is made transparent and drawn over, so the main view is padded down
            // by the status bar height to keep content below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window w = getWindow();
                w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                w.setStatusBarColor(Color.TRANSPARENT);

                LinearLayout llMainView = findViewById(R.id.main_view);
                llMainView.setPadding(0, DisplayUtils.getStatusBarHeight(this), 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        UtilsLib.preventCrashError(this);
        ipLocationRequester = new LocationDetector(this);
        // KEY_FIRT_SETTINGS stays true until the GPS settings prompt has been shown once; both
        // this startup path and the permission result then save it as false.
        isFirstSettings = preferences.getBooleanSPR("KEY_FIRT_SETTINGS",
                this);
        // Receivers run on the main thread, so none can fire before onCreate returns and initViews
        // has assigned the views they touch; each registration here is matched by an unregister in
        // onDestroy.
        registerReceiver(connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        registerReceiver(addressReceiver, new IntentFilter("com.droidteam.weather.location.service"));
        registerReceiver(unlockReceiver, new IntentFilter("com.rallafen.weather.forecast.weather.unlock"));
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));


        // Online with permission: prompt once for GPS when it is off on a first run, otherwise
        // start the location service. Online without permission: request it and remember that a
        // request is out. Offline: no detection starts here.
        if (isOnlineAtLaunch) {
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                if (!isGpsEnabled() && isFirstSettings) {
                    isFirstSettings = false;
                    preferences.saveBooleanSPR("KEY_FIRT_SETTINGS", false,
                            getContext());
                    showGpsSettingsDialog();
                } else {
                    startLocationService();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getContext());
                isRequestPermission = true;
            }
        }
        updateLockScreenState();
        // News is on by default without passing the switch: set (or cancel) its daily alarm here.
        WeatherNewsPreferences.setWeatherNewsEnabled(this, WeatherNewsPreferences.isWeatherNewsEnabled(this));
        checkOpenSettingsExtra();
        instance = this;

        conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Must come before the posted runnables run, because they use giftButton, the pager and
        // the indicator that initViews assigns.
        initViews();
        scheduleClearOldData();

        // load ads
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (isOnlineAtLaunch) {
                    loadAdsInBackground();

                }
            }
        }, 0);
        // Marked active only after all setup so isActive never reports a half-built screen.
        isActive = true;

    }

    /**
     * Warns when GPS is on but the device is not in the high-accuracy mode, yet enqueues the
     * location work in every case; the result is always true.
     */
    public boolean startLocationService() {
        if (!isLocationModeOn() && isGpsEnabled()) {
            showGpsLowAccuracyDialog();
        }
        LocationService.enqueue(this, new Intent(this, LocationService.class));
        return true;
    }

    private void clearOldWeatherData() {
        ApplicationModules.getInstance().clearOldDataOfHourlyWeather(getContext());
    }

    /**
     * The zero-delay post moves the hourly-data cleanup after the current message, so it does not
     * run inside onCreate.
     */
    private void scheduleClearOldData() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                clearOldWeatherData();
            }
        }, 0);
    }

    public boolean isLocationModeOn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode;
            try {
                // A missing location_mode setting counts as location off.
                locationMode =
                        Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            // 0 is off, 3 is high accuracy
            return locationMode != Settings.Secure.LOCATION_MODE_OFF
                    && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        } else {
            // Before KitKat location has no mode value, so any non-empty allowed-providers string
            // counts as on.
            String locationProviders;
            locationProviders = Settings.Secure.getString(getContext().getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }

    }

    private void showGpsLowAccuracyDialog() {
        try {
            // In the builder chain, the
            // callback after the cancel label clears locationRequested and closes the spinner, the
            // one after the settings label opens location settings with code 116, whose result
            // starts the service if GPS is now on or falls back to an IP lookup.
            new MaterialDialog.Builder(getContext())
                    .content(R.string.lbl_alert_gps_low_accuracy_mode).cancelable(false)
                    .negativeText(R.string.button_cancel)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog,
                                            @NonNull DialogAction which) {
                            locationRequested = false;
                            dismissProgressDialog();
                        }
                    }).positiveText(R.string.settings)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog,
                                            @NonNull DialogAction which) {
                            Intent intentOpenLocationSettings =
                                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intentOpenLocationSettings,
                                    116);
                        }
                    }).build().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume only seeds the timestamp, so the page-refresh check below never fires
        // on launch.
        if (lastResumeTime == 0) {
            lastResumeTime = System.currentTimeMillis();
        }
        // isActivityVisible is false here on the first launch and after onPause; on the first
        // launch these catch-up steps find nothing to do.
        if (!BaseApplication.isActivityVisible()) {
            if (pendingLocationRefresh) {
                refreshLocationState();
            }
            // Example: last refresh at T, resumed at T + 90 s gives 90000 > 60000, so the visible
            // page updates and the timestamp becomes now; resumed at T + 30 s does nothing, and
            // the next check still measures from T.
            if (System.currentTimeMillis() - lastResumeTime > DateUtils.MINUTE_IN_MILLIS && pagerAdapter != null) {
                lastResumeTime = System.currentTimeMillis();
                pagerAdapter.updateFragmentAt(pager.getCurrentItem());
            }
        }
        // Marked visible after the checks above, otherwise they would always see a visible activity.
        BaseApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While not visible, connectivityReceiver only records pendingLocationRefresh instead of
        // refreshing.
        BaseApplication.activityPaused();
    }

    @Override
    protected void onStop() {
        WeatherUtils.setKeyboardVisible(this, false);
        isActive = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cleared before unregistering so location callbacks already in flight see the activity as
        // gone.
        alive = false;
        unregisterReceiver(addressReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(unlockReceiver);
        unregisterReceiver(timeTickReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Restarted on every onStart; a failure is logged and the screen still starts.
            startNotificationAlarm();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only runs when the ongoing-notification preference is on; otherwise no alarm is set and no
     * service started.
     */
    public void startNotificationAlarm() {
        if (preferences.getBooleanSPR("KEY_NOTIFICATION_ONGOING",
                MainActivity.this)) {

            Intent alarmIntent = new Intent(MainActivity.this, NotificationService.class);

            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code 0,
            // so repeated onStart calls replace the alarm's intent instead of stacking alarms.
            PendingIntent pendingIntent = PendingIntent.getService(MainActivity.this, 0,
                    alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            // First trigger is now, then every half hour, waking the device because the alarm type
            // is RTC_WAKEUP.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(),
                    AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);

            // Started directly as well, so the notification service runs at once without waiting
            // for the first alarm delivery.
            startService(new Intent(MainActivity.this, NotificationService.class));

        }


    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // After a locale change the whole task is cleared and this activity relaunched, so every
        // view and string resource is recreated in the new language.
        if (localeChanged) {
            // restart the activity from scratch after a locale change
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
            finish();

        }
    }


    /**
     * Loads the back-navigation interstitial with the test unit id when AppConfig.testMode is set,
     * otherwise the production id; there is no retry chain, failures simply leave it unloaded.
     */
    private void loadInterstitialAd() {
        if (!AppConfig.adsEnabled) return;
        if (!UtilsLib.isNetworkConnect(getContext())) {
            return;
        }
        interstitialAd = new InterstitialAd(this);
        if (AppConfig.testMode) {
            interstitialAd.setAdUnitId(getString(R.string.interstitial_test_id));
        } else {
            interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        }

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdClosed() {
                try {
                    // Reloading on close keeps an ad ready for the next back-stack pop that
                    // showInterstitialIfReady allows.
                    interstitialAd.loadAd(AdsHelper.adRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

            }
        });
        interstitialAd.loadAd(AdsHelper.adRequest);
    }

    /**
     * Checks only the GPS provider, so network-only location counts as disabled here.
     */
    public boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isEnableLocation = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        DebugLog.loge("Location enable:  " + isEnableLocation);
        return isEnableLocation;

    }

    /**
     * Non-cancelable, so the user must pick a button: settings opens location settings with code
     * 116; cancel falls back to an IP lookup when the user pressed the location button, otherwise
     * enqueues the location service anyway.
     */
    private void showGpsSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_gps_settings);
        builder.setMessage(R.string.msg_gps_settings);
        builder.setPositiveButton(R.string.button_settings,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, 116);

                    }
                });
        builder.setNegativeButton(R.string.button_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        if (locationRequested) {
                            requestLocationByIp(true);

                        } else {
                            LocationService
                                    .enqueue(
                                            MainActivity.this,
                                            new Intent(MainActivity.this, LocationService.class));

                        }
                        dialog.dismiss();
                    }
                });
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Results are told apart only by request code; codes without a branch are ignored.
        switch (requestCode) {
            case 1004:
                boolean locationGranted =
                        (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (locationGranted) {
                    if (!isGpsEnabled()) {
                        showGpsSettingsDialog();
                        // Saving false means startup will not show the GPS prompt again.
                        preferences.saveBooleanSPR("KEY_FIRT_SETTINGS",
                                false, getContext());
                    } else {
                        startLocationService();
                    }
                } else {
                    // Denial clears the button request and falls back to an IP-based location with
                    // a progress dialog.
                    locationRequested = false;
                    requestLocationByIp(true);
                }
                break;
            case 1010:
                // The 1010 result only reports denial with a toast and starts nothing.
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    UtilsLib.showToast(this, getString(R.string.lbl_alert_phone_state_permission_denied));

                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens Wi-Fi settings with code 115 and returns true when no active connected network exists;
     * returns false and does nothing when already connected. The 115 branch of onActivityResult
     * then rechecks connectivity.
     */
    public boolean openWifiSettingsIfOffline() {
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnected()) {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivityForResult(intent, 115);
            return true;
        }

        return false;
    }

    /**
     * Starts or stops ServiceLockScreen to match KEY_LOCK_SCREEN.
     */
    private void updateLockScreenState() {
        boolean isLockedScreen = preferences.getBooleanSPR("KEY_LOCK_SCREEN",
                this);

        if (isLockedScreen) {
            startLockScreenService();
        } else {
            stopLockScreenService();
        }

    }

    private void startLockScreenService() {
        Intent intent = new Intent(this, LockScreen.class);
        startService(intent);
        // Besides starting the service, makes sure LocationSettings has the lock screen enabled,
        // so the two stored states agree.
        if (!LocationSettings.getInstance().isLockScreenEnabled(getContext())) {
            LocationSettings.getInstance().enableLockScreen(getContext());

        }
    }

    private void stopLockScreenService() {
        Intent intent = new Intent(this, LockScreen.class);
        stopService(intent);
    }

    public ViewPager getPager() {
        return pager;
    }

    /**
     * The tap target that leads to the location screens; pages hide it once enough places are
     * saved.
     */
    public View getAddLocationView() {
        return locationLayout;
    }

    /**
     * Called by a page when its weather load ends; the location and title controls answer taps
     * again.
     */
    public void updateStatus(boolean isReady) {
        setLocationClickable(isReady);
    }

    /**
     * A detail list with no rows shows the given picture as the screen background.
     */
    public void showEmptyState(int drawableRes) {
        homeBackground.setBackgroundResource(drawableRes);
    }

    /**
     * Any previous dialog is dismissed first so only one spinner exists; it cannot be cancelled by
     * the user and closes only through dismissProgressDialog, called by the address receiver,
     * location callbacks or dialogs.
     */
    private void showProgressDialog(String progressMessage) {
        try {
            dismissProgressDialog();
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(progressMessage);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once from initViews' posted runnable: fills the shared list from storage, then asks for
     * an IP location when the current-location page is on but its address has no coordinates.
     */
    private void loadAddressesAndRefresh() {

        List<Address> addressArray =
                ApplicationModules.getAddressList(
                        getContext());

        addresses.clear();
        addresses.addAll(addressArray);
        ensureAdViewAddress(addresses);

        currentLocationEnabled = preferences.getBooleanSPR(
                "KEY_CURRENT_LOCATION", this);

        if (isOnlineAtLaunch && currentLocationEnabled) {
            Address curAddress = ApplicationModules.getCurrentAddress(getContext());
            if (curAddress == null || curAddress.getGeometry() == null) {
                requestLocationByIp(true);
            }
        } else if (!isOnlineAtLaunch) {
            showNetworkDialog();

        }
    }

    /**
     * A lookup already in progress makes this a no-op, so repeated triggers do not start parallel
     * requests; offline it also does nothing, and no spinner is shown.
     */
    private void requestLocationByIp(boolean showDialog) {
        if (ipLocationRequester.isDetecting()) {
            return;
        }
        if (UtilsLib.isNetworkConnect(this)) {
            DebugLog.loge("requestLocationIP");

            if (showDialog) {
                showProgressDialog(getString(R.string.alert_detecting_data));

            }
            ipLocationRequester.detectFromNetwork(getContext());
        }


    }


    /**
     * Kept in networkDialog so connectivityReceiver, refreshLocationState and the 115 result can
     * dismiss it once the device is online.
     */
    private void showNetworkDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.network_not_found);
        builder.setMessage(R.string.msg_network_setttings);
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openWifiSettingsIfOffline();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        networkDialog = builder.create();
        networkDialog.show();

    }

    /**
     * Builds a new adapter over the shared list every call, so callers use it both for first setup
     * and for a full rebuild after the list changed.
     */
    private void setupPagerAdapter() {
        try {
            pagerAdapter = new AddressPagerAdapter(getSupportFragmentManager(), addresses);
            pager.setAdapter(pagerAdapter);
            // Keeps up to four pages on each side of the current one alive.
            pager.setOffscreenPageLimit(4);
            pageIndicator.setViewPager(pager);
            final float density = getResources().getDisplayMetrics().density;
            // The indicator radius is 5 dp converted to pixels, for example 15 px at density 3.0.
            pageIndicator.setRadius(5 * density);

            pageChangeListener = new PageChangeListener(pager, pagerAdapter, addresses);
            pageIndicator.setOnPageChangeListener(pageChangeListener);
            // With two or more entries the pager starts on page 1; with only the advertisement
            // entry it stays on page 0.
            if (addresses.size() >= 2) {
                pager.setCurrentItem(1);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Matches the formatted address case-insensitively and moves to page i + 1, so page positions
     * are one ahead of list indexes here; for example a match at index 2 selects page 3. No match
     * leaves the page unchanged.
     */
    private void selectAddressByName(String name) {
        try {
            if (pager == null) {
                return;
            }
            for (int i = 0; i < addresses.size(); i++) {
                if (addresses.get(i).getFormatted_address().equalsIgnoreCase(name)) {
                    pager.setCurrentItem(i + 1);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null list leaves the pages untouched; otherwise the shared list is refilled and the
     * adapter rebuilt, then the widget address, if any, is reselected.
     */
    public void updateAddresses(ArrayList<Address> addressList) {
        ensureAdViewAddress(addressList);
        if (addressList != null) {
            addresses.clear();
            addresses.addAll(addressList);
            setupPagerAdapter();
            if (hasWidget) {
                selectAddressByName(widgetLocation);

            }
        }

    }


    private void initViews() {
        boolean showHeader = preferences.getBooleanSPR("KEY_CURRENT_LOCATION", this);

        // Widget launches pass the address name to open on; hasWidget makes later refreshes return
        // to it.
        widgetLocation = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        hasWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);
        pager = findViewById(R.id.pager);

        pageIndicator = findViewById(R.id.indicatorHome);
        // Address loading and adapter setup are posted so they run after onCreate finishes and all
        // views are assigned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAddressesAndRefresh();
                setupPagerAdapter();
                if (hasWidget) {
                    selectAddressByName(widgetLocation);
                }
            }
        }, 0);

        locationLayout = findViewById(R.id.llLocation);
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        View drawerView = findViewById(R.id.navigation_drawer);
        optionLayout = findViewById(R.id.rl_option_home);
        titleToolbarLayout = findViewById(R.id.llTitleToolbar);
        homeBackground = findViewById(R.id.ivHome);
        locationButton = findViewById(R.id.ivLocation);

        giftButton = findViewById(R.id.iv_gift_home);
        lockButton = findViewById(R.id.iv_lock_home);
        llLock = findViewById(R.id.ll_lock_home);
        lockText = findViewById(R.id.tv_lock_home);
        lockText.setSelected(true);
        lockText.setHorizontalFadingEdgeEnabled(false);
        toolbar = findViewById(R.id.toolbar);
        autoChangeBgButton = findViewById(R.id.auto_change_bg);
        // Called before any adapter exists, so this first call only sets the button icon or the
        // plain background.
        refreshAutoBackground();
        autoChangeBgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The auto-change preference defaults to true, so a fresh install starts with it
                // on and the first click turns it off.
                boolean isAutoChangeBg = preferences.getBooleanSPR("key_auto_change_bg", MainActivity.this, true);
                if (isAutoChangeBg) {
                    turnOffAutoChangeBg();
                } else {
                    // turn on auto change bg
                    preferences.saveBooleanSPR("key_auto_change_bg", true, MainActivity.this);
                    refreshAutoBackground();
                }
            }
        });
        assert toolbar != null;
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        titleText = toolbar.findViewById(R.id.tvTitle);
        // Starts with the advertisement label; setTitleText replaces it later and remembers the
        // new title in currentTitle.
        titleText.setText(getString(R.string.txt_advertisement));
        titleText.setSelected(true);
        giftButton.setVisibility(View.GONE);
        navigationDrawer =
                (NavigationDrawerFragment)
                        getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationDrawer.setLockScreenListener(this);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        assert drawerView != null;
        // The drawer takes 80% of the screen width, for example 864 px on a 1080 px display.
        drawerView.getLayoutParams().width = width * 8 / 10;
        if (showHeader) locationButton.setVisibility(View.VISIBLE);
        else locationButton.setVisibility(View.GONE);
        navigationDrawer.setUp(R.id.navigation_drawer, drawerLayout, toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // Disables pager clicks while the drawer is open so taps do not reach the page underneath.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            public void onDrawerOpened(View drawerView) {
                pager.setClickable(false);
            }

            public void onDrawerClosed(View drawerView) {
                pager.setClickable(true);
            }

            public void onDrawerStateChanged(int newState) {
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawerOrBack();
            }
        });
        titleToolbarLayout.setOnClickListener(new TitleClickListener() {
            @Override
            public void onTitleClick(View v) {
                // Ignored while the drawer is open; when online it opens MyLocationActivity with
                // code 110 and locks the drawer closed, and the 110 result unlocks it again.
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                    return;
                }
                boolean isNetwork = UtilsLib.isNetworkConnect(MainActivity.this);

                if (isNetwork) {
                    Intent myLocationIntent =
                            new Intent(MainActivity.this, MyLocationActivity.class);
                    startActivityForResult(myLocationIntent, 110);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkDialog();
                }

            }
        });
        assert locationLayout != null;
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A manual location request overrides the widget selection and asks the next
                // address update to jump to page 1.
                hasWidget = false;
                locationRequested = true;

                boolean isNetwork = UtilsLib.isNetworkConnect(MainActivity.this);
                if (isNetwork) {
                    // With permission and GPS on, detection starts with a spinner; GPS off shows
                    // the GPS prompt; no permission requests it, and the result continues in
                    // onRequestPermissionsResult.
                    if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                        if (isGpsEnabled()) {
                            showProgressDialog(getString(R.string.alert_detecting_data));
                            startLocationService();
                        } else {
                            showGpsSettingsDialog();
                        }
                    } else {
                        RuntimePermissions.requestLocationPermission(getContext());
                    }
                } else {
                    showNetworkDialog();
                }
            }
        });

        giftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline, the gift click opens Wi-Fi settings instead of showing the ad.
                if (UtilsLib.isNetworkConnect(getContext())) {
                    showGiftAd();
                } else {
                    openWifiSettingsIfOffline();
                }

            }
        });

        // The lock control starts hidden; its click toggles the lock screen based on the stored
        // flag.
        llLock.setVisibility(View.GONE);
        llLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lockPending = preferences.getBooleanSPR("KEY_LOCK_SCREEN", getContext());
                AdConfig.lockClickHandled = false;

                if (!lockPending) {
                    // Turning on needs overlay permission; without it the permission is requested,
                    // and the 1102 branch of onActivityResult performs the same turn-on steps once
                    // the permission is present.
                    if (WeatherUtils.hasOverlayPermission(MainActivity.this)) {
                        //turn on lock screen
                        preferences.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                        lockButton.setImageResource(R.drawable.ic_lock_home);
                        lockListener.onLockStateChanged(true, "LOCK_HOME");
                        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                        startLockScreenService();

                    } else {
                        WeatherUtils.requestOverlayPermission(MainActivity.this);

                    }
                } else {
                    // Turning off is confirmed by a dialog rather than done immediately.
                    showTurnOffLockDialog();

                }

            }
        });

    }

    public TextView getLockText() {
        return lockText;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Delegates to the activity's back handling before the default up navigation.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Non-cancelable; turning off clears KEY_LOCK_SCREEN, resets the icon, notifies the lock
     * listener and stops the service, while keeping it does nothing.
     */
    private void showTurnOffLockDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getString(R.string.txt_turn_off),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // turn off lock screen
                        preferences.saveBooleanSPR("KEY_LOCK_SCREEN", false, getContext());
                        lockButton.setImageResource(R.drawable.ic_unlock_home);
                        lockListener.onLockStateChanged(false, "LOCK_HOME");
                        stopLockScreenService();
                    }
                });

        builder.setNegativeButton(getString(R.string.txt_keep),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        builder.setCancelable(false);

        builder.show();
    }

    /**
     * Enables or disables both tap targets that open the location screens.
     */
    public void setLocationClickable(boolean isClickable) {

        locationLayout.setClickable(isClickable);
        titleToolbarLayout.setClickable(isClickable);
    }

    public void setNavigationIcon(Drawable icon) {
        toolbar.setNavigationIcon(icon);
    }

    /**
     * The title is stored after it is set so the back handlers can restore it when returning to
     * the home page.
     */
    public void setTitleText(String title) {
        titleText.setText(title);
        startMarquee();
        currentTitle = title;
    }

    /**
     * Shows the title with an end ellipsis first and switches to a marquee after three seconds;
     * removing the pending runnable first restarts that delay when titles change quickly.
     */
    public void startMarquee() {
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setSingleLine(true);
        titleText.setFocusable(true);
        if (handler == null) {
            handler = new Handler();
        }
        handler.removeCallbacks(marqueeRunnable);
        handler.postDelayed(marqueeRunnable, 3000);

    }

    /**
     * Remembers the resource for setSearchBackground. With auto-change on it shows the image and
     * hides the location button, pager and options; with it off a plain blue background is used
     * instead.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setAutoBackground(int sourceId) {
        backgroundResId = sourceId;
        boolean isAutoChangeBg = preferences.getBooleanSPR("key_auto_change_bg", this, true);

        if (isAutoChangeBg) {
            homeBackground.setBackgroundResource(sourceId);
            locationButton.setVisibility(View.GONE);
            pager.setVisibility(View.GONE);
            optionLayout.setVisibility(View.GONE);
        } else {
            WeatherUtils.setBackgroundColor(this, R.color.blue_background_2, homeBackground);
        }
    }

    /**
     * Leaving search restores the remembered background, falling back to bg1 when none has been
     * set; entering search shows the search image.
     */
    public void setSearchBackground(boolean isClick_onSearchIcon) {
        if (!isClick_onSearchIcon) {
            if (backgroundResId != 0) {
                homeBackground.setBackgroundResource(backgroundResId);
            } else {
                homeBackground.setBackgroundResource(R.drawable.bg1);
            }
        } else {
            homeBackground.setBackgroundResource(R.drawable.bg_search_location);
        }

    }

    /**
     * With auto-change off, the plain blue background is used and the resource is not remembered.
     */
    public void setBackgroundImage(int sourceId) {
        if (!preferences.getBooleanSPR("key_auto_change_bg", this, true)) {
            WeatherUtils.setBackgroundColor(this, R.color.blue_background_2, homeBackground);
            return;
        }
        backgroundResId = sourceId;
        homeBackground.setImageResource(sourceId);
    }

    /**
     * Dispatches by request code: 115 after Wi-Fi settings, 110 from MyLocationActivity, 116 after
     * location settings, 1102 and 1002 for overlay permission, and 888 from the radar screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean showHeader = preferences.getBooleanSPR(
                "KEY_CURRENT_LOCATION", this);
        if (requestCode == 115) {
            Address currentAddress =
                    ApplicationModules.getCurrentAddress(this);

            boolean isOnline = UtilsLib.isNetworkConnect(this);
            if (isOnline) {
                if (networkDialog != null && networkDialog.isShowing()) {
                    networkDialog.dismiss();
                }
                // The GPS prompt reappears only with permission held, the current-location page
                // on, GPS off and the first-settings flag still true.
                if ((RuntimePermissions.checkAccessLocationPermission(getContext()) && showHeader && !isGpsEnabled()
                        && isFirstSettings)) {
                    showGpsSettingsDialog();
                }
                // Reads as (address with coordinates) or (current-location page off): in either
                // case the visible page only refreshes; otherwise location is detected again.
                if (currentAddress != null && currentAddress.getGeometry() != null || !showHeader) {
                    if (pagerAdapter != null) {
                        pagerAdapter.refreshFragmentAt(pager.getCurrentItem());
                    }
                } else {

                    // Prefers the location service when network location is available and
                    // permitted, otherwise falls back to an IP lookup.
                    if (WeatherUtils.hasNetworkLocation(getContext())
                            && RuntimePermissions.checkAccessLocationPermission(getContext())) {
                        startLocationService();
                    } else {
                        requestLocationByIp(true);
                    }

                }
            } else {
                showNetworkDialog();
            }


        }

        if (requestCode == 110) {
            NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        if (resultCode == Activity.RESULT_OK
                && requestCode == 110) {
            // Only an explicit change flag rebuilds the pager; the indicator is hidden during the
            // rebuild and shown again afterwards, and home-screen widgets are notified.
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                refreshAddressesAfterChange();
                if (pageIndicator != null) {
                    pageIndicator.setVisibility(View.GONE);
                }
                setupPagerAdapter();
                if (pageIndicator != null) {
                    pageIndicator.setVisibility(View.VISIBLE);
                }
                WeatherUtils.updateWidgets(this);
            }
            // A chosen address is selected after any rebuild, so its page index comes from the
            // refreshed list.
            if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                selectAddressByName(data.getStringExtra("KEY_FORMATTED_ADDRESS"));
            }

        }

        // Returning from location settings, detection starts with a spinner if GPS is now on,
        // otherwise an IP lookup runs.
        if (requestCode == 116) {
            if (isGpsEnabled()) {
                showProgressDialog(getString(R.string.alert_detecting_data));
                startLocationService();
            } else {
                requestLocationByIp(true);
            }
        }
        // Mirrors the lock click: with overlay permission the lock is turned on; without it the
        // listener is told the lock stays off.
        if (requestCode == 1102) {
            boolean hasPermission = WeatherUtils.hasOverlayPermission(this);

            if (hasPermission) {
                // turn on lock screen
                preferences.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                lockButton.setImageResource(R.drawable.ic_lock_home);
                lockListener.onLockStateChanged(true, "LOCK_HOME");
                Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockScreenService();
            } else {
                lockListener.onLockStateChanged(false, "LOCK_HOME");
            }
        }


        if (resultCode == Activity.RESULT_OK
                && requestCode == 888) {
            // The radar screen returns the address to show; the list is rebuilt first when it also
            // reports a change.
            if (data.getExtras() != null
                    && data.getExtras().containsKey("ADDRESS_NAME")) {
                if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                    refreshAddressesAfterChange();
                    setupPagerAdapter();
                    WeatherUtils.updateWidgets(this);
                }
                selectAddressByName(data.getExtras().getString("ADDRESS_NAME"));
            }
        }

        // After the 1002 request the overlay service starts only if permission was actually
        // granted.
        if (requestCode == 1002) {
            if (WeatherUtils.hasOverlayPermission(this)) {
                WeatherUtils.startOverlayService(this);
            }
        }


        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The local list shadows the field, so the field is reached through MainActivity.this. A first
     * entry marked as current address with no coordinates triggers an IP lookup, and the location
     * button follows the current-location preference.
     */
    private void refreshAddressesAfterChange() {
        List<Address> addresses =
                ApplicationModules.getAddressList(
                        getContext());

        MainActivity.this.addresses.clear();
        MainActivity.this.addresses.addAll(addresses);
        MainActivity.this.ensureAdViewAddress(MainActivity.this.addresses);

        if (!MainActivity.this.addresses.isEmpty()
                && MainActivity.this.addresses.get(0).isCurrentAddress
                && MainActivity.this.addresses.get(0).getGeometry() == null) {
            requestLocationByIp(true);
        }
        boolean showHeader = preferences.getBooleanSPR(
                "KEY_CURRENT_LOCATION", getContext());
        if (showHeader) {
            locationButton.setVisibility(View.VISIBLE);
        } else {
            locationButton.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the reference after dismissing, so repeated calls do nothing and showProgressDialog
     * always starts from an empty slot.
     */
    public void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fallback source when IP detection fails: a null stored list keeps the current entries, and
     * the advertisement entry and adapter are refreshed in either case.
     */
    private void loadSavedAddresses() {
        try {
            dismissProgressDialog();
            ArrayList<Address> addresses = Preference.getAddressList(this);
            if (addresses != null) {
                this.addresses.clear();
                this.addresses.addAll(addresses);
            }
            this.ensureAdViewAddress(this.addresses);
            setupPagerAdapter();

        } catch (Exception e) {

        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // Any network error also closes the detection spinner.
        super.onErrorResponse(volleyError);
        dismissProgressDialog();
    }

    @Override
    public void onLocationFailed(RequestType requestType, int status, String message) {
        super.onLocationFailed(requestType, status, message);
        // Only IP-based failures are handled, and only while the activity is alive.
        if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            if (alive) {
                dismissProgressDialog();

                Address selectedAddress =
                        (Address) PreferenceHelper.getObjectSPR(
                                "KEY_OBJECT_ADDRESS",
                                new TypeToken<Address>() {
                                }.getType(), getContext());

                // The stored addresses are loaded only when the saved KEY_OBJECT_ADDRESS entry has
                // no coordinates; a usable saved address leaves the pages as they are.
                if (selectedAddress == null || selectedAddress.getGeometry() == null) {
                    loadSavedAddresses();

                }

            }
        }
    }

    @Override
    public void onLocationSuccess(RequestType type, String response, String key) {
        super.onLocationSuccess(type, response, key);
        try {
            if (type.equals(RequestType.CURRENT_LOCATION_IP)) {
                if (alive) {
                    // Responses without a country_code field are ignored entirely, leaving the
                    // spinner as it was.
                    if (response.contains("country_code")) {
                        locationButton.setVisibility(View.VISIBLE);

                        LocationNetwork network = parseLocationNetwork(response);
                        Address address = ApplicationModules.getCurrentAddress(getContext());
                        // With no stored current address a new one is created, so the IP result
                        // always produces a current-location entry.
                        if (address == null) {
                            address = new Address();
                        }
                        try {
                            // The name is the city and country joined by a comma with no space,
                            // for example "Paris,France".
                            address
                                    .setFormatted_address((network.getCity()
                                            + "," + network.getCountry()));
                            address.setGeometry(new Geometry(
                                    new Location(network
                                            .getLatitude(), network
                                            .getLongitude())));
                            PreferenceHelper.saveObjectSPR(address,
                                    "KEY_OBJECT_ADDRESS", getContext());
                        } catch (Exception e) {
                            if (address.getFormatted_address() == null
                                    || address.getFormatted_address().isEmpty()) {
                                address.setFormatted_address(getString(R.string.txt_current_location));

                            }
                            PreferenceHelper.saveObjectSPR(address,
                                    "KEY_OBJECT_ADDRESS", getContext());

                        }
                        // Marks the current location's weather data as needing an update.
                        PreferenceHelper.saveKeyWeatherDataCurAllChange(getContext(),
                                ApplicationModules.IS_NEED_UPDATE_CURRENT);
                        List<Address> addressList =
                                ApplicationModules.getAddressList(getContext());

                        MainActivity.this.addresses.clear();
                        MainActivity.this.addresses.addAll(addressList);
                        MainActivity.this.ensureAdViewAddress(MainActivity.this.addresses);
                        dismissProgressDialog();

                        if (pagerAdapter == null) {
                            setupPagerAdapter();
                        } else {
                            pagerAdapter.notifyDataSetChanged();
                        }

                        // The pager jumps to page 1 only for a user-requested location, then the
                        // request flag is cleared; page 1 is refreshed whenever it is the visible
                        // page.
                        if (pager != null && MainActivity.this.addresses.size() >= 2
                                && locationRequested) {
                            locationRequested = false;
                            pager.setCurrentItem(1);
                        }
                        if (pager.getCurrentItem() == 1) {
                            pagerAdapter.refreshFragmentAt(1);
                        }
                        if (hasWidget) {
                            selectAddressByName(widgetLocation);
                        }

                        PlaceCache.seedLocalCities(this, network.getCountry());
                    }

                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Parses to a JsonObject first, then maps that tree onto LocationNetwork; malformed JSON is
     * logged and null is returned, which onLocationSuccess handles in its inner catch.
     */
    private LocationNetwork parseLocationNetwork(String response) {
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(response, JsonObject.class);

            Type locType = new TypeToken<LocationNetwork>() {
            }.getType();
            return gson.fromJson(jsonObject, locType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Replaces whatever is in the fragment container; the back handlers use the back-stack count
     * to know whether a pushed fragment is showing, so callers pass true to make back return to
     * the home page.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
        }catch (Exception e){

        }

    }

    /**
     * Shows only a loaded ad and only when the counter is 0 or a multiple of 3: with an ad loaded
     * each time, pops 1, 4 and 7 show it and pops 2, 3, 5 and 6 do not. Pops without a loaded ad
     * do not advance the counter.
     */
    private void showInterstitialIfReady() {
        if (!AppConfig.adsEnabled) {
            return;
        }
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            if (adShowCount == 0 || adShowCount % 3 == 0) {
                interstitialAd.show();
                interstitialShown = true;
            }
            adShowCount++;
        }
    }

    @Override
    public synchronized void onNavigateBack() {
        // Synchronized so concurrent back requests from the drawer fragment are handled one at a
        // time.
        handleBackPress();
    }

    /**
     * Back order: pop a pushed fragment, else close an open drawer, else let ExitGuard handle it,
     * else show the exit dialog or finish.
     */
    public void handleBackPress() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                pager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);

                showInterstitialIfReady();
                WeatherUtils.setKeyboardVisible(this, false);
                // popBackStack is asynchronous, so the count still includes the entry being
                // popped; a count of 1 or less therefore means the screen is returning to the home
                // page.
                if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(
                            DrawerLayout.LOCK_MODE_UNLOCKED);
                    setSearchBackground(false);
                    setTitleText(currentTitle);
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                    restoreHomeControls();
                    optionLayout.setVisibility(View.VISIBLE);
                    // Passing false makes the location and title controls clickable again.
                    setControlsLocked(false);
                    if (pagerAdapter != null && pager != null) {
                        pagerAdapter.resumeFragmentAt(pager.getCurrentItem());
                    }
                }
            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
            } else if (ExitGuard
                    .handleExit(this, 1, AdConfig.exitTag,
                            getString(R.string.app_name) + " bggraph"
                            + getString(R.string.version_code))) {
                // When ExitGuard.handleExit returns true, exit waits for ExitGuard's exit request
                // through the 100 ms polling in exitRunnable.
                scheduleExit();
            } else {
                // EXIT_APP_SEL is written by the exit dialog's checkbox; once checked, back at the
                // home page finishes without asking.
                if (!getSharedPreferences("com.rallafen.weather.forecast.weather.EXIT_APP_PREF", MODE_PRIVATE)
                        .getBoolean("EXIT_APP_SEL", false)) {
                    onExitRequested();
                } else {
                    finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void scheduleExit() {
        delayHandler.postDelayed(exitRunnable, 100);
    }

    /**
     * Re-enables the title and shows the location button only when the current-location page is
     * on.
     */
    private void restoreHomeControls() {
        titleToolbarLayout.setEnabled(true);
        boolean isEnableCurrentLocation = preferences.getBooleanSPR(
                "KEY_CURRENT_LOCATION", this);
        if (isEnableCurrentLocation) {
            locationButton.setEnabled(true);
            locationButton.setVisibility(View.VISIBLE);
        } else {
            locationButton.setVisibility(View.GONE);
        }

    }


    /**
     * The dialog carries the preloaded dialog banner and a checkbox whose state is saved
     * immediately to EXIT_APP_SEL, even if the user then answers no.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.msg_exit_app);
        final View checkBoxView =
                getLayoutInflater().inflate(R.layout.dialog_exit_app_2, null);
        AdsHelper.showAdInContainer(checkBoxView.findViewById(R.id.ll_ads_container_exit), AdConfig.dialogBanner);
        CheckBox checkbox =
                checkBoxView.findViewById(R.id.cb_never_show_again);
        checkbox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        SharedPreferences.Editor mPreferenceEditor =
                                getSharedPreferences("com.rallafen.weather.forecast.weather.EXIT_APP_PREF",
                                        MODE_PRIVATE).edit();
                        mPreferenceEditor.putBoolean("EXIT_APP_SEL", isChecked);
                        mPreferenceEditor.apply();

                    }
                });
        builder.setView(checkBoxView);

        builder.setPositiveButton(R.string.btn_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        // Yes dismisses through the stored field and finishes after a short delay;
                        // no just cancels.
                        exitDialog.dismiss();
                        finishDelayed();
                    }
                });
        builder.setNegativeButton(R.string.btn_no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        dialog.cancel();
                    }
                });


        exitDialog = builder.create();
        exitDialog.show();
    }

    /**
     * Shows the gift ad only when it is loaded and online, then hides the button; nothing here
     * starts loading another gift ad.
     */
    public void showGiftAd() {
        if (!AppConfig.adsEnabled) {
            return;
        }
        if (UtilsLib.isNetworkConnect(getContext())) {
            if (AdConfig.giftAd != null && AdConfig.giftAd.isLoaded()) {
                AdConfig.giftAd.show();
                giftButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Finishes 150 ms later instead of at once.
     */
    private void finishDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 150);
    }

    /**
     * Toolbar navigation: pop a pushed fragment, else close an open drawer, else open it. Because
     * the pop is asynchronous, a count above 1 means another fragment remains, so the back icon
     * stays; otherwise the home state is restored with the menu icon.
     */
    public void toggleDrawerOrBack() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                pager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);

                // The remembered background is restored directly; if none was set this passes 0,
                // which clears the background.
                homeBackground.setBackgroundResource(backgroundResId);
                WeatherUtils.setKeyboardVisible(this, false);
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
                } else {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(
                            DrawerLayout.LOCK_MODE_UNLOCKED);
                    setSearchBackground(false);
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                    restoreHomeControls();
                    setTitleText(currentTitle);
                    setControlsLocked(false);
                    optionLayout.setVisibility(View.VISIBLE);
                }
            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
            } else {
                NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Item 0 opens MyLocationActivity when online, with the drawer locked closed, and shows
        // the network dialog offline; item 1 moves to the first address page.
        switch (position) {
            case 0:
                boolean isNetwork = UtilsLib.isNetworkConnect(MainActivity.this);
                if (isNetwork) {
                    Intent myLocationIntent =
                            new Intent(MainActivity.this, MyLocationActivity.class);
                    startActivityForResult(myLocationIntent, 110);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkDialog();
                }
                break;
            case 1:
                pager.setCurrentItem(1);
                break;
            default:
                break;
        }
    }

    /**
     * Unlike the drawer item, this opens the location screen without checking the network.
     */
    public void openMyLocation() {
        Intent intent = new Intent(this, MyLocationActivity.class);
        startActivityForResult(intent, 110);
        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * True makes the location and title controls unclickable, false makes them clickable.
     */
    public void setControlsLocked(boolean locked) {
        if (locked) {
            locationLayout.setClickable(false);
            titleToolbarLayout.setClickable(false);
        } else {
            locationLayout.setClickable(true);
            titleToolbarLayout.setClickable(true);
        }
    }

    // Moves the advertisement page to the end of the list, adding one if missing
    private void ensureAdViewAddress(ArrayList<Address> addresses) {
        try {
            // A null argument is replaced by a local list, so the caller's list and the field are
            // left untouched.
            if (addresses == null) {
                addresses = new ArrayList<>();
            }
            Address adAddress = null;
            // Only the first advertisement entry is found and removed; for example [A, Ad, B]
            // becomes [A, B, Ad].
            for (int i = 0; i < addresses.size(); i++) {
                Address address = addresses.get(i);
                if (address.isAdView()) {
                    adAddress = addresses.remove(i);
                    break;
                }
            }
            // Without an advertisement entry a new one is appended, for example [A, B] becomes [A,
            // B, Ad], so after this call the list is never empty.
            if (adAddress != null) {
                addresses.add(adAddress);
            } else {
                addresses.add(
                        new Address(
                                getString(R.string.txt_advertisement), true));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onLockStateChanged(boolean isEnabled, String locationName) {
        if (isEnabled) {
            lockButton.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockButton.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    /**
     * Opens the radar for the visible address with code 888; the 888 branch of onActivityResult
     * reselects the address it returns.
     */
    public void openRadar() {
        if (pagerAdapter != null)
            try {

                // The adapter maps the pager position to an index in the shared list.
                int currentPage = pagerAdapter.getRealPosition(pager.getCurrentItem());

                // An empty list is reloaded from storage first so the lookup below has entries.
                if (addresses != null && addresses.size() == 0) {
                    List<Address> addresses =
                            ApplicationModules.getAddressList(getContext());
                    MainActivity.this.addresses.clear();
                    MainActivity.this.addresses.addAll(addresses);
                    MainActivity.this.ensureAdViewAddress(MainActivity.this.addresses);
                }
                Address address = addresses.get(currentPage);
                // An address without coordinates gets a 0, 0 location so the intent extras can
                // always be filled.
                if (address == null || address.getGeometry() == null
                        || address.getGeometry().getLocation() == null) {
                    if (address == null) {
                        address = new Address();

                    }
                    Location location = new Location(0, 0);
                    Geometry geometry = new Geometry(location);
                    address.setGeometry(geometry);

                }

                String name = "";
                try {
                    name = addresses.get(currentPage).getFormatted_address();
                    // The last index is the advertisement entry, so the radar falls back to the
                    // first address; for example with [A, B, Ad] and index 2 the radar opens for
                    // A.
                    if (currentPage == addresses.size() - 1 || (address
                            .isAdView() && addresses.size() >= 2)) {
                        address = addresses.get(0);
                        name = addresses.get(0).getFormatted_address();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent radarIntent = new Intent(getContext(), RadarActivity.class);
                radarIntent.putExtra("ADDRESS_NAME", name);
                radarIntent.putExtra("ADDRESS_LAT", address.getGeometry().getLocation().getLat());
                radarIntent.putExtra("ADDRESS_LNG", address.getGeometry().getLocation().getLng());
                radarIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(radarIntent, 888);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
    }

    /**
     * Catch-up for a connectivity change seen while paused: same logic as connectivityReceiver,
     * but the pending flag is cleared only when online, so an offline resume keeps it for the next
     * one.
     */
    private void refreshLocationState() {
        boolean isOnline = false;
        try {
            isOnline = UtilsLib.isNetworkConnect(MainActivity.this);
        } catch (Exception e) {
        }
        if (isOnline) {

            if (networkDialog != null && networkDialog.isShowing()) {
                networkDialog.dismiss();
            }
            boolean showHeader =
                    preferences.getBooleanSPR("KEY_CURRENT_LOCATION",
                            MainActivity.this);
            Address currentAddress = ApplicationModules.getCurrentAddress(getContext());

            if (currentAddress == null && showHeader) {
                requestLocationByIp(true);
            } else {

                List<Address> currentAddresses =
                        ApplicationModules.getAddressList(getContext());
                ArrayList<Address> addresses =
                        new ArrayList<>(currentAddresses);
                updateAddresses(addresses);

            }
            pendingLocationRefresh = false;

        } else {

            dismissProgressDialog();

        }
    }

    /**
     * Updates the button icon and background for the auto-change preference, lets a visible
     * WeatherHomeFragment redraw its background, and tells the drawer to refresh its own control.
     */
    public void refreshAutoBackground() {
        if (autoChangeBgButton != null) {
            boolean isAutoChangeBg =
                    preferences.getBooleanSPR("key_auto_change_bg", this, true);
            if (isAutoChangeBg) {
                autoChangeBgButton.setImageResource(R.drawable.ic_auto_change_bg);

                // Only a WeatherHomeFragment page can redraw its background; other pages are
                // skipped.
                if (pagerAdapter != null && pagerAdapter
                        .getItem(pager.getCurrentItem()) instanceof WeatherHomeFragment) {
                    try {
                        ((WeatherHomeFragment) pagerAdapter
                                .getItem(pager.getCurrentItem())).updateBackground();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } else {
                // With auto-change off, the icon changes and the plain blue background replaces
                // the image.
                autoChangeBgButton.setImageResource(R.drawable.ic_auto_change_bg_on);
                WeatherUtils.setBackgroundColor(this, R.color.blue_background_2, homeBackground);

            }
        }
        if (navigationDrawer != null) {
            navigationDrawer.refreshAutoChangeBg();
        }


    }

    /**
     * Saves the preference before refreshing so refreshAutoBackground reads the new value.
     */
    private void turnOffAutoChangeBg() {
        preferences.saveBooleanSPR("key_auto_change_bg", false, this);
        refreshAutoBackground();

    }

    /**
     * Does nothing while an open-app ad is on screen; its close callback hides the splash instead.
     */
    private void hideSplash() {
        if (!openAppAdClosePending) {
            loadingLayer.setVisibility(View.GONE);
            splashView.setVisibility(View.GONE);
        }

    }

    /**
     * Checks every 100 ms for up to TIME_OUT_TIME + 5000 ms and ends early when there is no
     * open-app ad or the ad has loaded while the main screen is visible; at timeout the splash is hidden
     * anyway.
     */
    private void startSplashTimer() {
        splashView.setVisibility(View.VISIBLE);
        loadingLayer.setVisibility(View.VISIBLE);
        splashTimer = new CountDownTimer(TIME_OUT_TIME + 5000L, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // A null openAppAd, either never requested or given up by its retry chain, ends
                // the wait on the first tick.
                if (openAppAd == null || (openAppAd != null && openAppAd.isLoaded()
                        && BaseApplication.isActivityVisible())) {
                    splashTimer.cancel();
                    hideSplash();
                }
            }

            @Override
            public void onFinish() {
                hideSplash();
            }
        };
        splashTimer.start();
    }

    /**
     * Shows the exit confirmation dialog.
     */
    public void onExitRequested() {
        showExitDialog();
    }

    /**
     * Continues startup after the open-app ad closes: when online, either prompts for GPS, starts
     * the location service or requests permission; then syncs the lock-screen service.
     */
    private void onLocationPermissionGranted() {

        if (UtilsLib.isNetworkConnect(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                if (!isGpsEnabled() && settingsPending) {
                    settingsPending = false;
                    preferences.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    showGpsSettingsDialog();
                } else {
                    startLocationService();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getContext());
            }
        }
        updateLockScreenState();
    }

    /**
     * The intent extra sets the flag; 200 ms later toggleDrawerOrBack opens the drawer if no
     * fragment is pushed and the drawer is closed.
     */
    public void checkOpenSettingsExtra() {
        if (getIntent().getExtras() != null && getIntent().getExtras()
                .containsKey("OPEN_APP_SETTINGS")) {
            openSettingsRequested = true;
        }
        new Handler().postDelayed(() -> {
            if (openSettingsRequested)
                toggleDrawerOrBack();
        }, 200);
    }

    /**
     * Only prompts when weather news is enabled and overlay permission is missing, and never opens
     * a second dialog while one is showing.
     */
    public void showOverlayPermissionDialog(boolean isStopService) {
        if (WeatherNewsPreferences.isWeatherNewsEnabled(getContext())) {
            boolean doNotHavePermission = !WeatherUtils.hasOverlayPermission(this);
            if (doNotHavePermission) {
                if (overlayDialog != null && overlayDialog.isShowing()) {
                    return;
                }
                // After two or more cancels, a call with isStopService turns weather news off
                // instead of asking again.
                if (shouldSkipOverlayPrompt() && isStopService) {
                    WeatherNewsPreferences.setWeatherNewsEnabled(getContext(), false);
                    return;
                }
                // In the builder chain,
                // the callback after the cancel label counts a cancel and the one after the grant
                // label requests overlay permission.
                overlayDialog =
                        new MaterialDialog.Builder(getContext())
                                .title(R.string.lbl_today_weather_news)
                                .content(R.string.lbl_description_today_weather_news_permission)
                                .negativeText(R.string.button_cancel)
                                .onNegative((dialog, which) -> onOverlayCancel(dialog, which))
                                .positiveText(R.string.lbl_grant)
                                .onPositive((dialog, which) -> onOverlayGrant(dialog, which))
                                .build();
                overlayDialog.show();
            }
        }
    }

    private void onOverlayCancel(MaterialDialog dialog, DialogAction which) {
        incrementOverlayCancelCount();
    }

    private void onOverlayGrant(MaterialDialog dialog, DialogAction which) {
        RuntimePermissions.requestOverlayPermission(MainActivity.this);
    }

    private boolean shouldSkipOverlayPrompt() {
        // The cancel count defaults to 0 and reaches the limit after two cancels.
        int count = SharedPreference.getInt(this, "com.ombre.forecastCOUNT_CANCEL_OVERLAY_PERMISSION", 0).intValue();
        return count >= 2;
    }

    private void incrementOverlayCancelCount() {
        // Read, add one, write back, so each cancel raises the stored count by exactly one.
        int count = SharedPreference.getInt(this, "com.ombre.forecastCOUNT_CANCEL_OVERLAY_PERMISSION", 0).intValue() + 1;
        SharedPreference.setInt(this, "com.ombre.forecastCOUNT_CANCEL_OVERLAY_PERMISSION", count);
    }

}
