/*
 * Shows one stored kast, looked up by the "kastID" fragment argument, and lets the viewer act on
 * it. onCreate prepares the database helper, the notifier and the icon typeface that bindKast
 * needs. onCreateView then has bindKast read the kast row and fill the text, the call, chat and
 * map actions, the thumbnail media player, the footer, the approval status and the classification.
 * When a stored form is attached, showForm loads its HTML into the form view; the form's
 * JavaScript callbacks, the media pickers and onActivityResult then pass edits and picked media
 * back into the form. Download broadcasts update the thumbnail player only between onResume and
 * onPause, and only for this kast's id.
 */
package com.telbeto.limekast.fragments;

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
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.AudioEditorActivity;
import com.telbeto.limekast.activities.ChatPDFEditorActivity;
import com.telbeto.limekast.activities.DocBrowserActivity;
import com.telbeto.limekast.activities.ImageEditorActivity;
import com.telbeto.limekast.activities.MapActivity;
import com.telbeto.limekast.activities.NewKastActivity;
import com.telbeto.limekast.activities.NewKastContentActivity;
import com.telbeto.limekast.activities.VideoEditorActivity;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.RegistrationClient;
import com.telbeto.limekast.download.DownloadItem;
import com.telbeto.limekast.download.DownloadManager;
import com.telbeto.limekast.listeners.KastChangeListener;
import com.telbeto.limekast.listeners.KastEditListener;
import com.telbeto.limekast.media.ChatMediaManager;
import com.telbeto.limekast.media.FormSyncTask;
import com.telbeto.limekast.media.JsBridge;
import com.telbeto.limekast.models.KastEvent;
import com.telbeto.limekast.models.MediaItem;
import com.telbeto.limekast.dialogs.StatusUpdater;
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

/**
 * The thumbnail player gets this fragment as its listener through setMediaItems. The sendKast and
 * onActionClicked overrides are the actions it can trigger.
 */
public class KastFragment extends Fragment  implements KastEditListener,ThumbMediaPlayer.MediaActionListener
{

    int mediaSize;
    long mediaDuration;
    int approvalStatus;
    long kastServerId;
    String mediaPath;
    int isPreviewMedia;
    int isKastShareable;
    String url;
    int urlPath;
    int urlType;
    KastFooter sourceInfoView;
    long channelId;
    String sourceUrl ="";
    int authorType =0;
    String kastedBy ="";
    String originKastChannel ="";
    /**
     * Starts from the IsMediaDownloading column. The receivers below then set it to 1 when a
     * download starts, 2 when it succeeds and 3 when it fails.
     */
    int downloadStatus;
    public Activity activity;
    ThumbMediaPlayer thumbPlayer;
    public Typeface typeface;
    public View rootView;
    String description;
    long kastId;
    long kastsChannelServerId;
    long classificationId;
    long classificationStatusId;
    long serverFormId;
    String channelName;
    String channelHandle;
    String channelCategory;
    String channelLogo;
    int subscriberAuthorType;
    int channelType;
    ConfigLoader dbHelper;
    RegistrationClient notifier;
    /**
     * Stays null unless bindKast finds a stored form for the kast. The form callbacks and result
     * code 5 in onActivityResult use it without a null check.
     */
    FormView formView=null;
    Bundle savedState;
    /**
     * Created on the main looper the first time showForm runs. Every form callback checks it
     * before posting work.
     */
    Handler handler = null;

    /**
     * These three form bodies come from ConfigLoader.getForm. A body that starts with "http" is
     * treated as not yet downloaded, and showForm then hands the form to FormSyncTask.
     */
    String htmlData = "";
    String viewHtmlData = "";
    String xmlFieldsData = "";
    /**
     * Becomes true when the viewer may edit the form: the author (authorType 1), FromMode 1, or a
     * verified editor whose phone number or email matches. Nothing in this class sets it back to
     * false.
     */
    boolean actionsVisible = false;

    /**
     * Saved in onMediaSelected so that the editor result (request 5) goes back to the same form
     * field with the same media type.
     */
    String pendingPath = "";
    int pendingRequestType = 0;
    /**
     * Holds the last value passed to setUserVisibleHint. It lets onAttach tell the host activity
     * about a visibility hint that arrived before the fragment was attached.
     */
    boolean isPolled = false;


