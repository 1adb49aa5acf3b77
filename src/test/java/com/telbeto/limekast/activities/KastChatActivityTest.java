/*
 * Exercises the chat screen against a second registered device, a ChatPeer that can subscribe,
 * send, upload and record what it receives. openTeamChat is the shared setup: it starts and logs
 * in the app, verifies the user, and subscribes both devices to channel 108. It then waits for the
 * channel to reach the local database and builds the chat activity for it. closePeer releases the
 * peer after each test. Helpers write and receive messages, build PNG and WAV files, perform
 * swipes, read toasts and map adapter positions to visible rows.
 */
package com.telbeto.limekast.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telbeto.limekast.AppHost;
import com.telbeto.limekast.ChatPeer;
import com.telbeto.limekast.R;
import com.telbeto.limekast.ReadingHost;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.database.BaseRegistration;
import com.telbeto.limekast.models.ChatMessage;
import com.telbeto.limekast.views.ChatViewHolder;
import com.telbeto.limekast.views.LKDonutProgress;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Chats between the app and a second registered device (ChatPeer). Needs the stand-ins (stubs/run). */
@RunWith(RobolectricTestRunner.class)
public class KastChatActivityTest {
    /** The seed's channel of type 4: its members' group chat. */
    static final long TEAM_CHAT = 108;
    /** The app's user; the name, which each message carries, holds an ampersand. */
    static final String ME = "Amy & Co " + (int) (Math.random() * 1000);

    /**
     * Set by openTeamChat and closed after each test; it stays null when a test fails before the
     * peer exists, which the check in closePeer allows for.
     */
    ChatPeer peer;
    /**
     * The app's registration, kept once the app has started so tests can read its ids and change
     * its verification status.
     */
    BaseRegistration settings;

    @After
    public void closePeer() {
        if (peer != null) {
            peer.close();
        }
    }

    /** The app starts and logs in; its user (verified) and a second device join the team chat; the chat opens from its channel. */
    KastChatActivity openTeamChat() throws Exception {
        AppHost.startApp();
        settings = LKApp.instance.settings;
        assertTrue(AppHost.waitForLogin());
        // Registers the user as ME with a random ten-digit mobile: "9" followed by 100000000 plus
        // up to 899999998, so a draw of 0.5 gives 9549999999.
        ChatPeer.verifyApp(ME, "9" + (100000000 + (int) (Math.random() * 899999999)));
        // Subscribes the app's own device to the team channel by sending the lkkast message
        // through the app's own sendMessage.
        settings.sendMessage("<lkkast><mtype>14</mtype><deviceid>" + settings.deviceId + "</deviceid><channelid>" + TEAM_CHAT
                + "</channelid><intro></intro></lkkast>", 14, "SUB", false, "");
        // a name no other device has or begins with: the subscriber search finds it alone
        peer = new ChatPeer("Zed " + ReadingHost.newId());
        peer.subscribe(TEAM_CHAT);
        ConfigLoader db = new ConfigLoader(LKApp.instance);
        long[] channelId = new long[1];
        // The channel row reaches the local database only after the subscription is answered. The
        // loop polls for up to 10 seconds and keeps the row's local _id, which differs from the
        // server id 108. It is kept in a one-element array because the lambda cannot assign a
        // local variable.
        assertTrue(AppHost.waitFor(() -> {
            Cursor channel = db.getChannelByServerId(TEAM_CHAT);
            channelId[0] = channel.moveToFirst() ? channel.getLong(channel.getColumnIndex("_id")) : 0;
            // Each poll closes its cursor, since the lambda may run many times.
            channel.close();
            return channelId[0] != 0;
        }, 10000));
        // Clears activities started so far, so getNextStartedActivity later sees only what the
        // chat itself starts.
        shadowOf(LKApp.instance).clearNextStartedActivities();
        Intent intent = new Intent(LKApp.instance, KastChatActivity.class);
        intent.putExtra("pthreadid", 0);
        intent.putExtra("kastid", 0);
        // The chat is addressed by the local channel id found above, not by TEAM_CHAT.
        intent.putExtra("channelid", channelId[0]);
        intent.putExtra("title", "Team Chat");
        intent.putExtra("threadtype", 4);
        // setup takes the activity through create, start, resume and becoming visible, so its list
        // lays out rows.
        return Robolectric.buildActivity(KastChatActivity.class, intent).setup().get();
    }

