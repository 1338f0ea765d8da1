/*
 * Single-method callback that passes an ActivityResult to onSelected.
 */
package app.fragments;

public interface SelectionListener {
    void onSelected(ActivityResult result);
}
