/*
 * Runs a channel search off the main thread and passes the results to a ChannelsCallback, choosing
 * the method by settings.searchMode. Mode 1 posts a form to the server and parses the JSON reply,
 * mode 2 reads a page from the local database, and mode 3 queues an XML search message and opens
 * results through ChannelOpener instead of returning a list. start() writes the request parameters
 * into fields that the inner SearchTask reads while it runs, so a task always sees the values from
 * the latest start(). Each start() cancels the previous task first. For modes 1 and 2, results
 * arrive on the main thread in onPostExecute, which also hides the view and dismisses the dialog.
 */
package com.telbeto.limekast.media;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.telbeto.limekast.callbacks.ChannelsCallback;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.RegistrationClient;
import com.telbeto.limekast.models.ChannelInfo2;
import com.telbeto.limekast.receivers.ChannelOpener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches channels online, in the local database or by queueing a search message,
 * depending on the mode of the registration client.
 */
public class ChannelSearcher {

	/**
	 * Shared application settings: searchMode, server URL, credentials and location are read from
	 * here when the task runs, not when start() is called.
	 */
	public RegistrationClient settings = LKApp.instance.settings;
	/**
	 * Handle to the current SearchTask, kept so the next start() can cancel it and onCancelled can
	 * tell whether it was superseded.
	 */
	public AsyncTask task = null;
	/**
	 * Optional loading indicator shown in onPreExecute and hidden when results arrive or the task
	 * is cancelled; it may be null.
	 */
	public View view;
	public ProgressDialog progressDialog;
	public ChannelsCallback listener;
	public String searchText;
	public int page,category;

	/**
	 * Stores the request and launches a fresh SearchTask; page and categoryId are later sent as
	 * decimal strings, for example page 2 and category 5 become "2" and "5".
	 */
	public void start(int page, View v, String searchText, int categoryId, ChannelsCallback listener, ProgressDialog progressDialog)
	{
		this.page = page;
		this.view = v;
		this.searchText = searchText;
		this.category = categoryId;
		this.listener = listener;
		this.progressDialog = progressDialog;

		// Cancelling with interrupt lets the old task's isCancelled checks stop it early, and its
		// onPostExecute then never runs, so stale results cannot overwrite a newer search.
		if(task != null)
		{
			task.cancel(true);
		}
		
		task = null;
		// From API 11, execute() runs tasks one at a time on a serial executor, so the thread pool
		// lets a new search start while a cancelled one is still unwinding.
		if (Build.VERSION.SDK_INT >= 11)
		{
			task = new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			task = new SearchTask().execute();
		}
	}
	
	/**
	 * One search run; channels collects the parsed rows and is returned as the result in modes 1
	 * and 2.
	 */
	class SearchTask extends AsyncTask<Void, Void, ArrayList<ChannelInfo2>>
	{
		public ArrayList<ChannelInfo2> channels = new ArrayList<ChannelInfo2>();

		@Override
		protected ArrayList<ChannelInfo2> doInBackground(Void... params) {
			return dispatch(params);
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground, so the indicators appear before any
			// network or database work starts.
			super.onPreExecute();
			if(view != null)
			{
				view.setVisibility(View.VISIBLE);
			}
			if(progressDialog != null)
			{
				progressDialog.show();
			}
			
			// In mode 3 no list comes back through this task, because dispatch returns null and
			// deliver ignores it, so ChannelOpener receives the listener and indicators to finish
			// the flow.
			if(settings.searchMode == 3)
			{
				new ChannelOpener().openChannel(listener, view, progressDialog);
			}
		}

		@Override
		protected void onPostExecute(ArrayList<ChannelInfo2> result) 
		{
			deliver(result);
		}

