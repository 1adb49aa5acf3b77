package com.telbeto.limekast.core.database;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.SubscribeActivity;
import com.telbeto.limekast.callbacks.ChannelsCallback;
import com.telbeto.limekast.core.BundleStore;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.LimeKastService;
import com.telbeto.limekast.core.SettingsStore;
import com.telbeto.limekast.models.ChannelInfo2;
import com.telbeto.limekast.receivers.ChannelOpener;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The settings and session of the app: the device registration with the LimeKast server, the
 * server URLs, the user's profile and preferences, the outgoing XMPP message queue, and the
 * small UI services (toasts, busy indicator, date display) the screens share. Values live in
 * SharedPreferences, except those the database holds, which load() reads from KastDatabase.
 */
public abstract class BaseRegistration {

    /** Called when the server acknowledged a queued message. */
    public interface AckCallback {
        void onAck(String body, int ackType, String uniqueId, String extraInfo);
    }

    /** Message type of the kast action report (delivered, call-back dialled, ...). */
    public static final int MTYPE_KAST_ACTION = 11;
    /** Message types the app sends itself. */
    static final int MTYPE_APP_VERSION = 8;
    static final int MTYPE_SUBSCRIBE = 14;
    static final int MTYPE_UNSUBSCRIBE = 15;
    static final int MTYPE_CHANNEL_SEARCH = 18;

    /** Format of the dates the server sends and receives (UTC). */
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final Pattern CHANNEL_ID = Pattern.compile("<channelid>(\\d+)</channelid>");

    protected final Context context;
    private final SharedPreferences store;
    /** The one server setting, e.g. "http://localhost:18080"; every URL derives from it. */
    protected final String serverAddress;

    // Device and application
    public String deviceId;
    public String appName;
    public String appType;
    public String buildTag;
    public String apiKey;
    /** True while the installed version is below the minimum the server supports. */
    public boolean appUpdateRequired;
    /** The end of the supported period of a version below the minimum (VerExpDate), "" for none. */
    private String versionExpiry = "";

    // Credentials from the device registration
    public String authUser = "";
    public String authPassword = "";
    public String xmppUser = "";
    public String xmppPassword = "";
    public String xmppHost;
    public int xmppPort = 5222;

    // Server endpoints
    public String serverUrl;
    public String smsUrl;
    public String verifyUrl;
    public String registerUrl;
    public String verifyMobileUrl;
    public String subscriberListUrl;
    public String uploadUrl;
    public String kastSubmitUrl;
    public String pollSubmitUrl;
    public String appRoleUrl;
    public String profileFormUrl;
    public String emailCodeUrl;
    public String emailVerifyUrl;

    // Values held by the database
    public boolean notificationsEnabled = true;
    public boolean soundEnabled = true;
    public int registrationStatus;
    public long userRoleId;

    // The user
    public UserProfile profile;
    /** The editor new kasts get by default: the user. */
    public UserProfile editorProfile;
    public String editorId = "";
    /** 1 once the mobile number is verified. */
    public int verificationStatus;
    public long userId;
    public String mobileNumber = "";
    /** Dialling code and national number, without "+". */
    public String phoneNumber = "";
    public String userName = "";
    public boolean emailVerified;
    public String emailId = "";
    public String photoPath = "";
    public String photoName = "";

    // What the operator requires (from the device registration)
    public boolean mobileVerificationRequired;
    public boolean mandatoryVerification;
    public boolean emailVerificationRequired;
    public boolean mandatoryEmailVerification;
    public boolean locationRequired;
    public boolean roleSelectionRequired;
    /** 1 online search, 2 local database, 3 over XMPP. */
    public int searchMode = 1;

    // State written by the screens and kept by update()
    public boolean verificationHandled;
    public int locationStatus;
    public long locationId;
    public String latitude = "";
    public String longitude = "";
    public int introState = 1;
    public boolean introPending = true;
    /** True in the first process run after installation, until the start routing used it. */
    public boolean firstLaunch;
    public boolean formSynced = true;
    public String formData = "";
    public long formId;

    private boolean requiresMobile;
    private boolean requiresEmail;
    private volatile boolean registering;
    private final ArrayList<Runnable> registrationWaiters = new ArrayList<>();
    private WeakReference<Activity> subscribeScreen = new WeakReference<>(null);
    private WeakReference<ChannelsCallback> searchCallback = new WeakReference<>(null);
    private final ArrayList<ChannelInfo2> searchResults = new ArrayList<>();

