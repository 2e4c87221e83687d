package sk.talberel.messenger.activities;

import android.app.Activity;
import android.widget.TextView;

/**
 * Reading the screens in tests.
 */
public class ScreenTestSupport {

    /** The text the activity's TextView with this id shows. */
    public static String text(Activity activity, int id) {
        // Throws if no view has this id or if the view is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
