/*
 * Manages the saved forecast locations: it lists the addresses stored through Preference, toggles
 * automatic current-location detection, opens SearchLocationActivity to add a place, and lets
 * LocationAdapter select and delete entries in edit mode. Every kind of change follows the same
 * steps: set isLocationChanged, call WeatherUtils.updateWidgets, and restart the
 * notification service if the ongoing notification is enabled. The screen closes with RESULT_OK in
 * one of two ways. Picking a row returns that row's formatted address, while leaving returns only
 * a change flag. Leaving is refused while no address exists and auto-detection is off.
 */
package com.rallafen.weather.forecast.weather.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.c.a.StatusBarHelper;
import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.AppConfig;
import com.rallafen.weather.forecast.weather.adapters.LocationAdapter;
import com.rallafen.weather.forecast.weather.base.BaseActivity;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.database.Preference;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.helpers.AdsHelper;
import com.rallafen.weather.forecast.weather.helpers.DisplayUtils;
import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;
import com.rallafen.weather.forecast.weather.models.location.Address;
import com.rallafen.weather.forecast.weather.service.NotificationService;
import com.rallafen.weather.forecast.weather.weather.AdConfig;
import com.rallafen.weather.forecast.weather.weather.ListItemClickListener;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class MyLocationActivity extends BaseActivity implements LocationAdapter.OnDataChangedListener, ListItemClickListener {
    private Context context;
    private RecyclerView locationList;
    private LocationAdapter locationAdapter;
    private LinearLayout bannerEditLayout;
    /**
     * The list the adapter displays. It is reloaded from Preference after an address is added and
     * is never null once initViews has run.
     */
    private ArrayList<Address> addressList = new ArrayList<>();
    private Address currentAddress;
    private ToggleButton currentLocationToggle;
    private LinearLayout addLocationLayout;
    private ImageView editLocationIcon, deleteLocationIcon;
    Toolbar toolbar;
    /**
     * isLocationChanged is set by the toggle, by an added address and by adapter data changes. It
     * decides whether the result intent carries "KEY_ADDRESS_LIST_BE_CHANGED".
     */
    private boolean isEditMode = false, isCurrentLocation = false, isLocationChanged = false;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarHelper.setTransparent(this);
        context = MyLocationActivity.this;
        setContentView(R.layout.activity_history_location);

        // The overlay view is sized to the real status-bar height so the toolbar below it is not
        // drawn under the status bar.
        LinearLayout statusBar = findViewById(R.id.status_bar_overlay);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) statusBar.getLayoutParams();
        layoutParams.height = DisplayUtils.getStatusBarHeight(this);
        statusBar.setLayoutParams(layoutParams);
        initViews();
        // The banner container is only looked up inside initViews, so that call must come before
        // loadBanner. The banner loads only when ads are enabled and the network is reachable.
        if (AppConfig.adsEnabled) {
            if (UtilsLib.isNetworkConnect(getContext())) {
                loadBanner();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void loadBanner() {
        AdsHelper.showBanner(bannerEditLayout, AdConfig.bannerEditId);
    }

    private void initViews() {

        // A null or empty stored list both leave a fresh empty ArrayList, so later size() calls
        // and the adapter never see null.
        addressList = Preference.getAddressList(this);
        if (addressList == null || (addressList != null && addressList.size() == 0)) {
            addressList = new ArrayList<>();
        }

        if (addressList.size() > 0) {
            currentAddress = addressList.get(0);
        }
        toolbar = findViewById(R.id.toolbar_edit);
        bannerEditLayout = findViewById(R.id.ll_banner_edit);
        addLocationLayout = findViewById(R.id.ll_add_location);
        currentLocationToggle = findViewById(R.id.tg_current_location);
        editLocationIcon = findViewById(R.id.iv_edit_location);
        deleteLocationIcon = findViewById(R.id.iv_delete_location);
        locationList = findViewById(R.id.rv_my_location);
        // The adapter starts in view mode because isEditMode is still false here.
        locationAdapter = new LocationAdapter(this, addressList, isEditMode, this, this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        locationList.setLayoutManager(mLayoutManager);
        locationList.setItemAnimator(new DefaultItemAnimator());
        locationList.setAdapter(locationAdapter);
        locationAdapter.notifyDataSetChanged();
        deleteLocationIcon.setVisibility(View.GONE);

        toolbar.setNavigationIcon(R.drawable.ic_back);

        // The saved flag is applied before the change listener is attached, so restoring the
        // toggle does not count as a user change or rewrite preferences.
        isCurrentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContext());
        currentLocationToggle.setChecked(isCurrentLocation);
        final TextView autoDetectionText = findViewById(R.id.auto_detection_text);

        if (isCurrentLocation) {
            autoDetectionText.setTextColor(Color.WHITE);
        } else {
            autoDetectionText.setTextColor(Color.BLACK);
        }

        // Each flip saves the flag, recolours the label (white when on, black when off), marks the
        // list as changed and runs the shared change steps.
        currentLocationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton chkBtn, boolean isOn) {
                isLocationChanged = true;
                if (isOn) {
                    preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getContext());
                    isCurrentLocation = true;
                    autoDetectionText.setTextColor(Color.WHITE);
                } else {
                    preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, getContext());
                    isCurrentLocation = false;
                    autoDetectionText.setTextColor(Color.BLACK);
                }
                PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                WeatherUtils.updateWidgets(getContext());
                restartNotificationService();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitWithResult();
            }
        });

        editLocationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterEditMode();
            }
        });

        deleteLocationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locationAdapter != null) {
                    // With nothing selected, the delete icon acts as "leave edit mode": it hides
                    // itself and switches the adapter back. Otherwise it asks the adapter to
                    // confirm deleting the selection.
                    if (locationAdapter.isSelectionEmpty()) {
                        isEditMode = false;
                        deleteLocationIcon.setVisibility(View.GONE);
                        editLocationIcon.setVisibility(View.VISIBLE);
                        locationAdapter.setEditMode(false);
                    } else {
                        locationAdapter.confirmDelete(0);
                    }
                }
            }
        });

        addLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MyLocationActivity.this, SearchLocationActivity.class);
                // Request code 115 is the value onActivityResult checks before reloading the list.
                startActivityForResult(i, 115);
            }
        });

        editLocationIcon.setVisibility(addressList.size() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public synchronized void onNavigateBack() {
        exitWithResult();
    }

    // Leaving is only allowed with saved addresses or with auto-detected location enabled
    private void exitWithResult() {
        // Exit is blocked only when auto-detection is off and either the stored list is null or
        // the in-memory list is empty. For example, no addresses with the toggle off shows the
        // toast and stays open.
        boolean currentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContext());
        if (((Preference.getAddressList(getContext()) == null)
                || ((addressList != null) && (addressList.size() == 0)))
                && !currentLocation) {
            Toast.makeText(getContext(), getString(R.string.txt_detele_back), Toast.LENGTH_LONG).show();

        } else {
            // The same intent object is given to setResult and then, only if something changed
            // this session, gets the change flag.
            Intent intent = new Intent();
            setResult(Activity.RESULT_OK, intent);
            if (isLocationChanged) {
                intent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
            }
            finish();
            // Slides this screen out instead of using the default close animation.
            overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 115) {
                isLocationChanged = true;
                // Another activity wrote the new address to preferences, so the list is re-read
                // rather than patched in memory.
                addressList = Preference.getAddressList(this);
                if (addressList == null || (addressList != null && addressList.size() == 0)) {
                    addressList = new ArrayList<>();
                }
                // The current selection is carried over to the new adapter so marks made in edit
                // mode survive an addition.
                List<String> selected = new ArrayList<>();
                if (locationAdapter != null) {
                    selected = locationAdapter.getSelected();
                }
                locationAdapter = new LocationAdapter(this, addressList, isEditMode, this, this);
                locationAdapter.setSelected(selected);
                locationList.setAdapter(locationAdapter);
                locationAdapter.notifyDataSetChanged();

                // With no addresses there is nothing to edit or delete, so both icons are hidden.
                if (addressList == null || (addressList != null && addressList.size() == 0)) {
                    editLocationIcon.setVisibility(View.GONE);
                    deleteLocationIcon.setVisibility(View.GONE);
                } else {

                    if ((!isEditMode)) {
                        editLocationIcon.setVisibility(View.VISIBLE);
                    } else {
                        deleteLocationIcon.setVisibility(View.VISIBLE);
                    }
                }
                WeatherUtils.updateWidgets(getContext());
                restartNotificationService();
            }
        }
    }

    private void restartNotificationService() {
        // The service is started only when the ongoing-notification preference is true; otherwise
        // nothing happens.
        boolean bostartservice = preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        if (bostartservice) {
            Intent intent = new Intent(this, NotificationService.class);
            startService(intent);
        }
    }

    private void enterEditMode() {
        // The guard makes repeat calls harmless. The adapter is created if missing or else
        // switched into edit mode, and then redrawn.
        if (!isEditMode) {
            isEditMode = true;
            editLocationIcon.setVisibility(View.GONE);
            deleteLocationIcon.setVisibility(View.VISIBLE);
            UtilsLib.showToast(this, getString(R.string.lbl_select_addresses_to_delete));
            if (locationAdapter == null) {
                locationAdapter = new LocationAdapter(this, addressList, isEditMode, this, this);
                locationList.setAdapter(locationAdapter);
            } else {
                locationAdapter.setEditMode(isEditMode);
            }
            locationAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(View view, int position, boolean longClick) {
        // Only taps on the row view R.id.ll_my_location are handled; that row's formatted address
        // is returned to the caller and the screen finishes without the exit check.
        switch (view.getId()) {
            case R.id.ll_my_location:

                Intent intent = new Intent();
                if (isLocationChanged) {
                    intent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
                }
                // The position indexes addressList directly, so it must be the same list the
                // adapter is showing.
                Address address = addressList.get(position);

                intent.putExtra("KEY_FORMATTED_ADDRESS", address.getFormatted_address());
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        exitWithResult();
    }

    @Override
    public void onDataChanged() {
        // In edit mode a new adapter is bound to addressList, which is reloaded from storage and
        // replaced by an empty list when the stored list is null or empty.
        if (isEditMode) {
            List<Address> list = addressList = Preference.getAddressList(getContext());
            if (list == null || (list != null && list.size() == 0)) {
                addressList = new ArrayList<>();
            }
            locationAdapter = new LocationAdapter(this, addressList, isEditMode, this, this);
            locationList.setAdapter(locationAdapter);
        }

        // Any data change from the adapter counts as a location change for the exit result.
        isLocationChanged = true;
        if (addressList.size() == 0) {
            editLocationIcon.setVisibility(View.GONE);
            deleteLocationIcon.setVisibility(View.GONE);
        } else {
            if ((!isEditMode)) {
                editLocationIcon.setVisibility(View.VISIBLE);
            } else {
                deleteLocationIcon.setVisibility(View.VISIBLE);
            }
        }
        // These are the same shared change steps the toggle and onActivityResult run.
        WeatherUtils.updateWidgets(getContext());
        restartNotificationService();
    }
}