    public BaseRegistration(Context context) {
        this.context = context.getApplicationContext();
        this.store = this.context.getSharedPreferences("registration", Context.MODE_PRIVATE);
        this.serverAddress = this.context.getString(R.string.config_serveraddress);

        xmppHost = Uri.parse(serverAddress).getHost();
        serverUrl = serverAddress + "/mobile/channel/search";
        smsUrl = serverAddress + "/mobile/verification/request_sms";
        verifyUrl = serverAddress + "/mobile/verification/verify_code";
        registerUrl = serverAddress + "/mobile/verification/register_mobile";
        verifyMobileUrl = serverAddress + "/mobile/verification/verify_mobile";
        subscriberListUrl = serverAddress + "/mobile/channel/subscriber_list";
        uploadUrl = serverAddress + "/mobile/chat/upload_file";
        kastSubmitUrl = serverAddress + "/mobile/kast/submit_kast";
        pollSubmitUrl = serverAddress + "/mobile/kast/submit_poll";
        appRoleUrl = serverAddress + "/mobile/profile/app_role";
        profileFormUrl = serverAddress + "/mobile/profile/submit_form";
        emailCodeUrl = serverAddress + "/mobile/registration/send_email_code";
        emailVerifyUrl = serverAddress + "/mobile/registration/verify_email";

        appName = this.context.getApplicationInfo().loadLabel(this.context.getPackageManager()).toString();
        appType = this.context.getString(R.string.config_appcode);
        buildTag = Integer.toString(getVersionCode());
        apiKey = getKey();
        firstLaunch = !store.getBoolean("launched", false);
        store.edit().putBoolean("launched", true).apply();

        load();
    }

    /** The device registration endpoint. */
    protected abstract String getUrl();

    /** The tag sent with the registration, also used for logging. */
    protected abstract String getTag();

    /** The app's API key. */
    protected abstract String getKey();

    /**
     * Reloads everything from the settings store and the database. The first run generates the
     * device id.
     */
    public void load() {
        deviceId = store.getString("device_id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            store.edit().putString("device_id", deviceId).apply();
        }
        authUser = store.getString("auth_user", "");
        authPassword = store.getString("auth_password", "");
        xmppUser = store.getString("xmpp_user", "");
        xmppPassword = store.getString("xmpp_password", "");
        requiresMobile = store.getBoolean("requires_mobile", false);
        mandatoryVerification = store.getBoolean("mandatory_mobile", false);
        requiresEmail = store.getBoolean("requires_email", false);
        mandatoryEmailVerification = store.getBoolean("mandatory_email", false);
        locationRequired = store.getBoolean("requires_location", false);
        roleSelectionRequired = store.getBoolean("requires_role", false);
        searchMode = store.getInt("search_mode", 1);

        verificationHandled = store.getBoolean("verification_handled", false);
        emailVerified = store.getBoolean("email_verified", false);
        emailId = store.getString("email_id", "");
        locationStatus = store.getInt("location_status", 0);
        locationId = store.getLong("location_id", 0);
        latitude = store.getString("latitude", "");
        longitude = store.getString("longitude", "");
        introState = store.getInt("intro_state", 1);
        introPending = store.getBoolean("intro_pending", true);
        formSynced = store.getBoolean("form_synced", true);
        formData = store.getString("form_data", "");
        formId = store.getLong("form_id", 0);

        // A skippable prompt that was handled once is not asked for again.
        mobileVerificationRequired = requiresMobile && (mandatoryVerification || !verificationHandled);
        emailVerificationRequired = requiresEmail && (mandatoryEmailVerification || !verificationHandled);

        KastDatabase db = new KastDatabase(context);
        Cursor settings = db.getSettings();
        if (settings.moveToFirst()) {
            notificationsEnabled = settings.getInt(settings.getColumnIndex("NotificationsEnabled")) == 1;
            soundEnabled = settings.getInt(settings.getColumnIndex("SoundEnabled")) == 1;
            registrationStatus = settings.getInt(settings.getColumnIndex("RegStatus"));
            userRoleId = settings.getLong(settings.getColumnIndex("UserRoleID"));
        }
        settings.close();

        profile = new UserProfile(store);
        readProfile(db);
        editorProfile = profile;
        editorId = mobileNumber;

        File photo = new File(context.getFilesDir(), "LK/profile.png");
        photoName = photo.exists() ? photo.getName() : "";
        photoPath = photo.exists() ? photo.getAbsolutePath() : "";

        appUpdateRequired = isBelowMinimumVersion(db);
    }

