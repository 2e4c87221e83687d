/*
 * Reports a click on a contact by list position and boolean state.
 */
package sk.talberel.messenger.interfaces;

public interface OnContactClickListener {
    void onClick(int position, boolean state);
}
