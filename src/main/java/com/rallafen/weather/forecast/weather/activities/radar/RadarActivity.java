/*
 * Shows a weather radar map for one location inside a WebView and lets the user switch the map
 * overlay. onCreate reads the location from the intent extras and the saved radar type, then gives
 * the location to RadarPresenter, which calls back onAddressChanged to fill in the title. It then
 * starts the banner ad and the first page load. After the page has loaded, changes to position and
 * overlay are sent to the page as javascript: URLs that call functions of the loaded map script,
 * so they only take effect once that script is present. The initial query, the reload button and
 * layer changes all share the latitude, longitude and radarType fields.
 */
package com.rallafen.weather.forecast.weather.activities.radar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.ads.AdListener;
import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.AppConfig;
import com.rallafen.weather.forecast.weather.activities.radar.view.RadarTypeDropMenu;
import com.rallafen.weather.forecast.weather.base.BaseActivity;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.helpers.AdsHelper;
import com.rallafen.weather.forecast.weather.radar.WeatherUnits;
import com.rallafen.weather.forecast.weather.models.AppSettings;
import com.rallafen.weather.forecast.weather.models.radar.RadarType;
import com.rallafen.weather.forecast.weather.weather.AdConfig;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class RadarActivity extends BaseActivity implements RadarView {
    private Context context;
    private RadarPresenter presenter;
    private String address;

    @BindView(R.id.btn_back_radar)
    LinearLayout btnBackRadar;
    @BindView(R.id.tv_address_radar)
    TextView tvAddressRadar;
    @BindView(R.id.iv_drop_menu)
    ImageView ivDropMenu;
    @BindView(R.id.iv_close_radar)
    ImageView ivCloseRadar;
    @BindView(R.id.btn_drop_menu_radar)
    LinearLayout btnDropMenuRadar;
    @BindView(R.id.web_view_radar)
    WebView webViewRadar;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.tv_progress)
    TextView tvProgress;
    @BindView(R.id.rl_progress)
    RelativeLayout rlProgress;

    @BindView(R.id.tv_type_radar)
    TextView tvTypeRadar;

    @BindView(R.id.btn_radar_reload)
    ImageView btnRadarReload;

    @BindView(R.id.btn_radar_gift)
    ImageView btnRadarGift;

    @BindView(R.id.fr_drop_menu_radar)
    FrameLayout frDropMenuRadar;

    @BindView(R.id.rl_content_radar)
    RelativeLayout rlContentRadar;

    @BindView(R.id.ll_ads_radar)
    LinearLayout llAdsRadar;

    @BindView(R.id.view_title_radar)
    LinearLayout viewTitleRadar;

    /**
     * Tracks whether the overlay menu is showing; toggleDropMenu flips it, and onRadarTypeSelected
     * resets it to false so the next tap opens the menu again.
     */
    private boolean dropMenuOpen = false;
    private RadarTypeDropMenu dropMenuView;

    /**
     * Set by onPageFinished and cleared by onPageStarted, so each page load runs showContent once.
     */
    private boolean pageFinishedHandled = false;

    /**
     * Stays 0.0 when the intent has no ADDRESS_NAME extra, so the map then centers on 0,0.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    private String radarType = WeatherUnits.defaultParameter;

    /**
     * Created lazily by startTimeout or onPageFinished; WebView callbacks run on the main thread,
     * so the Handler posts to the main looper.
     */
    private Handler handler;

    // Stops a page load that has not finished within the timeout.
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Guards against the view fields having been set to null, which
            // RadarActivity_ViewBinding.unbind does.
            if (webViewRadar != null) {
                webViewRadar.stopLoading();
                rlProgress.setVisibility(View.GONE);
                webViewRadar.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Number of failed banner loads in the current retry chain; 0 means the first ad id is in use.
     */
    int adRetryCount = 0;


    /**
     * Order matters: radarType and the intent coordinates must be read before the presenter is
     * built and before loadRadarPage, because both use them and the query is built only once.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        ButterKnife.bind(this);

        context = this;
        radarType = PreferenceHelper.getRadarType(context);
        if (radarType.isEmpty()) {
            radarType = WeatherUnits.defaultParameter;
            PreferenceHelper.setRadarType(context, radarType);
        }

        readIntentExtras();

        presenter = new RadarPresenter(context, address, latitude, longitude);
        presenter.setView(this);
        // loadData calls onAddressChanged synchronously, so the title is filled before the page
        // starts loading.
        presenter.loadData();

        initAds();
        loadRadarPage();

        tvTypeRadar.setText(WeatherUnits.getRadarLabel(context, radarType));
    }

    /**
     * Reads coordinates only when ADDRESS_NAME is present; otherwise address stays null, which
     * makes the presenter skip onAddressChanged.
     */
    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("ADDRESS_NAME")) {
                address = getIntent().getStringExtra("ADDRESS_NAME");
                latitude = getIntent().getDoubleExtra("ADDRESS_LAT", 0.0);
                longitude = getIntent().getDoubleExtra("ADDRESS_LNG", 0.0);
                setResult(RESULT_OK, getIntent());
            }
        }
    }

    private void toggleDropMenu() {
        // Only opening needs the network: with no connection a toast is shown and the state stays
        // unchanged, but a menu that is already open can still be closed.
        if (!dropMenuOpen && !UtilsLib.isNetworkConnect(context)) {

            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }

        dropMenuOpen = !dropMenuOpen;
        if (dropMenuOpen) {
            showDropMenu();
        } else {
            hideDropMenu();
        }
    }

    /**
     * A new RadarTypeDropMenu is built on each open and removed by hideDropMenu's removeAllViews,
     * so only one is attached at a time; this activity is its listener, so a pick returns through
     * onRadarTypeSelected.
     */
    private void showDropMenu() {
        frDropMenuRadar.setVisibility(View.VISIBLE);
        ivCloseRadar.setVisibility(View.VISIBLE);
        ivDropMenu.setVisibility(View.GONE);

        if (frDropMenuRadar != null) {
            dropMenuView = new RadarTypeDropMenu(getActivityContext(), this);
            frDropMenuRadar.addView(dropMenuView);
        }
    }

    private void hideDropMenu() {
        frDropMenuRadar.removeAllViews();
        frDropMenuRadar.setVisibility(View.GONE);
        ivCloseRadar.setVisibility(View.GONE);
        ivDropMenu.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.btn_back_radar)
    void onBack() {
        onBackPressed();
    }

    @OnClick(R.id.btn_radar_reload)
    void onReload() {
        reloadMap(latitude, longitude);
    }

    @OnClick(R.id.btn_radar_gift)
    void onShowGift() {

    }

    /**
     * Both icons toggle the menu, and only one of them is visible at a time.
     */
    @OnClick({R.id.iv_drop_menu, R.id.iv_close_radar})
    void onShowMenuRadarOverlayType() {
        toggleDropMenu();
    }

    /**
     * Closes the menu directly rather than through toggleDropMenu, so no network check applies;
     * radarType is updated so that later reloads keep the chosen overlay.
     */
    @Override
    public void onRadarTypeSelected(RadarType radarType) {
        dropMenuOpen = false;

        tvTypeRadar.setText(radarType.title);
        hideDropMenu();
        this.radarType = radarType.type;

        changeLayer(radarType.type);
    }

    /**
     * Sends the overlay's API name to the page; if toApiName returns "rain", the URL is
     * javascript:W.store.set('overlay', 'rain'). The unit for that layer is then applied.
     */
    void changeLayer(String layer) {
        StringBuilder builder = new StringBuilder();
        builder.append("W.store.set('overlay', '")
                .append(WeatherUnits.toApiName(layer))
                .append("')");
        webViewRadar.loadUrl("javascript:" + builder.toString());
        DebugLog.loge("changeLayer\n" + builder.toString());

        changeMetric(layer);
    }

    void changeMetric(String layer) {
        String unit = WeatherUnits.getUnitSymbol(getActivityContext(), layer);
        // An empty symbol means this layer has no unit to set, so no setMetric call is made.
        if (unit.isEmpty()) return;

        StringBuilder builder = new StringBuilder();
        // If the API name is "temp" and the unit is "C", this yields
        // W.overlays.temp.setMetric('C').
        builder.append("W.overlays." + WeatherUnits.toApiName(layer) + ".setMetric('")
                .append(unit)
                .append("')");
        webViewRadar.loadUrl("javascript:" + builder.toString());
        DebugLog.loge("changeMetric:\n" + builder.toString());
    }

    @Override
    public void onAddressChanged(String address) {
        tvAddressRadar.setText(address);

        // Reads the stored radar type instead of the radarType field; during onCreate both hold
        // the same value.
        tvTypeRadar.setText(WeatherUnits.getRadarLabel(context, PreferenceHelper.getRadarType(context)));
    }

    @Override
    public void onSettingsChanged(AppSettings settings) {
    }

    /**
     * Recenters the loaded map and applies the current overlay again without reloading the page;
     * for example, 10.5 and 106.7 produce javascript:W.maps.setView([10.5,106.7]). The reload
     * button passes the stored coordinates. Exceptions are printed and swallowed.
     */
    public void reloadMap(double latitude, double longitude) {
        try {
            this.latitude = latitude;
            this.longitude = longitude;
            webViewRadar.loadUrl("javascript:" + "W.maps.setView([" + latitude + "," + longitude + "])");
            changeLayer(radarType);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the radar page URL, then configures and starts the WebView; onCreate calls it once.
     * With the default coordinates the query holds lat=0.0&lng=0.0, then overlay= with the API
     * name, then whatever buildQueryParam appends for the type.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void loadRadarPage() {
        String query = "http://maps.forecast.example/en/radar-mobile?" +
                "lat=" + latitude +
                "&lng=" + longitude +
                "&overlay=" + WeatherUnits.toApiName(radarType) +
                WeatherUnits.buildQueryParam(getActivityContext(), radarType);

        webViewRadar.getSettings().setJavaScriptEnabled(true);
        webViewRadar.loadUrl(query);
        webViewRadar.setBackgroundColor(Color.TRANSPARENT);
        webViewRadar.getSettings().setSupportZoom(true);
        webViewRadar.getSettings().setAllowContentAccess(true);

        try {
            // Wrapped in try so a failure here does not stop the client setup below.
            webViewRadar.onResume();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        webViewRadar.setWebChromeClient(new WebChromeClient() {
            @Override
            @SuppressLint("DefaultLocale")
            public void onProgressChanged(WebView view, int newProgress) {
                try {
                    // A progress of 45 is shown as "45%"; %% is a literal percent sign.
                    tvProgress.setText(String.format("%d%%", newProgress));
                } catch (Exception e) {
                }
            }
        });
        webViewRadar.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Every page start hides the map, shows the progress overlay and arms the
                // 90-second timeout again.
                webViewRadar.setVisibility(View.INVISIBLE);
                rlProgress.setVisibility(View.VISIBLE);
                pageFinishedHandled = false;

                startTimeout();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                try {
                    // The handler may still be null if no page start has run startTimeout yet.
                    if (handler == null) {
                        handler = new Handler();
                    }
                    handler.removeCallbacks(timeoutRunnable);
                } catch (Exception ex) {
                }

                if (pageFinishedHandled) return;
                pageFinishedHandled = true;
                // A 0 ms post runs showContent on a later pass of the message loop instead of
                // inside this callback.
                handler.postDelayed(this::showContent, 0);
            }

            private void showContent() {
                if (rlProgress != null) {
                    rlProgress.setVisibility(View.GONE);
                    webViewRadar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default implementation cancels the request.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                DebugLog.loge("");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);

                DebugLog.loge("");
            }
        });
    }

    /**
     * Cancels any pending timeout before posting, so at most one is queued; 90_000 ms is 90
     * seconds.
     */
    private void startTimeout() {
        if (handler == null) {
            handler = new Handler();
        }
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 90_000);
    }

    /**
     * Does nothing unless AppConfig.adsEnabled. Retry chain: a failure at count 0 sets 1 and loads
     * the retry_1 id, a failure at 1 sets 2 and loads retry_2, and a failure at 2 resets to 0 with
     * no further load, so at most three ids are tried. Each attempt replaces the shared
     * AdConfig.mainBanner.
     */
    private void loadBannerAd(String adsId) {
        Display display = getWindowManager().getDefaultDisplay();
        if (AppConfig.adsEnabled) {
            AdConfig.mainBanner = AdsHelper.createAdaptiveBannerAd(getActivityContext(), display, adsId, new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (AdConfig.mainBanner != null) {
                        AdConfig.mainBanner.setVisibility(View.GONE);
                    }
                    DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerAdsradar: " + adRetryCount + "\n---");
                    if (adRetryCount < 2) {
                        // Detaches the failed banner before the next attempt overwrites
                        // AdConfig.mainBanner.
                        if (AdConfig.mainBanner != null && AdConfig.mainBanner.getParent() != null) {
                            ((ViewGroup) AdConfig.mainBanner.getParent()).removeView(AdConfig.mainBanner);
                        }
                        adRetryCount++;
                        if (adRetryCount == 1) {
                            loadBannerAd(getString(R.string.banner_radar_retry_1));
                        } else if (adRetryCount == 2) {
                            loadBannerAd(getString(R.string.banner_radar_retry_2));
                        }
                    } else {
                        adRetryCount = 0;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // Resetting means a later failure starts again from the first retry id.
                    adRetryCount = 0;
                    if (AdConfig.mainBanner != null) {
                        AdConfig.mainBanner.setVisibility(View.VISIBLE);
                    }
                    AdsHelper.showAdInContainer(llAdsRadar, AdConfig.mainBanner);
                }
            });
        }
    }

    /**
     * Starts the ad chain with the retry_0 id.
     */
    public void initAds() {
        btnRadarGift.setVisibility(View.GONE);
        loadBannerAd(getString(R.string.banner_radar_retry_0));
    }


    /**
     * Exceptions are swallowed so super.onDestroy always runs.
     */
    @Override
    protected void onDestroy() {
        try {
            webViewRadar.stopLoading();
            presenter.clearView();
            webViewRadar.destroy();
            handler.removeCallbacks(timeoutRunnable);
        } catch (Exception ex) {
        }
        super.onDestroy();
    }
}
