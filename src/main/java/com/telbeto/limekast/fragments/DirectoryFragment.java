/*
 * Shows one stored kast as a page. bindKast reads the kast's row into fields, fills the title,
 * text and date, and wires the call, chat and map buttons. It also sets up a one-item media player
 * whose download state is kept current by local broadcasts while the fragment is resumed. When the
 * kast carries a stored form, a web form player replaces the text, and loadForm chooses between
 * syncing remote form content, a pending-update view, a submitted view and an editable form.
 * Saving runs through the JS callbacks: the save button calls submit, a true onValidation asks for
 * getDataAsync, and onData posts submitSurvey, which stores the answers, sends them as an mtype 56
 * message and reloads the form. A form field asking for media goes through a picker, then an
 * editor, and the editor's answer returns on request 5 to the form player.
 */
package com.telbeto.limekast.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.AudioEditorActivity;
import com.telbeto.limekast.activities.ChatPDFEditorActivity;
import com.telbeto.limekast.activities.DocBrowserActivity;
import com.telbeto.limekast.activities.ImageEditorActivity;
import com.telbeto.limekast.activities.MapActivity;
import com.telbeto.limekast.activities.NewKastActivity;
import com.telbeto.limekast.activities.VideoEditorActivity;
import com.telbeto.limekast.dialogs.StatusUpdater;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.RegistrationClient;
import com.telbeto.limekast.download.DownloadItem;
import com.telbeto.limekast.download.DownloadManager;
import com.telbeto.limekast.listeners.KastChangeListener;
import com.telbeto.limekast.listeners.KastEditListener;
import com.telbeto.limekast.models.BookmarkState;
import com.telbeto.limekast.models.KastEvent;
import com.telbeto.limekast.models.MediaItem;
import com.telbeto.limekast.media.ChatMediaManager;
import com.telbeto.limekast.media.FormSyncTask;
import com.telbeto.limekast.media.JsBridge;
import com.telbeto.limekast.views.ApprovalStatusView;
import com.telbeto.limekast.views.AudioPlayer;
import com.telbeto.limekast.views.ChatViewHolder;
import com.telbeto.limekast.views.FormView;
import com.telbeto.limekast.views.KastFooter;
import com.telbeto.limekast.views.ThumbMediaPlayer;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

@SuppressLint("NewApi")
@SuppressWarnings("unused")
public class DirectoryFragment extends Fragment implements KastEditListener, ThumbMediaPlayer.MediaActionListener {

    /**
     * Local id of the kast, taken from the kastID argument in onCreateView; the download receivers
     * and the saved player state compare against it.
     */
    long kastId;
    long channelId;
    long kastServerId;
    long channelServerId;
    String mediaPath;
    String url;
    int urlPath;
    int urlType;
    int mediaSize;
    long mediaDuration;
    String channelName;
    String channelHandle;
    String description;
    String kastedBy = "";
    int isShareable;
    String sourceUrl = "";
    int isPreviewMedia;
    int authorType = 0;
    /**
     * Download state of the kast media: read from IsMediaDownloading, then set to 1, 2 or 3 by the
     * started, success and failed receivers and passed on to the media player.
     */
    int downloadState;
    int approvalStatus;
    long classificationId;
    long classificationStatusId;
    String channelCategory;
    String channelLogo;
    int subscriberAuthorType;
    int channelType;
    long formId;
    String originKastChannel = "";
    String formHtml;
    String viewHtml;
    String formXml;
    /**
     * Form state for this kast and channel, loaded in loadForm; submitSurvey reads its surveyId,
     * so loadForm must have run before any submit.
     */
    BookmarkState form;
    public View rootView;
    ThumbMediaPlayer mediaPlayer;
    public Activity activity;
    ConfigLoader database;
    RegistrationClient kastController;
    public Typeface iconFont;
    KastFooter authorView;
    Bundle savedState;
    /**
     * Url and media type handed over by the form's onMediaSelected; they are kept across the
     * picker and editor activities and returned to the form player with the editor result on
     * request 5.
     */
    String pickedUrl;
    int pickType;
    /**
     * Last visibility hint, kept so onAttach can report a page that became visible before it had
     * an activity.
     */
    boolean userVisible;

    /**
     * Set only in bindKast for form kasts; loadForm, onActionClicked, the JS callbacks and the
     * request 5 result all use it and assume it is set.
     */
    FormView formPlayer = null;
    /**
     * Created on the main looper by the first loadForm; until then the JS callbacks drop their
     * work, since each posts only when it is non-null.
     */
    Handler handler = null;

    /**
     * True while the editable form HTML is loaded; onPageFinished passes its negation to
     * setFormData.
     */
    boolean editing = false;

    /**
     * The three form strings start empty rather than null, so the startsWith checks in loadForm
     * work even when no stored form row is found.
     */
    public DirectoryFragment() {
        formHtml = "";
        viewHtml = "";
        formXml = "";
        pickedUrl = "";
        pickType = 0;
    }

