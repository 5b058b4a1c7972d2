/*
 * Checks game logic against the running MIDlet, so static state in GameCanvas, Protocol,
 * BattleCanvas and Mech is live. It covers request encoding and reply parsing, error routing and
 * retries, the request queue against a local HTTP server, path finding, text wrapping, battle
 * state saving, missile damage, weapon slots and unit states. Each test sets the statics it relies
 * on. battle rebuilds a fresh open board with both units for the tests that need a canvas.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules, branches and error paths the game rests on. */
public class RulesTest extends Phone {
    @BeforeClass
    public static void up() throws Exception {
        start();
    }

    /**
     * Narrows each int to a byte, so tests can write 0xff instead of (byte) 0xff; values above 127
     * wrap to negatives.
     */
    static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }

    /** A battle on a 16x16 open board: the local unit on (2, 5), the opponent on (10, 5). */
    static BattleCanvas battle() {
        GameCanvas.boardSize = new byte[]{16, 16};
        GameCanvas.mapTiles = new byte[256];
        // All 256 tiles (16 by 16) are set to 1, which gives the open board.
        Arrays.fill(GameCanvas.mapTiles, (byte) 1);
        // Three slots are in use. The first holds a count too large to run out in a test, the
        // second five and the third one, and the firing test relies on these counts.
        Mech.slotTypes = new int[]{1, 2, 3, 0, 0, 0, 0};
        Mech.slotCounts = new int[]{0x0FFFFFFF, 5, 1, 0, 0, 0, 0};
        Mech.slotCount = 3;
        Image sprite = Image.createImage(128, 32);
        BattleCanvas.localUnit = new Mech(sprite, 0);
        BattleCanvas.localUnit.setCellX(2);
        BattleCanvas.localUnit.setCellY(5);
        BattleCanvas.localUnit.local = true;
        BattleCanvas.opponent = new Mech(sprite, 0);
        BattleCanvas.opponent.setCellX(10);
        BattleCanvas.opponent.setCellY(5);
        BattleCanvas.initialMode = 10;
        BattleCanvas.instance = new BattleCanvas();
        return BattleCanvas.instance;
    }

    @Test
    public void appendParamEscapesBackslashAndNewlineOnlyAndSendRequestRedirectsTheUnregistered() throws Exception {
        // textBuffer is shared and only appended to, so it is emptied first.
        GameCanvas.textBuffer.setLength(0);
        Protocol.appendParam("msg", "a\\b\nc&d=e");
        Protocol.appendParam("mob", null);
        Protocol.appendParam(null, "dropped");
        // Only backslash and newline gain a backslash, and & and = pass through unescaped. A null
        // value becomes empty, and a null name drops the pair entirely.
        assertEquals("msg=a\\\\b\\\nc&d=e&mob=&", GameCanvas.textBuffer.toString());

        // With firstRun set and no player name, sendRequest switches to screen 3, which Phone's
        // waits call the Unregistered screen, and queues nothing.
        GameCanvas.firstRun = true;
        GameCanvas.playerName = "";
        Protocol.sendRequest(15);
        assertEquals(3, screenId());
        assertFalse(TcMIDlet.net.hasPending());
        // Returns to the main menu for the tests that follow.
        TcMIDlet.screen.switchScreen(1);
    }

    @Test
    public void checkLengthRejectsNegativeAndOverlongLengths() throws Exception {
        byte[] before = GameCanvas.mechImageData;
        // A parsed reply resets retryCount to 0, so a non-zero value shows whether a reply was
        // accepted.
        Protocol.retryCount = 7;
        // As the test's name says, these two replies carry an overlong and a negative length. Both
        // are refused without touching mechImageData.
        Protocol.handleResponse(bytes(0, 2, 0, 0, 5, 1, 2, 3), 4);
        Protocol.handleResponse(bytes(0, 2, 0, 0xff, 0xff), 4);
        assertSame(before, GameCanvas.mechImageData);
        assertEquals("not reset by a reply that did not parse", 7, Protocol.retryCount);
        // A well-formed reply replaces mechImageData with its two data bytes, resets the retry
        // count and opens screen 17, the profile.
        Protocol.handleResponse(bytes(0, 2, 0, 0, 2, 7, 9), 4);
        assertArrayEquals(bytes(7, 9), GameCanvas.mechImageData);
        assertEquals(0, Protocol.retryCount);
        assertEquals("the profile", 17, screenId());
    }

    @Test
    public void handleErrorRoutesLoginFailuresServerTextsAndBadHeadersAndRetriesPollsQuietly() throws Exception {
        GameCanvas.firstRun = true;
        // With firstRun set, this refusal of request 15 shows screen 4, the login error. Without
        // firstRun, the next refusal reopens the login form, whose formMode is 21.
        Protocol.handleError(bytes(1, 1, 60, 0, 0, 0, 20), 15);
        assertEquals("login error screen", 4, screenId());
        GameCanvas.firstRun = false;
        Protocol.handleError(bytes(0, 2, 60, 0, 0, 0, 3), 15);
        waitFor("login form", () -> form() == 21, 2000);

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(data);
        // The first UTF string after the header becomes the heading of the error screen, as the
        // assertion on "Busy" shows.
        out.write(bytes(2, 0, 60, 0, 0, 0, 9));
        out.writeUTF("Busy");
        out.writeUTF("Try later");
        Protocol.handleError(data.toByteArray(), 80);
        assertEquals("Busy", get(screen(), "heading"));

        // A header whose first two bytes do not sum to 2 falls back to the generic "Error"
        // heading.
        Protocol.handleError(bytes(0, 3, 60, 0, 0, 0, 3), 15);
        assertEquals("a header not summing to 2", "Error", get(screen(), "heading"));

        TcMIDlet.screen.switchScreen(1);
        battle();
        // Starting from retryCount 0, four failures of requests 51 and 2 leave the main menu
        // showing. The fifth failure, of request 1, shows the network error, screen 8.
        Protocol.retryCount = 0;
        for (int i = 1; i <= 4; i++) {
            Protocol.handleError(new byte[0], i == 2 ? 2 : 51);
            assertEquals("quiet failure " + i, 1, screenId());
        }
        Protocol.handleError(new byte[0], 1);
        assertEquals("the fifth shows the network error", 8, screenId());
        TcMIDlet.screen.switchScreen(1);
    }

    @Test
    public void requestQueueRetriesUntilStatusTwoAndHoldsAtMostThreeRequests() throws Exception {
        List<String> bodies = new ArrayList<String>();
        // The reply sits in an array so the handler lambda sees each new value the test assigns.
        byte[][] reply = {bytes(0, 1, 0)};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Reads exactly Content-Length bytes, then records the body. The list is locked
            // because the handler runs on the server's thread while the test reads it.
            byte[] body = new byte[Integer.parseInt(exchange.getRequestHeaders().getFirst("Content-Length"))];
            new java.io.DataInputStream(exchange.getRequestBody()).readFully(body);
            synchronized (bodies) {
                bodies.add(new String(body, "ISO-8859-1"));
            }
            exchange.sendResponseHeaders(200, reply[0].length);
            exchange.getResponseBody().write(reply[0]);
            exchange.close();
        });
        server.start();
        // Keeps the current proxy port so the finally block can point the game back at the server
        // Phone started.
        String stand = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            RequestQueue queue = new RequestQueue();
            queue.enqueue("req=99&", 99);
            // A reply with status 1 counts as a failure, so the single request is posted once and
            // retried three times.
            waitFor("four posts", () -> bodies.size() == 4 && !queue.hasPending(), 5000);
            // The pause gives a fifth post time to show up if the queue were still retrying.
            Thread.sleep(300);
            assertEquals("a status of 1 is posted four times", 4, bodies.size());

            bodies.clear();
            reply[0] = bytes(1, 1, 0);
            // All four requests are enqueued while the test holds the queue's monitor. Only the
            // first three are posted, and each body ends with a tid one higher than the one
            // before.
            synchronized (queue) {
                for (int i = 0; i < 4; i++) {
                    queue.enqueue("n=" + i + "&", 99);
                }
            }
            waitFor("three posts", () -> bodies.size() == 3 && !queue.hasPending(), 5000);
            Thread.sleep(300);
            assertEquals(Arrays.asList("n=0&tid=3", "n=1&tid=4", "n=2&tid=5"), bodies);

            bodies.clear();
            // A one-byte reply carries no full status, and after the earlier successes it again
            // draws the full four posts.
            reply[0] = bytes(1);
            queue.enqueue("short=1&", 99);
            waitFor("four posts after a success", () -> bodies.size() == 4 && !queue.hasPending(), 5000);
        } finally {
            System.setProperty("http.proxyPort", stand);
            server.stop(0);
        }
    }

    @Test
    public void computeDistancesGoesAroundWallsAndTracePathFollowsIt() {
        GameCanvas.boardSize = new byte[]{5, 5};
        GameCanvas.mapTiles = new byte[25];
        Arrays.fill(GameCanvas.mapTiles, (byte) 1);
        for (int y = 0; y < 4; y++) {
            // Column 2 is walled for rows 0 to 3, so row 4 is the only way from the left side to
            // the right.
            GameCanvas.mapTiles[GameCanvas.tileIndex(2, y)] = -3;
        }
        // Each reached tile takes three ints, with the cost third, as the far * 3 + 2 index shows.
        // From (0,0) to (4,0) the detour costs 12: four down, four across and four up.
        int[] costs = GameCanvas.computeDistances(0, 0, 12);
        int far = GameCanvas.indexOfTile(4, 0, costs, 3, costs.length);
        assertEquals("around the wall", 12, costs[far * 3 + 2]);
        assertEquals("a wall is never entered", -1, GameCanvas.indexOfTile(2, 1, costs, 3, costs.length));
        // With a range of 11, the same detour falls one short, so (4,0) is not found.
        assertEquals("out of range", -1, GameCanvas.indexOfTile(4, 0, GameCanvas.computeDistances(0, 0, 11), 3, 33));
        // Around (1,2), the tile (2,2) is wall, so three neighbours are reached, three ints each.
        assertEquals("range 1 off the edges: three free neighbours", 9, GameCanvas.computeDistances(1, 2, 1).length);

        int[] path = GameCanvas.tracePath(0, 0, 4, 0, 12, costs);
        // The path holds x,y pairs for 13 cells, the start plus 12 steps, which gives 26 ints.
        assertEquals(26, path.length);
        assertArrayEquals(new int[]{0, 0}, Arrays.copyOfRange(path, 0, 2));
        assertArrayEquals(new int[]{4, 0}, Arrays.copyOfRange(path, 24, 26));
        for (int i = 0; i < path.length; i += 2) {
            assertFalse("steps on the wall", path[i] == 2 && path[i + 1] < 4);
        }
        // A wall cell has no cost entry, so tracePath finds no way there and returns null.
        assertNull(GameCanvas.tracePath(0, 0, 2, 1, 12, costs));
    }

    @Test
    public void wrapTextBreaksAtWordsAndCutsLongWordsAndSplitStringSkipsEmptyParts() {
        assertArrayEquals(new String[]{"one two", "three"}, GameCanvas.wrapText("one two three", 5, 40));
        // "abcdefghij" has no space to break at, so it is cut into pieces of four characters.
        assertArrayEquals(new String[]{"abcd", "efgh", "ij"}, GameCanvas.wrapText("abcdefghij", 5, 20));
        assertArrayEquals(new String[]{"a", "b"}, GameCanvas.wrapText("a\nb", 5, 40));
        // Doubled and trailing separators produce no empty parts. An empty input gives an empty
        // array, and null gives null.
        assertArrayEquals(new String[]{"a", "b"}, GameCanvas.splitString("a\n\nb\n", '\n'));
        assertEquals(0, GameCanvas.splitString("", ',').length);
        assertNull(GameCanvas.splitString(null, ','));
    }

    @Test
    public void saveStateAndLoadStateCarryAMoveAShotAndAPassAndRejectABadRoute() throws Exception {
        BattleCanvas game = battle();
        // With actionType 0 the local route is saved, and loading it as the reply puts the same
        // four ints in opponentRoute.
        BattleCanvas.localUnit.route = new int[]{2, 5, 3, 5};
        game.actionType = 0;
        byte[] move = game.saveState();
        game.loadState(move);
        assertArrayEquals(new int[]{2, 5, 3, 5}, game.opponentRoute);

        BattleCanvas.localUnit.weapon = 3;
        BattleCanvas.localUnit.power = 55;
        BattleCanvas.localUnit.angle = 120;
        BattleCanvas.localUnit.health = 1300;
        game.damageDealt = 200;
        game.criticalHit = true;
        game.actionType = 1;
        byte[] shot = game.saveState();
        // Local health changes after the save, so the opponent's 1300 can only come from the saved
        // bytes.
        BattleCanvas.localUnit.health = 1500;
        game.loadState(shot);
        assertEquals("its own health comes first", 1300, BattleCanvas.opponent.health);
        assertEquals(1500, BattleCanvas.opponent.displayHealth);
        assertEquals(3, BattleCanvas.opponent.weapon);
        assertEquals(55, BattleCanvas.opponent.power);
        assertEquals(120, BattleCanvas.opponent.angle);
        assertEquals(200, game.damageTaken);
        assertTrue(game.tookDamage && game.tookCritical);
        // firedFromX is 10, the opponent's own column, not the saving unit's column 2.
        assertEquals("fired from", 10, BattleCanvas.opponent.firedFromX);

        game.actionType = 2;
        BattleCanvas.scoutMarkers[0] = 7;
        BattleCanvas.scoutMarkers[1] = 8;
        byte[] pass = game.saveState();
        // A pass saves 4 + 4 + 1 + 40 = 49 bytes, and the scout markers set before saving come
        // back in pendingScoutMarkers.
        assertEquals(4 + 4 + 1 + 10 * 4, pass.length);
        game.loadState(pass);
        assertEquals(2, game.actionType);
        assertEquals(7, BattleCanvas.pendingScoutMarkers[0]);

        // Setting byte 9 to 0x7f makes the route length impossible, so loadState keeps the
        // previous route.
        move[9] = 0x7f;
        game.loadState(move);
        assertArrayEquals("an impossible route length is refused", new int[]{2, 5, 3, 5}, game.opponentRoute);
    }

    @Test
    public void aMissileHitsEachUnitOnceWithACriticalOnTheLandingCell() throws Exception {
        // For type 1 the damage falls from 500 when the second argument is 0, to 325 at 1, and to
        // 0 at 3.
        assertEquals(500, Missile.lookupDamage(1, 0, 0));
        assertEquals(325, Missile.lookupDamage(1, 1, 0));
        assertEquals(0, Missile.lookupDamage(1, 3, 0));
        assertEquals("scouts do no damage", 0, Missile.lookupDamage(2, 0, 0));

        BattleCanvas game = battle();
        game.mode = 10;
        // Moving the local unit to (9,5) puts it beside the landing cell (10,5), so one shot
        // reaches both units.
        BattleCanvas.localUnit.setCellX(9);
        BattleCanvas.localUnit.setCellY(5);
        Missile missile = new Missile(1, 2, 5, 50, 0, true);
        assertEquals(10, missile.landingX);
        // The wait calls update itself until the missile's state reaches 2, which drives the
        // flight without a game loop.
        waitFor("landed", () -> {
            missile.update();
            return missile.state >= 2;
        }, 5000);
        assertTrue(game.hit && game.criticalHit);
        assertEquals(500, game.damageDealt);
        // Both units start at 1500, as 1000 + 500 and 1175 + 325 show. One critical hit of 500
        // lands on the opponent, and 325 lands on the neighbouring local unit.
        assertEquals("hit once", 1000, BattleCanvas.opponent.health);
        assertTrue(game.selfHit);
        assertEquals(325, game.selfDamage);
        assertEquals(1175, BattleCanvas.localUnit.health);
    }

    @Test
    public void firingUsesUpTheSlotAndDropsAnEmptiedOne() {
        BattleCanvas game = battle();
        game.weaponIndex = 1;
        // weaponIndex 1 is the slot of five, so firing leaves four and launches a missile.
        BattleCanvas.localUnit.fire();
        assertEquals(4, Mech.slotCounts[1]);
        assertNotNull(BattleCanvas.missile);
        game.weaponIndex = 2;
        BattleCanvas.localUnit.weapon = 3;
        // Firing the slot that holds one empties it. slotCount falls to 2, its type is cleared,
        // and the selection moves back to index 1.
        BattleCanvas.localUnit.fire();
        assertEquals(2, Mech.slotCount);
        assertEquals(0, Mech.slotTypes[2]);
        assertEquals("selection back on the scouts", 1, game.weaponIndex);
        // With one shot left in slot 1, firing empties it too, and only slot 0 remains.
        Mech.slotCounts[1] = 1;
        BattleCanvas.localUnit.fire();
        assertEquals(1, Mech.slotCount);
        assertEquals("selection back on the only slot left", 0, game.weaponIndex);
    }

    @Test
    public void aHitUnitHoldsUntilItExplodesThenEndsDead() throws Exception {
        battle();
        Mech unit = BattleCanvas.opponent;
        unit.setState(Mech.STATE_HIT);
        // About 400 ms of updates leave the hit unit in state 4, so it does not move on to
        // exploding by itself.
        for (int i = 0; i < 10; i++) {
            unit.update();
            Thread.sleep(40);
        }
        assertEquals(4, unit.state);
        unit.setState(Mech.STATE_EXPLODING);
        assertEquals(5, unit.state);
        // Each poll calls update, which drives the explosion until the unit reaches STATE_DEAD,
        // whose value is 6.
        waitFor("dead", () -> {
            unit.update();
            return unit.state == Mech.STATE_DEAD;
        }, 3000);
        assertEquals(6, unit.state);
    }
}
