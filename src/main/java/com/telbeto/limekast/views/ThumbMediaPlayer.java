/*
 * Displays one MediaItem from a list as a 16:9 tile. setMedia stores the list and index, and
 * showItem redraws the whole tile from that item's urlPath kind, local file, preview and
 * downloadStatus. setDownloadStatus, setProgressBar and prepareDownload change the item's
 * downloadStatus and then update the controls. The download, retry and cancel buttons, and taps on
 * media that is not on the device, send a KastEvent with action 0 or 1 to the listener.
 * selectionMode is static, so one long tap switches every instance to selection; this class only
 * ever sets it to true.
 */
package com.telbeto.limekast.views;

import android.content.Context;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.joanzapata.iconify.widget.IconTextView;
import com.telbeto.limekast.R;
import com.telbeto.limekast.models.KastEvent;
import com.telbeto.limekast.models.MediaItem;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows one media item of a kast: its still or kind, its size, and its download state (download
 * button, progress with cancel, retry). A tap opens a downloaded item (picture full screen,
 * audio in the bar below, other kinds in a viewer app) or asks the listener to download it. In
 * the gallery a long tap starts selecting items.
 */
public class ThumbMediaPlayer extends FrameLayout {

    /**
     * Receives download requests: action 1 aborts the running download, 0 starts it.
     */
    public interface MediaActionListener {
        /**
         * Receives an event whose only field set here is action: 0 to start or retry, 1 to cancel.
         */
        void sendKast(KastEvent kastEvent);
    }

    /**
     * Told the position of an item whose selection was flipped.
     */
    public interface OnSelectionListener {
        /**
         * pos is the item's index in the list given to setMedia.
         */
        void onSelectionChanged(int pos);
    }

    /**
     * true while the gallery is selecting items: taps select instead of opening.
     */
    public static boolean selectionMode = false;

    /**
     * The caller's list itself is held. Every method that calls item() needs it to be non-null,
     * with index in range.
     */
    ArrayList<MediaItem> items;
    int index;
    MediaActionListener listener;
    OnSelectionListener selectionListener;
    boolean selectable;

    ImageView thumbView;
    IconTextView iconView;
    IconTextView downloadView;
    LKDonutProgress progressView;
    IconTextView cancelView;
    IconTextView retryView;
    TextView infoView;
    IconTextView checkView;
    View audioBar;

    public ThumbMediaPlayer(Context context) {
        this(context, null);
    }

    public ThumbMediaPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot true makes the layout's views children of this frame, which the
        // findViewById calls below depend on.
        LayoutInflater.from(context).inflate(R.layout.view_thumb_media_player, this, true);
        thumbView = (ImageView) findViewById(R.id.tmp_thumb);
        iconView = (IconTextView) findViewById(R.id.tmp_icon);
        downloadView = (IconTextView) findViewById(R.id.tmp_download);
        progressView = (LKDonutProgress) findViewById(R.id.tmp_progress);
        cancelView = (IconTextView) findViewById(R.id.tmp_cancel);
        retryView = (IconTextView) findViewById(R.id.tmp_retry);
        infoView = (TextView) findViewById(R.id.tmp_info);
        checkView = (IconTextView) findViewById(R.id.tmp_check);
        audioBar = findViewById(R.id.tmp_audiobar);

