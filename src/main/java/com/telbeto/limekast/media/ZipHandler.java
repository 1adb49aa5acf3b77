/*
 * Creating a ZipHandler starts the work by itself. About 100 ms later, on the main thread, it
 * downloads the channel's ZIP into the cache and extracts it into a per-channel temp directory. A
 * background task then reads every extracted file and passes each complete lkkast XML message to
 * BundleStore for handling. ConfigLoader's sync status for the channel is set to 3 when the
 * download arrives and to 0 when processing finishes, followed by a CHANNEL.DATA.CABINET.SYNC
 * broadcast carrying the server channel id. The ZIP and each processed file and directory are
 * deleted as they are used.
 */
package com.telbeto.limekast.media;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telbeto.limekast.core.BundleStore;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.network.callback.ApiCallback;
import com.telbeto.limekast.network.request.ApiRequest;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Downloads a channel's sync ZIP, unpacks it and dispatches the
 * messages contained in its files.
 */
public class ZipHandler {
	private String zipPath;
	private String tempPath;
	private final String tag = "ZIPHandler";
	private ConfigLoader channelDatabase;
	private String downloadUrl = "";
	private long channelRecordId;
	private Context context;
	private long serverChannelId;
	
	public ZipHandler(Context context, long serverChannelId, long channelRecordId, String downloadUrl){
		this.context = context;
		this.downloadUrl = downloadUrl;
		this.channelRecordId = channelRecordId;
		this.serverChannelId = serverChannelId;
		channelDatabase = new ConfigLoader(context);
		// Both paths are keyed by the server channel id, so id 42 gives cache/ZIP/ch42.zip and
		// cache/ZIP/Temp/42 and different channels do not collide.
		zipPath = context.getCacheDir().getAbsolutePath() + File.separator + "ZIP" + File.separator + "ch" + serverChannelId + ".zip";
		tempPath = context.getCacheDir().getAbsolutePath() + File.separator + "ZIP" + File.separator + "Temp" + File.separator + serverChannelId;

		// Start the download on the main thread after a short delay
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			
			@Override
			public void run() {
				startDownload();
			}
		}, 100);
		
	}
	
	/**
	 * Deletes any earlier ZIP at zipPath before downloading, so the download writes a fresh file.
	 */
	private void startDownload() {
		ApiRequest request = new ApiRequest(context, null, null, null, downloadUrl, new ApiCallback() {

			@Override
			public void onError(String url, int apicode, String reason, String json) {
				// A failed download is only logged: the sync status stays unchanged and no
				// broadcast is sent.
				Log.e(tag, reason);
			}

			@Override
			public void onProgress(String url, long total, long index) {
				Log.d(tag, "url : " + url + index + " of " + total);
			}

			@Override
			public void onFile(String url, File file) {
				
				if(file.exists())
				{
					// Status 3 is recorded before extraction; if unzip throws, the task that
					// resets it to 0 is never started.
					channelDatabase.updateSyncStatus(serverChannelId, channelRecordId, 3);
					
					try {
						unzip(file, new File(tempPath));
						// processPath runs on the AsyncTask worker, and onPostExecute runs back on
						// the main thread.
						new ZipSyncTask(tempPath).execute(); 
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				

			}

			@Override
			public void onResponse(String url, JSONObject jsonResp, String response) {
			}
		});
		
		File localFile = new File(zipPath);
		
		if(localFile.exists())
		{
			localFile.delete();
		}
		
		request.download(localFile);
	}
	
	private class ZipSyncTask extends AsyncTask<Void, Void, Void>{
		String path;
		
		ZipSyncTask(String path)
		{
			this.path = path;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				processPath(path);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// This also runs when processPath threw, because doInBackground catches the
			// IOException.
			channelDatabase.updateSyncStatus(serverChannelId, channelRecordId, 0);
			Intent intent = new Intent("CHANNEL.DATA.CABINET.SYNC");
			intent.putExtra("serverchannelid", serverChannelId);
			LKApp.instance.sendBroadcast(intent);
		}
		
		/**
		 * Walks the tree depth first, deleting each directory only after its contents, since
		 * File.delete removes a directory only when it is empty.
		 */
		private void processPath(String path) throws IOException
		{
			File f = new File(path);
			if(f.isDirectory())
			{
			    for (final File fileEntry :f.listFiles()){
			        if (fileEntry.isDirectory()) {
			        	processPath(fileEntry.getAbsolutePath());
			        } else {
			            parseSyncFile(fileEntry);
			        }
			    }
			} 
			else
			{
				parseSyncFile(f);
			}
			
			if(f.exists() == true)
			{
				f.delete();
			}
		}
		
		/**
		 * Lines are concatenated without newlines until the text ends with </lkkast>, so a message
		 * may span several lines. Each dispatched string is everything read since the last
		 * dispatch, and trailing text that never ends with </lkkast> is dropped when the file
		 * ends.
		 */
		private void parseSyncFile(File f) throws IOException{
			BufferedReader reader = new BufferedReader(new FileReader(f));
			String line, message = "";
			int count = 0;
			while((line = reader.readLine()) != null)
			{
				message += line;

				if(message.endsWith("</lkkast>") == true)
				{
					dispatchMessage(message);
					message = "";
					
					count++;
					
					if(count == 100)
					{
					}
				}
			}
			
			reader.close();
			f.delete();
		}
		
		private void dispatchMessage(String raw){
			// A null parse result is skipped rather than handled.
			Bundle parsedBundle = BundleStore.from(LKApp.instance).parseResponse(raw);
			
			if(parsedBundle != null)
			{
				BundleStore.from(LKApp.instance).handleMessage(parsedBundle);
			}
			
		}
		
	}

	 /**
	  * Extracts each entry into destinationDirectory, creating directories as needed. An error
	  * inside the loop is logged and ends extraction without being rethrown, and once the stream
	  * has been opened the ZIP file is deleted whether extraction succeeds or fails.
	  */
	 private void unzip(File zipFile, File destinationDirectory) throws IOException {

	        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
	        try {
	        	int size;
	            byte[] buffer = new byte[8192];
	            for (ZipEntry ze = null; (ze = zin.getNextEntry()) != null; ) {
	            	
	            	// The containment check below adds a separator to the prefix, so a sibling
	            	// such as Temp/420 cannot pass as inside Temp/42.
	            	File unzipFile = new File(destinationDirectory, ze.getName());

	            	// Skip entries that would be written outside the destination directory
	            	if (!unzipFile.getCanonicalPath().startsWith(destinationDirectory.getCanonicalPath() + File.separator))
	            	{
	            		continue;
	            	}

	            	// For a file entry its parent directory is created, since an archive need not
	            	// list directory entries before the files in them.
	            	File unzipDirectory = ze.isDirectory()?unzipFile:unzipFile.getParentFile();

	                if (!unzipDirectory.isDirectory() && !unzipDirectory.mkdirs()) 
	                {
	                        throw new FileNotFoundException("Failed to ensure directory: " + unzipDirectory.getAbsolutePath());
	                }
	                
	                if (ze.isDirectory())
	                {
	                        continue;
	                }
	                
	                 FileOutputStream fout = new FileOutputStream(unzipFile);
	                 try
	                 {
		                    // zin.read returns -1 at the end of the current entry, not of the
		                    // whole archive, so each file receives only its own bytes.
		                    while ((size = zin.read(buffer)) != -1) {
		                            fout.write(buffer, 0, size);
		                    }
	                 }
	                 finally
	                 {
	                	 fout.close();
	                 }
	            }
	        } catch (Exception e) {
	        	Log.e(tag, "" + e);
			}
	        finally {
	            zin.close();
	            zipFile.delete();
	        }
	    }
	  
	
	}
