/*
 * Maps a finished item's type and status onto database updates. On success types 2, 3 and 8 store
 * the file name, type 1 stores the icon and type 12 marks its preview; types 2 and 3 also store a
 * download status. apply only runs updateState, so a subclass calls it once its fields are set.
 */
package com.telbeto.limekast.download.worker;

import com.telbeto.limekast.download.DownloadItem;
import com.telbeto.limekast.core.ConfigLoader;

// writes the result of a finished or failed download to the database
public abstract class ItemStateUpdater {
	private DownloadItem item;
	private ConfigLoader db;

	public ItemStateUpdater(DownloadItem item,ConfigLoader db){
		this.item=item;
		this.db = db;
	}

	protected void apply(){
		updateState();
	}

	// status 1 means the download completed
	protected void updateState(){
		switch(item.type) {
			case 2:
				if (item.status == 1)
					db.updateFileName(item.fileName, item.itemId, 0);
				// Item status 1 stores 2 and anything else stores 3; a cancelled item, with status
				// 2, stores 3.
				db.updateDownloadStatus(item.itemId, item.status == 1 ? 2 : 3);
				break;
			case 5:
				if(item.status == 1){

				}
				break;
			case 1:
				if(item.status == 1)
					db.updateIcon(item.fileName,item.itemId);
				break;
			// On failure type 12 writes the chat download status, not a preview status.
			case 12:
				if (item.status == 1)
					db.updatePreviewStatus(item.itemId, 1);
				else
					db.updateChatDownloadStatus(item.itemId, 3);
				break;
			case 3:
				if (item.status == 1)
					db.updateChatFileName(item.fileName, item.itemId, 2);
				db.updateChatDownloadStatus(item.itemId, item.status == 1 ? 2 : 3);
				break;
			case 8:
				if (item.status == 1)
					db.updateFileName(item.fileName, item.itemId, 1);
				break;
			default:
				break;
		}
	}
}
