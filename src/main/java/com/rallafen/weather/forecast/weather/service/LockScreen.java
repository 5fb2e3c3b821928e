/*
 * Runs a full-screen weather lock screen as window overlays from a Service. onCreate inflates the
 * layout and checks the overlay permission, which adds a zero-size overlay view and the
 * full-screen root view. It then binds the views, shows weather cached in preferences, and starts
 * a network refresh. The fetch result comes back to onSuccess, which parses and saves the weather
 * and rebuilds the pager through showWeather; the two failure callbacks only stop the spinner.
 * Opening the swipe layout, or some clicks routed through onViewClick, calls stopSelf and then
 * onDestroy, which removes both views and unregisters the adapter's time receiver.
 */
package com.rallafen.weather.forecast.weather.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.swipe.SwipeLayout;
import com.google.gson.reflect.TypeToken;
import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.MainActivity;
import com.rallafen.weather.forecast.weather.adapters.LockScreenPagerAdapter;
import com.rallafen.weather.forecast.weather.helpers.AppShareHelper;
import com.rallafen.weather.forecast.weather.helpers.NotificationChecker;
import com.rallafen.weather.forecast.weather.helpers.GsonHelper;
import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.models.location.Address;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.network.BaseApplication;
import com.rallafen.weather.forecast.weather.network.NetworkListener;
import com.rallafen.weather.forecast.weather.network.RequestType;
import com.rallafen.weather.forecast.weather.network.WeatherFetcher;
import com.rallafen.weather.forecast.weather.weather.CirclePageIndicatorLockScreen;
import com.rallafen.weather.forecast.weather.weather.ItemClickListener;
import com.rallafen.weather.forecast.weather.weather.UnlockBarListener;
import com.rallafen.weather.forecast.weather.weather.kenburnsview.KenBurnsView;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

/**
 * The service passes itself to LockScreenPagerAdapter in several listener roles, so page clicks,
 * unlock-bar touches and page callbacks all come back to the methods below.
 */
public class LockScreen extends Service implements Response.ErrorListener, LockScreenPagerAdapter.PageCallback, NetworkListener, ItemClickListener, UnlockBarListener {