    /**
     * Receives events from the form page and turns them into picker launches, or posts them
     * through handler onto the main looper for the form and submit work.
     */
    JsBridge.JsCallback formCallback = new JsBridge.JsCallback() {

        @Override
        public void onMediaSelected(int mtype, String url) {
            // Recorded before the picker starts so the editor result on request 5 can be paired
            // with them. Types 1 to 4 launch the image, video, audio and document pickers; any
            // other type is recorded but opens nothing.
            pickedUrl = url;
            pickType = mtype;
            switch (mtype) {
                case 1:
                    DirectoryFragment.this.pickImage();
                    break;
                case 2:
                    DirectoryFragment.this.pickVideo();
                    break;
                case 3:
                    DirectoryFragment.this.pickAudio();
                    break;
                case 4:
                    DirectoryFragment.this.openDocBrowser();
                    break;
            }
        }

        @Override
        public void onData(String data) {
            // The form data replaces description, so submitSurvey stores and sends the form's data
            // and a later onPageFinished refills the form with it.
            DirectoryFragment.this.description = data;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            DirectoryFragment.this.submitSurvey();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        @Override
        public void onValidation(boolean result) {
            // A failed validation does nothing here; only a valid form goes on to fetch its data,
            // which arrives in onData.
            if (result) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            formPlayer.getDataAsync();
                        }
                    });
                }
            }
        }

        @Override
        public void onPageFinished() {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Fills the loaded page with description; the second argument is false
                        // only while the editable form HTML is showing.
                        formPlayer.setFormData(DirectoryFragment.this.description, !DirectoryFragment.this.editing);
                    }
                });
            }
        }

    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Crop requests are handled first and the method then still runs the switch, which acts only
     * on RESULT_OK with data. Codes 1 to 4 are the pickers started by pickImage, pickVideo,
     * pickAudio and openDocBrowser, each forwarded to an editor; code 5 is an editor's answer.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK) {
            startCrop(data.getData());
        } else if (requestCode == Crop.REQUEST_CROP) {
            onCropResult(resultCode, data);
        }
        if (resultCode == Activity.RESULT_OK && data != null) {

            String mediaPath = "";
            switch (requestCode) {

                case 1:

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                        Uri selectedImage = data.getData();
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};

                        // Resolves the content URI to a file path through the DATA column; when
                        // the query returns null the URI's own path is used instead.
                        Cursor cursor = activity.getContentResolver().query(selectedImage,
                                filePathColumn, null, null, null);
                        if (cursor != null) {
                            cursor.moveToFirst();

                            int columnNd = cursor.getColumnIndex(filePathColumn[0]);
                            mediaPath = cursor.getString(columnNd);

                            cursor.close();
                        } else {
                            mediaPath = selectedImage.getPath();
                        }

                        // Every editor gets the media path plus formId, the channel's server id
                        // and the device id, and is started with request 5 so its answer reaches
                        // case 5.
                        Intent imgEditorIntent = new Intent(activity, ImageEditorActivity.class);
                        imgEditorIntent.putExtra("selectedmedia", mediaPath);
                        imgEditorIntent.putExtra("formId", formId);
                        imgEditorIntent.putExtra("channelId", channelServerId);
                        imgEditorIntent.putExtra("deviceId", kastController.deviceId);
                        startActivityForResult(imgEditorIntent, 5);


                    } else {
                        Uri selectedImage = data.getData();
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};

                        Cursor cursor = activity.getContentResolver().query(selectedImage,
                                filePathColumn, null, null, null);
                        if (cursor != null) {
                            cursor.moveToFirst();

                            int columnNd = cursor.getColumnIndex(filePathColumn[0]);
                            mediaPath = cursor.getString(columnNd);

                            cursor.close();
                        } else {
                            mediaPath = selectedImage.getPath();
                        }

                        Intent imgEditorIntent = new Intent(activity, ImageEditorActivity.class);
                        imgEditorIntent.putExtra("selectedmedia", mediaPath);
                        imgEditorIntent.putExtra("formId", formId);
                        imgEditorIntent.putExtra("channelId", channelServerId);
                        imgEditorIntent.putExtra("deviceId", kastController.deviceId);
                        startActivityForResult(imgEditorIntent, 5);
                    }



                    break;
                case 2:
                    Uri selectedVideo = data.getData();
                    String[] filePathColumn = {MediaStore.Video.Media.DATA};

                    // Same lookup as for images, using the video DATA column; the audio case below
                    // uses the audio column.
                    Cursor cursor = activity.getContentResolver().query(selectedVideo,
                            filePathColumn, null, null, null);
                    if (cursor != null) {
                        cursor.moveToFirst();

                        int columnNd = cursor.getColumnIndex(filePathColumn[0]);
                        mediaPath = cursor.getString(columnNd);

                        cursor.close();
                    } else {
                        mediaPath = selectedVideo.getPath();
                    }

                    Intent vidEditorIntent = new Intent(activity, VideoEditorActivity.class);
                    vidEditorIntent.putExtra("selectedmedia", mediaPath);
                    vidEditorIntent.putExtra("formId", formId);
                    vidEditorIntent.putExtra("channelId", channelServerId);
                    vidEditorIntent.putExtra("deviceId", kastController.deviceId);
                    startActivityForResult(vidEditorIntent, 5);


                    break;
                case 3:
                    Uri selectedAudio = data.getData();
                    String[] audioPathColumn = {MediaStore.Audio.Media.DATA};

                    Cursor cursorAudio = activity.getContentResolver().query(selectedAudio,
                            audioPathColumn, null, null, null);
                    if (cursorAudio != null) {
                        cursorAudio.moveToFirst();

                        int columnNd = cursorAudio.getColumnIndex(audioPathColumn[0]);
                        mediaPath = cursorAudio.getString(columnNd);

                        cursorAudio.close();
                    } else {
                        mediaPath = selectedAudio.getPath();
                    }

                    Intent audEditorIntent = new Intent(activity, AudioEditorActivity.class);
                    audEditorIntent.putExtra("selectedmedia", mediaPath);
                    audEditorIntent.putExtra("formId", formId);
                    audEditorIntent.putExtra("channelId", channelServerId);
                    audEditorIntent.putExtra("deviceId", kastController.deviceId);
                    startActivityForResult(audEditorIntent, 5);
                    break;
                case 4:
                    // Documents are passed on as the URI string, not resolved to a file path.
                    Uri selectedDoc = data.getData();
                    //Return selectedDoc.tostring path to chatpdf
                    String docPath = selectedDoc.toString();

                    Intent pdfEditorIntent = new Intent(activity, ChatPDFEditorActivity.class);
                    pdfEditorIntent.putExtra("selectedmedia", docPath);
                    pdfEditorIntent.putExtra("formId", formId);
                    pdfEditorIntent.putExtra("channelId", channelServerId);
                    pdfEditorIntent.putExtra("deviceId", kastController.deviceId);
                    startActivityForResult(pdfEditorIntent, 5);

                    break;
                case 5:
                    // The editor returns its result under the url extra, which goes to the form
                    // together with the type and url recorded when the pick began.
                    String callbackUrl = data.getStringExtra("url");
                    formPlayer.setMediaResult(callbackUrl, pickType, pickedUrl);

                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // setUserVisibleHint can arrive before the fragment is attached; the stored flag lets the
        // visible notice be sent once activity is known. The host must implement
        // KastChangeListener or the cast throws.
        if (userVisible) {
            ((KastChangeListener) this.activity).onKastFragmentVisible(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both helpers are needed by bindKast, which runs from onCreateView after this.
        database = new ConfigLoader(getActivity());
        kastController = LKApp.instance.settings;
        // Icon font for the call, chat and location buttons set up in bindKast.
        iconFont = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");
        // Without this, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // classificationId comes from bindKast; while it is 0 the share button stays in the
        // activity's bar and no menu is inflated. A classified kast hides that button, aligns the
        // bookmark buttons to the right and offers share and status update in the menu instead.
        if (classificationId != 0) {
            getActivity().findViewById(R.id.a_kast_share_button).setVisibility(View.GONE);
            // One LayoutParams object is changed and set on both bookmark buttons, so the do and
            // undo buttons always share the same alignment.
            LayoutParams lay = (LayoutParams) getActivity().findViewById(R.id.a_kast_bm_buttondo).getLayoutParams();
            lay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            getActivity().findViewById(R.id.a_kast_bm_buttondo).setLayoutParams(lay);
            getActivity().findViewById(R.id.a_kast_bm_buttonundo).setLayoutParams(lay);
            inflater.inflate(R.menu.kast_fragment_menu, menu);
            // Share is disabled only for isShareable 0; for any other value the item stays
            // enabled.
            if (isShareable == 0) {
                menu.findItem(R.id.menu_item_share).setEnabled(false);
            }
        } else {
            getActivity().findViewById(R.id.a_kast_share_button).setVisibility(View.VISIBLE);
            LayoutParams lay = (LayoutParams) getActivity().findViewById(R.id.a_kast_bm_buttondo).getLayoutParams();
            // A rule value of 0 removes the right alignment that the classified branch adds.
            lay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            getActivity().findViewById(R.id.a_kast_bm_buttondo).setLayoutParams(lay);
            getActivity().findViewById(R.id.a_kast_bm_buttonundo).setLayoutParams(lay);
        }

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Arguments must carry kastID. rootView is assigned before bindKast because setupMedia and
        // loadForm find their views through it.
        Bundle bundle = getArguments();
        kastId = bundle.getLong("kastID");
        savedState = savedInstanceState;
        rootView = inflater.inflate(R.layout.new_fragment_msg, container,
                false);
        bindKast(kastId, rootView);
        registerScrollListener();
        return rootView;

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_share:
                // Sharing is delegated to the host and does nothing when the host is another
                // activity type.
                if (getActivity() instanceof NewKastActivity)
                    ((NewKastActivity) getActivity()).shareKast();
                break;

            case R.id.menu_item_update_status:
                // The status update runs only when connected; offline, the menu item does nothing.
                if (LKApp.instance.settings.isConnected()) {

                    new StatusUpdater(getActivity(), classificationId, kastServerId).updateStatus(classificationStatusId);

                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Receivers live only between onResume and onPause; download broadcasts sent while paused
        // are not seen by this page.
        unregisterReceivers();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceivers();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the shared chat player's position and playing flag when that player exists and
        // belongs to this kast. The AudioPlayer block below uses the same mpBundle key, so if both
        // match, its values replace these.
        if (ChatViewHolder.player != null && kastId == ChatViewHolder.current.kastId) {
            Bundle args = new Bundle();
            args.putInt("seekto", ChatViewHolder.current.seekBar.getProgress());
            if (ChatViewHolder.player.isPlaying()) {
                args.putInt("isplaying", 1);
            } else {
                args.putInt("isplaying", 0);
            }
            args.putString("filepathname", ChatViewHolder.current.filePath);
            outState.putBundle("mpBundle", args);
        }

        // AudioPlayer.current.mediaItem.id was set from kastId in setupMedia, which is what ties
        // that player to this page.
        if (AudioPlayer.mediaPlayer != null && kastId == AudioPlayer.current.mediaItem.id) {
            Bundle args = new Bundle();
            args.putInt("seekto", AudioPlayer.current.seekBar.getProgress());
            if (AudioPlayer.mediaPlayer.isPlaying()) {
                args.putInt("isplaying", 1);
            } else {
                args.putInt("isplaying", 0);
            }
            args.putString("filepathname", AudioPlayer.current.mediaItem.mediaPath);
            outState.putBundle("mpBundle", args);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        // Only a page becoming visible is reported; hiding it reports nothing.
        if (isVisibleToUser && activity != null) {
            ((KastChangeListener) activity).onKastFragmentVisible(this);
        }
    }

    /**
     * Creates LK and then LK/imageprocesser, one level per mkdir, so the order matters. The crop
     * target is named by the current time in milliseconds, and the source is swapped for its
     * compressed copy before cropping. Crop.start gets the host activity, which passes the crop
     * result back to the page on screen; any exception from it is swallowed.
     */
    private void startCrop(Uri source) {
        File lkFolder = new File(this.activity.getFilesDir() + "/LK");

        if (!lkFolder.exists()) {
            lkFolder.mkdir();
        }
        File cropFolder = new File(this.activity.getFilesDir() + "/LK/imageprocesser");

        if (!cropFolder.exists()) {
            cropFolder.mkdir();
        }
        Uri destination = Uri.fromFile(new File(this.activity.getFilesDir() + "/LK/imageprocesser", Long.toString(System.currentTimeMillis())));
        source = new ChatMediaManager(this.activity).compressImageForUpload(source, false);
        try {
            Crop.of(source, destination).start(this.activity);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Keeps only the file name after the crop folder and rebuilds the absolute path under the
     * app's files directory, e.g. a cropped URI ending in /LK/imageprocesser/12345 gives filesDir
     * plus /LK/imageprocesser/12345. If the folder text is absent, the whole URI string becomes
     * the name. A cancelled crop does nothing.
     */
    private void onCropResult(int resultCode, Intent result) {

        if (resultCode == Activity.RESULT_OK) {

            String[] pathParts = Crop.getOutput(result).toString().split("/LK/imageprocesser/");
            String mediaPath = pathParts[pathParts.length - 1];
            mediaPath = this.activity.getFilesDir() + "/LK/imageprocesser/" + mediaPath;
            Intent imgEditorIntent = new Intent(this.activity, ImageEditorActivity.class);
            imgEditorIntent.putExtra("selectedmedia", mediaPath);
            imgEditorIntent.putExtra("formId", formId);
            imgEditorIntent.putExtra("channelId", channelServerId);
            imgEditorIntent.putExtra("deviceId", kastController.deviceId);
            startActivityForResult(imgEditorIntent, 5);
        }
    }

    /**
     * Reads from the cursor without moving it, so getKast must return it already on the kast row.
     * Every column is read before c.close(), and any new read must stay above that call. The title
     * text is set before setupMedia, which copies it into the media item.
     */
    public void bindKast(long id, final View pageView) {

        Cursor c = database.getKast(id);
        TextView tv = (TextView) pageView.findViewById(R.id.f_mk_MsgTitle);
        TextView desc = (TextView) pageView.findViewById(R.id.f_mk_Msgtext);
        TextView createdOn = (TextView) pageView.findViewById(R.id.f_mk_CreatedOn);

        final TextView actionBackground = (TextView) pageView.findViewById(R.id.f_mk_actionbackground);
        final TextView callNow = (TextView) pageView.findViewById(R.id.f_mk_callnow);
        final TextView megNow = (TextView) pageView.findViewById(R.id.f_mk_megnow);
        final TextView viewLocation = (TextView) pageView.findViewById(R.id.f_mk_viewlocation);

        tv.setText(c.getString(c.getColumnIndexOrThrow("Title")));
        description = c.getString(c.getColumnIndexOrThrow("Description"));
        desc.setText(c.getString(c.getColumnIndexOrThrow("Description")));
        channelId = c.getLong(c.getColumnIndexOrThrow("ChannelID"));
        kastServerId = c.getLong(c.getColumnIndexOrThrow("KastServerID"));
        urlPath = c.getInt(c.getColumnIndexOrThrow("URLPath"));
        urlType = c.getInt(c.getColumnIndexOrThrow("URLType"));
        mediaPath = c.getString(c.getColumnIndexOrThrow("MediaPath"));
        url = c.getString(c.getColumnIndexOrThrow("URL"));
        isPreviewMedia = c.getInt(c.getColumnIndexOrThrow("IsPreviewMedia"));
        mediaSize = c.getInt(c.getColumnIndexOrThrow("MediaSize"));
        mediaDuration = c.getLong(c.getColumnIndexOrThrow("MediaDuration"));
        approvalStatus = c.getInt(c.getColumnIndexOrThrow("ApprovalStatus"));
        channelServerId = c.getLong(c.getColumnIndexOrThrow("KastsChannelServerID"));
        authorType = c.getInt(c.getColumnIndexOrThrow("AuthorType"));
        sourceUrl = c.getString(c.getColumnIndexOrThrow("SourceURL"));
        kastedBy = c.getString(c.getColumnIndexOrThrow("KastedBy"));
        originKastChannel = c.getString(c.getColumnIndexOrThrow("OrginKastChannel"));
        isShareable = c.getInt(c.getColumnIndexOrThrow("IsKastShareable"));
        createdOn.setText(kastController.formatDate(c.getString(c.getColumnIndexOrThrow("CreatedOn"))));
        final String latitude = c.getString(c.getColumnIndexOrThrow("LocationLat"));
        final String longitude = c.getString(c.getColumnIndexOrThrow("LocationLong"));

        // These two strings and latitude must be non-null, because isEmpty is called on them
        // directly.
        final String callBackNumber = c.getString(c.getColumnIndexOrThrow("CallBackNumber"));
        final String chatMobileNumber = c.getString(c.getColumnIndexOrThrow("chatmobilenumber"));

        // Each action button appears only when its data is present, and any one of them makes the
        // shared action background visible.
        if (!callBackNumber.isEmpty()) {
            actionBackground.setVisibility(View.VISIBLE);
            callNow.setVisibility(View.VISIBLE);
            callNow.setTypeface(iconFont);
            megNow.setTypeface(iconFont);
            callNow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + callBackNumber));
                    startActivity(callIntent);
                    // Reports the dial action with code 3; the map button below reports code 5.
                    kastController.reportKastAction(3, kastServerId, channelServerId);

                }
            });
        }

        // No chat button is shown when the chat number is the user's own mobile number.
        if (!chatMobileNumber.isEmpty() && !chatMobileNumber.equals(LKApp.instance.settings.mobileNumber)) {
            actionBackground.setVisibility(View.VISIBLE);
            megNow.setVisibility(View.VISIBLE);
            megNow.setTypeface(iconFont);
            megNow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An unverified user gets a toast; a verified one opens the chat thread only
                    // when the host is NewKastActivity.
                    if (kastController.verificationStatus == 0) {
                        kastController.showToast(getString(R.string.chatmobile), Toast.LENGTH_SHORT);
                    } else {
                        if (activity instanceof NewKastActivity) {
                            ((NewKastActivity) activity).openChatThread();
                        }
                    }
                }
            });
        }

        if (!latitude.isEmpty()) {

            actionBackground.setVisibility(View.VISIBLE);
            viewLocation.setVisibility(View.VISIBLE);
            viewLocation.setTypeface(iconFont);
            viewLocation.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), MapActivity.class);
                    intent.putExtra("activityFrom", "Message");
                    intent.putExtra("locationLat", latitude);
                    intent.putExtra("locationLong", longitude);
                    startActivity(intent);
                    kastController.reportKastAction(5, kastServerId, channelServerId);
                }
            });
        }

        // downloadState and channelName must be set before setupMedia, which copies them along
        // with the other media fields into the player's item.
        this.downloadState = c.getInt(c.getColumnIndexOrThrow("IsMediaDownloading"));
        this.channelName = c.getString(c.getColumnIndex("ChannelName"));
        this.setupMedia();

        // A footer is built when any author detail is present: a non-zero authorType, a source URL
        // or a kastedBy name.
        if (this.authorType != 0 || !(this.sourceUrl.isEmpty()) || !(this.kastedBy.isEmpty())) {


            this.authorView = new KastFooter(
                    getActivity(), pageView, this.kastId, this.authorType, this.kastedBy, this.sourceUrl, this.kastServerId, this.channelServerId, this.originKastChannel);

            if (this.authorView.showFooter()) {
                TextView txt = (TextView) pageView
                        .findViewById(R.id.f_mk_Msgtextbottomspace);
                txt.setVisibility(View.VISIBLE);
                txt.setText("\n\n\n\n\n");

            }
        }

        if (this.approvalStatus != 0) {
            new ApprovalStatusView(getActivity(), pageView, this.kastId);
        }


        // Shows the server id after a hash sign, e.g. server id 4821 shows as #4821.
        if (c.getInt(c.getColumnIndexOrThrow("ShowKastUID")) == 1) {
            ((TextView) pageView.findViewById(R.id.f_mk_uniqueid)).setText("#" + this.kastServerId);
            pageView.findViewById(R.id.f_mk_uniqueid).setVisibility(View.VISIBLE);
        }

        // Selection starts off, and a long press turns it on only for shareable kasts while others
        // get a toast. The API check guards setTextIsSelectable, which needs Honeycomb or later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            ((TextView) pageView.findViewById(R.id.f_mk_Msgtext)).setTextIsSelectable(false);
        }

        desc.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (isShareable == 1) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        ((TextView) pageView.findViewById(R.id.f_mk_Msgtext)).setTextIsSelectable(true);
                    }
                } else {
                    kastController.showToast(getString(R.string.toast_kastnoshare), Toast.LENGTH_SHORT);
                }
                // Returning false leaves the long press unconsumed, so the view's own long-press
                // handling still runs.
                return false;
            }
        });

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            ((TextView) pageView.findViewById(R.id.f_mk_MsgTitle)).setTextIsSelectable(false);
        }

        tv.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (isShareable == 1) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        ((TextView) pageView.findViewById(R.id.f_mk_MsgTitle)).setTextIsSelectable(true);
                    }
                } else {
                    kastController.showToast(getString(R.string.toast_kastnoshare), Toast.LENGTH_SHORT);
                }
                return false;
            }
        });
        // classificationId drives onCreateOptionsMenu, and formId selects the form below and goes
        // to each editor launch.
        this.classificationId = c.getLong(c.getColumnIndex("KastClassificationID"));
        this.classificationStatusId = c.getLong(c.getColumnIndex("KastClassificationStatusID"));
        this.formId = c.getLong(c.getColumnIndex("ServerFromId"));
        int editorType = c.getInt(c.getColumnIndex("EditorType"));
        String editorId = c.getString(c.getColumnIndex("EditorId"));
        int fromMode = c.getInt(c.getColumnIndex("FromMode"));

        String channelName = c.getString(c.getColumnIndex("ChannelName"));
        String channelHandle = c.getString(c.getColumnIndex("ChannelHandle"));
        String channelCategory = c.getString(c.getColumnIndex("ChannelCategory"));
        String channelLogo = c.getString(c.getColumnIndex("ChannelLogo"));
        int subscriberAuthorType = c.getInt(c.getColumnIndex("SubscriberAuthorType"));
        int channelType = c.getInt(c.getColumnIndex("ChannelType"));

        this.channelName = channelName;
        this.channelHandle = channelHandle;
        this.channelCategory = channelCategory;
        this.channelLogo = channelLogo;
        this.subscriberAuthorType = subscriberAuthorType;
        this.channelType = channelType;

        c.close();
        // The classification line appears only when both the classification and its status are
        // non-zero.
        if (this.classificationId != 0 && this.classificationStatusId != 0) {
            String classificationStatus = database.getClassificationStatus(this.classificationId, this.classificationStatusId);
            ((TextView) pageView.findViewById(R.id.classificationDetail)).setText(classificationStatus);
            pageView.findViewById(R.id.classificationDetail).setVisibility(View.VISIBLE);

        }
        // A form kast replaces the plain description with the form player, once the form is stored.
        if (this.formId != 0 && database.hasForm(this.formId)) {
            pageView.findViewById(R.id.f_mk_Msgtext).setVisibility(View.GONE);
            formPlayer = (FormView) pageView.findViewById(R.id.formPlayer);
            formPlayer.setVisibility(View.VISIBLE);
            loadForm(false);
        }
        pageView.findViewById(R.id.fki_bottomactionbtn).setVisibility(View.GONE);

    }

    /**
     * Configures the form player from the stored form and its state. expiredState is true only
     * when called from submitSurvey; it hides the edit button first, and the submitted branch
     * shows it again. The callback is set on every call, so a reload after FormSyncTask or a
     * submit keeps it.
     */
    void loadForm(boolean expiredState) {

        if (expiredState) {
            ((KastChangeListener) activity).showEditButton(false);
        }

        if (handler == null) {
            handler = new Handler(getActivity().getMainLooper());
        }

        formPlayer.setCallBack(formCallback);

        String fName = "";
        String fThumb = "";

        Cursor fc = new ConfigLoader(LKApp.instance).getForm(this.formId);
        // With no stored form row the three strings keep their previous values, which are empty on
        // first load.
        if (fc.moveToFirst()) {
            this.formHtml = fc.getString(fc.getColumnIndex("HtmlDataBody"));
            this.viewHtml = fc.getString(fc.getColumnIndex("ViewHtmlDataBody"));
            this.formXml = fc.getString(fc.getColumnIndex("XmlDataField"));
            fName = fc.getString(fc.getColumnIndex("FormName"));
            fThumb = fc.getString(fc.getColumnIndex("FormThumbnail"));
        }

        fc.close();

        form = new ConfigLoader(LKApp.instance).getFormState(
                kastServerId, channelServerId);


        // Form content still points to remote resources: sync it first, then reload
        if (this.formHtml.startsWith("http") || this.viewHtml.startsWith("http") || this.formXml.startsWith("http")) {

            Bundle bundle = new Bundle();
            bundle.putLong("formid", formId);
            bundle.putString("formhtml", formHtml);
            bundle.putString("viewhtml", viewHtml);
            bundle.putString("formfieldsxml", formXml);
            bundle.putString("formname", fName);
            bundle.putString("formthumbnail", fThumb);

            // FormSyncTask gets the form's current values and the activity; its callback reloads
            // only if this page still shows the same form id, and the fresh content then takes one
            // of the branches below.
            new FormSyncTask(bundle, new FormSyncTask.Callback() {

                @Override
                public void onFormDownloaded(long formId) {
                    if (DirectoryFragment.this.formId == formId) {
                        loadForm(false);
                    }
                }
            }, activity);
        } else if (form.isUpdatePending) {
            ((ViewGroup) rootView.findViewById(R.id.parent)).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            // An update already pending shows the view HTML with all inputs blocked from focus,
            // the form controls hidden, and save and cancel shown.
            rootView.findViewById(R.id.formControls).setVisibility(View.GONE);
            rootView.findViewById(R.id.saveForm).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.cancelForm).setVisibility(View.VISIBLE);

            editing = false;
            formPlayer.loadForm(this.viewHtml, true);

        } else {

            ((TextView) rootView.findViewById(R.id.cancelForm)).setText(R.string.update);
            // Otherwise the cancel button is relabelled as update and the controls are shown. A
            // submitted form shows its view HTML with both buttons hidden; an unsubmitted one
            // opens the editable HTML with only save shown.
            rootView.findViewById(R.id.formControls).setVisibility(View.VISIBLE);
            if (form.isSubmitted) {
                rootView.findViewById(R.id.saveForm).setVisibility(View.GONE);
                rootView.findViewById(R.id.cancelForm).setVisibility(View.GONE);


                if (expiredState) {
                    ((KastChangeListener) activity).showEditButton(true);
                }


                editing = false;
                formPlayer.loadForm(this.viewHtml, false);

            } else {
                rootView.findViewById(R.id.saveForm).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.cancelForm).setVisibility(View.GONE);

                editing = true;
                formPlayer.loadForm(this.formHtml, false);

            }

            // Save starts the JS chain: a valid form answers through onValidation, which fetches
            // the data, and onData then posts submitSurvey.
            rootView.findViewById(R.id.saveForm).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    formPlayer.submit();
                }
            });

            ((ViewGroup) rootView.findViewById(R.id.parent)).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
    }


    /**
     * Stores the answers locally first, marks the survey with status 1, then sends them and
     * reloads. The answers are URL-encoded as UTF-8 inside the fieldxmltemplate element, so a
     * space becomes + and a < becomes %3C, which keeps the XML well formed. An encoding failure is
     * caught by the onData runnable.
     */
    void submitSurvey() throws UnsupportedEncodingException {


        database.updateKastDescription(this.kastId, description);
        database.setFormStatus(form.surveyId, 1);

        String kastBody = "<lkkast><mtype>56</mtype><deviceid>" +
                LKApp.instance.settings.deviceId + "</deviceid><surveyid>" +
                form.surveyId + "</surveyid><fieldxmltemplate>" +
                URLEncoder.encode(description, "UTF-8") + "</fieldxmltemplate></lkkast>";
        // The tag joins the prefix, kastedBy and formId, e.g. an empty kastedBy and formId 12 give
        // SURVEYUPDATE12.
        String tag = "SURVEYUPDATE" + kastedBy + formId;
        LKApp.instance.settings.sendMessage(kastBody, 56, tag, true, "");

        LKApp.instance.settings.showToast(getString(R.string.form_update_requested), Toast.LENGTH_SHORT);
        // Reloading with true rebuilds the page from the updated form state and hides the edit
        // button until the submitted branch shows it again.
        loadForm(true);
    }

    /**
     * Request codes 1 to 4 here and below match the cases in onActivityResult; changing one needs
     * the matching case changed too.
     */
    public void openDocBrowser() {
        Intent docBrowser = new Intent(getActivity(), DocBrowserActivity.class);
        startActivityForResult(docBrowser, 4);
    }

    public void pickImage() {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPhoto, 1);
    }

    public void pickVideo() {
        Intent pickVideo = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickVideo, 2);
    }

    public void pickAudio() {
        Intent pickAudio = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickAudio, 3);
    }

    /**
     * Builds a one-item playlist for this kast and hands it to the ThumbMediaPlayer with this
     * fragment as action listener. The file and preview paths sit under filesDir/LK/channelId/,
     * e.g. channel 7 and kast 42 give a preview path ending in /LK/7/42pv.png. The success
     * receiver builds the same item, so both must change together.
     */
    protected void setupMedia() {
        mediaPlayer = (ThumbMediaPlayer) rootView.findViewById(R.id.ThumbMedia);
        MediaItem mediaItem = new MediaItem();
        mediaItem.id = (int) this.kastId;
        mediaItem.urlType = this.urlType;
        mediaItem.url = this.url;
        mediaItem.urlPath = this.urlPath;
        mediaItem.mediaSize = this.mediaSize;
        mediaItem.downloadStatus = this.downloadState;
        mediaItem.mediaPath = this.getContext().getFilesDir() + "/LK/" + this.channelId + "/" + this.mediaPath;
        mediaItem.previewPath = this.getContext().getFilesDir() + "/LK/" + this.channelId + "/" + this.kastId + "pv.png";
        mediaItem.duration = this.mediaDuration;
        mediaItem.title = ((TextView) rootView.findViewById(R.id.f_mk_MsgTitle)).getText().toString();
        mediaItem.channelName = this.channelName;
        mediaItem.channelServerId = this.channelServerId;
        mediaItem.kastServerId = this.kastServerId;
        mediaItem.itemType = MediaItem.MediaItemType.KAST_MEDIA;
        mediaItem.shareable = this.isShareable == 1 ? true : false;

        ArrayList<MediaItem> playlist = new ArrayList<MediaItem>();
        playlist.add(mediaItem);

        mediaPlayer.setMediaItems(playlist, this, false);
    }

    /**
     * Each receiver filters on itemId; a broadcast without the extra reads as 0, which matches
     * only a kast with id 0.
     */
    BroadcastReceiver downloadStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long itemId = intent.getLongExtra("itemId", 0);
            if (itemId == DirectoryFragment.this.kastId) {
                DirectoryFragment.this.downloadState = 1;
                DirectoryFragment.this.mediaPlayer.setDownloadStatus(DirectoryFragment.this.downloadState);
            }
        }
    };

    BroadcastReceiver downloadSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long itemId = intent.getLongExtra("itemId", 0);
            if (itemId == DirectoryFragment.this.kastId) {

                // On success the item is rebuilt with the downloaded file path from itemPath
                // instead of the path setupMedia composed, and set on the player again.
                DirectoryFragment.this.downloadState = 2;

                MediaItem mediaItem = new MediaItem();
                mediaItem.id = (int) DirectoryFragment.this.kastId;
                mediaItem.urlType = DirectoryFragment.this.urlType;
                mediaItem.url = DirectoryFragment.this.url;
                mediaItem.urlPath = DirectoryFragment.this.urlPath;
                mediaItem.mediaSize = DirectoryFragment.this.mediaSize;
                mediaItem.downloadStatus = DirectoryFragment.this.downloadState;
                mediaItem.mediaPath = intent.getStringExtra("itemPath");
                mediaItem.previewPath = DirectoryFragment.this.getContext().getFilesDir() + "/LK/" + DirectoryFragment.this.channelId + "/" + DirectoryFragment.this.kastId + "pv.png";
                mediaItem.duration = DirectoryFragment.this.mediaDuration;
                mediaItem.title = ((TextView) DirectoryFragment.this.rootView.findViewById(R.id.f_mk_MsgTitle)).getText().toString();
                mediaItem.channelName = DirectoryFragment.this.channelName;
                mediaItem.channelServerId = DirectoryFragment.this.channelServerId;
                mediaItem.kastServerId = DirectoryFragment.this.kastServerId;
                mediaItem.itemType = MediaItem.MediaItemType.KAST_MEDIA;
                mediaItem.shareable = DirectoryFragment.this.isShareable == 1 ? true : false;

                ArrayList<MediaItem> playlist = new ArrayList<MediaItem>();
                playlist.add(mediaItem);

                mediaPlayer.setMediaItems(playlist, DirectoryFragment.this, false);
            }
        }
    };

    BroadcastReceiver downloadFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long itemId = intent.getLongExtra("itemId", 0);
            if (itemId == DirectoryFragment.this.kastId) {
                DirectoryFragment.this.downloadState = 3;
                DirectoryFragment.this.mediaPlayer.setDownloadStatus(DirectoryFragment.this.downloadState);
            }
        }
    };

    /**
     * Percent is integer arithmetic: 512 of 2048 gives 25. downloaded * 100 is computed as a long, so
     * large files do not overflow. A missing size extra defaults to 1.
     */
    BroadcastReceiver downloadProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long itemId = intent.getLongExtra("itemId", 0);
            if (itemId == DirectoryFragment.this.kastId) {
                int downloaded = intent.getIntExtra("itemDownloaded", 0);
                int size = intent.getIntExtra("itemSize", 1);

                int percent = (int) ((downloaded * 100L) / size);

                DirectoryFragment.this.mediaPlayer.setProgressBar(percent);
            }
        }
    };

    /**
     * The action strings must match those broadcast by the download side; this runs from onResume
     * and is undone by unregisterReceivers in onPause.
     */
    void registerReceivers() {
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(downloadStartedReceiver, new IntentFilter("DownloadManager.Action.Started"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(downloadSuccessReceiver, new IntentFilter("DownloadManager.Action.Success"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(downloadFailedReceiver, new IntentFilter("DownloadManager.Action.Failed"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(downloadProgressReceiver, new IntentFilter("DownloadManager.Action.Progress"));
    }

    /**
     * Any scroll of the page hides the footer's statistics if they are open. The hide is posted
     * through a new Handler on the scrolling thread's looper, so it runs after the current scroll
     * callback returns.
     */
    public void registerScrollListener() {
        rootView.findViewById(R.id.scview).getViewTreeObserver()
                .addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    public void onScrollChanged() {

                        if (authorView != null) {
                            new Handler().post(new Runnable() {
                                public void run() {
                                    if (authorView.statistics != null && authorView.statistics.statsVisible) {
                                        authorView.statistics.hide();
                                    }
                                }
                            });
                        }
                    }
                });
    }


    /**
     * Switches a submitted form into editing: inputs can take focus again, save shows, cancel
     * hides, the host hides its edit button, and the editable HTML is loaded. It needs formPlayer,
     * so it applies only to form kasts.
     */
    @Override
    public void onActionClicked() {
        ((ViewGroup) rootView.findViewById(R.id.parent)).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        rootView.findViewById(R.id.saveForm).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.cancelForm).setVisibility(View.GONE);
        editing = true;

        ((KastChangeListener) activity).showEditButton(false);

        formPlayer.loadForm(this.formHtml, false);
    }

    /**
     * resolvePath() runs before either path. Action 1 aborts the download; any other action resets
     * the player and queues the download again.
     */
    @Override
    public void sendKast(KastEvent e) {

        // The item folder is the channel id as text, the same folder under LK that setupMedia uses
        // for the media path.
        DownloadItem item = new DownloadItem();
        item.itemId = this.kastId;
        item.type = 2;
        item.url = this.url;
        item.folder = String.valueOf(this.channelId);
        item.channelId = this.channelId;
        item.kastId = this.kastId;
        item.resolvePath();

        if (e.action == 1) {
            DownloadManager.failItem(item);
        } else {
            this.mediaPlayer.prepareDownload();
            DownloadManager.enqueueItem(item, true);
        }
    }

    /**
     * Mirrors registerReceivers receiver for receiver and runs from onPause.
     */
    void unregisterReceivers() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(downloadStartedReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(downloadSuccessReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(downloadFailedReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(downloadProgressReceiver);
    }


}
