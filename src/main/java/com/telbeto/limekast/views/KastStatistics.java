/*
 * Shows a delivery-statistics panel for one kast. show() first sends a statistics request to the
 * server, then reads the locally stored counts for the message and fills up to six labelled
 * progress bars as percentages of the sent count. While the stored sent count is still zero or
 * less, it shows a progress indicator and retries every 5 seconds, up to ten times per opening,
 * and each retry runs only while the panel is visible and the client is connected. hide() and
 * reset() clear the statsVisible flag that both the retry and KastFooter's toggle read. The
 * Handler and CountDownTimer calls expect to run on a thread with a Looper, normally the UI
 * thread.
 */
package com.telbeto.limekast.views;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.telbeto.limekast.R;
import com.telbeto.limekast.callbacks.BundleEventListener;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.RegistrationClient;

/**
 * User view for kast statistics
 */
public class KastStatistics {
	
	BundleEventListener activity;
	public long messageId;
	public long kastId;
	public Context context;
	public View rootView;
	public Typeface typeface;
	public RegistrationClient coreService = LKApp.instance.settings;
	/**
	 * Retries done in the current opening; show() resets it and loadStatistics stops retrying once
	 * it reaches 10.
	 */
	public int retryCount = 0;
	/**
	 * Read by KastFooter to choose between show and hide, and by scheduleRetry to drop retries
	 * after the panel closes.
	 */
	public boolean statsVisible = false;
	
	public KastStatistics(Context c, View v, long messageId, long kastId)
	{
		this.context = c;
		this.activity = (BundleEventListener) context;
		this.rootView = v;
		this.messageId = messageId;
		this.kastId = kastId;
		// load the font awesome typeface from the assets
		typeface = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
		// Listeners are bound at construction, so a tap anywhere on the panel hides it.
		bindClick();
	}
	
	// bind panel click
	public void bindClick()
	{
		rootView.findViewById(R.id.kaststatistics).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
	}
	
