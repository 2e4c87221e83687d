/*
 * Robolectric tests of the Room data layer through its view models: messages grouped per address
 * and per chat with their contacts and attachments, deleting a chat with its attachment rows and
 * files, and storing and reading contacts, attachments and messenger app usage. Writes run on
 * background threads, so the helpers wait on callbacks with waitFor, poll blocking DAO reads off
 * the main thread with waitForQuery or offMain, and observe LiveData with await until a wanted
 * value appears. tearDown closes the database singleton so every test starts from a new database.
 */
package sk.talberel.messenger.room;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import sk.talberel.messenger.api.Config;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.models.App;
import sk.talberel.messenger.models.Attachment;
import sk.talberel.messenger.models.AttachmentViewModel;
import sk.talberel.messenger.models.ChatMessage;
import sk.talberel.messenger.models.Contact;
import sk.talberel.messenger.models.ContactViewModel;
import sk.talberel.messenger.models.MessageContactAttachment;
import sk.talberel.messenger.models.MessageViewModel;
import sk.talberel.messenger.models.MessengerAppViewModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static sk.talberel.messenger.room.DataTestSupport.await;
import static sk.talberel.messenger.room.DataTestSupport.offMain;
import static sk.talberel.messenger.room.DataTestSupport.waitFor;
import static sk.talberel.messenger.room.DataTestSupport.waitForQuery;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private static final String EVA = "+421905111111";
    private static final String TOM = "+421905222222";

    private Application app;
    private MessageViewModel messages;
    /**
     * Both view models are created anew for each test, against the database of that test.
     */
    private AttachmentViewModel attachments;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        messages = new MessageViewModel(app);
        attachments = new AttachmentViewModel(app);
    }

    @After
    public void tearDown() throws Exception {
        DataTestSupport.closeDatabase();
    }

    /** Inserts the messages and returns their row ids. */
    private Long[] insert(ChatMessage... chatMessages) {
        // A one-slot array, because the lambda cannot assign a local; it stays null until the
        // insert callback runs, which is what the wait watches for.
        final Long[][] ids = {null};
        messages.insert(new ArrayList<>(Arrays.asList(chatMessages)), inserted -> ids[0] = inserted);
        waitFor(() -> ids[0] != null);
        return ids[0];
    }

    private static ChatMessage message(String address, String body, long date, int serverId) {
        // Only the address, body, date and server id vary; every message is an inbox one.
        return new ChatMessage(0, serverId, 0, 0, address, body, date, ChatMessage.TYPE_INBOX, 0);
    }

    private void insertAttachment(long messageId, String fileName) {
        attachments.insert(new ArrayList<>(Collections.singletonList(
                new Attachment((int) messageId, fileName, "uploads/", Attachment.TYPE_IMAGE))));
        waitForQuery(() -> attachments.getAttachmentsByMessageIds(
                new ArrayList<>(Collections.singletonList((int) messageId))).size() == 1);
    }

    @Test
    public void messagesComeBackPerAddressAndPerChatWithAttachmentsAndContact() throws Exception {
        Contact eva = new Contact(7, "Eva", EVA);
        new ContactViewModel(app).insert(new ArrayList<>(Collections.singletonList(eva)));
        // Dates 1000, 2000 and 3000; ids[2] is Eva's newest message, and it gets the attachment.
        Long[] ids = insert(message(EVA, "old", 1000, 0), message(TOM, "tom", 2000, 0), message(EVA, "new", 3000, 0));
        insertAttachment(ids[2], "photo.jpg");

        // The contact and the attachment may be joined in a later emission than the first two
        // rows, so the check waits for both on Eva's row.
        List<MessageContactAttachment> chats = await(messages.getMessagesGroupedByAddress(),
                list -> list.size() == 2 && !list.get(0).getContactEntities().isEmpty()
                        && !list.get(0).getAttachmentEntities().isEmpty());
        // one row per address, newest message first
        assertEquals("new", chats.get(0).getMessageEntity().getBody());
        assertEquals("Eva", chats.get(0).getContactEntities().get(0).getName());
        assertEquals("photo.jpg", chats.get(0).getAttachmentEntities().get(0).getFileName());
        // Tom's 2000 ranks below Eva's 3000, and with no Contact for his number his contact list
        // is empty.
        assertEquals("tom", chats.get(1).getMessageEntity().getBody());
        assertTrue(chats.get(1).getContactEntities().isEmpty());

        // Per chat every message of the address comes back, newest first, each with only its own
        // attachment.
        List<MessageContactAttachment> chat = await(messages.getChatMessages(EVA), list -> list.size() == 2);
        assertEquals("new", chat.get(0).getMessageEntity().getBody());
        assertEquals(1, chat.get(0).getAttachmentEntities().size());
        assertEquals("old", chat.get(1).getMessageEntity().getBody());
        assertTrue(chat.get(1).getAttachmentEntities().isEmpty());
    }

    @Test
    public void deleteByAddressRemovesRowsAttachmentsAndFiles() throws Exception {
        // the server is unreachable: a free local port nothing listens on
        try (ServerSocket socket = new ServerSocket(0)) {
            // The socket is closed when the try ends, so the port refuses connections.
            AppPreferences.getInstance().setString(Config.SERVER_URL_KEY, "http://127.0.0.1:" + socket.getLocalPort() + "/");
        }
        // Tom's message gets row id 1; Eva's app message has server id 1 and row id 2
        long tomId = insert(message(TOM, "tom", 1000, 0))[0];
        // Giving Eva's message Tom's row id as its server id checks that deletion goes by row id:
        // Tom's attachment must survive.
        long evaId = insert(message(EVA, "eva", 2000, (int) tomId))[0];
        insertAttachment(tomId, "tom.jpg");
        insertAttachment(evaId, "eva.jpg");
        File file = new File(app.getFilesDir(), "eva.jpg");
        // An empty file named after Eva's attachment, which the delete has to remove from the
        // files directory.
        new FileOutputStream(file).close();

        messages.deleteByAddress(new ArrayList<>(Collections.singletonList(EVA)));
        // Waiting until only Tom's chat is left means the delete has finished before the file and
        // rows are checked.
        await(messages.getMessagesGroupedByAddress(), list -> list.size() == 1);
        assertFalse(file.exists());
        List<AttachmentEntity> kept = offMain(() -> attachments.getAttachmentsByMessageIds(
                new ArrayList<>(Arrays.asList((int) tomId, (int) evaId))));
        assertEquals(1, kept.size());
        assertEquals("tom.jpg", kept.get(0).getFileName());

        // an empty list deletes nothing
        messages.deleteByAddress(new ArrayList<>());
        // Tom's chat still holds its one message after the call with the empty list.
        List<MessageContactAttachment> left = await(messages.getChatMessages(TOM), list -> list.size() == 1);
        assertEquals("tom", left.get(0).getMessageEntity().getBody());
    }

    @Test
    public void contactViewModelStoresAndReturnsContacts() throws Exception {
        ContactViewModel contacts = new ContactViewModel(app);
        Contact eva = new Contact(0, "Eva", EVA);
        // Muted as 1 and verified as true; the entity stores both as 1.
        eva.setIsMuted(1);
        eva.setVerified(true);
        contacts.insert(new ArrayList<>(Arrays.asList(new Contact(0, "Tom", TOM), eva)));

        // The check accepts any value, so this returns the first non-null entity.
        ContactEntity found = await(contacts.getContactByAddress(EVA), entity -> true);
        assertEquals("Eva", found.getName());
        assertEquals(1, found.getIsMuted());
        assertEquals(1, found.getVerified());
        List<ContactEntity> all = offMain(contacts::getAllContacts);
        assertEquals(2, all.size());
        // Eva comes first although Tom was inserted first.
        assertEquals("Eva", all.get(0).getName());
    }

    @Test
    public void attachmentViewModelStoresAndReturnsAttachments() throws Exception {
        // Attachments for message ids 5 and 6 with no message rows behind them; the lookup by
        // message id needs none.
        insertAttachment(5, "a.jpg");
        insertAttachment(6, "b.jpg");
        List<AttachmentEntity> both = offMain(() -> attachments.getAttachmentsByMessageIds(new ArrayList<>(Arrays.asList(5, 6))));
        assertEquals(2, both.size());
        // An empty id list returns an empty list.
        assertTrue(offMain(() -> attachments.getAttachmentsByMessageIds(new ArrayList<>())).isEmpty());

        final List<List<AttachmentEntity>> result = new ArrayList<>();
        // The single-id lookup answers through a callback instead of returning its list.
        attachments.getAttachmentsByMessageId(6, result::add);
        waitFor(() -> !result.isEmpty());
        assertEquals("b.jpg", result.get(0).get(0).getFileName());

        attachments.delete(new ArrayList<>(Collections.singletonList(5)));
        // Deleting by message id 5 leaves only b.jpg.
        waitForQuery(() -> attachments.getAttachmentsByMessageIds(new ArrayList<>(Arrays.asList(5, 6))).size() == 1);
    }

    @Test
    public void messengerAppViewModelCountsUsagePerPackageAfterDate() throws Exception {
        MessengerAppViewModel apps = new MessengerAppViewModel(app);
        for (long date : new long[]{100, 200, 300}) {
            // Three uses of com.chat at 100, 200 and 300, and one of com.talk at 50.
            apps.insert(new App("Chat", "com.chat", null, 1, date));
        }
        apps.insert(new App("Talk", "com.talk", null, 1, 50L));

        // Only dates above 150 count: com.chat has two (200 and 300) and com.talk none, so there
        // is one row with count 2.
        List<MessengerAppEntity> recent = await(apps.getAllGreaterThan(150L), list -> list.size() == 1
                && list.get(0).getCount() == 2);
        assertEquals("com.chat", recent.get(0).getPackageName());
        waitForQuery(() -> apps.getNumberOfUsage("com.talk") == 1);
        // getNumberOfUsage ignores dates, so all three com.chat rows count.
        assertEquals(3, (int) offMain(() -> apps.getNumberOfUsage("com.chat")));

        final boolean[] deleted = {false};
        // deleteAll signals through its callback; after it no usage is left.
        apps.deleteAll(() -> deleted[0] = true);
        waitFor(() -> deleted[0]);
        assertEquals(0, (int) offMain(() -> apps.getNumberOfUsage("com.chat")));
    }
}
