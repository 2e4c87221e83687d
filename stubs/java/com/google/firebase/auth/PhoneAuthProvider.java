// Stand-in for Firebase Auth's phone sign-in (not the real library), written for this app's calls:
// each request issues a fresh random 6-digit code and texts it to the device's SMS inbox.
package com.google.firebase.auth;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    /**
     * Outstanding requests by verification id.
     */
    private static final Map<String, Issued> ISSUED = new HashMap<>();

    private static final class Issued {
        final String phoneNumber;
        final String code;

        Issued(String phoneNumber, String code) {
            this.phoneNumber = phoneNumber;
            this.code = code;
        }
    }

    /**
     * Lets a caller ask for the code again; the stand-in's verifyPhoneNumber does not take it.
     */
    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        /**
         * The code was retrieved without the user; this stand-in never does that.
         */
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    private PhoneAuthProvider() {
    }

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Texts a fresh code to the device's SMS inbox (sender: the app's label), then calls
     * onCodeSent on the main looper. A number that is not '+' and 7 to 15 digits gets
     * onVerificationFailed instead. The timeout is for automatic retrieval, which this stand-in
     * does not do.
     */
    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit,
                                  final Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if (phoneNumber == null || !phoneNumber.matches("\\+[0-9]{7,15}")) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                            "ERROR_INVALID_PHONE_NUMBER", "The phone number is not valid: " + phoneNumber));
                }
            });
            return;
        }
        final String verificationId = UUID.randomUUID().toString();
        final String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!sendSms(activity, code)) {
                    callbacks.onVerificationFailed(
                            new FirebaseException("The verification code could not be delivered."));
                    return;
                }
                synchronized (ISSUED) {
                    ISSUED.put(verificationId, new Issued(phoneNumber, code));
                }
                callbacks.onCodeSent(verificationId, new ForceResendingToken());
            }
        });
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code);
    }

    /**
     * Checks the credential against the code issued for its verification id. A match uses the id
     * up and returns the verified phone number; otherwise null.
     */
    static String redeem(PhoneAuthCredential credential) {
        if (credential == null || credential.getVerificationId() == null || credential.getSmsCode() == null) {
            return null;
        }
        synchronized (ISSUED) {
            Issued issued = ISSUED.get(credential.getVerificationId());
            if (issued == null) {
                return null;
            }
            if (!issued.code.equals(credential.getSmsCode())) {
                return null;
            }
            ISSUED.remove(credential.getVerificationId());
            return issued.phoneNumber;
        }
    }

    /**
     * Puts the code into the device's SMS inbox, as the text a sign-in service sends.
     */
    private static boolean sendSms(Activity activity, String code) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS,
                activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
        values.put(Telephony.Sms.BODY, code + " is your verification code.");
        values.put(Telephony.Sms.DATE, System.currentTimeMillis());
        values.put(Telephony.Sms.READ, 0);
        try {
            Uri row = activity.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
            return row != null;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