    /**
     * Callbacks from the form page. View work is posted to the main-looper handler that showForm
     * creates, so any callback that arrives before showForm has run is dropped. Saving follows
     * this chain: save button, submit, onValidation(true), getDataAsync, onData,
     * sendFormUpdate. The form is editable while its controls show.
     */
    JsBridge.JsCallback formCallback = new JsBridge.JsCallback() {
        // Runs when the form page has loaded and fills its fields from description. The flag
        // passed to setFormData is true whenever formControls is hidden, that is, when the form is
        // not being edited.
        @Override
        public void onPageFinished()
        {
            if(handler!=null){
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        formView.setFormData(description, rootView.findViewById(R.id.formControls).getVisibility() != View.VISIBLE);
                    }
                });
            }

        }

        @Override
        public void onMediaSelected(int typ, String path)
        {
            // Both values are stored before the picker starts, because the picked file comes back
            // later through onActivityResult and then the editor's request 5.
            pendingPath = path;
            pendingRequestType = typ;
            // Types 1 to 4 map to the pickers that use request codes 1 to 4. Any other type starts
            // nothing, but it still overwrites the pending path and type.
            switch (typ){
                case 1:
                    pickImage();
                    break;
                case 2:
                    pickVideo();
                    break;
                case 3:
                    pickAudio();
                    break;
                case 4:
                    openDocBrowser();
                    break;
                default:

                    break;
            }
        }

        @Override
        public void onData(String data)
        {
            // Takes the form's serialized data as the kast description. sendFormUpdate stores this
            // value and sends it.
            description = data;
            if(handler!=null){
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        // sendFormUpdate touches views, so it runs on the main thread. If it
                        // throws after the database update, for example while URL-encoding, the
                        // exception is only printed and the edit controls stay visible.
                        try {
                            sendFormUpdate();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        @Override
        public void onValidation(boolean isValid) {

                // An invalid result does nothing here. A valid one moves on to getDataAsync, which
                // answers through onData.
                if(isValid&&handler!=null){
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            formView.getDataAsync();
                        }
                    });
                }
        }
    };




    BroadcastReceiver downloadStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing itemId reads as 0. Broadcasts for any other kast's download are ignored.
            if(intent.getLongExtra("itemId", 0)==kastId)
            {
               downloadStatus = 1;
                thumbPlayer.setDownloadStatus(downloadStatus);

            }
        }
    };

    /**
     * On success the thumbnail item is rebuilt the same way as in setupThumbPlayer, with one
     * difference: mediaPath is the full path from the itemPath extra, not a name joined onto the
     * channel folder.
     */
    BroadcastReceiver downloadSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getLongExtra("itemId", 0)==kastId)
            {
                downloadStatus = 2;
                ArrayList<MediaItem> MediaObjectList  = new ArrayList<MediaItem>();
                MediaItem MediaObjectItem= new MediaItem();
                MediaObjectItem.id= (int) kastId;
                MediaObjectItem.urlType= urlType;
                MediaObjectItem.url= url;
                MediaObjectItem.urlPath= urlPath;
                MediaObjectItem.mediaSize = mediaSize;
                MediaObjectItem.downloadStatus = downloadStatus;
                MediaObjectItem.mediaPath= intent.getStringExtra("itemPath");
                // The preview image sits in the channel's folder and is named after the kast id
                // plus "pv.png".
                MediaObjectItem.previewPath = getContext().getFilesDir() + "/LK/" + channelId + "/" + kastId + "pv.png";
                MediaObjectItem.duration = mediaDuration;
                MediaObjectItem.title = ((TextView) rootView.findViewById(R.id.f_mk_MsgTitle)).getText().toString();
                MediaObjectItem.channelName = channelName;
                MediaObjectItem.channelServerId = kastsChannelServerId;
                MediaObjectItem.kastServerId = kastServerId;
                MediaObjectItem.itemType = MediaItem.MediaItemType.KAST_MEDIA;
                MediaObjectItem.shareable = (isKastShareable==1)?true:false;
                MediaObjectList.add(MediaObjectItem);
                thumbPlayer.setMediaItems(MediaObjectList, KastFragment.this, false);
            }
        }
    };

    BroadcastReceiver downloadFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getLongExtra("itemId", 0)==kastId)
            {
                // Status 3 marks the download as failed on the thumbnail player.
                downloadStatus = 3;
                thumbPlayer.setDownloadStatus(downloadStatus);
            }
        }
    };

    BroadcastReceiver downloadProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getLongExtra("itemId", 0)==kastId)
            {
                // Percent is downloaded * 100 / size, multiplied as a long so large files cannot
                // overflow. For example, 30,000,000 of 60,000,000 bytes gives 3,000,000,000 /
                // 60,000,000 = 50, and 3,000,000,000 is above the int maximum. A missing size
                // extra reads as 1, so the division still has a divisor.
                int percent = (int) ((intent.getIntExtra("itemDownloaded", 0) * 100L) / intent.getIntExtra("itemSize", 1));
                thumbPlayer.setProgressBar(percent);
            }
        }
    };


    /**
     * Only RESULT_OK is handled. A cancelled or failed crop returns without doing anything.
     */
    private void handleImageCrop(int resultCode, Intent result) {
        switch (resultCode) {
            case Activity.RESULT_OK:


                // Keeps the text after the last "/LK/imageprocesser/" in the crop output URI. For
                // example, ".../LK/imageprocesser/12345" gives "12345". The absolute path is then
                // rebuilt under this app's files directory. If the marker is absent, split returns
                // the whole string as the only element.
                String mediaFileName  = Crop.getOutput(result).toString().split("/LK/imageprocesser/")[Crop.getOutput(result).toString().split("/LK/imageprocesser/").length-1];
                String selectedMediaPath =activity.getFilesDir()+"/LK/imageprocesser/"+mediaFileName;
                Intent imgeditor = new Intent(activity, ImageEditorActivity.class);
                imgeditor.putExtra("selectedmedia", selectedMediaPath);
                imgeditor.putExtra("formId", serverFormId);
                imgeditor.putExtra("channelId", kastsChannelServerId);
                imgeditor.putExtra("deviceId", notifier.deviceId);
                // Request 5 sends the editor's uploaded url back through onActivityResult to the
                // form field saved in pendingPath.
                startActivityForResult(imgeditor, 5);
                break;
        }
    }

    /**
     * mkdir creates one level at a time, so LK has to exist before LK/imageprocesser can be made.
     * Each crop destination is named by the current time in milliseconds.
     */
    private void cropImage(final Uri uri) {
        File lkFolder = new File (activity.getFilesDir() + "/LK");
        if(!lkFolder.exists())
            lkFolder.mkdir();
        File cropFolder = new File (activity.getFilesDir() + "/LK/imageprocesser");

        if(!cropFolder.exists())
            cropFolder.mkdir();

        Uri destination = Uri.fromFile(new File(activity.getFilesDir()+"/LK/imageprocesser",Long.toString(System.currentTimeMillis())));

        // The image is compressed first, and the compressed URI is what gets cropped.
        Uri compressed = new ChatMediaManager(activity).compressImageForUpload(uri, false);

        try {
            // The crop is started from the host activity rather than this fragment. Any exception
            // while starting it is ignored, so nothing else happens in that case.
            Crop.of(compressed,destination).start(activity);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * On any scroll of scview, the footer's statistics are hidden if they are showing. The check
     * is posted to a handler so it runs after the scroll callback returns. sourceInfoView is null
     * when bindKast made no footer.
     */
    public void addScrollListener()
    {
        rootView.findViewById(R.id.scview).getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged()
            {
                if(sourceInfoView!=null)
                {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run()
                        {
                            if(sourceInfoView.statistics!=null&& sourceInfoView.statistics.statsVisible)
                                sourceInfoView.statistics.hide();
                        }
                    });
                }
            }
        });
    }

    /**
     * from, editorType and editorId come from the kast row and decide edit rights. The method
     * calls itself again once FormSyncTask reports that the form has been downloaded.
     */
    void showForm(final int from, final int editorType, final String editorId)
    {
        if(handler==null)
        {
            // Needs an attached activity for its main looper. Later calls reuse the same handler.
            handler = new Handler(getActivity().getMainLooper());
        }

        formView.setCallBack(formCallback);
        ConfigLoader config = new ConfigLoader(LKApp.instance);

        // If there is no row, the three bodies keep their earlier values. At first these are empty
        // strings, which do not start with "http", so an empty form is loaded.
        Cursor c = config.getForm(serverFormId);
        String formName = "";
        String formThumb = "";
        if (c.moveToFirst()) {

            htmlData = c.getString(c.getColumnIndex("HtmlDataBody"));
            viewHtmlData = c.getString(c.getColumnIndex("ViewHtmlDataBody"));
            xmlFieldsData = c.getString(c.getColumnIndex("XmlDataField"));
            formName = c.getString(c.getColumnIndex("FormName"));
            formThumb = c.getString(c.getColumnIndex("FormThumbnail"));
        }
        c.close();

        // All three bodies must be stored inline. If any one starts with "http", the else branch
        // starts a download instead.
        if(!htmlData.startsWith("http")&&!viewHtmlData.startsWith("http")&&!xmlFieldsData.startsWith("http")) {
            //form is perfectly download as string
            rootView.findViewById(R.id.fki_bottomactionbtn).setVisibility(View.GONE);
            // FromMode 1 grants edit rights on its own.
            if(from == 1)
            {
                actionsVisible = true;
            }


            switch (editorType)
            {
                case 1:
                    // Editor type 1 requires a verified phone and an editorId equal to the user's
                    // mobile number, ignoring case. bindKast builds that editorId from the country
                    // code followed by the number.
                    if(LKApp.instance.settings.verificationStatus == 1&&editorId.equalsIgnoreCase(LKApp.instance.settings.mobileNumber))
                    {
                        actionsVisible = true;
                    }
                    break;
                case 2:
                    // Editor type 2 requires a verified email equal to the editor email, ignoring
                    // case.
                    if(LKApp.instance.settings.emailVerified&&editorId.equalsIgnoreCase(LKApp.instance.settings.emailId))
                    {
                        actionsVisible = true;
                    }
                    break;
                default:

                    break;

            }
            // an editor edits the form in place; others see its view
            formView.loadForm(actionsVisible ? htmlData : viewHtmlData, !actionsVisible);

        }else{
            // Passes the current bodies, name and thumbnail to FormSyncTask.
            Bundle bundle = new Bundle();
            bundle.putLong("formid", serverFormId);
            bundle.putString("formhtml", htmlData);
            bundle.putString("viewhtml", viewHtmlData);
            bundle.putString("formfieldsxml", xmlFieldsData);
            bundle.putString("formname", formName);
            bundle.putString("formthumbnail", formThumb);
            new FormSyncTask(bundle, new FormSyncTask.Callback() {
                @Override
                public void onFormDownloaded(long formid)
                {
                    // The form is shown again only if the finished download is this fragment's
                    // form. The second pass takes the inline branch once the stored bodies have
                    // been replaced.
                    if(serverFormId == formid){
                        showForm(from, editorType, editorId);
                    }
                }
            }, activity);
        }

        // This block also runs on the download pass, so an author's controls are wired up before
        // the form content arrives.
        if(actionsVisible)
        {
            rootView.findViewById(R.id.formControls).setVisibility(View.VISIBLE);
            // Authors (authorType 1) never see the bottom action button. Other editors get it, and
            // it opens a new kast through onActionClicked.
            if(authorType!=1) {
                ((Button) rootView.findViewById(R.id.fki_bottomactionbtn)).setTypeface(typeface);
                rootView.findViewById(R.id.fki_bottomactionbtn).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.fki_bottomactionbtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onActionClicked();

                    }
                });
            }

            (rootView.findViewById(R.id.saveForm)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Starts the save chain. Validation comes back through
                    // formCallback.onValidation.
                    formView.submit();
                }
            });

            (rootView.findViewById(R.id.cancelForm)).setOnClickListener(new View.OnClickListener() {
                // Cancel drops any edits by reloading the read-only view HTML, without the controls,
                // and blocking focus on the form fields.
                @Override
                public void onClick(View view)
                {
                    rootView.findViewById(R.id.formControls).setVisibility(View.GONE);
                    ((ViewGroup)rootView.findViewById(R.id.parent)).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    formView.loadForm(viewHtmlData, true);
                }
            });
        }
    }

    /**
     * Reads the kast row once. It fills the fields that the other methods depend on (server ids,
     * url data, channel details, form id, shareability) and sets up every view of the kast. The
     * cursor is closed at the end, after its last read.
     */
    public void bindKast(long id, View rootview){
        final Cursor  c = dbHelper.getKast(id);

        TextView txtTitle = (TextView) rootview.findViewById(R.id.f_mk_MsgTitle);
        TextView txtMSG = (TextView) rootview.findViewById(R.id.f_mk_Msgtext);
        TextView txtCreatedOn = (TextView) rootview.findViewById(R.id.f_mk_CreatedOn);
        TextView txtbackground = (TextView) rootview.findViewById(R.id.f_mk_actionbackground);
        TextView txtCallNow = (TextView) rootview.findViewById(R.id.f_mk_callnow);
        TextView txtMegNow = (TextView) rootview.findViewById(R.id.f_mk_megnow);
        TextView txtviewlocation  = (TextView) rootview.findViewById(R.id.f_mk_viewlocation);

        txtTitle.setText(c.getString(c.getColumnIndexOrThrow("Title")));
        description = c.getString(c.getColumnIndexOrThrow("Description"));

        txtMSG.setText(c.getString(c.getColumnIndexOrThrow("Description")));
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
        kastsChannelServerId = c.getLong(c.getColumnIndexOrThrow("KastsChannelServerID"));
        authorType = c.getInt(c.getColumnIndexOrThrow("AuthorType"));
        sourceUrl = c.getString(c.getColumnIndexOrThrow("SourceURL"));
        kastedBy = c.getString(c.getColumnIndexOrThrow("KastedBy"));
        originKastChannel = c.getString(c.getColumnIndexOrThrow("OrginKastChannel"));
        isKastShareable = c.getInt(c.getColumnIndexOrThrow("IsKastShareable"));


        // The notifier formats the raw CreatedOn value for display.
        txtCreatedOn.setText(notifier.formatDate(c.getString(c.getColumnIndexOrThrow("CreatedOn"))));

        final String lat = c.getString(c.getColumnIndexOrThrow("LocationLat"));
        final String lon  = c.getString(c.getColumnIndexOrThrow("LocationLong"));


        final String callBackNumber = c.getString(c.getColumnIndexOrThrow("CallBackNumber"));
        final String chatMobile = c.getString(c.getColumnIndexOrThrow("chatmobilenumber"));

        // The call button shows only for a non-empty callback number. ACTION_DIAL opens the dialer
        // with the number filled in and does not place the call.
        if(!callBackNumber.isEmpty())
        {
            txtbackground.setVisibility(View.VISIBLE);
            txtCallNow.setVisibility(View.VISIBLE);
            txtCallNow.setTypeface(typeface);
            txtMegNow.setTypeface(typeface);
            txtCallNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + callBackNumber));
                    startActivity(callIntent);
                    // Reports action 3 for this kast and channel after the dialer is started.
                    notifier.reportKastAction(3, kastServerId, kastsChannelServerId);
                }
            });
        }
        // The chat button is hidden when the chat number is empty or is the user's own mobile
        // number.
        if(!chatMobile.isEmpty()&&!chatMobile.equals(LKApp.instance.settings.mobileNumber))
        {
            txtbackground.setVisibility(View.VISIBLE);
            txtMegNow.setVisibility(View.VISIBLE);
            txtMegNow.setTypeface(typeface);
            txtMegNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // An unverified user gets a toast instead of a chat thread.
                    if(notifier.verificationStatus==0)
                    {
                        notifier.showToast(getString(R.string.chatmobile), Toast.LENGTH_SHORT);
                    }
                    else
                    {
                        // A chat thread can only be opened when the host is a NewKastActivity.
                        // With any other host the tap does nothing.
                        if(activity instanceof NewKastActivity)
                            ((NewKastActivity)activity).openChatThread();
                    }
                }
            });

        }

        // Whether the location button shows depends only on the latitude being non-empty. The
        // longitude is passed along as stored.
        if(!lat.isEmpty())
        {
            txtbackground.setVisibility(View.VISIBLE);
            txtviewlocation.setVisibility(View.VISIBLE);
            txtviewlocation.setTypeface(typeface);
            txtviewlocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), MapActivity.class);
                    i.putExtra("activityFrom","Message");
                    i.putExtra("locationLat",lat);
                    i.putExtra("locationLong",lon);
                    startActivity(i);
                    // Reports action 5 for this kast and channel when the map is opened.
                    notifier.reportKastAction(5, kastServerId, kastsChannelServerId);
                }
            });
        }

        downloadStatus = c.getInt(c.getColumnIndexOrThrow("IsMediaDownloading"));
        channelName = c.getString(c.getColumnIndex("ChannelName"));

        // Must follow the reads above. The thumbnail item takes url, sizes, downloadStatus, the
        // channel name and the title text already set on the view.
        setupThumbPlayer();

        // A footer is built when there is an author type, a source url or a kastedBy value. The
        // spacer below is filled with five blank lines only when the footer says it will show.
        if(authorType!=0||!sourceUrl.isEmpty()||!kastedBy.isEmpty()) //show kast details
        {
            sourceInfoView = new KastFooter(getActivity(), rootview, kastId, authorType,kastedBy, sourceUrl,kastServerId, kastsChannelServerId, originKastChannel);
            if(sourceInfoView.showFooter())
            {
                TextView offsetView = ((TextView)rootview.findViewById(R.id.f_mk_Msgtextbottomspace));
                offsetView.setVisibility(View.VISIBLE);
                offsetView.setText("\n\n\n\n\n");
            }
        }

        if(approvalStatus!=0) //show approval status
        {
            // Built only for what its constructor does. No reference is kept.
            new ApprovalStatusView(getActivity(), rootview, kastId);
        }

        // ShowKastUID 1 shows the server id after a hash, for example "#4521".
        int showkastuid  = c.getInt(c.getColumnIndexOrThrow("ShowKastUID"));
        if(showkastuid==1)
        {
            ((TextView)rootview.findViewById(R.id.f_mk_uniqueid)).setText("#"+kastServerId);
            rootview.findViewById(R.id.f_mk_uniqueid).setVisibility(View.VISIBLE);
        }

        // Text selection starts off. The long-press handlers below turn it on only for a shareable
        // kast, and return false so the long click is not consumed.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            ((TextView)rootview.findViewById(R.id.f_mk_Msgtext)).setTextIsSelectable(false);

        txtMSG.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A kast that is not shareable gets a toast, and its text stays unselectable.
                if(isKastShareable==1)
                {
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                       ((TextView)v.findViewById(R.id.f_mk_Msgtext)).setTextIsSelectable(true);
                }
                else
                    notifier.showToast(getString(R.string.toast_kastnoshare),Toast.LENGTH_SHORT);
                return false;
            }
        });


        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            ((TextView)rootview.findViewById(R.id.f_mk_MsgTitle)).setTextIsSelectable(false);

        txtTitle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Same rule as for the message text: only a shareable kast makes the title
                // selectable.
                if(isKastShareable==1)
                {
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                        ((TextView)v.findViewById(R.id.f_mk_MsgTitle)).setTextIsSelectable(true);
                }
                else
                    notifier.showToast(getString(R.string.toast_kastnoshare),Toast.LENGTH_SHORT);

                return false;
            }
        });

        // onCreateOptionsMenu reads classificationId later to choose the menu.
        classificationId = c.getLong(c.getColumnIndex("KastClassificationID"));
        classificationStatusId = c.getLong(c.getColumnIndex("KastClassificationStatusID"));

        // The server form id is read from the ServerFromId column. A value of 0 means there is no
        // form.
        serverFormId  = c.getLong(c.getColumnIndex("ServerFromId"));
        final int editorType = c.getInt(c.getColumnIndex("EditorType"));
        // Editor type 1 joins the country code and the mobile number, with no separator. Any other
        // type uses the editor's email.
        String editorId = (editorType==1)?c.getString(c.getColumnIndex("EditorCC"))+c.getString(c.getColumnIndex("EditorMOBILE")):c.getString(c.getColumnIndex("EditorEmailId"));
        final int from = c.getInt(c.getColumnIndex("FromMode"));
        final String editor = editorId;

        // The channel details are kept for openNewKast.
        channelName = c.getString(c.getColumnIndex("ChannelName"));
        channelHandle = c.getString(c.getColumnIndex("ChannelHandle"));
        channelCategory = c.getString(c.getColumnIndex("ChannelCategory"));
        channelLogo = c.getString(c.getColumnIndex("ChannelLogo"));
        subscriberAuthorType = c.getInt(c.getColumnIndex("SubscriberAuthorType"));
        channelType = c.getInt(c.getColumnIndex("ChannelType"));
        c.close();

        // Classification text is shown only when both the classification id and the status id are
        // non-zero.
        if(classificationId != 0&&classificationStatusId!=0) //show classficaition if status is present
        {
            String statusdetail = dbHelper.getClassificationStatus(classificationId, classificationStatusId);
            ((TextView)rootview.findViewById(R.id.classificationDetail)).setText(statusdetail);
            rootview.findViewById(R.id.classificationDetail).setVisibility(View.VISIBLE);
        }


        // Set before showForm runs, so the save and cancel buttons are wired for authors.
        if(authorType ==1)
        {
            actionsVisible = true;
        }

        // An attached form replaces the message text and hides the creation date; while the form
        // itself is not stored, the text stays.
        if(serverFormId != 0 && dbHelper.hasForm(serverFormId)) //if form is attached
        {
            rootview.findViewById(R.id.f_mk_CreatedOn).setVisibility(View.INVISIBLE); //hide the cration date
            rootview.findViewById(R.id.f_mk_Msgtext).setVisibility(View.GONE);
            formView  = (FormView) rootview.findViewById(R.id.formPlayer);
            formView.setVisibility(View.VISIBLE);
            showForm(from, editorType, editor);
        }
        else
        {
            // With no stored form there is nothing to act on, so the bottom action button is
            // hidden.
            rootview.findViewById(R.id.fki_bottomactionbtn).setVisibility(View.GONE);
        }

    }


    /**
     * Builds a download item for this kast's media. The folder is the local channel id, the same
     * id that setupThumbPlayer uses in its paths. Action 1 passes the item to failItem; any other
     * action resets the thumbnail player and queues the download.
     */
    @Override
    public void sendKast(KastEvent kastEvent)
    {
        DownloadItem item = new DownloadItem();
        item.itemId = kastId;
        item.type = 2;
        item.url = url;
        item.folder = String.valueOf(channelId);
        item.channelId = channelId;
        item.kastId = kastId;
        item.resolvePath();
        if(kastEvent.action == 1)
        {
            DownloadManager.failItem(item);
        }else
        {
            thumbPlayer.prepareDownload();
            DownloadManager.enqueueItem(item, true);
        }
    }


    /**
     * The description is saved locally first and then sent as a type 46 message. Afterwards the
     * form goes back to read-only: the controls are hidden, focus on its fields is blocked and the
     * view HTML is reloaded.
     */
    void sendFormUpdate() throws UnsupportedEncodingException {
        dbHelper.updateKastDescription(kastId, description);
        // Only the form content is URL-encoded as UTF-8, so markup such as "a<b" is sent as
        // "a%3Cb" and cannot break the XML envelope. The device, kast and form ids are inserted as
        // they are.
        String xml = "<lkkast><mtype>46</mtype><deviceid>"+LKApp.instance.settings.deviceId+"</deviceid><kastid>"+kastServerId+"</kastid><formid>"+serverFormId+"</formid><formcontent>"+ URLEncoder.encode(description,"UTF-8")+"</formcontent></lkkast>";
        // The tag joins a fixed prefix, kastedBy and the form id. For example, kastedBy "x" and
        // form 12 give "FORMUPDATE" + "x" + "12".
        String rTag = "FORMUPDATE"+kastedBy+serverFormId;
        LKApp.instance.settings.sendMessage(xml, 46, rTag, true, "");
        LKApp.instance.settings.showToast(getString(R.string.form_update_requested), Toast.LENGTH_SHORT);
        (rootView.findViewById(R.id.formControls)).setVisibility(View.GONE);
        ((ViewGroup)rootView.findViewById(R.id.parent)).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        formView.loadForm(viewHtmlData, true);
    }

    /**
     * Request code 4, handled in onActivityResult. It matches media type 4 from onMediaSelected.
     */
    public void openDocBrowser()
    {
        Intent intent = new Intent(getActivity(), DocBrowserActivity.class);
        startActivityForResult(intent,4);
    }

    /**
     * Request codes 1, 2 and 3 for image, video and audio. They match media types 1 to 3 in
     * onMediaSelected.
     */
    public void pickImage(){
        Intent i=new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, 1);
    }

    public void pickVideo(){
        Intent video =new Intent(Intent.ACTION_PICK,MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(video, 2);
    }

    public void pickAudio(){

        Intent audioAMR =new Intent(Intent.ACTION_PICK,MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(audioAMR, 3);
    }

    /**
     * Needs rootView and the kast fields read by bindKast. mediaPath is relative here and is
     * joined onto files/LK/<channelId>/. For example, channel 7 and kast 42 give the preview path
     * .../LK/7/42pv.png.
     */
    protected void setupThumbPlayer()
    {
        thumbPlayer = (ThumbMediaPlayer) rootView.findViewById(R.id.ThumbMedia);
        ArrayList<MediaItem> MediaObjectList  = new ArrayList<MediaItem>();
        MediaItem MediaObjectItem= new MediaItem();
        // The cast keeps only the low 32 bits of kastId. onSaveInstanceState compares this int id
        // with kastId.
        MediaObjectItem.id= (int) kastId;
        MediaObjectItem.urlType= urlType;
        MediaObjectItem.url= url;
        MediaObjectItem.urlPath = urlPath;
        MediaObjectItem.mediaSize = mediaSize;
        MediaObjectItem.downloadStatus = downloadStatus;
        MediaObjectItem.mediaPath= getContext().getFilesDir()+"/LK/"+channelId+"/"+mediaPath;
        MediaObjectItem.previewPath= getContext().getFilesDir()+"/LK/"+channelId+"/"+kastId+ "pv.png";
        MediaObjectItem.duration= mediaDuration;
        MediaObjectItem.title = ((TextView)rootView.findViewById(R.id.f_mk_MsgTitle)).getText().toString();
        MediaObjectItem.channelName = channelName;
        MediaObjectItem.channelServerId = kastsChannelServerId;
        MediaObjectItem.kastServerId= kastServerId;
        MediaObjectItem.itemType = MediaItem.MediaItemType.KAST_MEDIA;
        MediaObjectItem.shareable = (isKastShareable==1)?true:false;
        MediaObjectList.add(MediaObjectItem);
        thumbPlayer.setMediaItems(MediaObjectList, this, false);
    }

    /**
     * Opens a new kast in this kast's channel. The channel details go in a bundle under
     * "intentparam" with kastType 1, and the local kast id is passed as a separate extra.
     */
    void openNewKast()
    {
        Intent i = new Intent(getActivity(), NewKastContentActivity.class);
        Bundle bb = new Bundle();
        bb.putString("channelName",channelName);
        bb.putLong("serverChannelID",kastsChannelServerId);
        bb.putLong("channelID",channelId);
        bb.putString("channelHandle",channelHandle);
        bb.putString("channelcategory", channelCategory);
        bb.putString("channelIconURL",channelLogo);
        bb.putInt("subscriberAuthType", subscriberAuthorType);
        bb.putInt("authorType", authorType);
        bb.putInt("channelType", channelType);
        bb.putInt("kastType", 1);
        i.putExtra("intentparam", bb);
        i.putExtra("localkastId",kastId);
        startActivity(i);
    }

    /**
     * Save and cancel leave the form's focus blocked. Focus is allowed again before the new kast
     * is opened.
     */
    @Override
    public void onActionClicked()
    {
        ((ViewGroup)rootView.findViewById(R.id.parent)).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        openNewKast();
    }


    /**
     * Called from onResume and undone in onPause, so download updates reach the views only while
     * the fragment is resumed. The action strings must match the ones the download code
     * broadcasts.
     */
    void registerReceivers()
    {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
        manager.registerReceiver(downloadStartedReceiver, new IntentFilter("DownloadManager.Action.Started"));
        manager.registerReceiver(downloadSuccessReceiver, new IntentFilter("DownloadManager.Action.Success"));
        manager.registerReceiver(downloadFailedReceiver, new IntentFilter("DownloadManager.Action.Failed"));
        manager.registerReceiver(downloadProgressReceiver, new IntentFilter("DownloadManager.Action.Progress"));
    }

    void unregisterReceivers()
    {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
        manager.unregisterReceiver(downloadStartedReceiver);
        manager.unregisterReceiver(downloadSuccessReceiver);
        manager.unregisterReceiver(downloadFailedReceiver);
        manager.unregisterReceiver(downloadProgressReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The crop branches are checked first. After that, request codes 1 to 5 are handled only when
     * the result is OK and data is non-null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == Crop.REQUEST_PICK &&resultCode ==Activity.RESULT_OK){
            cropImage(data.getData());
        }else if(requestCode == Crop.REQUEST_CROP){
            handleImageCrop(resultCode, data);
        }

        if(resultCode == Activity.RESULT_OK&&data!=null){

            switch (requestCode) {

                // A picked document is passed on as its URI string and is not turned into a file
                // path.
                case 4:
                    String doc = data.getData().toString();
                    Intent pdfeditor = new Intent(activity, ChatPDFEditorActivity.class);
                    pdfeditor.putExtra("selectedmedia", doc);
                    pdfeditor.putExtra("formId", serverFormId);
                    pdfeditor.putExtra("channelId", kastsChannelServerId);
                    pdfeditor.putExtra("deviceId", notifier.deviceId);
                    startActivityForResult(pdfeditor, 5);
                    break;


                // On GINGERBREAD_MR1 and later the first block handles the image and breaks out of
                // the switch. The code after that block only runs on older versions. Both paths
                // read the DATA column, and use the URI path when the query returns no cursor.
                case 1:

                    String[] filePathColumnimage = {MediaStore.Images.Media.DATA};
                    String imageFilePath="";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
                    {
                        Uri  imageUri =data.getData();
                        String[] proj = {MediaStore.Images.Media.DATA};
                        Cursor cursor = activity.getContentResolver().query(imageUri, proj, null, null, null);
                        if (cursor != null) {
                            cursor.moveToFirst();
                            int column_index = cursor.getColumnIndex(proj[0]);
                           imageFilePath = cursor.getString(column_index);
                            cursor.close();
                        }else{
                            imageFilePath = imageUri.getPath();
                        }

                        Intent imgeditor = new Intent(activity, ImageEditorActivity.class);
                        imgeditor.putExtra("selectedmedia", imageFilePath);
                        imgeditor.putExtra("formId", serverFormId);
                        imgeditor.putExtra("channelId", kastsChannelServerId);
                        imgeditor.putExtra("deviceId", notifier.deviceId);
                        startActivityForResult(imgeditor, 5);

                        break;

                    }

                    Cursor cursorImage = activity.getContentResolver().query(data.getData(), filePathColumnimage, null, null, null);
                    if (cursorImage != null)
                    {
                        cursorImage.moveToFirst();
                        int columnIndex = cursorImage.getColumnIndex(filePathColumnimage[0]);
                        imageFilePath = cursorImage.getString(columnIndex);
                        cursorImage.close();
                    }
                    else
                    {
                        imageFilePath = data.getData().getPath();
                    }

                    Intent imgeditor = new Intent(activity, ImageEditorActivity.class);
                    imgeditor.putExtra("selectedmedia", imageFilePath);
                    imgeditor.putExtra("formId", serverFormId);
                    imgeditor.putExtra("channelId", kastsChannelServerId);
                    imgeditor.putExtra("deviceId", notifier.deviceId);
                    startActivityForResult(imgeditor, 5);

                    break;


                // Video and audio use the same lookup: the DATA column when there is a cursor,
                // otherwise the URI path. The result goes to the matching editor with request 5.
                case 2:
                    Uri videoUri =data.getData();
                    String[] proj = {MediaStore.Images.Media.DATA};
                    Cursor cursor = activity.getContentResolver().query(videoUri, proj, null, null, null);
                    String filePath ="";
                    if (cursor != null)
                    {
                        cursor.moveToFirst();
                        int column_index = cursor.getColumnIndex(proj[0]);
                        filePath = cursor.getString(column_index);
                        cursor.close();
                    }else{
                        filePath = videoUri.getPath();
                    }


                    Intent videoeditor = new Intent(activity, VideoEditorActivity.class);
                    videoeditor.putExtra("selectedmedia", filePath);
                    videoeditor.putExtra("formId", serverFormId);
                    videoeditor.putExtra("channelId", kastsChannelServerId);
                    videoeditor.putExtra("deviceId", notifier.deviceId);
                    startActivityForResult(videoeditor, 5);

                    break;


                case 3:

                    Uri audioUri =data.getData();
                    String[] audioProjection = {MediaStore.Images.Media.DATA};
                    Cursor audioCursor = activity.getContentResolver().query(audioUri, audioProjection, null, null, null);
                    String audioFilePath ="";
                    if (audioCursor != null) {
                        audioCursor.moveToFirst();
                        int column_index = audioCursor.getColumnIndex(audioProjection[0]);
                        audioFilePath = audioCursor.getString(column_index);
                        audioCursor.close();
                    }else{
                        audioFilePath = audioUri.getPath();
                    }

                    Intent audioeditor = new Intent(activity, AudioEditorActivity.class);
                    audioeditor.putExtra("selectedmedia", audioFilePath);
                    audioeditor.putExtra("formId", serverFormId);
                    audioeditor.putExtra("channelId", kastsChannelServerId);
                    audioeditor.putExtra("deviceId", notifier.deviceId);
                    startActivityForResult(audioeditor, 5);

                    break;

                case 5:

                    // The editor returns the uploaded url. It goes to the form together with the
                    // field path and type saved when the picker was started.
                    String url  = data.getStringExtra("url");
                    formView.setMediaResult(url, pendingRequestType,pendingPath);
                    break;

            }

        }
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        // The host activity must implement KastChangeListener, or the cast throws. If a visibility
        // hint came before attach, the host is told now.
        this.activity = a;
        if(isPolled)
        {
            KastChangeListener listener = (KastChangeListener) this.activity;
            listener.onKastFragmentVisible(this);
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateView, because bindKast uses dbHelper, notifier and typeface.
        dbHelper = new ConfigLoader(getActivity());
        notifier = LKApp.instance.settings;
        typeface=Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // Depends on classificationId, which bindKast set. Besides the menu, it changes buttons in
        // the host activity's layout.
        if(classificationId!=0) // if classification present, show the status update menu options
        {
            getActivity().findViewById(R.id.a_kast_share_button).setVisibility(View.GONE);
            // The same layout params object is given to both the do and undo buttons, so the two
            // share the ALIGN_PARENT_RIGHT rule.
            final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getActivity().findViewById(R.id.a_kast_bm_buttondo).getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            getActivity().findViewById(R.id.a_kast_bm_buttondo).setLayoutParams(lp);
            getActivity().findViewById(R.id.a_kast_bm_buttonundo).setLayoutParams(lp);
            inflater.inflate(R.menu.kast_fragment_menu, menu);

            // A kast that is not shareable keeps the share item visible but disabled.
            if(isKastShareable==0){
                menu.findItem(R.id.menu_item_share).setEnabled(false);
            }

        }else{
            getActivity().findViewById(R.id.a_kast_share_button).setVisibility(View.VISIBLE);
            final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getActivity().findViewById(R.id.a_kast_bm_buttondo).getLayoutParams();
            // A rule value of 0 turns ALIGN_PARENT_RIGHT off again when there is no
            // classification.
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            getActivity().findViewById(R.id.a_kast_bm_buttondo).setLayoutParams(lp);
            getActivity().findViewById(R.id.a_kast_bm_buttonundo).setLayoutParams(lp);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The "kastID" argument is required. rootView is assigned before bindKast because
        // setupThumbPlayer reads the field, while bindKast works on its parameter.
        kastId = getArguments().getLong("kastID");
        savedState = savedInstanceState;
        rootView = inflater.inflate(R.layout.new_fragment_msg, container, false);
        bindKast(kastId,rootView);
        addScrollListener();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Handle item selection
        switch (menuItem.getItemId())
        {
            case R.id.menu_item_update_status:
                // The status update starts only when the app is connected. Otherwise the menu item
                // does nothing.
                if(LKApp.instance.settings.isConnected())
                {
                    new StatusUpdater(getActivity(), classificationId, kastServerId).updateStatus(classificationStatusId);
                }
                break;
            case R.id.menu_item_share:
                // Sharing is handled by the host, and only when the host is a NewKastActivity.
                if(getActivity() instanceof NewKastActivity)
                    ((NewKastActivity)getActivity()).shareKast();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with registerReceivers in onResume.
        unregisterReceivers();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        registerReceivers();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the playback state when the shared chat player is on this kast: seek progress, a
        // playing flag (1 or 0) and the file path, under "mpBundle".
        if(ChatViewHolder.player != null&&kastId==ChatViewHolder.current.kastId)
        {
            Bundle mParams = new Bundle();
            mParams.putInt("seekto", ChatViewHolder.current.seekBar.getProgress());
            if(ChatViewHolder.player.isPlaying())
                mParams.putInt("isplaying", 1);
            else
                mParams.putInt("isplaying", 0);
            mParams.putString("filepathname", ChatViewHolder.current.filePath);
            outState.putBundle("mpBundle", mParams);
        }

        // Same as above for the shared audio player. Its id is the int id from the media item. If
        // both players match, this bundle is written second and replaces the first one.
        if(AudioPlayer.mediaPlayer != null&&kastId==AudioPlayer.current.mediaItem.id)
        {
            Bundle mParams = new Bundle();
            mParams.putInt("seekto", AudioPlayer.current.seekBar.getProgress());
            if(AudioPlayer.mediaPlayer.isPlaying())
                mParams.putInt("isplaying", 1);
            else
                mParams.putInt("isplaying", 0);
            mParams.putString("filepathname", AudioPlayer.current.mediaItem.mediaPath);
            outState.putBundle("mpBundle", mParams);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Records the hint even before attach. The host is told right away only when an activity
        // is attached; otherwise onAttach does it.
        isPolled = isVisibleToUser;
        if(isVisibleToUser&&activity!=null){
            KastChangeListener listener = (KastChangeListener) activity;
            listener.onKastFragmentVisible(this);
        }
    }
}
