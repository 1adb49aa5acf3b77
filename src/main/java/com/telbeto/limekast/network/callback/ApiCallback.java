package com.telbeto.limekast.network.callback;

import org.json.JSONObject;

import java.io.File;

/**
 * Receives the outcome of an ApiRequest on the main thread.
 */
public interface ApiCallback {

    /**
     * Bytes sent (for a POST) or received (for a download) so far, out of totalSize.
     */
    void onProgress(String url, long bytesWritten, long totalSize);

    /**
     * The server's JSON reply, parsed and raw.
     */
    void onResponse(String url, JSONObject json, String raw);

    /**
     * The request failed: HTTP status (0 without a reply), a short text, and the reply body or error detail.
     */
    void onError(String url, int statusCode, String statusText, String error);

    /**
     * A download finished into the given file.
     */
    void onFile(String url, File file);
}
