/*
 * Models one chat message with ids for the message, SMS and MMS rows, an address, a body, a type
 * code and optional attachments, and turns it into JSON for sending. A body may start with a
 * sticker key wrapped between STICKER_START and STICKER_END. getStickerKey pulls that key out and
 * getCleanBody strips it. Once setPublicKey has given a key, toJSON makes a new AES key, wraps it
 * with that public key, and encrypts the body and each attachment with the AES key. decryptBody
 * reverses the body step using the stored encrypted key, and setAddress turns valid phone numbers
 * into E.164 form.
 */
package sk.talberel.messenger.models;

import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.File;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

import sk.talberel.messenger.helpers.EncryptionUtils;
import sk.talberel.messenger.helpers.Helper;

public class ChatMessage {

    /**
     * Codes kept in the type field. isSent counts both TYPE_SENT and TYPE_ALL as sent.
     */
    public static final int TYPE_ALL    = 0;
    public static final int TYPE_INBOX  = 1;
    public static final int TYPE_SENT   = 2;
    public static final int TYPE_DRAFT  = 3;
    public static final int TYPE_OUTBOX = 4;
    public static final int TYPE_FAILED = 5;
    public static final int TYPE_QUEUED = 6;

    /**
     * Marker pair that setStickerBody puts around a sticker key at the front of the body.
     */
    public static final String STICKER_START = "!s:";
    public static final String STICKER_END = ":e!";

    /**
     * Group 2 is the key. For example, "!s:cat:e!hi" gives "cat", and getCleanBody leaves "hi".
     * The middle group is greedy, so two markers in one body match from the first "!s:" to the
     * last ":e!".
     */
    public static final String REGEX = "(!s:)(.*)(:e!)";

    /**
     * Zero means no id. isSms treats a messageId of 0 as SMS, and isMms treats any mmsId above 0
     * as MMS.
     */
    private int id = 0;
    private int messageId = 0;
    private int smsId = 0;
    private int mmsId = 0;
    private String body = "";
    private long date = 0;
    /**
     * 1 means read, as isRead checks; any other value reads as unread.
     */
    private int isRead;
    private String address;
    private int type;
    /**
     * When set on the argument of equals, the comparison always returns false.
     */
    private boolean mutedChanged = false;
    /**
     * Filled lazily by getSticker from the sticker key.
     */
    private Sticker sticker;
    private String stickerKey;
    /**
     * A non-null key switches toJSON to encrypted output. createSecretKey then fills secretKey and
     * encryptedKey.
     */
    private PublicKey publicKey;
    private String encryptedKey;
    private SecretKey secretKey;
    private ArrayList<Attachment> attachments = new ArrayList<>();

    public ChatMessage() {
    }

    /**
     * date is unboxed into the long field, so a null date throws here.
     */
    public ChatMessage(int id, int messageId, int smsId, int mmsId, String address,
                       String body, Long date, int type, int isRead) {
        this.id = id;
        this.messageId = messageId;
        this.smsId = smsId;
        this.mmsId = mmsId;
        this.address = address;
        this.body = body;
        this.date = date;
        this.type = type;
        this.isRead = isRead;
    }

