package sk.talberel.messenger.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import sk.talberel.messenger.R;
import sk.talberel.messenger.adapters.ChatListAdapter;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.Helper;
import sk.talberel.messenger.helpers.MessageParser;
import sk.talberel.messenger.models.Chat;
import sk.talberel.messenger.models.Contact;
import sk.talberel.messenger.models.MessageContactAttachment;
import sk.talberel.messenger.models.MessageViewModel;
import sk.talberel.messenger.room.ContactEntity;

/**
 * The app's main screen: one row per conversation, newest first. A long press selects rows for
 * deleting; the menu reaches the app's other screens and the notifications setting.
 */
public class ChatListActivity extends AppCompatActivity implements ChatListAdapter.ChatListListener {

    private AppPreferences preferences;
    private MessageViewModel messageViewModel;
    private ChatListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_list);

        preferences = AppPreferences.getInstance();
        messageViewModel = ViewModelProviders.of(this).get(MessageViewModel.class);

        adapter = new ChatListAdapter(this);
        RecyclerView recyclerView = findViewById(R.id.chat_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // The device's SMS are copied into the database once; later ones arrive through the
        // receivers.
        if (!preferences.getBoolean("sms_copied")) {
            MessageParser.saveSmsToDb(this, messageViewModel);
            preferences.setBoolean("sms_copied", true);
        }

        messageViewModel.getMessagesGroupedByAddress().observe(this, rows -> adapter.updateChats(toChats(rows)));

        if (preferences.getBoolean("first_app_start", true)) {
            preferences.setBoolean("first_app_start", false);
            Intent intent = new Intent(this, SubscriptionActivity.class);
            intent.putExtra("first_app_start", true);
            startActivity(intent);
        }

        if (getIntent().getBooleanExtra("show_unlock_feature", false)) {
            startActivity(new Intent(this, UnlockFeaturesActivity.class));
        }

        if (getIntent().getBooleanExtra("display_interstitial_ad", false)) {
            AndroidApp app = (AndroidApp) getApplication();
            if (app.getInterstitialAd().isLoaded()) {
                app.getInterstitialAd().show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sticker picks from here go on to the contact list, not back to a chat.
        StickersActivity.fromChatActivity = false;
        adapter.setMutedAddresses(Helper.getMutedAddresses());
        adapter.notifyDataSetChanged();
    }

    /**
     * One Chat per row: its newest message with attachments, and the stored contact and its
     * colour when there is one.
     */
    private ArrayList<Chat> toChats(List<MessageContactAttachment> rows) {
        ArrayList<Chat> chats = new ArrayList<>();

        for (MessageContactAttachment row : rows) {
            Chat chat = new Chat();
            chat.setAddress(row.getMessageEntity().getAddress());
            chat.setLastMessage(ChatActivity.toChatMessage(row));

            if (row.getContactEntities() != null && !row.getContactEntities().isEmpty()) {
                ContactEntity entity = row.getContactEntities().get(0);
                chat.setContact(toContact(entity));
                chat.setChatColor(entity.getChatColor());
            }

            chats.add(chat);
        }

        return chats;
    }

    /**
     * A stored contact row as the app's model.
     */
    static Contact toContact(ContactEntity entity) {
        Contact contact = new Contact(entity.getId(), entity.getName(), entity.getPhoneNumber());
        if (!TextUtils.isEmpty(entity.getPhotoUri())) {
            contact.setPhotoUri(Uri.parse(entity.getPhotoUri()));
        }
        contact.setInviteSent(entity.getInviteSent());
        contact.setIsRegistered(entity.getIsRegistered());
        contact.setIsMuted(entity.getIsMuted());
        contact.setChatColor(entity.getChatColor());
        contact.setPublicKey(entity.getPublicKey());
        contact.setVerified(entity.getVerified() == 1);
        return contact;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat_list, menu);
        return true;
    }

    /**
     * While selecting, only delete and cancel are shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean selecting = adapter.isSelecting();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            boolean selectionItem = item.getItemId() == R.id.delete || item.getItemId() == R.id.cancel;
            item.setVisible(selecting == selectionItem);
        }
        menu.findItem(R.id.notifications).setChecked(preferences.getBoolean("notifications", true));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.delete) {
            ArrayList<String> addresses = new ArrayList<>();
            for (Chat chat : adapter.getChats()) {
                if (chat.isSelected()) {
                    addresses.add(chat.getAddress());
                }
            }
            messageViewModel.deleteByAddress(addresses);
            cancelSelection();
        } else if (id == R.id.cancel) {
            cancelSelection();
        } else if (id == R.id.notifications) {
            // NotificationUtils posts nothing while this is off.
            preferences.setBoolean("notifications", !preferences.getBoolean("notifications", true));
            item.setChecked(preferences.getBoolean("notifications", true));
        } else if (id == R.id.new_message) {
            startActivity(new Intent(this, ContactsActivity.class));
        } else if (id == R.id.stickers) {
            startActivity(new Intent(this, StickersActivity.class));
        } else if (id == R.id.messenger_apps) {
            startActivity(new Intent(this, MessengerAppsActivity.class));
        } else if (id == R.id.more_apps) {
            startActivity(new Intent(this, MoreAppsActivity.class));
        } else if (id == R.id.leaderboard) {
            startActivity(new Intent(this, LeaderboardActivity.class));
        } else if (id == R.id.premium) {
            startActivity(new Intent(this, SubscriptionActivity.class));
        } else if (id == R.id.cookies_settings) {
            startActivity(new Intent(this, CookiesSettingsActivity.class));
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Ends selection mode: the count, every chat's flag and the rows' check marks are reset.
     */
    private void cancelSelection() {
        for (Chat chat : adapter.getChats()) {
            chat.setSelected(false);
        }
        adapter.setSelecting(false);
        adapter.notifyDataSetChanged();
        setTitle(R.string.app_name);
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        if (adapter.isSelecting()) {
            cancelSelection();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onItemSelected() {
        // Unselecting the last selected chat ends selection mode.
        if (adapter.getSelectedItems() == 0) {
            cancelSelection();
            return;
        }
        setTitle(getString(R.string.chat_list_selected, adapter.getSelectedItems()));
        invalidateOptionsMenu();
    }

    @Override
    public void onItemClicked(String address) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("address", address);
        startActivity(intent);
    }

    @Override
    public void onProfileClicked(String address) {
        Intent intent = new Intent(this, ContactDetailActivity.class);
        intent.putExtra("address", address);
        startActivity(intent);
    }
}
