/*
 * Immutable holder for an activity's request code, result code and returned Intent. The
 * constructor takes the result code first and the request code last.
 */
package app.fragments;

import android.content.Intent;

public class ActivityResult {
   public final Intent data;
   public final int requestCode;
   public final int resultCode;

   public ActivityResult(int result_code, Intent data, int request_code) {
      super();
      resultCode = result_code;
      this.data = data;
      requestCode = request_code;
   }
}
