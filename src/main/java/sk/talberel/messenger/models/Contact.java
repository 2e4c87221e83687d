package sk.talberel.messenger.models;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.talberel.messenger.helpers.AndroidApp;

/**
 * A person from the device's contacts, with the app's own data about them (registration, mute,
 * chat colour, public key) and, on the leaderboard, their most used messenger app and position.
 * It is serialized to JSON using snake_case keys.
 */
public class Contact {
    private int id;
    private String name;
    private String phoneNumber;
    private Uri photoUri;
    private int inviteSent;
    private int isRegistered;
    private int isMuted;
    private int chatColor;
    private String publicKey;
    private boolean verified;
    private App mostUsedApp;
    private int position;

    /**
     * The id is the device contact id (0 when the person is not in the device's contacts).
     */
    public Contact(int id, String name, String phoneNumber) {
        this.id = id;
        this.name = name;
        this.phoneNumber = phoneNumber;
    }

    /**
     * Writes id, name, phone_number and, when known, position and most_used_app; parse reads the
     * same keys back.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("name", name);
        jsonObject.put("phone_number", phoneNumber);
        if (position > 0) {
            jsonObject.put("position", position);
        }
        if (mostUsedApp != null) {
            jsonObject.put("most_used_app", mostUsedApp.toJSON());
        }
        return jsonObject;
    }

    public static JSONArray toJSONArray(ArrayList<Contact> contacts) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (Contact contact : contacts) {
            jsonArray.put(contact.toJSON());
        }
        return jsonArray;
    }

    public static ArrayList<Contact> parseArray(JSONArray jsonArray) throws JSONException {
        ArrayList<Contact> contacts = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            contacts.add(Contact.parse(jsonArray.getJSONObject(i)));
        }
        return contacts;
    }

    /**
     * Every key is optional: a missing id or position reads as 0, a missing name or number as "",
     * and a missing most_used_app leaves it null.
     */
    public static Contact parse(JSONObject jsonObject) throws JSONException {
        Contact contact = new Contact(
                jsonObject.optInt("id"),
                jsonObject.optString("name"),
                jsonObject.optString("phone_number")
        );
        contact.setPosition(jsonObject.optInt("position"));
        if (jsonObject.has("most_used_app")) {
            contact.setMostUsedApp(App.parse(jsonObject.getJSONObject("most_used_app")));
        }
        return contact;
    }

    public int getId() {
        return id;
    }

    /**
     * Never null; a contact without a name gives "".
     */
    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * The device contact's uri, from which the photo is read. Never null: without one set, it is
     * built from the id.
     */
    public Uri getPhotoUri() {
        if (photoUri == null) {
            return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        }
        return photoUri;
    }

    public void setPhotoUri(Uri photoUri) {
        this.photoUri = photoUri;
    }

    /**
     * The contact's photo from the device's contacts, or null when there is none.
     *
     * @param preferHighres the full-size photo rather than the thumbnail, when there is one
     */
    public Bitmap getPhoto(boolean preferHighres) {
        return loadPhoto(AndroidApp.getContext(), getPhotoUri(), preferHighres);
    }

    /**
     * The thumbnail cut to a circle, or null when there is no photo.
     */
    public Bitmap getCircularPhoto(Context context) {
        return toCircle(loadPhoto(context, getPhotoUri(), false));
    }

    public int getInviteSent() {
        return inviteSent;
    }

    public void setInviteSent(int inviteSent) {
        this.inviteSent = inviteSent;
    }

    public int getIsRegistered() {
        return isRegistered;
    }

    public void setIsRegistered(int isRegistered) {
        this.isRegistered = isRegistered;
    }

    public int getIsMuted() {
        return isMuted;
    }

    public void setIsMuted(int isMuted) {
        this.isMuted = isMuted;
    }

    public int getChatColor() {
        return chatColor;
    }

    public void setChatColor(int chatColor) {
        this.chatColor = chatColor;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public App getMostUsedApp() {
        return mostUsedApp;
    }

    public void setMostUsedApp(App mostUsedApp) {
        this.mostUsedApp = mostUsedApp;
    }

    /**
     * The place on the leaderboard, 0 when unknown.
     */
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Reads a device contact's photo; null when the contact or its photo is missing.
     */
    static Bitmap loadPhoto(Context context, Uri contactUri, boolean preferHighres) {
        if (context == null || contactUri == null) {
            return null;
        }
        try (InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(
                context.getContentResolver(), contactUri, preferHighres)) {
            return stream == null ? null : BitmapFactory.decodeStream(stream);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Cuts the centre square of the bitmap to a circle; null stays null.
     */
    static Bitmap toCircle(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }
}
