/*
 * Keeps a Smack XMPP connection alive for a registered user from inside an abstract Android
 * service, with the live connection held in the static BundleStore.connection field that other
 * threads also replace or clear. onStartCommand loads registration settings and starts a
 * background connect unless a session is already authenticated. It registers a connectivity
 * receiver and an "LKLostInternet" receiver once, and schedules a daily auto-delete alarm. Both
 * receivers lead back to connectXmpp or connectInBackground, so every reconnect runs through
 * BundleStore.reconnect on a new thread. Static flags (started, reconnecting, instance) and
 * LKApp.connectionState carry state between the receivers, timers and lifecycle callbacks.
 */
package com.telbeto.limekast.core.database;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;

import com.telbeto.limekast.R;
import com.telbeto.limekast.core.BundleStore;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.LimeKastService;
import com.telbeto.limekast.core.RegistrationClient;
import com.telbeto.limekast.receivers.LKKastAutoDelete;

import java.util.Calendar;
import java.util.Timer;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.ping.PingManager;

public abstract class XmppService extends Service{
    /**
     * Process-wide flags, shared by every instance and thread; none of them is synchronized.
     */
    public static boolean running = false;
    /**
     * Set by onStartCommand and never reset here, so once any start command has run,
     * startKastService starts nothing for the rest of the process.
     */
    public static boolean started = false;
    /**
     * True while a lost-internet retry is pending, so further "LKLostInternet" broadcasts are
     * ignored until the timer task clears it.
     */
    public static boolean reconnecting = false;
    public static XmppService instance = null;
    public BundleStore xmpp;
    public RegistrationClient settings;
    /**
     * Guards both registration and unregistration, because Android throws if a receiver is
     * registered twice or unregistered when it is not registered.
     */
    private boolean receiversRegistered = false;
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        private void handleConnectivityChange(Context context, Intent intent){
            if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){
                ConnectivityManager cm =(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if(activeNetwork != null) {
                    if(activeNetwork.isConnectedOrConnecting()) {
                        // A reconnect happens only on a change from offline (0) to connected. For
                        // example, after a drop sets the state to 0, the next connected event
                        // calls connectXmpp once and sets it to 1; later connected events while it
                        // is 1 do nothing.
                        if (LKApp.connectionState == 0) {
                            connectXmpp();
                        }
                        LKApp.connectionState = 1;
                    } else LKApp.connectionState = 0;
                } else LKApp.connectionState = 0;
            }
        } // End handleConnectivityChange.

