/*
 * Feeds hourly forecast items to a horizontal RecyclerView strip, each cell showing a time, an
 * icon and a temperature. Temperatures are shown as given when the Fahrenheit flag is set and
 * converted to Celsius otherwise. Each bind also sets the visibility of the temperature and
 * attaches click and touch forwarding to the supplied listeners.
 */
package com.rallafen.weather.forecast.weather.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.helpers.DateTimeUtils;
import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;
import com.rallafen.weather.forecast.weather.models.weather.DataHour;
import com.rallafen.weather.forecast.weather.weather.ItemClickListener;
import com.rallafen.weather.forecast.weather.weather.ItemTouchListener;

import java.util.ArrayList;

public class HourlyStripAdapter extends RecyclerView.Adapter<HourlyStripAdapter.HourlyStripHolder> {
    private ArrayList<DataHour> items;
    protected Context context;
    private boolean use12Hour;
    private int timeZoneOffset = 0;
    private boolean useFahrenheit;
    private ItemClickListener clickListener;
    private ItemTouchListener touchListener;
    /**
     * When true, every bind hides the temperature and its degree sign together, so the two never
     * get out of step.
     */
    private boolean hideTemperature = false;

    /**
     * The list is kept by reference. use12Hour picks the pattern; timeZoneOffset is passed through
     * to DateTimeUtils.formatTime.
     */
    public HourlyStripAdapter(Context context, ArrayList<DataHour> items, int timeZoneOffset, boolean useFahrenheit,
                              boolean use12Hour, ItemClickListener clickListener, ItemTouchListener touchListener) {
        this.context = context;
        this.timeZoneOffset = timeZoneOffset;
        this.items = items;

        this.use12Hour = use12Hour;

        this.useFahrenheit = useFahrenheit;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
    }

    @Override
    public HourlyStripHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_hour_view, viewGroup, false);
        return new HourlyStripHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull HourlyStripHolder holder, int position) {
        DataHour item = items.get(position);
        holder.iconView.setImageResource(WeatherUtils.getWeatherIcon(item.getIcon()));
        // Rounded after any conversion: for example, 71.6 stays 72 in Fahrenheit mode, and in
        // Celsius mode the converted value is rounded instead.
        if (useFahrenheit)
            holder.temperatureText.setText(String.valueOf(Math.round(item.getTemperature())));
        else
            holder.temperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.getTemperature()))));

        // Both branches set visibility explicitly, because a recycled holder keeps whatever its
        // last bind left.
        if (hideTemperature) {
            holder.temperatureText.setVisibility(View.GONE);
            holder.degreeText.setVisibility(View.GONE);
        } else {
            holder.temperatureText.setVisibility(View.VISIBLE);
            holder.degreeText.setVisibility(View.VISIBLE);
        }

        if (!use12Hour) {
            holder.timeText.setText(DateTimeUtils.formatTime(item.getTime() * 1000L, timeZoneOffset, "HH:mm"));
        } else {
            // Unlike the list adapter, case is kept and only dots are removed, so p.m. becomes pm.
            holder.timeText.setText(DateTimeUtils.formatTime(item.getTime() * 1000L, timeZoneOffset, "hh:mm a").replaceAll("\\.",""));
        }

        holder.hourLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onViewClick(view,false);
                }
            }
        });

        holder.hourLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Null-checked, so the strip can be built with no touch listener; returning false
                // leaves the event for the click listener.
                if (touchListener != null) {
                    touchListener.onItemTouch(view,position);
                }
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class HourlyStripHolder extends RecyclerView.ViewHolder {
        public TextView timeText;
        public TextView temperatureText;
        public ImageView iconView;
        private LinearLayout hourLayout;
        private TextView degreeText;

        public HourlyStripHolder(View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.tvHourItem);
            temperatureText = itemView.findViewById(R.id.tvTemperature);
            iconView = itemView.findViewById(R.id.ivIconHourly);
            hourLayout = itemView.findViewById(R.id.ll_hour);
            degreeText = itemView.findViewById(R.id.degree_symbol);
        }
    }
}
