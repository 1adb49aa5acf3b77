package limekast.backend;

import com.sun.net.httpserver.HttpExchange;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The chats (see stubs/README.md): each chat message (mtype 26) goes out as KAST_CHAT to the recipients its
 * thread type (ctt) names, and back to its sender as the receipt that it was delivered. One-to-one chats
 * (ctt 5) start with a request (table "onetoone": "<requester>.<other>" = 1 asked, 2 accepted, 3 refused,
 * and ".ctid" its thread), which the other side's first reply or the operator's answer settles; each step
 * is told to both sides (ONE_TO_ONE_CHAT_REQ_STATUS). Also the chat and form uploads, served as files with
 * a preview, and a channel's subscriber list.
 */
final class Chats {
    private static final String TABLE = "onetoone";
    private static final String[] TEXT_FIELDS = {"ctid", "cmfn", "cmfp", "cmfu", "cmdt", "cmuid", "cmdid", "cmtdid", "cmurl"};
    private static final String[] NUMBER_FIELDS = {"ctt", "cmct", "cms", "kastid", "channelid"};
    private static final String[] EXTENSIONS = {".bin", ".jpeg", ".mp4", ".mp3", ".pdf"};

    private final Store store;
    private final Seed seed;
    private final XmppLink xmpp;
    private final Devices devices;
    private final Channels channels;
    private final Operator operator;
    private final Publishing publishing;
    private final ServedFiles files;
    /** The messages already delivered (by cmuid): one that comes twice gets only its receipt again. */
    private final Set<String> delivered = ConcurrentHashMap.newKeySet();

    Chats(Store store, Seed seed, XmppLink xmpp, Devices devices, Channels channels, Operator operator, Publishing publishing,
          ServedFiles files) {
        this.store = store;
        this.seed = seed;
        this.xmpp = xmpp;
        this.devices = devices;
        this.channels = channels;
        this.operator = operator;
        this.publishing = publishing;
        this.files = files;
    }

