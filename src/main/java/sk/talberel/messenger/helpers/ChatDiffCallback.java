/*
 * Gives DiffUtil two snapshots of the chat list so it can work out inserts, removals, moves and
 * row redraws; DiffUtil reads both sizes, pairs chats through areItemsTheSame, and asks
 * areContentsTheSame only for pairs that matched.
 */
package sk.talberel.messenger.helpers;

import android.text.TextUtils;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

import sk.talberel.messenger.models.Chat;
import sk.talberel.messenger.models.ChatMessage;

/**
 * Diff of two chat lists: a chat is the same item when its address is, and unchanged while its
 * last message, read state, colour and
 * contact name are.
 */
public class ChatDiffCallback extends DiffUtil.Callback {
    /**
     * Both lists are kept by reference, so neither may change while the diff runs.
     */
    private final List<Chat> oldChats;
    private final List<Chat> newChats;

    public ChatDiffCallback(List<Chat> oldChats, List<Chat> newChats) {
        this.oldChats = oldChats;
        this.newChats = newChats;
    }

    @Override
    public int getOldListSize() {
        return oldChats.size();
    }

    @Override
    public int getNewListSize() {
        return newChats.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // An old chat's address must not be null, or equals throws.
        return oldChats.get(oldItemPosition).getAddress().equals(newChats.get(newItemPosition).getAddress());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        Chat oldChat = oldChats.get(oldItemPosition);
        Chat newChat = newChats.get(newItemPosition);
        ChatMessage oldMessage = oldChat.getLastMessage();
        ChatMessage newMessage = newChat.getLastMessage();

        // The old chat's last message must not be null; read state and date are checked beside
        // equals, so a just-read message still redraws.
        return oldMessage.equals(newMessage)
                && oldMessage.isRead() == newMessage.isRead()
                && oldMessage.getDate().equals(newMessage.getDate())
                && oldChat.getChatColor() == newChat.getChatColor()
                && TextUtils.equals(getName(oldChat), getName(newChat));
    }

    /**
     * A chat without a contact yields null, and two nulls count as equal names.
     */
    private static String getName(Chat chat) {
        return chat.getContact() == null ? null : chat.getContact().getName();
    }
}
