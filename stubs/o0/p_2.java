// Stand-in (stubs/) for the Facebook login callback, which is not rebuilt here.
package o0;

/**
 * Stand-in for Facebook's login callback: a(result) on success, b() on cancel, c(error).
 */
public interface p_2 {

    void a(Object result);

    void b();

    void c(s_2 error);
}
