package limekast.backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

/**
 * The XMPP side of the backend stand-in (see stubs/README.md): the lkserver account on prosody, logged in
 * with Smack and stream management. Each message the app sends carries an {@code <lkkast>} body whose
 * {@code <mtype>} picks the handler; every message is logged.
 */
final class XmppLink {
    static final String SERVER_USER = "lkserver";
    private static final Pattern MTYPE = Pattern.compile("<mtype>\\s*(\\d+)\\s*</mtype>");

    /** Handles one received message of one mtype. */
    interface MessageHandler {
        void handle(Message message, String body) throws Exception;
    }

    private final Map<Integer, MessageHandler> handlers = new ConcurrentHashMap<>();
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
                .setSecurityMode(SecurityMode.disabled).build();
        connection = new XMPPTCPConnection(config);
        connection.setUseStreamManagement(true);
        connection.addAsyncStanzaListener(stanza -> received((Message) stanza), StanzaTypeFilter.MESSAGE);
        ReconnectionManager.getInstanceFor(connection).enableAutomaticReconnection();
        connection.connect().login();
        Backend.log("XMPP logged in as %s, stream management %s", connection.getUser(),
                connection.isSmEnabled() ? "on" : "OFF");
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
