/*
 * Plays two battles between ALPHA on this phone and BRAVO, whose side is driven only by requests
 * posted to the server. The tests must run in name order and share the static game: ALPHA moves
 * and lands a critical hit, BRAVO's turn is replayed, a scout is fired, a second hit wins, a
 * rematch is accepted and then lost by self-destruct, and a last rematch is declined. record
 * builds BRAVO's action records in the binary layout the game reads, while bravoPollsATurn decodes
 * the turn ALPHA sent. state, message and fire wait on or drive BattleCanvas fields between key
 * presses.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles and rematches, one game after the other: ALPHA here against BRAVO, the other phone.
 * The stand-in starts ALPHA on cell (2, 2) and BRAVO on (13, 13), both SNIPERs (1500 health,
 * move range 10).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends Phone {
    /**
     * Holds the current BattleCanvas across tests. A rematch creates a new instance, which i_
     * detects by identity and stores here.
     */
    static BattleCanvas game;

    @BeforeClass
    public static void up() throws Exception {
        start();
        registerAndLogIn("ALPHA");
        registerOnServer("BRAVO");
        // LobbyTest makes a player appear in ALPHA's list with this same request 15, so a_ expects
        // exactly one entry, BRAVO.
        post("BRAVO", 15);
    }

    /** An action record as BattleCanvas.saveState writes it, from BRAVO's side. */
    static String record(int bravoHealth, int alphaHealth, int type, int... rest) throws Exception {
        // Layout: BRAVO's health, ALPHA's health and the type byte. A move (type 0) then has a
        // count and the ints; a shot (type 1) has the ints and a false flag. Ten -1 ints close the
        // record. Example: record(400, 1175, 0, 13, 13, 13, 12, 13, 13) is 4+4+1+4+24+40 = 77
        // bytes, sent as hex text.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(bravoHealth);
        out.writeInt(alphaHealth);
        out.writeByte(type);
        if (type == 0) {
            out.writeInt(rest.length);
        }
        for (int value : rest) {
            out.writeInt(value);
        }
        if (type == 1) {
            out.writeBoolean(false);
        }
        for (int i = 0; i < 10; i++) {
            out.writeInt(-1);
        }
        return GameCanvas.toHex(bytes.toByteArray());
    }

    /** BRAVO's poll for ALPHA's turn: the two action records, or null when none is there. */
    static DataInputStream[] bravoPollsATurn() throws Exception {
        // A false flag means no turn is waiting. Otherwise two length-prefixed byte blocks follow,
        // and each is wrapped in its own stream so d_ can skip to single fields.
        DataInputStream in = post("BRAVO", 2, "gid", "0", "tnn", "0");
        if (!in.readBoolean()) {
            return null;
        }
        DataInputStream[] records = new DataInputStream[2];
        for (int i = 0; i < 2; i++) {
            byte[] record = new byte[in.readInt()];
            in.readFully(record);
            records[i] = new DataInputStream(new ByteArrayInputStream(record));
        }
        return records;
    }

    static void state(int mode, int state) throws Exception {
        // Mode and state are tested in one condition, so the wait ends only when both match at the
        // same check.
        waitFor("mode " + mode + " state " + state, () -> game.mode == mode && game.state == state, 30000);
    }

    static void message(String text) throws Exception {
        waitFor("message " + text, () -> text.equals(game.messageLine1), 30000);
    }

    /** Fire mode with the weapon in slot w, fired when the power bar stands at this power. */
    static void fire(int w, int power) throws Exception {
        // UP is pressed until the menu reaches entry 0, so this works for either action of a turn.
        // In state (10, 15) UP cycles weapons to slot w. SELECT is pressed only when the power bar
        // equals power, which makes the shot's strength repeatable: 70 gives the critical hits in
        // d_ and h_.
        while (game.menuIndex != 0) {
            key(UP);
        }
        key(SELECT);
        state(10, 15);
        while (game.weaponIndex != w) {
            key(UP);
        }
        waitFor("power " + power, () -> BattleCanvas.localUnit.power == power, 10000);
        key(SELECT);
    }

    static void gameOverThenResults() throws Exception {
        // Game over waits for any key before showing the results screen, 41.
        waitFor("any key", () -> BattleCanvas.awaitingKey, 30000);
        key(SELECT);
        waitFor("results", () -> screenId() == 41, 10000);
    }

    @Test
    public void a_battleStartLoadsBothSidesThenShowsTheMapAndYouStart() throws Exception {
        online(0);
        waitFor("list", () -> screenId() == 51 && GameCanvas.playerNames.length == 1, 10000);
        key(SELECT);
        waitFor("player menu", () -> screenId() == 37, 2000);
        choose(0);
        waitFor("request sent", () -> screenId() == 38, 5000);
        String[] invite = new String[1];
        waitFor("the invite at BRAVO", () -> {
            for (String line : poll("BRAVO", "", null)) {
                // The invite reaches BRAVO as "node 10 1 ALPHA <game id>"; substring(16) cuts the
                // 16-character prefix, and BRAVO joins by posting request 54 with that id.
                if (line.startsWith("node 10 1 ALPHA ")) {
                    invite[0] = line.substring(16);
                }
            }
            return invite[0] != null;
        }, 10000);
        assertTrue(post("BRAVO", 54, "gid", invite[0]).readBoolean());
        waitFor("loading screen", () -> screenId() == 10, 10000);
        assertEquals("BRAVO", GameCanvas.opponentName);
        assertEquals(0, GameCanvas.opponentMechType);
        waitFor("battle", () -> screen() instanceof BattleCanvas, 15000);
        game = BattleCanvas.instance;
        // The board is 16 by 16, which is why c_ indexes tintMap as y * 16 + x.
        assertArrayEquals(new byte[]{16, 16}, GameCanvas.boardSize);
        assertEquals(0, game.mode);
        message("You\nStart");
        state(10, 14);
        assertEquals(2, BattleCanvas.localUnit.cellX);
        assertEquals(13, BattleCanvas.opponent.cellY);
    }

    @Test
    public void b_mapAndFreeScrollAndRecentre() throws Exception {
        key(LEFT_SOFT);
        state(10, 12);
        // One RIGHT and one DOWN each move the map camera by 32 from 0. Key 48, the '0' key code,
        // puts cameraX back to 0.
        key(RIGHT);
        key(DOWN);
        assertEquals(32, BattleCanvas.cameraX);
        assertEquals(32, BattleCanvas.cameraY);
        key(48);
        assertEquals(0, BattleCanvas.cameraX);
        key(RIGHT_SOFT);
        state(10, 13);
        key(UP);
        state(10, 12);
        key(SELECT);
        state(10, 14);
    }

    @Test
    public void c_moveWalksThePathWithinReachAndSpotsTheEnemy() throws Exception {
        // DOWN selects the move entry. Four RIGHT/DOWN pairs take the cursor from (2, 2) to (6,
        // 6), eight steps within the move range of 10.
        key(DOWN);
        key(SELECT);
        state(10, 16);
        for (int i = 0; i < 4; i++) {
            key(RIGHT);
            key(DOWN);
        }
        assertEquals(6, game.cursorX);
        assertEquals(6, game.cursorY);
        key(SELECT);
        message("Enemy\nSpotted");
        assertEquals(6, BattleCanvas.localUnit.cellX);
        assertEquals(6, BattleCanvas.localUnit.cellY);
        // Index 13 * 16 + 13 = 221 is BRAVO's cell.
        assertEquals("opponent shown on the minimap", 0, BattleCanvas.tintMap[13 * 16 + 13] % 5);
        waitFor("second action", () -> game.state == 14 && game.actionIndex == 1, 20000);
    }

    @Test
    public void d_fireHitsCriticallyAndBothActionsGoToTheOpponent() throws Exception {
        // BRAVO drops from 1500 to 1000 health, a damage of 500, which the shot record below also
        // carries.
        fire(0, 70);
        message("Critical\nHitB");
        assertEquals(1000, BattleCanvas.opponent.health);
        state(30, 31);
        // ALPHA's records start with two health ints; the move's type byte follows them. For the
        // shot, the second int is BRAVO's health, 1000, and three ints after the type byte comes
        // the damage, 500.
        DataInputStream[] turn = bravoPollsATurn();
        turn[0].skipBytes(8);
        assertEquals("a move", 0, turn[0].readByte());
        turn[1].skipBytes(4);
        assertEquals(1000, turn[1].readInt());
        assertEquals("a shot", 1, turn[1].readByte());
        turn[1].skipBytes(12);
        assertEquals("damage dealt", 500, turn[1].readInt());
    }

    @Test
    public void e_chatInBattleGoesToTheOpponentAndComesBack() throws Exception {
        state(30, 34);
        key(SELECT);
        state(30, 35);
        key(SELECT);
        waitFor("message box", () -> current() instanceof MessageBox, 2000);
        assertEquals("To: BRAVO", ((TextBox) current()).getTitle());
        ((TextBox) current()).setString("good shot?");
        command("Send");
        DataInputStream[] poll = new DataInputStream[1];
        waitFor("the message at BRAVO", () -> {
            poll[0] = post("BRAVO", 2, "gid", "0", "tnn", "0");
            // During BRAVO's turn the poll returns a false flag followed by a short count of
            // messages; with 1, the stream then holds an int, the sender's name and the text.
            return !poll[0].readBoolean() && poll[0].readShort() == 1;
        }, 5000);
        DataInputStream in = poll[0];
        assertEquals(1, in.readInt());
        assertEquals("ALPHA", in.readUTF());
        assertEquals("good shot?", in.readUTF());

        post("BRAVO", 23, "gid", "0", "msg", hexText("not bad"));
        // BRAVO's reply shows in state 33 from altQueueHead; RIGHT_SOFT dismisses it, returns to
        // state 34 and empties the queue.
        state(30, 33);
        assertEquals("BRAVO", GameCanvas.altQueueHead.senderName);
        assertEquals("not bad", GameCanvas.altQueueHead.text);
        key(RIGHT_SOFT);
        state(30, 34);
        assertNull(GameCanvas.altQueueHead);
    }

    @Test
    public void f_theOpponentsTurnIsReplayedWithItsShotAndMove() throws Exception {
        // BRAVO's turn is a shot record and then a move record, both giving BRAVO 400 and ALPHA
        // 1175. ALPHA's health is applied in state 44 before BRAVO's in 45. The path goes from
        // (13, 13) to (13, 12) and back, so the wait for cellY 12 and the final 13 both check the
        // walk.
        post("BRAVO", 1, "gid", "0", "tnn", "0",
                "mv1", record(400, 1175, 1, 1, 100, 225, 325, 600),
                "mv2", record(400, 1175, 0, 13, 13, 13, 12, 13, 13));
        message("Damage");
        state(40, 44);
        assertEquals(1175, BattleCanvas.localUnit.health);
        state(40, 45);
        assertEquals(400, BattleCanvas.opponent.health);
        waitFor("the opponent walks", () -> BattleCanvas.opponent.cellY == 12, 20000);
        message("Your\nTurn");
        state(10, 14);
        assertEquals(13, BattleCanvas.opponent.cellY);
    }

    @Test
    public void g_aScoutRevealsTheEnemyAndMarksTheMap() throws Exception {
        // Slot 1 is the scout; fired at power 40 it marks cell (10, 10) and leaves four scouts.
        fire(1, 40);
        message("Enemy\nSpotted");
        assertArrayEquals(new int[]{10, 10}, new int[]{BattleCanvas.scoutMarkers[0], BattleCanvas.scoutMarkers[1]});
        assertEquals("scouts left", 4, Mech.slotCounts[1]);
        waitFor("second action", () -> game.state == 14 && game.actionIndex == 1, 20000);
    }

    @Test
    public void h_destroyingTheOpponentWinsAndTheResultsShowTheStats() throws Exception {
        // Result code 10 is the win here, and 40 the loss in j_. Waiting for turnSent at the
        // current turn makes sure the final turn reached the server before leaving the battle.
        fire(0, 70);
        waitFor("explodes", () -> BattleCanvas.opponent.state == Mech.STATE_EXPLODING, 20000);
        message("YOU\nWINB");
        assertEquals(10, game.resultCode);
        waitFor("last turn sent", () -> game.turnSent[game.turnNumber], 10000);
        gameOverThenResults();
        assertEquals("wins", 1, GameCanvas.wins);
        assertEquals("score", 100, GameCanvas.score);
        assertTrue(GameCanvas.gameTime.matches("\\d+:\\d\\d"));
    }

    @Test
    public void i_rematchAskedByBothStartsANewGameWhereTheOpponentStarts() throws Exception {
        // RIGHT_SOFT on the results asks for a rematch. BRAVO answers request 57 with rem=1 and
        // gets byte 20 back; k_ sends rem=0 and gets 30.
        key(RIGHT_SOFT);
        waitFor("asked", () -> BattleCanvas.rematchGameId > 0, 10000);
        assertEquals(1, BattleCanvas.rematch);
        assertEquals(20, post("BRAVO", 57, "rem", "1", "gid", "0").readByte());
        waitFor("new battle", () -> screen() instanceof BattleCanvas && BattleCanvas.instance != game, 30000);
        game = BattleCanvas.instance;
        // In the new game BRAVO moves first, and both mechs are back to 1500 health.
        message("Opponent\nStarts");
        state(30, 34);
        assertEquals(1500, BattleCanvas.opponent.health);
    }

    @Test
    public void j_endGameConfirmsThenSelfDestructsAsALoss() throws Exception {
        // From the menu in state 35, DOWN and SELECT open the end-game confirmation (state 26). UP
        // and SELECT confirm it, ALPHA's health drops to 0 and the game is lost.
        key(SELECT);
        state(30, 35);
        key(DOWN);
        key(SELECT);
        state(30, 26);
        key(UP);
        key(SELECT);
        message("SELF\nDESTRUCTB");
        assertEquals(0, BattleCanvas.localUnit.health);
        message("YOU\nLOSEB");
        assertEquals(40, game.resultCode);
        gameOverThenResults();
        assertEquals("losses", 1, GameCanvas.losses);
    }

    @Test
    public void k_aDeclinedRematchSaysSoAndReturnsToTheMenu() throws Exception {
        key(RIGHT_SOFT);
        waitFor("asked", () -> BattleCanvas.rematchGameId > 0, 10000);
        assertEquals(30, post("BRAVO", 57, "rem", "0", "gid", "0").readByte());
        // Screen 8 with the heading Rematch reports the refusal; after it onlineMenu returns the
        // phone to the online menu.
        waitFor("declined", () -> screenId() == 8, 10000);
        assertEquals("Rematch", get(screen(), "heading"));
        key(SELECT);
        onlineMenu();
    }
}
