/*
 * Handles chat media on the device. It shrinks picked images into JPEG files for upload, sends
 * outgoing files to the upload endpoint and then announces them as a type-26 chat message, and
 * downloads incoming media on background AsyncTasks into the app's files directory under LK. Each
 * download task marks its record as running (1) in onPreExecute and as done (2) or failed (3) when
 * it ends, and registers itself with LKApp.addChannel so cancelTransfer can stop it from
 * elsewhere. Document, audio and image tasks keep files under LK/Chat/<chatId> and update the chat
 * tables through the message, while PDF, video and generic file tasks use LK/<chatId> and the
 * id-based file-name and download-status calls. Image helpers load the stored files into views
 * through Glide with caching turned off, and video thumbnails are drawn from the downloaded video.
 */
package com.telbeto.limekast.media;

import cz.msebera.android.httpclient.Header;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.telbeto.limekast.R;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.RegistrationClient;
import com.telbeto.limekast.callbacks.BundleEventListener;
import com.telbeto.limekast.listeners.Cancelable;
import com.telbeto.limekast.models.ChannelEntry;
import com.telbeto.limekast.models.ChatMessage;
import com.telbeto.limekast.views.ChatViewHolder;
import com.telbeto.limekast.views.ImagePlayer;
import com.telbeto.limekast.views.LKDonutProgress;
import com.telbeto.limekast.views.PdfMessageView;
import com.telbeto.limekast.views.VideoPlayerView;
import com.joanzapata.iconify.widget.IconTextView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class ChatMediaManager {
	/**
	 * Settings object read by every upload and download: connection state, credentials, upload
	 * url, device and user identity, and the send and toast helpers all come from it. It is taken
	 * from LKApp.instance when the manager is built, so LKApp must be set up before any
	 * ChatMediaManager is created.
	 */
	public RegistrationClient preferences = LKApp.instance.settings;
	/**
	 * Used for the files directory, the content resolver, resources and each ConfigLoader. The
	 * download tasks are inner classes and reach it through the outer instance.
	 */
	Context context;
	
	public ChatMediaManager(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Maps a file size to a JPEG quality from 1 to 100. Files of 500 KB or less keep 100. Above
	 * that, quality drops by the percentage of the file that lies beyond 500 KB. Because that
	 * percentage is always under 100 after integer division, quality never reaches 0.
	 */
	public int qualityForFileSize(long sizeInBytes)
	{
		int quality;
		
		// Kilobytes by integer division. Anything under 1000 bytes becomes 0 and takes the else
		// branch, so the division below never sees a zero divisor.
		long fileSize = sizeInBytes / 1000;
		if(fileSize > 500) 
		{
			fileSize = fileSize - 500;
			// Example: 2,000,000 bytes gives 2000 KB, 1500 over the limit, 1500*100/2000 = 75, so
			// quality 25. 600,000 bytes gives 100*100/600 = 16, so quality 84. 100,000,000 bytes
			// gives 99, so quality 1.
			long change = fileSize * 100 / (sizeInBytes / 1000);
			quality = (int) (100 - change);
		}
		else
		{
			quality = 100;
		}
		
		return quality;
	}
	
	/**
	 * Both overloads pass the path and the decoded bitmap to BitmapProcessor.process and return
	 * whatever it gives back. This Uri form uses only uri.getPath().
	 */
	public Bitmap processBitmap(Uri uri, Bitmap originalImage)
	{
		return BitmapProcessor.process(uri.getPath(), originalImage);
	}
	
	public Bitmap processBitmap(String fileUrl, Bitmap originalImage)
	{
		return BitmapProcessor.process(fileUrl, originalImage);
	}
	
	/**
	 * Returns the text after the last dot, or after a later slash or backslash if one follows that
	 * dot. The url must contain a dot, since lastIndexOf would give -1 and substring(-1) throws.
	 */
	private static String fileExtension(String url)
	{
		String extension = url.substring(url.lastIndexOf("."));
		int separator = Math.max(extension.lastIndexOf('/'), extension.lastIndexOf('\\'));
		return separator < 0 ? extension : extension.substring(separator + 1);
	}
	
	/**
	 * Decodes the image behind imageUri, scales it to fit the screen and writes it as a new JPEG
	 * under LK/imageprocesser in the files directory. It returns a file Uri for that JPEG, or null
	 * if anything throws. With compress false the quality is 100; with compress true it comes from
	 * qualityForFileSize.
	 */
	public Uri compressImageForUpload(Uri imageUri, boolean compress)
	{
		// The name is the current time in milliseconds, so each call writes a new file. The
		// exists/delete check below only matters when two calls fall in the same millisecond.
		String fileName = System.currentTimeMillis() + ".jpeg";
		File compressedImage = null;
		Uri outputFileUri = null;
		try
		{
			// mkdir makes one level only, so LK must exist before LK/imageprocesser can be made.
			File direct = new File(context.getFilesDir() + "/LK");
			if(!direct.exists())
			{
				direct.mkdir();
			}
			
			direct = new File(context.getFilesDir() + "/LK/imageprocesser");
			if(!direct.exists())
			{
				direct.mkdir();
			}
			
			String path = context.getFilesDir() + "/LK/imageprocesser/" + fileName;
			File newFile = new File(path);
			if(newFile.exists())
				newFile.delete();
			InputStream original = context.getContentResolver().openInputStream(imageUri);
			
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			int screenWidth = metrics.widthPixels;
			int screenHeight = metrics.heightPixels;
			// The whole image is decoded at full size before scaling. The input stream is closed
			// right after decoding.
			Bitmap originalBitmap = BitmapFactory.decodeStream(original);
			original.close();
			// processBitmap runs before the scale factors are taken, so the sizes used below are
			// those of the bitmap it returns.
			originalBitmap = processBitmap(imageUri, originalBitmap);
			// Each factor divides a screen side by the opposite image side, and the smaller one is
			// kept. Example: a 1080x1920 screen and a 4000x3000 bitmap give 1080/3000 = 0.36 and
			// 1920/4000 = 0.48. The result uses 0.36, so the scaled image is 1440x1080.
			float thumbWidth = ((float)screenWidth)/originalBitmap.getHeight();
			float thumbHeight = ((float)screenHeight)/originalBitmap.getWidth();
			
			if(thumbWidth > thumbHeight)
				thumbWidth = thumbHeight;
			
			int quality = 100;
			// Quality depends on the size of the file at the uri's path. When that path names no
			// file, File.length gives 0 and quality stays 100.
			if(compress)
				quality = qualityForFileSize(new File(imageUri.getPath()).length());
			
			// Both sides are multiplied by the same factor, so the aspect ratio is kept.
			Bitmap thumbnail = Bitmap.createScaledBitmap(originalBitmap, (int)(originalBitmap.getWidth() * thumbWidth), (int)(originalBitmap.getHeight() * thumbWidth), false);
			
			compressedImage = new File(direct, fileName);
			OutputStream outStream = new FileOutputStream(compressedImage);
			// compress writes the JPEG at the chosen quality. The stream is closed whether or not
			// compress reports success.
			if(thumbnail.compress(Bitmap.CompressFormat.JPEG, quality, outStream))
			{
				outStream.flush();
			}
			outStream.close();
			
			// Both bitmaps are recycled only after the file is written. If an exception is thrown
			// earlier, they are left to the garbage collector.
			thumbnail.recycle();
			originalBitmap.recycle();
			outputFileUri = Uri.fromFile(compressedImage);
		}
		catch(Exception e)
		{
			
		}
		
		// outputFileUri is set only as the last step of the try, so any failure along the way
		// returns null.
		return outputFileUri;
	}
	
	/**
	 * Builds a FileDownloadTask with the given views and starts it at once. The task is returned
	 * to the caller, and it also registers itself with LKApp in onPreExecute so it can be
	 * cancelled from elsewhere.
	 */
	public FileDownloadTask startFileDownload(String url, long chatId, long messageId, boolean showProgress, Button openButton, LKDonutProgress progressView, IconTextView cancelView, ProgressBar spinner, IconTextView errorView, ChatViewHolder holder)
	{
		FileDownloadTask fileTask = new FileDownloadTask(url, chatId, messageId, showProgress, openButton, progressView, cancelView, spinner, errorView, holder);
		// From Honeycomb on, plain execute runs tasks one after another, so executeOnExecutor with
		// THREAD_POOL_EXECUTOR lets several downloads run side by side. The empty Void array
		// becomes the task's params and is cast back to Void[] in doInBackground.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			fileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		else
			fileTask.execute(new Void[0]);
		return fileTask;
	}
	
	/**
	 * Starts an AudioDownloadTask for the message the same way. A null viewHolder means no row
	 * shows it, so the task only updates the store and calls chatMediaChanged when it ends.
	 */
	public AudioDownloadTask startAudioDownload(boolean fg, ChatViewHolder viewHolder, ChatMessage message)
	{
		AudioDownloadTask aTask = new AudioDownloadTask(fg, viewHolder, message);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		else
			aTask.execute(new Void[0]);
		return aTask;
	}
	
	/**
	 * Starts a DocumentDownloadTask; a null viewHolder gives a headless download that ends with
	 * chatMediaChanged.
	 */
	public DocumentDownloadTask startDocumentDownload(boolean fg, PdfMessageView viewHolder, ChatMessage message)
	{
		DocumentDownloadTask documentTask = new DocumentDownloadTask(fg, viewHolder, message);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			documentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		else
			documentTask.execute(new Void[0]);
		return documentTask;
	}
	
	/**
	 * type is the media type and selects the saved extension; downloadMedia passes 1 and 2.
	 * preview true fetches only the small preview image. placeHolder is only stored on the task.
	 */
	public ImageDownloadTask startImageDownload(int type, boolean preview, boolean placeHolder, ImagePlayer holder, ChatMessage message)
	{
		ImageDownloadTask iTask = new ImageDownloadTask(type, preview, placeHolder, holder, message);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			iTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		else
			iTask.execute(new Void[0]);
		return iTask;
	}
	
	/**
	 * Unlike the message-based tasks, the PDF task takes its url, ids and each view separately.
	 * showProgress false makes the task silent, so it publishes no progress.
	 */
	public PdfDownloadTask startPdfDownload(String url, long chatId, long messageId, boolean showProgress, LKDonutProgress progressView, IconTextView cancelView, ProgressBar spinner, IconTextView downloadView, IconTextView titleView, PdfMessageView view)
	{
		PdfDownloadTask pdfTask = new PdfDownloadTask(url, chatId, messageId, showProgress, progressView, cancelView, spinner, downloadView, titleView, view);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			pdfTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		else
			pdfTask.execute(new Void[0]);
		return pdfTask;
	}
	
	/**
	 * showProgress is stored as the task's showPlaceholder flag. In a full download, that flag
	 * makes the task fetch the url+pv preview before the file.
	 */
	public VideoDownloadTask startVideoDownload(String url, boolean preview, long chatId, long messageId, boolean showProgress, VideoPlayerView view)
	{
		VideoDownloadTask vTask = new VideoDownloadTask(url, preview, chatId, messageId, showProgress, view);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			vTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		else
			vTask.execute(new Void[0]);
		return vTask;
	}
	
	/**
	 * Shows the player container for a media message inside holder and, for size 2, builds and
	 * starts the matching player. A null or empty mediaUrl does nothing.
	 */
	public void showPlayer(Activity activity, View holder, int playerId, int size, String mediaUrl, long chatId, long messageId, String extension, int width, int height, long duration, Bundle args, boolean startPlaying)
	{
		if(mediaUrl == null)
			return;
		
		if(mediaUrl.isEmpty())
			return;
		
		// playerId picks which container is made visible. Only size 2 goes on to build and start a
		// player over that container; other sizes just reveal it.
		if(playerId == 1)
		{
			//1 IMAGE
			holder.findViewById(R.id.image_player).setVisibility(View.VISIBLE);
			if(size == 2)
			{
				ImagePlayer imagePlayer = new ImagePlayer(activity, holder, playerId, size, mediaUrl, chatId, messageId, extension, width, height);
				imagePlayer.display(startPlaying);
			}
			
		}else if(playerId == 3)
		{
			//3 AUDIO
			holder.findViewById(R.id.audio_player).setVisibility(View.VISIBLE);
			if(size == 2)
			{
				// With saved state in args, the audio player is restored to the stored position
				// and play flag from the seekto and isplaying keys instead of being prepared
				// fresh.
				if(args == null)
				{
					ChatViewHolder audioPlayer = new ChatViewHolder(activity, holder, playerId, size, mediaUrl, chatId, messageId, extension, height, duration);
					audioPlayer.prepare();
				}
				else
				{
					ChatViewHolder audioPlayer = new ChatViewHolder(activity, holder, playerId, size, mediaUrl, chatId, messageId, extension, height, duration);
					audioPlayer.restore(false, args.getInt("seekto"), args.getInt("isplaying"));
				}
				
			}
		}
		else if(playerId == 2)
		{
			holder.findViewById(R.id.video_player).setVisibility(View.VISIBLE);
			//2 VIDEO
			if(size == 2)
			{
				VideoPlayerView videoPlayer = new VideoPlayerView(activity, holder, playerId, size, mediaUrl, chatId, messageId, extension, height, duration);
				videoPlayer.prepare();
			}
		}
		else if(playerId == 4)
		{
			holder.findViewById(R.id.pdf_player).setVisibility(View.VISIBLE);
			//4 PDF
			if(size == 2)
			{
				PdfMessageView pdfPlayer = new PdfMessageView(activity, holder, playerId, size, mediaUrl, chatId, messageId, extension, height);
				pdfPlayer.prepare();
			}
		}
		
	}
	
	/**
	 * Starts background fetching for a received media message with no row attached. Any exception,
	 * from the settings, the store or a task constructor, is swallowed, and the message simply
	 * stays undownloaded.
	 */
	public void downloadMedia(ChatMessage message)
	{
		try {
			int downloadType = preferences.getAutoDownloadType();
			// The user's auto-download type and the message's media type decide whether the full
			// file or only a preview is fetched.
			boolean autoDownload = new ConfigLoader(context).isAutoDownloadAllowed(downloadType, message.mediaType, -1L);
			if(autoDownload)
			{
				// With auto-download allowed, types 1 and 2 fetch their preview and then the file,
				// and types 3 and 4 go to the audio and document tasks; other types do nothing.
				// Each task gets a null view, so it calls chatMediaChanged when it ends.
				switch (message.mediaType) {
				case 1:
					startImageDownload(message.mediaType, false, true, null, message);
					break;
				case 2:
					startImageDownload(message.mediaType, false, true, null, message);
					break;
				case 3:
					startAudioDownload(true, null, message);
					break;
				case 4:
					startDocumentDownload(true, null, message);
					break;
	
				default:
					break;
				}
			}
			else
			{
				// Without auto-download only types 1 and 2 get their small preview. Audio and
				// documents are not fetched here.
				switch (message.mediaType) {
				case 1:
					startImageDownload(message.mediaType, true, true, null, message);
					break;
				case 2:
					startImageDownload(message.mediaType, true, true, null, message);
					break;
	
				default:
					break;
				}
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * A chat download that no row shows (downloadMedia) ended: the thread's screen, when open,
	 * redraws its rows.
	 */
	void chatMediaChanged(long chatId)
	{
		Cursor thread = new ConfigLoader(context).getThreadDetails(chatId);
		// The broadcast is sent only when the thread row exists, and it carries its ThreadID as
		// ctid. The cursor is closed in both cases.
		if(thread.moveToFirst())
		{
			Intent intent = new Intent("KAST.CHAT.MSG_STAT");
			intent.putExtra("ctid", thread.getString(thread.getColumnIndex("ThreadID")));
			LKApp.instance.sendBroadcast(intent);
		}
		thread.close();
	}
	
	/**
	 * Uploads the local copy of an outgoing message as a multipart POST and, on success, sends or
	 * queues a type-26 XML message with the stored url. The upload status goes 1 while running, 2
	 * on success and 3 on failure or cancel. All view arguments may be null for an upload with no
	 * visible row.
	 */
	public void uploadChatFile(final ChatMessage message, final LKDonutProgress progress, final ProgressBar spinner, final IconTextView error, final IconTextView cancelView, final int type, final Button playPause)
	{
		final String deviceId = preferences.deviceId.toString();
		final AsyncHttpClient client = new AsyncHttpClient();
		
		// The basic auth credentials from the settings apply to every request this client makes.
		client.setBasicAuth(preferences.authUser, preferences.authPassword);
		
		String apiEndpoint = preferences.uploadUrl;
		// The file is read from LK/Chat/<chatId>/<fileName>, where the sender's copy must already
		// be.
		String fileLoc = context.getFilesDir() + "/LK/Chat/" + message.chatId +  "/" + message.fileName;
		File theFile = new File(fileLoc);
		
		ConfigLoader configLoader = new ConfigLoader(context);
		// The server kast and channel ids for this chat go into the form and later into the
		// announcement. moveToFirst's result is not checked, so the chat must have a kast row.
		Cursor kastDetails = configLoader.getKastDetails(message.chatId);
		kastDetails.moveToFirst();
		final long kastId = kastDetails.getLong(kastDetails.getColumnIndexOrThrow("ServerKastID"));
		final long channelId = kastDetails.getLong(kastDetails.getColumnIndexOrThrow("ChannelServerID"));
		kastDetails.close();
		
		// Form fields: device id, the type code (1 image, 2 video, 3 audio, 4 document, as the
		// update*View methods pass it), kast id and channel id. file, chatid and uploadtype are
		// added inside the try.
		RequestParams params = new RequestParams();
		params.put("deviceid", deviceId);
		params.put("filetype", type);
		params.put("kastid", kastId);
		params.put("channelid", channelId);
		
		try
		{
			// The file is put first, so a missing file throws FileNotFoundException before the
			// status is set or the client is registered. The record then keeps its earlier status.
			params.put("file", theFile);
			params.put("chatid", message.uniqueId);
			params.put("uploadtype", 2);
			// running from the request on, so that a redrawn row neither offers retry nor uploads again
			new ConfigLoader(context).updateUploadStatus(message.id, 1);
			// Registering the client under the message's uniqueId lets other code cancel the
			// request. The cancel, failure and success paths remove it again.
			LKApp.addChannel(new ChannelEntry(message.uniqueId, 1, client));
			
			client.post(context, apiEndpoint.toString(), params, new AsyncHttpResponseHandler(){
				
				@Override
				public void onStart()
				{
					// onStart writes the same status 1 and channel entry again that were set
					// before post.
					new ConfigLoader(context).updateUploadStatus(message.id, 1);

					// spinner acts as the flag for a visible row. When it is null, as in the
					// update*View calls with no holder, all view updates are skipped and only the
					// store changes.
					if (spinner != null)
					{
						spinner.setVisibility(View.GONE);
						cancelView.setVisibility(View.VISIBLE);
						progress.setVisibility(View.VISIBLE);
						progress.setMax(100);
					}
					
					LKApp.addChannel(new ChannelEntry(message.uniqueId, 1, client));
				}
				
				@Override
				public void onCancel()
				{
					super.onCancel();
					//remove the upload from the cancel list on the LKApplication
					LKApp.removeChannel(message.uniqueId);
					//mark the upload as failed
					new ConfigLoader(context).updateUploadStatus(message.id, 3);
					//hide progress
					if(spinner != null)
					{
						//update the bubble view
						spinner.setVisibility(View.GONE);
						progress.setVisibility(View.GONE);
						cancelView.setVisibility(View.GONE);
						progress.setVisibility(View.GONE);
						error.setVisibility(View.VISIBLE);
					}
				}
				
				@Override
				public void onProgress(long bytesWritten, long totalSize)
				{
					super.onProgress(bytesWritten, totalSize);
					
					// The running byte count is saved in the store on every callback, as well as
					// shown.
					new ConfigLoader(context).updateUploadProgress(message.id, bytesWritten);
					
					// Percent of the request body sent, using long arithmetic. Example: 512,000 of
					// 2,048,000 bytes gives 25. At 100 the ring gives way to the spinner, because
					// the body is sent but the server's reply is still pending.
					int percent = (int) (bytesWritten * 100 / totalSize);
					
					if(spinner != null)
					{
						progress.setProgress(percent);
						
						if(percent >= 100)
						{
							spinner.setVisibility(View.VISIBLE);
							cancelView.setVisibility(View.GONE);
							progress.setVisibility(View.GONE);
						}
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable)
				{
					// A transport or HTTP error marks the upload failed (3). The update*View
					// methods treat 3 as eligible for another upload.
					LKApp.removeChannel(message.uniqueId);
					new ConfigLoader(context).updateUploadStatus(message.id, 3);
					if(spinner != null)
					{
						spinner.setVisibility(View.GONE);
						progress.setVisibility(View.GONE);
						cancelView.setVisibility(View.GONE);
						progress.setVisibility(View.GONE);
						error.setVisibility(View.VISIBLE);
						preferences.showToast(context.getString(R.string.toast_errorsend), Toast.LENGTH_SHORT);
					}
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response)
				{
					LKApp.removeChannel(message.uniqueId);
					try {
						// The reply body is read as UTF-8 JSON. StatusValue 1 means success and
						// Data holds the stored file's url. A parse error falls to the catch below
						// and counts as a failure.
						String resp = new String(response, "UTF-8");
						JSONObject respJson = new JSONObject(resp);
						
						if(respJson.getInt("StatusValue") == 1)
						{
							String data = respJson.getString("Data");
							// Status 2 and the returned url are saved before the announcement is
							// built.
							new ConfigLoader(context).updateUploadStatus(message.id, 2);
							new ConfigLoader(context).updateUploadUrl(message.id, data);
							
							if(spinner != null)
							{
								spinner.setVisibility(View.GONE);
								progress.setVisibility(View.GONE);
								cancelView.setVisibility(View.GONE);
								progress.setVisibility(View.GONE);
								error.setVisibility(View.GONE);
								
								// Only audio (type 3) has a play button to reveal; the other types
								// pass playPause as null.
								if(type == 3)
								{
									playPause.setVisibility(View.VISIBLE);
								}
							}
							
							//send out instruction for the media tag
							
							String myDisplayName = preferences.getDisplayName();
							// Thread id, creator device, thread type and one-to-one status come
							// from the thread row. moveToFirst is not checked, so the thread must
							// exist.
							Cursor threadDetails = new ConfigLoader(context).getThreadDetails(message.chatId);
							threadDetails.moveToFirst();
							String threadId = threadDetails.getString(threadDetails.getColumnIndex("ThreadID"));
							String threadCreatorDeviceId = threadDetails.getString(threadDetails.getColumnIndex("ThreadCreatorDID"));
							int threadType = threadDetails.getInt(threadDetails.getColumnIndex("ThreadType"));
							int oneToOneStatus = threadDetails.getInt(threadDetails.getColumnIndex("ChatThreadOneToOneStatus"));
							threadDetails.close();
							
							// The announcement is an XML document with message type 26, the same
							// type passed to sendMessage. It tells receivers the file's type,
							// size, caption, sender identity, thread, kast, channel and url.
							// Free-text fields go through TextUtils.htmlEncode so characters such
							// as < and & keep the markup intact, and cmfp puts a literal + before
							// the phone number.
							String mediaMessage = "<lkkast>"
									+"<mtype>26</mtype>"
									+"<ctid>"+threadId+"</ctid>"
									+"<cmct>"+type+"</cmct>"
									+"<cmst>2</cmst>"
									+"<cms>"+message.fileSize+"</cms>"
									+"<cmc>"+TextUtils.htmlEncode(message.text)+"</cmc>"
									+"<cmfn>"+TextUtils.htmlEncode(preferences.getFullName())+"</cmfn>"
									+"<cmfp>+"+preferences.phoneNumber+"</cmfp>"
									+"<cmfu>"+TextUtils.htmlEncode(preferences.userName)+"</cmfu>"
									+"<cmdt>"+TextUtils.htmlEncode(myDisplayName)+"</cmdt>"
									+"<cmdid>"+preferences.deviceId+"</cmdid>"
									+"<cmtdid>"+threadCreatorDeviceId+"</cmtdid>"
									+"<kastid>"+kastId+"</kastid>"
									+"<channelid>"+channelId+"</channelid>"
									+"<ctt>"+threadType+"</ctt>"
									+"<cmurl>"+data+"</cmurl>"
									+"<cmuid>"+message.uniqueId+"</cmuid>"
							+"</lkkast>";
							// held while the other side has not accepted the request (1) or refused it (3); the first
							// message of a new one-to-one chat (0) is its request
							if(threadType == 5  && (oneToOneStatus == 1 || oneToOneStatus == 3))
							{
								// The XML is stored against the message id instead of being sent
								// now.
								new ConfigLoader(context).queueOutgoingMessage(mediaMessage, message.id);
							}
							else
							{
								// Otherwise the XML goes out at once through the settings'
								// sendMessage with type 26, the message's uniqueId and the thread
								// id.
								preferences.sendMessage(mediaMessage, 26, message.uniqueId, true, threadId);
							}
						}
						else
						{
							// A reply whose StatusValue is not 1 is handled as a failure: status
							// 3, error icon and toast.
							new ConfigLoader(context).updateUploadStatus(message.id, 3);
							if(spinner != null)
							{
								spinner.setVisibility(View.GONE);
								progress.setVisibility(View.GONE);
								cancelView.setVisibility(View.GONE);
								progress.setVisibility(View.GONE);
								error.setVisibility(View.VISIBLE);
								preferences.showToast(context.getString(R.string.toast_errorsend), Toast.LENGTH_SHORT);
								//remove the upload from the cancel list on the LKApplication
								LKApp.removeChannel(message.uniqueId);
							}
						}
					} catch (Exception e) {
						// Any exception while parsing or building the announcement also sets
						// status 3 and shows the error state on a visible row.
						new ConfigLoader(context).updateUploadStatus(message.id, 3);
						if(spinner != null)
						{
							spinner.setVisibility(View.GONE);
							progress.setVisibility(View.GONE);
							cancelView.setVisibility(View.GONE);
							progress.setVisibility(View.GONE);
							error.setVisibility(View.VISIBLE);
							preferences.showToast(context.getString(R.string.toast_errorsend), Toast.LENGTH_SHORT);
							//remove the upload from the cancel list on the LKApplication
							LKApp.removeChannel(message.uniqueId);
						}
					}
				}
				
			});
		}
		catch(FileNotFoundException e)
		{
			// A missing file only shows a toast, and only when a row is visible. The store and the
			// channel list are not touched.
			if(spinner != null)
			{
				preferences.showToast(context.getString(R.string.toast_errorsend), Toast.LENGTH_SHORT);
			}
		}
	}
	
	/**
	 * Starts the upload of an outgoing audio message only when it has media, a nonzero size and
	 * upload status 0 or 3. Statuses 1 (running) and 2 (done) are left alone, so redrawing a row
	 * during or after an upload does not start another. When offline, a visible row shows its
	 * retry icon and the offline notice instead.
	 */
	public void updateAudioView(ChatMessage message, ChatViewHolder holder)
	{
		if(message.outgoing == 1 && message.mediaType > 0 && message.fileSize > 0 && (message.uploadStatus == 0 || message.uploadStatus == 3))
		{
			if(!preferences.isConnected())
			{
				if(holder != null)
				{
					holder.progressView.setVisibility(View.GONE);
					holder.spinner.setVisibility(View.GONE);
					holder.retryView.setVisibility(View.VISIBLE);
					holder.cancelView.setVisibility(View.GONE);
					holder.playButton.setVisibility(View.GONE);
					preferences.showOfflineMessage();
				}
			}
			else
			{
				if(holder != null)
				{
					// Type 3 and the play button are passed so a finished upload reveals the play
					// control. With no holder every view goes in as null and the upload runs
					// without a row.
					uploadChatFile(message, holder.progressView, holder.spinner, holder.retryView, holder.cancelView, 3, holder.playButton);
				}
				else
				{
					uploadChatFile(message, null, null, null, null, 3, null);
				}
			}
		}
	}
	
	/**
	 * Same rule as updateAudioView for an image, uploaded with type 1 and no play button.
	 */
	public void updateImageView(ChatMessage message, ImagePlayer player)
	{
		if(message.outgoing == 1 && message.mediaType > 0 && message.fileSize > 0 && (message.uploadStatus == 0 || message.uploadStatus == 3))
		{
			if(!preferences.isConnected())
			{
				if(player != null)
				{
					player.progressView.setVisibility(View.GONE);
					player.spinner.setVisibility(View.GONE);
					player.retryView.setVisibility(View.VISIBLE);
					player.cancelView.setVisibility(View.GONE);
					preferences.showOfflineMessage();
				}
			}
			else
			{
				if(player != null)
				{
					uploadChatFile(message, player.progressView, player.spinner, player.retryView, player.cancelView, 1, null);
				}
				else
				{
					uploadChatFile(message, null, null, null, null, 1, null);
				}
			}
		}
	}
	
	/**
	 * Same rule for a document, uploaded with type 4. The row's retry view becomes the error view.
	 */
	public void updateDocumentView(ChatMessage message, PdfMessageView player)
	{
		if(message.outgoing == 1 && message.mediaType > 0 && message.fileSize > 0 && (message.uploadStatus == 0 || message.uploadStatus == 3))
		{
			if(!preferences.isConnected())
			{
				if(player != null)
				{
					player.progressView.setVisibility(View.GONE);
					player.spinner.setVisibility(View.GONE);
					player.retryView.setVisibility(View.VISIBLE);
					player.cancelView.setVisibility(View.GONE);
					preferences.showOfflineMessage();
				}
			}
			else
			{
				if(player != null)
				{
					uploadChatFile(message, player.progressView, player.spinner, player.retryView, player.cancelView, 4, null);
				}
				else
				{
					uploadChatFile(message, null, null, null, null, 4, null);
				}
			}
		}
	}
	
	/**
	 * Same rule for a video, uploaded with type 2 and using the ImagePlayer's views.
	 */
	public void updateVideoView(ChatMessage message, ImagePlayer player)
	{
		if(message.outgoing == 1 && message.mediaType > 0 && message.fileSize > 0 && (message.uploadStatus == 0 || message.uploadStatus == 3))
		{
			if(!preferences.isConnected())
			{
				if(player != null)
				{
					player.progressView.setVisibility(View.GONE);
					player.spinner.setVisibility(View.GONE);
					player.retryView.setVisibility(View.VISIBLE);
					player.cancelView.setVisibility(View.GONE);
					preferences.showOfflineMessage();
				}
			}
			else
			{
				if(player != null)
				{
					uploadChatFile(message, player.progressView, player.spinner, player.retryView, player.cancelView, 2, null);
				}
				else
				{
					uploadChatFile(message, null, null, null, null, 2, null);
				}
			}
			
		}
	}
	
	/**
	 * Starts an asynchronous Glide load of the file into the view. It returns true when the file
	 * exists, and false when it does not or an exception is thrown; true means the request was
	 * started, not that the image is already shown. Memory and disk caching are off so a file
	 * rewritten at the same path, such as a preview replaced by a video frame, is read again.
	 */
	public boolean loadImageFromFile(ImageView view, String filePath)
	{
		try
		{
			File image = new File(filePath);
			if (image.exists())
			{
				Glide.with(context).fromFile().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).load(image).into(view);
				return true;
			}
		}
		catch (Exception e)
		{
			e.getMessage();
		}
		
		return false;

	}
	
	/**
	 * Same as loadImageFromFile but gives Glide the listener, which is told of load success or
	 * failure.
	 */
	public boolean loadImageFromFileWithListener(ImageView view, String filePath, RequestListener<File, GlideDrawable> listener)
	{
		try
		{
			File image = new File(filePath);
			if (image.exists())
			{
				Glide.with(context).fromFile().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).load(image).listener(listener).into(view);
				return true;
			}
		}
		catch (Exception e)
		{
			e.getMessage();
		}
		
		return false;

	}
	
	/**
	 * Delegates to loadCachedImageTransformed without the circle transform. The path is built as
	 * <filesDir>/LK/<fdir>/<filename>, so fdir may itself be a sub-path such as Chat/<chatId>.
	 */
	public boolean loadCachedImage(ImageView iView, String fdir, String filename)
	{
		return loadCachedImageTransformed(iView, fdir, filename, false);
	}
	
	/**
	 * Resolves the same LK/<fdir>/<filename> path as loadCachedImage and attaches the listener.
	 * Exceptions give false.
	 */
	public boolean loadCachedImageWithListener(ImageView iView, String fdir, String filename, RequestListener<File, GlideDrawable> listener)
	{
		try
		{
			String path = context.getFilesDir() + "/LK/" + fdir + "/" + filename;
			File image = new File(path);
			if (image.exists())
			{
				Glide.with(context).fromFile().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).load(image).listener(listener).into(iView);
				return true;
			}
		}
		catch (Exception e)
		{
			
		}
		
		return false;
	}
	
	/**
	 * isProfilePic adds a CircleTransform to the load; otherwise the load matches the plain one.
	 * Both branches return true once the request is started.
	 */
	public boolean loadCachedImageTransformed(ImageView iView, String fdir, String filename, boolean isProfilePic)
	{
		try
		{
			String path = context.getFilesDir() + "/LK/" + fdir + "/" + filename;
			File image = new File(path);
			if (image.exists())
			{
				if(isProfilePic)
				{
					Glide.with(context).fromFile().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).transform(new CircleTransform(context)).load(image).into(iView);
					return true;
				}
				else
				{
					Glide.with(context).fromFile().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).load(image).into(iView);
					return true;
				}
			}
		}
		catch (Exception e)
		{
			
		}
		
		return false;
	}
	
	/**
	 * Like loadCachedImageTransformed but takes a full file path instead of one relative to LK.
	 */
	public boolean loadImageFromFileTransformed(ImageView iView, String filePath, boolean isProfilePic)
	{
		
		try
		{
			File image = new File(filePath);
			if (image.exists())
			{
				if(isProfilePic)
				{
					Glide.with(context).fromFile().transform(new CircleTransform(context)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).load(image).into(iView);
					return true;
				}
				else
				{
					Glide.with(context).fromFile().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).load(image).into(iView);
					return true;
				}
			}
		}
		catch (Exception e)
		{
			e.getMessage();
		}
		
		return false;
	}
	
	/**
	 * Takes a MINI_KIND frame from the video with ThumbnailUtils and saves it as
	 * LK/<chatId>/<messageId>pv.png. That is the file VideoDownloadTask.downloadPreview writes, so
	 * the server preview is replaced by a frame from the local file. Returns false when the video
	 * is missing, no frame can be taken, or closing the stream fails.
	 */
	public boolean createVideoThumbnailPng(String vPath,  long messageId, long chatId)
	{
		File videoF = new File(vPath);
		String thmPath = context.getFilesDir() + "/LK/" + chatId + "/" + messageId + "pv" + ".png";
		FileOutputStream out = null;
		if (videoF.exists()) 
		{
			File file = new File(thmPath);
			// Any old thumbnail is deleted before the frame is taken. If no frame can be taken,
			// the method returns false and no thumbnail file remains.
			if (file.exists())
			{
				file.delete();
			}
			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoF.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
			if (bitmap == null)
			{
				return false;
			}
			try 
			{
				out = new FileOutputStream(thmPath);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			finally 
			{
				try 
				{
					if (out != null) 
					{
						out.close();
						// The bitmap is recycled only when the stream was opened. If opening
						// failed, the bitmap is left to the garbage collector.
						if (bitmap != null)
						{
							bitmap.recycle();
						}
					}
				} 
				catch (IOException e)
				{
					e.printStackTrace();
					return false;
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Same frame capture as createVideoThumbnailPng, saved as LK/Chat/<chatId>/pv<messageId>.jpeg.
	 * That is the name ImageDownloadTask gives its downloaded preview, so this overwrites it.
	 * There is no delete first, because FileOutputStream truncates an existing file.
	 */
	public boolean createVideoThumbnailJpeg(String vPath,  long messageId, long chatId)
	{
		File videoF = new File(vPath);
		String thmPath = context.getFilesDir() + "/LK/Chat/" + chatId + "/pv" + messageId + ".jpeg";
		FileOutputStream out = null;
		if (videoF.exists()) 
		{
			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoF.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
			if (bitmap == null)
			{
				return false;
			}
			try 
			{
				out = new FileOutputStream(thmPath);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			finally 
			{
				try 
				{
					if (out != null) 
					{
						out.close();
						bitmap.recycle();
					}
				} 
				catch (IOException e)
				{
					e.printStackTrace();
					return false;
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Downloads a chat document into LK/Chat/<chatId>/<messageId><ext>, resuming from a temp file,
	 * and shows status on an optional PdfMessageView. onPreExecute marks the message running and
	 * registers the task, doInBackground runs runDownload, progress goes through onProgressUpdate
	 * to onDownloadProgress, and onPostExecute records the result.
	 */
	public class DocumentDownloadTask extends AsyncTask implements Cancelable
	{
		
		/**
		 * Set by runDownload and downloadFile: 1 offline, 2 empty url, 3 unknown content length, 5
		 * any exception during the transfer. 0 means no code was set.
		 */
		public int errorCode;
		/**
		 * The message id as text. It names both the temp file and the final file.
		 */
		public String fileId = "";
		public boolean foreground = true;
		/**
		 * Bytes expected for the whole file, including any bytes a resumed temp file already
		 * holds. It is written on the worker thread and read in onDownloadProgress for
		 * percentages.
		 */
		public int totalSize = 0;
		public String url = "";
		/**
		 * Set by cancelTransfer and checked in the copy loop and in onDownloadProgress.
		 */
		public boolean cancelled = false;
		public long chatId;
		public long messageId;
		public ChatMessage message;
		public PdfMessageView view;
		public String extension;

		
		public DocumentDownloadTask(boolean isForeground, PdfMessageView player, ChatMessage message)
		{
			this.chatId = message.chatId;
			this.messageId = message.id;
			this.foreground = isForeground;
			this.url = message.url;
			this.message = message;
			this.view = player;
			
			// The extension is taken from the url when the task is built, so message.url must be
			// non-null and contain a dot.
			extension = fileExtension(this.url);	
			
			fileId = Long.toString(messageId);
		}
		
		protected Boolean runDownload(Void... args)
		{
			// The empty-url and offline checks run before any network or file work, each with its
			// own errorCode.
			if(this.url.isEmpty())
			{
				errorCode = 2;
				return false;
			}
			
			if(!preferences.isConnected())
			{
				errorCode = 1;
				return false;
			}
			
			return downloadFile();
		}
		
		/**
		 * Called through Cancelable on the entry registered in onPreExecute. It writes status 3
		 * itself because a cancelled AsyncTask gets onCancelled instead of onPostExecute, so
		 * onDownloadFinished will not run. cancel(true) also interrupts the worker, and the
		 * partial temp file stays for a later resume.
		 */
		@Override
		public void cancelTransfer(){
			LKApp.removeChannel(message.uniqueId);
			new ConfigLoader(context).updateChatDownloadStatus(messageId, 3);
			message.downloadStatus = 3;
			super.cancel(true);
			cancel(true);
			cancelled = true;
		}
		
		/**
		 * Runs on the UI thread with runDownload's result. On success it stores the final file
		 * name and status 2 both in the store and on the message object, so a later redraw of the
		 * row sees the same state. On failure it stores 3 and brings back the download button.
		 */
		protected void onDownloadFinished(Boolean result)
		{
			LKApp.removeChannel(message.uniqueId);
			if(result)
			{
				String newFileName = Long.toString(messageId) + extension;
				//update dow_status
				new ConfigLoader(context).updateChatFileName(newFileName, messageId, 2);
				message.fileName = newFileName;
				message.downloadStatus = 2;
				new ConfigLoader(context).updateChatDownloadStatus(messageId, 2);
				
				// This path must match finalPath in downloadFile:
				// LK/Chat/<chatId>/<messageId><ext>.
				String path = context.getFilesDir() + "/LK/Chat/" + chatId + "/" + messageId + extension;
				if(view != null)
				{
					view.filePath = path;
					view.progressView.setVisibility(View.GONE);
					view.downloadCancelView.setVisibility(View.GONE);
					view.spinner.setVisibility(View.GONE);
					view.downloadView.setVisibility(View.GONE);
					view.titleView.setTextColor(Color.parseColor("#FFCC5E56"));
				}
			}
			else
			{
				//if process failed, mark database as failed
				new ConfigLoader(context).updateChatDownloadStatus(messageId, 3);
				message.downloadStatus = 3;
				if(view != null)
				{
					view.progressView.setVisibility(View.GONE);
					view.downloadCancelView.setVisibility(View.GONE);
					view.spinner.setVisibility(View.GONE);
					view.downloadView.setVisibility(View.VISIBLE);
					view.titleView.setTextColor(Color.GRAY);
				}
			}
		}
		
		/**
		 * Receives the byte count from publishProgress. Each call switches the row from the
		 * spinner to the progress ring and cancel control.
		 */
		protected void onDownloadProgress(Integer ... progress)
		{
			super.onProgressUpdate(progress);
			if(view != null)
			{
				view.spinner.setVisibility(View.GONE);
				view.downloadView.setVisibility(View.GONE);
				view.progressView.setVisibility(View.VISIBLE);
				view.downloadCancelView.setVisibility(View.VISIBLE);
				// The cast to long keeps progress*100 from overflowing int: 30,000,000 bytes times
				// 100 is 3,000,000,000, above the int limit. Example: 250,000 of 1,000,000 bytes
				// gives 25.
				int percent = (int) ((long) progress[0] * 100 / totalSize);
				view.progressView.setMax(100);
				view.progressView.setProgress(percent);
				// A progress update still queued after cancelTransfer puts the row back to its
				// download button.
				if(cancelled)
				{
					view.spinner.setVisibility(View.GONE);
					view.progressView.setVisibility(View.GONE);
					view.downloadCancelView.setVisibility(View.GONE);
					view.downloadView.setVisibility(View.VISIBLE);
				}
			}
		}
		
		/**
		 * Copies the url's body into LK/Chat/<chatId>/temp<id><ext> in 1 KB chunks, then renames
		 * it to <id><ext>. A temp file left from an earlier attempt is continued with an HTTP
		 * Range header and opened in append mode. Returns false with errorCode 3 when the length
		 * is unknown and 5 on any exception. Cancellation is checked before each network step and
		 * for each chunk.
		 */
		public boolean downloadFile() {
			
			try
			{

				URL url = new URL(this.url);
				
				if (isCancelled())
					return false;
				URLConnection con = url.openConnection();
				if (isCancelled())
					return false;
				
				if(isCancelled())
					return false;

				// mkdir makes one level only, so LK, LK/Chat and the chat folder are made in turn.
				File dir = new File(context.getFilesDir() + "/LK");
				if(!dir.exists())
				{
					dir.mkdir();
				}
				
				dir = new File(context.getFilesDir() + "/LK/Chat");
				if(!dir.exists())
				{
					dir.mkdir();
				}
				
				dir = new File(context.getFilesDir() + "/LK/Chat/" + chatId);
				if(!dir.exists())
				{
					dir.mkdir();
				}
				
				String tmpPath = context.getFilesDir() + "/LK/Chat/" + chatId + "/temp" + fileId + extension;
				File tmpFile = new File(tmpPath);
				int done = 0;
				
				// resume a partial download from where the temp file ends
				if(tmpFile.exists())
				{
					// The temp file's length is both the byte offset asked of the server and the
					// starting progress count.
					done = (int) tmpFile.length();
					con.setRequestProperty ("Range", "bytes="+tmpFile.length()+"-");
				}
				else
				{
					// A fresh download still sends a Range header, starting at byte 0.
					con.setRequestProperty ("Range", "bytes="+0+"-");
				}
				
				if (isCancelled())
					return false;
				con.connect();
				if (isCancelled())
					return false;
				// this will be useful so that you can show a typical 0-100% progress bar
				totalSize = con.getContentLength();
				
				// getContentLength returns -1 when the server sends no length. Without a total
				// there is no percentage, so the download stops with errorCode 3.
				if(totalSize == -1)
				{
					errorCode = 3;
					return false;
				}
				// Example: a 300,000-byte temp file and a reply of 700,000 bytes give totalSize
				// 1,000,000. The first 1 KB chunk then reports 301,024, which is 30 percent.
				totalSize += done; // a resumed download gets only the rest of the file
				
				
				// download the file
				BufferedInputStream input = new BufferedInputStream(con.getInputStream());
				FileOutputStream fileOutput;
				// A fresh start overwrites the temp file and a resume appends to it, so the new
				// bytes follow the old ones.
				if(done == 0)
				{
					fileOutput = new FileOutputStream(tmpPath);
				}
				else
				{
					fileOutput = new FileOutputStream(tmpPath, true);
				}
				BufferedOutputStream output = new BufferedOutputStream(fileOutput, 1024);
				
				byte[] data = new byte[1024];
				int count = 0;

				// Loops until read returns -1 at the end of the body.
				while ((count = input.read(data, 0, 1024)) >= 0)
				{
					if (isCancelled())
						return false;
					output.write(data, 0, count);
					done += count;
					
					if(done > totalSize)
					{
					}
					
					// Progress is published only when a row is attached, so a download with no row
					// does no UI work.
					if(this.view != null)
					{
						//notify the progress status
						publishProgress(done);
					}
					
					// When cancelTransfer's flag is seen, the streams are flushed and closed
					// before returning, and the partial temp file is kept for a resume.
					if(cancelled)
					{
						fileOutput.flush();
						output.flush();
						input.close();
						fileOutput.close();
						output.close();
						cancel(true);
						return false;
					}
				}
				
				fileOutput.flush();
				output.flush();
				input.close();
				fileOutput.close();
				output.close();
				
				String finalPath = context.getFilesDir() + "/LK/Chat/" + chatId + "/" + fileId + extension;
				
				// Any older final file is deleted so the temp file can be renamed onto its name.
				File file = new File(finalPath);
				if(file.exists())
				{
					file.delete();
				}
				
				tmpFile.renameTo(file);
				
				return true;

			}
			catch(Exception e)
			{
				errorCode = 5;
				return false;
			}
		}
		
		/**
		 * The raw AsyncTask passes on the Void[] given to execute, so the cast back to Void[]
		 * holds.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			return runDownload((Void[]) params);
		}
		
		/**
		 * A task with no row (view null) calls chatMediaChanged after the store already holds the
		 * final status.
		 */
		@Override
		protected void onPostExecute(Object result) {
			onDownloadFinished((Boolean) result);
			if(view == null)
				chatMediaChanged(chatId);
		}
		
		/**
		 * Before the background work, the store gets the expected file name with flag 0 and status
		 * 1. The task is registered under the message's uniqueId with channel type 3 so it can be
		 * cancelled.
		 */
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			message.downloadStatus = 1;
			new ConfigLoader(context).updateChatFileName(messageId + extension, messageId, 0);
			new ConfigLoader(context).updateChatDownloadStatus(messageId, 1);
			LKApp.addChannel(new ChannelEntry(message.uniqueId, 3, this));
			
			if(view != null)
			{
				view.spinner.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected void onProgressUpdate(Object[] progress) {
			onDownloadProgress((Integer) progress[0]);
		}
	}
	
	/**
	 * Same flow as DocumentDownloadTask for audio messages, into LK/Chat/<chatId>, with a
	 * ChatViewHolder row. The row's play button is shown only once the file is in place and hidden
	 * during progress and after failure.
	 */
	class AudioDownloadTask extends AsyncTask implements Cancelable
	{
		
		public int errorCode;
		public String fileId = "";
		public boolean foreground = true;
		public int totalSize = 0;
		public String url = "";
		public boolean cancelled = false;
		public long chatId;
		public long messageId;
		public ChatMessage message;
		public ChatViewHolder view;
		public String extension;

		
		/**
		 * As in the document task, the extension comes from message.url and fileId from the
		 * message id. Both must be fixed before onPreExecute records the expected name.
		 */
		public AudioDownloadTask(boolean isForeground, ChatViewHolder player, ChatMessage message)
		{
			this.chatId = message.chatId;
			this.messageId = message.id;
			this.foreground = isForeground;
			this.url = message.url;
			this.message = message;
			this.view = player;
			
			extension = fileExtension(this.url);	
			
			fileId = Long.toString(messageId);
		}
		
		/**
		 * The empty url gives errorCode 2 and offline gives 1, both before any file is touched.
		 */
		protected Boolean runDownload(Void... args)
		{
			if(this.url.isEmpty())
			{
				errorCode = 2;
				return false;
			}
			
			if(!preferences.isConnected())
			{
				errorCode = 1;
				return false;
			}
			
			return downloadFile();
		}
		
		/**
		 * Writes status 3 and removes the channel itself, because a cancelled task skips
		 * onPostExecute.
		 */
		@Override
		public void cancelTransfer(){
			LKApp.removeChannel(message.uniqueId);
			new ConfigLoader(context).updateChatDownloadStatus(messageId, 3);
			message.downloadStatus = 3;
			super.cancel(true);
			cancel(true);
			cancelled = true;
		}
		
		/**
		 * On success the row gets the file path and its play button. On failure the download
		 * button returns and play stays hidden.
		 */
		protected void onDownloadFinished(Boolean result)
		{
			LKApp.removeChannel(message.uniqueId);
			if(result)
			{
				String newFileName = Long.toString(messageId) + extension;
				//update dow_status
				new ConfigLoader(context).updateChatFileName(newFileName, messageId, 2);
				message.fileName = newFileName;
				message.downloadStatus = 2;
				new ConfigLoader(context).updateChatDownloadStatus(messageId, 2);
				
				// Same final path downloadFile renames the temp file to.
				String path = context.getFilesDir() + "/LK/Chat/" + chatId + "/" + messageId + extension;
				if(view != null)
				{
					view.filePath = path;
					view.progressView.setVisibility(View.GONE);
					view.downloadCancelView.setVisibility(View.GONE);
					view.spinner.setVisibility(View.GONE);
					view.downloadView.setVisibility(View.GONE);
					view.playButton.setVisibility(View.VISIBLE);
					
					view.titleView.setTextColor(Color.parseColor("#FF99CC00"));
				}
			}
			else
			{
				//if process failed, mark database as failed
				new ConfigLoader(context).updateChatDownloadStatus(messageId, 3);
				message.downloadStatus = 3;
				if(view != null)
				{
					view.progressView.setVisibility(View.GONE);
					view.downloadCancelView.setVisibility(View.GONE);
					view.spinner.setVisibility(View.GONE);
					view.downloadView.setVisibility(View.VISIBLE);
					view.playButton.setVisibility(View.GONE);
				}
			}
		}
		
		/**
		 * Progress hides the play button while the ring and cancel control show.
		 */
		protected void onDownloadProgress(Integer ... progress)
		{
			super.onProgressUpdate(progress);
			if(view != null)
			{
				view.spinner.setVisibility(View.GONE);
				view.downloadView.setVisibility(View.GONE);
				view.progressView.setVisibility(View.VISIBLE);
				view.downloadCancelView.setVisibility(View.VISIBLE);
				view.playButton.setVisibility(View.GONE);
				// Long arithmetic as in the document task. Example: 512 of 2,048 bytes gives 25.
				int percent = (int) ((long) progress[0] * 100 / totalSize);
				view.progressView.setMax(100);
				view.progressView.setProgress(percent);
				if(cancelled)
				{
					view.spinner.setVisibility(View.GONE);
					view.progressView.setVisibility(View.GONE);
					view.downloadCancelView.setVisibility(View.GONE);
					view.downloadView.setVisibility(View.VISIBLE);
					view.playButton.setVisibility(View.GONE);
				}
			}
		}
		
		/**
		 * Same resumable chunked copy as DocumentDownloadTask.downloadFile, with the same paths
		 * under LK/Chat/<chatId> and the same error codes.
		 */
		public boolean downloadFile() {
			
			try
			{

				URL url = new URL(this.url);
				
				if (isCancelled())
					return false;
				URLConnection con = url.openConnection();
				if (isCancelled())
					return false;
				
				if(isCancelled())
					return false;

				File dir = new File(context.getFilesDir() + "/LK");
				if(!dir.exists())
				{
					dir.mkdir();
				}
				
				dir = new File(context.getFilesDir() + "/LK/Chat");
				if(!dir.exists())
				{
					dir.mkdir();
				}
				
				dir = new File(context.getFilesDir() + "/LK/Chat/" + chatId);
				if(!dir.exists())
				{
					dir.mkdir();
				}
				
				String tmpPath = context.getFilesDir() + "/LK/Chat/" + chatId + "/temp" + fileId + extension;
				File tmpFile = new File(tmpPath);
				int done = 0;
				
				// resume a partial download from where the temp file ends
				if(tmpFile.exists())
				{
					// Resume offset taken from the partial temp file.
					done = (int) tmpFile.length();
					con.setRequestProperty ("Range", "bytes="+tmpFile.length()+"-");
				}
				else
				{
					con.setRequestProperty ("Range", "bytes="+0+"-");
				}
				
				if (isCancelled())
					return false;
				con.connect();
				if (isCancelled())
					return false;
				// this will be useful so that you can show a typical 0-100% progress bar
				totalSize = con.getContentLength();
				
				if(totalSize == -1)
				{
					errorCode = 3;
					return false;
				}
				totalSize += done; // a resumed download gets only the rest of the file
				
				
				// download the file
				BufferedInputStream input = new BufferedInputStream(con.getInputStream());
				FileOutputStream fileOutput;
				// Append mode only when resuming.
				if(done == 0)
				{
					fileOutput = new FileOutputStream(tmpPath);
				}
				else
				{
					fileOutput = new FileOutputStream(tmpPath, true);
				}
				BufferedOutputStream output = new BufferedOutputStream(fileOutput, 1024);
				
				byte[] data = new byte[1024];
				int count = 0;

				while ((count = input.read(data, 0, 1024)) >= 0)
				{
					if (isCancelled())
						return false;
					output.write(data, 0, count);
					done += count;
					
					if(done > totalSize)
					{
					}
					
					if(this.view != null)
					{
						//notify the progress status
						publishProgress(done);
					}
					
					if(cancelled)
					{
						fileOutput.flush();
						output.flush();
						input.close();
						fileOutput.close();
						output.close();
						cancel(true);
						return false;
					}
				}
				
				fileOutput.flush();
				output.flush();
				input.close();
				fileOutput.close();
				output.close();
				
				String finalPath = context.getFilesDir() + "/LK/Chat/" + chatId + "/" + fileId + extension;
				
				File file = new File(finalPath);
				if(file.exists())
				{
					file.delete();
				}
				
				tmpFile.renameTo(file);
				
				return true;

			}
			catch(Exception e)
			{
				errorCode = 5;
				return false;
			}
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			return runDownload((Void[]) params);
		}
		
		/**
		 * A task with no row ends with chatMediaChanged.
		 */
		@Override
		protected void onPostExecute(Object result) {
			onDownloadFinished((Boolean) result);
			if(view == null)
				chatMediaChanged(chatId);
		}
		
		/**
		 * Registers under uniqueId with channel type 3, the same type the document task uses.
		 */
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			message.downloadStatus = 1;
			new ConfigLoader(context).updateChatFileName(messageId + extension, messageId, 0);
			new ConfigLoader(context).updateChatDownloadStatus(messageId, 1);
			LKApp.addChannel(new ChannelEntry(message.uniqueId, 3, this));
			
			if(view != null)
			{
				view.spinner.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected void onProgressUpdate(Object[] progress) {
			onDownloadProgress((Integer) progress[0]);
		}
	}
	
	/**
	 * Fetches an image or video message. In preview mode it fetches only the small url+pv image;
	 * otherwise it fetches that preview and then the full file. Only full downloads change the
	 * download status and register a channel. For a finished video it replaces the preview with a
	 * frame taken from the local file.
	 */
	public class ImageDownloadTask extends AsyncTask implements Cancelable
	{
		
		public int errorCode;
		public String fileId = "";
		public boolean previewOnly = false;
		public boolean showPlaceholder = true;
		public int totalSize = 0;
		public String url = "";
		public boolean cancelled = false;
		public long chatId;
		public long messageId;
		public ChatMessage message;
		public ImagePlayer view;
		public int type;
		public String extension;

		
		public ImageDownloadTask(int whatType, boolean preview, boolean showPlaceHolder, ImagePlayer player, ChatMessage message)
		{
			this.chatId = message.chatId;
			this.messageId = message.id;
			this.previewOnly = preview;
			this.showPlaceholder = showPlaceHolder;
			this.url = message.url;
			this.message = message;
			this.view = player;
			this.type = whatType;
			// Videos (type 2) keep the url's own extension. Images are always saved as .jpeg
			// whatever the url says.
			if(whatType == 2)
			{
				extension = fileExtension(this.url);
			}
			else
			{
				extension = ".jpeg";
			}
			
			fileId = Long.toString(messageId);
		}
		
		protected Boolean runDownload(Void... args)
		{
			if(this.url.isEmpty())
			{
				errorCode = 2;
				return false;
			}
			
			if(!preferences.isConnected())
			{
				errorCode = 1;
				return false;
			}
			
			// Preview mode returns the preview's result. A full download of type 1 or 2 fetches
			// the preview first and ignores its result, so only the file's result decides success.
			if(previewOnly)
			{
				return downloadPreview();
			}
			else
			{
				if(type == 1 || type == 2)
				{
					downloadPreview();
				}
				
				return downloadFile();
			}
		}
		
		/**
		 * A preview-only task was never registered and never given a download status, so only the
		 * AsyncTask itself is cancelled.
		 */
		@Override
		public void cancelTransfer(){
			if(!previewOnly)
			{
				LKApp.removeChannel(message.uniqueId);
				new ConfigLoader(context).updateChatDownloadStatus(messageId, 3);
				message.downloadStatus = 3;
			}
			
			
			super.cancel(true);
			cancel(true);
			cancelled = true;
		}
		
		/**
		 * Removes the channel for full downloads, then updates the store and the row by mode. A
		 * success in preview mode shows the preview and keeps the download button. A full success
		 * records the file name and status 2 and shows the image or video frame. Any failure,
		 * preview or full, writes download status 3 and shows the download button.
		 */
		protected void onDownloadFinished(Boolean result)
		{
			if(!previewOnly)
			{
				LKApp.removeChannel(message.uniqueId);
			}
			
			if(previewOnly && view != null)
			{
				view.spinner.setVisibility(View.GONE);
			}
			if(result)
			{
				if(previewOnly)
				{
					//update preview status
					new ConfigLoader(context).updatePreviewStatus(messageId, 1);
					
					if(view != null)
					{
						
						// Shows the preview saved by downloadPreview at
						// LK/Chat/<chatId>/pv<messageId>.jpeg.
						loadCachedImage(view.imageView, "Chat/" + chatId, "pv" + messageId + ".jpeg");
						view.progressView.setVisibility(View.GONE);
						view.downloadCancelView.setVisibility(View.GONE);
						view.spinner.setVisibility(View.GONE);
						view.downloadView.setVisibility(View.VISIBLE);
						message.previewStatus = 1;
					}
				}
				else if(!previewOnly)
				{
					String newFileName = messageId + extension;
					//update dow_status
					new ConfigLoader(context).updateChatFileName(newFileName, messageId, 2);
					message.fileName = newFileName;
					message.downloadStatus = 2;
					// previewStatus moves to 2 only on the message object. The store keeps the 1
					// written by downloadPreview.
					message.previewStatus = 2;
					new ConfigLoader(context).updateChatDownloadStatus(messageId, 2);
					
					String path = context.getFilesDir() + "/LK/Chat/" + chatId + "/" + messageId + extension;
					if(view != null)
					{
						view.filePath = path;
						view.progressView.setVisibility(View.GONE);
						view.downloadCancelView.setVisibility(View.GONE);
						view.spinner.setVisibility(View.GONE);
						view.downloadView.setVisibility(View.GONE);
						if(type == 1)
						{
							// An image is shown from the downloaded file itself, whose name always
							// ends in .jpeg.
							loadCachedImage(view.imageView, "Chat/" + chatId, messageId + ".jpeg");
						}
						else if(type == 2)
						{
							// For a video the preview is shown first. createVideoThumbnailJpeg
							// then overwrites the same pv file with a frame from the local video,
							// and it is loaded again. Caching is off in loadCachedImage, so the
							// second load reads the new file.
							loadCachedImage(view.imageView, "Chat/" + chatId, "pv" + messageId + ".jpeg");
							view.spinner.setVisibility(View.VISIBLE);
							createVideoThumbnailJpeg(path, messageId, chatId);
							loadCachedImage(view.imageView, "Chat/" + chatId, "pv" + messageId + ".jpeg");
							view.spinner.setVisibility(View.GONE);
						}
					}
					else if(type == 2)
					{
						// Without a row the frame is still written, so the thumbnail exists when a
						// row is drawn later.
						createVideoThumbnailJpeg(path, messageId, chatId);
					}
				}
			}
			else
			{
				//if process failed, mark database as failed
				new ConfigLoader(context).updateChatDownloadStatus(messageId, 3);
				message.downloadStatus = 3;
				if(view != null)
				{
					view.progressView.setVisibility(View.GONE);
					view.downloadCancelView.setVisibility(View.GONE);
					view.spinner.setVisibility(View.GONE);
					view.downloadView.setVisibility(View.VISIBLE);
				}
			}
			
			
		}
		
		protected void onDownloadProgress(Integer ... progress)
		{
			// Progress appears only for full downloads with a row. Preview fetches never publish.
			super.onProgressUpdate(progress);
			if(!previewOnly)
			if(view != null)
			{
				view.spinner.setVisibility(View.GONE);
				view.downloadView.setVisibility(View.GONE);
				view.progressView.setVisibility(View.VISIBLE);
				view.downloadCancelView.setVisibility(View.VISIBLE);
				int percent = (int) ((long) progress[0] * 100 / totalSize);
				view.progressView.setMax(100);
				view.progressView.setProgress(percent);
				if(cancelled)
				{
					view.spinner.setVisibility(View.GONE);
					view.progressView.setVisibility(View.GONE);
					view.downloadCancelView.setVisibility(View.GONE);
					view.downloadView.setVisibility(View.VISIBLE);
				}
			}
		}
		
		/**
		 * Same resumable copy as the document task, into LK/Chat/<chatId>/temp<id><ext> and then
		 * <id><ext>. The extension is the .jpeg or video extension chosen in the constructor.
		 */
		public boolean downloadFile() {
			
			try
			{
				URL url = new URL(this.url);
				
				if (isCancelled())
					return false;
				URLConnection con = url.openConnection();
				if (isCancelled())
					return false;
				
				if(isCancelled())
					return false;

				File dir = new File(context.getFilesDir() + "/LK");
				if(!dir.exists())
				{
					dir.mkdir();
				}
				
				dir = new File(context.getFilesDir() + "/LK/Chat");
				if(!dir.exists())
				{
					dir.mkdir();
				}
				
				dir = new File(context.getFilesDir() + "/LK/Chat/" + chatId);
				if(!dir.exists())
				{
					dir.mkdir();
				}
				
				String tmpPath = context.getFilesDir() + "/LK/Chat/" + chatId + "/temp" + fileId + extension;
				File tmpFile = new File(tmpPath);
				int done = 0;
				
				// resume a partial download from where the temp file ends
				if(tmpFile.exists())
				{
					// Resume offset from the partial temp file, as in the other tasks.
					done = (int) tmpFile.length();
					con.setRequestProperty ("Range", "bytes="+tmpFile.length()+"-");
				}
				else
				{
					con.setRequestProperty ("Range", "bytes="+0+"-");
				}
				
				if (isCancelled())
					return false;
				con.connect();
				if (isCancelled())
					return false;
				// this will be useful so that you can show a typical 0-100% progress bar
				totalSize = con.getContentLength();
				
				if(totalSize == -1)
				{
					errorCode = 3;
					return false;
				}
				// Example: 40,000 bytes already held and a reply of 60,000 give a total of
				// 100,000.
				totalSize += done; // a resumed download gets only the rest of the file
				
				
				// download the file
				BufferedInputStream input = new BufferedInputStream(con.getInputStream());
				FileOutputStream fileOutput;
				if(done == 0)
				{
					fileOutput = new FileOutputStream(tmpPath);
				}
				else
				{
					fileOutput = new FileOutputStream(tmpPath, true);
				}
				BufferedOutputStream output = new BufferedOutputStream(fileOutput, 1024);
				
				byte[] data = new byte[1024];
				int count = 0;

				while ((count = input.read(data, 0, 1024)) >= 0)
				{
					if (isCancelled())
						return false;
					output.write(data, 0, count);
					done += count;
					
					if(done > totalSize)
					{
					}
					
					if(this.view != null)
					{
						//notify the progress status
						publishProgress(done);
					}
					
					if(cancelled)
					{
						fileOutput.flush();
						output.flush();
						input.close();
						fileOutput.close();
						output.close();
						cancel(true);
						return false;
					}
				}
				
				fileOutput.flush();
				output.flush();
				input.close();
				fileOutput.close();
				output.close();
				
				String finalPath = context.getFilesDir() + "/LK/Chat/" + chatId + "/" + fileId + extension;
				
				File file = new File(finalPath);
				if(file.exists())
				{
					file.delete();
				}
				
				tmpFile.renameTo(file);
				
				return true;

			}
			catch(Exception e)
			{
				errorCode = 5;
				return false;
			}
		}
		
		/**
		 * Fetches url+pv with no Range header or progress, decodes it as a bitmap and re-encodes
		 * it as a quality-100 JPEG at LK/Chat/<chatId>/pv<messageId>.jpeg. It sets previewStatus 1
		 * in the store and on the message. If the body is not an image, decodeStream gives null,
		 * compress throws, and the catch returns false with errorCode 3.
		 */
		public boolean downloadPreview()
		{
			try
			{
				URL url = new URL(this.url + "pv");
				
				if (isCancelled())
					return false;
				
				URLConnection con = url.openConnection();
				if (isCancelled())
					return false;
				con.connect();
				if (isCancelled())
					return false;
				
				// decode response 
				Bitmap bitmap = BitmapFactory.decodeStream(con.getInputStream());
				
				File dir = new File(context.getFilesDir() + "/LK");
				if(!dir.exists())
				{
					dir.mkdir();
				}
				
				dir = new File(context.getFilesDir() + "/LK/Chat/");
				if(!dir.exists())
				{
					dir.mkdir();
				}
				
				dir = new File(context.getFilesDir() + "/LK/Chat/" + chatId);
				if(!dir.exists())
				{
					dir.mkdir();
				}
				
				// The preview file is overwritten on each call, because FileOutputStream truncates
				// it.
				File newFile = new File(context.getFilesDir() + "/LK/Chat/" + chatId + "/", "pv" + messageId + ".jpeg");
				OutputStream outp = new FileOutputStream(newFile);
				try {
					if(bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outp))
					{
						outp.flush();
					}
				} finally {
					outp.close();
				}
				
				new ConfigLoader(context).updatePreviewStatus(messageId, 1);
				message.previewStatus = 1;
				return true;
			}
			catch (Exception e)
			{
				errorCode = 3;
				return false;
			}
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			return runDownload((Void[]) params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			onDownloadFinished((Boolean) result);
			if(view == null)
				chatMediaChanged(chatId);
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Only full downloads claim status 1, the file name and a channel. The channel type is
			// the media type, not the fixed 3 the audio and document tasks use.
			if(!previewOnly)
			{
				message.downloadStatus = 1;
				new ConfigLoader(context).updateChatFileName(messageId + extension, messageId, 0);
				new ConfigLoader(context).updateChatDownloadStatus(messageId, 1);
				LKApp.addChannel(new ChannelEntry(message.uniqueId, type, this));
			}
			
			if(view != null)
			{
				view.spinner.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected void onProgressUpdate(Object[] progress) {
			onDownloadProgress((Integer) progress[0]);
		}
	}
	
	/**
	 * Downloads a PDF into LK/<chatId>/<messageId>.pdf, whatever the url's extension, using the
	 * id-based file-name and status calls. The views arrive separately, and progressView stands
	 * for the whole row. The channel key is the message id as text, with type 4.
	 */
	public class PdfDownloadTask extends AsyncTask implements Cancelable
	{
		
		public int errorCode;
		public boolean finished = false;
		public boolean silent = true;
		public int totalSize = 0;
		public String url = "";
		public boolean cancelled = false;
		public long chatId;
		public long messageId;
		public IconTextView titleView;
		public LKDonutProgress progressView;
		public PdfMessageView view;
		public IconTextView cancelView;
		public IconTextView downloadView;
		public ProgressBar spinner;

		
		public PdfDownloadTask(String url, long chatId, long messageId, boolean showProgress, LKDonutProgress progressView, IconTextView cancelView, ProgressBar spinner, IconTextView downloadView, IconTextView titleView, PdfMessageView view)
		{
			this.chatId = chatId;
			this.messageId = messageId;
			this.titleView = titleView;
			// silent is the inverse of showProgress and stops publishProgress in downloadFile.
			this.silent = !showProgress;
			this.progressView = progressView;
			this.view = view;
			this.url = url;
			this.cancelView = cancelView;
			this.downloadView = downloadView;
			this.spinner = spinner;
		}
		
		protected Boolean runDownload(Void... args)
		{
			if(this.url.isEmpty())
			{
				errorCode = 2;
				return false;
			}
			
			if(!preferences.isConnected())
			{
				errorCode = 1;
				return false;
			}
			
			return downloadFile();
		}
		
		/**
		 * Same cancel steps as the other tasks, but keyed by the message id string and written
		 * through updateDownloadStatus.
		 */
		@Override
		public void cancelTransfer(){
			LKApp.removeChannel(Long.toString(messageId));
			new ConfigLoader(context).updateDownloadStatus(messageId, 3);
			super.cancel(true);
			cancel(true);
			cancelled = true;
		}
		
		/**
		 * Calls the base onPostExecute, records the file name with flag 0 and status 2 or 3, then
		 * updates the views. When progressView is set, spinner, cancelView, titleView and view
		 * must be set too, and view.listener must be a BundleEventListener to receive
		 * ANY.MEDIA_DOWNLOADED.
		 */
		protected void onDownloadFinished(Boolean result)
		{
			super.onPostExecute(result);
			LKApp.removeChannel(Long.toString(messageId));
			finished = true;
			if(result)
			{
				String newFileName = messageId + ".pdf";
				//update dow_status
				new ConfigLoader(context).updateFileName(newFileName, messageId, 0);
				new ConfigLoader(context).updateDownloadStatus(messageId, 2);
			}
			else
			{
				new ConfigLoader(context).updateDownloadStatus(messageId, 3);
			}
			if(progressView != null)
			{
				progressView.setVisibility(View.GONE);
				spinner.setVisibility(View.GONE);
				cancelView.setVisibility(View.GONE);
				
				if(result)
				{
					titleView.setTextColor(Color.parseColor("#FFCC5E56"));
					titleView.setClickable(true);
					
					((BundleEventListener) view.listener).onEvent("ANY.MEDIA_DOWNLOADED", null);
				}
			}
			
			// Every failure that reaches here has set errorCode, so the download icon returns
			// after any failure when it was given.
			if(errorCode > 0)
			{
				if(downloadView != null)
				{
					downloadView.setVisibility(View.VISIBLE);
				}
			}
		}
		
		protected void onDownloadProgress(Integer ... progress)
		{
			super.onProgressUpdate(progress);
			if(progressView != null)
			{
				spinner.setVisibility(View.GONE);
				progressView.setVisibility(View.VISIBLE);
				// Long arithmetic keeps the percentage from overflowing, as in the other tasks.
				int percent = (int) ((long) progress[0] * 100 / totalSize);
				progressView.setMax(100);
				progressView.setProgress(percent);
				if(cancelled)
				{
					spinner.setVisibility(View.GONE);
					progressView.setVisibility(View.GONE);
					downloadView.setVisibility(View.VISIBLE);
				}
			}
		}
		
		/**
		 * The temp file is LK/<chatId>/<messageId>temp.pdf. The result is always renamed to
		 * <messageId>.pdf.
		 */
		public Boolean downloadFile() {
			
			try
			{

				URL url = new URL(this.url);
				
				if (isCancelled())
					return false;
				URLConnection con = url.openConnection();
				if (isCancelled())
					return false;
				
				if(isCancelled())
					return false;

				File dir = new File(context.getFilesDir() + "/LK");
				if(!dir.exists())
				{
					dir.mkdir();
				}
				
				// Only LK and LK/<chatId> are made here, unlike the LK/Chat layout of the
				// message-based tasks.
				dir = new File(context.getFilesDir() + "/LK/" + chatId);
				if(!dir.exists())
				{
					dir.mkdir();
				}
				
				String tmpPath = context.getFilesDir() + "/LK/" + chatId + "/" + messageId + "temp.pdf";
				File tmpFile = new File(tmpPath);
				int done = 0;
				
				// resume a partial download from where the temp file ends
				if(tmpFile.exists())
				{
					// Resume offset from the partial temp file.
					done = (int) tmpFile.length();
					con.setRequestProperty ("Range", "bytes="+tmpFile.length()+"-");
				}
				else
				{
					con.setRequestProperty ("Range", "bytes="+0+"-");
				}
				
				if (isCancelled())
					return false;
				con.connect();
				if (isCancelled())
					return false;
				// this will be useful so that you can show a typical 0-100% progress bar
				totalSize = con.getContentLength();
				
				if(totalSize == -1)
				{
					errorCode = 3;
					return false;
				}
				totalSize += done; // a resumed download gets only the rest of the file
				
				
				// download the file
				BufferedInputStream input = new BufferedInputStream(con.getInputStream());
				FileOutputStream fileOutput;
				if(done == 0)
				{
					fileOutput = new FileOutputStream(tmpPath);
				}
				else
				{
					fileOutput = new FileOutputStream(tmpPath, true);
				}
				BufferedOutputStream output = new BufferedOutputStream(fileOutput, 1024);
				
				byte[] data = new byte[1024];
				int count = 0;

				while ((count = input.read(data, 0, 1024)) >= 0)
				{
					if (isCancelled())
						return false;
					output.write(data, 0, count);
					done += count;
					
					if(done > totalSize)
					{
					}
					
					// silent comes from showProgress false. Publishing is skipped then, even when
					// views were given.
					if(!this.silent)
					{
						//notify the progress status
						publishProgress(done);
					}
					
					if(cancelled)
					{
						fileOutput.flush();
						output.flush();
						input.close();
						fileOutput.close();
						output.close();
						cancel(true);
						return false;
					}
				}
				
				fileOutput.flush();
				output.flush();
				input.close();
				fileOutput.close();
				output.close();
				
				String finalPath = context.getFilesDir() + "/LK/" + chatId + "/" + messageId + ".pdf";
				
				File file = new File(finalPath);
				if(file.exists())
				{
					file.delete();
				}
				
				tmpFile.renameTo(file);
				return true;

			}
			catch(Exception e)
			{
				errorCode = 5;
				return false;
			}
			
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			return runDownload((Void[]) params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			onDownloadFinished((Boolean) result);
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Marks the download running and registers the task under its message id string as
			// channel type 4.
			new ConfigLoader(context).updateDownloadStatus(messageId, 1);
			LKApp.addChannel(new ChannelEntry(Long.toString(messageId), 4, this));
			if(progressView != null)
			{
				spinner.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected void onProgressUpdate(Object[] progress) {
			onDownloadProgress((Integer) progress[0]);
		}
	}
	
	/**
	 * Downloads a video into LK/<chatId>/<messageId><ext>, optionally fetching a PNG preview
	 * first, and after a full download shows a frame from the local file in the row's thumbnail
	 * view. It uses the id-based status calls and registers under the message id string as channel
	 * type 2.
	 */
	public class VideoDownloadTask extends AsyncTask implements Cancelable
	{
		
		public int errorCode;
		public String fileId = "";
		public boolean previewOnly = false;
		public boolean showPlaceholder = true;
		public int totalSize = 0;
		public String url = "";
		public boolean cancelled = false;
		public long chatId;
		public long messageId;
		public VideoPlayerView view;
		public String extension;

		
		public VideoDownloadTask(String url, boolean preview, long chatId, long messageId, boolean showPlaceHolder, VideoPlayerView player)
		{
			this.chatId = chatId;
			this.messageId = messageId;
			this.previewOnly = preview;
			this.showPlaceholder = showPlaceHolder;
			this.url = url;
			this.view = player;
			
			extension = fileExtension(this.url);	
			
			fileId = Long.toString(messageId);
		}
		
		protected Boolean runDownload(Void... args)
		{
			if(this.url.isEmpty())
			{
				errorCode = 2;
				return false;
			}
			
			if(!preferences.isConnected())
			{
				errorCode = 1;
				return false;
			}
			
			// Preview-only mode fetches this.url exactly as given. In a full download with
			// showPlaceholder, pv is appended for the preview fetch and the url is restored before
			// the file download. The preview's result is ignored.
			if(previewOnly)
			{
				return downloadPreview();
			}
			else
			{
				String fileUrl = this.url;
				if(showPlaceholder)
				{
					this.url = this.url + "pv";
					downloadPreview();
				}
				this.url = fileUrl;
				
				return downloadFile();
			}
		}
		
		@Override
		public void cancelTransfer(){
			// A preview-only task never registered or set a status, so only the AsyncTask is
			// cancelled.
			if(!previewOnly)
			{
				LKApp.removeChannel(Long.toString(messageId));
				new ConfigLoader(context).updateDownloadStatus(messageId, 3);
			}
			
			
			super.cancel(true);
			cancel(true);
			cancelled = true;
		}
		
		/**
		 * After a full success it records the name and status 2, then replaces the preview with a
		 * local frame and reveals the play controls. If runDownload left an error code, it shows
		 * the retry icon.
		 */
		protected void onDownloadFinished(Boolean result)
		{
			if(!previewOnly)
			{
				LKApp.removeChannel(Long.toString(messageId));
			}
			if(result)
			{
				if(!previewOnly)
				{
					String newFileName = Long.toString(messageId) + extension;
					//update dow_status
					new ConfigLoader(context).updateFileName(newFileName, messageId, 0);
					new ConfigLoader(context).updateDownloadStatus(messageId, 2);
					
					// Matches finalPath in downloadFile: LK/<chatId>/<messageId><ext>.
					String path = context.getFilesDir() + "/LK/" + chatId + "/" + fileId + extension;
					if(view != null)
					{
						view.filePath = path;
						view.progressView.setVisibility(View.GONE);
						view.downloadView.setVisibility(View.GONE);
						view.spinner.setVisibility(View.VISIBLE);
						// A frame from the local video overwrites the preview PNG at
						// LK/<chatId>/<messageId>pv.png and is loaded into the thumbnail view.
						// Caching is off in loadCachedImage, so the new file is what shows.
						createVideoThumbnailPng(path, messageId, chatId);
						loadCachedImage(view.thumbnailView, Long.toString(chatId), messageId + "pv.png");
						view.spinner.setVisibility(View.GONE);
						view.playButton.setVisibility(View.VISIBLE);
						view.playOverlay.setVisibility(View.VISIBLE);
						
						((BundleEventListener) view.listener).onEvent("ANY.MEDIA_DOWNLOADED", null);
					}
					else
					{
						createVideoThumbnailPng(path, messageId, chatId);
					}
				}
				
				
			}
			else
			{
				if(!previewOnly)
				{
					//if process failed, mark database as failed
					new ConfigLoader(context).updateDownloadStatus(messageId, 3);
				}
			}
			
			// Shows the retry icon whenever runDownload left any error code.
			if(errorCode > 0)
			{
				if(view != null)
				{
					view.progressView.setVisibility(View.GONE);
					view.spinner.setVisibility(View.GONE);
					view.downloadView.setVisibility(View.GONE);
					view.retryView.setVisibility(View.VISIBLE);
				}
			}
			
		}
		
		protected void onDownloadProgress(Integer ... progress)
		{
			super.onProgressUpdate(progress);
			if(view != null)
			{
				view.spinner.setVisibility(View.GONE);
				view.progressView.setVisibility(View.VISIBLE);
				// Long arithmetic for the percentage, as in the other tasks.
				int percent = (int) ((long) progress[0] * 100 / totalSize);
				view.progressView.setMax(100);
				view.progressView.setProgress(percent);
				if(cancelled)
				{
					view.spinner.setVisibility(View.GONE);
					view.progressView.setVisibility(View.GONE);
				}
			}
		}
		
		public boolean downloadFile() {
			
			try
			{
				URL url = new URL(this.url);
				
				if (isCancelled())
					return false;
				URLConnection con = url.openConnection();
				if (isCancelled())
					return false;
				
				if(isCancelled())
					return false;

				File dir = new File(context.getFilesDir() + "/LK");
				if(!dir.exists())
				{
					dir.mkdir();
				}
				
				dir = new File(context.getFilesDir() + "/LK/" + chatId);
				if(!dir.exists())
				{
					dir.mkdir();
				}
				
				// The temp name puts temp after the id: LK/<chatId>/<id>temp<ext>.
				String tmpPath = context.getFilesDir() + "/LK/" + chatId + "/" + fileId + "temp" + extension;
				File tmpFile = new File(tmpPath);
				int done = 0;
				
				// resume a partial download from where the temp file ends
				if(tmpFile.exists())
				{
					done = (int) tmpFile.length();
					con.setRequestProperty ("Range", "bytes="+tmpFile.length()+"-");
				}
				else
				{
					con.setRequestProperty ("Range", "bytes="+0+"-");
				}
				
				if (isCancelled())
					return false;
				con.connect();
				if (isCancelled())
					return false;
				// this will be useful so that you can show a typical 0-100% progress bar
				totalSize = con.getContentLength();
				
				if(totalSize == -1)
				{
					errorCode = 3;
					return false;
				}
				// Example: 1,000 bytes held and 9,000 returned give 10,000.
				totalSize += done; // a resumed download gets only the rest of the file
				
				
				// download the file
				BufferedInputStream input = new BufferedInputStream(con.getInputStream());
				FileOutputStream fileOutput;
				if(done == 0)
				{
					fileOutput = new FileOutputStream(tmpPath);
				}
				else
				{
					fileOutput = new FileOutputStream(tmpPath, true);
				}
				BufferedOutputStream output = new BufferedOutputStream(fileOutput, 1024);
				
				byte[] data = new byte[1024];
				int count = 0;

				while ((count = input.read(data, 0, 1024)) >= 0)
				{
					if (isCancelled())
						return false;
					output.write(data, 0, count);
					done += count;
					
					if(done > totalSize)
					{
					}
					
					if(this.view != null)
					{
						//notify the progress status
						publishProgress(done);
					}
					
					if(cancelled)
					{
						fileOutput.flush();
						output.flush();
						input.close();
						fileOutput.close();
						output.close();
						cancel(true);
						return false;
					}
				}
				
				fileOutput.flush();
				output.flush();
				input.close();
				fileOutput.close();
				output.close();
				
				String finalPath = context.getFilesDir() + "/LK/" + chatId + "/" + fileId + extension;
				
				File file = new File(finalPath);
				if(file.exists())
				{
					file.delete();
				}
				
				tmpFile.renameTo(file);
				
				return true;

			}
			catch(Exception e)
			{
				errorCode = 5;
				return false;
			}
		}
		
		/**
		 * Unlike ImageDownloadTask's preview, this reads this.url as it stands, so runDownload
		 * must add pv first in a full download. The image is saved as PNG at
		 * LK/<chatId>/<messageId>pv.png; mkdirs makes both levels at once. No preview status is
		 * set.
		 */
		public boolean downloadPreview()
		{
			try
			{
				URL url = new URL(this.url);
				
				if (isCancelled())
					return false;
				// Open a connection 
				URLConnection con = url.openConnection();
				if (isCancelled())
					return false;

				con.connect();
				if (isCancelled())
					return false;
				
				// decode response 
				Bitmap bitmap = BitmapFactory.decodeStream(con.getInputStream());
				
				new File(context.getFilesDir() + "/LK/" + chatId).mkdirs();
				File newFile = new File(context.getFilesDir() + "/LK/" + chatId + "/", messageId + "pv.png");
				OutputStream outp = new FileOutputStream(newFile);
				try {
					if(bitmap.compress(Bitmap.CompressFormat.PNG, 100, outp))
					{
						outp.flush();
					}
				} finally {
					outp.close();
				}
				
				return true;
			}
			catch (Exception e)
			{
				errorCode = 3;
				return false;
			}
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			return runDownload((Void[]) params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			onDownloadFinished((Boolean) result);
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Only full downloads claim status 1 and a channel entry.
			if(!previewOnly)
			{
				new ConfigLoader(context).updateDownloadStatus(messageId, 1);
				LKApp.addChannel(new ChannelEntry(Long.toString(messageId), 2, this));
			}
			
			if(view != null)
			{
				view.spinner.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected void onProgressUpdate(Object[] progress) {
			onDownloadProgress((Integer) progress[0]);
		}
	}
	
	/**
	 * Downloads a generic attachment into LK/<chatId>/<messageId><ext> for a ChatViewHolder row,
	 * with the views passed separately. It shows the open button when it ends without an error
	 * code.
	 */
	public class FileDownloadTask extends AsyncTask implements Cancelable
	{
		
		public int errorCode;
		public boolean started = false;
		public String fileId = "";
		public boolean showProgress = true;
		public int totalSize = 0;
		public String url = "";
		public boolean cancelled = false;
		public long chatId;
		public long messageId;
		public LKDonutProgress progressView;
		public IconTextView cancelView;
		public IconTextView errorView;
		public ProgressBar spinner;
		public Button openButton;
		public ChatViewHolder view;
		public String extension;

		
		public FileDownloadTask(String url, long chatId, long messageId, boolean showProgress, Button openButton, LKDonutProgress progressView, IconTextView cancelView, ProgressBar spinner,  IconTextView errorView, ChatViewHolder view)
		{
			this.chatId = chatId;
			this.messageId = messageId;
			this.showProgress = showProgress;
			this.progressView = progressView;
			this.url = url;
			this.cancelView = cancelView;
			this.errorView = errorView;
			this.spinner = spinner;
			this.openButton = openButton;
			this.view = view;
			
			extension = fileExtension(this.url);	
			
			fileId = Long.toString(messageId);
		}
		
		protected Boolean runDownload(Void... args)
		{
			if(this.url.isEmpty())
			{
				errorCode = 2;
				return false;
			}
			
			if(!preferences.isConnected())
			{
				errorCode = 1;
				return false;
			}
			
			return downloadFile();
		}
		
		@Override
		public void cancelTransfer(){
			LKApp.removeChannel(Long.toString(messageId));
			new ConfigLoader(context).updateDownloadStatus(messageId, 3);
			super.cancel(true);
			cancel(true);
			cancelled = true;
		}
		
		/**
		 * Saves the name and status and sets the row's filePath, then picks the error or success
		 * views by errorCode. The error branch needs progressView, spinner and cancelView whenever
		 * errorView is set. The success branch needs openButton and view, with a
		 * BundleEventListener as its listener, whenever progressView is set.
		 */
		protected void onDownloadFinished(Boolean result)
		{
			LKApp.removeChannel(Long.toString(messageId));
			if(result)
			{
				String newFileName = Long.toString(messageId) + extension;
				//update dow_status
				new ConfigLoader(context).updateFileName(newFileName, messageId, 0);
				new ConfigLoader(context).updateDownloadStatus(messageId, 2);
				
				if(view != null)
				{
					String path = context.getFilesDir() + "/LK/" + chatId + "/" + fileId + extension;
					view.filePath = path;
				}
			}
			else
			{
				//if process failed, mark database as failed
				new ConfigLoader(context).updateDownloadStatus(messageId, 3);
			}
			
			if(errorCode > 0)
			{
				if(errorView != null)
				{
					progressView.setVisibility(View.GONE);
					spinner.setVisibility(View.GONE);
					cancelView.setVisibility(View.GONE);
					errorView.setVisibility(View.VISIBLE);
					
				}
			}
			else
			{
				//complete successfully
				if(progressView != null)
				{
					progressView.setVisibility(View.GONE);
					spinner.setVisibility(View.GONE);
					cancelView.setVisibility(View.GONE);
					openButton.setVisibility(View.VISIBLE);
					view.titleView.setTextColor(Color.parseColor("#FF99CC00"));
					((BundleEventListener) view.listener).onEvent("ANY.MEDIA_DOWNLOADED", null);
				}
			}
		}
		
		protected void onDownloadProgress(Integer ... progress)
		{
			super.onProgressUpdate(progress);
			
			// Progress is shown only when a progress ring was given.
			if(progressView != null)
			{
				spinner.setVisibility(View.GONE);
				progressView.setVisibility(View.VISIBLE);
				int percent = (int) ((long) progress[0] * 100 / totalSize);
				progressView.setMax(100);
				progressView.setProgress(percent);
				if(cancelled)
				{
					spinner.setVisibility(View.GONE);
					progressView.setVisibility(View.GONE);
				}
			}
		}
		
		public boolean downloadFile() {
			
			try
			{

				URL url = new URL(this.url);
				
				if (isCancelled())
					return false;
				URLConnection con = url.openConnection();
				if (isCancelled())
					return false;
				
				if(isCancelled())
					return false;

				File dir = new File(context.getFilesDir() + "/LK");
				if(!dir.exists())
				{
					dir.mkdir();
				}
				
				dir = new File(context.getFilesDir() + "/LK/" + chatId);
				if(!dir.exists())
				{
					dir.mkdir();
				}
				
				// Same id-then-temp naming as the video task, under LK/<chatId>.
				String tmpPath = context.getFilesDir() + "/LK/" + chatId + "/" + fileId + "temp" + extension;
				File tmpFile = new File(tmpPath);
				int done = 0;
				
				// resume a partial download from where the temp file ends
				if(tmpFile.exists())
				{
					// Resume offset from the partial temp file.
					done = (int) tmpFile.length();
					con.setRequestProperty ("Range", "bytes="+tmpFile.length()+"-");
				}
				else
				{
					con.setRequestProperty ("Range", "bytes="+0+"-");
				}
				
				if (isCancelled())
					return false;
				con.connect();
				if (isCancelled())
					return false;
				// this will be useful so that you can show a typical 0-100% progress bar
				totalSize = con.getContentLength();
				
				if(totalSize == -1)
				{
					errorCode = 3;
					return false;
				}
				totalSize += done; // a resumed download gets only the rest of the file
				
				
				// download the file
				BufferedInputStream input = new BufferedInputStream(con.getInputStream());
				FileOutputStream fileOutput;
				if(done == 0)
				{
					fileOutput = new FileOutputStream(tmpPath);
				}
				else
				{
					fileOutput = new FileOutputStream(tmpPath, true);
				}
				BufferedOutputStream output = new BufferedOutputStream(fileOutput, 1024);
				
				byte[] data = new byte[1024];
				int count = 0;

				while ((count = input.read(data, 0, 1024)) >= 0)
				{
					if (isCancelled())
						return false;
					output.write(data, 0, count);
					done += count;
					
					if(done > totalSize)
					{
					}
					
					// Publishing depends on progressView being set.
					if(this.progressView != null)
					{
						//notify the progress status
						publishProgress(done);
					}
					
					if(cancelled)
					{
						fileOutput.flush();
						output.flush();
						input.close();
						fileOutput.close();
						output.close();
						cancel(true);
						return false;
					}
				}
				
				fileOutput.flush();
				output.flush();
				input.close();
				fileOutput.close();
				output.close();
				
				String finalPath = context.getFilesDir() + "/LK/" + chatId + "/" + fileId + extension;
				
				File file = new File(finalPath);
				if(file.exists())
				{
					file.delete();
				}
				
				tmpFile.renameTo(file);
				
				return true;

			}
			catch(Exception e)
			{
				errorCode = 5;
				return false;
			}
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			return runDownload((Void[]) params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			onDownloadFinished((Boolean) result);
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			new ConfigLoader(context).updateDownloadStatus(messageId, 1);
			// Registered as channel type 3 under the message id string, the same key that
			// cancelTransfer and onDownloadFinished remove.
			LKApp.addChannel(new ChannelEntry(Long.toString(messageId), 3, this));
			if(progressView != null)
			{
				spinner.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected void onProgressUpdate(Object[] progress) {
			onDownloadProgress((Integer) progress[0]);
		}
	}
}
