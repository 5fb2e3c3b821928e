/*
 * Lists forecast days in a RecyclerView with a day label, a weather icon and min and max
 * temperatures. Temperatures are shown either as the raw values or converted through
 * fahrenheitToCelsius, depending on the flag given at construction, and single-digit values get a
 * leading zero. The day label and the rest of the row report taps to two separate optional
 * listeners.
 */
package com.rallafen.weather.forecast.weather.adapters;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;
import com.rallafen.weather.forecast.weather.models.weather.DataDay;
import com.rallafen.weather.forecast.weather.weather.ItemClickListener;
import com.rallafen.weather.forecast.weather.weather.ListItemClickListener;

import java.util.ArrayList;

/**
 * Used to show the forecast days.
 *
 */
public class DayForecastAdapter extends RecyclerView.Adapter<DayForecastAdapter.DayViewHolder> {

    protected Context context;
    private ArrayList<DataDay> days;
    private ItemClickListener dayClickListener;
    private ListItemClickListener itemClickListener;
    private String timeZoneId;
    private boolean useFahrenheit;

    /**
     * The unit flag is fixed for the adapter's lifetime; changing units means building a new
     * adapter.
     */
    public DayForecastAdapter(Context context, ArrayList<DataDay> items, String timeZoneId,
                              boolean useFahrenheit, ItemClickListener dayClickListener,
                              ListItemClickListener itemClickListener) {
        this.context = context;
        this.days = items;
        this.timeZoneId = timeZoneId;
        this.useFahrenheit = useFahrenheit;
        this.dayClickListener = dayClickListener;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_day, parent, false);
        return new DayViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, final int position) {

        final DataDay dataday = days.get(position);

        String date = WeatherUtils.formatDay(dataday.getTime(), timeZoneId, context);

        // The day label is underlined only when a day-label listener exists, which marks it as
        // tappable.
        if (itemClickListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On API 24 and above fromHtml takes the legacy mode flag.
                holder.dayText.setText(Html.fromHtml("<u>" + date + "</u>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                // this part of logic works for API < 24
                holder.dayText.setText(Html.fromHtml("<u>" + date + "</u>"));
            }

        } else {
            holder.dayText.setText(date);
        }


        holder.icon.setImageResource(WeatherUtils.getWeatherIcon(dataday.getIcon()));

        // The raw and converted values are rounded here only to decide on zero padding; the text
        // below rounds again from the same source.
        long maxFahrenheit = Math.round(dataday.getTemperatureMax());
        long minFahrenheit = Math.round(dataday.getTemperatureMin());

        // The zero check uses the converted value because that is what is shown when useFahrenheit
        // is false.
        long maxCelsius = Math.round(WeatherUtils.fahrenheitToCelsius(dataday.getTemperatureMax()));
        long minCelsius = Math.round(WeatherUtils.fahrenheitToCelsius(dataday.getTemperatureMin()));

        // When useFahrenheit is false the converted temperature is shown, and when true the raw
        // value is.
        if (!useFahrenheit) {
            // Only whole values from 0 to 9 get a leading zero: 5 shows as "05", 12 as "12" and -3
            // as "-3", so negative numbers are never padded.
            if (maxCelsius < 10 && maxCelsius >= 0) {
                holder.maxText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(dataday.getTemperatureMax())));
            } else {
                holder.maxText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(dataday.getTemperatureMax())));
            }
            if (minCelsius < 10 && minCelsius >= 0) {
                holder.minText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(dataday.getTemperatureMin())));
            } else {
                holder.minText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(dataday.getTemperatureMin())));
            }
        } else {
            // This branch sets min before max, but each label is set once either way, so the order
            // has no effect.
            if (minFahrenheit < 10 && minFahrenheit >= 0) {
                holder.minText.setText("0" + Math.round(dataday.getTemperatureMin()));
            } else
                holder.minText.setText("" + Math.round(dataday.getTemperatureMin()));

            if (maxFahrenheit < 10 && maxFahrenheit >= 0) {
                holder.maxText.setText("0" + Math.round(dataday.getTemperatureMax()));
            } else
                holder.maxText.setText("" + Math.round(dataday.getTemperatureMax()));
        }

        // A tap on the row body calls the day listener without a position. A tap on the day label
        // reaches only the item listener below, because the label handles its own click.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (dayClickListener != null) {
                    dayClickListener.onViewClick(v, false);
                }
            }
        });

        // The position is the one captured at bind time and is passed to the item listener along
        // with false.
        holder.dayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, position, false);
                }
            }
        });


    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    public class DayViewHolder extends RecyclerView.ViewHolder {

        public TextView dayText;
        public TextView minText;
        public TextView maxText;
        public ImageView icon;
        public RelativeLayout container;

        public DayViewHolder(View view) {
            super(view);
            dayText = view.findViewById(R.id.tvDayItem);
            minText = view.findViewById(R.id.tvMinTemperature);
            maxText = view.findViewById(R.id.tvMaxTemperature);
            icon = view.findViewById(R.id.ivIconDay);
            container = view.findViewById(R.id.rl_day);


        }


    }

}
