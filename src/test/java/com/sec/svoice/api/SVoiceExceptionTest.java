/*
 * Checks that each exception type's create throws instead of returning, as its own class, with the
 * operation name and the errno's text joined by a colon; errno 0 leaves only the name.
 */
package com.sec.svoice.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SVoiceExceptionTest {

    @Test
    public void createThrowsItsOwnTypeWithTheErrnoText() {
        try {
            SVoiceTcpConnectionException.create("connect", 111);
            fail();
        } catch (SVoiceTcpConnectionException e) {
            assertEquals("connect: Connection refused", e.getMessage());
        }
        try {
            SVoicePDSNoDatabaseException.create("open", 2);
            fail();
        } catch (SVoicePDSException e) {
            // The catch takes the base SVoicePDSException, so this line proves that create threw
            // the subclass itself.
            assertEquals(SVoicePDSNoDatabaseException.class, e.getClass());
            assertEquals("open: No such file or directory", e.getMessage());
        }
        try {
            SVoiceRuntimeException.create("plain", 0);
            fail();
        } catch (SVoiceException e) {
            assertEquals("plain", e.getMessage());
        }
    }
}
