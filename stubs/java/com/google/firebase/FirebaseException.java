// Stand-in for Firebase's FirebaseException (not the real library), written for this app's calls.
package com.google.firebase;

/**
 * Base of the errors the Firebase stand-ins report.
 */
public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
