/*
 * Shows the weather page for one address: current conditions, a 25-hour list with a temperature
 * line chart, a daily list with range bars, an embedded radar web view and ad containers. Data
 * enters through updateAddress, which starts CachedWeatherTask; that task either renders a stored
 * WeatherEntity younger than 30 minutes or calls fetchWeather, whose WeatherFetchTask reuses a
 * stored copy younger than 15 minutes or asks WeatherFetcher for a network response. The response
 * comes back to onSuccess, and WeatherSaveTask parses it, stores it and renders it through
 * updateUI. updateUI fills the shared fields (weatherEntity, currently, today, hourlyData,
 * dailyData, timezone, timezoneOffset) that the unit, time-format and click handlers read later,
 * so before its first run those handlers see default-constructed objects. Temperatures arrive in
 * Fahrenheit, wind in miles per hour and precipitation in inches, and each is converted to the
 * user's preferred unit only when it is displayed.
 */
package com.rallafen.weather.forecast.weather.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.AppConfig;
import com.rallafen.weather.forecast.weather.MainActivity;
import com.rallafen.weather.forecast.weather.adapters.ChartAdapter;
import com.rallafen.weather.forecast.weather.adapters.DailyForecastAdapter;
import com.rallafen.weather.forecast.weather.adapters.HourlyListAdapter;
import com.rallafen.weather.forecast.weather.custom.ChartValueFormatter;
import com.rallafen.weather.forecast.weather.custom.view.CircularSeekBar;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.database.Preference;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.helpers.AdsHelper;
import com.rallafen.weather.forecast.weather.helpers.AppShareHelper;
import com.rallafen.weather.forecast.weather.helpers.DateTimeUtils;
import com.rallafen.weather.forecast.weather.helpers.GsonHelper;
import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;
import com.rallafen.weather.forecast.weather.helpers.WidgetBackgrounds;
import com.rallafen.weather.forecast.weather.radar.WeatherUnits;
import com.rallafen.weather.forecast.weather.models.BarChartItem;
import com.rallafen.weather.forecast.weather.models.location.Address;
import com.rallafen.weather.forecast.weather.models.weather.Currently;
import com.rallafen.weather.forecast.weather.models.weather.DataDay;
import com.rallafen.weather.forecast.weather.models.weather.DataHour;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.network.RequestType;
import com.rallafen.weather.forecast.weather.network.WeatherFetcher;
import com.rallafen.weather.forecast.weather.weather.AdConfig;
import com.rallafen.weather.forecast.weather.weather.ItemClickListener;
import com.rallafen.weather.forecast.weather.weather.ItemTouchListener;
import com.rallafen.weather.forecast.weather.weather.ListItemClickListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts as the listener for its own views (clicks, pull-to-refresh) and for the hourly and daily
 * adapters (item clicks and touches). It also overrides the network callbacks onSuccess, onFailure
 * and onErrorResponse inherited from BaseFragment.
 */
public class WeatherHomeFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, ListItemClickListener, ItemClickListener, ItemTouchListener {
    /**
     * These labels are static, so every instance shares them. Each onCreateView overwrites them
     * with the localized strings after removing the placeholder, and updateUI picks one of them
     * according to the current precipitation type.
     */
    public static String rainChanceText = "Chance of Rain";
    public static String snowChanceText = "Chance of Snow";

    /**
     * The arguments are read back in onCreateView under the same keys "Address" and "IsPageCount".
     * A page count of 4 or more makes the page skip the embedded radar map.
     */
    public static WeatherHomeFragment newInstance(Address address, boolean drawLiveBgAsync, int pageCount) {
        Bundle args = new Bundle();
        WeatherHomeFragment fragment = new WeatherHomeFragment();
        args.putBoolean("Load", drawLiveBgAsync);
        args.putSerializable("Address", address);
        args.putInt("IsPageCount", pageCount);
        fragment.setArguments(args);
        return fragment;
    }

    private ScrollView weatherScroll, adsScroll;
    private View rootView;
    /**
     * These start as empty objects rather than null. The unit and click handlers can therefore run
     * before the first updateUI without a null check; they simply show default values.
     */
    private Address address = new Address();
    private Currently currently = new Currently();
    private DataDay today = new DataDay();
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private ArrayList<DataDay> dailyData = new ArrayList<>();
    private TextView
            tvDate, tvHour, tvTypeTime, tvTemperature, tvTypeTemperature, tvMaxTemperature,
            tvMinTemperature, tvWindSpeed, tvSpeed, tvWind, tvCloudCover, tvSummary, tvHumidity, tvHumidityBottom;
    private TextView tvPrecipitation;

    private ImageView switchMapType;
    private TextView tvUvIndex, tvPrecipProbability, tvFeelsLike, tvDewPoint, tvSunrise, tvSunset, tvPressure;
    private ImageView ivWeatherHome, ivShareHome, ivRateHome;
    private ImageView ivPrecipType;
    private RecyclerView rvHour;
    private RecyclerView rvDay;
    private HourlyListAdapter hourlyAdapter;
    private DailyForecastAdapter dailyAdapter;
    private LinearLayout nativeAdLayout, adViewBottomLayout, nativeHomeLayout, adsTwoLayout, nativeAdBottomLayout, clickLocationLayout;
    private LinearLayout homeWeatherLayout;
    private RelativeLayout adsLayout;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Stays null until updateUI has run. onTimeFormatChanged uses it as its test for whether data
     * has been loaded.
     */
    private String timezone;
    /**
     * Holds the entity that was last rendered. WeatherFetchTask treats null as "nothing shown yet"
     * when it decides whether a stored copy should be drawn.
     */
    private WeatherEntity weatherEntity;
    private WeatherFetcher weatherRequester;
    TextView lbPrecipProbability;
    WeatherFetchTask weatherFetchTask;
    CachedWeatherTask cachedWeatherTask;
    private LinearLayout radarAddressLayout, radarBackgroundLayout, websiteLayout;
    private FrameLayout radarMapFrame;
    private TextView tvRadar, tvOverlayRadar, tvSunriseTop, tvSunsetTop, tvMinTempTop, tvMaxTempTop, tvTempUnitSymbol, tvCurrentTimeTop, tvWindSpeedTop;
    private ImageView ivFakeRadarMap, btnRadarAddress;
    private CircularSeekBar sunProgressSeekBar;
    private ProgressBar radarProgressBar;
    private LineChart hourlyLineChart;
    private RecyclerView rvChartDaily;
    private WeatherSaveTask weatherSaveTask;
    /**
     * A millisecond offset that is passed to every DateTimeUtils call and to the hourly and daily
     * detail screens. updateUI derives it from the entity's offset in hours, so "5.5" becomes
     * 19,800,000.
     */
    private int timezoneOffset = 0;

