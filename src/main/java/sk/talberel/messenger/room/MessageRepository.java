/*
 * Sits between callers and the message and attachment DAOs of MessengerDatabase. Reads return
 * LiveData straight from MessageDao. Each write runs in its own static AsyncTask, so it happens in
 * the background and the public method returns immediately. Where a caller needs the outcome, it
 * passes a listener that is invoked from onPostExecute on the main thread. deleteByAddress also
 * deletes attachment files and calls ApiClient.deleteMessages and Helper.removeSms before removing
 * the message rows.
 */
package sk.talberel.messenger.room;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import sk.talberel.messenger.api.ApiClient;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.Helper;
import sk.talberel.messenger.models.Attachment;
import sk.talberel.messenger.models.MessageContactAttachment;

public class MessageRepository {

    private MessageDao messageDao;
    private AttachmentDao attachmentDao;

    public MessageRepository(Application application) {
        MessengerDatabase db = MessengerDatabase.getDatabase(application);
        messageDao = db.messageDao();
        attachmentDao = db.attachmentDao();
    }

    public LiveData<List<MessageContactAttachment>> getChatMessages(String address) {
        return messageDao.getChatMessages(address);
    }

    public LiveData<List<MessageContactAttachment>> getMessagesGroupedByAddress() {
        return messageDao.getMessagesGroupedByAddress();
    }

    /**
     * listener may be null, in which case no one is told of the new ids.
     */
    public void insert(MessagesInsertedListener listener, MessageEntity... messageEntity) {
        new InsertAsyncTask(messageDao, listener).execute(messageEntity);
    }

    public void update(MessageEntity... messageEntity) {
        new UpdateAsyncTask(messageDao).execute(messageEntity);
    }

    public void markAsRead(String address) {
        new MarkAsReadAsyncTask(messageDao).execute(address);
    }

    public void delete(MessageEntity... messageEntity) {
        new DeleteAsyncTask(messageDao).execute(messageEntity);
    }

    /**
     * listener must be non-null, because onComplete is called on it without a check.
     */
    public void deleteAllSms(MessageRepositoryListener listener) {
        new DeleteAllSmsAsyncTask(messageDao, listener).execute();
    }

    public void deleteByAddress(ArrayList<String> addresses) {
        // AsyncTask.execute takes varargs, so the list is copied into an array. An empty list
        // yields an empty array.
        String[] addressArray = new String[addresses.size()];
        addressArray = addresses.toArray(addressArray);
        new DeleteByAddressAsyncTask(messageDao, attachmentDao).execute(addressArray);
    }

    private static class MarkAsReadAsyncTask extends AsyncTask<String, Void, Void> {
        private MessageDao messageDao;

        private MarkAsReadAsyncTask(MessageDao messageDao) {
            this.messageDao = messageDao;
        }

        @Override
        protected Void doInBackground(final String... address) {
            // Only the first argument is used, and markAsRead always passes exactly one.
            messageDao.markAsRead(address[0]);
            return null;
        }
    }

    private static class DeleteByAddressAsyncTask extends AsyncTask<String, Void, Void> {
        private MessageDao messageDao;
        private AttachmentDao attachmentDao;

        private DeleteByAddressAsyncTask(MessageDao messageDao, AttachmentDao attachmentDao) {
            this.messageDao = messageDao;
            this.attachmentDao = attachmentDao;
        }

        @Override
        protected Void doInBackground(final String... addresses) {
            // Messages and their attachments are loaded before anything is deleted, because the
            // final deleteByAddress removes the rows this loop reads. For example, a message with
            // sms id 5 adds "5" to smsIds, while one with sms id 0, message id 12 and row id 3
            // adds 12 and 3 to the other lists.
            List<MessageContactAttachment> messagesWithAttachments = messageDao.getMessagesByAddresses(addresses);
            ArrayList<String> smsIds = new ArrayList<>();
            ArrayList<Integer> messageIds = new ArrayList<>();
            ArrayList<Integer> rowIds = new ArrayList<>();
            for (MessageContactAttachment messagesWithAttachment : messagesWithAttachments) {
                MessageEntity messageEntity = messagesWithAttachment.getMessageEntity();
                // A positive sms id sends the message to SMS removal; all other messages are
                // removed through the API by message id and from the attachment table by row id.
                if (messageEntity.getSmsId() > 0) {
                    smsIds.add(String.valueOf(messageEntity.getSmsId()));
                } else {
                    messageIds.add(messageEntity.getMessageId());
                    rowIds.add(messageEntity.getId());
                }
                // Attachment files are removed for every message, whether SMS or not. Each
                // Attachment is rebuilt from the stored file name and type so that getFile can
                // locate its file.
                for (AttachmentEntity attachmentEntity : messagesWithAttachment.getAttachmentEntities()) {
                    Attachment attachment = new Attachment();
                    attachment.setFileName(attachmentEntity.getFileName());
                    attachment.setType(attachmentEntity.getType());
                    File file = attachment.getFile(AndroidApp.getContext());
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
            // The API call and the attachment row deletion are skipped when every message had a
            // positive sms id. removeSms is skipped when none did.
            if (messageIds.size() > 0) {
                ApiClient.deleteMessages(messageIds);
                attachmentDao.delete(rowIds.toArray(new Integer[0]));
            }
            if (smsIds.size() > 0) {
                Helper.removeSms(smsIds);
            }

            // Runs last, so the rows read above still exist while the other removals run. The
            // message rows are removed even when neither branch above ran.
            messageDao.deleteByAddress(addresses);
            return null;
        }
    }

    private static class DeleteAllSmsAsyncTask extends AsyncTask<Void, Void, Void> {
        private MessageDao messageDao;

        private MessageRepositoryListener listener;

        private DeleteAllSmsAsyncTask(MessageDao messageDao, MessageRepositoryListener listener) {
            this.messageDao = messageDao;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(final Void... voids) {
            messageDao.deleteAllSms();
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Runs on the main thread only after deleteAllSms has finished in the background.
            listener.onComplete();
        }
    }

    private static class DeleteAsyncTask extends AsyncTask<MessageEntity, Void, Void> {
        private MessageDao messageDao;

        private DeleteAsyncTask(MessageDao messageDao) {
            this.messageDao = messageDao;
        }

        @Override
        protected Void doInBackground(final MessageEntity... messageEntity) {
            messageDao.delete(messageEntity);
            return null;
        }
    }

    private static class InsertAsyncTask extends AsyncTask<MessageEntity, Void, Void> {
        private MessageDao messageDao;
        private MessagesInsertedListener listener;
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards. The
         * listener thus gets the row ids that insert returns, one per entity in the same order.
         */
        private Long[] ids;

        private InsertAsyncTask(MessageDao messageDao, MessagesInsertedListener listener) {
            this.listener = listener;
            this.messageDao = messageDao;
        }

        @Override
        protected Void doInBackground(final MessageEntity... messageEntity) {
            ids = messageDao.insert(messageEntity);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (listener != null) {
                listener.onInsert(ids);
            }
        }
    }

    private static class UpdateAsyncTask extends AsyncTask<MessageEntity, Void, Void> {
        private MessageDao messageDao;

        private UpdateAsyncTask(MessageDao messageDao) {
            this.messageDao = messageDao;
        }

        @Override
        protected Void doInBackground(final MessageEntity... messageEntity) {
            messageDao.update(messageEntity);
            return null;
        }
    }

    public interface MessagesInsertedListener {
        void onInsert(Long[] ids);
    }

    public interface MessageRepositoryListener {
        void onComplete();
    }
}
