/*
 * Base for the app's activities: it hides the soft keyboard when a touch ends outside a focused
 * text field, creates a loading dialog in onCreate, and registers itself with the AdConfig
 * temperature and distance registries in onCreate and unregisters in onDestroy. Activity results
 * are passed to every attached fragment before the normal handling. The back key goes to
 * onNavigateBack, and network results to onLocationSuccess and onLocationFailed. The session and
 * init hooks are empty defaults for subclasses to override.
 */
package com.rallafen.weather.forecast.weather.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;
import com.rallafen.weather.forecast.weather.network.NetworkListener;
import com.rallafen.weather.forecast.weather.network.RequestType;
import com.rallafen.weather.forecast.weather.weather.AdConfig;
import com.rallafen.weather.forecast.weather.weather.listeners.page.TemperatureUnitListener;
import com.rallafen.weather.forecast.weather.weather.listeners.screenevent.ScreenEventListener;

import java.util.List;

public abstract class BaseActivity extends AppCompatActivity implements BaseView, TemperatureUnitListener, ScreenEventListener,
        Response.ErrorListener, NetworkListener {
    /** The activity that was last created or resumed. */
    private static Activity currentActivity;
    private MaterialDialog loadingDialog;
    private ProgressDialog progressDialog;

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Focus is read before the event is dispatched, so the keyboard check only runs when a
        // text field had focus as the touch arrived and some view still holds focus after it.
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(event);
        if (v instanceof EditText && getCurrentFocus() != null) {

            // Focus is read again after dispatch because the touch may have moved it to another
            // view.
            View w = getCurrentFocus();
            int[] scrcoords = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Turns the raw screen point into the coordinates of the view's parent so it can be
            // compared with getLeft, getRight, getTop and getBottom; e.g. a view on screen at x
            // 100 with left 20, touched at raw x 50, gives 50 + 20 - 100 = -30, which is left of
            // 20 and so outside.
            float x = event.getRawX() + w.getLeft() - scrcoords[0];
            float y = event.getRawY() + w.getTop() - scrcoords[1];
            // Only a finger lift outside the view's bounds closes the keyboard; any failure while
            // hiding it is ignored.
            if (event.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom())) {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                } catch (Exception ignored) {
                }
            }
        }
        return ret;
    }

    @Override
    public void onSessionStart() {
    }

    @Override
    public void onSessionEnd() {
    }

    public void onBaseInit() {
    }

    public Context getActivityContext() {
        return this;
    }

    public Context getContext() {
        return this;
    }

    /** Back key and up navigation arrive here; subclasses override it to handle back themselves. */
    public void onNavigateBack() {
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        onNavigateBack();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onSuccess(RequestType type, String response, String key) {
        onLocationSuccess(type, response, key);
    }

    @Override
    public void onFailure(RequestType type, int code, String message) {
        onLocationFailed(type, code, message);
    }

    public void onLocationSuccess(RequestType type, String response, String key) {
    }

    public void onLocationFailed(RequestType type, int code, String message) {
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        initLoadingDialog();
        AdConfig.temperatureUnitListeners.register(this);
        AdConfig.screenEventListeners.register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the result to every attached fragment, skipping null entries, before the
        // framework's own handling.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment frag : fragments) {
            if (frag == null) {
                continue;
            }
            frag.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initLoadingDialog() {
        loadingDialog = WeatherUtils.createLoadingDialog(this);
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        // Dialogs are dismissed before their references are dropped, so none is left showing over
        // a destroyed activity.
        dismissLoadingDialog();
        loadingDialog = null;
        progressDialog = null;
        // Undoes the registrations made in onCreate, before the framework's own destroy handling.
        AdConfig.temperatureUnitListeners.unregister(this);
        AdConfig.screenEventListeners.unregister(this);
        super.onDestroy();
    }
}
