/*
 * Finds a place by name: the typed text goes to the geocoding proxy (forward geocoding), the
 * places found are listed through AddressSearchAdapter, and a tapped place is added to the saved
 * places through Preference; the screen then closes with RESULT_OK.
 */
package com.rallafen.weather.forecast.weather.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.adapters.AddressSearchAdapter;
import com.rallafen.weather.forecast.weather.base.BaseActivity;
import com.rallafen.weather.forecast.weather.database.Preference;
import com.rallafen.weather.forecast.weather.models.location.Address;
import com.rallafen.weather.forecast.weather.network.RequestType;
import com.rallafen.weather.forecast.weather.network.UrlBuilder;
import com.rallafen.weather.forecast.weather.network.WeatherRequestHelper;
import com.rallafen.weather.forecast.weather.weather.ListItemClickListener;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Also the row-tap listener for AddressSearchAdapter; the search request started in search()
 * reports back through onLocationSuccess and onLocationFailed.
 */
public class SearchLocationActivity extends BaseActivity implements ListItemClickListener {
    /**
     * Backs the adapter and is refilled in place (clear then addAll), so the adapter keeps the
     * same list and onItemClick positions index straight into it.
     */
    private final ArrayList<Address> places = new ArrayList<>();
    private AddressSearchAdapter adapter;
    private EditText searchText;
    private TextView emptyText;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_location);
        searchText = findViewById(R.id.et_search_location);
        emptyText = findViewById(R.id.tv_search_empty);
        progressBar = findViewById(R.id.pb_search_location);
        ListView placeList = findViewById(R.id.lv_search_location);
        adapter = new AddressSearchAdapter(this, places, this);
        placeList.setAdapter(adapter);
        findViewById(R.id.btn_search_location).setOnClickListener(v -> search());
        // Any editor action, whatever its actionId, starts a search; returning true marks the
        // event handled.
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            search();
            return true;
        });
    }

    private void search() {
        // Blank or whitespace-only input sends nothing and leaves the spinner hidden.
        String name = searchText.getText().toString().trim();
        if (name.isEmpty()) {
            return;
        }
        // With no network only a toast is shown; no request is made.
        if (!UtilsLib.isNetworkConnect(this)) {
            Toast.makeText(this, R.string.network_not_found, Toast.LENGTH_LONG).show();
            return;
        }
        // Stays visible until one of the two callbacks hides it.
        progressBar.setVisibility(View.VISIBLE);
        new WeatherRequestHelper().getTextWithListener(UrlBuilder.buildAddressUrl(name),
                "SEARCH_ADDRESS", true, this, RequestType.ADDRESS_DETAILS);
    }

    @Override
    public void onLocationSuccess(RequestType type, String response, String key) {
        progressBar.setVisibility(View.GONE);
        // Each reply replaces the previous results rather than adding to them.
        places.clear();
        places.addAll(parsePlaces(response));
        adapter.notifyDataSetChanged();
        // A reply that parses to no places, malformed ones included, shows the empty message.
        emptyText.setVisibility(places.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLocationFailed(RequestType type, int code, String message) {
        progressBar.setVisibility(View.GONE);
        // On failure the earlier results stay on screen.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The places of a geocoding reply; each "results" entry has Google's shape (formatted_address,
     * geometry.location.lat/lng), which Address follows. A reply without results gives none.
     */
    static List<Address> parsePlaces(String json) {
        try {
            JsonObject root = new Gson().fromJson(json, JsonObject.class);
            // Gson yields a null root when the reply holds no JSON value; a reply without a
            // results key, e.g. {"status":"x"}, also gives an empty list.
            if (root == null || !root.has("results")) {
                return Collections.emptyList();
            }
            return Arrays.asList(new Gson().fromJson(root.get("results"), Address[].class));
        } catch (JsonParseException e) {
            return Collections.emptyList();
        }
    }

    @Override
    public void onItemClick(View view, int position, boolean isLongClick) {
        // If the place is already saved under the same formatted address nothing is added, yet the
        // screen still returns RESULT_OK and closes.
        Preference.addAddress(this, places.get(position));
        setResult(RESULT_OK);
        finish();
    }
}
