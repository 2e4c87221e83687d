/*
 * Forwards connectivity-change broadcasts to the context that created it. That context must
 * implement NetworkReceiverInterface, or the constructor throws ClassCastException. The reported
 * flag is true whenever getActiveNetworkInfo returns a network.
 */
package sk.talberel.messenger.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkBroadcastReceiver extends BroadcastReceiver {

    public interface NetworkReceiverInterface {
        void onNetworkStatusChange(boolean isConnected);
    }

    NetworkReceiverInterface networkReceiverInterface;

    public NetworkBroadcastReceiver(Context context) {
        networkReceiverInterface = (NetworkReceiverInterface) context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            boolean isConnected = false;
            ConnectivityManager cm =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                isConnected = activeNetwork != null;
                // Nothing is reported when the connectivity service is unavailable.
                if (networkReceiverInterface != null) {
                    networkReceiverInterface.onNetworkStatusChange(isConnected);
                }
            }
        }
    }
}
