package limekast.backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

/**
 * The XMPP side of the backend stand-in (see stubs/README.md): the lkserver account on prosody, logged in
 * with Smack and stream management. Each message the app sends carries an {@code <lkkast>} body whose
 * {@code <mtype>} picks the handler; every message is logged. Pushes to a device go to its bare JID with
 * the {@code <lkkast>} payload as an extension element. Prosody's mod_lk_login tells of each device login
 * with a directed presence, which runs the login listeners.
 */
final class XmppLink {
    static final String SERVER_USER = "lkserver";
    private static final Pattern MTYPE = Pattern.compile("<mtype>\\s*(\\d+)\\s*</mtype>");
    private static final String NAMESPACE = "urn:limekast:lkkast";

    /** Handles one received message of one mtype. */
    interface MessageHandler {
        void handle(Message message, String body) throws Exception;
    }

    private final Map<Integer, MessageHandler> handlers = new ConcurrentHashMap<>();
    /** Runs after a device logged in. */
    interface LoginListener {
        void loggedIn(String user) throws Exception;
    }

    private final List<LoginListener> loginListeners = new CopyOnWriteArrayList<>();
    private final String domain;
    private final int port;
    private final String password;
    private final String prosodyConfig;
    private XMPPTCPConnection connection;

    XmppLink(String domain, int port, String password, String prosodyConfig) {
        this.domain = domain;
        this.port = port;
        this.password = password;
        this.prosodyConfig = prosodyConfig;
    }

    void on(int mtype, MessageHandler handler) {
        handlers.put(mtype, handler);
    }

    /** Runs the listener with the device's user name after each login of that device. */
    void onLogin(LoginListener listener) {
        loginListeners.add(listener);
    }

    /** Pushes one {@code <lkkast>…</lkkast>} to the device: prosody keeps it until the device is online. */
    void push(String user, String lkkast) throws Exception {
        Message message = new Message(user + "@" + domain, Message.Type.chat);
        String payload = lkkast.trim().replaceFirst("^<lkkast", "<lkkast xmlns=\"" + NAMESPACE + "\"");
        message.addExtension(new ExtensionElement() {
            public String getElementName() {
                return "lkkast";
            }

            public String getNamespace() {
                return NAMESPACE;
            }

            public CharSequence toXML() {
                return payload;
            }
        });
        connection.sendStanza(message);
        Backend.log("XMPP push to %s: %s", user, lkkast);
    }

    /**
     * An {@code <lkkast>} payload: the msgtype, then each name and value as a flat element, its text
     * XML-escaped.
     */
    static String lkkast(String msgtype, Object... namesAndValues) {
        StringBuilder xml = new StringBuilder("<lkkast><msgtype>").append(msgtype).append("</msgtype>");
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            xml.append('<').append(namesAndValues[i]).append('>')
                    .append(escape(String.valueOf(namesAndValues[i + 1])))
                    .append("</").append(namesAndValues[i]).append('>');
        }
        return xml.append("</lkkast>").toString();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    String user() {
        return SERVER_USER + "@" + domain;
    }

    /** Creates (or resets the password of) an account on prosody with prosodyctl. */
    void createAccount(String user, String accountPassword) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("prosodyctl", "--config", prosodyConfig,
                "register", user, domain, accountPassword).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (process.waitFor() != 0) {
            throw new IOException("prosodyctl register " + user + " failed: " + output);
        }
    }

    /** Makes sure lkserver exists, then connects and logs in; Smack reconnects if prosody restarts. */
    void start() throws Exception {
        createAccount(SERVER_USER, password);
        XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                .setServiceName(domain).setHost(domain).setPort(port)
                .setUsernameAndPassword(SERVER_USER, password).setResource("backend")
                .setSecurityMode(SecurityMode.required).build();
        connection = new XMPPTCPConnection(config);
        connection.setUseStreamManagement(true);
        // one at a time, in the order they came: the handlers' reads and writes of the store don't overlap
        connection.addSyncStanzaListener(stanza -> received((Message) stanza), StanzaTypeFilter.MESSAGE);
        connection.addSyncStanzaListener(stanza -> loggedIn((Presence) stanza), StanzaTypeFilter.PRESENCE);
        ReconnectionManager.getInstanceFor(connection).enableAutomaticReconnection();
        connection.connect().login();
        Backend.log("XMPP logged in as %s, stream management %s", connection.getUser(),
                connection.isSmEnabled() ? "on" : "OFF");
    }

    private void loggedIn(Presence presence) {
        String from = presence.getFrom() == null ? "" : presence.getFrom();
        String user = from.contains("@") ? from.substring(0, from.indexOf('@')) : "";
        if (presence.isAvailable() && !user.isEmpty() && !user.equals(SERVER_USER)) {
            Backend.log("XMPP login of %s", from);
            for (LoginListener listener : loginListeners) {
                try {
                    listener.loggedIn(user);
                } catch (Exception e) {
                    Backend.log("XMPP login listener failed: %s", e);
                }
            }
        }
    }

    private void received(Message message) {
        String body = message.getBody();
        Backend.log("XMPP from %s: %s", message.getFrom(), body);
        Matcher matcher = MTYPE.matcher(body == null ? "" : body);
        Integer mtype = matcher.find() ? Integer.valueOf(matcher.group(1)) : null;
        MessageHandler handler = mtype != null ? handlers.get(mtype) : null;
        if (handler == null) {
            Backend.log("XMPP no handler for mtype %s", mtype);
            return;
        }
        try {
            handler.handle(message, body);
        } catch (Exception e) {
            Backend.log("XMPP handler failed: %s", e);
        }
    }
}
