package sk.talberel.messenger.models;

import sk.talberel.messenger.helpers.Helper;

/**
 * One conversation in the chat list: the address, its newest message, the stored contact if there
 * is one and the list's selection state.
 */
public class Chat {
    private String address;
    private ChatMessage lastMessage;
    private Contact contact;
    private ContactInfo contactInfo;
    private int chatColor;
    private boolean selected = false;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public ChatMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(ChatMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    /**
     * Null when the address has no stored contact.
     */
    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    /**
     * Never null: without one set, it is looked up in the device's contacts by the address.
     */
    public ContactInfo getContactInfo() {
        if (contactInfo == null) {
            contactInfo = Helper.getContactInfoByAddress(address);
        }
        return contactInfo;
    }

    public void setContactInfo(ContactInfo contactInfo) {
        this.contactInfo = contactInfo;
    }

    /**
     * 0 means no colour chosen.
     */
    public int getChatColor() {
        return chatColor;
    }

    public void setChatColor(int chatColor) {
        this.chatColor = chatColor;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
