package sk.talberel.messenger.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import sk.talberel.messenger.R;
import sk.talberel.messenger.fragments.MessengerAppsFragment;
import sk.talberel.messenger.interfaces.OnMessengerAppClickListener;
import sk.talberel.messenger.models.App;
import sk.talberel.messenger.models.MessengerAppViewModel;

/**
 * Lists the messenger apps of the server's app_list with how often and when they were last opened
 * from here. A tap records one use and opens the app when it is installed; the menu resets the
 * records.
 */
public class MessengerAppsActivity extends BaseActivity implements OnMessengerAppClickListener {
    private MessengerAppViewModel messengerAppViewModel;
    private MessengerAppsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment observes the view model as soon as its view exists.
        messengerAppViewModel = ViewModelProviders.of(this).get(MessengerAppViewModel.class);
        setContentView(R.layout.activity_messenger_apps);
        setTitle(R.string.apps_messenger_apps);

        // The fragment is added only on first creation. After recreation the restored one is
        // looked up, so no second copy gets added.
        if (savedInstanceState == null) {
            fragment = MessengerAppsFragment.newInstance(0L);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        } else {
            fragment = (MessengerAppsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
    }

    public MessengerAppViewModel getMessengerAppViewModel() {
        return messengerAppViewModel;
    }

    @Override
    public void onClick(App app) {
        // The use is counted and stored even when the app turns out not to be installed.
        app.incrementNumberOfUsage();
        app.setLastUsed(System.currentTimeMillis());
        messengerAppViewModel.insert(app);

        // Null when the package is not installed or has no launchable activity, and then nothing
        // opens.
        Intent intent = getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_messenger_apps, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.reset_apps) {
            // resetApps leaves the adapter as it is, so the list is redrawn here.
            messengerAppViewModel.deleteAll(() -> {
                fragment.resetApps();
                RecyclerView recyclerView = findViewById(R.id.recycler_view);
                recyclerView.getAdapter().notifyDataSetChanged();
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
