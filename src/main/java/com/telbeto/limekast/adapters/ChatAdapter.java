/*
 * Builds the rows of a chat message list from a shared list of ChatMessage objects and turns
 * horizontal swipes on a row into share or delete actions. getView inflates or recycles a row and
 * first hides every optional part. It then lays the bubble out on the left for incoming or the
 * right for outgoing messages, folds the header and photo away when the previous message has the
 * same sender, and hands media rows to bindMedia. Each inflated row gets a number kept in a hidden
 * TextView, and that number keys one SwipeTouchListener, which each getView rebinds to the current
 * holder and message. The listener shifts the row's margins to reveal the share or delete strip,
 * runs the action, and asks the owning activity to refresh the list after a delete. The activity
 * field is read by the click and touch listeners, so it has to be assigned before any row is
 * touched.
 */
package com.telbeto.limekast.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.KastChatActivity;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.RegistrationClient;
import com.telbeto.limekast.media.ChatMediaManager;
import com.telbeto.limekast.media.CircleTransform;
import com.telbeto.limekast.models.ChatMessage;
import com.telbeto.limekast.views.ChatViewHolder;
import com.telbeto.limekast.views.ImagePlayer;
import com.telbeto.limekast.views.PdfMessageView;
import com.joanzapata.iconify.widget.IconTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * items is held by reference, so changes made through replaceItem or appendItem only show after
 * the owner calls notifyDataSetChanged, which neither method does itself.
 */
public class ChatAdapter extends BaseAdapter {
	/**
	 * Replaced by the list passed to the constructor; getCount, getItem and getItemId index it
	 * directly, so it must be non-null once the list asks for rows.
	 */
	public ArrayList<ChatMessage> items = new ArrayList<ChatMessage>();
	/**
	 * Message of the row being built. getView sets it before calling bindMedia, which reads it
	 * instead of taking a parameter, and ItemClickListener overwrites it on click.
	 */
	public ChatMessage selectedItem;
    public KastChatActivity activity;

	public Typeface iconTypeface;
    public RegistrationClient settings = LKApp.instance.settings;
    /**
     * Stays null when settings.photoPath is empty; getView loads the user's own photo from it for
     * outgoing rows.
     */
    public  File mediaDir;
    public Context context;
	/**
	 * 10 dp in pixels, set in the constructor; used for bubble margins and, times 20, as the cap
	 * on inline image height.
	 */
	public int padding;
    public ChatMediaManager avatarHelper;

    /**
     * One click listener shared by every row; a tap only clears the activity's selection.
     */
    ChatClickListener chatClickListener = new ChatClickListener();
    /**
     * Counts inflated row views; each new one gets the next number as its swipe-listener key, and
     * recycled views keep the number they were given.
     */
    int rowCounter=0;
    /**
     * One SwipeTouchListener per inflated row view, keyed by that row's number as a string;
     * entries are only added or rebound here.
     */
    Map<String,SwipeTouchListener> swipeListeners = new HashMap<String,SwipeTouchListener>();