        OnClickListener startDownload = new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAction(0);
            }
        };
        downloadView.setOnClickListener(startDownload);
        // Retry uses the same action 0 as the first download.
        retryView.setOnClickListener(startDownload);
        cancelView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAction(1);
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onTapped();
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!selectable) {
                    // Without selection the long tap is not consumed.
                    return false;
                }
                // Static, so from now on taps on every selectable tile toggle selection instead of
                // opening.
                selectionMode = true;
                toggleSelection();
                return true;
            }
        });
    }

    /**
     * Shows the first item of the list.
     */
    public void setMediaItems(ArrayList<MediaItem> items, MediaActionListener listener, boolean selectable) {
        // The list must have at least one item.
        setMedia(items, listener, 0, selectable);
    }

    /**
     * Shows items[index]; listener may be null (no downloads); selectable lets a long tap select.
     */
    public void setMedia(ArrayList<MediaItem> items, MediaActionListener listener, int index, boolean selectable) {
        this.items = items;
        this.listener = listener;
        this.index = index;
        this.selectable = selectable;
        showItem();
    }

    /**
     * 1 downloading, 2 downloaded, 3 failed.
     */
    public void setDownloadStatus(int status) {
        item().downloadStatus = status;
        showItem();
    }

    public void setProgressBar(int percent) {
        // Only the progress controls are updated here, not the whole tile through showItem, so
        // frequent progress reports do not reload the still.
        item().downloadStatus = 1;
        downloadView.setVisibility(View.GONE);
        retryView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        cancelView.setVisibility(View.VISIBLE);
        // Resets max to 100 so percent maps one to one: 40 draws 40%.
        progressView.setMax(100);
        progressView.setProgress(percent);
    }

    /**
     * Shows the item as downloading from 0%, before the download queue reports.
     */
    public void prepareDownload() {
        item().downloadStatus = 1;
        // showItem shows progress and cancel for status 1, but only when the file is absent and a
        // listener is set. Progress is reset afterwards so a previous value does not linger.
        showItem();
        progressView.setProgress(0);
    }

    public void setSelectionListener(OnSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    MediaItem item() {
        // ArrayList.get throws IndexOutOfBoundsException when index is out of range.
        return items.get(index);
    }

    boolean isPresent(MediaItem item) {
        // A file at mediaPath counts only once its download finished (status 2) or when the item
        // has no URL. A partly written file during status 1 is therefore treated as absent.
        boolean onDevice = item.mediaPath != null && new File(item.mediaPath).isFile();
        return onDevice && (item.downloadStatus == 2 || item.url == null || item.url.isEmpty());
    }

    void showItem() {
        MediaItem item = item();
        boolean remote = item.url != null && !item.url.isEmpty();
        // urlPath is the media kind; 0 or less means no media. Items with neither a URL nor a
        // local file are hidden too.
        if (item.urlPath <= 0 || !(remote || isPresent(item))) {
            // the kast has no media
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);
        boolean present = isPresent(item);

        File preview = item.previewPath == null ? null : new File(item.previewPath);
        // Still priority: the preview file, then the downloaded picture itself, then a frame from
        // the downloaded video, otherwise blank.
        if (preview != null && preview.isFile()) {
            Glide.with(getContext()).load(preview).into(thumbView);
        } else if (present && item.urlPath == 1) {
            Glide.with(getContext()).load(new File(item.mediaPath)).into(thumbView);
        } else if (present && item.urlPath == 2) {
            // createVideoThumbnail returns null when no frame can be read, which leaves the still
            // empty.
            thumbView.setImageBitmap(ThumbnailUtils.createVideoThumbnail(item.mediaPath, MediaStore.Images.Thumbnails.MINI_KIND));
        } else {
            thumbView.setImageDrawable(null);
        }
        iconView.setText(kindIcon(item.urlPath, present));
        infoView.setText(MediaActions.formatSize(item.mediaSize));
        checkView.setVisibility(item.selected ? View.VISIBLE : View.GONE);

        // Hides every transfer control, then shows at most one state, so leftovers from a previous
        // item never remain.
        downloadView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        cancelView.setVisibility(View.GONE);
        retryView.setVisibility(View.GONE);
        // Without a listener no transfer controls appear, because no download could be requested.
        if (!present && listener != null) {
            if (item.downloadStatus == 1) {
                progressView.setVisibility(View.VISIBLE);
                cancelView.setVisibility(View.VISIBLE);
            } else if (item.downloadStatus == 3) {
                retryView.setVisibility(View.VISIBLE);
            } else {
                downloadView.setVisibility(View.VISIBLE);
            }
        }

        if (present && item.urlPath == 3) {
            audioBar.setVisibility(View.VISIBLE);
            // The player binds itself to the seek bar and play button; this view keeps no
            // reference to it.
            new AudioPlayer(item, (SeekBar) findViewById(R.id.tmp_seekbar), (Button) findViewById(R.id.tmp_play));
        } else {
            audioBar.setVisibility(View.GONE);
        }
    }

    // the mark over the still: a play sign for playable media, else the kind of file
    static String kindIcon(int kind, boolean present) {
        // The kinds match MediaActions.mimeTypeOf. A downloaded picture gets no mark so it is
        // shown unobstructed.
        switch (kind) {
            case 1:
                return present ? "" : "{fa-picture-o}";
            case 2:
                return present ? "{fa-play-circle}" : "{fa-film}";
            case 3:
                return "{fa-music}";
            case 4:
                return "{fa-file-pdf-o}";
            case 7:
                return "{fa-file-word-o}";
            case 8:
                return "{fa-file-excel-o}";
            case 9:
                return "{fa-file-powerpoint-o}";
            default:
                return "{fa-file-o}";
        }
    }

    void onTapped() {
        MediaItem item = item();
        // Selection wins over opening while selection mode is on.
        if (selectable && selectionMode) {
            toggleSelection();
        } else if (isPresent(item)) {
            if (item.urlPath == 1) {
                MediaActions.showFullScreen(getContext(), new File(item.mediaPath));
            } else if (item.urlPath != 3) {
                MediaActions.openFile(getContext(), item.mediaPath, MediaActions.mimeTypeOf(item.urlPath));
            }
        } else if (item.downloadStatus != 1) {
            sendAction(0);
        }
    }

    void sendAction(int action) {
        // No listener, no transfers: with a null listener the buttons do nothing.
        if (listener == null) {
            return;
        }
        KastEvent event = new KastEvent();
        event.action = action;
        listener.sendKast(event);
    }

    void toggleSelection() {
        MediaItem item = item();
        item.selected = !item.selected;
        checkView.setVisibility(item.selected ? View.VISIBLE : View.GONE);
        if (selectionListener != null) {
            // Reports the index, not the item, so the listener reads item.selected from its own
            // list.
            selectionListener.onSelectionChanged(index);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Unless the layout fixes the height, the player is 16:9.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The height becomes 9/16 of the width, truncated: 1080 px gives 607 px.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(width * 9 / 16, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
