/*
 * Reads MMS messages from the platform MMS content provider and turns them into ChatMessage
 * models. getChatMessageFromMmsCursor walks the part rows of one message. Text/plain parts become
 * the body, read inline or through getMmsText. Image parts become Attachment objects that hold
 * only the part id, and their pixels are fetched later through getMmsImage. The sender comes from
 * getAddressNumber, first by a msg_id filtered query and then by a projected query on the same
 * addr URI.
 */
package sk.talberel.messenger.helpers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Arrays;

import sk.talberel.messenger.models.Attachment;
import sk.talberel.messenger.models.ChatMessage;

public class SmsMmsUtils {

  public static final String MMS_PART_URI = "content://mms/part";
  /**
   * Exact MIME strings matched against a part's ct column; parts of any other type, such as video
   * or audio, are ignored.
   */
  public static final String[] IMAGE_TYPES = new String[] {
          "image/jpeg",
          "image/jpg",
          "image/png",
          "image/bmp",
          "image/gif"
  };

  public static ChatMessage getChatMessageFromMmsCursor(ContentResolver contentResolver, int mmsId) {
    ChatMessage message = new ChatMessage();
    message.setMmsId(mmsId);

    // Parts belong to a message through their mid column, so this selects every part of mmsId.
    String selectionPart = "mid=" + mmsId;
    Uri uri = Uri.parse(MMS_PART_URI);
    Cursor cursor = contentResolver.query(uri, null,
            selectionPart, null, null);
    if (cursor != null && cursor.moveToFirst()) {
      do {
        String partId = cursor.getString(cursor.getColumnIndex("_id"));
        String type = cursor.getString(cursor.getColumnIndex("ct"));
        // The content type is compared case-sensitively; a part with a null content type is skipped.
        if ("text/plain".equals(type)) {
          String data = cursor.getString(cursor.getColumnIndex("_data"));
          String body;
          // A null _data means the text is stored inline in the text column; otherwise the content
          // is read as a stream from the part URI.
          if (data == null) {
            body = cursor.getString(cursor.getColumnIndex("text"));
          } else {
            body = getMmsText(contentResolver, partId);
          }
          message.setBody(body);
        } else if (Arrays.asList(IMAGE_TYPES).contains(type)) {
          Attachment attachment = new Attachment();
          // No bytes are loaded here; Attachment.getBitmap later decodes the part by this id.
          attachment.setMmsPartId(partId);
          attachment.setType(Attachment.TYPE_IMAGE);
          message.addAttachment(attachment);
        }
      } while (cursor.moveToNext());
    }
    if (cursor != null) {
      cursor.close();
    }
    String address = null;
    // Any exception from either lookup is swallowed, leaving the address null.
    try {
      address = getAddressNumber(contentResolver, mmsId, false);
      if (address == null) {
        address = getAddressNumber(contentResolver, mmsId, true);
      }
    } catch (Exception e) {}

    message.setAddress(address);
    return message;
  }

  /**
   * Joins all lines of a part with "\n" line breaks. For "a\r\nb" it returns "a\nb". A read
   * error returns whatever was read before it, or an empty string.
   */
  public static String getMmsText(ContentResolver contentResolver, String id){
    Uri partURI = Uri.parse("content://mms/part/" + id);
    InputStream is = null;
    StringBuilder sb = new StringBuilder();
    try {
      is =contentResolver.openInputStream(partURI);
      // openInputStream can return null, and then the empty builder yields an empty string.
      if (is != null) {
        InputStreamReader isr = new InputStreamReader(is, "UTF-8");
        BufferedReader reader = new BufferedReader(isr);
        String line = reader.readLine();
        while (line != null) {
          sb.append(line);
          line= reader.readLine();
          if (line != null) {
            sb.append('\n');
          }
        }
      }
    } catch (IOException e) {}
    finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {}
      }
    }
    return sb.toString();
  }

  public static Bitmap getMmsImage(ContentResolver contentResolver, String id) {
    Uri partURI = Uri.parse("content://mms/part/" + id);
    InputStream is = null;
    Bitmap bitmap = null;
    try {
      is = contentResolver.openInputStream(partURI);
      // A stream that is not a decodable image makes decodeStream return null, which is returned
      // as is.
      bitmap = BitmapFactory.decodeStream(is);
    } catch (IOException e) {}
    finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {}
      }
    }
    return bitmap;
  }

  public static String getAddressNumber(ContentResolver contentResolver, int mmsId, boolean isQuery) {
    String selection;
    Uri uriAddress;
    String addr = null;
    if (isQuery) {
      String[] projection = new String[] {
              "address",
              "contact_id",
              "charset",
              "type"
      };

      Uri.Builder builder = Uri.parse("content://mms").buildUpon();

      builder.appendPath(String.valueOf(mmsId)).appendPath("addr");

      // 137 is the MMS "From" address type
      selection = "type=137";
      Cursor cursor = contentResolver.query(builder.build(), projection, selection, null, null);


      if (cursor != null && cursor.moveToFirst()) {
        // Only the first matching row is used, even if its address is null.
        addr = cursor.getString(0);
      }
      if (cursor != null) {
        cursor.close();
      }
    } else {

      // The id is passed as a string so MessageFormat does not format it as a number with grouping
      // separators, for example 1234 as 1,234.
      selection = MessageFormat.format("type={0} AND msg_id={1}", 137, String.valueOf(mmsId));

      uriAddress = Uri.parse(MessageFormat.format("content://mms/{0}/addr", String.valueOf(mmsId)));

      String[] cols = { "address" };

      Cursor cur = contentResolver.query(uriAddress, cols, selection, null, null);


      // Rows are scanned until the first non-null address.
      if (cur != null && cur.moveToFirst()) {
        do {
          String value = cur.getString(cur.getColumnIndex("address"));

          if (value != null) {
            addr = value;
            break;
          }
        } while (cur.moveToNext());
      }
      if (cur != null) {
        cur.close();
      }
      return addr;
    }
    return addr;
  }

}
