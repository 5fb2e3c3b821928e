/*
 * App-wide holders: the loaded ads and their ids, a few flags, and the three listener registries.
 * A unit change, a 12/24 h change or the minute tick is sent through the signal fields below to
 * every page and screen registered in the matching registry.
 */
package com.rallafen.weather.forecast.weather.weather;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.rallafen.weather.forecast.weather.weather.listeners.page.TemperatureUnitListener;
import com.rallafen.weather.forecast.weather.weather.listeners.screenevent.ScreenEventListener;
import com.rallafen.weather.forecast.weather.weather.listeners.screentime.ScreenTimeListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdConfig {
    /** Adaptive banner loaded by MainActivity and the radar screen; the pages and detail lists show it. */
    public static AdView mainBanner;
    /** Medium rectangle loaded by MainActivity for the advertisement page. */
    public static AdView pageBanner;
    /** Medium rectangle loaded by MainActivity for the exit dialog. */
    public static AdView dialogBanner;
    public static InterstitialAd giftAd;
    /** AdMob's public test banner unit, used for the saved-places screen. */
    public static String bannerEditId = "ca-app-pub-3940256099942544/6300978111";
    /** Preferences name under which ExitGuard counts its exit prompts. */
    public static String exitTag = "EXIT_GUARD_PROMPT";
    public static String feedbackEmail = "feedback@appsite.example";
    public static boolean lockClickHandled = false;
    public static int screenViewCount = 0;

    public static final Registry<TemperatureUnitListener> temperatureUnitListeners = new Registry<>();
    public static final Registry<ScreenEventListener> screenEventListeners = new Registry<>();
    public static final Registry<ScreenTimeListener> screenTimeListeners = new Registry<>();

    public static final ChangeListener temperatureUnitListener =
            () -> temperatureUnitListeners.each(TemperatureUnitListener::onUnitsChanged);
    public static final ChangeListener distanceUnitListener =
            () -> screenEventListeners.each(ScreenEventListener::onDistanceUnitChanged);
    public static final ChangeListener timeFormatListener =
            () -> screenTimeListeners.each(ScreenTimeListener::onTimeFormatChanged);
    public static final TimeTickListener timeTickListener =
            () -> screenTimeListeners.each(ScreenTimeListener::updateTime);

    public interface ChangeListener {
        void onChanged();
    }

    public interface TimeTickListener {
        void onTimeTick();
    }

    /**
     * The listeners of one signal. A listener registered twice is held once; the list may change
     * while a signal is being sent.
     */
    public static class Registry<T> {
        private final List<T> listeners = new CopyOnWriteArrayList<>();

        public void register(T listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public void unregister(T listener) {
            listeners.remove(listener);
        }

        public void each(Action<T> action) {
            for (T listener : listeners) {
                action.run(listener);
            }
        }
    }

    public interface Action<T> {
        void run(T listener);
    }
}
