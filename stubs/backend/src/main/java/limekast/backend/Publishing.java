package limekast.backend;

import com.sun.net.httpserver.HttpExchange;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the app's composer publishes (see stubs/README.md): kasts and polls sent to a channel (POST
 * /mobile/kast/submit_kast and submit_poll), their media kept among the served files, and the pushes that
 * carry them to the channel's subscribers, the author's own copy included and a scheduled one at its time
 * (KAST, POLL_NEW, KAST_MESSAGE_UPDATE for an update). Also what the composer reads: the channels a device
 * may post to (CHANNEL_AUTHORUPDATE after each login and subscription), the channels' classifications
 * (KAST_CLS_MASTER) and forms (FORM_MASTER, DIR_ADV_PROPERTIES). A channel's authors are the device ids
 * listed in the operator's setting "authors.<channel id>"; the seed's "kasts" are the operator's records,
 * pushed to each new subscriber. Table "kasts": "<kast id>" = the kast as JSON (its pushed fields, author,
 * due time, whether it went out).
 */
final class Publishing {
    private static final String TABLE = "kasts";

    private final Store store;
    private final Seed seed;
    private final XmppLink xmpp;
    private final Devices devices;
    private final Operator operator;
    private final Channels channels;
    private final Onboarding onboarding;
    private final ServedFiles files;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    Publishing(Store store, Seed seed, XmppLink xmpp, Devices devices, Operator operator, Channels channels,
               Onboarding onboarding, ServedFiles files) {
        this.store = store;
        this.seed = seed;
        this.xmpp = xmpp;
        this.devices = devices;
        this.operator = operator;
        this.channels = channels;
        this.onboarding = onboarding;
        this.files = files;
    }

    /** Once logged in to prosody: the kasts still due are scheduled again. */
    void resume() throws Exception {
        Properties table = store.load(TABLE);
        for (String id : table.stringPropertyNames()) {
            JSONObject kast = new JSONObject(table.getProperty(id));
            if (!kast.optBoolean("sent")) {
                schedule(Long.parseLong(id), kast.getString("due"));
            }
        }
    }

    /**
     * POST /mobile/kast/submit_kast (multipart with "file" when media): a new kast (kastid 0), pushed as
     * KAST, or the update of one (KAST_MESSAGE_UPDATE); StatusValue is a JSON boolean, as the app reads it.
     */
    void submitKast(HttpExchange exchange) throws Exception {
        String user = devices.authorizedUser(exchange);
        if (user == null) {
            return;
        }
        Map<String, String> form = new HashMap<>();
        Map<String, HttpApi.Upload> uploads = new HashMap<>();
        HttpApi.multipart(exchange, form, uploads);
        JSONObject channel = channels.channel(number(form, "channelid"));
        long kastId = number(form, "kastid");
        JSONObject old = kastId == 0 ? null : kast(kastId);
        String refusal = refusal(channel, user);
        if (refusal == null && kastId != 0 && (old == null || old.getJSONObject("fields").getLong("channelid") != channel.getLong("cid"))) {
            refusal = "No such kast in this channel";
        } else if (refusal == null && !(old == null ? mayPost(channel, user) : mayEdit(channel, old, user))) {
            refusal = "You may not kast to this channel";
        } else if (refusal == null && form.getOrDefault("msgtitle", "").isBlank()) {
            refusal = "Enter a title";
        }
        if (refusal != null) {
            HttpApi.reply(exchange, false, refusal, null);
            return;
        }
        long id = kastId != 0 ? kastId : channels.nextKastId();
        JSONObject fields = old != null ? old.getJSONObject("fields") : newFields(channel, user, id);
        int mediaType = (int) number(form, "mediatype");
        if (mediaType == 0 || uploads.containsKey("file")) {
            fields.put("url", store(uploads.get("file"), "kast" + id));
            fields.put("mediasize", uploads.containsKey("file") ? uploads.get("file").bytes().length : 0);
            // the app's document type 5 is stored as 4, as the kast pages read it
            fields.put("urlcontent", fields.getString("url").isEmpty() ? 0 : mediaType == 5 ? 4 : mediaType);
            fields.put("urltype", fields.getString("url").isEmpty() ? 0 : 2);
        }
        fields.put("title", form.get("msgtitle").trim());
        fields.put("description", form.getOrDefault("msgbody", ""));
        fields.put("sourceurl", form.getOrDefault("creditsourceurl", ""));
        String callback = form.getOrDefault("callbacknumber", "").trim();
        String callbackCode = form.getOrDefault("callbackcc", "").replaceAll("[^0-9]", "");
        fields.put("callbacknumber", callback.isEmpty() || callbackCode.isEmpty() ? callback : "+" + callbackCode + callback);
        fields.put("lat", form.getOrDefault("lat", ""));
        fields.put("long", form.getOrDefault("log", ""));
        fields.put("formid", number(form, "formid"));
        for (String[] editor : new String[][] {{"editorvalue", "editor"}, {"editorEmail", "editor_email"},
                {"editorCC", "editor_countrycode"}, {"editorMobile", "editor_mobilenumber"}}) {
            if (form.containsKey(editor[0])) {
                fields.put(editor[1], form.get(editor[0]));
            }
        }
        if (form.containsKey("editortype")) {
            fields.put("editortype", number(form, "editortype"));
        }
        if (old == null) {
            fields.put("clsid", number(form, "clsid"));
            fields.put("stateid", number(form, "stateid"));
        }
        String text = publish(id, old, fields, form);
        HttpApi.reply(exchange, true, text, id);
    }