    static View row(KastChatActivity chat, int position) {
        // A ListView has children only for rows on screen, so the adapter position is shifted by
        // the first visible position; the result is null when the row is scrolled away.
        return chat.messageList.getChildAt(position - chat.messageList.getFirstVisiblePosition());
    }

    static ChatMessage message(KastChatActivity chat, int position) {
        // Reads the adapter's data rather than a view, so it works for rows off screen too.
        return (ChatMessage) chat.chatAdapter.getItem(position);
    }

    @Test
    public void job69_textGoesBothWaysWithTicksAndSenders() throws Exception {
        KastChatActivity chat = openTeamChat();
        // The app writes first, so a thread exists whose id the peer can answer in.
        String thread = startThread(chat, "Hello team");
        // delivered: the green tick
        assertTrue(AppHost.waitFor(() -> message(chat, 0).deliveryStatus == 2, 30000));
        // The peer replies only after delivery, so row 0 is the app's message and row 1 the reply.
        peerSays(chat, thread, 0, "Hi " + ME);
        assertEquals(0xFF00EE00, ((TextView) row(chat, 0).findViewById(R.id.cp_delvstatus)).getCurrentTextColor());
        assertEquals(peer.name, ((TextView) row(chat, 1).findViewById(R.id.cp_creatorName)).getText().toString());
        assertEquals("Hi " + ME, ((TextView) row(chat, 1).findViewById(R.id.cp_msgtext)).getText().toString());
        // The peer's number is shown masked: a fixed "+917XXXXXXX" prefix, then its mobile from
        // index 8 on.
        assertEquals("+917XXXXXXX" + peer.mobile.substring(8), ((TextView) row(chat, 1).findViewById(R.id.cp_creatorPhoneNo)).getText().toString());
    }

