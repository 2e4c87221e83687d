/*
 * Checks the leaderboard screen in three cases: a live answer from the local backend server, a
 * cached answer in preferences while that server is stopped, and neither, which brings up the
 * invite-friends dialog. setUp closes the database, installs three device contacts with empty
 * normalized numbers and points the server URL preference at a fresh server. registerContactsAndMe
 * then registers those contacts and this device and gives each of them a use count. Results are
 * read from views with the generated ids name_N and count_N after polling until the asynchronous
 * load has made them visible.
 */
package sk.talberel.messenger.activities;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import sk.talberel.messenger.R;
import sk.talberel.messenger.TestDevice;
import sk.talberel.messenger.api.Config;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.CustomDialog;
import sk.talberel.messenger.server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.talberel.messenger.activities.ScreenTestSupport.text;
import static sk.talberel.messenger.room.DataTestSupport.closeDatabase;
import static sk.talberel.messenger.room.DataTestSupport.waitFor;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardActivityTest {
    private static final String ME = "+421900000000";
    /** name, number, use count of the contact's most used app on the server */
    private static final Object[][] CONTACTS = {
            {"Anna", "+421905000001", 12}, {"Boris", "+421905000002", 9}, {"Cyril", "+421905000003", 7}};

    private BackendServer server;
    private AppPreferences preferences;

    @Before
    public void setUp() throws Exception {
        // Closed at the start as well, so that app uses recorded by earlier tests do not count
        // toward this device's total.
        closeDatabase();
        preferences = AppPreferences.getInstance();
        // the device's contacts, whose normalized numbers are empty: the loader falls back to the number
        Object[][] rows = new Object[CONTACTS.length][];
        for (int i = 0; i < CONTACTS.length; i++) {
            // i + 1 gives the contacts the ids 1, 2 and 3.
            rows[i] = new Object[]{i + 1, CONTACTS[i][0], CONTACTS[i][1], ""};
        }
        TestDevice.install(rows);
        server = new BackendServer().start(0);
        preferences.setString(Config.SERVER_URL_KEY, server.getUrl());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        closeDatabase();
    }

    private void registerContactsAndMe() throws Exception {
        for (Object[] contact : CONTACTS) {
            // Each contact has uses of just one app, which therefore is its most used app.
            server.addUser((String) contact[1], "token", "key");
            server.setAppUsage((String) contact[1], "com.whatsapp", (Integer) contact[2]);
        }
        server.addUser(ME, "token", "key");
        // Tells the screen which leaderboard entry is this device.
        preferences.setString("my_phone_number", ME);
        // the server ranks this device by the uses it counted
        preferences.setString("app_list", "[{\"name\":\"Viber\",\"package_name\":\"com.viber.voip\",\"icon\":\"viber.png\"}]");
        // Five Viber uses, fewer than Cyril's 7, put this device fourth; the app_list entry above
        // names the package that these uses belong to.
        MessengerAppsActivityTest.record("com.viber.voip", 5);
    }

    private LeaderboardActivity start() {
        return Robolectric.buildActivity(LeaderboardActivity.class).setup().get();
    }

    @Test
    public void showsTheServersTopThreeAndMyPosition() throws Exception {
        registerContactsAndMe();

        LeaderboardActivity activity = start();
        // The own-position block is the part of the live answer the test needs last, so waiting
        // for it to become visible covers the whole answer.
        waitFor(() -> activity.findViewById(R.id.my_position_wrap).getVisibility() == View.VISIBLE);

        for (int i = 0; i < 3; i++) {
            // getIdentifier builds name_0 to name_2 and count_0 to count_2 from the loop index,
            // matching the contacts in their ranked order.
            assertEquals(CONTACTS[i][0], text(activity, activity.getResources().getIdentifier("name_" + i, "id", activity.getPackageName())));
            assertEquals(String.valueOf(CONTACTS[i][2]), text(activity, activity.getResources().getIdentifier("count_" + i, "id", activity.getPackageName())));
        }
        assertEquals("4", text(activity, R.id.my_position));
        // count_4 holds this device's own count, the 5 recorded Viber uses.
        assertEquals("5", text(activity, R.id.count_4));
        // The answer is kept for the next visit.
        assertEquals(4, preferences.getJSONArray("leaderboard").length());
    }

    @Test
    public void fallsBackToTheCachedLeaderboardWhenTheServerIsDown() throws Exception {
        // The cached entry carries the fields the screen reads; number_of_usage 6 inside
        // most_used_app is what must show as the count.
        JSONObject app = new JSONObject().put("name", "Viber").put("package_name", "com.viber.voip")
                .put("icon", "viber.png").put("number_of_usage", 6);
        preferences.setJSONArray("leaderboard", new JSONArray().put(new JSONObject()
                .put("id", 1).put("name", "Dana").put("phone_number", "+421905000009").put("position", 1).put("most_used_app", app)));
        // Stopping the server before the activity starts forces the cached path.
        server.stop();

        LeaderboardActivity activity = start();
        waitFor(() -> activity.findViewById(R.id.name_0).getVisibility() == View.VISIBLE);

        assertEquals("Dana", text(activity, R.id.name_0));
        assertEquals("6", text(activity, R.id.count_0));
        // Only one entry is cached, so the second slot stays INVISIBLE, and since no entry belongs
        // to this device the position block stays INVISIBLE too.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.name_1).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.my_position_wrap).getVisibility());
    }

    @Test
    public void invitesFriendsWhenNeitherServerNorCacheHasALeaderboard() throws Exception {
        // No users are registered and nothing is cached, so there is nothing to rank and the
        // invitation is expected.
        LeaderboardActivity activity = start();
        // The dialog appears after the asynchronous load, so the test polls until the latest
        // dialog is a CustomDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(CustomDialog.TYPE_INVITE_FRIENDS, dialog.getType());
        assertEquals(activity.getString(R.string.leaderboard_invite),
                ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());

        // The primary button opens the contacts screen and dismisses the dialog.
        dialog.findViewById(R.id.dialog_primary_btn).performClick();
        assertEquals(ContactsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(dialog.isShowing());

        // With the server down and nothing cached the same invitation comes up.
        server.stop();
        start();
        // Waiting for a dialog other than the first one proves that the second activity showed its
        // own invitation, not that the old one is being read again.
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof CustomDialog && shown.isShowing() && ((CustomDialog) shown).getType() == CustomDialog.TYPE_INVITE_FRIENDS);
    }
}
