/*
 * Stores and reads `message` rows in SQLite through Room. Reads also attach the matching `contact`
 * rows and `attachment` rows to each message. Writes run through statement adapters and shared
 * statements built once in the constructor, each inside its own transaction. Each read first runs
 * the main `message` query and collects one empty list per distinct address and per distinct
 * message id. It then fills those lists with batched `IN (...)` lookups before returning. The two
 * `LiveData` queries re-run whenever the `contact`, `attachment` or `message` table changes.
 */
package sk.talberel.messenger.room;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import sk.talberel.messenger.models.MessageContactAttachment;

/**
 * Implements `MessageDao` for one `RoomDatabase`. Each public method opens and closes its own
 * transaction, so calls can be made in any order and nest inside a caller's outer transaction.
 */
@SuppressWarnings("unchecked")
public final class MessageDao_Impl implements MessageDao {
  /**
   * Database that every statement, query and transaction in this class runs against. It also
   * supplies the query executor and the invalidation tracker used by the live queries.
   */
  private final RoomDatabase __db;

  /**
   * Inserts each entity's ten columns. `OR ABORT` makes a constraint clash throw rather than
   * replace or skip the row.
   */
  private final EntityInsertionAdapter<MessageEntity> __insertionAdapterOfMessageEntity;

  /**
   * Deletes by primary key only, so every other field of the entity passed in is ignored.
   */
  private final EntityDeletionOrUpdateAdapter<MessageEntity> __deletionAdapterOfMessageEntity;

  /**
   * Rewrites every column of the row whose `id` equals the entity's id.
   */
  private final EntityDeletionOrUpdateAdapter<MessageEntity> __updateAdapterOfMessageEntity;

  /**
   * Compiled once and reused across `deleteAllSms` calls through `acquire`/`release`.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllSms;

  /**
   * Reused across `markAsRead` calls. Its one parameter is re-bound on every call.
   */
  private final SharedSQLiteStatement __preparedStmtOfMarkAsRead;

