/*
 * Static register and unregister hooks taking a breath-test callback; both method bodies are
 * empty.
 */
package app.dialogs;

public final class BreathTestCallbacksKt {
   public static void registerListener(CancelledBreathTestDialog.BreathTestCallback callback) {
   }

   public static void unregisterListener(CancelledBreathTestDialog.BreathTestCallback callback) {
   }
}
