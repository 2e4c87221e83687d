package sk.talberel.messenger;

import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * The device for tests: a contacts provider answering the phone list and the phone lookup with
 * the rows added here, the notification channel groups, and another device's key.
 */
public class TestDevice extends ContentProvider {
    /**
     * One entry per install() argument, in the shape that install() describes.
     */
    private final List<Object[]> rows = new ArrayList<>();

    /**
     * Installs the provider with these contacts, each {id, name, number} or
     * {id, name, number, normalized number} where the normalized number differs from the number.
     */
    public static void install(Object[]... contacts) {
        // setupContentProvider creates a new instance for the contacts authority, so each install
        // starts with only these rows.
        Robolectric.setupContentProvider(TestDevice.class, ContactsContract.AUTHORITY).rows.addAll(Arrays.asList(contacts));
    }

    /** The public key of another device, Base64 as the server hands it out; this device can't decrypt for it. */
    public static String otherDevicePublicKey() throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A new 2048-bit pair on each call whose private key is discarded: nothing in the test can
        // decrypt for this key. The result is the X.509 encoding of the public key in Base64.
        generator.initialize(2048);
        return Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
    }

    /**
     * Makes the app's notification channel groups. Robolectric lists the groups in a list that
     * can't be added to, where, on Android, NotificationUtils.createGroupsAndChannels adds its groups.
     */
    public static void createChannelGroups() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannelGroups(Arrays.asList(new NotificationChannelGroup("default_group", "Default"),
                new NotificationChannelGroup("stickers_group", "Live stickers")));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection == null ? new String[]{"_id"} : projection);
        // A phone lookup uri is CONTENT_FILTER_URI followed by the number, so a prefix match on
        // the string finds it.
        boolean lookup = uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString());

        // Any other uri yields an empty cursor with the requested columns.
        if (!lookup && !uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
            return cursor;
        }
        for (Object[] row : rows) {
            // A lookup matches the stored number exactly; getLastPathSegment returns the segment
            // decoded.
            if (lookup && !row[2].equals(uri.getLastPathSegment())) {
                continue;
            }
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // DISPLAY_NAME gives the name, any column ending in _id gives the id, and
                // NORMALIZED_NUMBER gives the fourth element when there is one; every other column
                // gives the number. For {7, "N", "555"}, NORMALIZED_NUMBER is "555".
                values[i] = projection[i].equals(ContactsContract.Contacts.DISPLAY_NAME) ? row[1]
                        : projection[i].endsWith("_id") ? row[0]
                        : projection[i].equals(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER) && row.length > 3 ? row[3] : row[2];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) { return null; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
