/*
 * Shows a kast read-only, in preview form, from the Bundle the caller passes. onCreate stores that
 * Bundle in the kast field and then fills the channel header, title, media and body in that order,
 * all read from the field. Media that is a URL goes to the shared media manager. A local file goes
 * to the matching player view in the layout. A form kast is drawn in a FormView: the stored form's
 * view page is loaded, then filled with the entered data once the page finishes. getLayoutId and
 * showBody are package-visible hooks that a subclass can override.
 */
package com.telbeto.limekast.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.base.BaseActivity;
import com.telbeto.limekast.core.database.KastDatabase;
import com.telbeto.limekast.media.ChatMediaManager;
import com.telbeto.limekast.media.JsBridge;
import com.telbeto.limekast.views.ChatViewHolder;
import com.telbeto.limekast.views.FormView;
import com.telbeto.limekast.views.ImagePlayer;
import com.telbeto.limekast.views.PdfMessageView;
import com.telbeto.limekast.views.VideoPlayerView;

import java.io.File;

/**
 * Shows the kast being composed, read-only, under its channel header: title, media, text (or the
 * filled form), info source and call-back number. The composer passes them in the "intentparam"
 * Bundle; Back returns to it.
 */
public class PreviewKastActivity extends BaseActivity {

    /**
     * Every show method reads from this field, so it must be set before any of them runs.
     */
    Bundle kast;

    /**
     * A replacement layout must still hold every id this class looks up.
     */
    int getLayoutId() {
        return R.layout.activity_preview_kast;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        Toolbar toolbar = (Toolbar) findViewById(R.id.pk_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        // This is assigned first because showChannelHeader, showMedia and showBody all read from
        // it.
        kast = getIntent().getBundleExtra("intentparam");
        showChannelHeader();
        ((TextView) findViewById(R.id.pk_title)).setText(kast.getString("msgTitle"));
        showMedia();
        showBody();
    }

    /** The channel's icon (its stored copy, else its URL), name and handle. */
    void showChannelHeader() {
        ((TextView) findViewById(R.id.pk_channelname)).setText(kast.getString("channelName"));
        ((TextView) findViewById(R.id.pk_channelhandle)).setText(kast.getString("channelHandle"));
        long channelId = kast.getLong("channelID");
        String iconUrl = kast.getString("channelIconURL");
        ImageView icon = (ImageView) findViewById(R.id.pk_channelicon);
        // The stored copy wins over the URL. For example, channel 42 looks for LK/42/icon42.png
        // under the app's files directory.
        File localIcon = new File(getFilesDir() + "/LK/" + channelId + "/icon" + channelId + ".png");
        if (localIcon.exists()) {
            Glide.with(this).load(localIcon).into(icon);
        } else if (!iconUrl.isEmpty()) {
            Glide.with(this).load(iconUrl).into(icon);
        }
    }

    /**
     * The attached media in its player: 1 image, 2 video, 3 audio, 5 document. The media of a kast
     * being edited is still the server's (a URL): it is shown as the kast pages show it.
     */
    void showMedia() {
        String path = kast.getString("selectedMediaFullPathName");
        // Server media skips the local players. Document type 5 is passed to the manager as 4, so
        // a PDF URL with mediaType 5 is shown by player type 4.
        if (path.startsWith("http")) {
            int type = kast.getInt("mediaType");
            new ChatMediaManager(this).showPlayer(this, findViewById(android.R.id.content), type == 5 ? 4 : type, 2, path,
                    0, 0, "", 0, 0, 0, null, false);
            return;
        }
        // Only the matching player view is made visible before loading. Any other type, 4
        // included, shows no media.
        switch (kast.getInt("mediaType")) {
            case 1:
                findViewById(R.id.image_player).setVisibility(View.VISIBLE);
                ImagePlayer imagePlayer = new ImagePlayer(this, findViewById(R.id.image_player), path);
                // This is turned off before load() so that the preview offers no download of the
                // composer's file.
                imagePlayer.downloadable = false;
                imagePlayer.load();
                break;
            case 2:
                findViewById(R.id.video_player).setVisibility(View.VISIBLE);
                new VideoPlayerView(this, findViewById(R.id.video_player), path, 0).load();
                break;
            case 3:
                findViewById(R.id.audio_player).setVisibility(View.VISIBLE);
                new ChatViewHolder(this, findViewById(R.id.audio_player), path, 0).load();
                break;
            case 5:
                findViewById(R.id.pdf_player).setVisibility(View.VISIBLE);
                new PdfMessageView(this, findViewById(R.id.pdf_player), path).load();
                break;
            default:
                break;
        }
    }

    /**
     * The text, or for a form kast the form's view page filled with the entered data; then the
     * info source and call-back number when given.
     */
    void showBody() {
        final String content = kast.getString("msgContent");
        long formId = kast.getLong("formid");
        // A form id of 0 means the kast is plain text. Otherwise msgContent holds the data entered
        // into the form.
        if (formId == 0) {
            ((TextView) findViewById(R.id.pk_content)).setText(content);
        } else {
            findViewById(R.id.pk_content).setVisibility(View.GONE);
            final FormView formView = (FormView) findViewById(R.id.pk_form);
            formView.setVisibility(View.VISIBLE);
            formView.setCallBack(new JsBridge.JsCallback() {
                @Override
                public void onPageFinished() {
                    // setFormData must wait until the page has finished loading. post() runs it on
                    // the UI thread after this callback returns.
                    formView.post(new Runnable() {
                        @Override
                        public void run() {
                            formView.setFormData(content, true);
                        }
                    });
                }

                // The preview is read-only, so media requests, data and validation results are
                // ignored.
                @Override
                public void onMediaSelected(int requestCode, String pagename) {
                }

                @Override
                public void onData(String response) {
                }

                @Override
                public void onValidation(boolean isValdated) {
                }
            });
            // The callback is set before the form loads, so it is in place when the page finishes.
            // A form that is not in the database leaves the form view blank.
            Cursor form = new KastDatabase(this).getForm(formId);
            if (form.moveToFirst()) {
                formView.loadForm(form.getString(form.getColumnIndex("ViewHtmlDataBody")), true);
            }
            form.close();
        }
        String infoSource = kast.getString("infoSourceURL");
        if (!infoSource.isEmpty()) {
            TextView infoView = (TextView) findViewById(R.id.pk_infosource);
            infoView.setText(infoSource);
            infoView.setVisibility(View.VISIBLE);
        }
        String callback = kast.getString("callbackNo");
        if (!callback.isEmpty()) {
            TextView callbackView = (TextView) findViewById(R.id.pk_callback);
            // For example, callbackcc 91 and callbackNo 5550100 are shown as "+91 5550100" inside
            // the preview_callback text.
            callbackView.setText(getString(R.string.preview_callback, "+" + kast.getString("callbackcc") + " " + callback));
            callbackView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow only closes the preview, which returns to the screen underneath.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
