/*
 * Shows the current weather for the first saved address in an untitled, transparent,
 * non-cancelable dialog whose window is an overlay type, so a non-activity context can display it.
 * show() inflates and binds the views, configures the window, then calls loadWeatherData(), which
 * fills the views or dismisses and clears the dialog before it is ever displayed. After a
 * successful show, the turn-off row is shown or hidden from the preference counter, and the
 * counter and shown date are recorded. showAds() and updateBackgroundHeight() depend on views
 * bound by show(). The click handlers dismiss the dialog and may start MainActivity after stopping
 * the LockScreen service.
 */
package com.rallafen.weather.forecast.weather.news;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.gms.ads.AdView;
import com.html.builder.core.HtmlTextBuilder;
import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.MainActivity;
import com.rallafen.weather.forecast.weather.helpers.AdsHelper;
import com.rallafen.weather.forecast.weather.helpers.DateTimeUtils;
import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;
import com.rallafen.weather.forecast.weather.helpers.WidgetBackgrounds;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.models.location.Address;
import com.rallafen.weather.forecast.weather.models.weather.Currently;
import com.rallafen.weather.forecast.weather.models.weather.DataDay;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.network.BaseApplication;
import com.rallafen.weather.forecast.weather.service.LockScreen;
import com.rallafen.weather.forecast.weather.weather.customview.TextViewIos;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Shows the first saved location's weather in an overlay dialog window, so it can
 * appear without an activity in front. Not cancelable; it closes only through its own buttons or
 * when data can't be loaded.
 */
public class WeatherNewsDialog {
    /**
     * Set by show() and used by every later method, so none of them work before show() has run.
     */
    private Context context;
    private Dialog dialog;
    private Unbinder unbinder;

    /**
     * Milliseconds to add to UTC when formatting the displayed date and time; recomputed on each
     * loadWeatherData().
     */
    private int timeZoneOffset = 0;
    private Address address;
    private WeatherEntity weatherEntity;
    private Currently currently;

    @BindView(R.id.iv_background_weather_news)
    ImageView ivBackgroundWeatherNews;
    @BindView(R.id.tv_address_name)
    TextView tvAddressName;
    @BindView(R.id.tvDate)
    TextView tvDate;
    @BindView(R.id.tvHour)
    TextView tvHour;
    @BindView(R.id.tvHourType)
    TextView tvHourType;
    @BindView(R.id.tvTemperature)
    TextViewIos tvTemperature;
    @BindView(R.id.tvTypeTemperature)
    TextView tvTypeTemperature;
    @BindView(R.id.ivPrecipType)
    ImageView ivSummary;
    @BindView(R.id.tvSummary)
    TextView tvSummary;
    @BindView(R.id.tvWind)
    TextView tvWind;
    @BindView(R.id.tv_rain_probability)
    TextView tvRainProbability;
    @BindView(R.id.tvMaxTemperature)
    TextView tvMaxTemperature;
    @BindView(R.id.tvMinTemperature)
    TextView tvMinTemperature;
    @BindView(R.id.tv_link_app_settings)
    TextView tvLinkToAppSettings;
    @BindView(R.id.ll_ads_weather_news)
    LinearLayout llAdsWeatherNews;
    @BindView(R.id.ll_turn_off_feature)
    LinearLayout llTurnOffFeature;
    @BindView(R.id.ll_content_news)
    LinearLayout llContentNews;
    @BindView(R.id.container_weather_news)
    CardView containerWeatherNews;

    /**
     * Card width applied in updateLayoutSizes(), converted to pixels.
     */
    final int containerWidthDp = 326;

    /**
     * Content height when the turn-off row is offered; the collapsed value is 30 dp smaller for
     * when it is not.
     */
    final int expandedHeightDp = 285;
    final int collapsedHeightDp = 255;

    final int smallHeightDp = 160;
    final int mediumHeightDp = 180;
    /**
     * Added by showAds(): with the turn-off row visible the background becomes 285 + 103 = 388 dp.
     */
    final int adExtraHeightDp = 103;
    /**
     * Only onClickContainer() changes this, so the count carries over between show() calls on the
     * same instance.
     */
    private int containerClickCount = 0;

