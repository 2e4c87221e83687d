/*
 * Last step of phone verification, which leaves through finishPhoneVerification on the
 * VerificationActivity. Users without a subscription may first wait for an interstitial ad. The ad
 * starts loading when the view is created. The finish button either finishes at once or sets
 * waitingForAd, which the ad listener checks so the finish happens as soon as the ad loads.
 */
package sk.talberel.messenger.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;

import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.VerificationActivity;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.AppPreferences;

public class VerificationCompleteFragment extends Fragment
{

	private VerificationActivity activity;
	private AndroidApp androidApp;
	/**
	 * Set only by a finish click made before the ad has loaded; onAdLoaded finishes only while
	 * this is true, so a load before any click does nothing.
	 */
	private boolean waitingForAd = false;
	
	public static VerificationCompleteFragment newInstance()
	{
		return new VerificationCompleteFragment();
	}

	@Override
	public void onAttach(@NonNull Context context)
	{
		super.onAttach(context);
		if (context instanceof VerificationActivity)
		{
			activity = (VerificationActivity) context;
			// The application object must be AndroidApp, which loads and holds the interstitial
			// ad.
			androidApp = (AndroidApp) activity.getApplication();
		}
		else
		{
			throw new ClassCastException(context.toString()
					+ " must be instance of VerificationActivity");
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_verification_complete, container, false);
	}
	
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// load interstitial ad
		androidApp.loadInterstitialAd(new AdListener()
		{
			@Override
			public void onAdLoaded()
			{
				if (waitingForAd)
				{
					activity.finishPhoneVerification();
				}
			}
		});

		Button finishBtn = view.findViewById(R.id.finish);
		finishBtn.setOnClickListener(v ->
		{
			// Logged on every click before any branch, so repeated clicks while waiting each log
			// the event again.
			activity.getFirebaseAnalytics().logEvent("user_verified", new Bundle());
			// check if the user has active subscription
			boolean subscriptionActive = AppPreferences.getInstance().getBoolean("subscription_active");
			// Subscribers never wait for the ad; they finish immediately.
			if (subscriptionActive)
			{
				activity.finishPhoneVerification();
			}
			else if (androidApp.getInterstitialAd().isLoaded())
			{
				activity.finishPhoneVerification();
			}
			else
			{
				finishBtn.setText(R.string.please_wait);
				// From now on, onAdLoaded above completes the verification.
				waitingForAd = true;
			}
		});
	}
}
