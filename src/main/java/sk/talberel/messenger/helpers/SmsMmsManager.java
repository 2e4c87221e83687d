package sk.talberel.messenger.helpers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.widget.Toast;

/**
 * Sends a text message and reports the send result through a one-shot broadcast receiver.
 */
public class SmsMmsManager {
    public static void sendSMS(Context context, String toNumber, String smsText, SendSmsListener sendSmsListener) {
        // The action is scoped to the package name so that this receiver does not pick up another
        // app's sent broadcasts.
        String SENT = context.getPackageName()+".SMS_SENT";
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent(SENT), 0);
        // A new receiver is registered on every call and all of them listen for the same action.
        // Two sends in flight can each receive the other's result.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        // Only success reaches the listener. Each failure shows a toast, and the
                        // listener is never called for it.
                        sendSmsListener.onReceive(Activity.RESULT_OK);
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Toast.makeText(receiverContext, "Sms could not be sent: Null PDU", Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Toast.makeText(receiverContext, "Sms could not be sent: Radio off", Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Toast.makeText(receiverContext, "Sms could not be sent: Generic failure", Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Toast.makeText(receiverContext, "Sms could not be sent: No service", Toast.LENGTH_SHORT).show();
                        break;
                }
                // The receiver removes itself after the first result, whatever the code was.
                receiverContext.unregisterReceiver(this);
            }
        }, new IntentFilter(SENT));
        SmsManager smsManager = SmsManager.getDefault();
        // The intent fires once the radio has accepted or rejected the message, not when the
        // message is delivered. No delivery intent is passed.
        smsManager.sendTextMessage(toNumber, null, smsText, sentPI, null);
    }

    public interface SendSmsListener {
        void onReceive(int resultCode);
    }
}
