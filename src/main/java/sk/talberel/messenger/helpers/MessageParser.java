/*
 * Reads SMS rows from the system Telephony provider on AsyncTask background threads and turns each
 * row into a ChatMessage through a shared cursor-to-model helper. One task inserts every SMS into
 * the MessageViewModel. Another collapses all SMS into one Chat per distinct phone number. A third
 * returns the messages whose address matches any written form of a given number. The two listener
 * tasks hand their results back in onPostExecute, so the callbacks run on the main thread after
 * the background query has finished and closed its cursor.
 */
package sk.talberel.messenger.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.Telephony;

import androidx.core.content.ContentResolverCompat;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import sk.talberel.messenger.models.Chat;
import sk.talberel.messenger.models.ChatMessage;
import sk.talberel.messenger.models.MessageViewModel;

public class MessageParser {
    /**
     * Returns at once; the listener receives the matching messages later, after the background
     * query completes.
     */
    public static void getSmsByAddress(Context context, String address, SmsByAddressListener listener) {
        new GetSmsByAddressTask(context, address, listener).execute();
    }

    public static void getAllSms(Context context, AllSmsListener listener) {
        new GetAllSmsTask(context, listener).execute();
    }

    public static void saveSmsToDb(Context context, MessageViewModel messageViewModel) {
        new SaveSmsToDbTask(context, messageViewModel).execute();
    }

    /**
     * Column indices are looked up once, before the loop, so callers must query with a projection
     * that contains all six columns used here. A null or empty cursor yields an empty list. The
     * cursor is left open for the caller to close.
     */
    private static ArrayList<ChatMessage> createMessagesFromCursor(Cursor cursor) {
        ArrayList<ChatMessage> messages = new ArrayList<>();

        if (cursor != null && cursor.moveToFirst()) {
            int idColIndex = cursor.getColumnIndex("_id");
            int addressColIndex = cursor.getColumnIndex("address");
            int bodyColIndex = cursor.getColumnIndex("body");
            int dateColIndex = cursor.getColumnIndex("date");
            int isReadColIndex = cursor.getColumnIndex("read");
            int typeColIndex = cursor.getColumnIndex("type");
            do {
                ChatMessage message = new ChatMessage();
                message.setSmsId(cursor.getInt(idColIndex));
                message.setType(cursor.getInt(typeColIndex));
                message.setAddress(cursor.getString(addressColIndex));
                message.setDate(cursor.getLong(dateColIndex));
                message.setBody(cursor.getString(bodyColIndex));
                message.setIsRead(cursor.getInt(isReadColIndex));

                messages.add(message);
            } while (cursor.moveToNext());
        }

        return messages;
    }

