package sk.talberel.messenger.room;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Waiting for Room's and AsyncTask's background threads, counting rows, and closing the database
 * singleton.
 */
public class DataTestSupport {

    /** Runs what the main looper has due now. */
    public static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The condition is checked before any idling, so one that already holds returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // fail throws, so the loop ends at the deadline.
            if (System.currentTimeMillis() > end) fail("timed out");
            idle();
            try {
                // The short sleep gives background threads time to finish between idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // BooleanSupplier callers cannot take checked exceptions, so an interrupt is
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs a blocking DAO call off the main thread, as Room requires. */
    public static <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // Blocks until the call ends. An exception from the call comes back wrapped in
        // ExecutionException.
        return task.get();
    }

    /** Polls a blocking query off the main thread until it answers true. */
    public static void waitForQuery(Callable<Boolean> query) {
        waitFor(() -> {
            try {
                return offMain(query);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Observes until a value passes the check and returns it. */
    public static <T> T await(LiveData<T> liveData, java.util.function.Predicate<T> check) {
        // A one-slot holder the observer can write to. null means no value has been seen yet.
        final Object[] last = {null};
        Observer<T> observer = value -> last[0] = value;
        // observeForever needs no lifecycle owner. The observer is removed in finally, even on
        // timeout.
        liveData.observeForever(observer);
        try {
            // A null value never passes, even if the check would accept it.
            waitFor(() -> last[0] != null && check.test((T) last[0]));
        } finally {
            liveData.removeObserver(observer);
        }
        return (T) last[0];
    }

    /** The number of rows the query finds in the app's database. */
    public static int count(String sql, Object... args) {
        // try-with-resources closes the cursor once the count is read.
        try (Cursor cursor = MessengerDatabase.getDatabase(RuntimeEnvironment.getApplication()).getOpenHelper()
                .getReadableDatabase().query(sql, args)) {
            return cursor.getCount();
        }
    }

    public static void closeDatabase() throws Exception {
        // Reads the private static field by reflection, which is why get and set are called with
        // null.
        Field field = MessengerDatabase.class.getDeclaredField("instance");
        field.setAccessible(true);
        MessengerDatabase db = (MessengerDatabase) field.get(null);
        if (db != null) db.close();
        // Clearing the field means a later lookup does not find the closed instance.
        field.set(null, null);
    }
}
