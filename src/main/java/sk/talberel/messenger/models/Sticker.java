/*
 * Represents a chat sticker in two forms. One is a full catalogue entry parsed from JSON, with
 * name, image and sound file names, key, position and premium flag. The other is a light
 * key/lastMessage pair that can be written back to JSON. The image bitmap, sound URI and media
 * player are loaded lazily from the app's files directory and cached on the instance, so only the
 * first getter call touches disk. getStickerByKey rebuilds the whole catalogue from the cached
 * "stickers" preference on every call and falls back to a placeholder when the key is absent.
 */
package sk.talberel.messenger.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.talberel.messenger.api.Config;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.AppPreferences;

public class Sticker {
    private String name;
    private String image;
    /**
     * Decoded bitmap cache: null until getImageFile decodes the file or setImageFile supplies a
     * bitmap.
     */
    private Bitmap imageFile;
    private String sound;
    private MediaPlayer soundFile;
    private String key;
    private String lastMessage;
    /**
     * Ordering weight from the catalogue; within the same premium group a higher value sorts
     * earlier.
     */
    private int position;
    private boolean isPremium;
    private Uri soundFileUri;

    /**
     * Used only by getStickerByKey to build the placeholder, which has no name, image or sound.
     */
    private Sticker() {

    }
    public Sticker(String key, String lastMessage) {
        this.key = key;
        this.lastMessage = lastMessage;
    }

    /**
     * is_premium is an int flag: exactly 1 means premium, and any other value, such as 0, 2 or -1,
     * means free.
     */
    public Sticker(String name, String image, String sound, String key, int position, int is_premium) {
        this.name = name;
        this.image = image;
        this.sound = sound;
        this.key = key;
        this.position = position;
        isPremium = is_premium == 1 ? true : false;
    }

    public Bitmap getImageFile() {

        // Decoding happens once per instance. If the file is missing, the IOException is swallowed
        // and null is returned, and the next call tries again.
        if (imageFile == null) {
            try {
                Context context = AndroidApp.getContext();
                // image is a file name relative to the app's private files directory, the same
                // value getImageUrl appends to the server path.
                File file = new File(context.getFilesDir(), this.image);
                FileInputStream inputStream = new FileInputStream(file);
                imageFile = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            } catch (IOException e) {
            }
        }
        return imageFile;
    }

    public MediaPlayer getSoundFile() {
        // MediaPlayer.create returns null when it cannot prepare the sound; in that case nothing
        // is cached and the next call tries again.
        if (soundFile == null) {

            soundFile = MediaPlayer.create(AndroidApp.getContext(), getSoundFileUri());
        }
        return soundFile;
    }

    public Uri getSoundFileUri() {
        if (soundFileUri == null) {
            Context context = AndroidApp.getContext();
            File file = new File(context.getFilesDir(), this.sound);
            // setReadable(true, false) grants read permission to all users, not only the owner.
            file.setReadable(true, false);
            // The URI is built from the absolute path and cached, so the permission change above
            // runs only on the first call.
            soundFileUri = Uri.parse(file.getAbsolutePath());
        }
        return soundFileUri;
    }

    public String getImageUrl() {
        if (image == null) {
            return null;
        }
        // For example, image "cat.png" gives getUploadsUrl() + "uploads/stickers/images/cat.png",
        // so getUploadsUrl() is expected to end with a slash.
        return Config.getUploadsUrl() + "uploads/stickers/images/"+image;
    }
    public String getSoundUrl() {
        if (sound == null) {
            return null;
        }
        return Config.getUploadsUrl() + "uploads/stickers/sounds/"+sound;
    }

