/*
 * Notified when an attachment in a chat is clicked, along with its containing message.
 */
package sk.talberel.messenger.interfaces;

import sk.talberel.messenger.models.Attachment;
import sk.talberel.messenger.models.ChatMessage;

public interface OnChatItemClickListener {
    void onAttachmentClick(Attachment attachment, ChatMessage message);
}
