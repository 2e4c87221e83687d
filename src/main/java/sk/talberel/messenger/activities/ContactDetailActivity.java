package sk.talberel.messenger.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.lifecycle.ViewModelProviders;

import java.util.ArrayList;
import java.util.Collections;

import sk.talberel.messenger.R;
import sk.talberel.messenger.helpers.Helper;
import sk.talberel.messenger.models.Contact;
import sk.talberel.messenger.models.ContactViewModel;
import sk.talberel.messenger.room.ContactEntity;

/**
 * Shows the contact for the "address" extra: name, number, photo and whether it uses the app
 * (told by "contact_is_registered" or by the stored contact), opens the chat with it, and keeps
 * its mute flag and chat colour in the stored contact.
 */
public class ContactDetailActivity extends AppCompatActivity {
    private static final int[] CHAT_COLORS = {R.color.md_deep_purple_400, R.color.color_voice_call, R.color.color_video_call, R.color.colorAccent};

    private String address;
    private boolean contactIsRegistered;
    private Contact contact;
    private ContactViewModel contactViewModel;
    private ImageView photoView;
    private SwitchCompat muteSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_detail);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        address = getIntent().getStringExtra("address");
        contactIsRegistered = getIntent().getBooleanExtra("contact_is_registered", false);
        photoView = findViewById(R.id.contact_photo);
        muteSwitch = findViewById(R.id.mute_switch);

        ((TextView) findViewById(R.id.contact_number)).setText(address);

        findViewById(R.id.open_chat_button).setOnClickListener(v -> {
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("address", address);
            startActivity(intent);
        });

        muteSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            if (contact != null && contact.getIsMuted() != (isChecked ? 1 : 0)) {
                contact.setIsMuted(isChecked ? 1 : 0);
                store();
            }
        });

        LinearLayout colors = findViewById(R.id.chat_colors);
        int size = getResources().getDimensionPixelSize(R.dimen.margin_default) * 2;

        for (int colorRes : CHAT_COLORS) {
            int color = ContextCompat.getColor(this, colorRes);
            View swatch = new View(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);

            params.setMargins(0, 0, size / 2, 0);
            swatch.setLayoutParams(params);
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(v -> {
                if (contact != null) {
                    contact.setChatColor(color);
                    showPhoto();
                    store();
                }
            });
            colors.addView(swatch);
        }

        contactViewModel = ViewModelProviders.of(this).get(ContactViewModel.class);
        contactViewModel.getContactByAddress(address).observe(this, this::showContact);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the stored contact, or for an address that is not stored the device contact with that
     * number (or the bare address), which is stored once it is muted or coloured.
     */
    private void showContact(ContactEntity entity) {
        if (entity == null) {
            contact = Helper.getContactByPhoneNumber(address);

            if (contact == null) {
                contact = new Contact(0, null, address);
            }
        } else {
            contact = ChatListActivity.toContact(entity);
        }

        boolean registered = contactIsRegistered || contact.getIsRegistered() == 1;

        ((TextView) findViewById(R.id.contact_name)).setText(TextUtils.isEmpty(contact.getName()) ? address : contact.getName());
        ((TextView) findViewById(R.id.contact_registered)).setText(registered ? R.string.contact_uses_app : R.string.contact_not_using_app);
        muteSwitch.setChecked(contact.getIsMuted() == 1);
        showPhoto();
    }

    /**
     * The photo, or the placeholder tinted with the chat colour (0 leaves it untinted).
     */
    private void showPhoto() {
        Bitmap photo = contact.getCircularPhoto(this);

        if (photo == null) {
            photoView.setImageResource(R.drawable.ic_account);
            ImageViewCompat.setImageTintList(photoView, contact.getChatColor() == 0 ? null : ColorStateList.valueOf(contact.getChatColor()));
        } else {
            photoView.setImageBitmap(photo);
            ImageViewCompat.setImageTintList(photoView, null);
        }
    }

    private void store() {
        contactViewModel.insert(new ArrayList<>(Collections.singletonList(contact)));
    }
}
