/*
 * Shows radar map types as a grid of drop-menu cells, one per RadarType, and marks the cell whose
 * type equals the current selection with the active icon, the active background and black text,
 * while every other cell gets the normal icon, background and white text. The list and the
 * selection come in through the constructor, and setSelectedType replaces the selection and
 * rebinds every row. Taps are not acted on here but handed to the RadarDropMenuListener, which
 * decides whether the selection changes and then calls setSelectedType back.
 */
package com.rallafen.weather.forecast.weather.activities.radar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.activities.radar.view.RadarDropMenuListener;
import com.rallafen.weather.forecast.weather.models.radar.RadarType;

import java.util.List;

public class RadarTypeAdapter extends RecyclerView.Adapter<RadarTypeAdapter.RadarTypeViewHolder> {

    private Context context;
    /**
     * Held by reference, not copied, so changes the owner makes to its list show up on the next
     * bind; getItemCount and onBindViewHolder both index into it.
     */
    private List<RadarType> radarTypes;
    /**
     * Compared case-insensitively with each RadarType.type; null or a value that matches no type
     * leaves every row unhighlighted.
     */
    private String selectedType;
    private RadarDropMenuListener listener;

    public RadarTypeAdapter(Context context, List<RadarType> radarTypes, RadarDropMenuListener listener, String selectedType) {
        this.context = context;
        this.radarTypes = radarTypes;
        this.listener = listener;
        this.selectedType = selectedType;
    }

    public void setSelectedType(String selectedType) {
        this.selectedType = selectedType;
        // The whole list is rebound because both the old and the new highlighted row must be
        // redrawn, and their positions are not tracked.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RadarTypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View itemView = layoutInflater.inflate(R.layout.item_menu_drop, parent, false);
        return new RadarTypeViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RadarTypeViewHolder viewHolder, int position) {
        final RadarType radarType = radarTypes.get(position);

        viewHolder.titleView.setText(radarType.title);
        if(radarType.type.equalsIgnoreCase(selectedType)) {
            viewHolder.iconView.setImageResource(radarType.iconActive);
            viewHolder.container.setBackgroundResource(R.drawable.bg_item_drop_radar_active);
            viewHolder.titleView.setTextColor(context.getResources().getColor(R.color.black));
        } else {
            viewHolder.iconView.setImageResource(radarType.icon);
            viewHolder.container.setBackgroundResource(R.drawable.bg_item_drop_radar);
            viewHolder.titleView.setTextColor(context.getResources().getColor(R.color.white));
        }

        // Set again on every bind, replacing the listener from the holder's previous row, so a
        // recycled cell always reports the RadarType it now shows.
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRadarTypeSelected(radarType);
            }
        });
    }

    @Override
    public int getItemCount() {
        return radarTypes.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so a single view type lets any recycled holder serve any
        // position.
        return 0;
    }

    /**
     * Finds the title, icon and clickable container once per inflated item, so binding does no
     * view lookups.
     */
    public class RadarTypeViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageView iconView;
        ViewGroup container;

        public RadarTypeViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_type_map_radar);
            iconView = itemView.findViewById(R.id.iv_type_map_radar);
            container = itemView.findViewById(R.id.view_type_radar_item);
        }
    }
}