		/**
		 * Maps one element of the server's Data array to a ChannelInfo2. Every key read with a get
		 * method is required and throws JSONException if it is missing or has the wrong type,
		 * which aborts the whole search; only hasgroups, groupalias and isEmailReq fall back to
		 * defaults.
		 */
		private ChannelInfo2 parseChannel(JSONObject object) throws JSONException
		{
		    	long channelServerId, totalRecords;
		    	String handle, title, detail, imageUrl;
			int count, mvr, approval, authorType, isSubscribed;
			int isLocationReq, showCount, hasIntro, subscriberAuthorType;
			String category, categoryIcon, pwd, introText;
			int kastShareable, channelType, mandtype;
			
			channelServerId = object.getLong("cid");
			handle = object.getString("ch");
			title = object.getString("cnm");
			detail = object.getString("cd");
			count = object.getInt("sc");
			imageUrl = object.getString("logo");
			mvr = object.getInt("mvr");
			approval = object.getInt("sar");
			pwd = object.getString("pwd");
			isSubscribed = object.getInt("issub");
			authorType = object.getInt("authtyp");
			totalRecords = object.getInt("total_records");
			int hasPwd = object.getInt("ipass");
			category = object.getString("cat");
			categoryIcon = object.getString("caticon");
			isLocationReq = object.getInt("islocr");
			showCount = object.getInt("hsc");
			hasIntro = object.getInt("intro");
			introText = object.getString("intro_details");
			subscriberAuthorType = object.getInt("subkasttype");
			kastShareable = object.getInt("isshareable");
			channelType = object.getInt("channeltype");
			
			mandtype = object.getInt("mandtype");
			  
			int hasGroups = object.optInt("hasgroups",0);
			String groupAlias = object.optString("groupalias", "");
			
			int isEmailRequired = object.optInt("isEmailReq",0);
			// Only exactly 1 gives true; 0, a missing key or any other number gives false.
			boolean isEmailReq = isEmailRequired==1?true:false;

			// The empty string fills a constructor slot that this parser never takes from the
			// JSON.
			return new ChannelInfo2(title, 
                                detail, 
                                isSubscribed, 
                                imageUrl, 
                                handle, 
                                count, 
                                channelServerId, 
                                mvr, 
                                approval, 
                                pwd, 
                                authorType, 
                                (int)totalRecords, 
                                category, 
                                hasPwd, 
                                categoryIcon, 
                                isLocationReq, 
                                showCount, 
                                "", 
                                hasIntro, 
                                introText, 
                                subscriberAuthorType, 
                                kastShareable, 
                                channelType, 
                                mandtype,hasGroups,groupAlias,isEmailReq);
		}
		
		/**
		 * Runs on the worker thread. Mode 3, and any unknown mode, returns null, and that null is
		 * passed unchanged to deliver.
		 */
		protected ArrayList<ChannelInfo2> dispatch(Void... params){
			switch (settings.searchMode) {
				case 1:
					return searchOnline(params);
				
				case 2:
					return loadFromCursor();
				
				case 3:
					sendSearchMessage(params);
					break;
				}
			
			return null;
		}
		
		/**
		 * Only modes 1 and 2 hand the result to the listener, and showSearchResults receives null
		 * when the online request fails or the local query finds no rows. In any other mode the
		 * indicators are left as they are.
		 */
		protected void deliver(ArrayList<ChannelInfo2> result){
			super.onPostExecute(result);
			
			switch (settings.searchMode) {
				case 1:
				case 2:
					listener.showSearchResults(result);
					
					if(view != null)
					{
						view.setVisibility(View.GONE);
					}
					
					if(progressDialog != null)
					{
						progressDialog.dismiss();
					}
					break;
				}
		}
		
