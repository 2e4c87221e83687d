/*
 * Wraps AttachmentDao for callers that hold an Application. Insert, delete and the single-message
 * lookup run on AsyncTask background threads. The multi-id lookup and getAllMessageAttachments
 * query synchronously on the calling thread. The asynchronous lookup delivers its list to an
 * AttachmentListener from onPostExecute, which AsyncTask runs on the main thread. Inserts and
 * deletes report no completion.
 */
package sk.talberel.messenger.room;

import android.app.Application;
import android.os.AsyncTask;

import java.util.List;

public class AttachmentRepository {
    private AttachmentDao attachmentDao;

    public AttachmentRepository(Application application) {
        this.attachmentDao = MessengerDatabase.getDatabase(application).attachmentDao();
    }

    public void insert(AttachmentEntity... attachments) {
        new InsertAsyncTask(this.attachmentDao).execute(attachments);
    }

    /**
     * Runs on the caller's thread; Room rejects main-thread queries unless the database was built
     * to allow them.
     */
    public List<AttachmentEntity> getAttachmentsByMessageIds(Integer... ids) {
        return this.attachmentDao.getAttachmentsByMessageIds(ids);
    }
    public void getAttachmentsByMessageId(Integer messageId, AttachmentListener listener) {
        new GetAttachmentsAsyncTask(this.attachmentDao, listener).execute(messageId);
    }

    public void delete(Integer... messageIds) {
        // Deletes every attachment of those messages.
        new DeleteAsyncTask(this.attachmentDao).execute(messageIds);
    }

    public List<AttachmentEntity> getAllMessageAttachments(int messageId) {
        return attachmentDao.getMessageAttachments(messageId);
    }

    private static class DeleteAsyncTask extends AsyncTask<Integer, Void, Void> {
        private AttachmentDao attachmentDao;
        private DeleteAsyncTask(AttachmentDao attachmentDao) {
            this.attachmentDao = attachmentDao;
        }

        @Override
        protected Void doInBackground(Integer... messageIds) {
            this.attachmentDao.delete(messageIds);
            return null;
        }
    }

    private static class GetAttachmentsAsyncTask extends AsyncTask<Integer, Void, Void> {
        private AttachmentDao attachmentDao;
        /**
         * Filled in doInBackground and read in onPostExecute, which AsyncTask runs only after
         * doInBackground returns.
         */
        private List<AttachmentEntity> entities;
        private AttachmentListener listener;
        private GetAttachmentsAsyncTask(AttachmentDao attachmentDao, AttachmentListener listener) {
            this.attachmentDao = attachmentDao;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Integer... messageIds) {
            // Only the first id is used; any further ids passed to execute are ignored.
            this.entities = attachmentDao.getAttachmentsByMessageId(messageIds[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // With a null listener the loaded list is dropped.
            if (null != this.listener) {
                this.listener.onComplete(entities);
            }
        }
    }

    public interface AttachmentListener {
        void onComplete(List<AttachmentEntity> entities);
    }

    private static class InsertAsyncTask extends AsyncTask<AttachmentEntity, Void, Void> {
        private AttachmentDao attachmentDao;
        private InsertAsyncTask(AttachmentDao attachmentDao) {
            this.attachmentDao = attachmentDao;
        }

        @Override
        protected Void doInBackground(AttachmentEntity... attachmentEntities) {
            this.attachmentDao.insert(attachmentEntities);
            return null;
        }
    }
}