     /**
      * Settings comes from the LKApp singleton during field initialization, so LKApp.instance must
      * exist before an adapter is built. The icon font, the media helper and the pixel padding are
      * prepared once here.
      */
     public ChatAdapter(Context context, ArrayList list) {
         padding=0;
        // The own-photo directory is only built when a path is configured; otherwise mediaDir
        // stays null.
        if (!settings.photoPath.isEmpty())  mediaDir  = new File(settings.photoPath);
        this.items = list;
        this.context = context;
        iconTypeface = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
        avatarHelper = new ChatMediaManager(context);
        // Converts 10 dp to pixels for this screen, e.g. 30 px at density 3.0, truncated by the
        // int cast.
        padding= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
	}
    /**
     * Replaces every element whose id equals the given message's id, keeping its index. With no
     * match the list is unchanged, and a null list becomes a new list holding only this message.
     */
    public void replaceItem(ChatMessage chatMessage){            //Replace message in adapter
    if (items == null){
        items = new ArrayList<>();
        items.add(chatMessage);
        return;
    }else {
        // Removing and then adding at the same index keeps the size and every other index, so the
        // loop bounds stay valid.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).id == chatMessage.id) {
                items.remove(i);
                items.add(i, chatMessage);
            }
        }
    }
    }
    /**
     * The first call for a row key creates its listener for this holder and message; later calls
     * retarget the existing listener at the message that row now shows. getView then installs the
     * map entry as the row's touch listener.
     */
    public void bindTouchListener(String rowPos, ChatMessage item,ViewHolder holder) {

        SwipeTouchListener listener= swipeListeners.get(rowPos);
        if(listener == null) {
            swipeListeners.put(rowPos,new SwipeTouchListener(holder, item));
        }else{
            listener.bind(holder, item);
        }
    }
    /**
     * Adds at the end; a null list is replaced by a new list holding just this message.
     */
    public void appendItem(ChatMessage chatMessage)  {            //Add message to adapter
        if (items == null){ items = new ArrayList<>(); items.add(chatMessage);return;}
        else{
            items.add(chatMessage);
        }
    }

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row id is the message id, the same value replaceItem matches on.
		return items.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // Must be assigned before bindTouchListener and bindMedia below, both of which work on the
        // current message.
        selectedItem = items.get(position);
        // True when the previous row has the same senderId, e.g. senders A, A, B give false, true,
        // false; such rows drop the header, pointer and photo. Row 0 always starts a group, and
        // the previous item's senderId must be non-null.
        boolean samesender_previous_item=false;
        if(position!=0) {                                 //In thread mode, we group messages from the same sender...
            ChatMessage prev_item = items.get(position -1);
            if (prev_item != null && prev_item.senderId.equals(selectedItem.senderId)) {
                samesender_previous_item = true;
              }
            }
		ViewHolder holder;
		// New row: inflate it, cache every child view in a ViewHolder stored as the view's tag,
		// and set the icon font on both read icons once.
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.chat_msgitem, parent, false);
            holder.chatHeader = convertView.findViewById(R.id.fp_chatcontheader);//this is when theres a sender change..
            holder.photoLeft  = convertView.findViewById(R.id.photoleft);
            holder.photoRight = convertView.findViewById(R.id.photoright);
            holder.mediaPlayer = convertView.findViewById(R.id.cp_msg_mediaplayer);

            holder.leftPointer  = (IconTextView) convertView.findViewById(R.id.cp_leftpointer);
            holder.rightPointer = (IconTextView) convertView.findViewById(R.id.cp_rightpointer);

            holder.creatorPhotoRight	= (ImageView) convertView.findViewById(R.id.cp_creatorPhotoright);
            holder.creatorPhotoLeft	= (ImageView) convertView.findViewById(R.id.cp_creatorPhotoleft);

            holder.creatorPhotoFaRight = (IconTextView) convertView.findViewById(R.id.cp_creatorPhoto_faright);
            holder.creatorPhotoFaLeft = (IconTextView) convertView.findViewById(R.id.cp_creatorPhoto_faleft);

            holder.isReadIcon = (IconTextView) convertView.findViewById(R.id.cp_isread);
            holder.isReadHeaderIcon= (IconTextView) convertView.findViewById(R.id.cp_isread_hdr);

            holder.isReadIcon.setTypeface(iconTypeface);
            holder.isReadHeaderIcon.setTypeface(iconTypeface);

            holder.deliveryStatus = (IconTextView) convertView.findViewById(R.id.cp_delvstatus);

            holder.creatorName 		= (TextView) convertView.findViewById(R.id.cp_creatorName);
            holder.creatorPhoneNo 	= (TextView) convertView.findViewById(R.id.cp_creatorPhoneNo);
            holder.hoursAgo 		= (TextView) convertView.findViewById(R.id.cp_hrsago);
            holder.messageText 		= (TextView) convertView.findViewById(R.id.cp_msgtext);

            holder.chatContent 		= convertView.findViewById(R.id.cp_chatcontent);
            holder.imagePlayer = convertView.findViewById(R.id.image_player);
            holder.audioPlayer = convertView.findViewById(R.id.audio_player);
            holder.pdfPlayer = convertView.findViewById(R.id.pdf_player);

			holder.visibleRow = convertView.findViewById(R.id.visiblerow);
			holder.hiddenLeftRow 	= convertView.findViewById(R.id.hiddenrow_left);
			holder.hiddenRightRow 	= convertView.findViewById(R.id.hiddenrow_right);

			holder.shareButton = (IconTextView) convertView.findViewById(R.id.doshare);
			holder.deleteButton = (IconTextView) convertView.findViewById(R.id.dodelete);
			holder.shareTitle = (TextView) convertView.findViewById(R.id.sharetitle);
			holder.deleteTitle = (TextView) convertView.findViewById(R.id.deletetitle);
            // The next counter value becomes this row view's lasting swipe key, written into the
            // hidden rowpos TextView so a recycled view can be matched back to its listener.
            rowCounter++;
            holder.rowPosition  = (TextView) convertView.findViewById(R.id.rowpos);
            holder.rowPosition.setText(Integer.toString(rowCounter));
            convertView.setTag(holder);
		} else {
            // Recycled row: reuse the cached lookups; its rowpos text still carries the key given
            // at inflation.
            holder = (ViewHolder)convertView.getTag();		}

        bindTouchListener(holder.rowPosition.getText().toString(),selectedItem,holder);

        //Hide all views
        holder.photoLeft.setVisibility(View.GONE);                 holder.photoRight.setVisibility(View.GONE);
		// A recycled row keeps whatever the last message showed, so each optional part is hidden
		// first and the branches below turn on only what this message needs; the three status
		// icons use INVISIBLE so they keep their space.
		holder.creatorPhotoFaLeft.setVisibility(View.GONE);		   holder.creatorPhotoLeft.setVisibility(View.GONE);
		holder.creatorPhotoFaRight.setVisibility(View.GONE);	   holder.creatorPhotoRight.setVisibility(View.GONE);
		holder.rightPointer.setVisibility(View.GONE);              holder.leftPointer.setVisibility(View.GONE);
        holder.messageText.setVisibility(View.GONE);                holder.mediaPlayer.setVisibility(View.GONE);
        holder.deliveryStatus.setVisibility(View.INVISIBLE);        holder.isReadIcon.setVisibility(View.INVISIBLE);
        holder.isReadHeaderIcon.setVisibility(View.INVISIBLE);
        holder.imagePlayer.setVisibility(View.GONE);
        holder.audioPlayer.setVisibility(View.GONE);
        holder.pdfPlayer.setVisibility(View.GONE);


		// A swipe may have left the visible part shifted; zeroing both margins puts a reused row
		// back in place.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.visibleRow.getLayoutParams();
		params.rightMargin = 0;  params.leftMargin=0;
		holder.visibleRow.setLayoutParams(params);
        // Touches go to the keyed swipe listener; taps reach the shared click listener through
        // performClick in onTouch.
        convertView.setOnTouchListener(null);
        convertView.setOnTouchListener(swipeListeners.get(holder.rowPosition.getText().toString()));
        convertView.setOnClickListener(chatClickListener);


        // get the layout params and set the parent layout. These change depending on direction of message
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) holder.chatContent.getLayoutParams();
        // Incoming message: anchor the bubble right of the left photo slot and clear the opposite
        // rule a recycled outgoing row may carry, since an anchor of 0 removes a RelativeLayout
        // rule.
        if(selectedItem.outgoing==0) {
            params2.addRule(RelativeLayout.RIGHT_OF, R.id.photoleft); params2.addRule(RelativeLayout.LEFT_OF, 0);
            holder.deliveryStatus.setVisibility(View.INVISIBLE);

            // First message of a sender group: twice the padding above the bubble, plus the
            // header, its read icon, the pointer and the photo slot.
            if (samesender_previous_item == false) {
                params2.setMargins(padding, padding*2, padding, 0);
                holder.chatContent.setLayoutParams(params2);
                holder.chatHeader.setVisibility(View.VISIBLE);
                holder.isReadHeaderIcon.setVisibility(View.VISIBLE);   //is read icon
                holder.leftPointer.setVisibility(View.VISIBLE);
                holder.photoLeft.setVisibility(View.VISIBLE);


                //In case contact photo is unavailable, default to text and background
                if (!selectedItem.photoUrl.isEmpty()) {
                    // A click listener is cleared first because a recycled row may hold one for
                    // another sender; a new one is only added when userType is not 5 and the
                    // config string is "1".
                    holder.creatorPhotoLeft.setVisibility(View.VISIBLE);
                    holder.creatorPhotoLeft.setOnClickListener(null);
                    if (selectedItem.userType !=5) {
                        if(context.getString(R.string.config_enable_onetoone_chat).equals("1")) holder.creatorPhotoLeft.setOnClickListener(new ItemClickListener(position));   //open one to one chat
                    }


                    // Clears the old bitmap so a recycled row shows nothing, rather than the
                    // previous sender, until Glide's asynchronous load arrives.
                    holder.creatorPhotoLeft.setImageBitmap(null);
                    // Cache policy follows the network reported by settings: type 1, or type 2
                    // with a 3G or 4G subtype, skips the disk cache but may use memory; every
                    // other case stores the transformed circle image on disk (RESULT).
                    if (settings.getNetworkType() == 1){
                        Glide.with(context).load(selectedItem.photoUrl).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(false).transform(new CircleTransform(context)).into(holder.creatorPhotoLeft);
                    }else if (settings.getNetworkType() == 2){
                        String cntype=settings.getNetworkSubtype();
                        if ("3G".equals(cntype) || "4G".equals(cntype)){
                            Glide.with(context).load(selectedItem.photoUrl).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(false).transform(new CircleTransform(context)).into(holder.creatorPhotoLeft);
                        }else{
                            Glide.with(context).load(selectedItem.photoUrl).diskCacheStrategy(DiskCacheStrategy.RESULT).transform(new CircleTransform(context)).into(holder.creatorPhotoLeft);
                        }
                    }else{
                        Glide.with(context).load(selectedItem.photoUrl).diskCacheStrategy(DiskCacheStrategy.RESULT).transform(new CircleTransform(context)).into(holder.creatorPhotoLeft);
                    }

                } else {
                    // No photo URL: the round font icon stands in and gets the same conditional
                    // one-to-one click listener.
                    holder.creatorPhotoFaLeft.setVisibility(View.VISIBLE);
                    holder.creatorPhotoFaLeft.setOnClickListener(null);
                    if (selectedItem.userType !=5) {
                        if(context.getString(R.string.config_enable_onetoone_chat).equals("1")) holder.creatorPhotoFaLeft.setOnClickListener(new ItemClickListener(position));   //open one to one chat
                    }
                }
            } else {
                // Follow-up from the same sender: no top gap and no header; the read icon moves
                // into the bubble row.
                params2.setMargins(padding, 0, padding, 0);
                holder.chatContent.setLayoutParams(params2);
                holder.chatHeader.setVisibility(View.GONE);
                holder.isReadIcon.setVisibility(View.VISIBLE);
                holder.leftPointer.setVisibility(View.GONE);
                holder.deliveryStatus.setVisibility(View.INVISIBLE);
                // INVISIBLE rather than GONE keeps the photo slot's width, so the bubble lines up
                // with the group's first bubble.
                holder.photoLeft.setVisibility(View.INVISIBLE);
            }

        } else { //user is sender
            // Outgoing message: mirror of the incoming rules, anchored left of the right photo
            // slot.
            params2.addRule(RelativeLayout.LEFT_OF, R.id.photoright); params2.addRule(RelativeLayout.RIGHT_OF, 0);

            if (samesender_previous_item == false){
                params2.setMargins(padding, padding*2, padding, 0);                 holder.chatContent.setLayoutParams(params2);
                holder.chatHeader.setVisibility(View.VISIBLE);                         holder.isReadHeaderIcon.setVisibility(View.VISIBLE);
                holder.rightPointer.setVisibility(View.VISIBLE);               holder.photoRight.setVisibility(View.VISIBLE);
                // The own photo is read from mediaDir whenever settings.photoName is set; both
                // caches are skipped, so a file replaced at the same path is loaded again.
                if (!settings.photoName.isEmpty()) {
                    holder.creatorPhotoRight.setVisibility(View.VISIBLE);
                    holder.creatorPhotoRight.setImageBitmap(null);
                    Glide.with(context).load(mediaDir).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).transform(new CircleTransform(context)).into(holder.creatorPhotoRight);

                } else {
                    holder.creatorPhotoFaRight.setVisibility(View.VISIBLE);
                }
            }else {
                params2.setMargins(padding, 0, padding, 0);
                holder.chatContent.setLayoutParams(params2);
                holder.chatHeader.setVisibility(View.GONE);                  holder.isReadIcon.setVisibility(View.VISIBLE);
                holder.rightPointer.setVisibility(View.GONE);
                holder.photoRight.setVisibility(View.INVISIBLE);
            }
            // The delivery icon is only shown on outgoing rows; statuses 0 to 4 map to an
            // hourglass, a dim tick, a green tick, a red tick and a green double tick.
            holder.deliveryStatus.setVisibility(View.VISIBLE);
            switch (selectedItem.deliveryStatus){
                case 0:  holder.deliveryStatus.setText("{fa-hourglass-half 12dp}");  holder.deliveryStatus.setTextColor(Color.parseColor("#66000000"));   break;
                case 1:  holder.deliveryStatus.setText("{mdi-check 20dp}");  holder.deliveryStatus.setTextColor(Color.parseColor("#66000000"));       break;
                case 2:  holder.deliveryStatus.setText("{mdi-check 20dp}");  holder.deliveryStatus.setTextColor(Color.parseColor("#00EE00"));       break;
                case 3:  holder.deliveryStatus.setText("{mdi-check 20dp}"); holder.deliveryStatus.setTextColor(Color.RED);       break;
                case 4:  holder.deliveryStatus.setText("{mdi-check-all 20dp}"); holder.deliveryStatus.setTextColor(Color.parseColor("#00EE00"));       break;
            }


        }
        holder.creatorName.setText(selectedItem.creatorName);

        //Show the number as is, or mask its middle part
        String shownNumber;
        // userType 1 always shows the full number; for other types showNumber 0 masks it and any
        // other value shows it in full.
        if (selectedItem.userType == 1){
            shownNumber= selectedItem.phoneNumber;
        }else{
            // Under 6 characters the whole number is masked: the class [[a-z][0-9]] is the union
            // of lowercase letters and digits, so "12345" becomes "XXXXX" while a leading '+'
            // stays.
            if (selectedItem.showNumber==0 && selectedItem.phoneNumber.length() < 6) {   //Too short to keep a part: mask it whole
                shownNumber = selectedItem.phoneNumber.replaceAll("[[a-z][0-9]]","X");
            }else if (selectedItem.showNumber==0) {                         //Mask the number
                // Keeps the first 4 and last 2 characters and replaces lowercase letters and
                // digits in between with X, e.g. "0712345678" becomes "0712XXXX78". Other
                // characters such as '+' or spaces stay.
                String  intermediate =  selectedItem.phoneNumber.substring(4,selectedItem.phoneNumber.length() -2);
                // For a 6-character number the middle is substring(4, 4), which is empty, so
                // "123456" is shown unmasked.
                String replaced = intermediate.replaceAll("[[a-z][0-9]]","X");
                shownNumber = selectedItem.phoneNumber.substring(0,4) + replaced + selectedItem.phoneNumber.substring(selectedItem.phoneNumber.length() -2,selectedItem.phoneNumber.length());

            }else{
                shownNumber = selectedItem.phoneNumber;
            }
        }

        holder.creatorPhoneNo.setText(shownNumber);

		// Both read icons get the first colour when readState is 0 and the second for any other
		// value.
		if (selectedItem.readState==0){
            holder.isReadIcon.setTextColor(Color.parseColor("#cb95d922"));
            holder.isReadHeaderIcon.setTextColor(Color.parseColor("#cb95d922"));
		}else{
            holder.isReadIcon.setTextColor(Color.parseColor("#33000000"));
            holder.isReadHeaderIcon.setTextColor(Color.parseColor("#33000000"));
		}


		// showNumber 1 colours name and number red; any other value, including 0 for masked
		// numbers, uses the second colour.
		if (selectedItem.showNumber==1){
               holder.creatorPhoneNo.setTextColor(Color.RED);
               holder.creatorName.setTextColor(Color.RED);
		}
		else{
            holder.creatorPhoneNo.setTextColor(Color.parseColor("#66000000"));
            holder.creatorName.setTextColor(Color.parseColor("#66000000"));
		}

        holder.hoursAgo.setText(settings.formatTime(selectedItem.timestamp));


        // systemType 1, 2 and 3 render the same way: plain text on the system background, no
        // pointer and the system photo circle. bindMedia is skipped, so media views stay hidden.
        if (selectedItem.systemType == 1 ){
            holder.messageText.setVisibility(View.VISIBLE);
            holder.messageText.setText(selectedItem.text);
      	    holder.chatContent.setBackgroundResource(R.drawable.chatmsgbgsys);
            if (selectedItem.outgoing == 1 ){ // I am sender
                holder.creatorPhotoFaRight.setBackgroundResource(R.drawable.circle_chat_photosys);
                holder.rightPointer.setVisibility(View.GONE);
            }else{
                holder.leftPointer.setVisibility(View.GONE);
                holder.creatorPhotoFaLeft.setBackgroundResource(R.drawable.circle_chat_photosys);
            }
        }else if (selectedItem.systemType == 2 ) {
            holder.messageText.setVisibility(View.VISIBLE);
            holder.messageText.setText(selectedItem.text);
            holder.chatContent.setBackgroundResource(R.drawable.chatmsgbgsys);
            if (selectedItem.outgoing == 1 ){ // I am sender
                holder.rightPointer.setVisibility(View.GONE);
                holder.creatorPhotoFaRight.setBackgroundResource(R.drawable.circle_chat_photosys);
            }else{
                holder.leftPointer.setVisibility(View.GONE);
                holder.creatorPhotoFaLeft.setBackgroundResource(R.drawable.circle_chat_photosys);
            }
        }else if (selectedItem.systemType == 3 ){
            holder.messageText.setVisibility(View.VISIBLE);
            holder.messageText.setText(selectedItem.text);
            holder.chatContent.setBackgroundResource(R.drawable.chatmsgbgsys);
            if (selectedItem.outgoing == 1 ){ // I am sender
                holder.rightPointer.setVisibility(View.GONE);
                holder.creatorPhotoFaRight.setBackgroundResource(R.drawable.circle_chat_photosys);
            }else{
                holder.leftPointer.setVisibility(View.GONE);
                holder.creatorPhotoFaLeft.setBackgroundResource(R.drawable.circle_chat_photosys);
            }
         }else{
            // Ordinary message: bindMedia fills the content from mediaType, then the bubble,
            // pointer and photo circles get the own or other-sender styling.
            bindMedia(holder,convertView);
            if (selectedItem.outgoing == 1 ){ // I am sender
                holder.rightPointer.setTextColor(Color.parseColor("#6452a9ff"));
                holder.chatContent.setBackgroundResource(R.drawable.chatmsgbgmine);
                holder.creatorPhotoFaRight.setBackgroundResource(R.drawable.circle_chat_photomine);
                holder.creatorPhotoRight.setBackgroundResource (R.drawable.circle_chat_photomine_whitbd);
            }else{
                holder.leftPointer.setTextColor(Color.WHITE);
                holder.chatContent.setBackgroundResource(R.drawable.chatmsgbg);
                holder.creatorPhotoFaLeft.setBackgroundResource(R.drawable.circle_chat_photo_clickable);
                holder.creatorPhotoLeft.setBackgroundResource(R.drawable.circle_chat_photo_clickable);
                }
        }

		return convertView;
    }
    /**
     * Shows the content part for selectedItem.mediaType. The caller must have set selectedItem and
     * hidden all media views, which the default case relies on, leaving an unknown type with no
     * content shown.
     */
    protected void bindMedia(ViewHolder holder, View convertView) {
         switch (selectedItem.mediaType){
            case 0: // Text Message
                holder.messageText.setVisibility(View.VISIBLE);
                holder.messageText.setText(selectedItem.text);
            break;
            // Image: a new ImagePlayer is created on every bind of this row, pointed at
            // filesDir/LK/Chat/<chatId>/<fileName>, shown inline without autoplay.
            case 1: //Image Message
                holder.audioPlayer.setVisibility(View.GONE);
                holder.mediaPlayer.setVisibility(View.VISIBLE);
                holder.imagePlayer.setVisibility(View.VISIBLE);
                holder.pdfPlayer.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                ImageView imageView = (ImageView) holder.mediaPlayer.findViewById(R.id.ip_Msgimage);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Height cap is 20 times padding, i.e. 200 dp, e.g. 600 px at density 3.0.
                imageView.setMaxHeight(20 * padding);
                imageView.setLayoutParams(params);
                String filename =context.getFilesDir()+"/LK/Chat/"+ selectedItem.chatId+"/"+selectedItem.fileName;
                ImagePlayer player = new ImagePlayer(context,convertView,filename);
                player.setFullScreen(false);
                player.autoPlay = false;
                player.bind(selectedItem);
            break;
            // mediaType 2 uses the same inline ImagePlayer, but on the preview file pv<id>.jpeg in
            // the chat folder instead of fileName.
            case 2: //Video Message
                holder.mediaPlayer.setVisibility(View.VISIBLE);
                holder.audioPlayer.setVisibility(View.GONE);
                holder.imagePlayer.setVisibility(View.VISIBLE);
                holder.pdfPlayer.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                ImageView imageView2 = (ImageView) holder.mediaPlayer.findViewById(R.id.ip_Msgimage);
                imageView2.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView2.setMaxHeight(20 * padding);
                imageView2.setLayoutParams(params2);
                // E.g. id 42 in chat 7 gives filesDir/LK/Chat/7/pv42.jpeg; deleteMessage removes
                // the same path.
                String previewFilename =context.getFilesDir()+"/LK/Chat/"+ selectedItem.chatId+"/"+"pv"+ selectedItem.id +".jpeg";
                ImagePlayer player2 = new ImagePlayer(context,convertView,previewFilename);
                player2.setFullScreen(false);
                player2.autoPlay = false;
                player2.bind(selectedItem);
            break;
            case 3: //Audio Message
                holder.mediaPlayer.setVisibility(View.VISIBLE);
                holder.imagePlayer.setVisibility(View.GONE);
                holder.audioPlayer.setVisibility(View.VISIBLE);
                holder.pdfPlayer.setVisibility(View.GONE);
                String audioFilename =context.getFilesDir()+"/LK/Chat/"+ selectedItem.chatId+"/"+selectedItem.fileName;
                // The audio player state is static, so if this message is the one playing, the new
                // row picks up its current position and play state instead of starting over. The
                // current holder may be a composer's or a kast page's, which has no message.
                if (ChatViewHolder.current!=null && ChatViewHolder.current.message!=null && (selectedItem.id==ChatViewHolder.current.message.id)){
                    //This message is already playing, continue from the current position
                    ChatViewHolder viewholder = new ChatViewHolder(context,holder.audioPlayer,audioFilename,0);
                    // The new row takes over the static player's current position and playing
                    // state for this message.
                    viewholder.resume(ChatViewHolder.player.getCurrentPosition(),ChatViewHolder.player.isPlaying(),selectedItem);
                }else {
                    // Any other message, including when no message is playing, gets a fresh holder
                    // bound to its own file.
                    ChatViewHolder viewholder = new ChatViewHolder(context, holder.audioPlayer, audioFilename, 0);
                    viewholder.bind(selectedItem);
                }
            break;
            // PDF: a new PdfMessageView over the file in the chat folder on each bind.
            case 4: //Pdf doc Message
                    holder.mediaPlayer.setVisibility(View.VISIBLE);
                holder.imagePlayer.setVisibility(View.GONE);
                holder.audioPlayer.setVisibility(View.GONE);
                holder.pdfPlayer.setVisibility(View.VISIBLE);
                String pdfFilename =context.getFilesDir()+"/LK/Chat/"+ selectedItem.chatId+"/"+selectedItem.fileName;
                PdfMessageView pdfview = new PdfMessageView(context,holder.pdfPlayer,pdfFilename);
               pdfview.bind(selectedItem);
                break;
            default:
                break;
        }
    }
    /**
     * Every row tap, like every touch through onTouch, clears the activity's selection, so
     * activity must be set by then.
     */
    class ChatClickListener implements View.OnClickListener{
         @Override
         public void onClick(View v) {
             activity.clearSelection();
         }
     }
	/**
	 * Per-row swipe handler. Swiping left shifts the visible part left and reveals the share strip
	 * (hiddenRightRow); swiping right reveals the delete strip (hiddenLeftRow). bind replaces
	 * holder and item when the row view shows another message.
	 */
	public class SwipeTouchListener implements View.OnTouchListener {

		/**
		 * 0 = no action run in this gesture, 1 = share run, 2 = delete run; resetRow reads 2 to
		 * refresh the list and then sets it back to 0.
		 */
		int swipeState = 0;
		/**
		 * 0 until the first move of at least 15 px, then 1 for left (share) or 2 for right
		 * (delete) for the rest of the gesture; resetRow clears it.
		 */
		int swipeDirection  = 0;
		private float downX;
		private float currentX;
        /**
         * Distance past which a swipe acts at once; the constructor replaces the 290 with a third
         * of the screen width.
         */
        private int maxOffset=290;
        /**
         * Set once the row has been shifted by 140 px or more; a release after that is not treated
         * as a tap.
         */
        private boolean thresholdReached=false;

        private ViewHolder holder;
        public ChatMessage item;

		public SwipeTouchListener(ViewHolder h, ChatMessage item) {
			this.holder = h;
			this.item = item;

            // E.g. a 1080 px wide screen gives 360, a 720 px one gives 240.
            maxOffset = context.getResources().getDisplayMetrics().widthPixels/3;
		}

        /**
         * Shifts the visible part by marginValue pixels and, by distance, arms the strip's button
         * or runs its action. A positive value with isRight moves the row left. A negative value
         * with isRight true gives the same margins as the positive value with isRight false but
         * fails every threshold test below, which ACTION_UP uses to park a right swipe.
         */
        private void slideRow(final int marginValue, final boolean isRight) {
            final View visible = holder.visibleRow;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) visible.getLayoutParams();

            if (isRight) {
                params.rightMargin =  marginValue;
                params.leftMargin = -marginValue;
            } else {
                params.rightMargin =  -marginValue;
                params.leftMargin = marginValue ;
            }

            visible.setLayoutParams(params);

            // Between 160 px and maxOffset the revealed strip becomes a button, e.g. 160 to 360 on
            // a 1080 px screen; the listener is set again on each move inside that band.
            if (marginValue > 160 && marginValue < maxOffset) {
                if (isRight) {
                    final View hidden = holder.hiddenRightRow;
                    hidden.setBackgroundResource(R.drawable.chathiddenbtn);
                    hidden.setClickable(true);
                    hidden.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            share();
                            swipeState = 1;
                            resetRow();
                        }
                    });
                }else{
                    final View hidden = holder.hiddenLeftRow;
                    hidden.setBackgroundResource(R.drawable.chathiddenbtn);
                    // The delete side vibrates 2 ms on every move inside the band.
                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(2);
                    hidden.setClickable(true);
                    hidden.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            swipeState = 2;
                            deleteMessage();
                            resetRow();
                        }
                    });
                }
            }
            //Swiped far enough: share or delete right away
            if (marginValue > maxOffset && swipeState == 0) {
                if (isRight) {
                    swipeState = 1;
                }else{
                    swipeState = 2;
                }

                // swipeState is set before posting, so later moves past maxOffset don't fire the
                // action again; the action runs after the current touch event. E.g. at 1080 px the
                // drag is clamped at 361, just over maxOffset 360, so it fires; at 720 px the
                // clamp of 320 is past 240.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isRight) {
                            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(50);
                            share();
                            holder.hiddenRightRow.setBackgroundResource(0);
                        }else{
                            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(50);
                            deleteMessage();
                            TextView deletetitle = holder.deleteTitle;
                            // The delete strip's title switches to the deleted text; resetRow
                            // restores the normal title after a delete.
                            deletetitle.setText(context.getResources().getString(R.string.deleted));
                            deletetitle.setTextColor(Color.RED);
                            holder.hiddenLeftRow.setBackgroundResource(0);
                        }
                    }
                });
            }
            // 140 px is also where ACTION_UP chooses between parking the row and snapping back.
            if (marginValue >= 140){
                thresholdReached=true;
            }
        }
        /**
         * Returns the row to rest: hidden strips gone and disarmed, margins zero, direction and
         * threshold cleared. After a delete it first refreshes the list through
         * updateScrollPosition and restores the strip title, then clears swipeState.
         */
        private void resetRow() {
            swipeDirection = 0;
            holder.hiddenLeftRow.setVisibility(View.GONE);
            holder.hiddenRightRow.setVisibility(View.GONE);
            final View visible = holder.visibleRow;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) visible.getLayoutParams();
            params.rightMargin =  0;
            params.leftMargin = 0;
            visible.setLayoutParams(params);
            thresholdReached=false;

            final View hidden = holder.hiddenRightRow;
            hidden.setBackgroundResource(0);
            hidden.setOnClickListener(null);
            hidden.setClickable(false);

            final View hidden2 = holder.hiddenLeftRow;
            hidden2.setBackgroundResource(0);
            hidden2.setOnClickListener(null);
            hidden2.setClickable(false);

            // Reached once the finger lifts after a far-swipe delete (swipeState above 0 at
            // ACTION_UP), or straight from the delete button's click.
            if (swipeState == 2) {    //Delete item
                updateScrollPosition();

                TextView deletetitle = holder.deleteTitle;
                deletetitle.setText( context.getResources().getString(R.string.delete) );
                deletetitle.setTextColor(Color.parseColor("#72000000"));
            }

            swipeState = 0;

        }
        /**
         * True from the first accepted move until release; while set, the ListView is told not to
         * intercept, so it can't turn the drag into a scroll.
         */
        private boolean dragging = false;
		/**
		 * Text goes out as plain text. Media is only shared when downloadStatus is 2 and a file name
		 * is known; otherwise a toast is shown.
		 */
		public void share() {
			if(item.mediaType==0){       //Text share is okay
				Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_TEXT,item.text);
                share.setType("text/plain");
                context.startActivity(Intent.createChooser(share, "Share using"));
			}else {
                if (item.downloadStatus ==2){
                    if (item.fileName.isEmpty()) {
                        settings.showToast(context.getString(R.string.toast_kastsharemednodown), Toast.LENGTH_LONG);
                    }else {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Content URI through the app's FileProvider authority for
                        // Chat/<chatId>/<fileName>.
                        Uri file = Uri.parse("content://com.telbeto.limekast.fileprovider/datadir/Chat/" + item.chatId + "/" + item.fileName);

                        // The MIME type follows mediaType: an image is sent as image/png whatever
                        // its file format; audio, video and PDF use their own types.
                        if (item.mediaType == 1) {
                            share.putExtra(Intent.EXTRA_STREAM, file);
                            share.setType("image/png");
                        }else if(item.mediaType==3){
                            share.putExtra(Intent.EXTRA_STREAM, file);
                            share.setType("audio/*");
                        }else if(item.mediaType==2){
                            share.putExtra(Intent.EXTRA_STREAM, file);
                            share.setType("video/*");
                        }else if(item.mediaType==4){
                            share.putExtra(Intent.EXTRA_STREAM, file);
                            share.setType("application/pdf");
                        }

                        // Besides the grant flag, read access is granted to every package that
                        // resolves the intent, so whichever app is picked in the chooser can open
                        // the URI.
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            context.grantUriPermission(packageName, file, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        context.startActivity(Intent.createChooser(share, "Share using"));

                    }
                } else {
                    settings.showToast(context.getString(R.string.toast_kastsharenomed), Toast.LENGTH_LONG);
                }

			}
		}
		/**
		 * Handles one gesture across DOWN, MOVE and UP events, keeping downX, touchDownTime,
		 * swipeDirection and dragging between them. Returns false only for a tap-sized release;
		 * every other event is consumed.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
            activity.clearSelection();
          boolean consumeEvent=true;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// Start of gesture: record x and time for the tap, long-press and drag tests.
				downX = event.getX();
                touchDownTime = System.currentTimeMillis();

                break;
			}
			case MotionEvent.ACTION_MOVE: {
				currentX = event.getX();
                // Positive when the finger is left of its start, e.g. down at 500 and now at 300
                // gives 200, sliding the row 200 px left.
                float val =downX - currentX;

                // Movements under 15 px are ignored. The direction of the first larger move is
                // kept for the whole gesture, and moving the other way resets the row. A drag goes
                // up to 320 px, or just past maxOffset on a wider screen, and a finger further out
                // holds the row there, so a far swipe acts.
                if (val > 0 && Math.abs(val)>=15) {   //moving left, reveals the share row
                    if (swipeDirection == 0) {   //haven't got direction
                        swipeDirection = 1;
                    }
                    if (swipeDirection == 1) {
                        if (val>=15) { //drag
                            if (!dragging) {
                                // Asked once per drag; ACTION_UP hands interception back to the
                                // list.
                                activity.messageList.requestDisallowInterceptTouchEvent(true);
                                dragging=true;
                            }
                            holder.hiddenRightRow.setVisibility(View.VISIBLE);
                            // Capped at max(320, maxOffset + 1): on a 720 px screen a 400 px drag
                            // is held at 320, on a 1080 px screen at 361.
                            slideRow((int) Math.min(val, Math.max(320, maxOffset + 1)), true);
                        }
                    }else{ // swiping the wrong way
                     if (Math.abs(val) > 15){
                         resetRow();
                     }
                    }
                }else if (val<0 && Math.abs(val)>=15) { // moving right, reveals the delete row
                    // A first right move sets direction 2 and falls into the else branch below
                    // within the same event.
                    if (swipeDirection == 0) {   //haven't got direction
                        swipeDirection = 2;                    }
                        if (swipeDirection == 1) { //they are swiping the wrong way
                            if (Math.abs(val) > 15){ resetRow(); }
                        }else{   //swipeDirection == 2
                            if (Math.abs(val) >= 15) {
                                if (!dragging) {
                                    activity.messageList.requestDisallowInterceptTouchEvent(true);
                                    dragging=true;
                                }
                            holder.hiddenLeftRow.setVisibility(View.VISIBLE);
                            slideRow((int)Math.min(Math.abs(val), Math.max(320, maxOffset + 1)),false);
                        }
                    }

                }else if (val==0 && Math.abs(val)<15) {
                    // With the finger exactly on its start x, a MOVE after the long-press timeout
                    // performs a long click, again on each such event.
                    if(System.currentTimeMillis() - touchDownTime >= ViewConfiguration.getLongPressTimeout()){ //if the Long Press Threshold is reached
                        v.performLongClick();//call it
                    }
                }
				break;
			}
			case MotionEvent.ACTION_UP: {
				// reset images etc. if its returned to the original position
				currentX = event.getX();
                // Same sign rule as in MOVE: positive means the finger ended left of where it went
                // down.
                float val = downX - currentX;

                // Under 15 px of travel without a drag is treated as a tap, or as a long press once
                // the system long-press timeout has passed.
                if (Math.abs(val) < 15 && thresholdReached == false && dragging == false) {
                    // Returning false leaves the UP event unconsumed; the click or long click is
                    // run here directly, and performClick reaches the shared ChatClickListener.
                    consumeEvent=false;
                    if(System.currentTimeMillis() - touchDownTime >= ViewConfiguration.getLongPressTimeout()){ //if the Long Press Threshold is reached
                        v.performLongClick();//call it
                    }else{
                        v.performClick();
                    }
                }else {
                    if (val > 0)
                    {
                        if (swipeDirection == 1) {
                            // Left swipe released at 140 px or more: if an action already ran,
                            // snap back; otherwise park the row at 140 px with the share strip
                            // showing. E.g. released at 200 with maxOffset 360 parks it; released
                            // at 100 snaps back.
                            if (val >= 140) {
                                if (swipeState > 0) {
                                    resetRow();
                                } else {
                                    slideRow(140, true);
                                }
                            } else {
                                resetRow();
                            }
                        }else{ //they were swiping the wrong way...
                            resetRow();
                        }
                    } else {
                        if (swipeDirection == 1) { //they were swiping the wrong way
                            resetRow();
                        }else{                                         /* swipeDirection == 2 */
                            if (Math.abs(val) >= 140) {
                                if (swipeState > 0) {
                                    resetRow();
                                } else {
                                    // Parks a right swipe at 140 px: left margin 140, right margin
                                    // -140, with no threshold work (see slideRow).
                                    slideRow(-140, true);
                                }
                            } else {
                                resetRow();
                            }
                        }
                    }

                    // The tap branch skips this; dragging is already false there.
                    activity.messageList.requestDisallowInterceptTouchEvent(false);
                    dragging = false;
                }
				break;
			}
			
			}

			return consumeEvent;
		}
        /**
         * Set on each ACTION_DOWN; MOVE and UP compare the elapsed time with the system long-press
         * timeout.
         */
        private long touchDownTime =0l;
		/**
		 * Removes the message locally and then its files under filesDir/LK/Chat/<chatId>; file
		 * errors are ignored. Outgoing messages are also removed remotely by uniqueId.
		 */
		public void deleteMessage() {

            // Deletes the stored message by local id; the adapter list itself is left to the
            // refresh that resetRow starts through updateScrollPosition.
            new ConfigLoader(context).deleteMessage(item.id);
            try{
                // Both the media file and the preview path are tried; exists() guards each delete
                // and any exception is swallowed, so a file error doesn't stop the remote delete
                // below.
                File mediaFile = new File(context.getFilesDir()+"/LK/Chat/"+item.chatId+"/"+item.fileName);
                if (mediaFile.exists()) {mediaFile.delete();}

                File previewFile = new File(context.getFilesDir()+"/LK/Chat/"+item.chatId+"/"+"pv"+item.id+".jpeg");
                if (previewFile.exists()) {previewFile.delete();}
            }catch(Exception ex){}

            if (item.outgoing == 1){
                    new ConfigLoader(context).deleteRemoteMessage(item.uniqueId);
            }
		}

		/**
		 * Retargets this listener when its row view is reused for another message; gesture state
		 * such as swipeState is kept.
		 */
		public void bind(ViewHolder holder, ChatMessage item) {
			this.holder = holder;
			this.item = item;


		}
        /**
         * Refreshes the activity's list after a delete. If the last visible row was the last item,
         * transcript mode scrolls to the bottom after the refresh; otherwise the first visible
         * position and its pixel offset are saved and restored, e.g. row 12 at top -30 stays at 12
         * and -30.
         */
        public void updateScrollPosition(){
            int lastVisible = activity.messageList.getLastVisiblePosition();

            if (items.size() - 1  == lastVisible ) {
                //Are we on the last inflated view?
                activity.messageList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                activity.refreshMessageList(true);
                activity.chatAdapter.notifyDataSetChanged();

            }else{
                activity.messageList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);

                View v = activity.messageList.getChildAt(0);
                int offset = (v == null) ? 0 : v.getTop();
                int firstVisible  = activity.messageList.getFirstVisiblePosition();

                activity.refreshMessageList(false);
                activity.chatAdapter.notifyDataSetChanged();
                activity.messageList.setSelectionFromTop(firstVisible, offset);
            }
        }
	}

	/**
	 * Opens a one-to-one chat for a row's sender. position is captured when getView binds the
	 * listener, so a click reads whatever message sits at that index at click time.
	 */
	class ItemClickListener implements View.OnClickListener {
		public int position;
		public ItemClickListener(int position) {
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
            selectedItem = items.get(position);
            activity.openOneToOneChat(selectedItem);
		}
	}

	/**
	 * Cached child views of one inflated row, stored as its tag; through rowPosition each holder
	 * maps to one SwipeTouchListener.
	 */
	static protected class ViewHolder {
		
		TextView shareTitle;		TextView deleteTitle;

        /**
         * The part that moves on swipe; slideRow changes its margins, and getView and resetRow set
         * them back to zero.
         */
        View visibleRow;
        /**
         * Strips under the visible part: the left one holds delete, the right one holds share.
         */
        View hiddenLeftRow;
        View hiddenRightRow;
        View chatHeader;
        /**
         * Hidden text holding the row's rowCounter number, the key into swipeListeners.
         */
        TextView rowPosition;


        View photoLeft;
        View photoRight;

        IconTextView leftPointer;
        IconTextView rightPointer;

		ImageView creatorPhotoLeft;
		ImageView creatorPhotoRight;

        IconTextView creatorPhotoFaLeft;
		IconTextView creatorPhotoFaRight;

        TextView creatorName;
        TextView creatorPhoneNo;

        View chatContent;
        View imagePlayer;
        View audioPlayer;
        View pdfPlayer;

        View mediaPlayer;

        TextView messageText;
        TextView hoursAgo;

        IconTextView isReadIcon;
        IconTextView isReadHeaderIcon;
        IconTextView deliveryStatus;

		IconTextView shareButton;	IconTextView deleteButton;
	}
}
