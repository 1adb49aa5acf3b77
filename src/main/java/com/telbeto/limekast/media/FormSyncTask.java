package com.telbeto.limekast.media;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.RegistrationClient;
import com.telbeto.limekast.core.database.KastDatabase;
import com.telbeto.limekast.network.callback.ApiCallback;
import com.telbeto.limekast.network.request.ApiRequest;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

/**
 * Brings form data in step with the server. Each constructor starts its own job at once: download
 * the form script, re-submit the user's unsynced profile form, or fetch the bodies of a form
 * whose stored HTML and XML are still links.
 */
public class FormSyncTask {

    /**
     * Told on the main thread once the bodies of a form have been downloaded and stored.
     */
    public interface Callback {
        void onFormDownloaded(long formId);
    }

    private static final String tag = "FormSync";

    private final Context context;

    /**
     * Downloads the form script at url into files/LK/Forms/ (named by the url's last path
     * segment, so the form pages find it next to them) and records that version as synced.
     */
    public FormSyncTask(Context context, final String url, final String version) {
        this.context = context;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File dir = new File(FormSyncTask.this.context.getFilesDir() + "/LK/Forms");
                    dir.mkdirs();
                    File script = new File(dir, Uri.parse(url).getLastPathSegment());
                    FileOutputStream output = new FileOutputStream(script);
                    output.write(fetch(url));
                    output.close();
                    new KastDatabase(FormSyncTask.this.context).updateJsScript(url, version, 1);
                } catch (IOException e) {
                    Log.e(tag, "script download failed: " + url, e);
                }
            }
        }).start();
    }

    /**
     * Posts the profile form data again; on success the settings record the form as synced.
     */
    public FormSyncTask(Context context, final long formId, final String formData) {
        this.context = context;
        final RegistrationClient settings = LKApp.instance.settings;
        RequestParams params = new RequestParams();
        params.put("deviceid", settings.deviceId);
        params.put("formid", formId);
        params.put("formdata", formData);
        new ApiRequest(context, params, settings.profileFormUrl, new ApiCallback() {
            @Override
            public void onResponse(String url, JSONObject json, String raw) {
                if (json.optInt("StatusValue") == 1) {
                    settings.formSynced = true;
                    settings.update();
                }
            }

            @Override
            public void onProgress(String url, long bytesWritten, long totalSize) {
            }

            @Override
            public void onError(String url, int statusCode, String statusText, String error) {
                Log.e(tag, "profile form not synced: " + statusText);
            }

            @Override
            public void onFile(String url, File file) {
            }
        }).execute();
    }

    /**
     * Fetches every body of the form (keys formhtml, viewhtml, formfieldsxml) that is still a
     * link, stores the form with the downloaded bodies and then tells the callback. Nothing is
     * stored or told when a download fails.
     */
    public FormSyncTask(final Bundle form, final Callback callback, final Activity activity) {
        this.context = activity;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (String key : new String[]{"formhtml", "viewhtml", "formfieldsxml"}) {
                        String body = form.getString(key, "");
                        if (body.startsWith("http")) {
                            form.putString(key, new String(fetch(body), "UTF-8"));
                        }
                    }
                } catch (IOException e) {
                    Log.e(tag, "form " + form.getLong("formid") + " not downloaded", e);
                    return;
                }

                new KastDatabase(context).saveForm(form);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFormDownloaded(form.getLong("formid"));
                    }
                });
            }
        }).start();
    }

    /**
     * Reads the whole body of a GET request.
     */
    private static byte[] fetch(String address) throws IOException {
        InputStream input = new URL(address).openConnection().getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
            body.write(buffer, 0, count);
        }
        input.close();
        return body.toByteArray();
    }
}
