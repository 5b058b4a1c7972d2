/*
 * JUnit tests that drive the running MIDlet through its account screens with simulated keys and
 * commands, checking screen ids, form ids and GameCanvas statics after each step. The methods run
 * in name order because each one starts where the previous one left the phone: a_ registers ALPHA
 * and walks on past the message of the day, and b_ to f_ each open one online menu entry by index
 * and leave it with the right soft key or a command. Server-side data, such as the taken name and
 * ALPHA's mech record, is set up and read back directly through registerOnServer and post.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Registration, the profile, mech and weapon screens, top-up info and How to play from the
 * online menu, for a player who registers here.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest extends Phone {
    /**
     * start runs once for the class, so every test shares one phone session and its state.
     */
    @BeforeClass
    public static void up() throws Exception {
        start();
    }

    /**
     * The displayable shown before submitting is kept so the wait ends only on a new Alert, not on
     * one left by an earlier call. a_ reuses one signup form for three checks, so each alert has
     * to be told apart by identity. The alert is not dismissed here; its text is returned for
     * comparison.
     */
    static String alertAfter(Displayable form, String name, String password) throws Exception {
        Displayable before = current();
        fill(form, name, password);
        command(form, "Done");
        waitFor("alert", () -> current() instanceof Alert && current() != before, 5000);
        return ((Alert) current()).getString();
    }

    @Test
    public void a_registerRefusesBadEntriesAndATakenNameThenSucceeds() throws Exception {
        // Registering TAKEN first makes the later signup as "taken" collide with an existing name,
        // since entries are upper-cased ("alpha" becomes ALPHA below).
        registerOnServer("TAKEN");
        key(SELECT);
        waitFor("Unregistered screen", () -> screenId() == 3, 5000);
        // Page 13 is a second intro into the same signup form. Back from that form must return to
        // the Unregistered canvas itself, not to the intro.
        TcMIDlet.midlet.showPage(13);
        waitFor("the other intro", () -> form() == 13, 5000);
        command("Next");
        waitFor("signup form from the other intro", () -> form() == 20, 5000);
        command("Back");
        waitFor("Unregistered screen again", () -> screenId() == 3 && current() == TcMIDlet.screen, 5000);
        key(SELECT);
        waitFor("registration intro", () -> form() == 25, 5000);
        command("Next");
        waitFor("signup form", () -> form() == 20, 5000);
        Displayable signup = current();
        assertEquals("name, password and mobile fields", 3, ((javax.microedition.lcdui.Form) signup).size());
        // Each case breaks one rule while the other field stays valid, so every alert can come
        // from only one check.
        assertEquals("Please enter a name.", alertAfter(signup, "", "pw"));
        assertEquals("Enter a valid password.", alertAfter(signup, "ALPHA", ""));
        assertEquals("Only letters and numbers are allowed in the name.", alertAfter(signup, "AL PHA", "pw"));

        fill(signup, "taken", "pw");
        command(signup, "Done");
        // This refusal waits longer than the local checks because it needs a server round trip.
        waitFor("server's error", () -> current() instanceof Alert && ((Alert) current()).getString().contains("taken"), 10000);
        dismiss();
        // After dismissal a new form instance is shown, so the no-form overloads of fill and
        // command below act on whatever is current.
        waitFor("form again", () -> form() == 20 && current() != signup, 5000);

        fill("alpha", "pw");
        command("Done");
        // Success also stores the upper-cased name and clears firstRun, as the assertions check.
        waitFor("success dialog", () -> screenId() == 8, 10000);
        assertEquals("Welcome", get(screen(), "heading"));
        assertEquals("ALPHA", GameCanvas.playerName);
        assertFalse(GameCanvas.firstRun);
        // Three SELECTs pass the welcome dialog, the main menu and the message of the day, leaving
        // the phone where online(2) in b_ expects it.
        key(SELECT);
        waitFor("main menu", () -> screenId() == 1, 5000);
        key(SELECT);
        waitFor("message of the day", () -> screenId() == 2, 10000);
        key(SELECT);
    }

    @Test
    public void b_profileShowsNameLevelScoreCreditsAndMech() throws Exception {
        online(2);
        waitFor("profile", () -> screen() instanceof MechSelectScreen && screenId() == 17, 5000);
        assertEquals("SNIPER", get(screen(), "subtitle"));
        assertEquals("mech image from the server", 128, ((javax.microedition.lcdui.Image) get(screen(), "image")).getWidth());
        assertEquals("ALPHA", GameCanvas.playerName);
        assertEquals(1, GameCanvas.level);
        assertEquals(0, GameCanvas.score);
        // A fresh registration starts at level 1, score 0 and 1000 credits.
        assertEquals(1000, GameCanvas.credits);
        key(RIGHT_SOFT);
    }

    @Test
    public void c_changeMechSendsTheChoiceAndTheProfileShowsIt() throws Exception {
        online(3);
        waitFor("select mech", () -> screenId() == 19, 5000);
        // Two RIGHT presses from SNIPER reach BLASTER, which must be stored as mechType 2 after
        // SELECT.
        key(RIGHT);
        key(RIGHT);
        assertEquals("BLASTER", get(screen(), "subtitle"));
        key(SELECT);
        waitFor("profile", () -> screenId() == 17, 10000);
        assertEquals("BLASTER", get(screen(), "subtitle"));
        assertEquals(2, GameCanvas.mechType);
        // The server's record is read directly to prove the choice was sent: after the success
        // flag come three ints and one string, then the name and a field that starts with the mech
        // type, here "2,".
        DataInputStream list = post("TAKEN", 51, "stm", "ALPHA", "gid", "0");
        assertTrue(list.readBoolean());
        list.readInt();
        list.readInt();
        list.readInt();
        list.readUTF();
        assertEquals("ALPHA", list.readUTF());
        assertTrue(list.readUTF().startsWith("2,"));
        key(RIGHT_SOFT);
    }

    @Test
    public void d_weaponInfoBrowsesTheFiveWeapons() throws Exception {
        online(4);
        waitFor("ion cannon", () -> screenId() == 25 && "ION CANNON".equals(get(screen(), "subtitle")), 5000);
        key(RIGHT);
        waitFor("scout", () -> "SCOUT".equals(get(screen(), "subtitle")), 2000);
        assertEquals("Reveals unexplored", ((String[]) get(screen(), "lines"))[0]);
        // Two UP presses from SCOUT, the second entry, step back past the first and wrap to LAMBDA
        // DRIVER, the last of the five.
        key(UP);
        key(UP);
        waitFor("wraps to lambda driver", () -> "LAMBDA DRIVER".equals(get(screen(), "subtitle")), 2000);
        key(RIGHT_SOFT);
    }

    @Test
    public void e_howToPlayFromTheOnlineMenuReturnsThere() throws Exception {
        online(5);
        waitFor("how to play", () -> screenId() == 22, 2000);
        key(RIGHT_SOFT);
        waitFor("online menu", () -> screen() instanceof LobbyScreen && screenId() == 12, 2000);
        // The flag must be cleared once How to play closes back to the online menu.
        assertFalse(GameCanvas.returnPending);
    }

    @Test
    public void f_topUpInfoShowsTheServersUnpaidAnswer() throws Exception {
        online(6);
        // The form's text comes from the server, hence the longer wait.
        waitFor("top up form", () -> form() == 23, 10000);
        String text = ((StringItem) ((javax.microedition.lcdui.Form) current()).get(0)).getText();
        assertTrue(text, text.contains("No payment"));
        command("Done");
        // Checking current() == TcMIDlet.screen confirms the canvas is displayed again, not only
        // that its id is 12.
        waitFor("online menu", () -> screenId() == 12 && current() == TcMIDlet.screen, 5000);
    }
}
