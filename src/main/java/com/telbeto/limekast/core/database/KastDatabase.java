package com.telbeto.limekast.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.LocalDatabase;
import com.telbeto.limekast.download.DownloadItem;
import com.telbeto.limekast.model.AppRole;
import com.telbeto.limekast.models.BookmarkState;
import com.telbeto.limekast.models.ChannelForm;
import com.telbeto.limekast.models.ChatMessage;
import com.telbeto.limekast.models.ExtraField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite database: settings, channels, kasts, polls, chats, the outgoing XMPP queue,
 * downloads, forms and the server's reference data. Column names are the ones the screens read.
 * Write methods close the connection when done; returned cursors are left to the caller.
 */
public class KastDatabase extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "limekast.db";
    /** Version of the schema created by onCreate. */
    public static final int DATABASE_VERSION = 1;

    private static final String SETTINGS = "Settings";
    private static final String BOTTOM_BAR = "BottomBar";
    private static final String PROFILE = "Profile";
    private static final String CHANNELS = "Channels";
    private static final String KASTS = "Kasts";
    private static final String POLLS = "Polls";
    private static final String POLL_OPTIONS = "PollOptions";
    private static final String CHAT_THREADS = "ChatThreads";
    private static final String CHAT_MESSAGES = "ChatMessages";
    private static final String MESSAGE_QUEUE = "MessageQueue";
    private static final String DOWNLOADS = "Downloads";
    private static final String FOLDERS = "Folders";
    private static final String FORMS = "Forms";
    private static final String CHANNEL_FORMS = "ChannelForms";
    private static final String SUMMARY_FIELDS = "SummaryFields";
    private static final String PROFILE_FIELDS = "ProfileFields";
    private static final String APP_ROLES = "AppRoles";
    private static final String CATEGORIES = "Categories";
    private static final String KAST_STATISTICS = "KastStatistics";
    private static final String CHANNEL_STATISTICS = "ChannelStatistics";
    private static final String CLASSIFICATIONS = "Classifications";
    private static final String CLASSIFICATION_STATES = "ClassificationStates";
    private static final String SUBSCRIPTION_FILTERS = "SubscriptionFilters";
    private static final String CONTACTS = "Contacts";
    private static final String ERROR_LOG = "ErrorLog";
    private static final String SYSTEM_FIELDS = "SystemFields";

    private static final String NOW = "(datetime('now'))";

    private static final String[] SCHEMA = {
            "CREATE TABLE " + SETTINGS + " (_id INTEGER PRIMARY KEY, NameFormat INTEGER DEFAULT 0,"
                    + " AppTheame INTEGER DEFAULT 0, GeoLocationFrequency INTEGER DEFAULT 0, PrivacyURL TEXT DEFAULT '',"
                    + " ClintUpdateURL TEXT DEFAULT '', NotificationsEnabled INTEGER DEFAULT 1, SoundEnabled INTEGER DEFAULT 1,"
                    + " RegStatus INTEGER DEFAULT 0, RegStatusMsg TEXT DEFAULT '', UserRoleID INTEGER DEFAULT 0,"
                    + " MinVersion INTEGER DEFAULT 0, VerExpDate TEXT DEFAULT '', IntroState INTEGER DEFAULT 1,"
                    + " CategorySearch INTEGER DEFAULT 0, JsScriptURL TEXT DEFAULT '', JsScriptVersion TEXT DEFAULT '',"
                    + " WifiAutoDownload INTEGER DEFAULT 15, MobileAutoDownload INTEGER DEFAULT 1)",
            "CREATE TABLE " + BOTTOM_BAR + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, TabText TEXT, SortOrder INTEGER,"
                    + " ChannelType INTEGER, TabICN TEXT, TabSelectedICN TEXT)",
            "CREATE TABLE " + PROFILE + " (_id INTEGER PRIMARY KEY, Name TEXT, Mobile TEXT, CountryCode TEXT,"
                    + " FirstName TEXT, LastName TEXT)",
            "CREATE TABLE " + CHANNELS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ChannelServerID INTEGER UNIQUE,"
                    + " ChannelName TEXT NOT NULL DEFAULT '', ChannelDesc TEXT DEFAULT '', ChannelHandle TEXT DEFAULT '',"
                    + " ChannelLogo TEXT NOT NULL DEFAULT '', ChannelIconURL TEXT DEFAULT '', ChannelCategory TEXT DEFAULT '',"
                    + " ServerCatID INTEGER DEFAULT 0, ChannelCategoryIcon TEXT DEFAULT '', ChannelType INTEGER DEFAULT 0,"
                    + " ChannelDirectoryType INTEGER DEFAULT 0, AuthorType INTEGER DEFAULT 0, SubscriberAuthorType INTEGER DEFAULT 0,"
                    + " IsSubscribed INTEGER DEFAULT 0, SubscApprovalStatus INTEGER DEFAULT 0, SubscApprovalType INTEGER DEFAULT 0,"
                    + " TotalSubscriberCount INTEGER DEFAULT 0, ShowSubCount INTEGER DEFAULT 0, IsMVR INTEGER DEFAULT 0,"
                    + " HasPWD INTEGER DEFAULT 0, PWD TEXT DEFAULT '', isLocationReq INTEGER DEFAULT 0, isEmailReq INTEGER DEFAULT 0,"
                    + " HasIntro INTEGER DEFAULT 0, IntroText TEXT DEFAULT '', IsKastShareable INTEGER DEFAULT 0,"
                    + " MandatorySubType INTEGER DEFAULT 0, HasSubscriptionFilter INTEGER DEFAULT 0,"
                    + " SubscriptionFilterName TEXT DEFAULT '', SortOrder INTEGER DEFAULT 0, IsEnabledNotification INTEGER DEFAULT 1,"
                    + " IsNotificationMute INTEGER DEFAULT 0, IsChatNotification INTEGER DEFAULT 1,"
                    + " AutoJoinOnGroupDiss INTEGER DEFAULT 0, HasAutoDeleteKast INTEGER DEFAULT 0, AutoDeleteDays TEXT DEFAULT '30',"
                    + " AutoDeleteIncludeUnRead INTEGER DEFAULT 0, KastReceiveByUserSetting INTEGER DEFAULT 0,"
                    + " KastReceivingRadious INTEGER DEFAULT 0, HasPreviousKast INTEGER DEFAULT 0, IsSyncAvailable INTEGER DEFAULT 0,"
                    + " SyncStatus INTEGER DEFAULT 0, SyncRequestID INTEGER DEFAULT 0)",
            "CREATE TABLE " + KASTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, KastServerID INTEGER DEFAULT 0,"
                    + " ChannelID INTEGER DEFAULT 0, KastsChannelServerID INTEGER DEFAULT 0, Title TEXT DEFAULT '',"
                    + " Description TEXT DEFAULT '', URL TEXT DEFAULT '', URLPath INTEGER DEFAULT 0, URLType INTEGER DEFAULT 0,"
                    + " MediaPath TEXT DEFAULT '', IsPreviewMedia INTEGER DEFAULT 0, MediaSize INTEGER DEFAULT 0,"
                    + " MediaDuration INTEGER DEFAULT 0, IsMediaDownloading INTEGER DEFAULT 0, KastCategeory INTEGER DEFAULT 1,"
                    + " CreatedOn TEXT DEFAULT '', ReceivedOn TEXT DEFAULT " + NOW + ", SourceURL TEXT NOT NULL DEFAULT '',"
                    + " KastedBy TEXT NOT NULL DEFAULT '', OrginKastChannel TEXT NOT NULL DEFAULT '',"
                    + " LocationLat TEXT NOT NULL DEFAULT '', LocationLong TEXT DEFAULT '', CallBackNumber TEXT NOT NULL DEFAULT '',"
                    + " chatmobilenumber TEXT NOT NULL DEFAULT '', IsKastShareable INTEGER DEFAULT 0, IsRead INTEGER DEFAULT 0,"
                    + " IsMarkedRead INTEGER DEFAULT 0, IsBookMarked INTEGER DEFAULT 0, HasNewUpdate INTEGER DEFAULT 0,"
                    + " IsDeleted INTEGER DEFAULT 0, KastChatType INTEGER DEFAULT 0, KastChatStatus INTEGER DEFAULT 0,"
                    + " KastChatUserStatus INTEGER DEFAULT 0, IsChatNotification INTEGER DEFAULT 1,"
                    + " LastChatThreadID INTEGER DEFAULT 0, ApprovalStatus INTEGER DEFAULT 0, ShowKastUID INTEGER DEFAULT 0,"
                    + " KastClassificationID INTEGER DEFAULT 0, KastClassificationStatusID INTEGER DEFAULT 0,"
                    + " ServerFromId INTEGER DEFAULT 0, EditorType INTEGER DEFAULT 0, EditorId TEXT DEFAULT '',"
                    + " EditorCC TEXT DEFAULT '', EditorMOBILE TEXT DEFAULT '', EditorEmailId TEXT DEFAULT '',"
                    + " FromMode INTEGER DEFAULT 0, SurveyID INTEGER DEFAULT 0, FormStatus INTEGER DEFAULT 0,"
                    + " FolderID INTEGER DEFAULT 0)",
            "CREATE TABLE " + POLLS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, PollServerID INTEGER, ChannelID INTEGER,"
                    + " ChannelServerID INTEGER, Question TEXT DEFAULT '', URL TEXT DEFAULT '', URLPath INTEGER DEFAULT 0,"
                    + " OptionCount INTEGER DEFAULT 0, EndsOn TEXT DEFAULT '', ResultType INTEGER DEFAULT 0,"
                    + " ShowCount INTEGER DEFAULT 0, IsAnonymous INTEGER DEFAULT 0, IsParticipated INTEGER DEFAULT 0,"
                    + " PollNode TEXT DEFAULT '', PollNodeHost TEXT DEFAULT '', CreatedOn TEXT DEFAULT '',"
                    + " ResultAsOn TEXT DEFAULT '', IsClosed INTEGER DEFAULT 0, IsRead INTEGER DEFAULT 0,"
                    + " ReceivedOn TEXT DEFAULT " + NOW + ")",
            "CREATE TABLE " + POLL_OPTIONS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, PollID INTEGER, OptionNo INTEGER,"
                    + " OptionServerID INTEGER DEFAULT 0, OptionText TEXT DEFAULT '', VoteCount INTEGER DEFAULT 0)",
            "CREATE TABLE " + CHAT_THREADS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ThreadID TEXT, ThreadType INTEGER DEFAULT 0,"
                    + " KastID INTEGER DEFAULT 0, KastServerID INTEGER DEFAULT 0, ChannelID INTEGER DEFAULT 0,"
                    + " ChannelServerID INTEGER DEFAULT 0, ThreadCreatorDID TEXT DEFAULT '', ThreadCreatorName TEXT DEFAULT '',"
                    + " ThreadCreatorNo TEXT NOT NULL DEFAULT '', ChatThreadOneToOneStatus INTEGER DEFAULT 0)",
            "CREATE TABLE " + CHAT_MESSAGES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, PThreadID INTEGER, UniqueID TEXT,"
                    + " Outgoing INTEGER DEFAULT 0, SystemType INTEGER DEFAULT 0, SenderDID TEXT DEFAULT '',"
                    + " SenderName TEXT DEFAULT '', SenderPhone TEXT DEFAULT '', SenderUserName TEXT DEFAULT '',"
                    + " SenderDisplayName TEXT DEFAULT '', UserType INTEGER DEFAULT 0, Content TEXT DEFAULT '',"
                    + " MediaType INTEGER DEFAULT 0, MediaSize INTEGER DEFAULT 0, URL TEXT DEFAULT '', MediaPath TEXT DEFAULT '',"
                    + " DownloadStatus INTEGER DEFAULT 0, UploadStatus INTEGER DEFAULT 0, UploadProgress INTEGER DEFAULT 0,"
                    + " PreviewStatus INTEGER DEFAULT 0, Status INTEGER DEFAULT 0, IsRead INTEGER DEFAULT 0, HeldContent TEXT,"
                    + " CreatedOn TEXT DEFAULT " + NOW + ")",
            "CREATE TABLE " + MESSAGE_QUEUE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ToJID TEXT, Content TEXT,"
                    + " AckType INTEGER, UID TEXT, ExtraInfo TEXT, IsSent INTEGER DEFAULT 0, IsAcked INTEGER DEFAULT 0,"
                    + " CreatedOn TEXT DEFAULT " + NOW + ")",
            "CREATE TABLE " + DOWNLOADS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ItemID INTEGER, ItemType INTEGER, URL TEXT,"
                    + " Status INTEGER DEFAULT 0, LocalPath TEXT, FileName TEXT, Folder TEXT, Storage INTEGER,"
                    + " SizeBytes INTEGER, DownloadedBytes INTEGER, CreatedAt INTEGER, ChannelID INTEGER, KastID INTEGER)",
            "CREATE TABLE " + FOLDERS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, FolderID INTEGER, ParentID INTEGER,"
                    + " ChannelServerID INTEGER, FolderName TEXT, UpdatedOn TEXT, HasChild INTEGER DEFAULT 0,"
                    + " IsDeleted INTEGER DEFAULT 0)",
            "CREATE TABLE " + FORMS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ServerFormID INTEGER UNIQUE,"
                    + " FormName TEXT DEFAULT '', FormThumbnail TEXT DEFAULT '', HtmlDataBody TEXT NOT NULL DEFAULT '',"
                    + " ViewHtmlDataBody TEXT NOT NULL DEFAULT '', XmlDataField TEXT NOT NULL DEFAULT '',"
                    + " SortableFields TEXT DEFAULT '', SortableAlias TEXT DEFAULT '', DefaultSortable TEXT DEFAULT '')",
            "CREATE TABLE " + CHANNEL_FORMS + " (ChannelServerID INTEGER, FormID INTEGER)",
            "CREATE TABLE " + SUMMARY_FIELDS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, FormID INTEGER, SummaryFieldName TEXT)",
            "CREATE TABLE " + PROFILE_FIELDS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, FieldID INTEGER UNIQUE,"
                    + " FieldName TEXT DEFAULT '', FieldValue TEXT NOT NULL DEFAULT '', Status INTEGER DEFAULT 1)",
            "CREATE TABLE " + APP_ROLES + " (RoleID INTEGER PRIMARY KEY, RoleName TEXT DEFAULT '', FormID INTEGER DEFAULT 0)",
            "CREATE TABLE " + CATEGORIES + " (ServerCatID INTEGER PRIMARY KEY, ChannelCategory TEXT DEFAULT '',"
                    + " IconText TEXT DEFAULT '', IconColor TEXT DEFAULT '', IsIconURL INTEGER DEFAULT 0)",
            "CREATE TABLE " + KAST_STATISTICS + " (KastServerID INTEGER PRIMARY KEY, SentCount INTEGER DEFAULT 0,"
                    + " DeliveredCount INTEGER DEFAULT 0, ReadCount INTEGER DEFAULT 0, CallBackCount INTEGER DEFAULT 0,"
                    + " URLViewCount INTEGER DEFAULT 0, LocationViewCount INTEGER DEFAULT 0, MediaPlayedCount INTEGER DEFAULT 0)",
            "CREATE TABLE " + CHANNEL_STATISTICS + " (ChannelServerID INTEGER PRIMARY KEY, SubscriberCount INTEGER DEFAULT 0,"
                    + " SentCount INTEGER DEFAULT 0, DeliveredCount INTEGER DEFAULT 0, ReadCount INTEGER DEFAULT 0,"
                    + " CallBackCount INTEGER DEFAULT 0, URLViewCount INTEGER DEFAULT 0, LocationViewCount INTEGER DEFAULT 0,"
                    + " MediaPlayedCount INTEGER DEFAULT 0)",
            "CREATE TABLE " + CLASSIFICATIONS + " (ClassificationID INTEGER PRIMARY KEY, ChannelServerID INTEGER DEFAULT 0,"
                    + " Classification TEXT DEFAULT '')",
            "CREATE TABLE " + CLASSIFICATION_STATES + " (ClassificationID INTEGER, StateID INTEGER, StateName TEXT DEFAULT '',"
                    + " PRIMARY KEY (ClassificationID, StateID))",
            "CREATE TABLE " + SUBSCRIPTION_FILTERS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ChannelServerID INTEGER,"
                    + " FilterID INTEGER, FilterName TEXT DEFAULT '', SelectionStatus INTEGER DEFAULT 0)",
            "CREATE TABLE " + CONTACTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, DeviceID TEXT UNIQUE, Name TEXT DEFAULT '',"
                    + " Phone TEXT DEFAULT '', PhotoURL TEXT DEFAULT '')",
            "CREATE TABLE " + ERROR_LOG + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, Message TEXT, Level INTEGER,"
                    + " CreatedOn TEXT DEFAULT " + NOW + ")",
            "CREATE TABLE " + SYSTEM_FIELDS + " (FieldName TEXT PRIMARY KEY, FieldValue TEXT)",
            "INSERT INTO " + SETTINGS + " (_id) VALUES (1)",
    };

    /** One kast with its channel (the KAST-ROW and KAST-ITEM columns); callers add WHERE/ORDER. */
    private static final String KAST_SELECT = "SELECT k.*, c.ChannelName, c.ChannelHandle, c.ChannelCategory, c.ChannelLogo,"
            + " c.SubscriberAuthorType, c.ChannelType, c.ChannelDirectoryType, c.AuthorType,"
            + " (SELECT COUNT(*) FROM " + CHAT_MESSAGES + " m JOIN " + CHAT_THREADS + " t ON t._id = m.PThreadID"
            + " WHERE t.KastID = k._id AND m.IsRead = 0 AND m.Outgoing = 0) AS ChatUnreadCount"
            + " FROM " + KASTS + " k LEFT JOIN " + CHANNELS + " c ON c._id = k.ChannelID";

    /** The channel directory columns (CHANNEL-LIST); the logo is the icon's URL. */
    private static final String CHANNEL_LIST_SELECT = "SELECT ChannelName, ChannelDesc, IsSubscribed,"
            + " ChannelIconURL AS ChannelLogo, ChannelHandle, TotalSubscriberCount, ChannelServerID, IsMVR, SubscApprovalType,"
            + " PWD, AuthorType, ChannelCategory, HasPWD, ChannelCategoryIcon, isLocationReq, ShowSubCount, HasIntro,"
            + " IntroText, SubscriberAuthorType, IsKastShareable, ChannelType, MandatorySubType, HasSubscriptionFilter,"
            + " SubscriptionFilterName, isEmailReq FROM " + CHANNELS;

    /** Page size of the local channel search (the search list pages by 50). */
    private static final int CHANNEL_PAGE_SIZE = 50;

    // Bundle key -> column, for the rows built from <lkkast> messages and from screen arguments.
    private static final String[][] CHANNEL_KEYS = {
            {"cnm", "ChannelName"}, {"ch", "ChannelHandle"}, {"iconurl", "ChannelIconURL"}, {"iconurl", "ChannelLogo"},
            {"category", "ChannelCategory"}, {"catid", "ServerCatID"}, {"caticon", "ChannelCategoryIcon"},
            {"channeltype", "ChannelType"}, {"authtype", "AuthorType"}, {"authtyp", "AuthorType"},
            {"subkasttype", "SubscriberAuthorType"}, {"showcount", "ShowSubCount"}, {"subcount", "TotalSubscriberCount"},
            {"mvr", "IsMVR"}, {"sar", "SubscApprovalType"}, {"ipass", "HasPWD"}, {"pwd", "PWD"},
            {"islocr", "isLocationReq"}, {"intro", "HasIntro"}, {"intro_details", "IntroText"},
            {"isshareable", "IsKastShareable"}, {"mandtype", "MandatorySubType"}, {"hasgroups", "HasSubscriptionFilter"},
            {"groupalias", "SubscriptionFilterName"}, {"issub", "IsSubscribed"}, {"sortorder", "SortOrder"},
            {"geopref", "KastReceiveByUserSetting"}, {"isEmailReq", "isEmailReq"}};
    private static final String[][] SUBSCRIBE_ARGUMENT_KEYS = {
            {"serverChannelID", "ChannelServerID"}, {"channelName", "ChannelName"}, {"channelDescription", "ChannelDesc"},
            {"channelHandle", "ChannelHandle"}, {"channelIconURL", "ChannelIconURL"}, {"channelIconURL", "ChannelLogo"},
            {"channelcategory", "ChannelCategory"}, {"groupalias", "SubscriptionFilterName"}, {"introtext", "IntroText"},
            {"pwd", "PWD"}, {"ChannelType", "ChannelType"}, {"SubsApprRequired", "SubscApprovalType"},
            {"hasgroups", "HasSubscriptionFilter"}, {"hasintro", "HasIntro"}, {"hsc", "ShowSubCount"},
            {"isEmailReq", "isEmailReq"}, {"isMobileVerifcationRequired", "IsMVR"}, {"isPWD", "HasPWD"},
            {"islocr", "isLocationReq"}, {"subscriberCount", "TotalSubscriberCount"}, {"authtyp", "AuthorType"},
            {"subkasttype", "SubscriberAuthorType"}, {"isshareable", "IsKastShareable"}, {"mandtype", "MandatorySubType"},
            {"caticon", "ChannelCategoryIcon"}};
    private static final String[][] KAST_KEYS = {
            {"serverkastid", "KastServerID"}, {"serverchannelid", "KastsChannelServerID"}, {"title", "Title"},
            {"description", "Description"}, {"url", "URL"}, {"urlcontent", "URLPath"}, {"urltype", "URLType"},
            {"mediasize", "MediaSize"}, {"createdon", "CreatedOn"}, {"sourceurl", "SourceURL"}, {"lat", "LocationLat"},
            {"long", "LocationLong"}, {"callbacknumber", "CallBackNumber"}, {"chatmobilenumber", "chatmobilenumber"},
            {"kastedby", "KastedBy"}, {"ocn", "OrginKastChannel"}, {"isshareable", "IsKastShareable"},
            {"kastchattype", "KastChatType"}, {"clsid", "KastClassificationID"}, {"stateid", "KastClassificationStatusID"},
            {"formid", "ServerFromId"}, {"editor", "EditorId"}, {"editortype", "EditorType"},
            {"editor_email", "EditorEmailId"}, {"editor_countrycode", "EditorCC"}, {"editor_mobilenumber", "EditorMOBILE"},
            {"formmode", "FromMode"}, {"surveyid", "SurveyID"}, {"folderid", "FolderID"}, {"showkastuid", "ShowKastUID"}};
    private static final String[][] POLL_KEYS = {
            {"serverkastid", "PollServerID"}, {"serverchannelid", "ChannelServerID"}, {"question", "Question"},
            {"url", "URL"}, {"urlcontent", "URLPath"}, {"optionnos", "OptionCount"}, {"endson", "EndsOn"},
            {"resulttype", "ResultType"}, {"showcount", "ShowCount"}, {"isanonymous", "IsAnonymous"},
            {"isparticipated", "IsParticipated"}, {"pollnode", "PollNode"}, {"pollnodehost", "PollNodeHost"},
            {"createdon", "CreatedOn"}, {"ason", "ResultAsOn"}};
    private static final String[][] THREAD_KEYS = {
            {"ctid", "ThreadID"}, {"serverkastid", "KastServerID"}, {"serverchannelid", "ChannelServerID"},
            {"cmfn", "ThreadCreatorName"}, {"cmfp", "ThreadCreatorNo"}};
    private static final String[][] MESSAGE_KEYS = {
            {"cmuid", "UniqueID"}, {"cmdid", "SenderDID"}, {"cmfn", "SenderName"}, {"cmfp", "SenderPhone"},
            {"cmfu", "SenderUserName"}, {"cmdt", "SenderDisplayName"}, {"cutp", "UserType"}, {"cmc", "Content"},
            {"cmct", "MediaType"}, {"cms", "MediaSize"}, {"cmurl", "URL"}, {"cmst", "Status"}};
    private static final String[][] STATISTICS_KEYS = {
            {"sent", "SentCount"}, {"deliverd", "DeliveredCount"}, {"read", "ReadCount"}, {"callback", "CallBackCount"},
            {"urlack", "URLViewCount"}, {"location", "LocationViewCount"}, {"mediaplayed", "MediaPlayedCount"}};
    private static final String[][] FORM_KEYS = {
            {"formname", "FormName"}, {"formthumbnail", "FormThumbnail"}, {"formhtml", "HtmlDataBody"},
            {"viewhtml", "ViewHtmlDataBody"}, {"formfieldsxml", "XmlDataField"}, {"sortablefields", "SortableFields"},
            {"sortablealias", "SortableAlias"}, {"defaultsortable", "DefaultSortable"}};
    private static final String[][] CATEGORY_KEYS = {
            {"category", "ChannelCategory"}, {"icontext", "IconText"}, {"iconcolor", "IconColor"}, {"isurlicon", "IsIconURL"}};
    private static final String[][] STATE_KEYS = {{"state", "StateName"}, {"statename", "StateName"}};
    private static final String[][] KAST_STATE_KEYS = {
            {"clsid", "KastClassificationID"}, {"stateid", "KastClassificationStatusID"},
            {"clsstate", "KastClassificationStatusID"}};

    private final Context context;

    public KastDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /** A database at version 0 may hold an older schema's tables: the upgrader creates it afresh. */
    @Override
    public void onCreate(SQLiteDatabase db) {
        new LocalDatabase(context, db, 0, DATABASE_VERSION).runUpgrades();
    }

    static void createSchema(SQLiteDatabase db) {
        for (String statement : SCHEMA) {
            db.execSQL(statement);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        new LocalDatabase(context, db, oldVersion, newVersion).runUpgrades();
    }

    // ---- helpers ----

    private static String[] args(Object... values) {
        String[] strings = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            strings[i] = String.valueOf(values[i]);
        }
        return strings;
    }

    private static void put(ContentValues values, String column, Object value) {
        if (value instanceof Integer) {
            values.put(column, (Integer) value);
        } else if (value instanceof Long) {
            values.put(column, (Long) value);
        } else if (value != null) {
            values.put(column, value.toString());
        }
    }

    /** The values of the keys the bundle holds (absent or null ones are left out). */
    private static ContentValues fromBundle(Bundle bundle, String[][] keys) {
        ContentValues values = new ContentValues();
        for (String[] key : keys) {
            put(values, key[1], bundle.get(key[0]));
        }
        return values;
    }

    private static ContentValues valuesOf(Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            put(values, (String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        return values;
    }

    /** First column of the first row as a long, 0 when there is no row. */
    private static long longFor(SQLiteDatabase db, String sql, Object... args) {
        Cursor cursor = db.rawQuery(sql, args(args));
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /** Updates the rows matching where; inserts values (which then hold the key columns) when none. True on insert. */
    private static boolean upsert(SQLiteDatabase db, String table, ContentValues values, String where, Object... args) {
        if (db.update(table, values, where, args(args)) > 0) {
            return false;
        }
        db.insert(table, null, values);
        return true;
    }

    /** Local _id of the row of table whose column holds serverId; 0 for none or for server id 0. */
    private static long localId(SQLiteDatabase db, String table, String column, long serverId) {
        return serverId == 0 ? 0 : longFor(db, "SELECT _id FROM " + table + " WHERE " + column + " = ?", serverId);
    }

    /**
     * Runs a query. The cursor is filled here, so it stays readable when a write on this helper
     * closes the connection afterwards.
     */
    private synchronized Cursor select(String sql, Object... args) {
        Cursor cursor = getReadableDatabase().rawQuery(sql, args(args));
        cursor.getCount();
        return cursor;
    }

    private synchronized long queryLong(String sql, Object... args) {
        return longFor(getReadableDatabase(), sql, args);
    }

    private synchronized String queryString(String sql, Object... args) {
        Cursor cursor = getReadableDatabase().rawQuery(sql, args(args));
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }

    private synchronized long insert(String table, ContentValues values) {
        try {
            return getWritableDatabase().insert(table, null, values);
        } finally {
            close();
        }
    }

    private synchronized int update(String table, ContentValues values, String where, Object... args) {
        if (values.size() == 0) {
            // a message without any of the columns' keys changes nothing
            return 0;
        }
        try {
            return getWritableDatabase().update(table, values, where, args(args));
        } finally {
            close();
        }
    }

    private synchronized int delete(String table, String where, Object... args) {
        try {
            return getWritableDatabase().delete(table, where, args(args));
        } finally {
            close();
        }
    }

    /** Sets one column of the rows matching where. */
    private void setColumn(String table, String column, Object value, String where, Object... args) {
        update(table, valuesOf(column, value), where, args);
    }

    private void setSetting(String column, Object value) {
        setColumn(SETTINGS, column, value, "_id = 1");
    }

    private void setChannelColumn(long localChannelId, String column, int value) {
        setColumn(CHANNELS, column, value, "_id = ?", localChannelId);
    }

    /**
     * The local id of the message's channel, creating a subscribed channel row from its keys when
     * unknown (not for an unsubscribe notice: that brings no channel back); 0 for a message of no
     * channel.
     */
    private static long ensureChannel(SQLiteDatabase db, Bundle bundle) {
        long serverChannelId = bundle.getLong("serverchannelid");
        long channelId = localId(db, CHANNELS, "ChannelServerID", serverChannelId);
        if (channelId == 0 && serverChannelId != 0 && !bundle.getString("msgtype", "").endsWith("_UNSUBSCRIBE")) {
            ContentValues values = fromBundle(bundle, CHANNEL_KEYS);
            values.put("ChannelServerID", serverChannelId);
            values.put("IsSubscribed", 1);
            values.put("SubscApprovalStatus", 1);
            channelId = db.insert(CHANNELS, null, values);
        }
        return channelId;
    }

    /**
     * The local id of the chat thread a message belongs to (its ctid, or for one-to-one chats
     * the other device's id), creating the thread from the message when unknown.
     */
    private static long ensureThread(SQLiteDatabase db, Bundle bundle, int threadType) {
        String senderId = bundle.getString("cmdid");
        long threadId = threadType == 5
                ? longFor(db, "SELECT _id FROM " + CHAT_THREADS + " WHERE ThreadType = 5 AND (ThreadID = ? OR ThreadCreatorDID = ?)",
                        bundle.getString("ctid"), senderId)
                : longFor(db, "SELECT _id FROM " + CHAT_THREADS + " WHERE ThreadID = ?", bundle.getString("ctid"));
        if (threadId == 0) {
            long kastId = localId(db, KASTS, "KastServerID", bundle.getLong("serverkastid"));
            ContentValues values = fromBundle(bundle, THREAD_KEYS);
            values.put("ThreadType", threadType);
            values.put("KastID", kastId);
            values.put("ChannelID", localId(db, CHANNELS, "ChannelServerID", bundle.getLong("serverchannelid")));
            put(values, "ThreadCreatorDID", threadType == 5 ? senderId : bundle.getString("cmtdid"));
            threadId = db.insert(CHAT_THREADS, null, values);
            if (kastId != 0) {
                db.update(KASTS, valuesOf("KastChatStatus", 1), "_id = ?", args(kastId));
            }
        }
        return threadId;
    }

    /**
     * Stores a chat message: 1 when it is the server's receipt of an own message (whose status
     * becomes receiptStatus), 0 for a message already stored, 2 for a new one.
     */
    private synchronized int storeChatMessage(Bundle bundle, int systemType, int receiptStatus) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            String uniqueId = bundle.getString("cmuid");
            if (db.update(CHAT_MESSAGES, valuesOf("Status", receiptStatus), "UniqueID = ? AND Outgoing = 1", args(uniqueId)) > 0) {
                return 1;
            }
            if (longFor(db, "SELECT COUNT(*) FROM " + CHAT_MESSAGES + " WHERE UniqueID = ?", uniqueId) > 0) {
                return 0;
            }
            long threadId = ensureThread(db, bundle, bundle.getInt("ctt"));
            ContentValues values = fromBundle(bundle, MESSAGE_KEYS);
            values.put("PThreadID", threadId);
            values.put("SystemType", systemType);
            db.insert(CHAT_MESSAGES, null, values);
            db.update(KASTS, valuesOf("LastChatThreadID", threadId),
                    "_id = (SELECT KastID FROM " + CHAT_THREADS + " WHERE _id = ?)", args(threadId));
            return 2;
        } finally {
            close();
        }
    }

    /** Sends, through the settings object, the subscribe request (mtype 14) of the unsubscribed channels matching where. */
    private void resendSubscriptions(String where) {
        Cursor cursor = select("SELECT ChannelServerID FROM " + CHANNELS + " WHERE IsSubscribed = 0 AND " + where);
        BaseRegistration settings = LKApp.instance.settings;
        while (cursor.moveToNext()) {
            String body = "<lkkast><mtype>" + BaseRegistration.MTYPE_SUBSCRIBE + "</mtype><deviceid>" + settings.deviceId + "</deviceid><channelid>"
                    + cursor.getLong(0) + "</channelid><intro></intro></lkkast>";
            settings.sendMessage(body, BaseRegistration.MTYPE_SUBSCRIBE, "SUB", false, "");
        }
        cursor.close();
    }

    private static int kastCategory(int urlContent) {
        // media kind 1 image, 2 video; everything else is shown as a text kast
        return urlContent == 1 ? 2 : urlContent == 2 ? 3 : 1;
    }

    // ---- settings, bottom bar, profile ----

    /** The single settings row (every column). */
    public Cursor getSettings() {
        return select("SELECT * FROM " + SETTINGS + " WHERE _id = 1");
    }

    public void updateSettings(ContentValues values) {
        update(SETTINGS, values, "_id = 1");
    }

    /** Also applied to the settings object, which the notifications read. */
    public void setNotificationsEnabled(int enabled) {
        setSetting("NotificationsEnabled", enabled);
        LKApp.instance.settings.notificationsEnabled = enabled == 1;
    }

    /** 0 = muted. Also applied to the settings object. */
    public void setSoundEnabled(int enabled) {
        setSetting("SoundEnabled", enabled);
        LKApp.instance.settings.soundEnabled = enabled == 1;
    }

    public void setIntroState(int state) {
        setSetting("IntroState", state);
    }

    public void updatePrivacyUrl(String url) {
        setSetting("PrivacyURL", url);
    }

    public void saveUserRole(long roleId) {
        setSetting("UserRoleID", roleId);
    }

    /** DEVICE_REG_STATUS (and the registration): regstatus, statusmsg. */
    public void updateDeviceRegistration(Bundle bundle) {
        updateSettings(fromBundle(bundle, new String[][]{{"regstatus", "RegStatus"}, {"statusmsg", "RegStatusMsg"}}));
    }

    /** MIN_VERSION_SUPPORTED: minversion, verexpdate. */
    public void saveMinVersion(Bundle bundle) {
        updateSettings(fromBundle(bundle, new String[][]{{"minversion", "MinVersion"}, {"verexpdate", "VerExpDate"}}));
    }

    /** ENABLE_CATEGORY_SEARCH: status 1 offers the category drawer (see hasCategories). */
    public void setCategorySearch(Bundle bundle) {
        setSetting("CategorySearch", bundle.getInt("status"));
    }

    /** SYS_FIELDCHANGE: keeps the field's new value. */
    public synchronized void updateSystemField(Bundle bundle) {
        try {
            upsert(getWritableDatabase(), SYSTEM_FIELDS, fromBundle(bundle, new String[][]{{"fieldname", "FieldName"},
                    {"fieldvalue", "FieldValue"}}), "FieldName = ?", bundle.getString("fieldname"));
        } finally {
            close();
        }
    }

    /**
     * JS_SCRIPT_UPDATE: stores the form script's url and version. True when the version differs
     * from the stored one, or force is non-zero: the script must then be fetched again.
     */
    public synchronized boolean updateJsScript(String url, String version, int force) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            Cursor cursor = db.rawQuery("SELECT JsScriptVersion FROM " + SETTINGS + " WHERE _id = 1", null);
            boolean changed = !cursor.moveToFirst() || !version.equals(cursor.getString(0));
            cursor.close();
            db.update(SETTINGS, valuesOf("JsScriptURL", url, "JsScriptVersion", version), "_id = 1", null);
            return changed || force != 0;
        } finally {
            close();
        }
    }

    /**
     * Whether media of a kind (1 image, 2 video, 3 audio, 4 document) is fetched without asking on
     * a network (1 Wi-Fi, 2 mobile; other values: never). The settings hold one bit mask per
     * network, bit (mediaType - 1). The channel id (-1: none) is not consulted: no per-channel
     * setting exists.
     */
    public boolean isAutoDownloadAllowed(int networkType, int mediaType, long channelId) {
        String column = networkType == 1 ? "WifiAutoDownload" : networkType == 2 ? "MobileAutoDownload" : null;
        return column != null && mediaType >= 1
                && (queryLong("SELECT " + column + " FROM " + SETTINGS + " WHERE _id = 1") & (1 << (mediaType - 1))) != 0;
    }

    /** Sets the bit of a media type in a network's auto-download mask (see isAutoDownloadAllowed). */
    public synchronized void setAutoDownloadAllowed(int networkType, int mediaType, boolean allowed) {
        String column = networkType == 1 ? "WifiAutoDownload" : "MobileAutoDownload";
        int bit = 1 << (mediaType - 1);
        try {
            getWritableDatabase().execSQL("UPDATE " + SETTINGS + " SET " + column + " = (" + column + " & ~?) | ? WHERE _id = 1",
                    new Object[]{bit, allowed ? bit : 0});
        } finally {
            close();
        }
    }

    public Cursor getBottomBarTabs() {
        return select("SELECT * FROM " + BOTTOM_BAR + " ORDER BY _id");
    }

    public void clearBottomBar() {
        delete(BOTTOM_BAR, null);
    }

    public void insertBottomBar(ContentValues values) {
        insert(BOTTOM_BAR, values);
    }

    /** The verified profile: one row, written on each verification. */
    public void saveMobileProfile(String name, String mobile, String countryCode, String firstName, String lastName) {
        ContentValues values = valuesOf("_id", 1, "Name", name, "Mobile", mobile, "CountryCode", countryCode,
                "FirstName", firstName, "LastName", lastName);
        try {
            getWritableDatabase().insertWithOnConflict(PROFILE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            close();
        }
    }

    public Cursor getProfile() {
        return select("SELECT * FROM " + PROFILE + " WHERE _id = 1");
    }

    /**
     * DEVICE_PROFILE_CUSTOM_FIELD: the extra profile fields the server asks for, objects with
     * field_id, field_name and status (default 1). Values already entered are kept; fields no
     * longer listed are dropped.
     */
    public synchronized void saveProfileFieldDefinitions(JSONArray fields) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            StringBuilder kept = new StringBuilder("0");
            String[] ids = new String[fields.length()];
            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.optJSONObject(i);
                long id = field.optLong("field_id");
                upsert(db, PROFILE_FIELDS, valuesOf("FieldID", id, "FieldName", field.optString("field_name"),
                        "Status", field.optInt("status", 1)), "FieldID = ?", id);
                kept.append(",?");
                ids[i] = String.valueOf(id);
            }
            db.delete(PROFILE_FIELDS, "FieldID NOT IN (" + kept + ")", ids);
        } finally {
            close();
        }
    }

    /** The extra profile fields of a status (1 = asked for). */
    public ArrayList<ExtraField> getProfileExtraInfos(int status) {
        Cursor cursor = select("SELECT FieldID, FieldName, FieldValue FROM " + PROFILE_FIELDS + " WHERE Status = ? ORDER BY _id", status);
        ArrayList<ExtraField> fields = new ArrayList<>();
        while (cursor.moveToNext()) {
            ExtraField field = new ExtraField();
            field.id = cursor.getLong(0);
            field.label = cursor.getString(1);
            field.value = cursor.getString(2);
            fields.add(field);
        }
        cursor.close();
        return fields;
    }

    public synchronized void saveExtraFields(ArrayList<ExtraField> fields) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            for (ExtraField field : fields) {
                db.update(PROFILE_FIELDS, valuesOf("FieldValue", field.value), "FieldID = ?", args(field.id));
            }
        } finally {
            close();
        }
    }

    /** APP_ROLES: replaces the roles, objects with roleid, rolename and formid (0 = no profile form). */
    public synchronized void saveAppRoles(JSONArray roles) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.delete(APP_ROLES, null, null);
            for (int i = 0; i < roles.length(); i++) {
                JSONObject role = roles.optJSONObject(i);
                db.insert(APP_ROLES, null, valuesOf("RoleID", role.optLong("roleid"), "RoleName", role.optString("rolename"),
                        "FormID", role.optLong("formid")));
            }
        } finally {
            close();
        }
    }

    public ArrayList<AppRole> getAppRoles() {
        Cursor cursor = select("SELECT RoleID, FormID, RoleName FROM " + APP_ROLES + " ORDER BY RoleID");
        ArrayList<AppRole> roles = new ArrayList<>();
        while (cursor.moveToNext()) {
            AppRole role = new AppRole();
            role.roleId = cursor.getLong(0);
            role.formId = cursor.getLong(1);
            role.roleName = cursor.getString(2);
            roles.add(role);
        }
        cursor.close();
        return roles;
    }

    /** APP_ROLE_FORM_UPDATE: roleid, formid. */
    public void updateAppRoleForm(Bundle bundle) {
        setColumn(APP_ROLES, "FormID", bundle.getLong("formid"), "RoleID = ?", bundle.getLong("roleid"));
    }

    public void logError(String message, int level) {
        insert(ERROR_LOG, valuesOf("Message", message, "Level", level));
    }

    // ---- outgoing XMPP queue ----

    /** Adds a pending message to the outgoing queue; returns its row id. */
    public long addToMessageQueue(String toJid, String content, int ackType, String uniqueId, String extraInfo) {
        return insert(MESSAGE_QUEUE, valuesOf("ToJID", toJid, "Content", content, "AckType", ackType, "UID", uniqueId,
                "ExtraInfo", extraInfo));
    }

    /** The queued messages not sent yet, oldest first. */
    public Cursor getPendingOutgoingMessages() {
        return select("SELECT _id, ToJID, Content, AckType, UID, ExtraInfo FROM " + MESSAGE_QUEUE + " WHERE IsSent = 0 ORDER BY _id");
    }

    public void markQueuedMessageSent(long rowId) {
        setColumn(MESSAGE_QUEUE, "IsSent", 1, "_id = ?", rowId);
    }

    /** The server acknowledged the message (stream management). */
    public void markQueuedMessageAcked(long rowId, int sent, int acked) {
        update(MESSAGE_QUEUE, valuesOf("IsSent", sent, "IsAcked", acked), "_id = ?", rowId);
    }

    /** After a reconnect: messages sent but never acknowledged are sent again. */
    public void resetUnackedMessages() {
        setColumn(MESSAGE_QUEUE, "IsSent", 0, "IsSent = 1 AND IsAcked = 0");
    }

    /** Drops the acknowledged messages. */
    public void purgeSentMessages() {
        delete(MESSAGE_QUEUE, "IsAcked = 1");
    }

    // ---- channels ----

    public boolean channelExists(long serverChannelId) {
        return queryLong("SELECT COUNT(*) FROM " + CHANNELS + " WHERE ChannelServerID = ? AND IsSubscribed = 1", serverChannelId) > 0;
    }

    /**
     * Records a subscription from the subscribe page's arguments (a directory row of the channel
     * is taken over); it waits for the server's approval unless approved. Returns the local id.
     */
    public synchronized long insertChannel(Bundle arguments, boolean approved) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues values = fromBundle(arguments, SUBSCRIBE_ARGUMENT_KEYS);
            values.put("IsSubscribed", 1);
            values.put("SubscApprovalStatus", approved ? 1 : 0);
            long serverChannelId = arguments.getLong("serverChannelID");
            upsert(db, CHANNELS, values, "ChannelServerID = ?", serverChannelId);
            return localId(db, CHANNELS, "ChannelServerID", serverChannelId);
        } finally {
            close();
        }
    }

    /** The subscribed (or requested) channel, SUBSCRIBED-CHANNEL columns; no row otherwise. */
    public Cursor getChannelByServerId(long serverChannelId) {
        return select("SELECT * FROM " + CHANNELS + " WHERE ChannelServerID = ? AND IsSubscribed = 1", serverChannelId);
    }

    /**
     * The subscribed channels the user can post or chat in (COMPOSE-CHANNEL columns), of the types the
     * composer's channel list opens: 2 where the user is an author or subscribers may post, 3 (anyone
     * posts), and the chat channels 4 and 5.
     */
    public Cursor getChannels() {
        return select("SELECT * FROM " + CHANNELS + " WHERE IsSubscribed = 1 AND SubscApprovalStatus = 1"
                + " AND (ChannelType IN (3, 4, 5) OR (ChannelType = 2 AND (AuthorType <> 0 OR SubscriberAuthorType <> 0)))"
                + " ORDER BY SortOrder, ChannelName");
    }

    /** The subscribed channels whose subscription is approved (COMPOSE-CHANNEL columns), for the home screen. */
    public Cursor getSubscribedChannels() {
        return select("SELECT * FROM " + CHANNELS + " WHERE IsSubscribed = 1 AND SubscApprovalStatus = 1 ORDER BY SortOrder, ChannelName");
    }

    /**
     * The local channel directory of a category (0 = all); subscriptionFilter 0 = all channels,
     * 1 = subscribed ones, 2 = the others.
     */
    public Cursor getLocalChannelPage(int categoryId, int subscriptionFilter) {
        String subscribed = "(IsSubscribed = 1 AND SubscApprovalStatus = 1)";
        return select(CHANNEL_LIST_SELECT + " WHERE (ServerCatID = ? OR CAST(? AS INTEGER) = 0)"
                + (subscriptionFilter == 1 ? " AND " + subscribed : subscriptionFilter == 2 ? " AND NOT " + subscribed : "")
                + " ORDER BY SortOrder, ChannelName", categoryId, categoryId);
    }

    /** The channel as a directory row (CHANNEL-LIST columns), subscribed or not; no row when unknown. */
    public Cursor getChannelInfo(long serverChannelId) {
        return select(CHANNEL_LIST_SELECT + " WHERE ChannelServerID = ?", serverChannelId);
    }

    /** One page (50 rows, page from 0) of the local directory matching the text, in a category (0 = all). */
    public Cursor queryLocalChannels(int page, String searchText, int category) {
        String pattern = "%" + (searchText == null ? "" : searchText) + "%";
        return select(CHANNEL_LIST_SELECT + " WHERE (ChannelName LIKE ? OR ChannelHandle LIKE ? OR ChannelDesc LIKE ?)"
                        + " AND (ServerCatID = ? OR CAST(? AS INTEGER) = 0) ORDER BY SortOrder, ChannelName LIMIT ? OFFSET ?",
                pattern, pattern, pattern, category, category, CHANNEL_PAGE_SIZE, page * CHANNEL_PAGE_SIZE);
    }

    /**
     * Deletes the channel with its kasts, chat threads and chat messages. With the local directory
     * (search mode 2) the row is the channel's directory entry too: it stays, unsubscribed.
     */
    public synchronized void deleteChannel(long localChannelId) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.delete(CHAT_MESSAGES, "PThreadID IN (SELECT _id FROM " + CHAT_THREADS + " WHERE ChannelID = ?)", args(localChannelId));
            db.delete(CHAT_THREADS, "ChannelID = ?", args(localChannelId));
            db.delete(KASTS, "ChannelID = ?", args(localChannelId));
            if (LKApp.instance.settings.searchMode == 2) {
                db.update(CHANNELS, valuesOf("IsSubscribed", 0, "SubscApprovalStatus", 0), "_id = ?", args(localChannelId));
            } else {
                db.delete(CHANNELS, "_id = ?", args(localChannelId));
            }
        } finally {
            close();
        }
    }

    /** WHITELABEL_CHANNEL_DELETE: the channel leaves the directory too. */
    public void deleteWhiteLabelChannel(long serverChannelId) {
        long localChannelId = queryLong("SELECT _id FROM " + CHANNELS + " WHERE ChannelServerID = ?", serverChannelId);
        if (localChannelId != 0) {
            deleteChannel(localChannelId);
            delete(CHANNELS, "_id = ?", localChannelId);
        }
    }

    /** WHITELABEL_CHANNEL: a channel of the app's own directory, added or changed. */
    public synchronized void saveWhiteLabelChannel(Bundle bundle) {
        ContentValues values = fromBundle(bundle, CHANNEL_KEYS);
        put(values, "ChannelDesc", bundle.getString("description"));
        values.put("ChannelServerID", bundle.getLong("serverchannelid"));
        try {
            upsert(getWritableDatabase(), CHANNELS, values, "ChannelServerID = ?", bundle.getLong("serverchannelid"));
        } finally {
            close();
        }
    }

    /** CHANNEL_PROPERTYUPDATE. */
    public void updateChannelProperties(Bundle bundle) {
        update(CHANNELS, fromBundle(bundle, CHANNEL_KEYS), "ChannelServerID = ?", bundle.getLong("serverchannelid"));
    }

    /** CHANNEL_SUBCOUNTCHANGE. */
    public void updateSubscriberCount(Bundle bundle) {
        setColumn(CHANNELS, "TotalSubscriberCount", bundle.getLong("subcount"), "ChannelServerID = ?", bundle.getLong("serverchannelid"));
    }

    /** CHANNEL_AUTHORUPDATE: the user's author type in the channel. */
    public void updateChannelAuthor(Bundle bundle) {
        update(CHANNELS, fromBundle(bundle, new String[][]{{"authtype", "AuthorType"}, {"authtyp", "AuthorType"},
                {"subkasttype", "SubscriberAuthorType"}}), "ChannelServerID = ?", bundle.getLong("serverchannelid"));
    }

    /** PREV_KAST_STATUS: whether the channel has earlier kasts. */
    public void savePreviousKastStatus(Bundle bundle) {
        setColumn(CHANNELS, "HasPreviousKast", bundle.getInt("haskast"), "ChannelServerID = ?", bundle.getLong("serverchannelid"));
    }

    /** CHANNEL_SUB_REQUEST_ACK: the server's answer to a subscribe request (SubscApprovalStatus). */
    public void saveSubscriptionRequestAck(Bundle bundle) {
        setColumn(CHANNELS, "SubscApprovalStatus", bundle.getInt("status"), "ChannelServerID = ?", bundle.getLong("serverchannelid"));
    }

    public void updateSubscriptionState(long serverChannelId, int subscribed) {
        setColumn(CHANNELS, "IsSubscribed", subscribed, "ChannelServerID = ?", serverChannelId);
    }

    /** WHITELABEL_CHANNEL_SORT_ORDER: serverchannelids and channelsortorder, matching comma lists. */
    public synchronized void updateChannelSortOrder(Bundle bundle) {
        String[] channelIds = bundle.getString("serverchannelids").split(",");
        String[] sortOrders = bundle.getString("channelsortorder").split(",");
        SQLiteDatabase db = getWritableDatabase();
        try {
            for (int i = 0; i < channelIds.length && i < sortOrders.length; i++) {
                db.update(CHANNELS, valuesOf("SortOrder", Integer.parseInt(sortOrders[i].trim())), "ChannelServerID = ?",
                        args(channelIds[i].trim()));
            }
        } finally {
            close();
        }
    }

    /** CHANNEL_CATEGORY_UPDATE: the category (catid) and the channels filed under it. */
    public synchronized void updateChannelCategory(Bundle bundle) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            int categoryId = bundle.getInt("catid");
            ContentValues category = fromBundle(bundle, CATEGORY_KEYS);
            category.put("ServerCatID", categoryId);
            upsert(db, CATEGORIES, category, "ServerCatID = ?", categoryId);
            ContentValues channels = fromBundle(bundle, new String[][]{{"category", "ChannelCategory"}, {"caticon", "ChannelCategoryIcon"}});
            if (channels.size() > 0) {
                db.update(CHANNELS, channels, "ServerCatID = ?", args(categoryId));
            }
        } finally {
            close();
        }
    }

    /** The categories exist and the server enabled the category search. */
    public boolean hasCategories() {
        return queryLong("SELECT CategorySearch FROM " + SETTINGS + " WHERE _id = 1") == 1
                && queryLong("SELECT COUNT(*) FROM " + CATEGORIES) > 0;
    }

    public Cursor loadCategories() {
        return select("SELECT * FROM " + CATEGORIES + " ORDER BY ChannelCategory");
    }

    /** DIR_ADV_PROPERTIES: the channel's directory type and its forms (formids, a comma list). */
    public synchronized void saveDirectoryProperties(Bundle bundle) {
        long serverChannelId = bundle.getLong("serverchannelid");
        SQLiteDatabase db = getWritableDatabase();
        try {
            if (bundle.containsKey("dirtype")) {
                db.update(CHANNELS, valuesOf("ChannelDirectoryType", bundle.getInt("dirtype")), "ChannelServerID = ?", args(serverChannelId));
            }
            if (bundle.containsKey("formids")) {
                db.delete(CHANNEL_FORMS, "ChannelServerID = ?", args(serverChannelId));
                for (String formId : bundle.getString("formids").split(",")) {
                    if (!formId.trim().isEmpty()) {
                        db.insert(CHANNEL_FORMS, null, valuesOf("ChannelServerID", serverChannelId, "FormID", Long.parseLong(formId.trim())));
                    }
                }
            }
        } finally {
            close();
        }
    }

    public void setNotificationEnabled(long localChannelId, int enabled) {
        setChannelColumn(localChannelId, "IsEnabledNotification", enabled);
    }

    public void setNotificationMute(long localChannelId, int muted) {
        setChannelColumn(localChannelId, "IsNotificationMute", muted);
    }

    public void setAutoJoinGroupDiscussion(long localChannelId, int autoJoin) {
        setChannelColumn(localChannelId, "AutoJoinOnGroupDiss", autoJoin);
    }

    public void setAutoDelete(long localChannelId, int enabled) {
        setChannelColumn(localChannelId, "HasAutoDeleteKast", enabled);
    }

    public void setAutoDeleteDays(long localChannelId, int days) {
        setChannelColumn(localChannelId, "AutoDeleteDays", days);
    }

    public void setAutoDeleteIncludeUnread(long localChannelId, int includeUnread) {
        setChannelColumn(localChannelId, "AutoDeleteIncludeUnRead", includeUnread);
    }

    public void setReceivingRadius(long localChannelId, int kilometres) {
        setChannelColumn(localChannelId, "KastReceivingRadious", kilometres);
    }

    /** 1 = kasts of the channel are notified. */
    public int getChannelNotifyFlag(long serverChannelId) {
        return (int) queryLong("SELECT IsEnabledNotification FROM " + CHANNELS + " WHERE ChannelServerID = ?", serverChannelId);
    }

    /** 0 = the channel's notifications play a sound. */
    public int getChannelMuteFlag(long serverChannelId) {
        return (int) queryLong("SELECT IsNotificationMute FROM " + CHANNELS + " WHERE ChannelServerID = ?", serverChannelId);
    }

    /** 1 = messages of the channel's chats are notified. */
    public int getChannelChatNotifyFlag(long serverChannelId) {
        return (int) queryLong("SELECT IsChatNotification FROM " + CHANNELS + " WHERE ChannelServerID = ?", serverChannelId);
    }

    /** Channels requiring a location: subscribe requests go out again once the location is known. */
    public void refreshChannels() {
        resendSubscriptions("isLocationReq = 1");
    }

    /** Mandatory channels: subscribe requests go out again once the number is verified. */
    public void resendMandatorySubscriptions() {
        resendSubscriptions("MandatorySubType <> 0");
    }

    /** SYNC_AVAILABLE: the channel's cabinet can be synced (isavailable, default 1). */
    public void setSyncAvailable(Bundle bundle) {
        setColumn(CHANNELS, "IsSyncAvailable", bundle.getInt("isavailable", 1), "ChannelServerID = ?", bundle.getLong("serverchannelid"));
    }

    /**
     * BULK_CABINET_DIR_SYNC: 3 while a cabinet ZIP of the channel is being processed; otherwise
     * the request is recorded and 2 (start the ZIP download) returned.
     */
    public synchronized int getBulkSyncStatus(long serverChannelId, long requestId) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            if (longFor(db, "SELECT SyncStatus FROM " + CHANNELS + " WHERE ChannelServerID = ?", serverChannelId) == 3) {
                return 3;
            }
            db.update(CHANNELS, valuesOf("SyncStatus", 2, "SyncRequestID", requestId), "ChannelServerID = ?", args(serverChannelId));
            return 2;
        } finally {
            close();
        }
    }

    /** 3 = the ZIP is being processed, 0 = done. */
    public void updateSyncStatus(long serverChannelId, long requestId, int status) {
        update(CHANNELS, valuesOf("SyncStatus", status, "SyncRequestID", requestId), "ChannelServerID = ?", serverChannelId);
    }

    /** At app start no sync runs any more. */
    public void resetChannelSyncStatus() {
        setColumn(CHANNELS, "SyncStatus", 0, "SyncStatus <> 0");
    }

    /** CHANNEL_STATISTICS. */
    public synchronized void saveChannelStatistics(Bundle bundle) {
        ContentValues values = fromBundle(bundle, STATISTICS_KEYS);
        put(values, "SubscriberCount", bundle.get("subcount"));
        values.put("ChannelServerID", bundle.getLong("serverchannelid"));
        try {
            upsert(getWritableDatabase(), CHANNEL_STATISTICS, values, "ChannelServerID = ?", bundle.getLong("serverchannelid"));
        } finally {
            close();
        }
    }

    /** The channel's statistics (CHANNEL_STATISTICS); no row before the server reported them. */
    public Cursor getChannelStatistics(long serverChannelId) {
        return select("SELECT * FROM " + CHANNEL_STATISTICS + " WHERE ChannelServerID = ?", serverChannelId);
    }

    // ---- subscription filters ----

    /**
     * SUB_FILTER_MASTER: the channel's groups (hasgroups, groupalias) and its filters, a JSON array
     * of objects with filterid, filtername, selectionstatus.
     */
    public synchronized void saveSubscriptionFilters(Bundle bundle) throws JSONException {
        long serverChannelId = bundle.getLong("serverchannelid");
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues channel = fromBundle(bundle, new String[][]{{"hasgroups", "HasSubscriptionFilter"},
                    {"groupalias", "SubscriptionFilterName"}});
            if (channel.size() > 0) {
                db.update(CHANNELS, channel, "ChannelServerID = ?", args(serverChannelId));
            }
            if (bundle.containsKey("filters")) {
                JSONArray filters = new JSONArray(bundle.getString("filters"));
                db.delete(SUBSCRIPTION_FILTERS, "ChannelServerID = ?", args(serverChannelId));
                for (int i = 0; i < filters.length(); i++) {
                    JSONObject filter = filters.getJSONObject(i);
                    db.insert(SUBSCRIPTION_FILTERS, null, valuesOf("ChannelServerID", serverChannelId,
                            "FilterID", filter.optLong("filterid"), "FilterName", filter.optString("filtername"),
                            "SelectionStatus", filter.optInt("selectionstatus")));
                }
            }
        } finally {
            close();
        }
    }

    /** FilterID, FilterName, SelectionStatus (1 selected) of a channel's groups. */
    public Cursor getSubscriptionFilters(long serverChannelId) {
        return select("SELECT FilterID, FilterName, SelectionStatus FROM " + SUBSCRIPTION_FILTERS + " WHERE ChannelServerID = ?"
                + " ORDER BY _id", serverChannelId);
    }

    /** SUB_FILTER_UPDATE: filterid, filtername. */
    public void updateSubscriptionFilter(Bundle bundle) {
        setColumn(SUBSCRIPTION_FILTERS, "FilterName", bundle.getString("filtername"), "FilterID = ?", bundle.getLong("filterid"));
    }

    /** SUB_FILTER_SELECTION_STATUS: filterid, selectionstatus. */
    public void updateFilterSelectionStatus(Bundle bundle) {
        setColumn(SUBSCRIPTION_FILTERS, "SelectionStatus", bundle.getInt("selectionstatus"), "FilterID = ?", bundle.getLong("filterid"));
    }

    // ---- kasts ----

    /**
     * Stores a kast message (KAST, SURVEY, KAST_SYNC, the subscription and approval notices ...),
     * applying a subscription change it announces to the channel. True when the kast is new.
     * A kast sent by this device (deviceid = deviceId) is stored as read.
     */
    public synchronized boolean saveKast(Bundle bundle, String deviceId) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            String type = bundle.getString("msgtype");
            long serverChannelId = bundle.getLong("serverchannelid");
            long channelId = ensureChannel(db, bundle);
            int subscription = "CHANNEL_SUBAPPROVAL_WAITING".equals(type) ? 0 : "CHANNEL_SUBAPPROVAL".equals(type) ? 1
                    : "CHANNEL_SUBREJECT".equals(type) ? 2 : "OWNER_UNSUBSCRIBE".equals(type) || "USER_UNSUBSCRIBE".equals(type) ? 3 : -1;
            if (subscription == 3 && channelId == 0) {
                return false;
            }
            if (subscription != -1) {
                db.update(CHANNELS, valuesOf("IsSubscribed", 1, "SubscApprovalStatus", subscription), "_id = ?", args(channelId));
            }

            ContentValues kast = fromBundle(bundle, KAST_KEYS);
            kast.put("ChannelID", channelId);
            kast.put("KastCategeory", kastCategory(bundle.getInt("urlcontent")));
            if ("KAST_APPROVAL".equals(type) || "KAST_APPROVAL_RECEIPT".equals(type)) {
                // 1 waiting for this user's decision, 2 this user's kast sent for approval
                kast.put("ApprovalStatus", "KAST_APPROVAL".equals(type) ? 1 : 2);
            }
            long serverKastId = bundle.getLong("serverkastid");
            if (serverKastId != 0 && db.update(KASTS, kast, "KastServerID = ? AND KastsChannelServerID = ?",
                    args(serverKastId, serverChannelId)) > 0) {
                return false;
            }
            kast.put("IsRead", deviceId != null && deviceId.equals(bundle.getString("deviceid")) ? 1 : 0);
            return db.insert(KASTS, null, kast) != -1;
        } finally {
            close();
        }
    }

    /** The kast with its channel (KAST-ROW), already on its row. */
    public Cursor getKast(long localKastId) {
        Cursor cursor = select(KAST_SELECT + " WHERE k._id = ?", localKastId);
        cursor.moveToFirst();
        return cursor;
    }

    /** Inbox of a channel (local id; 0 = all channels), newest first; kasts the server deleted are left out, as in every list. */
    public Cursor getInboxKasts(long localChannelId) {
        return select(KAST_SELECT + " WHERE k.IsDeleted = 0 AND (k.ChannelID = ? OR CAST(? AS INTEGER) = 0) ORDER BY k._id DESC",
                localChannelId, localChannelId);
    }

    /** Inbox of a channel (0 = all) whose title or text contains the search text. */
    public Cursor getFilteredInboxKasts(long localChannelId, String searchText) {
        String pattern = "%" + searchText + "%";
        return select(KAST_SELECT + " WHERE k.IsDeleted = 0 AND (k.ChannelID = ? OR CAST(? AS INTEGER) = 0) AND (k.Title LIKE ? OR k.Description LIKE ?)"
                + " ORDER BY k._id DESC", localChannelId, localChannelId, pattern, pattern);
    }

    /** Unread kasts, whose title or text contains the search text (null or empty = all). */
    public Cursor getUnreadKasts(String searchText) {
        String pattern = "%" + (searchText == null ? "" : searchText) + "%";
        return select(KAST_SELECT + " WHERE k.IsRead = 0 AND k.IsDeleted = 0 AND (k.Title LIKE ? OR k.Description LIKE ?) ORDER BY k._id DESC",
                pattern, pattern);
    }

    public Cursor getBookmarkedKasts() {
        return select(KAST_SELECT + " WHERE k.IsBookMarked = 1 AND k.IsDeleted = 0 ORDER BY k._id DESC");
    }

    /** The kast a chat belongs to, as a one-page list. */
    public Cursor getChatKasts(long localKastId) {
        return select(KAST_SELECT + " WHERE k._id = ?", localKastId);
    }

    /** The kasts of a cabinet folder whose title or text contains the pattern. */
    public Cursor getCabinetKasts(long folderId, String searchPattern) {
        String pattern = "%" + searchPattern + "%";
        return select(KAST_SELECT + " WHERE k.FolderID = ? AND k.IsDeleted = 0 AND (k.Title LIKE ? OR k.Description LIKE ?) ORDER BY k.Title",
                folderId, pattern, pattern);
    }

    /** The records (kasts) of the directory channels (type 7) of a directory type, by title (CONTACT-KAST). */
    public Cursor getKasts(int directoryType) {
        return select(KAST_SELECT + " WHERE c.ChannelType = 7 AND c.ChannelDirectoryType = ? AND k.IsDeleted = 0 ORDER BY k.Title COLLATE NOCASE",
                directoryType);
    }

    /** _id and MediaPath of the channel's kasts (their files are under LK/channel id). */
    public Cursor getChannelKasts(long localChannelId) {
        return select("SELECT _id, MediaPath FROM " + KASTS + " WHERE ChannelID = ?", localChannelId);
    }

    /** Number of records (kasts) of a channel. */
    public int getRecordCount(long serverChannelId) {
        return (int) queryLong("SELECT COUNT(*) FROM " + KASTS + " WHERE KastsChannelServerID = ? AND IsDeleted = 0", serverChannelId);
    }

    /** Unread kasts (polls included) and unread chat messages (launcher badge). */
    public int getTotalUnreadCount() {
        return (int) queryLong("SELECT (SELECT COUNT(*) FROM " + KASTS + " WHERE IsRead = 0 AND IsDeleted = 0)"
                + " + (SELECT COUNT(*) FROM " + POLLS + " WHERE IsRead = 0)"
                + " + (SELECT COUNT(*) FROM " + CHAT_MESSAGES + " WHERE IsRead = 0 AND Outgoing = 0)");
    }

    /** Notification title for the unread kasts and polls, e.g. "3 new kasts". */
    public String getUnreadSummaryTitle() {
        long count = queryLong("SELECT (SELECT COUNT(*) FROM " + KASTS + " WHERE IsRead = 0 AND IsDeleted = 0)"
                + " + (SELECT COUNT(*) FROM " + POLLS + " WHERE IsRead = 0)");
        return count + (count == 1 ? " new kast" : " new kasts");
    }

    /**
     * _id, ChannelName, Title (a poll's question) and IsPoll of the unread kasts and polls,
     * newest first.
     */
    public Cursor getUnreadKastTitles() {
        return select("SELECT k._id, c.ChannelName, k.Title, 0 AS IsPoll, k.ReceivedOn FROM " + KASTS + " k JOIN " + CHANNELS
                + " c ON c._id = k.ChannelID WHERE k.IsRead = 0 AND k.IsDeleted = 0 UNION ALL SELECT p._id, c.ChannelName,"
                + " p.Question, 1, p.ReceivedOn FROM " + POLLS + " p JOIN " + CHANNELS + " c ON c._id = p.ChannelID"
                + " WHERE p.IsRead = 0 ORDER BY 5 DESC, 1 DESC");
    }

    public void markKastRead(long localKastId) {
        setColumn(KASTS, "IsRead", 1, "_id = ?", localKastId);
    }

    public void setKastBookmark(long localKastId, int bookmarked) {
        setColumn(KASTS, "IsBookMarked", bookmarked, "_id = ?", localKastId);
    }

    public void updateKastDescription(long localKastId, String description) {
        setColumn(KASTS, "Description", description, "_id = ?", localKastId);
    }

    /**
     * KAST_MESSAGE_UPDATE and FORM_KAST_UPDATE: the changed fields of a kast (a form kast's new
     * content comes as xmldata); the kast is marked updated.
     */
    public void updateKastContent(Bundle bundle) {
        ContentValues values = fromBundle(bundle, KAST_KEYS);
        values.put("HasNewUpdate", 1);
        if ("FORM_KAST_UPDATE".equals(bundle.getString("msgtype"))) {
            put(values, "Description", bundle.getString("xmldata"));
        }
        update(KASTS, values, "KastServerID = ?", bundle.getLong("serverkastid"));
    }

    /**
     * DELETE_REQUEST: deletes the chat message cmuid, or else marks the kast serverkastid deleted.
     * Returns the request (msgtype included) with the kast's local id as kastid.
     */
    public synchronized Bundle applyDeleteRequest(Bundle bundle) {
        Bundle result = new Bundle(bundle);
        SQLiteDatabase db = getWritableDatabase();
        try {
            if (bundle.containsKey("cmuid")) {
                db.delete(CHAT_MESSAGES, "UniqueID = ?", args(bundle.getString("cmuid")));
            } else {
                long serverKastId = bundle.getLong("serverkastid");
                result.putLong("kastid", localId(db, KASTS, "KastServerID", serverKastId));
                db.update(KASTS, valuesOf("IsDeleted", 1), "KastServerID = ?", args(serverKastId));
            }
            return result;
        } finally {
            close();
        }
    }

    /** An approver's decision on a kast: 3 approved, 4 rejected. */
    public void updateApprovalStatus(long localKastId, int status) {
        setColumn(KASTS, "ApprovalStatus", status, "_id = ?", localKastId);
    }

    /** APPROVAL_ACK: the channel owner's decision on a kast (status 3 approved, 4 rejected). */
    public void saveApprovalAck(Bundle bundle) {
        setColumn(KASTS, "ApprovalStatus", bundle.getInt("status"), "KastServerID = ?", bundle.getLong("serverkastid"));
    }

    /** DEVICE_REG_APPROVAL_ACK: the decision on a device registration request kast (status). */
    public void saveDeviceRegApprovalAck(Bundle bundle) {
        saveApprovalAck(bundle);
    }

    /** Media download state of a kast: 1 downloading, 2 done, 3 failed. */
    public void updateDownloadStatus(long localKastId, int status) {
        setColumn(KASTS, "IsMediaDownloading", status, "_id = ?", localKastId);
    }

    /**
     * Auto-delete: removes the kasts older than their channel's AutoDeleteDays, where the channel
     * has it on (unread ones only when it includes them), with their media and preview files
     * (LK/channel/MediaPath, LK/channel/<id>pv.png). Returns how many were deleted.
     */
    public int deleteExpiredKasts() {
        String expired = "ChannelID IN (SELECT c._id FROM " + CHANNELS + " c WHERE c.HasAutoDeleteKast = 1"
                + " AND julianday(" + KASTS + ".ReceivedOn) < julianday('now') - CAST(c.AutoDeleteDays AS INTEGER)"
                + " AND (" + KASTS + ".IsRead = 1 OR c.AutoDeleteIncludeUnRead = 1))";
        Cursor kasts = select("SELECT _id, ChannelID, MediaPath FROM " + KASTS + " WHERE " + expired);
        while (kasts.moveToNext()) {
            File channelFolder = new File(context.getFilesDir(), "LK/" + kasts.getLong(1));
            if (kasts.getString(2) != null && !kasts.getString(2).isEmpty()) {
                new File(channelFolder, kasts.getString(2)).delete();
            }
            new File(channelFolder, kasts.getLong(0) + "pv.png").delete();
        }
        kasts.close();
        return delete(KASTS, expired);
    }

    /** Kast media file: kind 0 = the media (MediaPath), 1 = its preview (LK/channel/<id>pv.png) is there. */
    public void updateFileName(String fileName, long localKastId, int kind) {
        update(KASTS, kind == 1 ? valuesOf("IsPreviewMedia", 1) : valuesOf("MediaPath", fileName), "_id = ?", localKastId);
    }

    /**
     * The download of the still (type 8, at the media's url + "pv") of a stored kast whose image or
     * video is on the server; null for other kasts.
     */
    public DownloadItem getPreviewDownload(long serverKastId, long serverChannelId) {
        Cursor cursor = select("SELECT _id, ChannelID, URL FROM " + KASTS + " WHERE KastServerID = ? AND KastsChannelServerID = ?"
                + " AND URLPath IN (1, 2) AND URL <> ''", serverKastId, serverChannelId);
        DownloadItem item = null;
        if (cursor.moveToFirst()) {
            item = new DownloadItem();
            item.type = 8;
            item.itemId = cursor.getLong(0);
            item.kastId = item.itemId;
            item.channelId = cursor.getLong(1);
            item.folder = String.valueOf(item.channelId);
            item.url = cursor.getString(2) + "pv";
            item.resolvePath();
        }
        cursor.close();
        return item;
    }

    /** KAST_STATISTICS. */
    public synchronized void saveKastStatistics(Bundle bundle) {
        ContentValues values = fromBundle(bundle, STATISTICS_KEYS);
        values.put("KastServerID", bundle.getLong("serverkastid"));
        try {
            upsert(getWritableDatabase(), KAST_STATISTICS, values, "KastServerID = ?", bundle.getLong("serverkastid"));
        } finally {
            close();
        }
    }

    /** The kast's counters (0 until the server reported them) with its call-back, location and source. */
    public Cursor getKastStatistics(long localKastId) {
        return select("SELECT s.SentCount, s.DeliveredCount, s.ReadCount, s.CallBackCount, s.LocationViewCount,"
                + " s.URLViewCount, s.MediaPlayedCount, k.CallBackNumber, k.LocationLat, k.SourceURL FROM " + KASTS + " k"
                + " LEFT JOIN " + KAST_STATISTICS + " s ON s.KastServerID = k.KastServerID WHERE k._id = ?", localKastId);
    }

    /** 1 = messages of the kast's chats are notified. */
    public int getKastChatNotifyFlag(long serverKastId) {
        return (int) queryLong("SELECT IsChatNotification FROM " + KASTS + " WHERE KastServerID = ?", serverKastId);
    }

    // ---- classifications ----

    /** KAST_CLS_MASTER, KAST_CLS_MASTER_UPDATE, KAST_CLS_STATE_UPDATE: a classification and/or one of its states. */
    private synchronized void saveClassification(Bundle bundle) {
        long classificationId = bundle.getLong("clsid");
        SQLiteDatabase db = getWritableDatabase();
        try {
            if (bundle.containsKey("classification")) {
                ContentValues classification = fromBundle(bundle, new String[][]{{"classification", "Classification"},
                        {"serverchannelid", "ChannelServerID"}});
                classification.put("ClassificationID", classificationId);
                upsert(db, CLASSIFICATIONS, classification, "ClassificationID = ?", classificationId);
            }
            if (bundle.containsKey("stateid")) {
                ContentValues state = fromBundle(bundle, STATE_KEYS);
                state.put("ClassificationID", classificationId);
                state.put("StateID", bundle.getLong("stateid"));
                upsert(db, CLASSIFICATION_STATES, state, "ClassificationID = ? AND StateID = ?", classificationId, bundle.getLong("stateid"));
            }
        } finally {
            close();
        }
    }

    public void saveClassificationMaster(Bundle bundle) {
        saveClassification(bundle);
    }

    public void updateClassificationMaster(Bundle bundle) {
        saveClassification(bundle);
    }

    public void updateClassificationState(Bundle bundle) {
        saveClassification(bundle);
    }

    /** ClassificationID and Classification of a channel's classifications. */
    public Cursor getChannelClassifications(long serverChannelId) {
        return select("SELECT ClassificationID, Classification FROM " + CLASSIFICATIONS + " WHERE ChannelServerID = ?"
                + " ORDER BY Classification", serverChannelId);
    }

    /** StateID and StateName of a classification's states. */
    public Cursor getClassificationStates(long classificationId) {
        return select("SELECT StateID, StateName FROM " + CLASSIFICATION_STATES + " WHERE ClassificationID = ? ORDER BY StateID",
                classificationId);
    }

    /** The name of a classification state, "" when unknown. */
    public String getClassificationStatus(long classificationId, long statusId) {
        return queryString("SELECT StateName FROM " + CLASSIFICATION_STATES + " WHERE ClassificationID = ? AND StateID = ?",
                classificationId, statusId);
    }

    /** KAST_STATE_UPDATE: the kast's classification state. True when the kast is known. */
    public boolean updateKastState(Bundle bundle) {
        return update(KASTS, fromBundle(bundle, KAST_STATE_KEYS), "KastServerID = ?", bundle.getLong("serverkastid")) > 0;
    }

    // ---- forms ----

    /** FORM_MASTER (and a synced form): the form's bodies; summaryfields is a comma list. */
    public synchronized void saveForm(Bundle bundle) {
        long formId = bundle.getLong("formid");
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues values = fromBundle(bundle, FORM_KEYS);
            values.put("ServerFormID", formId);
            upsert(db, FORMS, values, "ServerFormID = ?", formId);
            if (bundle.containsKey("summaryfields")) {
                db.delete(SUMMARY_FIELDS, "FormID = ?", args(formId));
                for (String name : bundle.getString("summaryfields").split(",")) {
                    if (!name.trim().isEmpty()) {
                        db.insert(SUMMARY_FIELDS, null, valuesOf("FormID", formId, "SummaryFieldName", name.trim()));
                    }
                }
            }
        } finally {
            close();
        }
    }

    public Cursor getForm(long serverFormId) {
        return select("SELECT FormName, FormThumbnail, HtmlDataBody, ViewHtmlDataBody, XmlDataField FROM " + FORMS
                + " WHERE ServerFormID = ?", serverFormId);
    }

    private List<ChannelForm> channelForms(String where, Object... args) {
        Cursor cursor = select("SELECT f.ServerFormID, f.FormName, f.HtmlDataBody FROM " + FORMS + " f JOIN " + CHANNEL_FORMS
                + " cf ON cf.FormID = f.ServerFormID WHERE " + where + " ORDER BY f.FormName", args);
        List<ChannelForm> forms = new ArrayList<>();
        while (cursor.moveToNext()) {
            ChannelForm form = new ChannelForm();
            form.id = cursor.getLong(0);
            form.title = cursor.getString(1);
            form.source = cursor.getString(2);
            forms.add(form);
        }
        cursor.close();
        return forms;
    }

    /** The forms a channel offers. */
    public List<ChannelForm> getChannelForms(long serverChannelId) {
        return channelForms("cf.ChannelServerID = ?", serverChannelId);
    }

    public int countChannelForms(long serverChannelId) {
        return getChannelForms(serverChannelId).size();
    }

    /** A form the channel offers, null when it does not. */
    public ChannelForm getForm(long formId, long serverChannelId) {
        List<ChannelForm> forms = channelForms("cf.ChannelServerID = ? AND f.ServerFormID = ?", serverChannelId, formId);
        return forms.isEmpty() ? null : forms.get(0);
    }

    /** Whether the form's row (its pages) is stored. */
    public boolean hasForm(long serverFormId) {
        return queryLong("SELECT COUNT(*) FROM " + FORMS + " WHERE ServerFormID = ?", serverFormId) > 0;
    }

    /** SortableFields, SortableAlias (matching comma lists) and DefaultSortable of the forms of the directory entries. */
    public Cursor getSortableFields() {
        return select("SELECT SortableFields, SortableAlias, DefaultSortable FROM " + FORMS + " WHERE SortableFields <> ''"
                + " AND ServerFormID IN (SELECT k.ServerFromId FROM " + KASTS + " k JOIN " + CHANNELS + " c ON c._id = k.ChannelID"
                + " WHERE c.ChannelType = 7) ORDER BY _id");
    }

    /** The summary fields of the directory forms. */
    public Cursor getSummaryFields() {
        return select("SELECT SummaryFieldName FROM " + SUMMARY_FIELDS + " GROUP BY SummaryFieldName ORDER BY MIN(_id)");
    }

    /** The survey state of a form kast: FormStatus 1 = submitted (setFormStatus after the answer is sent), 2 = update pending. */
    public BookmarkState getFormState(long serverKastId, long serverChannelId) {
        Cursor cursor = select("SELECT SurveyID, FormStatus FROM " + KASTS + " WHERE KastServerID = ? AND KastsChannelServerID = ?",
                serverKastId, serverChannelId);
        BookmarkState state = new BookmarkState();
        if (cursor.moveToFirst()) {
            state.surveyId = cursor.getLong(0);
            state.isSubmitted = cursor.getInt(1) == 1;
            state.isUpdatePending = cursor.getInt(1) == 2;
        }
        cursor.close();
        return state;
    }

    public void setFormStatus(long surveyId, int status) {
        setColumn(KASTS, "FormStatus", status, "SurveyID = ?", surveyId);
    }

    // ---- polls ----

    /** POLL_NEW, POLL_APPROVAL, POLL_APPROVAL_RECEIPT: the poll and its options. True when the poll is new. */
    public synchronized boolean savePoll(Bundle bundle, String deviceId) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues poll = fromBundle(bundle, POLL_KEYS);
            poll.put("ChannelID", ensureChannel(db, bundle));
            long pollId = localId(db, POLLS, "PollServerID", bundle.getLong("serverkastid"));
            boolean isNew = pollId == 0;
            if (isNew) {
                poll.put("IsRead", deviceId != null && deviceId.equals(bundle.getString("deviceid")) ? 1 : 0);
                pollId = db.insert(POLLS, null, poll);
            } else {
                db.update(POLLS, poll, "_id = ?", args(pollId));
            }
            for (int option = 1; option <= 5; option++) {
                if (bundle.containsKey("option" + option)) {
                    upsert(db, POLL_OPTIONS, valuesOf("PollID", pollId, "OptionNo", option, "OptionText", bundle.getString("option" + option),
                            "OptionServerID", bundle.getLong("optionserverid" + option)), "PollID = ? AND OptionNo = ?", pollId, option);
                }
            }
            return isNew;
        } finally {
            close();
        }
    }

    /** POLL_RESULT, POLL_CLOSE: vote counts (optioncount1..5) as of ason. True when the poll is known. */
    public synchronized boolean updatePollResult(Bundle bundle) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            long pollId = localId(db, POLLS, "PollServerID", bundle.getLong("serverkastid"));
            if (pollId == 0) {
                return false;
            }
            ContentValues poll = fromBundle(bundle, new String[][]{{"ason", "ResultAsOn"}});
            if ("POLL_CLOSE".equals(bundle.getString("msgtype"))) {
                poll.put("IsClosed", 1);
            }
            if (poll.size() > 0) {
                db.update(POLLS, poll, "_id = ?", args(pollId));
            }
            for (int option = 1; option <= 5; option++) {
                if (bundle.containsKey("optioncount" + option)) {
                    db.update(POLL_OPTIONS, valuesOf("VoteCount", bundle.getLong("optioncount" + option)), "PollID = ? AND OptionNo = ?",
                            args(pollId, option));
                }
            }
            return true;
        } finally {
            close();
        }
    }

    /**
     * A received poll, marked read, in the keys of the composer's poll preview: the question as
     * msgTitle, each option with its votes in optionJString; its server id as serverKastID.
     */
    public synchronized Bundle getPoll(long pollId) throws JSONException {
        Bundle poll = new Bundle();
        SQLiteDatabase db = getWritableDatabase();
        try {
            Cursor row = db.rawQuery("SELECT p.PollServerID, p.ChannelID, p.Question, p.EndsOn, p.ResultType, p.IsAnonymous,"
                    + " p.ShowCount, c.ChannelName, c.ChannelHandle, c.ChannelIconURL FROM " + POLLS + " p LEFT JOIN "
                    + CHANNELS + " c ON c._id = p.ChannelID WHERE p._id = ?", args(pollId));
            String[] keys = {"serverKastID", "channelID", "msgTitle", "pollCloseOn", "resultAnnoucement", "isAnonymous",
                    "showParticipantCount", "channelName", "channelHandle", "channelIconURL"};
            if (row.moveToFirst()) {
                for (int i = 0; i < keys.length; i++) {
                    if (i < 2) {
                        poll.putLong(keys[i], row.getLong(i));
                    } else if (i >= 4 && i <= 6) {
                        poll.putInt(keys[i], row.getInt(i));
                    } else {
                        poll.putString(keys[i], row.isNull(i) ? "" : row.getString(i));
                    }
                }
            }
            row.close();
            JSONArray options = new JSONArray();
            Cursor option = db.rawQuery("SELECT OptionText, VoteCount FROM " + POLL_OPTIONS + " WHERE PollID = ? ORDER BY OptionNo",
                    args(pollId));
            while (option.moveToNext()) {
                options.put(new JSONObject().put("value", option.getString(0) + " (" + option.getLong(1) + ")"));
            }
            option.close();
            poll.putString("optionJString", options.toString());
            poll.putString("selectedMediaFullPathName", "");
            db.update(POLLS, valuesOf("IsRead", 1), "_id = ?", args(pollId));
            return poll;
        } finally {
            close();
        }
    }

    // ---- cabinet folders ----

    /** FOLDER_SYNC: a cabinet folder of a channel, stored (again) with isDeleted 0. */
    public synchronized void saveFolder(long folderId, long parentId, int isDeleted, long serverChannelId, String folderName,
                                        String updatedOn, int hasChild) {
        try {
            upsert(getWritableDatabase(), FOLDERS, valuesOf("FolderID", folderId, "ParentID", parentId, "IsDeleted", isDeleted,
                    "ChannelServerID", serverChannelId, "FolderName", folderName, "UpdatedOn", updatedOn, "HasChild", hasChild),
                    "ChannelServerID = ? AND FolderID = ?", serverChannelId, folderId);
        } finally {
            close();
        }
    }

    /** FOLDER_DELETE. */
    public void deleteFolder(long serverChannelId, long folderId) {
        setColumn(FOLDERS, "IsDeleted", 1, "ChannelServerID = ? AND FolderID = ?", serverChannelId, folderId);
    }

    public boolean hasFolders(long serverChannelId) {
        return queryLong("SELECT COUNT(*) FROM " + FOLDERS + " WHERE ChannelServerID = ? AND IsDeleted = 0", serverChannelId) > 0;
    }

    /**
     * A cabinet folder's content (_id, Title, ReceivedOn, IsFolder): its sub-folders (FolderID as
     * _id), then its kasts whose title or text contains the pattern; folder 0 is the cabinet's top.
     */
    public Cursor getCabinetContent(long serverChannelId, long folderId, String searchPattern) {
        String pattern = "%" + searchPattern + "%";
        return select("SELECT FolderID AS _id, FolderName AS Title, UpdatedOn AS ReceivedOn, 1 AS IsFolder FROM " + FOLDERS
                + " WHERE ChannelServerID = ? AND ParentID = ? AND IsDeleted = 0 UNION ALL SELECT _id, Title, ReceivedOn, 0 FROM "
                + KASTS + " WHERE FolderID = ? AND FolderID <> 0 AND KastsChannelServerID = ? AND IsDeleted = 0"
                + " AND (Title LIKE ? OR Description LIKE ?) ORDER BY 4 DESC, 2", serverChannelId, folderId, folderId,
                serverChannelId, pattern, pattern);
    }

    // ---- chat ----

    /** KAST_CHAT: 0 nothing stored, 1 the server's receipt of an own message (delivered), 2 a new message. */
    public int saveChatMessage(Bundle bundle) {
        return storeChatMessage(bundle, 0, 2);
    }

    /** KAST_CHAT_MEMBER_UPDATE, kept as a system message of the thread: 1 own update acknowledged, 2 new. */
    public int updateChatMembers(Bundle bundle) {
        return storeChatMessage(bundle, 1, 1);
    }

    /** KAST_CHAT_MEMBER_INITIAL_UPDATE: the thread the user was added to. */
    public synchronized void saveInitialChatMembers(Bundle bundle) {
        try {
            ensureThread(getWritableDatabase(), bundle, bundle.getInt("ctt"));
        } finally {
            close();
        }
    }

    /** KAST_CHAT_ACK: the server received the message (status 1). */
    public void saveChatAck(Bundle bundle) {
        updateChatStatusByUid(bundle.getString("cmuid"), 1);
    }

    /** KAST_CHAT_STATUS_UPDATE: cmst of the message cmuid. */
    public void updateChatMessageStatus(Bundle bundle) {
        updateChatStatusByUid(bundle.getString("cmuid"), bundle.getInt("cmst"));
    }

    /** A message's status only moves on: the stream's late acknowledgement (1) leaves a delivery (2) shown. */
    public void updateChatStatusByUid(String uniqueId, int status) {
        setColumn(CHAT_MESSAGES, "Status", status, "UniqueID = ? AND Status < ?", uniqueId, status);
    }

    /** KAST_CHAT_DEVICE_DETAILS: name and number of a chat member's device. */
    public synchronized void saveChatDeviceDetails(Bundle bundle) {
        ContentValues values = fromBundle(bundle, new String[][]{{"deviceid", "DeviceID"}, {"cmfn", "Name"}, {"cmfp", "Phone"}});
        try {
            upsert(getWritableDatabase(), CONTACTS, values, "DeviceID = ?", bundle.getString("deviceid"));
        } finally {
            close();
        }
    }

    public synchronized void saveContact(String deviceId, String name, String phone, String photoUrl) {
        try {
            upsert(getWritableDatabase(), CONTACTS, valuesOf("DeviceID", deviceId, "Name", name, "Phone", phone,
                    "PhotoURL", photoUrl), "DeviceID = ?", deviceId);
        } finally {
            close();
        }
    }

    /**
     * ONE_TO_ONE_CHAT_REQ_STATUS: the request state of a one-to-one chat (cmrtp: 0/1 requested,
     * 2 accepted, 3 declined). On acceptance the messages held for the chat are sent.
     */
    public boolean saveOneToOneRequestStatus(Bundle bundle) {
        long threadId;
        synchronized (this) {
            try {
                threadId = ensureThread(getWritableDatabase(), bundle, 5);
                getWritableDatabase().update(CHAT_THREADS, valuesOf("ChatThreadOneToOneStatus", bundle.getInt("cmrtp")), "_id = ?",
                        args(threadId));
            } finally {
                close();
            }
        }
        if (bundle.getInt("cmrtp") == 2) {
            Cursor held = select("SELECT m._id, m.HeldContent, m.UniqueID, t.ThreadID FROM " + CHAT_MESSAGES + " m JOIN " + CHAT_THREADS
                    + " t ON t._id = m.PThreadID WHERE m.PThreadID = ? AND m.HeldContent IS NOT NULL", threadId);
            while (held.moveToNext()) {
                ContentValues sent = new ContentValues();
                sent.putNull("HeldContent");
                update(CHAT_MESSAGES, sent, "_id = ?", held.getLong(0));
                LKApp.instance.settings.sendMessage(held.getString(1), 26, held.getString(2), true, held.getString(3));
            }
            held.close();
        }
        return threadId > 0;
    }

    /** OTO_RECEIPT: the one-to-one message cmuid was read (status 4). Returns its thread id, "" when unknown. */
    public String saveOneToOneReceipt(Bundle bundle) {
        String uniqueId = bundle.getString("cmuid");
        updateChatStatusByUid(uniqueId, 4);
        return queryString("SELECT t.ThreadID FROM " + CHAT_MESSAGES + " m JOIN " + CHAT_THREADS + " t ON t._id = m.PThreadID"
                + " WHERE m.UniqueID = ?", uniqueId);
    }

    /** Keeps the message to send (a one-to-one chat not accepted yet) until the chat is accepted. */
    public void queueOutgoingMessage(String lkkastXml, long messageId) {
        setColumn(CHAT_MESSAGES, "HeldContent", lkkastXml, "_id = ?", messageId);
    }

    /**
     * A thread started on this device (its new server thread id; for one-to-one chats the other
     * device as creator). The server ids of its kast and channel are taken from their rows.
     */
    public synchronized long insertChatThread(String threadId, int threadType, long localKastId, long localChannelId,
                                              String creatorDeviceId, String creatorName) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            long threadLocalId = db.insert(CHAT_THREADS, null, valuesOf("ThreadID", threadId, "ThreadType", threadType,
                    "KastID", localKastId, "ChannelID", localChannelId,
                    "KastServerID", longFor(db, "SELECT KastServerID FROM " + KASTS + " WHERE _id = ?", localKastId),
                    "ChannelServerID", longFor(db, "SELECT ChannelServerID FROM " + CHANNELS + " WHERE _id = ?", localChannelId),
                    "ThreadCreatorDID", creatorDeviceId, "ThreadCreatorName", creatorName));
            if (localKastId != 0) {
                db.update(KASTS, valuesOf("KastChatStatus", 1), "_id = ?", args(localKastId));
            }
            return threadLocalId;
        } finally {
            close();
        }
    }

    /** An own message of a thread (read, its media file, if any, present); returns its id. */
    public long insertChatMessage(long threadLocalId, String uniqueId, int mediaType, String text, String fileName, long fileSize) {
        BaseRegistration settings = LKApp.instance.settings;
        return insert(CHAT_MESSAGES, valuesOf("PThreadID", threadLocalId, "UniqueID", uniqueId, "Outgoing", 1, "IsRead", 1,
                "MediaType", mediaType, "Content", text, "MediaPath", fileName, "MediaSize", fileSize,
                "DownloadStatus", fileName.isEmpty() ? 0 : 2, "SenderDID", settings.deviceId,
                "SenderName", settings.getFullName(), "SenderPhone", settings.phoneNumber));
    }

    private static final String CHAT_MESSAGE_SELECT = "SELECT m.*, COALESCE((SELECT PhotoURL FROM " + CONTACTS
            + " WHERE DeviceID = m.SenderDID), '') AS PhotoURL FROM " + CHAT_MESSAGES + " m";

    /** The messages of a thread, oldest first, with the sender's photo from the contacts. */
    public Cursor getChatMessages(long threadLocalId) {
        return select(CHAT_MESSAGE_SELECT + " WHERE m.PThreadID = ? ORDER BY m._id", threadLocalId);
    }

    /** One message (by its cmuid) as getChatMessages reads it, or null. */
    public ChatMessage getChatMessage(String uniqueId) {
        Cursor cursor = select(CHAT_MESSAGE_SELECT + " WHERE m.UniqueID = ?", uniqueId);
        ChatMessage message = cursor.moveToFirst() ? toChatMessage(cursor) : null;
        cursor.close();
        return message;
    }

    /** A row of getChatMessages as the chat screen shows it. */
    public static ChatMessage toChatMessage(Cursor cursor) {
        ChatMessage message = new ChatMessage();
        message.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        message.chatId = cursor.getLong(cursor.getColumnIndexOrThrow("PThreadID"));
        message.uniqueId = cursor.getString(cursor.getColumnIndexOrThrow("UniqueID"));
        message.senderId = cursor.getString(cursor.getColumnIndexOrThrow("SenderDID"));
        message.outgoing = cursor.getInt(cursor.getColumnIndexOrThrow("Outgoing"));
        message.creatorName = cursor.getString(cursor.getColumnIndexOrThrow("SenderName"));
        message.phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow("SenderPhone"));
        message.photoUrl = cursor.getString(cursor.getColumnIndexOrThrow("PhotoURL"));
        message.userType = cursor.getInt(cursor.getColumnIndexOrThrow("UserType"));
        message.deliveryStatus = cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
        message.readState = cursor.getInt(cursor.getColumnIndexOrThrow("IsRead"));
        message.timestamp = cursor.getString(cursor.getColumnIndexOrThrow("CreatedOn"));
        message.systemType = cursor.getInt(cursor.getColumnIndexOrThrow("SystemType"));
        message.text = cursor.getString(cursor.getColumnIndexOrThrow("Content"));
        message.mediaType = cursor.getInt(cursor.getColumnIndexOrThrow("MediaType"));
        message.fileName = cursor.getString(cursor.getColumnIndexOrThrow("MediaPath"));
        message.fileSize = cursor.getLong(cursor.getColumnIndexOrThrow("MediaSize"));
        message.url = cursor.getString(cursor.getColumnIndexOrThrow("URL"));
        message.downloadStatus = cursor.getInt(cursor.getColumnIndexOrThrow("DownloadStatus"));
        message.uploadStatus = cursor.getInt(cursor.getColumnIndexOrThrow("UploadStatus"));
        message.previewStatus = cursor.getInt(cursor.getColumnIndexOrThrow("PreviewStatus"));
        return message;
    }

    public void markChatThreadRead(long threadLocalId) {
        setColumn(CHAT_MESSAGES, "IsRead", 1, "PThreadID = ? AND IsRead = 0", threadLocalId);
    }

    /** The thread of a notification: its ctid, or the other device's id for one-to-one chats. */
    public Cursor getChatThread(String threadId) {
        return select("SELECT t.*, k.Title, c.ChannelName, c.ChannelHandle FROM " + CHAT_THREADS + " t"
                + " LEFT JOIN " + KASTS + " k ON k._id = t.KastID LEFT JOIN " + CHANNELS + " c ON c._id = t.ChannelID"
                + " WHERE t.ThreadID = ? OR (t.ThreadType = 5 AND t.ThreadCreatorDID = ?)", threadId, threadId);
    }

    public long getThreadLocalId(int threadType, String threadId) {
        return queryLong("SELECT _id FROM " + CHAT_THREADS + " WHERE ThreadType = ? AND ThreadID = ?", threadType, threadId);
    }

    /** Kast chats and one-to-one chats, with their kast and channel (the share targets). */
    public Cursor getChatThreads() {
        return select("SELECT t._id, t.KastID AS kastID, t.ChannelID AS localID, t.ChannelServerID, t.ThreadType,"
                + " t.ThreadCreatorName, t.ThreadCreatorNo, (SELECT PhotoURL FROM " + CONTACTS
                + " WHERE DeviceID = t.ThreadCreatorDID) AS ThreadPhotoURL, k.Title, c.ChannelHandle, k.URLPath, k.URL, k.MediaPath"
                + " FROM " + CHAT_THREADS + " t LEFT JOIN " + KASTS + " k ON k._id = t.KastID LEFT JOIN " + CHANNELS
                + " c ON c._id = t.ChannelID WHERE t.ThreadType IN (1, 2, 5) ORDER BY t._id DESC");
    }

    /** The group chats (thread types 3, 4) of a channel. */
    public Cursor getChannelChatThreads(long localChannelId) {
        return select("SELECT _id, ThreadType, ThreadCreatorName FROM " + CHAT_THREADS + " WHERE ChannelID = ? AND ThreadType IN (3, 4) ORDER BY _id", localChannelId);
    }

    /** The chats (thread types 1, 2) of a kast. */
    public Cursor getKastChatThreads(long localKastId) {
        return select("SELECT _id, ThreadType, ThreadCreatorName FROM " + CHAT_THREADS + " WHERE KastID = ? AND ThreadType IN (1, 2) ORDER BY _id", localKastId);
    }

    public Cursor getOneToOneThread(String deviceId) {
        return select("SELECT _id, ChatThreadOneToOneStatus FROM " + CHAT_THREADS + " WHERE ThreadType = 5 AND ThreadCreatorDID = ?",
                deviceId);
    }

    /** The server id of a local kast (kast true) or channel; 0 when there is none. */
    public long getServerId(boolean kast, long localId) {
        return kast ? queryLong("SELECT KastServerID FROM " + KASTS + " WHERE _id = ?", localId)
                : queryLong("SELECT ChannelServerID FROM " + CHANNELS + " WHERE _id = ?", localId);
    }

    /** Server ids of the kast and channel of a chat thread. */
    public Cursor getKastDetails(long threadId) {
        return select("SELECT KastServerID AS ServerKastID, ChannelServerID FROM " + CHAT_THREADS + " WHERE _id = ?", threadId);
    }

    public Cursor getThreadDetails(long threadId) {
        return select("SELECT ThreadID, ThreadCreatorDID, ThreadType, ChatThreadOneToOneStatus FROM " + CHAT_THREADS
                + " WHERE _id = ?", threadId);
    }

    /** Media of the chats of a channel's kasts (files under LK/Chat/PThreadID). */
    public Cursor getChannelChatMedia(long localChannelId) {
        return chatMedia(localChannelId, "1, 2");
    }

    /** Media of a group channel's chats (files under LK/Chat/PThreadID). */
    public Cursor getGroupChatMedia(long localChannelId) {
        return chatMedia(localChannelId, "3, 4");
    }

    private Cursor chatMedia(long localChannelId, String threadTypes) {
        return select("SELECT m.MediaPath, m.PThreadID FROM " + CHAT_MESSAGES + " m JOIN " + CHAT_THREADS + " t ON t._id = m.PThreadID"
                + " WHERE t.ChannelID = ? AND t.ThreadType IN (" + threadTypes + ") AND m.MediaPath <> ''", localChannelId);
    }

    /** Notification text for the unread chat messages, e.g. "2 new messages". */
    public String getUnreadChatSummary() {
        long count = queryLong("SELECT COUNT(*) FROM " + CHAT_MESSAGES + " WHERE IsRead = 0 AND Outgoing = 0");
        return count + (count == 1 ? " new message" : " new messages");
    }

    public void deleteMessage(long messageId) {
        delete(CHAT_MESSAGES, "_id = ?", messageId);
    }

    /** Withdraws an own message that has not gone out yet from the outgoing queue. */
    public void deleteRemoteMessage(String uniqueId) {
        delete(MESSAGE_QUEUE, "UID = ? AND IsSent = 0", uniqueId);
    }

    /** Chat media download: 1 downloading, 2 done, 3 failed. */
    public void updateChatDownloadStatus(long messageId, int status) {
        setColumn(CHAT_MESSAGES, "DownloadStatus", status, "_id = ?", messageId);
    }

    /** The local file of a chat message's media, with its download status (0 starting, 2 done). */
    public void updateChatFileName(String fileName, long messageId, int status) {
        update(CHAT_MESSAGES, valuesOf("MediaPath", fileName, "DownloadStatus", status), "_id = ?", messageId);
    }

    /** 1 = the chat message's preview is downloaded. */
    public void updatePreviewStatus(long messageId, int status) {
        setColumn(CHAT_MESSAGES, "PreviewStatus", status, "_id = ?", messageId);
    }

    /** Chat media upload: 1 uploading, 2 done, 3 failed. */
    public void updateUploadStatus(long messageId, int status) {
        setColumn(CHAT_MESSAGES, "UploadStatus", status, "_id = ?", messageId);
    }

    public void updateUploadProgress(long messageId, long bytesWritten) {
        setColumn(CHAT_MESSAGES, "UploadProgress", bytesWritten, "_id = ?", messageId);
    }

    public void updateUploadUrl(long messageId, String url) {
        setColumn(CHAT_MESSAGES, "URL", url, "_id = ?", messageId);
    }

    // ---- downloads ----

    private static DownloadItem toDownloadItem(Cursor cursor) {
        DownloadItem item = new DownloadItem();
        item.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        item.itemId = cursor.getLong(cursor.getColumnIndexOrThrow("ItemID"));
        item.type = cursor.getInt(cursor.getColumnIndexOrThrow("ItemType"));
        item.url = cursor.getString(cursor.getColumnIndexOrThrow("URL"));
        item.status = cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
        item.localPath = cursor.getString(cursor.getColumnIndexOrThrow("LocalPath"));
        item.fileName = cursor.getString(cursor.getColumnIndexOrThrow("FileName"));
        item.folder = cursor.getString(cursor.getColumnIndexOrThrow("Folder"));
        item.storage = cursor.getInt(cursor.getColumnIndexOrThrow("Storage"));
        item.sizeBytes = cursor.getLong(cursor.getColumnIndexOrThrow("SizeBytes"));
        item.downloadedBytes = cursor.getLong(cursor.getColumnIndexOrThrow("DownloadedBytes"));
        item.createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("CreatedAt"));
        item.channelId = cursor.getLong(cursor.getColumnIndexOrThrow("ChannelID"));
        item.kastId = cursor.getLong(cursor.getColumnIndexOrThrow("KastID"));
        return item;
    }

    /**
     * The queue row of an item, matched on item id and type (the url is not part of the key, so a
     * changed url finds the old row); null when none.
     */
    public DownloadItem getDownloadItem(long itemId, int type, String url) {
        Cursor cursor = select("SELECT * FROM " + DOWNLOADS + " WHERE ItemID = ? AND ItemType = ?", itemId, type);
        DownloadItem item = cursor.moveToFirst() ? toDownloadItem(cursor) : null;
        cursor.close();
        return item;
    }

    /** Row id of the item's queue row, -1 when none. */
    public int getDownloadQueueId(DownloadItem item) {
        DownloadItem row = getDownloadItem(item.itemId, item.type, item.url);
        return row == null ? -1 : row.id;
    }

    /** Inserts or updates the item's queue row; a new row's id is set on the item. */
    public synchronized void saveDownload(DownloadItem item) {
        ContentValues values = valuesOf("ItemID", item.itemId, "ItemType", item.type, "URL", item.url, "Status", item.status,
                "LocalPath", item.localPath, "FileName", item.fileName, "Folder", item.folder, "Storage", item.storage,
                "SizeBytes", item.sizeBytes, "DownloadedBytes", item.downloadedBytes, "CreatedAt", item.createdAt,
                "ChannelID", item.channelId, "KastID", item.kastId);
        SQLiteDatabase db = getWritableDatabase();
        try {
            if (upsert(db, DOWNLOADS, values, "ItemID = ? AND ItemType = ?", item.itemId, item.type)) {
                item.id = (int) longFor(db, "SELECT _id FROM " + DOWNLOADS + " WHERE ItemID = ? AND ItemType = ?", item.itemId, item.type);
            }
        } finally {
            close();
        }
    }

    public void deleteDownloadItem(int rowId) {
        delete(DOWNLOADS, "_id = ?", rowId);
    }

    /**
     * Up to max pending items (status 0), oldest first, marked running (3) as they are handed
     * out; null when none is pending.
     */
    public synchronized DownloadItem[] getPendingDownloads(int max) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            Cursor cursor = db.query(DOWNLOADS, null, "Status = 0", null, null, null, "_id", String.valueOf(max));
            DownloadItem[] items = cursor.getCount() == 0 ? null : new DownloadItem[cursor.getCount()];
            while (cursor.moveToNext()) {
                DownloadItem item = toDownloadItem(cursor);
                item.status = 3;
                db.update(DOWNLOADS, valuesOf("Status", 3), "_id = ?", args(item.id));
                items[cursor.getPosition()] = item;
            }
            cursor.close();
            return items;
        } finally {
            close();
        }
    }

    /** Downloads that were running when the app stopped are pending again. */
    public void resetDownloadQueue() {
        setColumn(DOWNLOADS, "Status", 0, "Status = 3");
    }

    /** A channel's icon, downloaded to LK/<channel id>/fileName. */
    public void updateIcon(String fileName, long localChannelId) {
        setColumn(CHANNELS, "ChannelLogo", fileName, "_id = ?", localChannelId);
    }
}