    public boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void show(final Context context, DialogInterface.OnDismissListener onDismissListener) {
        // Any exception from inflation, binding or window setup is logged and swallowed, so the
        // caller gets no error signal, and the dismiss listener is attached only if setup reached
        // that step.
        try {
            this.context = context;
            View newsView = LayoutInflater.from(this.context)
                    .inflate(R.layout.view_weather_news, null);

            // Binding must come before any view field is read; loadWeatherData(), showAds() and
            // the click handlers all use these fields.
            unbinder = ButterKnife.bind(this, newsView);

            final HtmlTextBuilder htmlTextBuilder = new HtmlTextBuilder();
            // White description text, a space, then the settings label in a second colour; the
            // whole TextView is the click target bound to onOpenAppSettings().
            htmlTextBuilder.font().color(Color.WHITE).text(context.getString(R.string.lbl_turn_off_feature_description)).close().append(" ");
            htmlTextBuilder.openTag().font().color(Color.parseColor("#42A8D0")).text(context.getString(R.string.lbl_app_settings)).close();

            // API 24 and later use the overload that takes flags; older versions only have the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvLinkToAppSettings.setText(Html.fromHtml(htmlTextBuilder.toString(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                tvLinkToAppSettings.setText(Html.fromHtml(htmlTextBuilder.toString()));
            }

            this.dialog = new Dialog(this.context);
            this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Back presses and outside taps do not close it.
            this.dialog.setCancelable(false);
            this.dialog.setContentView(newsView);
            // Set before show(); a window type change after the window is added has no effect.
            // From API 26 an overlay takes TYPE_APPLICATION_OVERLAY, as in DailyNewsDIalogActivity.
            this.dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            this.dialog.setOnDismissListener(onDismissListener);

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // Copies the current attributes, including the window type set above, so only size and
            // gravity change here.
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(layoutParams);

            // Loads data before show(), so when there is no address or no weather the dialog is
            // never displayed: dismissDialog then drops the not yet shown dialog.
            loadWeatherData();
            if (this.dialog == null) {
                return;
            }

            this.dialog.show();

            // The counter is read here before the increment below, the same value
            // updateLayoutSizes() read, so row visibility and content height agree. With a count
            // of 9 the row shows and the count becomes 10; the next show hides it.
            if (WeatherNewsPreferences.shouldShowTurnOffOption(this.context)) {
                llTurnOffFeature.setVisibility(View.VISIBLE);
            } else {
                llTurnOffFeature.setVisibility(View.GONE);
            }

            // Reached only when the dialog was actually shown, because the early return above
            // skips it.
            WeatherNewsPreferences.incrementTurnOffCount(this.context);
            WeatherNewsPreferences.saveShownDate(this.context);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Call only after show() has bound the views; the binding's unbind() throws
     * IllegalStateException on a second call.
     */
    public void unbindViews() {
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    /**
     * A null adView changes nothing; otherwise the ad goes into its container and the background
     * grows by adExtraHeightDp.
     */
    public void showAds(AdView adView) {
        if (adView != null) {
            AdsHelper.showAdInContainer(llAdsWeatherNews, adView);
            updateBackgroundHeight(adExtraHeightDp);
        }
    }

    /**
     * The height base follows whether this showing offers the turn-off option, as updateLayoutSizes
     * did before the counter moved on, so the background matches the content height plus extraDp.
     */
    public void updateBackgroundHeight(int extraDp) {
        // The cast requires the background image's parent in the layout to be a FrameLayout.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ivBackgroundWeatherNews.getLayoutParams();
        int dps;

        if (llTurnOffFeature.getVisibility() != View.VISIBLE) {
            dps = collapsedHeightDp;
        } else {
            dps = expandedHeightDp;
        }

        // Example: with the row hidden and extraDp 103, the height is 255 + 103 = 358 dp,
        // converted to pixels.
        int size = UtilsLib.convertDPtoPixel(context, dps + extraDp);
        layoutParams.height = size;
        ivBackgroundWeatherNews.setLayoutParams(layoutParams);
    }

    /**
     * Sets the content height and card width in pixels; both casts require RelativeLayout parents
     * in the layout.
     */
    private void updateLayoutSizes() {
        int dps;

        if (!WeatherNewsPreferences.shouldShowTurnOffOption(context)) {
            dps = collapsedHeightDp;
        } else {
            dps = expandedHeightDp;
        }

        RelativeLayout.LayoutParams contentLayoutParams = (RelativeLayout.LayoutParams) llContentNews.getLayoutParams();
        contentLayoutParams.height = UtilsLib.convertDPtoPixel(context, dps);
        llContentNews.setLayoutParams(contentLayoutParams);

        RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout.LayoutParams) containerWeatherNews.getLayoutParams();
        containerLayoutParams.width = UtilsLib.convertDPtoPixel(context, containerWidthDp);
        containerWeatherNews.setLayoutParams(containerLayoutParams);
    }

    public void loadWeatherData() {
        DataDay day;

        // The card stays hidden unless loading reaches the point after the first daily entry has
        // been read, so a failure never shows a half-filled card.
        containerWeatherNews.setVisibility(View.GONE);
        updateLayoutSizes();

        List<Address> addressList = ApplicationModules.getAddressList(context);

        if (addressList == null || addressList.isEmpty()) {
            dismissDialog();
            return;
        }

        try {
            // Only the first saved address is used.
            address = addressList.get(0);
            // The weather is looked up by a key built from latitude and longitude; a null anywhere
            // in this chain throws and ends in the catch, which dismisses the dialog.
            weatherEntity = ApplicationModules.getInstance().getWeatherData(context, WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()));
            currently = weatherEntity.getCurrently();
            day = weatherEntity.getDaily().getData().get(0);

            containerWeatherNews.setVisibility(View.VISIBLE);

            // Offset is given in hours; convert it to milliseconds
            try {
                // Example: "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms. Text that is not a number
                // leaves the earlier value, which is 0 on the first load.
                timeZoneOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException ignored) {
            }

            // In both branches the offset ends equal to the zone's offset at this moment, raw
            // offset plus DST savings when DST is in effect. The device zone is used for the
            // current location, and the entity's named zone otherwise. Example: a raw +1 h zone in
            // summer with 1 h savings gives 7,200,000 ms. An unknown zone ID makes
            // TimeZone.getTimeZone return GMT, giving 0.
            if (address.isCurrentAddress) {
                int currentTimeZoneOffset = TimeZone.getDefault().getRawOffset();
                if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                    currentTimeZoneOffset += TimeZone.getDefault().getDSTSavings();
                }

                if (timeZoneOffset != currentTimeZoneOffset) {
                    timeZoneOffset = currentTimeZoneOffset;
                }
            } else {
                TimeZone tz = TimeZone.getTimeZone(weatherEntity.getTimezone());
                int otherTimeZoneOffset = tz.getRawOffset();

                if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                    otherTimeZoneOffset += tz.getDSTSavings();
                }

                if (timeZoneOffset != otherTimeZoneOffset) {
                    timeZoneOffset = otherTimeZoneOffset;
                }
            }

