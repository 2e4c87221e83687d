/*
 * Receives an incoming SMS, writes it to the system SMS provider and to the app database, then
 * posts a notification under the sender's contact name, or the address when there is no name.
 */
package sk.talberel.messenger.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import sk.talberel.messenger.activities.ChatActivity;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.Helper;
import sk.talberel.messenger.helpers.NotificationUtils;
import sk.talberel.messenger.models.ChatMessage;
import sk.talberel.messenger.models.ContactInfo;
import sk.talberel.messenger.models.MessageViewModel;

public class SmsBroadcastReceiver extends BroadcastReceiver {

    /*
     * stores an incoming sms and shows a notification for it
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Receipt time on this device, not a time taken from the message parts.
        Long date = new Date().getTime();
        SmsMessage[] smsMessages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        String address = "";
        String body = "";

        // A long message arrives as several parts: bodies are joined in order, and the address is
        // taken from the last part.
        for (SmsMessage smsMessage : smsMessages) {
            address = smsMessage.getOriginatingAddress();
            body += smsMessage.getMessageBody();
        }

        ChatMessage message = new ChatMessage();

        message.setAddress(address);
        message.setBody(body);
        message.setDate(date);
        message.setType(ChatMessage.TYPE_INBOX);
        // Read only when the chat with this sender is open on screen.
        message.setIsRead(ChatActivity.isActive && message.getAddress().equals(ChatActivity.address)?1:0);
        // The provider row id is set on the message before the app database insert, so both copies
        // are linked.
        message.setSmsId(Helper.saveMessage(context, message, Telephony.Sms.CONTENT_URI));

        AndroidApp app = (AndroidApp) AndroidApp.getContext();

        new MessageViewModel(app).insert(new ArrayList<>(Collections.singletonList(message)));

        ContactInfo contactInfo = Helper.getContactInfoByAddress(address);
        String name = !TextUtils.isEmpty(contactInfo.getName()) ? contactInfo.getName() : address;

        contactInfo.setAddress(message.getAddress());
        contactInfo.setName(name);

        NotificationUtils.createMessageNotification(contactInfo, message);
    }
}
