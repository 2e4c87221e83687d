/*
 * Shows a conversation's messages, drawing received ones with the contact photo and a mute marker
 * and every other type as sent, with text bubbles, stickers, image attachments and a button for
 * video or voice files. New lists arrive through updateMessages, which diffs them against the
 * shown list on a worker thread and applies the result on the calling thread. While a diff runs,
 * only the newest waiting list is kept. A long press stores the row's message in selectedMessage
 * before the context menu is built, and getSelectedMessage hands it back. Clicks on images, media
 * and stickers start activities or call back into ChatActivity.
 */
package sk.talberel.messenger.adapters;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;

import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.ChatActivity;
import sk.talberel.messenger.activities.StickersActivity;
import sk.talberel.messenger.helpers.ChatMessageDiffCallback;
import sk.talberel.messenger.helpers.RoundedImageView;
import sk.talberel.messenger.models.Attachment;
import sk.talberel.messenger.models.Chat;
import sk.talberel.messenger.models.ChatMessage;
import sk.talberel.messenger.models.Sticker;

public class ChatAdapter extends RecyclerView.Adapter {

    private static final int VIEW_TYPE_MESSAGE_SENT = 1;
    private static final int VIEW_TYPE_MESSAGE_RECEIVED = 2;

    private ArrayList<ChatMessage> messages = new ArrayList<>();
    /**
     * Message of the last long-pressed row. It is null until the first long press and stays set
     * after the menu closes.
     */
    private ChatMessage selectedMessage;
    /**
     * Stickers by key, filled as rows are bound. The first sticker seen for a key is kept, and its
     * sound plays when any sticker with that key is clicked.
     */
    private HashMap<String, Sticker> stickers = new HashMap<>();
    /**
     * Lists passed to updateMessages and not yet applied, with the newest at the head. A running
     * diff keeps its list in here until it is applied, so a non-empty deque means a worker is
     * busy.
     */
    private Deque<ArrayList<ChatMessage>> pendingUpdates = new ArrayDeque<>();

    private ChatActivity activity;
    /**
     * Circular contact photo, or null when the contact has none.
     */
    private Bitmap photo;

    private boolean isDefaultSms;
    /**
     * Corner radius in pixels, used for image attachments.
     */
    private int radius;
    private boolean isMuted = false;
    private boolean streetModeEnabled = false;