        @Override
        public void onReceive(Context context, Intent intent) {
            handleConnectivityChange(context, intent);
        } // End onReceive.
    }; // End BroadcastReceiver.

    // Returns true when a fresh connection attempt was started in the background.
    public boolean connectXmpp(){
        boolean retVal = true;
        // Any existing connection is dropped and cleared before the checks below, so a call with a
        // live connection still starts a fresh background attempt. The one read here is dropped, and
        // cleared only while another thread has not replaced it; the checks below work on one fresh
        // read, since another thread may set or clear the shared connection meanwhile.
        XMPPTCPConnection old = BundleStore.connection;
        if(old != null){
            old.disconnect();
            synchronized (XmppHandler.class) { if(BundleStore.connection == old) BundleStore.connection = null; }
        }
        XMPPTCPConnection current = BundleStore.connection;
        if(current == null) {
            connectInBackground();
        }else if(!current.isConnected()){
            connectInBackground();
        } else {
            // Reached only when another thread installed a connected connection between the clear
            // above and the fresh read; stream-management resumption is then tried in place, any
            // failure is swallowed, and the method reports that no background attempt began.
            if (current.isDisconnectedButSmResumptionPossible()) {
                current.setUseStreamManagementResumption(true);
                current.setUseStreamManagement(true);
                try {
                    current.connect();
                }
                catch(Exception e){
                }
            }
            retVal = false;
        }
        return retVal;
    }
    public void connectInBackground(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Unregistered users never connect. Failures from BundleStore.from or
                    // reconnect are swallowed, and nothing here retries them.
                    if (settings.isRegistered()) {
                        // The xmpp field is written from this worker thread, not the main thread.
                        xmpp = BundleStore.from(getApplicationContext());
                        xmpp.reconnect();
                    }
                } catch (Exception ex) {
                }
            } // End run().
        }); // End Thread.
        thread.start();
    }

    void startKastService(){
        if (started == false) {
            startService(new Intent(getApplicationContext(), LimeKastService.class));
        }
    }

    public void sendRestartBroadcast(){
        // The action string comes from a resource; setPackage limits delivery to receivers in this
        // app.
        Intent i = new Intent(getResources().getString(R.string.config_restartsrvintent));
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

    public void scheduleDailyAutoDelete()
    {
        Intent i = new Intent(this, LKKastAutoDelete.class);
        // Request code 7 with an equal Intent gives back the same PendingIntent on each call, so
        // the cancel below finds the alarm set by an earlier onStartCommand.
        PendingIntent daily = PendingIntent.getBroadcast(this, 7, i, 0);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        // The first trigger is the next 14:00:00, today or tomorrow, so it is never in the past.
        int hour = 14;
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        if (c.getTimeInMillis() <= System.currentTimeMillis()) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        am.cancel(daily);
        // Inexact repeating lets the system shift each daily firing to batch alarms; RTC_WAKEUP
        // wakes the device to deliver it.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), AlarmManager.INTERVAL_DAY, daily);
    }

    private BroadcastReceiver lostInternetReceiver = new BroadcastReceiver() {
        public void handleLostInternet(Context context){
            // Set before the timer is scheduled, so onReceive drops repeat broadcasts during the
            // 30-second wait.
            reconnecting = true;
            final Timer t = new Timer();
            java.util.TimerTask timerTask = new java.util.TimerTask(){
                @Override
                public void run(){
                    // the one retry is the timer's last task: its thread ends after it
                    t.cancel();
                    // read once: another thread may replace or clear the shared connection meanwhile
                    XMPPTCPConnection connection = BundleStore.connection;
                    // With no registration the retry just ends; cancelling a task that is already
                    // running does not stop this run.
                    if(!settings.isRegistered()) {
                        reconnecting = false;
                        this.cancel();
                    } else if(connection != null) {
                        PingManager pingManager = PingManager.getInstanceFor(connection);
                        try{
                            // Raised only for the duration of the ping, and lowered again on the
                            // success, failure and not-connected paths.
                            BundleStore.connecting = true;
                            if(pingManager.pingMyServer()) {
                                reconnecting = false;
                                BundleStore.connecting = false;
                                // Even after a successful ping, connectXmpp first drops and clears
                                // this connection and then starts a fresh background attempt.
                                connectXmpp();
                                this.cancel();
                            } else {
                                // A failed ping drops the connection and clears the shared field
                                // only if no other thread has replaced it, then connects directly
                                // in the background.
                                connection.disconnect();
                                synchronized (XmppHandler.class) { if(BundleStore.connection == connection) BundleStore.connection = null; }
                                reconnecting = false;
                                BundleStore.connecting = false;
                                connectInBackground();
                            }
                        } catch(SmackException.NotConnectedException ex){
                            connection.disconnect();
                            synchronized (XmppHandler.class) { if(BundleStore.connection == connection) BundleStore.connection = null; }
                            reconnecting = false;
                            BundleStore.connecting = false;
                            connectInBackground();
                        }
                    } else {
                        try {
                            // With no connection, connectXmpp reaches connectInBackground.
                            connectXmpp();
                            reconnecting = false;

                        } catch (Exception ex) {
                            reconnecting = false;
                        }
                    }
                }
            };
            // One-shot retry 30000 ms (30 s) after the broadcast.
            t.schedule(timerTask, 30000);
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            if(!reconnecting) {
                // Reloads registration state before the timer reads isRegistered. settings is
                // non-null here because this receiver is only registered after onStartCommand
                // assigns it.
                settings.load();
                handleLostInternet(context);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
    }

    @Override
    public void onCreate(){
        // Static field, written through this; cleared again in onDestroy.
        this.instance = this;
        LimeKastService.running = true;
        super.onCreate();
        Handler handler = new Handler();
        // Runs on the main thread 5000 ms (5 s) later. If a start command has arrived by then,
        // started is true and LimeKastService is not started from here.
        handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startKastService();
                                }
                            }, 5000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        super.onStartCommand(intent, flags, startId);
        started = true;
        // A new RegistrationClient on every start command; the lost-internet receiver calls load
        // on whichever one is current.
        settings = new RegistrationClient(getApplicationContext());
        // A second start (START_STICKY, LKApp's own start, the restart broadcast) keeps a live
        // session and the receivers already registered.
        XMPPTCPConnection connection = BundleStore.connection;
        // A live, authenticated session is left alone; a missing, unauthenticated or disconnected
        // one gets a background attempt.
        if (connection == null || !connection.isAuthenticated()) {
            connectInBackground();
        }
        if (!receiversRegistered) {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityReceiver, filter);
            IntentFilter lostInternetFilter = new IntentFilter("LKLostInternet");
            registerReceiver(lostInternetReceiver, lostInternetFilter);
            receiversRegistered = true;
        }
        // Runs on every start command, resetting the alarm to the next 14:00.
        scheduleDailyAutoDelete();
        return START_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent){
        super.onTaskRemoved(rootIntent);
        XMPPTCPConnection connection = BundleStore.connection;
        // Teardown happens only with a connection and a registered user; the restart broadcast
        // below is sent in every case.
        if(connection != null && settings.isRegistered()) {
            connection.disconnect();
            unregisterReceivers();
            LimeKastService.running = false;
        }
        sendRestartBroadcast();
    }
    /**
     * Unregisters the connectivity and lost-internet receivers, once, and only when onStartCommand
     * registered them.
     */
    private void unregisterReceivers(){
        if(receiversRegistered) {
            unregisterReceiver(connectivityReceiver);
            unregisterReceiver(lostInternetReceiver);
            receiversRegistered = false;
        }
    }
    @Override
    public void onDestroy(){
        this.instance = null;
        super.onDestroy();
        XMPPTCPConnection connection = BundleStore.connection;
        // Only a connected session is disconnected; the shared field itself is left as it is.
        if(connection != null && connection.isConnected()) {
            connection.disconnect();
        }
        unregisterReceivers();
        LimeKastService.running = false;
    }
}
