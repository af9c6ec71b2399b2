/*
 * Checks that PreallocatedException.getInstance returns a new object on every call and that this
 * object carries an empty stack trace.
 */
package app.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class PreallocatedExceptionTest {

    @Test
    public void newStacklessInstanceEachCallUnderSurefire() {
        PreallocatedException first = PreallocatedException.getInstance();
        assertNotSame(first, PreallocatedException.getInstance());
        assertEquals(0, first.getStackTrace().length);
    }
}
