/*
 * Reports the result of one outgoing MMS to a listener and then stops listening. On success the
 * MMS id is read from the content_uri extra; an id above zero goes to onSuccess and anything else
 * to onError. Any other result code shows a toast for four known failure codes and then reports
 * onError with the numeric code.
 */
package sk.talberel.messenger.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.Toast;

public class MmsSentReceiver extends com.klinker.android.send_message.MmsSentReceiver {
    /**
     * May be null, in which case results are only shown as toasts.
     */
    private MmsSentListener listener;

    public MmsSentReceiver(MmsSentListener listener) {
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
                    int mmsId = -1;

                    // A missing content_uri extra makes Uri.parse throw outside the inner try, so
                    // the outer catch reports it to the listener.
                    Uri uri = Uri.parse(intent.getStringExtra("content_uri"));

                    try {
                        // A missing or non-numeric last segment leaves the id at -1, which is
                        // reported as an error below.
                        mmsId = uri.getLastPathSegment() != null
                                ? Integer.valueOf(uri.getLastPathSegment())
                                : -1;
                    } catch (Exception ignored) { }

                    if(listener != null) {
                        if(mmsId > 0) {
                            listener.onSuccess(mmsId);
                        } else {
                            listener.onError(new Exception("Can not get mms id"));
                        }
                    }

                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    Toast.makeText(context, "Mms could not be sent: Generic failure", Toast.LENGTH_SHORT).show();
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    Toast.makeText(context, "Mms could not be sent: No service", Toast.LENGTH_SHORT).show();
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    Toast.makeText(context, "Mms could not be sent: Null PDU", Toast.LENGTH_SHORT).show();
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    Toast.makeText(context, "Mms could not be sent: Radio off", Toast.LENGTH_SHORT).show();
                    break;
            }
            // Runs for every non-OK code, including codes with no toast, so the listener hears of
            // each failure.
            if (resultCode != Activity.RESULT_OK && listener != null) {
                listener.onError(new Exception("Mms could not be sent: " + resultCode));
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(e);
            }
        }
    }

    public interface MmsSentListener {
        void onSuccess(int mmsId);
        void onError(Exception e);
    }
}
