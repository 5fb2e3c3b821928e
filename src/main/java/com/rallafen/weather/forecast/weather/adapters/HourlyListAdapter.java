/*
 * Feeds hourly forecast items to a RecyclerView as rows with a time, a weather icon and a
 * precipitation chance. Each bind picks a snow or rain icon from the precipitation type, formats
 * the time in 24-hour or 12-hour style, and widens the time field for the 12-hour form. Clicks and
 * touches on the row are passed on to the listeners supplied at construction.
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
import com.utility.UtilsLib;

import java.util.ArrayList;

public class HourlyListAdapter extends RecyclerView.Adapter<HourlyListAdapter.HourlyListHolder> {
    /**
     * Kept by reference and read on each bind, so it must not change without the adapter being
     * notified.
     */
    private ArrayList<DataHour> items;
    protected Context context;
    private int timeZoneOffset = 0;
    public int selectedIndex = 0;
    private boolean use12Hour;
    private boolean useFahrenheit;
    private ItemClickListener clickListener;
    private ItemTouchListener touchListener;


    public HourlyListAdapter(Context context, ArrayList<DataHour> items, int timeZoneOffset, boolean useFahrenheit, boolean use12Hour,
                             ItemClickListener clickListener, ItemTouchListener touchListener) {
        this.context = context;
        this.timeZoneOffset = timeZoneOffset;
        this.items = items;
        this.useFahrenheit = useFahrenheit;
        this.use12Hour = use12Hour;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
    }

    @Override
    public HourlyListHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflated against the parent without attaching, so RecyclerView can take the row's layout
        // params from it and still add the view itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_hourly, viewGroup, false);
        return new HourlyListHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull HourlyListHolder holder, int position) {
        DataHour item = items.get(position);
        holder.iconView.setImageResource(WeatherUtils.getWeatherIcon(item.getIcon()));

        // If building the chance text or choosing the icon throws, the whole chance block is
        // hidden instead of showing partial values.
        try {
            // The probability fraction becomes a percent: 0.4 gives Math.round(40.0), shown as
            // 40%.
            holder.rainChanceText.setText((Math.round(item.getPrecipProbability() * 100.0)) + "%");

            if (item.getPrecipType() != null && item.getPrecipType().toLowerCase().equals("snow")) {
                holder.rainIconView.setImageResource(R.drawable.ic_snow_probability);
            } else {
                holder.rainIconView.setImageResource(R.drawable.ic_rain_probability);
            }
            holder.rainChanceLayout.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            holder.rainChanceLayout.setVisibility(View.GONE);
        }

        // The time view's existing LinearLayout params are edited and then set back, so its other
        // layout settings are kept.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.timeText.getLayoutParams();

        if (!use12Hour) {
            lp.width = UtilsLib.convertDPtoPixel(context, 50);
            holder.timeText.setText(DateTimeUtils.formatTime(item.getTime() * 1000L, timeZoneOffset, "HH:mm"));
        } else {
            // 70dp instead of 50dp gives room for the am/pm suffix. The text is lower-cased and
            // its dots removed, so 02:00 PM shows as 02:00 pm and p.m. becomes pm.
            lp.width = UtilsLib.convertDPtoPixel(context, 70);
            holder.timeText.setText(DateTimeUtils.formatTime(item.getTime() * 1000L, timeZoneOffset, "hh:mm a").toLowerCase().replaceAll("\\.",""));
        }

        holder.timeText.setLayoutParams(lp);

        holder.hourLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    // The click forwards only the view and false; no position is passed.
                    clickListener.onViewClick(view, false);
                }
            }
        });

        holder.hourLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Reports the position that was captured when this row was bound. Returning false
                // leaves the event unconsumed, so the click listener still fires.
                touchListener.onItemTouch(view, position);
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class HourlyListHolder extends RecyclerView.ViewHolder {
        public TextView timeText;
        public ImageView iconView;
        public TextView rainChanceText;
        public ImageView rainIconView;
        private LinearLayout hourLayout;
        public LinearLayout rainChanceLayout;

        public HourlyListHolder(View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.tvHourItem);
            iconView = itemView.findViewById(R.id.ivIconHourly);
            rainChanceText = itemView.findViewById(R.id.tvRainChanceValue);
            rainIconView = itemView.findViewById(R.id.ivIconRainChance);
            hourLayout = itemView.findViewById(R.id.ll_hour);
            rainChanceLayout = itemView.findViewById(R.id.llRainChance);
        }
    }

}
