/*
 * Checks ChatMediaManager against files under LK/ in the app's files directory. It covers cached
 * images loaded into an ImageView through Glide, with and without a circular crop. It also covers
 * video stills written as a PNG in the kast folder or as a JPEG under Chat/. Native graphics mode
 * makes bitmaps really encode and decode, so pixels can be read back. The first test gives
 * ShadowMediaMetadataRetriever a video's size, duration and frame; the second registers nothing
 * and expects no still to be written.
 */
package com.telbeto.limekast.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.telbeto.limekast.AppHost;
import com.telbeto.limekast.core.LKApp;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatMediaManagerTest {

    static File file(String path) {
        File file = new File(LKApp.instance.getFilesDir(), "LK/" + path);
        // Creates the parent folders so a write into a new channel folder cannot fail for lack of
        // a directory.
        file.getParentFile().mkdirs();
        return file;
    }

    static void writePng(File file, int width, int height) throws Exception {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid colour makes any pixel that Glide keeps checkable.
        image.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The bitmap Glide put in the view, once it did. */
    static Bitmap shown(ImageView view) throws Exception {
        // Glide sets the drawable asynchronously, so the view is empty until it does.
        assertTrue(AppHost.waitFor(() -> view.getDrawable() != null, 10000));
        Drawable drawable = view.getDrawable();
        return ((GlideBitmapDrawable) drawable).getBitmap();
    }

    static ImageView imageView() {
        ImageView view = new ImageView(LKApp.instance);
        view.setLayoutParams(new ViewGroup.LayoutParams(40, 40));
        view.setScaleType(ImageView.ScaleType.CENTER);
        return view;
    }

    @Test
    public void showsCachedImagesCircularWhereAskedAndMakesVideoThumbnails() throws Exception {
        AppHost.startApp();
        ChatMediaManager media = new ChatMediaManager(LKApp.instance);
        writePng(file("101/icon101.png"), 40, 20);

        ImageView round = imageView();
        assertTrue(media.loadCachedImageTransformed(round, "101", "icon101.png", true));
        Bitmap circle = shown(round);
        // The circle is cut to the image's shorter side: 40x20 gives a 20-pixel-wide result.
        assertEquals(20, circle.getWidth());
        // The corner lies outside the circle and is transparent; the centre (10,10) keeps the red.
        assertEquals(0, Color.alpha(circle.getPixel(0, 0)));
        assertEquals(Color.RED, circle.getPixel(10, 10));
        ImageView plain = imageView();
        assertTrue(media.loadCachedImage(plain, "101", "icon101.png"));
        assertEquals(Color.RED, shown(plain).getPixel(0, 0));
        // A missing file is reported as false.
        assertFalse(media.loadCachedImage(imageView(), "101", "missing.png"));

        // the host's part: the video's media info and a frame from its middle
        File video = file("7/9.mp4");
        new FileOutputStream(video).close();
        Bitmap frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "32");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "24");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // Frame times are in microseconds, so the 32x24 blue frame sits at 1,000,000, the middle
        // of the 2000 ms video.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1000000, frame);
        // Item 9 in folder 7; the PNG still is then loaded below as 7/9pv.png.
        assertTrue(media.createVideoThumbnailPng(video.getPath(), 9, 7));
        ImageView thumbnail = imageView();
        assertTrue(media.loadCachedImage(thumbnail, "7", "9pv.png"));
        assertEquals(Color.BLUE, shown(thumbnail).getPixel(0, 0));
        // The JPEG goes under Chat/7, so that folder is created first.
        file("Chat/7/x").getParentFile().mkdirs();
        assertTrue(media.createVideoThumbnailJpeg(video.getPath(), 9, 7));
        assertTrue(file("Chat/7/pv9.jpeg").length() > 0);
    }

    @Test
    public void noStillOfAnUndecodableVideoIsWritten() throws Exception {
        File video = file("7/broken.mp4");
        // Only three bytes, and no metadata or frame is registered for this path.
        new FileOutputStream(video).write(new byte[] {1, 2, 3});
        file("Chat/7/x").getParentFile().mkdirs();
        ChatMediaManager media = new ChatMediaManager(LKApp.instance);

        // Both methods report false and leave no file behind.
        assertFalse(media.createVideoThumbnailJpeg(video.getPath(), 8, 7));
        assertFalse(file("Chat/7/pv8.jpeg").exists());
        assertFalse(media.createVideoThumbnailPng(video.getPath(), 8, 7));
        assertFalse(file("7/8pv.png").exists());
    }
}
