/*
 * Drives the contacts screen and the contact detail screen under Robolectric against a local
 * backend server, with two device contacts of which only Jana is registered on that server. Each
 * test builds an activity, then polls with DataTestSupport.waitFor until the asynchronous loading
 * has both written the contact table and laid out or bound the views, and only then asserts on
 * views, stored rows and the intent the activity starts next. setUp points the server URL
 * preference at the running server before any activity is built, and tearDown stops the server and
 * closes the database.
 */
package sk.talberel.messenger.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.talberel.messenger.activities.ScreenTestSupport.text;
import static sk.talberel.messenger.room.DataTestSupport.count;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

import sk.talberel.messenger.R;
import sk.talberel.messenger.TestDevice;
import sk.talberel.messenger.api.Config;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.EncryptionUtils;
import sk.talberel.messenger.models.Contact;
import sk.talberel.messenger.models.ContactViewModel;
import sk.talberel.messenger.room.DataTestSupport;
import sk.talberel.messenger.server.BackendServer;

/**
 * ContactsActivity's list of device contacts with their registration, and ContactDetailActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsActivitiesTest {
    /**
     * JANA is the one number registered on the server in setUp and PETER never is, so the two rows
     * cover both the registered badge and the invite button.
     */
    private static final String JANA = "+421900123456";
    private static final String PETER = "+421900654321";

    private Application app;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity is built, because the screens here read the device contacts
        // installed on the next line.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Two device contacts, each given as an id, a display name and a number.
        TestDevice.install(new Object[]{1, "Peter", PETER}, new Object[]{2, "Jana", JANA});
        server = new BackendServer().start(0);
        // Set before any activity starts so that the app's requests reach this test server.
        AppPreferences.getInstance().setString(Config.SERVER_URL_KEY, server.getUrl());
        // Only Jana is added, using this device's own public key, which makes her the registered
        // contact and leaves Peter unregistered.
        server.addUser(JANA, "token", EncryptionUtils.getDevicePublicKey());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        DataTestSupport.closeDatabase();
    }

    @Test
    public void listsStoresAndMarksRegisteredContactsThenReturnsTheChoiceToStickers() {
        ContactsActivity activity = Robolectric.buildActivity(ContactsActivity.class,
                new Intent(app, ContactsActivity.class).putExtra("selected_sticker", "laugh")).setup().get();
        RecyclerView list = activity.findViewById(R.id.contacts_list);
        // The wait covers three effects that finish at different times: the registration result
        // stored in the contact table, both rows laid out, and Jana's row rebound with the badge
        // visible; checking only one of them could let the assertions read a stale row.
        DataTestSupport.waitFor(() -> count("SELECT * FROM contact WHERE is_registered = 1 AND phone_number = ?", JANA) == 1
                && laidOut(list) == 2 && row(list, "Jana").findViewById(R.id.contact_registered).getVisibility() == View.VISIBLE);

        View jana = row(list, "Jana");
        View peter = row(list, "Peter");
        assertEquals(View.VISIBLE, jana.findViewById(R.id.contact_registered).getVisibility());
        assertEquals(View.GONE, jana.findViewById(R.id.invite_button).getVisibility());
        assertEquals(View.GONE, peter.findViewById(R.id.contact_registered).getVisibility());
        // Both device contacts are stored, not only the registered one.
        assertEquals(2, count("SELECT * FROM contact"));

        // unregistered: an invite through the share chooser
        peter.findViewById(R.id.invite_button).performClick();
        // getNextStartedActivity hands back the recorded intents in order, so the chooser must be
        // read here before the click on Jana records the stickers intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // The activity was started with selected_sticker, so choosing a contact returns the
        // sticker, the address and the registration flag to the stickers screen and finishes the
        // contacts screen.
        jana.performClick();
        Intent stickers = shadowOf(activity).getNextStartedActivity();
        assertEquals(StickersActivity.class.getName(), stickers.getComponent().getClassName());
        assertEquals("laugh", stickers.getStringExtra("selected_sticker"));
        assertEquals(JANA, stickers.getStringExtra("address"));
        assertTrue(stickers.getBooleanExtra("contact_is_registered", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAStickerTheChoiceOpensTheChat() {
        // No selected_sticker extra here, so picking a row is expected to open the chat rather
        // than the stickers screen.
        ContactsActivity activity = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.contacts_list);
        DataTestSupport.waitFor(() -> laidOut(list) == 2);

        row(list, "Peter").performClick();

        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(PETER, chat.getStringExtra("address"));
    }

    @Test
    public void detailShowsTheStoredContactAndKeepsItsMuteAndColour() {
        // The stored name differs from the device name "Jana", so seeing "Jana Stored" shows that
        // the detail screen reads the database row for the address.
        Contact stored = new Contact(2, "Jana Stored", JANA);
        stored.setIsRegistered(1);
        new ContactViewModel(app).insert(new ArrayList<>(Collections.singletonList(stored)));
        // The insert finishes asynchronously; waiting for the row keeps the activity from starting
        // before the row exists.
        DataTestSupport.waitFor(() -> count("SELECT * FROM contact") == 1);

        ContactDetailActivity activity = Robolectric.buildActivity(ContactDetailActivity.class,
                new Intent(app, ContactDetailActivity.class).putExtra("address", JANA)).setup().get();
        DataTestSupport.waitFor(() -> "Jana Stored".equals(text(activity, R.id.contact_name)));

        assertEquals(JANA, text(activity, R.id.contact_number));
        assertEquals(app.getString(R.string.contact_uses_app), text(activity, R.id.contact_registered));
        activity.findViewById(R.id.mute_switch).performClick();
        ((ViewGroup) activity.findViewById(R.id.chat_colors)).getChildAt(1).performClick();
        // One wait checks that the mute flag and the colour of the second colour choice, expected
        // to be color_voice_call, both landed on the same row.
        DataTestSupport.waitFor(() -> count("SELECT * FROM contact WHERE is_muted = 1 AND chat_color = ?",
                app.getColor(R.color.color_voice_call)) == 1);

        activity.findViewById(R.id.open_chat_button).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(JANA, chat.getStringExtra("address"));
    }

    @Test
    public void detailOfAnUnstoredAddressShowsTheDeviceContactAsNotUsingTheApp() {
        // PETER is on the device but was never stored or registered, so the screen has to show the
        // device name and the not-using-app text.
        ContactDetailActivity activity = Robolectric.buildActivity(ContactDetailActivity.class,
                new Intent(app, ContactDetailActivity.class).putExtra("address", PETER)).setup().get();
        DataTestSupport.waitFor(() -> "Peter".equals(text(activity, R.id.contact_name)));

        assertEquals(app.getString(R.string.contact_not_using_app), text(activity, R.id.contact_registered));
    }

    /** Lays the list out as the screen would and counts its rows. */
    private static int laidOut(RecyclerView list) {
        // RecyclerView creates child views only during layout; measuring with unspecified specs
        // and laying out at 1000 by 2000 gives room for both rows, so the child count reflects
        // what the adapter holds.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.getChildCount();
    }

    /**
     * Finds the laid-out row whose contact_name text equals the name, so tests do not depend on
     * row order.
     */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.contact_name)).getText().toString())) {
                return row;
            }
        }
        // The first test's wait reaches this only after laidOut has returned 2, because of the
        // short-circuit &&, so a missing row there means a wrong name rather than a list not yet
        // laid out.
        throw new AssertionError("no row " + name);
    }
}
