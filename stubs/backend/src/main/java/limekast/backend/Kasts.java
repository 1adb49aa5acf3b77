package limekast.backend;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import javax.imageio.ImageIO;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reading kasts (see stubs/README.md): what the readers report and ask about kasts, and the kasts' media.
 * Table "readings" keeps each kast's channel (from the readers' reports) and an approver's decision;
 * "actions" each device's actions on a kast; "answers" the forms' contents. mtype 11 (an action: 1
 * delivered, 2 read, 3 call-back, 4 source, 5 map) counts once per device, in the kast's and its channel's
 * statistics; 12 answers KAST_STATISTICS from
 * those counts; 46 (a form kast's new content) is stored and sent to the kast's readers
 * (FORM_KAST_UPDATE); 56 (a survey answer) is stored; 53 (a kast's new state) goes to its readers
 * (KAST_STATE_UPDATE); 72 (an approver's decision) is stored and told to the kast's author (APPROVAL_ACK)
 * when Publishing published it. The seed's forms are served as files too (form&lt;id&gt;.html), so that a
 * FORM_MASTER may carry its pages as links; GET /files/&lt;name&gt;pv is the preview (a still) of the served
 * file &lt;name&gt;; the seed's "media" are placeholder media files of given sizes.
 */
final class Kasts {
    private static final String READINGS = "readings";
    private static final String ACTIONS = "actions";
    private static final String ANSWERS = "answers";
    /** Publishing's table of the kasts it published: "<kast id>" = JSON with the pushed fields. */
    private static final String PUBLISHED = "kasts";

    private final Store store;
    private final XmppLink xmpp;
    private final Channels channels;
    private final ServedFiles files;

    Kasts(Store store, Seed seed, XmppLink xmpp, Channels channels, ServedFiles files) throws IOException {
        this.store = store;
        this.xmpp = xmpp;
        this.channels = channels;
        this.files = files;
        JSONArray forms = seed.array("forms");
        for (int i = 0; i < forms.length(); i++) {
            Files.writeString(files.dir().resolve("form" + forms.getJSONObject(i).getLong("formid") + ".html"),
                    seed.formPage(forms.getJSONObject(i)));
        }
        JSONObject media = seed.object("media");
        for (Iterator<String> names = media.keys(); names.hasNext(); ) {
            Path file = files.dir().resolve(names.next());
            if (!Files.exists(file) || Files.size(file) != media.getLong(file.getFileName().toString())) {
                byte[] block = new byte[65536];
                for (int i = 0; i < block.length; i++) {
                    block[i] = (byte) (i * 31 + 7);
                }
                try (OutputStream out = Files.newOutputStream(file)) {
                    for (long left = media.getLong(file.getFileName().toString()); left > 0; left -= block.length) {
                        out.write(block, 0, (int) Math.min(left, block.length));
                    }
                }
            }
        }
    }

    private long channelOf(long kastId) throws IOException {
        return Long.parseLong(store.load(READINGS).getProperty(kastId + ".channel", "0"));
    }

    /** The devices that read the kast: its channel's subscribers, and the sender. */
    private List<String> readers(long kastId, String sender) throws IOException {
        List<String> users = channels.subscribers(channelOf(kastId));
        if (!users.contains(sender)) {
            users.add(sender);
        }
        return users;
    }

    /** mtype 11 (deviceid, kastid, channelid, action, dates). */
    synchronized void action(Message message, String body) throws IOException {
        long kastId = Channels.number(body, "kastid");
        long channelId = Channels.number(body, "channelid");
        long action = Channels.number(body, "action");
        if (kastId == 0 || action < 1 || action > 5) {
            return;
        }
        Properties readings = store.load(READINGS);
        if (channelId != 0 && readings.putIfAbsent(kastId + ".channel", String.valueOf(channelId)) == null) {
            store.save(READINGS, readings);
        }
        Properties actions = store.load(ACTIONS);
        if (actions.putIfAbsent(kastId + "." + action + "." + Channels.sender(message), Channels.text(body, "dates")) == null) {
            store.save(ACTIONS, actions);
            channels.count(channelOf(kastId), new String[] {"deliverd", "read", "callback", "urlack", "location"}[(int) action - 1]);
        }
    }

    /**
     * mtype 12 (deviceid, kastid): KAST_STATISTICS with the devices counted per action; sent is the number of
     * the channel's subscribers for a kast Publishing sent them, else (a kast the operator pushed) of the
     * devices it reached.
     */
    synchronized void statistics(Message message, String body) throws Exception {
        long kastId = Channels.number(body, "kastid");
        long[] counts = new long[6];
        for (String key : store.load(ACTIONS).stringPropertyNames()) {
            String[] parts = key.split("\\.");
            if (parts[0].equals(String.valueOf(kastId))) {
                counts[Integer.parseInt(parts[1])]++;
            }
        }
        long sent = store.load(PUBLISHED).containsKey(String.valueOf(kastId))
                ? Math.max(counts[1], channels.subscribers(channelOf(kastId)).size()) : counts[1];
        xmpp.push(Channels.sender(message), XmppLink.lkkast("KAST_STATISTICS", "kastid", kastId, "sent", sent,
                "deliverd", counts[1], "read", counts[2], "callback", counts[3], "urlack", counts[4], "location", counts[5],
                "mediaplayed", 0));
    }

    /** mtype 46 (deviceid, kastid, formid, formcontent URL-encoded): stored, and sent to the kast's readers. */
    synchronized void formUpdate(Message message, String body) throws Exception {
        long kastId = Channels.number(body, "kastid");
        String content = URLDecoder.decode(Channels.text(body, "formcontent"), StandardCharsets.UTF_8);
        answer(String.valueOf(kastId), content);
        for (String user : readers(kastId, Channels.sender(message))) {
            xmpp.push(user, XmppLink.lkkast("FORM_KAST_UPDATE", "kastid", kastId, "formid", Channels.number(body, "formid"),
                    "xmldata", content));
        }
    }

    /** mtype 56 (deviceid, surveyid, fieldxmltemplate URL-encoded): the device's answer to the survey, stored. */
    synchronized void surveyAnswer(Message message, String body) throws IOException {
        answer("survey" + Channels.number(body, "surveyid") + "." + Channels.sender(message),
                URLDecoder.decode(Channels.text(body, "fieldxmltemplate"), StandardCharsets.UTF_8));
    }

    private void answer(String key, String content) throws IOException {
        Properties answers = store.load(ANSWERS);
        answers.setProperty(key, content);
        store.save(ANSWERS, answers);
    }

    /** mtype 53 (deviceid, kastid, clsid, stateid): the kast's new state, sent to its readers. */
    synchronized void state(Message message, String body) throws Exception {
        long kastId = Channels.number(body, "kastid");
        for (String user : readers(kastId, Channels.sender(message))) {
            xmpp.push(user, XmppLink.lkkast("KAST_STATE_UPDATE", "kastid", kastId, "clsid", Channels.number(body, "clsid"),
                    "stateid", Channels.number(body, "stateid")));
        }
    }

    /** mtype 72 (deviceid, kastid, channelid, status 3 approved / 4 rejected): stored; APPROVAL_ACK to the author. */
    synchronized void approval(Message message, String body) throws Exception {
        long kastId = Channels.number(body, "kastid");
        Properties readings = store.load(READINGS);
        readings.setProperty(kastId + ".status", Channels.number(body, "status") + " " + Channels.sender(message));
        store.save(READINGS, readings);
        String published = store.load(PUBLISHED).getProperty(String.valueOf(kastId));
        String author = published == null ? "" : new JSONObject(published).getJSONObject("fields").optString("deviceid");
        if (!author.isEmpty()) {
            xmpp.push(Devices.userName(author), XmppLink.lkkast("APPROVAL_ACK", "kastid", kastId,
                    "channelid", Channels.number(body, "channelid"), "status", Channels.number(body, "status")));
        }
    }

    /**
     * GET /files/: a served file; for "&lt;name&gt;pv" the preview of the file &lt;name&gt; is made first when
     * missing, as a chat upload's (Chats.preview).
     */
    void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        Path preview = files.dir().resolve(name).normalize();
        Path media = files.dir().resolve(name.replaceFirst("pv$", "")).normalize();
        if (name.endsWith("pv") && media.startsWith(files.dir()) && Files.isRegularFile(media) && !Files.exists(preview)) {
            ImageIO.write(Chats.preview(ImageIO.read(media.toFile())), "jpeg", preview.toFile());
        }
        files.get(exchange);
    }
}
