/*
 * Shows an hourly forecast list for one place from data passed in the fragment arguments, with its
 * own toolbar and a bottom banner ad. initViews reads the hour list, time zone, offset and
 * address, and copies the hours into the list the adapter holds. If nothing arrived, it switches
 * to MainActivity's empty state. Unit, distance and time-format changes each rebuild the adapter,
 * because it captures those flags when it is constructed.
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
import com.rallafen.weather.forecast.weather.adapters.HourlyWeatherAdapter;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.helpers.AdsHelper;
import com.rallafen.weather.forecast.weather.models.weather.DataHour;
import com.rallafen.weather.forecast.weather.weather.AdConfig;

import java.util.ArrayList;

public class HourlyListFragment extends BaseFragment {
    private View rootView;
    private Toolbar toolbar;
    private TextView addressNameView;
    private TextView hourlyTimeView;
    private ListView listView;
    private LinearLayout bannerLayout;
    private RelativeLayout mainView;

    private HourlyWeatherAdapter adapter;
    private String timeZone;
    private String addressName;

    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private ArrayList<DataHour> fullHourlyData = new ArrayList<>();
    private int offset = 0;
    private PreferenceHelper preferences = new PreferenceHelper();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
        mainView = rootView.findViewById(R.id.relHourly);
        // Incremented on each view creation, the same counter DailyWeatherFragment bumps.
        AdConfig.screenViewCount++;

        initViews();

        return rootView;
    }

    private void refreshHourlyData() {
        // Without KEY_HOURLY the arguments yield null. Returning early leaves hourlyData empty, so
        // initViews falls into the empty-state branch below.
        if (fullHourlyData == null) {
            return;
        }

        hourlyData.clear();
        // Filling the existing list in place keeps hourlyData the same object that initViews hands
        // to the adapter.
        hourlyData.addAll(fullHourlyData);
    }

    private void initViews() {
        toolbar = rootView.findViewById(R.id.toolbar_hourly);
        addressNameView = rootView.findViewById(R.id.tv_address_name);
        hourlyTimeView = rootView.findViewById(R.id.tv_hourly_time);
        listView = rootView.findViewById(R.id.lvHour);
        bannerLayout = rootView.findViewById(R.id.ll_banner_bottom);

        // add toolbar for fragment
        ((AppCompatActivity)getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity)getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadBannerAd();

        Bundle args = getArguments();
        fullHourlyData = (ArrayList<DataHour>) args.getSerializable("KEY_HOURLY");
        // The copy runs before the adapter is built, so the adapter starts over the filled list.
        refreshHourlyData();
        timeZone = args.getString("KEY_TIMEZONE");
        // Bundle.getInt returns 0 when KEY_OFFSET is missing, which gives the adapter no offset.
        offset = args.getInt("KEY_OFFSET");
        addressName = args.getString("KEY_ADDRESS_NAME");
        addressNameView.setText(addressName);
        // The header shows the generic hourly title here; no date is derived from the data.
        hourlyTimeView.setText(getContext().getString(R.string.title_hourly_weather));

        adapter = new HourlyWeatherAdapter(getActivity(), hourlyData, timeZone, offset, isFahrenheit(), isKmDistance(), is12HourFormat());
        ArrayList<DataHour> hourlyList = new ArrayList<>();
        for (int i = 0; i < 25 && i < hourlyData.size(); i++) {
            hourlyList.add(hourlyData.get(i));
        }

        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Example: a KEY_HOURLY list with 0 entries hides the list and shows the empty-state
        // image, while 1 or more entries keep the list visible.
        if (hourlyData.size() == 0) {
            listView.setVisibility(View.GONE);
            mainActivity.showEmptyState(R.drawable.bg_search_location);
        } else {
            listView.setVisibility(View.VISIBLE);
        }
    }

    public void loadBannerAd() {
        AdsHelper.showAdInContainer(bannerLayout, AdConfig.mainBanner);
    }

    @Override
    public void onUnitsChanged() {
        super.onUnitsChanged();
        // A new adapter is built over the same hourlyData because the temperature, distance and
        // 12-hour flags are fixed at construction. The three event handlers are identical apart
        // from the event that triggers them.
        adapter = new HourlyWeatherAdapter(getActivity(), hourlyData, timeZone, offset, isFahrenheit(), isKmDistance(), is12HourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDistanceUnitChanged() {
        super.onDistanceUnitChanged();
        adapter = new HourlyWeatherAdapter(getActivity(), hourlyData, timeZone, offset, isFahrenheit(), isKmDistance(), is12HourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        adapter = new HourlyWeatherAdapter(getActivity(), hourlyData, timeZone, offset, isFahrenheit(), isKmDistance(), is12HourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