    /**
     * Parses the stored list afresh on each call and scans it linearly. If the key does not match,
     * the argument is null, or the stored JSON fails to parse, the placeholder below is returned.
     */
    public static Sticker getStickerByKey(String key) {
        try {
            JSONArray receivedStickers = AppPreferences.getInstance().getJSONArray("stickers");
            ArrayList<Sticker> stickers = Sticker.parseArray(receivedStickers);
            for (Sticker sticker : stickers) {
                if (sticker.getKey().equals(key)) {
                    return sticker;
                }
            }
        } catch (JSONException e) {
        }
        Sticker defaultSticker = new Sticker();
        defaultSticker.setKey("default");
        // nextInt(2) yields 0 or 1, so the placeholder image is drawable tap_to_download_0 or
        // tap_to_download_1.
        int random = new Random().nextInt(2);
        int resourceId = AndroidApp.getContext().getResources().getIdentifier("tap_to_download_"+random, "drawable", AndroidApp.getContext().getPackageName());
        defaultSticker.setImageFile(BitmapFactory.decodeResource(AndroidApp.getContext().getResources(), resourceId));
        return defaultSticker;
    }

    public static Sticker parseLastMessage(JSONObject json) throws JSONException {
        // Both fields are required; a missing "key" or "lastMessage" throws JSONException.
        return new Sticker(json.getString("key"), json.getString("lastMessage"));
    }
    public static ArrayList<Sticker> parseLastMessageArray(JSONArray jsonArray) throws JSONException {
        ArrayList<Sticker> stickers = new ArrayList<>();
        for(int i = 0; i < jsonArray.length(); i++) {
            stickers.add(Sticker.parseLastMessage(jsonArray.getJSONObject(i)));
        }
        return stickers;
    }
    /**
     * Writes only key and lastMessage, which parseLastMessageArray reads back; name, image, sound,
     * position and premium data are not kept.
     */
    public static JSONArray toJSONArray(ArrayList<Sticker> stickers) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (Sticker sticker: stickers) {
            JSONObject json = new JSONObject();
            json.put("key", sticker.getKey());
            json.put("lastMessage", sticker.getLastMessage());
            jsonArray.put(json);
        }
        return jsonArray;
    }

    /**
     * position is optional and defaults to 0. A missing name, image, sound, key or is_premium
     * throws and aborts the whole parseArray call.
     */
    public static Sticker parse(JSONObject json) throws JSONException {
        return new Sticker(
                json.getString("name"),
                json.getString("image"),
                json.getString("sound"),
                json.getString("key"),
                json.optInt("position", 0),
                json.getInt("is_premium"));
    }

    public static ArrayList<Sticker> parseArray(JSONArray jsonArray) throws JSONException {
        ArrayList<Sticker> stickers = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.getJSONObject(i);
            stickers.add(Sticker.parse(json));
        }
        // sort non-premium first
        Collections.sort(stickers, (a, b) -> {
            // Gives -1 when only b is premium, putting a first. Example: free stickers at
            // positions 2 and 5 and a premium one at 9 come out as 5, 2, 9.
            int result = (a.isPremium == b.isPremium) ? 0 : (b.isPremium ? -1 : 1);
            if (result != 0)
                return result;
            //sort by position DESC
            return b.position - a.position;
        });

        return stickers;
    }

    /**
     * True only when there is no active subscription and either stickers were never downloaded or
     * the last download is more than a day old.
     */
    public static boolean needToUnlock() {
        AppPreferences preferences = AppPreferences.getInstance();
        // 1000*60*60*24 = 86,400,000 ms, one day. It fits in an int before being added to the long
        // timestamp.
        long allowedTime = preferences.getLong("last_stickers_downloaded") + (1000 * 60 * 60 * 24);
        return !preferences.getBoolean("subscription_active") && (!preferences.getBoolean("stickers_downloaded") || allowedTime < System.currentTimeMillis());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
    public void setImageFile(Bitmap bitmap) {
        this.imageFile = bitmap;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public int getPosition() {
        return position;
    }

    public boolean isPremium() {
        return isPremium;
    }

    public void setPremium(boolean premium) {
        isPremium = premium;
    }
}