            int precipTypeIcon = WeatherUtils.getWeatherIcon(currently.getIcon());
            // A summary containing "Humid" replaces the icon-derived image with the humidity
            // drawable.
            if (currently.getSummary().contains("Humid")) {
                precipTypeIcon = R.drawable.humidity;
            }

            ivBackgroundWeatherNews.setImageResource(WidgetBackgrounds.getWidgetBackground(currently.getIcon()));
            ivSummary.setImageResource(precipTypeIcon);

            tvDate.setText(DateTimeUtils.formatDateWithDay(context, timeZoneOffset));

            // 24-hour text with an empty AM/PM field by default; the 12-hour setting overwrites
            // both with hh:mm and the marker.
            tvHour.setText(DateTimeUtils.formatCurrentTime(timeZoneOffset, "HH:mm"));
            tvHourType.setText("");

            if (WeatherUtils.is12HourFormat(context)) {
                tvHour.setText(DateTimeUtils.formatCurrentTime(timeZoneOffset, "hh:mm"));
                tvHourType.setText(DateTimeUtils.formatCurrentTime(timeZoneOffset, "a"));
            }

            tvSummary.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
            tvAddressName.setText(address.getFormatted_address());

            // Stored temperatures are treated as Fahrenheit: they are rounded as is for F, and
            // converted then rounded for C. Example: 68.4 °F → about 20.2 °C → 20. Only the
            // current temperature goes through formatTemperature.
            if (WeatherUtils.isFahrenheit(context)) {
                tvTemperature.setText(Math.round(currently.getTemperature()) + "");
                tvMinTemperature.setText(Math.round(day.getTemperatureMin()) + "");
                tvMaxTemperature.setText(Math.round(day.getTemperatureMax()) + "");
                tvTypeTemperature.setText("F");
            } else {
                tvTemperature.setText(WeatherUtils.formatTemperature(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
                tvMinTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())) + "");
                tvMaxTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())) + "");
                tvTypeTemperature.setText("C");
            }

            String valueWindSpeed = WeatherUtils.formatWindSpeed(context, currently.getWindSpeed());
            String bearingWindSpeed = WeatherUtils.getWindDirection(currently.getWindBearing(), context);

            tvWind.setText(valueWindSpeed + ", " + bearingWindSpeed);

            //PrecipProbability
            StringBuilder rainProbability = new StringBuilder();

            // The type name is prefixed only when there is a precipitation type. Example: rain at
            // 0.45 gives "(Rain)45%", and no type at 0.45 gives "45%".
            if (!WeatherUtils.isNoPrecipType(context, currently.getPrecipType())) {
                rainProbability.append("(");
                rainProbability.append(WeatherUtils.getPrecipTypeName(context, currently.getPrecipType()));
                rainProbability.append(")");
            }

            // The precip type name, in parentheses, comes before the probability in percent.
            rainProbability.append(Math.round(currently.getPrecipProbability() * 100)).append("%");

            // trim() only strips leading or trailing whitespace from the built text.
            tvRainProbability.setText(rainProbability.toString().trim());
        } catch (Exception e) {
            dismissDialog();
            e.printStackTrace();
        }
    }

    /**
     * Stops LockScreen only if it is running; a failure to stop it is printed and otherwise
     * ignored.
     */
    private void stopLockScreenService() {
        if (WeatherUtils.isServiceRunning(context, LockScreen.class)) {
            try {
                context.stopService(new Intent(context, LockScreen.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clearing the field makes later dismiss calls and isDialogShowing safe no-ops; a dialog not
     * shown yet is dropped, so show() does not display it.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void openMainActivity() {
        stopLockScreenService();

        // The activity is started only when BaseApplication.isActivityVisible() is false.
        if (!BaseApplication.isActivityVisible()) {
            Intent intent = new Intent(context, MainActivity.class);
            // NEW_TASK lets a non-activity context start the activity; CLEAR_TOP removes
            // activities above an existing MainActivity instance.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    @OnClick(R.id.iv_background_weather_news)
    void onClickContainer() {
        // The first tap on the background does nothing else.
        containerClickCount++;

        // Opens the app only from the second tap on
        if (containerClickCount >= 2) {
            openMainActivity();
            dismissDialog();
        }
    }

    @OnClick(R.id.tv_link_app_settings)
    void onOpenAppSettings() {
        // The dialog is dismissed before launching, using the context already stored, so the
        // launch still works after dismissal.
        stopLockScreenService();
        dismissDialog();

        if (!BaseApplication.isActivityVisible()) {
            Intent intent = new Intent(context, MainActivity.class);
            // The extra is passed for MainActivity to read.
            intent.putExtra("OPEN_APP_SETTINGS", "OPEN_APP_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    @OnClick(R.id.btn_got_it)
    void onGotIt() {
        // Closing runs the dismiss listener that was passed to show().
        dismissDialog();
    }

    @OnClick(R.id.btn_more_details)
    void onMoreDetails() {
        // The app is opened first, then the dialog closes.
        openMainActivity();
        dismissDialog();
    }
}
