/*
 * Receives server messages over an XMPP connection, turns their XML into a Bundle of typed fields,
 * applies each one by its message type, and tells the rest of the app through broadcasts and
 * notifications. reconnect() calls connect(), which replaces the shared static connection. It then
 * registers the stanza listener, the connection watcher and the ping, and drains the queued
 * outgoing messages through sendAckedMessage. Each accepted stanza goes from handleStanza to
 * parseResponse, which calls parseElement for every start tag, then to handleMessage, then to
 * broadcastMessage and the notification builders. Parsing and dispatch are synchronized on the
 * handler because they share one pull parser.
 */
package com.telbeto.limekast.core.database;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.KastChatActivity;
import com.telbeto.limekast.activities.UnreadActivity;
import com.telbeto.limekast.core.AppComponent;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.RegistrationClient;
import com.telbeto.limekast.download.DownloadItem;
import com.telbeto.limekast.download.DownloadManager;
import com.telbeto.limekast.media.ChatMediaManager;
import com.telbeto.limekast.media.FormSyncTask;
import com.telbeto.limekast.media.ZipHandler;
import com.telbeto.limekast.model.AppRole;
import com.telbeto.limekast.network.callback.ApiCallback;
import com.telbeto.limekast.network.request.ApiRequest;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Declared abstract, so it is used through a subclass. The static fields below are shared by every
 * handler in the process, while the instance fields hold per-handler state such as the parser and
 * the notification quiet window.
 */
public abstract class XmppHandler {


    /**
     * The one live connection for the whole process. It is volatile so that a thread reading it
     * sees the latest replacement made by connect(). A listener that captured an older instance
     * compares it against this field to tell whether its connection has been superseded.
     */
    public static volatile XMPPTCPConnection connection = null;
    /**
     * Set while connect() is building a connection. Because it is static, a second connect() on
     * any handler returns false at once instead of building a rival connection. connect() clears
     * it on both the success path and the failure path.
     */
    public static boolean connecting = false;
    /**
     * When true, a failed ping does not broadcast LKLostInternet. Only the ping listener reads
     * this flag, so connection errors and failed connects still broadcast whatever its value.
     */
    public static boolean lostInternetSuppressed = false;
    /**
     * Local store that the handling paths below write through. It is created per handler from the
     * constructor's context.
     */
    public ConfigLoader db;
    /**
     * A single pull parser reused for every message. This is why parseResponse and parseElement
     * are synchronized: two threads feeding it at once would restart and interleave each other's
     * events.
     */
    public XmlPullParser parser;
    /**
     * Captured once from the application at construction time, so it is whatever
     * LKApp.instance.settings was then. Several paths below read LKApp.instance.settings afresh
     * instead of using this field.
     */
    public RegistrationClient settings = LKApp.instance.settings;
    /**
     * Start of the 3-second quiet window for notification sound and vibration. Because it starts
     * at construction time, a notification that arrives soon after the handler is created is shown
     * silently. For example, with the handler created at t=0 and a notification at t=2,000 ms,
     * 0+3,000 > 2,000, so there is no sound.
     */
    public long lastNotifyTime = System.currentTimeMillis();

    /**
     * Needs the Context only for the ConfigLoader. If the parser factory throws, the exception is
     * swallowed and parser stays null. Every later parseResponse then ends in its catch and
     * returns a bundle with isError true, which handleMessage ignores.
     */
    protected XmppHandler(Context context) {
        db = new ConfigLoader(context);
        try {
            parser = XmlPullParserFactory.newInstance().newPullParser();
        } catch (Exception e) {

        }

    }

