package com.telbeto.limekast.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.joanzapata.iconify.widget.IconTextView;
import com.telbeto.limekast.core.LKApp;

/**
 * What the media players (audio, video, image, PDF) share: the file they show, the screen told
 * of their downloads, and the transfer controls of their layout with the state those show.
 */
abstract class MessagePlayer {

    public Context context;
    public View container;
    public String filePath;
    /**
     * The screen (a BundleEventListener) that ChatMediaManager tells when a kast download ends.
     */
    public Object listener;

    public LKDonutProgress progressView;
    public ProgressBar spinner;
    public IconTextView retryView;
    public IconTextView downloadView;

    // remote media (the holder shape)
    String mediaUrl;
    long chatId;
    long messageId;

    /**
     * A local file; container is any view that holds the player's controls.
     */
    MessagePlayer(Context context, View container, String filePath) {
        this.context = context;
        this.container = container;
        this.filePath = filePath;
        this.listener = context;
    }

    /**
     * The media of a stored kast (ChatMediaManager.showPlayer), stored when downloaded at
     * files/LK/&lt;chatId&gt;/&lt;messageId&gt;.&lt;ext&gt;.
     */
    MessagePlayer(Activity activity, View holder, String mediaUrl, long chatId, long messageId) {
        this(activity, holder, MediaActions.downloadPath(activity, chatId, messageId, mediaUrl));
        this.mediaUrl = mediaUrl;
        this.chatId = chatId;
        this.messageId = messageId;
    }

    /**
     * The file name that ends the kast media's URL.
     */
    String mediaName() {
        return mediaUrl.substring(mediaUrl.lastIndexOf('/') + 1);
    }

    /**
     * Finds the transfer controls by the ids of this player's layout.
     */
    void findTransferControls(int progressId, int spinnerId, int retryId, int downloadId) {
        progressView = (LKDonutProgress) container.findViewById(progressId);
        spinner = (ProgressBar) container.findViewById(spinnerId);
        retryView = (IconTextView) container.findViewById(retryId);
        downloadView = (IconTextView) container.findViewById(downloadId);
    }

    /**
     * Hides the transfer controls; players add their own controls that the state shows.
     */
    void hideControls() {
        progressView.setVisibility(View.GONE);
        spinner.setVisibility(View.GONE);
        retryView.setVisibility(View.GONE);
        downloadView.setVisibility(View.GONE);
    }

    /**
     * Media that is not on the device: its download running under transferKey, or the offer to
     * download it.
     */
    void showDownloadState(String transferKey) {
        if (LKApp.hasChannel(transferKey)) {
            showRunningDownload();
        } else {
            offerDownload();
        }
    }

    // the spinner; players whose layout has a download cancel control show it too
    void showRunningDownload() {
        spinner.setVisibility(View.VISIBLE);
    }

    void offerDownload() {
        downloadView.setVisibility(View.VISIBLE);
    }
}
