// Stand-in for Firebase Auth (not the real library), written for this app's calls: signs in only
// with the code PhoneAuthProvider issued for the credential's verification id.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /**
     * Succeeds when the credential's code is the one issued for its verification id; the task
     * fails with FirebaseAuthInvalidCredentialsException otherwise.
     */
    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        // Checked at once, so the task is already complete; Firebase checks with its servers.
        String phoneNumber = PhoneAuthProvider.redeem(credential);
        if (phoneNumber == null) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_VERIFICATION_CODE", "The verification code is invalid."));
        }
        return Tasks.forResult(new AuthResult(phoneNumber));
    }
}
