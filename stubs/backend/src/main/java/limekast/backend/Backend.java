package limekast.backend;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;

/**
 * Stand-in for the LimeKast backend, the maker's server, which can't be had (see stubs/README.md).
 * Logs in to prosody as lkserver, then serves the HTTP API on 127.0.0.1. Started by stubs/run.
 */
public final class Backend {

    public static void main(String[] args) throws Exception {
        Path runDir = Paths.get(setting("LIMEKAST_STUBS_DIR", System.getProperty("java.io.tmpdir") + "/limekast-stubs"));
        Store store = new Store(runDir.resolve("backend"));
        XmppLink xmpp = new XmppLink(setting("LIMEKAST_XMPP_DOMAIN", "localhost"),
                Integer.parseInt(setting("LIMEKAST_XMPP_PORT", "5222")),
                setting("LIMEKAST_SERVER_PASSWORD", "lkserver-stub"),
                setting("LIMEKAST_PROSODY_CONFIG", "stubs/prosody/prosody.cfg.lua"));
        HttpApi http = new HttpApi(Integer.parseInt(setting("LIMEKAST_HTTP_PORT", "18080")));
        Devices devices = new Devices(store, xmpp);

        // The app's XMPP message types (the <mtype> of its <lkkast> bodies): xmpp.on(mtype, handler).
        // The HTTP endpoints: http.route("METHOD /path", handler).
        http.route("GET /health", exchange -> HttpApi.send(exchange, 200, "text/plain", "ok\n"));
        http.route("POST /mobile/registration/device_registration", devices::register);

        xmpp.start();
        http.start();
        log("backend ready: http://127.0.0.1:%d, XMPP %s, data in %s", http.port(), xmpp.user(), store.dir());
    }

    /** A setting: the system property of that name, else the environment variable, else the fallback. */
    static String setting(String name, String fallback) {
        String value = System.getProperty(name, System.getenv(name));
        return value != null ? value : fallback;
    }

    static synchronized void log(String format, Object... args) {
        System.out.println(LocalTime.now().truncatedTo(ChronoUnit.MILLIS) + " " + String.format(format, args));
    }
}
