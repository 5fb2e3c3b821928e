/*
 * Lists saved locations in a RecyclerView with two modes. In normal mode a tap opens a location
 * and a delete icon removes that single entry after confirmation. In edit mode taps toggle a
 * highlight, and confirming deletes every selected address. Selection is tracked by formatted
 * address, and deletions are written to stored preferences before the data-change listener is
 * told.
 */
package com.rallafen.weather.forecast.weather.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.database.Preference;
import com.rallafen.weather.forecast.weather.models.location.Address;
import com.rallafen.weather.forecast.weather.weather.ListItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for returning a list of locations.
 * This adapter can be used in edit mode and normal mode,
 * where edit mode includes multiple selection.
 */

@SuppressWarnings("WeakerAccess")
public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationViewHolder> {

    /**
     * Starts false, but the constructor always overwrites it with the given mode.
     */
    private boolean editMode = false;
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Holds formatted address strings, not positions, so two addresses with the same text are
     * selected and deleted together.
     */
    private List<String> selected = new ArrayList<>();
    private Context context;
    private ListItemClickListener itemClickListener;

    private OnDataChangedListener dataChangeListener;

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_location, parent, false);
        return new LocationViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(LocationViewHolder holder, final int position) {
        // Views are recycled, so the background is first reset to transparent; otherwise a
        // highlight from an earlier row could stay on an unselected one.
        holder.container.setBackgroundColor(Color.parseColor("#00000000"));
        if (editMode) {
            holder.deleteIcon.setVisibility(View.GONE);
            if (selected.contains(addresses.get(position).getFormatted_address())) {
                holder.container.setBackgroundColor(Color.parseColor("#81BEF7"));
            }
        } else {
            holder.deleteIcon.setVisibility(View.VISIBLE);
        }

        holder.locationText.setText(addresses.get(position).getFormatted_address());
        // In edit mode the icon is hidden, so this path is reached only in normal mode.
        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete(position);
            }
        });

        // In normal mode the item listener is called without a null check, so the constructor must
        // be given a non-null listener.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editMode) {
                    toggleSelection(addresses.get(position).getFormatted_address());
                } else {
                    itemClickListener.onItemClick(v, position, false);
                }
            }
        });
    }

    /**
     * Every row is rebound so that highlights match the new selection.
     */
    private void toggleSelection(String formatted_address) {
        if (selected.contains(formatted_address)) {
            selected.remove(formatted_address);
        } else {
            selected.add(formatted_address);
        }
        notifyDataSetChanged();
    }

    public List<String> getSelected() {
        return selected;
    }

    /**
     * The list passed in is kept by reference and used directly for later selection changes.
     */
    public void setSelected(List<String> selected) {
        this.selected = selected;
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    public static class LocationViewHolder extends RecyclerView.ViewHolder {

        private TextView locationText;
        private ImageView deleteIcon;
        private LinearLayout container;

        public LocationViewHolder(View view) {
            super(view);
            locationText = view.findViewById(R.id.tvInfoLocation);
            deleteIcon = view.findViewById(R.id.ivDelete);
            container = view.findViewById(R.id.ll_my_location);
        }

    }

    public LocationAdapter(Context context, ArrayList<Address> addresses,
                           boolean editMode, ListItemClickListener itemClickListener,
                           OnDataChangedListener dataChangeListener) {
        this.context = context;
        this.addresses = addresses;
        this.editMode = editMode;
        this.itemClickListener = itemClickListener;
        this.dataChangeListener = dataChangeListener;
    }

    /**
     * Switching modes always clears the selection, so nothing stays selected from a previous edit
     * session.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        selected.clear();
        notifyDataSetChanged();
    }

    public boolean isSelectionEmpty() {
        return selected.isEmpty();
    }

    /**
     * In edit mode the position is ignored and the confirm button deletes the whole selection;
     * Cancel does nothing.
     */
    public void confirmDelete(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_delete_address);
        builder.setMessage(R.string.dialog_msg_delete_address);
        builder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (editMode) {
                    deleteSelected();
                } else {
                    deleteAt(position);
                }
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Entries are removed only from stored preferences and not from the adapter's list. The
     * data-change listener has to reload the list to reflect the deletions.
     */
    private void deleteSelected() {
        for (int i = 0; i < selected.size(); i++) {
            Preference.removeAddressInDB(context, selected.get(i));
        }
        selected.clear();
        dataChangeListener.onDataChanged();
    }

    /**
     * The list and the stored addresses are removed at the same index, so both must be in the same
     * order.
     */
    private void deleteAt(int position) {
        addresses.remove(position);
        Preference.removeAddressAt(context, position);
        notifyItemRemoved(position);
        // Rows after the removed one hold positions captured at bind time that are now off by one;
        // rebinding them refreshes those click handlers.
        notifyItemRangeChanged(position, addresses.size());
        dataChangeListener.onDataChanged();
    }


    public interface OnDataChangedListener {
        void onDataChanged();
    }

}