    /**
     * POST /mobile/kast/submit_poll: a poll of 2 to 5 different options closing within 30 days, pushed as
     * POLL_NEW; StatusValue as for submit_kast.
     */
    void submitPoll(HttpExchange exchange) throws Exception {
        String user = devices.authorizedUser(exchange);
        if (user == null) {
            return;
        }
        Map<String, String> form = new HashMap<>();
        Map<String, HttpApi.Upload> uploads = new HashMap<>();
        HttpApi.multipart(exchange, form, uploads);
        JSONObject channel = channels.channel(number(form, "channelid"));
        String refusal = refusal(channel, user);
        List<String> options = null;
        LocalDateTime expiry = null;
        try {
            JSONArray values = new JSONArray(form.getOrDefault("polloptions", "[]"));
            options = new ArrayList<>();
            for (int i = 0; i < values.length(); i++) {
                options.add(values.getJSONObject(i).optString("value").trim());
            }
            expiry = LocalDateTime.parse(form.getOrDefault("expirydate", ""), Channels.DATE);
        } catch (Exception e) {
            refusal = refusal != null ? refusal : "The options or the closing date can't be read";
        }
        if (refusal != null) {
            // answered below
        } else if (!mayPost(channel, user)) {
            refusal = "You may not kast to this channel";
        } else if (form.getOrDefault("question", "").isBlank()) {
            refusal = "Enter the question";
        } else if (options.size() < 2 || options.size() > 5 || options.contains("")) {
            refusal = "A poll has 2 to 5 options";
        } else if (new HashSet<>(options).size() != options.size()) {
            refusal = "The options must differ";
        } else if (!expiry.isAfter(now()) || expiry.isAfter(now().plusDays(31))) {
            refusal = "The poll closes within 30 days";
        } else if (number(form, "polltype") < 1 || number(form, "polltype") > 4) {
            refusal = "Choose when the result is announced";
        }
        if (refusal != null) {
            HttpApi.reply(exchange, false, refusal, null);
            return;
        }
        long id = channels.nextKastId();
        JSONObject fields = newFields(channel, user, id);
        fields.put("question", form.get("question").trim());
        fields.put("url", store(uploads.get("file"), "poll" + id));
        fields.put("urlcontent", fields.getString("url").isEmpty() ? 0 : number(form, "mediatype"));
        fields.put("optionnos", options.size());
        for (int i = 0; i < options.size(); i++) {
            fields.put("option" + (i + 1), options.get(i));
            fields.put("optionid" + (i + 1), id * 10 + i + 1);
        }
        fields.put("endson", expiry.format(Channels.DATE));
        fields.put("resulttype", number(form, "polltype"));
        fields.put("showcount", number(form, "showcount"));
        fields.put("isanonymous", number(form, "isanonyms"));
        fields.put("isparticipated", 0);
        HttpApi.reply(exchange, true, publish(id, null, fields, form), id);
    }

    /** Why the device may not publish to the channel at all, or null. */
    private String refusal(JSONObject channel, String user) throws Exception {
        return channel == null ? "No such channel"
                : !channels.subscribers(channel.getLong("cid")).contains(user) ? "Subscribe to the channel first" : null;
    }

    /** The fields every kast and poll of the channel carries; createdon is set when it goes out. */
    private JSONObject newFields(JSONObject channel, String user, long id) throws Exception {
        Properties table = store.load(Devices.TABLE);
        return new JSONObject().put("channelid", channel.getLong("cid")).put("kastid", id)
                .put("cnm", channel.optString("cnm")).put("ch", channel.optString("ch"))
                .put("channeltype", channel.optInt("channeltype")).put("isshareable", channel.optInt("isshareable"))
                .put("deviceid", table.getProperty(user + ".deviceid", "")).put("kastedby", table.getProperty(user + ".name", ""));
    }

