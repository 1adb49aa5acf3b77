package limekast.backend;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The registered devices (table "devices", keyed by the device's user name): the device registration
 * endpoint, which gives each device its HTTP and XMPP credentials and its prosody account, and the HTTP
 * Basic check that the other endpoints make against those credentials.
 */
final class Devices {
    static final String TABLE = "devices";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Store store;
    private final XmppLink xmpp;
    private final Operator operator;

    Devices(Store store, XmppLink xmpp, Operator operator) {
        this.store = store;
        this.xmpp = xmpp;
        this.operator = operator;
    }

    /**
     * POST /mobile/registration/device_registration (deviceid, key, tag, platform, appcode): registers the
     * device on its first call, makes sure its prosody account has the stored password, and answers its
     * credentials; the same device id always gets the same ones. The requirement flags and the search mode
     * are the deployment's settings now; the registration status is the one the device got when it first
     * registered (the "regstatus" setting then, with "regstatustext" as the text of a pending one).
     */
    synchronized void register(HttpExchange exchange) throws Exception {
        Map<String, String> form = HttpApi.form(exchange);
        String deviceId = form.getOrDefault("deviceid", "");
        if (deviceId.isEmpty() || form.getOrDefault("key", "").isEmpty()) {
            HttpApi.reply(exchange, 0, "deviceid and key are required", null);
            return;
        }
        String user = userName(deviceId);
        Properties devices = store.load(TABLE);
        boolean known = devices.containsKey(user + ".deviceid");
        if (!known) {
            devices.setProperty(user + ".deviceid", deviceId);
            devices.setProperty(user + ".authpassword", newPassword());
            devices.setProperty(user + ".xmpppassword", newPassword());
            devices.setProperty(user + ".regstatus", String.valueOf(operator.number("regstatus")));
            for (String field : new String[] {"tag", "platform", "appcode"}) {
                devices.setProperty(user + "." + field, form.getOrDefault(field, ""));
            }
        }
        xmpp.createAccount(user, devices.getProperty(user + ".xmpppassword"));
        if (!known) {
            store.save(TABLE, devices);
        }
        Backend.log("device %s %s as %s", deviceId, known ? "registered again" : "registered", user);

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("authuser", user);
        data.put("authpassword", devices.getProperty(user + ".authpassword"));
        data.put("xmppuser", user);
        data.put("xmpppassword", devices.getProperty(user + ".xmpppassword"));
        // 1: registered and approved (the app's ScreenRouter sets 1 once pending status 5 clears; 3-6 are pending)
        int status = Integer.parseInt(devices.getProperty(user + ".regstatus", "1"));
        data.put("regstatus", status);
        for (String setting : new String[] {"mobilereq", "mobilemandatory", "emailreq", "emailmandatory", "locationreq", "rolereq", "searchmode"}) {
            data.put(setting, operator.number(setting));
        }
        String text = status == 1 ? (known ? "Device already registered" : "Device registered") : operator.setting("regstatustext");
        HttpApi.reply(exchange, 1, text, data);
    }

    /**
     * The user name of the registered device whose HTTP Basic credentials the request carries; otherwise
     * answers 401 with a Basic challenge (the app's clients that do not send them first wait for it) and
     * returns null.
     */
    String authorizedUser(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                    StandardCharsets.UTF_8).split(":", 2);
            String password = credentials.length == 2 ? store.load(TABLE).getProperty(credentials[0] + ".authpassword") : null;
            if (password != null && password.equals(credentials[1])) {
                return credentials[0];
            }
        }
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"LimeKast\"");
        HttpApi.send(exchange, 401, "text/plain", "not authorized\n");
        return null;
    }

    /** The user names of all registered devices. */
    static List<String> users(Store store) throws IOException {
        List<String> users = new ArrayList<>();
        for (String key : store.load(TABLE).stringPropertyNames()) {
            if (key.endsWith(".deviceid")) {
                users.add(key.substring(0, key.length() - ".deviceid".length()));
            }
        }
        return users;
    }

    /**
     * The device's user name, the local part of its JID: the device id itself when it is one already
     * (the app's ids are UUIDs), else the id made one, with a part of its hash so that ids stay apart.
     */
    static String userName(String deviceId) throws NoSuchAlgorithmException {
        String name = deviceId.toLowerCase().replaceAll("[^a-z0-9-]", "_");
        if (name.equals(deviceId) && !name.equals(XmppLink.SERVER_USER)) {
            return name;
        }
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(deviceId.getBytes(StandardCharsets.UTF_8));
        return name + "-" + HexFormat.of().formatHex(hash, 0, 4);
    }

    private static String newPassword() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }
}
