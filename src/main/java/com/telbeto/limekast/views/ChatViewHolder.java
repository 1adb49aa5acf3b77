package com.telbeto.limekast.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telbeto.limekast.R;
import com.telbeto.limekast.media.ChatMediaManager;
import com.telbeto.limekast.models.ChatMessage;

import java.io.File;

/**
 * The audio player of a composer, a chat message or a stored kast, inside the player_audio
 * controls: play / pause, a seek bar and the time, and the download / upload controls. One audio
 * plays at a time: the static player and the holder that owns it (current) are shared.
 */
public class ChatViewHolder extends ChatMessagePlayer {

    /**
     * The audio playing now, or null.
     */
    public static MediaPlayer player;
    /**
     * The holder of the audio playing now; the composer's holder stays current after it stops.
     */
    public static ChatViewHolder current;

    public long kastId;

    public SeekBar seekBar;
    public Button playButton;
    public TextView titleView;
    TextView timeView;

    int startPosition;
    /**
     * true while this holder is bound to a chat message row; such a holder stops being current
     * when its playback stops.
     */
    boolean chatRow = false;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (player != null && current != null) {
                // a recycled chat row that now shows another message is left alone
                if (current.container.getTag(R.id.ap_play) == current) {
                    current.seekBar.setProgress(player.getCurrentPosition());
                    current.timeView.setText(MediaActions.formatTime(player.getCurrentPosition()));
                }
                handler.postDelayed(this, 500);
            }
        }
    };

    /**
     * A local audio file; startPosition (ms) is where playback starts.
     */
    public ChatViewHolder(Context context, View container, String filePath, int startPosition) {
        super(context, container, filePath);
        this.startPosition = startPosition;
        findControls();
    }

    /**
     * The audio of a stored kast (ChatMediaManager.showPlayer), downloaded on request.
     */
    public ChatViewHolder(Activity activity, View holder, int playerId, int size, String mediaUrl, long chatId, long messageId, String extension, int height, long duration) {
        super(activity, holder, mediaUrl, chatId, messageId);
        this.kastId = messageId;
        findControls();
        if (duration > 0) {
            // the kast's MediaDuration, in seconds
            timeView.setText(MediaActions.formatTime(duration * 1000));
        }
    }

    void findControls() {
        findTransferControls(R.id.ap_progress, R.id.ap_spinner, R.id.ap_retry, R.id.ap_downloadbtn, R.id.ap_uploadcancel, R.id.ap_downloadcancel);
        seekBar = (SeekBar) container.findViewById(R.id.ap_seekbar);
        playButton = (Button) container.findViewById(R.id.ap_play);
        titleView = (TextView) container.findViewById(R.id.ap_title);
        timeView = (TextView) container.findViewById(R.id.ap_time);
        // the newest holder of these controls owns them
        container.setTag(R.id.ap_play, this);

        playButton.setText("{fa-play}");
        seekBar.setProgress(0);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && current == ChatViewHolder.this && player != null) {
                    player.seekTo(progress);
                    timeView.setText(MediaActions.formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }

    @Override
    void hideControls() {
        super.hideControls();
        playButton.setVisibility(View.GONE);
    }

    /**
     * Shows a local file ready to play (composer); this holder becomes current.
     */
    public void load() {
        hideControls();
        titleView.setText(new File(filePath).getName());
        playButton.setVisibility(View.VISIBLE);
        current = this;
        stopWhenScreenCloses();
    }

    /**
     * Shows the kast audio: playable when downloaded, its running download, or the download
     * button; this holder becomes current unless another audio plays.
     */
    public void prepare() {
        hideControls();
        if (player == null) {
            current = this;
        }
        titleView.setText(mediaName());
        stopWhenScreenCloses();
        if (new File(filePath).isFile()) {
            playButton.setVisibility(View.VISIBLE);
        } else {
            showDownloadState(Long.toString(messageId));
        }
        View.OnClickListener download = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideControls();
                downloadCancelView.setVisibility(View.VISIBLE);
                new ChatMediaManager(context).startFileDownload(mediaUrl, chatId, messageId, true, playButton, progressView, downloadCancelView, spinner, retryView, ChatViewHolder.this);
            }
        };
        downloadView.setOnClickListener(download);
        retryView.setOnClickListener(download);
        cancelOnTap(downloadCancelView, Long.toString(messageId), downloadView);
    }

    /**
     * Brings back a player after the screen was rebuilt: seekTo (ms) and isPlaying (1 playing).
     * local: filePath is a file on the device; otherwise the kast audio is shown as prepare()
     * does and resumes only if it is downloaded.
     */
    public void restore(boolean local, int seekTo, int isPlaying) {
        if (local) {
            load();
        } else {
            prepare();
            if (!new File(filePath).isFile()) {
                return;
            }
        }
        if (player != null) {
            releasePlayer();
        }
        startPlayback(seekTo, isPlaying == 1);
    }

    /**
     * A recycled chat row takes over the message that is playing now.
     */
    public void resume(int positionMs, boolean isPlaying, ChatMessage message) {
        bind(message);
        current = this;
        seekBar.setMax(player.getDuration());
        seekBar.setProgress(positionMs);
        timeView.setText(MediaActions.formatTime(positionMs));
        playButton.setText(isPlaying ? "{fa-pause}" : "{fa-play}");
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
    }

    /**
     * Shows a chat audio message with the controls its download / upload state needs.
     */
    public void bind(ChatMessage message) {
        this.message = message;
        this.chatRow = true;
        hideControls();
        titleView.setText(message.fileName);
        boolean present = !message.fileName.isEmpty() && new File(filePath).isFile();
        if (present) {
            titleView.setTextColor(Color.parseColor("#FF99CC00"));
        }
        if (!showMessageState(present) && present) {
            playButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    void downloadMessageFile() {
        new ChatMediaManager(context).startAudioDownload(true, this, message);
    }

    @Override
    void uploadMessageFile() {
        new ChatMediaManager(context).updateAudioView(message, this);
    }

    // the audio of a composer or kast screen stops, and its holder is released, when the screen
    // goes away
    void stopWhenScreenCloses() {
        container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                if (current == ChatViewHolder.this) {
                    releasePlayer();
                    current = null;
                }
            }
        });
    }

    // play / pause this holder's audio; another audio playing is stopped first
    void togglePlayback() {
        if (player != null && current == this) {
            if (player.isPlaying()) {
                player.pause();
                playButton.setText("{fa-play}");
            } else {
                player.start();
                playButton.setText("{fa-pause}");
                handler.post(progressUpdater);
            }
            return;
        }
        if (player != null) {
            current.stopPlayback();
        }
        startPlayback(startPosition, true);
    }

    void startPlayback(int positionMs, boolean play) {
        MediaPlayer mediaPlayer = MediaActions.preparePlayer(filePath);
        if (mediaPlayer == null) {
            return;
        }
        player = mediaPlayer;
        current = this;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopPlayback();
            }
        });
        seekBar.setMax(player.getDuration());
        player.seekTo(positionMs);
        seekBar.setProgress(positionMs);
        timeView.setText(MediaActions.formatTime(positionMs));
        if (play) {
            player.start();
            playButton.setText("{fa-pause}");
            handler.post(progressUpdater);
        } else {
            playButton.setText("{fa-play}");
        }
    }

    /**
     * Stops the audio playing now (whichever holder plays it) and resets that holder's controls.
     */
    public void stopPlayback() {
        ChatViewHolder holder = current;
        releasePlayer();
        if (holder != null) {
            holder.seekBar.setProgress(0);
            holder.timeView.setText(MediaActions.formatTime(0));
            holder.playButton.setText("{fa-play}");
            if (holder.chatRow) {
                current = null;
            }
        }
    }

    static void releasePlayer() {
        handler.removeCallbacks(progressUpdater);
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
    }
}
