package sk.talberel.messenger.room;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The app's one Room database of messages, contacts, attachments and messenger-app usage.
 */
@Database(entities = {MessageEntity.class, ContactEntity.class, AttachmentEntity.class, MessengerAppEntity.class}, version = 1, exportSchema = false)
public abstract class MessengerDatabase extends RoomDatabase {
    private static final String DATABASE_NAME = "messenger_database";

    // Volatile so that a thread skipping the lock sees either null or the fully built instance.
    private static volatile MessengerDatabase instance;

    public abstract MessageDao messageDao();

    public abstract ContactDao contactDao();

    public abstract AttachmentDao attachmentDao();

    public abstract MessengerAppDao messengerAppDao();

    /**
     * Built once for the application context; every later call returns the same instance.
     */
    public static MessengerDatabase getDatabase(final Context context) {
        // The first check avoids the lock once the database exists; the second keeps two threads
        // from both building one.
        if (instance == null) {
            synchronized (MessengerDatabase.class) {
                if (instance == null) {
                    // The application context keeps a passed-in activity from being held for the
                    // life of the process.
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            MessengerDatabase.class, DATABASE_NAME).build();
                }
            }
        }
        return instance;
    }
}
