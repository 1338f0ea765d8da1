/*
 * Declares a single no-argument onFinished completion callback.
 */
package app.database;

public interface SymptomLogCallback {
    void onFinished();
}
