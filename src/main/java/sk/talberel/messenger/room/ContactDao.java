/*
 * Room access to the contact table: insert that replaces on conflict, update, delete, an
 * observable lookup by phone number, and the full list ordered by name.
 */
package sk.talberel.messenger.room;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface ContactDao {
    /**
     * REPLACE removes a conflicting row and inserts the new one, so inserting an existing contact
     * overwrites it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ContactEntity... contactEntities);
    @Update
    void update(List<ContactEntity> contactEntities);

    @Delete
    void delete(ContactEntity... contactEntities);

    /**
     * The LiveData emits null when no contact has that phone number.
     */
    @Query("SELECT * FROM contact WHERE phone_number = :address LIMIT 1")
    LiveData<ContactEntity> getContactByAddress(String address);

    @Query("SELECT * FROM contact ORDER BY name")
    List<ContactEntity> getAllContacts();
}
