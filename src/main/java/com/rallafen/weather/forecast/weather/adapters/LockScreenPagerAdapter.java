/*
 * Supplies the two pages of a lock-screen ViewPager: page 0 shows a live clock, current weather,
 * an hourly strip, an unlock bar and settings/camera buttons, and page 1 shows detailed
 * conditions, sunrise/sunset and hourly and daily lists. Forecast values are treated as
 * Fahrenheit, mph, inches and hPa and are converted to the user's units, which are read from
 * preferences each time a page is bound. The clock views captured from page 0 are refreshed by a
 * minute-tick receiver and by the ScreenTimeListener callback. The owner must call
 * unregisterTimeReceiver when finished. The settings menu dialog starts or stops the lock-screen
 * service and schedules or cancels three daily alarms.
 */
package com.rallafen.weather.forecast.weather.adapters;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.AppConfig;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.helpers.DateTimeUtils;
import com.rallafen.weather.forecast.weather.helpers.NotificationChecker;
import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;
import com.rallafen.weather.forecast.weather.models.weather.Currently;
import com.rallafen.weather.forecast.weather.models.weather.DataDay;
import com.rallafen.weather.forecast.weather.models.weather.DataHour;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.service.AlarmService;
import com.rallafen.weather.forecast.weather.service.LockScreen;
import com.rallafen.weather.forecast.weather.weather.AdConfig;
import com.rallafen.weather.forecast.weather.weather.ItemClickListener;
import com.rallafen.weather.forecast.weather.weather.ItemTouchListener;
import com.rallafen.weather.forecast.weather.weather.UnlockBar;
import com.rallafen.weather.forecast.weather.weather.UnlockBarListener;
import com.rallafen.weather.forecast.weather.weather.listeners.page.TemperatureUnitListener;
import com.rallafen.weather.forecast.weather.weather.listeners.screenevent.ScreenEventListener;
import com.rallafen.weather.forecast.weather.weather.listeners.screentime.ScreenTimeListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

/**
 * Besides building pages, this class takes listener callbacks: updateTime refreshes the clock,
 * onItemTouch keeps drags inside the page, and the three data-loading callbacks do nothing.
 */