    /**
     * Builds each message from its MMS id through SmsMmsUtils, then overwrites its date, read flag
     * and type with this row's values; the type comes from the msg_box column.
     */
    private static ArrayList<ChatMessage> createMmsMessagesFromCursor(Cursor cursor, ContentResolver contentResolver) {
        ArrayList<ChatMessage> messages = new ArrayList<>();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                int mmsId = cursor.getInt(cursor.getColumnIndex("_id"));
                ChatMessage message = SmsMmsUtils.getChatMessageFromMmsCursor(contentResolver, mmsId);

                long date = cursor.getLong(cursor.getColumnIndex("date"));
                // normalize date to milliseconds
                if ((int) date == date) {
                    date = date * 1000;
                }
                message.setDate(date);
                message.setIsRead(cursor.getInt(cursor.getColumnIndex("read")));
                message.setType(cursor.getInt(cursor.getColumnIndex("msg_box")));

                messages.add(message);
            } while (cursor.moveToNext());
        }

        return messages;
    }

    public interface SmsByAddressListener {
        void onComplete(ArrayList<ChatMessage> messages);
    }

    public interface AllSmsListener {
        void onComplete(ArrayList<Chat> chats);
    }

    /**
     * Copies every SMS in the provider, with no selection, into the view model; nothing is
     * reported back to the caller.
     */
    private static class SaveSmsToDbTask extends AsyncTask<Void, Void, Void> {
        private ContentResolver resolver;
        private MessageViewModel messageViewModel;

        SaveSmsToDbTask(Context context, MessageViewModel messageViewModel) {
            resolver = context.getContentResolver();
            this.messageViewModel = messageViewModel;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String[] projection = new String[] { "address", "date", "body", "type", "_id", "read" };
            Cursor smsCursor = ContentResolverCompat.query(resolver, Telephony.Sms.CONTENT_URI, projection, null, null, null, null);

            // The list is fully built before insert, so closing the cursor afterwards does not
            // affect the inserted data.
            ArrayList<ChatMessage> smsMessages = createMessagesFromCursor(smsCursor);
            messageViewModel.insert(smsMessages);

            if (smsCursor != null) {
                smsCursor.close();
            }

            return null;
        }
    }

    /**
     * Produces the chat list, with one Chat per phone number, in the order the provider returns
     * the rows.
     */
    private static class GetAllSmsTask extends AsyncTask<Void, Void, Void> {
        private ContentResolver resolver;
        private AllSmsListener listener;
        private ArrayList<Chat> chats = new ArrayList<>();

        GetAllSmsTask(Context context, AllSmsListener listener) {
            resolver = context.getContentResolver();
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void ... voids) {
            String[] projection = new String[] { "address", "date", "body", "type", "_id", "read" };
            Cursor smsCursor = ContentResolverCompat.query(resolver, Telephony.Sms.CONTENT_URI, projection, null, null, null, null);

            ArrayList<ChatMessage> smsMessages = createMessagesFromCursor(smsCursor);

            if (smsCursor != null) {
                smsCursor.close();
            }

            // First pass: keeps only the first row for each exact address string, so each chat's
            // last message is whichever row the provider returned first for that address.
            HashMap<String, Boolean> processedAddresses = new HashMap<>();

            // filter out the same addresses
            ArrayList<ChatMessage> validMessages = new ArrayList<>();
            for (ChatMessage message : smsMessages) {
                if (!processedAddresses.containsKey(message.getAddress())) {
                    processedAddresses.put(message.getAddress(), true);
                    validMessages.add(message);
                }
            }

            // Second pass: merges addresses that differ only in notation by keying on the parsed
            // national number in the device locale's region, so "+421900123456" and "0900123456"
            // under region SK both become 900123456 and only the first is kept. If parsing fails,
            // the raw address is used as the key.
            processedAddresses.clear();
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            String regionCode = Locale.getDefault().getCountry();
            for (ChatMessage message : validMessages) {
                String address = message.getAddress();
                try {
                    Phonenumber.PhoneNumber number = phoneUtil.parse(message.getAddress(), regionCode);
                    address = number.getNationalNumber() + "";
                } catch (Throwable ignore) {}

                if (processedAddresses.containsKey(address)) {
                    continue;
                }

                processedAddresses.put(address, true);

                Chat chat = new Chat();
                chat.setLastMessage(message);
                // The chat keeps the raw address of the kept message, not the normalized key.
                chat.setAddress(message.getAddress());

                chats.add(chat);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            listener.onComplete(chats);
        }
    }

    /**
     * Finds every SMS for one number, whatever form the provider stored its address in.
     */
    private static class GetSmsByAddressTask extends AsyncTask<Void, Void, Void> {
        private ContentResolver resolver;
        private SmsByAddressListener listener;
        private ArrayList<ChatMessage> messages;
        private ArrayList<String> addresses = new ArrayList<>();

        /**
         * The variants are computed here, on the caller's thread, before execute() starts the
         * background work.
         */
        GetSmsByAddressTask(Context context, String address, SmsByAddressListener listener) {
            resolver = context.getContentResolver();

            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try {
                Phonenumber.PhoneNumber number = phoneUtil.parse(address, Locale.getDefault().getCountry());
                // add all possible combinations of a number
                addresses.add(phoneUtil.getNationalSignificantNumber(number));
                addresses.add(number.getNationalNumber() + "");
                addresses.add(phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164));
                addresses.add(phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
                addresses.add(phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
            } catch (NumberParseException e) {
                // An address that cannot be parsed as a phone number, such as an alphanumeric
                // sender name, is matched only as written.
                addresses.add(address);
            }
            // remove all null values
            addresses.removeAll(Collections.singleton(null));

            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void ... voids) {
            String[] projection = new String[] { "address", "date", "body", "type", "_id", "read" };

            StringBuilder selectionBuilder = new StringBuilder();
            // The placeholders keep addresses out of the SQL text. For three variants the result
            // is "address IN(?, ?, ?)", and the arguments are bound in the same order as the list.
            selectionBuilder.append("address IN(");
            for (int i = 0; i < addresses.size(); i++) {
                // placeholder for the value, bound through the selection arguments
                selectionBuilder.append("?");
                // add a comma separator if the current index is not last
                if (i < addresses.size() - 1) {
                    selectionBuilder.append(", ");
                }
            }
            // append closing parenthese to close IN statement
            selectionBuilder.append(")");

            String smsSelection = selectionBuilder.toString();
            String[] selectionArgs = addresses.toArray(new String[0]);

            // find all SMS messages for the address
            Cursor smsCursor = ContentResolverCompat.query(resolver, Telephony.Sms.CONTENT_URI, projection, smsSelection, selectionArgs, null, null);

            // Matching is exact string equality, so a stored address written in a form other than
            // these variants is not returned.
            messages = createMessagesFromCursor(smsCursor);

            if (smsCursor != null) {
                smsCursor.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Runs on the main thread, after doInBackground has set messages.
            listener.onComplete(messages);
        }
    }
}