    static File file(String name, byte[] bytes) throws Exception {
        // Writes into the app's cache dir and overwrites any earlier file of the same name.
        File file = new File(LKApp.instance.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    static byte[] png(int color) {
        // A 64 by 48 image filled with one colour, so each test's image has its own content.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A second of silence as WAV (8 kHz, 8 bit, mono). */
    static byte[] wav(int seconds) {
        // A 44-byte header plus 8000 bytes per second, since 8000 one-byte samples of one channel
        // make a second; for seconds = 2 that is 16044 bytes, the length job71 expects.
        ByteBuffer wav = ByteBuffer.allocate(44 + 8000 * seconds).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8 (36 plus the data size). The 16-byte fmt chunk
        // follows: format 1 (PCM), 1 channel, 8000 Hz, 8000 bytes a second, block align 1 and 8
        // bits. Then comes the data chunk's size. The sample bytes stay as allocate left them, all
        // zero.
        wav.put("RIFF".getBytes()).putInt(36 + 8000 * seconds).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(8000 * seconds);
        return wav.array();
    }

    @Test
    public void job70_attachmentsUploadFromTheirRowsAndRetryOffline() throws Exception {
        KastChatActivity chat = openTeamChat();
        File image = file("photo.png", png(Color.BLUE));
        // Calling onActivityResult directly with REQUEST_ATTACH takes the place of the picker
        // returning the file given to AppHost.pick.
        chat.onActivityResult(KastChatActivity.REQUEST_ATTACH, Activity.RESULT_OK, new Intent().setData(AppHost.pick(image, "image/png")));
        // The peer waits for a KAST_CHAT with cmct 1, the media type the tests give PNG images.
        assertTrue(AppHost.waitFor(() -> peer.received("KAST_CHAT", "cmct", "1") != null, 30000));
        assertEquals(ME, peer.received("KAST_CHAT", "cmct", "1").getValue("cmfn"));
        String url = peer.received("KAST_CHAT", "cmct", "1").getValue("cmurl");
        // The file at the URL the peer received must have the local file's exact length, and url +
        // "pv" must serve a non-empty preview.
        assertEquals(image.length(), new URL(url).openConnection().getContentLengthLong());
        assertTrue(new URL(url + "pv").openConnection().getContentLengthLong() > 0);
        // Both upload and delivery must finish before the row's progress ring is read.
        assertTrue(AppHost.waitFor(() -> message(chat, 0).uploadStatus == 2 && message(chat, 0).deliveryStatus == 2, 30000));
        // the upload drove the row's own progress ring
        assertEquals(100, ((LKDonutProgress) row(chat, 0).findViewById(R.id.ip_progress)).getProgress());

        // The current network info is kept for restoring; setting it to null makes the device look
        // offline for the next attach.
        ConnectivityManager network = (ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        chat.onActivityResult(KastChatActivity.REQUEST_ATTACH, Activity.RESULT_OK, new Intent().setData(AppHost.pick(file("note.wav", wav(1)), "audio/x-wav")));
        // Offline, the attach shows the offline toast, yet its row is still added as row 1.
        assertEquals(chat.getString(R.string.registration_offline), toast());
        // A condition that never holds makes waitFor spend its full 2 seconds, letting the new row
        // lay out.
        AppHost.waitFor(() -> false, 2000);
        View retry = row(chat, 1).findViewById(R.id.ap_retry);
        assertEquals(View.VISIBLE, retry.getVisibility());
        // The audio row stays at upload status 0, with its retry button shown, until the network
        // is back.
        assertEquals(0, message(chat, 1).uploadStatus);
        shadowOf(network).setActiveNetworkInfo(online);
        retry.performClick();
        // Retried online, the WAV must reach the peer as media type 3.
        assertTrue(AppHost.waitFor(() -> peer.received("KAST_CHAT", "cmct", "3") != null, 30000));
    }

    /** The app's user writes first in the team chat; answers the thread id the peer saw. */
    String startThread(KastChatActivity chat, String text) throws Exception {
        write(chat, text);
        // The peer records the text URL-encoded, so "Hello team" is matched as "Hello+team".
        String content = URLEncoder.encode(text, "UTF-8");
        assertTrue(AppHost.waitFor(() -> peer.received("KAST_CHAT", "cmc", content) != null, 30000));
        // The ctid of what the peer received is the thread id handed back to the caller.
        return peer.received("KAST_CHAT", "cmc", content).getValue("ctid");
    }

    /** The peer sends a message to the team chat; it shows on the app's screen. */
    void peerSays(KastChatActivity chat, String thread, int mediaType, String urlOrText) throws Exception {
        // The count is taken before sending, so the wait below needs exactly one new row.
        int count = chat.chatAdapter.getCount();
        // Thread type 4 in TEAM_CHAT. With mediaType 0 the text goes in the last argument and the
        // URL is empty; otherwise urlOrText is the URL and the text is empty.
        peer.say(thread, 4, TEAM_CHAT, 0, "", mediaType, mediaType == 0 ? "" : urlOrText, mediaType == 0 ? urlOrText : "");
        assertTrue(AppHost.waitFor(() -> chat.chatAdapter.getCount() == count + 1, 30000));
    }

    /** The text of the latest toast, once the main thread has shown it. */
    static String toast() throws Exception {
        // Returns null if no toast shows within 2 seconds, so the caller's assertEquals fails on
        // null.
        AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 2000);
        return ShadowToast.getTextOfLatestToast();
    }

    static File chatFile(ChatMessage message) {
        // Where a chat's file is kept: LK/Chat/<chatId>/<fileName> under the app's files dir.
        return new File(LKApp.instance.getFilesDir(), "LK/Chat/" + message.chatId + "/" + message.fileName);
    }

    @Test
    public void job71_receivedMediaComeAsTheSettingSaysOrOnTap() throws Exception {
        KastChatActivity chat = openTeamChat();
        String thread = startThread(chat, "Send pictures");
        // Rows 1, 2 and 3 become an image, a 4096-byte video and a 2-second WAV, each uploaded by
        // the peer first.
        peerSays(chat, thread, 1, peer.upload(1, "sky.png", png(Color.CYAN)));
        peerSays(chat, thread, 2, peer.upload(2, "clip.mp4", new byte[4096]));
        peerSays(chat, thread, 3, peer.upload(3, "song.wav", wav(2)));
        // on mobile data the default setting downloads images only; a video brings its preview
        assertTrue(AppHost.waitFor(() -> message(chat, 1).downloadStatus == 2 && message(chat, 2).previewStatus == 1, 30000));
        assertTrue(chatFile(message(chat, 1)).isFile());
        // The video's preview is saved as pv<message id>.jpeg in the same chat folder as the
        // image.
        assertTrue(new File(chatFile(message(chat, 1)).getParent(), "pv" + message(chat, 2).id + ".jpeg").isFile());
        // Neither the video nor the audio is fetched without a tap.
        assertEquals(0, message(chat, 2).downloadStatus);
        assertEquals(0, message(chat, 3).downloadStatus);

        // Row 3 may be below the screen; selecting it makes the list lay it out before its
        // download button is tapped.
        chat.messageList.setSelection(3);
        AppHost.waitFor(() -> row(chat, 3) != null, 10000);
        row(chat, 3).findViewById(R.id.ap_downloadbtn).performClick();
        assertTrue(AppHost.waitFor(() -> message(chat, 3).downloadStatus == 2, 30000));
        // All 16044 bytes of the WAV must have arrived.
        assertEquals(wav(2).length, chatFile(message(chat, 3)).length());
    }

    /**
     * A finger drags the row sideways by dx pixels (negative: to the left) and lifts, starting beside
     * the bubble (left of one's own, right of another's), where no control of the row takes the touch.
     */
    static void swipe(View row, boolean mine, float dx) throws Exception {
        // Starts 5 px inside the left edge for the app's own rows and 5 px inside the right edge
        // for the peer's rows.
        float x = mine ? 5 : row.getWidth() - 5;
        float y = row.getHeight() / 2f;
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves each add a quarter of dx, 10 ms apart; for dx = -150 the finger reaches x -
        // 37.5, -75, -112.5 and -150.
        for (int step = 1; step <= 4; step++) {
            row.dispatchTouchEvent(MotionEvent.obtain(0, 10 * step, MotionEvent.ACTION_MOVE, x + dx * step / 4, y, 0));
        }
        // Pauses before the lift, and again after it, so the main thread settles before the test
        // checks.
        AppHost.waitFor(() -> false, 500);
        row.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, x + dx, y, 0));
        AppHost.waitFor(() -> false, 500);
    }

    @Test
    public void job72_swipeLeftSharesTextOrTellsMediaIsMissing() throws Exception {
        KastChatActivity chat = openTeamChat();
        String thread = startThread(chat, "Share this");
        peerSays(chat, thread, 2, peer.upload(2, "clip.mp4", new byte[2048]));
        // A left swipe on the app's own text row must start a chooser whose inner intent carries
        // the text.
        swipe(row(chat, 0), true, -150);
        Intent chooser = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share this", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // A left swipe on the peer's video row gives the no-media toast and starts nothing.
        swipe(row(chat, 1), false, -150);
        assertEquals(chat.getString(R.string.toast_kastsharenomed), toast());
        assertNull(shadowOf(chat).getNextStartedActivity());
    }

    @Test
    public void job73_swipeRightDeletesTheMessageAndItsFile() throws Exception {
        KastChatActivity chat = openTeamChat();
        startThread(chat, "Keep this");
        chat.onActivityResult(KastChatActivity.REQUEST_ATTACH, Activity.RESULT_OK,
                new Intent().setData(AppHost.pick(file("gone.png", png(Color.RED)), "image/png")));
        // Waits for both rows and for the image's delivery before looking for its file in the chat
        // folder.
        assertTrue(AppHost.waitFor(() -> chat.chatAdapter.getCount() == 2 && message(chat, 1).deliveryStatus == 2, 30000));
        File image = chatFile(message(chat, 1));
        assertTrue(image.isFile());

        // A right swipe on the app's own image row removes its row, its file and its database
        // record, leaving only the text.
        swipe(row(chat, 1), true, 150);
        assertEquals(1, chat.chatAdapter.getCount());
        assertEquals("Keep this", message(chat, 0).text);
        assertFalse(image.exists());
        Cursor rows = new ConfigLoader(chat).getChatMessages(message(chat, 0).chatId);
        assertEquals(1, rows.getCount());
        rows.close();
    }

    /** On a screen wider than 960 px a far swipe, whose moves jump past a third of the width, deletes too. */
    @Test
    @Config(qualifiers = "w1080dp-h1920dp")
    public void job73_aFarSwipeOnAWideScreenDeletes() throws Exception {
        KastChatActivity chat = openTeamChat();
        startThread(chat, "Wide");
        assertTrue(AppHost.waitFor(() -> message(chat, 0).deliveryStatus == 2, 30000));
        // 600 px in four moves of 150 px each; the only row, the app's text, must go.
        swipe(row(chat, 0), true, 600);
        assertEquals(0, chat.chatAdapter.getCount());
    }

    @Test
    public void job74_senderAvatarOpensTheOneToOneChat() throws Exception {
        KastChatActivity chat = openTeamChat();
        peerSays(chat, startThread(chat, "Who is there?"), 0, "Me");
        View avatar = row(chat, 1).findViewById(R.id.cp_creatorPhoto_faleft);

        // Without a verified mobile, the avatar only shows the chatmobile toast and starts
        // nothing.
        settings.verificationStatus = 0;
        avatar.performClick();
        assertEquals(chat.getString(R.string.chatmobile), toast());
        assertNull(shadowOf(chat).getNextStartedActivity());

        settings.verificationStatus = 1;
        // Once verified, the tap opens a KastChatActivity of thread type 5 addressed to the peer's
        // device and titled with its name.
        avatar.performClick();
        Intent oneToOne = shadowOf(chat).getNextStartedActivity();
        assertEquals(KastChatActivity.class.getName(), oneToOne.getComponent().getClassName());
        assertEquals(5, oneToOne.getIntExtra("threadtype", 0));
        assertEquals(peer.deviceId, oneToOne.getStringExtra("onetoonedestdid"));
        assertEquals(peer.name, oneToOne.getStringExtra("title"));
    }

    @Test
    public void job75_subscriberListPagesJumpsSearchesAndOpensAOneToOneChat() throws Exception {
        KastChatActivity chat = openTeamChat();
        // Adds subscribers until the server reports more than 10, so the list needs a second of
        // its 10-row pages; each pass reads the total from the server again.
        while (new JSONObject(ChatPeer.call(settings.authUser, settings.authPassword, "/mobile/channel/subscriber_list",
                "channelid", "108", "pageno", "0", "limit", "10")).getInt("total") <= 10) {
            ChatPeer more = new ChatPeer("Ann " + (int) (Math.random() * 1000));
            more.subscribe(TEAM_CHAT);
            more.close();
        }
        // Menu.FIRST is the chat's item that opens the subscriber list.
        shadowOf(chat).clickMenuItem(Menu.FIRST);
        SubscriberListActivity list = (SubscriberListActivity) AppHost.nextScreen(10000);
        assertTrue(AppHost.waitFor(() -> list.adapter.getCount() == 10, 30000));
        // the end of the list loads the next page; A on the side bar goes back to the first name under A
        list.listView.setSelection(9);
        assertTrue(AppHost.waitFor(() -> list.adapter.getCount() > 10 && list.listView.getFirstVisiblePosition() > 0, 30000));
        // Touches the middle of the second of 27 equal slots on the side bar, the slot the test
        // expects to hold A.
        list.sideSelector.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, list.sideSelector.getHeight() * 1.5f / 27, 0));
        AppHost.waitFor(() -> false, 500);
        assertEquals(list.adapter.getPositionForSection(Arrays.asList(list.adapter.getSections()).indexOf("A")),
                list.listView.getFirstVisiblePosition());