    /**
     * Keeps the kast and sends it: at once, or at schedule_time (UTC) when is_kastlater is 1; an update of
     * a kast that went out goes to the subscribers as KAST_MESSAGE_UPDATE. Answers the reply's text.
     */
    private String publish(long id, JSONObject old, JSONObject fields, Map<String, String> form) throws Exception {
        JSONObject kast = old != null ? old : new JSONObject().put("type", fields.has("question") ? "POLL_NEW" : "KAST");
        kast.put("fields", fields);
        if (old != null) {
            save(id, kast);
            if (old.optBoolean("sent")) {
                send(kast, "KAST_MESSAGE_UPDATE");
            }
            return "Your kast is updated.";
        }
        String due = "1".equals(form.get("is_kastlater")) ? form.getOrDefault("schedule_time", "") : Channels.now();
        try {
            LocalDateTime.parse(due, Channels.DATE);
        } catch (Exception e) {
            due = Channels.now();
        }
        kast.put("due", due).put("sent", false);
        save(id, kast);
        schedule(id, due);
        String noun = fields.has("question") ? "poll" : "kast";
        return "1".equals(form.get("is_kastlater")) ? "Your " + noun + " is scheduled for " + due + " UTC." : "Your " + noun + " is sent.";
    }

    private void schedule(long id, String due) {
        long delay = Math.max(0, Duration.between(now(), LocalDateTime.parse(due, Channels.DATE)).toMillis());
        timer.schedule(() -> {
            try {
                JSONObject kast = kast(id);
                if (!kast.optBoolean("sent")) {
                    kast.put("sent", true).getJSONObject("fields").put("createdon", kast.getString("due"));
                    save(id, kast);
                    send(kast, kast.getString("type"));
                }
            } catch (Exception e) {
                Backend.log("sending kast %d failed: %s", id, e);
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Pushes the kast's fields to each subscriber of its channel, each new one counted as sent in the
     * channel's statistics; the author's own copy of a form kast has formmode 1, which lets the author edit it.
     */
    private void send(JSONObject kast, String type) throws Exception {
        JSONObject fields = kast.getJSONObject("fields");
        String author = fields.optString("deviceid");
        Properties devices = store.load(Devices.TABLE);
        for (String user : channels.subscribers(fields.getLong("channelid"))) {
            boolean own = !author.isEmpty() && author.equals(devices.getProperty(user + ".deviceid"));
            JSONObject copy = new JSONObject(fields.toString());
            if (own && copy.optLong("formid") != 0) {
                copy.put("formmode", 1);
            }
            xmpp.push(user, lkkast(type, copy));
            if (!type.equals("KAST_MESSAGE_UPDATE")) {
                channels.count(fields.getLong("channelid"), "sent");
            }
        }
    }

    private static String lkkast(String type, JSONObject fields) {
        Object[] namesAndValues = new Object[fields.length() * 2];
        int i = 0;
        for (String name : fields.keySet()) {
            namesAndValues[i++] = name;
            namesAndValues[i++] = fields.get(name);
        }
        return XmppLink.lkkast(type, namesAndValues);
    }

    /** Writes an uploaded file among the served files as name.ext; answers its URL, "" without one. */
    private String store(HttpApi.Upload upload, String name) throws Exception {
        if (upload == null) {
            return "";
        }
        String fileName = upload.fileName();
        String file = name + (fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')).toLowerCase() : "");
        Files.write(files.dir().resolve(file), upload.bytes());
        return seed.url("/files/" + file);
    }

    /** A kast published here, or one of the seed's records, or null. */
    JSONObject kast(long id) throws Exception {
        String stored = store.load(TABLE).getProperty(String.valueOf(id));
        if (stored != null) {
            return new JSONObject(stored);
        }
        JSONObject record = seed.find("kasts", "kastid", id);
        return record == null ? null : new JSONObject().put("type", "KAST").put("sent", true).put("fields", record(record));
    }

    /** A seed record as it is pushed: its media path made a whole URL. */
    private JSONObject record(JSONObject record) {
        JSONObject fields = new JSONObject(record.toString());
        return fields.put("url", seed.url(fields.optString("url")));
    }

    private void save(long id, JSONObject kast) throws Exception {
        Properties table = store.load(TABLE);
        table.setProperty(String.valueOf(id), kast.toString());
        store.save(TABLE, table);
    }

    /** A channel author posts anywhere; other subscribers to types 3 and 6, and where subscribers may kast (not type 1). */
    private boolean mayPost(JSONObject channel, String user) throws Exception {
        int type = channel.optInt("channeltype");
        return author(channel, user) || type == 3 || type == 6 || (channel.optInt("subkasttype") != 0 && type != 1);
    }

    /** Its author, a channel author, or the record's editor (editortype 1 by mobile number, 2 by e-mail). */
    private boolean mayEdit(JSONObject channel, JSONObject kast, String user) throws Exception {
        JSONObject fields = kast.getJSONObject("fields");
        Properties table = store.load(Devices.TABLE);
        // the verified number is kept as "<country code> <number>"; an editor without a country code matches any
        String[] mobile = (table.getProperty(user + ".mobile", "") + " ").split(" ");
        String editorCode = fields.optString("editor_countrycode").replaceAll("[^0-9]", "");
        return table.getProperty(user + ".deviceid", "").equals(fields.optString("deviceid")) || author(channel, user)
                || (fields.optInt("editortype") == 1 && mobile.length == 2 && mobile[1].equals(fields.optString("editor_mobilenumber"))
                && (editorCode.isEmpty() || editorCode.equals(mobile[0].replaceAll("[^0-9]", ""))))
                || (fields.optInt("editortype") == 2 && table.getProperty(user + ".email", "-").equalsIgnoreCase(fields.optString("editor_email")));
    }

    private boolean author(JSONObject channel, String user) throws Exception {
        return channels.authorType(channel, user) != 0;
    }

    /** CHANNEL_AUTHORUPDATE of a channel the device may post to: its author type and the channel's subscriber kast type. */
    private void authorUpdate(String user, JSONObject channel) throws Exception {
        if (mayPost(channel, user)) {
            xmpp.push(user, XmppLink.lkkast("CHANNEL_AUTHORUPDATE", "channelid", channel.getLong("cid"),
                    "authtype", author(channel, user) ? 1 : 0, "subkasttype", channel.optInt("subkasttype")));
        }
    }

    /** After each login: the channels' forms and classifications, and the author types of the device's channels. */
    void afterLogin(String user) throws Exception {
        JSONArray list = seed.array("channels");
        for (int i = 0; i < list.length(); i++) {
            JSONObject channel = list.getJSONObject(i);
            JSONArray forms = channel.optJSONArray("forms", new JSONArray());
            for (int f = 0; f < forms.length(); f++) {
                xmpp.push(user, onboarding.formMaster(seed.find("forms", "formid", forms.getLong(f))));
            }
            if (forms.length() > 0) {
                xmpp.push(user, XmppLink.lkkast("DIR_ADV_PROPERTIES", "channelid", channel.getLong("cid"), "formids", forms.join(",")));
            }
            if (channels.subscribers(channel.getLong("cid")).contains(user)) {
                authorUpdate(user, channel);
            }
        }
        JSONArray classifications = seed.array("classifications");
        for (int i = 0; i < classifications.length(); i++) {
            JSONObject classification = classifications.getJSONObject(i);
            JSONArray states = classification.getJSONArray("states");
            for (int s = 0; s < states.length(); s++) {
                xmpp.push(user, XmppLink.lkkast("KAST_CLS_MASTER", "clsid", classification.getLong("clsid"),
                        "channelid", classification.getLong("channelid"), "classification", classification.getString("classification"),
                        "stateid", states.getJSONObject(s).getLong("stateid"), "statename", states.getJSONObject(s).getString("statename")));
            }
        }
    }

    /** After a subscription (mtype 14) that took effect: the author type, and the channel's seed records. */
    void afterSubscribe(Message message, String body) throws Exception {
        String user = Channels.sender(message);
        JSONObject channel = channels.channel(Channels.number(body, "channelid"));
        if (channel == null || !channels.subscribers(channel.getLong("cid")).contains(user)) {
            return;
        }
        authorUpdate(user, channel);
        JSONArray records = seed.array("kasts");
        for (int i = 0; i < records.length(); i++) {
            if (records.getJSONObject(i).getLong("channelid") == channel.getLong("cid")) {
                xmpp.push(user, lkkast("KAST", record(records.getJSONObject(i))));
            }
        }
    }

    private static long number(Map<String, String> form, String name) {
        return Channels.parse(form.get(name));
    }

    private static LocalDateTime now() {
        return LocalDateTime.now(ZoneOffset.UTC);
    }
}
