package sk.talberel.messenger.helpers;

import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * End-to-end encryption of app messages. Each device has one RSA key pair, made on first use and
 * kept in the preferences; senders wrap a fresh AES key with the recipient's public key (see
 * ChatMessage.toJSON) and the recipient unwraps it with its private key.
 */
public class EncryptionUtils {
    private static final String PUBLIC_KEY = "rsa_public_key";
    private static final String PRIVATE_KEY = "rsa_private_key";
    private static final String RSA = "RSA/ECB/PKCS1Padding";
    private static final String AES = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    /**
     * This device's public key, Base64 of its X.509 encoding, as others pass it to getPublicKey.
     */
    public static String getDevicePublicKey() {
        // Called for its side effect: it makes and stores the pair on first use, so the key read
        // next is set.
        getKeyPair();
        return AppPreferences.getInstance().getString(PUBLIC_KEY);
    }

    /**
     * Reads a public key from Base64 of its X.509 encoding; null for an empty or invalid key.
     */
    public static PublicKey getPublicKey(String publicKey) {
        if (TextUtils.isEmpty(publicKey)) {
            return null;
        }
        try {
            // Malformed Base64 throws here and ends as null below.
            byte[] bytes = Base64.decode(publicKey, Base64.DEFAULT);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(bytes));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Encrypts with AES-CBC under a random IV; the result is Base64 (no line breaks) of the IV
     * followed by the ciphertext. Null on failure.
     */
    public static String encryptBytes(byte[] bytes, SecretKey secretKey) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV each call means the same text under the same key never gives the same
            // output.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(AES);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(bytes);

            // The layout is a 16-byte IV followed by the ciphertext, which decryptBytes splits at
            // IV_LENGTH. A 5-byte input pads to 16 bytes, giving 32 in total and 44 Base64
            // characters.
            byte[] result = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reverses encryptBytes: unwraps the AES key (Base64 of the RSA-encrypted key) with this
     * device's private key and decrypts the Base64 text given as bytes. Null on failure, e.g. when
     * the key was wrapped for another device.
     */
    public static byte[] decryptBytes(byte[] encryptedBytes, String encryptedKey) {
        // encryptedBytes is the Base64 text as bytes, not raw ciphertext.
        if (encryptedBytes == null || TextUtils.isEmpty(encryptedKey)) {
            return null;
        }
        try {
            Cipher rsa = Cipher.getInstance(RSA);
            // A key wrapped for another device fails to unwrap and ends as null. A failure inside
            // getKeyPair is caught the same way.
            rsa.init(Cipher.DECRYPT_MODE, getKeyPair().getPrivate());
            byte[] key = rsa.doFinal(Base64.decode(encryptedKey, Base64.DEFAULT));

            byte[] data = Base64.decode(encryptedBytes, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance(AES);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The device's key pair, read from the preferences, or made and stored there on first use.
     */
    private static synchronized KeyPair getKeyPair() {
        AppPreferences preferences = AppPreferences.getInstance();
        String publicKey = preferences.getString(PUBLIC_KEY);
        String privateKey = preferences.getString(PRIVATE_KEY);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // Both keys are needed. If only one is stored, a new pair replaces both.
            if (!TextUtils.isEmpty(publicKey) && !TextUtils.isEmpty(privateKey)) {
                PublicKey pub = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
                PrivateKey priv = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
                return new KeyPair(pub, priv);
            }

            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // A 2048-bit key wraps into 256 bytes and holds up to 245 bytes under PKCS#1 padding,
            // which is room for any AES key.
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();
            // NO_WRAP keeps each stored key on one line. DEFAULT decoding reads it back.
            preferences.setString(PUBLIC_KEY, Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP));
            preferences.setString(PRIVATE_KEY, Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.NO_WRAP));
            return keyPair;
        } catch (Exception e) {
            // Unchecked, so callers of getDevicePublicKey see it directly, while decryptBytes
            // turns it into null.
            throw new IllegalStateException("RSA key pair unavailable", e);
        }
    }
}
