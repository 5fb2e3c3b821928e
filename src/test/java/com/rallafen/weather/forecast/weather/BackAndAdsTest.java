package com.rallafen.weather.forecast.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.InterstitialAd;
import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.weather.AdConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Back, exit and the ad places of the main screen, from a launch of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class BackAndAdsTest {

    @Test
    public void backPopsDetailPagesThenClosesTheDrawerThenLeavesThroughExitGuard() throws Exception {
        Phone.startServer();
        MainActivity main = launch(new Intent(Phone.app(), MainActivity.class));
        assertTrue(Phone.runUntil(() -> StartApp.showsTemperature(main.getWindow().getDecorView()), 60000));
        TextView title = main.findViewById(R.id.tvTitle);
        String homeTitle = title.getText().toString();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);

        // seven detail pages opened and closed: the back interstitial shows on pops 1, 4 and 7
        List<Integer> shownOn = new ArrayList<>();
        for (int pop = 1; pop <= 7; pop++) {
            shown(main, R.id.llMoreHour).performClick();
            idle(0);
            assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
            assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
            // the detail page shows the main banner
            View detail = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
            assertSame(AdConfig.mainBanner, ((ViewGroup) detail.findViewById(R.id.ll_banner_bottom)).getChildAt(0));
            main.onBackPressed();
            if (!backInterstitial(main).isLoaded()) {
                shownOn.add(pop);
            }
            idle(0);
            assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        }
        assertEquals(Arrays.asList(1, 4, 7), shownOn);
        // the home page is back with its title, menu icon and a drawer that opens again
        assertEquals(homeTitle, title.getText().toString());
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals(R.drawable.ic_menu, shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
        assertEquals(View.VISIBLE, main.findViewById(R.id.pager).getVisibility());

        // the menu icon opens the drawer, back closes it
        navigationButton(toolbar).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerVisible(Gravity.START));
        assertFalse(main.isFinishing());

        // then ExitGuard's prompt; its answer raises the exit request, and the screen finishes
        main.onBackPressed();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(main.getString(R.string.exit_guard_message),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        assertFalse(main.isFinishing());
        ((android.app.AlertDialog) prompt).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(300);
        assertTrue(main.isFinishing());
    }

    @Test
    public void exitDialogCarriesItsBannerAndRemembersNeverShowAgain() throws Exception {
        Phone.startServer();
        MainActivity main = launch(new Intent(Phone.app(), MainActivity.class));
        // ExitGuard prompts once; cancelling it keeps the app open
        main.onBackPressed();
        ShadowDialog.getLatestDialog().cancel();
        idle(300);
        assertFalse(main.isFinishing());

        // the exit dialog: medium banner and "never show again"; No keeps the app open
        main.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        ViewGroup banner = exit.findViewById(R.id.ll_ads_container_exit);
        assertSame(AdConfig.dialogBanner, banner.getChildAt(0));
        assertEquals(View.VISIBLE, AdConfig.dialogBanner.getVisibility());
        ((androidx.appcompat.app.AlertDialog) exit).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(300);
        assertFalse(exit.isShowing());
        assertFalse(main.isFinishing());

        // asked again; "never show again" and Yes leave the app
        main.onBackPressed();
        exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        ((CheckBox) exit.findViewById(R.id.cb_never_show_again)).setChecked(true);
        ((androidx.appcompat.app.AlertDialog) exit).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertTrue(main.isFinishing());

        // the next start leaves on the first back, without a dialog
        MainActivity again = launch(new Intent(Phone.app(), MainActivity.class));
        Dialog before = ShadowDialog.getLatestDialog();
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void openAppSettingsAndTheAdPlaces() throws Exception {
        Phone.startServer();
        // no location permission, so no open-app ad: the extra alone opens the drawer
        MainActivity main = launch(new Intent(Phone.app(), MainActivity.class).putExtra("OPEN_APP_SETTINGS", true));
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        // the gift button shows once its ad has loaded, and shows that ad
        View gift = main.findViewById(R.id.iv_gift_home);
        assertEquals(View.VISIBLE, gift.getVisibility());
        assertTrue(AdConfig.giftAd.isLoaded());
        gift.performClick();
        idle(0);
        assertFalse(AdConfig.giftAd.isLoaded());
        assertFalse(PreferenceHelper.canShowAdsGift(main));
        assertEquals(View.GONE, gift.getVisibility());

        // the advertisement page, last in the pager, shows the page banner
        ViewPager pager = main.getPager();
        pager.setCurrentItem(pager.getAdapter().getCount() - 2, false);
        idle(0);
        assertTrue(AdConfig.pageBanner.isShown());

        // with the permission, the open-app ad shows during the splash, and its close takes the
        // splash down
        assertTrue(PreferenceHelper.canShowAdsOPA(main));
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity second = launch(new Intent(Phone.app(), MainActivity.class));
        assertFalse(PreferenceHelper.canShowAdsOPA(second));
        assertEquals(View.GONE, second.findViewById(R.id.rl_splash).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.progress_loading).getVisibility());
    }

    @Test
    public void theOnlyPageTakesTheBannerBackFromTheRadarScreenOnResume() throws Exception {
        Phone.startServer();
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", false, Phone.app());
        MainActivity main = launch(new Intent(Phone.app(), MainActivity.class));
        assertEquals(1, main.getPager().getAdapter().getCount());
        // the radar screen takes the shared banner
        main.findViewById(R.id.navigation_drawer).findViewById(R.id.llWeatherRadar).performClick();
        IntentForResult request;
        while ((request = shadowOf(Phone.app()).getNextStartedActivityForResult()).requestCode != 888) {
        }
        Activity radar = Phone.start(request.intent);
        assertSame(radar.findViewById(R.id.ll_ads_radar), AdConfig.mainBanner.getParent());
        // back on the main screen 90 s later, the advertisement page shows it again
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        Field lastResume = MainActivity.class.getDeclaredField("lastResumeTime");
        lastResume.setAccessible(true);
        lastResume.set(main, System.currentTimeMillis() - 90000);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        assertSame(main.getPager().findViewById(R.id.ll_ads_two), AdConfig.mainBanner.getParent());
    }

    private static MainActivity launch(Intent intent) throws Exception {
        MainActivity main = (MainActivity) Phone.start(intent);
        idle(0);
        return main;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the drawer's slide run to its end. */
    private static void settle(DrawerLayout drawer) {
        for (int i = 0; i < 50; i++) {
            idle(20);
            drawer.computeScroll();
        }
    }

    private static InterstitialAd backInterstitial(MainActivity main) throws Exception {
        Field field = MainActivity.class.getDeclaredField("interstitialAd");
        field.setAccessible(true);
        return (InterstitialAd) field.get(main);
    }

    private static View navigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation button");
    }

    /** The view with the id that is on screen. */
    private static View shown(MainActivity main, int id) {
        View view = find(main.getWindow().getDecorView(), id);
        assertNotNull(view);
        return view;
    }

    private static View find(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id && view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
