/*
 * Declares Room queries over the message table that return rows with their related data as
 * MessageContactAttachment. @Transaction makes each of these relation-loading reads see one
 * consistent snapshot.
 */
package sk.talberel.messenger.room;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import java.util.List;

import sk.talberel.messenger.models.MessageContactAttachment;

@Dao
public interface MessageDao {

    /**
     * Gives one row per address: with MAX(date), SQLite takes the bare columns from that address's
     * newest message. The result is sorted newest first.
     */
    @Query("SELECT *, MAX(date) FROM message GROUP BY address ORDER BY date DESC")
    @Transaction
    LiveData<List<MessageContactAttachment>> getMessagesGroupedByAddress();

    @Query("SELECT * FROM message WHERE address = :address ORDER BY date DESC")
    @Transaction
    LiveData<List<MessageContactAttachment>> getChatMessages(String address);

    @Insert
    Long[] insert(MessageEntity... messageEntity);

    @Update
    void update(MessageEntity... messageEntity);

    @Delete
    void delete(MessageEntity... messageEntity);

    @Query("DELETE FROM message WHERE message_id = 0")
    void deleteAllSms();

    /**
     * Room expands the array into one placeholder per address.
     */
    @Query("DELETE FROM message WHERE address IN(:address)")
    void deleteByAddress(String[] address);

    @Query("SELECT * FROM message WHERE address IN(:addresses)")
    @Transaction
    List<MessageContactAttachment> getMessagesByAddresses(String[] addresses);

    @Query("UPDATE message SET is_read = 1 WHERE address = :address")
    void markAsRead(String address);
}
