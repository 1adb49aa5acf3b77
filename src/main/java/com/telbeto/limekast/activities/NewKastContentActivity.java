/*
 * Builds, edits and submits a channel post to the server as a multipart POST. A post is either a
 * kast (title, body text or form data, optional media, callback and source fields) or a poll
 * (question, two to five options, close time and result settings). onCreate lays out the views,
 * fixes the kast type from the channel arguments, restores saved media, applies any pending share
 * intent, and then either loads a stored kast for editing or picks a channel form. Request codes 1
 * to 5 attach media to the post itself, while 6 to 10 serve form fields, whose picks pass through
 * an editor activity before the form gets the result. Publishing runs onKastButtonClicked, a
 * bundle builder, submitOrNext and validateKast, then class/state selection and the author or
 * schedule check, and ends in submitKast. mediaPath, mediaType, formId, kastServerId and
 * pendingBundle carry state between these steps, and the static activeInstance lets the date and
 * time picker fragments update pollCloseDate.
 */
package com.telbeto.limekast.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.base.BaseActivity;
import com.telbeto.limekast.core.database.KastDatabase;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.RegistrationClient;
import com.telbeto.limekast.helpers.ClassStateChooser;
import com.telbeto.limekast.helpers.KastAuthorCheck;
import com.telbeto.limekast.listeners.ScheduleListener;
import com.telbeto.limekast.media.ChatMediaManager;
import com.telbeto.limekast.media.JsBridge;
import com.telbeto.limekast.models.ChannelForm;
import com.telbeto.limekast.models.CountryCode;
import com.telbeto.limekast.views.ChatViewHolder;
import com.telbeto.limekast.views.FormView;
import com.telbeto.limekast.views.ImagePlayer;
import com.telbeto.limekast.views.LKDonutProgress;
import com.telbeto.limekast.views.PdfMessageView;
import com.telbeto.limekast.views.VideoPlayerView;
import com.joanzapata.iconify.widget.IconTextView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.soundcloud.android.crop.Crop;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

public class NewKastContentActivity extends BaseActivity implements ClassStateChooser.ClassStateListener, ScheduleListener {

    /**
     * Loaded from the font asset in onCreate before setupViews runs, because setupViews applies it
     * to the attach, remove and poll option buttons; calling setupViews earlier would set a null
     * typeface.
     */
    public Typeface iconTypeface;
    /**
     * Null until setupViews sets it to three days ahead, rounded down to a quarter hour; the
     * picker fragments replace it, and buildPollBundle, validateKast and submitKast read it, so
     * those must not run before setupViews.
     */
    public Date pollCloseDate;
    /**
     * Toggled by the more-options button; true means the optional fields layout is visible and the
     * button shows the down arrow.
     */
    public boolean moreOptionsExpanded = false;
    /**
     * Set by onKastTypeChanged; submitKast uses it to pick the submit URL and parameter set, and
     * the preview and publish handlers use it to pick buildKastBundle or buildPollBundle.
     */
    public int kastType = 1;        // 1= kast, 2=poll,
    /**
     * Kept in step with the visible option rows by the add and remove handlers; buildPollBundle
     * and validateKast include options 3 to 5 only when this count reaches them.
     */
    public int pollOptionCount = 2; // starting 2 min - 5 max
    /**
     * Absolute path of the attached file, or in edit mode the stored media URL taken from the
     * database; an empty string means nothing is attached.
     */
    public String mediaPath = "";
    /**
     * Values written in this class are 0 for none, 1 image, 2 video, 3 audio and 5 PDF; the remove
     * handler, the size limits in validateKast and onSaveInstanceState all switch on it.
     */
    public int mediaType = 0;
    /**
     * Self reference so anonymous listeners and response handlers can pass the activity without
     * writing NewKastContentActivity.this.
     */
    public AppCompatActivity activity = this;
    /**
     * Arguments passed under the "intentparam" extra; channel ids, names, channelType, kastType
     * and author settings are read from it throughout, and onCreate reads it before anything else
     * uses it.
     */
    public Bundle channelArgs;
    /**
     * Shared settings object that supplies deviceId, submit URLs, basic-auth credentials, editor
     * defaults, toasts and the busy state.
     */
    RegistrationClient registrationClient = LKApp.instance.settings;
    /**
     * Percentage last reported by onProgress; onFailure treats a value of 100 or more as a
     * completed upload.
     */
    int uploadProgress = 0;
    /**
     * Counts taps on the upload cancel button across submits; taps one to three cancel the
     * request, any later tap is ignored.
     */
    int cancelCount = 0;
    /**
     * Preview for an attached image; the crop and camera results call setImage on it, so one of
     * showImage, handleSharedImage or restoreMediaState must have created it first.
     */
    ImagePlayer imagePlayer;

    /**
     * Field value and type recorded in onMediaSelected when a form asks for media; case 10 of
     * onPickResult hands them back to the form with the editor's URL so the result lands in the
     * right field.
     */
    String optionValue = "";
    int optionType = 0;

    /**
     * Editor details, filled from registrationClient for a new kast or from the stored row when
     * editing; buildChannelBundle copies them and submitKast sends them only for channel type 7.
     */
    String editorId = "";
    String editorCountryCode = "";
    String editorEmail = "";
    String editorMobile = "";
    int editorType = 0;

    /**
     * Created anew by each submitKast call; the cancel button uses it, which only works after a
     * submit has started.
     */
    AsyncHttpClient httpClient;
    /**
     * Server id of the kast being edited, 0 for a new one; a nonzero value skips class/state
     * selection and skips re-uploading media whose path is an http URL.
     */
    long kastServerId = 0;
    /**
     * 0 means the body comes from the plain text field; any other value means a FormView supplies
     * the body through its callbacks.
     */
    long formId = 0;
    /**
     * Dial code of the spinner's current country, written by the selection listener and copied
     * into both bundle builders as "callbackcc".
     */
    String callbackCountryCode;

    FormView formView;
    /**
     * Main-looper handler created lazily in onFormSelected; the form callbacks post their UI work
     * through it.
     */
    Handler uiHandler = null;
    /**
     * Set when preview is tapped on a form kast so that onData opens the preview instead of
     * submitting, then cleared.
     */
    boolean previewPending = false;
    Spinner countrySpinner;
    /**
     * Bundle waiting for class/state ids and the schedule choice; submitOrNext sets it and
     * onClassStateSelected, submitToServer and onScheduleSet continue with it.
     */
    Bundle pendingBundle;
    /**
     * Stored form data of the kast being edited, pushed back into the form once its page has
     * loaded.
     */
    String descriptionText;

    /**
     * Set in onCreate; the static picker fragments cannot reach the activity any other way, so
     * they read and write pollCloseDate through this reference.
     */
    static NewKastContentActivity activeInstance;

    // returns path to media file copied to app user file storage
    private String copyMediaToAppStorage(Uri data) {
        // The new name is the current time in milliseconds followed by the last URI path segment.
        // For a content URI whose path is "/external/images/media/42" the name becomes
        // "<millis>42", which has no dot, so the real file path is looked up instead. Returns ""
        // when no path can be found or the copy fails, and callers treat "" as no attachment.
        String fullPath;

        String[] src = data.getPath().split("/");
        String fileName = System.currentTimeMillis() + src[src.length - 1];

        // no extension in the uri path, take the file name from the real path
        if (!fileName.contains(".")) {

            // getRealPathFromUri returns "" on any failure, which ends here with a toast and no
            // copy.
            String path = getRealPathFromUri(data);

            if (path.isEmpty()) {
                registrationClient.showToast(getString(R.string.toast_mediaformatnot), Toast.LENGTH_SHORT);
                return "";
            } else {
                String[] keys = path.split("/");
                fileName = System.currentTimeMillis() + keys[keys.length - 1];
            }
        }

        // Same folder that cropImage writes into and that clearTempFiles and
        // clearTempFilesAndFinish empty, so the copy is removed when the screen closes.
        String tempPathName = getApplicationContext().getFilesDir() + "/LK/imageprocesser/" + fileName;

        try {
            // mkdirs also creates the parent LK folder when it is missing.
            File photofile = new File(getApplicationContext().getFilesDir() + "/LK/imageprocesser");
            if (!photofile.exists()) {
                photofile.mkdirs();
            }

            ContentResolver resolver = getContentResolver();
            // openInputStream can throw for an unreadable URI; the catch below turns that into an
            // empty result.
            InputStream inStream = resolver.openInputStream(data);

            // copy is success
            if (copyStream(inStream, new File(tempPathName))) {
                // copyStream closes the input stream and the output file on both success and
                // failure, so nothing stays open here.
                fullPath = tempPathName;
            } else {
                fullPath = "";
            }
        } catch (Exception e) {
            fullPath = "";
        }
        return fullPath;
    }

    // get actual file path of a content uri
    private String getRealPathFromUri(Uri contentUri) {
        // With no cursor from the resolver the URI's own path is returned; otherwise the DATA
        // column of the first row is read. Any exception while querying or reading yields "".
        String result = "";
        try {
            ContentResolver resolver = this.activity.getContentResolver();
            Cursor cursor = resolver.query(contentUri, null, null, null, null);
            if (cursor == null) {
                result = contentUri.getPath();
            } else {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                result = cursor.getString(idx);
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    // Process results from media pickers started by the form
    private void onPickResult(int requestCode, int resultCode, Intent data) {

        // Handles picks made for form fields. Codes 6 to 9 resolve a file path (9 keeps the URI
        // string) and open the matching editor activity with request code 10; code 10 is the
        // editor's result and goes back into the form.
        Uri selectedMedia;
        Intent editorIntent;
        // Server channel id forwarded to each editor together with the form id and device id.
        long channelId = channelArgs.getLong("serverChannelID");

        // if no error, process media for upload
        if (resultCode == RESULT_OK) {
            // A successful result without an Intent carries nothing to attach and is dropped.
            if (data == null) return;
            switch (requestCode) {
                case 6: // image picked
                    // Both branches read the DATA column of the picked item and fall back to the
                    // URI path when the resolver gives no cursor.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                        selectedMedia = data.getData();

                        // MEDIA GALLERY
                        String selectedImagePath = "";
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};

                        Cursor cursor = this.getContentResolver().query(selectedMedia,
                                filePathColumn, null, null, null);
                        if (cursor != null) {
                            cursor.moveToFirst();

                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            String picturePath = cursor.getString(columnIndex);

                            cursor.close();
                            selectedImagePath = picturePath;

                        } else {
                            selectedImagePath = selectedMedia.getPath();
                        }

                        editorIntent = new Intent(NewKastContentActivity.this, ImageEditorActivity.class);
                        editorIntent.putExtra("selectedmedia", selectedImagePath);
                        editorIntent.putExtra("formId", formId);
                        editorIntent.putExtra("channelId", channelId);
                        editorIntent.putExtra("deviceId", registrationClient.deviceId);

                        // Request code 10 makes the editor's result come back through case 10
                        // below.
                        startActivityForResult(editorIntent, 10);

                    } else {
                        selectedMedia = data.getData();

                        String selectedImagePath = "";
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};

                        Cursor cursor = this.getContentResolver().query(selectedMedia,
                                filePathColumn, null, null, null);
                        if (cursor != null) {
                            cursor.moveToFirst();

                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            String picturePath = cursor.getString(columnIndex);

                            cursor.close();
                            selectedImagePath = picturePath;

                        } else {
                            selectedImagePath = selectedMedia.getPath();

                        }

                        //start image editor
                        editorIntent = new Intent(NewKastContentActivity.this, ImageEditorActivity.class);
                        editorIntent.putExtra("selectedmedia", selectedImagePath);
                        editorIntent.putExtra("formId", formId);
                        editorIntent.putExtra("channelId", channelId);
                        editorIntent.putExtra("deviceId", registrationClient.deviceId);
                        startActivityForResult(editorIntent, 10);
                    }
                    break;

                case 7: // video picked
                    // Same path lookup as images, using the video DATA column.
                    selectedMedia = data.getData();

                    //start video editor
                    String selectVideoPath = "";
                    String[] videoFilePathColumn = {MediaStore.Video.Media.DATA};
                    Cursor videoCursor = this.getContentResolver().query(selectedMedia,
                            videoFilePathColumn, null, null, null);
                    if (videoCursor != null) {
                        videoCursor.moveToFirst();
                        int columnIndex = videoCursor.getColumnIndex(videoFilePathColumn[0]);
                        String videoPath = videoCursor.getString(columnIndex);
                        videoCursor.close();
                        selectVideoPath = videoPath;
                    } else {
                        selectVideoPath = selectedMedia.getPath();
                    }

                    // VideoEditorActivity receives the same extras as the image editor, only the
                    // activity differs.
                    Intent videoEditorIntent = new Intent(NewKastContentActivity.this, VideoEditorActivity.class);
                    videoEditorIntent.putExtra("selectedmedia", selectVideoPath);
                    videoEditorIntent.putExtra("formId", formId);
                    videoEditorIntent.putExtra("channelId", channelId);
                    videoEditorIntent.putExtra("deviceId", registrationClient.deviceId);

                    startActivityForResult(videoEditorIntent, 10);

                    break;

                case 8: // audio picked
                    selectedMedia = data.getData();
                    String selectAudioPath = "";
                    String[] audioFilePathColumn = {MediaStore.Audio.Media.DATA};
                    Cursor audioCursor = this.getContentResolver().query(selectedMedia,
                            audioFilePathColumn, null, null, null);
                    if (audioCursor != null) {
                        audioCursor.moveToFirst();
                        int columnIndex = audioCursor.getColumnIndex(audioFilePathColumn[0]);
                        String audioPath = audioCursor.getString(columnIndex);
                        audioCursor.close();
                        selectAudioPath = audioPath;
                    } else {
                        selectAudioPath = selectedMedia.getPath();
                    }

                    //start audio editor
                    Intent audioEditorIntent = new Intent(NewKastContentActivity.this, AudioEditorActivity.class);
                    audioEditorIntent.putExtra("selectedmedia", selectAudioPath);
                    audioEditorIntent.putExtra("formId", formId);
                    audioEditorIntent.putExtra("channelId", channelId);
                    audioEditorIntent.putExtra("deviceId", registrationClient.deviceId);
                    startActivityForResult(audioEditorIntent, 10);
                    break;

                case 9: // pdf picked

                    // The PDF keeps the full URI string instead of a resolved file path.
                    String pdfPath = data.getData().toString();
                    Intent pdfEditorIntent = new Intent(NewKastContentActivity.this, ChatPDFEditorActivity.class);
                    pdfEditorIntent.putExtra("selectedmedia", pdfPath);
                    pdfEditorIntent.putExtra("formId", formId);
                    pdfEditorIntent.putExtra("channelId", channelId);
                    pdfEditorIntent.putExtra("deviceId", registrationClient.deviceId);
                    startActivityForResult(pdfEditorIntent, 10);

                    break;

                case 10: // editor finished

                    // restore the selected file
                    String url = data.getStringExtra("url");
                    // "url" is whatever the editor returned; optionType and optionValue from
                    // onMediaSelected tell the form which field receives it.
                    formView.setMediaResult(url, optionType, optionValue);

                    break;

                default:
                    break;

            }
        }
    }

