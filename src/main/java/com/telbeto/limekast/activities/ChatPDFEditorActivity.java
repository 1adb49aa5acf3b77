package com.telbeto.limekast.activities;

import android.net.Uri;

import com.telbeto.limekast.R;
import com.telbeto.limekast.views.PdfMessageView;

/**
 * Shows the first page of a PDF picked in DocBrowserActivity and uploads it for a form field.
 * The "selectedmedia" extra is the document's Uri string.
 */
public class ChatPDFEditorActivity extends MediaEditorActivity {

    @Override
    int getLayoutId() {
        return R.layout.activity_chat_pdf_editor;
    }

    @Override
    int getFileType() {
        return 4;
    }

    @Override
    String resolvePath(String selectedMedia) {
        return Uri.parse(selectedMedia).getPath();
    }

    @Override
    void showMedia(String path) {
        new PdfMessageView(this, findViewById(R.id.pdf_player), path).load();
    }
}
