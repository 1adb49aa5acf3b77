package com.telbeto.limekast.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.base.BaseActivity;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.RegistrationClient;
import com.telbeto.limekast.core.SettingsStore;
import com.telbeto.limekast.core.database.UserProfile;
import com.telbeto.limekast.media.FormSyncTask;
import com.telbeto.limekast.media.JsBridge;
import com.telbeto.limekast.views.FormView;

/**
 * The user's profile: the verified name, number and e-mail, and the profile form of the user's
 * role. Saving sends the form data to the server and clears the profile's update request; opened
 * from the router (FromPending), it then routes on.
 */
public class ProfileActivity extends BaseActivity {

    /** Who opened the screen: the router at start (Flash) or the settings list. */
    public enum LaunchSource { Flash, Settings }

    RegistrationClient settings = LKApp.instance.settings;
    FormView formView;
    Handler handler = new Handler();
    /** The form field asking for media, and its media type (1 image, 2 video, 3 audio, 4 document). */
    String pendingPath;
    int pendingRequestType;

    /** The user's profile form changed (LKAPP.PROFILE.FORM.CHANGE): it is shown anew. */
    BroadcastReceiver formReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            settings.prepareProfile();
            if (settings.formId != 0) {
                formView.setCallBack(new FormCallback());
                showForm();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_activity_profile);
        // From the settings list the screen is left with Up; at start it is a step of the router.
        if (LaunchSource.Settings.toString().equals(getIntent().getStringExtra("FROM"))) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        UserProfile profile = settings.profile;
        ((TextView) findViewById(R.id.profile_name)).setText(profile.fullName);
        ((TextView) findViewById(R.id.profile_mobile)).setText(profile.mobile.isEmpty() ? "" : "+" + profile.countryCode + " " + profile.mobile);
        ((TextView) findViewById(R.id.profile_email)).setText(profile.email);
        findViewById(R.id.profile_notice).setVisibility(profile.updateRequired ? View.VISIBLE : View.GONE);

        settings.prepareProfile();
        formView = (FormView) findViewById(R.id.profile_form);
        if (settings.formId != 0) {
            formView.setCallBack(new FormCallback());
            showForm();
        }
        if (settings.formId != 0 || profile.updateRequired) {
            findViewById(R.id.profile_save).setVisibility(View.VISIBLE);
            findViewById(R.id.profile_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (settings.formId != 0) {
                        formView.submit();
                    } else {
                        saveProfile(null);
                    }
                }
            });
        }
        registerReceiver(formReceiver, new IntentFilter("LKAPP.PROFILE.FORM.CHANGE"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(formReceiver);
        super.onDestroy();
    }

    /**
     * Loads the role's form for editing. A form whose bodies are still links is downloaded
     * first, and shown when the download is done.
     */
    void showForm() {
        String html = "", viewHtml = "", fieldsXml = "", formName = "", thumbnail = "";
        Cursor cursor = new ConfigLoader(this).getForm(settings.formId);
        if (cursor.moveToFirst()) {
            html = cursor.getString(cursor.getColumnIndex("HtmlDataBody"));
            viewHtml = cursor.getString(cursor.getColumnIndex("ViewHtmlDataBody"));
            fieldsXml = cursor.getString(cursor.getColumnIndex("XmlDataField"));
            formName = cursor.getString(cursor.getColumnIndex("FormName"));
            thumbnail = cursor.getString(cursor.getColumnIndex("FormThumbnail"));
        }
        cursor.close();

        if (!html.startsWith("http") && !viewHtml.startsWith("http") && !fieldsXml.startsWith("http")) {
            formView.setVisibility(View.VISIBLE);
            formView.loadForm(html, false);
        } else {
            Bundle form = new Bundle();
            form.putLong("formid", settings.formId);
            form.putString("formhtml", html);
            form.putString("viewhtml", viewHtml);
            form.putString("formfieldsxml", fieldsXml);
            form.putString("formname", formName);
            form.putString("formthumbnail", thumbnail);
            new FormSyncTask(form, new FormSyncTask.Callback() {
                @Override
                public void onFormDownloaded(long formId) {
                    if (formId == settings.formId) {
                        showForm();
                    }
                }
            }, this);
        }
    }

    /**
     * The form's answers: the stored data is filled in once the page is loaded; a valid form is
     * asked for its data, which is then saved.
     */
    class FormCallback implements JsBridge.JsCallback {
        @Override
        public void onPageFinished() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!settings.formData.isEmpty()) {
                        formView.setFormData(settings.formData, false);
                    }
                }
            });
        }

        /**
         * A media field asks for its file: picked by type (the request code), then uploaded
         * through its editor (request code 5), whose URL goes back to the field.
         */
        @Override
        public void onMediaSelected(final int type, String field) {
            pendingPath = field;
            pendingRequestType = type;
            if (type < 1 || type > 4) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Uri[] media = {MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI};
                    startActivityForResult(type == 4 ? new Intent(ProfileActivity.this, DocBrowserActivity.class)
                            : new Intent(Intent.ACTION_PICK, media[type - 1]), type);
                }
            });
        }

        @Override
        public void onData(final String response) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    saveProfile(response);
                }
            });
        }

        @Override
        public void onValidation(boolean isValdated) {
            if (isValdated) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        formView.getDataAsync();
                    }
                });
            }
        }
    }

    /**
     * Stores the form data (null: no form), sends it to the server and marks the profile
     * complete; the router then decides the next screen when the profile was a step of it.
     */
    void saveProfile(String formData) {
        if (formData != null) {
            settings.formData = formData;
            settings.formSynced = false;
            settings.update();
            settings.profile.formData = formData;
            new FormSyncTask(LKApp.instance, settings.formId, formData);
        }
        settings.profile.updateRequired = false;
        settings.profile.save();
        if (getIntent().getBooleanExtra("FromPending", false)) {
            new SettingsStore(this).routeToMainScreen();
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == 5) {
            formView.setMediaResult(data.getStringExtra("url"), pendingRequestType, pendingPath);
        } else if (requestCode >= 1 && requestCode <= 4) {
            // a document comes as its URI; picked media by its file path (the URI's path when the provider gives none)
            String media = requestCode == 4 ? data.getData().toString() : data.getData().getPath();
            Cursor cursor = requestCode == 4 ? null
                    : getContentResolver().query(data.getData(), new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                media = cursor.moveToFirst() ? cursor.getString(0) : media;
                cursor.close();
            }
            Class<?>[] editors = {ImageEditorActivity.class, VideoEditorActivity.class, AudioEditorActivity.class, ChatPDFEditorActivity.class};
            Intent editor = new Intent(this, editors[requestCode - 1]);
            editor.putExtra("selectedmedia", media);
            editor.putExtra("formId", settings.formId);
            editor.putExtra("deviceId", settings.deviceId);
            startActivityForResult(editor, 5);
        }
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
