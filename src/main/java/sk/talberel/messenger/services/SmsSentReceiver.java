/*
 * Reports the result of one outgoing SMS to a listener and then stops listening. On success the
 * SMS id comes from the message_uri extra. When that extra is missing, empty or not numeric, the
 * id comes from the first row of the sent box instead. An id above zero goes to onSuccess and
 * anything else to onError. Failures show a toast for four known codes and then report onError
 * with the code.
 */
package sk.talberel.messenger.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.klinker.android.send_message.SentReceiver;

public class SmsSentReceiver extends SentReceiver {
    /**
     * May be null, in which case results are only shown as toasts.
     */
    private SmsSentListener listener;

    public SmsSentReceiver(SmsSentListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void onMessageStatusUpdated(Context context, Intent intent, int resultCode) {
        try {
            // Unregistered first: the status arrives on a worker thread, where a toast below
            // throws. If unregistering throws, the listener receives onError and nothing else.
            context.unregisterReceiver(this);
            switch (resultCode) {
                case Activity.RESULT_OK:
                    int smsId = -1;
                    Uri uri = getUri(intent);

                    if(uri == null) {
                        smsId = getSmsIdFromCursor(context);
                    } else {
                        try {
                            smsId = uri.getLastPathSegment() != null
                                ? Integer.valueOf(uri.getLastPathSegment())
                                : -1;
                        } catch (Exception ignored) {
                            // A non-numeric last segment falls back to the sent-box query.
                            smsId = getSmsIdFromCursor(context);
                        }
                    }

                    if(listener != null) {
                        if(smsId > 0) {
                            listener.onSuccess(smsId);
                        } else {
                            listener.onError(new Exception("Can not get sms id"));
                        }
                    }
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    Toast.makeText(context, "Sms could not be sent: Generic failure", Toast.LENGTH_SHORT).show();
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    Toast.makeText(context, "Sms could not be sent: No service", Toast.LENGTH_SHORT).show();
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    Toast.makeText(context, "Sms could not be sent: Null PDU", Toast.LENGTH_SHORT).show();
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    Toast.makeText(context, "Sms could not be sent: Radio off", Toast.LENGTH_SHORT).show();
                    break;
            }
            // Failure codes without a toast above still reach the listener here.
            if (resultCode != Activity.RESULT_OK && listener != null) {
                listener.onError(new Exception("Sms could not be sent: " + resultCode));
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(e);
            }
        }
    }

    /**
     * Uri.parse throws on a null extra, which the catch turns into null; an empty string also
     * yields null.
     */
    private Uri getUri(Intent intent) {
        try {
            Uri uri = Uri.parse(intent.getStringExtra("message_uri"));
            return uri.toString().equals("") ? null : uri;
        } catch (Exception ignored) { }

        return null;
    }

    private int getSmsIdFromCursor(Context context) {
        Cursor c  = context.getContentResolver()
                            .query(Telephony.Sms.Sent.CONTENT_URI, null, null, null, null);
        // Stays 0 when the query returns no cursor or the sent box is empty, and the caller then
        // reports an error.
        int smsId = 0;

        if (c != null && c.moveToFirst()) {
            // The first row in the provider's default order is taken to be the message just sent.
            smsId = c.getInt(c.getColumnIndex("_id"));
        }
        if (c != null) {
            c.close();
        }

        return smsId;
    }

    public interface SmsSentListener {
        void onSuccess(int smsId);
        void onError(Exception e);
    }
}
