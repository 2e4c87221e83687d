/*
 * Serves the MMS content provider from an in-memory SQLite database. Each call first maps its uri
 * through route to a table and an optional id filter, and where and args fold that filter into the
 * caller's own selection and arguments. Columns named by a query, insert or update are added to
 * the table on demand. Queries on the mms-sms authority bypass route and go to threadId.
 */
package sk.talberel.messenger;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The MMS provider's tables (content://mms: messages, their parts and addresses) and the thread
 * ids of content://mms-sms, in memory, registered for both authorities. A part's data is a file
 * that openFile hands out; columns that a caller names and the table lacks are added.
 */
public class TestMmsProvider extends ContentProvider {
    private static final List<String> BOXES = Arrays.asList("", "inbox", "sent", "drafts", "outbox");
    private SQLiteDatabase db;

    /** Registers an empty provider for "mms" and "mms-sms"; the test calls shutdown() on it when done. */
    public static TestMmsProvider install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "mms;mms-sms";
        return Robolectric.buildContentProvider(TestMmsProvider.class).create(info).get();
    }

    @Override
    public boolean onCreate() {
        // create(null) opens a database with no file, so each installed provider starts empty and
        // its data is gone after shutdown.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, msg_box INTEGER, m_type INTEGER, ct_l TEXT)");
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, _data TEXT, text TEXT)");
        db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER)");
        // recipients is UNIQUE, so one sorted recipient list always maps to one thread row.
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, recipients TEXT UNIQUE)");
        return true;
    }

    /** Closes the tables. */
    @Override
    public void shutdown() {
        db.close();
    }

    /**
     * The table that a uri names and the column and value that narrow it, or a null value:
     * mms[/box][/id], mms/id/part, mms/part[/id] and mms/id/addr.
     */
    private static String[] route(Uri uri) {
        // For example, mms/7/part gives {part, mid, 7}, mms/7/addr gives {addr, msg_id, 7},
        // mms/part/3 gives {part, _id, 3}, mms/inbox/9 gives {pdu, _id, 9}, and mms/inbox gives
        // {pdu, _id, null}.
        List<String> path = uri.getPathSegments();
        if (path.size() > 1 && (path.get(1).equals("part") || path.get(1).equals("addr"))) {
            return new String[]{path.get(1), path.get(1).equals("part") ? "mid" : "msg_id", path.get(0)};
        }
        String last = path.isEmpty() ? "" : path.get(path.size() - 1);
        String table = !path.isEmpty() && path.get(0).equals("part") ? "part" : "pdu";
        return new String[]{table, "_id", TextUtils.isDigitsOnly(last) && !last.isEmpty() ? last : null};
    }

    private static String where(String[] route, String selection) {
        // With an id filter, the caller's selection goes in parentheses after it, so an OR inside
        // it cannot escape the id condition; for example, ct = ? on mms/7/part becomes mid = ? AND
        // (ct = ?).
        if (route[2] == null) return selection;
        return route[1] + " = ?" + (selection == null ? "" : " AND (" + selection + ")");
    }

    /**
     * The route value goes first, matching the ? that where puts in front; for example, args
     * {text/plain} on mms/7/part become {7, text/plain}.
     */
    private static String[] args(String[] route, String[] args) {
        if (route[2] == null) return args;
        List<String> all = new ArrayList<>(Collections.singletonList(route[2]));
        if (args != null) all.addAll(Arrays.asList(args));
        return all.toArray(new String[0]);
    }

    /**
     * SQLite has no ADD COLUMN IF NOT EXISTS, so each column is simply tried and the error for an
     * existing one is caught; added columns get no declared type.
     */
    private void addColumns(String table, Iterable<String> columns) {
        for (String column : columns) {
            try {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column);
            } catch (SQLException alreadyThere) {
                // the column is in the table
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Every query on the mms-sms authority is treated as a thread lookup; its path is not
        // checked.
        if (uri.getAuthority().equals("mms-sms")) {
            return threadId(uri.getQueryParameters("recipient"));
        }
        String[] route = route(uri);
        // A null projection asks for all existing columns, so nothing needs adding.
        if (projection != null) addColumns(route[0], Arrays.asList(projection));
        return db.query(route[0], projection, where(route, selection), args(route, args), null, null, order);
    }

    /** The thread of these recipients, made on first use (content://mms-sms/threadID). */
    private Cursor threadId(List<String> recipients) {
        // Sorting first makes the recipient order irrelevant: B then A and A then B join to the
        // same string and so reach the same thread.
        List<String> sorted = new ArrayList<>(recipients);
        Collections.sort(sorted);
        ContentValues values = new ContentValues();
        values.put("recipients", TextUtils.join(" ", sorted));
        // CONFLICT_IGNORE leaves an existing thread untouched, so the query below returns the old
        // _id on repeat calls and the new one on first use.
        db.insertWithOnConflict("threads", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        return db.query("threads", new String[]{"_id"}, "recipients = ?", new String[]{values.getAsString("recipients")}, null, null, null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] route = route(uri);
        ContentValues row = new ContentValues(values);
        // An id in the uri becomes the row's link column; for example, an insert into mms/7/part
        // sets mid to 7.
        if (route[2] != null) row.put(route[1], route[2]);
        // A box path overrides any msg_box the caller passed, so an insert into mms/sent always
        // lands in box 2.
        if (route[0].equals("pdu") && BOXES.indexOf(uri.getLastPathSegment()) > 0) {
            row.put("msg_box", BOXES.indexOf(uri.getLastPathSegment()));
        }
        addColumns(route[0], row.keySet());
        long id = db.insert(route[0], null, row);
        return Uri.parse("content://mms/" + (route[0].equals("pdu") ? "" : route[0] + "/") + id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String[] route = route(uri);
        addColumns(route[0], values.keySet());
        return db.update(route[0], values, where(route, selection), args(route, args));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String[] route = route(uri);
        return db.delete(route[0], where(route, selection), args(route, args));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The file is picked only by the uri's last segment, inside the cache directory, so
        // writing and later reading the same part uri reach the same file.
        File file = new File(getContext().getCacheDir(), "mms_part_" + uri.getLastPathSegment());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
