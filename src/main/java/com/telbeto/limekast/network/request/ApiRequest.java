/*
 * Wraps one HTTP call to the API: each call builds a fresh AsyncHttpClient that carries the Basic
 * credentials read from the app settings at that moment. execute() posts the form parameters,
 * parses the reply as a JSON object and routes it to onResponse or onError. download() fetches the
 * URL into a file and routes it to onFile or onError. The POST handler is bound to the main
 * looper, so its callbacks already arrive on the main thread; the download handler's callbacks are
 * re-posted through mainHandler to reach the same thread.
 */
package com.telbeto.limekast.network.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.network.callback.ApiCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;

import cz.msebera.android.httpclient.Header;

/**
 * One call to the LimeKast HTTP API with the app's Basic credentials: a form-encoded POST whose JSON reply
 * goes to the callback, or a download into a file. Every callback runs on the main thread.
 */
public class ApiRequest {

    private final Context context;
    private final RequestParams params;
    private final Header[] headers;
    private final String contentType;
    private final String url;
    private final ApiCallback callback;
    /**
     * Bound to the main looper; only download() uses it, to move the file handler's callbacks onto
     * the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ApiRequest(Context context, RequestParams params, String url, ApiCallback callback) {
        this(context, params, null, null, url, callback);
    }

    /**
     * headers are added to the request and contentType, when set, replaces the form content type; null
     * leaves either out.
     */
    public ApiRequest(Context context, RequestParams params, Header[] headers, String contentType, String url, ApiCallback callback) {
        this.context = context;
        this.params = params;
        this.headers = headers;
        this.contentType = contentType;
        this.url = url;
        this.callback = callback;
    }

    private AsyncHttpClient newClient() {
        AsyncHttpClient client = new AsyncHttpClient();
        // The third argument makes the credentials preemptive, so the Authorization header goes
        // out with the first request instead of waiting for a 401 challenge.
        client.setBasicAuth(LKApp.instance.settings.authUser, LKApp.instance.settings.authPassword, true);
        return client;
    }

    /**
     * Posts the parameters; a reply that is not a JSON object counts as an error.
     */
    public void execute() {
        // headers and contentType may be null here, as the short constructor passes them.
        newClient().post(context, url, headers, params, contentType, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                callback.onProgress(url, bytesWritten, totalSize);
            }

            @Override
            public void onSuccess(int statusCode, Header[] responseHeaders, byte[] responseBody) {
                String raw = bodyText(responseBody);
                JSONObject json;
                // A reply such as "[1,2]" or an HTML page throws here, so a successful status like
                // 200 still ends in onError, with the raw body as the error detail.
                try {
                    json = new JSONObject(raw);
                } catch (JSONException e) {
                    callback.onError(url, statusCode, e.getMessage(), raw);
                    return;
                }
                callback.onResponse(url, json, raw);
            }

            @Override
            public void onFailure(int statusCode, Header[] responseHeaders, byte[] responseBody, Throwable error) {
                // With no reply the status code is 0 and the body null, which bodyText turns into
                // "".
                callback.onError(url, statusCode, errorText(statusCode, error), bodyText(responseBody));
            }
        });
    }

    /**
     * Fetches the URL with GET into target, then hands the file to onFile.
     */
    public void download(final File target) {
        // For a GET the RequestParams go into the query string; there is no content type, so
        // contentType is not used.
        newClient().get(context, url, headers, params, new FileAsyncHttpResponseHandler(target) {
            @Override
            public void onProgress(final long bytesWritten, final long totalSize) {
                // Every progress tick posts its own Runnable; the final parameters let each
                // Runnable keep the values of its tick.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onProgress(url, bytesWritten, totalSize);
                    }
                });
            }

            @Override
            public void onSuccess(int statusCode, Header[] responseHeaders, final File file) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFile(url, file);
                    }
                });
            }

            @Override
            public void onFailure(final int statusCode, Header[] responseHeaders, final Throwable error, File file) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The failed file's contents are not read, so the error detail is always
                        // empty for downloads.
                        callback.onError(url, statusCode, errorText(statusCode, error), "");
                    }
                });
            }
        });
    }

    private static String bodyText(byte[] body) {
        // A missing body, as on a failure without a reply, becomes an empty string rather than
        // null.
        if (body == null) {
            return "";
        }
        try {
            return new String(body, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(body);
        }
    }

    /**
     * For example, status 404 with an exception that has no message gives "HTTP 404", and a
     * failure with no reply at all gives "HTTP 0".
     */
    private static String errorText(int statusCode, Throwable error) {
        if (error != null && error.getMessage() != null) {
            return error.getMessage();
        }
        return "HTTP " + statusCode;
    }
}
