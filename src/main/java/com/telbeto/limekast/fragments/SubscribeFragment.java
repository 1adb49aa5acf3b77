/*
 * Shows one channel's profile and runs its subscribe, unsubscribe and delete actions, using the
 * fragment arguments together with the locally stored channel row that ConfigLoader returns for
 * serverChannelID. populateView builds the header, the button label, the requirement icons and,
 * for callers from ChannelViewActivity, the notification, auto-delete, radius and group-filter
 * settings from that row. A button press goes to SubscribeAction.performSubscribeAction. It either
 * confirms removal of a stored channel, or gathers missing mobile, location or email details
 * through SubscriptionFlow, then a password and an intro, and ends in sendSubscriptionRequest.
 * That method writes the lkkast XML message and sends it through kastCore.sendMessage.
 * onActivityResult and onVerificationResult refresh the view and retry the subscription. The
 * fields channelCursor, channelId, subscribed, introText and the needs flags carry state between
 * these steps.
 */
package com.telbeto.limekast.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.telbeto.limekast.R;
import com.telbeto.limekast.adapters.SubscriptionFilterAdapter;
import com.telbeto.limekast.activities.HomeActivity;
import com.telbeto.limekast.activities.MapsActivity;
import com.telbeto.limekast.activities.base.BaseActivity;
import com.telbeto.limekast.dialogs.GroupSelectDialog;
import com.telbeto.limekast.download.DownloadItem;
import com.telbeto.limekast.download.DownloadManager;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.RegistrationClient;
import com.telbeto.limekast.callbacks.ProfileCallback;
import com.telbeto.limekast.media.ChatMediaManager;
import com.telbeto.limekast.media.SubscriptionFlow;
import com.telbeto.limekast.views.ChannelStatsView;
import com.joanzapata.iconify.widget.IconTextView;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements ProfileCallback so that SubscriptionFlow can report back through
 * onVerificationResult. selfRef is the instance handed to that flow.
 */
public class SubscribeFragment extends Fragment implements ProfileCallback {

    /**
     * Assigned in onCreate from LKApp.instance.settings. It supplies connection state, the
     * verification, location and email status fields, the busy indicator, toasts and sendMessage.
     */
    public RegistrationClient kastCore;
    /**
     * Local row _id of the channel. populateView reads it from the cursor, or
     * sendSubscriptionRequest sets it from insertChannel. It is the key for every settings write
     * and for the media folder paths.
     */
    public long channelId;
    /**
     * Holds this, set in onCreate, so that the anonymous dialog listeners can pass the fragment to
     * SubscriptionFlow as both of its callback arguments.
     */
    public SubscribeFragment selfRef;
    /**
     * sendSubscriptionRequest sets this to true after inserting a new row. While it is true,
     * populateView and performSubscribeAction take the not-stored branch even though the cursor
     * now has a row.
     */
    public boolean subscribed = false;
    /**
     * Gates the channel icon click that opens the inbox. It is written only through
     * setCanOpenInbox.
     */
    public boolean canOpenInbox = false;
    /**
     * Holds the URL-encoded intro text from subscribeWithIntro, which is placed inside the intro
     * element of the mtype 14 message. It stays empty when the channel asks for no intro.
     */
    public String introText = "";
    public Typeface iconTypeface;
    /**
     * Created in onCreate. It serves the channel row queries and every per-channel setting update
     * made by the listeners below.
     */
    ConfigLoader channelStore;
    /**
     * Owned by this fragment. populateView and performSubscribeAction close it and reopen it, and
     * onDestroy closes it. When it has rows it sits on the first row.
     */
    Cursor channelCursor;
    Button subscribeButton;
    ChatMediaManager iconLoader;
    View rootView;

    /**
     * The three needs flags are reset at the start of each performSubscribeAction and read later
     * by the OK handler of the requirements dialog. That is why they are fields rather than
     * locals.
     */
    boolean needsLocation = false;
    boolean needsMobile = false;
    boolean needsEmail = false;

    /**
     * Stays null until setupGroupFilter runs for a channel with groups. toggleSubscriptionList
     * dereferences it, which is why the toggle listener is attached only in that branch.
     */
    LinearLayout subscriptionContainer = null;
    /**
     * Created lazily and reused by sendSubscriptionRequest. filterReceiver dismisses it once the
     * filter reply arrives.
     */
    private ProgressDialog loadingDialog = null;

