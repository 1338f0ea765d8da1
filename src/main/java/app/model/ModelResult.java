/*
 * Carries a named model with its numeric results and can pass through a Parcel. Only the name and
 * the results map are written, so a ModelResult read back from a Parcel has a null model.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import evaluation.BreathResult;

public class ModelResult implements Parcelable {
   public ModelResult(String name, BreathResult model, Map<String, Number> results) {
       this.name = name;
       this.model = model;
       this.results = results;
   }

   public String name;
   public Map<String, Number> results;
   public BreathResult model;

   public static final Parcelable.Creator<ModelResult> CREATOR =
           new Parcelable.Creator<ModelResult>() {
               public ModelResult createFromParcel(Parcel in) {
                   return new ModelResult(in);
               }
               public ModelResult[] newArray(int size) {
                   return new ModelResult[size];
               }
           };

   @Override
   public int describeContents() {
       return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
       out.writeString(this.name);
       // The size goes first so the reading constructor knows how many key and value pairs follow;
       // both sides must keep this order.
       out.writeInt(results.size());
       for(String key : results.keySet()) {
           out.writeString(key);
           out.writeValue(results.get(key));
       }
   }

   protected ModelResult(Parcel in) {
       name = in.readString();
       int count = in.readInt();
       results = new HashMap<>();
       for(int i = 0; i < count; ++i) {
           String key = in.readString();
           // writeValue records each number's type, so a Long such as was_download comes back as a
           // Long.
           Number value = (Number)in.readValue(Number.class.getClassLoader());
           results.put(key, value);
       }
   }
}
