package com.telbeto.limekast;

import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.database.BaseRegistration;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;

/**
 * The other phone of a chat test: a second registered device whose side runs through the backend's
 * routes and prosody as the app on that phone would run it (registration, the SMS code read from the
 * backend's log as its user reads the SMS, XMPP login, subscriptions, chat messages and uploads). Also
 * the mobile verification of the app under test, which chatting one to one needs.
 */
public final class ChatPeer {
    public final String deviceId = UUID.randomUUID().toString();
    public final String name;
    public final String mobile = String.valueOf(7000000000L + (long) (Math.random() * 999999999L));
    final String user;
    final String password;
    final XMPPTCPConnection xmpp;
    /** The <lkkast> pushes received, oldest first. */
    public final List<DefaultExtensionElement> pushes = new CopyOnWriteArrayList<>();

    public ChatPeer(String name) throws Exception {
        this.name = name;
        JSONObject data = new JSONObject(AppHost.post("/mobile/registration/device_registration", "deviceid", deviceId,
                "key", "peer", "platform", "2")).getJSONObject("Data");
        user = data.getString("authuser");
        password = data.getString("authpassword");
        verify(user, password, mobile, name);
        xmpp = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setServiceName("localhost").setHost("localhost")
                .setPort(5222).setUsernameAndPassword(data.getString("xmppuser"), data.getString("xmpppassword"))
                .setResource("peer").setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        xmpp.addAsyncStanzaListener(stanza -> {
            DefaultExtensionElement lkkast = stanza.getExtension("lkkast", "urn:limekast:lkkast");
            if (lkkast != null) {
                pushes.add(lkkast);
            }
        }, StanzaTypeFilter.MESSAGE);
        xmpp.connect().login();
    }

    /** The user of the app under test verifies the number: the server's steps, then the app's own ones. */
    public static void verifyApp(String name, String mobile) throws Exception {
        BaseRegistration settings = LKApp.instance.settings;
        verify(settings.authUser, settings.authPassword, mobile, name);
        new ConfigLoader(LKApp.instance).saveMobileProfile(name, mobile, "91", name, "");
        settings.onRegistered();
    }

    /** request_sms, the code from the SMS the backend logged, verify_code. */
    static void verify(String user, String password, String mobile, String name) throws Exception {
        call(user, password, "/mobile/verification/request_sms", "deviceid", user, "ccode", "91", "mobile", mobile, "name", name);
        String code = AppHost.fromBackendLog("SMS to 91 " + mobile + ": .*? code is (\\d+)");
        call(user, password, "/mobile/verification/verify_code", "deviceid", user, "vcode", code);
    }

    /** A form POST with this device's credentials (HTTP Basic); answers the body. */
    public static String call(String user, String password, String path, String... namesAndValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            form.append(form.length() > 0 ? "&" : "").append(namesAndValues[i]).append('=')
                    .append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
        }
        return request(user, password, path, "application/x-www-form-urlencoded", form.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String request(String user, String password, String path, String type, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(AppHost.BACKEND + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        connection.setRequestProperty("Content-Type", type);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Sends one <lkkast> message to the server, as the app does. */
    public void send(String lkkast) throws Exception {
        Message message = new Message("lkserver@localhost", Message.Type.chat);
        message.setBody(lkkast);
        xmpp.sendStanza(message);
    }

    /** Subscribes to a channel (mtype 14) and waits for the answer. */
    public void subscribe(long channelId) throws Exception {
        send("<lkkast><mtype>14</mtype><deviceid>" + deviceId + "</deviceid><channelid>" + channelId + "</channelid><intro></intro></lkkast>");
        AppHost.waitFor(() -> received("CHANNEL_SUBAPPROVAL", "channelid", String.valueOf(channelId)) != null, 10000);
    }

    /** A chat message (mtype 26) as the app writes it; answers its cmuid. */
    public String say(String threadId, int threadType, long channelId, long kastId, String toDeviceId, int mediaType, String url, String text) throws Exception {
        String uniqueId = UUID.randomUUID().toString();
        send("<lkkast><mtype>26</mtype><ctid>" + threadId + "</ctid><cmct>" + mediaType + "</cmct><cmst>2</cmst><cms>0</cms>"
                + "<cmc><![CDATA[" + text + "]]></cmc><cmfn>" + name + "</cmfn><cmfp>+91" + mobile + "</cmfp><cmfu>" + name + "</cmfu>"
                + "<cmdt>" + name + "</cmdt><cmdid>" + deviceId + "</cmdid><cmtdid>" + toDeviceId + "</cmtdid><kastid>" + kastId
                + "</kastid><channelid>" + channelId + "</channelid><ctt>" + threadType + "</ctt><cmurl>" + url + "</cmurl><cmuid>"
                + uniqueId + "</cmuid></lkkast>");
        return uniqueId;
    }

    /** Uploads a chat file (multipart, as the app's upload does); answers its URL. */
    public String upload(int fileType, String fileName, byte[] bytes) throws Exception {
        String boundary = "peer" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String[] field : new String[][]{{"deviceid", deviceId}, {"filetype", String.valueOf(fileType)}, {"uploadtype", "2"}}) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(bytes);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return new JSONObject(request(user, password, "/mobile/chat/upload_file", "multipart/form-data; boundary=" + boundary,
                body.toByteArray())).getString("Data");
    }

    /** The first push of that msgtype whose field has that value, or null. */
    public DefaultExtensionElement received(String msgtype, String field, String value) {
        for (DefaultExtensionElement push : pushes) {
            if (msgtype.equals(push.getValue("msgtype")) && value.equals(push.getValue(field))) {
                return push;
            }
        }
        return null;
    }

    public void close() {
        xmpp.disconnect();
    }
}
