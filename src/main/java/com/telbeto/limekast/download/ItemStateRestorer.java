/*
 * Writes a finished or failed item's outcome to the database the moment it is constructed.
 */
package com.telbeto.limekast.download;

import com.telbeto.limekast.download.worker.ItemStateUpdater;
import com.telbeto.limekast.core.ConfigLoader;

class ItemStateRestorer extends ItemStateUpdater{
	ItemStateRestorer(DownloadItem item, ConfigLoader db) {
		super(item, db);
		apply();
	}
}
