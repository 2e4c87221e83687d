/*
 * Shows a promotion page for one of two companion calling apps and opens that app's store listing.
 * newInstance stores an int selector in the fragment arguments. onAttach copies the selector into
 * app and keeps the host, which must be a MoreAppsActivity. onViewCreated uses app to pick the
 * image, icon, name, description, button background and name color. The button click picks a
 * package name from the same selector and tries the store app first, then a web page.
 */
package sk.talberel.messenger.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.MoreAppsActivity;

public class MoreAppsFragment extends Fragment
{

	/**
	 * Host activity, set in onAttach; here it is used only to read the name color resource.
	 */
	private MoreAppsActivity activity;
	/**
	 * Selector read from the arguments in onAttach; 1 selects the video call app, and any other
	 * value selects the voice call app.
	 */
	private int app;

	
	/**
	 * The system recreates the fragment through the public no-argument constructor; instances come
	 * from newInstance, which keeps app in the arguments so a recreated fragment gets it back.
	 */
	public MoreAppsFragment()
	{
	}

	private MoreAppsFragment(int app)
	{
		Bundle arguments = new Bundle();
		arguments.putInt("app", app);
		setArguments(arguments);
	}

	@Override
	public void onAttach(@NonNull Context context)
	{
		super.onAttach(context);
		app = getArguments().getInt("app");
		// Failing at attach time stops a wrong host from reaching onViewCreated, which would
		// otherwise dereference a null activity.
		if (context instanceof MoreAppsActivity)
		{
			activity = (MoreAppsActivity) context;
		}
		else
		{
			throw new ClassCastException(context.toString()
					+ " must be instance of MoreAppsActivity");
		}
	}

	public static MoreAppsFragment newInstance(int app)
	{
		return new MoreAppsFragment(app);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_more_apps, container, false);
	}
	
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		int image, name, icon, description, btn, color;

		// Only exactly 1 selects video; for example, newInstance(2) or newInstance(0) both fall
		// through to the voice call resources.
		if (app == 1)
		{
			image = R.drawable.video_call;
			name = R.string.video_call;
			icon = R.drawable.video_call_icon;
			description = R.string.video_call_description;
			btn = R.drawable.rounded_btn_video_call;
			color = activity.getResources().getColor(R.color.color_video_call);
		}
		else
		{
			image = R.drawable.voice_call;
			name = R.string.voice_call;
			icon = R.drawable.voice_call_icon;
			description = R.string.voice_call_description;
			btn = R.drawable.rounded_btn_voice_call;
			color = activity.getResources().getColor(R.color.color_voice_call);
		}

		((ImageView) view.findViewById(R.id.app_image)).setImageResource(image);
		((ImageView) view.findViewById(R.id.app_icon)).setImageResource(icon);

		TextView appName = view.findViewById(R.id.app_name);
		appName.setText(name);
		appName.setTextColor(color);

		((TextView) view.findViewById(R.id.app_description)).setText(description);

		AppCompatButton getAppBtn = view.findViewById(R.id.get_app_btn);
		getAppBtn.setBackgroundResource(btn);
		getAppBtn.setOnClickListener(v ->
		{
			// This uses the same rule as the resources above, so the button always opens the
			// listing for the app that is shown.
			String appPackageName = app == 1 ? "com.recommended.videocall" : "sk.talberel.voip.calls.messages";
			try
			{
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + appPackageName)));
			}
			catch (ActivityNotFoundException anfe)
			{
				// ActivityNotFoundException means no installed app handles the market scheme, so
				// the same listing is opened as an https page instead.
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id="
								+ appPackageName)));
			}
		});
	}
}
