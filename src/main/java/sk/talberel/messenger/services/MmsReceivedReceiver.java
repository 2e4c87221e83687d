/*
 * Turns a downloaded MMS, identified by the id at the end of its content URI, into an inbox
 * ChatMessage that is stored in the app database and announced with a notification. The sender's
 * contact name is resolved, and the address is used when there is none. For a message with
 * attachments, the notification waits for the insert callback. That callback needs the new row id
 * to save each image part as a JPEG file in app storage and record it. Without attachments, the
 * notification is posted right after the insert is queued. Any exception drops the message
 * silently.
 */
package sk.talberel.messenger.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import sk.talberel.messenger.activities.ChatActivity;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.Helper;
import sk.talberel.messenger.helpers.NotificationUtils;
import sk.talberel.messenger.helpers.SmsMmsUtils;
import sk.talberel.messenger.models.Attachment;
import sk.talberel.messenger.models.AttachmentViewModel;
import sk.talberel.messenger.models.ChatMessage;
import sk.talberel.messenger.models.ContactInfo;
import sk.talberel.messenger.models.MessageViewModel;
import sk.talberel.messenger.room.MessageRepository;

public class MmsReceivedReceiver extends com.klinker.android.send_message.MmsReceivedReceiver {
    @Override
    public void onMessageReceived(final Context context, Uri messageUri) {
        // A URI with no last segment yields -1, and the message is ignored.
        int mmsId = messageUri.getLastPathSegment() != null ? Integer.valueOf(messageUri.getLastPathSegment()) : -1;

        if(mmsId < 0)
            return;

        try {
            final ChatMessage message = SmsMmsUtils.getChatMessageFromMmsCursor(context.getContentResolver(), mmsId);
            // Whatever date the provider row gave is overwritten with the current time.
            message.setDate(new Date().getTime());

            if(TextUtils.isEmpty(message.getAddress()))
                return;

            ContactInfo contactInfo = Helper.getContactInfoByAddress(message.getAddress());
            String name = !TextUtils.isEmpty(contactInfo.getName()) ? contactInfo.getName() : message.getAddress();

            contactInfo.setAddress(message.getAddress());
            contactInfo.setName(name);
            message.setType(ChatMessage.TYPE_INBOX);
            // Marked read only when the chat with this same address is open on screen.
            message.setIsRead(ChatActivity.isActive && message.getAddress().equals(ChatActivity.address)?1:0);

            AndroidApp app = (AndroidApp) AndroidApp.getContext();
            MessageRepository.MessagesInsertedListener insertedListener = null;

            if(message.getAttachments().size() > 0) {
                insertedListener = new MessageRepository.MessagesInsertedListener() {
                    @Override public void onInsert(Long[] ids) {
                        // Only one message is inserted, so the first returned id is its row id,
                        // and each attachment row points to it.
                        message.setId(ids[0].intValue());

                        ArrayList<Attachment> attachments = new ArrayList<>();

                        for(Attachment attachment: message.getAttachments()) {
                            try {
                                // The name is based on the current millisecond and the part id, so
                                // two parts saved in the same millisecond keep their own files.
                                String fileName = "attachment_" + System.currentTimeMillis() + "_" + attachment.getMmsPartId() + ".jpg";

                                attachment.setMessageId(message.getId());
                                attachment.setFileName(fileName);
                                attachment.setType(Attachment.TYPE_IMAGE);

                                File file = new File(context.getFilesDir(), fileName);
                                FileOutputStream fos = new FileOutputStream(file);

                                // Each part is re-encoded to JPEG at Attachment.JPEG_QUALITY,
                                // whatever its source format, which matches the .jpg name and
                                // TYPE_IMAGE.
                                SmsMmsUtils.getMmsImage(context.getContentResolver(), attachment.getMmsPartId())
                                    .compress(Bitmap.CompressFormat.JPEG, Attachment.JPEG_QUALITY, fos);
                                fos.close();

                                // A part that fails to write is skipped, so only written files get
                                // attachment rows.
                                attachments.add(attachment);
                            } catch (IOException ignored) { }
                        }

                        if(attachments.size() > 0)
                            new AttachmentViewModel(app).insert(attachments);

                        NotificationUtils.createMessageNotification(contactInfo, message);
                    }
                };
            }

            new MessageViewModel(app).insert(new ArrayList<>(Collections.singletonList(message)), insertedListener);

            // With attachments, the callback posts the notification instead, so it is posted once
            // either way.
            if(insertedListener == null) {
                NotificationUtils.createMessageNotification(contactInfo, message);
            }
        } catch (Exception ignored) { }
    }

    @Override
    public void onError(Context context, String error) { }
}