    /**
     * mtype 26 (ctid, ctt, cmct, cmc, cmurl, cmuid, cmfn, cmfp, cmfu, cmdt, cmdid, cmtdid, kastid, channelid,
     * cmst, cms): KAST_CHAT to the recipients, then to the sender. A one-to-one message to a device that
     * refused the chat goes nowhere and gets no receipt.
     */
    void message(Message message, String body) throws Exception {
        String sender = Channels.sender(message);
        // read as XML, as the LimeKast server reads it: a message that isn't well formed is dropped, and
        // escaped text (entities, CDATA) is read back as written
        Element lkkast = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(body))).getDocumentElement();
        List<Object> fields = new ArrayList<>();
        for (String name : TEXT_FIELDS) {
            fields.add(name);
            fields.add(text(lkkast, name));
        }
        for (String name : NUMBER_FIELDS) {
            fields.add(name);
            fields.add(Channels.number(body, name));
        }
        String content = text(lkkast, "cmc");
        fields.add("cmc");
        fields.add(URLEncoder.encode(content, StandardCharsets.UTF_8));
        String push = XmppLink.lkkast("KAST_CHAT", fields.toArray());
        int type = (int) Channels.number(body, "ctt");
        List<String> recipients = type == 5 ? oneToOne(sender, body) : recipients(sender, type, body);
        if (recipients == null) {
            return;
        }
        if (delivered.add(Channels.text(body, "cmuid"))) {
            for (String user : recipients) {
                xmpp.push(user, push);
            }
        }
        xmpp.push(sender, push);
    }

    /**
     * Who gets a message of a kast's or a channel's thread: 1 the kast's authors (the device that
     * published it and the channel's authors), 3 the channel's authors, both with the thread's creator
     * (cmtdid); 2 and 4 the channel's members. A channel's authors are the devices that the operator's
     * setting "authors.<channel id>" lists, as for publishing.
     */
    private List<String> recipients(String sender, int type, String body) throws Exception {
        long channelId = Channels.number(body, "channelid");
        Set<String> users = new LinkedHashSet<>();
        if (type == 2 || type == 4) {
            users.addAll(channels.subscribers(channelId));
        } else {
            List<String> deviceIds = new ArrayList<>(Arrays.asList(operator.setting("authors." + channelId).split(",")));
            deviceIds.add(Channels.text(body, "cmtdid"));
            JSONObject kast = type == 1 ? publishing.kast(Channels.number(body, "kastid")) : null;
            if (kast != null) {
                deviceIds.add(kast.getJSONObject("fields").optString("deviceid"));
            }
            for (String deviceId : deviceIds) {
                if (!deviceId.isBlank()) {
                    users.add(Devices.userName(deviceId.trim()));
                }
            }
        }
        users.remove(sender);
        return new ArrayList<>(users);
    }

    /**
     * A one-to-one message to the device cmtdid: the first one asks for the chat (told to both sides, the
     * other side as 0, a request received); the other side's first reply accepts it; after a refusal
     * nothing goes (null).
     */
    private synchronized List<String> oneToOne(String sender, String body) throws Exception {
        String other = Devices.userName(Channels.text(body, "cmtdid"));
        Properties table = store.load(TABLE);
        String asked = table.getProperty(sender + "." + other);
        String askedBy = table.getProperty(other + "." + sender);
        if ("3".equals(asked) || "3".equals(askedBy)) {
            Backend.log("one-to-one chat %s -> %s refused: message dropped", sender, other);
            return null;
        }
        if ("1".equals(askedBy)) {
            answer(other, sender, 2);
        } else if (asked == null && askedBy == null) {
            table.setProperty(sender + "." + other, "1");
            table.setProperty(sender + "." + other + ".ctid", Channels.text(body, "ctid"));
            store.save(TABLE, table);
            tellBoth(sender, other, 1, Channels.text(body, "ctid"));
        }
        return List.of(other);
    }

    /** Settles the request of requester to other (2 accepted, 3 refused) and tells both sides. */
    private synchronized void answer(String requester, String other, int status) throws Exception {
        Properties table = store.load(TABLE);
        table.setProperty(requester + "." + other, String.valueOf(status));
        store.save(TABLE, table);
        tellBoth(requester, other, status, table.getProperty(requester + "." + other + ".ctid", ""));
    }

    /** ONE_TO_ONE_CHAT_REQ_STATUS to each side, naming the other side (its device id, name and number). */
    private void tellBoth(String requester, String other, int status, String threadId) throws Exception {
        xmpp.push(requester, requestStatus(other, status, threadId));
        xmpp.push(other, requestStatus(requester, status == 1 ? 0 : status, threadId));
    }

    private String requestStatus(String user, int status, String threadId) throws IOException {
        Properties table = store.load(Devices.TABLE);
        return XmppLink.lkkast("ONE_TO_ONE_CHAT_REQ_STATUS", "ctid", threadId, "cmrtp", status,
                "cmdid", table.getProperty(user + ".deviceid", ""), "cmfn", table.getProperty(user + ".name", ""),
                "cmfp", "+" + table.getProperty(user + ".mobile", "").replaceAll("[^0-9]", ""));
    }

    /**
     * POST /admin/onetoone (deviceid: the device asked, requester: the device that asked, status: 2 accept
     * or 3 refuse): the operator answers a waiting request for that device, which the app has no button for.
     */
    void operatorAnswer(HttpExchange exchange) throws Exception {
        Map<String, String> form = HttpApi.form(exchange);
        String other = Devices.userName(form.getOrDefault("deviceid", ""));
        String requester = Devices.userName(form.getOrDefault("requester", ""));
        if (!"1".equals(store.load(TABLE).getProperty(requester + "." + other))) {
            HttpApi.reply(exchange, 0, "No request of that device waits", null);
            return;
        }
        answer(requester, other, "3".equals(form.get("status")) ? 3 : 2);
        HttpApi.reply(exchange, 1, "Answered", null);
    }

    /**
     * POST /mobile/chat/upload_file (multipart: deviceid, filetype 1-4, channelid, file, and kastid + chatid
     * + uploadtype 2 for a chat, or formid + uploadtype 1 for a form): the file is served at the URL
     * answered as Data; an image or a video also gets its preview at that URL + "pv".
     */
    void upload(HttpExchange exchange) throws Exception {
        String user = devices.authorizedUser(exchange);
        if (user == null) {
            return;
        }
        Map<String, String> fields = new HashMap<>();
        Map<String, HttpApi.Upload> uploads = new HashMap<>();
        HttpApi.multipart(exchange, fields, uploads);
        HttpApi.Upload file = uploads.get("file");
        if (file == null || file.bytes().length == 0) {
            HttpApi.reply(exchange, 0, "No file was sent", null);
            return;
        }
        int type = (int) number(fields, "filetype", 0) % EXTENSIONS.length;
        String extension = file.fileName().matches(".*\\.[A-Za-z0-9]{1,5}") ? file.fileName().substring(file.fileName().lastIndexOf('.')) : EXTENSIONS[type];
        String name = ("1".equals(fields.get("uploadtype")) ? "form-" : "chat-") + UUID.randomUUID() + extension.toLowerCase();
        Files.write(files.dir().resolve(name), file.bytes());
        if (type == 1 || type == 2) {
            ImageIO.write(preview(type == 1 ? ImageIO.read(new ByteArrayInputStream(file.bytes())) : null), "jpeg",
                    files.dir().resolve(name + "pv").toFile());
        }
        Backend.log("upload by %s: %s (%d bytes, %s)", user, name, file.bytes().length, fields);
        HttpApi.reply(exchange, 1, "File uploaded", seed.url("/files/" + name));
    }

    /**
     * An image scaled to at most 160 pixels; the stand-in decodes no video, so a video's preview (or an
     * image it can't read) is a plain grey still.
     */
    static BufferedImage preview(BufferedImage image) {
        int width = image == null ? 96 : image.getWidth();
        int height = image == null ? 96 : image.getHeight();
        double scale = Math.min(1, 160.0 / Math.max(width, height));
        BufferedImage still = new BufferedImage(Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = still.createGraphics();
        graphics.setColor(Color.GRAY);
        graphics.fillRect(0, 0, still.getWidth(), still.getHeight());
        if (image != null) {
            graphics.drawImage(image, 0, 0, still.getWidth(), still.getHeight(), null);
        }
        graphics.dispose();
        return still;
    }

    /**
     * POST /mobile/channel/subscriber_list (channelid, type, kastid, deviceid, limit, pageno from 0,
     * searchtext): the channel's subscribers (a kast went to all of them), by name, those whose name or
     * number holds the text, one page of them.
     */
    void subscriberList(HttpExchange exchange) throws Exception {
        if (devices.authorizedUser(exchange) == null) {
            return;
        }
        Map<String, String> form = HttpApi.form(exchange);
        long channelId = number(form, "channelid", 0);
        Map<String, Object> answer = new LinkedHashMap<>();
        if (channels.channel(channelId) == null) {
            answer.put("status", 0);
            answer.put("status_text", "No such channel");
            HttpApi.send(exchange, 200, "application/json", HttpApi.json(answer));
            return;
        }
        String search = form.getOrDefault("searchtext", "").trim().toLowerCase();
        Properties table = store.load(Devices.TABLE);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String user : channels.subscribers(channelId)) {
            String name = table.getProperty(user + ".name", "");
            String[] number = table.getProperty(user + ".mobile", "").split(" ", 2);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("deviceid", table.getProperty(user + ".deviceid", ""));
            row.put("name", name);
            row.put("ccode", number[0].replaceAll("[^0-9]", ""));
            row.put("mobile", number.length > 1 ? number[1] : "");
            row.put("photo", "");
            if ((name + " " + row.get("mobile")).toLowerCase().contains(search)) {
                rows.add(row);
            }
        }
        rows.sort((a, b) -> String.valueOf(a.get("name")).compareToIgnoreCase(String.valueOf(b.get("name"))));
        int limit = (int) Math.max(1, number(form, "limit", 10));
        int from = (int) number(form, "pageno", 0) * limit;
        answer.put("status", 1);
        answer.put("total", rows.size());
        answer.put("Data", from < rows.size() ? rows.subList(from, Math.min(rows.size(), from + limit)) : Collections.emptyList());
        answer.put("status_text", "");
        HttpApi.send(exchange, 200, "application/json", HttpApi.json(answer));
    }

    /** The text of an element of the message, "" when missing. */
    private static String text(Element lkkast, String name) {
        NodeList elements = lkkast.getElementsByTagName(name);
        return elements.getLength() == 0 ? "" : elements.item(0).getTextContent().trim();
    }

    private static long number(Map<String, String> form, String name, long fallback) {
        String value = form.getOrDefault(name, "");
        return value.matches("\\d{1,9}") ? Long.parseLong(value) : fallback;
    }
}
