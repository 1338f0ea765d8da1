/*
 * Callback that switches a loading indicator on or off.
 */
package app.database;

public interface LoadingListener {
    void setLoading(boolean loading);
}
