/*
 * Lets a fragment ask its host to switch fragments by type string.
 */
package sk.talberel.messenger.interfaces;

public interface OnFragmentInteractionListener {
    void changeFragment(String fragmentType);
}
