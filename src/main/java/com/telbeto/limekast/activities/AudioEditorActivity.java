package com.telbeto.limekast.activities;

import com.telbeto.limekast.R;
import com.telbeto.limekast.views.ChatViewHolder;

/**
 * Plays a picked audio file and uploads it for a form field.
 */
public class AudioEditorActivity extends MediaEditorActivity {

    @Override
    int getLayoutId() {
        return R.layout.activity_audio_editor;
    }

    @Override
    int getFileType() {
        return 3;
    }

    @Override
    void showMedia(String path) {
        new ChatViewHolder(this, findViewById(R.id.audio_player), path, 0).load();
    }
}
