package com.telbeto.limekast.activities;

import com.telbeto.limekast.R;
import com.telbeto.limekast.views.VideoPlayerView;

/**
 * Plays a picked video and uploads it for a form field.
 */
public class VideoEditorActivity extends MediaEditorActivity {

    @Override
    int getLayoutId() {
        return R.layout.activity_video_editor;
    }

    @Override
    int getFileType() {
        return 2;
    }

    @Override
    void showMedia(String path) {
        new VideoPlayerView(this, findViewById(R.id.video_player), path, 0).load();
    }
}