    /**
     * Sends message as a chat message to jid and returns true once it has been handed to the
     * connection, not when the server confirms it. Confirmation comes later through stream
     * management. The listener keyed by the stanza id marks the queued row messageID as acked and
     * then calls callback with the same acktype, uniqueid and extrainfo. Any failed precondition
     * or exception returns false, which leaves the row pending for a later drain.
     */
    public static boolean sendAckedMessage(final String jid, final String message, final long messageID, final int acktype, final String uniqueid, final String extrainfo, final BaseRegistration.AckCallback callback) {
        ConnectivityManager conMgr = (ConnectivityManager) LKApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        boolean isNetworkConnected = false;
        // Checks the device network first. With no active network, or one that is not connected,
        // the method returns false without touching the connection.
        if (netInfo != null && netInfo.isConnected() == true) {
            isNetworkConnected = true;
        } else {
            isNetworkConnected = false;
        }
        // The connection must exist, its socket must be open and it must report connected. Before
        // the first connect() the field is null, so the method returns false.
        if (isNetworkConnected == true && XmppHandler.connection != null && XmppHandler.connection.isSocketClosed() == false && XmppHandler.connection.isConnected() == true) {
            // Stream management must be available, and the connection must not be in a
            // disconnected-but-resumable state. The acknowledgement listener below depends on
            // stream-management acks, so without them nothing is sent and the method returns
            // false.
            if (XmppHandler.connection.isSmAvailable() == true && XmppHandler.connection.isDisconnectedButSmResumptionPossible() != true) {
                try {
                    org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
                    msg.setBody(message);
                    // The listener is registered before the message is sent, so an acknowledgement
                    // that comes back quickly still finds it. It opens its own ConfigLoader
                    // because it runs later, from a static context that has no handler instance.
                    XmppHandler.connection.addStanzaIdAcknowledgedListener(msg.getStanzaId(), new StanzaListener() {
                        @Override
                        public void processPacket(Stanza packet) {
                            new ConfigLoader(LKApp.instance).markQueuedMessageAcked(messageID, 1, 1);

                            // callback may be null; the row is then marked acked and nothing else
                            // happens.
                            if (callback != null) {
                                callback.onAck(message, acktype, uniqueid, extrainfo);
                            }
                            return;
                        }
                    });
                    org.jivesoftware.smack.chat.ChatManager chatmanager = org.jivesoftware.smack.chat.ChatManager.getInstanceFor(XmppHandler.connection);
                    // A new Chat object is created for every send, and nothing here keeps a
                    // reference to it.
                    org.jivesoftware.smack.chat.Chat newChat = chatmanager.createChat(jid);
                    newChat.sendMessage(msg);
                    // True only means sendMessage did not throw. The caller then marks the row
                    // sent, and the acknowledgement listener marks it acked later.
                    return true;
                } catch (org.jivesoftware.smack.SmackException.NotConnectedException e) {
                    return false;
                } catch (Exception ex) {
                    return false;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Reads an XML string into a flat Bundle keyed by element name. Nesting is ignored, so a known
     * tag at any depth is picked up, and a later tag with the same name overwrites an earlier one.
     * After a clean read the bundle carries isError false. It carries isError true when parsing or
     * a number conversion in parseElement threw; the fields read so far stay in it, but
     * handleMessage discards the whole bundle.
     */
    public synchronized Bundle parseResponse(String response) {
        Bundle resultBundle = new Bundle();
        try {
            // setInput resets the shared parser. This is why the method is synchronized: a second
            // caller would otherwise restart the parser underneath the first.
            parser.setInput(new StringReader(response));
            boolean done = false;
            // done is set only by the closing lkkast tag or by END_DOCUMENT. If the input is cut
            // off, next() throws, and the catch marks the bundle as an error.
            while (!done) {
                int eventType = parser.next();
                switch (eventType) {
                    // Each start tag goes to parseElement. For a known field, parseElement
                    // consumes the text with nextText, which leaves the parser on that element's
                    // end tag, so the next call to next() moves past it. Unknown tags, including
                    // the root and any wrapper, are passed over, but their children are still
                    // visited.
                    case XmlPullParser.START_TAG:
                        resultBundle = parseElement(resultBundle);
                        break;
                    // Reading stops at the closing lkkast tag, so anything after it in the input
                    // is never examined. If that tag is missing, the loop runs on to END_DOCUMENT.
                    case XmlPullParser.END_TAG:
                        String name = parser.getName();
                        if (name.equals("lkkast")) {
                            done = true;
                        } else if (name == null) {
                            done = true;
                        }
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        done = true;
                        break;
                }
            }
            // Reached only when the loop ends normally. For example,
            // <lkkast><msgtype>KAST</msgtype><kastid>abc</kastid></lkkast> stores msgtype, then
            // Long.parseLong("abc") throws, and the bundle comes back with msgtype KAST and
            // isError true.
            resultBundle.putBoolean("isError", false);
        } catch (Exception ex) {
            resultBundle.putBoolean("isError", true);
        }

        return resultBundle;
    }

    /*handle message and store to database if its possible*/
    public synchronized void handleMessage(Bundle bundle) {
        // Dispatches one parsed bundle in two steps. The msgtype string is first mapped to an
        // integer code, and a second switch then acts on that code, usually by writing through db
        // and then calling broadcastMessage, which switches on the msgtype string again. The
        // method is synchronized on the handler, so stanzas from the asynchronous listener are
        // applied one at a time. Any exception, including the throw from switching on a null
        // msgtype, is printed and the message is dropped.
        try {
            boolean isError = bundle.getBoolean("isError", false);
            // A bundle from a failed parse is dropped here as a whole, even when parts of it were
            // read.
            if (isError == true) {
                /*ignore the message*/
                return;
            } else {
                /*handle message*/
                int mType = -1;
                // These codes belong to this method only; showNotification numbers message types
                // differently. A msgtype not listed keeps -1, and the second switch does nothing
                // with it.
                String msgtype = bundle.getString("msgtype");
                switch (msgtype) {
                    case "USER_UNSUBSCRIBE":
                        mType = 0;
                        break;
                    case "OWNER_UNSUBSCRIBE":
                        mType = 1;
                        break;
                    case "KAST":
                        mType = 2;
                        break;
                    case "PRE_SUBKAST":
                        mType = 3;
                        break;
                    case "CHANNEL_SUBAPPROVAL":
                        mType = 4;
                        break;
                    case "CHANNEL_SUBREJECT":
                        mType = 5;
                        break;
                    case "CHANNEL_SUBAPPROVAL_WAITING":
                        mType = 6;
                        break;
                    case "CHANNEL_NOOPERATION":
                        mType = 7;
                        break;
                    case "KAST_APPROVAL":
                        mType = 8;
                        break;
                    case "KAST_APPROVAL_RECEIPT":
                        mType = 9;
                        break;
                    case "CHANNEL_SUB_REQUEST":
                        mType = 10;
                        break;
                    case "DEVICE_REG_APPROVAL":
                        mType = 11;
                        break;
                    case "KAST_SYNC":
                        mType = 12;
                        break;
                    case "SURVEY":
                        mType = 13;
                        break;
                    case "POLL_NEW":
                        mType = 14;
                        break;
                    case "POLL_APPROVAL":
                        mType = 15;
                        break;
                    case "POLL_APPROVAL_RECEIPT":
                        mType = 16;
                        break;
                    case "POLL_RESULT":
                        mType = 17;
                        break;
                    case "POLL_CLOSE":
                        mType = 18;
                        break;
                    case "SYS_FIELDCHANGE":
                        mType = 19;
                        break;
                    case "CHANNEL_PROPERTYUPDATE":
                        mType = 20;
                        break;
                    case "CHANNEL_SUBCOUNTCHANGE":
                        mType = 21;
                        break;
                    case "PREV_KAST_STATUS":
                        mType = 22;
                        break;
                    case "CHANNEL_AUTHORUPDATE":
                        mType = 23;
                        break;
                    case "APPROVAL_ACK":
                        mType = 24;
                        break;
                    case "CHANNEL_SUB_REQUEST_ACK":
                        mType = 25;
                        break;
                    case "PING":
                        mType = 26;
                        break;
                    case "VERSION":
                        mType = 27;
                        break;
                    case "MIN_VERSION_SUPPORTED":
                        mType = 28;
                        break;
                    case "KAST_STATISTICS":
                        mType = 29;
                        break;
                    case "CHANNEL_STATISTICS":
                        mType = 30;
                        break;
                    case "CHANNEL_SEARCH_RESULT":
                        mType = 31;
                        break;
                    case "WHITELABEL_CHANNEL":
                        mType = 32;
                        break;
                    case "CHANNEL_CATEGORY_UPDATE":
                        mType = 33;
                        break;
                    case "ENABLE_CATEGORY_SEARCH":
                        mType = 34;
                        break;
                    case "WHITELABEL_CHANNEL_DELETE":
                        mType = 35;
                        break;
                    case "KAST_CHAT":
                        mType = 36;
                        break;
                    case "ONE_TO_ONE_CHAT_REQ_STATUS":
                        mType = 37;
                        break;
                    case "OTO_RECEIPT":
                        mType = 38;
                        break;
                    case "KAST_CHAT_MEMBER_UPDATE":
                        mType = 39;
                        break;
                    case "KAST_CHAT_MEMBER_INITIAL_UPDATE":
                        mType = 40;
                        break;
                    case "KAST_CHAT_ACK":
                        mType = 41;
                        break;
                    case "KAST_CHAT_STATUS_UPDATE":
                        mType = 42;
                        break;
                    case "KAST_CHAT_DEVICE_DETAILS":
                        mType = 43;
                        break;
                    case "KAST_MESSAGE_UPDATE":
                        mType = 44;
                        break;
                    case "DELETE_REQUEST":
                        mType = 45;
                        break;
                    case "SUB_FILTER_MASTER":
                        mType = 46;
                        break;
                    case "SUB_FILTER_UPDATE":
                        mType = 47;
                        break;
                    case "SUB_FILTER_SELECTION_STATUS":
                        mType = 48;
                        break;
                    case "KAST_CLS_MASTER":
                        mType = 49;
                        break;
                    case "KAST_CLS_STATE_UPDATE":
                        mType = 50;
                        break;
                    case "KAST_CLS_MASTER_UPDATE":
                        mType = 51;
                        break;
                    case "DEVICE_REG_STATUS":
                        mType = 52;
                        break;
                    case "KAST_STATE_UPDATE":
                        mType = 53;
                        break;
                    case "DEVICE_REG_APPROVAL_ACK":
                        mType = 54;
                        break;
                    // Three message types share code 55, which only calls broadcastMessage. There,
                    // CABINET_FOLDER and the two sync statuses are told apart again by their
                    // strings.
                    case "CABINET_FOLDER":
                    case "KAST_SYNC_STATUS":
                    case "FOLDER_SYNC_STATUS":
                        mType = 55;
                        break;
                    case "FOLDER_SYNC":
                        mType = 56;
                        break;
                    case "SYNC_AVAILABLE":
                        mType = 57;
                        break;
                    case "FOLDER_DELETE":
                        mType = 58;
                        break;
                    case "FORM_MASTER":
                        mType = 59;
                        break;
                    case "DIR_ADV_PROPERTIES":
                        mType = 60;
                        break;
                    case "FORM_KAST_UPDATE":
                        mType = 61;
                        break;
                    case "JS_SCRIPT_UPDATE":
                        mType = 62;
                        break;
                    case "DEVICE_INFO":
                        mType = 63;
                        break;
                    case "BULK_CABINET_DIR_SYNC":
                        mType = 64;
                        break;
                    case "WHITELABEL_CHANNEL_SORT_ORDER":
                        mType = 65;
                        break;
                    case "APP_SETTINGS":
                        mType = 66;
                        break;
                    case "APP_ROLES":
                        mType = 67;
                        break;
                    case "ADMIN_PROFILE_DATA_UPDATE":
                        mType = 68;
                        break;
                    case "APP_ROLE_FORM_UPDATE":
                        mType = 69;
                        break;
                    case "DEVICE_PROFILE_CUSTOM_FIELD":
                        mType = 70;
                        break;
                    case "PRIVACY_POLICY":
                        mType = 71;
                        break;
                }
                switch (mType) {
                    case 0:
                    case 1:
                    case 8:
                    case 9:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        // Codes 0 to 13 are all stored as kasts through this one call. Everything
                        // after it depends on saveKast returning true, so a message it rejects
                        // triggers no preview download, broadcast, badge change or action report.
                        boolean result = db.saveKast(bundle, settings.deviceId);
                        if (result == true) {
                            // an image or video kast gets its still in the background
                            DownloadItem preview = db.getPreviewDownload(bundle.getLong("serverkastid"), bundle.getLong("serverchannelid"));
                            if (preview != null) {
                                DownloadManager.enqueueItem(preview, true);
                            }
                            // For these types broadcastMessage raises NewMsg and possibly a
                            // notification. The exception is KAST_SYNC, which has no case there,
                            // so a synced kast is stored without any broadcast.
                            broadcastMessage(bundle);
                            // The application-wide kastsChanged flag is set and the badge count
                            // refreshed only after the row is written, so anything they trigger
                            // reads the new state.
                            LKApp.kastsChanged = true;
                            LKApp.instance.updateBadgeCount();
                            // KAST_SYNC is left out of the action report. Every other type in this
                            // group reports action 1 with its server kast and channel ids.
                            if (bundle.getString("msgtype").equals("KAST_SYNC") == false) {
                                settings.reportKastAction(1, bundle.getLong("serverkastid"), bundle.getLong("serverchannelid"));
                            }
                        }
                        break;
                    case 14:
                    case 15:
                    case 16:
                        // Polls (codes 14 to 16) follow the kast path through savePoll, with two
                        // differences: there is no preview download, and every saved poll is
                        // reported, with no KAST_SYNC-style exclusion.
                        boolean pollSaved = db.savePoll(bundle, settings.deviceId);
                        if (pollSaved == true) {
                            broadcastMessage(bundle);
                            LKApp.kastsChanged = true;
                            LKApp.instance.updateBadgeCount();
                            settings.reportKastAction(1, bundle.getLong("serverkastid"), bundle.getLong("serverchannelid"));
                        }
                        break;
                    case 17:
                    case 18:
                        // Poll results and closes only update stored data. When the update reports
                        // true, broadcastMessage sends NewMsg and, while a poll screen is marked
                        // open, LKPOLLRESULT. The badge count is not touched here.
                        boolean pollUpdated = db.updatePollResult(bundle);
                        if (pollUpdated == true) {
                            broadcastMessage(bundle);
                            LKApp.kastsChanged = true;
                        }
                        break;
                    case 19:
                        // The field change is written without any broadcast being sent.
                        db.updateSystemField(bundle);
                        break;
                    case 20:
                        //update channel property
                        db.updateChannelProperties(bundle);
                        // The broadcast goes out whatever the update did, because
                        // updateChannelProperties returns nothing that is checked here.
                        // broadcastMessage turns it into a NewMsg for the channel.
                        broadcastMessage(bundle);
                        LKApp.kastsChanged = true;
                        //Send Broadcast for Channel Property Update
                        break;
                    case 21:
                        //update subscriber count of the channel
                        db.updateSubscriberCount(bundle);
                        break;
                    case 22:
                        //update previous kast status of the application
                        db.savePreviousKastStatus(bundle);
                        // broadcastMessage turns this into PreviousKastStatus, carrying the
                        // channel id and the haskast flag read from the message.
                        broadcastMessage(bundle);
                        break;
                    case 23:
                        //update channel property values into local database
                        db.updateChannelAuthor(bundle);
                        break;
                    case 24:
                        //update unique id message has been approved by channel owner
                        db.saveApprovalAck(bundle);
                        break;
                    case 25:
                        db.saveSubscriptionRequestAck(bundle);
                        break;
                    case 26:
                        // Answers a server ping with an mtype 7 body. It echoes the received date
                        // as dater and adds the local current time as dates, so both times go back
                        // in one reply. The body is sent through settings.sendMessage with ack
                        // type 7.
                        String body = "<lkkast>" +
                                "<mtype>7</mtype>" +
                                "<dater>" + bundle.getString("date") + "</dater>" +
                                "<dates>" + settings.getCurrentDateTime() + "</dates>" +
                                "<deviceid>" + settings.deviceId + "</deviceid>" +
                                "</lkkast>";
                        settings.sendMessage(body, 7, "PING_PONG", true, "");
                        break;
                    case 27:
                        //reply with the application version
                        String currentVer = settings.buildAppVersionMessage(bundle.getString("date"));
                        settings.sendMessage(currentVer, BaseRegistration.MTYPE_APP_VERSION, "APP_VER", true, "");

                        break;
                    case 28:
                        // The minimum version is saved before checkMinimumVersion runs, so the
                        // check comes after the new value is in the store.
                        db.saveMinVersion(bundle);
                        settings.checkMinimumVersion();
                        break;
                    case 29:
                        //update the kast statistics into kast table | update kast information in local database
                        db.saveKastStatistics(bundle);
                        break;
                    case 30:
                        //update the channel statistics into channel table.
                        db.saveChannelStatistics(bundle);
                        break;
                    case 31:
                        // Search results are not stored. The whole bundle goes out as extras: to
                        // lk.textsearchresult when type is 8, and to lk.specialsearchresult for
                        // any other type, including a message with no type element, for which
                        // getInt gives 0.
                        if (LKApp.instance != null) {
                            Intent searchIntent = new Intent();
                            if (bundle.getInt("type") == 8) {
                                searchIntent.setAction("lk.textsearchresult");
                            } else {
                                searchIntent.setAction("lk.specialsearchresult");
                            }
                            searchIntent.putExtras(bundle);
                            LKApp.instance.sendBroadcast(searchIntent);
                        }
                        break;
                    case 32:
                        db.saveWhiteLabelChannel(bundle);
                        break;
                    case 33:
                        db.updateChannelCategory(bundle);
                        break;
                    case 34:
                        db.setCategorySearch(bundle);
                        break;
                    case 35:
                        db.deleteWhiteLabelChannel(bundle.getLong("serverchannelid"));
                        break;
                    case 36:
                        // saveChatMessage returns an int code. Any positive code is copied into
                        // the bundle as isdelrecp; broadcastMessage reads 1 as a status change for
                        // an existing message and any other value as a new message. A code of zero
                        // or less means no broadcast and no badge change.
                        int resultKastChat = db.saveChatMessage(bundle);
                        if (resultKastChat > 0) {
                            bundle.putInt("isdelrecp", resultKastChat);
                            broadcastMessage(bundle);
                            LKApp.instance.updateBadgeCount();
                        }
                        // Media is fetched only for code 2 together with a content type above 0.
                        // For example, code 2 with cmct 1, which the chat notification labels an
                        // image, first broadcasts the new message. The stored row, looked up again
                        // by cmuid, is then handed to ChatMediaManager.
                        if (resultKastChat == 2 && bundle.getInt("cmct") > 0) {
                            // the media, or its preview, as the auto-download setting says
                            new ChatMediaManager(LKApp.instance).downloadMedia(db.getChatMessage(bundle.getString("cmuid")));
                        }
                        //save kast chat message into local database and send broadcast message for disply on related chat thread.
                        break;
                    case 37:
                        // A true result sends KAST.CHAT.NEWMSG with reloadadapter 1. It may also
                        // raise a private-chat notification or a short buzz, depending on whether
                        // that thread is open.
                        boolean resultValue = db.saveOneToOneRequestStatus(bundle);
                        if (resultValue) {
                            broadcastMessage(bundle);
                            LKApp.instance.updateBadgeCount();

                        }
                        //save one 2 one chat status into local database and update chat thread status
                        break;
                    case 38:
                        //save timestamp into local database on the related private chat message
                        String otoValue = db.saveOneToOneReceipt(bundle);
                        if (otoValue.isEmpty() != true) {
                            bundle.putString("ctid", otoValue);
                            broadcastMessage(bundle);

                        }
                        break;
                    case 39:
                        // Same int convention as chat messages. 1 becomes a status broadcast with
                        // status 1. 2 becomes a new-message broadcast, plus a 20 ms buzz when that
                        // thread is open. Other positive codes reach broadcastMessage but match
                        // neither of its branches.
                        int resultUpdate = db.updateChatMembers(bundle);
                        if (resultUpdate > 0) {
                            bundle.putInt("isdelrecp", resultUpdate);
                            broadcastMessage(bundle);
                            LKApp.instance.updateBadgeCount();
                        }
                        //initiate member update in kast chat threads
                        break;
                    case 40:
                        //save kast chat member initial update into local database
                        db.saveInitialChatMembers(bundle);
                        break;
                    case 41:
                        //update kast chat ack for the related kast chat message
                        db.saveChatAck(bundle);
                        break;
                    case 42:
                        db.updateChatMessageStatus(bundle);
                        break;
                    case 43:
                        //stored detailed information about the devices
                        db.saveChatDeviceDetails(bundle);
                        break;
                    case 44:
                        //fpr channel messages updating of the message text|locations|etc...
                        db.updateKastContent(bundle);
                        broadcastMessage(bundle);
                        break;
                    case 45:
                        // The bundle returned by applyDeleteRequest is broadcast, not the incoming
                        // one, so broadcastMessage picks its case from that bundle's own msgtype.
                        broadcastMessage(db.applyDeleteRequest(bundle));
                        break;
                    case 46:
                        db.saveSubscriptionFilters(bundle);
                        broadcastMessage(bundle);
                        break;
                    case 47:
                        db.updateSubscriptionFilter(bundle);
                        break;
                    case 48:
                        db.updateFilterSelectionStatus(bundle);
                        break;
                    case 49:
                        db.saveClassificationMaster(bundle);
                        break;
                    case 50:
                        db.updateClassificationState(bundle);
                        break;
                    case 51:
                        db.updateClassificationMaster(bundle);
                        break;
                    case 52:
                        settings.applyRegistrationStatus(bundle);
                        break;
                    case 53:
                        // Only a state change that the update reports broadcasts. The broadcast
                        // bundle is rebuilt with just msgtype and serverkastid, so receivers of
                        // LK.KAST.CLASSIFICATION.UPDATE get the kast id and nothing else.
                        if (db.updateKastState(bundle)) {
                            Bundle bdl = new Bundle();
                            bdl.putString("msgtype", "KAST_STATE_UPDATE");
                            bdl.putLong("serverkastid", bundle.getLong("serverkastid"));
                            broadcastMessage(bdl);
                        }
                        break;
                    case 54:
                        db.saveDeviceRegApprovalAck(bundle);
                        break;
                    case 55:
                        // Stores nothing. broadcastMessage sends CHANNEL.DATA.CABINET with the
                        // folder lists for CABINET_FOLDER, and CHANNEL.DATA.CABINET.SYNC for the
                        // two sync statuses.
                        broadcastMessage(bundle);
                        break;
                    case 56:
                        // A single folder is saved from its own fields. A message without haschild
                        // gives 0 for it, and a missing folderid, parentid or serverchannelid
                        // gives 0 for that id, because these Bundle getters default to 0.
                        long folderid = bundle.getLong("folderid");
                        long parentid = bundle.getLong("parentid");
                        long serverchannelid = bundle.getLong("serverchannelid");
                        String foldername = bundle.getString("foldername");
                        String updatedon = bundle.getString("updatedon");
                        int haschilds = bundle.getInt("haschild");
                        db.saveFolder(folderid, parentid, 0, serverchannelid, foldername, updatedon, haschilds);
                        break;
                    case 57:
                        db.setSyncAvailable(bundle);
                        break;
                    case 58:
                        // Deletes the folder by channel id and folder id, then broadcasts
                        // CHANNEL.DATA.CABINET.SYNC for the channel.
                        db.deleteFolder(bundle.getLong("serverchannelid"), bundle.getLong("folderid"));
                        broadcastMessage(bundle);
                        break;
                    case 59:
                        // The form is always stored. It is announced only when its formid matches
                        // the profile's formId, as LKAPP.PROFILE.FORM.CHANGE carrying every field
                        // of the message.
                        db.saveForm(bundle);
                        if (LKApp.instance.settings.profile.formId == bundle.getLong("formid")) {
                            broadcastMessage(bundle);
                        }
                        break;
                    case 60:
                        db.saveDirectoryProperties(bundle);
                        break;
                    case 61:
                        // Form kast updates reuse updateKastContent, but unlike
                        // KAST_MESSAGE_UPDATE they send no broadcast.
                        db.updateKastContent(bundle);
                        break;
                    case 62:
                        // updateJsScript returns whether the stored script needs fetching; only
                        // then is a FormSyncTask built with the same url and version. Nothing else
                        // is called on the task, so any work it does starts from its constructor.
                        boolean reSync = db.updateJsScript(bundle.getString("url"), bundle.getString("version"), 0);
                        if (reSync) {
                            new FormSyncTask(LKApp.instance, bundle.getString("url"), bundle.getString("version"));
                        }
                        break;
                    case 63:
                        broadcastMessage(bundle);
                        break;
                    case 64:
                        // Only a bulk sync status of 2 for this channel and request starts a
                        // ZipHandler with the message's zip url. Any other status does nothing
                        // with the message.
                        int currSyncValue = db.getBulkSyncStatus(bundle.getLong("serverchannelid"), bundle.getLong("requestid"));
                        switch (currSyncValue) {
                            case 2:
                                new ZipHandler(LKApp.instance, bundle.getLong("serverchannelid"), bundle.getLong("requestid"), bundle.getString("zipurl"));
                                break;
                        }
                        break;
                    case 65:
                        db.updateChannelSortOrder(bundle);
                        break;
                    case 66:
                        // This local AppComponent named settings hides the settings field for the
                        // rest of the switch block, so the later cases reach the registration
                        // client through LKApp.instance.settings. The settings element arrives as
                        // JSON text; bad JSON throws into the outer catch before the broadcast is
                        // sent.
                        AppComponent settings = new AppComponent();
                        settings.applyServerConfig(new JSONObject(bundle.getString("settings")));
                        broadcastMessage(bundle);
                        break;
                    case 67:
                        // Roles arrive as a JSON array in approle_form_mapping. If the profile has
                        // no role yet (roleId 0), loadAppRoleForm is posted to the main looper
                        // rather than run on the stanza thread. It submits a role only when
                        // exactly one is stored.
                        db.saveAppRoles(new JSONArray(bundle.getString("approle_form_mapping")));
                        broadcastMessage(bundle);
                        if (LKApp.instance.settings.profile.roleId == 0) {
                            Handler handler = new Handler(LKApp.instance.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadAppRoleForm();
                                }
                            });
                        }
                        break;
                    case 68:
                        // Profile data is replaced only when the message's formid equals the
                        // profile's current form; otherwise it is dropped. save() persists the
                        // profile with the new formData.
                        if (LKApp.instance.settings.profile.formId == bundle.getLong("formid")) {
                            LKApp.instance.settings.profile.formData = bundle.getString("xmldata");
                            LKApp.instance.settings.profile.save();
                        }
                        break;
                    case 69:
                        db.updateAppRoleForm(bundle);
                        break;
                    case 70:
                        db.saveProfileFieldDefinitions(new JSONArray(bundle.getString("fields")));
                        break;
                    case 71:
                        // The privacy URL is written both to the store and to the static
                        // AppComponent.privacyUrl, so code that reads the static field gets it
                        // without a reload.
                        db.updatePrivacyUrl(bundle.getString("url"));
                        AppComponent.privacyUrl = bundle.getString("url");
                        break;
                    case -1:

                        break;
                }

            }
        } catch (Exception ex) {
            // The printed stack trace is the only record of a failure; the message is not retried.
            ex.printStackTrace();

        }
    }

    /**
     * Runs from the stream-management ack listener set up in sendAckedMessage. Ack types 25 and 26
     * are handled the same way: the chat message with uniqueid gets status 1, and a
     * KAST.CHAT.MSG_STAT broadcast tells the thread named by extrainfo. Every other ack type is
     * ignored, and body is never read.
     */
    public void handleAck(String body, int acktype, String uniqueid, String extrainfo) {
        switch (acktype) {
            case 25:
                ConfigLoader config = new ConfigLoader(LKApp.instance);
                config.updateChatStatusByUid(uniqueid, 1);
                broadcastMsgStatus(extrainfo, uniqueid);
                break;
            case 26:
                ConfigLoader cLoader = new ConfigLoader(LKApp.instance);
                cLoader.updateChatStatusByUid(uniqueid, 1);
                broadcastMsgStatus(extrainfo, uniqueid);
                break;
        }
    }

    /**
     * Always broadcasts status 1, the value handleAck writes to the store. A receiver finds the
     * thread by ctid and the message by cmuid.
     */
    public void broadcastMsgStatus(String threadID, String uniqueID) {
        if (LKApp.instance != null) {
            Intent statusIntent = new Intent();
            statusIntent.setAction("KAST.CHAT.MSG_STAT");
            statusIntent.putExtra("ctid", threadID);
            statusIntent.putExtra("status", 1);
            statusIntent.putExtra("cmuid", uniqueID);
            LKApp.instance.sendBroadcast(statusIntent);
        }
    }

    /**
     * Reads one item of the pubsub node pnode and sends it through the same parse and dispatch
     * path as live stanzas. itemcount is the item's index in the node's list, for example 0 for
     * the first. A value of -1, or an empty node, reads nothing. An index past the end throws
     * inside the inner try and is dropped, like every other failure in this method.
     */
    public void fetchPubsubItem(String pnode, final String pubsubhost, final int itemcount) {
        try {
            // A new PubSubManager is built on the current static connection for each call.
            PubSubManager manager = new PubSubManager(connection);
            LeafNode node = null;
            try {
                // If getNode throws one of these three exceptions, node stays null, and the use of
                // node below ends in the outer catch-all.
                node = manager.getNode(pnode);
            } catch (SmackException.NoResponseException e) {
                e.printStackTrace();
            } catch (XMPPException.XMPPErrorException e) {
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }

            if (node.getItems().size() == 0 || itemcount == -1) {
            } else {

                try {
                    if (node.getItems().get(itemcount) != null) {
                        Bundle data = parseResponse(node.getItems().get(itemcount).toXML());
                        // parseResponse never returns null, so this check always passes. An item
                        // that failed to parse is still passed on, and handleMessage drops it
                        // because of its isError flag.
                        if (data != null) {
                            handleMessage(data);
                        }
                    }
                } catch (Exception ex) {

                }
            }
        } catch (SmackException.NoResponseException e) {
            e.printStackTrace();
        } catch (XMPPException.XMPPErrorException e) {
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (Exception ex) {

        }
    }

    /**
     * Called for each accepted stanza from the asynchronous listener. The stanza's whole XML,
     * wrapper included, is parsed, so the message fields may sit at any depth. parseResponse
     * always puts isError, so the bundle is never empty and the size check always passes; failed
     * parses are filtered inside handleMessage.
     */
    public void handleStanza(Stanza packet) {
        try {
            Bundle data = parseResponse(packet.toXML().toString());
            if (data != null && data.size() != 0) {
                handleMessage(data);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Builds a fresh connection and wires it up in a fixed order. The stanza listener and the
     * connection watcher are attached before anything is sent, so replies and drops during the
     * drain are caught. The store's unacked rows are reset before sendPendingAcks reads the queue,
     * and the ping manager starts last. Returns false when connect() refuses or fails. An
     * exception from the wiring steps broadcasts LKLostInternet for a registered device and also
     * returns false.
     */
    public synchronized boolean reconnect() {
        boolean blReconnected = false;
        try {
            if (connect() == true) {
                addStanzaListener();
                watchConnection();
                db.resetUnackedMessages();
                sendPendingAcks();

                setupPing();

                blReconnected = true;
                return true;

            }
        } catch (Exception ex) {

            blReconnected = false;
            if (settings.isRegistered()) {
                Intent intent = new Intent();
                intent.setAction("LKLostInternet");
                intent.putExtra("From", "ErrorOnConnection");
                LKApp.instance.sendBroadcastOptionally(intent, false);
            }
        } finally {

            // Returning from finally makes blReconnected the result on every path. That includes
            // the early return true, where blReconnected is already true.
            return blReconnected;
        }
    }

    /**
     * Pings the server at a 60-second interval on the current connection. A failed ping broadcasts
     * LKLostInternet tagged PingFailed, but only for a registered device and only while
     * lostInternetSuppressed is false. reconnect calls this once for each new connection, because
     * PingManager instances are per connection.
     */
    public void setupPing() {
        PingManager pingManager = PingManager.getInstanceFor(XmppHandler.connection);
        pingManager.setPingInterval(60);
        pingManager.registerPingFailedListener(new PingFailedListener() {
            @Override
            public void pingFailed() {

                if (settings.isRegistered() == true && lostInternetSuppressed == false) {
                    Intent intent = new Intent();
                    intent.setAction("LKLostInternet");
                    intent.putExtra("From", "PingFailed");
                    LKApp.instance.sendBroadcastOptionally(intent, false);
                }

            }
        });
    }

    /**
     * Turns a handled message into app broadcasts, and for kasts, polls and chats also into
     * notifications or a short vibration. It switches on the msgtype string again, so a msgtype
     * without a case here, such as KAST_SYNC, broadcasts nothing. Nothing happens while
     * LKApp.instance is null.
     */
    public void broadcastMessage(Bundle args) {
        if (LKApp.instance != null) {
            switch (args.getString("msgtype")) {
                case "USER_UNSUBSCRIBE":
                case "OWNER_UNSUBSCRIBE":
                case "KAST":
                case "PRE_SUBKAST":
                case "CHANNEL_SUBAPPROVAL":
                case "CHANNEL_SUBREJECT":
                case "CHANNEL_SUBAPPROVAL_WAITING":
                case "CHANNEL_NOOPERATION":
                case "KAST_APPROVAL":
                case "KAST_APPROVAL_RECEIPT":
                case "CHANNEL_SUB_REQUEST":
                case "DEVICE_REG_APPROVAL":
                case "SURVEY":
                    if (LKApp.instance != null) {
                        Intent intent = new Intent();
                        intent.setAction("NewMsg");
                        intent.putExtra("serverchannelid", args.getLong("serverchannelid"));
                        LKApp.instance.sendBroadcast(intent);
                    }
                    // A notification needs notifications turned on and the channel's notify flag
                    // set to 1. The NewMsg broadcast above goes out regardless.
                    if (LKApp.instance.settings.notificationsEnabled != false && db.getChannelNotifyFlag(args.getLong("serverchannelid")) == 1) {
                        showNotification(args);
                    }
                    break;
                case "POLL_NEW":
                case "POLL_APPROVAL":
                case "POLL_APPROVAL_RECEIPT":
                    if (LKApp.instance != null) {
                        Intent intent = new Intent();
                        intent.setAction("NewMsg");
                        intent.putExtra("serverchannelid", args.getLong("serverchannelid"));
                        LKApp.instance.sendBroadcast(intent);
                    }
                    if (LKApp.instance.settings.notificationsEnabled != false && db.getChannelNotifyFlag(args.getLong("serverchannelid")) == 1) {
                        showNotification(args);
                    }
                    break;
                case "POLL_RESULT":
                case "POLL_CLOSE":
                    if (LKApp.instance != null) {
                        Intent intent = new Intent();
                        intent.setAction("NewMsg");
                        intent.putExtra("serverchannelid", args.getLong("serverchannelid"));
                        LKApp.instance.sendBroadcast(intent);
                    }
                    // LKPOLLRESULT goes out whenever any poll is marked open, not only this one.
                    // The kast id travels along as serverKastID.
                    if (LKApp.openPollKastId != 0) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("LKPOLLRESULT");
                        resultIntent.putExtra("serverKastID", args.getLong("serverkastid"));
                        LKApp.instance.sendBroadcast(resultIntent);
                    }
                    break;
                case "CHANNEL_PROPERTYUPDATE": {
                    if (LKApp.instance != null) {
                        Intent intent = new Intent();
                        intent.setAction("NewMsg");
                        intent.putExtra("serverchannelid", args.getLong("serverchannelid"));
                        LKApp.instance.sendBroadcast(intent);
                    }
                }
                break;
                case "PREV_KAST_STATUS": {
                    if (LKApp.instance != null) {
                        Intent intent = new Intent();
                        intent.setAction("PreviousKastStatus");
                        intent.putExtra("serverchannelid", args.getLong("serverchannelid"));
                        intent.putExtra("haskast", args.getInt("haskast"));
                        LKApp.instance.sendBroadcast(intent);
                    }
                }
                break;
                case "KAST_CHAT": {
                    String tid = "";
                    // Private chats (ctt 5) are keyed by cmdid and every other chat type by ctid.
                    // showChatNotification picks the thread id the same way.
                    if (args.getInt("ctt") == 5) {
                        tid = args.getString("cmdid");
                    } else {
                        tid = args.getString("ctid");
                    }
                    if (LKApp.instance != null) {
                        // isdelrecp 1, set by handleMessage, marks a status change for an existing
                        // message and is sent as status 2. Any other value announces a new message
                        // with reloadadapter 0.
                        if (args.getInt("isdelrecp") == 1) {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction("KAST.CHAT.MSG_STAT");
                            statusIntent.putExtra("ctid", tid);
                            statusIntent.putExtra("status", 2);
                            statusIntent.putExtra("serverchannelid", args.getLong("serverchannelid"));
                            statusIntent.putExtra("serverkastid", args.getLong("serverkastid"));
                            statusIntent.putExtra("cmuid", args.getString("cmuid"));
                            LKApp.instance.sendBroadcast(statusIntent);
                        } else {
                            Intent nIntent = new Intent();
                            nIntent.setAction("KAST.CHAT.NEWMSG");
                            nIntent.putExtra("ctid", tid);
                            nIntent.putExtra("serverchannelid", args.getLong("serverchannelid"));
                            nIntent.putExtra("serverkastid", args.getLong("serverkastid"));
                            nIntent.putExtra("cmuid", args.getString("cmuid"));
                            nIntent.putExtra("reloadadapter", 0);
                            LKApp.instance.sendBroadcast(nIntent);
                            // The flag that gates the alert depends on ctt. ctt 1 or 2 checks
                            // getKastChatNotifyFlag for the kast, ctt 3 or 4 checks
                            // getChannelChatNotifyFlag for the channel, and ctt 5 checks no flag.
                            // A notification then needs the thread not to be the open one, the
                            // channel flag at 1 and notifications on. Failing any of these gives a
                            // 40 ms buzz instead; for example, ctt 3 with its thread open buzzes
                            // once.
                            if (args.getInt("ctt") == 1 || args.getInt("ctt") == 2) {
                                if (db.getKastChatNotifyFlag(args.getLong("serverkastid")) == 1) {
                                    if (!ApplicationBase.openChatKey.equals(tid)
                                            && db.getChannelNotifyFlag(args.getLong("serverchannelid")) == 1
                                            && LKApp.instance.settings.notificationsEnabled) {
                                        showChatNotification(args);
                                    } else {
                                        Vibrator v = (Vibrator) LKApp.instance.getSystemService(Context.VIBRATOR_SERVICE);
                                        // Vibrate for 40 milliseconds
                                        v.vibrate(40);
                                    }
                                }
                            } else if (args.getInt("ctt") == 3 || args.getInt("ctt") == 4) {
                                if (db.getChannelChatNotifyFlag(args.getLong("serverchannelid")) == 1) {
                                    if (!ApplicationBase.openChatKey.equals(tid) && db.getChannelNotifyFlag(args.getLong("serverchannelid")) == 1
                                            && LKApp.instance.settings.notificationsEnabled) {
                                        showChatNotification(args);
                                    } else {
                                        Vibrator v = (Vibrator) LKApp.instance.getSystemService(Context.VIBRATOR_SERVICE);
                                        // Vibrate for 40 milliseconds
                                        v.vibrate(40);
                                    }
                                }
                            } else if (args.getInt("ctt") == 5) {
                                // For ctt 5 the channel flag is not consulted, and this branch
                                // reads the handler's captured settings rather than
                                // LKApp.instance.settings.
                                if (!ApplicationBase.openChatKey.equals(tid) && settings.notificationsEnabled) {
                                    showChatNotification(args);
                                } else {
                                    Vibrator v = (Vibrator) LKApp.instance.getSystemService(Context.VIBRATOR_SERVICE);
                                    // Vibrate for 40 milliseconds
                                    v.vibrate(40);
                                }
                            }
                        }
                    }
                }
                break;
                // Sends status 4 with channel and kast ids of 0. ctid is the thread id that
                // handleMessage put in from the saved receipt.
                case "OTO_RECEIPT": {
                    Intent statusIntent = new Intent();
                    statusIntent.setAction("KAST.CHAT.MSG_STAT");
                    statusIntent.putExtra("ctid", args.getString("ctid"));
                    statusIntent.putExtra("status", 4);
                    statusIntent.putExtra("serverchannelid", 0);
                    statusIntent.putExtra("serverkastid", 0);
                    statusIntent.putExtra("cmuid", args.getString("cmuid"));
                    LKApp.instance.sendBroadcast(statusIntent);
                }
                break;
                // Sends reloadadapter 1 here, unlike the 0 used for chat messages, and cmrtp
                // carries the request state. If the thread is not open, a private-chat
                // notification follows when notifications are on. An open thread gets a 40 ms buzz
                // instead.
                case "ONE_TO_ONE_CHAT_REQ_STATUS": {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("KAST.CHAT.NEWMSG");
                    resultIntent.putExtra("ctid", args.getString("ctid"));
                    resultIntent.putExtra("serverchannelid", 0);
                    resultIntent.putExtra("serverkastid", 0);
                    resultIntent.putExtra("cmrtp", args.getInt("cmrtp"));
                    resultIntent.putExtra("reloadadapter", 1);
                    resultIntent.putExtra("cmuid", args.getString("cmuid"));
                    LKApp.instance.sendBroadcast(resultIntent);
                    if (!ApplicationBase.openChatKey.equals(args.getString("ctid"))) {
                        if (LKApp.instance.settings.notificationsEnabled) {
                            showPrivateChatNotification(args);
                        }
                    } else {
                        Vibrator v = (Vibrator) LKApp.instance.getSystemService(Context.VIBRATOR_SERVICE);
                        // Vibrate for 40 milliseconds
                        v.vibrate(40);
                    }
                }
                break;
                case "KAST_CHAT_MEMBER_UPDATE": {
                    if (LKApp.instance != null) {
                        // 1 and 2 are the codes updateChatMembers returned in handleMessage. 1
                        // refreshes one message's status with status 1. 2 announces a message and
                        // buzzes for 20 ms only when the kast's chat flag is 1 and the thread is
                        // the open one. No notification is raised in either case.
                        if (args.getInt("isdelrecp") == 1) {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction("KAST.CHAT.MSG_STAT");
                            statusIntent.putExtra("ctid", args.getString("ctid"));
                            statusIntent.putExtra("status", 1);
                            statusIntent.putExtra("cmuid", args.getString("cmuid"));
                            LKApp.instance.sendBroadcast(statusIntent);
                        } else if (args.getInt("isdelrecp") == 2) {
                            Intent msgIntent = new Intent();
                            msgIntent.setAction("KAST.CHAT.NEWMSG");
                            msgIntent.putExtra("ctid", args.getString("ctid"));
                            msgIntent.putExtra("reloadadapter", 0);
                            msgIntent.putExtra("cmuid", args.getString("cmuid"));
                            LKApp.instance.sendBroadcast(msgIntent);
                            if (db.getKastChatNotifyFlag(args.getLong("serverkastid")) == 1) {
                                if (ApplicationBase.openChatKey.equals(args.getString("ctid"))) {
                                    Vibrator v = (Vibrator) LKApp.instance.getSystemService(Context.VIBRATOR_SERVICE);
                                    // Vibrate for 20 milliseconds
                                    v.vibrate(20);
                                }
                            }
                        }
                    }
                }
                break;
                case "KAST_MESSAGE_UPDATE": {
                    if (LKApp.instance != null) {
                        Intent intent = new Intent();
                        intent.setAction("NewMsg");
                        intent.putExtra("serverchannelid", args.getLong("serverchannelid"));
                        LKApp.instance.sendBroadcast(intent);
                    }
                    break;
                }
                case "DELETE_REQUEST": {
                    if (LKApp.instance != null) {
                        Intent intent = new Intent();
                        intent.setAction("DELETE_REQUEST");
                        intent.putExtras(args);
                        LKApp.instance.sendBroadcast(intent);
                    }
                    break;
                }
                // Only the channel id is forwarded, in a fresh Bundle; the filter data itself is
                // not sent.
                case "SUB_FILTER_MASTER": {
                    if (LKApp.instance != null) {
                        Intent intent = new Intent();
                        intent.setAction("LK.SUB.FILTER.UPDATE");
                        Bundle broadcastBundle = new Bundle();
                        broadcastBundle.putLong("serverchannelid", args.getLong("serverchannelid"));
                        intent.putExtras(broadcastBundle);
                        LKApp.instance.sendBroadcast(intent);
                    }
                    break;
                }
                case "KAST_STATE_UPDATE": {
                    if (LKApp.instance != null) {
                        Intent intent = new Intent();
                        intent.setAction("LK.KAST.CLASSIFICATION.UPDATE");
                        intent.putExtra("serverkastid", args.getLong("serverkastid"));
                        LKApp.instance.sendBroadcast(intent);
                    }
                    break;
                }
                // The folder lists travel as the raw subfolders and subkasts strings from the
                // message.
                case "CABINET_FOLDER": {
                    if (LKApp.instance != null) {
                        Intent intent = new Intent();
                        intent.setAction("CHANNEL.DATA.CABINET");
                        intent.putExtra("serverchannelid", args.getLong("serverchannelid"));
                        intent.putExtra("parentid", args.getLong("parentid"));
                        intent.putExtra("subfolders", args.getString("subfolders"));
                        intent.putExtra("subkasts", args.getString("subkasts"));
                        LKApp.instance.sendBroadcast(intent);
                    }
                    break;
                }
                case "KAST_SYNC_STATUS":
                case "FOLDER_SYNC_STATUS":
                case "FOLDER_DELETE": {
                    if (LKApp.instance != null) {
                        Intent intent = new Intent();
                        intent.setAction("CHANNEL.DATA.CABINET.SYNC");
                        intent.putExtra("serverchannelid", args.getLong("serverchannelid"));
                        LKApp.instance.sendBroadcast(intent);
                    }
                    break;
                }
                case "DEVICE_INFO": {
                    if (LKApp.instance != null) {
                        Intent intent = new Intent();
                        intent.setAction("KAST.CHAT.DIV.INFO");
                        // The whole bundle goes out as a single Bundle extra named DATA, unlike
                        // DELETE_REQUEST, whose fields are spread into the intent.
                        intent.putExtra("DATA", args);
                        LKApp.instance.sendBroadcast(intent);
                    }
                    break;
                }
                case "APP_SETTINGS": {
                    if (LKApp.instance != null) {
                        Intent intent = new Intent();
                        intent.setAction("LKAPP.UI.CHANGE");
                        LKApp.instance.sendBroadcast(intent);
                    }
                    break;
                }
                // Role changes and form changes share LKAPP.PROFILE.FORM.CHANGE and carry all
                // fields. submitAppRole sends the same action with no extras.
                case "APP_ROLES":
                case "FORM_MASTER": {
                    if (LKApp.instance != null) {
                        Intent intent = new Intent();
                        intent.setAction("LKAPP.PROFILE.FORM.CHANGE");
                        intent.putExtras(args);
                        LKApp.instance.sendBroadcast(intent);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Attaches a listener to the connection that is current at call time. Only an error close and
     * a failed reconnection do anything. reconnect calls this once for each new connection.
     */
    public synchronized void watchConnection() {
        // Captured so that the listener closes its own connection, even after connect() has put a
        // newer one in the static field.
        final XMPPTCPConnection watched = connection;
        watched.addConnectionListener(new ConnectionListener() {
            @Override
            public void connected(XMPPConnection connection) {

            }

            @Override
            public void authenticated(XMPPConnection connection, boolean resumed) {

            }

            @Override
            public void connectionClosed() {
            }

            // In connected and authenticated, the parameter named connection hides the static
            // field. Here no parameter does, so connection below means XmppHandler.connection.
            @Override
            public void connectionClosedOnError(Exception e) {
                //close this connection; a newer one that took its place stays
                watched.disconnect();
                watched.instantShutdown();
                // Only the connection still in use triggers LKLostInternet, and only for a
                // registered device. An old connection that errors after connect() has replaced it
                // is shut down without any broadcast.
                if (watched == connection && settings.isRegistered() == true) {
                    Intent intent = new Intent();
                    intent.setAction("LKLostInternet");
                    intent.putExtra("From", "ConnectionClosed");
                    LKApp.instance.sendBroadcastOptionally(intent, false);
                }

            }

            @Override
            public void reconnectingIn(int seconds) {

            }

            // Unlike the other lost-internet paths, no registration or suppression check guards
            // this broadcast.
            @Override
            public void reconnectionFailed(Exception e) {
                Intent intent = new Intent();
                intent.setAction("LKLostInternet");
                intent.putExtra("From", "ReconnectionFailed");
                LKApp.instance.sendBroadcastOptionally(intent, false);
            }

            @Override
            public void reconnectionSuccessful() {

            }
        });

    }

    /**
     * Posts or replaces the single kast notification, id 1, which opens UnreadActivity and lists
     * every unread kast rather than just this one. A message whose notify element is 0 shows
     * nothing; without the element the default of 1 applies.
     */
    public void showNotification(Bundle bundle) {
        if (bundle.getInt("notify", 1) == 0) {
            return;
        }
        // This numbering differs from handleMessage's: SURVEY is 12 here and 13 there. It only
        // chooses which field fills kastTitle, title for kast types and question for polls.
        int mType = -1;
        String kastTitle = "";
        String msgtype = bundle.getString("msgtype");
        switch (msgtype) {
            case "USER_UNSUBSCRIBE":
                mType = 0;
                break;
            case "OWNER_UNSUBSCRIBE":
                mType = 1;
                break;
            case "KAST":
                mType = 2;
                break;
            case "PRE_SUBKAST":
                mType = 3;
                break;
            case "CHANNEL_SUBAPPROVAL":
                mType = 4;
                break;
            case "CHANNEL_SUBREJECT":
                mType = 5;
                break;
            case "CHANNEL_SUBAPPROVAL_WAITING":
                mType = 6;
                break;
            case "CHANNEL_NOOPERATION":
                mType = 7;
                break;
            case "KAST_APPROVAL":
                mType = 8;
                break;
            case "KAST_APPROVAL_RECEIPT":
                mType = 9;
                break;
            case "CHANNEL_SUB_REQUEST":
                mType = 10;
                break;
            case "DEVICE_REG_APPROVAL":
                mType = 11;
                break;
            case "SURVEY":
                mType = 12;
                break;
            case "POLL_NEW":
                mType = 13;
                break;
            case "POLL_APPROVAL":
                mType = 14;
                break;
            case "POLL_APPROVAL_RECEIPT":
                mType = 15;
                break;
        }
        switch (mType) {
            case 0:
            case 1:
            case 8:
            case 9:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 10:
            case 11:
            case 12:
                kastTitle = bundle.getString("title");
                break;
            case 13:
            case 14:
            case 15:
                kastTitle = bundle.getString("question");
                break;
        }
        try {
            Intent notificationIntent = new Intent(LKApp.instance, UnreadActivity.class);
            notificationIntent.putExtra("requestFrom", "Notification");
            // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls get the same pending
            // intent for UnreadActivity, with its extras refreshed.
            PendingIntent intent = PendingIntent.getActivity(
                    LKApp.instance,
                    0,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
            // The collapsed text is getUnreadSummaryTitle. In the expanded view it heads one line
            // per unread kast from buildUnreadSummary, so the content reflects every unread kast,
            // not the message that triggered it.
            NotificationCompat.Builder mBuilder
                    = new NotificationCompat.Builder(LKApp.instance)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(settings.appName)
                    .setTicker("New Kast from " + settings.appName)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(db.getUnreadSummaryTitle() + "\n" + buildUnreadSummary()))
                    .setContentText(db.getUnreadSummaryTitle());

            // Messages with a nonzero isprechmsg are always silent and leave the quiet window
            // alone. Otherwise sound and vibration play only if 3 seconds have passed, sound is on
            // and the channel is not muted, and the window restarts either way. Example: last
            // notification at 10,000 ms and now 11,500 gives 13,000 > 11,500, so it is silent, and
            // the window now starts at 11,500.
            if (bundle.getInt("isprechmsg", 0) == 0) {
                if ((lastNotifyTime + 3000) <= System.currentTimeMillis()
                        && LKApp.instance.settings.soundEnabled
                        && db.getChannelMuteFlag(bundle.getLong("serverchannelid")) == 0) {
                    mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    // Android reads the pattern as alternating off and on times: wait 500 ms,
                    // vibrate 500 ms, pause 500 ms.
                    long pattern[] = {500, 500, 500};
                    mBuilder.setVibrate(pattern);
                }
                lastNotifyTime = System.currentTimeMillis();
            }
            mBuilder.setContentIntent(intent);
            NotificationManager mNotificationManager =
                    (NotificationManager) LKApp.instance.getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 1 replaces any earlier kast notification instead of stacking a new one.
            mNotificationManager.notify(1, mBuilder.build());
        } catch (Exception ex) {

        }


    }

    /**
     * Builds the chat notification, id 2, which opens KastChatActivity on the thread. Private-chat
     * request notifications use the same id, so each kind replaces the other. The thread row is
     * looked up with the same id rule as broadcastMessage, and if no row is found nothing is
     * shown. Titles come from the row according to ThreadType, and the text comes from the
     * message's content type.
     */
    public void showChatNotification(Bundle bundle) {
        if (LKApp.instance.settings.notificationsEnabled != true) {
            return;
        }
        Cursor cursor = null;
        try {
            String tid = "";
            if (bundle.getInt("ctt") == 5) {
                tid = bundle.getString("cmdid");
            } else {
                tid = bundle.getString("ctid");
            }
            cursor = db.getChatThread(tid);
            if (cursor.moveToFirst()) {
                Intent notificationIntent = new Intent(LKApp.instance, KastChatActivity.class);
                notificationIntent.putExtra("requestFrom", "Notification");
                notificationIntent.putExtra("pthreadid", cursor.getLong(cursor.getColumnIndex("_id")));
                notificationIntent.putExtra("kastid", cursor.getLong(cursor.getColumnIndex("KastID")));
                notificationIntent.putExtra("channelid", cursor.getLong(cursor.getColumnIndex("ChannelID")));
                notificationIntent.putExtra("threadtype", cursor.getInt(cursor.getColumnIndex("ThreadType")));
                // ThreadType 1 shows the creator name over the thread title; 2 the title over the
                // channel name; 3 the creator over the channel name; 4 the channel name over its
                // handle. Any other type is treated as a one-to-one thread, with the creator's
                // number as subtitle.
                if (cursor.getInt(cursor.getColumnIndex("ThreadType")) == 1
                        || cursor.getInt(cursor.getColumnIndex("ThreadType")) == 2) {
                    if (cursor.getInt(cursor.getColumnIndex("ThreadType")) == 1) {
                        notificationIntent.putExtra("title", cursor.getString(cursor.getColumnIndex("ThreadCreatorName")));
                        notificationIntent.putExtra("titlesub", cursor.getString(cursor.getColumnIndex("Title")));
                    } else {
                        notificationIntent.putExtra("title", cursor.getString(cursor.getColumnIndex("Title")));
                        notificationIntent.putExtra("titlesub", cursor.getString(cursor.getColumnIndex("ChannelName")));
                    }
                } else if (cursor.getInt(cursor.getColumnIndex("ThreadType")) == 3
                        || cursor.getInt(cursor.getColumnIndex("ThreadType")) == 4) {
                    if (cursor.getInt(cursor.getColumnIndex("ThreadType")) == 3) {
                        notificationIntent.putExtra("title", cursor.getString(cursor.getColumnIndex("ThreadCreatorName")));
                        notificationIntent.putExtra("titlesub", cursor.getString(cursor.getColumnIndex("ChannelName")));
                    } else {
                        notificationIntent.putExtra("title", cursor.getString(cursor.getColumnIndex("ChannelName")));
                        notificationIntent.putExtra("titlesub", cursor.getString(cursor.getColumnIndex("ChannelHandle")));
                    }
                } else {
                    notificationIntent.putExtra("title", cursor.getString(cursor.getColumnIndex("ThreadCreatorName")));
                    notificationIntent.putExtra("onetoonedestdid", cursor.getString(cursor.getColumnIndex("ThreadCreatorDID")));
                    String no = cursor.getString(cursor.getColumnIndex("ThreadCreatorNo"));
                    // The full number is shown only once the one-to-one status is 2; otherwise it
                    // is masked.
                    if (cursor.getInt(cursor.getColumnIndex("ChatThreadOneToOneStatus")) == 2) {
                        notificationIntent.putExtra("titlesub", no);
                    } else {
                        // mask the middle of the number until the private chat is accepted (all of it when shorter than 6 characters)
                        String maskedString = no.length() < 6 ? no.replaceAll("[[a-z][0-9]]", "X") : no.substring(4, no.length() - 2).replaceAll("[[a-z][0-9]]", "X");
                        // Example: "+100123456789", 13 characters, keeps "+100" and "89", and the
                        // middle "1234567" becomes "XXXXXXX". The character class matches only
                        // lowercase letters and digits, so uppercase letters or symbols in the
                        // middle stay as they are. "12345", under 6 characters, becomes "XXXXX".
                        maskedString = no.length() < 6 ? maskedString : no.substring(0, 4) + maskedString + no.substring((no.length() - 2), no.length());
                        notificationIntent.putExtra("titlesub", maskedString);
                    }
                }

                PendingIntent intent = PendingIntent.getActivity(
                        LKApp.instance,
                        0,
                        notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
                String contentText = "";
                // cmct 0 shows the message text itself (cmc, URL-decoded during parsing), and 1 to
                // 4 show a fixed label. Any other value leaves the text empty, so the line reads
                // just "name:".
                switch (bundle.getInt("cmct")) {
                    case 0:
                        contentText = bundle.getString("cmc");
                        break;
                    case 1:
                        contentText = "Shared a Image";
                        break;
                    case 2:
                        contentText = "Shared a Video";
                        break;
                    case 3:
                        contentText = "Shared an Audio";
                        break;
                    case 4:
                        contentText = "Shared a Document";
                        break;
                }
                NotificationCompat.Builder mBuilder
                        = new NotificationCompat.Builder(LKApp.instance)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(settings.appName)
                        .setTicker(bundle.getString("cmfn") + ":" + contentText)
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(db.getUnreadChatSummary() + "," + bundle.getString("cmfn") + ":" + contentText))
                        .setContentText(bundle.getString("cmfn") + ":" + contentText);

                // && binds tighter than ||, so ctt 5 always sounds and vibrates. It ignores the
                // quiet window, the sound setting and the mute flag, and uses the app's raw
                // instant_alert sound. Other types need all three conditions and use the default
                // notification sound.
                if ((lastNotifyTime + 3000) <= System.currentTimeMillis()
                        && LKApp.instance.settings.soundEnabled
                        && db.getChannelMuteFlag(bundle.getLong("serverchannelid")) == 0
                        || bundle.getInt("ctt") == 5) {
                    mBuilder.setSound(bundle.getInt("ctt") == 5
                            ? Uri.parse("android.resource://" + LKApp.instance.getPackageName() + "/" + R.raw.instant_alert)
                            : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    long pattern[] = {500, 500, 500};
                    mBuilder.setVibrate(pattern);
                }
                // Unlike showNotification, the window restarts for every chat notification.
                lastNotifyTime = System.currentTimeMillis();
                mBuilder.setContentIntent(intent);
                NotificationManager mNotificationManager =
                        (NotificationManager) LKApp.instance.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(2, mBuilder.build());
            }
        } catch (Exception ex) {
        } finally {
            // The cursor is closed on every path, including when no row was found and when
            // building the notification threw.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Replaces the shared connection with a new one, logs in, and announces presence available
     * with the status "online". Returns false at once if any handler is already connecting. The
     * stream-management switches are set before connect() so they can be negotiated, and
     * sendAckedMessage refuses to send without them.
     */
    public synchronized boolean connect() {
        if (connecting != true) {
            connecting = true;
            try {
                XMPPTCPConnectionConfiguration.Builder configBuilder = XMPPTCPConnectionConfiguration.builder();
                // The XMPP host is used both as the service name and as the socket host, on
                // settings.xmppPort. TLS is required, compression is off and the resource name is
                // fixed.
                configBuilder.setServiceName(settings.xmppHost);
                configBuilder.setPort(settings.xmppPort);
                configBuilder.setUsernameAndPassword(settings.xmppUser, settings.xmppPassword);
                configBuilder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
                configBuilder.setCompressionEnabled(false);
                configBuilder.setHost(settings.xmppHost);
                configBuilder.setResource("AppClient");
                // replaced under the lock that XmppService clears a dropped connection with
                synchronized (XmppHandler.class) {
                    XmppHandler.connection = null;
                    XmppHandler.connection = new XmppConnection(configBuilder.build());
                }
                // Smack calls on this connection that wait for a reply time out after 30,000 ms.
                XmppHandler.connection.setPacketReplyTimeout(30 * 1000);
                XmppHandler.connection.setUseStreamManagementResumption(true);
                XmppHandler.connection.setUseStreamManagement(true);
                XmppHandler.connection.connect();
                XmppHandler.connection.login();
                Presence mPresence = new Presence(Presence.Type.available);
                mPresence.setStatus("online");
                XmppHandler.connection.sendStanza(mPresence);
                connecting = false;
                return true;
            } catch (Exception ex) {
                if (settings.isRegistered()) {
                    Intent intent = new Intent();
                    intent.setAction("LKLostInternet");
                    intent.putExtra("From", "ErrorOnConnection");
                    LKApp.instance.sendBroadcastOptionally(intent, false);
                }
                connecting = false;
                return connection.isConnected();
            }
        }
        // Reached while another connect is in progress. The caller sees the same false as a
        // failure.
        return false;
    }

    /**
     * Routes every stanza that is neither a presence nor an IQ to handleStanza. The listener is
     * asynchronous, so handling may run on several threads; the synchronized parse and dispatch
     * methods serialise it per handler. It is attached once per new connection from reconnect, so
     * listeners do not pile up on one connection.
     */
    public synchronized void addStanzaListener() {
        try {
            StanzaFilter filter = new StanzaFilter() {
                @Override
                public boolean accept(Stanza arg0) {
                    return !(arg0 instanceof Presence) && !(arg0 instanceof IQ);
                }
            };
            connection.addAsyncStanzaListener(new StanzaListener() {
                @Override
                public void processPacket(Stanza packet) {
                    handleStanza(packet);
                }
            }, filter);
        } catch (Exception ex) {

        }
    }

    /**
     * Notification for a private-chat request state, given by cmrtp. It opens KastChatActivity on
     * thread type 5, whose local id is looked up from ctid. The sender's number (cmfp) is shown in
     * full only when cmrtp is 2 and is otherwise masked by the same rule as showChatNotification.
     * It uses id 2, like chat notifications.
     */
    public void showPrivateChatNotification(Bundle bundle) {
        try {
            Intent notificationIntent = new Intent(LKApp.instance, KastChatActivity.class);
            notificationIntent.putExtra("pthreadid", db.getThreadLocalId(5, bundle.getString("ctid")));
            notificationIntent.putExtra("kastid", 0);
            notificationIntent.putExtra("channelid", 0);
            notificationIntent.putExtra("threadtype", 5);
            notificationIntent.putExtra("title", bundle.getString("cmfn"));
            notificationIntent.putExtra("onetoonedestdid", bundle.getString("cmfp"));
            String no = bundle.getString("cmfp");
            if (bundle.getInt("cmrtp") == 2) {
                notificationIntent.putExtra("titlesub", no);
            } else {
                // mask the middle of the number until the private chat is accepted (all of it when shorter than 6 characters)
                String maskedString = no.length() < 6 ? no.replaceAll("[[a-z][0-9]]", "X") : no.substring(4, no.length() - 2).replaceAll("[[a-z][0-9]]", "X");
                maskedString = no.length() < 6 ? maskedString : no.substring(0, 4) + maskedString + no.substring((no.length() - 2), no.length());
                notificationIntent.putExtra("titlesub", maskedString);
            }
            PendingIntent intent = PendingIntent.getActivity(
                    LKApp.instance,
                    0,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
            String contentText = "";
            // 0 and 1 give the same request text. A value outside 0 to 3 leaves the text empty.
            switch (bundle.getInt("cmrtp")) {
                case 0:
                    contentText = "Request for private chat";
                    break;
                case 1:
                    contentText = "Request for private chat";
                    break;
                case 2:
                    contentText = "Private Chat Request Accepted";
                    break;
                case 3:
                    contentText = "Not Accepting Private Chat";
                    break;
            }
            NotificationCompat.Builder mBuilder
                    = new NotificationCompat.Builder(LKApp.instance)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(settings.appName)
                    .setTicker(bundle.getString("cmfn") + ":" + contentText)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(db.getUnreadChatSummary() + "," + bundle.getString("cmfn") + ":" + contentText))
                    .setContentText(bundle.getString("cmfn") + ":" + contentText);

            // The quiet window and the sound setting apply, but the channel mute flag is not
            // checked, since no channel is involved here.
            if ((lastNotifyTime + 3000) <= System.currentTimeMillis() && LKApp.instance.settings.soundEnabled) {
                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                long pattern[] = {500, 500, 500};
                mBuilder.setVibrate(pattern);
            }
            lastNotifyTime = System.currentTimeMillis();
            mBuilder.setContentIntent(intent);
            NotificationManager mNotificationManager =
                    (NotificationManager) LKApp.instance.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(2, mBuilder.build());
        } catch (Exception ex) {

        }
    }

    /**
     * Called with the parser on a start tag. A known element name is mapped to a code, its text is
     * read with nextText, converted to a string, int or long, and stored under a bundle key. An
     * unknown name returns the bundle unchanged without moving the parser. A bad number throws, as
     * does an empty numeric element other than urlcontent, urltype and mediasize, which default to
     * 0, or an element with children. The exception goes up to parseResponse, which marks the
     * bundle as an error.
     */
    synchronized protected Bundle parseElement(Bundle resultBundle) throws IOException, XmlPullParserException {
        int opt = -1;
        String value = "";
        String name = parser.getName();
        // The codes here only tie the two switches together. Adding a field means adding a name
        // case here and a matching code case below.
        switch (name) {
            case "msgtype":
                opt = 0;
                break;
            case "channelid":
                opt = 1;
                break;
            case "kastid":
                opt = 2;
                break;
            case "title":
                opt = 3;
                break;
            case "description":
                opt = 4;
                break;
            case "urlcontent":
                opt = 5;
                break;
            case "urltype":
                opt = 6;
                break;
            case "url":
                opt = 7;
                break;
            case "createdon":
                opt = 8;
                break;
            case "question":
                opt = 9;
                break;
            case "source":
                opt = 10;
                break;
            case "sourceurl":
                opt = 11;
                break;
            case "optionnos":
                opt = 12;
                break;
            case "isprechmsg":
                opt = 13;
                break;
            case "option1":
                opt = 14;
                break;
            case "option2":
                opt = 15;
                break;
            case "option3":
                opt = 16;
                break;
            case "option4":
                opt = 17;
                break;
            case "option5":
                opt = 18;
                break;
            case "optionid1":
                opt = 19;
                break;
            case "optionid2":
                opt = 20;
                break;
            case "optionid3":
                opt = 21;
                break;
            case "optionid4":
                opt = 22;
                break;
            case "optionid5":
                opt = 23;
                break;
            case "optioncount1":
                opt = 24;
                break;
            case "optioncount2":
                opt = 25;
                break;
            case "optioncount3":
                opt = 26;
                break;
            case "optioncount4":
                opt = 27;
                break;
            case "optioncount5":
                opt = 28;
                break;
            case "endson":
                opt = 29;
                break;
            case "ason":
                opt = 30;
                break;
            case "fieldname":
                opt = 31;
                break;
            case "fieldvalue":
                opt = 32;
                break;
            case "iconurl":
                opt = 33;
                break;
            case "subcount":
                opt = 34;
                break;
            case "mode":
                opt = 35;
                break;
            case "authtype":
                opt = 36;
                break;
            case "showcount":
                opt = 37;
                break;
            case "isanonymous":
                opt = 38;
                break;
            case "resulttype":
                opt = 39;
                break;
            case "lat":
                opt = 40;
                break;
            case "long":
                opt = 41;
                break;
            case "callbacknumber":
                opt = 42;
                break;
            case "pollnode":
                opt = 43;
                break;
            case "pollnodehost":
                opt = 44;
                break;
            case "isparticipated":
                opt = 45;
                break;
            case "category":
                opt = 46;
                break;
            case "ispassword":
                opt = 47;
                break;
            case "date":
                opt = 48;
                break;
            case "verexpdate":
                opt = 49;
                break;
            case "minversion":
                opt = 50;
                break;
            case "mediasize":
                opt = 51;
                break;
            case "kastedby":
                opt = 52;
                break;
            case "subkasttype":
                opt = 53;
                break;
            case "status":
                opt = 54;
                break;
            case "actionby":
                opt = 55;
                break;
            case "reason":
                opt = 56;
                break;
            case "sent":
                opt = 57;
                break;
            case "deliverd":
                opt = 58;
                break;
            case "read":
                opt = 59;
                break;
            case "callback":
                opt = 60;
                break;
            case "urlack":
                opt = 61;
                break;
            case "location":
                opt = 62;
                break;
            case "mediaplayed":
                opt = 63;
                break;
            case "scheduledtime":
                opt = 64;
                break;
            case "requestid":
                opt = 65;
                break;
            case "haskast":
                opt = 66;
                break;
            case "isshareable":
                opt = 67;
                break;
            case "ocn":
                opt = 68;
                break;
            case "ch":
                opt = 69;
                break;
            case "cnm":
                opt = 70;
                break;
            case "ipass":
                opt = 71;
                break;
            case "mvr":
                opt = 72;
                break;
            case "sar":
                opt = 73;
                break;
            case "issub":
                opt = 74;
                break;
            case "authtyp":
                opt = 75;
                break;
            case "pwd":
                opt = 76;
                break;
            case "caticon":
                opt = 77;
                break;
            case "islocr":
                opt = 78;
                break;
            case "intro":
                opt = 79;
                break;
            case "intro_details":
                opt = 80;
                break;
            case "loadmorekast":
                opt = 81;
                break;
            case "mandtype":
                opt = 82;
                break;
            case "rate":
                opt = 83;
                break;
            case "geopref":
                opt = 84;
                break;
            case "catid":
                opt = 85;
                break;
            case "icontext":
                opt = 86;
                break;
            case "iconcolor":
                opt = 87;
                break;
            case "isurlicon":
                opt = 88;
                break;
            case "uniquemsgid":
                opt = 89;
                break;
            case "kastchattype":
                opt = 90;
                break;
            case "ctid":
                opt = 91;
                break;
            case "ctt":
                opt = 92;
                break;
            case "cmct":
                opt = 93;
                break;
            case "cmc":
                opt = 94;
                break;
            case "cmfn":
                opt = 95;
                break;
            case "cmfp":
                opt = 96;
                break;
            case "cmfu":
                opt = 97;
                break;
            case "cmdt":
                opt = 98;
                break;
            case "cutp":
                opt = 99;
                break;
            case "cmuid":
                opt = 100;
                break;
            case "cmst":
                opt = 101;
                break;
            case "cms":
                opt = 102;
                break;
            case "cmtdid":
                opt = 103;
                break;
            case "cmdid":
                opt = 104;
                break;
            case "cmgc":
                opt = 105;
                break;
            case "cmbc":
                opt = 106;
                break;
            case "cmurl":
                opt = 107;
                break;
            case "channeltype":
                opt = 108;
                break;
            case "srvcode":
                opt = 109;
                break;
            case "cmrto":
                opt = 110;
                break;
            case "cmrtp":
                opt = 111;
                break;
            case "sortorder":
                opt = 112;
                break;
            case "deviceid":
                opt = 113;
                break;
            case "kastto":
                opt = 114;
                break;
            case "notify":
                opt = 115;
                break;
            case "expdate":
                opt = 116;
                break;
            case "candelete":
                opt = 117;
                break;
            case "clsid":
                opt = 118;
                break;
            case "stateid":
                opt = 119;
                break;
            case "statename":
                opt = 120;
                break;
            case "classification":
                opt = 121;
                break;
            case "state":
                opt = 122;
                break;
            case "clsstate":
                opt = 123;
                break;
            case "createnew":
                opt = 124;
                break;
            case "type":
                opt = 125;
                break;
            case "id":
                opt = 126;
                break;
            case "kastdeltype":
                opt = 127;
                break;
            case "filters":
                opt = 128;
                break;
            case "filterid":
                opt = 129;
                break;
            case "filtername":
                opt = 130;
                break;
            case "selectionstatus":
                opt = 131;
                break;
            case "hasgroups":
                opt = 132;
                break;
            case "groupalias":
                opt = 133;
                break;
            case "regstatus":
                opt = 134;
                break;
            case "statusmsg":
                opt = 135;
                break;
            case "actedby":
                opt = 136;
                break;
            case "parentid":
                opt = 137;
                break;
            case "foldername":
                opt = 138;
                break;
            case "folders":
                opt = 139;
                break;
            case "folderid":
                opt = 140;
                break;
            case "folderurl":
                opt = 141;
                break;
            case "kasts":
                opt = 142;
                break;
            case "updatedon":
                opt = 143;
                break;
            case "subfolders":
                opt = 144;
                break;
            case "subkasts":
                opt = 145;
                break;
            case "formid":
                opt = 146;
                break;
            case "totalfolders":
                opt = 147;
                break;
            case "totalkasts":
                opt = 148;
                break;
            case "haschild":
                opt = 149;
                break;
            case "lastfolderid":
                opt = 150;
                break;
            case "lastkastid":
                opt = 151;
                break;
            case "pending":
                opt = 152;
                break;
            case "formname":
                opt = 153;
                break;
            case "formhtml":
                opt = 154;
                break;
            case "viewhtml":
                opt = 155;
                break;
            case "formfieldsxml":
                opt = 156;
                break;
            case "formthumbnail":
                opt = 157;
                break;
            case "editor":
                opt = 158;
                break;
            case "editortype":
                opt = 159;
                break;
            case "formmode":
                opt = 160;
                break;
            case "summaryfields":
                opt = 161;
                break;
            case "sortablefields":
                opt = 162;
                break;
            case "sortablealias":
                opt = 163;
                break;
            case "version":
                opt = 164;
                break;
            case "chatmobilenumber":
                opt = 165;
                break;
            case "formids":
                opt = 166;
                break;
            case "isavailable":
                opt = 167;
                break;
            case "dirtype":
                opt = 168;
                break;
            case "statustxt":
                opt = 169;
                break;
            case "initiatesync":
                opt = 170;
                break;
            case "zipurl":
                opt = 171;
                break;
            case "channelids":
                opt = 172;
                break;
            case "channelsortorder":
                opt = 173;
                break;
            case "defaultsortable":
                opt = 174;
                break;
            case "updatetype":
                opt = 175;
                break;
            case "hasexpiry":
                opt = 176;
                break;
            case "expirydate":
                opt = 177;
                break;
            case "surveyid":
                opt = 178;
                break;
            case "settings":
                opt = 179;
                break;
            case "approle_form_mapping":
                opt = 180;
                break;
            case "xmldata":
                opt = 181;
                break;
            case "roleid":
                opt = 182;
                break;
            case "fields":
                opt = 183;
                break;
            case "editor_email":
                opt = 184;
                break;
            case "editor_countrycode":
                opt = 185;
                break;
            case "editor_mobilenumber":
                opt = 186;
                break;
            case "showsubscriberlisttype":
                opt = 187;
                break;
            case "reqsubscriberlocation":
                opt = 188;
                break;
            case "isEmailReq":
                opt = 189;
                break;
            case "total_records":
                opt = 190;
                break;
            case "showkastuid":
                opt = 191;
                break;
        }
        switch (opt) {
            case 0:
                value = parser.nextText();
                resultBundle.putString("msgtype", value);
                break;
            case 1:
                // Most keys equal the element name, but a few are renamed: channelid becomes
                // serverchannelid, kastid becomes serverkastid, optionidN becomes optionserveridN,
                // and channelids becomes serverchannelids.
                resultBundle.putLong("serverchannelid", Long.parseLong(parser.nextText()));
                break;
            case 2:
                resultBundle.putLong("serverkastid", Long.parseLong(parser.nextText()));
                break;
            case 3:
                resultBundle.putString("title", parser.nextText());
                break;
            case 4:
                resultBundle.putString("description", parser.nextText());
                break;
            case 5:
                value = parser.nextText();
                // Empty urlcontent is read as 0 instead of failing the whole message; urltype and
                // mediasize are handled the same way.
                if (value.equals("") == true) {
                    resultBundle.putInt("urlcontent", 0);
                } else {
                    resultBundle.putInt("urlcontent", Integer.parseInt(value));
                }
                break;
            case 6:
                value = parser.nextText();
                if (value.equals("") == true) {
                    resultBundle.putInt("urltype", 0);
                } else {
                    resultBundle.putInt("urltype", Integer.parseInt(value));
                }
                break;
            case 7:
                resultBundle.putString("url", parser.nextText());
                break;
            case 8:
                resultBundle.putString("createdon", parser.nextText());
                break;
            case 9:
                resultBundle.putString("question", parser.nextText());
                break;
            case 10:
                resultBundle.putString("source", parser.nextText());
                break;
            case 11:
                resultBundle.putString("sourceurl", parser.nextText());
                break;
            case 12:
                resultBundle.putInt("optionnos", Integer.parseInt(parser.nextText()));
                break;
            case 13:
                resultBundle.putInt("isprechmsg", Integer.parseInt(parser.nextText()));
                break;
            case 14:
                resultBundle.putString("option1", parser.nextText());
                break;
            case 15:
                resultBundle.putString("option2", parser.nextText());
                break;
            case 16:
                resultBundle.putString("option3", parser.nextText());
                break;
            case 17:
                resultBundle.putString("option4", parser.nextText());
                break;
            case 18:
                resultBundle.putString("option5", parser.nextText());
                break;
            case 19:
                resultBundle.putLong("optionserverid1", Long.parseLong(parser.nextText()));
                break;
            case 20:
                resultBundle.putLong("optionserverid2", Long.parseLong(parser.nextText()));
                break;
            case 21:
                resultBundle.putLong("optionserverid3", Long.parseLong(parser.nextText()));
                break;
            case 22:
                resultBundle.putLong("optionserverid4", Long.parseLong(parser.nextText()));
                break;
            case 23:
                resultBundle.putLong("optionserverid5", Long.parseLong(parser.nextText()));
                break;
            case 24:
                resultBundle.putLong("optioncount1", Long.parseLong(parser.nextText()));
                break;
            case 25:
                resultBundle.putLong("optioncount2", Long.parseLong(parser.nextText()));
                break;
            case 26:
                resultBundle.putLong("optioncount3", Long.parseLong(parser.nextText()));
                break;
            case 27:
                resultBundle.putLong("optioncount4", Long.parseLong(parser.nextText()));
                break;
            case 28:
                resultBundle.putLong("optioncount5", Long.parseLong(parser.nextText()));
                break;
            case 29:
                resultBundle.putString("endson", parser.nextText());
                break;
            case 30:
                resultBundle.putString("ason", parser.nextText());
                break;
            case 31:
                resultBundle.putString("fieldname", parser.nextText());
                break;
            case 32:
                resultBundle.putString("fieldvalue", parser.nextText());
                break;
            case 33:
                resultBundle.putString("iconurl", parser.nextText());
                break;
            case 34:
                resultBundle.putLong("subcount", Long.parseLong(parser.nextText()));
                break;
            case 35:
                resultBundle.putInt("mode", Integer.parseInt(parser.nextText()));
                break;
            case 36:
                resultBundle.putInt("authtype", Integer.parseInt(parser.nextText()));
                break;
            case 37:
                resultBundle.putInt("showcount", Integer.parseInt(parser.nextText()));
                break;
            case 38:
                resultBundle.putInt("isanonymous", Integer.parseInt(parser.nextText()));
                break;
            case 39:
                resultBundle.putInt("resulttype", Integer.parseInt(parser.nextText()));
                break;
            case 40:
                resultBundle.putString("lat", parser.nextText());
                break;
            case 41:
                resultBundle.putString("long", parser.nextText());
                break;
            case 42:
                resultBundle.putString("callbacknumber", parser.nextText());
                break;
            case 43:
                resultBundle.putString("pollnode", parser.nextText());
                break;
            case 44:
                resultBundle.putString("pollnodehost", parser.nextText());
                break;
            case 45:
                resultBundle.putInt("isparticipated", Integer.parseInt(parser.nextText()));
                break;
            case 46:
                resultBundle.putString("category", parser.nextText());
                break;
            case 47:
                resultBundle.putInt("ispassword", Integer.parseInt(parser.nextText()));
                break;
            case 48:
                resultBundle.putString("date", parser.nextText());
                break;
            case 49:
                resultBundle.putString("verexpdate", parser.nextText());
                break;
            case 50:
                resultBundle.putInt("minversion", Integer.parseInt(parser.nextText()));
                break;
            case 51:
                value = parser.nextText();
                if (value.isEmpty() == true) {
                    resultBundle.putInt("mediasize", 0);
                } else {
                    resultBundle.putInt("mediasize", Integer.parseInt(value));
                }
                break;
            case 52:
                resultBundle.putString("kastedby", parser.nextText());
                break;
            case 53:
                resultBundle.putInt("subkasttype", Integer.parseInt(parser.nextText()));
                break;
            case 54:
                resultBundle.putInt("status", Integer.parseInt(parser.nextText()));
                break;
            case 55:
                resultBundle.putString("actionby", parser.nextText());
                break;
            case 56:
                resultBundle.putString("reason", parser.nextText());
                break;
            case 57:
                resultBundle.putLong("sent", Long.parseLong(parser.nextText()));
                break;
            case 58:
                resultBundle.putLong("deliverd", Long.parseLong(parser.nextText()));
                break;
            case 59:
                resultBundle.putLong("read", Long.parseLong(parser.nextText()));
                break;
            case 60:
                resultBundle.putLong("callback", Long.parseLong(parser.nextText()));
                break;
            case 61:
                resultBundle.putLong("urlack", Long.parseLong(parser.nextText()));
                break;
            case 62:
                resultBundle.putLong("location", Long.parseLong(parser.nextText()));
                break;
            case 63:
                resultBundle.putLong("mediaplayed", Long.parseLong(parser.nextText()));
                break;
            case 64:
                resultBundle.putString("scheduledtime", parser.nextText());
                break;
            case 65:
                resultBundle.putLong("requestid", Long.parseLong(parser.nextText()));
                break;
            case 66:
                resultBundle.putInt("haskast", Integer.parseInt(parser.nextText()));
                break;
            case 67:
                resultBundle.putInt("isshareable", Integer.parseInt(parser.nextText()));
                break;
            case 68:
                resultBundle.putString("ocn", parser.nextText());
                break;
            case 69:
                resultBundle.putString("ch", parser.nextText());
                break;
            case 70:
                resultBundle.putString("cnm", parser.nextText());
                break;
            case 71:
                resultBundle.putInt("ipass", Integer.parseInt(parser.nextText()));
                break;
            case 72:
                resultBundle.putInt("mvr", Integer.parseInt(parser.nextText()));
                break;
            case 73:
                resultBundle.putInt("sar", Integer.parseInt(parser.nextText()));
                break;
            case 74:
                resultBundle.putInt("issub", Integer.parseInt(parser.nextText()));
                break;
            case 75:
                resultBundle.putInt("authtyp", Integer.parseInt(parser.nextText()));
                break;
            case 76:
                resultBundle.putString("pwd", parser.nextText());
                break;
            case 77:
                resultBundle.putString("caticon", parser.nextText());
                break;
            case 78:
                resultBundle.putInt("islocr", Integer.parseInt(parser.nextText()));
                break;
            case 79:
                resultBundle.putInt("intro", Integer.parseInt(parser.nextText()));
                break;
            case 80:
                // intro_details and cmc arrive URL-encoded and are decoded as UTF-8 here, so a '+'
                // in the raw text becomes a space. For example, "Hi%2C+all" becomes "Hi, all".
                resultBundle.putString("intro_details", URLDecoder.decode(parser.nextText(), "UTF-8"));
                break;
            case 81:
                resultBundle.putInt("loadmorekast", Integer.parseInt(parser.nextText()));
                break;
            case 82:
                resultBundle.putInt("mandtype", Integer.parseInt(parser.nextText()));
                break;
            case 83:
                resultBundle.putInt("rate", Integer.parseInt(parser.nextText()));
                break;
            case 84:
                resultBundle.putInt("geopref", Integer.parseInt(parser.nextText()));
                break;
            case 85:
                resultBundle.putInt("catid", Integer.parseInt(parser.nextText()));
                break;
            case 86:
                resultBundle.putString("icontext", parser.nextText());
                break;
            case 87:
                resultBundle.putString("iconcolor", parser.nextText());
                break;
            case 88:
                resultBundle.putInt("isurlicon", Integer.parseInt(parser.nextText()));
                break;
            case 89:
                resultBundle.putInt("uniquemsgid", Integer.parseInt(parser.nextText()));
                break;
            case 90:
                resultBundle.putInt("kastchattype", Integer.parseInt(parser.nextText()));
                break;
            case 91:
                resultBundle.putString("ctid", parser.nextText());
                break;
            case 92:
                resultBundle.putInt("ctt", Integer.parseInt(parser.nextText()));
                break;
            case 93:
                resultBundle.putInt("cmct", Integer.parseInt(parser.nextText()));
                break;
            case 94:
                resultBundle.putString("cmc", URLDecoder.decode(parser.nextText(), "UTF-8"));
                break;
            case 95:
                resultBundle.putString("cmfn", parser.nextText());
                break;
            case 96:
                resultBundle.putString("cmfp", parser.nextText());
                break;
            case 97:
                resultBundle.putString("cmfu", parser.nextText());
                break;
            case 98:
                resultBundle.putString("cmdt", parser.nextText());
                break;
            case 99:
                resultBundle.putInt("cutp", Integer.parseInt(parser.nextText()));
                break;
            case 100:
                resultBundle.putString("cmuid", parser.nextText());
                break;
            case 101:
                resultBundle.putInt("cmst", Integer.parseInt(parser.nextText()));
                break;
            case 102:
                resultBundle.putInt("cms", Integer.parseInt(parser.nextText()));
                break;
            case 103:
                resultBundle.putString("cmtdid", parser.nextText());
                break;
            case 104:
                resultBundle.putString("cmdid", parser.nextText());
                break;
            case 105:
                resultBundle.putInt("cmgc", Integer.parseInt(parser.nextText()));
                break;
            case 106:
                resultBundle.putInt("cmbc", Integer.parseInt(parser.nextText()));
                break;
            case 107:
                resultBundle.putString("cmurl", parser.nextText());
                break;
            case 108:
                resultBundle.putInt("channeltype", Integer.parseInt(parser.nextText()));
                break;
            case 109:
                resultBundle.putString("srvcode", parser.nextText());
                break;
            case 110:
                resultBundle.putString("cmrto", parser.nextText());
                break;
            case 111:
                resultBundle.putInt("cmrtp", Integer.parseInt(parser.nextText()));
                break;
            case 112:
                resultBundle.putInt("sortorder", Integer.parseInt(parser.nextText()));
                break;
            case 113:
                resultBundle.putString("deviceid", parser.nextText());
                break;
            case 114:
                resultBundle.putLong("kastto", Long.parseLong(parser.nextText()));
                break;
            case 115:
                resultBundle.putInt("notify", Integer.parseInt(parser.nextText()));
                break;
            case 116:
                resultBundle.putString("expdate", parser.nextText());
                break;
            case 117:
                resultBundle.putInt("candelete", Integer.parseInt(parser.nextText()));
                break;
            case 118:
                resultBundle.putLong("clsid", Long.parseLong(parser.nextText()));
                break;
            case 119:
                resultBundle.putLong("stateid", Long.parseLong(parser.nextText()));
                break;
            case 120:
                resultBundle.putString("statename", parser.nextText());
                break;
            case 121:
                resultBundle.putString("classification", parser.nextText());
                break;
            case 122:
                resultBundle.putString("state", parser.nextText());
                break;
            case 123:
                resultBundle.putLong("clsstate", Long.parseLong(parser.nextText()));
                break;
            case 124:
                resultBundle.putInt("createnew", Integer.parseInt(parser.nextText()));
                break;
            case 125:
                resultBundle.putInt("type", Integer.parseInt(parser.nextText()));
                break;
            case 126:
                resultBundle.putLong("id", Long.parseLong(parser.nextText()));
                break;
            case 127:
                resultBundle.putInt("kastdeltype", Integer.parseInt(parser.nextText()));
                break;
            case 128:
                resultBundle.putString("filters", parser.nextText());
                break;
            case 129:
                resultBundle.putLong("filterid", Long.parseLong(parser.nextText()));
                break;
            case 130:
                resultBundle.putString("filtername", parser.nextText());
                break;
            case 131:
                resultBundle.putInt("selectionstatus", Integer.parseInt(parser.nextText()));
                break;
            case 132:
                resultBundle.putInt("hasgroups", Integer.parseInt(parser.nextText()));
                break;
            case 133:
                resultBundle.putString("groupalias", parser.nextText());
                break;
            case 134:
                resultBundle.putInt("regstatus", Integer.parseInt(parser.nextText()));
                break;
            case 135:
                resultBundle.putString("statusmsg", parser.nextText());
                break;
            case 136:
                resultBundle.putString("actedby", parser.nextText());
                break;
            case 137:
                resultBundle.putLong("parentid", Long.parseLong(parser.nextText()));
                break;
            case 138:
                resultBundle.putString("foldername", parser.nextText());
                break;
            case 139:
                resultBundle.putString("folders", parser.nextText());
                break;
            case 140:
                resultBundle.putLong("folderid", Long.parseLong(parser.nextText()));
                break;
            case 141:
                resultBundle.putString("folderurl", parser.nextText());
                break;
            case 142:
                resultBundle.putString("kasts", parser.nextText());
                break;
            case 143:
                resultBundle.putString("updatedon", parser.nextText());
                break;
            case 144:
                resultBundle.putString("subfolders", parser.nextText());
                break;
            case 145:
                resultBundle.putString("subkasts", parser.nextText());
                break;
            case 146:
                resultBundle.putLong("formid", Long.parseLong(parser.nextText()));
                break;
            case 147:
                resultBundle.putInt("totalfolders", Integer.parseInt(parser.nextText()));
                break;
            case 148:
                resultBundle.putInt("totalkasts", Integer.parseInt(parser.nextText()));
                break;
            case 149:
                resultBundle.putInt("haschild", Integer.parseInt(parser.nextText()));
                break;
            case 150:
                resultBundle.putLong("lastfolderid", Long.parseLong(parser.nextText()));
                break;
            case 151:
                resultBundle.putLong("lastkastid", Long.parseLong(parser.nextText()));
                break;
            case 152:
                resultBundle.putInt("pending", Integer.parseInt(parser.nextText()));
                break;
            case 153:
                resultBundle.putString("formname", parser.nextText());
                break;
            case 154:
                resultBundle.putString("formhtml", parser.nextText());
                break;
            case 155:
                resultBundle.putString("viewhtml", parser.nextText());
                break;
            case 156:
                resultBundle.putString("formfieldsxml", parser.nextText());
                break;
            case 157:
                resultBundle.putString("formthumbnail", parser.nextText());
                break;
            case 158:
                resultBundle.putString("editor", parser.nextText());
                break;
            case 159:
                resultBundle.putInt("editortype", Integer.parseInt(parser.nextText()));
                break;
            case 160:
                resultBundle.putInt("formmode", Integer.parseInt(parser.nextText()));
                break;
            case 161:
                resultBundle.putString("summaryfields", parser.nextText());
                break;
            case 162:
                resultBundle.putString("sortablefields", parser.nextText());
                break;
            case 163:
                resultBundle.putString("sortablealias", parser.nextText());
                break;
            case 164:
                resultBundle.putString("version", parser.nextText());
                break;
            case 165:
                resultBundle.putString("chatmobilenumber", parser.nextText());
                break;
            case 166:
                resultBundle.putString("formids", parser.nextText());
                break;
            case 167:
                resultBundle.putInt("isavailable", Integer.parseInt(parser.nextText()));
                break;
            case 168:
                resultBundle.putInt("dirtype", Integer.parseInt(parser.nextText()));
                break;
            case 169:
                resultBundle.putString("statustxt", parser.nextText());
                break;
            case 170:
                resultBundle.putInt("initiatesync", Integer.parseInt(parser.nextText()));
                break;
            case 171:
                resultBundle.putString("zipurl", parser.nextText());
                break;
            case 172:
                // channelids is stored under serverchannelids as a string, exactly as it arrived.
                resultBundle.putString("serverchannelids", parser.nextText());
                break;
            case 173:
                resultBundle.putString("channelsortorder", parser.nextText());
                break;
            case 174:
                resultBundle.putString("defaultsortable", parser.nextText());
                break;
            case 175:
                resultBundle.putInt("updatetype", Integer.parseInt(parser.nextText()));
                break;
            case 176:
                resultBundle.putInt("hasexpiry", Integer.parseInt(parser.nextText()));
                break;
            case 177:
                resultBundle.putString("expirydate", parser.nextText());
                break;
            case 178:
                resultBundle.putLong("surveyid", Long.parseLong(parser.nextText()));
                break;
            case 179:
                resultBundle.putString("settings", parser.nextText());
                break;
            case 180:
                resultBundle.putString("approle_form_mapping", parser.nextText());
                break;
            case 181:
                resultBundle.putString("xmldata", parser.nextText());
                break;
            case 182:
                resultBundle.putLong("roleid", Long.parseLong(parser.nextText()));
                break;
            case 183:
                resultBundle.putString("fields", parser.nextText());
                break;
            case 184:
                resultBundle.putString("editor_email", parser.nextText());
                break;
            case 185:
                resultBundle.putString("editor_countrycode", parser.nextText());
                break;
            case 186:
                resultBundle.putString("editor_mobilenumber", parser.nextText());
                break;
            case 187:
                resultBundle.putInt("showsubscriberlisttype", Integer.parseInt(parser.nextText()));
                break;
            case 188:
                resultBundle.putInt("reqsubscriberlocation", Integer.parseInt(parser.nextText()));
                break;
            case 189:
                resultBundle.putInt("isEmailReq", Integer.parseInt(parser.nextText()));
                break;
            case 190:
                resultBundle.putInt("total_records", Integer.parseInt(parser.nextText()));
                break;
            case 191:
                resultBundle.putInt("showkastuid", Integer.parseInt(parser.nextText()));
                break;
            default:
                break;
        }
        return resultBundle;
    }

    /**
     * Drains the outgoing queue. Each pending row is sent with sendAckedMessage; when the send
     * returns true, the row is marked sent and reported through settings.onQueuedMessageSent. A
     * row whose send fails stays pending for the next drain. Example: with three rows and the
     * network dropping after the first, row 1 is marked sent while rows 2 and 3 stay.
     * Acknowledgements arrive later through handleAck, and purgeSentMessages runs once after the
     * loop.
     */
    public void sendPendingAcks() {
        try {
            ConfigLoader mConfig = db;
            Cursor cursor = mConfig.getPendingOutgoingMessages();
            // The count is checked first because the do-while would otherwise read from an empty
            // cursor.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                long mMessageID;
                String jid, message, uniqueid, extrainfo;
                int acktype;
                do {
                    jid = cursor.getString(cursor.getColumnIndex("ToJID"));
                    message = cursor.getString(cursor.getColumnIndex("Content"));
                    mMessageID = cursor.getLong(cursor.getColumnIndex("_id"));
                    acktype = cursor.getInt(cursor.getColumnIndex("AckType"));
                    uniqueid = cursor.getString(cursor.getColumnIndex("UID"));
                    extrainfo = cursor.getString(cursor.getColumnIndex("ExtraInfo"));
                    // Each row gets its own callback, and sendAckedMessage hands it the row's
                    // values when the server acknowledges the message; handleAck then acts on
                    // them.
                    boolean sendResult = sendAckedMessage(jid, message, mMessageID, acktype, uniqueid, extrainfo, new BaseRegistration.AckCallback() {
                        @Override
                        public void onAck(String body, int acktype, String uniqueid, String extrainfo) {
                            handleAck(body, acktype, uniqueid, extrainfo);
                        }
                    });
                    if (sendResult == true) {
                        // The row is marked sent right after the hand-off, while the acked mark
                        // comes later from the listener in sendAckedMessage.
                        mConfig.markQueuedMessageSent(mMessageID);
                        settings.onQueuedMessageSent(message, acktype, uniqueid, extrainfo);
                    }
                    cursor.moveToNext();
                } while (cursor.isAfterLast() != true);
                mConfig.purgeSentMessages();

            }
            cursor.close();
        } catch (Exception ex) {

        }
    }

    /**
     * Builds one line per unread kast: the channel name in upper case, then ":- ", then the title,
     * then a newline. For example, channel "News" with title "Update" gives "NEWS:- Update\n". An
     * empty cursor gives the empty string. A missing column throws, and showNotification's catch
     * absorbs it.
     */
    public String buildUnreadSummary() {
        String summary = "";
        Cursor cursor = db.getUnreadKastTitles();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                summary = summary + "" + cursor.getString(cursor.getColumnIndexOrThrow("ChannelName")).toUpperCase() + ":- " + cursor.getString(cursor.getColumnIndexOrThrow("Title")) + "\n";
                cursor.moveToNext();
            } while (cursor.isAfterLast() != true);
        }
        cursor.close();
        return summary;
    }

    /**
     * Adds nothing but a public constructor. As an inner class, each instance keeps a reference to
     * the handler whose connect() created it.
     */
    public class XmppConnection extends XMPPTCPConnection {

        public XmppConnection(XMPPTCPConnectionConfiguration config) {
            super(config);
        }
    }


    /**
     * Submits a role automatically only when exactly one role is stored. With a null list, no
     * roles or several roles it does nothing, and no onSaved callback is passed.
     */
    void loadAppRoleForm(){
        final ArrayList<AppRole> results = db.getAppRoles();
        if (results != null){
            if (results.size() == 1){
                submitAppRole(results.get(0).roleId, results, null);
            }
        }
    }

    /**
     * Posts the chosen role to the server; once it is accepted the role and its profile form are
     * stored and onSaved, when given, runs.
     */
    public static void submitAppRole(final long roleid, final ArrayList<AppRole> results, final Runnable onSaved) {
                //load form from api
                RequestParams params = new RequestParams();
                // The request carries the device id and the chosen role id to settings.appRoleUrl.
                // api.execute() below starts it, and the callback runs when the reply arrives.
                params.put("deviceid",LKApp.instance.settings.deviceId);
                params.put("roleid",roleid);
                ApiRequest api = new ApiRequest(LKApp.instance, params, LKApp.instance.settings.appRoleUrl, new ApiCallback() {
                    @Override
                    public void onProgress(String url, long bytesRead, long totalSize) {

                    }

                    @Override
                    public void onResponse(String url, JSONObject response, String rawJsonResponse) {
                        // A reply without StatusValue counts as 0 and takes the else branch, which
                        // toasts StatusText.
                        int status = response.optInt("StatusValue",0);
                        if (status == 1){
                                LKApp.instance.settings.profile.roleId = roleid;
                                // formId is taken from the matching role in results. If no entry
                                // matches roleid, the profile keeps its previous formId, and
                                // updateRequired is left as it was. A role with formId 0 sets
                                // formId to 0 without asking for a profile update.
                                for (AppRole role:results) {
                                    if (role.roleId == roleid){
                                        LKApp.instance.settings.profile.formId = role.formId;
                                        if (role.formId != 0){
                                            LKApp.instance.settings.profile.updateRequired = true;
                                        }
                                        break;
                                    }
                                }
                            // The profile, the in-memory userRoleId and the store are all updated
                            // before onSaved runs, so the callback sees the new role in each of
                            // them.
                            LKApp.instance.settings.profile.save();
                            LKApp.instance.settings.userRoleId = roleid;
                            new ConfigLoader(LKApp.instance).saveUserRole(roleid);
                            if (onSaved != null) onSaved.run();
                            // the profile's form is now the role's
                            LKApp.instance.sendBroadcast(new Intent("LKAPP.PROFILE.FORM.CHANGE"));

                        }else{
                            LKApp.instance.settings.showToast(response.optString("StatusText"),0);
                        }
                    }

                    @Override
                    public void onError(String url, int statusCode, String statusText, String errorMessage) {
                        // Transport errors only toast the HTTP status text; nothing is saved.
                        LKApp.instance.settings.showToast(statusText, 0);
                    }

                    @Override
                    public void onFile(String url, File download) {

                    }
                });
                api.execute();
    }
}
