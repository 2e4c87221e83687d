package sk.talberel.messenger;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import sk.talberel.messenger.models.ChatMessage;

/**
 * The SMS provider's table (content://sms), in memory, registered for the "sms" authority.
 */
public class TestSmsProvider extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers an empty provider; the test calls shutdown() on it when done. */
    public static TestSmsProvider install() {
        // setupContentProvider creates the provider and calls onCreate, so db exists before a test
        // calls addSms.
        return Robolectric.setupContentProvider(TestSmsProvider.class, "sms");
    }

    /** Adds a read incoming SMS. */
    public void addSms(String address, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        values.put("type", ChatMessage.TYPE_INBOX);
        // read is set to 1, so the seeded message counts as already read.
        values.put("read", 1);
        db.insert("sms", null, values);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER, type INTEGER, read INTEGER)");
        return true;
    }

    /** Closes the table. */
    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query("sms", projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("sms", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("sms", selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("sms", values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