	// set progress bar
	// pbNumber unique progress bar id 1-6
	public void updateProgressBar(int pbNumber, int maxValue, int value, String description, boolean animate)
	{
		// Integer percentage, e.g. value 3 of maxValue 8 gives 300/8 = 37; maxValue must be
		// non-zero, which loadStatistics guarantees by calling this only when sentCount is
		// positive.
		int percent;
		// Each case does the same steps on its own view ids: bar N, its percent label and
		// separator lineN; a pbNumber outside 1 to 6 does nothing.
		switch (pbNumber) {
			case 1: // always shown
				percent = (value * 100) / maxValue;
				((LKTextProgressBar) rootView.findViewById(R.id.ks_pb1)).setText(description);
				if (animate)
					animateProgress(((LKTextProgressBar) rootView.findViewById(R.id.ks_pb1)), percent);
				else
					((LKTextProgressBar) rootView.findViewById(R.id.ks_pb1)).setProgress(percent);
				((TextView) rootView.findViewById(R.id.ks_pb1text)).setText(percent + "%");
				rootView.findViewById(R.id.ks_pb1).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.ks_pb1text).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.line1).setVisibility(View.VISIBLE);
				break;
			case 2: // always shown
				percent = (value * 100) / maxValue;
				((LKTextProgressBar) rootView.findViewById(R.id.ks_pb2)).setText(description);
				if (animate)
					animateProgress(((LKTextProgressBar) rootView.findViewById(R.id.ks_pb2)), percent);
				else
					((LKTextProgressBar) rootView.findViewById(R.id.ks_pb2)).setProgress(percent);
				((TextView) rootView.findViewById(R.id.ks_pb2text)).setText(percent + "%");
				rootView.findViewById(R.id.ks_pb2).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.ks_pb2text).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.line2).setVisibility(View.VISIBLE);
				break;
			case 3:
				percent = (value * 100) / maxValue;
				((LKTextProgressBar) rootView.findViewById(R.id.ks_pb3)).setText(description);
				if (animate)
					animateProgress(((LKTextProgressBar) rootView.findViewById(R.id.ks_pb3)), percent);
				else
					((LKTextProgressBar) rootView.findViewById(R.id.ks_pb3)).setProgress(percent);
				((TextView) rootView.findViewById(R.id.ks_pb3text)).setText(percent + "%");
				rootView.findViewById(R.id.ks_pb3).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.ks_pb3text).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.line3).setVisibility(View.VISIBLE);
				break;
			case 4:
				percent = (value * 100) / maxValue;
				((LKTextProgressBar) rootView.findViewById(R.id.ks_pb4)).setText(description);
				if (animate)
					animateProgress(((LKTextProgressBar) rootView.findViewById(R.id.ks_pb4)), percent);
				else
					((LKTextProgressBar) rootView.findViewById(R.id.ks_pb4)).setProgress(percent);
				((TextView) rootView.findViewById(R.id.ks_pb4text)).setText(percent + "%");
				rootView.findViewById(R.id.ks_pb4).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.ks_pb4text).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.line4).setVisibility(View.VISIBLE);
				break;
			case 5:
				percent = (value * 100) / maxValue;
				((LKTextProgressBar) rootView.findViewById(R.id.ks_pb5)).setText(description);
				if (animate)
					animateProgress(((LKTextProgressBar) rootView.findViewById(R.id.ks_pb5)), percent);
				else
					((LKTextProgressBar) rootView.findViewById(R.id.ks_pb5)).setProgress(percent);
				((TextView) rootView.findViewById(R.id.ks_pb5text)).setText(percent + "%");
				rootView.findViewById(R.id.ks_pb5).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.ks_pb5text).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.line5).setVisibility(View.VISIBLE);
				break;
			case 6:
				percent = (value * 100) / maxValue;
				((LKTextProgressBar) rootView.findViewById(R.id.ks_pb6)).setText(description);
				if (animate)
					animateProgress(((LKTextProgressBar) rootView.findViewById(R.id.ks_pb6)), percent);
				else
					((LKTextProgressBar) rootView.findViewById(R.id.ks_pb6)).setProgress(percent);
				((TextView) rootView.findViewById(R.id.ks_pb6text)).setText(percent + "%");
				rootView.findViewById(R.id.ks_pb6).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.ks_pb6text).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.line6).setVisibility(View.VISIBLE);
				break;
		}
	}
	
	// to animate progress bar value
	public void animateProgress(final LKTextProgressBar bar, final int target) {
		// Runs target*50 ms with 1 ms ticks, e.g. 37% lasts 1850 ms; each tick raises progress by
		// 2 and posts it only while it has not passed target.
		new CountDownTimer(target * 50, 1){
			int progress = 0;

			@Override
			public void onFinish() {
			}

			@Override
			public void onTick(long millisUntilFinished) {
				progress += 2;
				if (progress <= target) {
					// Posts the bar update through a Handler on the current thread's looper rather
					// than setting it directly in the tick.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							bar.setProgress(progress);
						}
					});
				}
			}
		}.start();
	}
	
	// set values for the kast statistics
	public void loadStatistics(boolean animate)
	{
		int sentCount;
		int deliveredCount;
		int readCount;
		int callbackCount;
		int locationViewedCount;
		int infosourceViewedCount;
		@SuppressWarnings("unused")
		int mediaAccessedCount;
		
		// Only the first row for this message is read; with no rows nothing is shown and no retry
		// is scheduled.
		ConfigLoader loader = new ConfigLoader(context);
		Cursor cur = loader.getKastStatistics(this.messageId);
		if (cur.getCount()>0) {
			cur.moveToFirst();
			sentCount = cur.getInt(cur.getColumnIndexOrThrow("SentCount"));
			deliveredCount = cur.getInt(cur.getColumnIndexOrThrow("DeliveredCount"));
			readCount = cur.getInt(cur.getColumnIndexOrThrow("ReadCount"));
			callbackCount = cur.getInt(cur.getColumnIndexOrThrow("CallBackCount"));
			locationViewedCount = cur.getInt(cur.getColumnIndexOrThrow("LocationViewCount"));
			infosourceViewedCount = cur.getInt(cur.getColumnIndexOrThrow("URLViewCount"));
			mediaAccessedCount = cur.getInt(cur.getColumnIndexOrThrow("MediaPlayedCount"));
			// A sent count of zero or less is treated as statistics not yet available from the
			// server.
			if (sentCount<=0) {
				// Below ten retries it keeps the spinner and waits again; at the tenth it hides
				// the spinner and shows a toast.
				if (retryCount<10) {
					rootView.findViewById(R.id.ks_progress).setVisibility(View.VISIBLE);
					// try again later
					scheduleRetry();
				} else {
					rootView.findViewById(R.id.ks_progress).setVisibility(View.GONE);
					coreService.showToast( context.getString(R.string.toast_statunable), Toast.LENGTH_SHORT);
				}
			} else {
				rootView.findViewById(R.id.ks_progress).setVisibility(View.GONE);
				((TextView) rootView.findViewById(R.id.ks_sentcount)).setText(
						context.getResources().getString(R.string.sent) + " : " + sentCount);
				// set line0
				rootView.findViewById(R.id.line0).setVisibility(View.VISIBLE);
				// always shown progress bar 1
				updateProgressBar(1, sentCount, deliveredCount, context.getResources().getString(R.string.delivered) + " : " + deliveredCount, animate);
				// always shown progress bar 2
				updateProgressBar(2, sentCount, readCount, context.getResources().getString(R.string.read) + " : " + readCount, animate);
				// Next free bar slot after the two fixed ones; optional bars fill slots in order,
				// so with no callback number but a location, the location bar takes slot 3.
				int i = 3;
				// show progress bar for callback if required
				String callbackNumber = cur.getString(cur.getColumnIndexOrThrow("CallBackNumber"));
				// The callback bar appears only when the kast has a callback number.
				if (!callbackNumber.isEmpty()) {
					updateProgressBar(i, sentCount, callbackCount, context.getResources().getString(R.string.callback) + " : " + callbackCount, animate);
					i++;
				}
				// The location bar appears only when a latitude is stored.
				if (!cur.getString(cur.getColumnIndexOrThrow("LocationLat")).isEmpty()) {
					// add progress bar for location views
					updateProgressBar(i, sentCount, locationViewedCount, context.getResources().getString(R.string.locviewed) + " : " + locationViewedCount, animate);
					i++;
				}
				// SourceURL is checked for null before the empty test.
				if (cur.getString(cur.getColumnIndexOrThrow("SourceURL"))!=null && 
								!cur.getString(cur.getColumnIndexOrThrow("SourceURL")).isEmpty()) {
					// add progress bars for information sources
					updateProgressBar(i, sentCount, infosourceViewedCount, context.getResources().getString(R.string.infosourceviewed) + " : " + infosourceViewedCount, animate);
					i++;
				}
			}
		}
		// Closed on both the data and the empty path.
		cur.close();
	}
	
	// schedule to check again if we have a statistics load we could display
	public void scheduleRetry()
	{
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// If the panel was hidden or the client is offline, the run does nothing and
				// schedules no further retry; otherwise the counter rises before reloading, and
				// the reload may schedule the next one.
				if (coreService.isConnected() && statsVisible) {
					retryCount++;
					loadStatistics(false);
				}
			}
		}, 5000);		
	}
	
	// set control visible
	// show requires an update progress requests
	public void show()
	{
		// Set before loading so that a retry scheduled by loadStatistics sees the panel as open.
		statsVisible = true;
		// each opening has its own ten retries
		retryCount = 0;
		
		// trigger statistics update for the specific message
		sendStatRequest();
		
		// fill page elements
		loadStatistics(true);
		
		// start animation and set visible
		rootView.findViewById(R.id.kaststatistics).setVisibility(View.VISIBLE);
		// Plays the slide-up animation once the panel is visible.
		rootView.findViewById(R.id.kaststatistics).setAnimation(AnimationUtils.loadAnimation(context, R.anim.statisticsup));
	}
	
	// hide control
	public void hide()
	{
		// start animation
		rootView.findViewById(R.id.kaststatistics).setAnimation(AnimationUtils.loadAnimation(context, R.anim.statisticsdown));
		// INVISIBLE keeps the panel's layout space while it is hidden.
		rootView.findViewById(R.id.kaststatistics).setVisibility(View.INVISIBLE);
		statsVisible = false;
		// The 400 ms delay lets the slide-down animation play before it is cleared.
		clearAnimationDelayed();
	}
	
	// reset animation
	public void reset()
	{
		// clear animation
		rootView.findViewById(R.id.kaststatistics).clearAnimation();
		// Unlike hide, this clears the animation at once and plays none.
		rootView.findViewById(R.id.kaststatistics).setVisibility(View.INVISIBLE);
		statsVisible = false;
	}
	
	// send server request
	public void sendStatRequest()
	{
		// Message type 12 carrying this device's id and the kast id; the same 12 is passed to
		// sendMessage.
		String request = "<lkkast><mtype>12</mtype><deviceid>" + coreService.deviceId + 
				"</deviceid><kastid>" + this.kastId + 
				"</kastid></lkkast>";
		coreService.sendMessage(request, 12, "KAST_STAT", true, "");
	}
	
	// clear the panel animation after a short delay
	public void clearAnimationDelayed()
	{
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Clears the animation set by hide() once its delay has passed.
				rootView.findViewById(R.id.kaststatistics).clearAnimation();
			}
		}, 400);		
	}
	
}
