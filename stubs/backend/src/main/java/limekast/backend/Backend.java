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
        int port = Integer.parseInt(setting("LIMEKAST_HTTP_PORT", "18080"));
        HttpApi http = new HttpApi(port);
        // the address the app is configured with (its config_serveraddress): served files' URLs start with it
        Seed seed = new Seed(Paths.get(setting("LIMEKAST_SEED", "stubs/backend/seed.json")),
                setting("LIMEKAST_ADDRESS", "http://localhost:" + port));
        ServedFiles files = new ServedFiles(runDir.resolve("backend/files"));
        seed.writeFiles(files.dir());
        Operator operator = new Operator(store, seed, xmpp);
        Devices devices = new Devices(store, xmpp, operator);
        Onboarding onboarding = new Onboarding(store, seed, xmpp, devices, operator);
        Channels channels = new Channels(store, seed, xmpp, devices, operator);
        Versions versions = new Versions(store, seed, xmpp, operator);
        Publishing publishing = new Publishing(store, seed, xmpp, devices, operator, channels, onboarding, files);
        Chats chats = new Chats(store, seed, xmpp, devices, channels, operator, publishing, files);
        Kasts kasts = new Kasts(store, seed, xmpp, channels, files);

        // The app's XMPP message types (the <mtype> of its <lkkast> bodies): xmpp.on(mtype, handler).
        // The HTTP endpoints: http.route("METHOD /path", handler).
        http.route("GET /health", exchange -> HttpApi.send(exchange, 200, "text/plain", "ok\n"));
        http.route("GET /files/", kasts::file);
        http.route("POST /admin/push", operator::push);
        http.route("POST /admin/settings", operator::settings);
        http.route("POST /mobile/registration/device_registration", devices::register);
        http.route("POST /mobile/verification/request_sms", onboarding::requestCode);
        http.route("POST /mobile/verification/verify_mobile", onboarding::requestCode);
        http.route("POST /mobile/verification/verify_code", onboarding::verifyCode);
        http.route("POST /mobile/registration/send_email_code", onboarding::sendEmailCode);
        http.route("POST /mobile/registration/verify_email", onboarding::verifyEmail);
        http.route("POST /mobile/profile/app_role", onboarding::appRole);
        http.route("POST /mobile/profile/submit_form", onboarding::submitForm);
        http.route("POST /mobile/kast/submit_kast", publishing::submitKast);
        http.route("POST /mobile/kast/submit_poll", publishing::submitPoll);
        xmpp.on(64, onboarding::extraFields);
        http.route("POST /mobile/channel/search", channels::search);
        http.route("POST /admin/subscription", channels::operatorDecision);
        xmpp.on(14, (message, body) -> {
            channels.subscribe(message, body);
            publishing.afterSubscribe(message, body);
        });
        xmpp.on(15, channels::unsubscribe);
        xmpp.on(7, versions::pong);
        xmpp.on(8, versions::appVersion);
        xmpp.on(18, channels::searchMessage);
        xmpp.on(21, channels::setting);
        xmpp.on(24, channels::setting);
        xmpp.on(39, channels::groups);
        xmpp.on(40, channels::chooseGroup);
        xmpp.on(71, channels::statistics);
        xmpp.on(26, chats::message);
        http.route("POST /mobile/chat/upload_file", chats::upload);
        http.route("POST /mobile/channel/subscriber_list", chats::subscriberList);
        http.route("POST /admin/onetoone", chats::operatorAnswer);
        xmpp.on(11, kasts::action);
        xmpp.on(12, kasts::statistics);
        xmpp.on(46, kasts::formUpdate);
        xmpp.on(53, kasts::state);
        xmpp.on(56, kasts::surveyAnswer);
        xmpp.on(72, kasts::approval);
        // What the backend pushes after each device login.
        xmpp.onLogin(onboarding::afterLogin);
        xmpp.onLogin(versions::afterLogin);
        xmpp.onLogin(channels::afterLogin);
        xmpp.onLogin(publishing::afterLogin);

        xmpp.start();
        publishing.resume();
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