public class LockScreenPagerAdapter extends PagerAdapter implements TemperatureUnitListener, ScreenEventListener,
        ScreenTimeListener, ItemTouchListener {
    private ItemClickListener actionListener;
    private UnlockBarListener unlockListener;
    private PageCallback callback;
    private Context context;
    private WeatherEntity weatherEntity;
    private String cityName;
    /**
     * Set only by bindHomeViews. Until page 0 has been bound, this and amPmTextView are null and
     * updateTime does nothing.
     */
    private TextView hourTextView;
    private TextView amPmTextView;
    /**
     * Milliseconds added to UTC times when sunrise, sunset and hourly rows are formatted. It
     * starts at 0 and is set in the constructor.
     */
    private int timeOffsetMillis = 0;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    /**
     * ACTION_TIME_TICK arrives once a minute, so the clock on page 0 advances without polling.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTime();
        }
    };

    private ViewPager viewPager;
    private NotificationChecker notificationChecker;

    public LockScreenPagerAdapter(Service lockScreenService, WeatherEntity currentItem, String cityNameLock,
                                  ItemClickListener actionListener, PageCallback callback,
                                  UnlockBarListener unlockListener,
                                  NotificationChecker notificationChecker, ViewPager pager) {
        context = lockScreenService;
        weatherEntity = currentItem;
        this.actionListener = actionListener;
        this.callback = callback;
        this.unlockListener = unlockListener;
        cityName = cityNameLock;
        // Registering with the shared AdConfig registries makes this adapter receive temperature-unit,
        // screen-event and time callbacks. destroyItem undoes all three registrations.
        AdConfig.temperatureUnitListeners.register(this);
        AdConfig.screenEventListeners.register(this);
        AdConfig.screenTimeListeners.register(this);
        this.notificationChecker = notificationChecker;
        viewPager = pager;

        // A time-tick receiver only works when registered at runtime. It is registered on the
        // Service context, and that same context must unregister it.
        context.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        boolean _24Hour = AppConfig.is24Hour;
        // With no weather entity, or an offset string that is not a number, the parsed step is
        // skipped and the offset stays 0 until the device offset below is applied.
        if (weatherEntity != null) {
            try {
                float offset = Float.parseFloat(weatherEntity.getOffset());
                // Converts hours to milliseconds. For example, "5.5" gives 5.5 × 3,600,000 =
                // 19,800,000 ms.
                timeOffsetMillis = (int) (offset * 60 * 60 * 1000);
            } catch (NumberFormatException ignored) {
            }
        }
        // The device's current UTC offset, including DST, takes precedence over the forecast's offset.
        int offsetinMillis = TimeZone.getDefault().getRawOffset();
        // For example, a raw offset of 3,600,000 ms with a DST saving of 3,600,000 ms gives
        // 7,200,000 ms, which is UTC+2.
        boolean isInDST = TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime());
        if (isInDST) {
            offsetinMillis += TimeZone.getDefault().getDSTSavings();
        }

        if (timeOffsetMillis != offsetinMillis) {
            timeOffsetMillis = offsetinMillis;
        }

    }

    /**
     * Unregistering a receiver that is no longer registered throws IllegalArgumentException. The
     * catch logs that error instead, so repeated calls do not crash.
     */
    public void unregisterTimeReceiver() {
        try {
            context.unregisterReceiver(timeTickReceiver);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }


    @Override
    public void onItemTouch(View view, int position) {
        // On a ViewGroup, this flag stops the pager itself and its ancestors from intercepting the
        // rest of the current gesture. A horizontal drag on a touched item then stays with that
        // item instead of flipping pages.
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Placeholder returned only if the position is neither 0 nor 1. getCount returns 2, so the
        // pager asks only for those two.
        View layoutView = new View(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        switch (position) {
            case 0:
                // Inflated with a null root and then added to the container by hand. Each page
                // gets its own PageViews, so the two pages never share view references.
                layoutView = inflater.inflate(R.layout.fragment_lock_screen_banner, null);
                assert layoutView != null;
                container.addView(layoutView, 0);
                PageViews lockUnlockViews = new PageViews();
                bindHomeViews(layoutView, lockUnlockViews);
                break;
            case 1:
                layoutView = inflater.inflate(R.layout.fragment_lock_screen_home, null);
                assert layoutView != null;
                container.addView(layoutView, 1);
                PageViews currentInfoViews = new PageViews();
                bindWeatherDetails(layoutView, currentInfoViews);
                break;
        }
        return layoutView;
    }

    /**
     * Returns early when there is no weather entity, leaving the layout as inflated. It needs a
     * non-empty daily list, because entry 0 is used as today's data throughout.
     */
    private void bindWeatherDetails(View containerView, final PageViews pageViews) {
        if (weatherEntity == null)
            return;
        // Both flags are stored as strings. parseBoolean is true only for "true" (any case), so a
        // missing key means Celsius and a 24-hour clock.
        boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        boolean is12Hour = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        pageViews.topAdLayout = containerView.findViewById(R.id.ll_native_adview_lock_top);
        pageViews.bottomAdLayout = containerView.findViewById(R.id.ll_native_adview_lock_botton);
        pageViews.temperatureDetails = containerView.findViewById(R.id.tv_temperature_lock_details);
        pageViews.temperatureUnit = containerView.findViewById(R.id.tv_type_temperature_details);
        pageViews.maxTempDetails = containerView.findViewById(R.id.tv_temperature_max_lock_details);
        pageViews.minTempDetails = containerView.findViewById(R.id.tv_temperature_min_lock_details);
        pageViews.windDetails = containerView.findViewById(R.id.tv_wind_details);
        pageViews.windSpeedDetails = containerView.findViewById(R.id.tv_wind_speed_details);
        pageViews.summaryDetails = containerView.findViewById(R.id.tv_summary_details);
        pageViews.precipIcon = containerView.findViewById(R.id.iv_precip_type_lock_details);
        pageViews.dayList = containerView.findViewById(R.id.rv_day_lock_details);
        pageViews.hourList = containerView.findViewById(R.id.rv_hour_lock_details);
        pageViews.cityLabel = containerView.findViewById(R.id.tv_name_lock);
        pageViews.humidityView = containerView.findViewById(R.id.tvHumidityLock);
        pageViews.precipitationView = containerView.findViewById(R.id.tvPrecipitationLock);
        pageViews.windChillView = containerView.findViewById(R.id.tvWindChillLock);
        pageViews.sunriseView = containerView.findViewById(R.id.tvSunriseLock);
        pageViews.dewPointView = containerView.findViewById(R.id.tvDewPointLock);
        pageViews.cloudCoverView = containerView.findViewById(R.id.tvCloudCoverLock);
        pageViews.pressureView = containerView.findViewById(R.id.tvPressureLock);
        pageViews.sunsetView = containerView.findViewById(R.id.tvSunsetLock);
        pageViews.weatherIconDetails = containerView.findViewById(R.id.iv_weather_details_lock);
        pageViews.shareButton = containerView.findViewById(R.id.iv_share_details_lock);
        pageViews.rateButton = containerView.findViewById(R.id.iv_rate_details_lock);

        final Currently currently = weatherEntity.getCurrently();
        ArrayList<DataDay> dayData = weatherEntity.getDaily().getData();
        ArrayList<DataHour> hourlyData = weatherEntity.getHourly().getData();
        final DataDay current = weatherEntity.getDaily().getData().get(0);
        final String timeZoneId = weatherEntity.getTimezone();
        pageViews.cityLabel.setText(cityName);
        pageViews.cityLabel.setSelected(true);
        pageViews.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionListener.onViewClick(view, true);
            }
        });
        pageViews.rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionListener.onViewClick(view, true);
            }
        });

        // Cloud cover and humidity are fractions, for example 0.37 × 100 = 37, shown as "37 %".
        pageViews.cloudCoverView.setText(Math.round(currently.getCloudCover() * 100) + " %");
        pageViews.precipIcon.setImageResource(WeatherUtils.getWeatherIcon(currently.getIcon()));
        pageViews.weatherIconDetails.setImageResource(WeatherUtils.getWeatherIcon(currently.getIcon()));
        pageViews.humidityView.setText(Math.round(currently.getHumidity() * 100) + " %");
        // The default of 1 shows raw hPa rounded. 0 means mmHg, 2 means atm, and any other value
        // means mbar.
        int PressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit",
                context, 1);

        if (PressureUnit == 0) {
            pageViews.pressureView.setText(WeatherUtils.hpaToMmHg(currently.getPressure()) + " " +
                    context.getString(R.string.mmhg_str));
        } else if (PressureUnit == 1) {
            pageViews.pressureView.setText(Math.round(currently.getPressure()) + " " +
                    context.getString(R.string.hpa_str));
        } else if (PressureUnit == 2) {
            pageViews.pressureView.setText(WeatherUtils.hpaToAtm(currently.getPressure()) + " "
                    + context.getString(R.string.atm_str));
        } else {
            pageViews.pressureView.setText(WeatherUtils.hpaToMbar(currently.getPressure()) + " "
                    + context.getString(R.string.mbar_str));
        }


        // Dew point is shown as a bare number, converted from Fahrenheit unless the Fahrenheit
        // preference is set.
        pageViews.dewPointView.setText(Math.round(isFahrenheit ? currently.getDewPoint() : WeatherUtils.fahrenheitToCelsius(currently.getDewPoint())) + "");
        pageViews.summaryDetails.setText(WeatherUtils.translateSummary(currently.getSummary(),
                context));
        pageViews.windDetails.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), context));
        // Sunrise and sunset are in seconds. Multiplying by 1000L makes the arithmetic long, so
        // millisecond values cannot overflow int.
        if (!is12Hour) {
            pageViews.sunriseView.setText(DateTimeUtils.formatTime((
                            weatherEntity.getDaily().getData()
                                    .get(0).getSunriseTime())
                            * 1000L,
                    timeOffsetMillis, "HH:mm"));
            pageViews.sunsetView.setText(DateTimeUtils.formatTime((
                            weatherEntity.getDaily().getData()
                                    .get(0).getSunsetTime())
                            * 1000L,
                    timeOffsetMillis, "HH:mm"));
        } else {
            pageViews.sunriseView.setText(DateTimeUtils.formatTime
                    ((weatherEntity.getDaily().getData().get(0)
                            .getSunriseTime()) * 1000L,
                            timeOffsetMillis, "hh:mm a"));
            pageViews.sunsetView.setText(DateTimeUtils.formatTime
                    ((weatherEntity.getDaily().getData().get(0)
                            .getSunsetTime()) * 1000L,
                            timeOffsetMillis, "hh:mm a"));
        }

        // The default of 0 converts mph to km/h, 1 shows raw mph, and any other value converts to
        // m/s. Each result is rounded to a whole number.
        int windSpeedUnity = PreferenceHelper.getIntSPR("key_wind_speed_unit", context,
                0);
        if (windSpeedUnity == 0) {
            pageViews.windSpeedDetails.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + " "
                    + context.getString(R.string.distance_km));
        } else if (windSpeedUnity == 1) {

            pageViews.windSpeedDetails.setText(Math.round(currently.getWindSpeed()) + " "
                    + context.getString(R.string.distance_mi));
        } else {
            pageViews.windSpeedDetails.setText(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed())) + " "
                    + context.getString(R.string.distance_mpers));
        }
        int fPrecipitationUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", context,
                0);
        if (fPrecipitationUnit == 0) {
            // "#.######" allows up to six decimals and drops trailing zeros, so 0.5 shows as "0.5"
            // and 2.0 as "2". The inch branch always prints four decimals using the default
            // locale's separator.
            DecimalFormat df = new DecimalFormat("#.######");
            pageViews.precipitationView.setText(df.format(WeatherUtils.inchToMm(currently.getPrecipIntensity())) + " "
                    + context.getString(R.string.mm_str));
        } else {
            pageViews.precipitationView.setText(String.format("%.4f", (currently.getPrecipIntensity())) + context.getString(R.string.inch_str));
        }

        if (isFahrenheit) {
            pageViews.windChillView.setText("" + Math.round(currently.getApparentTemperature()));
            pageViews.temperatureUnit.setText("f");
            pageViews.temperatureDetails.setText("" + Math.round(currently.getTemperature()));
            pageViews.minTempDetails.setText("" + Math.round(current.getTemperatureMin()));
            pageViews.maxTempDetails.setText("" + Math.round(current.getTemperatureMax()));
        } else {
            pageViews.windChillView.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())));

            pageViews.temperatureUnit.setText("c");
            // In Celsius mode, a rounded temperature from 1 to 9, for example 7, is padded to
            // "07". Values of 0, below 0, or 10 and above are shown as they are.
            if ((Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10) &
                            Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                pageViews.temperatureDetails.setText("0"
                        + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
            } else {
                pageViews.temperatureDetails.setText(""
                        + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));

            }
            pageViews.minTempDetails.setText(""
                    + Math.round(WeatherUtils.fahrenheitToCelsius(current.getTemperatureMin())));
            pageViews.maxTempDetails.setText(""
                    + Math.round(WeatherUtils.fahrenheitToCelsius(current.getTemperatureMax())));
        }
        // Passing this adapter as the last argument gives the strip an ItemTouchListener, so
        // touching an hour row can call onItemTouch.
        HourlyStripAdapter hourstripAdapter =
                new HourlyStripAdapter(context, hourlyData, timeOffsetMillis, isFahrenheit, is12Hour, null, this);
        LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        pageViews.hourList.setLayoutManager(llm);
        pageViews.hourList.setItemAnimator(new DefaultItemAnimator());
        pageViews.hourList.setAdapter(hourstripAdapter);
        hourstripAdapter.notifyDataSetChanged();


        // Day rows are formatted with the forecast's timezone id rather than the millisecond
        // offset used for the hourly strip.
        DayForecastAdapter adapter = new DayForecastAdapter(context,
                dayData, timeZoneId, isFahrenheit, null, null);
        LinearLayoutManager llmDay = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        pageViews.dayList.setLayoutManager(llmDay);
        pageViews.dayList.setItemAnimator(new DefaultItemAnimator());
        pageViews.dayList.setNestedScrollingEnabled(true);
        // The 600-pixel minimum height is applied only on API 23 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pageViews.dayList.setMinimumHeight(600);
        }
        pageViews.dayList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * The whole body sits inside a catch-all. Any exception leaves the page partly bound with no
     * error shown, while the clock views saved so far remain usable.
     */
    private void bindHomeViews(final View containerView, final PageViews pageViews) {
        try {
            boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            boolean is12Hour = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
            pageViews.leftLayout = containerView.findViewById(R.id.ll_native_lock_left);
            pageViews.summaryView = containerView.findViewById(R.id.tv_summary_lock);
            pageViews.temperatureUnitView = containerView.findViewById(R.id.tv_type_temperate_lock);
            pageViews.hourView = containerView.findViewById(R.id.tv_time_hour_lock);
            pageViews.ampmView = containerView.findViewById(R.id.tv_type_time_lock_home);
            pageViews.dateView = containerView.findViewById(R.id.tv_time_day_lock);
            pageViews.temperatureView = containerView.findViewById(R.id.tv_temperature_lock);
            pageViews.maxTempView = containerView.findViewById(R.id.tv_temperature_max_lock);
            pageViews.minTempView = containerView.findViewById(R.id.tv_temperature_min_lock);
            pageViews.windSpeedView = containerView.findViewById(R.id.tv_wind_speed);
            pageViews.weatherIconView = containerView.findViewById(R.id.iv_thumbnail_weather);
            pageViews.hourlyList = containerView.findViewById(R.id.rv_hour_weather);
            pageViews.settingButton = containerView.findViewById(R.id.iv_setting_lock);
            pageViews.cameraButton = containerView.findViewById(R.id.iv_camera_lock);
            pageViews.addressView = containerView.findViewById(R.id.tv_address_lock);
            pageViews.unlockBar = containerView.findViewById(R.id.iv_unlock);
            hourTextView = pageViews.hourView;
            amPmTextView = pageViews.ampmView;
            // The bar is initialized before its unlock listener is attached. A completed slide
            // then calls the owner's UnlockBarListener, if there is one.
            pageViews.unlockBar.initialize();
            pageViews.unlockBar.setOnUnlockListener(new UnlockBar.OnUnlockListener() {
                @Override
                public void onUnlock() {
                    if (unlockListener != null) {
                        unlockListener.onUnlock();
                    }
                }
            });


            // Returning false lets the UnlockBar still handle the touch itself, so dragging keeps
            // working after the owner is notified.
            pageViews.unlockBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    unlockListener.onUnlockBarTouch();
                    return false;
                }
            });
            pageViews.settingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionListener.onViewClick(view, true);
                    // The click is reported to the owner before the menu dialog is built or shown.
                    showLockMenu(pageViews, view);
                }
            });

            pageViews.cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionListener.onViewClick(view, true);
                }
            });

            // Without weather data, only the buttons and the unlock bar are wired. The clock is
            // then first filled by the next minute tick or updateTime callback.
            if (weatherEntity != null) {
                Currently currently = weatherEntity.getCurrently();
                DataDay current = weatherEntity.getDaily().getData().get(0);

                pageViews.unlockBar.setContentDescription("Gif");
                pageViews.addressView.setText(cityName);
                pageViews.dateView.setText(DateTimeUtils.formatMediumDate(context));
                pageViews.summaryView.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
                pageViews.weatherIconView.setImageResource(WeatherUtils.getWeatherIcon(currently.getIcon()));
                // Fills the clock at once, because the tick receiver fires only at the next minute
                // boundary.
                updateTime();

                int windSpeedUnity = PreferenceHelper.getIntSPR("key_wind_speed_unit",
                        context, 0);
                if (windSpeedUnity == 0) {

                    pageViews.windSpeedView.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) +
                            context.getString(R.string.distance_km));
                } else if (windSpeedUnity == 1) {

                    // In the mph branch the unit label is a fixed string, not a resource.
                    pageViews.windSpeedView.setText(Math.round(currently.getWindSpeed()) + " mi/h");
                } else {
                    pageViews.windSpeedView.setText(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed())) + " "
                            + context.getString(R.string.distance_mpers));
                }

                if (isFahrenheit) {
                    pageViews.temperatureView.setText("" + Math.round(currently.getTemperature()));
                    // Today's daily high and low, each prefixed with a localized label and
                    // converted from Fahrenheit in the Celsius branch.
                    pageViews.minTempView.setText(context.getString(R.string.max_temperature) + Math.round(current.getTemperatureMax()));
                    pageViews.maxTempView.setText(context.getString(R.string.min_temperature) + Math.round(current.getTemperatureMin()));
                    pageViews.temperatureUnitView.setText("f");
                } else {

                    pageViews.temperatureUnitView.setText("c");
                    if ((Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10) &
                            Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                        pageViews.temperatureView.setText("0"
                                + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
                    } else {
                        pageViews.temperatureView
                                .setText(""
                                        + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));

                    }
                    pageViews.minTempView.setText(context.getString(R.string.max_temperature) +
                            Math.round(WeatherUtils.fahrenheitToCelsius(current.getTemperatureMax())));
                    pageViews.maxTempView.setText(context.getString(R.string.min_temperature) +
                            Math.round(WeatherUtils.fahrenheitToCelsius(current.getTemperatureMin())));
                }

                ArrayList<DataHour> hourlyData = weatherEntity.getHourly().getData();
                // Same hourly strip setup as the detail page, using the offset computed in the
                // constructor.
                HourlyStripAdapter hourstripAdapter =
                        new HourlyStripAdapter(context, hourlyData, timeOffsetMillis, isFahrenheit, is12Hour,
                                null, this);

                LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                pageViews.hourlyList.setLayoutManager(llm);
                pageViews.hourlyList.setItemAnimator(new DefaultItemAnimator());
                pageViews.hourlyList.setAdapter(hourstripAdapter);
                hourstripAdapter.notifyDataSetChanged();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The dialog is created once per PageViews and reused. Later calls only refresh the toggle
     * states and rebind their listeners. An overlay window type (TYPE_APPLICATION_OVERLAY from API
     * 26, TYPE_SYSTEM_ALERT before) lets it appear from a Service context above the lock screen;
     * it needs the overlay permission.
     */
    private void showLockMenu(final PageViews pageViews, final View v) {
        if (pageViews.menuDialog == null) {
            pageViews.menuDialog = new Dialog(context);
            pageViews.menuDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_rename, null);
            // A window feature must be requested before content is set, which is why this line
            // comes before setContentView.
            pageViews.menuDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            pageViews.menuDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            pageViews.menuDialog.setContentView(view);
            pageViews.menuDialog.setCancelable(true);
            WeatherUtils.resizeDialogView(context, view, 90, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        ToggleButton tgLockScreen = pageViews.menuDialog.findViewById(R.id.tg_lock_screen_menu);
        ToggleButton tvNotifiScreen = pageViews.menuDialog.findViewById(R.id.tg_notifi_screen_menu);
        TextView tvDone = pageViews.menuDialog.findViewById(R.id.tvDoneLock);
        // On the first show no checked-change listeners are attached yet, so restoring these saved
        // states does not start or stop the service or change alarms.
        boolean dailyEnable = Boolean.parseBoolean(PreferenceHelper.getStringKey(
                "KEY_DAILY_NOTIFICATION", context));
        tvNotifiScreen.setChecked(dailyEnable);
        tgLockScreen.setChecked(preferenceHelper.getBooleanSPR(
                "KEY_LOCK_SCREEN", context));
        // When app notifications are off, the daily toggle cannot be clicked. Its listener also
        // checks again and shows a toast instead of scheduling.
        if (notificationChecker.areNotificationsEnabled()) {
            tvNotifiScreen.setClickable(true);
        } else {
            tvNotifiScreen.setClickable(false);
        }

        // Switching the lock toggle starts or stops the LockScreen service first, then saves the
        // boolean preference that the dialog reads to restore this toggle.
        tgLockScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    startLockService();
                    preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true,
                            context);
                } else {
                    stopLockService();
                    preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false,
                            context);
                }

            }
        });
        // The daily flag is saved as the string "true" or "false", matching the parseBoolean read
        // used to restore the toggle.
        tvNotifiScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (notificationChecker.areNotificationsEnabled()) {
                    if (b) {
                        scheduleDailyNotifications();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true",
                                context);
                    } else {
                        cancelDailyNotifications();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false",
                                context);
                    }
                } else {
                    Toast.makeText(context, R.string.txt_enable_notification,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        // The Done button reports the click with false, closes the dialog, then broadcasts the
        // unlock action.
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionListener.onViewClick(view, false);
                pageViews.menuDialog.dismiss();
                sendUnlockBroadcast();
            }
        });
        pageViews.menuDialog.show();
    }

    private void startLockService() {
        Intent intent = new Intent(context, LockScreen.class);
        context.startService(intent);
    }

    private void stopLockService() {
        Intent intent = new Intent(context, LockScreen.class);
        context.stopService(intent);
    }

    /**
     * The broadcast has only an action string and no target component. Any receiver registered for
     * that action handles it.
     */
    private void sendUnlockBroadcast() {
        Intent intent = new Intent("com.rallafen.weather.forecast.weather.unlock");
        context.sendBroadcast(intent);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page, then unregisters all three listener registrations whichever page is
        // destroyed. Registration happens only in the constructor, so a page created later does
        // not register again.
        container.removeView((View) object);
        AdConfig.temperatureUnitListeners.unregister(this);
        AdConfig.screenEventListeners.unregister(this);
        AdConfig.screenTimeListeners.unregister(this);

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so an identity comparison is
        // enough.
        return view == ((View) object);
    }

    @Override
    public int getCount() {
        // Fixed at two pages: the home/clock page and the weather detail page.
        return 2;
    }

    /**
     * The data-loading callbacks are empty. Pages are rebuilt only when the pager instantiates
     * them again.
     */
    @Override
    public void onDataLoading() {

    }

    @Override
    public void onDataLoaded() {

    }

    @Override
    public void onDataFailed() {

    }

    /**
     * The minute is 6 to 10 and the second is 0 to 58, shared by all three alarms. For example, 3
     * and 42 give alarms at 06:09:42, 12:09:42 and 18:09:42.
     */
    private void scheduleDailyNotifications() {
        int am = new Random().nextInt(5);
        int second = new Random().nextInt(59);
        int minute = 6 + am;
        // Request codes 111 to 113 identify the three alarms, and cancelDailyNotifications uses
        // the same codes.
        scheduleAlarm(111, 6, minute, second);
        scheduleAlarm(112, 12, minute, second);
        scheduleAlarm(113, 18, minute, second);
    }

    /**
     * Each alarm starts AlarmService with its hour as an extra. FLAG_CANCEL_CURRENT replaces any
     * pending intent already held under the same request code.
     */
    private void scheduleAlarm(int requestCode, int hourOfDay, int minute, int seconds) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("HOUR_OF_DAY", hourOfDay);
        AlarmManager manager = (AlarmManager) context.getSystemService(Service.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // The calendar keeps today's date. If that time has already passed, AlarmManager delivers
        // the first alarm right away, then repeats about once a day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, seconds);
        manager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * The pending intents are rebuilt for the same service and request codes. Extras do not affect
     * pending-intent matching, so the HOUR_OF_DAY extra is not needed here.
     */
    private void cancelDailyNotifications() {
        Intent intent = new Intent(context, AlarmService.class);
        AlarmManager manager = (AlarmManager) context.getSystemService(Service.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT cancels any existing pending intent for this code before the new one
        // is passed to AlarmManager.cancel. The same applies to codes 112 and 113.
        PendingIntent pendingIntent1 = PendingIntent.getService(context, 111,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        manager.cancel(pendingIntent1);
        PendingIntent pendingIntent2 = PendingIntent.getService(context, 112,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        manager.cancel(pendingIntent2);
        PendingIntent pendingIntent3 = PendingIntent.getService(context, 113,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        manager.cancel(pendingIntent3);
    }

    /**
     * Uses the device clock, not timeOffsetMillis. The 12-hour preference is re-read on each call,
     * so a change shows at the next tick.
     */
    @Override
    public void updateTime() {
        if (hourTextView != null && amPmTextView != null) {
            try {
                boolean is24Hour = !Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
                if (is24Hour) {
                    hourTextView.setText(UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    amPmTextView.setText("");
                } else {
                    // In 12-hour mode the time and marker go to separate views, for example
                    // "03:07" and "PM". The 24-hour branch clears the marker view.
                    String dateStr = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm");
                    String dateStr_s = UtilsLib.getDateTime(System.currentTimeMillis(), "a");
                    hourTextView.setText(dateStr);
                    amPmTextView.setText(dateStr_s);
                }
            } catch (Exception uncaughtException) {
                DebugLog.loge(uncaughtException);
            }
        }
    }

    public interface PageCallback {
    }

    /**
     * Holds the views of one page. Each page has its own instance, so the fields for the other
     * page stay null.
     */
    private class PageViews {
        TextView hourView;
        TextView ampmView;
        TextView dateView;
        TextView temperatureUnitView;
        UnlockBar unlockBar;
        TextView temperatureView;
        TextView maxTempView;
        TextView minTempView;
        TextView windSpeedView;
        ImageView weatherIconView;
        ImageView settingButton;
        ImageView cameraButton;
        RecyclerView hourlyList;
        TextView addressView;
        TextView temperatureUnit;

        TextView temperatureDetails;
        TextView maxTempDetails;
        TextView minTempDetails;
        TextView windSpeedDetails;
        TextView windDetails;
        ImageView precipIcon;
        TextView cityLabel;
        LinearLayout topAdLayout;
        LinearLayout bottomAdLayout;
        /**
         * Created the first time showLockMenu runs for this page, then reused, which keeps one
         * dialog per page.
         */
        private Dialog menuDialog;
        RecyclerView dayList;
        RecyclerView hourList;
        TextView summaryView;
        LinearLayout leftLayout;
        TextView summaryDetails;
        TextView humidityView;
        TextView precipitationView;
        TextView windChillView;
        TextView sunriseView;
        TextView dewPointView;
        TextView cloudCoverView;
        TextView pressureView;
        TextView sunsetView;
        ImageView weatherIconDetails;
        ImageView shareButton;

        ImageView rateButton;

    }

}
