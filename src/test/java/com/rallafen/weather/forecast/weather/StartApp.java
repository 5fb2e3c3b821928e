package com.rallafen.weather.forecast.weather;

import android.app.Activity;
import android.view.View;

import com.ombre.forecast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the app as Android would, with Robolectric as the host and
 * the stand-in server, until the first place's page shows weather; prints the texts on screen and
 * saves target/start-screen.png. Not a test: surefire runs it only when named with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        Phone.startServer();
        Activity main = Phone.startMain();
        boolean shown = Phone.runUntil(() -> showsTemperature(main.getWindow().getDecorView()), 60000);
        System.out.println("== " + main.getClass().getSimpleName() + (shown ? "" : " (no weather shown within 60 s)"));
        System.out.print(Phone.texts(main.getWindow().getDecorView()));
        Phone.screenshot(main, "target/start-screen.png");
    }

    static boolean showsTemperature(View root) {
        return hasText(root, R.id.tvTemperature);
    }

    private static boolean hasText(View view, int id) {
        if (view.getId() == id && view instanceof android.widget.TextView) {
            return ((android.widget.TextView) view).getText().toString().matches(".*\\d.*");
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (hasText(((android.view.ViewGroup) view).getChildAt(i), id)) {
                    return true;
                }
            }
        }
        return false;
    }
}
