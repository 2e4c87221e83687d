/*
 * Describes one chat attachment that can come from a file in the app's files directory, an MMS
 * part or a download URL. The file, decoded bitmap and type are resolved lazily and cached on
 * first use, with the MMS part used only when no file name is set. toJSONArray turns a list into
 * JSON for sending, carrying either Base64 bytes or an already encrypted string.
 */
package sk.talberel.messenger.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.talberel.messenger.helpers.SmsMmsUtils;

public class Attachment {
    /**
     * Longest side, in pixels, that getScaledBitmap shrinks images to.
     */
    public static final int THUMB_SIZE = 480;
    public static final int MAX_IMAGE_SIZE = 960;
    public static final int JPEG_QUALITY = 75;
    /**
     * type starts undefined; getType(Context) tries to resolve it from the file or MMS part.
     */
    public static final int TYPE_UNDEFINED = -1;
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_VOICE = 2;

    private int messageId;
    private String fileName;
    private String filePath;
    private byte[] bytes;
    /**
     * When set, toJSONArray sends this string instead of bytes and marks the entry as encrypted.
     */
    private String encryptedBytes;
    private String extension;
    private File file;
    private Bitmap bitmap;
    private int type = TYPE_UNDEFINED;
    private String mmsPartId;
    private String downloadUrl;

    public Attachment() {}

    public Attachment(int messageId, String fileName, int type) {
        this.messageId = messageId;
        this.fileName = fileName;
        this.type = type;
    }

    public Attachment(int messageId, String fileName, String filePath, int type) {
        this.messageId = messageId;
        this.fileName = fileName;
        this.filePath = filePath;
        this.type = type;
    }

    public static JSONArray toJSONArray(ArrayList<Attachment> attachments) throws JSONException {
        JSONArray array = new JSONArray();
        for (Attachment attachment: attachments) {
            JSONObject object = new JSONObject();
            object.put("file_name", attachment.fileName);
            object.put("type", attachment.type);
            // Only file_name, type and the payload are written; message id, path and download URL
            // are left out.
            if (attachment.encryptedBytes == null) {
                // NO_WRAP yields the Base64 text as a single line without line breaks.
                object.put("bytes", Base64.encodeToString(attachment.bytes, Base64.NO_WRAP));
            } else {
                object.put("bytes", attachment.encryptedBytes);
                object.put("encrypted", true);
            }
            array.put(object);
        }
        return array;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public void setEncryptedBytes(String encryptedBytes) {
        this.encryptedBytes = encryptedBytes;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getExtension() {
        return this.extension;
    }

    public File getFile(Context context) {
        if (this.file == null) {
            // A null or empty name returns null and caches nothing, so a name set later is still
            // picked up; the file is not checked for existence.
            if (!TextUtils.isEmpty(this.fileName)) {
                this.file = new File(context.getFilesDir(), this.fileName);
            }
        }
        return file;
    }

    /**
     * Decodes from the local file when there is one, otherwise from the MMS part. When scaled is
     * true, only file images are scaled down to a thumbnail. The first result is cached whatever
     * value is passed later.
     */
    public Bitmap getBitmap(Context context, boolean scaled) {
        if (this.bitmap == null) {
            if (getFile(context) == null) {
                if (mmsPartId != null) {
                    this.bitmap = SmsMmsUtils.getMmsImage(context.getContentResolver(), mmsPartId);
                }
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // decodeFile returns null for a missing or unreadable file, leaving the cache
                // empty so the next call tries again.
                this.bitmap = BitmapFactory.decodeFile(file.getPath(), options);
                if (this.bitmap != null) {
                    if (scaled) {
                        // The scaled copy replaces the full-size bitmap in the cache.
                        this.bitmap = getScaledBitmap();
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Shrinks by the ratio of the longest side to THUMB_SIZE, keeping the aspect ratio: 1920x1080
     * gives ratio 4.0 and 480x270. Bitmaps whose longest side is at most 480 are returned
     * unchanged. Expects the bitmap field to be set.
     */
    private Bitmap getScaledBitmap() {
        int originalHeight = this.bitmap.getHeight();
        int originalWidth = this.bitmap.getWidth();
        int maxSize = Math.max(originalWidth, originalHeight);
        int newWidth;
        int newHeight;
        if (maxSize > THUMB_SIZE) {
            double ratio = (double) maxSize / (double) THUMB_SIZE;
            newWidth = (int) ((double) originalWidth / ratio);
            newHeight = (int) ((double) originalHeight / ratio);
            this.bitmap = Bitmap.createScaledBitmap(this.bitmap, newWidth, newHeight, false);
        }
        return this.bitmap;
    }

    /**
     * Returns the stored type without resolving it, so it can still be TYPE_UNDEFINED.
     */
    public int getType() {
        return type;
    }

    public boolean isVideo() {
        return type == TYPE_VIDEO;
    }

    public int getType(Context context) {
        if (this.type == TYPE_UNDEFINED) {
            if (getFile(context) == null) {
                if (mmsPartId != null) {
                    // An MMS part is assumed to be an image without checking its content.
                    this.type = TYPE_IMAGE;
                }
            } else {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // Only dimensions are read; they stay -1 when the file cannot be decoded, so the
                // type stays undefined and is checked again on the next call.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(this.getFile(context).getAbsolutePath(), options);
                if (options.outWidth != -1 && options.outHeight != -1) {
                    type = TYPE_IMAGE;
                }
            }
        }

        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMmsPartId() {
        return mmsPartId;
    }

    public void setMmsPartId(String mmsPartId) {
        this.mmsPartId = mmsPartId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getDownloadUrl() {
        // Falls back to joining filePath and fileName directly, for example dir/ and a.jpg give
        // dir/a.jpg.
        return downloadUrl == null ? filePath + fileName : downloadUrl;
    }
}
