/*
 * Lets a holder of recipe bundles be asked to reload.
 */
package app.fragments;

public interface RecipeBundleHolder<T> {

    void refresh();
}
