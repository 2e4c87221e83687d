/*
 * Asks the user to confirm the phone number held by VerificationActivity and starts Firebase phone
 * verification once they agree. Yes calls PhoneAuthProvider with verificationCallback and disables
 * itself. The callback then stores either a credential or a verification id on the activity and
 * switches to the code entry step, or re-enables the button after a failure. No goes back through
 * the activity.
 */
package sk.talberel.messenger.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.concurrent.TimeUnit;

import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.VerificationActivity;

public class VerifyPhoneNumberFragment extends Fragment
{

	private VerificationActivity activity;
	private Button yesBtn;

	public static VerifyPhoneNumberFragment newInstance()
	{
		return new VerifyPhoneNumberFragment();
	}

	@Override
	public void onAttach(@NonNull Context context)
	{
		super.onAttach(context);
		if (context instanceof VerificationActivity)
		{
			activity = (VerificationActivity) context;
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
		return inflater.inflate(R.layout.fragment_verify_phone_number, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// show phone number to verify
		TextView phoneNumber = view.findViewById(R.id.phone_number);
		// The number is shown in international format, while verification is started with
		// getPhoneNumber.
		phoneNumber.setText(activity.getRegion().getPhoneNumberInternational());

		// btn
		yesBtn = view.findViewById(R.id.yes);

		Button noBtn = view.findViewById(R.id.no);

		// Yes button click
		yesBtn.setOnClickListener(new View.OnClickListener()
		{
			// The 60 second timeout limits how long Firebase waits for automatic SMS retrieval,
			// and the activity is passed so the callbacks are bound to its lifecycle.
			@Override
			public void onClick(View v)
			{
				// verify phone number
				PhoneAuthProvider.getInstance().verifyPhoneNumber(
						activity.getRegion().getPhoneNumber(),
						60L, TimeUnit.SECONDS, activity, verificationCallback);

				// show loading
				yesBtn.setEnabled(false);
				// The button stays disabled until onVerificationFailed re-enables it; on success
				// the fragment is replaced instead.
				yesBtn.setText(getString(R.string.please_wait));
			}
		});

		// No button click
		noBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.onBackPressed();
			}
		});
	}

	/**
	 * Created along with the fragment, before onAttach; it reads activity and yesBtn only when
	 * Firebase calls it, and by then both are set.
	 */
	private PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallback =
			new PhoneAuthProvider.OnVerificationStateChangedCallbacks()
			{
				@Override
				public void onVerificationCompleted(PhoneAuthCredential credential)
				{
					// SMS module might do automatic SMS verification
					activity.setPhoneAuthCredential(credential);
					// Both this and onCodeSent open the same "fragment_enter_code" step; this one
					// hands over a ready credential, the other the id that a typed code needs.
					activity.changeFragment("fragment_enter_code");
				}

				@Override
				public void onVerificationFailed(FirebaseException e)
				{
					// Phone number verification failed
					yesBtn.setEnabled(true);
					// Undoes what the Yes click changed, so the user can try again.
					yesBtn.setText(getString(R.string.yes));

					Toast.makeText(activity, "Verification failed. " +
							"Please, try again or email us for help.", Toast.LENGTH_LONG).show();
				}

				@Override
				public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken forceResendingToken)
				{
					// remember verificationId
					activity.setVerificationId(verificationId);
					activity.changeFragment("fragment_enter_code");
				}
			};
}