    private SwipeRefreshLayout swipeRefresh;
    private SwipeLayout swipeLayout;
    private KenBurnsView backgroundImage;
    private ViewPager viewPager;
    private Context context;
    private LockScreenPagerAdapter pagerAdapter;
    private WeatherEntity weatherEntity;
    /**
     * Starts as a new Address and is replaced in refreshWeather by the first saved address.
     * onSuccess reads its formatted address and coordinates.
     */
    private Address address = new Address();
    private CirclePageIndicatorLockScreen pageIndicator;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private NotificationChecker iconResolver;
    /**
     * Set in onCreate before checkOverlayPermission runs, because addOverlayViews adds rootView
     * through this field.
     */
    private WindowManager windowManager;
    /**
     * A bare View that addOverlayViews adds at size 0x0.
     */
    private View overlayView;
    private View rootView;

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    /**
     * Adds the overlay views when drawing over other apps is allowed; otherwise opens the permission screen.
     *
     * @return true if the views were added
     */
    public boolean checkOverlayPermission() {
        // From API 23 on, drawing over other apps needs a runtime grant; below that the views are
        // added directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                // Opens the system overlay-permission page for this package.
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                // Service context.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // Returning false makes onCreate stop the service without binding any views.
                return false;
            } else {
                addOverlayViews();
                return true;
            }
        } else {
            addOverlayViews();
            return true;
        }
    }

    public void addOverlayViews() {
        // The first window is 0x0, not focusable and not touch modal, so it takes no input.
        // TYPE_APPLICATION_OVERLAY is used from API 26, where apps can no longer use the older
        // system window types.
        WindowManager.LayoutParams overlayParams = new WindowManager.LayoutParams(0, 0,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                , PixelFormat.TRANSLUCENT);
        // A local WindowManager from the same WINDOW_SERVICE; it shadows the field only for this
        // call.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(overlayView, overlayParams);
        // The root window fills the screen and leaves out FLAG_NOT_FOCUSABLE, so it can take
        // focus. FLAG_WATCH_OUTSIDE_TOUCH reports touches outside it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        // Needs both rootView and the windowManager field, which onCreate assigns before it calls
        // checkOverlayPermission.
        this.windowManager.addView(rootView, params);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        iconResolver = new NotificationChecker(context);

        overlayView = new View(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        rootView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.activity_lock_screen, null);

        // Binding, showing and refreshing happen only after the views were added. refreshWeather
        // uses swipeRefresh, so bindViews must run first.
        if (checkOverlayPermission()) {
            bindViews();
            // The saved entity may be null; showWeather then builds an adapter with no data.
            weatherEntity = (WeatherEntity) PreferenceHelper.getObjectSPR("KEY_ADD_DATABASE_WEATHER", new TypeToken<WeatherEntity>() {
            }.getType(), context);
            showWeather(weatherEntity);
            refreshWeather();
            // On 3.x only the status bar can be hidden. From ICS on, the flags also hide the
            // navigation bar and lay the content out full screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                rootView.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        } else {
            // The permission page is already open at this point; the service stops and does
            // nothing more.
            stopSelf();
        }
    }

    private void bindViews() {
        swipeLayout = rootView.findViewById(R.id.view_main_lock_screen);
        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_lock_screen);
        viewPager = rootView.findViewById(R.id.viewpager_lock_screen);
        backgroundImage = rootView.findViewById(R.id.iv_bg_lock_screen);
        pageIndicator = rootView.findViewById(R.id.indicator_lock);
        // The radius is 5 dp converted to pixels: with density 2.0 it becomes 10 px.
        final float density = getResources().getDisplayMetrics().density;
        pageIndicator.setRadius(5 * density);
        // The pull gesture is off. The spinner is driven only by setRefreshing in refreshWeather
        // and in the result callbacks.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshWeather();
            }
        });
        // Returning true consumes every touch, so tapping the dots never changes the page.
        pageIndicator.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The pager opens on page 0, which matches what updateSwipeMode chooses for item 0.
        enableLeftSwipe();

    }

    /**
     * Registers img_background as the drag child for the left edge and enables only that
     * direction.
     */
    private void enableLeftSwipe() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(true);
        swipeLayout.setRightSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
        swipeLayout.setTopSwipeEnabled(false);
    }

    /**
     * Mirror of enableLeftSwipe: only the right edge is enabled.
     */
    private void enableRightSwipe() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(false);
        swipeLayout.setRightSwipeEnabled(true);
        swipeLayout.setTopSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
    }

    /**
     * Page 0 uses the left edge and page 1 the right edge. Any other page keeps whichever mode was
     * set last.
     */
    private void updateSwipeMode() {
        if (viewPager.getCurrentItem() == 0) {
            enableLeftSwipe();
        } else {
            if (viewPager.getCurrentItem() == 1) {
                enableRightSwipe();
            }
        }
    }

    private void refreshWeather() {
        // The spinner is turned off by onSuccess, onFailure or onErrorResponse.
        swipeRefresh.setRefreshing(true);
        List<Address> addressList = ApplicationModules.getAddressList(context);
        // With no saved addresses, the address from the previous run is kept.
        if (addressList != null && !addressList.isEmpty()) {
            address = addressList.get(0);
        }
        // A request is sent only when the address has coordinates; otherwise nothing is fetched.
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();
            // When there is no connection, a toast is shown and the failing request stops the
            // spinner.
            if (!UtilsLib.isNetworkConnect(this)) {
                Toast.makeText(this, getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
            }
            // Tagged LOCK_WEATHER, the only type onSuccess handles here.
            new WeatherFetcher(RequestType.LOCK_WEATHER, this).fetchWeather(lat, lng, 0);
        }
    }

    @Override
    public void onViewClick(View view, boolean isAppRunning) {
        // Every case except tvDoneLock ends the lock screen; tvDoneLock ends it only when the
        // lock-screen preference is off. onDestroy is called directly, so the windows are removed
        // at once.
        switch (view.getId()) {
            case R.id.iv_unlock:
                stopSelf();
                onDestroy();
                break;
            case R.id.tvDoneLock:
                // When KEY_LOCK_SCREEN is true, the tap leaves the lock screen in place.
                boolean isLockScreenEnable = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context);
                if (!isLockScreenEnable) {
                    stopSelf();
                    onDestroy();
                    // The unlock broadcast is sent only after the windows are removed.
                    sendBroadcast(new Intent("com.rallafen.weather.forecast.weather.unlock"));
                }
                break;
            case R.id.iv_camera_lock:
                // If the package is installed, its launcher activity is started; otherwise the
                // app's own MainActivity is used.
                if (WeatherUtils.isAppInstalled(context, "com.ombre.forecast")) {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.ombre.forecast");
                    if (launchIntent != null) {
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(launchIntent);
                    }
                } else {
                    // The main activity is restarted in a fresh task only when BaseApplication
                    // reports it is not visible.
                    if (!BaseApplication.isActivityVisible()) {
                        // The running MainActivity is finished, and a new one starts in a cleared
                        // task.
                        MainActivity.getInstance().finish();
                        Intent mainintent = new Intent(this, MainActivity.class);
                        mainintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mainintent);
                    }
                }
                // Reached after either branch, so the lock screen closes whichever activity was
                // started.
                stopSelf();
                onDestroy();
                break;
            case R.id.iv_share_details_lock:
                stopSelf();
                onDestroy();
                // The overlay is removed before the share screen opens; rating follows the same
                // order.
                AppShareHelper.shareApp(context);
                break;
            case R.id.iv_rate_details_lock:
                stopSelf();
                onDestroy();
                AppShareHelper.rateApp(context);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroy can run twice, once called directly and once by the system after stopSelf. A
        // second removeView throws, and that exception is caught here.
        try {
            if (rootView != null && windowManager != null) {
                windowManager.removeView(rootView);
                // If removing rootView throws, overlayView is skipped, because the exception jumps
                // to the catch.
                windowManager.removeView(overlayView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // pagerAdapter is null when the service stopped for lack of permission; the resulting
            // exception is logged.
            pagerAdapter.unregisterTimeReceiver();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String tag) {
        if (requestType.equals(RequestType.LOCK_WEATHER)) {
            swipeRefresh.setRefreshing(false);
            // When parsing yields null, nothing is saved or shown, and the spinner is still
            // stopped below.
            weatherEntity = GsonHelper.fromJson(response, WeatherEntity.class);
            if (weatherEntity != null) {
                // NotificationService later compares this time against its 15-minute cache window.
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weatherEntity.setAddressFormatted(address.getFormatted_address());
                    try {
                        double lat = address.getGeometry().getLocation().getLat();
                        double lng = address.getGeometry().getLocation().getLng();
                        // The cache key is "lat,lng": lat 10.5 and lng 106.7 give "10.5,106.7".
                        // NotificationService uses the same form to look the weather up.
                        String latLng = lat + "," + lng;
                        ApplicationModules.getInstance().saveWeatherData(this, latLng, weatherEntity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                showWeather(weatherEntity);
            }
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * The pages are bound once from their adapter's data, so new weather gets a new adapter on the
     * same page; with no weather the adapter is built only once.
     */
    private void showWeather(WeatherEntity weatherEntity) {
        if (weatherEntity != null) {
            // The background image comes from the current-conditions icon.
            int imageResId = WeatherUtils.getWeatherIcon(weatherEntity.getCurrently().getIcon());
            backgroundImage.setImageResource(imageResId);
            String address = weatherEntity.getAddressFormatted();
            if (pagerAdapter != null) {
                // The old adapter's time receiver is unregistered before that adapter is replaced.
                pagerAdapter.unregisterTimeReceiver();
            }
            // The current page is kept: a user on page 1 stays on page 1 after a refresh. Passing
            // false jumps there without animation.
            int page = viewPager.getCurrentItem();
            pagerAdapter = new LockScreenPagerAdapter(this, weatherEntity, address, this, this, this, iconResolver, viewPager);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(page, false);
            // The indicator is rebound because the pager now has a new adapter.
            pageIndicator.setViewPager(viewPager);
        } else {
            if (pagerAdapter == null) {
                pagerAdapter = new LockScreenPagerAdapter(this, null, null, this, this, this, iconResolver, viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
            }
        }
        pagerAdapter.notifyDataSetChanged();
        // Added on every call of showWeather; no code here removes these listeners.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateSwipeMode();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                // A fully opened swipe layout ends the lock screen.
                onUnlock();
            }

            @Override
            public void onClose(SwipeLayout layout) {
                viewPager.setAlpha(1f);
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                // Fade the pager out as the layout is dragged sideways
                float alpha = leftOffset;
                // The pager fades linearly over 300 px of drag: an offset of 150 gives (300 - 150)
                // / 300 = 0.5, and 300 gives 0.
                float finalTotal = 300.0F;
                float alphaFactor = (finalTotal - Math.abs(alpha)) / finalTotal;
                viewPager.setAlpha(alphaFactor);
            }

            @Override
            public void onStartOpen(SwipeLayout layout) {

            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xControl, float yControl) {

            }

            @Override
            public void onStartClose(SwipeLayout layout) {

            }
        });
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onFailure(RequestType requestType, int code, String message) {
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onUnlockBarTouch() {
        // Sets the disallow-intercept flag on the pager and its parents, so a drag on the unlock
        // bar is not taken as a page swipe. The flag resets on the next ACTION_DOWN.
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void onUnlock() {
        stopSelf();
        onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
