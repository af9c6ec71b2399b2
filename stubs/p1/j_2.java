// Stand-in (stubs/) for the Play services "not available" exception, which is not rebuilt here.
package p1;

/**
 * Stand-in for Play services' "not available" exception.
 */
public class j_2 extends Exception {

    public j_2(String message) {
        super(message);
    }
}
