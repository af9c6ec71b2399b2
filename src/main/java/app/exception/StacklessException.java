package app.exception;

/**
 * Constructors never record a stack trace, because fillInStackTrace is overridden below.
 */
public abstract class StacklessException extends Exception{
    // True when running under Maven Surefire
    protected static final boolean testRunActive;
    protected static final StackTraceElement[] EMPTY_STACK_TRACE;

    static {
        testRunActive = System.getProperty("surefire.test.class.path") != null;
        // One shared zero-length array for subclasses to set as their trace.
        EMPTY_STACK_TRACE = new StackTraceElement[0];
    }

    // Suppression off, so a shared instance gathers no suppressed exceptions
    StacklessException(){
        super(null, null, false, true);
    }

    // Skips capturing a stack trace
    @Override
    public final synchronized Throwable fillInStackTrace(){
        return null;
    }

}