    /**
     * Copied from the arguments in onCreateView. Values of 4 or more hide the radar frame and stop
     * updateUI and setUserVisibleHint from loading the radar.
     */
    int pageCount = 0;
    /**
     * Set only on KitKat devices in initViews, where the whole radar block is also hidden.
     */
    boolean isRadarDisabled = false;
    boolean isDataReady = false;
    boolean isMapVisible = false;
    /**
     * Static, so all instances share it. The first showRadarMap call in the process only stores
     * the coordinates here and returns; web views are built on later calls.
     */
    static String radarCacheKey = null;
    private Handler radarHandler;
    private WebView radarWebView;
    /**
     * isRadarLoading is true from the creation of the web view until the page finishes or the
     * timeout fires. isRadarLoaded becomes true once a page has finished. A new radar load is
     * started only while both are false.
     */
    private boolean isRadarLoaded = false, isRadarLoading = false, isDestroyed = false;
    /**
     * Posted by scheduleRadarTimeout 15 seconds after a load starts. If the page has still not
     * finished by then, it tears the web view down and leaves the static placeholder map showing.
     */
    private Runnable radarTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Does nothing if the page already finished, if no load is in progress, or if the web
            // view is already gone. A late run after onPageFinished therefore has no effect.
            if (isRadarLoaded == true || isRadarLoading == false || radarWebView == null) {
                return;
            }
            isRadarLoading = false;
            isRadarLoaded = false;
            radarWebView.stopLoading();
            radarWebView.clearCache(true);
            radarWebView.destroy();
            // Clearing the reference means onPause, onResume and onDestroy skip the destroyed
            // view. It also lets a later showRadarMap build a fresh one, because both flags are
            // now false.
            radarWebView = null;
            ivFakeRadarMap.setVisibility(View.VISIBLE);
            radarProgressBar.setVisibility(View.GONE);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews has to run right after inflation, because every later line and callback reads
        // the view fields it assigns.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        initViews();
        List<Address> homes = Preference.getAddressList(getContext());
        // With more than three saved addresses the add-location control is hidden: four entries
        // hide it, three or fewer show it. updateAddress repeats the same rule.
        if (homes != null && homes.size() > 3) {
            mainActivity.getAddLocationView().setVisibility(View.GONE);
        } else {
            mainActivity.getAddLocationView().setVisibility(View.VISIBLE);
        }
        // getArguments is expected to hold the bundle from newInstance. Creating the fragment any
        // other way leaves the arguments null and fails here.
        address = (Address) getArguments().getSerializable("Address");
        pageCount = getArguments().getInt("IsPageCount");
        // On pages numbered 4 and above the map frame is hidden and the radar label is underlined
        // and italicised as a link. Tapping it still opens the full radar through onClick.
        if (pageCount >= 4) {
            try {
                radarMapFrame.setVisibility(View.GONE);
                tvRadar.setText(Html.fromHtml("<u><i>Radar</i></u>"));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(10, 20, 10, 20);
                radarBackgroundLayout.setLayoutParams(layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The fetcher is given this fragment as its target, so network results come back to
        // onSuccess or onFailure.
        weatherRequester = new WeatherFetcher(this);
        TextView tvRainChance = rootView.findViewById(R.id.tvRainChanceExplain);
        TextView tvSnowChance = rootView.findViewById(R.id.tvSnowChanceExplain);
        // The localized strings carry a placeholder that is replaced with nothing. The sentence is
        // then shown without a number, and the shared static labels are updated.
        rainChanceText = getString(R.string.ChanceRain);
        snowChanceText = getString(R.string.ChanceSnow);
        if (rainChanceText != null & tvRainChance != null) {
            rainChanceText = rainChanceText.replace("{rain}", "");
            tvRainChance.setText(rainChanceText);
        }
        if (snowChanceText != null & tvSnowChance != null) {
            snowChanceText = snowChanceText.replace("{snow}", "");
            tvSnowChance.setText(snowChanceText);
        }

        return rootView;
    }

    /**
     * Binds or rebinds the page to an address. The flag is kept in shouldSaveToDb, and every later
     * updateUI reads it to decide whether to store the entity and the device's own offset in
     * preferences.
     */
    public void updateAddress(Address address, boolean b) {
        this.address = address;
        this.shouldSaveToDb = b;
        boolean isAdView = this.address.isAdView();
        assert mainActivity != null;
        List<Address> homes = Preference.getAddressList(getContext());
        if (homes != null && homes.size() > 3) {
            mainActivity.getAddLocationView().setVisibility(View.GONE);
        } else {
            mainActivity.getAddLocationView().setVisibility(View.VISIBLE);
        }
        // A current-location entry with no name gets the localized "current location" label before
        // it becomes the title.
        if ((this.address.getFormatted_address() == null || this.address.getFormatted_address().isEmpty()) && this.address.isCurrentAddress) {
            this.address.setFormatted_address(getString(R.string.txt_current_location));
        }
        mainActivity.setTitleText(this.address.getFormatted_address());
        // Ad entries in the address list swap the weather layout for an ad page holding two
        // banners. No weather is loaded for them.
        if (isAdView) {
            homeWeatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);
            AdsHelper.showAdInContainer(adsTwoLayout, AdConfig.mainBanner);
            AdsHelper.showAdInContainer(nativeHomeLayout, AdConfig.pageBanner);
            adsScroll.fullScroll(View.FOCUS_UP);
        } else {
            homeWeatherLayout.setVisibility(View.VISIBLE);
            adsLayout.setVisibility(View.GONE);
            weatherScroll.fullScroll(View.FOCUS_UP);
            // The key uses the same "lat,lng" form as fetchWeather and WeatherSaveTask, so lookups
            // find what the save task stored.
            if (this.address != null && this.address.getGeometry() != null) {
                String key = this.address.getGeometry().getLocation().getLat() + "," + this.address.getGeometry().getLocation().getLng();
                // Cancelling an AsyncTask with true stops its onPostExecute from running. A slow
                // lookup for an earlier address therefore cannot render over the new one.
                if (cachedWeatherTask != null) {
                    cachedWeatherTask.cancel(true);
                }
                cachedWeatherTask = new CachedWeatherTask(getContext(), key);
                cachedWeatherTask.execute(new String[]{""});
            }
        }
    }

    /**
     * Set by updateAddress and read in updateUI. When true, that method stores the rendered entity
     * and the device offset in preferences.
     */
    private boolean shouldSaveToDb;

    /**
     * Shows ads only, and only when ads are enabled and a network is present. Ad entries get the
     * full ad page; weather pages get a single bottom banner.
     */
    public void showAdsOrRadar() {
        if (AppConfig.adsEnabled && UtilsLib.isNetworkConnect(getContext())) {
            if (address.isAdView()) {
                homeWeatherLayout.setVisibility(View.GONE);
                adsLayout.setVisibility(View.VISIBLE);
                AdsHelper.showAdInContainer(nativeHomeLayout, AdConfig.pageBanner);
                AdsHelper.showAdInContainer(adsTwoLayout, AdConfig.mainBanner);
                adsScroll.fullScroll(View.FOCUS_UP);
            } else {
                AdsHelper.showAdInContainer(adViewBottomLayout, AdConfig.mainBanner);
            }
        }
    }

    /**
     * Needs a geometry with a location, otherwise it does nothing. Any earlier WeatherFetchTask is
     * cancelled so that only one result is applied, and exceptions from building or starting the
     * task are swallowed.
     */
    private void fetchWeather() {
        if (this.address != null && this.address.getGeometry() != null && this.address.getGeometry().getLocation() != null) {
            double lng = this.address.getGeometry().getLocation().getLng();
            double lat = this.address.getGeometry().getLocation().getLat();
            DebugLog.loge("\nlatitude, longitude: " + lat + "," + lng);
            try {
                if (weatherFetchTask != null) {
                    weatherFetchTask.cancel(true);
                }
                // Builds a key such as "21.0,105.8" from the doubles' default string form. It must
                // match the keys built in updateAddress and WeatherSaveTask.
                String key = lat + "," + lng;
                weatherFetchTask = new WeatherFetchTask(getContext(), key, lng, lat);
                weatherFetchTask.execute(new String[]{""});
            } catch (Exception e) {
            }
        }

    }

    /**
     * WeatherFetchTask prefers a stored copy younger than 15 minutes. A pull within that window
     * therefore never reaches the network, and when a page is already shown it only stops the
     * spinner without redrawing.
     */
    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(true);
        fetchWeather();
        mainActivity.updateStatus(true);
    }

