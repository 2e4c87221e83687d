/*
 * View model that gives screens access to stored attachments through an AttachmentRepository built
 * from the application. It converts Attachment models into AttachmentEntity rows for insertion and
 * passes id lists on as arrays for deletion and lookup.
 */
package sk.talberel.messenger.models;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import java.util.ArrayList;
import java.util.List;

import sk.talberel.messenger.room.AttachmentEntity;
import sk.talberel.messenger.room.AttachmentRepository;

public class AttachmentViewModel extends AndroidViewModel {

    private AttachmentRepository repository;

    public AttachmentViewModel(@NonNull Application application) {
        super(application);
        repository = new AttachmentRepository(application);
    }

    public void insert(ArrayList<Attachment> attachments) {
        repository.insert(toAttachmentEntities(attachments));
    }

    public void delete(ArrayList<Integer> ids) {
        Integer[] idArray = ids.toArray(new Integer[0]);
        repository.delete(idArray);
    }

    public List<AttachmentEntity> getAttachmentsByMessageIds(ArrayList<Integer> ids) {
        Integer[] idArray = ids.toArray(new Integer[0]);
        return repository.getAttachmentsByMessageIds(idArray);
    }

    /**
     * The result is handed to the listener instead of being returned.
     */
    public void getAttachmentsByMessageId(Integer messageId, AttachmentRepository.AttachmentListener listener) {
        repository.getAttachmentsByMessageId(messageId, listener);
    }

    private AttachmentEntity[] toAttachmentEntities(ArrayList<Attachment> attachments) {
        AttachmentEntity[] attachmentEntities = new AttachmentEntity[attachments.size()];
        for (int i = 0; i < attachments.size(); i++) {
            Attachment attachment = attachments.get(i);
            // The first argument is always 0, and only message id, file name, path and the stored
            // type are copied; the type comes from getType() without a context, so an unresolved
            // attachment is stored as TYPE_UNDEFINED.
            attachmentEntities[i] = new AttachmentEntity(
                    0,
                    attachment.getMessageId(),
                    attachment.getFileName(),
                    attachment.getFilePath(),
                    attachment.getType()
            );
        }
        return attachmentEntities;
    }
}
