package com.rallafen.weather.forecast.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.models.location.Address;
import com.rallafen.weather.forecast.weather.models.location.Geometry;
import com.rallafen.weather.forecast.weather.models.location.Location;
import com.rallafen.weather.forecast.weather.network.BaseApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.WeatherStandIn;

/**
 * Plays the phone's part around the app under Robolectric: the stand-in server, the activities,
 * services and jobs that the app starts, and the main looper.
 */
public class Phone {
    private static final List<Intent> queuedWork = new ArrayList<>();
    private static final List<Thread> runningJobs = new ArrayList<>();
    private static final Map<Class<?>, Thread> lastJobs = new HashMap<>();
    private static Application owner;

    /** Forgets the work of an earlier test's app and stops its jobs and its network answers. */
    private static void forgetEarlierApp() {
        if (owner != app()) {
            if (owner instanceof BaseApplication) {
                ((BaseApplication) owner).getRequestQueue().cancelAll(request -> true);
            }
            owner = app();
            queuedWork.clear();
            runningJobs.forEach(Thread::interrupt);
            runningJobs.clear();
            lastJobs.clear();
        }
    }

    /** Records the work that JobIntentService.enqueueWork hands to the job scheduler. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobRecorder extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            synchronized (queuedWork) {
                forgetEarlierApp();
                queuedWork.add(new Intent(work.getIntent()).setComponent(job.getService()));
            }
            return super.enqueue(job, work);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in server on a free port and points the app's two hosts at it. */
    public static int startServer() throws IOException {
        synchronized (queuedWork) {
            forgetEarlierApp();
        }
        int port = WeatherStandIn.start(0);
        System.setProperty("weather.proxy.url", "http://localhost:" + port + "/api.php");
        System.setProperty("weather.ipfind.url", "http://localhost:" + port);
        return port;
    }

    /** Launches the manifest's launcher entry. */
    public static Activity launch() throws Exception {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent);
    }

    /** Launches the app and passes the units screen that a first run shows: the main screen. */
    public static MainActivity startMain() throws Exception {
        View done = launch().findViewById(R.id.btn_setting_done);
        if (done != null) {
            done.performClick();
        }
        return (MainActivity) nextActivity();
    }

    /** A place as the app keeps it after a search: a name and its coordinates. */
    public static Address place(String name, double lat, double lng) {
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Starts the activity that the app asked for last, or returns null. */
    public static Activity nextActivity() throws Exception {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : start(intent);
    }

    /** Idles the main looper and runs what the app starts, until done is true or the time is up. */
    public static boolean runUntil(BooleanSupplier done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /**
     * Plays the screen: 16 ms frames, each drawing the window, which runs the views' animations,
     * until done is true or the time is up.
     */
    public static boolean frames(Activity activity, BooleanSupplier done, long millis) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (long time = 0; time < millis; time += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Runs the services started by startService and the work enqueued for job services. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        }
        List<Intent> work;
        synchronized (queuedWork) {
            forgetEarlierApp();
            work = new ArrayList<>(queuedWork);
            queuedWork.clear();
        }
        for (Intent item : work) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(item.getComponent().getClassName());
            ServiceController<? extends Service> controller = Robolectric.buildService(cls, item).create();
            Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            onHandleWork.setAccessible(true);
            // as in JobIntentService, a service's work items run one after the other
            Thread previous = lastJobs.get(cls);
            Thread job = new Thread(() -> {
                try {
                    if (previous != null) {
                        previous.join();
                    }
                    onHandleWork.invoke(controller.get(), item);
                } catch (InterruptedException | ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            });
            job.start();
            runningJobs.add(job);
            lastJobs.put(cls, job);
        }
    }

    /** True while a job started by runStartedServices is still working. */
    public static boolean jobsRunning() {
        runningJobs.removeIf(job -> !job.isAlive());
        return !runningJobs.isEmpty();
    }

    /** The texts of the text views shown on screen under the view, one per line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, String file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
