/*
 * Application base that keeps process-wide state in static fields and starts the app. onCreate
 * registers icon fonts and publishes instance. It then loads registration settings and app config,
 * and either starts the service or registers the device. After that it records the connection
 * state, resets channel sync, resumes downloads and resends an unsynced form. Last, it installs a
 * crash handler that logs to KastDatabase. Broadcasts and receivers on the application go through
 * LocalBroadcastManager and stay in-process, unless sendBroadcastOptionally asks for a framework
 * broadcast.
 */
package com.telbeto.limekast.core.database;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.telbeto.limekast.activities.PendingActivity;
import com.telbeto.limekast.activities.SubscriberListActivity;
import com.telbeto.limekast.core.AppComponent;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.LimeKastService;
import com.telbeto.limekast.core.RegistrationClient;
import com.telbeto.limekast.download.DownloadManager;
import com.telbeto.limekast.media.FormSyncTask;
import com.telbeto.limekast.models.ChannelEntry;
import com.telbeto.limekast.receivers.AppBroadcastReceiver;
import com.telbeto.limekast.receivers.ChannelOpener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.joanzapata.iconify.fonts.MaterialCommunityModule;
import com.joanzapata.iconify.fonts.MaterialModule;

import java.util.ArrayList;

import me.leolin.shortcutbadger.ShortcutBadger;

public abstract class ApplicationBase extends Application {

    public static final String logTag = LKApp.class.getSimpleName();
    public static ApplicationBase instance = null;
    public static long startTime = 0;

    public static boolean isSessionActive = false;
    public static boolean isUpdating = false;
    public static String openChatKey = "";

    public static AppBroadcastReceiver pushReceiver = null;
    public static ChannelOpener searchReceiver = null;

    /**
     * Holds -1 until onCreate runs, then 1 when settings report a connection and 0 otherwise.
     */
    public static int connectionState = -1;

    public static long lastCheckTime = 0;

    public static boolean kastsChanged = false;

    /**
     * Set by the start screen; FirstActivity clears it when it opens.
     */
    public static boolean launchFlag = false;

    /**
     * A subscription request is running (set and cleared by SubscribeFragment); Back is blocked
     * meanwhile.
     */
    public static boolean subscriptionInProgress = false;
    public static long subscribingChannelId = 0;

    /**
     * Server id of the poll on screen, 0 when none; a poll result for it is broadcast as LKPOLLRESULT.
     */
    public static long openPollKastId = 0;

    /**
     * Set to 1 when the subscribed channel list must be reloaded.
     */
    public int refreshSubscriptions = 0;

    public int themeIndex = 0;

    /**
     * Shared channel cache matched by ChannelEntry.id; each lookup is a linear scan.
     */
    public static ArrayList<ChannelEntry> channels =  new ArrayList<ChannelEntry>();

    /**
     * Skips a channel whose id is already present, so the first entry for an id stays and its
     * content is not replaced.
     */
    public static void addChannel(ChannelEntry channel)
    {
        for(ChannelEntry entry: channels)
        {
            if(entry.id.equals(channel.id))
            {
                return;
            }
        }

        channels.add(channel);
    }

    /**
     * Removes only the first entry with a matching id. The loop breaks right after the remove, so
     * iteration does not continue over the changed list.
     */
    public static void removeChannel(String channelId) {

        int i = 0;
        for(ChannelEntry entry: channels)
        {
            if(entry.id.equals(channelId))
            {
                channels.remove(i);
                break;
            }
            i++;
        }
    }

    public static boolean hasChannel(String channelID)
    {
        boolean hasKey = false;
        for(ChannelEntry entry: channels)
        {
            if(entry.id.equals(channelID))
            {
                hasKey = true;
                break;
            }
        }

        return hasKey;
    }

    /**
     * Returns the content of the first entry with the given id, or null when none matches.
     */
    public static Object getChannelContent(String channelId)
    {
        Object content = null;
        for(ChannelEntry entry: channels) {
            if (entry.id.equals(channelId)) {
                content = entry.content;
                break;
            }
        }

        return content;
    }


    private Thread.UncaughtExceptionHandler defaultExceptionHandler;


