/*
 * Single no-argument callback, usable as a lambda.
 */
package app.fragments;

public interface OnCompleteListener {
    void onComplete();
}
