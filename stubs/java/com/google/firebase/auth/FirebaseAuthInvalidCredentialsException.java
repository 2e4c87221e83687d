// Stand-in for Firebase Auth (not the real library), written for this app's calls.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/**
 * A malformed phone number, or a verification code that does not match (or whose verification
 * id is unknown or used up).
 */
public class FirebaseAuthInvalidCredentialsException extends FirebaseException {
    private final String errorCode;

    public FirebaseAuthInvalidCredentialsException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
