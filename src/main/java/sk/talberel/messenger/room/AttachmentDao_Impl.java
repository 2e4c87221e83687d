/*
 * Implements AttachmentDao on the Room database in __db, binding AttachmentEntity fields to SQL
 * statements and mapping cursor rows back into entities. Insert and update use adapters built once
 * in the constructor. Each runs inside a transaction, so a batch is applied whole or not at all.
 * The IN-list query and the delete build their SQL on each call with one placeholder per id, while
 * the single-id queries use fixed SQL. Each read closes its cursor and releases its pooled query
 * in a finally block.
 */
package sk.talberel.messenger.room;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class AttachmentDao_Impl implements AttachmentDao {
  /**
   * Shared database handle; every statement and transaction in this class runs on it.
   */
  private final RoomDatabase __db;

  /**
   * Built once and reused for every insert; its SQL and bind positions must stay aligned with the
   * attachment columns.
   */
  private final EntityInsertionAdapter __insertionAdapterOfAttachmentEntity;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfAttachmentEntity;

  public AttachmentDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAttachmentEntity = new EntityInsertionAdapter<AttachmentEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a fresh autoincrement id. A
        // nonzero id is inserted as given, and ABORT fails the statement if it already exists.
        return "INSERT OR ABORT INTO `attachment`(`id`,`message_id`,`file_name`,`file_path`,`type`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AttachmentEntity value) {
        // Positions follow the column list: 1 id, 2 message_id, 3 file_name, 4 file_path, 5 type.
        // Null strings are bound as SQL NULL.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getMessageId());
        if (value.getFileName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFileName());
        }
        if (value.getFilePath() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFilePath());
        }
        stmt.bindLong(5, value.getType());
      }
    };
    this.__updateAdapterOfAttachmentEntity = new EntityDeletionOrUpdateAdapter<AttachmentEntity>(__db) {
      @Override
      public String createQuery() {
        // Rewrites every column; the sixth placeholder repeats the id in the WHERE clause to
        // locate the row.
        return "UPDATE OR ABORT `attachment` SET `id` = ?,`message_id` = ?,`file_name` = ?,`file_path` = ?,`type` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AttachmentEntity value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getMessageId());
        if (value.getFileName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFileName());
        }
        if (value.getFilePath() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFilePath());
        }
        stmt.bindLong(5, value.getType());
        // Binds the same id used in SET, so an update keeps the row's id unchanged.
        stmt.bindLong(6, value.getId());
      }
    };
  }

  @Override
  public void insert(AttachmentEntity... attachmentEntities) {
    // If any row aborts, endTransaction runs without setTransactionSuccessful and rolls back rows
    // already written in this batch.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAttachmentEntity.insert(attachmentEntities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(AttachmentEntity... attachmentEntities) {
    __db.beginTransaction();
    try {
      // handleMultiple runs the update once per entity; an entity whose id matches no row changes
      // nothing and raises no error.
      __updateAdapterOfAttachmentEntity.handleMultiple(attachmentEntities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<AttachmentEntity> getAttachmentsByMessageIds(Integer[] messageIds) {
    // For ids [4, 9, 12] the SQL becomes "SELECT * FROM attachment WHERE message_id IN (?,?,?)",
    // with three arguments bound at indexes 1 to 3.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM attachment WHERE message_id IN (");
    final int _inputSize = messageIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Integer _item : messageIds) {
      // A null id is bound as NULL, and message_id IN (NULL) matches no row, so it adds nothing to
      // the result.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are resolved by name once, before the loop; getColumnIndexOrThrow throws if
      // the result lacks one.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfMessageId = _cursor.getColumnIndexOrThrow("message_id");
      final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("file_name");
      final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("file_path");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      // Sized to the row count. A query with no matches returns an empty list, never null.
      final List<AttachmentEntity> _result = new ArrayList<AttachmentEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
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
        final AttachmentEntity _item_1;
        _item_1 = new AttachmentEntity(_tmpId, _tmpMessageId, _tmpFileName, _tmpFilePath, _tmpType);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement returned to Room's pool even if mapping a row
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<AttachmentEntity> getAttachmentsByMessageId(Integer messageId) {
    final String _sql = "SELECT * FROM attachment WHERE message_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null messageId binds NULL, and message_id = NULL is never true, so the result is an empty
    // list.
    if (messageId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, messageId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfMessageId = _cursor.getColumnIndexOrThrow("message_id");
      final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("file_name");
      final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("file_path");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final List<AttachmentEntity> _result = new ArrayList<AttachmentEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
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
        final AttachmentEntity _item;
        _item = new AttachmentEntity(_tmpId, _tmpMessageId, _tmpFileName, _tmpFilePath, _tmpType);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<AttachmentEntity> getMessageAttachments(int messageId) {
    final String _sql = "SELECT * FROM attachment WHERE message_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A primitive int cannot be null, so it is bound directly.
    _statement.bindLong(_argIndex, messageId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfMessageId = _cursor.getColumnIndexOrThrow("message_id");
      final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("file_name");
      final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("file_path");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final List<AttachmentEntity> _result = new ArrayList<AttachmentEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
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
        final AttachmentEntity _item;
        _item = new AttachmentEntity(_tmpId, _tmpMessageId, _tmpFileName, _tmpFilePath, _tmpType);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void delete(Integer[] messageIds) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM attachment WHERE message_id IN (");
    final int _inputSize = messageIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled directly and run with executeUpdateDelete, which returns the affected row count;
    // this method discards that count.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Integer _item : messageIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // The delete commits only if executeUpdateDelete completes without throwing.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
