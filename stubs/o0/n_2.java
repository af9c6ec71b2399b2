// Stand-in (stubs/) for the Facebook callback manager, which is not rebuilt here.
package o0;

import android.app.Activity;
import android.content.Intent;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import O0.F_2;

/**
 * Stand-in for Facebook's callback manager: hands the results of the requests it knows to
 * their callbacks and leaves the others alone.
 */
public interface n_2 {

    boolean a(int requestCode, int resultCode, Intent data);

    final class a_2 implements n_2 {
        private final Map<Integer, p_2> callbacks = new HashMap<>();

        public static n_2 a() {
            return new a_2();
        }

        public void register(int requestCode, p_2 callback) {
            callbacks.put(requestCode, callback);
        }

        @Override
        public boolean a(int requestCode, int resultCode, Intent data) {
            p_2 callback = callbacks.get(requestCode);
            if (callback == null) return false;
            if (resultCode != Activity.RESULT_OK) {
                callback.b();
            } else if (data == null || data.getStringExtra(F_2.ACCESS_TOKEN) == null || !data.hasExtra(F_2.EXPIRES)) {
                callback.c(new s_2("The login result holds no access token"));
            } else {
                Date expires = new Date(data.getLongExtra(F_2.EXPIRES, 0));
                callback.a(new F_2(new F_2.Token(data.getStringExtra(F_2.ACCESS_TOKEN), expires)));
            }
            return true;
        }
    }
}
