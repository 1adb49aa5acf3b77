/*
 * Callbacks a download reports through: its start, each progress step, then its outcome.
 */
package com.telbeto.limekast.download;

public interface DownloadListener {
	/**
	 * total is the reported content length; downloaded counts the bytes written so far.
	 */
	public void onProgress(DownloadItem item,int total,int downloaded);
	public void onStart(DownloadItem item);
	public void onComplete(DownloadItem item,boolean success);
}
