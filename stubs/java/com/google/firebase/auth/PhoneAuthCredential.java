// Stand-in for Firebase Auth (not the real library), written for this app's calls.
package com.google.firebase.auth;

/**
 * A verification id with the code the user entered for it; made by PhoneAuthProvider.getCredential.
 */
public class PhoneAuthCredential {
    private final String verificationId;
    private final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }

    String getVerificationId() {
        return verificationId;
    }

    public String getSmsCode() {
        return smsCode;
    }
}
