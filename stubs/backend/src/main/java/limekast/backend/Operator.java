package limekast.backend;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The operator's routes, the stand-in for the maker's admin console (see stubs/README.md), and the
 * deployment settings they change: POST /admin/push sends one {@code <lkkast>} to a device or to all,
 * POST /admin/settings changes what the registration reply and the pushes after login read. A setting
 * not changed yet is the seed's ("settings" in seed.json).
 */
final class Operator {
    private static final String TABLE = "settings";

    private final Store store;
    private final Seed seed;
    private final XmppLink xmpp;

    Operator(Store store, Seed seed, XmppLink xmpp) {
        this.store = store;
        this.seed = seed;
        this.xmpp = xmpp;
    }

    String setting(String name) throws IOException {
        return store.load(TABLE).getProperty(name, seed.object("settings").optString(name, ""));
    }

    int number(String name) throws IOException {
        String value = setting(name);
        return value.matches("\\d+") ? Integer.parseInt(value) : 0;
    }

    /** POST /admin/settings (name=value…): stores each, after reset=1 all back to the seed's; answers the names. */
    void settings(HttpExchange exchange) throws IOException {
        Map<String, String> form = HttpApi.form(exchange);
        Properties settings = form.remove("reset") != null ? new Properties() : store.load(TABLE);
        settings.putAll(form);
        store.save(TABLE, settings);
        Backend.log("settings changed: %s", form);
        HttpApi.reply(exchange, 1, "Settings changed", new ArrayList<>(form.keySet()));
    }

    /** POST /admin/push (deviceid, or all=1; xml): pushes the {@code <lkkast>} to the device or to all. */
    void push(HttpExchange exchange) throws Exception {
        Map<String, String> form = HttpApi.form(exchange);
        String xml = form.getOrDefault("xml", "").trim();
        if (!xml.startsWith("<lkkast>") || !xml.endsWith("</lkkast>")) {
            HttpApi.reply(exchange, 0, "xml must be one <lkkast>…</lkkast>", null);
            return;
        }
        List<String> users = new ArrayList<>();
        if (form.containsKey("all")) {
            users.addAll(Devices.users(store));
        } else if (!form.getOrDefault("deviceid", "").isEmpty()) {
            users.add(Devices.userName(form.get("deviceid")));
        }
        for (String user : users) {
            xmpp.push(user, xml);
        }
        HttpApi.reply(exchange, users.isEmpty() ? 0 : 1, "Pushed to " + users.size() + " device(s)", users);
    }
}
