/*
 * Callback with one no-argument onComplete method.
 */
package app.database;

public interface CompletionListener {
  void onComplete();
}
