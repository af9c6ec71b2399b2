// Stand-in (stubs/) for the Facebook login error, which is not rebuilt here.
package o0;

/**
 * Stand-in for Facebook's login error.
 */
public class s_2 extends RuntimeException {

    public s_2(String message) {
        super(message);
    }
}
