import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 25: a server that hangs up, then one that never answers. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkTest extends Phone {
    @BeforeClass
    public static void up() throws Exception {
        start();
        post("BRAVO", 70, "mob", "", "nws", "0");
        key(SELECT);
        waitFor("Unregistered screen", () -> screenId() == 3, 5000);
        key(DOWN);
        key(SELECT);
        waitFor("login form", () -> form() == 21, 5000);
        fill("BRAVO", "pw");
        command("Done");
        waitFor("main menu", () -> screenId() == 1 && current() == TcMIDlet.screen, 5000);
    }

    /** Points the game's HTTP at a loopback socket that accepts, then hangs up or stays silent. */
    static AtomicInteger network(boolean hangUp) throws Exception {
        ServerSocket socket = new ServerSocket(0);
        AtomicInteger connections = new AtomicInteger();
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = socket.accept();
                    connections.incrementAndGet();
                    if (hangUp) {
                        s.close();
                    }
                }
            } catch (Exception e) {
                // test over
            }
        });
        t.setDaemon(true);
        t.start();
        System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        return connections;
    }

    @Test
    public void a_unreachableServerIsRetriedThenTheNetworkErrorShows() throws Exception {
        AtomicInteger connections = network(true);
        key(SELECT);
        waitFor("network error", () -> screenId() == 8, 20000);
        assertEquals("Error", get(screen(), "heading"));
        assertTrue(String.join(" ", (String[]) get(screen(), "lines")).startsWith("Network connection lost."));
        // four posts, each of which Java's HTTP client tries twice when the server hangs up
        assertEquals(8, connections.get());
        key(SELECT);
        waitFor("main menu", () -> screenId() == 1, 2000);
    }

    @Test
    public void b_aSilentServerTimesOutAfter90Seconds() throws Exception {
        network(false);
        key(SELECT);
        waitFor("waiting screen", () -> screenId() == 5, 5000);
        Thread.sleep(1000);
        assertEquals("still waiting", 5, screenId());
        MenuScreen.timeoutStart -= 90000;
        waitFor("time out", () -> screenId() == 8, 2000);
        assertEquals("Time Out!", get(screen(), "heading"));
    }
}
