/*
 * Implements ContactDao against the contact table of a RoomDatabase. The constructor builds three
 * statement adapters, for insert, delete and update, whose SQL text and bind order must stay in
 * step with the column list. Each write method wraps its adapter in one database transaction.
 * getAllContacts reads synchronously on the calling thread. getContactByAddress instead returns
 * LiveData that reruns its query on the database's query executor whenever the contact table
 * changes. Both reads map cursor columns to the ContactEntity constructor by column name, not by
 * position.
 */
package sk.talberel.messenger.room;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class ContactDao_Impl implements ContactDao {
  /**
   * Every adapter, query and transaction in this class runs against this one database object.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfContactEntity;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfContactEntity;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfContactEntity;

  public ContactDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Placeholder n binds the nth column named in the SQL, so adding a column means changing the
    // query and every bind index together. nullif(?, 0) turns an id of 0 into NULL, which lets
    // SQLite assign a fresh row id. Any other id that already exists has its row replaced under OR
    // REPLACE.
    this.__insertionAdapterOfContactEntity = new EntityInsertionAdapter<ContactEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `contact`(`id`,`name`,`photo_uri`,`phone_number`,`invite_sent`,`is_registered`,`is_muted`,`chat_color`,`public_key`,`verified`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ContactEntity value) {
        stmt.bindLong(1, value.getId());
        // Nullable text columns need bindNull, while the int columns are bound directly and so are
        // never NULL when written from here.
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getPhotoUri() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPhotoUri());
        }
        if (value.getPhoneNumber() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPhoneNumber());
        }
        stmt.bindLong(5, value.getInviteSent());
        stmt.bindLong(6, value.getIsRegistered());
        stmt.bindLong(7, value.getIsMuted());
        stmt.bindLong(8, value.getChatColor());
        if (value.getPublicKey() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPublicKey());
        }
        stmt.bindLong(10, value.getVerified());
      }
    };
    // Rows are matched by primary key only, so the other fields of the passed entity are ignored.
    // An id absent from the table deletes nothing.
    this.__deletionAdapterOfContactEntity = new EntityDeletionOrUpdateAdapter<ContactEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `contact` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ContactEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // Binds the ten SET values in column order, then binds the id again as placeholder 11 for the
    // WHERE clause, so id is written back to itself. OR ABORT makes a constraint failure throw.
    this.__updateAdapterOfContactEntity = new EntityDeletionOrUpdateAdapter<ContactEntity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `contact` SET `id` = ?,`name` = ?,`photo_uri` = ?,`phone_number` = ?,`invite_sent` = ?,`is_registered` = ?,`is_muted` = ?,`chat_color` = ?,`public_key` = ?,`verified` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ContactEntity value) {
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getPhotoUri() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPhotoUri());
        }
        if (value.getPhoneNumber() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPhoneNumber());
        }
        stmt.bindLong(5, value.getInviteSent());
        stmt.bindLong(6, value.getIsRegistered());
        stmt.bindLong(7, value.getIsMuted());
        stmt.bindLong(8, value.getChatColor());
        if (value.getPublicKey() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPublicKey());
        }
        stmt.bindLong(10, value.getVerified());
        stmt.bindLong(11, value.getId());
      }
    };
  }

  @Override
  public void insert(final ContactEntity... contacts) {
    // All contacts of one call are written in a single transaction. If any insert throws,
    // setTransactionSuccessful is skipped and endTransaction in the finally block rolls back every
    // row of the call.
    __db.beginTransaction();
    try {
      __insertionAdapterOfContactEntity.insert(contacts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ContactEntity... contacts) {
    // Uses the same all-or-nothing transaction as insert, and handleMultiple runs the DELETE once
    // for each contact.
    __db.beginTransaction();
    try {
      __deletionAdapterOfContactEntity.handleMultiple(contacts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<ContactEntity> contacts) {
    __db.beginTransaction();
    try {
      // A contact whose id matches no row changes nothing and raises no error, because an UPDATE
      // with no match is not an error in SQL.
      __updateAdapterOfContactEntity.handleMultiple(contacts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<ContactEntity> getAllContacts() {
    // Runs on the caller's thread and blocks it for the whole query. Ascending ORDER BY name puts
    // contacts with a NULL name first in SQLite.
    final String _sql = "SELECT * FROM contact ORDER BY name";
    // The statement takes zero arguments. The finally block closes the cursor and releases the
    // statement even when mapping throws.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Indexes are resolved once by name before the loop. getColumnIndexOrThrow throws if the
      // result lacks a column, for example when the schema and this code disagree.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfPhotoUri = _cursor.getColumnIndexOrThrow("photo_uri");
      final int _cursorIndexOfPhoneNumber = _cursor.getColumnIndexOrThrow("phone_number");
      final int _cursorIndexOfInviteSent = _cursor.getColumnIndexOrThrow("invite_sent");
      final int _cursorIndexOfIsRegistered = _cursor.getColumnIndexOrThrow("is_registered");
      final int _cursorIndexOfIsMuted = _cursor.getColumnIndexOrThrow("is_muted");
      final int _cursorIndexOfChatColor = _cursor.getColumnIndexOrThrow("chat_color");
      final int _cursorIndexOfPublicKey = _cursor.getColumnIndexOrThrow("public_key");
      final int _cursorIndexOfVerified = _cursor.getColumnIndexOrThrow("verified");
      // Presized to the cursor's row count, so an empty table yields an empty list and never null.
      final List<ContactEntity> _result = new ArrayList<ContactEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ContactEntity _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpPhotoUri;
        _tmpPhotoUri = _cursor.getString(_cursorIndexOfPhotoUri);
        final String _tmpPhoneNumber;
        _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
        final int _tmpInviteSent;
        _tmpInviteSent = _cursor.getInt(_cursorIndexOfInviteSent);
        final int _tmpIsRegistered;
        _tmpIsRegistered = _cursor.getInt(_cursorIndexOfIsRegistered);
        final int _tmpIsMuted;
        _tmpIsMuted = _cursor.getInt(_cursorIndexOfIsMuted);
        final int _tmpChatColor;
        _tmpChatColor = _cursor.getInt(_cursorIndexOfChatColor);
        final String _tmpPublicKey;
        _tmpPublicKey = _cursor.getString(_cursorIndexOfPublicKey);
        final int _tmpVerified;
        _tmpVerified = _cursor.getInt(_cursorIndexOfVerified);
        // Arguments follow the constructor's positional order, and several neighbours share a
        // type, so a swap would compile unnoticed.
        _item = new ContactEntity(_tmpId,_tmpName,_tmpPhotoUri,_tmpPhoneNumber,_tmpInviteSent,_tmpIsRegistered,_tmpIsMuted,_tmpChatColor,_tmpPublicKey,_tmpVerified);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<ContactEntity> getContactByAddress(String address) {
    // LIMIT 1 keeps only the first match when several contacts share one phone number.
    final String _sql = "SELECT * FROM contact WHERE phone_number = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null address binds NULL, and phone_number = NULL is never true in SQL, so the LiveData
    // then holds null.
    if (address == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, address);
    }
    // The LiveData captures the bound statement and reuses it on every recomputation. That is why
    // compute's finally closes only the cursor, while the statement is released in finalize.
    return new ComputableLiveData<ContactEntity>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected ContactEntity compute() {
        // The observer is created on the first compute and kept in a field, so it is registered
        // only once. It watches the contact table and calls invalidate, which schedules compute
        // again, so any change to contacts refreshes observers.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("contact") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          // The observer is registered weakly, so the tracker does not keep this LiveData
          // reachable on its own.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfPhotoUri = _cursor.getColumnIndexOrThrow("photo_uri");
          final int _cursorIndexOfPhoneNumber = _cursor.getColumnIndexOrThrow("phone_number");
          final int _cursorIndexOfInviteSent = _cursor.getColumnIndexOrThrow("invite_sent");
          final int _cursorIndexOfIsRegistered = _cursor.getColumnIndexOrThrow("is_registered");
          final int _cursorIndexOfIsMuted = _cursor.getColumnIndexOrThrow("is_muted");
          final int _cursorIndexOfChatColor = _cursor.getColumnIndexOrThrow("chat_color");
          final int _cursorIndexOfPublicKey = _cursor.getColumnIndexOrThrow("public_key");
          final int _cursorIndexOfVerified = _cursor.getColumnIndexOrThrow("verified");
          final ContactEntity _result;
          // When moveToFirst finds no row, the LiveData emits null rather than failing, so
          // observers must handle null.
          if(_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpPhotoUri;
            _tmpPhotoUri = _cursor.getString(_cursorIndexOfPhotoUri);
            final String _tmpPhoneNumber;
            _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
            final int _tmpInviteSent;
            _tmpInviteSent = _cursor.getInt(_cursorIndexOfInviteSent);
            final int _tmpIsRegistered;
            _tmpIsRegistered = _cursor.getInt(_cursorIndexOfIsRegistered);
            final int _tmpIsMuted;
            _tmpIsMuted = _cursor.getInt(_cursorIndexOfIsMuted);
            final int _tmpChatColor;
            _tmpChatColor = _cursor.getInt(_cursorIndexOfChatColor);
            final String _tmpPublicKey;
            _tmpPublicKey = _cursor.getString(_cursorIndexOfPublicKey);
            final int _tmpVerified;
            _tmpVerified = _cursor.getInt(_cursorIndexOfVerified);
            _result = new ContactEntity(_tmpId,_tmpName,_tmpPhotoUri,_tmpPhoneNumber,_tmpInviteSent,_tmpIsRegistered,_tmpIsMuted,_tmpChatColor,_tmpPublicKey,_tmpVerified);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }
}
