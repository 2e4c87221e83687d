/*
 * Robolectric tests that start the chat list screen from the launcher intent, over a fresh
 * database and a test SMS provider. They drive it with clicks, long presses and menu items, then
 * check row text, the selection title and which activity was started next. setUp and tearDown
 * bracket each test: new database, first-start flag off, SMS provider installed; then the activity
 * is destroyed, the provider shut down and the database closed. launch blocks until adapter and
 * RecyclerView agree on the row count, so later reads find bound child views.
 */
package sk.talberel.messenger.activities;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;

import sk.talberel.messenger.R;
import sk.talberel.messenger.TestSmsProvider;
import sk.talberel.messenger.adapters.ChatListAdapter;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.models.Chat;
import sk.talberel.messenger.models.ChatMessage;
import sk.talberel.messenger.models.Contact;
import sk.talberel.messenger.models.ContactViewModel;
import sk.talberel.messenger.models.MessageViewModel;
import sk.talberel.messenger.room.DataTestSupport;
import sk.talberel.messenger.room.MessengerDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.talberel.messenger.room.DataTestSupport.waitFor;

/**
 * The launcher screen started as Android starts it, over messages in the database and the SMS
 * provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatListActivityTest {
    /**
     * Conversation addresses; a row with no contact shows its address as the name, as the BOB and
     * CAROL rows assert.
     */
    static final String ALICE = "+421905000001";
    static final String BOB = "+421905000002";
    static final String CAROL = "+421905000003";

    private Application app;
    private TestSmsProvider sms;
    /**
     * Kept so tearDown can destroy the last launched activity; it stays null in a test that never
     * launches, which the null check allows for.
     */
    private ActivityController<ChatListActivity> controller;
    private ChatListActivity activity;

    /**
     * A database for this test's application, opened here first: the view-model factory keeps
     * the first test's application.
     */
    static void freshDatabase(Application app) throws Exception {
        // Closing comes before getDatabase so that the database opened here is the one for this
        // test's application.
        DataTestSupport.closeDatabase();
        MessengerDatabase.getDatabase(app);
    }

    /** Stores messages as the receivers do; SMS ids keep deleting off the network. */
    static void store(Application app, String address, String body, long date, int type) {
        // The date, cast to int, also goes in the third argument, so messages stored with
        // different dates differ there too, e.g. 1000 and 3000.
        ChatMessage message = new ChatMessage(0, 0, (int) date, 0, address, body, date, type, 0);
        new MessageViewModel(app).insert(new ArrayList<>(Collections.singletonList(message)));
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        freshDatabase(app);
        // With the flag true, launching starts SubscriptionActivity first, as
        // extrasAndFirstStartOpenTheirScreens shows; false keeps the other tests' started-activity
        // queue clear.
        AppPreferences.getInstance().setBoolean("first_app_start", false);
        sms = TestSmsProvider.install();
    }

    @After
    public void tearDown() throws Exception {
        // Lifecycle calls run in their real order; a test that relaunches leaves only its newest
        // controller here.
        if (controller != null) controller.pause().stop().destroy();
        sms.shutdown();
        DataTestSupport.closeDatabase();
    }

    private void launch(Intent extras, int rows) {
        // The launcher intent makes the start match a tap on the app icon; extras are merged into
        // it for the tests of extras.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) intent.putExtras(extras);
        controller = Robolectric.buildActivity(ChatListActivity.class, intent).setup();
        activity = controller.get();
        // Both counts are needed because the adapter can hold the list before layout has made
        // child views, and text() reads children; rows is 0 for an empty list.
        waitFor(() -> adapter().getItemCount() == rows && list().getChildCount() == rows);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.chat_list);
    }

    private ChatListAdapter adapter() {
        return (ChatListAdapter) list().getAdapter();
    }

    /**
     * row is a child index, which equals the adapter position only while the list is not scrolled.
     */
    private String text(int row, int id) {
        return ((TextView) list().getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Each call takes one intent off the shadow's queue, so a later call sees the next start, or
     * null when none is left.
     */
    private String nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void listsConversationsNewestFirstAndOpensOne() {
        store(app, ALICE, "Hi from Alice", 1000, ChatMessage.TYPE_INBOX);
        store(app, BOB, "Bob here", 3000, ChatMessage.TYPE_SENT);
        new ContactViewModel(app).insert(new ArrayList<>(Collections.singletonList(new Contact(7, "Alice", ALICE))));
        sms.addSms(CAROL, "From the phone", 2000);

        // Newest first gives BOB (3000), CAROL (2000, from the SMS provider only) and ALICE
        // (1000); only ALICE has a contact, so only her row shows a name.
        launch(null, 3);

        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(BOB, text(0, R.id.name));
        assertEquals("Bob here", text(0, R.id.text));
        assertEquals(CAROL, text(1, R.id.name));
        assertEquals("From the phone", text(1, R.id.text));
        assertEquals("Alice", text(2, R.id.name));
        assertEquals("Hi from Alice", text(2, R.id.text));

        // A row click opens the chat, while a click on that row's avatar opens the contact detail;
        // both carry the address.
        list().getChildAt(2).performClick();
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(ALICE, chat.getStringExtra("address"));

        list().getChildAt(2).findViewById(R.id.image).performClick();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals("sk.talberel.messenger.activities.ContactDetailActivity", detail.getComponent().getClassName());
        assertEquals(ALICE, detail.getStringExtra("address"));
    }

    @Test
    public void longPressThenDeleteRemovesTheConversation() {
        store(app, ALICE, "Keep", 1000, ChatMessage.TYPE_INBOX);
        store(app, BOB, "Delete me", 2000, ChatMessage.TYPE_INBOX);
        launch(null, 2);
        // a second delivery of the list: Bob's row moves down without being bound again
        store(app, CAROL, "Newest", 3000, ChatMessage.TYPE_INBOX);
        waitFor(() -> adapter().getItemCount() == 3 && list().getChildCount() == 3);

        // After CAROL arrived, BOB sits at child 1; if the row kept a stale position from its
        // first bind, a different chat would be selected and deleted.
        list().getChildAt(1).performLongClick();
        assertEquals("1 selected", activity.getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.delete);

        waitFor(() -> adapter().getItemCount() == 2);
        // CAROL and ALICE remain in their newest-first order, and no BOB message is left in the
        // table.
        assertEquals(CAROL, adapter().getChats().get(0).getAddress());
        assertEquals(ALICE, adapter().getChats().get(1).getAddress());
        assertEquals(0, DataTestSupport.count("SELECT * FROM message WHERE address = ?", BOB));
        assertFalse(adapter().isSelecting());
    }

    @Test
    public void selectionCountsUpAndDownAndEnds() {
        store(app, ALICE, "a", 1000, ChatMessage.TYPE_INBOX);
        store(app, BOB, "b", 2000, ChatMessage.TYPE_INBOX);
        launch(null, 2);

        // The long press starts selection on row 0; while selecting, a plain click toggles a row
        // instead of opening its chat.
        list().getChildAt(0).performLongClick();
        list().getChildAt(1).performClick();
        assertEquals("2 selected", activity.getTitle().toString());
        list().getChildAt(1).performClick();
        assertEquals("1 selected", activity.getTitle().toString());
        // unselecting the last one ends selection: a click opens the chat again
        list().getChildAt(0).performClick();
        assertFalse(adapter().isSelecting());
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        // Null proves the click that ended selection did not also open a chat.
        assertNull(nextStarted());
        list().getChildAt(0).performClick();
        assertEquals(ChatActivity.class.getName(), nextStarted());

        // cancel and back both end it and clear the flags
        list().getChildAt(0).performLongClick();
        shadowOf(activity).clickMenuItem(R.id.cancel);
        assertFalse(adapter().isSelecting() || adapter().getChats().get(0).isSelected());
        list().getChildAt(1).performLongClick();
        activity.onBackPressed();
        assertFalse(adapter().isSelecting() || adapter().getChats().get(1).isSelected());
        // Back only ends the selection and does not finish the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void extrasAndFirstStartOpenTheirScreens() {
        AppPreferences.getInstance().setBoolean("first_app_start", true);
        launch(null, 0);
        Intent subscription = shadowOf(app).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), subscription.getComponent().getClassName());
        assertTrue(subscription.getBooleanExtra("first_app_start", false));
        controller.pause().stop().destroy();
        // The second launch starts nothing, so the first launch cleared the first-start flag.
        launch(null, 0);
        assertNull(nextStarted());
        controller.pause().stop().destroy();

        Intent extras = new Intent().putExtra("show_unlock_feature", true);
        launch(extras, 0);
        assertEquals(UnlockFeaturesActivity.class.getName(), nextStarted());
        controller.pause().stop().destroy();

        ((AndroidApp) app).loadInterstitialAd();
        waitFor(() -> ((AndroidApp) app).getInterstitialAd().isLoaded());
        launch(new Intent().putExtra("display_interstitial_ad", true), 0);
        assertEquals("com.google.android.gms.ads.AdActivity", nextStarted());
    }

    @Test
    public void menuReachesEveryScreenAndTheNotificationsSetting() {
        launch(null, 0);
        // items and screens are parallel: the item at index i must start the screen at index i.
        int[] items = {R.id.new_message, R.id.stickers, R.id.messenger_apps, R.id.more_apps,
                R.id.leaderboard, R.id.premium, R.id.cookies_settings};
        String[] screens = {"ContactsActivity", "StickersActivity", "MessengerAppsActivity", "MoreAppsActivity",
                "LeaderboardActivity", "SubscriptionActivity", "CookiesSettingsActivity"};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals("sk.talberel.messenger.activities." + screens[i], nextStarted());
        }
        // Opening stickers from the menu leaves fromChatActivity false.
        assertFalse(StickersActivity.fromChatActivity);

        // The setting defaults to true, and each click toggles it.
        assertTrue(AppPreferences.getInstance().getBoolean("notifications", true));
        shadowOf(activity).clickMenuItem(R.id.notifications);
        assertFalse(AppPreferences.getInstance().getBoolean("notifications", true));
        shadowOf(activity).clickMenuItem(R.id.notifications);
        assertTrue(AppPreferences.getInstance().getBoolean("notifications", true));
    }

    /** n chats, newest first; the first `contacts` of them have a contact. */
    private static ArrayList<Chat> chats(int n, int contacts) {
        // Counting i down from n-1 puts the largest date, 1000+i, first; with n=24 and
        // contacts=12, i=23 to 12 get contacts and fill positions 0 to 11.
        ArrayList<Chat> chats = new ArrayList<>();
        for (int i = n - 1; i >= 0; i--) {
            Chat chat = new Chat();
            chat.setAddress("+42190510000" + i);
            chat.setLastMessage(new ChatMessage(0, 0, 0, 0, chat.getAddress(), "m" + i, 1000L + i, ChatMessage.TYPE_INBOX, 1));
            if (n - 1 - i < contacts) chat.setContact(new Contact(i + 1, "C" + i, chat.getAddress()));
            chats.add(chat);
        }
        return chats;
    }

    @Test
    public void anUpdateArrivingDuringTheNextDiffWaitsForIt() throws Exception {
        launch(null, 0);
        waitFor(() -> activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        // 2000 rows make the diff slow enough for later updates to land while it runs.
        adapter().updateChats(chats(2000, 0));
        Thread.sleep(500);
        ArrayList<Chat> reversed = chats(2000, 0);
        Collections.reverse(reversed);
        adapter().updateChats(reversed);
        // runs right after the first list is applied, while the long diff to the reversed one runs
        new Handler(Looper.getMainLooper()).post(() -> adapter().updateChats(chats(3, 0)));
        DataTestSupport.idle();
        Thread.sleep(2000);
        waitFor(() -> list().getChildCount() == 3 && activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals(3, adapter().getItemCount());
        // The last list, chats(3, 0), wins: its first row is i=2, address +421905100002, shown as
        // the name since it has no contact.
        assertEquals("+421905100002", text(0, R.id.name));
    }

    @Test
    public void recycledRowsShowTheirOwnSelectionAndAvatarAction() {
        launch(null, 0);
        // With no view cache, rows scrolled off go through the recycled pool and are bound again
        // to other chats.
        list().setItemViewCacheSize(0);
        adapter().updateChats(chats(24, 12));
        waitFor(() -> adapter().getItemCount() == 24 && list().getChildCount() > 0);

        // rows without a contact, bound to holders of contact rows: the avatar opens no profile
        list().scrollBy(0, 100000);
        waitFor(() -> list().findViewHolderForAdapterPosition(23) != null);
        // Positions 12 to 23 have no contact, so no avatar click may start an activity even in a
        // holder last bound to a contact row.
        for (int i = 0; i < list().getChildCount(); i++) list().getChildAt(i).findViewById(R.id.image).performClick();
        assertNull(nextStarted());

        list().scrollToPosition(0);
        waitFor(() -> list().findViewHolderForAdapterPosition(0) != null);
        // Selecting row 0, scrolling to the end and back forces its holder to be bound again; it
        // must still show the select mark in place of the avatar.
        list().findViewHolderForAdapterPosition(0).itemView.performLongClick();
        list().scrollToPosition(23);
        waitFor(() -> list().findViewHolderForAdapterPosition(23) != null);
        list().scrollToPosition(0);
        waitFor(() -> list().findViewHolderForAdapterPosition(0) != null);
        View selected = list().findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, selected.findViewById(R.id.select).getVisibility());
        assertEquals(View.INVISIBLE, selected.findViewById(R.id.image).getVisibility());
    }
}
