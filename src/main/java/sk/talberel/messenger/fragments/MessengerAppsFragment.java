/*
 * Shows the list of messenger apps with usage figures, hosted by a MessengerAppsActivity. onCreate
 * builds App objects from the app_list JSON stored in preferences and reads the date argument set
 * by newInstance. onViewCreated observes the activity's view model for that date. On each
 * emission, usage counts and last-used dates from matching entities are copied onto the apps, and
 * the whole list is passed to AppsAdapter. resetApps clears those figures between emissions.
 */
package sk.talberel.messenger.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.MessengerAppsActivity;
import sk.talberel.messenger.adapters.AppsAdapter;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.models.App;
import sk.talberel.messenger.room.MessengerAppEntity;

public class MessengerAppsFragment extends Fragment {
    RecyclerView recyclerView;
    private ArrayList<App> apps = new ArrayList<>();
    private AppsAdapter appsAdapter;
    private MessengerAppsActivity activity;
    /**
     * Stays 0 when the fragment is created without arguments.
     */
    private Long date = 0L;

    public static MessengerAppsFragment newInstance(Long date) {
        MessengerAppsFragment fragment = new MessengerAppsFragment();
        Bundle args = new Bundle();
        args.putLong("date", date);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (!(context instanceof MessengerAppsActivity)) {
            throw new ClassCastException(context.toString() + " must be instance of MessengerAppsActivity");
        }

        this.activity = (MessengerAppsActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            JSONArray appsJson = new JSONArray(AppPreferences.getInstance().getString("app_list"));
            for (int i = 0; i < appsJson.length(); i++) {
                // Each element is read as a string and parsed again, so both object elements and
                // string-encoded objects work. A parse error ends the loop, and the apps read so
                // far are kept.
                JSONObject appObj = new JSONObject(appsJson.getString(i));
                App app = App.parse(appObj);
                apps.add(app);
            }
        } catch (JSONException e) {
            // error parsing json app_list
        }

        appsAdapter = new AppsAdapter(activity);
        // The host activity receives the adapter's item clicks.
        appsAdapter.setClickListener(activity);

        if (getArguments() != null) {
            date = getArguments().getLong("date");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_messenger_apps, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(appsAdapter);

        // Observed with this view as owner, so a recreated view does not add a second observer.
        this.activity.getMessengerAppViewModel().getAllGreaterThan(date).observe(getViewLifecycleOwner(), new Observer<List<MessengerAppEntity>>() {
            @Override
            public void onChanged(@Nullable final List<MessengerAppEntity> entities) {
                if (entities == null) return;
                // For each app, the first entity with the same package name supplies count and
                // date. Apps without a match keep their current values, which may come from an
                // earlier emission. With 5 apps and 3 entities this makes up to 15 comparisons.
                for (App app : apps) {
                    for (MessengerAppEntity messenger : entities) {
                        if (messenger.getPackageName().equals(app.getPackageName())) {
                            app.setNumberOfUsage(messenger.getCount());
                            app.setLastUsed(messenger.getDate());
                            break;
                        }
                    }
                }
                // The full list is passed to the adapter after every emission, not just the apps
                // that changed.
                appsAdapter.setAppList(apps);
            }
        });
    }

    /**
     * Zeroes the count and last-used time of every loaded app, so apps missing from the next
     * emission show no usage. The adapter is not notified here.
     */
    public void resetApps() {
        for (App app : apps) {
            app.setNumberOfUsage(0);
            app.setLastUsed(0L);
        }
    }
}
