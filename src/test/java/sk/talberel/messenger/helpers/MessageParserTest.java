/*
 * Robolectric tests of MessageParser against an SMS content provider that each test fills with
 * rows. getAllSms and getSmsByAddress deliver their lists through a callback, so each test
 * collects them in a list and idles the main looper with waitFor until something arrives.
 * saveSmsToDb is checked by reading the rows back through MessageViewModel. setUp forces the
 * Slovak locale so national spellings like 0905 123 456 parse as Slovak numbers, and tearDown
 * restores the locale, shuts the provider down and closes the database singleton so the next test
 * starts empty.
 */
package sk.talberel.messenger.helpers;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import sk.talberel.messenger.TestSmsProvider;
import sk.talberel.messenger.models.Chat;
import sk.talberel.messenger.models.ChatMessage;
import sk.talberel.messenger.models.MessageContactAttachment;
import sk.talberel.messenger.models.MessageViewModel;
import sk.talberel.messenger.room.DataTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sk.talberel.messenger.room.DataTestSupport.await;
import static sk.talberel.messenger.room.DataTestSupport.waitFor;

/**
 * Reads SMS rows from an in-memory provider registered for the "sms" authority.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageParserTest {
    private Application app;
    /**
     * The default locale from before the test, put back in tearDown.
     */
    private Locale locale;
    private TestSmsProvider sms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locale = Locale.getDefault();
        Locale.setDefault(new Locale("sk", "SK"));
        // install returns the provider, so the test can add rows to it and later shut it down.
        sms = TestSmsProvider.install();
    }

    @After
    public void tearDown() throws Exception {
        Locale.setDefault(locale);
        sms.shutdown();
        DataTestSupport.closeDatabase();
    }

    @Test
    public void getAllSmsGivesOneChatPerNumberWithItsFirstMessage() {
        // The third argument orders the rows: the chat for a number keeps its row with the highest
        // value (3, not 2), and the chats come out in that order, 3, 1, 0.
        sms.addSms("+421905123456", "first", 3);
        // The same number in its national spelling, so it joins the first chat instead of opening
        // a fourth one.
        sms.addSms("0905 123 456", "same number", 2);
        sms.addSms("Telekom", "alphanumeric sender", 1);
        sms.addSms("+421905999999", "other", 0);

        final List<ArrayList<Chat>> result = new ArrayList<>();
        MessageParser.getAllSms(app, result::add);
        waitFor(() -> !result.isEmpty());
        ArrayList<Chat> chats = result.get(0);
        assertEquals(3, chats.size());
        assertEquals("+421905123456", chats.get(0).getAddress());
        assertEquals("first", chats.get(0).getLastMessage().getBody());
        assertEquals("Telekom", chats.get(1).getAddress());
        assertEquals("+421905999999", chats.get(2).getAddress());
    }

    @Test
    public void getAllSmsOfAnEmptyStoreGivesNoChats() {
        final List<ArrayList<Chat>> result = new ArrayList<>();
        MessageParser.getAllSms(app, result::add);
        // Even with no rows the callback fires once, with an empty list; without that call waitFor
        // would time out.
        waitFor(() -> !result.isEmpty());
        assertTrue(result.get(0).isEmpty());
    }

    @Test
    public void getSmsByAddressMatchesEverySpellingOfTheNumber() {
        // Four spellings of one number, a number that differs only in its last digit, and an
        // alphanumeric sender.
        sms.addSms("+421905123456", "e164", 1);
        sms.addSms("+421 905 123 456", "international", 2);
        sms.addSms("0905 123 456", "national", 3);
        sms.addSms("905123456", "significant", 4);
        sms.addSms("0905 123 457", "other number", 5);
        sms.addSms("Telekom", "alphanumeric", 6);

        final List<ArrayList<ChatMessage>> result = new ArrayList<>();
        MessageParser.getSmsByAddress(app, "0905123456", result::add);
        MessageParser.getSmsByAddress(app, "Telekom", result::add);
        // Both lookups are awaited together; the asserts take the first list delivered as the
        // number's and the second as the sender's.
        waitFor(() -> result.size() == 2);
        assertEquals(4, result.get(0).size());
        for (ChatMessage message : result.get(0)) {
            // Every match carries the E.164 form, whatever spelling its row held.
            assertEquals("+421905123456", message.getAddress());
        }
        // an unparsable sender matches only as given
        assertEquals(1, result.get(1).size());
        assertEquals("alphanumeric", result.get(1).get(0).getBody());
    }

    /** Keeps the cursors it hands out. */
    public static class TrackingSmsProvider extends TestSmsProvider {
        /**
         * Every cursor the provider returns, in order, so the test can check afterwards that the
         * parser closed it.
         */
        final List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            cursors.add(super.query(uri, projection, selection, args, order));
            return cursors.get(cursors.size() - 1);
        }
    }

    @Test
    public void getSmsByAddressClosesItsCursor() {
        // The installed provider is shut down first so the tracking one takes over the sms
        // authority; reassigning sms lets tearDown shut the tracking one down.
        sms.shutdown();
        TrackingSmsProvider tracking = Robolectric.setupContentProvider(TrackingSmsProvider.class, "sms");
        sms = tracking;
        sms.addSms("Telekom", "bill", 1);

        final List<ArrayList<ChatMessage>> result = new ArrayList<>();
        MessageParser.getSmsByAddress(app, "Telekom", result::add);
        waitFor(() -> !result.isEmpty());
        assertEquals(1, result.get(0).size());
        // The cursor must already be closed by the time the callback has delivered the messages.
        assertTrue(tracking.cursors.get(0).isClosed());
    }

    @Test
    public void saveSmsToDbCopiesEverySmsIntoTheDatabase() {
        // Two spellings of one number and one alphanumeric sender, so two chats are expected.
        sms.addSms("+421905123456", "hello", 1000);
        sms.addSms("0905 123 456", "again", 2000);
        sms.addSms("Telekom", "bill", 500);

        MessageViewModel model = new MessageViewModel(app);
        MessageParser.saveSmsToDb(app, model);
        // await keeps observing the LiveData until the copy has landed and both chats are present.
        List<MessageContactAttachment> chats = await(model.getMessagesGroupedByAddress(), list -> list.size() == 2);
        // Within the number's chat the row at 2000 beats the one at 1000, and that chat sorts
        // before Telekom's at 500; the copied row carries the E.164 address and a positive SMS id.
        assertEquals("again", chats.get(0).getMessageEntity().getBody());
        assertEquals("+421905123456", chats.get(0).getMessageEntity().getAddress());
        assertTrue(chats.get(0).getMessageEntity().getSmsId() > 0);
        assertEquals("Telekom", chats.get(1).getMessageEntity().getAddress());
    }
}
