package com.telbeto.limekast.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telbeto.limekast.media.JsBridge;

import org.json.JSONObject;

/**
 * Shows a channel form (HTML from the server) and talks to it through media.JsBridge, which the
 * page reaches as the JavaScript object "JsBridge".
 * The page provides: setFormData(data, readOnly), getFormData() returning the data string,
 * validateForm() returning true when the entries are complete, and setMediaResult(url, type,
 * field); it asks for media with JsBridge.getMediaFromGalery(type, field). The form script that
 * FormSyncTask stores in files/LK/Forms/ is the pages' base location.
 */
public class FormView extends WebView {

    static final String BRIDGE_NAME = "JsBridge";

    final JsBridge bridge = new JsBridge();

    public FormView(Context context) {
        this(context, null);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public FormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(true);
        addJavascriptInterface(bridge, BRIDGE_NAME);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // the host then fills in the stored data (JsCallback.onPageFinished)
                bridge.onPageLoadFinish();
            }
        });
    }

    /**
     * The host's callbacks for page load, media requests, data and validation.
     */
    public void setCallBack(JsBridge.JsCallback callback) {
        bridge.setListener(callback);
    }

    /**
     * Loads the form page; readOnly shows a filled form that cannot be edited.
     */
    public void loadForm(String html, boolean readOnly) {
        setFocusable(!readOnly);
        setFocusableInTouchMode(!readOnly);
        String base = "file://" + getContext().getFilesDir() + "/LK/Forms/";
        loadDataWithBaseURL(base, html, "text/html", "UTF-8", null);
    }

    /**
     * Fills the form with stored data; readOnly disables its controls.
     */
    public void setFormData(String data, boolean readOnly) {
        runScript("setFormData(" + JSONObject.quote(data) + "," + readOnly + ")");
    }

    /**
     * Asks the page for its data; the answer arrives in JsCallback.onData.
     */
    public void getDataAsync() {
        runScript(BRIDGE_NAME + ".getData(String(getFormData()))");
    }

    /**
     * Asks the page to check its entries; the answer arrives in JsCallback.onValidation.
     */
    public void submit() {
        runScript(BRIDGE_NAME + ".getDataValidation(validateForm() == true)");
    }

    /**
     * Hands the URL of an uploaded media file to the form field that asked for it.
     */
    public void setMediaResult(String url, int type, String field) {
        runScript("setMediaResult(" + JSONObject.quote(url) + "," + type + "," + JSONObject.quote(field) + ")");
    }

    void runScript(String script) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(script, null);
        } else {
            loadUrl("javascript:" + script);
        }
    }
}
