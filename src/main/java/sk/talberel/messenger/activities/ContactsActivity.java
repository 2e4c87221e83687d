/*
 * Loads the device's phone contacts, shows them in a list and lets the user open a chat with one,
 * send it a sticker or invite it. onCreate checks READ_CONTACTS and either loads at once or waits
 * for the permission answer. Loading runs in LoadContactsAsyncTask, which merges the phone rows
 * with the rows stored through ContactViewModel and hands the list back through
 * ContactsAsyncListener.onTaskComplete. That method fills the adapter, stores the list and asks
 * the server about each number. The Contact objects are shared: the adapter's list and the lookup
 * callbacks hold the same instances, so a callback that changes one only has to redraw that row.
 */
package sk.talberel.messenger.activities;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import sk.talberel.messenger.R;
import sk.talberel.messenger.api.ApiClient;
import sk.talberel.messenger.helpers.Helper;
import sk.talberel.messenger.interfaces.ContactsAsyncListener;
import sk.talberel.messenger.models.Contact;
import sk.talberel.messenger.models.ContactViewModel;
import sk.talberel.messenger.room.ContactEntity;

/**
 * Lists the device's contacts and marks those registered with the app. Opened with
 * "selected_sticker" (from StickersActivity), a choice goes back there with the contact's address;
 * otherwise it opens the chat with the contact. Contacts not using the app can be invited.
 */
public class ContactsActivity extends AppCompatActivity implements ContactsAsyncListener {
    /**
     * Request code for the READ_CONTACTS prompt.
     */
    private static final int CONTACTS_PERMISSION_REQUEST_CODE = 0;

    /**
     * Null when the screen was opened without the "selected_sticker" extra; non-null makes
     * onContactChosen return to StickersActivity instead of opening a chat.
     */
    private String selectedSticker;
    /**
     * Shared with LoadContactsAsyncTask, which reads the stored rows through it on a background
     * thread, and used here to write contacts back.
     */
    private ContactViewModel contactViewModel;
    private ContactsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        setTitle(R.string.choose_contact);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        selectedSticker = getIntent().getStringExtra("selected_sticker");
        // The view model is scoped to this activity, so it outlives configuration changes of this
        // screen.
        contactViewModel = ViewModelProviders.of(this).get(ContactViewModel.class);
        adapter = new ContactsAdapter();

