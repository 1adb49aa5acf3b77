/*
 * Records a download's start by item type: type 2 gets download status 1, type 3 gets its file
 * name stored with 0 and chat download status 1; every other type writes nothing.
 */
package com.telbeto.limekast.download.worker;

import com.telbeto.limekast.download.DownloadItem;
import com.telbeto.limekast.core.ConfigLoader;

// marks an item as in progress in the database when its download starts
public abstract class ItemStateWriter {
	DownloadItem item;
	ConfigLoader db;

	protected ItemStateWriter(DownloadItem item, ConfigLoader db) {
		this.db = db;
		this.item = item;
	}

	protected void apply() {
		updateState();
	}

	protected void updateState() {
		switch (item.type) {
			case 2:
				db.updateDownloadStatus(item.itemId, 1);
				break;
			case 3:
				db.updateChatFileName(item.fileName, item.itemId, 0);
				db.updateChatDownloadStatus(item.itemId, 1);
				break;
			default:
				break;
		}
	}
}
