package sk.talberel.messenger.room;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A row per message of any kind: an SMS carries its provider id in sms_id, an MMS in mms_id and an
 * app message its server id in message_id. Flags such as is_read and sent are plain ints.
 */
@Entity(tableName = "message")
public class MessageEntity {
    /**
     * With autoGenerate, an id of 0 marks a message not yet stored, and insert lets SQLite assign
     * the real id.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    @ColumnInfo(name = "message_id")
    private int messageId;
    @ColumnInfo(name = "sms_id")
    private int smsId;
    @ColumnInfo(name = "mms_id")
    private int mmsId;
    private String address;
    private String body;
    private long date;
    private int type;
    @ColumnInfo(name = "is_read")
    private int isRead;
    private int sent;

    /**
     * Room builds entities through this constructor; parameter names must match the field names
     * for it to map columns.
     */
    public MessageEntity(int id, int messageId, int smsId, int mmsId, String address, String body,
                         long date, int type, int isRead, int sent) {
        this.id = id;
        this.messageId = messageId;
        this.smsId = smsId;
        this.mmsId = mmsId;
        this.address = address;
        this.body = body;
        this.date = date;
        this.type = type;
        this.isRead = isRead;
        this.sent = sent;
    }

    public int getId() {
        return id;
    }

    public int getMessageId() {
        return messageId;
    }

    public int getSmsId() {
        return smsId;
    }

    public int getMmsId() {
        return mmsId;
    }

    public String getAddress() {
        return address;
    }

    public String getBody() {
        return body;
    }

    public long getDate() {
        return date;
    }

    public int getType() {
        return type;
    }

    public int getIsRead() {
        return isRead;
    }

    public int getSent() {
        return sent;
    }
}