		/**
		 * Posts the search as a URL-encoded form with HTTP Basic authentication and parses the
		 * reply. The isCancelled checks return null as soon as a newer search cancels this one,
		 * and any network or JSON error is logged and also yields null. A StatusValue other than 1
		 * or 2, or TotalRecords of 0, yields an empty list rather than null.
		 */
		protected  ArrayList<ChannelInfo2> searchOnline(Void... params) {
			String deviceId = settings.deviceId;
			String apiKey = settings.apiKey;
			String searchTxt = searchText;
			String pageNum = Integer.toString(page);
			String cat = Integer.toString(category);
			
			ArrayList<ChannelInfo2> nullChannel = null;
			
			if(!isCancelled())
			{
			     HttpClient httpclient = new DefaultHttpClient();
			     HttpPost httppost = new HttpPost(settings.serverUrl);
	
			     httppost.addHeader("Content-type", "application/x-www-form-urlencoded");
			
			     String authentication =  settings.authUser +":"+ settings.authPassword;
			     // NO_WRAP keeps the Base64 token on one line, because a line break would end the
			     // header value.
			     httppost.addHeader("Authorization", "Basic " + Base64.encodeToString(authentication.getBytes(), Base64.NO_WRAP));

			     List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			     nameValuePairs.add(new BasicNameValuePair("deviceid",deviceId));
			     nameValuePairs.add(new BasicNameValuePair("key",apiKey));
			     nameValuePairs.add(new BasicNameValuePair("pageno",pageNum));
			     nameValuePairs.add(new BasicNameValuePair("searchtxt",searchTxt));
			     nameValuePairs.add(new BasicNameValuePair("category",cat));
			     

				// When locationStatus is not 1, lat and lon are still sent, but as empty values.
				if(settings.locationStatus == 1)
				{
					nameValuePairs.add(new BasicNameValuePair("lat",settings.latitude));
					nameValuePairs.add(new BasicNameValuePair("lon",settings.longitude));
				}
				else
				{
					nameValuePairs.add(new BasicNameValuePair("lat",""));
					nameValuePairs.add(new BasicNameValuePair("lon",""));
				}
				
				if(!isCancelled())
				{
				     try
					{
							// UTF-8 keeps non-ASCII search text intact in the form body.
							httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
							
							if(!isCancelled())
							{
			     				HttpResponse response = httpclient.execute(httppost);
			     				
			     				if(!isCancelled())
			     				{
			     				     HttpEntity entity = response.getEntity();
			     				     InputStream is = entity.getContent();
			     				     
			     				     if(!isCancelled())
			     				     {
				     				     BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				     				     StringBuilder sb = new StringBuilder();
				     				     String line = null;
				     				
				     				     // Lines are joined without their line breaks; between
				     				     // JSON tokens those breaks are only whitespace.
				     				     while ((line = reader.readLine()) != null)
				     				     {
				     				       sb.append(line);
				     				       if(isCancelled())
				     				       {
				     				    	   return nullChannel;
				     				       }
				     				     }
				     				     
				     				     String JSON_String = sb.toString();
				     				     
				     				     if(!isCancelled())
				     				     {
				     				      JSONObject jsonObject = new JSONObject(JSON_String);
				     				      
				     				      if(!isCancelled())
				     				      {
				     							if(jsonObject.getInt("StatusValue") == 1 || jsonObject.getInt("StatusValue") == 2)
				     				         	{
				     							    	if(isCancelled())
				     							    	{
				     							    		return nullChannel;
				     							    	}
				     							    	
				     							    	if((jsonObject.getInt("TotalRecords") > 0))
				     							    	{
				     							    		if(isCancelled())
				     							    		{
				     							    			return nullChannel;
				     							    		}
				     							    		JSONArray data = jsonObject.getJSONArray("Data");
				     									    	if(isCancelled())
							     							    	{
							     							    		return nullChannel;
							     							    	}
				     									        // A JSONException from any element leaves the loop
				     									        // through the catch below, so the method returns
				     									        // null even if some channels were already parsed.
				     									        for (int i = 0; i < data.length(); i++)
				     									       {
				     									            
				     									            JSONObject object =  data.getJSONObject(i);
				     			
				     									            channels.add(parseChannel(object));
			     									            	if(isCancelled())
					     	     							    	{
					     	     							    		return nullChannel;
					     	     							    	}
				     			
				     									        }
				     							     	}	
				     							 }
				     				      
				     				      
				     				      
				     						if(!isCancelled())
				     						{
				     	     						return channels;
				     						}
				     					  }
				     					} 
				     				 }
			     				}
							}
							
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}   catch (ClientProtocolException e) {
					        e.printStackTrace();
					    } catch (IOException e) {
					        e.printStackTrace();
					    } catch (JSONException e) {
					        e.printStackTrace();
					    } finally {
					        // releases the connection and its response stream, read to the end or not
					        httpclient.getConnectionManager().shutdown();
					    }
					}
				}
				return nullChannel;
				
				
		}
		
		
			/**
			 * Builds the search as an XML message and hands it to settings.sendMessage; no reply
			 * is read here. Only the search text is HTML-escaped, so a query such as a<b is sent
			 * as a&lt;b, and a null search text is concatenated as the word null.
			 */
			protected void sendSearchMessage(Void... params) {
				String deviceId = settings.deviceId;
				String searchTxt = searchText;
				String pageNum = Integer.toString(page);
				String cat = Integer.toString(category);
				
				if(!isCancelled())
				{
					String xml = "<lkkast><mtype>18</mtype>"
						       + "<deviceid>" + deviceId + "</deviceid>"
						       + "<key>" + "</key>"
						       + "<pageno>" + pageNum + "</pageno>"
						       + "<searchtxt>" + (searchTxt == null ? null : TextUtils.htmlEncode(searchTxt)) + "</searchtxt>"
						       + "<category>" + cat + "</category>" 
						       + "<type>8</type></lkkast>";
					settings.sendMessage(xml, 18, "CHANNEL_SEARCH", true,"");
				}
		}
		
		/**
		 * deliver does not run after cancellation, so the indicators are hidden here instead, unless
		 * a later start() has replaced this task and shows them for its own search.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			
			if(task != this)
			{
				return;
			}
			
			if(view != null)
			{
				view.setVisibility(View.GONE);
			}
			
			if(progressDialog != null)
			{
				progressDialog.dismiss();
			}
			
		}
		
		/**
		 * Reads the requested page from the local database via ConfigLoader and converts each row
		 * with ChannelListLoader.toChannel. It returns null, not an empty list, when the cursor is
		 * null or has no rows, and it closes the cursor on both non-null paths.
		 */
		protected ArrayList<ChannelInfo2> loadFromCursor(){
			ConfigLoader channelDatabase = new ConfigLoader(LKApp.instance.getApplicationContext());
			Cursor cursor = channelDatabase.queryLocalChannels(page, searchText, category);
			ArrayList<ChannelInfo2>chs = null;
			if(cursor != null && cursor.getCount() > 0)
			{
				// The do-while needs at least one row, which the count check above guarantees.
				cursor.moveToFirst();
				do
				{
					channels.add(ChannelListLoader.toChannel(cursor));
	
					cursor.moveToNext();
				}while(cursor.isAfterLast() == false);
	
				cursor.close();
	
				chs = channels;
				
			}else if(cursor != null)
				cursor.close();
			
			return chs;
		}
	}
}
