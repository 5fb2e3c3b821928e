/*
 * Backs a list view of place search results: each row shows one address's formatted text, and a
 * tap on a row passes that row's position to the listener. Rows are recycled through a holder kept
 * in the view's tag, so child views are looked up only when a row is first inflated.
 */
package com.rallafen.weather.forecast.weather.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.models.location.Address;
import com.rallafen.weather.forecast.weather.weather.ListItemClickListener;

import java.util.ArrayList;

/**
 * Used to show a list of locations when searching for a place.
 *
 */

public class AddressSearchAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Address> addresses;
    private ListItemClickListener listener;

    /**
     * The list is kept, not copied, so getCount and getView read whatever it holds at the moment
     * of each call.
     */
    public AddressSearchAdapter(Context context, ArrayList<Address> addresses, ListItemClickListener listener) {
        this.context = context;
        this.addresses = addresses;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int i) {
        return addresses.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, so an id belongs to a slot in the list and not to a
        // particular address.
        return i;
    }


    public class SearchViewHolder {
        TextView text;
        LinearLayout container;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        SearchViewHolder holder;

        // A null view means there is nothing to recycle, so a row is inflated and its child views
        // are cached in a new holder.
        if (view == null) {
            holder = new SearchViewHolder();

            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = inflater.inflate(R.layout.item_search_location, null);

            holder.text = view.findViewById(R.id.tv_info_location_search);
            holder.container = view.findViewById(R.id.ll_item_search);

            view.setTag(holder);
        } else {
            holder = (SearchViewHolder) view.getTag();
        }

        Address address = addresses.get(position);

        holder.text.setText(address.getFormatted_address());
        // The listener is set again on every bind, so a recycled row reports the position it shows
        // now and not the one it was first built for.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                listener.onItemClick(v, position, false);
            }
        });


        return view;
    }
}