  /**
   * Only builds the adapter and statement objects here. Their SQL text is produced lazily by
   * `createQuery` when a statement is first compiled.
   */
  public MessageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMessageEntity = new EntityInsertionAdapter<MessageEntity>(__db) {
      @Override
      public String createQuery() {
        // `nullif(?, 0)` turns an id of 0 into NULL, so an entity with id 0 is inserted with no
        // explicit id. Any other value is inserted as given.
        return "INSERT OR ABORT INTO `message`(`id`,`message_id`,`sms_id`,`mms_id`,`address`,`body`,`date`,`type`,`is_read`,`sent`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MessageEntity value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getMessageId());
        stmt.bindLong(3, value.getSmsId());
        stmt.bindLong(4, value.getMmsId());
        // Address and body are the only nullable strings here, so they are bound with `bindNull`
        // instead of `bindString`. The numeric getters are bound directly as longs.
        if (value.getAddress() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAddress());
        }
        if (value.getBody() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getBody());
        }
        stmt.bindLong(7, value.getDate());
        stmt.bindLong(8, value.getType());
        stmt.bindLong(9, value.getIsRead());
        stmt.bindLong(10, value.getSent());
      }
    };
    this.__deletionAdapterOfMessageEntity = new EntityDeletionOrUpdateAdapter<MessageEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `message` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MessageEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfMessageEntity = new EntityDeletionOrUpdateAdapter<MessageEntity>(__db) {
      @Override
      public String createQuery() {
        // `OR ABORT` makes a constraint violation throw. The caller's `finally` then ends the
        // transaction without marking it successful, which rolls back the whole batch.
        return "UPDATE OR ABORT `message` SET `id` = ?,`message_id` = ?,`sms_id` = ?,`mms_id` = ?,`address` = ?,`body` = ?,`date` = ?,`type` = ?,`is_read` = ?,`sent` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MessageEntity value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getMessageId());
        stmt.bindLong(3, value.getSmsId());
        stmt.bindLong(4, value.getMmsId());
        if (value.getAddress() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAddress());
        }
        if (value.getBody() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getBody());
        }
        stmt.bindLong(7, value.getDate());
        stmt.bindLong(8, value.getType());
        stmt.bindLong(9, value.getIsRead());
        stmt.bindLong(10, value.getSent());
        // Parameter 11 feeds the `WHERE id = ?` clause. Because parameter 1 binds the same id, the
        // key itself is never changed by an update.
        stmt.bindLong(11, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAllSms = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row whose `message_id` is 0, whatever its address.
        final String _query = "DELETE FROM message WHERE message_id = 0";
        return _query;
      }
    };
    this.__preparedStmtOfMarkAsRead = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets `is_read` to 1 on every message from one address. This covers messages already
        // read, so repeated calls leave the same result.
        final String _query = "UPDATE message SET is_read = 1 WHERE address = ?";
        return _query;
      }
    };
  }

  /**
   * Inserts all entities in one transaction. It returns one row id per entity, in argument order,
   * boxed as `Long`.
   */
  @Override
  public Long[] insert(final MessageEntity... messageEntities) {
    __db.beginTransaction();
    try {
      Long[] _result = __insertionAdapterOfMessageEntity.insertAndReturnIdsArrayBox(messageEntities);
      // Marking success before `endTransaction` is what commits. If any insert throws, this line
      // is skipped and every row from the call is rolled back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes each entity by id in one transaction. An entity whose id matches no row is simply
   * skipped.
   */
  @Override
  public void delete(final MessageEntity... chatItems) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfMessageEntity.handleMultiple(chatItems);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Runs one `UPDATE` per entity inside a single transaction, so either all updates are committed
   * or, on an exception, none are.
   */
  @Override
  public void update(final MessageEntity... chatItems) {
    __db.beginTransaction();
    try {
      __updateAdapterOfMessageEntity.handleMultiple(chatItems);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes every row with `message_id = 0` in one statement.
   */
  @Override
  public void deleteAllSms() {
    // Borrows the shared compiled statement. It must be given back with `release` on every path,
    // which the `finally` below does.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllSms.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released only after the transaction ends, so no other caller can reuse it
      // while it is still executing.
      __preparedStmtOfDeleteAllSms.release(_stmt);
    }
  }

  /**
   * Marks every message from `address` as read in a single statement.
   */
  @Override
  public void markAsRead(final String address) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAsRead.acquire();
    __db.beginTransaction();
    try {
      // A null `address` is bound as NULL. `address = NULL` is never true in SQL, so that call
      // updates no rows.
      if (address == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, address);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkAsRead.release(_stmt);
    }
  }

  /**
   * Returns a `LiveData` of every message for one address, newest first, each paired with its
   * contacts and attachments. The query runs on Room's query executor, not on the caller's thread.
   */
  @Override
  public LiveData<List<MessageContactAttachment>> getChatMessages(final String address) {
    final String _sql = "SELECT * FROM message WHERE address = ? ORDER BY date DESC";
    // Takes a pooled query object with one argument slot. The same bound statement is reused by
    // every recompute of this `LiveData`.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (address == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, address);
    }
    // `ComputableLiveData` calls `compute` on the executor when the `LiveData` becomes active, and
    // again after each `invalidate`.
    return new ComputableLiveData<List<MessageContactAttachment>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<MessageContactAttachment> compute() {
        // The observer is registered on the first compute only. Without this null check, every
        // recompute would add another observer.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("contact","attachment","message") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          // The tracker holds the observer weakly. The `_observer` field keeps it reachable for as
          // long as this `ComputableLiveData` lives.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // The message query and both relation lookups share one transaction, so the contacts and
        // attachments come from the same database state as the messages.
        __db.beginTransaction();
        try {
          final Cursor _cursor = __db.query(_statement);
          try {
            // These maps key the pending relation lists: contacts by message address, attachments
            // by message id. They are filled after the cursor loop ends.
            final ArrayMap<String, ArrayList<ContactEntity>> _collectionContactEntities = new ArrayMap<String, ArrayList<ContactEntity>>();
            final ArrayMap<Long, ArrayList<AttachmentEntity>> _collectionAttachmentEntities = new ArrayMap<Long, ArrayList<AttachmentEntity>>();
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfMessageId = _cursor.getColumnIndexOrThrow("message_id");
            final int _cursorIndexOfSmsId = _cursor.getColumnIndexOrThrow("sms_id");
            final int _cursorIndexOfMmsId = _cursor.getColumnIndexOrThrow("mms_id");
            final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
            final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow("body");
            final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            final int _cursorIndexOfIsRead = _cursor.getColumnIndexOrThrow("is_read");
            final int _cursorIndexOfSent = _cursor.getColumnIndexOrThrow("sent");
            // Pre-sizes the result to the row count. Each cursor row yields exactly one
            // `MessageContactAttachment`.
            final List<MessageContactAttachment> _result = new ArrayList<MessageContactAttachment>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final MessageContactAttachment _item;
              final MessageEntity _tmpMessageEntity;
              // A `MessageEntity` is built unless all ten columns are NULL. In that case the item
              // keeps a null `messageEntity` but is still added to the result.
              if (! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfMessageId) && _cursor.isNull(_cursorIndexOfSmsId) && _cursor.isNull(_cursorIndexOfMmsId) && _cursor.isNull(_cursorIndexOfAddress) && _cursor.isNull(_cursorIndexOfBody) && _cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfIsRead) && _cursor.isNull(_cursorIndexOfSent))) {
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final int _tmpMessageId;
                _tmpMessageId = _cursor.getInt(_cursorIndexOfMessageId);
                final int _tmpSmsId;
                _tmpSmsId = _cursor.getInt(_cursorIndexOfSmsId);
                final int _tmpMmsId;
                _tmpMmsId = _cursor.getInt(_cursorIndexOfMmsId);
                final String _tmpAddress;
                _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
                final String _tmpBody;
                _tmpBody = _cursor.getString(_cursorIndexOfBody);
                final long _tmpDate;
                _tmpDate = _cursor.getLong(_cursorIndexOfDate);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                final int _tmpIsRead;
                _tmpIsRead = _cursor.getInt(_cursorIndexOfIsRead);
                final int _tmpSent;
                _tmpSent = _cursor.getInt(_cursorIndexOfSent);
                _tmpMessageEntity = new MessageEntity(_tmpId,_tmpMessageId,_tmpSmsId,_tmpMmsId,_tmpAddress,_tmpBody,_tmpDate,_tmpType,_tmpIsRead,_tmpSent);
              }  else  {
                _tmpMessageEntity = null;
              }
              _item = new MessageContactAttachment();
              // Messages that share an address get the same `ArrayList` instance. For example,
              // three messages from one number all point to one list, which the later lookup fills
              // once. A NULL address leaves the item's contact list unset.
              if (!_cursor.isNull(_cursorIndexOfAddress)) {
                final String _tmpKey = _cursor.getString(_cursorIndexOfAddress);
                ArrayList<ContactEntity> _tmpContactEntitiesCollection = _collectionContactEntities.get(_tmpKey);
                if (_tmpContactEntitiesCollection == null) {
                  _tmpContactEntitiesCollection = new ArrayList<ContactEntity>();
                  _collectionContactEntities.put(_tmpKey, _tmpContactEntitiesCollection);
                }
                _item.setContactEntities(_tmpContactEntitiesCollection);
              }
              // Each message id gets its own attachment list, which is filled later. A NULL id
              // leaves the item's attachment list unset.
              if (!_cursor.isNull(_cursorIndexOfId)) {
                final Long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
                ArrayList<AttachmentEntity> _tmpAttachmentEntitiesCollection = _collectionAttachmentEntities.get(_tmpKey_1);
                if (_tmpAttachmentEntitiesCollection == null) {
                  _tmpAttachmentEntitiesCollection = new ArrayList<AttachmentEntity>();
                  _collectionAttachmentEntities.put(_tmpKey_1, _tmpAttachmentEntitiesCollection);
                }
                _item.setAttachmentEntities(_tmpAttachmentEntitiesCollection);
              }
              _item.setMessageEntity(_tmpMessageEntity);
              _result.add(_item);
            }
            // These calls add rows into the lists already handed to the items, so the items in
            // `_result` are complete only after both have returned.
            __fetchRelationshipcontactAsskTalberelMessengerRoomContactEntity(_collectionContactEntities);
            __fetchRelationshipattachmentAsskTalberelMessengerRoomAttachmentEntity(_collectionAttachmentEntities);
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      // Returns the pooled query object once this `ComputableLiveData` is garbage-collected, since
      // the statement stays bound for the object's whole life.
      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * Runs synchronously on the caller's thread. It returns every message whose address is in
   * `addresses`, with contacts and attachments attached. Unlike the other reads, no `ORDER BY` is
   * applied.
   */
  @Override
  public List<MessageContactAttachment> getMessagesByAddresses(final String[] addresses) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM message WHERE address IN(");
    final int _inputSize = addresses.length;
    // Adds one `?` per address separated by commas. For example, three addresses give `address
    // IN(?,?,?)` and `_argCount` 3.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : addresses) {
      // NULL entries are bound as NULL. Since `address IN (NULL)` never matches, such entries
      // contribute no rows.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // The main query and the relation lookups share one transaction, so the relations are read
    // from the same snapshot as the messages.
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        final ArrayMap<String, ArrayList<ContactEntity>> _collectionContactEntities = new ArrayMap<String, ArrayList<ContactEntity>>();
        final ArrayMap<Long, ArrayList<AttachmentEntity>> _collectionAttachmentEntities = new ArrayMap<Long, ArrayList<AttachmentEntity>>();
        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
        final int _cursorIndexOfMessageId = _cursor.getColumnIndexOrThrow("message_id");
        final int _cursorIndexOfSmsId = _cursor.getColumnIndexOrThrow("sms_id");
        final int _cursorIndexOfMmsId = _cursor.getColumnIndexOrThrow("mms_id");
        final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
        final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow("body");
        final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
        final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
        final int _cursorIndexOfIsRead = _cursor.getColumnIndexOrThrow("is_read");
        final int _cursorIndexOfSent = _cursor.getColumnIndexOrThrow("sent");
        // Row mapping below matches `getChatMessages` exactly: all-NULL rows give a null entity,
        // and relation lists are shared by address and by id.
        final List<MessageContactAttachment> _result = new ArrayList<MessageContactAttachment>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final MessageContactAttachment _item_1;
          final MessageEntity _tmpMessageEntity;
          if (! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfMessageId) && _cursor.isNull(_cursorIndexOfSmsId) && _cursor.isNull(_cursorIndexOfMmsId) && _cursor.isNull(_cursorIndexOfAddress) && _cursor.isNull(_cursorIndexOfBody) && _cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfIsRead) && _cursor.isNull(_cursorIndexOfSent))) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpMessageId;
            _tmpMessageId = _cursor.getInt(_cursorIndexOfMessageId);
            final int _tmpSmsId;
            _tmpSmsId = _cursor.getInt(_cursorIndexOfSmsId);
            final int _tmpMmsId;
            _tmpMmsId = _cursor.getInt(_cursorIndexOfMmsId);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final String _tmpBody;
            _tmpBody = _cursor.getString(_cursorIndexOfBody);
            final long _tmpDate;
            _tmpDate = _cursor.getLong(_cursorIndexOfDate);
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final int _tmpIsRead;
            _tmpIsRead = _cursor.getInt(_cursorIndexOfIsRead);
            final int _tmpSent;
            _tmpSent = _cursor.getInt(_cursorIndexOfSent);
            _tmpMessageEntity = new MessageEntity(_tmpId,_tmpMessageId,_tmpSmsId,_tmpMmsId,_tmpAddress,_tmpBody,_tmpDate,_tmpType,_tmpIsRead,_tmpSent);
          }  else  {
            _tmpMessageEntity = null;
          }
          _item_1 = new MessageContactAttachment();
          if (!_cursor.isNull(_cursorIndexOfAddress)) {
            final String _tmpKey = _cursor.getString(_cursorIndexOfAddress);
            ArrayList<ContactEntity> _tmpContactEntitiesCollection = _collectionContactEntities.get(_tmpKey);
            if (_tmpContactEntitiesCollection == null) {
              _tmpContactEntitiesCollection = new ArrayList<ContactEntity>();
              _collectionContactEntities.put(_tmpKey, _tmpContactEntitiesCollection);
            }
            _item_1.setContactEntities(_tmpContactEntitiesCollection);
          }
          if (!_cursor.isNull(_cursorIndexOfId)) {
            final Long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
            ArrayList<AttachmentEntity> _tmpAttachmentEntitiesCollection = _collectionAttachmentEntities.get(_tmpKey_1);
            if (_tmpAttachmentEntitiesCollection == null) {
              _tmpAttachmentEntitiesCollection = new ArrayList<AttachmentEntity>();
              _collectionAttachmentEntities.put(_tmpKey_1, _tmpAttachmentEntitiesCollection);
            }
            _item_1.setAttachmentEntities(_tmpAttachmentEntitiesCollection);
          }
          _item_1.setMessageEntity(_tmpMessageEntity);
          _result.add(_item_1);
        }
        // Fills the contact and attachment lists in place before the transaction is marked
        // successful.
        __fetchRelationshipcontactAsskTalberelMessengerRoomContactEntity(_collectionContactEntities);
        __fetchRelationshipattachmentAsskTalberelMessengerRoomAttachmentEntity(_collectionAttachmentEntities);
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        // This query object is built for a single call, so it goes back to the pool as soon as the
        // cursor is closed.
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns a `LiveData` with one entry per distinct address, holding that address's most recent
   * message, ordered newest first. It re-runs whenever `contact`, `attachment` or `message`
   * changes.
   */
  @Override
  public LiveData<List<MessageContactAttachment>> getMessagesGroupedByAddress() {
    // With `MAX(date)` in an aggregate query, SQLite takes the bare `*` columns from the row
    // holding the largest date in each group. That is how each group yields its latest message.
    // The extra `MAX(date)` column is read by nothing below.
    final String _sql = "SELECT *, MAX(date) FROM message GROUP BY address ORDER BY date DESC";
    // No parameters are bound, so this one statement serves every recompute until `finalize`
    // releases it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<MessageContactAttachment>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<MessageContactAttachment> compute() {
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("contact","attachment","message") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        __db.beginTransaction();
        try {
          final Cursor _cursor = __db.query(_statement);
          try {
            final ArrayMap<String, ArrayList<ContactEntity>> _collectionContactEntities = new ArrayMap<String, ArrayList<ContactEntity>>();
            final ArrayMap<Long, ArrayList<AttachmentEntity>> _collectionAttachmentEntities = new ArrayMap<Long, ArrayList<AttachmentEntity>>();
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfMessageId = _cursor.getColumnIndexOrThrow("message_id");
            final int _cursorIndexOfSmsId = _cursor.getColumnIndexOrThrow("sms_id");
            final int _cursorIndexOfMmsId = _cursor.getColumnIndexOrThrow("mms_id");
            final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
            final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow("body");
            final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            final int _cursorIndexOfIsRead = _cursor.getColumnIndexOrThrow("is_read");
            final int _cursorIndexOfSent = _cursor.getColumnIndexOrThrow("sent");
            final List<MessageContactAttachment> _result = new ArrayList<MessageContactAttachment>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final MessageContactAttachment _item;
              final MessageEntity _tmpMessageEntity;
              // Same all-NULL rule and relation-list sharing as in `getChatMessages`. With one row
              // per address here, each contact list belongs to exactly one item.
              if (! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfMessageId) && _cursor.isNull(_cursorIndexOfSmsId) && _cursor.isNull(_cursorIndexOfMmsId) && _cursor.isNull(_cursorIndexOfAddress) && _cursor.isNull(_cursorIndexOfBody) && _cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfIsRead) && _cursor.isNull(_cursorIndexOfSent))) {
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final int _tmpMessageId;
                _tmpMessageId = _cursor.getInt(_cursorIndexOfMessageId);
                final int _tmpSmsId;
                _tmpSmsId = _cursor.getInt(_cursorIndexOfSmsId);
                final int _tmpMmsId;
                _tmpMmsId = _cursor.getInt(_cursorIndexOfMmsId);
                final String _tmpAddress;
                _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
                final String _tmpBody;
                _tmpBody = _cursor.getString(_cursorIndexOfBody);
                final long _tmpDate;
                _tmpDate = _cursor.getLong(_cursorIndexOfDate);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                final int _tmpIsRead;
                _tmpIsRead = _cursor.getInt(_cursorIndexOfIsRead);
                final int _tmpSent;
                _tmpSent = _cursor.getInt(_cursorIndexOfSent);
                _tmpMessageEntity = new MessageEntity(_tmpId,_tmpMessageId,_tmpSmsId,_tmpMmsId,_tmpAddress,_tmpBody,_tmpDate,_tmpType,_tmpIsRead,_tmpSent);
              }  else  {
                _tmpMessageEntity = null;
              }
              _item = new MessageContactAttachment();
              if (!_cursor.isNull(_cursorIndexOfAddress)) {
                final String _tmpKey = _cursor.getString(_cursorIndexOfAddress);
                ArrayList<ContactEntity> _tmpContactEntitiesCollection = _collectionContactEntities.get(_tmpKey);
                if (_tmpContactEntitiesCollection == null) {
                  _tmpContactEntitiesCollection = new ArrayList<ContactEntity>();
                  _collectionContactEntities.put(_tmpKey, _tmpContactEntitiesCollection);
                }
                _item.setContactEntities(_tmpContactEntitiesCollection);
              }
              if (!_cursor.isNull(_cursorIndexOfId)) {
                final Long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
                ArrayList<AttachmentEntity> _tmpAttachmentEntitiesCollection = _collectionAttachmentEntities.get(_tmpKey_1);
                if (_tmpAttachmentEntitiesCollection == null) {
                  _tmpAttachmentEntitiesCollection = new ArrayList<AttachmentEntity>();
                  _collectionAttachmentEntities.put(_tmpKey_1, _tmpAttachmentEntitiesCollection);
                }
                _item.setAttachmentEntities(_tmpAttachmentEntitiesCollection);
              }
              _item.setMessageEntity(_tmpMessageEntity);
              _result.add(_item);
            }
            // Adds rows into the lists already set on the items. Only after these calls are the
            // items in `_result` complete.
            __fetchRelationshipcontactAsskTalberelMessengerRoomContactEntity(_collectionContactEntities);
            __fetchRelationshipattachmentAsskTalberelMessengerRoomAttachmentEntity(_collectionAttachmentEntities);
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * Deletes every message whose address appears in `addresses`, in one statement inside a
   * transaction.
   */
  @Override
  public void deleteByAddress(final String[] addresses) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM message WHERE address IN(");
    StringUtil.appendPlaceholders(_stringBuilder, addresses.length);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiles a new statement on each call, because the placeholder count changes with the length
    // of `addresses`.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : addresses) {
      // A NULL entry is bound but never matches in the `IN` list, so it deletes nothing.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Fills each contact list in `_map` with the `contact` rows whose `phone_number` equals the map
   * key exactly. It runs inside the caller's transaction and opens none of its own.
   */
  private void __fetchRelationshipcontactAsskTalberelMessengerRoomContactEntity(
      ArrayMap<String, ArrayList<ContactEntity>> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    // With no keys there is nothing to query. Returning here also avoids building an empty `IN ()`
    // list.
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // A single statement may hold at most `MAX_BIND_PARAMETER_CNT` parameters, so larger maps are
    // split into chunks of 999 and each chunk recurses. For example, 2500 keys run as 999, 999 and
    // 502. Each chunk is within the limit, so the recursion queries it directly.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      ArrayMap<String, ArrayList<ContactEntity>> _tmpInnerMap = new ArrayMap<String, ArrayList<ContactEntity>>(999);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // Chunks hold the same list objects as `_map`, so rows found for a chunk land in the
        // caller's original lists.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == 999) {
          __fetchRelationshipcontactAsskTalberelMessengerRoomContactEntity(_tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, ArrayList<ContactEntity>>(999);
          _tmpIndex = 0;
        }
      }
      // Sends the last partial chunk. When the key count is an exact multiple of 999 it is empty
      // and skipped.
      if (_tmpIndex > 0) {
        __fetchRelationshipcontactAsskTalberelMessengerRoomContactEntity(_tmpInnerMap);
      }
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Fetches the ten contact columns for all keys in one statement. The `IN` list is built from
    // the key set below.
    _stringBuilder.append("SELECT `id`,`name`,`photo_uri`,`phone_number`,`invite_sent`,`is_registered`,`is_muted`,`chat_color`,`public_key`,`verified` FROM `contact` WHERE `phone_number` IN (");
    final int _inputSize = __mapKeySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binds the keys in key-set iteration order. The order does not matter, because each result
    // row is matched back to its list by value.
    for (String _item : __mapKeySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = __db.query(_stmt);
    try {
      // With no `phone_number` column in the result there is nothing to match rows against, so the
      // lists are left as they are.
      final int _itemKeyIndex = _cursor.getColumnIndex("phone_number");
      if (_itemKeyIndex == -1) {
        return;
      }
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
      while(_cursor.moveToNext()) {
        // A contact with a NULL phone number matches no key and is skipped.
        if (!_cursor.isNull(_itemKeyIndex)) {
          final String _tmpKey = _cursor.getString(_itemKeyIndex);
          // The lookup matches on exact string equality with the message address. A number stored
          // in another format finds no list, and that contact is not attached.
          final ArrayList<ContactEntity> _tmpRelation = _map.get(_tmpKey);
          if (_tmpRelation != null) {
            final ContactEntity _item_1;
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
            // Each matching contact row adds a new `ContactEntity`. If two contacts share one
            // phone number, both appear in that number's list.
            _item_1 = new ContactEntity(_tmpId,_tmpName,_tmpPhotoUri,_tmpPhoneNumber,_tmpInviteSent,_tmpIsRegistered,_tmpIsMuted,_tmpChatColor,_tmpPublicKey,_tmpVerified);
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  /**
   * Fills each attachment list in `_map` with the `attachment` rows whose `message_id` equals the
   * key. It uses the same empty-check, chunking and in-place filling as the contact lookup, inside
   * the caller's transaction.
   */
  private void __fetchRelationshipattachmentAsskTalberelMessengerRoomAttachmentEntity(
      ArrayMap<Long, ArrayList<AttachmentEntity>> _map) {
    final Set<Long> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Splits more than 999 message ids into chunks of at most 999. For example, 1000 ids run as
    // 999 and then 1, and each chunk fills the caller's original lists.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      ArrayMap<Long, ArrayList<AttachmentEntity>> _tmpInnerMap = new ArrayMap<Long, ArrayList<AttachmentEntity>>(999);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == 999) {
          __fetchRelationshipattachmentAsskTalberelMessengerRoomAttachmentEntity(_tmpInnerMap);
          _tmpInnerMap = new ArrayMap<Long, ArrayList<AttachmentEntity>>(999);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        __fetchRelationshipattachmentAsskTalberelMessengerRoomAttachmentEntity(_tmpInnerMap);
      }
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Fetches the five attachment columns for all requested message ids in one statement.
    _stringBuilder.append("SELECT `id`,`message_id`,`file_name`,`file_path`,`type` FROM `attachment` WHERE `message_id` IN (");
    final int _inputSize = __mapKeySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : __mapKeySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        // Keys are bound as longs, matching the `Long` keys the caller built from the message `id`
        // column.
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = __db.query(_stmt);
    try {
      // If the `message_id` column is missing, no row can be matched to a list, so the method
      // returns with the lists untouched.
      final int _itemKeyIndex = _cursor.getColumnIndex("message_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfMessageId = _cursor.getColumnIndexOrThrow("message_id");
      final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("file_name");
      final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("file_path");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      while(_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final long _tmpKey;
          // The key is read as a `long` and autoboxed for the `Long`-keyed map. Boxed `Long`
          // equality is by value, so the lookup finds the list stored earlier.
          _tmpKey = _cursor.getLong(_itemKeyIndex);
          final ArrayList<AttachmentEntity> _tmpRelation = _map.get(_tmpKey);
          // Rows whose `message_id` was not requested find no list and are skipped. Every matching
          // row adds a new `AttachmentEntity` to its message's list.
          if (_tmpRelation != null) {
            final AttachmentEntity _item_1;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpMessageId;
            _tmpMessageId = _cursor.getInt(_cursorIndexOfMessageId);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            _item_1 = new AttachmentEntity(_tmpId,_tmpMessageId,_tmpFileName,_tmpFilePath,_tmpType);
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }
}
