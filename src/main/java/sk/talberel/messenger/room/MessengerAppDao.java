/*
 * Provides Room access to the messenger_app table: insert replaces any conflicting row, the reads
 * count rows by package name, and deleteAll empties the table.
 */
package sk.talberel.messenger.room;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface MessengerAppDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(MessengerAppEntity messengerAppEntity);

    /**
     * For each package name among rows newer than date, count becomes the number of non-null count
     * values.
     */
    @Query("SELECT *, COUNT(count) AS count FROM messenger_app WHERE date > :date GROUP BY package_name")
    LiveData<List<MessengerAppEntity>> getAllGreaterThan(Long date);

    @Query("SELECT COUNT(count) AS count FROM messenger_app WHERE package_name = :packageName")
    Integer getNumberOfUsage(String packageName);

    @Query("DELETE FROM messenger_app")
    void deleteAll();
}
