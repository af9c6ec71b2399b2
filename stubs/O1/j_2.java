// Stand-in (stubs/) for the Play services task, which is not rebuilt here.
package O1;

/**
 * Stand-in for a Play services task that has already ended, with a result or a failure.
 */
public class j_2 {
    private final Object result;
    private final Exception failure;

    public j_2(Object result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    // The result, or the failure when it is of the given class
    public <X extends Throwable> Object k(Class<X> failureType) throws X {
        if (failure == null) return result;
        if (failureType.isInstance(failure)) throw failureType.cast(failure);
        throw new IllegalStateException(failure);
    }
}
