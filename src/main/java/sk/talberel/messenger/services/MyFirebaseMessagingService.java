/*
 * Handles Firebase Cloud Messaging data messages, dispatching on the type field. A free_message is
 * built into an inbox ChatMessage, decrypted when an encrypted_key comes with it, and inserted.
 * Once its row id is known, the attachment list from the payload is parsed, filtered to plain file
 * names, stored and downloaded. After the download the server copies are deleted on success and a
 * notification is posted. Sticker and friend-registered types only post notifications, onNewToken
 * stores the push token in preferences, and unknown or missing types are ignored.
 */
package sk.talberel.messenger.services;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import sk.talberel.messenger.activities.ChatActivity;
import sk.talberel.messenger.api.ApiClient;
import sk.talberel.messenger.async.DownloadAttachmentsAsyncTask;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.Helper;
import sk.talberel.messenger.helpers.NotificationUtils;
import sk.talberel.messenger.models.Attachment;
import sk.talberel.messenger.models.AttachmentViewModel;
import sk.talberel.messenger.models.ChatMessage;
import sk.talberel.messenger.models.ContactInfo;
import sk.talberel.messenger.models.MessageViewModel;
import sk.talberel.messenger.room.MessageRepository;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TYPE_FREE_MESSAGE      = "free_message";
    private static final String TYPE_NEW_STICKERS      = "new_stickers";
    private static final String TYPE_FRIEND_REGISTERED = "friend_registered";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        final Map<String, String> data = remoteMessage.getData();
        String type = data.get("type");

        if(type == null)
            return;

        try {
            switch (type) {
                case TYPE_FREE_MESSAGE:
                    try {
                        final ChatMessage message = new ChatMessage();

                        message.setId(0);
                        // A missing or non-numeric id here, or date below, throws and drops the
                        // whole message through the surrounding catch.
                        message.setMessageId(Integer.valueOf(data.get("id")));
                        message.setAddress(data.get("address"));
                        message.setBody(data.get("body"));

                        if (!TextUtils.isEmpty(data.get("encrypted_key"))) {
                            message.setEncryptedKey(data.get("encrypted_key"));
                            // Decryption runs only when the key is non-empty; otherwise the body
                            // stays as sent.
                            message.decryptBody();
                        }

                        message.setDate(Long.valueOf(data.get("date")));
                        message.setType(ChatMessage.TYPE_INBOX);
                        message.setIsRead(ChatActivity.isActive && message.getAddress().equals(ChatActivity.address)?1:0);

                        final ContactInfo contactInfo = Helper.getContactInfoByAddress(message.getAddress());
                        MessageViewModel model = new MessageViewModel(getApplication());
                        MessageRepository.MessagesInsertedListener insertedListener = new MessageRepository.MessagesInsertedListener() {
                            @Override public void onInsert(Long[] ids) {
                                // Attachment rows need the new message row id, so all attachment
                                // work happens after the insert.
                                message.setId(ids[0].intValue());

                                try {
                                    String attachmentsStr = data.get("attachments");
                                    JSONArray jsonArray;
                                    try {
                                        jsonArray = new JSONArray(attachmentsStr);
                                    } catch (Exception noAttachments) {
                                        // a missing or unparsable list: the message has none
                                        jsonArray = new JSONArray();
                                    }

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject attachmentJson = jsonArray.getJSONObject(i);
                                        Attachment attachment = new Attachment(message.getId(), attachmentJson.getString("file_name"), attachmentJson.getString("file_path"), attachmentJson.getInt("type"));

                                        if(attachmentJson.has("extension")) {
                                            // With an extension field, the download URL keeps the
                                            // original name. The stored name becomes the text
                                            // before the first dot plus the extension as given:
                                            // "img.tmp.bin" with ".jpg" becomes "img.jpg". A name
                                            // made only of dots splits into no parts and is kept
                                            // unchanged.
                                            String[] nameParts = attachment.getFileName().split("\\.");

                                            if(nameParts.length > 0) {
                                                attachment.setDownloadUrl(attachment.getFilePath() + attachment.getFileName());
                                                attachment.setFileName(nameParts[0] + attachmentJson.get("extension"));
                                            }
                                        }

                                        // Empty names, "." and ".." and names with a directory
                                        // part are skipped, so each stored name is one path
                                        // component.
                                        if (!isPlainFileName(attachment.getFileName()))
                                            continue;

                                        message.addAttachment(attachment);
                                    }

                                    if (message.getAttachments().size() > 0) {
                                        new AttachmentViewModel(getApplication()).insert(message.getAttachments());

                                        // The notification is posted whether or not the download
                                        // succeeded; only the server-side deletion depends on
                                        // success.
                                        new DownloadAttachmentsAsyncTask(getApplicationContext(), message, success -> {
                                            if (success) {
                                                ApiClient.deleteAttachments(message.getMessageId());
                                            }

                                            NotificationUtils.createMessageNotification(contactInfo, message);
                                        }).execute();
                                    } else {
                                        NotificationUtils.createMessageNotification(contactInfo, message);
                                    }
                                } catch (Exception ignored) { }
                            }
                        };

                        model.insert(new ArrayList<>(Collections.singletonList(message)), insertedListener);
                    } catch (Exception ignored) { }
                    break;

                case TYPE_NEW_STICKERS:
                    NotificationUtils.createNewStickersNotification(data.get("title"), data.get("message"));
                    break;

                case TYPE_FRIEND_REGISTERED:
                    // A payload carrying a message key is read through message and phone_number;
                    // otherwise body and address are used.
                    String body = data.containsKey("message") ? data.get("message") : data.get("body");
                    String address = data.containsKey("message") ? data.get("phone_number") : data.get("address");

                    NotificationUtils.createNewFriendRegisteredNotification(data.get("title"), body, address);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewToken(String token) {
        // The token is only saved to preferences here.
        AppPreferences.getInstance().setString("push_token", token);
    }

    /**
     * File.getName returns the last path component, so equality means the name has no separator.
     * For example, "a/b.jpg" yields "b.jpg" and is rejected.
     */
    private static boolean isPlainFileName(String name) {
        return !TextUtils.isEmpty(name)
                && !name.equals(".")
                && !name.equals("..")
                && name.equals(new File(name).getName());
    }
}
