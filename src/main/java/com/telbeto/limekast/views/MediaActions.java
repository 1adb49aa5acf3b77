package com.telbeto.limekast.views;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.telbeto.limekast.R;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.listeners.Cancelable;
import com.loopj.android.http.AsyncHttpClient;

import java.io.File;
import java.io.IOException;

/**
 * What the media players share: opening a file in another app, showing an image full screen,
 * cancelling a running transfer and the local paths of downloaded media.
 */
final class MediaActions {

    static final String FILE_PROVIDER = "com.telbeto.limekast.fileprovider";

    private MediaActions() {
    }

    /**
     * Opens a local file with the app the user picks, shared through the FileProvider (files/LK
     * and the device storage).
     */
    static void openFile(Context context, String path, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            intent.setDataAndType(FileProvider.getUriForFile(context, FILE_PROVIDER, new File(path)), mimeType);
            context.startActivity(intent);
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            // no viewer installed, or a file outside the provider's folders
            Toast.makeText(context, R.string.vw_no_viewer, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows an image (a File or a URL string) over the whole screen; a tap closes it.
     */
    static void showFullScreen(Context context, Object source) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(image);
        if (source instanceof File) {
            Glide.with(context).load((File) source).into(image);
        } else {
            Glide.with(context).load(String.valueOf(source)).into(image);
        }
        dialog.show();
    }

    /**
     * Stops the download or upload registered under key in the app's transfer list.
     */
    static void cancelTransfer(String key) {
        Object transfer = LKApp.getChannelContent(key);
        if (transfer instanceof Cancelable) {
            ((Cancelable) transfer).cancelTransfer();
        } else if (transfer instanceof AsyncHttpClient) {
            // uploads keep their client; cancelling it runs the upload's onCancel
            ((AsyncHttpClient) transfer).cancelAllRequests(true);
        }
    }

    /**
     * A player ready to play the audio file at path, or null, after telling the user, when the
     * file cannot be played.
     */
    static MediaPlayer preparePlayer(String path) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            return player;
        } catch (IOException e) {
            player.release();
            LKApp.instance.settings.showToast(LKApp.instance.getString(R.string.vw_cannot_play), Toast.LENGTH_SHORT);
            return null;
        }
    }

    /**
     * Where ChatMediaManager and the download queue store the media of a kast:
     * files/LK/&lt;folderId&gt;/&lt;itemId&gt;&lt;extension of the url&gt;.
     */
    static String downloadPath(Context context, long folderId, long itemId, String url) {
        return context.getFilesDir() + "/LK/" + folderId + "/" + itemId + extensionOf(url);
    }

    static String extensionOf(String url) {
        int dot = url.lastIndexOf('.');
        return dot < 0 || dot < url.lastIndexOf('/') ? "" : url.substring(dot);
    }

    /**
     * The MIME type of a media kind: 1 image, 2 video, 3 audio, 4 PDF, 7 Word, 8 Excel, 9 PowerPoint.
     */
    static String mimeTypeOf(int mediaKind) {
        switch (mediaKind) {
            case 1:
                return "image/*";
            case 2:
                return "video/*";
            case 3:
                return "audio/*";
            case 4:
                return "application/pdf";
            case 7:
                return "application/msword";
            case 8:
                return "application/vnd.ms-excel";
            case 9:
                return "application/vnd.ms-powerpoint";
            default:
                return "*/*";
        }
    }

    /**
     * Bytes as "850 Kb" or "3 Mb"; blank for 0.
     */
    static String formatSize(long bytes) {
        if (bytes <= 0) {
            return "";
        }
        long kb = Math.max(1, bytes / 1024);
        return kb >= 1024 ? (kb / 1024) + " Mb" : kb + " Kb";
    }

    /**
     * Milliseconds as m:ss.
     */
    static String formatTime(long millis) {
        long seconds = millis / 1000;
        return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
    }
}
