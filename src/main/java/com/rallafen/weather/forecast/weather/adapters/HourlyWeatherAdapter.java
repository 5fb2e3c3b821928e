/*
 * Binds each hourly forecast entry to one list row, turning raw values into labelled text for
 * time, date, temperature, dew point, feels-like, wind, precipitation, cloud cover, humidity, UV
 * index and pressure. Raw values are treated as Fahrenheit, miles per hour, inches and
 * hectopascals. The Celsius/Fahrenheit and 12/24-hour choices come from the constructor, while the
 * wind, rain and pressure units are read from shared preferences again on every getView call. Rows
 * are recycled through a view holder kept in each row's tag, so getView resets every visibility
 * and text on each call instead of relying on a freshly inflated layout.
 */
package com.rallafen.weather.forecast.weather.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.fragments.WeatherHomeFragment;
import com.rallafen.weather.forecast.weather.helpers.DateTimeUtils;
import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;
import com.rallafen.weather.forecast.weather.models.weather.DataHour;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class HourlyWeatherAdapter extends BaseAdapter {

    /**
     * Used to inflate rows and to resolve strings and preferences, so it must still be alive
     * whenever the list asks for a row.
     */
    private Activity activity;
    /**
     * The caller's list object itself; getCount and getItem read it directly, so a null list
     * throws on the first getCount call.
     */
    private ArrayList<DataHour> hourlyData;
    /**
     * Passed with every timestamp to DateTimeUtils so times and dates follow the forecast
     * location's offset rather than the device's.
     */
    private int timeZoneOffset = 0;
    private String timeZoneId = "";
    /**
     * useFahrenheit and use12HourClock stay fixed for the adapter's lifetime, unlike the wind,
     * rain and pressure units, which are looked up per row.
     */
    private boolean useFahrenheit, useKmDistance, use12HourClock;

    public HourlyWeatherAdapter(Activity activity, ArrayList<DataHour> hourlyData, String timeZoneId, int timeZoneOffset, boolean useFahrenheit, boolean useKmDistance, boolean use12HourClock) {
        this.activity = activity;
        this.hourlyData = hourlyData;
        this.timeZoneId = timeZoneId;
        this.timeZoneOffset = timeZoneOffset;
        this.useFahrenheit = useFahrenheit;
        this.useKmDistance = useKmDistance;
        this.use12HourClock = use12HourClock;

    }

    @Override
    public int getCount() {
        return hourlyData.size();
    }

    @Override
    public Object getItem(int position) {
        return hourlyData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever entries are inserted or removed.
        return position;
    }

    /**
     * Holds the child views found once per inflated row, so a recycled row skips the findViewById
     * lookups.
     */
    public class HourlyViewHolder {
        TextView timeHour, dateHourly, humidity, precipitation, windSpeed, precipProbability, uvIndex;
        TextView windChill, dewPoint, cloudCover, pressure, temperature, minTemperature, maxTemperature, typeTemperature;
        TextView windDirection, day;
        ImageView weatherIcon;
        LinearLayout temperatureLayout, minMaxTemperatureLayout;
        View blurImage;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HourlyViewHolder holder = null;
        // Only a row with no recycled view is inflated and wired up; a reused row already carries
        // its holder in the tag.
        if (convertView == null) {
            holder = new HourlyViewHolder();
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_list_details_wethear, null);
            holder.timeHour = convertView.findViewById(R.id.tvTimeHour);
            holder.dateHourly = convertView.findViewById(R.id.tvDateHourly);
            holder.humidity = convertView.findViewById(R.id.tvHumidity);
            holder.precipitation = convertView.findViewById(R.id.tvPrecipitation);
            holder.windSpeed = convertView.findViewById(R.id.tvWidSpeed);
            holder.precipProbability = convertView.findViewById(R.id.tvPrecipProbability);
            holder.uvIndex = convertView.findViewById(R.id.tvUvIndex);
            holder.windChill = convertView.findViewById(R.id.tvWillChill);
            holder.dewPoint = convertView.findViewById(R.id.tvDewPoint);
            holder.cloudCover = convertView.findViewById(R.id.tvCloudCover);
            holder.pressure = convertView.findViewById(R.id.tvPressure);
            holder.weatherIcon = convertView.findViewById(R.id.ivWeather);
            holder.temperature = convertView.findViewById(R.id.tvTemperature);
            holder.minTemperature = convertView.findViewById(R.id.tvMinTemperature);
            holder.maxTemperature = convertView.findViewById(R.id.tvMaxTemperature);
            holder.windDirection = convertView.findViewById(R.id.tvWindDrect);
            holder.day = convertView.findViewById(R.id.tvDay);
            holder.typeTemperature = convertView.findViewById(R.id.tvTypeTemperature);
            holder.temperatureLayout = convertView.findViewById(R.id.llTemperature);
            holder.minMaxTemperatureLayout = convertView.findViewById(R.id.llMinMaxTemperature);
            holder.blurImage = convertView.findViewById(R.id.img_blur);
            // The tag is what lets the else branch below recover these lookups when Android hands
            // back this row for reuse.
            convertView.setTag(holder);
        } else {
            holder = (HourlyViewHolder) convertView.getTag();
        }

        // A recycled row may keep state from an earlier use, so the fixed layout is restored each
        // time: blur and day label hidden, date and single temperature shown, and min/max block
        // hidden.
        holder.blurImage.setVisibility(View.GONE);
        holder.dateHourly.setVisibility(View.VISIBLE);

        DataHour dh = (DataHour) getItem(position);
        holder.day.setVisibility(View.GONE);
        holder.temperatureLayout.setVisibility(View.VISIBLE);
        holder.minMaxTemperatureLayout.setVisibility(View.GONE);
        // Raw values are Fahrenheit, so a temperature of 50.4 shows as "50" with "F". Otherwise
        // each value goes through fahrenheitToCelsius before rounding and is tagged "C".
        if (useFahrenheit) {
            holder.dewPoint.setText((activity.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(dh.getDewPoint()))));
            holder.windChill.setText(activity.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round(dh.getApparentTemperature())));
            holder.temperature.setText(String.valueOf(Math.round(dh.getTemperature())));
            holder.typeTemperature.setText("F");
        } else {
            holder.dewPoint.setText((activity.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dh.getDewPoint())))));
            holder.windChill.setText(activity.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dh.getApparentTemperature()))));
            holder.temperature.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dh.getTemperature()))));
            holder.typeTemperature.setText("C");
        }

        // Unit code 0, also the default, converts to km/h; 1 shows the raw value as mi/h; any
        // other value converts to metres per second.
        int speedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", activity, 0);
        if (speedUnit == 0) {
            holder.windSpeed.setText(activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(WeatherUtils.mphToKmh(dh.getWindSpeed())) + " " + activity.getString(R.string.distance_km));
        } else if (speedUnit == 1) {
            holder.windSpeed.setText(activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(dh.getWindSpeed()) + " " + "mi/h");
        } else {
            holder.windSpeed.setText(activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(WeatherUtils.mphToMps(dh.getWindSpeed())) + " " + activity.getString(R.string.distance_mpers));
        }

        int rainfallUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", activity, 0);
        if (rainfallUnit == 0) {
            // "#.######" prints up to six decimals and drops trailing zeros, so 0 prints as "0"
            // and 1.50 prints as "1.5".
            DecimalFormat df = new DecimalFormat("#.######");
            holder.precipitation.setText(activity.getString(R.string.details_weather_precipitation) + " " + df.format(WeatherUtils.inchToMm(dh.getPrecipIntensity())) + " " + activity.getString(R.string.mm_str));
        } else {
            // %.4f always prints four decimals in the default locale, so 0.02 becomes "0.0200",
            // with a comma as the separator in locales that use one.
            holder.precipitation.setText(activity.getString(R.string.details_weather_precipitation) + " " + String.format("%.4f", dh.getPrecipIntensity()) + " " + activity.getString(R.string.inch_str));
        }


        if (!this.use12HourClock) {
            // The timestamp is in seconds. Multiplying by 1000L gives milliseconds in long
            // arithmetic, so large second counts cannot overflow int.
            String timeStr = DateTimeUtils.formatTime(dh.getTime() * 1000L, timeZoneOffset, "HH:mm");
            holder.timeHour.setText(timeStr);
        } else {
            // Some locales print the AM/PM marker with periods; removing every dot turns a result
            // such as "03:00 p.m." into "03:00 pm".
            String timeStr = DateTimeUtils.formatTime(dh.getTime() * 1000L, timeZoneOffset, "hh:mm a").replaceAll("\\.", "");
            holder.timeHour.setText(timeStr);
        }

        holder.dateHourly.setText(DateTimeUtils.formatLongDate(dh.getTime() * 1000L, timeZoneOffset, activity));
        // Cloud cover and humidity arrive as fractions from 0 to 1, so 0.456 × 100 = 45.6 rounds
        // to 46%.
        holder.cloudCover.setText(activity.getText(R.string.lbl_cloud_cover) + " " + Math.round(dh.getCloudCover() * 100) + "%");
        holder.humidity.setText(activity.getString(R.string.details_weather_humidity) + " " + Math.round(dh.getHumidity() * 100) + "%");

        try {
            // The snow check is null-guarded and case-insensitive. Any other or missing type is
            // labelled as a rain chance, and both labels come from static text fields on
            // WeatherHomeFragment.
            if (dh.getPrecipType() != null && dh.getPrecipType().toLowerCase().equals("snow"))
                holder.precipProbability.setText(WeatherHomeFragment.snowChanceText + ": " + Math.round(dh.getPrecipProbability() * 100.0) + "%");
            else
                holder.precipProbability.setText(WeatherHomeFragment.rainChanceText + ": " + Math.round(dh.getPrecipProbability() * 100.0) + "%");
        } catch (Exception ex) {
            // If anything above throws, the row falls back to a generic probability label with the
            // same rounded percentage.
            holder.precipProbability.setText(activity.getText(R.string.precip_probability_str) + " " + Math.round(dh.getPrecipProbability() * 100) + "%");
        }

        holder.uvIndex.setText(activity.getString(R.string.uv_index_str) + " " + dh.getUvIndex());

        // The default here is 1, so an unset preference shows rounded hPa. The other branches
        // print the converter's result as returned, without Math.round.
        int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", activity, 1);
        if (pressureUnit == 0) {
            holder.pressure.setText(activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hpaToMmHg(dh.getPressure()) + " " + activity.getString(R.string.mmhg_str));
        } else if (pressureUnit == 1) {
            holder.pressure.setText(activity.getString(R.string.details_weather_pressure) + " " + Math.round(dh.getPressure()) + " " + activity.getString(R.string.hpa_str));
        } else if (pressureUnit == 2) {
            holder.pressure.setText(activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hpaToAtm(dh.getPressure()) + " " + activity.getString(R.string.atm_str));
        } else {
            holder.pressure.setText(activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hpaToMbar(dh.getPressure()) + " " + activity.getString(R.string.mbar_str));
        }
        // The forecast's icon code is mapped by WeatherUtils to a drawable resource id.
        holder.weatherIcon.setImageResource(WeatherUtils.getWeatherIcon(dh.getIcon()));

        // The bearing is turned into direction text by WeatherUtils, which uses the activity to
        // resolve localized strings.
        holder.windDirection.setText(activity.getString(R.string.details_weather_wind_direct) + " " + WeatherUtils.getWindDirection(dh.getWindBearing(), activity));
        return convertView;
    }

}