    /**
     * With no public key, the body goes out as plain text. With one, each call creates a new AES
     * key, so two calls give different encrypted_key values and overwrite the stored encryptedKey.
     * The attachment objects themselves receive their encrypted bytes.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonData = new JSONObject();

        jsonData.put("id", id);
        jsonData.put("address", address);

        if (publicKey == null) {
            jsonData.put("body", body);
        } else {
            // encrypt with a fresh AES key, which is sent wrapped by the recipient's public key
            createSecretKey();
            jsonData.put("encrypted_key", encryptedKey);

            // An empty body is sent as is, not encrypted, so a message with only attachments
            // carries an empty body.
            if (body.isEmpty()) {
                jsonData.put("body", body);
            } else {
                // getBytes uses the platform's default charset. decryptBody turns bytes back into
                // text the same way.
                String encryptedBody = EncryptionUtils.encryptBytes(body.getBytes(), secretKey);
                if (encryptedBody == null) {
                    throw new JSONException("Message body could not be encrypted");
                }
                jsonData.put("body", encryptedBody);
            }
        }

        jsonData.put("date", date);

        // With no attachments, the "attachments" key is left out entirely.
        if (attachments.size() > 0) {
            if (publicKey != null) {
                for (Attachment attachment : attachments) {
                    String encryptedBytes = EncryptionUtils.encryptBytes(attachment.getBytes(), secretKey);
                    if (encryptedBytes == null) {
                        throw new JSONException("Attachment could not be encrypted");
                    }
                    attachment.setEncryptedBytes(encryptedBytes);
                }
            }

            // Runs after the loop, so each attachment already holds its encrypted bytes when the
            // array is built.
            jsonData.put("attachments", Attachment.toJSONArray(attachments));
        }

        return jsonData;
    }

    /**
     * Compares the body, sent state, all three row ids and the address. id and date are not
     * compared.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChatMessage)) {
            return false;
        }

        ChatMessage message = (ChatMessage) o;

        return message.getBody().equals(this.getBody())
                && message.isSent() == this.isSent()
                && message.getSmsId() == this.smsId
                && message.getMmsId() == this.mmsId
                && message.getMessageId() == this.messageId
                && message.getAddress().equals(this.address)
                && !message.isMutedChanged();
    }

    /**
     * Formats today's date and the message date with the same day pattern and year pattern to pick
     * a format. A message from today shows as "HH:mm". One from earlier this year shows the day
     * and short month name, such as "dd. MMM HH:mm". Older ones add the year.
     */
    public String getFormattedDate(){
        String dayPattern = "dd.MM.yyyy";
        String yearPattern = "yyyy";

        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTimeInMillis(System.currentTimeMillis());

        String today = DateFormat.format(dayPattern, cal).toString();
        String currentYear = DateFormat.format(yearPattern, cal).toString();

        // The same Calendar is reused, so both dates are read in the default time zone.
        cal.setTimeInMillis(this.date);
        String smsDay = DateFormat.format(dayPattern, cal).toString();
        String smsYear = DateFormat.format(yearPattern, cal).toString();

        String dateTime;

        if (smsDay.equals(today)){
            // Today, show only time
            dateTime = DateFormat.format("HH:mm", cal).toString();
        } else if(smsYear.equals(currentYear)){
            // Same year, show date without year
            dateTime = new SimpleDateFormat("dd. MMM HH:mm", Locale.getDefault()).format(this.date);
        } else {
            // Different year, show date with year
            dateTime = new SimpleDateFormat("dd. MMM yyyy HH:mm", Locale.getDefault()).format(this.date);
        }

        return dateTime;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Null or empty input leaves the address unchanged. Otherwise whitespace is removed first. If
     * libphonenumber parses the number with the default locale's country as region and finds it
     * valid, it is stored in E.164 form, with a leading "+" and the country code in front.
     */
    public void setAddress(String address) {
        if (TextUtils.isEmpty(address)) {
            return;
        }

        this.address = address.replaceAll("\\s+", "");

        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        String region = Locale.getDefault().getCountry();

        try {
            Phonenumber.PhoneNumber parsedNumber = phoneNumberUtil.parse(address, region);

            if (phoneNumberUtil.isValidNumber(parsedNumber)){
                this.address = phoneNumberUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
            }
        } catch (NumberParseException e) {
            // Unparsable number - keep the address without whitespace
        }
    }

    /**
     * Never returns null; a null body reads as "".
     */
    public String getBody() {
        return this.body == null ? "" : this.body;
    }

    /**
     * Removes the sticker marker and its key. Null and empty bodies both give "".
     */
    public String getCleanBody() {
        if (TextUtils.isEmpty(body)){
            return "";
        }

        return this.body.replaceAll(REGEX, "");
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Puts the marker in front of the current body. For example, key "cat" with body "hi" gives
     * "!s:cat:e!hi". A stickerKey already cached is not reset.
     */
    public void setStickerBody(String stickerKey) {
        this.body = STICKER_START + stickerKey + STICKER_END + this.body;
    }

    public Long getDate() {
        return this.date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public boolean isRead() {
        return isRead == 1;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIsRead() {
        return isRead;
    }

    /**
     * ChatMessage is SMS if messageId is 0
     * @return boolean
     */
    public boolean isSms(){
        // A messageId of 0 counts as SMS even when mmsId is set, so isSms and isMms can both be
        // true.
        return messageId == 0;
    }

    /**
     * ChatMessage is MMS is mmsId > 0
     * @return boolean
     */
    public boolean isMms(){
        return mmsId > 0;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public int getMmsId() {
        return mmsId;
    }

    public void setMmsId(int mmsId) {
        this.mmsId = mmsId;
    }

    public int getSmsId() {
        return smsId;
    }

    public void setSmsId(int smsId) {
        this.smsId = smsId;
    }

    public Sticker getSticker() {
        // The cached sticker stays null when there is no key or the lookup finds nothing, and the
        // lookup runs again on the next call.
        if (sticker == null && getStickerKey() != null) {
            sticker = Sticker.getStickerByKey(stickerKey);
        }

        return sticker;
    }

    public boolean isMutedChanged() {
        return mutedChanged;
    }

    public void setMutedChanged(boolean mutedChanged) {
        this.mutedChanged = mutedChanged;
    }

    public void setPublicKey(String publicKey) {
        // What EncryptionUtils returns here decides whether toJSON encrypts.
        this.publicKey = EncryptionUtils.getPublicKey(publicKey);
    }

    public void setEncryptedKey(String encryptedKey) {
        this.encryptedKey = encryptedKey;
    }

    public String getEncryptedKey() {
        return encryptedKey;
    }

    public String getStickerKey() {
        // The cache only fills on a match, so a body without a marker is searched again on each
        // call. A null body makes the matcher throw; the exception is caught and the key is left
        // null.
        if (stickerKey == null) {
            try {
                Pattern pattern = Pattern.compile(REGEX);
                Matcher matcher = pattern.matcher(body);
                if (matcher.find()) {
                    stickerKey = matcher.group(2);
                }
            } catch (Exception ignored) {
            }
        }

        return stickerKey;
    }

    public boolean isSent(){
        return (type == TYPE_SENT || type == TYPE_ALL);
    }

    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    public void addAttachment(Attachment attachment) {
        this.attachments.add(attachment);
    }

    /**
     * Adds to the existing list rather than replacing it. Each file's name is the last path
     * segment of its absolute path, and its contents are read through Helper.fileToBytes.
     */
    public void setAttachments(ArrayList<File> files) {
        for (File file : files) {
            String filePath = file.getAbsolutePath();
            Uri fileUri = Uri.parse(filePath);
            Attachment attachment = new Attachment();
            attachment.setFileName(fileUri.getLastPathSegment());
            attachment.setBytes(Helper.fileToBytes(new File(filePath)));
            this.attachments.add(attachment);
        }
    }

    /**
     * Makes a 128-bit AES key and encrypts its raw bytes with RSA PKCS#1 v1.5 padding under
     * publicKey. The result is stored as Base64 with DEFAULT flags, which adds line breaks. Both
     * fields are set only after every step succeeds; on an exception they keep their earlier
     * values.
     */
    private void createSecretKey() {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(128);
            SecretKey key = keyGenerator.generateKey();

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encryptedBytes = cipher.doFinal(key.getEncoded());

            this.secretKey = key;
            this.encryptedKey = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs encryptedKey set first, for example through setEncryptedKey. If decryptBytes returns
     * null, the body keeps the encoded text.
     */
    public void decryptBody() {
        if (TextUtils.isEmpty(body)) {
            return;
        }

        byte[] bytes = EncryptionUtils.decryptBytes(body.getBytes(), encryptedKey);

        if (bytes != null) {
            body = new String(bytes);
        }
    }
}
