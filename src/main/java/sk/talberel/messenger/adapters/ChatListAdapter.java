/*
 * Binds chats into RecyclerView rows, each showing an avatar or contact photo, a name, a one-line
 * preview of the last message with a sticker or attachment icon, a mute marker, a read state and a
 * date. New lists arrive through updateChats, which computes a DiffUtil result on a worker thread
 * and applies it on the thread that called it, through a Handler. Lists that arrive during a diff
 * wait in a deque, and only the newest is diffed next. A long click starts selection mode, after
 * which clicks toggle each chat's selected flag and adjust a shared count. Other clicks go to the
 * host activity through ChatListListener.
 */
package sk.talberel.messenger.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Locale;

import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.ChatListActivity;
import sk.talberel.messenger.helpers.ChatDiffCallback;
import sk.talberel.messenger.models.Attachment;
import sk.talberel.messenger.models.Chat;
import sk.talberel.messenger.models.ChatMessage;
import sk.talberel.messenger.models.Contact;

public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ViewHolder> {

    /**
     * Rows currently shown. dispatchUpdatesTo refills this list in place, while setChats swaps the
     * reference without notifying the adapter.
     */
    private ArrayList<Chat> chats = new ArrayList<>();
    private ChatListActivity context;
    private ChatListListener listener;
    /**
     * Set to true by the first long click and changed only through setSelecting; while it is true,
     * taps toggle selection instead of opening a chat or profile.
     */
    private boolean isSelecting = false;
    /**
     * Rises by one on each select and falls by one on each unselect; setSelecting resets it to
     * zero but leaves the chats' selected flags as they are.
     */
    private int selectedItems = 0;
    private ArrayList<String> mutedAddresses = new ArrayList<>();
    /**
     * Lists waiting to be shown, newest at the head; while it is not empty, a diff is running on a
     * worker thread.
     */
    private Deque<ArrayList<Chat>> pendingUpdates = new ArrayDeque<>();

    /**
     * The context is cast to both ChatListActivity and ChatListListener, so any other context
     * throws a ClassCastException here.
     */
    public ChatListAdapter(Context context) {
        this.context = (ChatListActivity) context;
        listener = (ChatListListener) context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        Chat chat = chats.get(position);
        // The preview code below reads the last message without a null check, so each bound chat
        // needs one.
        ChatMessage message = chat.getLastMessage();
        Contact contact = chat.getContact();

        // A recycled holder may still show a previous row's selection, so it is set for both
        // unselected and selected chats.
        if (!chat.isSelected()) {
            holder.image.setVisibility(View.VISIBLE);
            holder.select.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.INVISIBLE);
            holder.select.setVisibility(View.VISIBLE);
        }

        // A photo load still pending from the holder's earlier row is cancelled, so it cannot
        // replace this row's avatar.
        Glide.with(context).clear(holder.image);

        if (contact == null) {

            // Without a contact, the raw address stands in for the name.
            holder.name.setText(chat.getAddress());
            // A recycled holder loses the profile listener of an earlier contact row.
            holder.image.setOnClickListener(null);
            holder.image.setClickable(false);
            holder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_account));

            // A chat color of 0 means no custom color, so the tint is removed and the icon keeps
            // its own colors.
            if (chat.getChatColor() == 0)
                ImageViewCompat.setImageTintList(holder.image, null);
            else
                ImageViewCompat.setImageTintList(holder.image, ColorStateList.valueOf(chat.getChatColor()));

        } else {

            // A contact without a photo gets the default icon, tinted like a chat without a
            // contact.
            if (contact.getPhoto(false) == null) {

                holder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_account));

                if (chat.getChatColor() == 0)
                    ImageViewCompat.setImageTintList(holder.image, null);
                else
                    ImageViewCompat.setImageTintList(holder.image, ColorStateList.valueOf(chat.getChatColor()));

            } else {
                // The photo's tint is cleared so a chat color left on the recycled view does not
                // recolor it.
                Glide.with(context).load(contact.getCircularPhoto(context)).into(holder.image);
                ImageViewCompat.setImageTintList(holder.image, null);
            }

            // An empty contact name falls back to the address, as for chats without a contact.
            if (contact.getName().isEmpty())
                holder.name.setText(chat.getAddress());
            else
                holder.name.setText(contact.getName());

            // Only rows with a contact get a profile click listener; rows without one clear it.
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The position is read when the tap happens, not at bind time, so the chat is
                    // still the right one after rows move.
                    if (isSelecting) {
                        selectItem(holder, chats.get(holder.getLayoutPosition()));
                    } else {
                        listener.onProfileClicked(chats.get(holder.getLayoutPosition()).getAddress());
                    }
                }
            });
        }

        // An empty body with the sticker keyed "default" shows the sound-sticker text. Any other
        // body has its line breaks turned into spaces for a one-line preview, so "hi\nthere"
        // becomes "hi there".
        if (TextUtils.isEmpty(message.getCleanBody()) && message.getSticker() != null && message.getSticker().getKey().equals("default"))
            holder.text.setText(R.string.sound_sticker);
        else
            holder.text.setText(message.getCleanBody().replaceAll("\\r|\\n", " "));


        // Only file and video icons take padding, so a recycled holder's padding is cleared first.
        holder.fileImage.setPadding(0, 0, 0, 0);

        // The color filter is cleared because the attachment branch leaves a grey filter on this
        // recycled view.
        if (message.getSticker() != null && !message.getSticker().getKey().equals("default")) {

            Glide.with(context).load(message.getSticker().getImageFile()).into(holder.fileImage);
            holder.fileImage.setVisibility(View.VISIBLE);
            holder.fileImage.setColorFilter(null);

        } else if (message.getAttachments().size() > 0 && message.getAttachments().get(0).getType() != Attachment.TYPE_UNDEFINED) {

            int icon;
            // Only the first attachment decides the icon. Video and voice always overwrite the
            // preview text, while an image replaces it only when the body is empty.
            int padding = context.getResources().getDimensionPixelSize(R.dimen.dp_2);

            // An image shows the file icon, and any other defined type is video or voice. Padding
            // is set only for images and videos.
            if (message.getAttachments().get(0).getType() == Attachment.TYPE_IMAGE) {

                icon = R.drawable.ic_attach_file;

                if (TextUtils.isEmpty(message.getBody()))
                    holder.text.setText(R.string.attachment);

                holder.fileImage.setPadding(padding, padding, padding, padding);

            } else {
                if (message.getAttachments().get(0).isVideo()) {
                    icon = R.drawable.ic_play;
                    holder.text.setText(R.string.video_message);
                    holder.fileImage.setPadding(0, 0, padding, 0);
                } else {
                    icon = R.drawable.ic_voice;
                    holder.text.setText(R.string.voice_message);
                }
            }

            // A sticker load still pending from the holder's earlier row is cancelled first.
            Glide.with(context).clear(holder.fileImage);
            holder.fileImage.setImageResource(icon);
            holder.fileImage.setVisibility(View.VISIBLE);
            // SRC_IN paints the icon's opaque pixels grey.
            holder.fileImage.setColorFilter(ContextCompat.getColor(context, R.color.grey), PorterDuff.Mode.SRC_IN);

        } else {
            // Messages with no sticker and no defined attachment show no icon.
            holder.fileImage.setVisibility(View.GONE);
        }

        if (mutedAddresses.contains(chat.getAddress())) {
            holder.mute.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, not GONE, keeps the marker's space, so unmuted rows line up with muted
            // ones.
            holder.mute.setVisibility(View.INVISIBLE);
        }

        if (message.isRead()) {
            holder.text.setTextColor(context.getResources().getColor(R.color.grey));
            holder.text.setTypeface(Typeface.DEFAULT);
        } else {
            // Unread messages get a darker, bold preview.
            holder.text.setTextColor(context.getResources().getColor(R.color.grey_dark));
            holder.text.setTypeface(Typeface.DEFAULT_BOLD);
        }

        // Formats the day, the short month name, a line break, then 24-hour time in the default
        // locale. A new formatter is built on each bind.
        String date = new SimpleDateFormat("dd MMM \nHH:mm", Locale.getDefault()).format(message.getDate());
        holder.date.setText(date);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isSelecting) {
                    selectItem(holder, chats.get(holder.getLayoutPosition()));
                } else {
                    listener.onItemClicked(chats.get(holder.getLayoutPosition()).getAddress());
                }
            }
        });

        // Outside selection mode a long click turns selection on and selects this row; inside it,
        // it does nothing. Returning true consumes the long press, so the click listener does not
        // also fire.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if (!isSelecting) {
                    isSelecting = true;
                    selectItem(holder, chats.get(holder.getLayoutPosition()));
                }

                return true;
            }
        });
    }

    /**
     * If a diff is already running, the list only waits in the deque. For example, with A diffing,
     * B then C arrive, giving [C, B, A]. When A finishes, applyDiffResult removes A, takes C,
     * drops B and diffs C.
     */
    public void updateChats(ArrayList<Chat> chats) {

        pendingUpdates.push(chats);

        if (pendingUpdates.size() > 1) {
            return;
        }

        updateItemsInternal(chats);
    }

    private void updateItemsInternal(final ArrayList<Chat> chats) {

        // The Handler binds to the calling thread's Looper, so updateChats must run on a Looper
        // thread, and the diff is applied there.
        final Handler handler = new Handler();

        new Thread(new Runnable() {
            @Override
            public void run() {

                // The current rows are compared with the new list off the UI thread; the rows
                // change only inside dispatchUpdatesTo, on the Handler's thread.
                final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ChatDiffCallback(getChats(), chats));

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        applyDiffResult(diffResult, chats);
                    }
                });

            }
        }).start();
    }

    private void applyDiffResult(DiffUtil.DiffResult diffResult, ArrayList<Chat> chats) {

        // The finished list leaves the deque before the check below, so an empty deque means no
        // newer list is waiting.
        pendingUpdates.remove(chats);
        dispatchUpdatesTo(diffResult, chats);

        if (pendingUpdates.size() > 0) {
            // push adds to the head, so pop takes the newest list. The rest are cleared because
            // the newest list replaces them; it stays queued while its diff runs, so later calls
            // wait for it.
            chats = pendingUpdates.pop();
            pendingUpdates.clear();
            pendingUpdates.push(chats);
            updateItemsInternal(chats);
        } else {
            // The progress bar is hidden only once no newer list remains queued.
            context.findViewById(R.id.progress_bar).setVisibility(View.GONE);
        }
    }

    /**
     * The rows are replaced before the diff is dispatched, so positions in the notifications
     * already match the new contents when rows rebind.
     */
    private void dispatchUpdatesTo(DiffUtil.DiffResult diffResult, ArrayList<Chat> chats) {

        this.chats.clear();
        this.chats.addAll(chats);

        diffResult.dispatchUpdatesTo(this);
    }

    /**
     * Toggles a chat's selected flag, updates the count and shows the check or the avatar. For
     * example, selecting two chats and then unselecting one leaves a count of 1. The listener is
     * told after every toggle.
     */
    private void selectItem(ViewHolder holder, Chat chat) {

        if (chat.isSelected()) {
            selectedItems--;
            holder.image.setVisibility(View.VISIBLE);
            holder.select.setVisibility(View.INVISIBLE);
        } else {
            selectedItems++;
            holder.image.setVisibility(View.INVISIBLE);
            holder.select.setVisibility(View.VISIBLE);
        }

        chat.setSelected(!chat.isSelected());

        listener.onItemSelected();
    }

    /**
     * Replaces the row list without any notify call.
     */
    public void setChats(ArrayList<Chat> chats) {
        this.chats = chats;
    }

    public void setMutedAddresses(ArrayList<String> mutedAddresses) {
        this.mutedAddresses = mutedAddresses;
    }

    public ArrayList<Chat> getChats() {
        return chats;
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    public boolean isSelecting() {
        return isSelecting;
    }

    /**
     * The count is reset, but any chat flags set earlier stay set.
     */
    public void setSelecting(boolean selecting) {
        selectedItems = 0;
        isSelecting = selecting;
    }

    public int getSelectedItems() {
        return selectedItems;
    }

    /**
     * Item ids equal positions, so an id follows the row slot, not the chat.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Looks up each row's views once, so binding does not search the layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public ImageView fileImage;
        public ImageView select;
        public ImageView mute;
        public TextView name;
        public AppCompatTextView text;
        public TextView date;

        public ViewHolder(View view) {
            super(view);

            image = view.findViewById(R.id.image);
            fileImage = view.findViewById(R.id.file_image);
            select = view.findViewById(R.id.select);
            mute = view.findViewById(R.id.mute);
            name = view.findViewById(R.id.name);
            text = view.findViewById(R.id.text);
            date = view.findViewById(R.id.date);
        }
    }

    /**
     * Implemented by the host activity: onItemSelected fires after each toggle, and the others
     * carry the tapped chat's address.
     */
    public interface ChatListListener {

        void onItemSelected();

        void onItemClicked(String address);

        void onProfileClicked(String address);
    }
}
