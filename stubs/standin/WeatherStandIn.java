/*
 * Local stand-in for the weather proxy (api.php) and for the IP-lookup service (/me?auth=KEY),
 * on the plain JDK. Every answer is computed from the request: the weather from latitude, season
 * and the hour at the place, the places from the city table cities.csv beside this file.
 * Run from the project root: java stubs/standin/WeatherStandIn.java [port] [city for the IP lookup]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WeatherStandIn {
    private static final String[] SUMMARY = {"clear-day", "Clear", "clear-night", "Clear", "partly-cloudy-day", "Partly Cloudy",
            "partly-cloudy-night", "Partly Cloudy", "cloudy", "Overcast", "rain", "Rain", "snow", "Snow", "sleet", "Sleet",
            "wind", "Windy", "fog", "Foggy"};
    private static List<String[]> cities;
    private static HttpServer server;

    public static void main(String[] args) throws IOException {
        if (args.length > 1) {
            System.setProperty("standin.city", args[1]);
        }
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Weather stand-in on port " + port + ": -Dweather.proxy.url=http://localhost:" + port
                + "/api.php -Dweather.ipfind.url=http://localhost:" + port);
    }

    /** Starts the server on the port (0: a free one) and returns the port it listens on. */
    public static synchronized int start(int port) throws IOException {
        if (cities == null) {
            cities = loadCities();
        }
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", WeatherStandIn::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static List<String[]> loadCities() throws IOException {
        Path path = Paths.get(System.getProperty("standin.cities", "stubs/standin/cities.csv"));
        InputStream in = Files.exists(path) ? Files.newInputStream(path) : WeatherStandIn.class.getResourceAsStream("cities.csv");
        List<String[]> list = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            reader.readLine();
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.trim().isEmpty()) {
                    list.add(line.split(","));
                }
            }
        }
        return list;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json";
        String body;
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/me") && !validKey(query.get("auth"))) {
                status = 401;
                body = "invalid auth key";
            } else if (path.endsWith("/me")) {
                // An IP lookup places the caller by address, but this one only echoes the address.
                // It always answers with the city named by the standin.city property, or London by
                // default. If no row matches that name, it answers with the first row of the
                // table.
                String[] c = cities.get(0);
                for (String[] city : cities) {
                    if (city[0].equalsIgnoreCase(System.getProperty("standin.city", "London"))) {
                        c = city;
                    }
                }
                body = json(obj("ip_address", exchange.getRemoteAddress().getAddress().getHostAddress(), "country", c[2],
                        "country_code", c[3], "city", c[0], "region", c[1], "latitude", Double.parseDouble(c[4]),
                        "longitude", Double.parseDouble(c[5]), "timezone", c[6]));
            } else if (path.endsWith("/api.php")) {
                String plain = new String(Base64.getUrlDecoder().decode(query.get("param")), StandardCharsets.UTF_8);
                int at = plain.indexOf("request=");
                Map<String, String> head = query(plain.substring(0, at));
                String request = plain.substring(at + "request=".length());
                String[] args = request.substring(request.lastIndexOf('/') + 1).split(",");
                switch (head.get("type")) {
                    case "1":
                        type = "text/plain";
                        body = keyFor(head.get("app_id"));
                        break;
                    case "2":
                        body = json(forecast(Double.parseDouble(args[0]), Double.parseDouble(args[1]), System.currentTimeMillis() / 1000, false));
                        break;
                    case "5":
                        body = json(forecast(Double.parseDouble(args[0]), Double.parseDouble(args[1]), Long.parseLong(args[2]), true));
                        break;
                    case "4":
                        body = json(geocode(query(request.substring(request.indexOf('?') + 1))));
                        break;
                    default:
                        throw new IllegalArgumentException("unknown type " + head.get("type"));
                }
            } else {
                status = 404;
                body = "not found";
            }
        } catch (RuntimeException e) {
            status = 400;
            body = "bad request: " + e;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IOException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return map;
    }

    // The IP-lookup key names the app id and carries a digest of it, so it stays valid across restarts.
    private static String keyFor(String appId) {
        String id = Base64.getUrlEncoder().withoutPadding().encodeToString(appId.getBytes(StandardCharsets.UTF_8));
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(("stand-in:" + appId).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(id).append('.');
            for (int i = 0; i < 8; i++) {
                hex.append(String.format("%02x", digest[i]));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean validKey(String key) {
        try {
            String id = new String(Base64.getUrlDecoder().decode(key.substring(0, key.indexOf('.'))), StandardCharsets.UTF_8);
            return keyFor(id).equals(key);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static Map<String, Object> geocode(Map<String, String> q) {
        List<Object> results = new ArrayList<>();
        if (q.containsKey("latlng")) {
            String[] ll = q.get("latlng").split(",");
            double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]);
            // The reverse lookup gives at most one result: the nearest table city. It matches even
            // when that city is up to 1500 km away, so the answer is a locality, never the exact
            // place at the point.
            String[] c = nearest(lat, lng);
            if (distanceKm(lat, lng, c) < 1500) {
                results.add(place(c));
            }
        } else {
            // The forward lookup matches only the city names of the table, not regions, countries
            // or streets. A city matches when the address contains its name, or when its name
            // starts with the whole address. For example, "lon" matches London, and "London, UK"
            // matches it too. An empty address matches nothing.
            String address = q.getOrDefault("address", "").trim().toLowerCase();
            for (String[] c : cities) {
                String name = c[0].toLowerCase();
                if (!address.isEmpty() && (address.contains(name) || name.startsWith(address))) {
                    results.add(place(c));
                }
            }
        }
        return obj("results", results, "status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
    }

    private static Map<String, Object> place(String[] c) {
        return obj("address_components", Arrays.asList(
                        obj("long_name", c[0], "short_name", c[0], "types", Arrays.asList("locality", "political")),
                        obj("long_name", c[1], "short_name", c[1], "types", Arrays.asList("administrative_area_level_1", "political")),
                        obj("long_name", c[2], "short_name", c[3], "types", Arrays.asList("country", "political"))),
                "formatted_address", c[0] + ", " + c[2],
                "geometry", obj("location", obj("lat", Double.parseDouble(c[4]), "lng", Double.parseDouble(c[5])), "location_type", "APPROXIMATE"),
                "place_id", c[3] + ":" + c[0], "types", Arrays.asList("locality", "political"));
    }

    private static String[] nearest(double lat, double lng) {
        return cities.stream().min(Comparator.comparingDouble(c -> distanceKm(lat, lng, c))).get();
    }

    private static double distanceKm(double lat, double lng, String[] c) {
        double la = Math.toRadians(Double.parseDouble(c[4])), lb = Math.toRadians(lat);
        double dLng = Math.toRadians(Double.parseDouble(c[5]) - lng);
        double h = Math.pow(Math.sin((la - lb) / 2), 2) + Math.cos(la) * Math.cos(lb) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** A forecast from the time asked, or (timeMachine) the hours of the day that holds it. */
    private static Map<String, Object> forecast(double lat, double lng, long time, boolean timeMachine) {
        String[] city = nearest(lat, lng);
        int hours = (int) Math.round(lng / 15);
        // A point within 1000 km of a table city takes that city's time zone. Any other point gets
        // a whole-hour Etc/GMT zone from its longitude rather than the zone in force there. For
        // example, lng -75 gives hours -5 and "Etc/GMT+5", which is UTC-5 because Etc names invert
        // the sign.
        String zone = distanceKm(lat, lng, city) < 1000 ? city[6] : hours == 0 ? "Etc/GMT" : "Etc/GMT" + (hours > 0 ? "-" : "+") + Math.abs(hours);
        int offset = ZoneId.of(zone).getRules().getOffset(Instant.ofEpochSecond(time)).getTotalSeconds();
        long midnight = time - Math.floorMod(time + offset, 86400L);
        List<Object> hourly = new ArrayList<>(), daily = new ArrayList<>();
        long first = timeMachine ? midnight : time - Math.floorMod(time, 3600L);
        for (int i = 0; i < (timeMachine ? 24 : 49); i++) {
            hourly.add(point(lat, lng, first + i * 3600L, offset));
        }
        for (int i = 0; i < (timeMachine ? 1 : 8); i++) {
            daily.add(day(lat, lng, midnight + i * 86400L, offset));
        }
        Map<String, Object> now = point(lat, lng, time, offset);
        return obj("latitude", lat, "longitude", lng, "timezone", zone, "offset", offset / 3600.0, "currently", now,
                "hourly", obj("summary", now.get("summary"), "icon", now.get("icon"), "data", hourly),
                "daily", obj("summary", ((Map<?, ?>) daily.get(0)).get("summary"), "icon", ((Map<?, ?>) daily.get(0)).get("icon"), "data", daily),
                "flags", obj("units", "us"));
    }

    /** The weather at one place and moment, in US units. */
    private static Map<String, Object> point(double lat, double lng, long t, int offset) {
        LocalDateTime local = LocalDateTime.ofEpochSecond(t, 0, ZoneOffset.ofTotalSeconds(offset));
        double hour = local.getHour() + local.getMinute() / 60.0;
        double season = Math.cos(2 * Math.PI * (local.getDayOfYear() - 200) / 365.25) * Math.signum(lat);
        double cloud = clamp(0.5 + 0.3 * Math.sin(lat * 1.7 + lng * 0.9 + t / 86400.0 * 1.1) + 0.25 * Math.sin(lng * 0.5 + t / 21600.0));
        double sun = sunElevation(lat, local.getDayOfYear(), hour + lng / 15 - offset / 3600.0);
        double tempC = 27 - 0.006 * lat * lat + 0.15 * Math.abs(lat) * season + 5 * (1 - 0.5 * cloud) * Math.cos(2 * Math.PI * (hour - 15) / 24);
        double temp = tempC * 9 / 5 + 32;
        double humidity = clamp(0.35 + 0.55 * cloud);
        double wind = 4 + 10 * Math.abs(Math.sin(lat * 0.3 - lng * 0.2 + t / 43200.0)) + 3 * cloud;
        double precip = cloud > 0.8 ? (cloud - 0.8) * 0.5 : 0;
        double apparent = temp <= 50 && wind > 3 ? 35.74 + 0.6215 * temp - 35.75 * Math.pow(wind, 0.16) + 0.4275 * temp * Math.pow(wind, 0.16)
                : temp >= 80 ? temp + (humidity - 0.4) * 15 : temp;
        String icon = precip > 0 ? (temp <= 32 ? "snow" : temp <= 35 ? "sleet" : "rain") : cloud > 0.75 && wind < 6 ? "fog"
                : wind >= 15 ? "wind" : cloud > 0.7 ? "cloudy" : (cloud > 0.35 ? "partly-cloudy-" : "clear-") + (sun > 0 ? "day" : "night");
        Map<String, Object> p = obj("time", t, "summary", summary(icon), "icon", icon, "precipIntensity", precip,
                "precipProbability", clamp((cloud - 0.55) / 0.45), "temperature", temp, "apparentTemperature", apparent,
                "dewPoint", (tempC - (1 - humidity) * 20) * 9 / 5 + 32, "humidity", humidity,
                "pressure", Math.round((1013 + 12 * Math.cos(lat * 0.1 + t / 172800.0) - 8 * (cloud - 0.5)) * 100) / 100.0, "windSpeed", wind, "windGust", wind * 1.5,
                "windBearing", Math.floorMod((long) (lng * 7 + t / 1200.0), 360L), "cloudCover", cloud,
                "uvIndex", Math.max(0, Math.round(11 * sun * (1 - 0.5 * cloud))), "visibility", 10 - 6 * cloud);
        if (precip > 0) {
            p.put("precipType", icon);
        }
        return p;
    }

    private static Map<String, Object> day(double lat, double lng, long midnight, int offset) {
        List<Map<String, Object>> hours = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            hours.add(point(lat, lng, midnight + i * 3600L, offset));
        }
        Map<String, Object> noon = hours.get(13), max = maxBy(hours, "temperature", 1), min = maxBy(hours, "temperature", -1);
        Map<String, Object> wet = maxBy(hours, "precipIntensity", 1), uv = maxBy(hours, "uvIndex", 1);
        Map<String, Object> d = new LinkedHashMap<>(num(wet, "precipIntensity") > 0 ? wet : noon);
        int dayOfYear = LocalDateTime.ofEpochSecond(midnight, 0, ZoneOffset.ofTotalSeconds(offset)).getDayOfYear();
        double decl = Math.toRadians(23.44 * Math.sin(2 * Math.PI * (284 + dayOfYear) / 365));
        double halfDay = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, -Math.tan(Math.toRadians(lat)) * Math.tan(decl))))) / 15;
        double solarNoon = 12 - lng / 15 + offset / 3600.0;
        d.remove("apparentTemperature");
        d.remove("temperature");
        d.put("time", midnight);
        d.put("sunriseTime", midnight + Math.round((solarNoon - halfDay) * 3600));
        d.put("sunsetTime", midnight + Math.round((solarNoon + halfDay) * 3600));
        d.put("moonPhase", ((midnight - 947182440L) / 2551443.0) % 1);
        d.put("precipIntensityMax", num(wet, "precipIntensity"));
        d.put("temperatureHigh", max.get("temperature"));
        d.put("temperatureHighTime", max.get("time"));
        d.put("temperatureLow", min.get("temperature"));
        d.put("temperatureLowTime", min.get("time"));
        d.put("apparentTemperatureHigh", max.get("apparentTemperature"));
        d.put("apparentTemperatureLow", min.get("apparentTemperature"));
        d.put("uvIndex", uv.get("uvIndex"));
        d.put("uvIndexTime", uv.get("time"));
        d.put("temperatureMin", min.get("temperature"));
        d.put("temperatureMinTime", min.get("time"));
        d.put("temperatureMax", max.get("temperature"));
        d.put("temperatureMaxTime", max.get("time"));
        d.put("apparentTemperatureMin", min.get("apparentTemperature"));
        d.put("apparentTemperatureMax", max.get("apparentTemperature"));
        return d;
    }

    /** Sine of the sun's elevation at a latitude, day of the year and local solar hour. */
    private static double sunElevation(double lat, int dayOfYear, double solarHour) {
        double decl = Math.toRadians(23.44 * Math.sin(2 * Math.PI * (284 + dayOfYear) / 365));
        double phi = Math.toRadians(lat);
        return Math.sin(phi) * Math.sin(decl) + Math.cos(phi) * Math.cos(decl) * Math.cos(Math.toRadians(15 * (solarHour - 12)));
    }

    private static Map<String, Object> maxBy(List<Map<String, Object>> list, String key, int sign) {
        return list.stream().max(Comparator.comparingDouble(m -> sign * num(m, key))).get();
    }

    private static double num(Map<String, Object> m, String key) {
        return ((Number) m.get(key)).doubleValue();
    }

    private static String summary(String icon) {
        for (int i = 0; i < SUMMARY.length; i += 2) {
            if (SUMMARY[i].equals(icon)) {
                return SUMMARY[i + 1];
            }
        }
        return icon;
    }

    private static double clamp(double v) {
        return Math.max(0, Math.min(1, v));
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String json(Object o) {
        if (o instanceof Map) {
            StringBuilder b = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                b.append(b.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return b.append('}').toString();
        }
        if (o instanceof List) {
            StringBuilder b = new StringBuilder("[");
            for (Object item : (List<?>) o) {
                b.append(b.length() > 1 ? "," : "").append(json(item));
            }
            return b.append(']').toString();
        }
        if (o instanceof Double) {
            double r = Math.round((Double) o * 10000) / 10000.0;
            return r == Math.rint(r) ? String.valueOf((long) r) : String.valueOf(r);
        }
        if (o instanceof Number) {
            return o.toString();
        }
        return o == null ? "null" : "\"" + o.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
