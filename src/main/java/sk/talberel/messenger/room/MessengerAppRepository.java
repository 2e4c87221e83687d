/*
 * Wraps MessengerAppDao, taken from the shared MessengerDatabase singleton, for callers that hold
 * only an Application. The two writes run inside AsyncTask subclasses so the DAO work happens on a
 * background thread. The two reads go straight to the DAO on the caller's thread.
 */
package sk.talberel.messenger.room;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import java.util.List;

public class MessengerAppRepository {

    /**
     * Set once in the constructor; each task class gets this reference passed in rather than
     * holding the repository.
     */
    private MessengerAppDao messengerAppDao;

    public MessengerAppRepository(Application application) {
        MessengerDatabase db = MessengerDatabase.getDatabase(application);
        messengerAppDao = db.messengerAppDao();
    }

    /**
     * Fire-and-forget: the caller gets no completion signal.
     */
    public void insert(MessengerAppEntity messengerAppEntity) {
        new InsertAsyncTask(messengerAppDao).execute(messengerAppEntity);
    }

    /**
     * The listener may be null; if given, it is called on the main thread once every record is
     * gone.
     */
    public void deleteAll(AsyncTaskListener listener) {
        new DeleteAllAsyncTask(messengerAppDao, listener).execute();
    }

    /**
     * Room runs a LiveData query on its own executor and delivers the list again whenever a table
     * it reads changes, so the caller observes the result instead of blocking.
     */
    public LiveData<List<MessengerAppEntity>> getAllGreaterThan(Long date) {
        return messengerAppDao.getAllGreaterThan(date);
    }

    /**
     * Unlike insert and deleteAll, this runs on the calling thread, and the database is built
     * without allowing main-thread queries, so call it from a background thread.
     */
    public Integer getNumberOfUsage(String packageName) {
        return messengerAppDao.getNumberOfUsage(packageName);
    }

    /**
     * Static, so a pending task keeps no reference to the repository; every entity passed to
     * execute is inserted in turn on the background thread.
     */
    private static class InsertAsyncTask extends AsyncTask<MessengerAppEntity, Void, Void> {
        private MessengerAppDao messengerAppDao;

        private InsertAsyncTask(MessengerAppDao messengerAppDao) {
            this.messengerAppDao = messengerAppDao;
        }

        @Override
        protected Void doInBackground(final MessengerAppEntity... entities) {
            for (MessengerAppEntity entity : entities) {
                messengerAppDao.insert(entity);
            }
            return null;
        }
    }

    private static class DeleteAllAsyncTask extends AsyncTask<Void, Void, Void> {
        private MessengerAppDao messengerAppDao;
        private AsyncTaskListener listener;

        private DeleteAllAsyncTask(MessengerAppDao messengerAppDao, AsyncTaskListener listener) {
            this.messengerAppDao = messengerAppDao;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(final Void... voids) {
            // Runs on the background thread; the listener in onPostExecute is called only after
            // this returns, so it never sees records still present.
            messengerAppDao.deleteAll();
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (listener != null) {
                listener.onComplete();
            }
        }
    }

    public interface AsyncTaskListener {
        void onComplete();
    }
}
