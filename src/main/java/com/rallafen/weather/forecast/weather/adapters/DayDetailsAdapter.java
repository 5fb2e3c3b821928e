/*
 * Binds a list of day forecasts to rows of detail text in a ListView. getView reuses a recycled
 * row through a holder kept in the view's tag, then fills every field from the DataDay at that
 * position. Temperatures, wind speed, rainfall and pressure are converted with WeatherUtils,
 * following the Fahrenheit flag passed to the constructor and the unit settings read through
 * PreferenceHelper on every bind. The snow and rain chance labels come from static fields of
 * WeatherHomeFragment, so their current values are used each time a row is bound.
 */
package com.rallafen.weather.forecast.weather.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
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
import com.rallafen.weather.forecast.weather.models.weather.DataDay;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Callers pass the data list, time zone values and display flags once, at construction; only the
 * unit preferences are re-read while rows are bound.
 */
public class DayDetailsAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Kept by reference, and getCount and getItem read it directly, so changes to the caller's
     * list appear on the next rebind of the rows.
     */
    private ArrayList<DataDay> items;
    /**
     * timeZoneId is given to WeatherUtils.getDateText for the date line; timeZoneOffset is given
     * to DateTimeUtils for the hour line.
     */
    private String timeZoneId = "";
    private int timeZoneOffset = 0;
    private boolean useFahrenheit;
    private boolean useKmDistance;
    private boolean use12HourClock;

    public DayDetailsAdapter(Activity activity, ArrayList<DataDay> items, String timeZoneId, int timeZoneOffset,
                             boolean useFahrenheit, boolean useKmDistance, boolean use12HourClock) {
        this.activity = activity;
        this.items = items;
        this.timeZoneId = timeZoneId;
        this.timeZoneOffset = timeZoneOffset;
        this.useFahrenheit = useFahrenheit;
        this.useKmDistance = useKmDistance;
        this.use12HourClock = use12HourClock;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View scrollView, ViewGroup viewGroup) {
        View rowView;
        final DayDetailsHolder holder;
        // A new row is inflated and all its child views are looked up once and cached in a holder,
        // which avoids calling findViewById on each later bind.
        if (scrollView == null) {
            holder = new DayDetailsHolder();
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated without a parent, so the ListView sets the layout params when it attaches
            // the row.
            rowView = inflater.inflate(R.layout.item_list_details_wethear, null);

            holder.hourText = rowView.findViewById(R.id.tvTimeHour);
            holder.dateText = rowView.findViewById(R.id.tvDateHourly);
            holder.humidityText = rowView.findViewById(R.id.tvHumidity);
            holder.precipitationText = rowView.findViewById(R.id.tvPrecipitation);
            holder.windSpeedText = rowView.findViewById(R.id.tvWidSpeed);
            holder.precipProbabilityText = rowView.findViewById(R.id.tvPrecipProbability);
            holder.uvIndexText = rowView.findViewById(R.id.tvUvIndex);
            holder.windChillText = rowView.findViewById(R.id.tvWillChill);
            holder.dewPointText = rowView.findViewById(R.id.tvDewPoint);
            holder.cloudCoverText = rowView.findViewById(R.id.tvCloudCover);
            holder.pressureText = rowView.findViewById(R.id.tvPressure);
            holder.weatherIcon = rowView.findViewById(R.id.ivWeather);
            holder.temperatureText = rowView.findViewById(R.id.tvTemperature);
            holder.minTemperatureText = rowView.findViewById(R.id.tvMinTemperature);
            holder.maxTemperatureText = rowView.findViewById(R.id.tvMaxTemperature);
            holder.windDirectionText = rowView.findViewById(R.id.tvWindDrect);
            holder.dayText = rowView.findViewById(R.id.tvDay);
            holder.typeTemperatureText = rowView.findViewById(R.id.tvTypeTemperature);
            holder.temperatureLayout = rowView.findViewById(R.id.llTemperature);
            holder.minMaxLayout = rowView.findViewById(R.id.llMinMaxTemperature);
            holder.blurImage = rowView.findViewById(R.id.img_blur);

            // The holder rides in the tag so the else branch can get it back from a recycled row.
            rowView.setTag(holder);
        } else {
            holder = (DayDetailsHolder) scrollView.getTag();
            rowView = scrollView;
            Log.d("holder", "" + scrollView.getTag());
        }
        // Visibilities are set on every bind, not only on inflation, because a recycled row keeps
        // whatever state its previous position left behind.
        holder.blurImage.setVisibility(View.GONE);
        holder.dateText.setVisibility(View.VISIBLE);
        DataDay item = (DataDay) getItem(position);
        holder.dayText.setVisibility(View.VISIBLE);
        holder.temperatureLayout.setVisibility(View.GONE);
        holder.minMaxLayout.setVisibility(View.VISIBLE);
        // With useFahrenheit the API values are shown as is; otherwise each temperature goes through
        // WeatherUtils.fahrenheitToCelsius before rounding. The wind chill label shows the apparent
        // maximum, not a separate chill value.
        if (useFahrenheit) {
            holder.windChillText.setText(activity.getText(R.string.details_weather_wind_chill) + " " +
                    String.valueOf(Math.round(item.getApparentTemperatureMax())));

            holder.dewPointText.setText(

                    activity.getString(R.string.DewPoint) + ": " +
                            String.valueOf(Math.round(item.getDewPoint())));


            holder.maxTemperatureText.setText(String.valueOf(Math.round(item.getTemperatureMax())));
            holder.minTemperatureText.setText(String.valueOf(Math.round(item.getTemperatureMin())));

        } else {
            holder.windChillText.setText(activity.getText(R.string.details_weather_wind_chill) + " " +
                    String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.getApparentTemperatureMax()))));

            holder.dewPointText.setText(

                    activity.getString(R.string.DewPoint) + ": " +
                            String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.getDewPoint()))));


            holder.maxTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.getTemperatureMax()))));
            holder.minTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.getTemperatureMin()))));
        }

        // Speed values are converted from mph: setting 0, the default, gives km/h through
        // mphToKmh, 1 shows the raw value in mi/h, and any other value gives mphToMps. For
        // example, 10 with setting 1 shows as 10 mi/h.
        int speedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", activity, 0);
        if (speedUnit == 0)
            holder.windSpeedText.setText(activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(WeatherUtils.mphToKmh(item.getWindSpeed())) +
                    " " + activity.getString(R.string.distance_km));
        else if (speedUnit == 1)
            holder.windSpeedText.setText(activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(item.getWindSpeed()) +
                    " mi/h");
        else
            holder.windSpeedText.setText(activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(WeatherUtils.mphToMps(item.getWindSpeed())) +
                    " " + activity.getString(R.string.distance_mpers));

        // Setting 0, the default, converts inches to millimetres; any other value shows the raw
        // inch figure.
        int rainfallUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", activity, 0);
        if (rainfallUnit == 0) {
            // The pattern prints up to six fraction digits and drops trailing zeros, so 2.5 shows
            // as 2.5 and 3.0 as 3.
            DecimalFormat form = new DecimalFormat("#.######");
            holder.precipitationText.setText(activity.getString(R.string.details_weather_precipitation) + " " +
                    form.format(WeatherUtils.inchToMm(item.getPrecipIntensity())) + " " + activity.getString(R.string.mm_str));
        } else {
            // Always four decimals, so 0.1 shows as 0.1000, with the default locale's decimal
            // separator.
            holder.precipitationText.setText(activity.getString(R.string.details_weather_precipitation) + " " +
                    String.format("%.4f", item.getPrecipIntensity()) + " " + activity.getString(R.string.inch_str));
        }

        // Cloud cover is a fraction scaled to a percent: 0.35 becomes Math.round(35.0), shown as
        // 35%.
        holder.cloudCoverText.setText(activity.getText(R.string.lbl_cloud_cover) + " " + Math.round(item.getCloudCover() * 100.0) + "%");

        String date = WeatherUtils.getDateText(item.getTime(), timeZoneId, activity);
        // The day label is cleared but stays visible, keeping its space in the layout.
        holder.dayText.setText("");
        holder.dateText.setText(date);
        // The timestamp is multiplied by 1000L, which makes the product a long, and the hour
        // always uses the HH:mm pattern.
        holder.hourText.setText(DateTimeUtils.formatTimeWithLocale(item.getTime() * 1000L, timeZoneOffset, "HH:mm", activity));

        // The same fraction-to-percent scaling as cloud cover: 0.825 becomes 82.5, and Math.round
        // gives 83%.
        holder.humidityText.setText(activity.getString(R.string.details_weather_humidity) + " " + Math.round(item.getHumidity() * 100.0) + "%");

        try {
            // The comparison ignores case, so Snow and SNOW both match; a null type falls to the
            // rain label.
            if (item.getPrecipType() != null && item.getPrecipType().toLowerCase().equals("snow")) {
                String snowChance = WeatherHomeFragment.snowChanceText + ": " + Math.round(item.getPrecipProbability() * 100.0) + "%";
                holder.precipProbabilityText.setText(snowChance);
            } else {
                String rainChance = WeatherHomeFragment.rainChanceText + ": " + Math.round(item.getPrecipProbability() * 100.0) + "%";
                holder.precipProbabilityText.setText(rainChance);
            }
        } catch (Exception ex) {
            // Any exception while the snow or rain text is built falls back to the generic
            // probability label from resources.
            holder.precipProbabilityText.setText(activity.getText(R.string.precip_probability_str) + " " +
                    Math.round(item.getPrecipProbability() * 100.0) + "%");
        }

        holder.uvIndexText.setText(activity.getString(R.string.uv_index_str) + " " + item.getUvIndex());

        // Pressure is in hPa: the default 1 shows it rounded, 0 uses hpaToMmHg, 2 uses hpaToAtm
        // and any other value uses hpaToMbar.
        int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", activity, 1);
        if (pressureUnit == 0) {
            holder.pressureText.setText(activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hpaToMmHg(item.getPressure()) +
                    " " + activity.getString(R.string.mmhg_str));
        } else if (pressureUnit == 1) {
            holder.pressureText.setText(activity.getString(R.string.details_weather_pressure) + " " + Math.round(item.getPressure()) +
                    " " + activity.getString(R.string.hpa_str));
        } else if (pressureUnit == 2) {
            holder.pressureText.setText(activity.getString(R.string.details_weather_pressure) + " "
                    + WeatherUtils.hpaToAtm(item.getPressure()) + " "
                    + activity.getString(R.string.atm_str));
        } else {
            holder.pressureText.setText(activity.getString(R.string.details_weather_pressure) + " "
                    + WeatherUtils.hpaToMbar(item.getPressure()) + " "
                    + activity.getString(R.string.mbar_str));
        }

        // Only the min/max pair shows temperature in this row; the single temperature field is
        // hidden on every bind.
        holder.temperatureText.setVisibility(View.GONE);
        holder.weatherIcon.setImageResource(WeatherUtils.getWeatherIcon(item.getIcon()));
        holder.windDirectionText.setText(activity.getString(R.string.details_weather_wind_direct) + " " + WeatherUtils.getWindDirection(item.getWindBearing(), activity));

        return rowView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Every position reports type 0, so any recycled row can be rebound at any position.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Caches the child views of one inflated row so that a rebind only sets text, images and
     * visibility.
     */
    public class DayDetailsHolder {
        TextView dateText;
        TextView hourText;
        TextView windSpeedText;
        TextView humidityText;
        TextView precipitationText;
        TextView precipProbabilityText;
        TextView uvIndexText;
        ImageView weatherIcon;
        TextView windChillText;
        TextView dewPointText;
        TextView cloudCoverText;
        TextView pressureText;
        TextView temperatureText;
        TextView windDirectionText;
        TextView dayText;
        TextView typeTemperatureText;

        LinearLayout temperatureLayout;

        LinearLayout minMaxLayout;
        TextView minTemperatureText;
        TextView maxTemperatureText;
        View blurImage;
    }
}
