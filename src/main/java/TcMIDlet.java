/*
 * Runs the MIDlet and holds, as statics used across the game, the single GameCanvas, the MIDlet
 * itself and the request queue. At start it loads the saved profile, and it writes that profile to
 * record 1 of a record store. Record 1 holds firstRun, the player name, the password, the sound
 * flag and the vibration flag in that order, and loadRecord must read them back in the same order.
 * showPage and showDefaultScreen replace the canvas with an AccountForm.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class TcMIDlet extends MIDlet {

private static String storeName = "TincanStore";
/**
 * screen and midlet are assigned in the constructor, so they stay null until the MIDlet has been
 * created.
 */
static GameCanvas screen;
static TcMIDlet midlet;
static RequestQueue net = new RequestQueue();

public TcMIDlet() {
    midlet = this;
    screen = new GameCanvas();
}

/**
 *
 * Called when the screen is switched from one to another.
 * @param next The new displayable
 */
public final void showScreen(Displayable next) {
    Display.getDisplay(this).setCurrent(next);
}

protected final void startApp() {
    // Sounds and the saved record are loaded before the canvas is shown, so the first request
    // already sees the stored name and firstRun.
    GameCanvas.loadAllSounds();
    loadRecord(1);
    Display.getDisplay(this).setCurrent(screen);
}

protected final void pauseApp() {
}

protected final void destroyApp(boolean unconditional) {
}

/**
 * setRecord is tried first, and addRecord is used when the id does not exist yet, so the first
 * save into an empty store creates record 1. A full store is ignored and still returns true. Other
 * failures return false, and an unlisted recordID writes an empty record.
 */
public final boolean saveRecord(int recordID) {

    RecordStore recordStore = null;

    try {
        recordStore = RecordStore.openRecordStore(storeName, true);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream outputStream = new
                DataOutputStream(baos);

        switch (recordID) {
            case 1:

                outputStream.writeBoolean(GameCanvas.firstRun);
                outputStream.writeUTF(GameCanvas.playerName);
                outputStream.writeUTF(GameCanvas.password);
                outputStream.writeBoolean(GameCanvas.canPlaySound);
                outputStream.writeBoolean(GameCanvas.vibrationOn);

                break;
        }

        outputStream.flush();

        byte[] data = baos.toByteArray();

        try {
            try {
                recordStore.setRecord(recordID, data, 0, data.length);
            } catch (InvalidRecordIDException ex) {
                recordStore.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreFullException ex) {
        } // never mind if it doesn't fit
        outputStream.close();
        baos.close();
        return true;

    } catch (Exception ex2) {

        return false;

    } finally {

        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception ex1) {
        }

    }
}

/**
 * An empty store is deleted, written once by saveRecord(1) from the current field values and then
 * reopened, so a new install reads back its own defaults. Any failure is printed and leaves the
 * fields unchanged.
 */
public final void loadRecord(int recordID) {

    RecordStore recordStore = null;

    try {

        recordStore = RecordStore.openRecordStore(storeName, true);

        if (recordStore.getNumRecords() < 1) {
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore(storeName);
            saveRecord(1);
            recordStore = RecordStore.openRecordStore(storeName, true);
        }

        byte[] data = recordStore.getRecord(recordID);

        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream inputStream = new DataInputStream(bais);

        switch (recordID) {
            case 1:

                GameCanvas.firstRun = inputStream.readBoolean();
                GameCanvas.playerName = inputStream.readUTF();
                GameCanvas.password = inputStream.readUTF();
                GameCanvas.canPlaySound = inputStream.readBoolean();
                GameCanvas.vibrationOn = inputStream.readBoolean();

                break;
        }

        inputStream.close();
        bais.close();

        recordStore.closeRecordStore();

    } catch (Exception ex) {
        ex.printStackTrace();
        // A record that could not be read still closes the store.
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception ex1) {
        }
    }

}

/**
 *  exit application
 */
public final void exitApp() {

    // While firstRun is set, the two stored texts are blanked before the final save, so they are
    // not kept.
    if (GameCanvas.firstRun) {
        GameCanvas.playerName = "";
        GameCanvas.password = "";
    }

    saveRecord(1);
    notifyDestroyed();
}

public final void showPage(int page) {
    showScreen(new AccountForm(page));
    // screen.screen is cleared while the form is shown; handleSync checks this field before it
    // loads a game.
    screen.screen = null;

}

public final void showDefaultScreen() {
    showScreen(new AccountForm(23));
}

}
