package com.telbeto.limekast.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;

import com.joanzapata.iconify.widget.IconTextView;
import com.telbeto.limekast.R;
import com.telbeto.limekast.media.ChatMediaManager;
import com.telbeto.limekast.models.ChatMessage;

import java.io.File;
import java.io.IOException;

/**
 * Shows a PDF document inside the player_pdf controls: a picture of its first page and its
 * title, which opens the document in a viewer app; for a chat message or a stored kast also the
 * download / upload controls.
 */
public class PdfMessageView extends ChatMessagePlayer {

    public IconTextView titleView;
    ImageView thumbnailView;

    /**
     * A local PDF file.
     */
    public PdfMessageView(Context context, View container, String filePath) {
        super(context, container, filePath);
        findControls();
    }

    /**
     * The document of a stored kast (ChatMediaManager.showPlayer), downloaded on request to
     * files/LK/&lt;chatId&gt;/&lt;messageId&gt;.pdf.
     */
    public PdfMessageView(Activity activity, View container, int playerId, int size, String mediaUrl, long chatId, long messageId, String extension, int height) {
        super(activity, container, mediaUrl, chatId, messageId);
        this.filePath = activity.getFilesDir() + "/LK/" + chatId + "/" + messageId + ".pdf";
        findControls();
    }

    void findControls() {
        findTransferControls(R.id.pp_progress, R.id.pp_spinner, R.id.pp_retry, R.id.pp_downloadbtn, R.id.pp_uploadcancel, R.id.pp_downloadcancel);
        titleView = (IconTextView) container.findViewById(R.id.pp_title);
        thumbnailView = (ImageView) container.findViewById(R.id.pp_thumbnail);
        View.OnClickListener open = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (new File(filePath).isFile()) {
                    MediaActions.openFile(context, filePath, "application/pdf");
                }
            }
        };
        titleView.setOnClickListener(open);
        thumbnailView.setOnClickListener(open);
    }

    void showTitle(String name, boolean present) {
        titleView.setText("{fa-file-pdf-o} " + name);
        titleView.setTextColor(present ? Color.parseColor("#FFCC5E56") : Color.GRAY);
    }

    /**
     * Shows a local document.
     */
    public void load() {
        hideControls();
        showTitle(new File(filePath).getName(), true);
        showFirstPage();
    }

    /**
     * Shows the kast document: its first page when downloaded, otherwise the download button
     * (or its running download).
     */
    public void prepare() {
        hideControls();
        boolean present = new File(filePath).isFile();
        showTitle(mediaName(), present);
        if (present) {
            showFirstPage();
        } else {
            showDownloadState(Long.toString(messageId));
        }
        downloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideControls();
                downloadCancelView.setVisibility(View.VISIBLE);
                new ChatMediaManager(context).startPdfDownload(mediaUrl, chatId, messageId, true, progressView, downloadCancelView, spinner, downloadView, titleView, PdfMessageView.this);
            }
        });
        cancelOnTap(downloadCancelView, Long.toString(messageId), downloadView);
    }

    /**
     * Shows a chat document message with the controls its download / upload state needs.
     */
    public void bind(ChatMessage message) {
        this.message = message;
        hideControls();
        boolean present = !message.fileName.isEmpty() && new File(filePath).isFile();
        showTitle(message.text == null || message.text.isEmpty() ? message.fileName : message.text, present);
        if (present) {
            showFirstPage();
        } else {
            thumbnailView.setImageDrawable(null);
        }
        showMessageState(present);
    }

    @Override
    void downloadMessageFile() {
        new ChatMediaManager(context).startDocumentDownload(true, this, message);
    }

    @Override
    void uploadMessageFile() {
        new ChatMediaManager(context).updateDocumentView(message, this);
    }

    // renders page one of the document into the thumbnail (PdfRenderer: Android 5 and later)
    void showFirstPage() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        try {
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = new PdfRenderer(descriptor);
            PdfRenderer.Page page = renderer.openPage(0);
            int width = context.getResources().getDimensionPixelSize(R.dimen.vw_pdf_thumb_width);
            int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
            renderer.close();
            descriptor.close();
            thumbnailView.setImageBitmap(bitmap);
        } catch (IOException | SecurityException e) {
            // damaged or password-protected: the title alone stays
            thumbnailView.setImageDrawable(null);
        }
    }
}
