package sk.talberel.messenger.activities;

import androidx.appcompat.app.AppCompatActivity;

import sk.talberel.messenger.helpers.AppPreferences;

/**
 * Base of the app's screens that read and write the app's preferences.
 */
public class BaseActivity extends AppCompatActivity {
    protected AppPreferences preferences = AppPreferences.getInstance();
}
