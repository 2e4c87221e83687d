/*
 * Tests the screen that lists the messenger apps from the app_list preference together with the
 * uses recorded on this device in the messenger app table. setUp closes the database, stores a
 * list of two apps, WhatsApp and Viber, and records three WhatsApp uses; record, which the
 * leaderboard test also uses, inserts one row per use off the main thread. Each test starts the
 * activity and waits until both rows are bound and WhatsApp shows 3. It then taps a row, resets,
 * or changes the data, and polls both the rows and the database for the result.
 */
package sk.talberel.messenger.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;

import sk.talberel.messenger.R;
import sk.talberel.messenger.adapters.AppsAdapter;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.room.MessengerAppDao;
import sk.talberel.messenger.room.MessengerAppEntity;
import sk.talberel.messenger.room.MessengerDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.talberel.messenger.room.DataTestSupport.closeDatabase;
import static sk.talberel.messenger.room.DataTestSupport.offMain;
import static sk.talberel.messenger.room.DataTestSupport.waitFor;

@RunWith(RobolectricTestRunner.class)
public class MessengerAppsActivityTest {
    private static final String WHATSAPP = "com.whatsapp";
    private static final String VIBER = "com.viber.voip";

    /**
     * Fetched on every call, so it uses whatever database getDatabase returns after the
     * closeDatabase calls in setUp and tearDown.
     */
    private static MessengerAppDao dao() {
        return MessengerDatabase.getDatabase(RuntimeEnvironment.getApplication()).messengerAppDao();
    }

    /** Records the given number of uses of an app on this device, as a tap in the list does. */
    static void record(String packageName, int uses) throws Exception {
        // offMain runs the inserts away from the main thread and hands back the callback's result;
        // the callback returns null here because only the inserts matter.
        offMain(() -> {
            for (int i = 1; i <= uses; i++) {
                // One row per use, so uses of 3 inserts three rows with i equal to 1, 2 and 3.
                dao().insert(new MessengerAppEntity(0, packageName, 1000L * i, i));
            }
            return null;
        });
    }

    @Before
    public void setUp() throws Exception {
        closeDatabase();
        JSONArray appList = new JSONArray()
                .put(new JSONObject().put("name", "WhatsApp").put("package_name", WHATSAPP).put("icon", "whatsapp.png"))
                .put(new JSONObject().put("name", "Viber").put("package_name", VIBER).put("icon", "viber.png"));
        AppPreferences.getInstance().setString("app_list", appList.toString());
        // Three WhatsApp uses and none for Viber, so the rows start at "3" and at the never-used
        // label.
        record(WHATSAPP, 3);
    }

    @After
    public void tearDown() throws Exception {
        closeDatabase();
    }

    /**
     * Reads a TextView of the row bound at the given adapter position and gives "" when that view
     * is not visible, so count and never_used can be compared whichever of them the row shows.
     */
    private static String text(RecyclerView list, int position, int id) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static int usage(String packageName) throws Exception {
        // Reads the stored count through the DAO off the main thread; it is the same number the
        // screen should show.
        return offMain(() -> dao().getNumberOfUsage(packageName));
    }

    @Test
    public void listsRecordedUsesAndRecordsATap() throws Exception {
        // WhatsApp is installed with a launcher activity, Viber is not.
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A launcher activity is registered for WhatsApp only, so a tap on WhatsApp can resolve to
        // this component and a tap on Viber resolves to nothing.
        ComponentName launcher = new ComponentName(WHATSAPP, WHATSAPP + ".Main");
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);

        MessengerAppsActivity activity = Robolectric.buildActivity(MessengerAppsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Waits until both rows are laid out and WhatsApp's count is bound to 3 before asserting.
        waitFor(() -> list.getChildCount() == 2 && "3".equals(text(list, 0, R.id.count)));

        assertEquals("WhatsApp", text(list, 0, R.id.name));
        assertEquals("Viber", text(list, 1, R.id.name));
        assertEquals(activity.getString(R.string.apps_never_used), text(list, 1, R.id.never_used));

        // The tap raises the count from 3 to 4 both on screen and in the table, and starts the
        // launcher activity registered above.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> "4".equals(text(list, 0, R.id.count)));
        assertEquals(4, usage(WHATSAPP));
        assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());

        // A tap on an app that is not installed records the use and opens nothing.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Viber goes from the never-used label to a count of "1".
        waitFor(() -> "1".equals(text(list, 1, R.id.count)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void resetClearsTheRecords() throws Exception {
        MessengerAppsActivity activity = Robolectric.buildActivity(MessengerAppsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitFor(() -> list.getChildCount() == 2 && "3".equals(text(list, 0, R.id.count)));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.reset_apps));

        String neverUsed = activity.getString(R.string.apps_never_used);
        // Both rows have to fall back to the never-used label, and the stored count has to drop to
        // 0.
        waitFor(() -> neverUsed.equals(text(list, 0, R.id.never_used)) && neverUsed.equals(text(list, 1, R.id.never_used)));
        assertEquals(0, usage(WHATSAPP));
    }

    @Test
    public void newListsWidenTheCountAndClearTheRows() throws Exception {
        MessengerAppsActivity activity = Robolectric.buildActivity(MessengerAppsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitFor(() -> list.getChildCount() == 2 && "3".equals(text(list, 0, R.id.count)));
        // Width of the count view while it holds the one digit "3", compared below with its width
        // for a two-digit count.
        int oneDigit = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.count).getWidth();

        // Seven more uses make 3 + 7 = 10, so the count needs two digits.
        record(WHATSAPP, 7);
        waitFor(() -> "10".equals(text(list, 0, R.id.count)));
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.count).getWidth() > oneDigit);

        // A tap on a row shown before the empty list is laid out opens nothing.
        View row = list.getChildAt(0);
        ((AppsAdapter) list.getAdapter()).setAppList(new ArrayList<>());
        // The row belongs to the list shown before the adapter was emptied; the click comes before
        // the empty list is laid out, so the row no longer matches an entry and nothing may start.
        row.performClick();
        waitFor(() -> list.getChildCount() == 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