        // searched again while the first search is answered: the second one's result
        ((EditText) list.findViewById(R.id.search_txt)).setText(ME);
        list.findViewById(R.id.search_btn).performClick();
        ((EditText) list.findViewById(R.id.search_txt)).setText(peer.name);
        list.findViewById(R.id.search_btn).performClick();
        // A count of 1 relies on the peer's name, which no other device has or begins with.
        assertTrue(AppHost.waitFor(() -> list.adapter.getCount() == 1, 30000));
        list.listView.performItemClick(null, 0, 0);
        Intent oneToOne = shadowOf(list).getNextStartedActivity();
        assertEquals(5, oneToOne.getIntExtra("threadtype", 0));
        assertEquals(peer.deviceId, oneToOne.getStringExtra("onetoonedestdid"));
        // The subtitle masks the number as "+91 XXXXXXXX" followed by the mobile from index 8.
        assertEquals("+91 XXXXXXXX" + peer.mobile.substring(8), oneToOne.getStringExtra("titlesub"));

        // a name nobody has: the empty text instead of the progress
        ((EditText) list.findViewById(R.id.search_txt)).setText("Nobody " + ReadingHost.newId());
        list.findViewById(R.id.search_btn).performClick();
        assertTrue(AppHost.waitFor(() -> list.findViewById(R.id.emptyText).getVisibility() == View.VISIBLE, 30000));
        // the text cleared and searched: the whole list again, paged at its end as at first
        ((EditText) list.findViewById(R.id.search_txt)).setText("");
        list.findViewById(R.id.search_btn).performClick();
        // After the empty search, at least one full page must be back, and selecting row 9 must
        // again fetch more.
        assertTrue(AppHost.waitFor(() -> list.adapter.getCount() >= 10, 30000));
        list.listView.setSelection(9);
        assertTrue(AppHost.waitFor(() -> list.adapter.getCount() > 10, 30000));
    }

    @Test
    public void job76_audioPlaysInlineAndResumesAfterARedraw() throws Exception {
        KastChatActivity chat = openTeamChat();
        // a kast page's player, which has no chat message, played last (ChatAdapter read its message)
        View kastPlayer = LayoutInflater.from(chat).inflate(R.layout.player_audio, null);
        new ChatViewHolder(chat, kastPlayer, file("kast.wav", wav(1)).getPath(), 0).load();
        // A 3-second WAV, so playback is still running after the 1.5 seconds below.
        chat.onActivityResult(KastChatActivity.REQUEST_ATTACH, Activity.RESULT_OK,
                new Intent().setData(AppHost.pick(file("voice.wav", wav(3)), "audio/x-wav")));
        assertTrue(AppHost.waitFor(() -> chat.chatAdapter.getCount() == 1 && message(chat, 0).uploadStatus == 2, 30000));

        // Playing the chat row must take the shared player over from the kast player loaded above.
        row(chat, 0).findViewById(R.id.ap_play).performClick();
        assertTrue(ChatViewHolder.player.isPlaying());
        // Advances the main looper 1.5 seconds of playback; the player must then report at least
        // 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        int position = ChatViewHolder.player.getCurrentPosition();
        assertTrue(position >= 1500);
        // Rebinds every row, as a redraw would, and playback must survive it.
        chat.chatAdapter.notifyDataSetChanged();
        AppHost.waitFor(() -> false, 1000);
        // The shared current holder must still belong to this message, keep playing, have its seek
        // bar at least where playback was, and sit in the redrawn row's player.
        assertEquals(message(chat, 0).id, ChatViewHolder.current.message.id);
        assertTrue(ChatViewHolder.player.isPlaying());
        assertTrue(((SeekBar) row(chat, 0).findViewById(R.id.ap_seekbar)).getProgress() >= position);
        assertTrue(ChatViewHolder.current.container == row(chat, 0).findViewById(R.id.audio_player));
    }

    /** The one-to-one chat with a device, opened as a sender's avatar or the subscriber list opens it. */
    static KastChatActivity openOneToOne(ChatPeer other) {
        // Unlike openTeamChat, no channel or kast id is given; the chat is addressed by the other
        // device's id and thread type 5.
        Intent intent = new Intent(LKApp.instance, KastChatActivity.class);
        intent.putExtra("pthreadid", 0L);
        intent.putExtra("title", other.name);
        intent.putExtra("onetoonedestdid", other.deviceId);
        intent.putExtra("threadtype", 5);
        return Robolectric.buildActivity(KastChatActivity.class, intent).setup().get();
    }

    static void write(KastChatActivity chat, String text) {
        // Sets the text and taps send, as a user would.
        chat.messageText.setText(text);
        chat.findViewById(R.id.kc_send).performClick();
    }

    @Test
    public void oneToOneRequestWaitsForTheReplyAndARefusalHoldsWhatFollows() throws Exception {
        openTeamChat();
        // The team chat is opened only for its setup: the app logged in and verified, and the peer
        // created.
        KastChatActivity chat = openOneToOne(peer);
        write(chat, "Hello Zed");
        // The first message goes out with a request, which the peer sees as
        // ONE_TO_ONE_CHAT_REQ_STATUS with cmrtp 0, and the chat's status becomes 1.
        assertTrue(AppHost.waitFor(() -> peer.received("ONE_TO_ONE_CHAT_REQ_STATUS", "cmrtp", "0") != null
                && peer.received("KAST_CHAT", "cmc", "Hello+Zed") != null && chat.oneToOneStatus == 1, 30000));
        // While the request is pending, a second message must wait: after 3 seconds it is
        // undelivered and the peer has not got it.
        write(chat, "Still there");
        AppHost.waitFor(() -> false, 3000);
        assertEquals(0, message(chat, 1).deliveryStatus);
        assertNull(peer.received("KAST_CHAT", "cmc", "Still+there"));

        // the other side's first reply accepts: what waited goes out
        peer.say(peer.received("KAST_CHAT", "cmc", "Hello+Zed").getValue("ctid"), 5, 0, 0, settings.deviceId, 0, "", "Yes");
        // Three rows: the app's two messages and the peer's reply.
        assertTrue(AppHost.waitFor(() -> peer.received("KAST_CHAT", "cmc", "Still+there") != null && chat.oneToOneStatus == 2
                && chat.chatAdapter.getCount() == 3, 30000));

        // a new chat's first message may be media; the operator refuses for the other side, and text waits
        ChatPeer other = new ChatPeer("Xia " + (int) (Math.random() * 1000));
        try {
            KastChatActivity second = openOneToOne(other);
            second.onActivityResult(KastChatActivity.REQUEST_ATTACH, Activity.RESULT_OK,
                    new Intent().setData(AppHost.pick(file("hi.png", png(Color.GREEN)), "image/png")));
            assertTrue(AppHost.waitFor(() -> other.received("KAST_CHAT", "cmct", "1") != null && second.oneToOneStatus == 1, 30000));
            // The backend's admin endpoint records status 3 for the request between the two
            // devices, and the chat must pick it up.
            AppHost.post("/admin/onetoone", "deviceid", other.deviceId, "requester", settings.deviceId, "status", "3");
            assertTrue(AppHost.waitFor(() -> second.oneToOneStatus == 3, 30000));
            write(second, "Why not");
            AppHost.waitFor(() -> false, 3000);
            assertEquals(0, message(second, 1).deliveryStatus);   // held: not even sent to the server
            assertNull(other.received("KAST_CHAT", "cmc", "Why+not"));
        } finally {
            other.close();
        }
    }
}
