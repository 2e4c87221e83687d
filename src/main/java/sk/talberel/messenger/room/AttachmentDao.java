/*
 * Declares the Room operations on the attachment table: batch insert and update, lookups by one or
 * several message ids, and deletion of every attachment belonging to given messages.
 */
package sk.talberel.messenger.room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface AttachmentDao {
    @Insert
    void insert(AttachmentEntity... attachmentEntities);

    @Update
    void update(AttachmentEntity... attachmentEntities);

    @Query("SELECT * FROM attachment WHERE message_id IN (:messageIds)")
    List<AttachmentEntity> getAttachmentsByMessageIds(Integer[] messageIds);
    @Query("SELECT * FROM attachment WHERE message_id = :messageId")
    List<AttachmentEntity> getAttachmentsByMessageId(Integer messageId);

    /**
     * Same query as getAttachmentsByMessageId, but with a primitive id, so null cannot be passed.
     */
    @Query("SELECT * FROM attachment WHERE message_id = :messageId")
    List<AttachmentEntity> getMessageAttachments(int messageId);

    @Query("DELETE FROM attachment WHERE message_id IN (:messageIds)")
    void delete(Integer[] messageIds);
}
