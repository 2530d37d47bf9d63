/*
 * Stand-in for the vendor's tracker server, which can't be had here: a small HTTPS server on the
 * JDK's HttpsServer that answers the app's calls from an in-memory state, seeded from
 * stubs/data.json (users, trackers by IMEI, cameras and the firmware version on offer). It serves
 * the app's API under /4gapp/v1609 and the firmware calls under /ota; the web app's pages are not
 * rebuilt. Its certificate for localhost is stubs/localhost.p12 (password changeit).
 *
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=stubs.TrackerServer -Dexec.classpathScope=test
 * (port from the system property carprotec.server, https://localhost:18443 unless set).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TrackerServer {

    public static final String DEFAULT_ADDRESS = "https://localhost:18443";
    private static final String API = "/4gapp/v1609";
    private static final File DIR = new File(System.getProperty("carprotec.stubs", "stubs"));

    private static HttpsServer server;
    private static JSONObject state;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Tracker stand-in listening on " + address());
    }

    public static String address() {
        return System.getProperty("carprotec.server", DEFAULT_ADDRESS);
    }

    /** Starts the server once, on the port of carprotec.server, and seeds its state. */
    public static synchronized void start() throws Exception {
        reset();
        if (server != null) {
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, "localhost.p12"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("localhost", URI.create(address()).getPort()), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", TrackerServer::handle);
        server.start();
    }

    /** Stops the server, so the app finds it unreachable until start() runs again. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Seeds the state again from data.json. */
    public static synchronized void reset() throws IOException, JSONException {
        state = new JSONObject(new String(Files.readAllBytes(new File(DIR, "data.json").toPath()), StandardCharsets.UTF_8));
    }

    public static synchronized JSONObject user(String userid) throws JSONException {
        JSONArray users = state.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("userid").equals(userid)) {
                return user;
            }
        }
        return null;
    }

    public static synchronized JSONObject tracker(String imei) throws JSONException {
        return state.getJSONObject("trackers").optJSONObject(imei);
    }

    public static synchronized JSONObject camera(String imei) throws JSONException {
        return state.getJSONObject("cameras").optJSONObject(imei);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body = "";
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            synchronized (TrackerServer.class) {
                body = answer(path.startsWith(API) ? path.substring(API.length()) : path, params);
            }
            if (body == null) {
                status = 404;
                body = "";
            }
        } catch (IllegalArgumentException e) {
            status = 403;
        } catch (JSONException | RuntimeException e) {
            status = 500;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The answer to one call, from and on the state: null for an unknown user, tracker or path
     * (404); IllegalArgumentException for a wrong old password (403).
     */
    private static String answer(String path, Map<String, String> p) throws JSONException {
        JSONObject tracker = tracker(p.getOrDefault("imei", ""));
        switch (path) {
            case "/API/checkuserlogin.php": {
                JSONArray found = new JSONArray();
                JSONObject user = login(p.getOrDefault("user", ""));
                if (user != null && user.getString("password").equals(p.getOrDefault("pwd", ""))) {
                    found.put(userRecord(user));
                }
                return new JSONObject().put("trackeruser", found).toString();
            }
            case "/scripts/getuserdata.php": {
                JSONObject user = user(p.getOrDefault("userid", ""));
                JSONArray found = new JSONArray();
                if (user != null) {
                    found.put(userRecord(user));
                }
                return new JSONObject().put("trackeruser", found).toString();
            }
            case "/scripts/emailexist.php": {
                JSONArray users = state.getJSONArray("users");
                for (int i = 0; i < users.length(); i++) {
                    JSONObject other = users.getJSONObject(i);
                    if (!other.getString("userid").equals(p.getOrDefault("userid", ""))
                            && other.getString("email").equalsIgnoreCase(p.getOrDefault("email", ""))) {
                        return "1";
                    }
                }
                return "0";
            }
            case "/scripts/getimeibyid.php": {
                JSONArray found = new JSONArray();
                String id = p.getOrDefault("trackerid", "");
                for (Iterator<String> imeis = state.getJSONObject("trackers").keys(); imeis.hasNext(); ) {
                    String imei = imeis.next();
                    if ((id.length() == 6 || id.length() == 8) && imei.endsWith(id)) {
                        found.put(new JSONObject().put("row", found.length() + 1).put("imei", imei));
                    }
                }
                return new JSONObject().put("tracker", found).toString();
            }
            case "/scripts/gettrackerdata.php": {
                JSONArray found = new JSONArray();
                if (tracker != null) {
                    found.put(new JSONObject().put("row", 1).put("imei", p.getOrDefault("imei", ""))
                            .put("pair_list", tracker.getString("pair_list"))
                            .put("siren_enable", tracker.getString("siren_enable"))
                            .put("carpro_version", tracker.getString("carpro_version")));
                }
                return new JSONObject().put("tracker", found).toString();
            }
            case "/ota/firmware/carprotec/getotaversion.php":
                return state.getString("ota_version");
        }
        JSONObject user = user(p.containsKey("userid") ? p.getOrDefault("userid", "") : p.getOrDefault("user", ""));
        switch (path) {
            case "/API/updateToken.php":
                if (p.getOrDefault("user", "").isEmpty()) {
                    // A logged-out device: its token no longer reaches the user who held it.
                    JSONArray users = state.getJSONArray("users");
                    for (int i = 0; i < users.length(); i++) {
                        if (users.getJSONObject(i).getString("token").equals(p.getOrDefault("token", ""))) {
                            users.getJSONObject(i).put("token", "");
                        }
                    }
                    return "";
                }
                if (user == null) return null;
                user.put("token", p.getOrDefault("token", "")).put("sound", p.getOrDefault("sound", ""))
                        .put("sendpush", p.getOrDefault("sendpush", user.optString("sendpush")));
                return "";
            case "/scripts/updatedata.php":
                if (user == null) return null;
                user.put("send_email", p.getOrDefault("sendmail", "")).put("send_sms", p.getOrDefault("sendsms", ""))
                        .put("send_gps_info", p.getOrDefault("sendgps", ""))
                        .put("email1", p.getOrDefault("mail1", "")).put("email2", p.getOrDefault("mail2", ""))
                        .put("sms1", p.getOrDefault("sms1", "")).put("sms2", p.getOrDefault("sms2", ""));
                return "";
            case "/scripts/updateuserdata.php":
                if (user == null) return null;
                user.put("prename", p.getOrDefault("prename", "")).put("name", p.getOrDefault("surname", "")).put("email", p.getOrDefault("email", ""));
                return "";
            case "/scripts/updatepassword.php":
                if (user == null) return null;
                if (!user.getString("password").equals(p.getOrDefault("oldpwd", ""))) {
                    throw new IllegalArgumentException("wrong old password");
                }
                user.put("password", p.getOrDefault("pwd", ""));
                return "";
            case "/scripts/updatecameraname.php": {
                JSONObject camera = camera(p.getOrDefault("imei", ""));
                if (camera == null) return null;
                camera.put("name", p.getOrDefault("cname", ""));
                return "";
            }
            case "/scripts/removetracker.php": {
                if (user == null) return null;
                JSONArray trackers = user.getJSONArray("trackers");
                for (int i = 0; i < trackers.length(); i++) {
                    if (trackers.getString(i).equals(p.getOrDefault("tracker", ""))) {
                        trackers.remove(i);
                        return "";
                    }
                }
                return null;
            }
            case "/scripts/addnewtracker.php":
                if (user == null || tracker == null || user.getJSONArray("trackers").length() >= 3) return null;
                user.getJSONArray("trackers").put(p.getOrDefault("imei", ""));
                return "";
        }
        if (tracker == null) {
            return null;
        }
        switch (path) {
            case "/scripts/updatetrackername.php":
                tracker.put("name", p.getOrDefault("tname", ""));
                return "";
            case "/scripts/updatetrackermarker.php":
                tracker.put("marker", p.getOrDefault("marker", ""));
                return "";
            case "/scripts/updatesensor.php":
                tracker.getJSONObject("sensors").put(p.getOrDefault("sid", ""),
                        new JSONObject().put("name", p.getOrDefault("sname", "")).put("type", p.getOrDefault("stype", "")));
                return "";
            case "/scripts/updatenote.php":
                if (p.getOrDefault("note", "").isEmpty()) {
                    tracker.getJSONObject("notes").remove(p.getOrDefault("noteid", ""));
                } else {
                    tracker.getJSONObject("notes").put(p.getOrDefault("noteid", ""), p.getOrDefault("note", ""));
                }
                return "";
            case "/scripts/deletetrackerhistory.php":
                tracker.put("history", new JSONArray());
                return "";
            case "/scripts/sendsetcarprotec2.php":
                if ("set_default".equals(p.getOrDefault("param", ""))) {
                    tracker.put("pair_list", "");
                } else if ("siren_enable".equals(p.getOrDefault("param", ""))) {
                    tracker.put("siren_enable", p.getOrDefault("value", ""));
                }
                return "";
            case "/scripts/sendgetallpaircarprotec2.php":
                return "";
            case "/ota/firmware/carprotec/startotacarprotec.php":
                tracker.put("ota_pending", state.getString("ota_version"));
                return "";
            case "/scripts/sendgetcarprotec2.php":
                // The tracker reports its state; after an OTA start it runs the version on offer.
                if (tracker.has("ota_pending")) {
                    tracker.put("carpro_version", tracker.remove("ota_pending"));
                }
                return "";
        }
        return null;
    }

    /** The user whose name, e-mail or id is given, ignoring case. */
    private static JSONObject login(String name) throws JSONException {
        JSONArray users = state.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("username").equalsIgnoreCase(name) || user.getString("email").equalsIgnoreCase(name)
                    || user.getString("userid").equals(name)) {
                return user;
            }
        }
        return null;
    }

    private static JSONObject userRecord(JSONObject user) throws JSONException {
        JSONObject record = new JSONObject().put("row", 1);
        for (String key : new String[] {"username", "userid", "email", "name", "prename", "send_email",
                "send_sms", "send_gps_info", "email1", "email2", "sms1", "sms2"}) {
            record.put(key, user.getString(key));
        }
        JSONArray trackers = user.getJSONArray("trackers");
        for (int i = 0; i < 3; i++) {
            record.put("tracker0" + (i + 1), i < trackers.length() ? trackers.getString(i) : "");
        }
        return record;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }
}
