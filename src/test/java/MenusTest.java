/*
 * Checks the main menu of the emulated phone: the splash timing and the settings loaded at start,
 * the scrolling how-to-play text, the quit confirmation, and that the sound and vibration settings
 * written on exit are read back. Tests run in name order on one MIDlet, and each begins on the
 * main menu the previous one returned to. savedSettings reads the record store directly, so the
 * assertions compare the live flags with what was stored.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, how to play, settings and quit, on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest extends Phone {
    @BeforeClass
    public static void up() throws Exception {
        start();
    }

    /**
     * Skips a boolean and two UTF strings in record 1, then returns the next two booleans, which
     * the tests compare with canPlaySound and vibrationOn in that order. The store is opened
     * without creating it, so it must already exist.
     */
    static boolean[] savedSettings() throws Exception {
        RecordStore store = RecordStore.openRecordStore("TincanStore", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        in.readBoolean();
        in.readUTF();
        in.readUTF();
        return new boolean[]{in.readBoolean(), in.readBoolean()};
    }

    @Test
    public void a_startShowsSplashThenMainMenuWithSettingsFromTheRecordStore() throws Exception {
        assertEquals(0, firstScreen);
        assertTrue("splash for " + splashMillis + " ms", splashMillis >= 3000 && splashMillis < 8000);
        assertArrayEquals(new boolean[]{GameCanvas.canPlaySound, GameCanvas.vibrationOn}, savedSettings());
    }

    @Test
    public void b_howToPlayScrollsAndReturnsToTheMainMenu() throws Exception {
        key(DOWN);
        key(SELECT);
        waitFor("how to play", () -> screenId() == 22, 2000);
        String[] lines = (String[]) get(screen(), "lines");
        assertTrue(lines[0].startsWith("The objective is"));
        key(DOWN);
        assertEquals(1, GameCanvas.topIndex);
        key(RIGHT_SOFT);
        waitFor("main menu", () -> screenId() == 1, 2000);
    }

    @Test
    public void c_quitAsksAndNoReturns() throws Exception {
        key(RIGHT_SOFT);
        waitFor("quit confirmation", () -> screenId() == 7, 2000);
        key(RIGHT_SOFT);
        waitFor("main menu", () -> screenId() == 1, 2000);
    }

    @Test
    public void d_settingsAreKeptAfterQuitAndRestart() throws Exception {
        // Sets the shared static cursor to 0 so that UP moves from a known item, whatever earlier
        // tests left.
        MenuScreen.cursor = 0;
        key(UP);
        key(SELECT);
        waitFor("settings", () -> screenId() == 9, 2000);
        key(SELECT);
        key(DOWN);
        key(SELECT);
        assertFalse(GameCanvas.canPlaySound);
        assertFalse(GameCanvas.vibrationOn);
        key(RIGHT_SOFT);
        waitFor("main menu", () -> screenId() == 1, 2000);
        key(RIGHT_SOFT);
        waitFor("quit confirmation", () -> screenId() == 7, 2000);
        key(SELECT);
        // The stored record may change only after the confirmation has been handled, so this polls
        // until the stored sound flag reads false.
        waitFor("saved on exit", () -> !savedSettings()[0], 2000);
        assertArrayEquals(new boolean[]{false, false}, savedSettings());
        // a restart reads the record back before the first paint, as startApp does
        GameCanvas.canPlaySound = true;
        GameCanvas.vibrationOn = true;
        TcMIDlet.midlet.loadRecord(1);
        assertFalse(GameCanvas.canPlaySound);
        assertFalse(GameCanvas.vibrationOn);
    }
}
