/*
 * Drives WeatherFetcher, LocationDetector and WeatherRequestHelper against a local WeatherStandIn
 * server. Before any request, each test writes that server's port into the weather.proxy.url and
 * weather.ipfind.url system properties. Recorder, the NetworkListener handed to each component,
 * turns every callback into one string, so a test compares the whole sequence of answers. Volley
 * delivers answers on the main looper, which awaitAnswers pumps. The timeout tests instead point
 * at a ServerSocket that listens but never replies, and advance the looper clock by ten seconds,
 * so only the component's own timer can end the request.
 */
package com.rallafen.weather.forecast.weather.network;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.Gson;
import com.rallafen.weather.forecast.weather.helpers.GsonHelper;
import com.rallafen.weather.forecast.weather.models.LocationNetwork;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.WeatherStandIn;

@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    /**
     * Location key for London's coordinates; the fetcher echoes it back in both its success and
     * its failure callbacks.
     */
    private static final String KEY = "51.5074,-0.1278";
    private final Recorder recorder = new Recorder();
    /**
     * Port of the live server, kept so a test can point back at it after redirecting to a silent
     * socket.
     */
    private int port;

    @Before
    public void startStandIn() throws Exception {
        // Port 0 lets the server take any free port, which start returns.
        port = WeatherStandIn.start(0);
        pointAt(port);
    }

    @After
    public void stopStandIn() {
        WeatherStandIn.stop();
        // Clearing both properties keeps the next test from reaching this test's stopped port.
        System.clearProperty("weather.proxy.url");
        System.clearProperty("weather.ipfind.url");
    }

    @Test
    public void forecastFetchedThroughWeatherFetcherParsesIntoWeatherEntity() throws Exception {
        WeatherFetcher fetcher = new WeatherFetcher(recorder);
        fetcher.setLocationKey(KEY);
        fetcher.fetchWeather(51.5074, -0.1278, 0);
        awaitAnswers(1);

        // Exactly one callback is expected: a success carrying the request type and the key set
        // above.
        assertEquals(Collections.singletonList("success WEATHER_REQUEST " + KEY), recorder.events);
        WeatherEntity entity = GsonHelper.fromJson(recorder.response, WeatherEntity.class);
        assertEquals("Europe/London", entity.getTimezone());
        // The forecast must hold at least two days of hourly points and a week of daily ones.
        assertTrue(entity.getHourly().getData().size() >= 48);
        assertTrue(entity.getDaily().getData().size() >= 7);
        assertTrue(entity.getCurrently().getSummary().length() > 0);
    }

    @Test
    public void locationDetectorIpPathYieldsCity() throws Exception {
        LocationDetector detector = new LocationDetector(recorder);
        detector.detectFromNetwork(RuntimeEnvironment.getApplication());
        awaitAnswers(1);

        assertEquals(Collections.singletonList("success CURRENT_LOCATION_IP "), recorder.events);
        assertEquals("London", new Gson().fromJson(recorder.response, LocationNetwork.class).getCity());
        // The detector drops its detecting flag once the answer is in, so it can be started again.
        assertFalse(detector.isDetecting());
    }

    @Test
    public void stoppedServerGivesOnFailureWithLocationKey() throws Exception {
        // Stopping the server first makes the connection fail outright, which the fetcher reports
        // as code -101 with the location key as its message.
        WeatherStandIn.stop();
        WeatherFetcher fetcher = new WeatherFetcher(recorder);
        fetcher.setLocationKey(KEY);
        fetcher.fetchWeather(51.5074, -0.1278, 0);
        awaitAnswers(1);

        assertEquals(Collections.singletonList("failure WEATHER_REQUEST -101 " + KEY), recorder.events);
        // the callback form reports the failed request as failed
        new WeatherRequestHelper().getTextWithCallback(UrlBuilder.buildApiKeyUrl(), "KEY", true,
                (succeeded, result) -> recorder.events.add("callback " + succeeded));
        // The callback's entry must arrive as the second event, after the failure above.
        awaitAnswers(2);
        assertEquals("callback false", recorder.events.get(1));
    }

    @Test
    public void fetcherTimeoutCancelsRequestAndFreesFetcher() throws Exception {
        WeatherFetcher fetcher = new WeatherFetcher(recorder);
        fetcher.setLocationKey(KEY);
        // Nothing calls accept() on this socket, so connections wait in its backlog with no reply,
        // and only the fetcher's timeout can end the request.
        try (ServerSocket silent = new ServerSocket(0)) {
            pointAt(silent.getLocalPort());
            fetcher.fetchWeather(51.5074, -0.1278, 0);
            // Ten seconds of fake main-looper time is enough for the fetcher's timeout to fire and
            // report the failure.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals(Collections.singletonList("failure WEATHER_REQUEST -101 " + KEY), recorder.events);
        }
        // The closed socket fails the request at once; a request left uncancelled would report it.
        awaitAnswers(2);
        // The wait above spends its full three seconds here; a count that is still one shows the
        // timed-out request never answered.
        assertEquals(1, recorder.events.size());

        pointAt(port);
        // The same fetcher succeeds on a new request after its timeout, so the timeout left it
        // free to fetch again.
        fetcher.fetchWeather(51.5074, -0.1278, 0);
        awaitAnswers(2);
        assertEquals("success WEATHER_REQUEST " + KEY, recorder.events.get(1));
    }

    @Test
    public void detectorTimeoutEndsDetecting() throws Exception {
        LocationDetector detector = new LocationDetector(recorder);
        try (ServerSocket silent = new ServerSocket(0)) {
            pointAt(silent.getLocalPort());
            detector.detectFromNetwork(RuntimeEnvironment.getApplication());
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        }

        // On a detection timeout the message is the detector's fixed text rather than a key.
        assertEquals(Collections.singletonList("failure CURRENT_LOCATION_IP -101 Detect current location failed."), recorder.events);
        assertFalse(detector.isDetecting());

        // the key request timed out: the next detection asks for a key again and finds the city
        pointAt(port);
        detector.detectFromNetwork(RuntimeEnvironment.getApplication());
        awaitAnswers(2);
        assertEquals("success CURRENT_LOCATION_IP ", recorder.events.get(1));
        // with the key kept, the IP lookup itself times out
        try (ServerSocket silent = new ServerSocket(0)) {
            // Only the IP lookup moves to the silent socket; the proxy, which serves the key,
            // stays live.
            System.setProperty("weather.ipfind.url", "http://localhost:" + silent.getLocalPort());
            detector.detectFromNetwork(RuntimeEnvironment.getApplication());
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
        assertEquals("failure CURRENT_LOCATION_IP -101 Detect current location failed.", recorder.events.get(2));
        assertFalse(detector.isDetecting());
    }

    /**
     * Both endpoints go to one port: the proxy at /api.php and the IP lookup at the root.
     */
    private static void pointAt(int port) {
        System.setProperty("weather.proxy.url", "http://localhost:" + port + "/api.php");
        System.setProperty("weather.ipfind.url", "http://localhost:" + port);
    }

    /** Volley answers on the main looper: idle it until the listener has heard n answers, or 3 s pass. */
    private void awaitAnswers(int n) throws InterruptedException {
        // 60 rounds of 50 ms give the 3 s cap; the sleep lets Volley's network thread finish and
        // post its answer before the next idle.
        for (int i = 0; i < 60 && recorder.events.size() < n; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /**
     * Keeps only the latest success body in response, while events keeps every callback in order
     * of arrival.
     */
    private static class Recorder implements NetworkListener {
        final List<String> events = new ArrayList<>();
        String response;

        @Override
        public void onSuccess(RequestType type, String response, String key) {
            this.response = response;
            events.add("success " + type + " " + key);
        }

        @Override
        public void onFailure(RequestType type, int code, String message) {
            events.add("failure " + type + " " + code + " " + message);
        }
    }
}
