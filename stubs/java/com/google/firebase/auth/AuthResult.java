// Stand-in for Firebase Auth (not the real library), written for this app's calls.
package com.google.firebase.auth;

/**
 * The outcome of a successful sign-in: the phone number that was verified.
 */
public class AuthResult {
    private final String phoneNumber;

    AuthResult(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Not in Firebase, whose AuthResult gives the signed-in user instead.
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }
}