        RecyclerView list = findViewById(R.id.contacts_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        // If the permission is already held, loading starts now. Otherwise the prompt's answer
        // arrives in onRequestPermissionsResult, which either loads or hides the progress bar.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Without the permission there is nothing to list.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            // The progress bar is hidden and the list stays empty, since loadContacts is never
            // reached.
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void loadContacts() {
        // Each call starts a new task with this activity as listener, so the result comes back to
        // onTaskComplete on the main thread.
        new LoadContactsAsyncTask(getContentResolver(), contactViewModel, this).execute();
    }

    /**
     * Shows and stores the loaded contacts, then asks the server which of them use the app. A
     * contact is marked registered only on an answer with a public key, so a failed lookup keeps
     * what was stored before.
     */
    @Override
    public void onTaskComplete(ArrayList<Contact> contacts) {
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
        // The adapter keeps this same list object, so the in-place changes made by the lookup
        // callbacks below show up in its rows.
        adapter.setContacts(contacts);
        contactViewModel.insert(contacts);

        for (Contact contact : contacts) {
            // One request per contact. The answers arrive on the main thread in any order, each
            // handled on its own.
            ApiClient.getUser(contact.getPhoneNumber(), new ApiClient.ApiClientListener() {
                @Override
                public void onComplete(Object result) {
                    if (result == null) {
                        return;
                    }

                    // This changes the very Contact held in the adapter's list, not a copy.
                    contact.setIsRegistered(1);
                    contact.setPublicKey((String) result);
                    // Stores only this contact, so the registration and key survive the next load
                    // through the merge in doInBackground.
                    contactViewModel.insert(new ArrayList<>(Collections.singletonList(contact)));
                    // The row is found by the contact's position in the adapter's list, and only
                    // that row is redrawn.
                    adapter.notifyItemChanged(adapter.contacts.indexOf(contact));
                }
            });
        }
    }

    /**
     * Returns the chosen contact to the sticker message screen, or opens the chat with it.
     */
    private void onContactChosen(Contact contact) {
        Intent intent;

        if (selectedSticker != null) {
            intent = new Intent(this, StickersActivity.class);
            intent.putExtra("selected_sticker", selectedSticker);
            // The stored int flag is passed on as a boolean: 1 becomes true, anything else false.
            intent.putExtra("contact_is_registered", contact.getIsRegistered() == 1);
        } else {
            intent = new Intent(this, ChatActivity.class);
        }

        // Both paths pass the phone number under "address".
        intent.putExtra("address", contact.getPhoneNumber());
        startActivity(intent);
        // Finishing removes this screen from the back stack, so Back from the next screen skips
        // it.
        finish();
    }

    private void invite(Contact contact) {
        // The invite flag is stored before the chooser opens, so it is kept even if nothing is
        // actually shared. The next load copies it back from the stored row.
        contact.setInviteSent(1);
        contactViewModel.insert(new ArrayList<>(Collections.singletonList(contact)));
        startActivity(Intent.createChooser(Helper.createSharingIntent(this), ""));
    }

    /**
     * Reads the device's phone numbers, each number once, sorted by name. What is already stored
     * for a number (registration, public key, mute, chat colour, invite) is kept, since storing
     * the list replaces the stored rows.
     */
    private static class LoadContactsAsyncTask extends AsyncTask<Void, Void, ArrayList<Contact>> {
        private final ContentResolver resolver;
        private final ContactViewModel contactViewModel;
        private final ContactsAsyncListener listener;

        private LoadContactsAsyncTask(ContentResolver resolver, ContactViewModel contactViewModel, ContactsAsyncListener listener) {
            this.resolver = resolver;
            this.contactViewModel = contactViewModel;
            this.listener = listener;
        }

        @Override
        protected ArrayList<Contact> doInBackground(Void... voids) {
            ArrayList<Contact> contacts = new ArrayList<>();
            // Stored rows keyed by phone number. A device contact picks up stored values only when
            // its number string matches a key exactly.
            HashMap<String, ContactEntity> stored = new HashMap<>();
            // Numbers already added, used to keep each number once.
            HashSet<String> numbers = new HashSet<>();

            // Reads all stored rows in one call on the background thread, before the cursor is
            // opened.
            for (ContactEntity entity : contactViewModel.getAllContacts()) {
                stored.put(entity.getPhoneNumber(), entity);
            }

            String[] projection = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER, ContactsContract.CommonDataKinds.Phone.NUMBER};
            // The Phone table has one row per phone number, so a contact with two numbers yields
            // two candidate rows. Ordering by DISPLAY_NAME decides which contact keeps a shared
            // number.
            Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");

            // A null cursor still returns an empty list, so onTaskComplete runs and hides the
            // progress bar.
            if (cursor == null) {
                return contacts;
            }

            while (cursor.moveToNext()) {
                // The normalized number is preferred, as on the leaderboard.
                String number = cursor.getString(2);

                if (TextUtils.isEmpty(number)) {
                    number = cursor.getString(3);
                }

                // Rows with no usable number are dropped. When two contacts share a number, add
                // returns false for the second one in name order, so only the first is kept.
                if (TextUtils.isEmpty(number) || !numbers.add(number)) {
                    continue;
                }

                Contact contact = new Contact(cursor.getInt(0), cursor.getString(1), number);
                ContactEntity entity = stored.get(number);

                if (entity != null) {
                    contact.setIsRegistered(entity.getIsRegistered());
                    contact.setPublicKey(entity.getPublicKey());
                    contact.setIsMuted(entity.getIsMuted());
                    contact.setChatColor(entity.getChatColor());
                    contact.setInviteSent(entity.getInviteSent());
                    // Verified is stored as an int and held here as a boolean; only 1 counts as
                    // verified.
                    contact.setVerified(entity.getVerified() == 1);
                }

                contacts.add(contact);
            }

            cursor.close();
            return contacts;
        }

        @Override
        protected void onPostExecute(ArrayList<Contact> contacts) {
            // Runs on the main thread, where the listener touches views.
            listener.onTaskComplete(contacts);
        }
    }

    private class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> {
        /**
         * Starts empty, so the list shows no rows until setContacts runs.
         */
        private ArrayList<Contact> contacts = new ArrayList<>();

        void setContacts(ArrayList<Contact> contacts) {
            // Keeps the caller's list reference rather than copying it; see onTaskComplete.
            this.contacts = contacts;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Contact contact = contacts.get(position);
            // The photo is read during binding, on the main thread, once each time a row is bound.
            Bitmap photo = contact.getCircularPhoto(ContactsActivity.this);
            boolean registered = contact.getIsRegistered() == 1;

            if (photo == null) {
                holder.photo.setImageResource(R.drawable.ic_account);
            } else {
                holder.photo.setImageBitmap(photo);
            }

            // Contacts with an empty name show their number in both text fields.
            holder.name.setText(TextUtils.isEmpty(contact.getName()) ? contact.getPhoneNumber() : contact.getName());
            holder.number.setText(contact.getPhoneNumber());
            // Exactly one of the two shows: the registered label, or the invite button.
            holder.registered.setVisibility(registered ? View.VISIBLE : View.GONE);
            holder.invite.setVisibility(registered ? View.GONE : View.VISIBLE);
            // Listeners are set again on every bind, so a recycled row acts on the contact it now
            // shows.
            holder.invite.setOnClickListener(v -> invite(contact));
            holder.itemView.setOnClickListener(v -> onContactChosen(contact));
        }

        @Override
        public int getItemCount() {
            return contacts.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final ImageView photo;
            final TextView name;
            final TextView number;
            final TextView registered;
            final View invite;

            ViewHolder(View view) {
                super(view);
                photo = view.findViewById(R.id.contact_photo);
                name = view.findViewById(R.id.contact_name);
                number = view.findViewById(R.id.contact_number);
                registered = view.findViewById(R.id.contact_registered);
                invite = view.findViewById(R.id.invite_button);
            }
        }
    }
}
