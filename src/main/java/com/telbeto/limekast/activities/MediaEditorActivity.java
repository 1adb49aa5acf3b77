package com.telbeto.limekast.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.base.BaseActivity;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.network.callback.ApiCallback;
import com.telbeto.limekast.network.request.ApiRequest;

import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Base of the four media editors that a form field opens for result: shows the picked file and
 * uploads it to the upload URL; the result is RESULT_OK with the uploaded media's URL in "url".
 * Extras: "selectedmedia" (the file), "formId" (server form id), "channelId" (server channel id),
 * "deviceId".
 */
public abstract class MediaEditorActivity extends BaseActivity {

    String mediaPath;
    long formId;
    long channelId;
    String deviceId;

    /** The editor's layout: a toolbar editor_toolbar, the player, editor_progress and editor_upload. */
    abstract int getLayoutId();

    /** The upload's file type, as chat media: 1 image, 2 video, 3 audio, 4 document. */
    abstract int getFileType();

    /** Shows the file in the editor's player. */
    abstract void showMedia(String path);

    /** The picked file's path from the "selectedmedia" extra. */
    String resolvePath(String selectedMedia) {
        return selectedMedia;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        Toolbar toolbar = (Toolbar) findViewById(R.id.editor_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        Intent intent = getIntent();
        mediaPath = resolvePath(intent.getStringExtra("selectedmedia"));
        formId = intent.getLongExtra("formId", 0);
        channelId = intent.getLongExtra("channelId", 0);
        deviceId = intent.getStringExtra("deviceId");
        showMedia(mediaPath);

        findViewById(R.id.editor_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upload();
            }
        });
    }

    /**
     * Posts the file with the device, channel and form ids; a reply with StatusValue 1 carries
     * the media URL in Data, which is returned to the caller.
     */
    void upload() {
        RequestParams params = new RequestParams();
        params.put("deviceid", deviceId);
        params.put("filetype", getFileType());
        params.put("channelid", channelId);
        params.put("formid", formId);
        params.put("uploadtype", 1);
        try {
            params.put("file", new File(mediaPath));
        } catch (FileNotFoundException e) {
            LKApp.instance.settings.showToast(getString(R.string.toast_errorsend), Toast.LENGTH_SHORT);
            return;
        }
        final ProgressBar progress = (ProgressBar) findViewById(R.id.editor_progress);
        final View uploadButton = findViewById(R.id.editor_upload);
        progress.setProgress(0);
        progress.setVisibility(View.VISIBLE);
        uploadButton.setEnabled(false);
        new ApiRequest(this, params, LKApp.instance.settings.uploadUrl, new ApiCallback() {
            @Override
            public void onProgress(String url, long bytesWritten, long totalSize) {
                if (totalSize > 0) {
                    progress.setProgress((int) (bytesWritten * 100 / totalSize));
                }
            }

            @Override
            public void onResponse(String url, JSONObject json, String raw) {
                if (json.optInt("StatusValue") == 1) {
                    Intent result = new Intent();
                    result.putExtra("url", json.optString("Data"));
                    setResult(RESULT_OK, result);
                    finish();
                } else {
                    onError(url, 0, "", raw);
                }
            }

            @Override
            public void onError(String url, int statusCode, String statusText, String error) {
                progress.setVisibility(View.INVISIBLE);
                uploadButton.setEnabled(true);
                LKApp.instance.settings.showToast(getString(R.string.toast_errorsend), Toast.LENGTH_SHORT);
            }

            @Override
            public void onFile(String url, File file) {
            }
        }).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
