package com.telbeto.limekast.views;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.telbeto.limekast.models.MediaItem;

/**
 * Plays the downloaded audio of a kast's media item from the thumbnail player, with a play /
 * pause button and a seek bar. One plays at a time: the static player and the item's player
 * (current) are shared.
 */
public class AudioPlayer {

    /**
     * The kast audio playing now, or null.
     */
    public static MediaPlayer mediaPlayer;
    /**
     * The player of the kast audio playing now.
     */
    public static AudioPlayer current;

    public MediaItem mediaItem;
    public SeekBar seekBar;
    Button playButton;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && current != null) {
                current.seekBar.setProgress(mediaPlayer.getCurrentPosition());
                handler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Controls for the item's audio; if that audio is playing already (the page was rebuilt),
     * these controls take it over.
     */
    public AudioPlayer(MediaItem mediaItem, SeekBar seekBar, Button playButton) {
        this.mediaItem = mediaItem;
        this.seekBar = seekBar;
        this.playButton = playButton;
        seekBar.setProgress(0);
        playButton.setText("{fa-play}");
        if (mediaPlayer != null && current != null && current.mediaItem.id == mediaItem.id) {
            current = this;
            seekBar.setMax(mediaPlayer.getDuration());
            seekBar.setProgress(mediaPlayer.getCurrentPosition());
            playButton.setText(mediaPlayer.isPlaying() ? "{fa-pause}" : "{fa-play}");
            handler.post(progressUpdater);
        }
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && current == AudioPlayer.this && mediaPlayer != null) {
                    mediaPlayer.seekTo(progress);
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

    /**
     * Play / pause; another kast audio playing is stopped first.
     */
    public void toggle() {
        if (mediaPlayer != null && current == this) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playButton.setText("{fa-play}");
            } else {
                mediaPlayer.start();
                playButton.setText("{fa-pause}");
                handler.post(progressUpdater);
            }
            return;
        }
        stop();
        MediaPlayer player = MediaActions.preparePlayer(mediaItem.mediaPath);
        if (player == null) {
            return;
        }
        mediaPlayer = player;
        current = this;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        });
        seekBar.setMax(player.getDuration());
        player.start();
        playButton.setText("{fa-pause}");
        handler.post(progressUpdater);
    }

    /**
     * Stops the kast audio playing now and resets its controls.
     */
    public static void stop() {
        handler.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (current != null) {
            current.seekBar.setProgress(0);
            current.playButton.setText("{fa-play}");
        }
    }
}
