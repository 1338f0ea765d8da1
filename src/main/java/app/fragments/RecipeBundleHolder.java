package app.fragments;

/**
 * Type parameter is unused by the single method.
 */
public interface RecipeBundleHolder<t> {

    void refresh();
}
