// Stand-in (stubs/) for the Play services API exception, which is not rebuilt here.
package q1;

/**
 * Stand-in for Play services' API exception: b() is its status code.
 */
public class b_2 extends Exception {
    private final int statusCode;

    public b_2(int statusCode) {
        super("Status code " + statusCode);
        this.statusCode = statusCode;
    }

    public int b() {
        return statusCode;
    }
}
