/*
 * Reads one value from a ProtoReader through DataRepository.VALUE_READER and turns parsing
 * failures into zzcq or zzck exceptions.
 */
package app.model2;

import com.google.android.gms.internal.mlkit_vision_object_detection_bundled.zzck;
import com.google.android.gms.internal.mlkit_vision_object_detection_bundled.zzcn;
import com.google.android.gms.internal.mlkit_vision_object_detection_bundled.zzcq;
import com.google.android.gms.internal.mlkit_vision_object_detection_bundled.zzeq;

import java.io.EOFException;
import java.io.IOException;

public final class ValueParser {
    public static ParsedValue parse(ProtoReader protoReader) throws zzcn {
        // isEmpty stays true only until beginValue returns. This separates input that ends before
        // any value, which is answered with PrefKeys.DEFAULT, from input that ends midway, which
        // is rethrown as zzcq.
        boolean isEmpty = true;
        try {
            protoReader.beginValue();
            isEmpty = false;
            return (ParsedValue) DataRepository.VALUE_READER.read(protoReader);
        } catch (EOFException e) {
            if (isEmpty) {
                return PrefKeys.DEFAULT;
            }
            throw new zzcq(e);
        } catch (zzeq e) {
            throw new zzcq(e);
        } catch (IOException e2) {
            throw new zzck(e2);
        } catch (NumberFormatException e3) {
            throw new zzcq(e3);
        }
    }
}
