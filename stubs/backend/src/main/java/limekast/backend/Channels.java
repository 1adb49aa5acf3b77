package limekast.backend;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

/**
 * The seed's channels and who subscribed to them (table "subscriptions": "<channel id>.<user>" = 1
 * subscribed, 0 waiting for approval): subscribe (mtype 14) and unsubscribe (mtype 15) requests, each
 * answered as the channel's approval type says. Server kast ids come from one counter.
 */
final class Channels {
    static final String TABLE = "subscriptions";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Store store;
    private final Seed seed;
    private final XmppLink xmpp;

    Channels(Store store, Seed seed, XmppLink xmpp) {
        this.store = store;
        this.seed = seed;
        this.xmpp = xmpp;
    }

    /** The seed channel, or null. */
    JSONObject channel(long channelId) {
        return seed.find("channels", "cid", channelId);
    }

    /** The users subscribed to the channel (approved ones only). */
    List<String> subscribers(long channelId) throws IOException {
        List<String> users = new ArrayList<>();
        Properties table = store.load(TABLE);
        for (String key : table.stringPropertyNames()) {
            if (key.startsWith(channelId + ".") && "1".equals(table.getProperty(key))) {
                users.add(key.substring(key.indexOf('.') + 1));
            }
        }
        return users;
    }

    /** A new server kast id (never 0). */
    synchronized long nextKastId() throws IOException {
        Properties counters = store.load("counters");
        long id = Long.parseLong(counters.getProperty("kastid", "1000")) + 1;
        counters.setProperty("kastid", String.valueOf(id));
        store.save("counters", counters);
        return id;
    }

    /** The current time as the app's dates are written (UTC). */
    static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(DATE);
    }

    /**
     * mtype 14 (deviceid, channelid, intro): records the request; a channel without approval (sar 0)
     * subscribes at once (CHANNEL_SUBAPPROVAL), one with approval waits (CHANNEL_SUBAPPROVAL_WAITING).
     */
    void subscribe(Message message, String body) throws Exception {
        String user = sender(message);
        JSONObject channel = channel(number(body, "channelid"));
        if (channel == null) {
            return;
        }
        boolean approval = channel.optInt("sar") == 1;
        Properties table = store.load(TABLE);
        table.setProperty(channel.getLong("cid") + "." + user, approval ? "0" : "1");
        store.save(TABLE, table);
        String name = channel.optString("cnm");
        xmpp.push(user, XmppLink.lkkast(approval ? "CHANNEL_SUBAPPROVAL_WAITING" : "CHANNEL_SUBAPPROVAL",
                "channelid", channel.getLong("cid"), "kastid", nextKastId(), "cnm", name, "ch", channel.optString("ch"),
                "title", name, "description", approval ? "Your subscription waits for approval." : "You are subscribed.",
                "createdon", now()));
    }

    /** mtype 15 (deviceid, channelid, unsubscribe_reason): the subscription is removed. */
    void unsubscribe(Message message, String body) throws Exception {
        Properties table = store.load(TABLE);
        table.remove(number(body, "channelid") + "." + sender(message));
        store.save(TABLE, table);
    }

    /** The user name of the device that sent the message. */
    static String sender(Message message) {
        return message.getFrom().substring(0, message.getFrom().indexOf('@'));
    }

    /** The number in an element of the app's message text, 0 when missing. */
    static long number(String body, String element) {
        String value = text(body, element);
        return value.matches("\\d+") ? Long.parseLong(value) : 0;
    }

    /** The text of an element of the app's message text, "" when missing. */
    static String text(String body, String element) {
        int start = body.indexOf("<" + element + ">");
        int end = body.indexOf("</" + element + ">");
        return start < 0 || end < start ? "" : body.substring(start + element.length() + 2, end).trim();
    }
}
