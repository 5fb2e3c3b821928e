/*
 * Shows the daily forecast for one place as a list, under its own toolbar and above a bottom
 * banner ad. All data comes from the fragment arguments. initViews reads the day list, offset,
 * time zone and address name once, copies the days into the list the adapter holds, and renders
 * them with the flags read from preferences. When the unit or distance setting changes, the
 * adapter is rebuilt so the new flags take effect.
 */
package com.rallafen.weather.forecast.weather.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.adapters.DayDetailsAdapter;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.helpers.AdsHelper;
import com.rallafen.weather.forecast.weather.models.weather.DataDay;
import com.rallafen.weather.forecast.weather.weather.AdConfig;

import java.util.ArrayList;

public class DailyWeatherFragment extends BaseFragment {
    private View rootView;
    private Toolbar toolbar;
    private TextView addressNameView;
    private ListView listView;
    private LinearLayout bannerLayout;
    private RelativeLayout mainView;

    private DayDetailsAdapter adapter;
    private String timeZone;
    private String addressName;

    private ArrayList<DataDay> dailyData = new ArrayList<>();
    private ArrayList<DataDay> fullDailyData = new ArrayList<>();
    private int offset = 0;
    private PreferenceHelper preferences = new PreferenceHelper();

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_day, container, false);
        mainView = rootView.findViewById(R.id.main_view);
        // Incremented on every view creation, so a screen recreated from the back stack is counted
        // again.
        AdConfig.screenViewCount++;

        initViews();

        return rootView;
    }

    private void refreshDailyData() {
        // Refills dailyData in place rather than reassigning it, so the fragment and the adapter
        // keep working on the same list object.
        dailyData.clear();
        dailyData.addAll(fullDailyData);
    }

    private void initViews() {
        toolbar = rootView.findViewById(R.id.toolbar_daily);
        addressNameView = rootView.findViewById(R.id.tv_address_name);
        listView = rootView.findViewById(R.id.lvDay);
        bannerLayout = rootView.findViewById(R.id.ll_banner_bottom);
        // add toolbar for fragment
        ((AppCompatActivity)getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity)getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadBannerAd();

        Bundle args = getArguments();
        // The day list arrives as a Serializable under KEY_DAY. The offset comes from KEY_OFFSET
        // and is 0 when absent, because Bundle.getInt defaults to 0.
        fullDailyData = (ArrayList<DataDay>) args.getSerializable("KEY_DAY");
        offset = args.getInt("KEY_OFFSET");
        timeZone = args.getString("KEY_TIMEZONE");
        addressName = args.getString("KEY_ADDRESS_NAME");
        addressNameView.setText(addressName);

        refreshDailyData();
        adapter = new DayDetailsAdapter(getActivity(), dailyData, timeZone, offset, isFahrenheit(), isKmDistance(), is12HourFormat());
        listView.setAdapter(adapter);

        // An empty list hides the ListView and asks MainActivity to show its empty-state image
        // instead.
        if (dailyData.size() == 0) {
            listView.setVisibility(View.GONE);
            mainActivity.showEmptyState(R.drawable.bg_search_location);
        } else {
            listView.setVisibility(View.VISIBLE);
        }

        adapter.notifyDataSetChanged();
    }

    public void loadBannerAd() {
        AdsHelper.showAdInContainer(bannerLayout, AdConfig.mainBanner);
    }

    @Override
    public void onUnitsChanged() {
        super.onUnitsChanged();
        // DayDetailsAdapter takes the unit and time flags when it is built. A settings change is
        // therefore applied by constructing a new adapter over the same dailyData and attaching it
        // again.
        adapter = new DayDetailsAdapter(getActivity(), dailyData, timeZone, offset, isFahrenheit(), isKmDistance(), is12HourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDistanceUnitChanged() {
        super.onDistanceUnitChanged();
        adapter = new DayDetailsAdapter(getActivity(), dailyData, timeZone, offset, isFahrenheit(), isKmDistance(), is12HourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
