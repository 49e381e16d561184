/*
 * Gives every subclass test its own KidServer, started before and stopped after each test, plus a
 * polling helper for results produced off the test thread.
 */
package tw.com.belbevex.whereismybaby_child;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.KidServer;

/** Starts the server stand-in for each test; waits for what an AsyncTask does. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    KidServer server;

    @Before
    public void startServer() throws IOException {
        server = new KidServer().start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 400 times every 25 ms, about ten seconds in all, idling the main looper each
        // round so posted results run; the final assertion fails the test on timeout.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
