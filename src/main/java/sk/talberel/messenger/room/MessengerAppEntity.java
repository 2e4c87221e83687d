package sk.talberel.messenger.room;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One usage record of a messenger app: the package, when it was used and a count.
 */
@Entity(tableName = "messenger_app")
public class MessengerAppEntity {
    /**
     * An id of 0 lets SQLite assign a fresh one, so every insert adds a record.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    @ColumnInfo(name = "package_name")
    private String packageName;
    private long date;
    private int count;

    public MessengerAppEntity(int id, String packageName, long date, int count) {
        this.id = id;
        this.packageName = packageName;
        this.date = date;
        this.count = count;
    }

    public int getId() {
        return id;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getDate() {
        return date;
    }

    public int getCount() {
        return count;
    }
}
