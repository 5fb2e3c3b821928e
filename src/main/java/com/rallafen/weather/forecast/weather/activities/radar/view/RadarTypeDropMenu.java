/*
 * Builds the radar-type drop menu: it inflates a layout holding a two-column grid, fills it
 * through RadarTypeAdapter and acts as that adapter's tap listener. On creation it loads the types
 * from RadarTypeRepository and the saved choice from PreferenceHelper, falling back to the first
 * type and saving it when nothing is stored. A tap is accepted only while a network connection
 * exists; then the choice is saved, the grid is re-highlighted and RadarActivity is told to
 * switch.
 */
package com.rallafen.weather.forecast.weather.activities.radar.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.activities.radar.RadarActivity;
import com.rallafen.weather.forecast.weather.activities.radar.adapter.RadarTypeAdapter;
import com.rallafen.weather.forecast.weather.base.BaseFrameLayout;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.radar.RadarTypeRepository;
import com.rallafen.weather.forecast.weather.models.radar.RadarType;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class RadarTypeDropMenu extends BaseFrameLayout implements RadarDropMenuListener {
    private View rootView;
    private RecyclerView recyclerView;
    private RadarTypeAdapter adapter;
    private List<RadarType> radarTypes = new ArrayList<>();
    private String selectedType = "";
    private RadarActivity radarActivity;
    private Context context;

    public RadarTypeDropMenu(Context context, RadarActivity activity) {
        super(context);
        this.radarActivity = activity;
        this.context = context;
        // Called from this constructor body rather than from the base constructor, because field
        // initializers such as the radarTypes list only run after super returns.
        initView();
    }

    public void initView(){
        LayoutInflater inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(R.layout.subview_drop_menu,null);
        addView(rootView);
        // Must run before setupView, since the adapter is created with this list and the selected
        // type.
        loadRadarTypes();
        setupView();
    }

    private void loadRadarTypes() {
        radarTypes.clear();
         radarTypes.addAll(RadarTypeRepository.getRadarTypes(context));
        selectedType = PreferenceHelper.getRadarType(context);
        // With nothing stored, the first repository entry becomes the selection and is saved, so
        // later opens start from it; the repository must return at least one type for this to
        // work.
        if(selectedType.isEmpty()) {
            selectedType = radarTypes.get(0).type;
            PreferenceHelper.setRadarType(context, selectedType);
        }
    }

    @Override
    protected void setupView(){
        // The adapter shares this view's radarTypes list and gets this view as its tap listener.
        adapter = new RadarTypeAdapter(context, radarTypes, this, selectedType);

        recyclerView = rootView.findViewById(R.id.rv_drop_menu);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onRadarTypeSelected(RadarType type) {
        // An offline tap only shows a toast; the selection, the stored preference and the activity
        // all stay unchanged.
        if(!UtilsLib.isNetworkConnect(context)){
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        selectedType = type.type;
        // The choice is persisted, then only the highlight is repainted by the adapter; any change
        // to the map itself is left to RadarActivity.
        PreferenceHelper.setRadarType(context, selectedType);
        adapter.setSelectedType(selectedType);
        radarActivity.onRadarTypeSelected(type);
    }
}
