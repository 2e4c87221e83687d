/*
 * Implements the abstract MessengerDatabase for Room: it describes the four tables message,
 * contact, attachment and messenger_app, creates them in a new database file, checks an existing
 * file against the same layout, and hands out one DAO of each kind. Room calls createOpenHelper
 * and createInvalidationTracker while building the database. The open helper's delegate then
 * creates the tables on first creation, validates them after a migration, and on every open stores
 * the connection and starts change tracking. The DAO getters share the database through this
 * instance, and clearAllTables empties all four tables in one transaction.
 */
package sk.talberel.messenger.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.RoomOpenHelper.Delegate;
import androidx.room.util.TableInfo;
import androidx.room.util.TableInfo.Column;
import androidx.room.util.TableInfo.ForeignKey;
import androidx.room.util.TableInfo.Index;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteOpenHelper.Callback;
import androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public final class MessengerDatabase_Impl extends MessengerDatabase {
  /**
   * Each DAO field is volatile and filled lazily by its getter; volatile lets the unlocked first
   * read in the getter see a fully built DAO that another thread made.
   */
  private volatile MessageDao _messageDao;

  private volatile ContactDao _contactDao;

  private volatile AttachmentDao _attachmentDao;

  private volatile MessengerAppDao _messengerAppDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 is the schema version this delegate describes, the same as the version in
    // MessengerDatabase's @Database annotation; the two hash strings passed after the delegate let
    // RoomOpenHelper tell whether an existing file was built from this schema.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column types and NOT NULL flags here must agree with the TableInfo entries in
        // validateMigration, because an opened file is compared column by column against those
        // entries; changing only one side makes validation throw.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `message` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `message_id` INTEGER NOT NULL, `sms_id` INTEGER NOT NULL, `mms_id` INTEGER NOT NULL, `address` TEXT, `body` TEXT, `date` INTEGER NOT NULL, `type` INTEGER NOT NULL, `is_read` INTEGER NOT NULL, `sent` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `contact` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `photo_uri` TEXT, `phone_number` TEXT, `invite_sent` INTEGER NOT NULL, `is_registered` INTEGER NOT NULL, `is_muted` INTEGER NOT NULL, `chat_color` INTEGER NOT NULL, `public_key` TEXT, `verified` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `attachment` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `message_id` INTEGER NOT NULL, `file_name` TEXT, `file_path` TEXT, `type` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `messenger_app` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `package_name` TEXT, `date` INTEGER NOT NULL, `count` INTEGER NOT NULL)");
        // room_master_table keeps a single row under a fixed id holding the identity hash that
        // Room reads on later opens; INSERT OR REPLACE overwrites that row instead of adding a
        // second one.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"3ec67353390b2464d0e28fd336758be8\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // When Room rebuilds the database instead of migrating it, this runs before
        // createAllTables; it drops only the four app tables and leaves room_master_table in
        // place.
        _db.execSQL("DROP TABLE IF EXISTS `message`");
        _db.execSQL("DROP TABLE IF EXISTS `contact`");
        _db.execSQL("DROP TABLE IF EXISTS `attachment`");
        _db.execSQL("DROP TABLE IF EXISTS `messenger_app`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks holds the callbacks given to the database builder and is null when none were
        // added, hence the check before looping.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection is stored before change tracking starts, and
        // internalInitInvalidationTracker sets up the tracking that lets LiveData queries run
        // again when one of the tables listed in createInvalidationTracker changes.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        // Builder callbacks get onOpen only after the connection and tracking are ready, so they
        // can already use the database.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Builds the expected shape of each table and compares it with what is actually in the
        // file, one table at a time; the first mismatch throws IllegalStateException with both
        // descriptions, so the app fails at open instead of later reading columns that are not
        // there.
        final HashMap<String, TableInfo.Column> _columnsMessage = new HashMap<String, TableInfo.Column>(10);
        // The Column arguments are name, SQL type, not-null flag and primary-key position; 1 marks
        // id as the first and only key column, and 0 means the column is not part of the key.
        _columnsMessage.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsMessage.put("message_id", new TableInfo.Column("message_id", "INTEGER", true, 0));
        _columnsMessage.put("sms_id", new TableInfo.Column("sms_id", "INTEGER", true, 0));
        _columnsMessage.put("mms_id", new TableInfo.Column("mms_id", "INTEGER", true, 0));
        // address and body are the nullable columns, matching the CREATE statement, where they
        // carry no NOT NULL.
        _columnsMessage.put("address", new TableInfo.Column("address", "TEXT", false, 0));
        _columnsMessage.put("body", new TableInfo.Column("body", "TEXT", false, 0));
        _columnsMessage.put("date", new TableInfo.Column("date", "INTEGER", true, 0));
        _columnsMessage.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
        _columnsMessage.put("is_read", new TableInfo.Column("is_read", "INTEGER", true, 0));
        _columnsMessage.put("sent", new TableInfo.Column("sent", "INTEGER", true, 0));
        // No foreign keys or indices are declared for any of the four tables, so these sets stay
        // empty in every block below.
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMessage = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMessage = new TableInfo("message", _columnsMessage, _foreignKeysMessage, _indicesMessage);
        // TableInfo.read queries the opened database for the columns, foreign keys and indices the
        // table really has.
        final TableInfo _existingMessage = TableInfo.read(_db, "message");
        if (! _infoMessage.equals(_existingMessage)) {
          throw new IllegalStateException("Migration didn't properly handle message(sk.talberel.messenger.room.MessageEntity).\n"
                  + " Expected:\n" + _infoMessage + "\n"
                  + " Found:\n" + _existingMessage);
        }
        final HashMap<String, TableInfo.Column> _columnsContact = new HashMap<String, TableInfo.Column>(10);
        _columnsContact.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsContact.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsContact.put("photo_uri", new TableInfo.Column("photo_uri", "TEXT", false, 0));
        _columnsContact.put("phone_number", new TableInfo.Column("phone_number", "TEXT", false, 0));
        _columnsContact.put("invite_sent", new TableInfo.Column("invite_sent", "INTEGER", true, 0));
        _columnsContact.put("is_registered", new TableInfo.Column("is_registered", "INTEGER", true, 0));
        _columnsContact.put("is_muted", new TableInfo.Column("is_muted", "INTEGER", true, 0));
        _columnsContact.put("chat_color", new TableInfo.Column("chat_color", "INTEGER", true, 0));
        _columnsContact.put("public_key", new TableInfo.Column("public_key", "TEXT", false, 0));
        _columnsContact.put("verified", new TableInfo.Column("verified", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContact = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContact = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoContact = new TableInfo("contact", _columnsContact, _foreignKeysContact, _indicesContact);
        final TableInfo _existingContact = TableInfo.read(_db, "contact");
        if (! _infoContact.equals(_existingContact)) {
          throw new IllegalStateException("Migration didn't properly handle contact(sk.talberel.messenger.room.ContactEntity).\n"
                  + " Expected:\n" + _infoContact + "\n"
                  + " Found:\n" + _existingContact);
        }
        final HashMap<String, TableInfo.Column> _columnsAttachment = new HashMap<String, TableInfo.Column>(5);
        _columnsAttachment.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsAttachment.put("message_id", new TableInfo.Column("message_id", "INTEGER", true, 0));
        _columnsAttachment.put("file_name", new TableInfo.Column("file_name", "TEXT", false, 0));
        _columnsAttachment.put("file_path", new TableInfo.Column("file_path", "TEXT", false, 0));
        _columnsAttachment.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAttachment = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAttachment = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAttachment = new TableInfo("attachment", _columnsAttachment, _foreignKeysAttachment, _indicesAttachment);
        final TableInfo _existingAttachment = TableInfo.read(_db, "attachment");
        if (! _infoAttachment.equals(_existingAttachment)) {
          throw new IllegalStateException("Migration didn't properly handle attachment(sk.talberel.messenger.room.AttachmentEntity).\n"
                  + " Expected:\n" + _infoAttachment + "\n"
                  + " Found:\n" + _existingAttachment);
        }
        // In messenger_app only package_name may be null; date and count are NOT NULL, as in the
        // CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsMessengerApp = new HashMap<String, TableInfo.Column>(4);
        _columnsMessengerApp.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsMessengerApp.put("package_name", new TableInfo.Column("package_name", "TEXT", false, 0));
        _columnsMessengerApp.put("date", new TableInfo.Column("date", "INTEGER", true, 0));
        _columnsMessengerApp.put("count", new TableInfo.Column("count", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessengerApp = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMessengerApp = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMessengerApp = new TableInfo("messenger_app", _columnsMessengerApp, _foreignKeysMessengerApp, _indicesMessengerApp);
        final TableInfo _existingMessengerApp = TableInfo.read(_db, "messenger_app");
        if (! _infoMessengerApp.equals(_existingMessengerApp)) {
          throw new IllegalStateException("Migration didn't properly handle messenger_app(sk.talberel.messenger.room.MessengerAppEntity).\n"
                  + " Expected:\n" + _infoMessengerApp + "\n"
                  + " Found:\n" + _existingMessengerApp);
        }
      }
    }, "3ec67353390b2464d0e28fd336758be8", "eb0e6317540c1176d9befa39cb10a18e");
    // The helper gets the builder's context and file name, and the RoomOpenHelper built above as
    // its callback, so create, upgrade and open events of the SQLite file all pass through that
    // delegate.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the builder configuration; MessengerDatabase's builder names none, so
    // Room's default factory is used.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These are the tables whose writes are observed; a table left out here would never make a
    // LiveData query that reads it run again.
    return new InvalidationTracker(this, "message","contact","attachment","messenger_app");
  }

  @Override
  public void clearAllTables() {
    // Deleting every row is blocking work, so this throws when called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The database's own transaction methods are used so the four deletes commit together and
      // the invalidation tracker learns of the change when the transaction ends.
      super.beginTransaction();
      // No table declares a foreign key, so the order of these deletes does not matter.
      _db.execSQL("DELETE FROM `message`");
      _db.execSQL("DELETE FROM `contact`");
      _db.execSQL("DELETE FROM `attachment`");
      _db.execSQL("DELETE FROM `messenger_app`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction, a full WAL checkpoint writes the logged pages back into the main
      // file; the returned cursor is closed at once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller already holds
      // one; otherwise it shrinks the file after the deletes.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public MessageDao messageDao() {
    // Double-checked locking: the unlocked read serves every call after the first, and the second
    // check inside the lock stops two threads from each building a DAO; the other three getters
    // follow the same pattern.
    if (_messageDao != null) {
      return _messageDao;
    } else {
      synchronized(this) {
        if(_messageDao == null) {
          _messageDao = new MessageDao_Impl(this);
        }
        return _messageDao;
      }
    }
  }

  @Override
  public ContactDao contactDao() {
    if (_contactDao != null) {
      return _contactDao;
    } else {
      synchronized(this) {
        if(_contactDao == null) {
          _contactDao = new ContactDao_Impl(this);
        }
        return _contactDao;
      }
    }
  }

  @Override
  public AttachmentDao attachmentDao() {
    if (_attachmentDao != null) {
      return _attachmentDao;
    } else {
      synchronized(this) {
        if(_attachmentDao == null) {
          _attachmentDao = new AttachmentDao_Impl(this);
        }
        return _attachmentDao;
      }
    }
  }

  @Override
  public MessengerAppDao messengerAppDao() {
    if (_messengerAppDao != null) {
      return _messengerAppDao;
    } else {
      synchronized(this) {
        if(_messengerAppDao == null) {
          _messengerAppDao = new MessengerAppDao_Impl(this);
        }
        return _messengerAppDao;
      }
    }
  }
}
