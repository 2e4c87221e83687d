// Stand-in for Firebase Auth's phone sign-in (not the real library), written for this app's calls:
// each request issues a fresh random 6-digit code and delivers it to this app as an incoming SMS,
// the SMS_DELIVER broadcast Android sends the default SMS app.
package com.google.firebase.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;

import com.google.firebase.FirebaseException;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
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
     * Texts a fresh code to this app as an incoming SMS (sender: the app's label), then calls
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
        // Firebase's servers issue the id and send the text; here both are made locally, and the
        // code never expires.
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
     * Delivers the code as a sign-in service's text arrives: an SMS_DELIVER broadcast to this
     * app, carrying one GSM SMS-DELIVER PDU from the app's label.
     */
    private static boolean sendSms(Activity activity, String code) {
        String sender = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
        byte[] pdu = deliverPdu(sender, code + " is your verification code.");
        try {
            // Firebase texts the phone number itself; here only this app receives the message, so
            // nothing reaches that number.
            activity.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                    .setPackage(activity.getPackageName())
                    .putExtra("pdus", new Object[]{pdu})
                    .putExtra("format", "3gpp"));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * A GSM 03.40 SMS-DELIVER PDU without SMSC: alphanumeric sender, GSM 7-bit body, the current
     * time (UTC) as service centre time stamp. Only for ASCII letters, digits, space and period,
     * which the GSM default alphabet keeps at the same codes.
     */
    private static byte[] deliverPdu(String sender, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC
        pdu.write(0x04); // SMS-DELIVER, no more messages to send
        byte[] address = pack7(sender);
        pdu.write((sender.length() * 7 + 3) / 4); // address length in semi-octets
        pdu.write(0xD0); // alphanumeric address
        pdu.write(address, 0, address.length);
        pdu.write(0x00); // protocol identifier
        pdu.write(0x00); // GSM 7-bit default alphabet
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int[] stamp = {now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), 0};
        for (int field : stamp) {
            pdu.write((field % 10) << 4 | field / 10); // BCD, digits swapped
        }
        byte[] text = pack7(body);
        pdu.write(body.length()); // user data length in septets
        pdu.write(text, 0, text.length);
        return pdu.toByteArray();
    }

    /**
     * Packs the characters' 7-bit codes into octets, least significant bits first.
     */
    private static byte[] pack7(String text) {
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7;
            int septet = text.charAt(i) & 0x7F;
            packed[bit / 8] |= septet << (bit % 8);
            if (bit % 8 > 1) {
                packed[bit / 8 + 1] |= septet >> (8 - bit % 8);
            }
        }
        return packed;
    }
}
