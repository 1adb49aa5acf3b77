/*
 * Downloads one item's url to its localPath on its own thread and reports start, progress and
 * outcome to an optional listener. run calls download, which checks a volatile cancel flag between
 * each blocking step and after each read, then sets status 1 on success or 2 otherwise before
 * calling onComplete. cancel, called from another thread, sets the flag and status 2, and the
 * worker stops at its next check.
 */
package com.telbeto.limekast.download.worker;

import com.telbeto.limekast.download.DownloadItem;
import com.telbeto.limekast.download.DownloadListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadThread extends Thread {
	private DownloadItem item;
	private DownloadListener listener;
	/**
	 * Volatile so that a cancel made on another thread is seen by this thread's checks.
	 */
	private volatile boolean cancelled = false;
	private int totalBytes = 0;

	public DownloadThread(DownloadItem item, DownloadListener listener) {
		this.item = item;
		this.listener = listener;
	}

	private void reportProgress(int bytes) {
		if (listener != null)
			listener.onProgress(item, totalBytes, bytes);
	}

	private boolean download() {
		if (listener != null)
			listener.onStart(item);
		try {
			URL url = new URL(item.url);

			if (cancelled)
				return false;

			URLConnection conn = url.openConnection();

			if (cancelled)
				return false;

			// A null localPath throws here, and the catch below turns that into a failure with
			// status 2.
			File destFolder = new File(item.localPath).getParentFile();

			if (!destFolder.exists()) {
				destFolder.mkdirs();
			}

			String destinationFilePath = item.localPath;

			if (cancelled)
				return false;

			// connect
			conn.setConnectTimeout(3000);
			conn.connect();

			if (cancelled)
				return false;

			// this might be -1: server did not report the length
			totalBytes = conn.getContentLength();

			// A server that reports no length fails the download before any file is opened.
			if (totalBytes == -1)
				return false;

			// input stream to read file - with 8k buffer
			BufferedInputStream input = new BufferedInputStream(conn.getInputStream());

			// Output stream to write file

			FileOutputStream output = new FileOutputStream(destinationFilePath);
			BufferedOutputStream buffOut = new BufferedOutputStream(output, 1024);

			byte data[] = new byte[1024];
			int count;
			int totalWritten = 0;

			try {
				// A chunk read after cancel is dropped, not written, and the loop ends.
				while ((count = input.read(data, 0, 1024)) != -1 && !cancelled) {
					buffOut.write(data, 0, count);
					totalWritten += count;
					reportProgress(totalWritten);
				}

				output.flush();
				buffOut.flush();
			} finally {
				input.close();
				output.close();
				buffOut.close();
			}

		} catch (Exception e) {
			item.status = 2;
			return false;
		}
		// A cancelled download returns false even if the whole file was already written.
		return !cancelled;
	}

	public boolean cancel() {
		cancelled = true;
		item.status = 2;
		return isAlive();   //is thread still running
	}

	@Override
	public void run() {
		boolean success = download();
		// This overwrites any status that cancel or the catch set: true gives 1, false gives 2.
		item.status = success ? 1 : 2;
		if (listener != null) {
			listener.onComplete(item, success);
		}
	}
}