    // process results for image cropping
    private void onCropResult(int resultCode, Intent result) {
        // The crop output URI is reduced to its file name and rebuilt under getFilesDir. For an
        // output ending in "/LK/imageprocesser/123.jpeg" the name is "123.jpeg" and the preview,
        // mediaPath and size label all use the rebuilt absolute path.
        if (resultCode == RESULT_OK) {

            //Name of cropped image
            String cropped = Crop.getOutput(result).toString();
            String parts[];
            String newImageName;

            parts = cropped.split("/LK/imageprocesser/");
            newImageName = parts[parts.length - 1];

            String tempPathName = getFilesDir() + "/LK/imageprocesser/" + newImageName;

            // Load image media preview
            imagePlayer.setImage(tempPathName, false, "");

            // final media path
            mediaPath = tempPathName;

            // The size label reads the file length now, after the crop wrote it.
            File file1 = new File(mediaPath);
            ((TextView) findViewById(R.id.newk_mediasizeinfo)).setText(formatSize(file1.length()));

        } else if (resultCode == Crop.RESULT_ERROR) {
            // Crop errors only toast; mediaPath keeps its previous value.
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    //------------------video picker and processing event block start........
    public void openVideoPicker() {
        Intent videoPickerIntent;
        // Form-field video pick; request code 7 routes the result to onPickResult, unlike the
        // attach button's code 2.
        videoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(videoPickerIntent, 7);
    }

    //Image selection block start.......
    public void openImagePicker() {
        Intent photoPickerIntent;
        // Request code 6 routes the result to onPickResult; the attach button uses 1 for the
        // post's own image.
        photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoPickerIntent, 6);
    }

    // pdf block
    public void openDocBrowser() {
        Intent pdfPickerIntent;
        // DocBrowserActivity result returns under code 9, handled as a form-field PDF.
        pdfPickerIntent = new Intent(NewKastContentActivity.this, DocBrowserActivity.class);
        startActivityForResult(pdfPickerIntent, 9);
    }

    public void openAudioPicker() {
        Intent audioPickerIntent;
        // Request code 8 sends the result to the audio case of onPickResult.
        audioPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(audioPickerIntent, 8);
    }

    // copy stream into file
    private boolean copyStream(InputStream input, File dest) {
        // Copies in 1 KiB chunks until read returns 0 or less. Both streams are closed, also when
        // an exception returns false.
        OutputStream output = null;
        try {
            output = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            int content = 0;
            // The buffer is reused, so only the count returned by each read is written.
            while ((content = input.read(buffer)) > 0) {
                output.write(buffer, 0, content);
            }

            output.close();
            input.close();
            return true;
        } catch (Exception e) {
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (IOException closeError) {
            }
            return false;
        }
    }

    private void showPdf(String filePath) {
        // Shows the PDF in the pdf_player view, which handlePdfResult has made visible.
        new PdfMessageView(NewKastContentActivity.this, findViewById(R.id.pdf_player), filePath).load();
    }

    // start activity to crop image
    private void cropImage(Uri source) {

        // mkdir creates one level only, so LK is created before LK/imageprocesser.
        File file = new File(getFilesDir() + "/LK");
        if (!file.exists())
            file.mkdir();

        file = new File(getFilesDir() + "/LK/imageprocesser");
        if (!file.exists())
            file.mkdir();


        // The crop output name is the current time in milliseconds with a .jpeg suffix, kept in
        // the temp folder that the clean-up methods empty.
        Uri cropOutput = Uri.fromFile(new File(getFilesDir() + "/LK/imageprocesser", Long.toString(System.currentTimeMillis()) + ".jpeg"));
        ChatMediaManager cmgr = new ChatMediaManager(this.activity);
        // The source is replaced by the compressed copy, so the crop works on the compressed
        // image.
        source = cmgr.compressImageForUpload(source, false);

        // The crop activity reports back with Crop.REQUEST_CROP, which onActivityResult sends to
        // onCropResult.
        Crop.of(source, cropOutput).start(NewKastContentActivity.this);

    }

    // show image
    private void showImage(String filePath) {

        // Replaces any earlier imagePlayer, so crop and camera results after this update this
        // preview.
        imagePlayer = new ImagePlayer(NewKastContentActivity.this, findViewById(R.id.image_player), filePath);
        imagePlayer.load();
        // Edit mode and downloadable false set the preview up for a local file being attached
        // rather than one being received.
        imagePlayer.setEditMode(true);
        imagePlayer.downloadable = false;

    }

    //get actual media path
    private String getDataPath(Uri contentUri) {
        // Unlike the other lookups there is no fallback when the resolver returns no cursor: the
        // null cursor raises NullPointerException, which the inner catch of onActivityResult
        // absorbs.
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = this.getContentResolver().query(contentUri, proj, null, null, null);
            // getColumnIndexOrThrow throws IllegalArgumentException when the DATA column is
            // absent; the finally block still closes the cursor.
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // play audio
    private void showAudio(String filePath) {

        // Audio preview bound to the audio_player view; the shared-audio and restore paths
        // construct the same holder.
        new ChatViewHolder(NewKastContentActivity.this, findViewById(R.id.audio_player), filePath, 0).load();

    }

    // play video
    private void showVideo(String filePath) {

        // Video preview bound to the video_player view, also used by the shared-video and restore
        // paths.
        new VideoPlayerView(NewKastContentActivity.this, findViewById(R.id.video_player), filePath, 0).load();
    }

    // set media result - handle results back from cropping and player activity

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {

        // A request code can match the switch and then the Crop and attach checks below, so each
        // block tests its own codes. Failures in the media blocks are caught and printed so a bad
        // picker result leaves the screen as it was.
        try {
            super.onActivityResult(requestCode, resultCode, result);

            switch (requestCode) {

                // media picked or edited for a form field
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:

                    // Codes 6 to 10 belong to form fields; onPickResult ignores results other than
                    // RESULT_OK.
                    onPickResult(requestCode, resultCode, result);
                    break;

                // form selection
                case 111:

                    if (resultCode == RESULT_OK) {

                        // FormSelectActivity returns the chosen ChannelForm under "fromItem"; an
                        // id of 0 means no form, which restores the plain body field.
                        ChannelForm channelForm = (ChannelForm) result.getExtras().get("fromItem");
                        if (channelForm.id == 0) {
                            clearFormSelection();
                        } else {
                            onFormSelected(channelForm);
                        }


                    } else {
                        // Leaving the form chooser without a choice closes this screen through
                        // onBackPressed, which also empties the temp folder.
                        this.onBackPressed();
                    }
                    break;
            }

            try {
                //send selected for cropping
                if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
                    // An image picked through the Crop library is compressed and then cropped
                    // before it becomes the attachment.
                    cropImage(result.getData());
                } else if (requestCode == Crop.REQUEST_CROP) {//handle cropping result =>
                    onCropResult(resultCode, result);
                }

                // Codes 1, 2, 3 and 5 come from the attach buttons in setupViews. Each shows its
                // player, hides the attach buttons, then its handler sets mediaPath and mediaType.
                if (requestCode == 1 || requestCode == 2 || requestCode == 3 || requestCode == 5) {
                    if (resultCode == RESULT_OK && result != null) {
                        switch (requestCode) {
                            case 1://image picked
                                findViewById(R.id.image_player).setVisibility(View.VISIBLE);
                                findViewById(R.id.newk_mediabtnparent).setVisibility(View.GONE);
                                handleImageResult(result);
                                break;

                            case 2://video picked
                                findViewById(R.id.video_player).setVisibility(View.VISIBLE);
                                findViewById(R.id.newk_mediabtnparent).setVisibility(View.GONE);
                                handleVideoResult(result);
                                break;

                            case 3://audio picked
                                findViewById(R.id.audio_player).setVisibility(View.VISIBLE);
                                findViewById(R.id.newk_mediabtnparent).setVisibility(View.GONE);
                                handleAudioResult(result);
                                break;

                            case 5://pdf picked
                                findViewById(R.id.pdf_player).setVisibility(View.VISIBLE);
                                findViewById(R.id.newk_mediabtnparent).setVisibility(View.GONE);
                                handlePdfResult(result);
                                break;

                            default:
                                break;


                        }
                        // The size label is filled after the handler has set mediaPath, using
                        // formatSize on the file length.
                        findViewById(R.id.mediainfo).setVisibility(View.VISIBLE);
                        File file = new File(mediaPath);
                        ((TextView) findViewById(R.id.newk_mediasizeinfo)).setText(formatSize(file.length()));
                    }

                } else if (requestCode == 4) {//capture image


                    // Code 4 is an image capture; the result either carries a content URI or only
                    // a Bitmap in the extras.
                    if (resultCode == RESULT_OK && result != null) {

                        Uri selectedImageUri = result.getData();
                        if (selectedImageUri == null) {//for some device data key not added in result, get real result from extra bundle

                            // The "data" extra holds a Bitmap; it is saved as PNG, where the
                            // quality value of 100 has no effect because PNG is lossless.
                            Bitmap imgBitmap = result.getExtras().getParcelable("data");

                            File photofile = new File(getApplicationContext().getFilesDir() +
                                    "/LK/imageprocesser");

                            if (!photofile.exists()) {
                                photofile.mkdirs();
                            }

                            // The file name is the current time in milliseconds with .png, in the
                            // same temp folder as crops and shared copies.
                            String filenamed = System.currentTimeMillis() + ".png";
                            String tempPathName = getApplicationContext().getFilesDir() + "/LK/imageprocesser/" + filenamed;

                            FileOutputStream out = null;
                            try {
                                out = new FileOutputStream(tempPathName);
                                imgBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                // imagePlayer must already exist; if it does not, the
                                // NullPointerException is caught and printed below and mediaPath
                                // is left unchanged.
                                imagePlayer.setImage(tempPathName, true, filenamed);
                                mediaPath = tempPathName; //update path
                                //remove all old temp files
                                for (File f : photofile.listFiles()) {
                                    // Every other file in the temp folder, including earlier crops
                                    // and shared copies, is deleted so only the new capture stays.
                                    if (!f.getName().equals(filenamed)) {
                                        f.delete();
                                    }
                                }

                                File file1 = new File(mediaPath);
                                ((TextView) findViewById(R.id.newk_mediasizeinfo)).setText(formatSize(file1.length()));

                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // The stream is closed and the Bitmap recycled only when the
                                // stream was opened.
                                try {
                                    if (out != null) {
                                        out.close();
                                        imgBitmap.recycle();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Return here so the URI branch below never runs for a Bitmap-only
                            // result.
                            return;
                        }

                        // With a URI present the file path comes from the DATA column through
                        // getDataPath.
                        String tempPathName = getDataPath(selectedImageUri);
                        imagePlayer.setImage(tempPathName, false, "");
                        // final media path
                        mediaPath = tempPathName;

                        File file = new File(mediaPath);
                        ((TextView) findViewById(R.id.newk_mediasizeinfo)).setText(formatSize(file.length()));

                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        } catch (Throwable error) {
            throw error;
        }
    }

    @Override
    public void onBackPressed() {
        // Back never uses the default behavior; it empties the temp folder and then finishes.
        clearTempFilesAndFinish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar up arrow takes the same path as back; super still runs afterwards and its
        // result is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                clearTempFilesAndFinish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handle shared text message
     */

    void handleSharedText(Intent intent) {
        // A null EXTRA_TEXT leaves the body field untouched.
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            ((EditText) findViewById(R.id.newk_bodytext)).setText(sharedText);
        }
    }


    /**
     * Handle shared image message
     */
    void handleSharedImage(Intent intent) {
        // The shared stream is copied into the private temp folder so later steps work with a
        // plain file path; a failed copy leaves mediaPath empty and nothing is attached.
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);

        if (stream != null) {

            //load image into player
            findViewById(R.id.image_player).setVisibility(View.VISIBLE);
            findViewById(R.id.newk_mediabtnparent).setVisibility(View.GONE);

            //copy to media folder
            mediaPath = copyMediaToAppStorage(stream);
            // The player is only built once the copy succeeded, since it needs a readable local
            // file.
            if (!mediaPath.isEmpty()) {
                mediaType = 1;
                imagePlayer = new ImagePlayer(NewKastContentActivity.this, findViewById(R.id.image_player), mediaPath);
                imagePlayer.load();
                findViewById(R.id.mediainfo).setVisibility(View.VISIBLE);
                File file = new File(mediaPath);
                ((TextView) findViewById(R.id.newk_mediasizeinfo)).setText(formatSize(file.length()));

                imagePlayer.downloadable = false;
                imagePlayer.setEditMode(true);
            }

        }
    }


    void handleSharedAudio(Intent intent) {
        // Same flow as a shared image, ending with mediaType 3 and an audio holder.
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);

        if (stream != null) {

            //show audio player
            findViewById(R.id.audio_player).setVisibility(View.VISIBLE);
            findViewById(R.id.newk_mediabtnparent).setVisibility(View.GONE);

            //copy to media folder
            mediaPath = copyMediaToAppStorage(stream);
            if (!mediaPath.isEmpty()) {

                // mediaType 3 is what the remove handler and onSaveInstanceState use to find the
                // audio player.
                mediaType = 3;
                new ChatViewHolder(NewKastContentActivity.this, findViewById(R.id.audio_player), mediaPath, 0).load();

                // show media info view
                findViewById(R.id.mediainfo).setVisibility(View.VISIBLE);
                File file = new File(mediaPath);
                ((TextView) findViewById(R.id.newk_mediasizeinfo)).setText(formatSize(file.length()));

            }

        }
    }


    void handleSharedVideo(Intent intent) {
        // Same flow as a shared image, ending with mediaType 2 and a video view.
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);

        if (stream != null) {

            //show video player
            findViewById(R.id.video_player).setVisibility(View.VISIBLE);
            findViewById(R.id.newk_mediabtnparent).setVisibility(View.GONE);

            //copy to media folder
            mediaPath = copyMediaToAppStorage(stream);
            if (!mediaPath.isEmpty()) {

                mediaType = 2;
                new VideoPlayerView(NewKastContentActivity.this, findViewById(R.id.video_player), mediaPath, 0).load();

                // show media info view
                findViewById(R.id.mediainfo).setVisibility(View.VISIBLE);
                File file = new File(mediaPath);
                ((TextView) findViewById(R.id.newk_mediasizeinfo)).setText(formatSize(file.length()));

            }

        }
    }

    public void handlePdfResult(Intent data) {

        // Unlike the other handlers, no resolver lookup is made: the path of the returned URI is
        // used directly as mediaPath.
        Uri returnUri = data.getData();
        mediaPath = returnUri.getPath();
        mediaType = 5;
        showPdf(mediaPath);


    }

    public void handleImageResult(Intent data) {

        // Get image result - FOR IMAGE ONLY
        Uri selectedImage = data.getData();
        // Reads the DATA column of the picked image; a null cursor or a missing column throws, and
        // the inner catch in onActivityResult absorbs it.
        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        // Get the cursor
        Cursor cursor = this.getContentResolver().query(selectedImage,
                filePathColumn, null, null, null);
        // Move to first row
        cursor.moveToFirst();

        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String imgDecodableString = cursor.getString(columnIndex);

        // mediaPath becomes the original gallery file, not a copy, so clearing the temp folder
        // does not touch it.
        mediaPath = imgDecodableString;
        mediaType = 1;

        cursor.close();

        showImage(mediaPath);

    }

    public void handleAudioResult(Intent data) {

        // get absolute path from picked media
        Uri selectedMedia;
        // Same lookup as handleImageResult with the audio DATA column; a null cursor throws and is
        // absorbed by the caller's catch.
        selectedMedia = data.getData();
        String audioPath = "";
        String[] audioFilePathColumn = {MediaStore.Audio.Media.DATA};

        Cursor audioCursor = this.getContentResolver().query(selectedMedia,
                audioFilePathColumn, null, null, null);
        audioCursor.moveToFirst();

        int aColumnIndex = audioCursor.getColumnIndex(audioFilePathColumn[0]);
        String pickedAudioPath = audioCursor.getString(aColumnIndex);


        audioPath = pickedAudioPath;
        mediaPath = audioPath;
        mediaType = 3;
        audioCursor.close();
        showAudio(audioPath);

    }

    public void handleShareActivity() {

        // check shared intent
        if (ShareActivity.sharedIntent != null) {

            // ShareActivity leaves the incoming Intent in a static field; it is read once and
            // cleared afterwards even when its type matched nothing, so a later screen does not
            // apply it again.
            Intent intent = ShareActivity.sharedIntent;

            String action = intent.getAction();
            String type = intent.getType();

            // Only ACTION_SEND with a MIME type is handled; "text/plain" must match exactly while
            // the media types match by prefix, such as "image/png".
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if ("text/plain".equals(type)) {
                    handleSharedText(intent); // Handle text being sent
                } else if (type.startsWith("image/")) {
                    handleSharedImage(intent); // Handle single image being sent
                } else if (type.startsWith("audio/")) {
                    handleSharedAudio(intent); // Handle audio being sent
                } else if (type.startsWith("video/")) {
                    handleSharedVideo(intent); // Handle video being sent
                }

            }

            // reset share activity
            ShareActivity.sharedIntent = null;
        }

    }

    public void handleVideoResult(Intent data) {
        // Get video result
        Uri selectedVideo = data.getData();
        // The Images DATA constant names the same column as the Video one, since both refer to
        // MediaStore.MediaColumns.DATA.
        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        // Get the cursor
        Cursor cursor = this.getContentResolver().query(selectedVideo,
                filePathColumn, null, null, null);
        // Move to first row
        cursor.moveToFirst();

        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String videoDecodableString = cursor.getString(columnIndex);

        mediaPath = videoDecodableString;
        mediaType = 2;

        cursor.close();
        // Load video media player
        showVideo(mediaPath);

    }

    public void setupKastType() {

        // This local shadows the kastType field and holds the channel's allowed type: 0 lets the
        // user choose, 1 or 2 force the type through onKastTypeChanged, which sets the field. Any
        // other value leaves the layout's defaults.
        int kastType = channelArgs.getInt("kastType", 0);
        if (kastType == 0) {// allow all type selection
            findViewById(R.id.radioparent).setVisibility(View.VISIBLE);

        } else if (kastType == 1) {// set kast and hide button
            // The radio group's listener is not used here; onKastTypeChanged is called directly
            // with the kast button id.
            onKastTypeChanged(((RadioGroup) findViewById(R.id.newk_optiongroup)), R.id.newk_rb_kast);
            findViewById(R.id.radioparent).setVisibility(View.GONE);

        } else if (kastType == 2) {// set poll and hide button

            onKastTypeChanged(((RadioGroup) findViewById(R.id.newk_optiongroup)), R.id.newk_rb_poll);
            findViewById(R.id.radioparent).setVisibility(View.GONE);

        }

    }

    public void setupViews() {

        ((Button) findViewById(R.id.newk_showpdfbtn)).setTypeface(iconTypeface);
        ((Button) findViewById(R.id.newk_showimagebtn)).setTypeface(iconTypeface);
        ((Button) findViewById(R.id.newk_showaudiobtn)).setTypeface(iconTypeface);
        ((Button) findViewById(R.id.newk_showvideobtn)).setTypeface(iconTypeface);
        ((Button) findViewById(R.id.newk_mediaremove)).setTypeface(iconTypeface);
        ((Button) findViewById(R.id.newk_polloptadd)).setTypeface(iconTypeface);
        ((Button) findViewById(R.id.newk_polloptremove)).setTypeface(iconTypeface);

        ((IconTextView) findViewById(R.id.newk_moreoptioninfosourceicon)).setText("{fa-info-circle}");
        ((IconTextView) findViewById(R.id.newk_moreoptioncallbackicon)).setText("{fa-phone}");
        ((IconTextView) findViewById(R.id.newk_moreoptionlocicon)).setText("{fa-map-marker}");

        // Default poll close is three days from now with minutes rounded down to a quarter hour.
        // For example 14:37 becomes 14:30; seconds and milliseconds are left as they are.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, 3);

        // These formatters use the device's default locale and time zone, as do the picker
        // fragments that later update the same buttons.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yyyy");
        SimpleDateFormat stf = new SimpleDateFormat("hh:mm a");
        SimpleDateFormat minf = new SimpleDateFormat("mm");

        pollCloseDate = new Date(cal.getTimeInMillis());

        // The minute read through the formatter equals the calendar's MINUTE field in the default
        // time zone.
        int mins = Integer.parseInt(minf.format(pollCloseDate));
        if (mins >= 45) {
            mins = 45;
        } else if (mins >= 30) {
            mins = 30;
        } else if (mins >= 15) {
            mins = 15;
        } else {
            mins = 0;
        }

        cal.set(Calendar.MINUTE, mins);
        // Re-created from the calendar because setting MINUTE does not change the earlier Date
        // object.
        pollCloseDate = new Date(cal.getTimeInMillis());

        ((Button) findViewById(R.id.newk_pollcloseddate)).setText(sdf.format(pollCloseDate));
        ((Button) findViewById(R.id.newk_pollclosedtime)).setText(
                stf.format(pollCloseDate));

        // Set radio button change event
        ((RadioGroup) findViewById(R.id.newk_optiongroup)).setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener() {
            // Any change of the radio group, including by touch, goes through onKastTypeChanged.
            public void onCheckedChanged(RadioGroup radioGroup, int radioButtonId) {
                onKastTypeChanged(radioGroup, radioButtonId);
            }
        });

        // Attach media
        // Set pdf click events
        findViewById(R.id.newk_showpdfbtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent pdfPickerIntent;
                pdfPickerIntent = new Intent(NewKastContentActivity.this, DocBrowserActivity.class);

                // Request code 5 marks the post's own PDF; the form-field PDF uses 9.
                startActivityForResult(pdfPickerIntent, 5);
            }
        });

        // Set image click events
        findViewById(R.id.newk_showimagebtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent photoPickerIntent;

                // Request code 1 marks the post's own image attachment in onActivityResult.
                photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                startActivityForResult(photoPickerIntent, 1);
            }
        });

        // Set audio click events
        findViewById(R.id.newk_showaudiobtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent audioPickerIntent;
                audioPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(audioPickerIntent, 3);
            }
        });

        // Set video click events
        findViewById(R.id.newk_showvideobtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent videoPickerIntent;
                videoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(videoPickerIntent, 2);

            }
        });

        // More option block - for more optional fields
        ((IconTextView) findViewById(R.id.newk_moreoptionbtn)).setText("{fa-arrow-circle-right} " + getString(R.string.kast_moreoption));
        // Tapping toggles the optional fields; the arrow icon in the label shows the current
        // state.
        findViewById(R.id.newk_moreoptionbtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (!moreOptionsExpanded) {
                    findViewById(R.id.newk_moreoptionlayout).setVisibility(View.VISIBLE);
                    ((IconTextView) findViewById(R.id.newk_moreoptionbtn)).setText("{fa-arrow-circle-down} " + getString(R.string.kast_moreoption));

                    moreOptionsExpanded = true;
                } else {
                    findViewById(R.id.newk_moreoptionlayout).setVisibility(View.GONE);
                    ((IconTextView) findViewById(R.id.newk_moreoptionbtn)).setText("{fa-arrow-circle-right} " + getString(R.string.kast_moreoption));

                    moreOptionsExpanded = false;
                }

            }
        });


        // Set remove media click events
        findViewById(R.id.newk_mediaremove).setOnClickListener(new View.OnClickListener() {
            // Hides the player that matches mediaType and shows the attach buttons again; video
            // and audio playback is stopped through the static players. The file on disk is left
            // in place, and mediaPath and mediaType reset to "" and 0.
            public void onClick(View v) {

                switch (mediaType) {

                    case 1:
                        findViewById(R.id.image_player).setVisibility(View.GONE);
                        findViewById(R.id.newk_mediabtnparent).setVisibility(View.VISIBLE);
                        break;

                    case 5://pdf
                        findViewById(R.id.pdf_player).setVisibility(View.GONE);
                        findViewById(R.id.newk_mediabtnparent).setVisibility(View.VISIBLE);
                        break;

                    case 2:

                        findViewById(R.id.video_player).setVisibility(View.GONE);
                        findViewById(R.id.newk_mediabtnparent).setVisibility(View.VISIBLE);

                        //stop video if playing
                        if (VideoPlayerView.player != null) {
                            // player and activeView are static in VideoPlayerView, so the check on
                            // player guards the call on activeView.
                            VideoPlayerView.activeView.stopPlayback();
                        }
                        break;

                    case 3:

                        findViewById(R.id.audio_player).setVisibility(View.GONE);
                        findViewById(R.id.newk_mediabtnparent).setVisibility(View.VISIBLE);
                        // Audio playback is stopped through the static ChatViewHolder fields
                        // before the view goes away.
                        if (ChatViewHolder.player != null) {
                            ChatViewHolder.current.stopPlayback();
                        }

                        break;

                    default:
                        break;
                }

                // Hide media info view
                findViewById(R.id.mediainfo).setVisibility(View.GONE);


                // and media path
                mediaPath = "";
                mediaType = 0;

            }
        });

        // Remove option for poll
        findViewById(R.id.newk_polloptremove).setOnClickListener(new View.OnClickListener() {
            // Hides the highest visible option row when three to five rows are shown, then
            // decrements the count. Example: with four rows, option 4 and its marker are hidden
            // and the count becomes 3.
            public void onClick(View v) {

                int input_id = 0;
                int option_btn_id = 0;

                if (pollOptionCount >= 3 && pollOptionCount <= 5) {

                    switch (pollOptionCount) {

                        case 5:
                            input_id = R.id.newk_polloption5;
                            findViewById(R.id.newk_polloptremove).setVisibility(View.VISIBLE);
                            findViewById(R.id.newk_polloptadd).setVisibility(View.VISIBLE);
                            option_btn_id = R.id.newk_pollb5;
                            break;

                        case 4:

                            input_id = R.id.newk_polloption4;

                            findViewById(R.id.newk_polloptremove).setVisibility(View.VISIBLE);
                            findViewById(R.id.newk_polloptadd).setVisibility(View.VISIBLE);
                            option_btn_id = R.id.newk_pollb4;

                            break;

                        case 3:
                            input_id = R.id.newk_polloption3;
                            // With three rows going down to two, the remove button is hidden
                            // because two is the minimum.
                            findViewById(R.id.newk_polloptremove).setVisibility(View.GONE);
                            findViewById(R.id.newk_polloptadd).setVisibility(View.VISIBLE);
                            option_btn_id = R.id.newk_pollb3;

                            break;

                        default:
                            break;
                    }
                    // hide removed option field
                    findViewById(option_btn_id).setVisibility(View.GONE);
                    findViewById(input_id).setVisibility(View.GONE);
                }

                // The counter is what buildPollBundle and validateKast read to decide which
                // options to use.
                pollOptionCount--;
            }
        });

        // Add option for poll
        findViewById(R.id.newk_polloptadd).setOnClickListener(new View.OnClickListener() {
            // Shows the next option row when two to four rows are visible, then increments the
            // count. Example: with two rows, option 3 appears and the count becomes 3; at four,
            // option 5 appears and the add button is hidden because five is the maximum.
            public void onClick(View v) {

                int input_id = 0;
                int option_btn_id = 0;

                if (pollOptionCount >= 2 && pollOptionCount <= 4) {

                    switch (pollOptionCount) {

                        case 4:
                            input_id = R.id.newk_polloption5;
                            option_btn_id = R.id.newk_pollb5;
                            findViewById(R.id.newk_polloptremove).setVisibility(View.VISIBLE);
                            findViewById(R.id.newk_polloptadd).setVisibility(View.GONE);

                            break;

                        case 3:

                            option_btn_id = R.id.newk_pollb4;
                            input_id = R.id.newk_polloption4;
                            findViewById(R.id.newk_polloptremove).setVisibility(View.VISIBLE);

                            break;

                        case 2:
                            option_btn_id = R.id.newk_pollb3;
                            input_id = R.id.newk_polloption3;
                            findViewById(R.id.newk_polloptremove).setVisibility(View.VISIBLE);
                            break;

                        default:
                            break;
                    }
                    // show extra click option field
                    findViewById(option_btn_id).setVisibility(View.VISIBLE);
                    findViewById(input_id).setVisibility(View.VISIBLE);

                }

                // The counter moves in step with the row just shown.
                pollOptionCount++;
            }
        });

        findViewById(R.id.newk_pollcloseddate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                //show date picker
                DialogFragment newFragment = new DatePickerFragment();
                // The fragment seeds itself from pollCloseDate and writes the chosen date back
                // through activeInstance.
                newFragment.show(getSupportFragmentManager(),
                        "datePicker");

            }
        });

        findViewById(R.id.newk_pollclosedtime).setOnClickListener(new View.OnClickListener() {
            // The time fragment rounds the chosen minute down to a quarter hour before writing
            // pollCloseDate.
            public void onClick(View v) {

                DialogFragment newFragment = new TimePickerFragment();
                newFragment.show(getSupportFragmentManager(),
                        "timePicker");

            }
        });

        findViewById(R.id.newk_preview).setOnClickListener(new View.OnClickListener() {
            // Playback is stopped first so the preview screen does not play over a running player.
            public void onClick(View v) {

                //stop audio and video if playing
                if (ChatViewHolder.player != null) {
                    ChatViewHolder.current.stopPlayback();
                }
                if (VideoPlayerView.player != null) {
                    VideoPlayerView.activeView.stopPlayback();
                }

                //show

                if (kastType == 1) {// kast | check if form post or normal

                    // A plain kast previews at once from buildKastBundle; a form kast has to fetch
                    // its data from the form first.
                    if (formId == 0) {

                        Bundle bundle = buildKastBundle();
                        Intent intent = new Intent(activity, PreviewKastActivity.class);
                        intent.putExtra("intentparam", bundle);
                        startActivity(intent);

                    } else {

                        formView.getDataAsync();
                        // The flag is set after getDataAsync returns; this is still in time
                        // because onData posts its work to the main looper, which cannot run until
                        // this click handler finishes.
                        previewPending = true;
                    }

                } else if (kastType == 2) {// poll

                    // Poll preview uses the poll bundle, including the option JSON built in
                    // buildPollBundle.
                    Bundle bundle = buildPollBundle();
                    Intent intent = new Intent(activity, PrviewPollActivity.class);
                    intent.putExtra("intentparam", bundle);
                    startActivity(intent);

                }

            }
        });

        // Publish
        findViewById(R.id.newk_kastit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All publish logic lives in onKastButtonClicked so that edit, form and poll paths
                // share one entry point.
                onKastButtonClicked();
            }
        });

        // Prevent dismiss
        findViewById(R.id.newk_upload).setOnClickListener(new View.OnClickListener() {
            // The empty listener makes the upload overlay clickable, so taps on it are consumed
            // and do not reach the views underneath.
            @Override
            public void onClick(View v) {

            }
        });

        findViewById(R.id.newk_cancelupload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The count is never reset, so it spans every submit made from this screen.
                cancelCount++;

                if (cancelCount <= 3) {
                    // Dismiss view
                    httpClient.cancelRequests(activity, true);
                    // Only cancels and hides the overlay; the busy state set by submitKast is left
                    // as it is.
                    findViewById(R.id.newk_upload).setVisibility(View.GONE);
                } else {
                    return;
                }

                registrationClient.showToast(getString(R.string.toast_kastcancelled), Toast.LENGTH_LONG);

            }
        });
    }

    //build channel args
    public Bundle buildChannelBundle(String description) {

        // Same keys as buildKastBundle, but the body is the description returned by the form, and
        // the editor fields come from this screen with editortype 1. onData uses it for form
        // kasts, for both preview and submit.
        Bundle bundle = new Bundle();
        bundle.putString("channelName", channelArgs.getString("channelName"));
        bundle.putString("channelHandle", channelArgs.getString("channelHandle"));
        bundle.putLong("serverChannelID", channelArgs.getLong("serverChannelID"));
        bundle.putLong("channelID", channelArgs.getLong("channelID"));
        bundle.putString("channelcategory", channelArgs.getString("channelcategory"));
        bundle.putString("channelIconURL", channelArgs.getString("channelIconURL"));
        bundle.putInt("subscriberAuthType", channelArgs.getInt("subscriberAuthType"));
        bundle.putInt("authorType", channelArgs.getInt("authorType"));

        // The title is passed raw; submitKast sanitizes it before sending.
        bundle.putString("msgTitle", ((EditText) findViewById(R.id.newk_title)).getText().toString());

        bundle.putString("msgContent", description);//from form or normal

        // Lowercased and trimmed the same way validateKast does before matching it as a web URL.
        bundle.putString("infoSourceURL", ((EditText) findViewById(R.id.newk_moreoptioninfosource)).getText().toString().toLowerCase().trim());
        bundle.putString("callbackNo", ((EditText) findViewById(R.id.newk_moreoptioncallback)).getText().toString());
        // May still be null when the spinner has not reported a selection.
        bundle.putString("callbackcc", callbackCountryCode);
        bundle.putString("selectedMediaFullPathName", mediaPath);
        bundle.putInt("mediaType", mediaType);

        // set coordinate - pending

        bundle.putString("locationLat", "");
        bundle.putString("locationLong", "");

        bundle.putLong("formid", formId);
        bundle.putString("editorvalue", editorId);
        bundle.putString("editorEmail", editorEmail);
        bundle.putString("editorCC", editorCountryCode);
        bundle.putString("editorMobile", editorMobile);
        bundle.putInt("editortype", 1);

        return bundle;

    }

    public String formatSize(long size) {
        // Integer division rounds down at each step. 1,536 bytes gives 1 Kb; 3,000,000 bytes gives
        // 2,929 Kb and then 2 Mb. Exactly 1,024 bytes or less gives "1 Kb", and 0 gives "unknown".
        String hrSize = null;

        if (size > 1024) {
            int sizeKb = (int) size / 1024;
            if (sizeKb >= 1024) {
                hrSize = (sizeKb / 1024) + " Mb";
            } else {
                hrSize = sizeKb + " Kb";
            }
        } else {
            if (size == 0) {
                hrSize = "unknown";
            } else {
                hrSize = "1 Kb";

            }
        }
        return hrSize;
    }

    protected void attachMedia(int messageType, int messageSubType, String mediaId, long channelId, long kastId,
                               String mediaFileUrl, int isPreview, int mediaSize, int mediaDuration) {

        // Used in edit mode to show media that is already stored, through
        // ChatMediaManager.showPlayer on the media parent view.
        ChatMediaManager chatMediaManager = new ChatMediaManager(this);
        chatMediaManager.showPlayer(this, findViewById(R.id.newk_mediaparent), messageType, messageSubType, mediaId, channelId, kastId,
                mediaFileUrl, isPreview, mediaSize, mediaDuration, null, false);


    }

    @Override
    public void onClassStateSelected(long classId, long stateId) {
        // Called by ClassStateChooser after submitOrNext has set pendingBundle; the chosen ids
        // travel in that bundle to submitKast.
        pendingBundle.putLong("clsid", classId);
        pendingBundle.putLong("stateid", stateId);
        // Continues with the author and schedule check, or submits at once for channel types 3 and
        // 6.
        submitToServer();


    }

    public void restoreMediaState(Bundle bundle) {

        // Reads the "mpBundle" that onSaveInstanceState writes, which exists only for mediaType 1,
        // 2 or 3. The media info row is shown for every restored type.
        mediaPath = bundle.getString("filepathname");
        mediaType = bundle.getInt("mediatype");

        if (mediaType == 2) {
            // Load video media view
            findViewById(R.id.video_player).setVisibility(View.VISIBLE);
            findViewById(R.id.newk_mediabtnparent).setVisibility(View.GONE);

            new VideoPlayerView(NewKastContentActivity.this, findViewById(R.id.video_player), mediaPath, 0).load();


        } else if (mediaType == 3) {
            // Load audio media view

            findViewById(R.id.audio_player).setVisibility(View.VISIBLE);
            findViewById(R.id.newk_mediabtnparent).setVisibility(View.GONE);


            // Audio is restored to the saved seek position and playing state only when a player
            // was loaded; otherwise it is loaded fresh.
            if (bundle.getInt("isplayerloaded") == 1) {

                new ChatViewHolder(NewKastContentActivity.this, findViewById(R.id.audio_player), mediaPath, 0).restore(true, bundle.getInt("seekto"), bundle.getInt("isplaying"));

            } else {

                new ChatViewHolder(NewKastContentActivity.this, findViewById(R.id.audio_player), mediaPath, 0).load();

            }

        } else if (mediaType == 1) {

            // load image into player
            findViewById(R.id.image_player).setVisibility(View.VISIBLE);
            findViewById(R.id.newk_mediabtnparent).setVisibility(View.GONE);

            imagePlayer = new ImagePlayer(NewKastContentActivity.this, findViewById(R.id.image_player), mediaPath);
            imagePlayer.load();
            //restore state
            imagePlayer.setEditMode(true);
            imagePlayer.downloadable = false;
        }

        //set media info
        findViewById(R.id.mediainfo).setVisibility(View.VISIBLE);
        // The size label is recalculated from the file on disk rather than saved.
        File file1 = new File(mediaPath);
        ((TextView) findViewById(R.id.newk_mediasizeinfo)).setText(formatSize(file1.length()));
    }

    public void submitKast(Bundle bundle, boolean sendNow, final Date schedule) {

        RequestParams params;
        String msgTitle, deviceId;

        // Called with pendingBundle by submitOrNext, submitToServer and onScheduleSet. It builds
        // the request parameters from the bundle and the class/state ids, shows the upload overlay
        // and posts; the response handlers either close the screen or restore it.
        deviceId = registrationClient.deviceId.toString();
        String channelId = Long.toString(channelArgs.getLong("serverChannelID"));
        // A string copy of the bundle's type that shadows the field; the poll branch parses it
        // back to an int.
        String mediaType = Integer.toString(bundle.getInt("mediaType"));

        int isLater = 0;
        String kastAt = "";

        // A scheduled kast sends its time in UTC. For example 18:30 local time at UTC+5:30 becomes
        // "…13:00:00".
        if (sendNow) {
            isLater = 0;
            kastAt = "";
        } else {
            isLater = 1;
            SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            kastAt = utcFormat.format(schedule);
        }

        // submit kast
        msgTitle = LKApp.instance.sanitizeText(bundle.getString("msgTitle"));


        final String url;

        // The kastType field, not the bundle, decides which submit URL and parameter set are used.
        if (this.kastType == 1) {
            url = registrationClient.kastSubmitUrl;
        } else {
            url = registrationClient.pollSubmitUrl;//for poll
        }

        params = new RequestParams();


        // Don't upload existing media
        if (!mediaPath.startsWith("http") || kastServerId == 0) {

            if (!bundle.getString("selectedMediaFullPathName").isEmpty()) {

                // The file comes from the mediaPath field, which onKastButtonClicked may already
                // have replaced with a compressed copy.
                File file1 = new File(mediaPath);
                try {
                    // A missing file is printed and the request goes on without the "file" part.
                    params.put("file", file1);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        params.put("deviceid", deviceId);
        params.put("channelid", channelId);
        // Kast fields; the title and body are passed through sanitizeText, the other values as the
        // bundle holds them.
        if (this.kastType == 1) {

            String myMsgContent = LKApp.instance.sanitizeText(bundle.getString("msgContent"));
            String myInfoSourcURL = bundle.getString("infoSourceURL");
            String myCallbackno = bundle.getString("callbackNo");
            String myCallbackcc = bundle.getString("callbackcc");
            String myLat = bundle.getString("locationLat");
            String myLog = bundle.getString("locationLong");

            params.put("msgtitle", msgTitle);
            params.put("msgbody", myMsgContent);
            params.put("creditsource", "");
            params.put("creditsourceurl", myInfoSourcURL);
            params.put("callbacknumber", myCallbackno);
            params.put("callbackcc", myCallbackcc);
            params.put("lat", myLat);
            params.put("log", myLog);
            // add schedule time
            params.put("is_kastlater", isLater);//0=now, 1 = send later
            params.put("schedule_time", kastAt);

            params.put("mediatype", mediaType);

            //Add form block
            params.put("formid", bundle.getLong("formid"));//submit form id

            // Only channel type 7 sends the editor details; other channels send an empty editor
            // value with type 0.
            if (channelArgs.getInt("channelType", 0) == 7) {//for channel type = 7 submit editor details

                params.put("editorvalue", bundle.getString("editorvalue"));
                params.put("editortype", bundle.getInt("editortype"));
                params.put("editorEmail", bundle.getString("editorEmail"));
                params.put("editorCC", bundle.getString("editorCC"));
                params.put("editorMobile", bundle.getString("editorMobile"));

            } else {
                params.put("editorvalue", "");
                params.put("editortype", 0);

            }
        } else {

            int isAnonymous, pollResultAnnoucementType, showParticipantCount;

            // Bundle ints that were never put come back as 0, for example when no result
            // announcement radio was checked.
            isAnonymous = bundle.getInt("isAnonymous");
            showParticipantCount = bundle.getInt("showParticipantCount");
            pollResultAnnoucementType = bundle.getInt("resultAnnoucement");

            String pollOptionJson = bundle.getString("optionJString");
            String pollCloseOn = bundle.getString("pollCloseOn");

            params.put("question", msgTitle);
            params.put("polloptions", pollOptionJson);
            SimpleDateFormat expiryFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            expiryFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The expiry comes from the pollCloseDate field in UTC, not from the local-time
            // "pollCloseOn" string in the bundle.
            params.put("expirydate", expiryFormat.format(pollCloseDate));

            params.put("polltype", pollResultAnnoucementType);
            params.put("showcount", showParticipantCount);
            params.put("isanonyms", isAnonymous);
            // add schedule time
            params.put("is_kastlater", isLater);//0=now, 1 = send later
            params.put("schedule_time", kastAt);
            params.put("mediatype", Integer.parseInt(mediaType));

        }

        // Ids stay 0 when class/state selection was skipped, as for edits and channel type 7.
        params.put("clsid", pendingBundle.getLong("clsid",0));
        params.put("stateid", pendingBundle.getLong("stateid",0));


        // A nonzero kastid makes this request update an existing kast.
        params.put("kastid", kastServerId);//submit kast id
        params.put("cratenew", 0);

        // A new client per submit; the cancel button cancels requests through whichever client
        // this call created.
        httpClient = new AsyncHttpClient();
        httpClient.setBasicAuth(registrationClient.authUser, registrationClient.authPassword);
        // Busy is cleared again in every response branch; a cancel tap does not clear it.
        registrationClient.setBusy(activity, true);

        // The overlay is shown with progress reset before the request starts.
        findViewById(R.id.newk_upload).setVisibility(View.VISIBLE);
        final LKDonutProgress lkDonutProgress = (LKDonutProgress) findViewById(R.id.newk_donut_progress);
        lkDonutProgress.setProgress(0);

        // With exactly three cancels used, the next tap would make the count 4, which the cancel
        // handler ignores, so the button turns red.
        if (cancelCount == 3) {
            ((IconTextView) findViewById(R.id.newk_cancelupload)).setTextColor(Color.RED);
            findViewById(R.id.newk_cancelupload).invalidate();
        }

        httpClient.post(activity, url.toString(), params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Default success message, replaced by the server's StatusText when present.
                String msg = activity.getResources().getString(R.string.kast_submit_dialog_msg);

                try {
                    String responseString = null;
                    responseString = new String(response, "UTF-8");
                    JSONObject jsonObject = new JSONObject(responseString);
                    // A false StatusValue keeps the screen open for another try and clears temp
                    // files except the attachment, which clearTempFiles keeps.
                    boolean isSuccess = jsonObject.getBoolean("StatusValue");

                    // if error return false flag
                    if (!isSuccess) {
                        registrationClient.showToast(getString(R.string.toast_errorsubmit), Toast.LENGTH_LONG);
                        registrationClient.setBusy(activity, false);
                        findViewById(R.id.newk_upload).setVisibility(View.GONE);
                        clearTempFiles();

                        return;

                    } else {
                        msg = jsonObject.optString("StatusText", msg);
                    }

                } catch (Exception e) {
                    // A response that is not valid JSON is printed, busy is cleared, and control
                    // falls through to the success handling below with the default message.
                    e.printStackTrace();

                    registrationClient.setBusy(activity, false);
                    findViewById(R.id.newk_upload).setVisibility(View.GONE);
                }

                registrationClient.setBusy(activity, false);
                // The same two static values are reset in the failure branch that treats a
                // finished upload as a success.
                LKApp.lastCheckTime = 0;
                LKApp.isSessionActive = false;

                // submit ok exit
                if (channelArgs.getInt("channelType", 0) == 7) {
                    // Channel type 7 closes without a dialog; other channels show a dialog that
                    // cannot be dismissed except by OK, which finishes.
                    activity.finish();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Base_Theme_AppCompat_Light_Dialog);
                    builder.setMessage(msg)
                            .setTitle(R.string.kast_submit_dialog_title)
                            .setCancelable(false)
                            .setPositiveButton(R.string.nw_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // dismiss activity
                                    activity.finish();
                                }
                            });
                    // Create the AlertDialog object and show it
                    builder.create().show();
                }

            }

            @Override
            public void onStart() {
                // The indeterminate bar is hidden and the donut takes over with a maximum of 100.
                registrationClient.setBusy(activity, true);
                findViewById(R.id.newk_initialpbar).setVisibility(View.GONE);
                lkDonutProgress.setVisibility(View.VISIBLE);
                lkDonutProgress.setMax(100);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                // When the body was fully sent (progress at least 100) the failure is treated as
                // submitted: the screen finishes and Home opens on the subscribed channel fragment
                // with CLEAR_TOP. Otherwise the overlay is hidden and the user can try again.
                if (uploadProgress >= 100) {

                    registrationClient.setBusy(activity, false);//restore interaction
                    LKApp.lastCheckTime = 0;
                    LKApp.isSessionActive = false;
                    activity.finish();
                    Intent intent = new Intent(activity, HomeActivity.class);
                    intent.putExtra("FragmentToPlace", "SubscribedChannel");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                } else {

                    // restore interaction
                    registrationClient.showToast(getString(R.string.toast_errorsubmit), Toast.LENGTH_LONG);
                    registrationClient.setBusy(activity, false);
                    findViewById(R.id.newk_upload).setVisibility(View.GONE);
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);

                // Percent uses long arithmetic before the cast. Example: 512,000 of 2,048,000
                // bytes gives 25.
                uploadProgress = (int) ((bytesWritten * 100) / totalSize);
                lkDonutProgress.setProgress(uploadProgress);
                // Once everything is sent the donut gives way to the indeterminate bar and cancel
                // is hidden, so an upload cannot be cancelled while the server answers.
                if (uploadProgress >= 100) {
                    findViewById(R.id.newk_initialpbar).setVisibility(View.VISIBLE);
                    findViewById(R.id.newk_cancelupload).setVisibility(View.GONE);
                    lkDonutProgress.setVisibility(View.GONE);
                }
            }

        });

    }

    //for radio button clicked
    public void onKastTypeChanged(RadioGroup group, int checkedId) {
        // Any id other than the kast radio button counts as poll. The field kastType is set here,
        // and the body and more-option layouts are switched to match.
        if (checkedId == R.id.newk_rb_kast) {
            findViewById(R.id.newk_kastbody).setVisibility(View.VISIBLE);
            findViewById(R.id.newk_pollbody).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.newk_title)).setHint("Enter title here..");

            kastType = 1;
        } else {

            findViewById(R.id.newk_kastbody).setVisibility(View.GONE);
            findViewById(R.id.newk_pollbody).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.newk_title)).setHint("Enter Question here..");

            kastType = 2;

        }
        if (kastType == 1) {
            findViewById(R.id.newk_moreoptionlayoutkast).setVisibility(View.VISIBLE);
            findViewById(R.id.newk_moreoptionlayoutpoll).setVisibility(View.GONE);
        } else {
            findViewById(R.id.newk_moreoptionlayoutkast).setVisibility(View.GONE);
            findViewById(R.id.newk_moreoptionlayoutpoll).setVisibility(View.VISIBLE);
        }

    }

    void onFormSelected(ChannelForm form) {
        // Channel type 3 uses the form's title as the post title; onCreate makes that title field
        // non-editable for this channel type.
        if (channelArgs.getInt("channelType", 0) == 3) {
            ((TextView) findViewById(R.id.newk_title)).setText(form.title);
        }
        // Created once and reused, because onFormSelected can run again when a form is chosen
        // during edit load or from the chooser.
        if (uiHandler == null) {
            uiHandler = new Handler(getMainLooper());
        }

        // set id
        formId = form.id;
        // The form replaces the plain body field; clearFormSelection reverses these two changes.
        findViewById(R.id.formView).setVisibility(View.VISIBLE);
        findViewById(R.id.newk_bodytext).setVisibility(View.GONE);

        formView = (FormView) findViewById(R.id.formView);
        // The form reports through these callbacks: page loaded, media wanted for a field, data
        // ready, and validation result.
        formView.setCallBack(new JsBridge.JsCallback() {
            @Override
            public void onPageFinished() {

                // if update load old data, param to disable button in form edit mode
                if (kastServerId != 0 && uiHandler != null) {

                    // Only when editing is the stored descriptionText pushed into the form, and
                    // only after its page has finished loading.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            formView.setFormData(descriptionText, false);
                        }
                    });
                }

            }

            @Override
            public void onMediaSelected(int type, String filePath) {

                // Recorded before the picker opens so that the editor's result, returned in case
                // 10, can be routed to this field.
                optionValue = filePath;
                optionType = type;
                // Types 1 to 4 open image, video, audio and document pickers; other types are
                // ignored.
                switch (type) {

                    case 1:
                        openImagePicker();
                        break;

                    case 2:
                        openVideoPicker();
                        break;

                    case 3:
                        openAudioPicker();
                        break;

                    case 4:
                        openDocBrowser();
                        break;

                }
            }

            @Override
            public void onData(final String description) {

                // Work runs on the main looper because it opens activities and reads views.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // previewPending distinguishes a preview request from a submit; both use
                        // buildChannelBundle with the form's description.
                        if (previewPending) {

                            Bundle bundle = buildChannelBundle(description);
                            Intent intent = new Intent(activity, PreviewKastActivity.class);
                            intent.putExtra("intentparam", bundle);
                            startActivity(intent);
                            previewPending = false;
                        } else {
                            // Submitting goes through the same validation and class/state flow as
                            // a plain kast.
                            Bundle bundle = buildChannelBundle(description);
                            submitOrNext(bundle);
                        }
                    }
                });


            }

            @Override
            public void onValidation(boolean isValid) {

                // Only valid input leads to getDataAsync, whose result arrives in onData; invalid
                // input leaves the screen as it is.
                if (isValid) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            formView.getDataAsync();
                        }
                    });
                }

            }
        });


        // The form is loaded from its source; onPageFinished fires when it is ready.
        formView.loadForm(form.source, false);

    }

    public void setupFocusListeners() {

        // One listener instance is shared by the title, the body, all five poll options and the
        // two more-option fields.
        FocusScrollListener focusScrollListener = new FocusScrollListener();
        findViewById(R.id.newk_title).setOnFocusChangeListener(focusScrollListener);
        findViewById(R.id.newk_bodytext).setOnFocusChangeListener(focusScrollListener);

        //poll option
        findViewById(R.id.newk_polloption1).setOnFocusChangeListener(focusScrollListener);
        findViewById(R.id.newk_polloption2).setOnFocusChangeListener(focusScrollListener);
        findViewById(R.id.newk_polloption3).setOnFocusChangeListener(focusScrollListener);
        findViewById(R.id.newk_polloption4).setOnFocusChangeListener(focusScrollListener);
        findViewById(R.id.newk_polloption5).setOnFocusChangeListener(focusScrollListener);


        //options
        findViewById(R.id.newk_moreoptioninfosource).setOnFocusChangeListener(focusScrollListener);
        findViewById(R.id.newk_moreoptioncallback).setOnFocusChangeListener(focusScrollListener);

    }

    /**
     * Deletes the files in files/LK/imageprocesser (captures, crops and shared copies) but the
     * attached one, mediaPath, which a retry sends again. Called after a submit the server rejects.
     */
    public void clearTempFiles() {

        //clear temp folder
        File photofile = new File(getApplicationContext().getFilesDir() +
                "/LK/imageprocesser");
        // Only files directly in the folder are deleted, and each delete result is ignored.
        if (photofile.exists()) {
            for (File f : photofile.listFiles()) {
                if (!f.getName().equals(new File(mediaPath).getName())) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Deletes every file in files/LK/imageprocesser, then the screen closes.
     */
    public void clearTempFilesAndFinish() {

        //clear temp folder
        File photofile = new File(getApplicationContext().getFilesDir() +
                "/LK/imageprocesser");
        // Removes the attachment too, since the screen is closing; finish runs even when the
        // folder does not exist.
        if (photofile.exists()) {
            for (File f : photofile.listFiles()) {
                f.delete();
            }
        }
        finish();
    }

    /**
     * Scrolls only when a field gains focus; losing focus does nothing.
     */
    class FocusScrollListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            if (hasFocus) {
                scrollToFocusedField(v);
            }

        }
    }

    public void scrollToFocusedField(final View field) {

        //find current y
        int scrollY = ((ScrollView) findViewById(R.id.newk_scrollview)).getScrollY();
        int fieldTopFrombuttom = field.getTop();
        // The footer's top is recorded before the keyboard can resize the layout.
        int footerTopFromTop = findViewById(R.id.newk_footerbtnparent).getTop();

        // footer position before the keyboard appears
        final int maxHeight = footerTopFromTop;

        //delay scroll and check if footer moved
        Handler updateHandler = new Handler();
        // 400 ms leaves time for the keyboard to appear and the layout to resize before the check
        // runs.
        int delayTime = 400;

        // If the footer's top changed, the layout was resized and the view scrolls 100 px further.
        // Example: footer top 1,800 before and 1,100 after, with scrollY 200, scrolls to 300.
        Runnable theRun = new Runnable() {
            @Override
            public void run() {

                int scrollY = ((ScrollView) findViewById(R.id.newk_scrollview)).getScrollY();
                int fieldTopFrombuttom = field.getTop();
                int footerTopFromTop = findViewById(R.id.newk_footerbtnparent).getTop();

                // footer moved, so the layout was resized: scroll down a bit
                if (maxHeight != footerTopFromTop) {
                    ((ScrollView) findViewById(R.id.newk_scrollview)).smoothScrollTo(0, scrollY + 100);

                }
            }
        };

        // The Handler is bound to the calling thread's looper, which is the main thread for focus
        // callbacks.
        updateHandler.postDelayed(theRun, delayTime);
    }

    void chooseFormForChannel() {

        // Forms come from the local database; with none, the plain body field stays and nothing is
        // opened.
        int formCount = new KastDatabase(this).countChannelForms(channelArgs.getLong("serverChannelID", 0));
        if (formCount > 0) {

            // For channel types 7 and 3 with exactly one form, that form is selected without
            // showing the chooser.
            if (channelArgs.getInt("channelType", 0) == 7 || channelArgs.getInt("channelType", 0) == 3) {
                if (formCount == 1) {
                    ChannelForm channelForm = new KastDatabase(this).getChannelForms(channelArgs.getLong("serverChannelID", 0)).get(0);
                    onFormSelected(channelForm);
                    return;
                }
            }

            Intent intent = new Intent(this, FormSelectActivity.class);
            intent.putExtra("serverChannelID", channelArgs.getLong("serverChannelID", 0));
            intent.putExtra("channelType", channelArgs.getInt("channelType", 0));
            // The choice returns under request code 111, handled in onActivityResult.
            startActivityForResult(intent, 111);

            return;
        }
    }

    void onKastButtonClicked() {

        // Without a connection nothing is submitted; only the keyboard is hidden.
        if (!registrationClient.isConnected()) {
            hideKeyboard();
            return;
        }

        //stop preview if playing
        if (ChatViewHolder.player != null) {
            // Playback is stopped before submitting so audio or video is not left running.
            ChatViewHolder.current.stopPlayback();
        }

        if (VideoPlayerView.player != null) {
            VideoPlayerView.activeView.stopPlayback();
        }

        //re size >1Mb image
        if (!mediaPath.isEmpty()) {
            File file = new File(mediaPath);
            if (file.exists()) {

                // Images over 1 MiB (1,048,576 bytes) are compressed first and mediaPath is
                // replaced. Example: a 1,500,000-byte image is replaced by the compressed copy,
                // which validateKast then checks against the same 1 MiB limit.
                if (mediaType == 1 && file.length() > (1048576)) {

                    Uri imageUri = Uri.fromFile(new File(file.getPath()));
                    Uri compressedUri = null;

                    compressedUri = new ChatMediaManager(activity).compressImageForUpload(imageUri, true);
                    File compressedFile = new File(compressedUri.getPath());
                    mediaPath = compressedFile.getPath();
                }
            }
        }

        // Plain kasts and polls build their bundle here; form kasts are submitted through the form
        // and continue in its callbacks.
        if (kastType == 1) {

            if (formId == 0) {
                submitOrNext(buildKastBundle());
            } else {
                formView.submit();
            }
        } else if (kastType == 2) {

            submitOrNext(buildPollBundle());
        }
    }

    void clearFormSelection() {
        // Resetting formId makes publish and preview use the plain body path again.
        formId = 0;
        findViewById(R.id.formView).setVisibility(View.GONE);
        findViewById(R.id.newk_bodytext).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the layout is set before any findViewById, activeInstance and
        // channelArgs are set before the steps that use them, and the typeface is loaded before
        // setupViews.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_kast_content);

        // The date and time picker fragments reach this activity only through this static field.
        activeInstance = this;
        channelArgs = getIntent().getBundleExtra("intentparam");
        iconTypeface = Typeface.createFromAsset(this.getAssets(), "fontawesome-webfont.ttf");

        Toolbar topToolbar = (Toolbar) findViewById(R.id.newk_toolbar);
        setSupportActionBar(topToolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle("");


        ((TextView) findViewById(R.id.newk_toolbar_title)).setText(getString(R.string.newkast) + "- " + channelArgs.getString("channelName"));

        // Setup form elements/general
        setupViews();
        // Focus listeners are attached after setupViews, which has set up the fields they watch.
        setupFocusListeners();

        //set up kast type
        setupKastType();
        // isConnected is called once here without using its result.
        registrationClient.isConnected();

        // Process saved instance state
        if (savedInstanceState != null) {

            // Saved media is restored before the share intent is applied, so shared content
            // replaces the restored attachment.
            Bundle mpbundle = savedInstanceState.getBundle("mpBundle");
            if (mpbundle != null) {
                restoreMediaState(mpbundle);
            }

        }

        // Handle new kast created from share activity
        handleShareActivity();

        // An edit loads the stored kast; a new kast of type 1 takes the editor defaults and looks
        // for a channel form. Other kast types get neither.
        if (getIntent().hasExtra("localkastId")) {//if intent for edit, load pre populated data
            loadKastForEdit();

        } else if (channelArgs.getInt("kastType") == 1) { //if new kast, load default links from channel editor only if kast type is normal kast type is 1

            editorId = registrationClient.editorId;
            editorMobile = registrationClient.editorProfile.mobile;
            editorCountryCode = registrationClient.editorProfile.countryCode;
            editorEmail = registrationClient.editorProfile.email;
            chooseFormForChannel();//load form to add new kast
        }

        // Channel type 7 shows Save instead of publish and hides preview, and submitKast finishes
        // without a dialog for this channel type.
        if (channelArgs.getInt("channelType", 0) == 7) {//for channel type = 7 editor we need to disable preview an save buton change kast into save
            ((TextView) findViewById(R.id.newk_kastit)).setText(R.string.save);
            findViewById(R.id.newk_preview).setVisibility(View.GONE);

        }

        //disable media for channel type = 3
        if (channelArgs.getInt("channelType", 0) == 3) {

            //hide media views
            findViewById(R.id.newk_mediaparent).setVisibility(View.GONE);
            //set title to click disabled
            EditText title = (EditText) findViewById(R.id.newk_title);
            // The title cannot be edited for channel type 3, because onFormSelected fills it from
            // the form.
            title.setClickable(false);
            title.setFocusable(false);
            title.clearFocus();

        }
        // Checked after the edit load and form selection, both of which can set formId.
        if (formId != 0) {//if kast is form kast - disable preview, hide preview button
            findViewById(R.id.newk_preview).setVisibility(View.GONE);
        }

        // Runs last; validateKast needs countrySpinner to exist.
        setupCountrySpinner();

    }


    @Override
    public void onSaveInstanceState(Bundle bundle) {

        // store current media state
        if (mediaType == 2) {
            // Video saves only the active view's path; the playback position is not kept.
            Bundle vmbundle = new Bundle();

            vmbundle.putInt("mediatype", 2);
            vmbundle.putString("filepathname", VideoPlayerView.activeView.filePath);
            bundle.putBundle("mpBundle", vmbundle);

        } else if (mediaType == 3) {
            Bundle audioBundle = new Bundle();

            // Seek position and playing state are saved only when an audio player exists;
            // isplayerloaded tells restoreMediaState which case applies.
            if (ChatViewHolder.player != null) {
                //store current position
                audioBundle.putInt("seekto", ChatViewHolder.current.seekBar.getProgress());
                //store isPlaying
                if (ChatViewHolder.player.isPlaying()) {
                    audioBundle.putInt("isplaying", 1);
                } else {
                    audioBundle.putInt("isplaying", 0);
                }

                audioBundle.putInt("isplayerloaded", 1);

            } else {
                audioBundle.putInt("isplayerloaded", 0);
            }


            // The path comes from the static current holder, not from mediaPath.
            audioBundle.putString("filepathname", ChatViewHolder.current.filePath);
            audioBundle.putInt("mediatype", 3);
            bundle.putBundle("mpBundle", audioBundle);

        } else if (mediaType == 1) {

            // An image needs only its path; a PDF (type 5) is not saved at all and is lost on
            // recreation.
            Bundle imgbundle = new Bundle();
            imgbundle.putString("filepathname", mediaPath);
            imgbundle.putInt("mediatype", 1);
            bundle.putBundle("mpBundle", imgbundle);
        }

        // call super
        super.onSaveInstanceState(bundle);
    }

    public Bundle buildKastBundle() {
        // Bundle for a plain kast. Keys match those read by submitKast and validateKast, with the
        // body taken from the text field and the editor fields empty.
        Bundle bundle = new Bundle();
        bundle.putString("channelName", channelArgs.getString("channelName"));
        bundle.putString("channelHandle", channelArgs.getString("channelHandle"));
        bundle.putLong("serverChannelID", channelArgs.getLong("serverChannelID"));
        bundle.putLong("channelID", channelArgs.getLong("channelID"));
        bundle.putString("channelcategory", channelArgs.getString("channelcategory"));
        bundle.putString("channelIconURL", channelArgs.getString("channelIconURL"));
        bundle.putInt("subscriberAuthType", channelArgs.getInt("subscriberAuthType"));
        bundle.putInt("authorType", channelArgs.getInt("authorType"));
        bundle.putString("msgTitle", ((EditText) findViewById(R.id.newk_title)).getText().toString());
        bundle.putString("msgContent", ((EditText) findViewById(R.id.newk_bodytext)).getText().toString());
        bundle.putString("infoSourceURL", ((EditText) findViewById(R.id.newk_moreoptioninfosource)).getText().toString().toLowerCase().trim());
        bundle.putString("callbackNo", ((EditText) findViewById(R.id.newk_moreoptioncallback)).getText().toString());
        bundle.putString("callbackcc", callbackCountryCode);
        // The path is copied now, so it must already hold the compressed image when
        // onKastButtonClicked compressed it.
        bundle.putString("selectedMediaFullPathName", mediaPath);
        bundle.putInt("mediaType", mediaType);

        // set coordinate - pending

        bundle.putString("locationLat", "");
        bundle.putString("locationLong", "");
        bundle.putLong("formid", formId);
        bundle.putString("editorvalue", "");
        bundle.putInt("editortype", 0);

        return bundle;
    }

    public Bundle buildPollBundle() {
        // Bundle for a poll. All five option texts are stored, sanitized, but only the first
        // pollOptionCount of them go into the JSON and the validation.
        Bundle bundle = new Bundle();
        bundle.putString("channelName", channelArgs.getString("channelName"));
        bundle.putString("channelHandle", channelArgs.getString("channelHandle"));
        bundle.putLong("serverChannelID", channelArgs.getLong("serverChannelID"));
        bundle.putLong("channelID", channelArgs.getLong("channelID"));
        bundle.putString("channelcategory", channelArgs.getString("channelcategory"));
        bundle.putString("channelIconURL", channelArgs.getString("channelIconURL"));
        bundle.putInt("subscriberAuthType", channelArgs.getInt("subscriberAuthType"));
        bundle.putInt("authorType", channelArgs.getInt("authorType"));
        bundle.putString("msgTitle", ((EditText) findViewById(R.id.newk_title)).getText().toString());
        // Media path and type are carried for polls too, and submitKast sends them the same way.
        bundle.putString("selectedMediaFullPathName", mediaPath);
        bundle.putInt("mediaType", mediaType);

        // poll options
        bundle.putString("option1", LKApp.instance.sanitizeText(((EditText) findViewById(R.id.newk_polloption1)).getText().toString()));
        bundle.putString("option2", LKApp.instance.sanitizeText(((EditText) findViewById(R.id.newk_polloption2)).getText().toString()));
        bundle.putString("option3", LKApp.instance.sanitizeText(((EditText) findViewById(R.id.newk_polloption3)).getText().toString()));
        bundle.putString("option4", LKApp.instance.sanitizeText(((EditText) findViewById(R.id.newk_polloption4)).getText().toString()));
        bundle.putString("option5", LKApp.instance.sanitizeText(((EditText) findViewById(R.id.newk_polloption5)).getText().toString()));

        // result announcement type
        if (((RadioButton) findViewById(R.id.newk_poll_r_onp)).isChecked()) {
            // Later checks overwrite earlier ones: admin (3) and none (4) are tested on their own
            // after the first pair. If no radio is checked the key is absent and submitKast reads
            // 0.
            bundle.putInt("resultAnnoucement", 1);
        } else if (((RadioButton) findViewById(R.id.newk_poll_r_onc)).isChecked()) {
            bundle.putInt("resultAnnoucement", 2);
        }
        if (((RadioButton) findViewById(R.id.newk_poll_r_onadmin)).isChecked()) {
            bundle.putInt("resultAnnoucement", 3);
        }
        if (((RadioButton) findViewById(R.id.newk_poll_r_onna)).isChecked()) {
            bundle.putInt("resultAnnoucement", 4);
        }

        // Both check boxes are stored as 1 or 0.
        if (((CheckBox) findViewById(R.id.newk_poll_r_isanonimous)).isChecked()) {
            bundle.putInt("isAnonymous", 1);
        } else {
            bundle.putInt("isAnonymous", 0);
        }

        if (((CheckBox) findViewById(R.id.newk_poll_r_showparticipatcount)).isChecked()) {
            bundle.putInt("showParticipantCount", 1);
        } else {
            bundle.putInt("showParticipantCount", 0);
        }

        // Local time without a zone, used for the preview; submitKast sends the expiry from
        // pollCloseDate in UTC instead.
        bundle.putString("pollCloseOn", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(pollCloseDate));

        // build options json array
        String optionJson = "{\"value\":" + JSONObject.quote(bundle.getString("option1").trim()) + "},";
        // JSONObject.quote escapes each trimmed option. With three options "Yes", "No", "Maybe"
        // the result is [{"value":"Yes"},{"value":"No"},{"value":"Maybe"}].
        optionJson = optionJson + "{\"value\":" + JSONObject.quote(bundle.getString("option2").trim()) + "}";
        if (pollOptionCount >= 3) {
            optionJson = optionJson + ",{\"value\":" + JSONObject.quote(bundle.getString("option3").trim()) + "}";
        }
        if (pollOptionCount >= 4) {
            optionJson = optionJson + ",{\"value\":" + JSONObject.quote(bundle.getString("option4").trim()) + "}";
        }
        if (pollOptionCount >= 5) {
            optionJson = optionJson + ",{\"value\":" + JSONObject.quote(bundle.getString("option5").trim()) + "}";
        }
        // The square brackets are added last, around the two fixed options and any extra ones.
        bundle.putString("optionJString", "[" + optionJson + "]");

        return bundle;
    }

    void submitOrNext(Bundle bundle) {

        // A failed validation has already shown its own toast, so nothing else happens here.
        if (!validateKast(bundle)) {
            return;
        }

        // Close keyboard
        hideKeyboard();

        // Goto class state selection
        pendingBundle = bundle;
        // Edits and channel type 7 submit at once, without class/state ids or the author and
        // schedule check.
        if (kastServerId != 0 || channelArgs.getInt("channelType", 0) == 7) {
            // Bypass class selection if editor or kast update
            submitKast(pendingBundle, true, null);
        } else {


            // A kast asks for class and state, continuing in onClassStateSelected; a poll sends
            // zero ids.
            if (this.kastType != 2) {
                new ClassStateChooser(this.activity, channelArgs.getLong("serverChannelID"), this).show();
            } else {
                // Bypass if poll
                pendingBundle.putLong("clsid", 0);
                // The zero ids are stored so submitKast reads the same keys as after a chooser
                // selection.
                pendingBundle.putLong("stateid", 0);
                submitToServer();
            }

        }
    }


    /**
     * Returns true only when every check passes; each failure shows a toast, usually moves focus
     * to the field at fault and hides the keyboard.
     */
    public boolean validateKast(Bundle bundle) {

        // Check file size before submit
        if (mediaPath.isEmpty()) {

        } else {
            File file = new File(mediaPath);

            // The size check only runs when the file exists; a missing local file, such as an http
            // URL in edit mode, is not measured.
            if (file.exists()) {
                // file exist check size
                if (mediaType == 1) {
                    // Limits are 1 MiB for images, 10 MiB for audio and 16 MiB for video; PDFs
                    // have none. Example: a 20,000,000-byte video exceeds 16,777,216 and is
                    // rejected.
                    if (file.length() > (1048576)) {
                        registrationClient.showToast(getString(R.string.toast_maxsize) + " 1Mb", Toast.LENGTH_LONG);
                        findViewById(R.id.newk_bodytext).requestFocus();
                        hideKeyboard();
                        return false;
                    }
                } else if (mediaType == 3) {
                    if (file.length() > (10 * 1048576)) {
                        registrationClient.showToast(getString(R.string.toast_maxsize) + " 10Mb", Toast.LENGTH_LONG);
                        findViewById(R.id.newk_bodytext).requestFocus();
                        hideKeyboard();
                        return false;
                    }
                } else if (mediaType == 2) {

                    if (file.length() > (16 * 1048576)) {
                        registrationClient.showToast(getString(R.string.toast_maxsize) + " 16Mb", Toast.LENGTH_LONG);
                        findViewById(R.id.newk_bodytext).requestFocus();
                        hideKeyboard();
                        return false;
                    }
                }

            }

        }

        // Do input validations
        String infoSourcURL = ((EditText) findViewById(R.id.newk_moreoptioninfosource)).getText().toString().toLowerCase().trim();
        // An empty source is allowed; anything else has to match Patterns.WEB_URL after
        // lowercasing and trimming.
        if (!infoSourcURL.isEmpty()) {

            if (!Patterns.WEB_URL.matcher(infoSourcURL).matches()) {
                hideKeyboard();

                registrationClient.showToast(getString(R.string.toast_sampleurl) + " '" + getString(R.string.config_webhome) + "'", Toast.LENGTH_LONG);

                return false;
            }
        }

        if (this.kastType == 1) {// kast
            // A kast needs a title, and also either media or body text; for form kasts the body is
            // the form's description.
            if (bundle.getString("msgTitle").trim().isEmpty()) {
                registrationClient.showToast(getString(R.string.toast_blnkmsgtitle), Toast.LENGTH_LONG);

                findViewById(R.id.newk_title).requestFocus();
                hideKeyboard();
                return false;
            }

            //| validate form / normal
            if (mediaPath.isEmpty() && bundle.getString("msgContent").trim().isEmpty()) {

                registrationClient.showToast(getString(R.string.toast_selectmedia), Toast.LENGTH_LONG);

                findViewById(R.id.newk_bodytext).requestFocus();
                hideKeyboard();
                return false;

            }

        } else if (this.kastType == 2) {//poll

            // A poll needs a question and every option up to pollOptionCount; the first empty one
            // is reported by its number.
            if (bundle.getString("msgTitle").trim().isEmpty()) {

                registrationClient.showToast(getString(R.string.toast_selectqest), Toast.LENGTH_LONG);

                findViewById(R.id.newk_title).requestFocus();
                hideKeyboard();
                return false;
            }

            // option validation
            if (bundle.getString("option1").trim().isEmpty()) {
                registrationClient.showToast(getString(R.string.toast_enterpollopt) + " 1", Toast.LENGTH_LONG);

                findViewById(R.id.newk_polloption1).requestFocus();
                hideKeyboard();
                return false;
            }
            if (bundle.getString("option2").trim().isEmpty()) {
                registrationClient.showToast(getString(R.string.toast_enterpollopt) + " 2", Toast.LENGTH_LONG);

                findViewById(R.id.newk_polloption2).requestFocus();
                hideKeyboard();
                return false;
            }

            if (pollOptionCount >= 3) {
                if (bundle.getString("option3").trim().isEmpty()) {
                    registrationClient.showToast(getString(R.string.toast_enterpollopt) + " 3", Toast.LENGTH_LONG);

                    findViewById(R.id.newk_polloption3).requestFocus();
                    hideKeyboard();
                    return false;
                }
            }

            if (pollOptionCount >= 4) {
                if (bundle.getString("option4").trim().isEmpty()) {
                    registrationClient.showToast(getString(R.string.toast_enterpollopt) + " 4", Toast.LENGTH_LONG);

                    findViewById(R.id.newk_polloption4).requestFocus();
                    hideKeyboard();
                    return false;
                }
            }

            if (pollOptionCount >= 5) {

                if (bundle.getString("option5").trim().isEmpty()) {
                    registrationClient.showToast(getString(R.string.toast_enterpollopt) + " 5", Toast.LENGTH_LONG);

                    findViewById(R.id.newk_polloption5).requestFocus();
                    hideKeyboard();
                    return false;
                }

            }
            //ensure option not same
            Set<String> optionSelected = new HashSet<String>();

            // Trimmed options go into a set, so duplicates shrink it; the comparison is
            // case-sensitive. Example: count 3 with "A", "B", "A" gives size 2 and is rejected,
            // while "Yes" and "yes" both pass.
            optionSelected.add(bundle.getString("option1").trim());
            optionSelected.add(bundle.getString("option2").trim());

            if (pollOptionCount >= 3) {
                optionSelected.add(bundle.getString("option3").trim());
            }
            if (pollOptionCount >= 4) {
                optionSelected.add(bundle.getString("option4").trim());
            }
            if (pollOptionCount >= 5) {
                optionSelected.add(bundle.getString("option5").trim());
            }

            if (pollOptionCount != optionSelected.size()) {
                registrationClient.showToast(getString(R.string.toast_polloptnoteq), Toast.LENGTH_LONG);
                hideKeyboard();
                return false;
            }

            //check for valid close time
            Date dateNow = new Date();
            // The close time must be in the future, checked against the current time.
            if (pollCloseDate.before(dateNow)) {
                registrationClient.showToast(getString(R.string.toast_pollclosdateearlier), Toast.LENGTH_LONG);
                hideKeyboard();
                return false;
            }

            //at most 30 days ahead
            Calendar nowCal = Calendar.getInstance();
            // The upper limit is 30 days from now, the same bound the date picker applies.
            nowCal.setTime(dateNow);
            nowCal.add(Calendar.DATE, 30);
            if (pollCloseDate.after(nowCal.getTime())) {
                registrationClient.showToast(getString(R.string.toast_pollclosdatemore) + " 30 " + getString(R.string.days), Toast.LENGTH_LONG);
                hideKeyboard();
                return false;

            }

        }

        //validate country code if entered number valid
        String mobile = ((EditText) findViewById(R.id.newk_moreoptioncallback)).getText().toString();
        // An empty callback number resets the spinner to its first entry, which counts as no
        // country.
        if (mobile.isEmpty()) {
            countrySpinner.setSelection(0);

        } else {

            // A number needs a country other than the first entry and a trimmed length of 8 to 15.
            // Example: "12345" has length 5 and is rejected.
            if (countrySpinner.getSelectedItemPosition() == 0) {
                registrationClient.showToast(getString(R.string.toast_selectccode), Toast.LENGTH_SHORT);
                return false;
            } else if (mobile.trim().length() < 8 || mobile.trim().length() > 15) {
                registrationClient.showToast(getString(R.string.toast_entermobileno), Toast.LENGTH_SHORT);
                return false;
            }
        }

        return true;
    }

    public void hideKeyboard() {
        // Close keyboard
        View view = this.activity.getCurrentFocus();
        // Without a focused view there is no window token to hide the keyboard for, so nothing
        // happens.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Check kast author for the channel, or submit the pending kast directly
     */
    void submitToServer() {

        // Channel types 3 and 6 submit at once. Others run KastAuthorCheck with this activity as
        // the ScheduleListener, which continues in onScheduleSet.
        if (channelArgs.getInt("channelType", 0) != 3 && channelArgs.getInt("channelType", 0) != 6) {
            // Get kast author info
            new KastAuthorCheck(this.getApplicationContext(), true, activity, channelArgs.getInt("authorType"), channelArgs.getInt("subscriberAuthType"), (ScheduleListener) activity, null
                    , channelArgs.getInt("channelType")
            ).check();
        } else {
            submitKast(pendingBundle, true, null);
        }

    }

    // implemented as part of ScheduleListener
    @Override
    public void onScheduleSet(boolean kastNow, Date dateTime) {
        // Receives the send-now flag and the time chosen, and submits pendingBundle with them.
        submitKast(pendingBundle, kastNow, dateTime);

    }

    void loadKastForEdit() {
        // Reads the stored kast named by the "localkastId" extra and fills the screen for an
        // update. If no row matches, the fields stay empty and kastServerId stays 0, but the
        // button still reads update.
        long kastId = getIntent().getLongExtra("localkastId", 0);
        KastDatabase kastDatabase = new KastDatabase(this);
        Cursor cursor = kastDatabase.getKast(kastId);

        if (cursor.moveToFirst()) {

            long serverChannelId = cursor.getLong(cursor.getColumnIndex("ChannelID"));
            // A nonzero server id changes submit behavior: no class chooser and no re-upload of
            // http media.
            kastServerId = cursor.getLong(cursor.getColumnIndex("KastServerID"));

            ((EditText) findViewById(R.id.newk_title)).setText(cursor.getString(cursor.getColumnIndex("Title")));
            String description = cursor.getString(cursor.getColumnIndex("Description"));
            ((EditText) findViewById(R.id.newk_moreoptioninfosource)).setText(cursor.getString(cursor.getColumnIndex("SourceURL")));
            ((EditText) findViewById(R.id.newk_moreoptioncallback)).setText(cursor.getString(cursor.getColumnIndex("CallBackNumber")));

            // The stored type comes from the "URLPath" column; 4 is mapped to 5 further down.
            mediaType = cursor.getInt(cursor.getColumnIndex("URLPath")); //actual type
            // A nonzero form id loads that form and puts the description into it instead of the
            // body field.
            formId = cursor.getLong(cursor.getColumnIndex("ServerFromId"));
            editorId = cursor.getString(cursor.getColumnIndex("EditorId"));
            editorCountryCode = cursor.getString(cursor.getColumnIndex("EditorCC"));
            editorMobile = cursor.getString(cursor.getColumnIndex("EditorMOBILE"));
            editorEmail = cursor.getString(cursor.getColumnIndex("EditorEmailId"));
            editorType = cursor.getInt(cursor.getColumnIndex("EditorType"));

            // attach media for edit
            mediaPath = cursor.getString(cursor.getColumnIndex("URL"));
            // The stored URL becomes mediaPath while the local copy path is only passed to
            // attachMedia for display.
            String localMediaPath = cursor.getString(cursor.getColumnIndexOrThrow("MediaPath"));
            int isPreviewableMedia = cursor.getInt(cursor.getColumnIndexOrThrow("IsPreviewMedia"));
            int mediaSize = cursor.getInt(cursor.getColumnIndexOrThrow("MediaSize"));
            int mediaSubType = cursor.getInt(cursor.getColumnIndexOrThrow("URLType"));
            int mediaDuration = cursor.getInt(cursor.getColumnIndexOrThrow("MediaDuration"));

            // For a form kast the description is kept until the form page loads, because it cannot
            // be filled in earlier.
            if(formId == 0) {
                ((EditText) findViewById(R.id.newk_bodytext)).setText(description);
            } else{

                descriptionText = description;
                onFormSelected(new KastDatabase(this).getForm(formId, channelArgs.getLong("serverChannelID")));
            }

            // The stored media is shown through ChatMediaManager; the switch below then adjusts
            // the views for editing.
            attachMedia(mediaType, mediaSubType, mediaPath, serverChannelId, kastId, localMediaPath, isPreviewableMedia, mediaSize, mediaDuration);

            switch (mediaType) {
                case 1://image
                    findViewById(R.id.image_player).setVisibility(View.VISIBLE);
                    findViewById(R.id.newk_mediabtnparent).setVisibility(View.GONE);
                    findViewById(R.id.ip_download).setVisibility(View.GONE);

                    break;

                case 2://video
                    findViewById(R.id.video_player).setVisibility(View.VISIBLE);
                    findViewById(R.id.newk_mediabtnparent).setVisibility(View.GONE);
                    findViewById(R.id.vp_downloadcenterctr).setVisibility(View.GONE);

                    break;

                case 3://audio

                    findViewById(R.id.audio_player).setVisibility(View.VISIBLE);
                    findViewById(R.id.newk_mediabtnparent).setVisibility(View.GONE);
                    findViewById(R.id.ap_download).setVisibility(View.GONE);

                    break;

                case 4://pdf

                    findViewById(R.id.pdf_player).setVisibility(View.VISIBLE);
                    findViewById(R.id.newk_mediabtnparent).setVisibility(View.GONE);
                    findViewById(R.id.pp_download).setVisibility(View.GONE);
                    mediaType = 5;//for attached file

                    break;

                default:

                    break;

            }

            // The size label uses the stored size, since the media may not exist as a local file.
            if (mediaType !=0) {
                //show file size info
                findViewById(R.id.mediainfo).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.newk_mediasizeinfo)).setText(formatSize(mediaSize));
            }

        }
        // The cursor is closed whether or not a row was found.
        cursor.close();

        ((TextView) findViewById(R.id.newk_kastit)).setText(R.string.update);

    }

    /**
     * Static dialog fragment that reads and writes pollCloseDate through activeInstance, so the
     * activity must have run setupViews before it opens.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the poll close date as the default date in the picker
            SimpleDateFormat yearf = new SimpleDateFormat("yyyy");
            // Year, month and day are taken from pollCloseDate through formatters in the default
            // time zone.
            String year = yearf.format(activeInstance.pollCloseDate);

            SimpleDateFormat mf = new SimpleDateFormat("MM");
            // DatePickerDialog counts months from 0, hence the minus one below.
            String month = mf.format(activeInstance.pollCloseDate);

            SimpleDateFormat df = new SimpleDateFormat("dd");
            String day = df.format(activeInstance.pollCloseDate);

            // Create a new instance of DatePickerDialog and return it
            android.app.DatePickerDialog datePickerDialog = new android.app.DatePickerDialog(getActivity(), this, Integer.parseInt(year), (Integer.parseInt(month) - 1), Integer.parseInt(day));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Dates before today and after 30 days from now cannot be picked, the same window
                // validateKast checks.
                datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
                GregorianCalendar gc = new GregorianCalendar();
                gc.setTimeInMillis(System.currentTimeMillis());

                // Allow at most 30 days ahead
                gc.add(Calendar.DATE, 30);

                datePickerDialog.getDatePicker().setMaxDate(gc.getTimeInMillis());

            }
            return datePickerDialog;
        }

        /**
         * The chosen date keeps the close hour and minute; seconds and milliseconds come from the
         * current time in the new calendar. Example: picking day 12 with a close time of 14:30
         * gives 14:30 on day 12.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {

            GregorianCalendar cal = new GregorianCalendar();
            cal.set(year, month, day);

            SimpleDateFormat hh = new SimpleDateFormat("HH");
            SimpleDateFormat minm = new SimpleDateFormat("mm");
            // Hour and minute come from the close date before it is replaced.
            int hour = Integer.parseInt(hh.format(activeInstance.pollCloseDate));
            int minute = Integer.parseInt(minm.format(activeInstance.pollCloseDate));

            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            activeInstance.pollCloseDate = new Date(cal.getTimeInMillis());

            SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yyyy");
            SimpleDateFormat stf = new SimpleDateFormat("hh:mm a");

            activeInstance.pollCloseDate = new Date(cal.getTimeInMillis());

            ((Button) activeInstance.findViewById(R.id.newk_pollcloseddate)).setText(sdf.format(activeInstance.pollCloseDate));
            ((Button) activeInstance.findViewById(R.id.newk_pollclosedtime)).setText(stf.format(activeInstance.pollCloseDate));
        }

    }

    /**
     * Static dialog fragment for the close time; like the date fragment it works through
     * activeInstance.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the poll close time as the default values for the picker
            SimpleDateFormat hh = new SimpleDateFormat("HH");
            SimpleDateFormat minm = new SimpleDateFormat("mm");
            // The dialog starts at the current close hour and minute, in 24-hour or 12-hour form
            // as the device is set.
            int hour = Integer.parseInt(hh.format(activeInstance.pollCloseDate));
            int minute = Integer.parseInt(minm.format(activeInstance.pollCloseDate));

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

            // The date part and the seconds of the current close date are kept; only hour and
            // minute change.
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(activeInstance.pollCloseDate);

            cal.set(Calendar.HOUR_OF_DAY, hourOfDay);

            // round down to quarter hour
            int mins = minute;
            // Minutes are rounded down to a quarter hour. Example: 52 becomes 45, 14 becomes 0.
            if (mins >= 45) {
                mins = 45;
            } else if (mins >= 30) {
                mins = 30;
            } else if (mins >= 15) {
                mins = 15;
            } else {
                mins = 0;
            }

            cal.set(Calendar.MINUTE, mins);
            activeInstance.pollCloseDate = new Date(cal.getTimeInMillis());

            SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yyyy");
            SimpleDateFormat stf = new SimpleDateFormat("hh:mm a");

            activeInstance.pollCloseDate = new Date(cal.getTimeInMillis());

            ((Button) activeInstance.findViewById(R.id.newk_pollcloseddate)).setText(sdf.format(activeInstance.pollCloseDate));
            ((Button) activeInstance.findViewById(R.id.newk_pollclosedtime)).setText(stf.format(activeInstance.pollCloseDate));
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added, so the toolbar shows only the up arrow, which onOptionsItemSelected
        // handles.
        return true;
    }


    @Override
    public void onDestroy() {
        // Stops the static audio and video players so playback does not continue after the screen
        // is gone.
        super.onDestroy();

        //stop all media
        if (ChatViewHolder.player != null) {
            ChatViewHolder.current.stopPlayback();
        }
        if (VideoPlayerView.player != null) {
            VideoPlayerView.activeView.stopPlayback();
        }

    }

    public void setupCountrySpinner() {

        // Each resource entry holds "code=", "phoneCode=" and "name=" parts. For "code=in
        // phoneCode=91 name=India" the labels are stripped to "in 91 India", the first two tokens
        // give code and phone code, and the name is what remains, "India".
        List<String> list = Arrays.asList(getResources().getStringArray(R.array.countrycode));
        CountryCode[] countries = new CountryCode[list.size()];

        int i = 0;

        for (String item : list) {
            String stripped = item.replace("code=", "").trim();
            stripped = stripped.replace("phoneCode=", "").trim();
            stripped = stripped.replace("name=", "").trim();

            String code = stripped.split(" ")[0];
            String phoneCode = stripped.split(" ")[1];
            // The name is recovered from the original entry by removing the code and phone code
            // parts, so names with spaces stay whole.
            String name = item.replace("code=" + code, "").replace("phoneCode=" + phoneCode, "").trim();
            name = name.replace("name=", "").trim();

            countries[i] = new CountryCode(code, phoneCode, name);
            i = i + 1;
        }

        // Get spinner to update
        countrySpinner = (Spinner) findViewById(R.id.newk_moreoptioncallbackCC);
        // CountrySpinnerAdapter renders the dial text in the closed spinner and the display text
        // in the drop-down.
        CountrySpinnerAdapter countrySpinnerAdapter = new CountrySpinnerAdapter(this, android.R.layout.simple_spinner_item, countries);
        countrySpinner.setAdapter(countrySpinnerAdapter);

        // Set default profile country
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String countryCodeValue = "";
        // CDMA phones leave the selection at the first entry.
        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            countryCodeValue = "";
        } else {
            // GSM or LTE etc
            countryCodeValue = tm.getNetworkCountryIso();
            // The network country is used only when it has exactly two letters, lowercased before
            // it is matched.
            if (countryCodeValue == null || countryCodeValue.length() != 2) {
                countryCodeValue = "";
            } else {
                countryCodeValue = countryCodeValue.toLowerCase();
            }
        }

        // The first entry whose isoCode equals the network country is selected; with no match the
        // spinner stays at position 0.
        if (!countryCodeValue.isEmpty()) {
            int position = 0;
            for (CountryCode country : countrySpinnerAdapter.countries) {

                if (country.isoCode.equals(countryCodeValue)) {
                    countrySpinner.setSelection(position);
                    break;
                }
                position++;

            }
        }

        // Hookup country spinner listener to manage country code selection
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // callbackCountryCode stays null until this listener reports a selection.
                callbackCountryCode = ((CountryCode) parent.getItemAtPosition(pos)).dialCode;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

    }

    /*----------------------------  Local classes ----------------------------*/

    class CountrySpinnerAdapter extends ArrayAdapter {

        /**
         * Adapter over the parsed CountryCode array, with the context kept to build a new TextView
         * for each row.
         */
        private Context context;
        public CountryCode[] countries;

        public CountrySpinnerAdapter(Context context, int textViewResourceId, CountryCode[] objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
            this.countries = objects;
        }

        /**
         * Returns the array element directly; getItem and the selection listener rely on it.
         */
        public CountryCode getCountry(int position) {
            return countries[position];
        }

        @Override
        public int getCount() {
            // The count comes from the adapter's own array.
            return countries.length;
        }

        @Override
        public Object getItem(int position) {
            // getItem returns the CountryCode itself, which the selection listener casts to read
            // dialCode.
            return getCountry(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the item id.
            return position;
        }


        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            // A new TextView is built for every drop-down row, showing the country's display text.
            TextView txt = new TextView(context);
            txt.setTextColor(Color.BLACK);
            txt.setText(countries[position].getDisplayText());
            txt.setTextSize(16);

            txt.setPadding(10, 10, 0, 10);
            return txt;
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            // The closed spinner shows the dial text in slightly larger type than the drop-down
            // rows.
            TextView txt = new TextView(context);
            txt.setTextColor(Color.BLACK);
            txt.setTextSize(17);
            txt.setText(countries[pos].getDialText());

            return txt;
        }
    }


}
