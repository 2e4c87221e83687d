package sk.talberel.messenger.helpers;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

import sk.talberel.messenger.models.ChatMessage;

/**
 * Diff of two message lists: a message is the same item when its row id is, and unchanged while
 * ChatMessage.equals holds (a message marked mutedChanged always counts as changed) and it has
 * as many attachments.
 */
public class ChatMessageDiffCallback extends DiffUtil.Callback {
    private final List<ChatMessage> oldMessages;
    private final List<ChatMessage> newMessages;

    public ChatMessageDiffCallback(List<ChatMessage> oldMessages, List<ChatMessage> newMessages) {
        this.oldMessages = oldMessages;
        this.newMessages = newMessages;
    }

    @Override
    public int getOldListSize() {
        return oldMessages.size();
    }

    @Override
    public int getNewListSize() {
        return newMessages.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // The row id identifies a message, so a change to its content is animated in place rather
        // than as a removal and an insertion.
        return oldMessages.get(oldItemPosition).getId() == newMessages.get(newItemPosition).getId();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        ChatMessage oldMessage = oldMessages.get(oldItemPosition);
        ChatMessage newMessage = newMessages.get(newItemPosition);

        // Attachment counts are compared besides equals, so an added attachment redraws the
        // message even when equals holds. Both messages need a non-null attachment list.
        return oldMessage.equals(newMessage)
                && oldMessage.getAttachments().size() == newMessage.getAttachments().size();
    }
}