    /**
     * Chains to the handler that was in place before: the report is logged first, then the
     * previous handler receives the exception so normal crash handling still runs.
     */
    private void installExceptionHandler()
    {
        // Setup handler for uncaught exceptions.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler (new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException (Thread thread, Throwable e)
            {
                // The report holds the exception with its frames, then one level of cause; causes
                // deeper than that are not walked.
                String report = "";
                StackTraceElement[] elm = e.getStackTrace();
                report = e.toString() + "\n\n";
                report += "--------- Stack trace ---------\n\n";
                for (int i=0; i<elm.length; i++) {
                    report += "    " + elm[i].toString() + "\n";
                }
                report += "-------------------------------\n\n";


                report += "--------- Cause ---------\n\n";
                Throwable cause = e.getCause();
                if(cause != null) {
                    report += cause.toString() + "\n\n";
                    elm = cause.getStackTrace();
                    for (int i=0; i<elm.length; i++) {
                        report += "    " + elm[i].toString() + "\n";
                    }
                }
                report += "-------------------------------\n\n";

                // A failure while logging is caught so that the previous handler is still reached.
                try
                {
                    (new KastDatabase(instance)).logError("Exception Report : " + report, 3);

                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                defaultExceptionHandler.uncaughtException (thread, e);
            }
        });
    }


    public RegistrationClient settings;
    public String userName;

    /**
     * Scales by horizontal dpi over the 160 dpi baseline, e.g. xdpi 320 and dp 10 give round(2.0 *
     * 10) = 20 pixels.
     */
    public int dpToPixels(int dp)
    {
        return Math.round((this.getResources().getDisplayMetrics().xdpi /  DisplayMetrics.DENSITY_DEFAULT)
                * dp);
    }

    public void initializeApp()
    {
        this.settings = new RegistrationClient(this);
        this.settings.load();

        AppComponent appComponent = new AppComponent();
        appComponent.refresh(LKApp.instance.getResources());
    }

    public void openSubscriberList(final Context c, final long channelId, final long kastId)
    {
        Intent intent = new Intent(this, SubscriberListActivity.class);
        intent.putExtra("serverChannelID", channelId);
        intent.putExtra("serverKastID", kastId);


        c.startActivity(intent);
    }


    /**
     * With forapp true, the call goes through the overridden sendBroadcast to the local manager.
     * With false, it uses the framework Context broadcast, which is delivered outside this
     * process.
     */
    public void sendBroadcastOptionally(Intent intent, final boolean forapp)
    {
        if(forapp)
        {
            this.sendBroadcast(intent);
        }
        else
        {
            super.sendBroadcast(intent);
        }
    }


    public boolean isPlayServicesAvailable(Context c)
    {
        return this.checkPlayServices(c, false);
    }


    /**
     * Returns true only when Play services report SUCCESS; with showError set, any other result
     * shows the library's error text as a short toast.
     */
    public boolean checkPlayServices(Context c, boolean showError) {
        boolean available = false;

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(c);
        if (result != ConnectionResult.SUCCESS) {
            if(showError){
                LKApp.instance.settings.showToast(googleAPI.getErrorString(result), Toast.LENGTH_SHORT);
            }
        }
        else
        {
            available = true;
        }

        return available;
    }


    /**
     * Cancels the notifications posted with ids 1 and 2.
     */
    public void clearNotifications()
    {
        Context context = getApplicationContext();
        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(1);
        nMgr.cancel(2);
    }

    /**
     * Shows the total unread count on the launcher icon, or removes the badge when the count is 0
     * or less. Any exception from the database or the badge library is swallowed.
     */
    public void updateBadgeCount()
    {

        try {
            KastDatabase db = new KastDatabase(this);

            int count = db.getTotalUnreadCount();



            if (count > 0) {
                ShortcutBadger.applyCount(this, count);
            } else {
                ShortcutBadger.removeCount(this);
            }
        }

        catch (Exception ex)
        {

        }
    }




    /**
     * Replaces every control character except line feed and carriage return with a space, tab
     * included, then blanks out the CDATA markers. For example, 'a\tb<![CDATA[x]]>' becomes 'a b x
     * '.
     */
    public String sanitizeText(String rawHtml)
    {
        String cleanedHtml = rawHtml.replaceAll("[\\x00-\\x09\\x0B\\x0C\\x0E-\\x1F\\x7F]", " ");
        return cleanedHtml.replaceAll("<!\\[CDATA\\[",  " ").replaceAll("]]>", " ");
    }



    /**
     * CLEAR_TASK together with NEW_TASK removes the activities already in the task, so
     * PendingActivity becomes its only screen.
     */
    public  void openPendingScreen() {
        Intent flashLaunch = new Intent(instance.getApplicationContext(), PendingActivity.class);
        flashLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        instance.startActivity(flashLaunch);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        Iconify.with(new FontAwesomeModule()).with(new MaterialCommunityModule()).with(new MaterialModule());

        isUpdating = false;

        // Set before initializeApp and the steps below, which reach the app through the static
        // instance.
        instance = this;

        this.initializeApp();

        // A registered device starts the XMPP service; an unregistered one registers first.
        if (this.settings.isRegistered()) {
            startService(new Intent(this, LimeKastService.class));
        } else {
            this.settings.registerDevice();
        }

        if(this.settings.isConnected())
        {
            connectionState = 1;
        }
        else
        {
            connectionState = 0;
        }


        (new KastDatabase(instance)).resetChannelSyncStatus();

        DownloadManager.resumeQueue();

        // A form whose submission has not finished is sent again when data is still kept for it.
        if (!LKApp.instance.settings.formSynced && !LKApp.instance.settings.formData.isEmpty()) {
            new FormSyncTask(LKApp.instance, LKApp.instance.settings.formId, LKApp.instance.settings.formData);
        }
        
        // Installed last, so this handler does not log exceptions thrown by the earlier startup
        // steps.
        this.installExceptionHandler();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();



    }


    // Receivers and broadcasts go through the app-local broadcast manager.
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {

        // Returns null instead of a sticky intent, because local broadcasts have none.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.registerReceiver(receiver, filter);
        return null;


    }


    @Override
    public void sendBroadcast(Intent intent) {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(LKApp.instance);
        lbm.sendBroadcast(intent);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.unregisterReceiver(receiver);
    }


}
