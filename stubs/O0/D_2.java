// Stand-in (stubs/) for the Facebook login manager, which is not rebuilt here.
package O0;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collection;

import o0.n_2;
import o0.p_2;

/**
 * The login is an Intent started for REQUEST_CODE; whatever answers it returns ACCESS_TOKEN and EXPIRES extras.
 */
public class D_2 {
    public static final String ACTION_LOGIN = "O0.action.LOGIN";
    public static final int REQUEST_CODE = 4100;
    private static final D_2 INSTANCE = new D_2();

    public static D_2 i() {
        return INSTANCE;
    }

    // Logs out: this stand-in keeps no session, so there is nothing to clear.
    public void m() {
    }

    public void l(Activity activity, Collection<String> permissions) {
        Intent login = new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(login, REQUEST_CODE);
    }

    public void q(n_2 callbackManager, p_2 callback) {
        ((n_2.a_2) callbackManager).register(REQUEST_CODE, callback);
    }
}
