package limekast.backend;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The seed's channels and who subscribed to them (table "subscriptions": "<channel id>.<user>" = 1
 * subscribed, 0 waiting for approval): the channel search (over HTTP, or over XMPP in search mode 3),
 * subscribe (mtype 14) and unsubscribe (mtype 15) requests, each answered as the channel's approval type
 * says, the operator's approval or refusal, a channel's groups (mtypes 39, 40, table "groups"), its
 * receiving range and group-chat auto-join (mtypes 21, 24, table "channelsettings") and its statistics
 * (mtype 71, from the counts in table "channelstats"). After each login the categories go to the device,
 * and in search mode 2 the whole directory. Server kast ids come from one counter.
 */
final class Channels {
    static final String TABLE = "subscriptions";
    static final int PAGE = 50;
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Store store;
    private final Seed seed;
    private final XmppLink xmpp;
    private final Devices devices;
    private final Operator operator;

    Channels(Store store, Seed seed, XmppLink xmpp, Devices devices, Operator operator) {
        this.store = store;
        this.seed = seed;
        this.xmpp = xmpp;
        this.devices = devices;
        this.operator = operator;
    }

    /** The seed channels: an entry with "copies": N stands for N numbered channels (cid+1…, "name 1"…). */
    List<JSONObject> all() {
        List<JSONObject> channels = new ArrayList<>();
        JSONArray items = seed.array("channels");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            for (int copy = 1; copy <= item.optInt("copies"); copy++) {
                channels.add(new JSONObject(item.toString()).put("cid", item.getLong("cid") + copy)
                        .put("cnm", item.getString("cnm") + " " + copy).put("ch", item.getString("ch") + "-" + copy));
            }
            if (!item.has("copies")) {
                channels.add(item);
            }
        }
        return channels;
    }

    /** The seed channel, or null. */
    JSONObject channel(long channelId) {
        for (JSONObject channel : all()) {
            if (channel.getLong("cid") == channelId) {
                return channel;
            }
        }
        return null;
    }

    /** The channels whose name, handle or description hold the text, in a category (catid; 0 = all). */
    List<JSONObject> find(String text, long categoryId) {
        List<JSONObject> found = new ArrayList<>();
        String lower = text.toLowerCase();
        for (JSONObject channel : all()) {
            String words = (channel.optString("cnm") + " " + channel.optString("ch") + " " + channel.optString("cd")).toLowerCase();
            if (words.contains(lower) && (categoryId == 0 || category(channel).optLong("catid") == categoryId)) {
                found.add(channel);
            }
        }
        return found;
    }

    /** The seed category the channel's "cat" names (empty when none). */
    JSONObject category(JSONObject channel) {
        JSONArray categories = seed.array("categories");
        for (int i = 0; i < categories.length(); i++) {
            if (categories.getJSONObject(i).getString("category").equals(channel.optString("cat"))) {
                return categories.getJSONObject(i);
            }
        }
        return new JSONObject();
    }

    /**
     * The user's author type in the channel: 1 for the channel's authors, the devices the operator's
     * setting "authors.<channel id>" lists; else the channel's own.
     */
    int authorType(JSONObject channel, String user) throws IOException {
        String deviceId = store.load(Devices.TABLE).getProperty(user + ".deviceid", "");
        return Arrays.asList(operator.setting("authors." + channel.getLong("cid")).split(",")).contains(deviceId)
                ? 1 : channel.optInt("authtyp");
    }

    /**
     * The channel as the app's XMPP messages name its properties (CHANNEL_SEARCH_RESULT,
     * WHITELABEL_CHANNEL, CHANNEL_PROPERTYUPDATE); issub is 1 once the user asked to subscribe.
     */
    List<Object> properties(JSONObject channel, String user) throws IOException {
        long cid = channel.getLong("cid");
        JSONObject category = category(channel);
        List<Object> fields = new ArrayList<>(List.of("channelid", cid, "cnm", channel.optString("cnm"),
                "ch", channel.optString("ch"), "description", channel.optString("cd"), "category", channel.optString("cat"),
                "catid", category.optLong("catid"), "caticon", category.optString("icontext"), "subcount", subscribers(cid).size(),
                "issub", store.load(TABLE).containsKey(cid + "." + user) ? 1 : 0, "authtyp", authorType(channel, user),
                "intro_details", URLEncoder.encode(channel.optString("intro_details"), StandardCharsets.UTF_8)));
        for (String name : new String[] {"channeltype", "subkasttype", "mvr", "sar", "ipass", "islocr", "intro", "isshareable",
                "mandtype", "hasgroups", "isEmailReq", "geopref"}) {
            fields.addAll(List.of(name, channel.optInt(name)));
        }
        fields.addAll(List.of("showcount", channel.optInt("hsc"), "pwd", channel.optString("pwd"),
                "groupalias", channel.optString("groupalias")));
        return fields;
    }

    /** The properties with the channel's icon (iconurl) as the search and the directory give them. */
    private Object[] listing(JSONObject channel, String user, Object... more) throws IOException {
        List<Object> fields = properties(channel, user);
        fields.addAll(List.of("iconurl", seed.url(channel.optString("logo"))));
        fields.addAll(List.of(more));
        return fields.toArray();
    }

    /** The number in text, 0 when it is none. */
    static long parse(String text) {
        return text != null && text.trim().matches("\\d+") ? Long.parseLong(text.trim()) : 0;
    }

    /**
     * POST /mobile/channel/search (deviceid, key, pageno from 0, searchtxt "" = all, category 0 = all,
     * lat, lon): one page of 50 matching channels, each with every key the app reads, and TotalRecords.
     */
    void search(HttpExchange exchange) throws Exception {
        String user = devices.authorizedUser(exchange);
        if (user == null) {
            return;
        }
        Map<String, String> form = HttpApi.form(exchange);
        List<JSONObject> found = find(form.getOrDefault("searchtxt", ""), parse(form.get("category")));
        JSONArray data = new JSONArray();
        Properties table = store.load(TABLE);
        int from = (int) parse(form.get("pageno")) * PAGE;
        for (JSONObject channel : found.subList(Math.min(from, found.size()), Math.min(from + PAGE, found.size()))) {
            long cid = channel.getLong("cid");
            JSONObject item = new JSONObject(channel.toString()).put("logo", seed.url(channel.optString("logo")))
                    .put("sc", subscribers(cid).size()).put("issub", table.containsKey(cid + "." + user) ? 1 : 0)
                    .put("authtyp", authorType(channel, user)).put("total_records", found.size())
                    .put("caticon", category(channel).optString("icontext"));
            data.put(item);
        }
        HttpApi.send(exchange, 200, "application/json", new JSONObject().put("StatusValue", 1)
                .put("StatusText", found.size() + " channel(s) found").put("TotalRecords", found.size()).put("Data", data).toString());
    }

    /**
     * mtype 18 (deviceid, key, pageno, searchtxt HTML-escaped, category, type 8): one CHANNEL_SEARCH_RESULT
     * per channel of the page, each with its place in the results (sortorder) and the page's number of
     * channels (total_records), or one without a channel when the page is empty.
     */
    void searchMessage(Message message, String body) throws Exception {
        String user = sender(message);
        String text = text(body, "searchtxt").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
        List<JSONObject> found = find(text.equals("null") ? "" : text, number(body, "category"));
        int from = (int) number(body, "pageno") * PAGE;
        List<JSONObject> page = found.subList(Math.min(from, found.size()), Math.min(from + PAGE, found.size()));
        for (JSONObject channel : page) {
            xmpp.push(user, XmppLink.lkkast("CHANNEL_SEARCH_RESULT", listing(channel, user, "type", 8, "total_records", page.size(),
                    "sortorder", found.indexOf(channel))));
        }
        if (page.isEmpty()) {
            xmpp.push(user, XmppLink.lkkast("CHANNEL_SEARCH_RESULT", "type", 8, "total_records", 0));
        }
    }

    /** After each login: in search mode 2 every channel of the directory, then the categories. */
    void afterLogin(String user) throws Exception {
        if (operator.number("searchmode") == 2) {
            for (JSONObject channel : all()) {
                xmpp.push(user, XmppLink.lkkast("WHITELABEL_CHANNEL", listing(channel, user)));
            }
        }
        JSONArray categories = seed.array("categories");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            xmpp.push(user, XmppLink.lkkast("CHANNEL_CATEGORY_UPDATE", "catid", category.getLong("catid"),
                    "category", category.getString("category"), "icontext", seed.url(category.getString("icontext")),
                    "iconcolor", category.getString("iconcolor"), "isurlicon", category.getInt("isurlicon")));
        }
        xmpp.push(user, XmppLink.lkkast("ENABLE_CATEGORY_SEARCH", "status", categories.length() > 0 ? 1 : 0));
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
        if (approval && "1".equals(table.getProperty(channel.getLong("cid") + "." + user))) {
            approval = false;   // asked again once approved: stays subscribed
        }
        decide(user, channel, approval ? 0 : 1);
    }

    /**
     * Records the subscription's state (0 waiting, 1 subscribed, 2 refused) and tells the device: the
     * notice kast (not again for a state the device is already in, as a request that comes twice), and
     * once subscribed the channel's properties and, where it may post, its author type.
     */
    void decide(String user, JSONObject channel, int state) throws Exception {
        long cid = channel.getLong("cid");
        Properties table = store.load(TABLE);
        boolean again = String.valueOf(state).equals(table.getProperty(cid + "." + user));
        if (state == 2) {
            table.remove(cid + "." + user);
        } else {
            table.setProperty(cid + "." + user, String.valueOf(state));
        }
        store.save(TABLE, table);
        String name = channel.optString("cnm");
        if (!again) {
            xmpp.push(user, XmppLink.lkkast(new String[] {"CHANNEL_SUBAPPROVAL_WAITING", "CHANNEL_SUBAPPROVAL", "CHANNEL_SUBREJECT"}[state],
                    "channelid", cid, "kastid", nextKastId(), "cnm", name, "ch", channel.optString("ch"), "title", name,
                    "description", new String[] {"Your subscription waits for approval.", "You are subscribed.",
                            "Your subscription was refused."}[state], "createdon", now()));
        }
        if (state == 1) {
            xmpp.push(user, XmppLink.lkkast("CHANNEL_PROPERTYUPDATE", properties(channel, user).toArray()));
        }
    }

    /**
     * POST /admin/subscription (deviceid, channelid, status 1 approve / 2 refuse): the operator's answer
     * to a subscription waiting for approval.
     */
    void operatorDecision(HttpExchange exchange) throws Exception {
        Map<String, String> form = HttpApi.form(exchange);
        String user = Devices.userName(form.getOrDefault("deviceid", ""));
        JSONObject channel = channel(parse(form.get("channelid")));
        int status = (int) parse(form.get("status"));
        if (channel == null || !store.load(TABLE).containsKey(channel.getLong("cid") + "." + user) || status < 1 || status > 2) {
            HttpApi.reply(exchange, 0, "No such subscription request, or status is not 1 or 2", null);
            return;
        }
        decide(user, channel, status);
        HttpApi.reply(exchange, 1, status == 1 ? "Subscription approved" : "Subscription refused", null);
    }

    /** mtype 15 (deviceid, channelid, unsubscribe_reason): the subscription is removed. */
    void unsubscribe(Message message, String body) throws Exception {
        Properties table = store.load(TABLE);
        table.remove(number(body, "channelid") + "." + sender(message));
        store.save(TABLE, table);
    }

    /** mtype 39 (deviceid, channelid): SUB_FILTER_MASTER, the channel's groups with the user's choices. */
    void groups(Message message, String body) throws Exception {
        String user = sender(message);
        JSONObject channel = channel(number(body, "channelid"));
        if (channel == null) {
            return;
        }
        Properties chosen = store.load("groups");
        JSONArray filters = new JSONArray();
        JSONArray groups = channel.optJSONArray("groups", new JSONArray());
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            filters.put(new JSONObject(group.toString()).put("selectionstatus",
                    parse(chosen.getProperty(channel.getLong("cid") + "." + user + "." + group.getLong("filterid")))));
        }
        xmpp.push(user, XmppLink.lkkast("SUB_FILTER_MASTER", "channelid", channel.getLong("cid"),
                "hasgroups", channel.optInt("hasgroups"), "groupalias", channel.optString("groupalias"), "filters", filters));
    }

    /** mtype 40 (deviceid, channelid, filterid, selectionstatus): records it, SUB_FILTER_SELECTION_STATUS back. */
    void chooseGroup(Message message, String body) throws Exception {
        String user = sender(message);
        long cid = number(body, "channelid");
        long filter = number(body, "filterid");
        long status = number(body, "selectionstatus");
        Properties chosen = store.load("groups");
        chosen.setProperty(cid + "." + user + "." + filter, String.valueOf(status));
        store.save("groups", chosen);
        xmpp.push(user, XmppLink.lkkast("SUB_FILTER_SELECTION_STATUS", "channelid", cid, "filterid", filter,
                "selectionstatus", status));
    }

    /** mtypes 21 (range) and 24 (auto-join, as status): records the user's setting for the channel. */
    void setting(Message message, String body) throws Exception {
        String name = body.contains("<range>") ? "range" : "autojoin";
        Properties settings = store.load("channelsettings");
        settings.setProperty(number(body, "channelid") + "." + sender(message) + "." + name,
                String.valueOf(number(body, name.equals("range") ? "range" : "status")));
        store.save("channelsettings", settings);
    }

    /** Adds one to a count of the channel's statistics (sent, deliverd, read, callback, urlack, location, mediaplayed). */
    synchronized void count(long channelId, String name) throws IOException {
        Properties counts = store.load("channelstats");
        counts.setProperty(channelId + "." + name, String.valueOf(parse(counts.getProperty(channelId + "." + name)) + 1));
        store.save("channelstats", counts);
    }

    /** mtype 71 (deviceid, channelid): CHANNEL_STATISTICS, the subscribers and the kasts' counts. */
    void statistics(Message message, String body) throws Exception {
        long cid = number(body, "channelid");
        Properties counts = store.load("channelstats");
        List<Object> fields = new ArrayList<>(List.of("channelid", cid, "subcount", subscribers(cid).size()));
        for (String name : new String[] {"sent", "deliverd", "read", "callback", "urlack", "location", "mediaplayed"}) {
            fields.addAll(List.of(name, parse(counts.getProperty(cid + "." + name))));
        }
        xmpp.push(sender(message), XmppLink.lkkast("CHANNEL_STATISTICS", fields.toArray()));
    }

    /** The user name of the device that sent the message. */
    static String sender(Message message) {
        return message.getFrom().substring(0, message.getFrom().indexOf('@'));
    }

    /** The number in an element of the app's message text, 0 when missing. */
    static long number(String body, String element) {
        return parse(text(body, element));
    }

    /** The text of an element of the app's message text, "" when missing. */
    static String text(String body, String element) {
        int start = body.indexOf("<" + element + ">");
        int end = body.indexOf("</" + element + ">");
        return start < 0 || end < start ? "" : body.substring(start + element.length() + 2, end).trim();
    }
}
