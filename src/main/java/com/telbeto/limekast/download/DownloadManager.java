package com.telbeto.limekast.download;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;

import com.telbeto.limekast.R;
import com.telbeto.limekast.download.worker.DownloadThread;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;

import java.io.File;

/**
 * Lazily created singleton that caps running DownloadThreads at max_parallel_downloads and relays
 * their callbacks as local broadcasts. The queue, the cancel and the threads' callbacks take turns
 * (synchronized), so a cancel is told after whatever its download told before it, never before.
 */
public class DownloadManager implements DownloadListener{
	private static DownloadManager instance;
	final String tag = "LKDM";
	private int maxParallel = 0;
	private ConfigLoader db;
	private SparseArray<DownloadThread> activeThreads;

	/**
	 * The queue is reset only here, on first use of the manager.
	 */
	private DownloadManager() {
		instance = this;
		db = new ConfigLoader(LKApp.instance);
		db.resetDownloadQueue();

		maxParallel = LKApp.instance.getResources().getInteger(R.integer.max_parallel_downloads);
		activeThreads = new SparseArray<>();
	}

	public static void resumeQueue() {
		if(instance == null)
			instance = new DownloadManager();

		instance.fillQueue();
	}

	public static void failItem(DownloadItem item) {
		if(instance == null)
			instance = new DownloadManager();

		instance.abortItem(item);
	}

	public static void enqueueItem(DownloadItem item,boolean start) {
		if(instance == null)
			instance = new DownloadManager();
		// Saved first so that startItem and fillQueue can find the row.
		instance.saveItem(item);
		if(start)
			instance.startItem(item);

		instance.fillQueue();
	}

	private void broadcast(String action,Bundle bundle) {
		Intent intent = new Intent(action);
		intent.putExtras(bundle);
		LocalBroadcastManager.getInstance(LKApp.instance).sendBroadcast(intent);
	}

	private synchronized void fillQueue() {
		// E.g. a limit of 3 with 1 running leaves 2 slots, so at most 2 pending rows are fetched.
		int freeSlots = maxParallel - activeThreads.size();
		if(freeSlots > 0) {
			DownloadItem[] items = db.getPendingDownloads(freeSlots);
			if(items != null) {
				for (DownloadItem item : items)
					startItem(item);
			}
		}
		if(freeSlots == maxParallel) {
			if(activeThreads.size() == 0){

			}
		}
	}

	private synchronized void saveItem(DownloadItem item) {
		DownloadItem dbItem = db.getDownloadItem(item.itemId, item.type, item.url);
		if (dbItem == null || dbItem.url.equals(item.url)) {
			// already downloaded
			if (dbItem != null && dbItem.status == 1) {
				return;
			}
		} else {
			// the URL changed: stop the running download of the old one
			if (dbItem.status == 3) {
				// activeThreads is keyed by the database row id, not by itemId.
				DownloadThread thread = activeThreads.get(dbItem.id);
				if (thread != null) {
					thread.cancel();
					// its slot is free now: its onComplete stores nothing over the new url's row
					activeThreads.remove(dbItem.id);
				}
			}
		}

		db.saveDownload(item);
	}

	private synchronized void startItem(DownloadItem item) {
		DownloadItem dbItem = db.getDownloadItem(item.itemId, item.type, item.url);
		if(dbItem != null) {

			if(activeThreads.get(dbItem.id) == null){
				// A completed row counts only while its file still exists; otherwise it is
				// downloaded again.
				if(dbItem.status == 1 && new File(dbItem.localPath).exists()){
					// Type 8 items are never broadcast; every broadcast here has this check.
					if(dbItem.type != 8)
						broadcast("DownloadManager.Action.Success", toBundle(dbItem));
				}else {

					Log.v(tag, "start : " + dbItem.itemId + " URL : " + dbItem.url);
					DownloadThread t = new DownloadThread(dbItem, this);
					// Registered under the row id, and its row marked running (3), before it runs,
					// so that saveItem, abortItem, onProgress and onComplete find the thread and
					// fillQueue does not take the row as pending and start it again.
					activeThreads.put(dbItem.id, t);
					dbItem.status = 3;
					db.saveDownload(dbItem);
					t.start();
				}
			}
		}
	}

	private synchronized void abortItem(DownloadItem item) {
		int dbItemId = db.getDownloadQueueId(item);
		// -1 means no queue row; the state is still restored and the failure broadcast.
		if(dbItemId != -1){
			DownloadThread t = activeThreads.get(dbItemId);
			if(t != null) {
				t.cancel();
				// its slot is free now; its onComplete finds itself no longer active
				activeThreads.remove(dbItemId);
			}
			db.deleteDownloadItem(dbItemId);
		}
		new ItemStateRestorer(item,db);
		if(item.type != 8)
			broadcast("DownloadManager.Action.Failed", toBundle(item));
	}

	private Bundle toBundle(DownloadItem item) {
		Bundle bundle = new Bundle();
		bundle.putLong("itemId",item.itemId);
		bundle.putInt("itemType",item.type);
		bundle.putInt("itemStatus",item.status);
		bundle.putString("itemUrl",item.url);
		bundle.putString("itemPath", item.localPath);
		return bundle;
	}

	@Override
	public synchronized void onProgress(DownloadItem item, int total, int downloaded) {
		Bundle bundle = toBundle(item);
		bundle.putInt("itemSize", total);
		bundle.putInt("itemDownloaded", downloaded);
		// the chunks a cancelled download still reads are not told: the failure was
		if(item.type != 8 && activeThreads.get(item.id) == Thread.currentThread())
			broadcast("DownloadManager.Action.Progress", bundle);
	}

	@Override
	public synchronized void onStart(DownloadItem item) {
		Log.v(tag, "onStart : " + item.itemId + " url : " + item.url);
		// a download cancelled before it began writes and tells nothing
		if (activeThreads.get(item.id) != Thread.currentThread())
			return;
		new ItemStartWriter(item,db);
		if(item.type != 8)
			broadcast("DownloadManager.Action.Started", toBundle(item));
	}

	@Override
	public synchronized void onComplete(DownloadItem item, boolean success) {
		Log.v(tag, "onComplete : " + item.itemId + " url : " + item.url);
		// A cancelled download (abortItem) was taken off the list, its row deleted and its failure
		// told: nothing of it is stored or told again (the item may be downloading anew).
		if (activeThreads.get(item.id) != Thread.currentThread()) {
			fillQueue();
			return;
		}
		// Stores the final status that DownloadThread.run set, 1 or 2.
		db.saveDownload(item);
		// Frees the slot before fillQueue below refills it.
		activeThreads.remove(item.id);

		item.resolvePath();

		new ItemStateRestorer(item,db);

		if(item.type != 8) {
			if (success) {
				broadcast("DownloadManager.Action.Success", toBundle(item));
			} else {
				broadcast("DownloadManager.Action.Failed", toBundle(item));
			}
		}
		// Runs on the finishing download thread.
		fillQueue();
	}
}
