/*
 * Gives UI code access to stored contacts through a ContactRepository built from the application
 * context. Contact models are turned into ContactEntity rows before insert or delete. Reads go
 * straight to the repository, as a plain list or as LiveData for a single address.
 */
package sk.talberel.messenger.models;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.List;

import sk.talberel.messenger.room.ContactEntity;
import sk.talberel.messenger.room.ContactRepository;

public class ContactViewModel extends AndroidViewModel {

    private ContactRepository repository;

    public ContactViewModel(@NonNull Application application) {
        super(application);

        repository = new ContactRepository(application);
    }

    public List<ContactEntity> getAllContacts(){
        return repository.getAllContacts();
    }

    public LiveData<ContactEntity> getContactByAddress(String address){
        return repository.getContactByAddress(address);
    }

    /**
     * The whole list is converted before the repository is called, so an error on any contact
     * stops the batch before anything is written.
     */
    public void insert(ArrayList<Contact> contactsArray) {
        repository.insert(toContactEntities(contactsArray));
    }

    public void delete(ArrayList<Contact> contactsArray) {
        repository.delete(toContactEntities(contactsArray));
    }

    /**
     * Create array of ContactEntity from ArrayList of Contact
     *
     * @param contactsArray ArrayList of type Contact
     * @return array of ContactEntity
     */
    private ContactEntity[] toContactEntities(ArrayList<Contact> contactsArray){
        // Keeps the input order, one entity per contact. The verified flag is stored as 1 or 0,
        // and the photo URI as its string form, so each contact needs a non-null photo URI.
        ContactEntity[] contactEntities = new ContactEntity[contactsArray.size()];

        for(int i=0; i < contactsArray.size(); i++) {
            Contact contact = contactsArray.get(i);
            contactEntities[i] = new ContactEntity(contact.getId(),
                    contact.getName(),
                    contact.getPhotoUri().toString(),
                    contact.getPhoneNumber(),
                    contact.getInviteSent(),
                    contact.getIsRegistered(),
                    contact.getIsMuted(),
                    contact.getChatColor(),
                    contact.getPublicKey(),
                    contact.isVerified() ? 1 : 0);
        }

        return contactEntities;
    }
}
