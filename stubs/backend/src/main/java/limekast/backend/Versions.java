package limekast.backend;

import java.io.IOException;
import java.util.Properties;
import org.jivesoftware.smack.packet.Message;

/**
 * The app's version and liveness (see stubs/README.md): after each login the form script bundle
 * (JS_SCRIPT_UPDATE, the "jsscript" file at its "jsversion") and, when the operator set a "minversion",
 * MIN_VERSION_SUPPORTED with its "verexpdate"; the answers to the operator's PING (mtype 7 PONG) and VERSION
 * (mtype 8 APP_VER) are kept per device, and a version below the minimum gets MIN_VERSION_SUPPORTED.
 */
final class Versions {
    private final Store store;
    private final Seed seed;
    private final XmppLink xmpp;
    private final Operator operator;

    Versions(Store store, Seed seed, XmppLink xmpp, Operator operator) {
        this.store = store;
        this.seed = seed;
        this.xmpp = xmpp;
        this.operator = operator;
    }

    void afterLogin(String user) throws Exception {
        xmpp.push(user, XmppLink.lkkast("JS_SCRIPT_UPDATE", "url", seed.url(operator.setting("jsscript")),
                "version", operator.setting("jsversion")));
        if (operator.number("minversion") > 0) {
            pushMinimum(user);
        }
    }

    private void pushMinimum(String user) throws Exception {
        xmpp.push(user, XmppLink.lkkast("MIN_VERSION_SUPPORTED", "minversion", operator.number("minversion"),
                "verexpdate", operator.setting("verexpdate")));
    }

    /** mtype 7 (dater, dates, deviceid): the device answered the PING of dater at dates. */
    void pong(Message message, String body) throws Exception {
        record(Channels.sender(message), "pong", Channels.text(body, "dater") + " " + Channels.text(body, "dates"));
    }

    /** mtype 8 (dater, dates, deviceid, version, platform): the installed version; below the minimum it is told. */
    void appVersion(Message message, String body) throws Exception {
        String user = Channels.sender(message);
        long version = Channels.number(body, "version");
        record(user, "version", version + " " + Channels.text(body, "platform"));
        if (version < operator.number("minversion")) {
            pushMinimum(user);
        }
    }

    private void record(String user, String field, String value) throws IOException {
        Properties table = store.load(Devices.TABLE);
        table.setProperty(user + "." + field, value);
        store.save(Devices.TABLE, table);
        Backend.log("device %s: %s %s", user, field, value);
    }
}
