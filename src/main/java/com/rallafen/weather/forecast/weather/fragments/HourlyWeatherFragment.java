/*
 * Loads and shows the hour-by-hour forecast of one place for one chosen day. newInstance packs the
 * place, time zone, coordinates and day timestamp into arguments. onCreate unpacks them and
 * creates the WeatherFetcher, and onCreateView builds the views and calls loadWeather. loadWeather
 * first tries the hourly cache, accepting an entry only if its coordinates match; otherwise it
 * sends a request, whose reply onSuccess shows and then stores in the cache. showWeather renders
 * both cached and fetched entities.
 */
package com.rallafen.weather.forecast.weather.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.adapters.HourlyWeatherAdapter;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.helpers.AdsHelper;
import com.rallafen.weather.forecast.weather.helpers.DateTimeUtils;
import com.rallafen.weather.forecast.weather.helpers.GsonHelper;
import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;
import com.rallafen.weather.forecast.weather.models.weather.DataHour;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.network.RequestType;
import com.rallafen.weather.forecast.weather.network.WeatherFetcher;
import com.rallafen.weather.forecast.weather.weather.AdConfig;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class HourlyWeatherFragment extends BaseFragment {
    private View rootView;
    private View progressBar;
    private Toolbar toolbar;
    private TextView addressNameView;
    private TextView hourlyTimeView;
    private ListView listView;
    private LinearLayout bannerLayout;
    private RelativeLayout relativeLayout;

    private HourlyWeatherAdapter adapter;
    private String timeZone;
    private String addressName;
    private long time; // unix timestamp
    private double latitude;
    private double longitude;

    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private ArrayList<DataHour> fullHourlyData = new ArrayList<>();
    /**
     * Zone offset in milliseconds, derived in showWeather from the entity's offset in hours. It
     * stays 0 until a parseable offset arrives.
     */
    private int offsetMillis = 0;
    private WeatherFetcher requester;
    private PreferenceHelper preferences = new PreferenceHelper();

    /**
     * Ensures the date header is written from the first shown entity only.
     */
    private boolean headerShown = false;

    public static HourlyWeatherFragment newInstance(String addressName, String timeZone,
                                                    double latitude, double longitude, long time) {
        Bundle args = new Bundle();
        DebugLog.loge("address_name: " + addressName);
        args.putString("address_name", addressName);
        args.putString("timeZone", timeZone);
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        args.putLong("time", time);
        HourlyWeatherFragment fragment = new HourlyWeatherFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Only arguments built by newInstance carry address_name. Without it the fields stay
        // unset, requester stays null, and onCreateView takes its fallback branch without calling
        // loadWeather.
        if (null != args && args.containsKey("address_name")) {
            addressName = args.getString("address_name");
            timeZone = args.getString("timeZone");
            latitude = args.getDouble("latitude");
            longitude = args.getDouble("longitude");
            time = args.getLong("time");
            requester = new WeatherFetcher(this);
            DebugLog.loge("address_name: " + addressName);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // addressName is set only by onCreate's argument branch, so this test chooses between the
        // full screen and the base Fragment's own view creation.
        if (null != addressName) {
            rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
            relativeLayout = rootView.findViewById(R.id.relHourly);
            initViews();
            loadWeather();
        } else {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        return rootView;
    }

    private void initViews() {
        progressBar = rootView.findViewById(R.id.progressBar);
        toolbar = rootView.findViewById(R.id.toolbar_hourly);
        addressNameView = rootView.findViewById(R.id.tv_address_name);
        hourlyTimeView = rootView.findViewById(R.id.tv_hourly_time);
        listView = rootView.findViewById(R.id.lvHour);
        bannerLayout = rootView.findViewById(R.id.ll_banner_bottom);

        loadBannerAd();

        // The progress bar stays visible until loadWeather finds a cached entry or no network, or
        // until onSuccess or onFailure hides it.
        progressBar.setVisibility(View.VISIBLE);
        addressNameView.setText(addressName);
        hourlyTimeView.setText(getContext().getString(R.string.title_hourly_weather));

        // add toolbar for fragment
        ((AppCompatActivity)getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity)getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void loadWeather() {
        // The cache is looked up by the time argument, and a hit for this place skips both the
        // network check and the request.
        WeatherEntity weatherEntity = ApplicationModules.getInstance().getHourlyWeatherData(getContext(), time);
        if (weatherEntity != null && isThisPlace(weatherEntity)) {
            progressBar.setVisibility(View.GONE);
            showWeather(weatherEntity);
            return;
        }

        if (!UtilsLib.isNetworkConnect(getContext())) {
            UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
            progressBar.setVisibility(View.GONE);
            return;
        }

        // onSuccess handles replies of type WEATHER_REQUEST_HOURLY and caches them under the key
        // it receives.
        requester.requestWeatherHourly(latitude, longitude, time);
    }

    /**
     * The hourly cache is keyed by the day alone, so places in one time zone share its entries;
     * an entry counts only when its coordinates are this place's.
     */
    private boolean isThisPlace(WeatherEntity entity) {
        try {
            // Both coordinates must be within 0.001: a cached latitude of 10.0004 against 10.0
            // passes, but 10.002 does not. Unparseable or null values throw and count as a
            // different place, which sends loadWeather on to the network.
            return Math.abs(Double.parseDouble(entity.getLatitude()) - latitude) < 0.001
                    && Math.abs(Double.parseDouble(entity.getLongitude()) - longitude) < 0.001;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public void loadBannerAd() {
        AdsHelper.showAdInContainer(bannerLayout, AdConfig.mainBanner);
    }

    private void setHourlyData(List<DataHour> dataHour) {
        // A null list leaves the previous hours in place instead of clearing them.
        if (dataHour != null) {
            hourlyData.clear();
            hourlyData.addAll(dataHour);
        }
    }

    public void showWeather(WeatherEntity weatherEntity) {
        if (weatherEntity == null) {
            return;
        }

        try {
            // The offset is in hours and may be fractional: "5.5" gives 5.5 × 3,600,000 =
            // 19,800,000 ms. On a NumberFormatException, offsetMillis keeps its previous value.
            offsetMillis = (int)(Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
        } catch (NumberFormatException e) {

        }

        if (!headerShown) {
            // time holds seconds, so it is scaled to milliseconds before formatting with the zone
            // offset; for example, 1,700,000,000 becomes 1,700,000,000,000.
            hourlyTimeView.setText(DateTimeUtils.formatLongDate(time * 1000, offsetMillis, getContext()));
            headerShown = true;
        }
        fullHourlyData = weatherEntity.getHourly().getData();

        setHourlyData(weatherEntity.getHourly().getData());
        timeZone = weatherEntity.getTimezone();
        // The adapter gets the entity's own time zone and the derived offset, and captures the
        // unit flags at this point.
        adapter = new HourlyWeatherAdapter(getActivity(), hourlyData, weatherEntity.getTimezone(), offsetMillis, isFahrenheit(), isKmDistance(), is12HourFormat());
        listView.setAdapter(adapter);

        ArrayList<DataHour> hourlyList = new ArrayList<>();
        for (int i = 0; i < 24 && i < hourlyData.size(); i++) {
            hourlyList.add(hourlyData.get(i));
        }

        adapter.notifyDataSetChanged();

        // With zero hours the list is hidden and MainActivity shows its empty-state image.
        if (hourlyData.size() == 0) {
            listView.setVisibility(View.GONE);
            mainActivity.showEmptyState(R.drawable.bg_search_location);
        } else {
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSuccess(RequestType type, String response, String key) {
        super.onSuccess(type, response, key);
        // Hidden for every reply type, before the type check.
        progressBar.setVisibility(View.GONE);

        if (type.equals(RequestType.WEATHER_REQUEST_HOURLY)) {
            // Clears the fetcher's loading state before parsing, so it is reset even if parsing or
            // display fails.
            requester.setLoading(false);
            WeatherEntity entity = GsonHelper.fromJson(response, WeatherEntity.class);
            if (entity != null) {
                try {
                    // Entities without a currently block are neither shown nor cached. Display
                    // runs before saving, and any exception from either is only logged, so a
                    // display failure also skips the save.
                    if (null != entity.getCurrently()) {
                        showWeather(entity);
                        ApplicationModules.getInstance().saveHourlyWeatherData(getContext(), key, entity);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        }
    }

    @Override
    public void onFailure(RequestType type, int code, String msg) {
        super.onFailure(type, code, msg);
        // A failure only hides the progress bar; no message is shown and the list stays as it was.
        progressBar.setVisibility(View.GONE);
    }
}
