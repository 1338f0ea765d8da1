/*
 * Provides the ExoPlayer ExtractorsFactory whose no-argument method returns the array built by
 * b_2.d(); the URI-and-headers overload hands off to the interface default.
 */
package u6;

import android.net.Uri;

import java.util.List;
import java.util.Map;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;

public final class a_2 implements ExtractorsFactory {
    @Override
    public Extractor[] createExtractors(Uri uri, Map<String, List<String>> map) {
        // ExoPlayer's default for this overload ignores the URI and headers and calls
        // createExtractors(), so it also ends at b_2.d().
        return ExtractorsFactory.super.createExtractors(uri, map);
    }

    @Override
    public final Extractor[] createExtractors() {
        return b_2.d();
    }
}
