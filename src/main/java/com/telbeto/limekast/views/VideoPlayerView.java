package com.telbeto.limekast.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telbeto.limekast.R;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.media.ChatMediaManager;

import java.io.File;

/**
 * The video player of the composer and of a stored kast, inside the player_video controls: a
 * still with a play button, the video playing in place (with the system media controller), and
 * the download controls of a kast video. One video plays at a time.
 */
public class VideoPlayerView extends MessagePlayer {

    /**
     * The player of the video playing now, or null.
     */
    public static MediaPlayer player;
    /**
     * The last video view loaded (the composer reads its file) and the one that plays.
     */
    public static VideoPlayerView activeView;

    public ImageView thumbnailView;
    public View playOverlay;
    public Button playButton;
    VideoView videoView;
    TextView infoView;

    int startPosition;
    int mediaSize;

    /**
     * A local video file; startPosition (ms) is where playback starts.
     */
    public VideoPlayerView(Context context, View container, String filePath, int startPosition) {
        super(context, container, filePath);
        this.startPosition = startPosition;
        findControls();
    }

    /**
     * The video of a stored kast (ChatMediaManager.showPlayer), downloaded on request, with its
     * still &lt;messageId&gt;pv.png beside it.
     */
    public VideoPlayerView(Activity activity, View holder, int playerId, int size, String mediaUrl, long chatId, long messageId, String extension, int mediaSize, long duration) {
        super(activity, holder, mediaUrl, chatId, messageId);
        this.mediaSize = mediaSize;
        findControls();
        // the kast's MediaDuration, in seconds
        infoView.setText(MediaActions.formatSize(mediaSize) + (duration > 0 ? "  " + MediaActions.formatTime(duration * 1000) : ""));
    }

    void findControls() {
        findTransferControls(R.id.vp_progress, R.id.vp_spinner, R.id.vp_retry, R.id.vp_downloadbtn);
        thumbnailView = (ImageView) container.findViewById(R.id.vp_thumbnail);
        playOverlay = container.findViewById(R.id.vp_playoverlay);
        playButton = (Button) container.findViewById(R.id.vp_play);
        videoView = (VideoView) container.findViewById(R.id.vp_video);
        infoView = (TextView) container.findViewById(R.id.vp_info);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPlayback();
            }
        });
    }

    @Override
    void hideControls() {
        super.hideControls();
        playButton.setVisibility(View.GONE);
        playOverlay.setVisibility(View.GONE);
    }

    /**
     * Shows the still of a local video, ready to play.
     */
    public void load() {
        activeView = this;
        hideControls();
        videoView.setVisibility(View.GONE);
        thumbnailView.setVisibility(View.VISIBLE);
        Bitmap still = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
        thumbnailView.setImageBitmap(still);
        infoView.setText(MediaActions.formatSize(new File(filePath).length()));
        playButton.setVisibility(View.VISIBLE);
        playOverlay.setVisibility(View.VISIBLE);
        stopWhenScreenCloses();
    }

    /**
     * Shows the kast video: ready to play when downloaded, otherwise the download button (and the
     * still, when one was fetched).
     */
    public void prepare() {
        activeView = this;
        hideControls();
        videoView.setVisibility(View.GONE);
        thumbnailView.setVisibility(View.VISIBLE);
        File still = new File(context.getFilesDir() + "/LK/" + chatId + "/" + messageId + "pv.png");
        if (new File(filePath).isFile()) {
            if (!still.isFile()) {
                new ChatMediaManager(context).createVideoThumbnailPng(filePath, messageId, chatId);
            }
            playButton.setVisibility(View.VISIBLE);
            playOverlay.setVisibility(View.VISIBLE);
        } else {
            showDownloadState(Long.toString(messageId));
        }
        if (still.isFile()) {
            Glide.with(context).load(still).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(thumbnailView);
        }
        View.OnClickListener download = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideControls();
                new ChatMediaManager(context).startVideoDownload(mediaUrl, false, chatId, messageId, false, VideoPlayerView.this);
            }
        };
        downloadView.setOnClickListener(download);
        retryView.setOnClickListener(download);
        stopWhenScreenCloses();
    }

    // plays the video in place of its still; another video playing is stopped first
    void startPlayback() {
        if (player != null) {
            activeView.stopPlayback();
        }
        activeView = this;
        hideControls();
        thumbnailView.setVisibility(View.INVISIBLE);
        videoView.setVisibility(View.VISIBLE);
        MediaController controller = new MediaController(context);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                player = mediaPlayer;
                if (startPosition > 0) {
                    mediaPlayer.seekTo(startPosition);
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                stopPlayback();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                stopPlayback();
                LKApp.instance.settings.showToast(context.getString(R.string.vw_cannot_play), Toast.LENGTH_SHORT);
                return true;
            }
        });
        videoView.setVideoPath(filePath);
        videoView.start();
    }

    /**
     * Stops the video playing now and shows its still and play button again.
     */
    public void stopPlayback() {
        VideoPlayerView playing = activeView;
        player = null;
        if (playing != null) {
            playing.videoView.stopPlayback();
            playing.videoView.setVisibility(View.GONE);
            playing.thumbnailView.setVisibility(View.VISIBLE);
            playing.playButton.setVisibility(View.VISIBLE);
            playing.playOverlay.setVisibility(View.VISIBLE);
        }
    }

    // the video stops when its screen goes away
    void stopWhenScreenCloses() {
        container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                if (activeView == VideoPlayerView.this) {
                    if (player != null) {
                        stopPlayback();
                    }
                }
            }
        });
    }
}
