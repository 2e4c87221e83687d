/*
 * Lets the user write a text to go with a chosen sticker, play the sticker's sound and send the
 * pair. The sticker and recipient address come from static fields on StickersActivity, and the
 * host's flags choose the send path. When a free message is allowed, the message goes to the
 * server and, after it is accepted, is stored through a fragment-scoped MessageViewModel before
 * the chat screen opens. Otherwise the user is sent to unlocking or verification, or shown a
 * dialog. changeSendMessageBtn recolors the send button from the same flag.
 */
package sk.talberel.messenger.fragments;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.ChatActivity;
import sk.talberel.messenger.activities.StickersActivity;
import sk.talberel.messenger.activities.UnlockFeaturesActivity;
import sk.talberel.messenger.activities.VerificationActivity;
import sk.talberel.messenger.api.ApiClient;
import sk.talberel.messenger.api.ApiResponseHandler;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.CustomDialog;
import sk.talberel.messenger.helpers.Helper;
import sk.talberel.messenger.models.ChatMessage;
import sk.talberel.messenger.models.MessageViewModel;
import sk.talberel.messenger.models.Sticker;

public class StickerMessageFragment extends Fragment
{

	/**
	 * Request code used when the unlock screen is started from the send click.
	 */
	private static final int UNLOCK_REQUEST_CODE = 1;
	/**
	 * Kept as a field so changeSendMessageBtn can reach it; it stays null until onViewCreated
	 * runs.
	 */
	private ImageView sendMessage;

	private StickersActivity activity;
	private MessageViewModel messageViewModel;

	public static StickerMessageFragment newInstance(String address, String stickerKey)
	{
		return new StickerMessageFragment();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The cast is unchecked, so a host that is not a StickersActivity throws
		// ClassCastException here.
		activity = (StickersActivity) getActivity();
		// Scoped to this fragment, so the view model lives only as long as the fragment, not the
		// activity.
		messageViewModel = ViewModelProviders.of(this).get(MessageViewModel.class);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_sticker_message, container, false);
	}
	
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);


		// Both values are read from static fields rather than arguments, so they must be set
		// before this view is created.
		Sticker sticker = Sticker.getStickerByKey(StickersActivity.stickerKey);
		String address = StickersActivity.address;


		ImageView image = view.findViewById(R.id.image);
		// One MediaPlayer serves both the image and the sound button, so a tap on either calls
		// start on the same player.
		MediaPlayer mp = sticker.getSoundFile();

		sendMessage = view.findViewById(R.id.send_message);
		EditText message = view.findViewById(R.id.message);

		image.setImageBitmap(sticker.getImageFile());

		image.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mp.start();
			}
		});

		view.findViewById(R.id.sound).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mp.start();
			}
		});

		Helper.showSoftKeyboard(activity);
		// Text saved for this sticker key after an earlier successful send is offered again; a
		// null or empty value leaves the field untouched.
		String lastMessage = Helper.getStickerMessage(sticker.getKey());
		if(!TextUtils.isEmpty(lastMessage))
		{
			message.setText(lastMessage);
		}
		message.requestFocus();

		sendMessage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String body = message.getText().toString();

				if (activity.canSendFreeMessage)
				{
					// Built as an outbox message stamped with the current time; it also carries
					// the sticker key and the activity's public key.
					ChatMessage chatMessage = new ChatMessage(0, 0, 0, 0, address, body, System.currentTimeMillis(), ChatMessage.TYPE_OUTBOX, 1);
					chatMessage.setStickerBody(sticker.getKey());
					chatMessage.setPublicKey(activity.publicKey);

					// send free message
					ApiClient.sendFreeMessage(chatMessage, new ApiResponseHandler()
					{
						@Override
						public void requestSuccess(String endpoint, String message, JSONObject jsonResponse)
						{
							try
							{
								// The server's "id" replaces the local id, and the type changes
								// from outbox to sent before insert, so only messages the server
								// accepted reach the view model.
								int messageId = jsonResponse.getInt("id");
								chatMessage.setMessageId(messageId);
								chatMessage.setType(ChatMessage.TYPE_SENT);
								messageViewModel.insert(new ArrayList<>(Collections.singletonList(chatMessage)));
								Helper.hideSoftKeyboard(activity);
								// Saved under the sticker key, so the next time this sticker is
								// opened the field is prefilled with this text.
								Helper.setStickerMessage(sticker.getKey(), chatMessage.getCleanBody());

								Intent intent = new Intent(activity, ChatActivity.class);
								// CLEAR_TOP brings an existing ChatActivity forward and drops the
								// screens above it; finishing this activity as well leaves the
								// chat on top.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("address", address);
								startActivity(intent);
								activity.finish();
							}
							catch (JSONException e)
							{
							}
						}
					});
				}
				else
				{
					// check if user is registered
					if (!AppPreferences.getInstance().getBoolean("device_paired"))
					{
						// check if user has active subscription
						if (!AppPreferences.getInstance().getBoolean("subscription_active"))
						{
							// A device that is not paired and has no subscription goes to the
							// unlock screen under UNLOCK_REQUEST_CODE.
							startActivityForResult(new Intent(activity, UnlockFeaturesActivity.class), UNLOCK_REQUEST_CODE);
						}
						else
						{
							// A subscribed device that is not paired goes straight to phone
							// verification.
							startActivity(new Intent(activity, VerificationActivity.class));
						}
					}
					else if(!activity.contactIsRegistered)
					{
						// The dialog is stored on the activity rather than here, so the activity
						// holds the reference to the dialog being shown.
						activity.dialog = new CustomDialog(activity, true, CustomDialog.TYPE_INVITE_FRIENDS);
						activity.dialog.show();
					}
					else if (!ApiClient.isNetworkAvailable())
					{
						// A paired device with a registered contact and a working network falls
						// through every check, and this click only hides the keyboard.
						activity.dialog = new CustomDialog(activity, true, CustomDialog.TYPE_NO_CONNECTION);
						activity.dialog.show();
					}
				}

				// Runs on every click, including the free-send path, where it runs before the
				// server has answered.
				Helper.hideSoftKeyboard(activity);
			}
		});
	}

	public void changeSendMessageBtn()
	{
		// Blue when a free message can be sent and grey otherwise; this needs onViewCreated to
		// have set sendMessage first.
		if (activity.canSendFreeMessage)
		{
			sendMessage.setBackground(activity.getResources().getDrawable(R.drawable.circle_blue));
		}
		else
		{
			sendMessage.setBackground(activity.getResources().getDrawable(R.drawable.circle_grey));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
}
