package com.telbeto.limekast.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.joanzapata.iconify.widget.IconTextView;
import com.soundcloud.android.crop.Crop;
import com.telbeto.limekast.R;
import com.telbeto.limekast.media.ChatMediaManager;
import com.telbeto.limekast.models.ChatMessage;

import java.io.File;

/**
 * Shows an image (or the still of a video message) inside the player_image controls of a
 * composer, chat row or kast holder: from a local file, from the server, or as a chat message
 * with its download / upload state. A tap shows the picture full screen (a video message opens
 * its video).
 */
public class ImagePlayer extends ChatMessagePlayer {

    /**
     * Request codes the composer screen handles: a camera capture and android-crop's pick.
     */
    static final int REQUEST_CAPTURE = 4;

    public String fileName = "";
    /**
     * false hides the download control of a chat image that is not on the device.
     */
    public boolean downloadable = true;
    /**
     * true: a chat image that is not on the device starts downloading as soon as it is bound.
     */
    public boolean autoPlay = true;
    /**
     * true when the player itself fills the screen: the picture is fitted and a tap opens nothing.
     */
    boolean fullScreen = false;

    public ImageView imageView;
    IconTextView playOverlay;
    View editBar;

    /**
     * A local image file; root is any view that holds the player_image controls.
     */
    public ImagePlayer(Context context, View rootView, String filePath) {
        super(context, rootView, filePath);
        findControls();
    }

    /**
     * The media of a stored kast (ChatMediaManager.showPlayer): shown from its downloaded copy
     * files/LK/&lt;chatId&gt;/&lt;messageId&gt;.&lt;ext&gt; when there is one, otherwise from mediaUrl.
     */
    public ImagePlayer(Activity activity, View holder, int playerId, int size, String mediaUrl, long chatId, long messageId, String extension, int width, int height) {
        super(activity, holder, mediaUrl, chatId, messageId);
        findControls();
    }

    void findControls() {
        findTransferControls(R.id.ip_progress, R.id.ip_spinner, R.id.ip_retry, R.id.ip_downloadbtn, R.id.ip_uploadcancel, R.id.ip_downloadcancel);
        imageView = (ImageView) container.findViewById(R.id.ip_Msgimage);
        playOverlay = (IconTextView) container.findViewById(R.id.ip_playoverlay);
        editBar = container.findViewById(R.id.ip_editbar);
    }

    @Override
    void hideControls() {
        super.hideControls();
        playOverlay.setVisibility(View.GONE);
    }

    /**
     * Shows the local file.
     */
    public void load() {
        hideControls();
        showFile(new File(filePath), true);
        openOnTap(new File(filePath));
    }

    /**
     * Replaces the picture, e.g. after a crop or a camera capture. refresh: the file was just
     * written, so no cached copy may be used.
     */
    public void setImage(String path, boolean refresh, String fileName) {
        this.filePath = path;
        this.fileName = fileName;
        showFile(new File(path), refresh);
        openOnTap(new File(path));
    }

    /**
     * Edit mode (composer) shows buttons to take a new photo or to pick and crop another image;
     * the screen receives the results (request 4, and android-crop's pick and crop).
     */
    public void setEditMode(boolean editMode) {
        editBar.setVisibility(editMode ? View.VISIBLE : View.GONE);
        if (!editMode) {
            return;
        }
        container.findViewById(R.id.ip_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) context).startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAPTURE);
            }
        });
        container.findViewById(R.id.ip_change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Crop.pickImage((Activity) context);
            }
        });
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        if (fullScreen) {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }

    /**
     * Shows the kast image: the downloaded copy, or the server's while it loads (spinner; retry on
     * failure). startPlaying opens it full screen at once.
     */
    public void display(final boolean startPlaying) {
        hideControls();
        File local = new File(filePath);
        if (local.isFile()) {
            showFile(local, false);
            openOnTap(local);
            if (startPlaying) {
                MediaActions.showFullScreen(context, local);
            }
            return;
        }
        spinner.setVisibility(View.VISIBLE);
        Glide.with(context).load(mediaUrl).listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                spinner.setVisibility(View.GONE);
                retryView.setVisibility(View.VISIBLE);
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                spinner.setVisibility(View.GONE);
                return false;
            }
        }).into(imageView);
        openOnTap(mediaUrl);
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                display(false);
            }
        });
        if (startPlaying) {
            MediaActions.showFullScreen(context, mediaUrl);
        }
    }

    /**
     * Shows a chat image or video message (filePath is the picture to show: the image, or the
     * still of the video) with the controls its transfer state needs.
     */
    public void bind(ChatMessage message) {
        this.message = message;
        hideControls();
        final String chatFolder = context.getFilesDir() + "/LK/Chat/" + message.chatId + "/";
        final File mediaFile = new File(chatFolder + message.fileName);
        final boolean present = !message.fileName.isEmpty() && mediaFile.isFile();
        File preview = new File(chatFolder + "pv" + message.id + ".jpeg");

        if (new File(filePath).isFile()) {
            showFile(new File(filePath), true);
        } else if (preview.isFile()) {
            showFile(preview, true);
        } else {
            imageView.setImageDrawable(null);
        }

        if (present) {
            if (message.mediaType == 2) {
                playOverlay.setVisibility(View.VISIBLE);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MediaActions.openFile(context, mediaFile.getPath(), "video/*");
                    }
                });
            } else {
                openOnTap(mediaFile);
            }
        }

        showMessageState(present);
    }

    // false downloadable hides the offer; autoPlay starts the download at once
    @Override
    void offerDownload() {
        if (downloadable) {
            super.offerDownload();
            if (autoPlay) {
                startMessageDownload();
            }
        }
    }

    @Override
    void downloadMessageFile() {
        new ChatMediaManager(context).startImageDownload(message.mediaType, false, true, this, message);
    }

    @Override
    void uploadMessageFile() {
        if (message.mediaType == 2) {
            new ChatMediaManager(context).updateVideoView(message, this);
        } else {
            new ChatMediaManager(context).updateImageView(message, this);
        }
    }

    void showFile(File file, boolean refresh) {
        DrawableRequestBuilder<File> request = Glide.with(context).load(file);
        if (refresh) {
            request = request.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE);
        }
        request.into(imageView);
    }

    // a tap shows the picture full screen, unless the player already is full screen
    void openOnTap(final Object source) {
        if (fullScreen) {
            imageView.setOnClickListener(null);
            return;
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaActions.showFullScreen(context, source);
            }
        });
    }
}
