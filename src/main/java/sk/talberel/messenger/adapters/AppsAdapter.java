/*
 * Shows a list of apps ranked by how often each was used, each with a bar whose length is its
 * count relative to the most used app. setAppList sorts the given list, copies it into the
 * adapter, records the top count in maxNumberOfUsage and refreshes every row. onBindViewHolder
 * divides by that maximum and reuses the count label width measured on row 0, so bars and labels
 * line up across rows. A row click passes the App at the clicked position to the listener set with
 * setClickListener.
 */
package sk.talberel.messenger.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.formats.NativeAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import sk.talberel.messenger.R;
import sk.talberel.messenger.interfaces.OnMessengerAppClickListener;
import sk.talberel.messenger.models.App;

public class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.ViewHolder> {

    private Context context;
    private OnMessengerAppClickListener clickListener;
    private ArrayList<NativeAd> mAds = new ArrayList<>();
    private ArrayList<App> apps = new ArrayList<>();

    /**
     * Usage count of the first app after sorting, which is the largest. It stays zero until a
     * non-empty list is set, and every bar weight is divided by it.
     */
    private int maxNumberOfUsage = 0;
    /**
     * Pixel width of row 0's count label. Zero means it has not been measured yet, and rows then
     * keep their own wrap width.
     */
    private int countTextWidth = 0;

    public AppsAdapter(Context context) {
        this.context = context;
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_messenger_app, viewGroup, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {

        App app = apps.get(position);

        // Zero-use rows hide the bar with INVISIBLE, so its space is kept, and show the never-used
        // label instead. The texts are cleared because a recycled holder may still carry another
        // app's values.
        if (app.getNumberOfUsage() == 0) {

            viewHolder.lastUsed.setText("");
            viewHolder.count.setText("");

            viewHolder.progressLayout.setVisibility(View.INVISIBLE);

            viewHolder.neverUsed.setVisibility(View.VISIBLE);
        } else {

            viewHolder.lastUsed.setText(app.getFormattedLastUsed());

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.progress.getLayoutParams();
            // The weight is the app's share of the top count, with a floor of 0.05 so small counts
            // stay visible: 3 of 12 gives 0.25, and 1 of 100 gives 0.05 instead of 0.01. The
            // divisor is not zero here, because any non-zero count sorts above zero counts and
            // becomes the maximum.
            params.weight = Math.max((float) app.getNumberOfUsage() / maxNumberOfUsage, 0.05f);
            viewHolder.progress.setLayoutParams(params);

            viewHolder.count.setText(String.valueOf(app.getNumberOfUsage()));

            viewHolder.progressLayout.setVisibility(View.VISIBLE);

            viewHolder.neverUsed.setVisibility(View.GONE);
        }

        // Row 0 holds the largest count after sorting, so its text is measured to get the widest
        // label width; the width fixed on an earlier bind is lifted first so it cannot clamp it.
        if (position == 0) {
            viewHolder.count.setMinWidth(0);
            viewHolder.count.setMaxWidth(Integer.MAX_VALUE);
            viewHolder.count.measure(0, 0);
            countTextWidth = viewHolder.count.getMeasuredWidth();
        }

        if (countTextWidth > 0)
            viewHolder.count.setWidth(countTextWidth);

        // Glide ties the request to this ImageView, so a recycled row's earlier icon load is
        // replaced by this one.
        Glide.with(context).load(app.getApplicationIcon()).into(viewHolder.appIcon);
        viewHolder.appName.setText(app.getName());
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow rows rather than apps.
        return position;
    }

    public void setAppList(ArrayList<App> appList) {
        // Sorts the caller's list in place, higher usage first. Among equal counts the more
        // recently used app comes first, because lastUsed is compared in reverse.
        Collections.sort(appList, new Comparator<App>() {
            public int compare(App o1, App o2) {
                int usageOrder = Integer.compare(o2.getNumberOfUsage(), o1.getNumberOfUsage());

                if (usageOrder == 0) {
                    return o2.getLastUsed().compareTo(o1.getLastUsed());
                }

                return usageOrder;
            }
        });

        apps.clear();
        apps.addAll(appList);

        // An empty list leaves the old maximum; the refresh runs either way, so rows already
        // shown go when the items are cleared.
        if (apps.size() > 0) {
            maxNumberOfUsage = apps.get(0).getNumberOfUsage();
        }
        notifyDataSetChanged();
    }

    public void setClickListener(OnMessengerAppClickListener clickListener) {
        this.clickListener = clickListener;
    }


    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView appIcon;
        private TextView appName;
        private TextView lastUsed;
        private ImageView progress;
        private TextView count;
        private TextView neverUsed;
        private LinearLayout progressLayout;

        private ViewHolder(@NonNull View itemView) {
            super(itemView);

            appIcon = itemView.findViewById(R.id.app_icon);
            progressLayout = itemView.findViewById(R.id.progress_layout);
            progress = itemView.findViewById(R.id.progress);
            lastUsed = itemView.findViewById(R.id.last_used);
            count = itemView.findViewById(R.id.count);
            appName = itemView.findViewById(R.id.name);
            neverUsed = itemView.findViewById(R.id.never_used);

            // The holder handles its own clicks and looks up the app only when the click happens.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // The position is read at click time, so a click during a pending layout change
                // can give NO_POSITION (-1); such a click is ignored.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION)
                    clickListener.onClick(apps.get(position));
            }
        }
    }
}
