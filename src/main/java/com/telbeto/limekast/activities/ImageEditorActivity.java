package com.telbeto.limekast.activities;

import com.telbeto.limekast.R;
import com.telbeto.limekast.views.ImagePlayer;

/**
 * Shows a picked (or cropped) image and uploads it for a form field.
 */
public class ImageEditorActivity extends MediaEditorActivity {

    @Override
    int getLayoutId() {
        return R.layout.activity_image_editor;
    }

    @Override
    int getFileType() {
        return 1;
    }

    @Override
    void showMedia(String path) {
        ImagePlayer player = new ImagePlayer(this, findViewById(R.id.image_player), path);
        player.downloadable = false;
        player.setFullScreen(true);
        player.load();
    }
}
