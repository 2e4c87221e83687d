package sk.talberel.messenger.helpers;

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
    private static int sendCount = 0;

    public static void sendSMS(Context context, String toNumber, String smsText, SendSmsListener sendSmsListener) {
        // The action is scoped to the package name so that this receiver does not pick up another
        // app's sent broadcasts, and numbered per send so that each receiver gets only its own result.
        String sentAction = context.getPackageName()+".SMS_SENT." + sendCount++;
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent(sentAction), 0);
        // A new receiver is registered on every call, each for its own action.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // Every result reaches the listener; each failure also shows a toast.
                sendSmsListener.onReceive(getResultCode());
                switch (getResultCode()) {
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
        }, new IntentFilter(sentAction));
        SmsManager smsManager = SmsManager.getDefault();
        // The intent fires once the radio has accepted or rejected the message, not when the
        // message is delivered. No delivery intent is passed.
        smsManager.sendTextMessage(toNumber, null, smsText, sentPI, null);
    }

    public interface SendSmsListener {
        void onReceive(int resultCode);
    }
}
