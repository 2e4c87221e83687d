/*
 * Reports which App model the user clicked in an app list.
 */
package sk.talberel.messenger.interfaces;

import sk.talberel.messenger.models.App;

public interface OnMessengerAppClickListener {
    void onClick(App app);
}
