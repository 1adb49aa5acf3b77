package com.telbeto.limekast.download;

import android.net.Uri;

import com.telbeto.limekast.core.LKApp;

/**
 * Queue entry for one download; resolvePath() derives storage, fileName and localPath from type
 * and itemId.
 */
public class DownloadItem {
	public int id;
	public long itemId = -1;
	public String url,localPath,fileName, folder = null;
	/**
	 * Only storage gets the initial value 2; status and type start at 0.
	 */
	public int status,type,storage = 2;
	public long sizeBytes = 0,downloadedBytes = 0;
	public long createdAt = 0;
	// local channel and kast ids of the item that the kast pages enqueue
	public long channelId, kastId;

	// the extension of the url's file name, from its last dot; "" when the name has none
	private String extension() {
		String path = Uri.parse(url).getEncodedPath();
		String name = path == null ? "" : path.substring(path.lastIndexOf("/") + 1);
		return name.contains(".") ? name.substring(name.lastIndexOf(".")) : "";
	}

	// sets storage, file name and local path from the item type
	public void resolvePath() {
		// With a null or empty url nothing changes, not even storage.
		if (url != null && !url.isEmpty()) {
			switch (type) {
				case 1:
					storage = 1;
					fileName =  "icon"+Long.toString(itemId)+".png";
					localPath =  LKApp.instance.getFilesDir()+"/LK/"+itemId+ "/" + fileName;
					break;
				case 2:
					storage = 2;
					// Keeps the extension of the url's file name, e.g. itemId 42 and "x/a.mp4?v=1"
					// give "42.mp4".
					fileName =  Long.toString(itemId)+extension();
					localPath =  LKApp.instance.getFilesDir()+"/LK/"+folder+"/" + fileName;
					break;
				case 3:
					storage = 2;
					fileName =  Long.toString(itemId)+extension();
					localPath =  LKApp.instance.getFilesDir()+"/LK/Chat/"+folder+"/" + fileName;
					break;
				// These types only set storage; fileName and localPath keep their earlier values.
				case 4:
					storage = 2;
					break;
				case 5:
					storage = 2;
					break;
				case 6:
					storage = 0;
					break;
				case 7:
					storage = 2;
					break;
				case 8:
					storage = 1;
					fileName =  Long.toString(itemId)+extension();
					// The path ends in itemId+"pv.png", not in fileName.
					localPath =  LKApp.instance.getFilesDir()+"/LK/"+folder+"/" + itemId+"pv.png";
					break;
				case 9:
					storage = 2;
					break;
				case 10:
					storage = 2;
					break;
				case 11:
					storage = 2;
					break;
				case 12:
					storage = 1;
					fileName =  "pv"+Long.toString(itemId)+".jpeg";
					localPath =  LKApp.instance.getFilesDir()+"/LK/Chat/"+folder+"/" + fileName;
					break;
				default:
					break;
			}
		}
	}
}
