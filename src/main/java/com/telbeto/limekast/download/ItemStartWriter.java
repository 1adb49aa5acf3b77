/*
 * Writes an item's started state to the database as soon as it is constructed, through
 * ItemStateWriter.
 */
package com.telbeto.limekast.download;

import com.telbeto.limekast.download.worker.ItemStateWriter;
import com.telbeto.limekast.core.ConfigLoader;

public class ItemStartWriter extends ItemStateWriter {
	protected ItemStartWriter(DownloadItem item, ConfigLoader db) {
		super(item, db);
		apply();
	}
}
