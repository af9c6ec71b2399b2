// Stand-in (stubs/) for the advertising id client, which is not rebuilt here.
package i1;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for the advertising id client. There is no ad service here, so asking for the
 * id always fails as Play services being absent does.
 */
public final class a_2 {

    public static a_3 a(Context context) throws IOException, p1.j_2 {
        throw new p1.j_2("No advertising id service on this device");
    }

    public static final class a_3 {
        private final String id;

        a_3(String id) {
            this.id = id;
        }

        public String a() {
            return id;
        }
    }
}
