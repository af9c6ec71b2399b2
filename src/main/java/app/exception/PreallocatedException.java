package app.exception;

/**
 * Built once with an empty stack trace and reused, so throwing it allocates nothing.
 */
public final class PreallocatedException extends StacklessException {
    private static final PreallocatedException INSTANCE;

    static {
        INSTANCE = new PreallocatedException();
        INSTANCE.setStackTrace(EMPTY_STACK_TRACE);
    }

    private PreallocatedException(){

    }

    // Shared instance, except under tests where each call gets a new one
    public static PreallocatedException getInstance(){
        if(testRunActive) return new PreallocatedException();
        else return INSTANCE;
    }
}
