/*
 * Gives callers access to contacts through the ContactDao of MessengerDatabase. Inserts and
 * deletes are handed to AsyncTask subclasses, so their transactions run off the calling thread and
 * the methods return at once, with no completion callback. getAllContacts runs its query
 * synchronously on the caller's thread. getContactByAddress returns LiveData that loads and
 * refreshes itself.
 */
package sk.talberel.messenger.room;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import java.util.List;

public class ContactRepository {

    private ContactDao contactDao;

    public ContactRepository(Application application) {
        MessengerDatabase db = MessengerDatabase.getDatabase(application);
        contactDao = db.contactDao();
    }

    /**
     * The call is fire-and-forget: the caller cannot learn when rows are written or what ids they
     * received.
     */
    public void insert(ContactEntity... contacts) {
        new InsertAsyncTask(contactDao).execute(contacts);
    }

    public List<ContactEntity> getAllContacts() {
       return contactDao.getAllContacts();
    }

    public LiveData<ContactEntity> getContactByAddress(String address) {
        return contactDao.getContactByAddress(address);
    }

    public void delete(ContactEntity... contacts) {
        new DeleteAsyncTask(contactDao).execute(contacts);
    }

    /**
     * The class is static, so a pending task holds only the DAO and not the repository.
     */
    private static class DeleteAsyncTask extends AsyncTask<ContactEntity, Void, Void> {
        private ContactDao contactDao;

        private DeleteAsyncTask(ContactDao contactDao) {
            this.contactDao = contactDao;
        }

        @Override
        protected Void doInBackground(final ContactEntity... contacts) {
            contactDao.delete(contacts);
            return null;
        }
    }

    private static class InsertAsyncTask extends AsyncTask<ContactEntity, Void, Void> {
        private ContactDao contactDao;

        private InsertAsyncTask(ContactDao contactDao) {
            this.contactDao = contactDao;
        }

        @Override
        protected Void doInBackground(final ContactEntity... contacts) {
            contactDao.insert(contacts);
            return null;
        }
    }
}
