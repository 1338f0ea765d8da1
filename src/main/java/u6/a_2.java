package u6;

import android.net.Uri;

import java.util.Map;

import t6.l_2;
import t6.q_2;
import t6.r_2;

public final class a_2 implements r_2 {
    @Override
    public l_2[] a(Uri uri, Map map) {
        return q_2.a(this, uri, map);
    }

    @Override
    public final l_2[] b() {
        return b_2.d();
    }
}