    /**
     * Receives the "LK.SUB.FILTER.UPDATE" broadcast after requestSubscriptionFilter registers it.
     * On receipt it replaces the loading dialog with a group selection dialog.
     */
    BroadcastReceiver filterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The dialog can be null, or already dismissed if the user cancelled it, so both
            // checks guard the dismiss call.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            // serverChannelID defaults to 0 when the argument is absent. groupalias is passed
            // through as given.
            GroupSelectDialog groupDialog = new GroupSelectDialog(getActivity(), getArguments().getLong("serverChannelID", 0L), getArguments().getString("groupalias"));
            // Clicking in the group dialog is the path that leaves this screen: the dialog is
            // dismissed and returnToHome clears the task.
            groupDialog.show(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    returnToHome();
                }
            });
        }
    };

    /**
     * The receiver is registered before the request is sent, so a reply cannot arrive before
     * anything is listening. It stays registered until onDestroy.
     */
    void requestSubscriptionFilter() {
        getActivity().registerReceiver(filterReceiver, new IntentFilter("LK.SUB.FILTER.UPDATE"));

        // For a channel with server id 42, this produces
        // "<lkkast><mtype>39</mtype><deviceid>…</deviceid><channelid>42</channelid></lkkast>".
        String msgPart = "<lkkast><mtype>39</mtype><deviceid>" + LKApp.instance.settings.deviceId + "</deviceid><channelid>" + getArguments().getLong("serverChannelID") + "</channelid></lkkast>";
        // The key carries the channel id, for example "FilterRequest42", so that requests for
        // different channels get different keys.
        String msgKey = "FilterRequest" + getArguments().getLong("serverChannelID");
        LKApp.instance.settings.sendMessage(msgPart, 39, msgKey, false, "");
    }

    /**
     * Runs from onCreateView and again after every returning activity or verification callback. It
     * therefore closes the previous cursor before querying again, and it re-attaches the listeners
     * each time.
     */
    public void populateView(final View view) {
        if (channelCursor != null)
            channelCursor.close();
        // The cursor is empty when the channel is not stored locally, and that empty case selects
        // the join branch below.
        channelCursor = channelStore.getChannelByServerId(getArguments().getLong("serverChannelID"));
        ((TextView) view.findViewById(R.id.f_sub_channelitle)).setText(getArguments().getString("channelName"));
        ((TextView) view.findViewById(R.id.f_sub_channeldesc)).setText(getArguments().getString("channelDescription"));

        // moveToFirst is called only for a non-empty cursor. Every column read below sits behind
        // the same count check.
        if (channelCursor.getCount() > 0) {
            channelCursor.moveToFirst();
        }

        // A stored row with subscribed still false is treated as an existing subscription. An
        // empty cursor, or a row this fragment has just inserted, shows the join labels instead.
        if (channelCursor.getCount() != 0 && !subscribed) {
            channelId = channelCursor.getLong(channelCursor.getColumnIndexOrThrow("_id"));
            String channelImage = channelCursor.getString(channelCursor.getColumnIndexOrThrow("ChannelLogo"));
            subscribeButton.setVisibility(View.VISIBLE);

            // Both app-code branches hide the button for ChannelType 0 or 1 when
            // SubscApprovalStatus is not 2. The non-LIMEKAST branch also hides it when
            // MandatorySubType is 2. Status 2 keeps the button visible in both branches.
            if (getActivity().getString(R.string.config_appcode).equals("LIMEKAST") && channelCursor.getInt(channelCursor.getColumnIndexOrThrow("SubscApprovalStatus")) != 2) {
                if (channelCursor.getInt(channelCursor.getColumnIndexOrThrow("ChannelType")) == 1 || channelCursor.getInt(channelCursor.getColumnIndexOrThrow("ChannelType")) == 0)
                    subscribeButton.setVisibility(View.GONE);
            } else {
                if (channelCursor.getInt(channelCursor.getColumnIndexOrThrow("SubscApprovalStatus")) != 2) {
                    if (channelCursor.getInt(channelCursor.getColumnIndexOrThrow("ChannelType")) == 1 || channelCursor.getInt(channelCursor.getColumnIndexOrThrow("ChannelType")) == 0)
                        subscribeButton.setVisibility(View.GONE);
                    else if (channelCursor.getInt(channelCursor.getColumnIndexOrThrow("MandatorySubType")) == 2)
                        subscribeButton.setVisibility(View.GONE);
                }
            }

            // A logo named after the row id, for example "icon17.png" for channelId 17, is looked
            // for under filesDir/LK/17/. If the file is present it is loaded through iconLoader.
            // Otherwise, and for any other logo name, Glide fetches channelIconURL, but only when
            // that URL is non-empty and kastCore reports a connection.
            if (channelImage.equals("icon" + Long.toString(channelId) + ".png")) {
                File imgFile = new File(view.getContext().getFilesDir() + "/LK/" + Long.toString(channelId) + "/" + channelImage);
                if (imgFile.exists())
                    iconLoader.loadCachedImage((ImageView) view.findViewById(R.id.f_sub_channelicon), Long.toString(channelId), channelImage);
                else if (!getArguments().getString("channelIconURL").isEmpty() && kastCore.isConnected())
                    Glide.with(this).load(getArguments().getString("channelIconURL")).into((ImageView) view.findViewById(R.id.f_sub_channelicon));

            } else if (!getArguments().getString("channelIconURL").isEmpty() && kastCore.isConnected())
                Glide.with(this).load(getArguments().getString("channelIconURL")).into((ImageView) view.findViewById(R.id.f_sub_channelicon));


            // The label follows SubscApprovalStatus. Status 0 shows subsc_waiting in blue, status
            // 2 or 3 shows delete_channel in red, and any other value shows subsc_unsubscribe in
            // red. Status 0 leaves canOpenInbox unchanged.
            if (channelCursor.getInt(channelCursor.getColumnIndexOrThrow("SubscApprovalStatus")) == 0) {
                ((Button) view.findViewById(R.id.f_sub_subscribeunsubscribe)).setText(getString(R.string.subsc_waiting));
                ((Button) view.findViewById(R.id.f_sub_subscribeunsubscribe)).setTextColor(Color.BLUE);
            } else if (channelCursor.getInt(channelCursor.getColumnIndexOrThrow("SubscApprovalStatus")) == 2 || channelCursor.getInt(channelCursor.getColumnIndexOrThrow("SubscApprovalStatus")) == 3) {
                ((Button) view.findViewById(R.id.f_sub_subscribeunsubscribe)).setText(getString(R.string.delete_channel));
                ((Button) view.findViewById(R.id.f_sub_subscribeunsubscribe)).setTextColor(Color.RED);
                // This re-shows the button for status 2 or 3. For example, with status 3 and
                // ChannelType 1, the button is hidden above and made visible here.
                view.findViewById(R.id.f_sub_subscribeunsubscribe).setVisibility(View.VISIBLE);
                // setCanOpenInbox can still turn this into false for ChannelType 6 or 7.
                setCanOpenInbox(true);
            } else {
                ((Button) view.findViewById(R.id.f_sub_subscribeunsubscribe)).setText(getString(R.string.subsc_unsubscribe));
                ((Button) view.findViewById(R.id.f_sub_subscribeunsubscribe)).setTextColor(Color.RED);
                setCanOpenInbox(true);
            }

            // Settings and the group filter open only when the caller is ChannelViewActivity, the
            // status is neither 2 nor 3, and the stored ChannelType is not 6. Every other
            // combination hides them. The equals call is made on the literal, so a missing
            // requestFrom simply means false here.
            if ("ChannelViewActivity".equals(getArguments().getString("requestFrom")) && channelCursor.getInt(channelCursor.getColumnIndexOrThrow("SubscApprovalStatus")) != 2 && channelCursor.getInt(channelCursor.getColumnIndexOrThrow("SubscApprovalStatus")) != 3 && channelCursor.getInt(channelCursor.getColumnIndex("ChannelType")) != 6) {
                setupChannelSettings(true);
                setupGroupFilter(true);
            } else {
                setupChannelSettings(false);
                setupGroupFilter(false);
            }
        } else {
            // Not-stored path. The icon comes only from channelIconURL, with Glide told to skip
            // its memory cache, and nothing is loaded while offline.
            if (!getArguments().getString("channelIconURL").isEmpty()) {
                if (kastCore.isConnected())
                    Glide.with(this).load(getArguments().getString("channelIconURL")).skipMemoryCache(true).into((ImageView) view.findViewById(R.id.f_sub_channelicon));
            }

            // SubsApprRequired 1 shows subsc_sendreq; any other value shows subsc_subscribe. Both
            // are black.
            if (getArguments().getInt("SubsApprRequired") == 1) {
                ((Button) view.findViewById(R.id.f_sub_subscribeunsubscribe)).setText(getString(R.string.subsc_sendreq));
                ((Button) view.findViewById(R.id.f_sub_subscribeunsubscribe)).setTextColor(Color.BLACK);
            } else {
                ((Button) view.findViewById(R.id.f_sub_subscribeunsubscribe)).setText(getString(R.string.subsc_subscribe));
                ((Button) view.findViewById(R.id.f_sub_subscribeunsubscribe)).setTextColor(Color.BLACK);
            }

        }

        ((TextView) view.findViewById(R.id.f_sub_channehandle)).setText(getArguments().getString("channelHandle"));

        ((TextView) view.findViewById(R.id.f_sub_usericon)).setTypeface(iconTypeface);

        ((TextView) view.findViewById(R.id.f_sub_channecat)).setText(getArguments().getString("channelcategory"));

        // When hsc is 1, three barcode glyphs replace the subscriber number. Otherwise
        // subscriberCount is shown, and it reads 0 when that argument is absent.
        if (getArguments().getInt("hsc") == 1) {
            ((IconTextView) view.findViewById(R.id.f_sub_subscribercount)).setTypeface(iconTypeface);
            ((IconTextView) view.findViewById(R.id.f_sub_subscribercount)).setText("{fa-barcode}{fa-barcode}{fa-barcode}");
        } else
            ((IconTextView) view.findViewById(R.id.f_sub_subscribercount)).setText(Integer.toString(getArguments().getInt("subscriberCount")));

        // Here equals is called on requestFrom itself, so this line needs that argument to be
        // present. Search mode 2 also hides the count and its icon.
        if (getArguments().getString("requestFrom").equals("ChannelViewActivity") || kastCore.searchMode == 2) {
            view.findViewById(R.id.f_sub_subscribercount).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.f_sub_usericon).setVisibility(View.INVISIBLE);
        }

        // For ChannelType 7 opened from ChannelViewActivity, the count hidden just above is shown
        // again as a local record count, for example "12 Records".
        if (getArguments().getString("requestFrom").equals("ChannelViewActivity") && getArguments().getInt("ChannelType") == 7) {
            view.findViewById(R.id.f_sub_subscribercount).setVisibility(View.VISIBLE);
            ((IconTextView) view.findViewById(R.id.f_sub_subscribercount)).setText(channelStore.getRecordCount(getArguments().getLong("serverChannelID")) + " Records");
        }

        // Five icon slots are filled from left to right in a fixed flag order. position advances
        // after each used slot. For example, with only isPWD and islocr set, the lock goes to slot
        // 1 and the marker to slot 2.
        List<IconTextView> childs = new ArrayList<IconTextView>();
        childs.add(0, (IconTextView) view.findViewById(R.id.f_sub_aicon1));
        childs.add(1, (IconTextView) view.findViewById(R.id.f_sub_aicon2));
        childs.add(2, (IconTextView) view.findViewById(R.id.f_sub_aicon3));
        childs.add(3, (IconTextView) view.findViewById(R.id.f_sub_aicon4));
        childs.add(4, (IconTextView) view.findViewById(R.id.f_sub_aicon5));

        int position = 0;

        // The mobile flag also reveals a separate text line. Each icon's click shows a short toast
        // explaining the requirement.
        if (getArguments().getInt("isMobileVerifcationRequired") == 1) {
            view.findViewById(R.id.f_sub_mobileveriftext).setVisibility(View.VISIBLE);
            childs.get(position).setText("{fa-tablet}");
            childs.get(position).setVisibility(View.VISIBLE);
            childs.get(position).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            childs.get(position++).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    kastCore.showToast("Mobile Number will be shared to channel admin on subscription", Toast.LENGTH_SHORT);
                }
            });
        }

        if (getArguments().getInt("isPWD") == 1) {
            childs.get(position).setText("{fa-lock}");
            childs.get(position).setVisibility(View.VISIBLE);
            childs.get(position).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            childs.get(position++).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    kastCore.showToast("Requires password to subscribe", Toast.LENGTH_SHORT);
                }
            });
        }

        if (getArguments().getInt("SubsApprRequired") == 1) {
            childs.get(position).setText("{fa-check-square}");
            childs.get(position).setVisibility(View.VISIBLE);
            childs.get(position).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            childs.get(position++).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    kastCore.showToast("Channel subscription is on approval based", Toast.LENGTH_SHORT);
                }
            });
        }

        if (getArguments().getInt("islocr") == 1) {
            childs.get(position).setText("{fa-map-marker}");
            childs.get(position).setVisibility(View.VISIBLE);
            childs.get(position).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            childs.get(position++).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    kastCore.showToast("Your location will be shared to channel admin on subscription", Toast.LENGTH_SHORT);
                }
            });
        }

        // Email is the last flag, so the slot it takes is not followed by a position increment.
        if (getArguments().getInt("isEmailReq") == 1) {
            childs.get(position).setText("{fa-envelope}");
            childs.get(position).setVisibility(View.VISIBLE);
            childs.get(position).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            childs.get(position).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    kastCore.showToast("Your Email will be shared to channel admin on subscription", Toast.LENGTH_SHORT);
                }
            });
        }

        // This empties only the local list. The slot views keep the text, visibility and listeners
        // set above.
        childs.clear();
    }

    /**
     * ChannelType 6 or 7 from the arguments forces the flag to false whatever bOpen is.
     */
    public void setCanOpenInbox(boolean bOpen) {
        canOpenInbox = bOpen;
        if (getArguments().getInt("ChannelType") == 7 || getArguments().getInt("ChannelType") == 6) canOpenInbox = false;
    }

    /**
     * Request code 1 comes from the map screen started in setupChannelSettings and only refreshes
     * the view. Codes 10 and 12 also refresh, then retry the subscription once locationStatus is 1
     * or emailVerified is true.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            populateView(rootView);
        } else if (requestCode == 10) {
            populateView(rootView);

            if (kastCore.locationStatus == 1) {
                new SubscribeAction().performSubscribeAction();

                // Outside the LIMEKAST app code, the channel list is refreshed on a background
                // thread after the retry is started.
                if (!getActivity().getString(R.string.config_appcode).equals("LIMEKAST")) {
                    new Thread(new Runnable() {
                        public void run() {
                            new ConfigLoader(getActivity()).refreshChannels();
                        }
                    }).start();
                }
            }
        } else if (requestCode == 12) {
            populateView(rootView);

            if (kastCore.emailVerified)
                new SubscribeAction().performSubscribeAction();
        }
    }

    /**
     * ProfileCallback entry used by SubscriptionFlow. true refreshes the view and runs the
     * subscribe path again. false does nothing, so the busy state set by performSubscribeAction is
     * not cleared here.
     */
    @Override
    public void onVerificationResult(boolean newSub) {
        if (newSub) {
            populateView(rootView);
            new SubscribeAction().performSubscribeAction();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * These fields must be ready before onCreateView, because populateView reads channelStore,
     * kastCore and iconTypeface. The Font Awesome asset draws the glyph texts used in this screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        channelStore = new ConfigLoader(getActivity());
        kastCore = LKApp.instance.settings;
        selfRef = this;
        iconTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");
    }

    /**
     * subscribeButton must be assigned before populateView runs, because populateView changes its
     * visibility.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.fragment_subscribe, container, false);
        } catch (Exception ex) {
            ex.getMessage();
        }

        iconLoader = new ChatMediaManager(rootView.getContext());
        subscribeButton = ((Button) rootView.findViewById(R.id.f_sub_subscribeunsubscribe));
        subscribeButton.setOnClickListener(new SubscribeAction());

        populateView(rootView);
        // Moves the initial focus to the icon instead of any focusable field in the layout.
        View channelIcon = rootView.findViewById(R.id.f_sub_channelicon);
        channelIcon.setFocusable(true);
        channelIcon.setFocusableInTouchMode(true);
        channelIcon.requestFocus();

        // Opens the inbox in HomeActivity with CLEAR_TOP, passing the server id, the local
        // channelId and the name. The click is ignored while canOpenInbox is false.
        rootView.findViewById(R.id.f_sub_channelicon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canOpenInbox) {
                    Intent intent = new Intent(getActivity(), HomeActivity.class);
                    intent.putExtra("FragmentToPlace", "KastInbox");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("channelServerID", getArguments().getLong("serverChannelID"));
                    intent.putExtra("channelID", channelId);
                    intent.putExtra("channelName", getArguments().getString("channelName"));
                    startActivity(intent);
                }
            }
        });

        return rootView;
    }

    /**
     * Unregistering a receiver that requestSubscriptionFilter never registered throws
     * IllegalArgumentException. The catch covers that case, because most visits never send a
     * filter request.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (channelCursor != null)
            channelCursor.close();
        try {
            getActivity().unregisterReceiver(filterReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * NEW_TASK together with CLEAR_TASK drops the whole back stack before HomeActivity opens on
     * the subscribed list. finish then ends the hosting activity.
     */
    void returnToHome() {
        Intent intent = new Intent(getActivity(), HomeActivity.class);
        intent.putExtra("FragmentToPlace", "SubscribedChannel");
        intent.putExtra("ChannelType", getArguments().getInt("ChannelType"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Any state other than GONE, including INVISIBLE, counts as shown and collapses. The glyph
     * label swaps between collapse_font and expand_font.
     */
    void toggleSubscriptionList(View btn) {
        if (subscriptionContainer.getVisibility() == View.GONE) {
            ((Button) btn).setText(R.string.collapse_font);
            subscriptionContainer.setVisibility(View.VISIBLE);
        } else {
            ((Button) btn).setText(R.string.expand_font);
            subscriptionContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Same toggle rule as the subscription list, applied to the settings layout.
     */
    void toggleChannelSettings(View btn) {
        View settingsView = rootView.findViewById(R.id.f_sub_channelsettinglayout);
        if (settingsView.getVisibility() == View.GONE) {
            settingsView.setVisibility(View.VISIBLE);
            ((Button) btn).setText(R.string.collapse_font);
        } else {
            settingsView.setVisibility(View.GONE);
            ((Button) btn).setText(R.string.expand_font);
        }
    }

    /**
     * The parameter hides the field of the same name. The section is shown only when the parameter
     * is true and hasgroups is 1.
     */
    void setupGroupFilter(boolean subscribed) {
        ((Button) rootView.findViewById(R.id.subscriptionToggleBtn)).setTypeface(iconTypeface);

        if (subscribed && getArguments().getInt("hasgroups") == 1) {
            ((TextView) rootView.findViewById(R.id.subscriptionFilterTxtv)).setText(getArguments().getString("groupalias"));

            // A missing or empty groupalias leaves the text empty, and in that case the
            // subscription_title string is used instead.
            if (((TextView) rootView.findViewById(R.id.subscriptionFilterTxtv)).getText().toString().isEmpty())
                ((TextView) rootView.findViewById(R.id.subscriptionFilterTxtv)).setText(R.string.subscription_title);

            rootView.findViewById(R.id.SubscriptionFilters).setVisibility(View.VISIBLE);
            subscriptionContainer = (LinearLayout) rootView.findViewById(R.id.subscriptionContainer);

            rootView.findViewById(R.id.subscriptionToggleBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleSubscriptionList(view);
                }
            });

            // The adapter fills subscriptionContainer with the filter entries for this server
            // channel.
            new SubscriptionFilterAdapter(getActivity(), getArguments().getLong("serverChannelID", 0L), subscriptionContainer).load();
        } else {
            rootView.findViewById(R.id.SubscriptionFilters).setVisibility(View.GONE);
        }
    }

    /**
     * Everything is hidden first and then revealed. Types 3 to 6 get only the notify and mute
     * boxes and then clear the parameter, which skips the full block. Any other type gets notify,
     * mute, auto-join, auto-delete, radius and stats.
     */
    public void setupChannelSettings(boolean subscribed) {
        rootView.findViewById(R.id.f_sub_channelsettinglayout).setVisibility(View.GONE);
        rootView.findViewById(R.id.f_sub_chansetting).setVisibility(View.GONE);
        rootView.findViewById(R.id.settings_toggleBtn).setVisibility(View.GONE);

        ((Button) rootView.findViewById(R.id.settings_toggleBtn)).setTypeface(iconTypeface);

        rootView.findViewById(R.id.settings_toggleBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleChannelSettings(view);
            }
        });

        // Example: ChannelType 4 takes this block, while ChannelType 2 falls through to the full
        // block below.
        if (subscribed && (channelCursor.getInt(channelCursor.getColumnIndexOrThrow("ChannelType")) == 3 ||
                channelCursor.getInt(channelCursor.getColumnIndexOrThrow("ChannelType")) == 4 ||
                channelCursor.getInt(channelCursor.getColumnIndexOrThrow("ChannelType")) == 5 ||
                channelCursor.getInt(channelCursor.getColumnIndexOrThrow("ChannelType")) == 6)) {

            rootView.findViewById(R.id.f_sub_chansetting).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.f_sub_channelsettinglayout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.settings_toggleBtn).setVisibility(View.VISIBLE);

            final CheckBox box = (CheckBox) rootView.findViewById(R.id.channelnotify);
            final CheckBox mute = (CheckBox) rootView.findViewById(R.id.channelmute);

            //notify
            box.setVisibility(View.VISIBLE);
            // The mute box is usable only while notifications are on, both at load time and in the
            // listener below.
            if (channelCursor.getInt(channelCursor.getColumnIndexOrThrow("IsEnabledNotification")) == 1) {
                box.setChecked(true);
                mute.setEnabled(true);
            } else {
                box.setChecked(false);
                mute.setEnabled(false);
            }

            // Setting the listener to null first replaces any listener left by an earlier
            // populateView. The new listener writes 1 or 0 to the row keyed by channelId.
            box.setOnCheckedChangeListener(null);
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton b, boolean checked) {
                    mute.setEnabled(checked);
                    channelStore.setNotificationEnabled(channelId, checked ? 1 : 0);
                }
            });

            // mute
            mute.setVisibility(View.VISIBLE);
            if (channelCursor.getInt(channelCursor.getColumnIndexOrThrow("IsNotificationMute")) == 1)
                mute.setChecked(true);
            else
                mute.setChecked(false);

            mute.setOnCheckedChangeListener(null);

            mute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton b, boolean checked) {
                    channelStore.setNotificationMute(channelId, checked ? 1 : 0);
                }
            });

            rootView.findViewById(R.id.autodeletelo).setVisibility(View.GONE);
            rootView.findViewById(R.id.f_sub_gdautojoinlo).setVisibility(View.GONE);
            rootView.findViewById(R.id.loc_setting).setVisibility(View.GONE);
            // Clearing the parameter here stops the full settings block below from also running
            // for these types.
            subscribed = false;
        }

        if (subscribed) {
            rootView.findViewById(R.id.f_sub_chansetting).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.f_sub_channelsettinglayout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.settings_toggleBtn).setVisibility(View.VISIBLE);

            final CheckBox box = (CheckBox) rootView.findViewById(R.id.channelnotify);
            final CheckBox mute = (CheckBox) rootView.findViewById(R.id.channelmute);

            // Only the full block applies the radiobutton_s drawable to the notify box.
            box.setButtonDrawable(R.drawable.radiobutton_s);

            //notify
            box.setVisibility(View.VISIBLE);
            if (channelCursor.getInt(channelCursor.getColumnIndexOrThrow("IsEnabledNotification")) == 1) {
                box.setChecked(true);
                mute.setEnabled(true);
            } else {
                box.setChecked(false);
                mute.setEnabled(false);
            }

            box.setOnCheckedChangeListener(null);
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton b, boolean checked) {
                    mute.setEnabled(checked);
                    channelStore.setNotificationEnabled(channelId, checked ? 1 : 0);
                }
            });

            // mute
            mute.setVisibility(View.VISIBLE);
            if (channelCursor.getInt(channelCursor.getColumnIndexOrThrow("IsNotificationMute")) == 1)
                mute.setChecked(true);
            else
                mute.setChecked(false);

            mute.setOnCheckedChangeListener(null);

            mute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton b, boolean checked) {
                    channelStore.setNotificationMute(channelId, checked ? 1 : 0);
                }
            });

            // The auto-join row appears only when config_enablechat is "1". Toggling it stores 1
            // or 0 locally and sends an mtype 24 message with that status under the key
            // AUTOJOIN_GD, passing true where the other sends here pass false.
            if (getString(R.string.config_enablechat).equals("1")) {
                rootView.findViewById(R.id.f_sub_gdautojoinlo).setVisibility(View.VISIBLE);
                CheckBox autojoingd = (CheckBox) rootView.findViewById(R.id.autojoingd);
                autojoingd.setButtonDrawable(R.drawable.radiobutton_s);

                if (channelCursor.getInt(channelCursor.getColumnIndexOrThrow("AutoJoinOnGroupDiss")) == 1)
                    autojoingd.setChecked(true);
                else
                    autojoingd.setChecked(false);

                autojoingd.setOnCheckedChangeListener(null);
                autojoingd.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        int autoJoin = b ? 1 : 0;
                        channelStore.setAutoJoinGroupDiscussion(channelId, autoJoin);

                        long serverChannelID = getArguments().getLong("serverChannelID");
                        String msgPart = "<lkkast><mtype>24</mtype><deviceid>" + kastCore.deviceId + "</deviceid><channelid>" + serverChannelID + "</channelid><status>" + autoJoin + "</status></lkkast>";
                        kastCore.sendMessage(msgPart, 24, "AUTOJOIN_GD", true, "");
                    }
                });
            }

            // auto delete
            CheckBox autodelete = (CheckBox) rootView.findViewById(R.id.autodelete);
            // When HasAutoDeleteKast is 1, this checks the box, enables the day field and the
            // unread box, fills in AutoDeleteDays, and checks unread when AutoDeleteIncludeUnRead
            // is 1. Otherwise the widgets keep their layout defaults.
            if (channelCursor.getInt(channelCursor.getColumnIndexOrThrow("HasAutoDeleteKast")) == 1) {
                autodelete.setChecked(true);
                rootView.findViewById(R.id.autodelday).setEnabled(true);
                rootView.findViewById(R.id.autodeleteunread).setEnabled(true);
                ((EditText) rootView.findViewById(R.id.autodelday)).setText(channelCursor.getString(channelCursor.getColumnIndexOrThrow("AutoDeleteDays")));

                if (channelCursor.getInt(channelCursor.getColumnIndexOrThrow("AutoDeleteIncludeUnRead")) == 1)
                    ((CheckBox) rootView.findViewById(R.id.autodeleteunread)).setChecked(true);
            }

            autodelete.setOnCheckedChangeListener(null);
            // The day field and the unread box follow the checkbox state, and the flag is stored
            // as 1 or 0.
            autodelete.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        rootView.findViewById(R.id.autodelday).setEnabled(true);
                        rootView.findViewById(R.id.autodeleteunread).setEnabled(true);
                    } else {
                        rootView.findViewById(R.id.autodelday).setEnabled(false);
                        rootView.findViewById(R.id.autodeleteunread).setEnabled(false);
                    }

                    channelStore.setAutoDelete(channelId, b ? 1 : 0);
                }
            });

            CheckBox deleteunread = (CheckBox) rootView.findViewById(R.id.autodeleteunread);
            deleteunread.setOnCheckedChangeListener(null);
            deleteunread.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    channelStore.setAutoDeleteIncludeUnread(channelId, b ? 1 : 0);
                }
            });

            // Runs on every key event reaching the field and saves each time. Empty text or 0
            // gives a toast and stores 30 days, and "7" stores 7. Text that is not a valid int
            // makes parseInt throw NumberFormatException. Returning false lets the field still
            // handle the key.
            rootView.findViewById(R.id.autodelday).setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int i, KeyEvent keyEvent) {
                    if (((EditText) view).getText().toString().isEmpty() || Integer.parseInt(((EditText) view).getText().toString()) == 0) {
                        kastCore.showToast("days should be 1 or more days, otherwise will set to 30 days", Toast.LENGTH_SHORT);
                        channelStore.setAutoDeleteDays(channelId, 30);
                    } else {
                        channelStore.setAutoDeleteDays(channelId, Integer.parseInt(((EditText) view).getText().toString()));
                    }
                    return false;
                }
            });

            // The radius controls appear only when both isLocationReq and KastReceiveByUserSetting
            // are 1. The slider runs from 0 to 100.
            if (channelCursor.getInt(channelCursor.getColumnIndexOrThrow("isLocationReq")) == 1 &&
                    channelCursor.getInt(channelCursor.getColumnIndexOrThrow("KastReceiveByUserSetting")) == 1) {
                rootView.findViewById(R.id.loc_setting).setVisibility(View.VISIBLE);

                final SeekBar kastradius = (SeekBar) rootView.findViewById(R.id.loc_seekbar);
                kastradius.setMax(100);

                final TextView kastradiusvalue = (TextView) rootView.findViewById(R.id.loc_seektext);

                kastradius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {}

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    // Saving happens only when the drag ends. Progress 0 is raised to 1, so 0
                    // shows "1 KM" and 25 shows "25 KM". The server id is read from whatever
                    // channelCursor the field holds at that moment. The value is stored locally
                    // and sent as mtype 21 under the key MILE_RANGE.
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        Long serverChannelID = channelCursor.getLong(channelCursor.getColumnIndexOrThrow("ChannelServerID"));

                        int progress = seekBar.getProgress() == 0 ? 1 : seekBar.getProgress();
                        kastradiusvalue.setText(progress + " KM");

                        channelStore.setReceivingRadius(channelId, progress);
                        String msgPart = "<lkkast><mtype>21</mtype><deviceid>" + kastCore.deviceId + "</deviceid><channelid>" + serverChannelID + "</channelid><range>" + progress + "</range></lkkast>";

                        kastCore.sendMessage(msgPart, 21, "MILE_RANGE", false, "");
                    }
                });

                // A stored radius of 0 leaves both the slider and its label untouched.
                if (channelCursor.getInt(channelCursor.getColumnIndexOrThrow("KastReceivingRadious")) != 0) {
                    kastradius.setProgress(channelCursor.getInt(channelCursor.getColumnIndexOrThrow("KastReceivingRadious")));
                    kastradiusvalue.setText(kastradius.getProgress() + " KM");
                }

                // The map screen gets the current range, raised to at least 1. Request code 1
                // brings control back to onActivityResult, which refreshes the view.
                rootView.findViewById(R.id.vewmap).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent mapActivity = new Intent(getActivity(), MapsActivity.class);
                        mapActivity.putExtra("channelID", channelId);
                        mapActivity.putExtra("serverchannelID", Long.valueOf(channelCursor.getLong(channelCursor.getColumnIndexOrThrow("ChannelServerID"))));
                        mapActivity.putExtra("requestFrom", "ReceptRange");
                        SeekBar currentkastradius = (SeekBar) rootView.findViewById(R.id.loc_seekbar);
                        mapActivity.putExtra("currentRange", currentkastradius.getProgress() == 0 ? 1 : currentkastradius.getProgress());
                        startActivityForResult(mapActivity, 1);
                    }
                });
            }

            // A non-zero AuthorType shows the statistics footer. The button shows the stats view
            // only while connected, and hides it regardless of connection.
            if (channelCursor.getInt(channelCursor.getColumnIndexOrThrow("AuthorType")) != 0) {
                rootView.findViewById(R.id.channelstatsfooter).setVisibility(View.VISIBLE);
                ((Button) rootView.findViewById(R.id.cf_statistics)).setTypeface(iconTypeface);
                final ChannelStatsView statsView = new ChannelStatsView(getActivity(), rootView, channelId, getArguments().getLong("serverChannelID"));

                rootView.findViewById(R.id.cf_statistics).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!statsView.visible) {
                            if (LKApp.instance.settings.isConnected())
                                statsView.show();
                        } else
                            statsView.hide();
                    }
                });
            }
        } // if subscribed
    }


    /**
     * Serves as the subscribe button's click handler. onActivityResult and onVerificationResult
     * also create fresh instances of it. It holds no state of its own: everything it reads or
     * changes lives in the fragment's fields.
     */
    public class SubscribeAction implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            performSubscribeAction();
        }

        /**
         * Does nothing while disconnected. Each path that ends without sending, or that is
         * cancelled from a dialog, clears the busy flag set here. The paths handed to
         * SubscriptionFlow and the status 2 or 3 confirmation clear it later.
         */
        public void performSubscribeAction() {

            if (kastCore.isConnected()) {

                kastCore.setBusy(getActivity(), true);
                // Reopens the cursor so the branch below sees the current row. The close assumes
                // populateView has already created a cursor.
                channelCursor.close();
                channelCursor = channelStore.getChannelByServerId(getArguments().getLong("serverChannelID"));
                channelCursor.moveToFirst();

                // Called before verificationStatus, locationStatus and emailVerified are read
                // below.
                kastCore.load();

                needsMobile = false;
                needsLocation = false;
                needsEmail = false;

                // Uses the same branch rule as populateView: a stored row with subscribed false
                // counts as an existing subscription.
                if (channelCursor.getCount() != 0 && !subscribed) {

                    // Status 0 sends nothing. It only resets the label and clears the busy state.
                    if (channelCursor.getInt(channelCursor.getColumnIndexOrThrow("SubscApprovalStatus")) == 0) {

                        subscribeButton.setText(getString(R.string.subsc_waiting));
                        subscribeButton.setTextColor(Color.BLUE);
                        kastCore.setBusy(getActivity(), false);

                    } else if (channelCursor.getInt(channelCursor.getColumnIndexOrThrow("SubscApprovalStatus")) == 2 || channelCursor.getInt(channelCursor.getColumnIndexOrThrow("SubscApprovalStatus")) == 3) {
                        // For status 2 or 3, confirming removes local media and the row, sets
                        // refreshSubscriptions to 1 and opens the subscribed list. No unsubscribe
                        // message is sent on this path.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getActivity().getResources().getString(R.string.unsubchannel));
                        builder.setMessage(getActivity().getResources().getString(R.string.unsubchannelmsg));
                        builder.setPositiveButton(R.string.pwd_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ((LKApp) getActivity().getApplicationContext()).refreshSubscriptions = 1;
                                deleteChannelMedia(channelId);
                                kastCore.setBusy(getActivity(), false);

                                Intent intent = new Intent(getActivity(), HomeActivity.class);
                                intent.putExtra("FragmentToPlace", "SubscribedChannel");
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        });

                        builder.setNegativeButton(R.string.pwd_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                kastCore.setBusy(getActivity(), false);
                            }
                        });

                        builder.show();
                    } else {
                        // For any other stored status, confirming goes through
                        // subscribeWithIntro(false), which ends in the mtype 15 unsubscribe
                        // message.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        builder.setTitle(getActivity().getResources().getString(R.string.unsubchannel));
                        builder.setMessage(getActivity().getResources().getString(R.string.unsubchannelmsg));
                        builder.setPositiveButton(R.string.pwd_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                subscribeWithIntro(false);
                            }
                        });
                        builder.setNegativeButton(R.string.pwd_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                kastCore.setBusy(getActivity(), false);
                            }
                        });

                        builder.show();
                    }

                } else {

                    // Each requirement counts only while its status is unmet: verificationStatus
                    // 0, locationStatus 0 or emailVerified false. Labels are joined with " & ", so
                    // missing mobile and email give the mno label, then " & ", then the email
                    // label.
                    String requiredDetails = "";

                    if (getArguments().getInt("isMobileVerifcationRequired") == 1 && kastCore.verificationStatus == 0) {
                        needsMobile = true;
                        requiredDetails = getActivity().getResources().getString(R.string.mno);
                    }

                    if (getArguments().getInt("islocr") == 1 && kastCore.locationStatus == 0) {
                        needsLocation = true;
                        requiredDetails = requiredDetails.isEmpty() ? getActivity().getResources().getString(R.string.location) : requiredDetails + " & " + getActivity().getResources().getString(R.string.location);
                    }

                    if (getArguments().getInt("isEmailReq") == 1 && !kastCore.emailVerified) {
                        needsEmail = true;
                        requiredDetails = requiredDetails.isEmpty() ? getActivity().getResources().getString(R.string.email) : requiredDetails + " & " + getActivity().getResources().getString(R.string.email);
                    }

                    // When something is missing, confirming hands over to SubscriptionFlow with
                    // the flags and leaves busy set. The password and intro steps come only on the
                    // retry made through onVerificationResult or onActivityResult.
                    if (!requiredDetails.isEmpty()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        builder.setTitle(getActivity().getResources().getString(R.string.subchannel));
                        builder.setMessage(getActivity().getResources().getString(R.string.thischannelreq) + " " + requiredDetails + ". \n" + getActivity().getResources().getString(R.string.cont));
                        builder.setPositiveButton(R.string.pwd_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SubscriptionFlow subsFlow = new SubscriptionFlow((BaseActivity) getActivity(), needsMobile, needsLocation, needsEmail, selfRef, selfRef);
                                subsFlow.start();
                            }
                        });

                        builder.setNegativeButton(R.string.pwd_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                kastCore.setBusy(getActivity(), false);
                            }
                        });

                        builder.show();
                    } else if (getArguments().getInt("isPWD") == 1) {
                        final EditText pwdInput = new EditText(getActivity());

                        AlertDialog.Builder pwdDialog = new AlertDialog.Builder(getActivity());
                        pwdDialog.setTitle(R.string.pwd_title);
                        pwdDialog.setView(pwdInput);

                        pwdDialog.setPositiveButton(R.string.pwd_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (pwdInput.getText().toString().toLowerCase().equals(getArguments().getString("pwd").toLowerCase())) {
                                    subscribeWithIntro(true);
                                } else {
                                    kastCore.showToast(getString(R.string.toast_wrongpwd), Toast.LENGTH_LONG);
                                    kastCore.setBusy(getActivity(), false);
                                }
                            }
                        });

                        pwdDialog.setNegativeButton(R.string.pwd_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                kastCore.setBusy(getActivity(), false);
                            }
                        });
                        pwdDialog.show();
                    } else {
                        subscribeWithIntro(true);
                    }
                }
            }
        }

        /**
         * Only a subscribe to a channel with hasintro 1 asks for an intro. An unsubscribe, or a
         * channel without an intro, goes straight to subscribeSafely.
         */
        public void subscribeWithIntro(final boolean subscribe) {
            if (subscribe) {
                if (getArguments().getInt("hasintro", 0) == 1) {
                    final EditText txtInput = new EditText(getActivity());
                    txtInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

                    AlertDialog.Builder pwdDialog = new AlertDialog.Builder(getActivity());
                    pwdDialog.setTitle(getArguments().getString("introtext"));
                    pwdDialog.setView(txtInput);

                    pwdDialog.setPositiveButton(R.string.pwd_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Text that is empty or only whitespace is refused with a toast. Any
                            // other text is URL-encoded as UTF-8, so "hi there" becomes
                            // "hi+there". If encoding throws, the raw text is kept.
                            if (!txtInput.getText().toString().trim().isEmpty()) {
                                introText = txtInput.getText().toString();
                                try {
                                    introText = URLEncoder.encode(introText, "UTF-8");
                                } catch (Exception ex) {
                                }

                                subscribeSafely(subscribe);
                            } else {
                                kastCore.showToast(getString(R.string.toast_msgsend), Toast.LENGTH_LONG);
                                kastCore.setBusy(getActivity(), false);
                            }
                        }
                    });

                    pwdDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            kastCore.setBusy(getActivity(), false);
                        }
                    });

                    pwdDialog.show();
                } else {
                    subscribeSafely(subscribe);
                }
            } else
                subscribeSafely(subscribe);
        }

        /**
         * Does nothing while disconnected. The global subscribingChannelId and
         * subscriptionInProgress values are set before sendMessage and reset right after it
         * returns on the same thread, and the button and progress bar are restored in the same
         * way.
         */
        public void sendSubscriptionRequest(boolean subscribe) {
            if (kastCore.isConnected()) {
                kastCore.setBusy(getActivity(), true);
                LKApp.subscribingChannelId = getArguments().getLong("serverChannelID");

                rootView.findViewById(R.id.f_sub_subscribeunsubscribe).setEnabled(false);
                rootView.findViewById(R.id.f_sub_subscribeunsubscribe).setBackgroundResource(R.drawable.buttonrounded_cornor1);
                rootView.findViewById(R.id.f_sub_progress).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.f_sub_progress).bringToFront();
                rootView.findViewById(R.id.f_sub_progress).postInvalidate();

                LKApp.subscriptionInProgress = true;
                if (subscribe) {
                    // The intro element carries introText, which is empty unless the intro dialog
                    // set it.
                    String msgPart = "<lkkast><mtype>14</mtype><deviceid>" + kastCore.deviceId + "</deviceid><channelid>" + getArguments().getLong("serverChannelID") + "</channelid><intro>" + introText + "</intro></lkkast>";

                    // A row is inserted only when none exists for this server id and subscribed is
                    // false. A non-empty icon URL then queues a logo download keyed by the new
                    // channelId. subscribed becomes true only when no row was found.
                    if (!channelStore.channelExists(getArguments().getLong("serverChannelID"))) {
                        if (!subscribed) {
                            channelId = channelStore.insertChannel(getArguments(), false);
                            if (!getArguments().getString("channelIconURL").isEmpty()) {
                                DownloadItem channelSubscribeLogo = new DownloadItem();
                                channelSubscribeLogo.type = 1;
                                channelSubscribeLogo.status = 0;
                                channelSubscribeLogo.url = getArguments().getString("channelIconURL");
                                channelSubscribeLogo.channelId = channelId;
                                channelSubscribeLogo.itemId = channelId;
                                channelSubscribeLogo.resolvePath();
                                DownloadManager.enqueueItem(channelSubscribeLogo, false);
                            }
                        }

                        subscribed = true;
                    }
                    kastCore.sendMessage(msgPart, 14, "SUB", false, "");

                } else {
                    // The unsubscribe message carries reason 1. Local media and the row are
                    // removed before it is sent. In search mode 2 the stored subscription state is
                    // also set to 0.
                    String msgPart = "<lkkast><mtype>15</mtype><deviceid>" + kastCore.deviceId + "</deviceid><channelid>" + getArguments().getLong("serverChannelID") + "</channelid><unsubscribe_reason>1</unsubscribe_reason></lkkast>";
                    deleteChannelMedia(channelId);
                    kastCore.sendMessage(msgPart, 15, "UNSUB", false, "");

                    if (kastCore.searchMode == 2) {
                        channelStore.updateSubscriptionState(getArguments().getLong("serverChannelID"), 0);
                    }
                }

                rootView.findViewById(R.id.f_sub_subscribeunsubscribe).setEnabled(true);
                rootView.findViewById(R.id.f_sub_subscribeunsubscribe).setBackgroundResource(R.drawable.buttonrounded_cornor);

                LKApp.subscribingChannelId = 0L;
                rootView.findViewById(R.id.f_sub_progress).setVisibility(View.INVISIBLE);
                LKApp.subscriptionInProgress = false;
                kastCore.setBusy(getActivity(), false);

                // A subscribe to a channel with groups shows the loading dialog and asks for
                // filters; cancelling that dialog goes home. Every other case goes home at once.
                if (subscribe && getArguments().getInt("hasgroups") == 1) {
                    if (loadingDialog == null) {
                        loadingDialog = new ProgressDialog(getActivity());
                    }
                    loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            returnToHome();
                        }
                    });

                    loadingDialog.setMessage(getString(R.string.loading_alert));
                    loadingDialog.show();
                    requestSubscriptionFilter();
                } else {
                    returnToHome();
                }
            }
        }

        /**
         * Tints the progress spinner darkblue, then sends. Any exception from the send clears busy
         * and returns false. true means sendSubscriptionRequest returned without throwing,
         * including the case where it sent nothing because the connection was down.
         */
        public boolean subscribeSafely(boolean subscribe) {
            boolean retVal = false;
            try {
                ((ProgressBar) rootView.findViewById(R.id.f_sub_progress)).getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.darkblue), PorterDuff.Mode.SRC_IN);
                sendSubscriptionRequest(subscribe);
                retVal = true;
            } catch (Exception ex) {
                kastCore.setBusy(getActivity(), false);
            }
            return retVal;
        }

        /**
         * Removes a channel's files, then its row. Kast files are at
         * filesDir/LK/<channelID>/<MediaPath>, and thumbnails are at <kastId>pv.png: channel 17
         * with kast 5 gives LK/17/5pv.png. Chat files are at LK/Chat/<PThreadID>/<MediaPath>, with
         * a "pv"-prefixed copy beside them.
         */
        public void deleteChannelMedia(final long channelID) {
            Cursor mediaCursor = channelStore.getChannelKasts(channelID);
            final String strChannelID = Long.toString(channelID);
            final File imgFolder = new File(getActivity().getFilesDir() + "/LK/" + strChannelID);

            // Chat media is cleaned only inside this branch, so a channel with no kasts skips the
            // chat loop.
            if (mediaCursor.getCount() > 0) {
                mediaCursor.moveToFirst();
                do {
                    long kastId = mediaCursor.getLong(mediaCursor.getColumnIndexOrThrow("_id"));
                    String strMediaPath = mediaCursor.getString(mediaCursor.getColumnIndexOrThrow("MediaPath"));

                    File mediaFile = new File(getActivity().getFilesDir() + "/LK/" + strChannelID + "/" + strMediaPath);
                    if (mediaFile.exists())
                        mediaFile.delete();

                    File mediaFileTN = new File(getActivity().getFilesDir() + "/LK/" + strChannelID + "/" + kastId + "pv.png");
                    if (mediaFileTN.exists())
                        mediaFileTN.delete();

                    mediaCursor.moveToNext();
                }
                while (!mediaCursor.isAfterLast());

                mediaCursor.close();

                // ChannelType 4 or 5 in the arguments selects the group chat media query; every
                // other type uses the channel chat query.
                if (getArguments().getInt("ChannelType") == 4 || getArguments().getInt("ChannelType") == 5)
                    mediaCursor = channelStore.getGroupChatMedia(channelID);
                else
                    mediaCursor = channelStore.getChannelChatMedia(channelID);

                if (mediaCursor.getCount() > 0) {
                    // Any error in the chat loop is swallowed. The cursor is still closed after
                    // it.
                    try {
                        mediaCursor.moveToFirst();
                        do {
                            String strMediaPath = mediaCursor.getString(mediaCursor.getColumnIndexOrThrow("MediaPath"));
                            Long threadId = mediaCursor.getLong(mediaCursor.getColumnIndexOrThrow("PThreadID"));

                            File mediaFile = new File(getActivity().getFilesDir() + "/LK/Chat/" + threadId + "/" + strMediaPath);
                            if (mediaFile.exists())
                                mediaFile.delete();

                            File mediaFileTN = new File(getActivity().getFilesDir() + "/LK/Chat/" + threadId + "/pv" + strMediaPath);
                            if (mediaFileTN.exists())
                                mediaFileTN.delete();

                            mediaCursor.moveToNext();
                        }
                        while (!mediaCursor.isAfterLast());
                    } catch (Exception ex) {
                    }
                }
                mediaCursor.close();
            } else
                mediaCursor.close();

            // The logo file follows the same "icon<id>.png" naming that populateView checks.
            File imgFile = new File(getActivity().getFilesDir() + "/LK/" + strChannelID + "/icon" + strChannelID + ".png");
            if (imgFile.exists())
                imgFile.delete();

            // File.delete removes a directory only when it is empty, so any file still inside
            // keeps the folder.
            if (imgFolder.exists())
                imgFolder.delete();

            // The row is deleted last, after all the queries that needed it have run.
            channelStore.deleteChannel(channelID);
        }
    }
}