    /**
     * Reads the verified profile row; without one the user is not verified.
     */
    private void readProfile(KastDatabase db) {
        Cursor row = db.getProfile();
        if (row.moveToFirst() && !textOf(row, "Mobile").isEmpty()) {
            profile.fullName = textOf(row, "Name");
            profile.firstName = textOf(row, "FirstName");
            profile.lastName = textOf(row, "LastName");
            profile.mobile = textOf(row, "Mobile");
            profile.countryCode = textOf(row, "CountryCode");
            String dialCode = profile.countryCode.replaceAll("[^0-9]", "");
            profile.countryIso = dialCode.isEmpty() ? "" : PhoneNumberUtil.getInstance()
                    .getRegionCodeForCountryCode(Integer.parseInt(dialCode)).toLowerCase(Locale.ROOT);
            profile.userId = Long.parseLong((dialCode + profile.mobile).replaceAll("[^0-9]", ""));
        }
        row.close();
        profile.email = emailId;

        verificationStatus = profile.userId != 0 ? 1 : 0;
        userId = profile.userId;
        mobileNumber = profile.mobile;
        phoneNumber = profile.countryCode + profile.mobile;
        userName = profile.fullName;
    }

    /** A text column, "" for NULL. */
    private static String textOf(Cursor row, String column) {
        String value = row.getString(row.getColumnIndex(column));
        return value == null ? "" : value;
    }

    /**
     * Stores the state the screens changed.
     */
    public void update() {
        store.edit()
                .putBoolean("verification_handled", verificationHandled)
                .putBoolean("email_verified", emailVerified)
                .putString("email_id", emailId)
                .putInt("location_status", locationStatus)
                .putLong("location_id", locationId)
                .putString("latitude", latitude)
                .putString("longitude", longitude)
                .putInt("intro_state", introState)
                .putBoolean("intro_pending", introPending)
                .putBoolean("form_synced", formSynced)
                .putString("form_data", formData)
                .putLong("form_id", formId)
                .apply();
    }

    /**
     * Called once a mobile number is verified and saved: the profile is read again, so the user
     * counts as verified from now on.
     */
    public void onRegistered() {
        readProfile(new KastDatabase(context));
        verificationHandled = true;
        update();
    }

    /**
     * Prepares the data the profile screen edits: the role's form, starting from the server's
     * copy when nothing of the user's waits to be sent.
     */
    public void prepareProfile() {
        formId = profile.formId;
        if (formSynced) {
            formData = profile.formData;
        }
    }

    /** The name the user registered with, to prefill the verification form. */
    public String getProfileName() {
        return profile.fullName;
    }

    /** First and last name, or the single name when the profile has no split name. */
    public String getFullName() {
        if (!profile.firstName.isEmpty()) {
            return (profile.firstName + " " + profile.lastName).trim();
        }
        return profile.fullName;
    }

    /** The name shown to chat partners: the full name, or the number when there is none. */
    public String getDisplayName() {
        String name = getFullName();
        return name.isEmpty() ? "+" + phoneNumber : name;
    }

    // ---- device registration ----

    /** Registered once the server gave this device its credentials. */
    public boolean isRegistered() {
        return !authUser.isEmpty() && !xmppUser.isEmpty();
    }

    /**
     * True when the device is registered and server calls may go ahead; otherwise the
     * registration is started and the user asked to try again.
     */
    public boolean isReady() {
        if (isRegistered()) {
            return true;
        }
        registerDevice();
        showToast(context.getString(R.string.registration_pending), Toast.LENGTH_SHORT);
        return false;
    }

    /**
     * Runs the action on the main thread once no device registration is running: at once, or when
     * the running one has answered (or failed).
     */
    public synchronized void whenRegistered(Runnable action) {
        if (registering) {
            registrationWaiters.add(action);
        } else {
            new Handler(Looper.getMainLooper()).post(action);
        }
    }

