/*
 * Checks how the game behaves when the server fails every post and when it never answers, after
 * setup has logged in as BRAVO. network starts a loopback socket served by a daemon thread and
 * points http.proxyPort at it, so the game's later posts go there instead of to the server Phone
 * started. Test a counts the posts the failing socket reads. Test b makes the silent wait expire
 * by moving MenuScreen.timeoutStart back.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A server that fails every post, then one that never answers. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkTest extends Phone {
    @BeforeClass
    public static void up() throws Exception {
        start();
        registerOnServer("BRAVO");
        openLoginForm();
        logInByForm("BRAVO", "pw");
    }

    /**
     * Points the game's HTTP at a loopback socket that reads each post and answers 500, or that
     * accepts and stays silent. Returns the number of posts it has read.
     */
    static AtomicInteger network(boolean failing) throws Exception {
        ServerSocket socket = new ServerSocket(0);
        AtomicInteger posts = new AtomicInteger();
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = socket.accept();
                    if (failing) {
                        DataInputStream in = new DataInputStream(s.getInputStream());
                        int length = 0;
                        // Reads header lines up to the blank one and keeps the Content-Length
                        // value; substring(15) drops the 15 characters of "content-length:".
                        for (String line; !(line = in.readLine()).isEmpty(); ) {
                            if (line.toLowerCase().startsWith("content-length:")) {
                                length = Integer.parseInt(line.substring(15).trim());
                            }
                        }
                        // The body is read in full before the count goes up and the 500 is sent,
                        // so each counted post is a complete request.
                        in.readFully(new byte[length]);
                        posts.incrementAndGet();
                        s.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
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
        return posts;
    }

    @Test
    public void a_aFailingServerIsRetriedThenTheNetworkErrorShows() throws Exception {
        AtomicInteger posts = network(true);
        key(SELECT);
        waitFor("network error", () -> screenId() == 8, 20000);
        assertEquals("Error", get(screen(), "heading"));
        assertTrue(String.join(" ", (String[]) get(screen(), "lines")).startsWith("Network connection lost."));
        // Four posts means the first attempt plus three retries before the error screen appears.
        assertEquals("the post and three retries", 4, posts.get());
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
        // Moves the start of the wait back by 90 seconds, so the timeout fires within the next two
        // seconds instead of after a real 90-second wait.
        MenuScreen.timeoutStart -= 90000;
        waitFor("time out", () -> screenId() == 8, 2000);
        assertEquals("Time Out!", get(screen(), "heading"));
    }
}
