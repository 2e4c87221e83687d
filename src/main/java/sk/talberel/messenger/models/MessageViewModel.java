/*
 * Gives UI code access to stored messages through a MessageRepository built from the application
 * context. ChatMessage models are turned into MessageEntity rows for insert, update and delete.
 * Queries return LiveData lists of MessageContactAttachment, either for one address or grouped by
 * address. Marking as read, deleting by address and deleting all SMS go straight to the
 * repository.
 */
package sk.talberel.messenger.models;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.List;

import sk.talberel.messenger.room.MessageEntity;
import sk.talberel.messenger.room.MessageRepository;

public class MessageViewModel extends AndroidViewModel {

    private MessageRepository repository;

    public MessageViewModel(@NonNull Application application) {
        super(application);

        repository = new MessageRepository(application);
    }

    public LiveData<List<MessageContactAttachment>> getChatMessages(String address){
        return repository.getChatMessages(address);
    }

    public LiveData<List<MessageContactAttachment>> getMessagesGroupedByAddress() {
        return repository.getMessagesGroupedByAddress();
    }

    /**
     * Passes a null listener. Both insert methods swallow any exception, from conversion or from
     * the repository call, and return quietly.
     */
    public void insert(ArrayList<ChatMessage> messagesArray) {
        try {
            repository.insert(null, toMessageEntities(messagesArray));
        } catch (Exception ignored) {
        }
    }

    public void insert(ArrayList<ChatMessage> messageArray, MessageRepository.MessagesInsertedListener listener) {
        try {
            repository.insert(listener, toMessageEntities(messageArray));
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike insert, update and delete do not catch, so conversion errors reach the caller.
     */
    public void update(ArrayList<ChatMessage> messageArray) {
        repository.update(toMessageEntities(messageArray));
    }

    public void markAsRead(String address) {
        repository.markAsRead(address);
    }

    public void deleteAllSms(MessageRepository.MessageRepositoryListener listener) {
        repository.deleteAllSms(listener);
    }

    public void delete(ArrayList<ChatMessage> messagesArray) {
        repository.delete(toMessageEntities(messagesArray));
    }

    public void deleteByAddress(ArrayList<String> addresses) {
        repository.deleteByAddress(addresses);
    }

    /**
     * Create array of MessageEntity from ArrayList of ChatMessage
     *
     * @param messagesArray ArrayList of type ChatMessage
     * @return array of MessageEntity
     */
    private MessageEntity[] toMessageEntities(ArrayList<ChatMessage> messagesArray){
        // Keeps the input order. The last constructor argument is always 0, and attachments,
        // sticker and key fields are not carried over. getBody turns a null body into "".
        MessageEntity[] messages = new MessageEntity[messagesArray.size()];

        for(int i=0; i < messagesArray.size(); i++) {
            ChatMessage message = messagesArray.get(i);
            messages[i] = new MessageEntity(message.getId(),
                    message.getMessageId(),
                    message.getSmsId(),
                    message.getMmsId(),
                    message.getAddress(),
                    message.getBody(),
                    message.getDate(),
                    message.getType(),
                    message.getIsRead(),
                    0);
        }

        return messages;
    }
}
