package com.caltavio.qgc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Robolectric's class loader, as in the other tests: the JVM loads Srt's library only once. */
@RunWith(RobolectricTestRunner.class)
public class SrtTest {
    @Test
    public void openFailsOnClosedPortOrWrongPassphraseAndConnectsWithTheRightOne()
            throws Exception {
        final String pass = "0123456789abcdef";
        final int port;
        try (SrtServer server = SrtServer.start(pass)) {
            port = server.port();
            // libsrt refuses a passphrase under 10 characters; the listener refuses another one.
            assertEquals(-1, Srt.open("127.0.0.1", port, "live", "short"));
            assertEquals(-1, Srt.open("127.0.0.1", port, "live", "fedcba9876543210"));
            final int socket = Srt.open("127.0.0.1", port, "live", pass);
            assertTrue(socket >= 0);
            assertTrue(Srt.roundTripMillis(socket) >= 0);
            Srt.close(socket);
        }
        assertEquals(-1, Srt.open("127.0.0.1", port, "live", ""));
    }
}
