/*
 * Exercises the lobby with ALPHA on this phone, while BRAVO and CHARLIE act only through direct
 * server requests. It covers the player list and a profile, messages both ways, a declined invite
 * and one to a player who has gone, the friend search, and an accepted invite that starts a
 * battle. Methods run in name order, and each picks up on the screen the previous one left. alert
 * waits for the alert screen and for the kind of GameCanvas.queueHead.
 */
import static org.junit.Assert.*;

import java.util.List;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The player list, find a friend, messages and invites. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LobbyTest extends Phone {
    @BeforeClass
    public static void up() throws Exception {
        start();
        registerAndLogIn("ALPHA");
        registerOnServer("BRAVO");
        registerOnServer("CHARLIE");
    }

    /** ALPHA registers first, so the stand-in gives it player id 1. */
    static void alert(int kind) throws Exception {
        // Kinds used here: 20 for a message, 10 for an invite and 30 for a system message.
        waitFor("alert screen", () -> screenId() == 53 && GameCanvas.queueHead.kind == kind, 10000);
    }

    @Test
    public void a_playerListShowsNoPlayersThenRefreshesAndViewsAProfile() throws Exception {
        online(0);
        waitFor("player list", () -> screenId() == 51, 2000);
        // Clearing playerNames makes the screen treat the list as not yet received, so a SELECT
        // must leave it on 51. The next server answer fills in an empty array.
        GameCanvas.playerNames = null;
        screen().handleKey(SELECT);
        assertEquals("a key before the list has arrived", 51, screenId());
        waitFor("empty list", () -> GameCanvas.playerNames != null, 10000);
        assertEquals(0, GameCanvas.playerNames.length);
        // After request 15 from both players the list holds BRAVO then CHARLIE, and SELECT picks
        // the first entry.
        post("BRAVO", 15);
        post("CHARLIE", 15);
        waitFor("refreshed list", () -> GameCanvas.playerNames.length == 2, 10000);
        assertArrayEquals(new String[]{"BRAVO", "CHARLIE"}, GameCanvas.playerNames);
        key(SELECT);
        waitFor("player menu", () -> screenId() == 37, 2000);
        assertEquals("BRAVO", LobbyScreen.selectedName);
        choose(2);
        waitFor("profile", () -> screenId() == 42, 2000);
        assertArrayEquals(new String[]{"0", "1", "0", "0", "0", "0"}, LobbyScreen.selectedDetails);
        key(SELECT);
        waitFor("list", () -> screenId() == 51, 2000);
    }

    @Test
    public void b_messagesGoBothWaysAndTheReplyReachesTheSender() throws Exception {
        key(SELECT);
        waitFor("player menu", () -> screenId() == 37, 2000);
        choose(1);
        waitFor("message box", () -> current() instanceof MessageBox, 2000);
        assertEquals("To: BRAVO", ((TextBox) current()).getTitle());
        ((TextBox) current()).setString("hello bravo");
        command("Send");
        waitFor("sent", () -> poll("BRAVO", "", null).contains("node 20 1 ALPHA hello bravo"), 5000);

        // ALPHA's reply goes back to BRAVO's poll with the same prefix as the first message.
        post("BRAVO", 55, "msg", hexText("hi alpha"), "opl", "1");
        alert(20);
        assertEquals("BRAVO", GameCanvas.queueHead.senderName);
        assertEquals("hi alpha", GameCanvas.queueHead.text);
        key(SELECT);
        waitFor("reply box", () -> current() instanceof MessageBox, 2000);
        assertEquals("To: BRAVO", ((TextBox) current()).getTitle());
        ((TextBox) current()).setString("and back");
        command("Send");
        waitFor("reply arrives", () -> poll("BRAVO", "", null).contains("node 20 1 ALPHA and back"), 5000);
        key(RIGHT_SOFT);
        waitFor("back to the player menu", () -> screenId() == 37 && GameCanvas.queueHead == null, 2000);
    }

    @Test
    public void c_aDeclinedInviteSaysSorryAndAGoneInviteeGivesASystemMessage() throws Exception {
        // RIGHT_SOFT declines BRAVO's invite, which sends "Sorry, no thanks" back to BRAVO. After
        // BRAVO's request 59, inviting BRAVO (choose 0) gives the system message instead.
        post("BRAVO", 53, "gty", "10", "opl", "1");
        alert(10);
        key(RIGHT_SOFT);
        waitFor("sorry", () -> poll("BRAVO", "", null).contains("node 20 1 ALPHA Sorry, no thanks"), 5000);
        post("BRAVO", 59);
        waitFor("player menu", () -> screenId() == 37 && GameCanvas.queueHead == null, 2000);
        choose(0);
        alert(30);
        assertEquals("That player is no longer online.", GameCanvas.queueHead.text);
        key(SELECT);
        waitFor("request sent screen", () -> screenId() == 38 && GameCanvas.queueHead == null, 2000);
        key(SELECT);
        // BRAVO has left, so the refreshed list holds only CHARLIE.
        waitFor("list", () -> screenId() == 51 && GameCanvas.playerNames.length == 1, 10000);
        key(RIGHT_SOFT);
    }

    @Test
    public void d_findAFriendSearchesAndListsTheMatches() throws Exception {
        online(1);
        waitFor("search form", () -> form() == 24, 5000);
        ((javax.microedition.lcdui.TextField) get(current(), "nameField")).setString("CHAR");
        command("Done");
        waitFor("results", () -> screenId() == 40, 10000);
        assertEquals("1 match found", ((String[]) get(screen(), "items"))[0]);
        key(SELECT);
        waitFor("list", () -> screenId() == 51, 2000);
        assertArrayEquals(new String[]{"CHARLIE"}, GameCanvas.playerNames);
    }

    @Test
    public void e_joiningAnInviteLoadsTheBattleForBothPlayers() throws Exception {
        String invite = post("CHARLIE", 53, "gty", "10", "opl", "1").readBoolean() ? "sent" : "refused";
        assertEquals("sent", invite);
        alert(10);
        assertEquals("CHARLIE", GameCanvas.queueHead.senderName);
        // SELECT accepts CHARLIE's invite; CHARLIE's own poll must then contain a "game" line.
        key(SELECT);
        waitFor("loading screen", () -> screenId() == 10, 10000);
        assertEquals("CHARLIE", GameCanvas.opponentName);
        List<String> inviter = poll("CHARLIE", "", null);
        assertTrue(inviter.toString(), inviter.contains("game"));
        waitFor("battle", () -> screen() instanceof BattleCanvas, 15000);
    }
}
