/*
 * Lists forecast days in a RecyclerView. Each row shows a short day name, a weather icon and a
 * precipitation chance whose icon switches between snow and rain. A tap on a row passes its
 * position to an optional listener.
 */
package com.rallafen.weather.forecast.weather.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;
import com.rallafen.weather.forecast.weather.models.weather.DataDay;
import com.rallafen.weather.forecast.weather.weather.ListItemClickListener;

import java.util.ArrayList;

public class DailyForecastAdapter extends RecyclerView.Adapter<DailyForecastAdapter.DailyViewHolder> {

    private Context context;
    private ArrayList<DataDay> days;
    private String timeZoneId;
    private ListItemClickListener listener;

    /**
     * The time zone id is passed to every date format, so day names follow the forecast location
     * and not the device's zone.
     */
    public DailyForecastAdapter(Context context, ArrayList<DataDay> items, String timeZoneId, ListItemClickListener listener) {
        this.context = context;
        this.days = items;
        this.timeZoneId = timeZoneId;
        this.listener = listener;
    }

    @Override
    public DailyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DailyViewHolder(LayoutInflater.from(context).inflate(R.layout.item_daily, parent, false));
    }

    @Override
    public void onBindViewHolder(DailyViewHolder holder, final int position) {

        final DataDay dataday = days.get(position);
        // The L suffix makes the multiplication by 1000 run in long arithmetic before the time is
        // formatted with the pattern "EEE".
        String date = WeatherUtils.formatTime(dataday.getTime() * 1000L, timeZoneId, "EEE");


        holder.dayOfWeek.setText(date);
        holder.icon.setImageResource(WeatherUtils.getWeatherIcon(dataday.getIcon()));

        try {
            // The probability is scaled to a percentage and rounded, so 0.374 gives 37 and shows
            // as "37%".
            holder.rainChance.setText(Math.round((dataday.getPrecipProbability() * 100.0)) + "%");
            // The type is compared in lower case, so "Snow" and "SNOW" also pick the snow icon. A
            // null type, or any other value, falls back to the rain icon.
            if (dataday.getPrecipType()!=null && dataday.getPrecipType().toLowerCase().equals("snow")){
                holder.rainIcon.setImageResource(R.drawable.ic_snow_probability);
            } else {
                holder.rainIcon.setImageResource(R.drawable.ic_rain_probability);
            }
            holder.rainContainer.setVisibility(View.VISIBLE);
        } catch (Exception e){
            // If filling the rain row throws, the whole row is hidden, so the row never shows
            // partial data.
            holder.rainContainer.setVisibility(View.GONE);
        }

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The listener is optional; with null, taps are ignored.
                if (listener != null) {
                    listener.onItemClick(v, position, false);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    public class DailyViewHolder extends RecyclerView.ViewHolder {

        public TextView dayOfWeek, rainChance;

        public ImageView icon, rainIcon;
        public RelativeLayout root;
        public LinearLayout rainContainer;


        public DailyViewHolder(View view) {
            super(view);
            dayOfWeek = view.findViewById(R.id.tv_day_of_week);
            icon = view.findViewById(R.id.iv_summary);
            root = view.findViewById(R.id.rl_day_of_week);
            rainChance = view.findViewById(R.id.tvRainChanceValue);
            rainIcon = view.findViewById(R.id.ivIconRainChance);
            rainContainer = view.findViewById(R.id.llRainChance);
        }

    }
}
