package sk.talberel.messenger.models;

import androidx.room.Embedded;
import androidx.room.Relation;

import java.util.List;

import sk.talberel.messenger.room.AttachmentEntity;
import sk.talberel.messenger.room.ContactEntity;
import sk.talberel.messenger.room.MessageEntity;

/**
 * A message row with the contacts whose phone number equals its address and the attachments
 * whose message_id equals its id; Room fills the two lists.
 */
public class MessageContactAttachment {
    @Embedded
    private MessageEntity messageEntity;

    @Relation(parentColumn = "address", entityColumn = "phone_number")
    private List<ContactEntity> contactEntities;

    @Relation(parentColumn = "id", entityColumn = "message_id")
    private List<AttachmentEntity> attachmentEntities;

    public MessageEntity getMessageEntity() {
        return messageEntity;
    }

    public void setMessageEntity(MessageEntity messageEntity) {
        this.messageEntity = messageEntity;
    }

    public List<ContactEntity> getContactEntities() {
        return contactEntities;
    }

    public void setContactEntities(List<ContactEntity> contactEntities) {
        this.contactEntities = contactEntities;
    }

    public List<AttachmentEntity> getAttachmentEntities() {
        return attachmentEntities;
    }

    public void setAttachmentEntities(List<AttachmentEntity> attachmentEntities) {
        this.attachmentEntities = attachmentEntities;
    }
}