    /**
     * Looks up every view and wires the listeners. Each assignment is needed before updateUI or a
     * click handler runs.
     */
    public void initViews() {
        clickLocationLayout = rootView.findViewById(R.id.ll_click_location);
        clickLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.openMyLocation();
            }
        });
        nativeHomeLayout = rootView.findViewById(R.id.ll_native_home_page);
        adsTwoLayout = rootView.findViewById(R.id.ll_ads_two);
        nativeAdLayout = rootView.findViewById(R.id.ll_native_adview);
        adViewBottomLayout = rootView.findViewById(R.id.ll_AdView_Botton);
        nativeAdBottomLayout = rootView.findViewById(R.id.ll_native_adview_bottom);
        homeWeatherLayout = rootView.findViewById(R.id.ll_home_weather);
        adsLayout = rootView.findViewById(R.id.ll_adsview);
        homeWeatherLayout.setVisibility(View.VISIBLE);
        websiteLayout = rootView.findViewById(R.id.ll_website);
        radarAddressLayout = rootView.findViewById(R.id.web_radar_address);
        radarBackgroundLayout = rootView.findViewById(R.id.ll_bg_map);
        radarMapFrame = rootView.findViewById(R.id.fr_radar_map);
        tvRadar = rootView.findViewById(R.id.tv_radar);
        // On KitKat the radar block is hidden and flagged as disabled, which keeps showRadarMap
        // from ever being called on that version.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            radarBackgroundLayout.setVisibility(View.GONE);
            isRadarDisabled = true;
        }
        ivFakeRadarMap = rootView.findViewById(R.id.iv_fake_radar_map);
        radarProgressBar = rootView.findViewById(R.id.progress_bar_radar);
        btnRadarAddress = rootView.findViewById(R.id.btn_radar_address);
        hourlyLineChart = rootView.findViewById(R.id.line_chart_hourly);
        rvChartDaily = rootView.findViewById(R.id.rvChartDaily);
        tvOverlayRadar = rootView.findViewById(R.id.tv_overlay_web_radar);
        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.red_strip);
        weatherScroll = rootView.findViewById(R.id.scrollWeather);
        adsScroll = rootView.findViewById(R.id.scroll_page_ads);
        assert mainActivity != null;
        tvTypeTime = rootView.findViewById(R.id.tv_type_time);
        tvDate = rootView.findViewById(R.id.tvDate);
        tvHour = rootView.findViewById(R.id.tvHour);
        tvTemperature = rootView.findViewById(R.id.tvTemperature);
        tvTypeTemperature = rootView.findViewById(R.id.tvTypeTemperature);
        tvMaxTemperature = rootView.findViewById(R.id.tvMaxTemperature);
        tvMinTemperature = rootView.findViewById(R.id.tvMinTemperature);
        tvWindSpeed = rootView.findViewById(R.id.tvWindSpeed);
        tvWind = rootView.findViewById(R.id.tvWind);
        tvSpeed = rootView.findViewById(R.id.tvSpeed);
        tvSummary = rootView.findViewById(R.id.tvSummary);
        ivPrecipType = rootView.findViewById(R.id.ivPrecipType);
        ivRateHome = rootView.findViewById(R.id.iv_rate_home);
        ivShareHome = rootView.findViewById(R.id.iv_share_home);
        tvHumidity = rootView.findViewById(R.id.tvHumidity);
        tvHumidityBottom = rootView.findViewById(R.id.tvHumidity_bot);
        tvPrecipitation = rootView.findViewById(R.id.tvPrecipitation);
        tvUvIndex = rootView.findViewById(R.id.tvUvIndex);
        tvPrecipProbability = rootView.findViewById(R.id.tvPreciProbability);
        tvFeelsLike = rootView.findViewById(R.id.tvWillHome);
        tvSunrise = rootView.findViewById(R.id.tvSunrise);
        tvDewPoint = rootView.findViewById(R.id.tvDewPoint);
        switchMapType = rootView.findViewById(R.id.switch_map_type);
        TextView tvLbDewPoint = rootView.findViewById(R.id.lbDewPoint);
        tvLbDewPoint.setText(getContext().getString(R.string.DewPoint) + ":");
        tvCloudCover = rootView.findViewById(R.id.tvCloudCover);
        tvPressure = rootView.findViewById(R.id.tvPressure);
        tvSunset = rootView.findViewById(R.id.tvSunset);
        ivWeatherHome = rootView.findViewById(R.id.ivWeatherHome);
        rvDay = rootView.findViewById(R.id.rvDay);
        rvHour = rootView.findViewById(R.id.rvHour);
        TextView tvMoreHour = rootView.findViewById(R.id.llMoreHour);
        TextView tvMoreDay = rootView.findViewById(R.id.llMoreDay);
        tvSunriseTop = rootView.findViewById(R.id.tv_sunrise_top);
        tvSunsetTop = rootView.findViewById(R.id.tv_sunset_top);
        tvMinTempTop = rootView.findViewById(R.id.min_temp_top);
        tvMaxTempTop = rootView.findViewById(R.id.max_temp_top);
        tvTempUnitSymbol = rootView.findViewById(R.id.current_temp_unit_symbol);
        tvCurrentTimeTop = rootView.findViewById(R.id.current_time_top);
        sunProgressSeekBar = rootView.findViewById(R.id.sun_progress);
        tvWindSpeedTop = rootView.findViewById(R.id.wind_speed);
        // After the first layout pass the parent's height is set to its measured width, making the
        // block square; for example, a width of 1080 px gives a height of 1080 px.
        final FrameLayout parent = rootView.findViewById(R.id.layout_parent);
        ViewTreeObserver vto = parent.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed before it changes the height. The layout pass that
                // setLayoutParams triggers would otherwise call it again.
                parent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int totalWidth = parent.getMeasuredWidth();
                parent.getMeasuredHeight();
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) parent.getLayoutParams();
                params.height = totalWidth;
                parent.setLayoutParams(params);
            }
        });
        // The ad containers start hidden; showAdsOrRadar fills them later.
        nativeAdLayout.setVisibility(View.GONE);
        nativeAdBottomLayout.setVisibility(View.GONE);
        adViewBottomLayout.setVisibility(View.GONE);
        radarProgressBar.setVisibility(View.GONE);
        radarAddressLayout.setBackgroundColor(Color.TRANSPARENT);
        // The background, label, overlay and address button of the radar block all lead to the
        // same full radar screen in onClick.
        radarBackgroundLayout.setOnClickListener(this);
        tvMoreHour.setOnClickListener(this);
        tvMoreDay.setOnClickListener(this);
        rvHour.setOnClickListener(this);
        rvDay.setOnClickListener(this);
        rvDay.setOnClickListener(this);
        tvRadar.setOnClickListener(this);
        btnRadarAddress.setOnClickListener(this);
        tvOverlayRadar.setOnClickListener(this);
        weatherScroll.fullScroll(View.FOCUS_UP);
        adsScroll.fullScroll(View.FOCUS_UP);
        // This listener lasts only until the first updateUI, which installs its own touch listener
        // on the same scroll view.
        weatherScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        // Pull-to-refresh is enabled only while the weather scroll sits at its very top. Any
        // scroll offset above 0 disables it, so pulling down inside the content scrolls instead of
        // refreshing.
        weatherScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (weatherScroll.getScrollY() == 0) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }
            }
        });
        ivShareHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppShareHelper.shareApp(getActivity());
            }
        });
        ivRateHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppShareHelper.rateApp(getContext());
            }
        });
        // The device's language code, such as "fr", is appended to the address before it is opened
        // in an outside viewer.
        websiteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String lang = Locale.getDefault().getLanguage();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://site.example/" + lang));
                startActivity(i);
            }
        });
    }

    /**
     * The side margins of the line chart depend on the time format: 16dp for the 12-hour format
     * and 7dp for the 24-hour format. updateHourlyList uses the same format to size the list items
     * at 60dp or 50dp.
     */
    public void updateChartLayout() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) hourlyLineChart.getLayoutParams();
        if (is12HourFormat()) {
            params.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
            params.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
        } else {
            params.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
            params.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
        }
        hourlyLineChart.setLayoutParams(params);
    }

    /**
     * Only weather responses are parsed. Any save task still running is cancelled first, so only
     * the newest response is stored and drawn. The base class is called last, after the spinner
     * and loading dialog are dismissed.
     */
    @Override
    public void onSuccess(RequestType type, String response, String key) {
        Log.e(this.getClass().getSimpleName(), "onSuccess: " + address.getFormatted_address());
        WeatherUtils.dismissLoadingDialog();
        swipeRefresh.setRefreshing(false);
        if (type.equals(RequestType.WEATHER_REQUEST)) {
            if (weatherSaveTask != null) {
                weatherSaveTask.cancel(true);
                weatherSaveTask = null;
            }
            weatherSaveTask = new WeatherSaveTask(response);
            weatherSaveTask.execute(new String[]{""});
        }
        super.onSuccess(type, response, key);
    }

    /**
     * Renders a full entity. It copies the entity into the shared fields, fills the current,
     * hourly and daily views, positions the sun arc and, when allowed, starts the radar.
     */
    private void updateUI(WeatherEntity weatherResult) {
        // When the page is flagged for saving, the entity is also written to preferences under a
        // fixed key. This happens before the null check below.
        if (shouldSaveToDb) {
            PreferenceHelper.saveObjectSPR(weatherResult, "KEY_ADD_DATABASE_WEATHER", getContext());
        }
        if (weatherResult == null) return;
        DebugLog.loge("updateUI");
        this.weatherEntity = weatherResult;
        try {
            // The offset is given in hours as text. "-3.5" becomes -12,600,000 ms, while text that
            // is not a number leaves the previous offset unchanged.
            timezoneOffset = (int) (Float.parseFloat(weatherResult.getOffset()) * 3600000f);
        } catch (NumberFormatException e) {
        }
        weatherScroll.fullScroll(View.FOCUS_UP);
        adsScroll.fullScroll(View.FOCUS_UP);
        currently = weatherResult.getCurrently();
        timezone = weatherResult.getTimezone();
        // For a flagged page the device's current offset replaces the entity's, and it is stored
        // for other readers. A raw offset of 3,600,000 during one hour of daylight saving gives
        // 7,200,000.
        if (shouldSaveToDb) {
            int offsetMillis = TimeZone.getDefault().getRawOffset();
            if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                offsetMillis += TimeZone.getDefault().getDSTSavings();
            }
            if (timezoneOffset != offsetMillis) {
                timezoneOffset = offsetMillis;
            }
            PreferenceHelper.saveIntSPR("KEY_HOME_ADDRESS_OFFSET", timezoneOffset, getContext());
        }
        // Timestamps in the entity are in seconds, so they are multiplied by 1000 before
        // formatting.
        tvDate.setText(DateTimeUtils.formatTimeWithLocale(currently.getTime() * 1000, timezoneOffset, "EEE", getContext())
                + " " + DateTimeUtils.formatLongDate(currently.getTime() * 1000, timezoneOffset, getContext()));
        tvHour.setText(DateTimeUtils.formatTime(currently.getTime() * 1000, timezoneOffset, "HH:mm"));
        tvCurrentTimeTop.setText(DateTimeUtils.formatTime(currently.getTime() * 1000, timezoneOffset, "HH:mm"));
        tvSummary.setText(WeatherUtils.translateSummary(currently.getSummary(), getContext()));
        tvSummary.setSelected(true);
        hourlyData = weatherResult.getHourly().getData();
        dailyData = weatherResult.getDaily().getData();
        // The first daily entry is taken as today, and the pressure, range and sun fields all read
        // from it. An empty daily list throws here, leaving the views below this point unchanged.
        today = dailyData.get((0));
        // The 24-hour format writes "HH:mm". The 12-hour format writes "hh:mm a", and the top row
        // upper-cases the result so the marker reads, for example, "06:12 AM".
        if (!is12HourFormat()) {
            String sunriseStr = DateTimeUtils.formatTime(weatherResult.getDaily().getData().get(0).getSunriseTime() * 1000, timezoneOffset, "HH:mm");
            String sunsetStr = DateTimeUtils.formatTime(weatherResult.getDaily().getData().get(0).getSunsetTime() * 1000, timezoneOffset, "HH:mm");
            tvSunrise.setText(sunriseStr);
            tvSunset.setText(sunsetStr);
            tvSunriseTop.setText(sunriseStr);
            tvSunsetTop.setText(sunsetStr);
        } else {
            String sunriseStr = DateTimeUtils.formatTime(weatherResult.getDaily().getData().get(0).getSunriseTime() * 1000, timezoneOffset, "hh:mm a").replaceAll("\\.", "");
            String sunsetStr = DateTimeUtils.formatTime(weatherResult.getDaily().getData().get(0).getSunsetTime() * 1000, timezoneOffset, "hh:mm a");
            tvSunrise.setText(sunriseStr);
            tvSunset.setText(sunsetStr);
            tvSunriseTop.setText(sunriseStr.toUpperCase());
            tvSunsetTop.setText(sunsetStr.toUpperCase());
        }

        // Refreshes the top clock with the offset that was just computed.
        onSettingsChanged();

        // Fahrenheit values are only rounded, so 71.6 shows as 72. In Celsius every value is
        // converted first and then rounded.
        if (isFahrenheit()) {
            String temp = "\u00B0" + getContext().getString(R.string.F);
            tvTemperature.setText(Math.round(currently.getTemperature()) + "");
            tvTempUnitSymbol.setText(temp);
            tvMinTempTop.setText(Math.round(today.getTemperatureMin()) + "°");
            tvMaxTempTop.setText(Math.round(today.getTemperatureMax()) + "°");
            tvMinTemperature.setText(Math.round(today.getTemperatureMin()) + "");
            tvMaxTemperature.setText(Math.round(today.getTemperatureMax()) + "");
            tvTypeTemperature.setText("F");
        } else {
            String temp = "\u00B0" + getContext().getString(R.string.C);
            tvTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
            tvTempUnitSymbol.setText(temp);
            tvMinTempTop.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())) + "°");
            tvMaxTempTop.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())) + "°");
            tvMinTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())) + "");
            tvMaxTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())) + "");
            tvTypeTemperature.setText("C");
        }
        // Unit 0, the default, is km/h and 1 is mph. Any other value gives metres per second, and
        // all three are converted from the raw miles-per-hour figure.
        int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", getContext(), 0);
        if (windSpeedUnit == 0) {
            tvWindSpeed.setText((Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed()))) + " " + getContext().getString(R.string.distance_km));
            tvWindSpeedTop.setText((Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed()))) + " " + getContext().getString(R.string.distance_km));
        } else if (windSpeedUnit == 1) {
            tvWindSpeed.setText((Math.round(currently.getWindSpeed())) + " " + getContext().getString(R.string.MPH));
            tvWindSpeedTop.setText((Math.round(currently.getWindSpeed())) + " " + getContext().getString(R.string.MPH));
        } else {
            tvWindSpeed.setText(String.valueOf(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed()))) + " " + getContext().getString(R.string.distance_mpers));
            tvWindSpeedTop.setText(String.valueOf(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed()))) + " " + getContext().getString(R.string.distance_mpers));
        }

        // Cloud cover and humidity are fractions, so 0.456 is shown as 46%.
        tvCloudCover.setText((Math.round(currently.getCloudCover() * 100)) + "%");
        ivWeatherHome.setImageResource(WeatherUtils.getWeatherIcon(currently.getIcon()));
        tvHumidity.setText((Math.round(currently.getHumidity() * 100)) + "%");
        tvHumidityBottom.setText((Math.round(currently.getHumidity() * 100)) + "%");

        // Display correct pressure
        int pressureIndex = PreferenceHelper.getIntSPR("key_pressure_unit", getContext(), 1);

        if (pressureIndex == 0) {
            tvPressure.setText((WeatherUtils.hpaToMmHg(today.getPressure())) + " " + getContext().getString(R.string.mmhg_str));
        } else if (pressureIndex == 1) {
            tvPressure.setText(today.getPressure() + " " + getContext().getString(R.string.hpa_str));
        } else if (pressureIndex == 2) {
            tvPressure.setText(WeatherUtils.hpaToAtm(today.getPressure()) + " " + getContext().getString(R.string.atm_str));
        }else if(pressureIndex == 3){
            tvPressure.setText(WeatherUtils.hpaToMbar(today.getPressure()) + " " + getContext().getString(R.string.mbar_str));
        }

        if (isFahrenheit()) {
            tvFeelsLike.setText(Math.round(currently.getApparentTemperature()) + "");
            tvDewPoint.setText(Math.round(currently.getDewPoint()) + "");
        } else {
            tvFeelsLike.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())) + "");
            tvDewPoint.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint()))));
        }

        // Index 0, the default, shows millimetres with up to six decimals and no trailing zeros.
        // Any other index shows inches with exactly four decimals and no space before the unit,
        // for example "0.0123".
        int precipitationIndex = PreferenceHelper.getIntSPR("key_precipitation_unit", getContext(), 0);
        if (precipitationIndex == 0) {
            DecimalFormat df = new DecimalFormat("#.######");
            tvPrecipitation.setText(String.valueOf(df.format(WeatherUtils.inchToMm(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.mm_str)));
        } else {
            tvPrecipitation.setText(String.format("%.4f", currently.getPrecipIntensity()) + getContext().getString(R.string.inch_str));
        }
        tvPrecipProbability.setText((Math.round(currently.getPrecipProbability() * 100)) + "%");
        tvUvIndex.setText(currently.getUvIndex() + "");
        lbPrecipProbability = rootView.findViewById(R.id.lbPreciProbability);
        try {
            // A precipitation type of "snow", in any letter case, selects the snow label. Anything
            // else, including no type at all, selects the rain label. An exception falls back to
            // the generic probability string.
            if (currently.getPrecipType() != null && currently.getPrecipType().toLowerCase().equals("snow")) {
                lbPrecipProbability.setText(snowChanceText);
            } else {
                lbPrecipProbability.setText(rainChanceText);
            }
        } catch (Exception e) {
            if (lbPrecipProbability != null) {
                lbPrecipProbability.setText(R.string.precip_probability_str);
            }
        }
        // Both lists and both charts are rebuilt from the data just assigned, using the current
        // unit and time-format settings.
        updateHourlyList();
        updateDailyList();
        tvWind.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), getContext()));
        WeatherUtils.getWindDirectionShort(currently.getWindBearing(), getContext());
        ivPrecipType.setImageResource(WeatherUtils.getWeatherIcon((currently.getIcon())));
        mainActivity.setBackgroundImage(WidgetBackgrounds.getWidgetBackground(currently.getIcon()));
        weatherScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        // A view holds a single touch listener, so this one replaces the listener set in
        // initViews. From the first update on, touches that start in the scroll view ask the
        // refresh layout not to intercept.
        weatherScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        weatherScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (weatherScroll.getScrollY() == 0) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }
            }
        });
        // The arc shows how far the day has gone between sunrise and sunset. With sunrise at 1000,
        // sunset at 44200 and now at 22600 (seconds), the span is 43200 and the elapsed time is
        // 21600, giving 50.
        DataDay temp = dailyData.get(0);
        int sunDiff = (int) (temp.getSunsetTime() - temp.getSunriseTime());
        long now = weatherEntity.getCurrently().getTime();
        long time = now - temp.getSunriseTime();
        int percentage = sunDiff != 0 ? (int) ((time * 100) / sunDiff) : 0;
        sunProgressSeekBar.setMax(100);
        // Before sunrise the value is negative and becomes 0; after sunset it exceeds 100 and
        // becomes 100. A zero span yields 0.
        if (percentage < 0 || percentage > 100) {
            if (percentage > 100) {
                sunProgressSeekBar.setProgress(100);
            }
            if (percentage < 0) {
                sunProgressSeekBar.setProgress(0);
            }
        } else {
            sunProgressSeekBar.setProgress(percentage);
        }
        // The radar is started only after data exists, because showRadarMap reads the coordinates
        // from weatherEntity. Pages numbered 4 and above, disabled devices and loads already
        // running or finished are skipped.
        if (pageCount < 4 && !isRadarLoaded && !isRadarLoading) {
            try {
                if (!isRadarDisabled) {
                    showRadarMap();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards the lifecycle to the web view so that it resumes its timers and scripts with the
     * page.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (radarWebView != null) {
            radarWebView.onResume();
        }
    }

    /**
     * Pauses the web view before the fragment itself pauses.
     */
    @Override
    public void onPause() {
        if (radarWebView != null) {
            radarWebView.onPause();
        }
        super.onPause();
    }

    /**
     * Needs a network and a rendered entity, otherwise it only logs. The coordinates are parsed
     * from the entity's text, and a parse failure propagates to the callers, which catch it.
     */
    public void showRadarMap() {
        if (UtilsLib.isNetworkConnect(getContext()) && weatherEntity != null) {
            Log.d("showRadarMap", "showRadarMap");
            double mLat = Double.parseDouble(weatherEntity.getLatitude());
            double mLong = Double.parseDouble(weatherEntity.getLongitude());
            String location = mLat + "," + mLong;
            // On the first call in the process the coordinates are only stored in the shared
            // static key and no web view is built. A later call from updateUI or
            // setUserVisibleHint does the load.
            if (radarCacheKey == null) {
                radarCacheKey = mLat + "," + mLong;
                return;
            }
            isRadarLoading = true;
            // Each load builds a new web view that fills the radar container and replaces anything
            // added there before.
            radarWebView = null;
            radarWebView = new WebView(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            radarWebView.setLayoutParams(layoutParams);
            radarAddressLayout.removeAllViews();
            radarAddressLayout.addView(radarWebView);
            WeatherUtils.initRadarSettings(getContext());
            // The stored radar type is lower-cased and mapped by WeatherUnits to the overlay name
            // and extra query parameters.
            String radarMode = PreferenceHelper.getRadarType(getContext()).toLowerCase();
            String url = "http://map-tiles.example/en/radar-mobile?lat=" + mLat + "&lng=" + mLong + "&overlay="
                    + WeatherUnits.toApiName(radarMode)  + WeatherUnits.buildQueryParam(getContext(), radarMode);
            ivFakeRadarMap.setVisibility(View.VISIBLE);
            // The placeholder stays visible and the 15-second timeout is armed before the load
            // starts. A page that never finishes is then torn down by radarTimeoutTask.
            scheduleRadarTimeout();
            radarWebView.getSettings().setJavaScriptEnabled(true);
            radarWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            radarWebView.loadUrl(url);
            radarWebView.getSettings().setBuiltInZoomControls(true);
            radarWebView.getSettings().setSupportZoom(true);
            radarWebView.getSettings().setAllowContentAccess(true);
            radarWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    DebugLog.loge(newProgress + "%");
                }
            });
            radarWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    radarProgressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (radarHandler == null) {
                        radarHandler = new Handler();
                    }
                    radarHandler.removeCallbacks(radarTimeoutTask);
                    isRadarLoaded = true;
                    isRadarLoading = false;
                    ivFakeRadarMap.setVisibility(View.GONE);
                    if (radarProgressBar != null) {
                        radarProgressBar.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            Log.d("showRadarMapCheck", UtilsLib.isNetworkConnect(getContext()) + " " + weatherEntity);
        }
    }

    /**
     * The Handler is created lazily on the calling thread. Existing posts are removed before the
     * new one, so only one timeout is pending at a time.
     */
    private void scheduleRadarTimeout() {
        if (radarHandler == null) {
            radarHandler = new Handler();
        }
        radarHandler.removeCallbacks(radarTimeoutTask);
        radarHandler.postDelayed(radarTimeoutTask, 15000);
    }

    /**
     * Written by setUserVisibleHint to track whether the pager shows this page.
     */
    private boolean isVisibleToUser = false, isHiddenFromUser = false, visibilityChanged = false;

    /**
     * Builds one bar per day from the daily data. Nothing is drawn without an entity or with an
     * empty daily list.
     */
    public void updateDailyChart() {
        if (weatherEntity == null
                || weatherEntity.getDaily() == null
                || weatherEntity.getDaily().getData().isEmpty()) {
            return;
        }
        ArrayList<BarChartItem> items = new ArrayList<>();
        int max = 0;
        // Each bar's length is the day's temperature range in the display unit. Values are rounded
        // to whole degrees, as the page shows them, before the difference is taken.
        for (DataDay day : weatherEntity.getDaily().getData()) {
            double tempMax, tempMin;
            tempMax = Math.round(day.getTemperatureMax());
            tempMin = Math.round(day.getTemperatureMin());
            if (!isFahrenheit()) {
                tempMax = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax()));
                tempMin = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin()));
            }
            // The bar length is the day's range in whole degrees of the display unit. A high of
            // 68.4°F and a low of 50.6°F round to 68 and 51, giving 17.
            int progress = (int) Math.abs(tempMax - tempMin);
            if (max < progress)
                max = progress;
            items.add(new BarChartItem(progress, (int)tempMin, (int)tempMax));
        }
        // Every bar gets the largest range as its maximum so the bars scale against each other.
        // Ranges of 17, 10 and 12 all receive 17.
        for (int i = 0; i < items.size(); i++) {
            items.get(i).progressMax = max;
        }
        setDailyChartAdapter(items);
    }

    /**
     * Replaces the daily chart's adapter with a horizontal list of the given bars.
     */
    public void setDailyChartAdapter(ArrayList<BarChartItem> items) {
        ChartAdapter adapter = new ChartAdapter(getContext(), items);
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        rvChartDaily.setLayoutManager(llm);
        rvChartDaily.setItemAnimator(new DefaultItemAnimator());
        rvChartDaily.setAdapter(adapter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and higher the list is at least 56dp per day wide, so 8 days need 448dp.
            // The width comes from dailyData, the same list updateDailyChart reads through the
            // entity.
            rvChartDaily.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
        }
    }
    /**
     * Turns the given hours into whole degrees in the display unit and draws them. Callers pass
     * the same 25 hours that the hourly list shows.
     */
    public void updateHourlyChart(ArrayList<DataHour> hourlyData) {
        ArrayList<Integer> datas = new ArrayList<>();
        for (DataHour hour : hourlyData) {
            int temp = (int) (Math.round(hour.getTemperature()));
            if (!isFahrenheit()) {
                temp = (int) (Math.round(WeatherUtils.fahrenheitToCelsius(hour.getTemperature())));
            }
            datas.add(temp);
        }
        drawHourlyChart(datas);
    }

    /**
     * A sorted copy is used, so the caller's order is kept for plotting. For temperatures 12, 18
     * and 15 the axis runs from 7 to 20, leaving more room below the line than above it.
     */
    private void setAxisRange(ArrayList<Integer> yDatas, YAxis yAxis) {
        ArrayList<Integer> cpys = new ArrayList<>(yDatas);
        Collections.sort(cpys);
        if (cpys.isEmpty()) return;
        //get min and max
        int min = cpys.get(0);
        int max = cpys.get(cpys.size() - 1);
        
        yAxis.setAxisMaximum(max + 2);
        yAxis.setAxisMinimum(min - 5);
    }

    /**
     * Configures a static chart with gestures, grid, legend, description and visible axes all
     * turned off. An empty list or a missing chart view leaves it untouched.
     */
    public void drawHourlyChart(ArrayList<Integer> yDatas) {
        Log.d("initChartHourly", yDatas.size() + "");
        if (hourlyLineChart == null || yDatas.isEmpty())
            return;
        updateChartLayout();
        hourlyLineChart.getDescription().setEnabled(false);

        // disable touch gestures
        hourlyLineChart.setDragEnabled(false);
        hourlyLineChart.setScaleEnabled(false);
        hourlyLineChart.setPinchZoom(false);
        hourlyLineChart.setTouchEnabled(false);

        hourlyLineChart.setDrawGridBackground(false);
        hourlyLineChart.setDragDecelerationEnabled(false);

        // In right-to-left layouts the values are reversed, so [10, 12, 15] is plotted as [15, 12,
        // 10]. The first hour then sits at the right edge, matching the mirrored list above it.
        if (isRtl()) {
            ArrayList<Integer> cpyDatas = new ArrayList<>();
            for (int i = yDatas.size() - 1; i >= 0; i--) {
                cpyDatas.add(yDatas.get(i));
            }
            setChartData(cpyDatas);
        } else {
            setChartData(yDatas);
        }

        hourlyLineChart.getLegend().setEnabled(false);
        XAxis xAxis = hourlyLineChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setAxisMaximum(0);
        hourlyLineChart.getXAxis().setEnabled(false);
    }

    /**
     * Sets the left axis range from the data, hides both axes and plots one point per value at x
     * positions 0, 1, 2 and so on.
     */
    public void setChartData(ArrayList<Integer> yDatas) {
        YAxis yAxis = hourlyLineChart.getAxisLeft();
        setAxisRange(yDatas, yAxis);
        yAxis.setDrawGridLines(false);
        yAxis.setDrawAxisLine(false);
        yAxis.setEnabled(false);

        YAxis rightAxis = hourlyLineChart.getAxisRight();
        rightAxis.setEnabled(false);

        ArrayList<Entry> yVals = new ArrayList<>();
        for (int i = 0; i < yDatas.size(); i++) {
            yVals.add(new Entry(i, yDatas.get(i), null));
        }
        LineDataSet set1;
        // When the chart already holds a data set, only its values are replaced and the chart is
        // told to recompute. The colours, fill and formatter set at first creation therefore stay
        // in place.
        if (hourlyLineChart.getData() != null &&
                hourlyLineChart.getData().getDataSetCount() > 0) {
            set1 = (LineDataSet) hourlyLineChart.getData().getDataSetByIndex(0);
            set1.setValues(yVals);
            hourlyLineChart.getData().notifyDataChanged();
            hourlyLineChart.notifyDataSetChanged();
        } else {
            // create a dataset
            set1 = new LineDataSet(yVals, "");
            set1.setDrawCircles(false);
            set1.setDrawFilled(true);
            set1.setColor(Color.parseColor("#ead709"));
            set1.setLineWidth(2f);
            set1.setValueTextSize(14f);

            set1.setValueTextColor(Color.WHITE);

            // The chart's own formatter decides how each point's value label reads.
            set1.setValueFormatter(new ChartValueFormatter(getContext()));
            // From API 18 the area under the line uses the fading drawable; older versions fall
            // back to a solid white fill.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.fade_white);
                set1.setFillDrawable(drawable);
            } else {
                set1.setFillColor(Color.WHITE);
            }

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1); // add the datasets

            // create a data object with the datasets
            LineData data = new LineData(dataSets);
            data.setHighlightEnabled(false);
            // set data
            hourlyLineChart.setData(data);
        }
        // Triggers a redraw in both branches so the new values appear.
        hourlyLineChart.invalidate();
    }

    /**
     * Shows the first 25 hours. With fewer than 25 entries the lookup throws inside the loop, the
     * catch logs it, and the adapter and chart stay as they were.
     */
    public void updateHourlyList() {
        try {
            ArrayList<DataHour> hours = new ArrayList<>();
            for (int i = 0; i < 25; i++) {
                hours.add(hourlyData.get(i));
            }
            // The adapter gets the offset, unit and time format as they are now. A later settings
            // change therefore has to call this method again, as onUnitsChanged and
            // onTimeFormatChanged do.
            hourlyAdapter = new HourlyListAdapter(getContext(), hours, timezoneOffset, isFahrenheit(), is12HourFormat(), this, this);
            LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            rvHour.setLayoutManager(llm);
            rvHour.setItemAnimator(new DefaultItemAnimator());
            rvHour.setAdapter(hourlyAdapter);

            updateHourlyChart(hours);
            // On API 24 and higher each hour takes at least 60dp in the 12-hour format and 50dp
            // otherwise. For 25 hours that is 1500dp or 1250dp.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (is12HourFormat()) {
                    rvHour.setMinimumWidth(hours.size() * UtilsLib.convertDPtoPixel(getContext(), 60));
                } else {
                    rvHour.setMinimumWidth(hours.size() * UtilsLib.convertDPtoPixel(getContext(), 50));
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        try {
            final HorizontalScrollView scrollView24Hour = rootView.findViewById(R.id.scroll_view24_hour);
            // In right-to-left layouts the horizontal scroll is moved to its right end after 100
            // ms, once the new items have been laid out.
            if (isRtl()) {
                scrollView24Hour.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView24Hour.fullScroll(View.FOCUS_RIGHT);
                        }catch (Exception ex){}
                    }
                }, 100);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Reads the layout direction from the current configuration, which needs the fragment to be
     * attached.
     */
    public boolean isRtl() {
        return getContext().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Rebuilds the daily list and its bar chart from dailyData. Failures are logged and leave the
     * earlier views in place.
     */
    public void updateDailyList() {
        try {
            dailyAdapter = new DailyForecastAdapter(getContext(), dailyData, timezone, this);
            LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            rvDay.setLayoutManager(llm);
            rvDay.setItemAnimator(new DefaultItemAnimator());
            rvDay.setAdapter(dailyAdapter);
            updateDailyChart();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                rvDay.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        try {
            final HorizontalScrollView horizontalScrollView = rootView.findViewById(R.id.scroll_view7_day);
            if (isRtl()) {
                horizontalScrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            horizontalScrollView.fullScroll(View.FOCUS_RIGHT);
                        }catch (Exception ex){}
                    }
                }, 100);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Redraws every temperature and the pressure from the values cached by updateUI, then rebuilds
     * both lists and charts so they use the new unit.
     */
    @Override
    public void onUnitsChanged() {
        super.onUnitsChanged();
        // Display correct pressure
        int pressureIndex = PreferenceHelper.getIntSPR("key_pressure_unit", getContext(), 1);
        if (pressureIndex == 0) {
            tvPressure.setText((WeatherUtils.hpaToMmHg(today.getPressure())) + " " + getContext().getString(R.string.mmhg_str));
        } else if (pressureIndex == 1) {
            tvPressure.setText(today.getPressure() + " " + getContext().getString(R.string.hpa_str));
        } else if (pressureIndex == 2) {
            tvPressure.setText(WeatherUtils.hpaToAtm(today.getPressure()) + " " + getContext().getString(R.string.atm_str));
        } else if(pressureIndex == 3){
            tvPressure.setText(WeatherUtils.hpaToMbar(today.getPressure()) + " " + getContext().getString(R.string.mbar_str));
        }

        if (isFahrenheit()) {
            tvFeelsLike.setText(Math.round(currently.getApparentTemperature()) + "");
            tvDewPoint.setText(Math.round(currently.getDewPoint()) + "");
            String temp = "\u00B0" + getContext().getString(R.string.F);
            tvTemperature.setText(Math.round(currently.getTemperature()) + "");
            tvTempUnitSymbol.setText(temp);
            tvMinTempTop.setText(Math.round(today.getTemperatureMin()) + "°");
            tvMaxTempTop.setText(Math.round(today.getTemperatureMax()) + "°");
            tvMinTemperature.setText(Math.round(today.getTemperatureMin()) + "");
            tvMaxTemperature.setText(Math.round(today.getTemperatureMax()) + "");
            tvTypeTemperature.setText("F");
        } else {
            tvFeelsLike.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())) + "");
            tvDewPoint.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint())) + "");
            tvMinTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())) + "");
            tvMaxTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())) + "");
            tvTypeTemperature.setText("C");

            // Celsius readings from 1 to 9 get a leading zero, so 7 shows as "07". Zero, negative
            // values and readings of 10 and above are shown as they are.
            long ifLessThan10 = Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()));
            if (ifLessThan10 < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                tvTemperature.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
            } else {
                tvTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
            }
            String temp = "\u00B0" + getContext().getString(R.string.C);
            tvTempUnitSymbol.setText(temp);
            tvMinTempTop.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())) + "°");
            tvMaxTempTop.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())) + "°");
        }
        updateHourlyList();
        updateDailyList();
    }

    /**
     * Only precipitation and wind depend on these units. The rules match updateUI: mm or inches,
     * and km/h, mph or m/s.
     */
    @Override
    public void onDistanceUnitChanged() {
        super.onDistanceUnitChanged();
        int precipitationIndex = PreferenceHelper.getIntSPR("key_precipitation_unit", getContext(), 0);
        DecimalFormat df;
        if (precipitationIndex == 0) {
            df = new DecimalFormat("#.######");
            tvPrecipitation.setText(String.valueOf(df.format(WeatherUtils.inchToMm(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.mm_str)));
        } else {
            tvPrecipitation.setText(String.format("%.4f", currently.getPrecipIntensity()) + getContext().getString(R.string.inch_str));
        }
        int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", getContext(), 0);
        if (windSpeedUnit == 0) {
            tvWindSpeed.setText((Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed()))) + " " + getContext().getString(R.string.distance_km));
            tvWindSpeedTop.setText((Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed()))) + " " + getContext().getString(R.string.distance_km));
        } else if (windSpeedUnit == 1) {
            tvWindSpeed.setText((Math.round(currently.getWindSpeed())) + " " + getContext().getString(R.string.MPH));
            tvWindSpeedTop.setText((Math.round(currently.getWindSpeed())) + " " + getContext().getString(R.string.MPH));
        } else {
            tvWindSpeed.setText(String.valueOf(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed()))) + " " + getContext().getString(R.string.distance_mpers));
            tvWindSpeedTop.setText(String.valueOf(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed()))) + " " + getContext().getString(R.string.distance_mpers));
        }
    }

    /**
     * Does nothing before the first updateUI, because a null timezone means no entity is loaded
     * yet. After that it reformats sunrise and sunset, the top clock and the hourly list.
     */
    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        if (timezone != null) {
            if (!is12HourFormat()) {
                String sunriseStr = DateTimeUtils.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000, timezoneOffset, "HH:mm");
                String sunsetStr = DateTimeUtils.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000, timezoneOffset, "HH:mm");
                tvSunrise.setText(sunriseStr);
                tvSunset.setText(sunsetStr);
                tvSunriseTop.setText(sunriseStr);
                tvSunsetTop.setText(sunsetStr);
            } else {
                String sunriseStr = DateTimeUtils.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000, timezoneOffset, "hh:mm a");
                String sunsetStr = DateTimeUtils.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000, timezoneOffset, "hh:mm a");
                tvSunrise.setText(sunriseStr);
                tvSunset.setText(sunsetStr);
                tvSunriseTop.setText(sunriseStr.toUpperCase());
                tvSunsetTop.setText(sunsetStr.toUpperCase());
            }
            onSettingsChanged();
            updateHourlyList();
        }
    }

    /**
     * Dismisses the loading state in every case. For weather requests it also clears the fetcher's
     * loading flag and shows any non-empty message. Every error code except -101 resets the
     * activity background to the default image.
     */
    @Override
    public void onFailure(RequestType type, int errorCode, String message) {
        WeatherUtils.dismissLoadingDialog();
        swipeRefresh.setRefreshing(false);
        Log.e(this.getClass().getSimpleName(), "onError: " + address.getFormatted_address());
        if (type.equals(RequestType.WEATHER_REQUEST)) {
            weatherRequester.setLoading(false);
            mainActivity.updateStatus(true);
            if (errorCode != -101) {
                mainActivity.setBackgroundImage(R.drawable.bg1);
            }
            swipeRefresh.setRefreshing(false);
            if (!message.isEmpty()) {
                showToast(message);
            }
        }
        super.onFailure(type, errorCode, message);
    }


    /**
     * Volley errors always reset the background to the default image and stop the refresh spinner.
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {
        super.onErrorResponse(volleyError);
        mainActivity.setBackgroundImage(R.drawable.bg1);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * All radar-related views lead to the same radar screen when the host is MainActivity. The two
     * "more" links open the hourly or daily screen with the same bundle keys that onViewClick
     * uses.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_radar_address:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
            case R.id.tv_radar:
            case R.id.tv_overlay_web_radar:
            case R.id.ll_bg_map:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
            case R.id.llMoreHour:
                // Without hourly data the link does nothing. Otherwise the whole list, not just
                // the 25 hours shown here, is handed over with the zone and offset.
                if (hourlyData.size() != 0) {
                    mainActivity.hourlyListFragment = new HourlyListFragment();
                    Bundle bundleHour = new Bundle();
                    bundleHour.putSerializable("KEY_HOURLY", hourlyData);
                    bundleHour.putString("KEY_TIMEZONE", timezone);
                    bundleHour.putInt("KEY_OFFSET", timezoneOffset);
                    bundleHour.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.hourlyListFragment.setArguments(bundleHour);
                    // The navigation drawer stays locked closed while the detail screen is open.
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.hourlyListFragment, true);
                }
                break;
            case R.id.llMoreDay:
                if (dailyData.size() != 0) {
                    mainActivity.dailyWeatherFragment = new DailyWeatherFragment();
                    Bundle bundleDay = new Bundle();
                    bundleDay.putSerializable("KEY_DAY", dailyData);
                    bundleDay.putString("KEY_TIMEZONE", timezone);
                    bundleDay.putInt("KEY_OFFSET", timezoneOffset);
                    bundleDay.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.dailyWeatherFragment.setArguments(bundleDay);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.dailyWeatherFragment, true);
                }
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Called by the adapters for a tap on an hour or day row. It opens the same detail screens as
     * the "more" links but skips the empty-data check, because rows exist only when there is data.
     */
    @Override
    public void onViewClick(View v, boolean isLongClick) {
        switch (v.getId()) {
            case R.id.ll_hour:
                mainActivity.hourlyListFragment = new HourlyListFragment();
                Bundle bundleHour = new Bundle();
                bundleHour.putSerializable("KEY_HOURLY", hourlyData);
                bundleHour.putString("KEY_TIMEZONE", timezone);
                bundleHour.putInt("KEY_OFFSET", timezoneOffset);
                bundleHour.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainActivity.hourlyListFragment.setArguments(bundleHour);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.showFragment(mainActivity.hourlyListFragment, true);
                break;
            case R.id.ll_day:
                mainActivity.dailyWeatherFragment = new DailyWeatherFragment();
                Bundle bundleDay = new Bundle();
                bundleDay.putSerializable("KEY_DAY", dailyData);
                bundleDay.putString("KEY_TIMEZONE", timezone);
                bundleDay.putInt("KEY_OFFSET", timezoneOffset);
                bundleDay.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainActivity.dailyWeatherFragment.setArguments(bundleDay);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.showFragment(mainActivity.dailyWeatherFragment, true);
                break;
        }
    }

    /**
     * A day row opens the hour-by-hour screen for that day. The position indexes into the entity's
     * daily list, which is the same list the adapter displays. Errors, such as an address without
     * geometry, are logged and ignored.
     */
    @Override
    public void onItemClick(View v, int position, boolean b) {
        if (v.getId() == R.id.rl_day_of_week) {
            try {
                if (weatherEntity != null) {
                    String addressName = address.getFormatted_address();
                    double mLat = address.getGeometry().getLocation().getLat();
                    double mLong = address.getGeometry().getLocation().getLng();
                    long time = weatherEntity.getDaily().getData().get(position).getTime();
                    mainActivity.detailFragment = HourlyWeatherFragment.newInstance(addressName, timezone, mLat, mLong, time);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.detailFragment, true);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * A touch on an hour or day row asks the activity's pager not to intercept it, so horizontal
     * drags scroll the list instead of changing pages.
     */
    @Override
    public void onItemTouch(View v, int position) {
        switch (v.getId()) {
            case R.id.ll_hour:
                mainActivity.getPager().requestDisallowInterceptTouchEvent(true);
                break;
            case R.id.ll_day:
                mainActivity.getPager().requestDisallowInterceptTouchEvent(true);
                break;
        }
    }

    /**
     * Destroys the radar web view when a load was started or finished, then marks the fragment
     * destroyed and clears both radar flags.
     */
    @Override
    public void onDestroy() {
        try {
            if (radarWebView != null && (isRadarLoading || isRadarLoaded)) {
                radarWebView.stopLoading();
                radarWebView.clearCache(true);
                radarWebView.destroy();
            }
            isDestroyed = true;
            isRadarLoading = false;
            isRadarLoaded = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Formats the device's current time shifted by timezoneOffset, not the data timestamp. The
     * 12-hour format drops periods from the marker and upper-cases it, giving for example "03:45
     * PM".
     */
    @Override
    public void onSettingsChanged() {
        try {
            if (!is12HourFormat()) {
                tvCurrentTimeTop.setText(DateTimeUtils.formatCurrentTime(timezoneOffset, "HH:mm"));
            } else {
                String amPm = DateTimeUtils.formatCurrentTime(timezoneOffset, "a").replaceAll("\\.", "");
                tvCurrentTimeTop.setText(DateTimeUtils.formatCurrentTime(timezoneOffset, "hh:mm") + " " + amPm.toUpperCase());
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Sets the activity background from the current icon, or to the default image when no icon is
     * available.
     */
    public void updateBackground() {
        if (mainActivity != null && this.currently != null && this.currently.getIcon() != null) {
            mainActivity.setBackgroundImage(WidgetBackgrounds.getWidgetBackground(this.currently.getIcon()));
        } else {
            mainActivity.setBackgroundImage(R.drawable.bg1);
        }
    }

    /**
     * Called by the pager when this page becomes visible or hidden. The radar is started only when
     * the page becomes visible while it is resumed and none has been started before.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            this.isVisibleToUser = true;
            this.isHiddenFromUser = false;
            this.visibilityChanged = true;
            if (pageCount < 4 && !isRadarLoaded && !isRadarLoading) {
                try {
                    if (!isRadarDisabled) {
                        showRadarMap();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (isVisibleToUser) {
            this.isVisibleToUser = false;
            this.isHiddenFromUser = true;
            this.visibilityChanged = true;
        } else if (!isVisibleToUser && visibilityChanged) {
            this.isHiddenFromUser = false;
            this.isVisibleToUser = false;
        }
    }

    /**
     * Parses and stores a network response off the main thread, then renders it on the main
     * thread.
     */
    private class WeatherSaveTask extends AsyncTask {
        private String response;
        private WeatherEntity weatherResult = null;

        WeatherSaveTask(String response) {
            this.response = response;
        }

        /**
         * The response field holds the raw response body.
         */
        protected Boolean doInBackground(String... args) {
            weatherResult = GsonHelper.fromJson(response, WeatherEntity.class);
            if (weatherResult != null) {
                weatherResult.setAddressFormatted(address.getFormatted_address());
                weatherResult.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    try {
                        String key = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstance().saveWeatherData(getContext(), key, weatherResult);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                WeatherUtils.updateWidgets(getContext());
            }

            return true;
        }

        /**
         * The raw AsyncTask hands over an Object array, which is cast to String[]. This works only
         * because execute is always given a String array.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            return doInBackground((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onSaveDone((Boolean) o);
        }

        /**
         * Renders only when parsing succeeded. In every case it stops the spinner and updates the
         * activity status, ignoring the returned flag.
         */
        protected void onSaveDone(Boolean success) {
            if (weatherResult != null) {
                updateUI(weatherResult);
            }
            swipeRefresh.setRefreshing(false);
            mainActivity.updateStatus(true);
        }
    }

    /**
     * Looks up the stored entity for a "lat,lng" key and decides whether it can be shown or must
     * be refreshed.
     */
    private class CachedWeatherTask extends AsyncTask {
        private Context context;
        private String locationKey;

        public CachedWeatherTask(Context context, String locationKey) {
            this.context = context;
            this.locationKey = locationKey;
        }

        protected WeatherEntity loadCached(String... args) {
            WeatherEntity result = ApplicationModules.getInstance().getWeatherData(getContext(), locationKey);
            return result;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadCached((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onCachedResult((WeatherEntity) o);
        }

        /**
         * A stored entity sets the background at once. It is drawn if it is at most 30 minutes
         * old; one stored 40 minutes ago (2,400,000 ms, above 1,800,000) triggers fetchWeather
         * instead. With no stored entity the weather is fetched.
         */
        protected void onCachedResult(WeatherEntity result) {
            if (result != null) {
                mainActivity.setBackgroundImage(WidgetBackgrounds.getWidgetBackground(result.getCurrently().getIcon()));
                if (System.currentTimeMillis() - result.getUpdatedTime() > 1800000) {
                    fetchWeather();
                } else {
                    updateUI(result);
                }
            } else {
                fetchWeather();
            }
        }
    }

    /**
     * Rechecks the store before using the network, with a shorter 15-minute limit than
     * CachedWeatherTask.
     */
    private class WeatherFetchTask extends AsyncTask {
        private Context context;
        private String locationKey;
        double longitude;
        double latitude;

        public WeatherFetchTask(Context context, String locationKey, double lng, double lat) {
            this.context = context;
            this.locationKey = locationKey;
            this.longitude = lng;
            this.latitude = lat;
        }

        protected WeatherEntity loadFromDb(String... args) {
            WeatherEntity result = ApplicationModules.getInstance().getWeatherData(context, locationKey);
            return result;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadFromDb((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onDbResult((WeatherEntity) o);
        }

        /**
         * A stored copy younger than 900,000 ms (15 minutes) counts as fresh: one from 10 minutes
         * ago is used, and one from 20 minutes ago goes to the network.
         */
        protected void onDbResult(WeatherEntity result) {
            if (result != null && System.currentTimeMillis() - result.getUpdatedTime() < 15 * 60 * 1000) {
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(result.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                // A fresh copy is drawn only when nothing is shown yet. Otherwise the page keeps
                // what it has and only the spinner and status are cleared.
                if (weatherEntity == null) {
                    updateUI(result);
                }
                swipeRefresh.setRefreshing(false);
                mainActivity.updateStatus(true);
            } else {
                if (UtilsLib.isNetworkConnect(context)) {
                    WeatherUtils.showLoadingDialog(context, context.getString(R.string.alert_loading_data));
                    // With a network, a loading dialog is shown and the request starts. Its result
                    // arrives in onSuccess or onFailure, which both dismiss the dialog. Without a
                    // network the default background and a toast are shown instead.
                    weatherRequester.fetchWeather(latitude,longitude, 0);
                } else {
                    mainActivity.setBackgroundImage(R.drawable.bg1);
                    swipeRefresh.setRefreshing(false);
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                }
            }
        }
    }
}
