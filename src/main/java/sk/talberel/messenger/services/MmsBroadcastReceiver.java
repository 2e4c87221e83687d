/*
 * Incoming MMS push broadcasts are handled entirely by the inherited PushReceiver.
 */
package sk.talberel.messenger.services;

import com.android.mms.transaction.PushReceiver;

public class MmsBroadcastReceiver extends PushReceiver {
}
