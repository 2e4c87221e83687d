package sk.talberel.messenger.room;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "contact")
public class ContactEntity {
    @PrimaryKey(autoGenerate = true)
    private int id;
    private String name;
    @ColumnInfo(name = "photo_uri")
    private String photoUri;
    @ColumnInfo(name = "phone_number")
    private String phoneNumber;
    @ColumnInfo(name = "invite_sent")
    private int inviteSent;
    @ColumnInfo(name = "is_registered")
    private int isRegistered;
    @ColumnInfo(name = "is_muted")
    private int isMuted;
    @ColumnInfo(name = "chat_color")
    private int chatColor;
    @ColumnInfo(name = "public_key")
    private String publicKey;
    @ColumnInfo(name ="verified")
    private int verified;

    /**
     * The DAO passes cursor values in exactly this parameter order, so reordering parameters would
     * silently swap same-typed columns.
     */
    public ContactEntity(
            int id, String name, String photoUri, String phoneNumber,
            int inviteSent, int isRegistered, int isMuted, int chatColor,
            String publicKey, int verified
    ) {
        this.id = id;
        this.name = name;
        this.photoUri = photoUri;
        this.phoneNumber = phoneNumber;
        this.inviteSent = inviteSent;
        this.isRegistered = isRegistered;
        this.isMuted = isMuted;
        this.chatColor = chatColor;
        this.publicKey = publicKey;
        this.verified = verified;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public int getInviteSent() {
        return inviteSent;
    }

    public int getIsRegistered() {
        return isRegistered;
    }

    public int getIsMuted() {
        return isMuted;
    }

    public int getChatColor() {
        return chatColor;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public int getVerified() {
        return verified;
    }
}
