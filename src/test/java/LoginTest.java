/*
 * Drives the login flow on the emulated phone for an account that registerOnServer creates before
 * any test runs, then checks a log out and a quit from the online menu. The tests run in name
 * order and share one running MIDlet, so each starts where the last one stopped: a ends on the
 * online menu, b on the main menu, and c returns to it.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Log in, log out and quitting from the online menu, for an account made elsewhere. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest extends Phone {
    @BeforeClass
    public static void up() throws Exception {
        start();
        registerOnServer("BRAVO");
    }

    /**
     * Fills the login form as BRAVO, then presses SELECT on the main menu that logInByForm ends
     * on, which goes on to the message of the day.
     */
    static void logIn(String password) throws Exception {
        logInByForm("BRAVO", password);
        key(SELECT);
    }

    @Test
    public void a_wrongPasswordGivesTheLoginErrorThenTheRightOneLogsIn() throws Exception {
        openLoginForm();
        logIn("wrong");
        waitFor("login error", () -> screenId() == 4 && get(screen(), "message") != null, 10000);
        assertTrue(((String) get(screen(), "message")).startsWith("Invalid username"));
        // DOWN then SELECT on the error screen lead back to the login form, which logInByForm
        // waits for before the second attempt.
        key(DOWN);
        key(SELECT);
        logIn("pw");
        waitFor("message of the day", () -> screenId() == 2, 10000);
        assertTrue(GameCanvas.alertText.startsWith("Welcome back, BRAVO"));
        assertEquals("BRAVO", GameCanvas.playerName);
        key(SELECT);
        onlineMenu();
    }

    @Test
    public void b_logOutLeavesTheOnlineListForTheMainMenu() throws Exception {
        online(7);
        waitFor("main menu", () -> screenId() == 1, 10000);
        registerOnServer("CHARLIE");
        post("CHARLIE", 15);
        DataInputStream list = post("CHARLIE", 51, "stm", "", "gid", "0");
        assertTrue(list.readBoolean());
        assertEquals(0, list.readInt());
    }

    @Test
    public void c_quitFromTheOnlineMenuAsksFirst() throws Exception {
        key(SELECT);
        waitFor("message of the day", () -> screenId() == 2, 10000);
        key(SELECT);
        onlineMenu();
        key(RIGHT_SOFT);
        waitFor("quit confirmation", () -> screenId() == 7, 2000);
        key(RIGHT_SOFT);
        waitFor("main menu", () -> screenId() == 1, 2000);
    }
}
