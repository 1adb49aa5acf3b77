/*
 * Exposes four methods to JavaScript in a WebView and forwards each call, with its arguments
 * unchanged, to a single JsCallback. Calls made while no listener is set are dropped silently.
 * WebView invokes @JavascriptInterface methods on a background thread, so the callbacks also run
 * off the main thread.
 */
package com.telbeto.limekast.media;

import android.webkit.JavascriptInterface;

/**
 * The bridge allows the webview to communicate back to the LimeKast app
 */
public class JsBridge {
	
	final String tag = "JSLOG";
	private JsCallback listener;
	
	public void setListener(JsCallback listener){
		this.listener = listener;
	}
	
	@JavascriptInterface
	public void onPageLoadFinish(){
		
		if(listener != null)
		{
			listener.onPageFinished();
		}
	}
	
	@JavascriptInterface
	public void getMediaFromGalery(int requestCode, String pagename)
	{
		if(listener != null)
		{
			listener.onMediaSelected(requestCode, pagename);
		}
	}
	
	@JavascriptInterface
	public void getData(String response)
	{
		if(listener != null)
		{
			listener.onData(response);
		}
	}
	
	@JavascriptInterface
	public void getDataValidation(boolean isValdated)
	{
		if(listener != null)
		{
			listener.onValidation(isValdated);
		}
	}
	
	/**
	 * Implemented by the WebView host; each method matches one bridge call.
	 */
	public interface JsCallback {
		public void onPageFinished();
		public void onMediaSelected(int requestCode, String pagename);
		public void onData(String response);
		public void onValidation(boolean isValdated);
	}
}