    public ChatAdapter(ChatActivity activity, Chat chat, boolean isDefaultSms) {
        this.activity = activity;
        this.isDefaultSms = isDefaultSms;

        if (chat.getContactInfo().getPhoto() != null) {
            this.photo = chat.getContactInfo().getCircularPhoto(activity);
        }

        this.radius = activity.getResources().getDimensionPixelSize(R.dimen.bubble_radius);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if (viewType == VIEW_TYPE_MESSAGE_RECEIVED) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_message_received, parent, false);
            return new ReceivedMessageHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_message_sent, parent, false);
            return new SentMessageHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {

        final ChatMessage chatMessage = messages.get(position);

        switch (holder.getItemViewType()) {
            case VIEW_TYPE_MESSAGE_SENT:
                ((SentMessageHolder) holder).bind(chatMessage);
                break;
            case VIEW_TYPE_MESSAGE_RECEIVED:
                ((ReceivedMessageHolder) holder).bind(chatMessage);
                break;
        }
        // Returning false lets the long press go on to the context menu, so selectedMessage is
        // already set when onCreateContextMenu reads it. The listener is set on every bind because
        // the holder may now show a different message.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                selectedMessage = chatMessage;
                return false;
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // TYPE_INBOX marks a received message; every other type is drawn as sent.
        return messages.get(position).getType() == ChatMessage.TYPE_INBOX ? VIEW_TYPE_MESSAGE_RECEIVED : VIEW_TYPE_MESSAGE_SENT;
    }

    public ChatMessage getSelectedMessage() {
        return selectedMessage;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public void updateMessages(ArrayList<ChatMessage> newMessages) {

        // Example: lists A, B and C arrive in turn. A is pushed alone and its diff starts. B and C
        // are pushed on top and return here. When A is applied, C is diffed next and B is never
        // shown.
        pendingUpdates.push(newMessages);

        if (pendingUpdates.size() > 1) {
            return;
        }

        updateItemsInternal(newMessages);
    }

    /**
     * The Handler binds to the calling thread's Looper, so this must be called on a thread that
     * has one, normally the main thread, and the result comes back there. The worker reads
     * messages during the diff. messages is only replaced in dispatchUpdatesTo, which runs after
     * the diff has finished, and the queue allows only one diff at a time.
     */
    private void updateItemsInternal(final ArrayList<ChatMessage> newMessages) {

        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(
                        new ChatMessageDiffCallback(messages, newMessages));

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        applyDiffResult(diffResult, newMessages);
                    }
                });
            }
        });
        thread.start();
    }

    private void applyDiffResult(DiffUtil.DiffResult diffResult, ArrayList<ChatMessage> newMessages) {
        // Removing the applied list first means the check below sees only lists that arrived
        // during this diff.
        pendingUpdates.remove(newMessages);
        dispatchUpdatesTo(diffResult, newMessages);
        if (pendingUpdates.size() > 0) {
            // push adds at the head, so pop returns the newest list; older queued lists are
            // dropped because only the final state matters. The newest stays queued while its
            // diff runs, so later calls wait for it.
            ArrayList<ChatMessage> nextMessages = pendingUpdates.pop();
            pendingUpdates.clear();
            pendingUpdates.push(nextMessages);
            updateItemsInternal(nextMessages);
        }
    }

    private void dispatchUpdatesTo(DiffUtil.DiffResult diffResult, ArrayList<ChatMessage> newMessages) {
        // The list is swapped before dispatching because the notify calls make RecyclerView bind
        // rows from messages at their new positions.
        messages.clear();
        messages.addAll(newMessages);
        diffResult.dispatchUpdatesTo(this);
    }

    public void setMuted(boolean isMuted) {
        // Takes effect as rows are next bound; no refresh is requested here.
        this.isMuted = isMuted;
    }

    public boolean isMuted() {
        return isMuted;
    }

    public void setStreetModeEnabled(boolean streetModeEnabled) {
        this.streetModeEnabled = streetModeEnabled;
        // Rebinds every row so the time labels change colour at once.
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Shared part of the sent and received holders: time label, text body and media button. bind
     * uses attachmentLayout, which this constructor leaves unset, so each subclass finds it in its
     * own constructor.
     */
    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

        TextView body, createTime;
        Button mediaMessage;
        LinearLayout attachmentLayout;

        ViewHolder(View itemView) {
            super(itemView);

            this.createTime = itemView.findViewById(R.id.create_time);
            this.mediaMessage = itemView.findViewById(R.id.media_body);
            this.body = itemView.findViewById(R.id.body);

            itemView.setOnCreateContextMenuListener(this);
        }

        /**
         * Body, attachments and media button are hidden first because a recycled holder may still
         * show another message. Subclasses then show the body only when it has text.
         */
        void bind(final ChatMessage chatMessage) {

            createTime.setText(chatMessage.getFormattedDate());

            if (streetModeEnabled)
                createTime.setTextColor(activity.getResources().getColor(android.R.color.white));
            else
                createTime.setTextColor(activity.getResources().getColor(R.color.grey_dark));

            body.setVisibility(View.GONE);
            attachmentLayout.setVisibility(View.GONE);
            mediaMessage.setVisibility(View.GONE);

            for (final Attachment attachment : chatMessage.getAttachments()) {

                // an image is shown, an undefined type is skipped, anything else is a video or
                // voice message
                if (attachment.getType() == Attachment.TYPE_IMAGE) {
                    addAttachmentToLayout(attachmentLayout, attachment, this);
                } else if (attachment.getType() != Attachment.TYPE_UNDEFINED) {

                    int bubble = R.drawable.bubble_voice_message;
                    int icon = R.drawable.ic_voice;
                    int text = R.string.tap_to_listen;

                    if (attachment.isVideo()) {
                        bubble = R.drawable.bubble_video_message;
                        icon = R.drawable.ic_play;
                        text = R.string.tap_to_watch;
                    }

                    mediaMessage.setText(text);
                    mediaMessage.setBackgroundResource(bubble);
                    mediaMessage.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(icon), null, null, null);
                    mediaMessage.setVisibility(View.VISIBLE);
                    mediaMessage.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            try {
                                // The file is shared as a FileProvider content URI under the
                                // package name plus ".provider", and the read grant lets the
                                // viewing app open it. Any failure, including having no app for
                                // the type, ends in a toast.
                                Uri fileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider",
                                        attachment.getFile(activity));
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(fileUri, attachment.isVideo() ? "video/*" : "audio/*");
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(activity, "Could not open file", Toast.LENGTH_SHORT).show();

                            }

                        }
                    });
                }
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Item id 0 is delete and id 1 is copy. Copy is offered only when the pressed message
            // has non-empty clean text.
            menu.add(0, 0, 0, R.string.delete);
            if (selectedMessage != null && !TextUtils.isEmpty(selectedMessage.getCleanBody()))
                menu.add(0, 1, 1, R.string.copy_text);
        }
    }

    private void addAttachmentToLayout(LinearLayout layout, final Attachment attachment, final RecyclerView.ViewHolder holder) {
        // Clearing first removes images left by an earlier bind of a recycled row. Only image
        // attachments add a view and make the layout visible, so for any other type the GONE set
        // by bind stays.
        layout.removeAllViews();

        if (attachment.getType() == Attachment.TYPE_IMAGE) {
            RoundedImageView image = new RoundedImageView(activity, radius);
            image.setAdjustViewBounds(true);
            image.setImageBitmap(attachment.getBitmap(activity, true));
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time, so later inserts or removals that
                    // move the row without a rebind still give its message.
                    activity.onAttachmentClick(attachment, messages.get(holder.getLayoutPosition()));
                }
            });
            layout.addView(image);
            layout.setVisibility(View.VISIBLE);
        }

    }

    private class SentMessageHolder extends ViewHolder {

        ImageView stickerImage;
        ProgressBar progressBar;

        SentMessageHolder(View itemView) {
            super(itemView);

            stickerImage = itemView.findViewById(R.id.sticker_image);
            createTime = itemView.findViewById(R.id.create_time);
            progressBar = itemView.findViewById(R.id.progress_bar);
            attachmentLayout = itemView.findViewById(R.id.attachment_layout);

        }

        @Override
        void bind(ChatMessage message) {
            super.bind(message);

            handleStickerImage(message, stickerImage);

            if (!TextUtils.isEmpty(message.getCleanBody())) {

                body.setText(message.getCleanBody());

                // SMS messages and other messages get different bubble drawables.
                int resource = message.isSms() ? R.drawable.bubble_sent : R.drawable.bubble_messenger;
                body.setBackground(activity.getResources().getDrawable(resource));

                body.setVisibility(View.VISIBLE);
            }

            // A message not yet marked sent shows a progress bar in place of its time label.
            if (message.isSent()) {
                createTime.setText(message.getFormattedDate());
                createTime.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            } else {
                createTime.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    private class ReceivedMessageHolder extends ViewHolder {

        ImageView image, mute, stickerImage;

        ReceivedMessageHolder(View itemView) {
            super(itemView);

            this.stickerImage = itemView.findViewById(R.id.sticker_image);
            this.image = itemView.findViewById(R.id.image);
            this.mute = itemView.findViewById(R.id.mute);
            this.attachmentLayout = itemView.findViewById(R.id.attachment_layout);

        }

        @Override
        void bind(ChatMessage message) {
            super.bind(message);

            handleStickerImage(message, stickerImage);

            if (!TextUtils.isEmpty(message.getCleanBody())) {
                body.setText(message.getCleanBody());
                body.setVisibility(View.VISIBLE);
            }

            // Without a photo nothing is set, so the view keeps whatever image it already had.
            if (photo != null) {
                image.setImageBitmap(photo);
            }

            // INVISIBLE keeps the icon's space, so muted and unmuted rows stay the same width.
            if (isMuted) {
                mute.setVisibility(View.VISIBLE);
            } else {
                mute.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void handleStickerImage(final ChatMessage chatMessage, ImageView stickerImage) {

        final Sticker sticker = chatMessage.getSticker();

        if (sticker != null) {

            // Later stickers with the same key are still displayed, but their clicks use the
            // stored one.
            if (!stickers.containsKey(sticker.getKey()))
                stickers.put(sticker.getKey(), sticker);

            stickerImage.setVisibility(View.VISIBLE);
            stickerImage.setImageBitmap(sticker.getImageFile());
            stickerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The default sticker opens the sticker screen for this conversation, taking
                    // the address from the first message. The list is non-empty whenever a row can
                    // be clicked.
                    if (sticker.getKey().equals("default")) {
                        Intent intent = new Intent(activity, StickersActivity.class);
                        intent.putExtra("address", messages.get(0).getAddress());
                        activity.startActivity(intent);
                        return;
                    }

                    Sticker localSticker = stickers.get(sticker.getKey());

                    if (localSticker != null)
                        localSticker.getSoundFile().start();
                }
            });
        } else {
            stickerImage.setVisibility(View.GONE);
        }
    }
}
