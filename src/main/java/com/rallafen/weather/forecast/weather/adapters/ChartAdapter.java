/*
 * Fills a RecyclerView with a daily bar chart. Each item shows a minimum and a maximum temperature
 * label and a bar whose height is scaled from the item's progress. Binding writes the labels first
 * and then resizes the bar through its layout params.
 */
package com.rallafen.weather.forecast.weather.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.models.BarChartItem;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class ChartAdapter extends RecyclerView.Adapter<ChartAdapter.ChartViewHolder> {

    private Context context;

    private List<BarChartItem> items;

    /**
     * The list is kept by reference, so items added to or changed in it later are read at bind
     * time.
     */
    public ChartAdapter(Context context, List<BarChartItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ChartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChartViewHolder(LayoutInflater.from(context).inflate(R.layout.item_chart_daily, parent, false));
    }

    @Override
    public void onBindViewHolder(ChartViewHolder holder, int position) {

        StringBuilder minTemp = new StringBuilder();
        StringBuilder maxTemp = new StringBuilder();

        // Each label starts with a space that trim removes at the end, so a min of 12 shows as
        // "12" plus any suffix.
        minTemp.append(" ").append(items.get(position).min);
        maxTemp.append(" ").append(items.get(position).max);

        // The extra suffix character is added only on API 21 and above; older devices show the
        // bare number.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            minTemp.append("\u1d52");
            maxTemp.append("\u1d52");
        }

        holder.minTemp.setText(minTemp.toString().trim());
        holder.maxTemp.setText(maxTemp.toString().trim());

        setBarHeight(holder.chartIcon, items.get(position));

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ChartViewHolder extends RecyclerView.ViewHolder {

        public ImageView chartIcon;

        public TextView minTemp, maxTemp;


        public ChartViewHolder(View view) {
            super(view);
            maxTemp = view.findViewById(R.id.tv_temp_max);
            minTemp = view.findViewById(R.id.tv_temp_min);
            chartIcon = view.findViewById(R.id.iv_chart_item_daily);
        }

    }

    /**
     * The cast expects the bar's parent to be a LinearLayout. Any failure here, including a wrong
     * layout params type, is logged and the bar keeps its previous height instead of crashing the
     * bind.
     */
    private void setBarHeight(View chartIcon, BarChartItem chartItem) {
        try {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) chartIcon.getLayoutParams();
            // The bar is progress / progressMax of 165dp; with 165dp at 2x (330px) and
            // progressMax 100, progress 50 gives 165px. A progressMax of 0 throws and leaves the
            // old height.
            params.height = UtilsLib.convertDPtoPixel(context, 165) * chartItem.progress / chartItem.progressMax;
            chartIcon.setLayoutParams(params);

        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
