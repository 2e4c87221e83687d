/*
 * Robolectric tests of model rules: Region's phone formatting and validation, Sticker parsing
 * order and the unlock rule kept in AppPreferences, LocalNotification parsing of its time strings
 * and its getByType result when nothing is stored, and an App JSON round trip. Each test builds
 * its JSON input directly.
 */
package sk.talberel.messenger.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import sk.talberel.messenger.helpers.AppPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    @Test
    public void regionFormatsAndValidatesNumbers() {
        Region slovakia = new Region("SK");
        // Under region SK the national spelling becomes +421905123456, and +421 905 123 456 in
        // international form.
        slovakia.setPhoneNumber("0905 123 456");
        assertEquals("+421905123456", slovakia.getPhoneNumber());
        assertEquals("+421 905 123 456", slovakia.getPhoneNumberInternational());
        assertTrue(slovakia.hasValidPhoneNumber());

        // Too few digits: the input parses but is not a valid number.
        slovakia.setPhoneNumber("0905 12");
        assertFalse(slovakia.hasValidPhoneNumber());

        Region unparsable = new Region("SK");
        unparsable.setPhoneNumber("abc");
        // Input that does not parse is kept as given and counts as invalid.
        assertEquals("abc", unparsable.getPhoneNumber());
        assertFalse(unparsable.hasValidPhoneNumber());
    }

    private static JSONObject sticker(String key, int position, int premium) throws JSONException {
        // Name and key share one value and the file names are derived from it, so the key alone
        // tells the stickers apart.
        return new JSONObject().put("name", key).put("image", key + ".png").put("sound", key + ".wav")
                .put("key", key).put("position", position).put("is_premium", premium);
    }

    @Test
    public void stickersSortFreeFirstThenByPositionDescending() throws JSONException {
        // Traced: is_premium 1 puts gold last despite its position 9; high 5, two 3 and low 1 fill
        // the free part in descending position, and two, with is_premium 2, counts as free.
        JSONArray array = new JSONArray().put(sticker("gold", 9, 1)).put(sticker("low", 1, 0))
                .put(sticker("high", 5, 0)).put(sticker("two", 3, 2));
        ArrayList<Sticker> stickers = Sticker.parseArray(array);
        assertEquals("high", stickers.get(0).getKey());
        assertEquals("two", stickers.get(1).getKey());
        assertEquals("low", stickers.get(2).getKey());
        assertEquals("gold", stickers.get(3).getKey());
        assertTrue(stickers.get(3).isPremium());
        assertFalse(stickers.get(1).isPremium());
    }

    @Test
    public void stickersNeedUnlockUntilDownloadedWithinADay() {
        AppPreferences preferences = AppPreferences.getInstance();
        assertTrue(Sticker.needToUnlock());
        preferences.setBoolean("stickers_downloaded", true);
        // A download marked just now keeps the stickers unlocked.
        preferences.setLong("last_stickers_downloaded", System.currentTimeMillis());
        assertFalse(Sticker.needToUnlock());
        // 25 hours back (25 × 60 × 60 × 1000 ms) is older than a day, so unlocking is needed
        // again.
        preferences.setLong("last_stickers_downloaded", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        assertTrue(Sticker.needToUnlock());
        // An active subscription unlocks them whatever the download time.
        preferences.setBoolean("subscription_active", true);
        assertFalse(Sticker.needToUnlock());
    }

    @Test
    public void localNotificationParsesIntervalsAndDailyTime() throws JSONException {
        JSONObject json = new JSONObject().put("type", LocalNotification.MORE_APPS).put("trigger_time", "minute 2")
                .put("repeat_time", "18:30").put("interval", "hour 3").put("title", "t").put("message", "m");
        LocalNotification notification = new LocalNotification().parseJSON(json);
        // minute 2 gives 2 × 60 000 = 120 000 ms, hour 3 gives 3 × 3 600 000 = 10 800 000 ms, and
        // 18:30 splits into hour 18 and minute 30.
        assertEquals(120000L, notification.getTriggerTime());
        assertEquals(10800000L, notification.getInterval());
        assertEquals(18, notification.getHour());
        assertEquals(30, notification.getMinute());

        json.put("repeat_time", "").put("interval", "week 2");
        notification = new LocalNotification().parseJSON(json);
        // An empty repeat_time leaves the hour at -1.
        assertEquals(-1, notification.getHour());
        assertEquals(2000L, notification.getInterval());
    }

    @Test
    public void localNotificationWithoutAStoredEntryEqualsNoParsedOne() throws JSONException {
        AppPreferences.getInstance().setJSONArray("local_notifications", new JSONArray());
        // With no stored entry getByType still returns an object, not null, since equals is called
        // on it below.
        LocalNotification missing = LocalNotification.getByType(LocalNotification.MORE_APPS);
        LocalNotification parsed = new LocalNotification().parseJSON(new JSONObject().put("type", LocalNotification.MORE_APPS)
                .put("trigger_time", "minute 2").put("repeat_time", "").put("interval", "hour 3").put("title", "t").put("message", "m"));
        // It differs from a parsed notification of the same type in both directions of equals, yet
        // two lookups of the missing entry are equal.
        assertFalse(missing.equals(parsed) || parsed.equals(missing));
        assertTrue(missing.equals(LocalNotification.getByType(LocalNotification.MORE_APPS)));
    }

    @Test
    public void appSurvivesAJsonRoundTrip() throws JSONException {
        ArrayList<App> apps = new ArrayList<>();
        apps.add(new App("Chat", "com.example.chat", "chat.png", 4, 1500L));
        // The array is turned into a string and parsed back, so the test covers the serialised
        // form and not just the JSONArray objects.
        App back = App.parseArray(new JSONArray(App.toJSONArray(apps).toString())).get(0);
        assertEquals("Chat", back.getName());
        assertEquals("com.example.chat", back.getPackageName());
        assertEquals("chat.png", back.getIcon());
        assertEquals(4, back.getNumberOfUsage());
        assertEquals(Long.valueOf(1500L), back.getLastUsed());

        App bare = App.parse(new JSONObject().put("name", "A").put("package_name", "a").put("icon", "a.png"));
        // Missing usage fields default to 0 and 0L.
        assertEquals(0, bare.getNumberOfUsage());
        assertEquals(Long.valueOf(0L), bare.getLastUsed());
    }
}
