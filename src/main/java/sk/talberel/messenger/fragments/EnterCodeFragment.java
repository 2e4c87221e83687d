/*
 * Handles the verification-code step of phone sign-in in a VerificationActivity host. If the
 * activity already holds a phone credential, the code entry is hidden and sign-in starts at once.
 * Otherwise the user types a code, which is combined with the activity's verification id into a
 * credential. signInWithPhoneAuthCredential is shared by both paths. On success it moves to
 * fragment_verification_complete; on failure it restores the verify button.
 */
package sk.talberel.messenger.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.VerificationActivity;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.Helper;

public class EnterCodeFragment extends Fragment {
    private VerificationActivity activity;
    /**
     * Kept as a field so the sign-in callback can restore the button after a failed attempt.
     */
    private Button verifyBtn;
    private AppPreferences preferences;

    public static EnterCodeFragment newInstance() {
        return new EnterCodeFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (!(context instanceof VerificationActivity)) {
            throw new ClassCastException(context.toString() + " must be instance of VerificationActivity");
        }

        this.activity = (VerificationActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.preferences = AppPreferences.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_enter_code, container, false);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final EditText codeNumber = view.findViewById(R.id.verification_code);
        codeNumber.requestFocus();
        this.verifyBtn = view.findViewById(R.id.verify);

        // A credential the activity already holds skips typing. The keyboard is closed and the
        // title shows progress while sign-in runs.
        PhoneAuthCredential phoneAuthCredential = this.activity.getPhoneAuthCredential();
        if (phoneAuthCredential == null) {
            Helper.showSoftKeyboard(this.activity);
        } else {
            Helper.hideSoftKeyboard(this.activity);
            TextView title = view.findViewById(R.id.title);
            title.setText("Processing, please wait...");
            view.findViewById(R.id.verification_wrap).setVisibility(View.GONE);

            signInWithPhoneAuthCredential(phoneAuthCredential);
        }

        this.verifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String verificationCode = codeNumber.getText().toString();
                // An empty code only shows a field error and sends no request.
                if (verificationCode.isEmpty()) {
                    codeNumber.setError(getString(R.string.verification_code_empty));
                } else {
                    String verificationId = activity.getVerificationId();
                    // Without a verification id no credential can be built, so only a toast is
                    // shown and the button stays enabled.
                    if (verificationId != null) {
                        // The button stays disabled until the sign-in callback reports, which
                        // blocks a second request.
                        verifyBtn.setText(R.string.please_wait);
                        verifyBtn.setEnabled(false);
                        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, verificationCode);
                        signInWithPhoneAuthCredential(credential);
                    } else {
                        Toast.makeText(activity, "Could not verify code. Please, try again or email us for help.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Passing the activity makes this an activity-scoped listener, which the Task API removes
        // when that activity stops.
        auth.signInWithCredential(credential).addOnCompleteListener(this.activity, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    Helper.hideSoftKeyboard(activity);
                    activity.changeFragment("fragment_verification_complete");
                } else {
                    // The button is restored on every failure. Only invalid credentials get a
                    // toast; other errors just re-enable the button.
                    verifyBtn.setText(R.string.next);
                    verifyBtn.setEnabled(true);
                    if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                        Toast.makeText(EnterCodeFragment.this.activity, "Invalid verification code!", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }
}
