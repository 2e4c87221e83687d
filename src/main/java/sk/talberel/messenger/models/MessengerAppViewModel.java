/*
 * Gives UI code access to stored app usage records through a MessengerAppRepository built from the
 * application context. Before insert, an App model is turned into a MessengerAppEntity holding its
 * id, package name, last-used time and usage count. The other calls go straight to the repository.
 */
package sk.talberel.messenger.models;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import java.util.List;

import sk.talberel.messenger.room.MessengerAppEntity;
import sk.talberel.messenger.room.MessengerAppRepository;

public class MessengerAppViewModel extends AndroidViewModel {

    private MessengerAppRepository repository;

    public MessengerAppViewModel(@NonNull Application application) {
        super(application);

        repository = new MessengerAppRepository(application);
    }

    public void insert(App messengerApp) {
        repository.insert(toMessengerAppEntity(messengerApp));
    }

    public void deleteAll(MessengerAppRepository.AsyncTaskListener listener) {
        repository.deleteAll(listener);
    }

    /**
     * The threshold is passed unchanged, and the repository does the comparison.
     */
    public LiveData<List<MessengerAppEntity>> getAllGreaterThan(Long time) {
        return repository.getAllGreaterThan(time);
    }

    public Integer getNumberOfUsage(String packageName) {
        return repository.getNumberOfUsage(packageName);
    }

    private MessengerAppEntity toMessengerAppEntity(App messengerApp){
        return new MessengerAppEntity(
                messengerApp.getId(),
                messengerApp.getPackageName(),
                messengerApp.getLastUsed(),
                messengerApp.getNumberOfUsage()
        );
    }
}