    /**
     * Registers the device with the server on a background thread (once at a time): POSTs the
     * device id, key, tag, platform and app code to getUrl(), stores the credentials from the
     * reply's Data, writes the registration status to the database and starts the XMPP service.
     */
    public synchronized void registerDevice() {
        if (registering) {
            return;
        }
        registering = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String form = "deviceid=" + URLEncoder.encode(deviceId, "UTF-8")
                            + "&key=" + URLEncoder.encode(getKey(), "UTF-8")
                            + "&tag=" + URLEncoder.encode(getTag(), "UTF-8")
                            + "&platform=android"
                            + "&appcode=" + URLEncoder.encode(appType, "UTF-8");
                    JSONObject reply = postForm(getUrl(), form);
                    if (reply.optInt("StatusValue", 0) == 1) {
                        storeRegistration(reply.getJSONObject("Data"), reply.optString("StatusText"));
                        context.startService(new Intent(context, LimeKastService.class));
                    } else {
                        Log.w(getTag(), "device registration refused: " + reply.optString("StatusText"));
                    }
                } catch (Exception e) {
                    Log.w(getTag(), "device registration failed", e);
                } finally {
                    synchronized (BaseRegistration.this) {
                        registering = false;
                        for (Runnable action : registrationWaiters) {
                            new Handler(Looper.getMainLooper()).post(action);
                        }
                        registrationWaiters.clear();
                    }
                }
            }
        }).start();
    }

    private JSONObject postForm(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            reader.close();
            return new JSONObject(body.toString());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Keeps the credentials and the operator's requirements, and records the registration status.
     */
    private void storeRegistration(JSONObject data, String statusText) throws Exception {
        store.edit()
                .putString("auth_user", data.getString("authuser"))
                .putString("auth_password", data.getString("authpassword"))
                .putString("xmpp_user", data.getString("xmppuser"))
                .putString("xmpp_password", data.getString("xmpppassword"))
                .putBoolean("requires_mobile", data.optInt("mobilereq", 0) == 1)
                .putBoolean("mandatory_mobile", data.optInt("mobilemandatory", 0) == 1)
                .putBoolean("requires_email", data.optInt("emailreq", 0) == 1)
                .putBoolean("mandatory_email", data.optInt("emailmandatory", 0) == 1)
                .putBoolean("requires_location", data.optInt("locationreq", 0) == 1)
                .putBoolean("requires_role", data.optInt("rolereq", 0) == 1)
                .putInt("search_mode", data.optInt("searchmode", 1))
                .commit();

        Bundle registration = new Bundle();
        registration.putInt("regstatus", data.getInt("regstatus"));
        registration.putString("statusmsg", statusText);
        new KastDatabase(context).updateDeviceRegistration(registration);

        load();
    }

    /**
     * DEVICE_REG_STATUS (regstatus, statusmsg): stores the status. When it enters or leaves pending
     * (3 to 6), the pending screen opens as the only screen; once the status is no longer pending
     * it routes on.
     */
    public void applyRegistrationStatus(Bundle status) {
        boolean wasPending = registrationStatus >= 3 && registrationStatus <= 6;
        new KastDatabase(context).updateDeviceRegistration(status);
        registrationStatus = status.getInt("regstatus", registrationStatus);
        if (wasPending || (registrationStatus >= 3 && registrationStatus <= 6)) {
            openPendingScreenLater();
        }
    }

    // ---- network ----

    /** True when the active network is connected. */
    public boolean isConnected() {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnected();
    }

    /** 1 on Wi-Fi, 2 on mobile data, 0 without a connection. */
    public int getNetworkType() {
        NetworkInfo network = getActiveNetwork();
        if (network == null || !network.isConnected()) {
            return 0;
        }
        return network.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    /** Generation of the mobile network: "2G", "3G", "4G" or "" when unknown. */
    public String getNetworkSubtype() {
        NetworkInfo network = getActiveNetwork();
        if (network == null) {
            return "";
        }
        switch (network.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            default:
                return "";
        }
    }

    private NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    /** The network kind the media auto-download settings apply to (as getNetworkType()). */
    public int getAutoDownloadType() {
        return getNetworkType();
    }

    /** Whether media previews may be downloaded on the current network. */
    public boolean isMediaDownloadEnabled() {
        return new KastDatabase(context).isAutoDownloadAllowed(getAutoDownloadType(), 1, -1L);
    }

    /**
     * True when a search can reach the server now: the network is up and, for the XMPP search,
     * the XMPP session too. Otherwise the user is told they are offline.
     */
    public boolean checkSession() {
        boolean online = isConnected()
                && (searchMode != 3 || (XmppHandler.connection != null && XmppHandler.connection.isAuthenticated()));
        if (!online) {
            showOfflineMessage();
        }
        return online;
    }

    // ---- outgoing messages ----

    /**
     * Queues an lkkast message for the server (row in the outgoing queue: the message type is the
     * ack type, tag the unique id, threadId the extra info) and sends the queue when the XMPP
     * session is up. notifyWhenOffline: when true and the session is down, the user is told the
     * message waits (callers passing false check the connection themselves or send in the
     * background).
     */
    public void sendMessage(String lkkastXml, int mtype, String tag, boolean notifyWhenOffline, String threadId) {
        new KastDatabase(context).addToMessageQueue("lkserver@" + xmppHost, lkkastXml, mtype, tag, threadId);
        if (mtype == MTYPE_CHANNEL_SEARCH) {
            searchResults.clear();
        }
        if (XmppHandler.connection != null && XmppHandler.connection.isAuthenticated()) {
            BundleStore.from(context).sendPendingAcks();
        } else if (notifyWhenOffline) {
            showOfflineMessage();
        }
    }

    /**
     * Called for each queued message once it went out. A sent subscribe or unsubscribe request is
     * recorded in the subscribe screen's result (channel id → 1 subscribed, 2 unsubscribed), which
     * it hands back to the search list.
     */
    public void onQueuedMessageSent(String message, int ackType, String uniqueId, String extraInfo) {
        Activity screen = subscribeScreen.get();
        if ((ackType == MTYPE_SUBSCRIBE || ackType == MTYPE_UNSUBSCRIBE) && screen instanceof SubscribeActivity) {
            Matcher channel = CHANNEL_ID.matcher(message);
            if (channel.find()) {
                ((SubscribeActivity) screen).resultBundle.putInt(channel.group(1), ackType == MTYPE_SUBSCRIBE ? 1 : 2);
            }
        }
    }

    /** The screen whose result collects the subscription requests sent while it is open. */
    public void setActivity(Activity activity) {
        subscribeScreen = new WeakReference<>(activity);
    }

    /**
     * Reports what happened to a kast (1 delivered, 3 call-back dialled, 4 source opened, 5 map
     * opened) to the server.
     */
    public void reportKastAction(int action, long serverKastId, long serverChannelId) {
        String body = "<lkkast><mtype>" + MTYPE_KAST_ACTION + "</mtype>"
                + "<deviceid>" + deviceId + "</deviceid>"
                + "<kastid>" + serverKastId + "</kastid>"
                + "<channelid>" + serverChannelId + "</channelid>"
                + "<action>" + action + "</action>"
                + "<dates>" + getCurrentDateTime() + "</dates>"
                + "</lkkast>";
        sendMessage(body, MTYPE_KAST_ACTION, "KAST_ACTION" + action + "_" + serverKastId, false, "");
    }

    /** The current time in the server's date format (UTC). */
    public String getCurrentDateTime() {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * The reply to the server's VERSION request: the installed version, with the request's date
     * and the time of the answer.
     */
    public String buildAppVersionMessage(String date) {
        return "<lkkast><mtype>" + MTYPE_APP_VERSION + "</mtype>"
                + "<dater>" + date + "</dater>"
                + "<dates>" + getCurrentDateTime() + "</dates>"
                + "<deviceid>" + deviceId + "</deviceid>"
                + "<version>" + getVersionCode() + "</version>"
                + "<platform>android</platform>"
                + "</lkkast>";
    }

    /**
     * Compares the installed version with the minimum the server supports (stored in the
     * database); below it, the app is marked as needing an update and the user is told to update
     * (a notification that opens the app's update_url). Once the supported period is over, the
     * app is held at the update prompt (isOutdated).
     */
    public void checkMinimumVersion() {
        KastDatabase db = new KastDatabase(context);
        appUpdateRequired = isBelowMinimumVersion(db);
        if (appUpdateRequired) {
            String message = getUpdateMessage();
            NotificationCompat.Builder notice = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(appName)
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setAutoCancel(true);
            if (!AppConfig.clientUpdateUrl.isEmpty()) {
                notice.setContentIntent(PendingIntent.getActivity(context, 3,
                        new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.clientUpdateUrl)), PendingIntent.FLAG_UPDATE_CURRENT));
            }
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(3, notice.build());
            if (isOutdated()) {
                openPendingScreenLater();
            }
        }
    }

    /** The pending screen (also the update prompt) opens on the main thread. */
    private void openPendingScreenLater() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                LKApp.instance.openPendingScreen();
            }
        });
    }

    /** Tells the user to update: the version is no longer supported, or until when it is. */
    public String getUpdateMessage() {
        return versionExpiry.isEmpty() || isOutdated()
                ? context.getString(R.string.registration_update_required, appName)
                : context.getString(R.string.registration_update_required_by, appName, versionExpiry);
    }

    /**
     * Below the minimum version after the end of its supported period (a UTC date, or date and
     * time; none given: already over): the app goes no further than the update prompt.
     */
    public boolean isOutdated() {
        String now = getCurrentDateTime();
        return appUpdateRequired && (versionExpiry.isEmpty()
                || now.substring(0, Math.min(now.length(), versionExpiry.length())).compareTo(versionExpiry) > 0);
    }

    private boolean isBelowMinimumVersion(KastDatabase db) {
        Cursor settings = db.getSettings();
        int minVersion = 0;
        if (settings.moveToFirst()) {
            minVersion = settings.getInt(settings.getColumnIndex("MinVersion"));
            versionExpiry = textOf(settings, "VerExpDate");
        }
        settings.close();
        return getVersionCode() < minVersion;
    }

    private int getVersionCode() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    // ---- XMPP channel search ----

    /**
     * Delivers the channels of an XMPP special search to the search screen (the text search of
     * mode 3 goes through ChannelOpener): each CHANNEL_SEARCH_RESULT message carries one channel,
     * and the screen gets the list of the current search so far.
     */
    public void registerCallback(ChannelsCallback callback) {
        if (searchCallback.get() == null) {
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    ChannelsCallback target = searchCallback.get();
                    if (target != null) {
                        searchResults.add(ChannelOpener.toChannel(intent.getExtras(), searchResults.size() + 1));
                        target.showSearchResults(new ArrayList<>(searchResults));
                    }
                }
            }, new IntentFilter("lk.specialsearchresult"));
        }
        searchCallback = new WeakReference<>(callback);
    }

    // ---- user interface ----

    /** Shows a toast from any thread. */
    public void showToast(final String text, final int duration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, duration).show();
            }
        });
    }

    /** Tells the user the device is offline and what waits is sent later. */
    public void showOfflineMessage() {
        showToast(context.getString(R.string.registration_offline), Toast.LENGTH_SHORT);
    }

    /**
     * Marks the activity busy (true) or done (false) while it waits for the server: it stays awake.
     * The screen shows its own progress, and its controls (an upload's cancel) stay usable.
     */
    public void setBusy(Activity activity, boolean busy) {
        if (activity == null) {
            return;
        }
        if (busy) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** A server date (e.g. a kast's createdon) relative to now, e.g. "5 minutes ago". */
    public CharSequence formatDate(String createdOn) {
        return formatRelative(createdOn, 0);
    }

    /** A chat message's time relative to now, abbreviated, e.g. "5 min. ago". */
    public CharSequence formatTime(String timestamp) {
        return formatRelative(timestamp, DateUtils.FORMAT_ABBREV_RELATIVE);
    }

    private CharSequence formatRelative(String serverDate, int flags) {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            long time = format.parse(serverDate).getTime();
            return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, flags);
        } catch (ParseException e) {
            return serverDate;
        }
    }

    /**
     * Continues the start-up routing after a gating screen (verification, e-mail, ...) opened with
     * "FromPending" was completed: what the gate set is stored, then the next gate or the home
     * screen opens.
     */
    public void resumePendingAction() {
        update();
        load();
        new SettingsStore(context).routeToMainScreen();
    }
}
