/*
 * Fetches a received message's attachments over HTTP and writes each one to its file in app
 * storage, decrypting with the message's key when one is set. doInBackground goes through the
 * attachments in order. A failure on one attachment marks the whole result false but does not stop
 * the others. onPostExecute passes that single flag to the listener on the main thread.
 */
package sk.talberel.messenger.async;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import sk.talberel.messenger.helpers.EncryptionUtils;
import sk.talberel.messenger.interfaces.DownloadListener;
import sk.talberel.messenger.models.Attachment;
import sk.talberel.messenger.models.ChatMessage;

/**
 * Downloads each attachment of a received free message from its download URL into its file in the
 * app's files directory, decrypting it with the message's key when the message came encrypted.
 * The listener learns on the main thread whether every attachment was saved.
 */
public class DownloadAttachmentsAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private final Context context;
    private final ChatMessage message;
    private final DownloadListener listener;

    public DownloadAttachmentsAsyncTask(Context context, ChatMessage message, DownloadListener listener) {
        // Only the application context is kept, and it is used only to resolve each attachment's
        // file.
        this.context = context.getApplicationContext();
        this.message = message;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Stays true unless an attachment fails, so a message with no attachments reports success.
        boolean success = true;
        for (Attachment attachment : message.getAttachments()) {
            try {
                byte[] bytes = download(attachment.getDownloadUrl());
                // Without an encrypted key, the downloaded bytes are saved unchanged.
                if (!TextUtils.isEmpty(message.getEncryptedKey())) {
                    bytes = EncryptionUtils.decryptBytes(bytes, message.getEncryptedKey());
                }
                File file = attachment.getFile(context);
                // Null bytes come from a non-200 answer or from a failed decrypt. Either way
                // nothing is written and the result becomes false.
                if (bytes == null || file == null) {
                    success = false;
                    continue;
                }
                // Replaces any existing contents of the file.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(bytes);
                }
            } catch (Exception e) {
                // Any exception affects only this attachment; the loop goes on with the next one.
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onPostExecute(success);
        }
    }

    /**
     * @return the body of a 200 answer, or null
     */
    private static byte[] download(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200 returns null, which doInBackground counts as a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return out.toByteArray();
        } finally {
            // Runs on every path, including the early null return and exceptions from reading.
            connection.disconnect();
        }
    }
}
