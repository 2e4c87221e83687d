/*
 * Receives the contact list once an asynchronous contacts task completes.
 */
package sk.talberel.messenger.interfaces;

import java.util.ArrayList;

import sk.talberel.messenger.models.Contact;

public interface ContactsAsyncListener {
    void onTaskComplete(ArrayList<Contact> contacts);
}
