package com.telbeto.limekast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.telbeto.limekast.activities.FlashActivity;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.database.XmppHandler;
import com.telbeto.limekast.download.DownloadManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part under Robolectric (PLAN §10), for StartApp and the tests: what the system does
 * on its own on a device. Each service the app starts is created and started; the main looper runs
 * what other threads posted; started screens are followed. Also the operator's routes of the
 * backend stand-in (stubs/README.md), as a person would call them. MediaPlayer gets the media
 * info of each source (ten seconds long), and the device's gallery answers for picked files.
 */
public final class AppHost {
    public static final String BACKEND = "http://localhost:18080";
    /** The stand-ins' runtime dir (stubs/stubs.env): their logs, and the trust store of the XMPP certificate. */
    private static final String STUBS_DIR = System.getenv().getOrDefault("LIMEKAST_STUBS_DIR", System.getProperty("java.io.tmpdir") + "/limekast-stubs");

    static {
        // the device trusts the XMPP server's certificate: here the stand-in's self-signed one (stubs/run)
        System.setProperty("javax.net.ssl.trustStore", STUBS_DIR + "/truststore.jks");
    }

    private static Application application;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;
    /** The gallery's files by their content Uri: path and MIME type. */
    private static final Map<String, String[]> picked = new HashMap<>();

    private AppHost() {
    }

    /** Creates and starts each service the app asked for; a running one gets the new start command. */
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (app != application) {
            // a new app is a new process: the services of the one before are gone
            application = app;
            services.clear();
            Robolectric.setupContentProvider(Gallery.class, "media");
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the main looper and the started services until the condition holds; false after the timeout. */
    public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
    }

    /** Waits for the next screen the app starts and creates it; null when none starts in time. */
    public static Activity nextScreen(long millis) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, millis);
        if (next[0] == null) {
            return null;
        }
        Class<? extends Activity> type = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /**
     * Each test's app is a new process (a Robolectric lifecycle plugin, named in
     * META-INF/services): the test before has ended with its device, so its XMPP session (a static of
     * the app's) is closed, and the download queue, which keeps the app that first used it, starts
     * afresh with the new app's start. This runs before the new app is created, so nothing of one
     * test reaches the next.
     */
    public static final class NewProcess implements TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            if (XmppHandler.connection != null) {
                XmppHandler.connection.disconnect();
                XmppHandler.connection = null;
            }
            dropDownloadQueue();
        }
    }

    /** The download queue is dropped: the app's next use of it (resumeQueue at its start) begins it afresh. */
    public static void dropDownloadQueue() {
        try {
            Field queue = DownloadManager.class.getDeclaredField("instance");
            queue.setAccessible(true);
            queue.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the app from its launcher as a user does; answers the first screen it routes to. A
     * test's start waits for this routing, so that none of it runs into the next test.
     */
    public static Activity startApp() throws Exception {
        Robolectric.buildActivity(FlashActivity.class).setup();
        return nextScreen(10000);
    }

    /** Waits until the app's XMPP service is logged in and the pushes that follow a login are in. */
    public static boolean waitForLogin() throws Exception {
        boolean in = waitFor(() -> XmppHandler.connection != null && XmppHandler.connection.isAuthenticated()
                && XmppHandler.connection.getUser().startsWith(LKApp.instance.settings.xmppUser + "@"), 15000);
        waitFor(() -> false, 1500);
        return in;
    }

    /** The operator's deployment settings: all back to the seed's, then these (name, value, ...). */
    public static void settings(String... namesAndValues) throws Exception {
        String[] form = new String[namesAndValues.length + 2];
        form[0] = "reset";
        form[1] = "1";
        System.arraycopy(namesAndValues, 0, form, 2, namesAndValues.length);
        post("/admin/settings", form);
    }

    /** The first group of the pattern's last match in the backend's log (the codes it would have sent). */
    public static String fromBackendLog(String regex) throws Exception {
        Matcher matcher = Pattern.compile(regex).matcher(new String(Files.readAllBytes(Paths.get(STUBS_DIR, "backend.log")), "UTF-8"));
        String found = null;
        while (matcher.find()) {
            found = matcher.group(1);
        }
        return found;
    }

    /** POSTs a form to the backend stand-in, e.g. the operator's /admin/settings; answers the body. */
    public static String post(String path, String... namesAndValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            form.append(form.length() > 0 ? "&" : "").append(namesAndValues[i]).append('=')
                    .append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(BACKEND + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        return new String(connection.getInputStream().readAllBytes(), "UTF-8");
    }

    /** A file as the device's gallery (MediaStore) hands it to a picker's caller: a content Uri. */
    public static Uri pick(File file, String mimeType) throws Exception {
        runStartedServices();
        Uri uri = Uri.parse("content://media/external/file/" + (picked.size() + 1));
        picked.put(uri.toString(), new String[] {file.getPath(), mimeType});
        return uri;
    }

    /** The device's gallery: its _data column is the picked file's path; the file opens for reading. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data", "mime_type"});
            if (picked.containsKey(uri.toString())) {
                cursor.addRow(picked.get(uri.toString()));
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return picked.containsKey(uri.toString()) ? picked.get(uri.toString())[1] : null;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            if (!picked.containsKey(uri.toString())) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(picked.get(uri.toString())[0]), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
