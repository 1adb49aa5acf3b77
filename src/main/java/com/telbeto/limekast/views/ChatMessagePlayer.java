package com.telbeto.limekast.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.joanzapata.iconify.widget.IconTextView;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.models.ChatMessage;

/**
 * A player that also shows chat messages (audio, image, PDF): its layout has the cancel controls
 * of an upload and of a download, and a bound message shows its transfer state; each player
 * names the ChatMediaManager download and upload of its kind.
 */
abstract class ChatMessagePlayer extends MessagePlayer {

    public ChatMessage message;

    public IconTextView cancelView;
    public IconTextView downloadCancelView;

    ChatMessagePlayer(Context context, View container, String filePath) {
        super(context, container, filePath);
    }

    ChatMessagePlayer(Activity activity, View holder, String mediaUrl, long chatId, long messageId) {
        super(activity, holder, mediaUrl, chatId, messageId);
    }

    void findTransferControls(int progressId, int spinnerId, int retryId, int downloadId, int cancelId, int downloadCancelId) {
        findTransferControls(progressId, spinnerId, retryId, downloadId);
        cancelView = (IconTextView) container.findViewById(cancelId);
        downloadCancelView = (IconTextView) container.findViewById(downloadCancelId);
    }

    @Override
    void hideControls() {
        super.hideControls();
        cancelView.setVisibility(View.GONE);
        downloadCancelView.setVisibility(View.GONE);
    }

    @Override
    void showRunningDownload() {
        super.showRunningDownload();
        downloadCancelView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the controls the bound message's transfer needs and wires them: a new attachment
     * (upload status 0) starts its upload with these controls while online; a failed one, or a
     * new one offline, offers retry, a running one its cancel; a file not on the device (present
     * false) shows its running download or the download offer. Returns true when an upload state
     * shows.
     */
    boolean showMessageState(boolean present) {
        boolean uploadShown = true;
        if (message.outgoing == 1 && message.uploadStatus <= 1 && LKApp.hasChannel(message.uniqueId)) {
            spinner.setVisibility(View.VISIBLE);
            cancelView.setVisibility(View.VISIBLE);
        } else if (message.outgoing == 1 && message.uploadStatus == 0 && LKApp.instance.settings.isConnected()) {
            spinner.setVisibility(View.VISIBLE);
            uploadMessageFile();
        } else if (message.outgoing == 1 && (message.uploadStatus == 0 || message.uploadStatus == 3)) {
            retryView.setVisibility(View.VISIBLE);
        } else {
            uploadShown = false;
            if (!present) {
                showDownloadState(message.uniqueId);
            }
        }

        downloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMessageDownload();
            }
        });
        cancelOnTap(downloadCancelView, message.uniqueId, downloadView);
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryView.setVisibility(View.GONE);
                spinner.setVisibility(View.VISIBLE);
                uploadMessageFile();
            }
        });
        cancelOnTap(cancelView, message.uniqueId, retryView);
        return uploadShown;
    }

    /**
     * A tap on control cancels the transfer running under transferKey and leaves only next
     * (the control that starts it again) showing.
     */
    void cancelOnTap(View control, final String transferKey, final View next) {
        control.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaActions.cancelTransfer(transferKey);
                hideControls();
                next.setVisibility(View.VISIBLE);
            }
        });
    }

    // a tap on the download control (or an image's autoPlay): the control goes, the download starts
    void startMessageDownload() {
        downloadView.setVisibility(View.GONE);
        downloadMessageFile();
    }

    /**
     * Starts the ChatMediaManager download of the bound message's file.
     */
    abstract void downloadMessageFile();

    /**
     * Starts the ChatMediaManager upload of the bound message's file again.
     */
    abstract void uploadMessageFile();
}
