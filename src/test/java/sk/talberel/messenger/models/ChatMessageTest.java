/*
 * Robolectric tests of ChatMessage: encrypting a body in toJSON for a public key and decrypting it
 * on the receiving side, E.164 normalising of addresses under the Slovak locale that setUp forces,
 * and the sticker marker kept inside the body. The received helper plays the receiving side by
 * rebuilding a message from the JSON and decrypting it.
 */
package sk.talberel.messenger.models;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import sk.talberel.messenger.TestDevice;
import sk.talberel.messenger.helpers.EncryptionUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ChatMessageTest {
    private Locale locale;

    @Before
    public void setUp() {
        locale = Locale.getDefault();
        Locale.setDefault(new Locale("sk", "SK"));
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /**
     * optString yields an empty string when encrypted_key is absent, so a message sent without a
     * key still goes through decryptBody, with an empty key.
     */
    private static ChatMessage received(JSONObject json) throws Exception {
        ChatMessage message = new ChatMessage();
        message.setBody(json.getString("body"));
        message.setEncryptedKey(json.optString("encrypted_key"));
        message.decryptBody();
        return message;
    }

    @Test
    public void messageEncryptedForThisDeviceDecryptsBack() throws Exception {
        ChatMessage sent = new ChatMessage(0, 0, 0, 0, "+421905123456", "Ahoj, čo robíš?", 1L, ChatMessage.TYPE_OUTBOX, 1);
        // Encrypting for this device's own key lets the same device decrypt, so one test covers
        // both ends of the exchange.
        sent.setPublicKey(EncryptionUtils.getDevicePublicKey());
        JSONObject json = sent.toJSON();
        // The body in the JSON must no longer contain the plaintext.
        assertFalse(json.getString("body").contains("Ahoj"));
        assertEquals("Ahoj, čo robíš?", received(json).getBody());

        // sent without a key, the body travels as it is
        ChatMessage plain = new ChatMessage(0, 0, 0, 0, "+421905123456", "plain", 1L, ChatMessage.TYPE_OUTBOX, 1);
        assertFalse(plain.toJSON().has("encrypted_key"));
        assertEquals("plain", plain.toJSON().getString("body"));
    }

    @Test
    public void messageEncryptedForAnotherDeviceStaysEncrypted() throws Exception {
        ChatMessage sent = new ChatMessage(0, 0, 0, 0, "+421905123456", "secret", 1L, ChatMessage.TYPE_OUTBOX, 1);
        // With another device's key this device cannot decrypt, and decryptBody leaves the body as
        // the ciphertext instead of failing.
        sent.setPublicKey(TestDevice.otherDevicePublicKey());
        JSONObject json = sent.toJSON();
        assertEquals(json.getString("body"), received(json).getBody());
    }

    @Test
    public void addressIsNormalisedToE164WhenValid() {
        ChatMessage message = new ChatMessage();
        message.setAddress("0905 123 456");
        assertEquals("+421905123456", message.getAddress());
        message.setAddress("+421 905 123 456");
        assertEquals("+421905123456", message.getAddress());
        // invalid or unparsable: only the whitespace goes
        message.setAddress("12 34");
        assertEquals("1234", message.getAddress());
        message.setAddress("Tele kom");
        assertEquals("Telekom", message.getAddress());
        // empty: ignored
        message.setAddress("");
        assertEquals("Telekom", message.getAddress());
    }

    @Test
    public void stickerMarkerGoesInFrontOfTheBodyAndComesOutAgain() {
        ChatMessage message = new ChatMessage();
        message.setBody("hi");
        message.setStickerBody("dog");
        // The key is wrapped as !s:key:e! in front of the body, and getStickerKey and getCleanBody
        // split it off again.
        assertEquals("!s:dog:e!hi", message.getBody());
        assertEquals("dog", message.getStickerKey());
        assertEquals("hi", message.getCleanBody());

        ChatMessage plain = new ChatMessage();
        plain.setBody("no sticker");
        // Without the marker there is no key, and the clean body is the whole body.
        assertNull(plain.getStickerKey());
        assertEquals("no sticker", plain.getCleanBody());
    }
}
