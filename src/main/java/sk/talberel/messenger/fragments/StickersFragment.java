/*
 * Shows the host's stickers in a two-column grid with a banner ad. onAttach takes the sticker list
 * from the StickersActivity and wraps it in a StickersAdapter. onViewCreated then attaches that
 * adapter to the RecyclerView, so the grid shows the list the activity returned at attach time.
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.StickersActivity;
import sk.talberel.messenger.adapters.StickersAdapter;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.SpacesItemDecoration;
import sk.talberel.messenger.models.Sticker;

public class StickersFragment extends Fragment
{

	private StickersActivity activity;
	private StickersAdapter adapter;
	/**
	 * Starts empty and is replaced by the activity's list in onAttach.
	 */
	private ArrayList<Sticker> stickers = new ArrayList<>();
	
	public static StickersFragment newInstance()
	{
		return new StickersFragment();
	}

	@Override
	public void onAttach(@NonNull Context context)
	{
		super.onAttach(context);
		// With any other host nothing is set and no exception is thrown; adapter stays null and
		// the grid shows no items.
		if (context instanceof StickersActivity)
		{
			activity = (StickersActivity) context;
			stickers = activity.getStickers();
			adapter = new StickersAdapter(getActivity(), this.stickers);
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_stickers, container, false);
	}
	
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		RecyclerView recyclerView = view.findViewById(R.id.recycler_view);

		// The span count of 2 is passed to SpacesItemDecoration as well, so the spacing matches
		// the number of columns.
		recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
		recyclerView.setAdapter(adapter);
        // The gap is the default margin dimension, converted to whole pixels by
        // getDimensionPixelSize.
        recyclerView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.margin_default), 2));

		// ad view
		AdView adView = view.findViewById(R.id.adView);
		// The ad view comes from the same inflated layout, so it loads each time the view is
		// created.
		AndroidApp.loadBannerAd(adView, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
}
