/*
 * Builds the footer under a kast view: it decides whether the footer appears and wires a
 * statistics toggle, a source-link button and an origin/author label. The constructor only stores
 * the message data and loads the icon typeface, and nothing touches the views until showFooter is
 * called. The statistics button creates a KastStatistics over the same root view and toggles it by
 * that object's statsVisible flag. Opening the source link starts a browser intent and, on
 * success, reports action code 4 through the shared RegistrationClient.
 */
package com.telbeto.limekast.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telbeto.limekast.R;
import com.telbeto.limekast.callbacks.BundleEventListener;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.RegistrationClient;
import com.telbeto.limekast.media.IntroStatusChecker;

public class KastFooter {

	public Typeface typeface;
	public Context context;
	BundleEventListener activity;
	public View rootView;
	public long messageId;
	int statsMode;
	String author = "";
	String infoSource = "";
	/**
	 * Taken from LKApp.instance when the object is created, so LKApp.instance must already be set.
	 */
	public RegistrationClient coreService = LKApp.instance.settings;
	public KastStatistics statistics;
	public long kastId;
	public long campaignId;
	public String originChannels;
	
	public KastFooter(Context c, View v, long messageId, int statsMode, String author, String infoSource, long kastId, long campaignId, String originChannels)
	{
		this.context = c;
		// The context passed in must implement BundleEventListener, or this cast throws
		// ClassCastException.
		this.activity = (BundleEventListener) context;
		this.rootView = v;
		this.messageId = messageId;
		this.infoSource = infoSource;
		this.author = author;
		this.statsMode = statsMode;
		this.kastId = kastId;
		this.campaignId = campaignId;
		this.originChannels = originChannels;
		// load the font awesome typeface from the assets
		typeface = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
	}
	// show footer only if required
	public boolean showFooter()
	{
		boolean result = true;
		// The footer stays hidden only when statsMode is 0 and both infoSource and author are
		// empty; originChannels is not part of this test.
		if (statsMode==0 && infoSource.isEmpty() && author.isEmpty()) {
			result = false; // don't display footer
		} else {
			rootView.findViewById(R.id.kast_footer).setVisibility(View.VISIBLE);
			if (statsMode!=0) {
				rootView.findViewById(R.id.kf_statistics).setVisibility(View.VISIBLE);
				// load font awesome font compatible with the button
				((Button) rootView.findViewById(R.id.kf_statistics)).setTypeface(typeface);
				// Created only when statsMode is non-zero, so statistics stays null otherwise.
				statistics = new KastStatistics(this.context, this.rootView, this.messageId, this.kastId);
				rootView.findViewById(R.id.kf_statistics).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Toggles the panel: the first tap shows it, the next hides it, based on
						// the flag KastStatistics keeps.
						if (!statistics.statsVisible) {
							statistics.show();
						} else {
							statistics.hide();
						}
					}
				});
			}
			
			if (!this.infoSource.isEmpty()) {
				rootView.findViewById(R.id.kf_infosource).setVisibility(View.VISIBLE);
				((Button) rootView.findViewById(R.id.kf_infosource)).setTypeface(typeface);
				rootView.findViewById(R.id.kf_infosource).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
						    Intent intent = new Intent();
						    intent.setAction(Intent.ACTION_VIEW);
						    intent.addCategory(Intent.CATEGORY_BROWSABLE);
						    if (!infoSource.startsWith("http://") && !infoSource.startsWith("https://"))
						    	infoSource = "http://" + infoSource;
							intent.setData(Uri.parse(infoSource));
							context.startActivity(intent);
							// log this action for statistics usage
							coreService.reportKastAction(4,kastId,campaignId);
						} catch (Exception e) {
							e.getMessage();
							// Any exception from parsing or from starting the activity, such as no
							// app to handle the link, ends here and only shows a short toast.
							coreService.showToast(context.getString(R.string.toast_notopenurl), Toast.LENGTH_SHORT);
						}					
					}
				});
			}
			// display origin channel if not empty, then author
			String kastedBy = "";
			if (!this.originChannels.isEmpty()) {
				// originChannels is comma separated; for "chanA,userB" the label shows "Origin
				// Channel: chanA", and the tap handler below uses "userB".
				kastedBy = "Origin Channel: " + this.originChannels.split(",")[0];
				((TextView) rootView.findViewById(R.id.kf_kastedby)).setTextColor(Color.BLUE);
				rootView.findViewById(R.id.kf_kastedby).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Sets the app-wide userName to the second comma part before running the
						// intro status check.
						LKApp.instance.userName = originChannels.split(",")[1];
						new IntroStatusChecker(context).check();
					}
				});
			}
			if (!this.author.isEmpty()) {
				// The author goes on its own line after the origin, e.g. "Origin Channel:
				// chanA\nBy Someone", or alone as "By Someone".
				if (kastedBy.isEmpty())
					kastedBy += "By " + this.author;
				else
					kastedBy += "\nBy " + this.author;
			}
			// With neither origin nor author, the label stays in its layout default state.
			if (!kastedBy.isEmpty()) {
				rootView.findViewById(R.id.kf_kastedby).setVisibility(View.VISIBLE);
				((TextView) rootView.findViewById(R.id.kf_kastedby)).setText(kastedBy);
			}
		}
		// True means the footer container was made visible.
		return result;
	}
	
}
