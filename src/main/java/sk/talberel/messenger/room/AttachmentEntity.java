package sk.talberel.messenger.room;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "attachment")
public class AttachmentEntity {
    /**
     * The DAO builds entities from rows through this constructor; pass id 0 for a new row so the
     * insert assigns one.
     */
    public AttachmentEntity(int id, int messageId, String fileName, String filePath, int type) {
        this.id = id;
        this.messageId = messageId;
        this.fileName = fileName;
        this.filePath = filePath;
        this.type = type;
    }

    @PrimaryKey(autoGenerate = true)
    private int id;

    @ColumnInfo(name = "message_id")
    private int messageId;

    @ColumnInfo(name = "file_name")
    private String fileName;

    @ColumnInfo(name = "file_path")
    private String filePath;
    /**
     * There are no setters, so a changed attachment has to be rebuilt through the constructor
     * before calling update.
     */
    private int type;

    public int getId() {
        return id;
    }

    public int getMessageId() {
        return messageId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getType() {
        return type;
    }
}
