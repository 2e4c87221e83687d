package sk.talberel.messenger.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import sk.talberel.messenger.helpers.AndroidApp;

/**
 * What is shown for an address: the name and photo of the device contact with that number, or
 * just the address when there is none.
 */
public class ContactInfo {
    private String address;
    private String name;
    private Uri photoUri;

    public ContactInfo(String address) {
        this.address = address;
    }

    /**
     * @param photoUri the device contact's uri, or null when the address is no contact
     */
    public ContactInfo(String address, String name, Uri photoUri) {
        this.address = address;
        this.name = name;
        this.photoUri = photoUri;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Null when the address is no contact.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    /**
     * The contact's thumbnail, or null when there is none.
     */
    public Bitmap getPhoto() {
        return Contact.loadPhoto(AndroidApp.getContext(), photoUri, false);
    }

    /**
     * The thumbnail cut to a circle, or null when there is none.
     */
    public Bitmap getCircularPhoto(Context context) {
        return Contact.toCircle(Contact.loadPhoto(context, photoUri, false));
    }
}
