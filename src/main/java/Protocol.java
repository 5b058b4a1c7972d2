/*
 * Builds text requests for the game server and applies its binary replies to the static state held
 * in GameCanvas, BattleCanvas and LobbyScreen. sendRequest clears the shared textBuffer and writes
 * the account and app-property fields through appendParam. It then adds the fields for the request
 * type and finally the "req" code, and passes the text and type to the queue in TcMIDlet.net.
 * handleResponse takes reply bytes with a request id, skips a three-byte header and reads fields
 * in the fixed order each reply is laid out, switching screens as it goes. handleError decodes
 * error replies, and retryCount links the two: handleError counts failures up and a parsed reply
 * sets the count back to zero.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public final class Protocol {

/**
 * Counts failed replies. For requests 51, 2 and 1, handleError shows the network error once the
 * count reaches 5, and handleResponse resets it to 0 after a reply parses without an IOException.
 */
public static int retryCount = 0;

/**
 * Writes the request as field=value& pairs into the shared GameCanvas.textBuffer, so only one
 * request can be built at a time. An IOException from the calls in the try block is only printed,
 * and no retry follows from here.
 */
public static final void sendRequest(int type) {

    // While firstRun is set and no name is stored, every request except 70 is replaced by a switch
    // to screen 3.
    if (GameCanvas.firstRun && GameCanvas.playerName.equals("") &&
            type != 70) {
        TcMIDlet.screen.switchScreen(3);
        return;
    }

    try {

        // Emptying the shared buffer first keeps the fields of the previous request out of this
        // one.
        GameCanvas.textBuffer.delete(0, GameCanvas.textBuffer.length());

        // Every request starts with the same six fields. getAppProperty returns null for a
        // property that is not set, and appendParam then writes an empty value such as "pgr=".
        appendParam("nam", GameCanvas.playerName);
        appendParam("pwd", GameCanvas.password);
        appendParam("plf", "400");
        appendParam("ver", TcMIDlet.midlet.getAppProperty("MIDlet-Version"));
        appendParam("pgr", TcMIDlet.midlet.getAppProperty("Player-Group"));
        appendParam("bmc", TcMIDlet.midlet.getAppProperty("Billing"));

        // A type with no case here, for example 59, sends only the six common fields and req.
        switch (type) {

            case 21:

                appendParam("gid", String.valueOf(BattleCanvas.gameId));
                appendParam("oct", String.valueOf(
                        BattleCanvas.instance.resultCode));

                break;

            case 2:

                appendParam("gid", String.valueOf(BattleCanvas.gameId));
                appendParam("tnn", String.valueOf(
                        BattleCanvas.instance.turnNumber));

                break;

            case 1:

                appendParam("gid", String.valueOf(BattleCanvas.gameId));
                appendParam("tnn", String.valueOf(
                        BattleCanvas.instance.turnNumber));
                // The two action arrays go out as hex text; case 2 of handleResponse fills the
                // same two slots when an incoming turn arrives.
                appendParam("mv1", GameCanvas.toHex(
                        BattleCanvas.instance.actionData[0]));
                appendParam("mv2", GameCanvas.toHex(
                        BattleCanvas.instance.actionData[1]));

                break;

            case 3:

                appendParam("mid", String.valueOf(GameCanvas.mechType));

                break;

            case 4:

                appendParam("mct", String.valueOf(GameCanvas.mechType));

                break;

            case 23:

                appendParam("gid", String.valueOf(BattleCanvas.gameId));
                // The message is sent as hex of its UTF encoding, not as raw text.
                appendParam("msg", GameCanvas.toHex(
                        GameCanvas.encodeUtf(BattleCanvas.messageText)));

                break;

            case 15:

                // "frs" is sent only when firstRun is true, so its value is always "true".
                if (GameCanvas.firstRun) {
                    appendParam("frs", String.valueOf(GameCanvas.firstRun));
                }

                break;

            case 51:

                appendParam("stm", LobbyScreen.searchName);
                appendParam("gid", String.valueOf(LobbyScreen.pendingId));

                break;

            case 54:

                appendParam("gid", String.valueOf(LobbyScreen.inviteId));

                break;

            case 55:

                appendParam("msg", GameCanvas.toHex(
                        GameCanvas.encodeUtf(LobbyScreen.messageText)));
                appendParam("opl", String.valueOf(LobbyScreen.recipientId));

                break;

            case 53:

                appendParam("gty", String.valueOf(LobbyScreen.gameType));
                // The invitee id is added only for game type 10; any other type sends gty alone.
                if (LobbyScreen.gameType == 10) {
                    appendParam("opl", String.valueOf(LobbyScreen.inviteeId));
                }

                break;

            case 57:

                appendParam("rem", String.valueOf(BattleCanvas.rematch));
                appendParam("gid", String.valueOf(BattleCanvas.gameId));

                // -1 means no rematch game id is known; case 57 of handleResponse stores one when
                // the reply code is 10.
                if (BattleCanvas.rematchGameId != -1) {
                    appendParam("rgi", String.valueOf(BattleCanvas.rematchGameId));
                }

                break;

            case 70:
                String number = TcMIDlet.midlet.getAppProperty("MSISDN");
                // The property value "form" takes the number from GameCanvas.mobileNumber; a
                // missing property gives an empty "mob".
                if (number != null && number.equals("form")) {
                    appendParam("mob", GameCanvas.mobileNumber);
                } else {
                    appendParam("mob", number);
                }

                // musicOn is sent in "nws" as 1 for true and 0 for false.
                int onOff = 0;
                if (GameCanvas.musicOn) {
                    onOff = 1;
                }
                appendParam("nws", String.valueOf(onOff));
                break;
        }

        // req is always the last field and, like every field, ends with '&'.
        appendParam("req", String.valueOf(type));

        TcMIDlet.net.enqueue(GameCanvas.textBuffer.toString(), type);

    } catch (IOException ex) {
        ex.printStackTrace();
    }
}

/**
 * No field boundaries are marked in the reply, so every case must read fields in exactly the order
 * they are written. A reqID with no case reads only the header. An IOException, including one
 * thrown by checkLength or by a reply that is too short, is printed. In that case retryCount is
 * not reset, and any fields assigned before the failure keep their new values.
 */
public static final void handleResponse(byte[] data, int reqID) {

    try {
        DataInputStream inputStream = new DataInputStream(new
                ByteArrayInputStream(data));
        // The three header bytes are skipped here; handleError reads the same three bytes as two
        // size bytes and one more byte.
        inputStream.readShort();
        inputStream.readByte();

        switch (reqID) {
            case 1:

                // Only a true flag accepts the turn. Mode 60 keeps its mode and state, and
                // turnNumber advances only when playerStarts is false.
                if (inputStream.readBoolean()) {
                    if (BattleCanvas.instance.mode != 60) {
                        BattleCanvas.instance.mode = 30;
                        BattleCanvas.instance.state = 31;
                    }
                    BattleCanvas.instance.lastRequestTime = 0L;
                    BattleCanvas.instance.requestPending = false;
                    BattleCanvas.instance.requestAttempts = 0;
                    // turnSent is indexed before turnNumber may advance, so the flag marks the
                    // turn that was just sent.
                    BattleCanvas.instance.turnSent[
                            BattleCanvas.instance.turnNumber] = true;
                    if (!BattleCanvas.playerStarts
                            && BattleCanvas.instance.mode != 60) {
                        BattleCanvas.instance.turnNumber++;
                    }
                    BattleCanvas.instance.resetTurnState();
                }

                break;

            case 4:

                // checkLength rejects a negative length or one larger than the bytes left before
                // the array is allocated. For example, a short of 500 with 300 bytes remaining
                // throws.
                GameCanvas.mechImageData = new byte[checkLength(inputStream,
                        inputStream.readShort())];
                // After checkLength has passed, this read fills the whole array, because the
                // ByteArrayInputStream underneath hands over all requested bytes that remain.
                inputStream.read(GameCanvas.mechImageData);
                TcMIDlet.screen.switchScreen(17);

                break;

            case 15:

                inputStream.readInt(); // skipped

                GameCanvas.playerName = inputStream.readUTF();
                GameCanvas.credits = inputStream.readShort();
                GameCanvas.alertText = inputStream.readUTF();
                GameCanvas.level = inputStream.readByte();
                GameCanvas.wins = inputStream.readInt();
                GameCanvas.losses = inputStream.readInt();
                GameCanvas.draws = inputStream.readInt();
                GameCanvas.score = inputStream.readInt();
                GameCanvas.mechImageData = new byte[checkLength(inputStream,
                        inputStream.readShort())];
                inputStream.read(GameCanvas.mechImageData);
                GameCanvas.mechType = inputStream.readByte();

                // The loadout and its size are derived from the mechType just read, so they must
                // come after that read.
                GameCanvas.loadout = Mech.getLoadout(GameCanvas.mechType);
                GameCanvas.loadoutSize = Mech.getLoadoutSize(GameCanvas.mechType);

                // Both polling intervals are taken from this reply.
                LobbyScreen.refreshInterval = inputStream.readInt();
                BattleCanvas.pollInterval = inputStream.readInt();

                // Clearing firstRun and saving it means later requests no longer take the firstRun
                // branch in sendRequest.
                if (GameCanvas.firstRun) {
                    GameCanvas.firstRun = false;
                    TcMIDlet.midlet.saveRecord(1);
                }
                if (GameCanvas.alertText != null) {
                    TcMIDlet.screen.switchScreen(2);
                    TcMIDlet.midlet.showScreen(TcMIDlet.screen);
                } else {
                    TcMIDlet.screen.switchScreen(12);
                    TcMIDlet.midlet.showScreen(TcMIDlet.screen);
                }

                break;

            case 21:

                GameCanvas.wins = inputStream.readInt();
                GameCanvas.losses = inputStream.readInt();
                GameCanvas.draws = inputStream.readInt();
                GameCanvas.score = inputStream.readInt();
                GameCanvas.level = inputStream.readByte();
                GameCanvas.gameTime = inputStream.readUTF();
                TcMIDlet.screen.switchScreen(41);

                break;

            case 3:

                // A true flag is followed by the game setup that handleSync reads; false only sets
                // initialMode to 0.
                if (inputStream.readBoolean()) {
                    handleSync(inputStream);
                } else {
                    BattleCanvas.initialMode = 0;
                }

                break;

            case 2:

                // true means two int-length-prefixed action arrays follow. false means a short
                // count of entries follows instead, each with a sender id, sender name and text.
                boolean turnArrived = inputStream.readBoolean();

                if (turnArrived) {

                    BattleCanvas.instance.actionData[0] =
                            new byte[checkLength(inputStream, inputStream.readInt())];
                    inputStream.read(BattleCanvas.instance.actionData[0]);
                    BattleCanvas.instance.actionData[1] =
                            new byte[checkLength(inputStream, inputStream.readInt())];
                    inputStream.read(BattleCanvas.instance.actionData[1]);

                    BattleCanvas.instance.setTurn(true);

                    // The mode, state and vibration change only while the local unit has health
                    // left; setTurn runs in every case.
                    if (BattleCanvas.localUnit.health > 0) {
                        BattleCanvas.instance.mode = 40;
                        BattleCanvas.instance.state = 41;
                        if (GameCanvas.vibrationOn) {
                            try {
                                // Any exception from vibrate is swallowed, so a failing vibrate
                                // call does not stop the rest of the reply from being handled.
                                Display.getDisplay(
                                        TcMIDlet.midlet).vibrate(100);
                            } catch (Exception ex) {
                            }
                        }
                    }

                    // showScreen runs only when something other than a Canvas is on display, which
                    // brings TcMIDlet.screen back to the front.
                    if (!(Display.getDisplay(TcMIDlet.midlet).getCurrent() instanceof Canvas)) {

                        TcMIDlet.midlet.showScreen(TcMIDlet.screen);
                    }
                } else {

                    // The count here is a short, while reply 51 uses an int. It is not passed
                    // through checkLength, and a count of 0 or less adds no entries.
                    int length = inputStream.readShort();

                    for (int i = 0; i < length; i++) {

                        Node node = new Node();
                        node.senderId = inputStream.readInt();
                        node.senderName = inputStream.readUTF();
                        node.text = inputStream.readUTF();

                        GameCanvas.addToAltQueue(node);
                    }
                }

                // requestPending is cleared on both branches; handleError also clears it when
                // request 2 fails.
                BattleCanvas.instance.requestPending = false;

                break;

            case 54:

                if (inputStream.readBoolean()) {
                    handleSync(inputStream);
                } else {

                    // Without sync, the reply text is queued, the player list is requested and
                    // request 51 is sent at once.
                    Node node = new Node();
                    node.kind = 30;
                    node.text = inputStream.readUTF();

                    GameCanvas.addToQueue(node);
                    GameCanvas.playerListRequested = true;
                    sendRequest(51);
                }

                break;

            case 51:

                if (inputStream.readBoolean()) {
                    // matchCount is a separate int that comes before the list size.
                    LobbyScreen.matchCount = inputStream.readInt();
                    int count = checkLength(inputStream, inputStream.readInt());
                    int[] ids = new int[count];
                    String[] names = new String[count];
                    String[] details = new String[count];

                    for (int i = 0; i < count; i++) {
                        ids[i] = inputStream.readInt();
                        // The second string of each entry is read only to move past it; only the
                        // id, name and details are kept.
                        inputStream.readUTF();
                        names[i] = inputStream.readUTF();
                        details[i] = inputStream.readUTF();
                    }

                    // The three arrays are replaced together, so the same index in each one
                    // describes the same player.
                    GameCanvas.playerIds = ids;
                    GameCanvas.playerNames = names;
                    GameCanvas.playerDetails = details;
                    GameCanvas.needsRedraw = true;
                }
                if (inputStream.readBoolean()) {
                    // read but not used
                    int count = checkLength(inputStream, inputStream.readInt());
                    int[] ids = new int[count];
                    String[] names = new String[count];

                    for (int i = 0; i < count; i++) {
                        ids[i] = inputStream.readInt();
                        names[i] = inputStream.readUTF();
                    }

                }
                // These entries carry their own kind byte, unlike the entries in reply 2.
                int length = inputStream.readInt();

                for (int i = 0; i < length; i++) {

                    Node node = new Node();
                    node.kind = inputStream.readByte();
                    node.senderId = inputStream.readInt();
                    node.senderName = inputStream.readUTF();
                    node.text = inputStream.readUTF();

                    GameCanvas.addToQueue(node);
                }
                // Without sync, playerListRequested takes priority over searchRequested.
                if (inputStream.readBoolean()) {
                    handleSync(inputStream);
                } else {
                    if (GameCanvas.playerListRequested) {
                        TcMIDlet.screen.switchScreen(51);
                    } else if (GameCanvas.searchRequested) {
                        TcMIDlet.screen.switchScreen(40);
                    }
                }
                break;

            case 53:

                if (inputStream.readBoolean()) {
                    // pendingId is sent as gid in the next request 51.
                    LobbyScreen.pendingId = inputStream.readInt();
                }

                break;

            case 55:

                // Only the flag is consumed; its value changes nothing.
                inputStream.readBoolean();

                break;

            case 57:

                // 10 records the rematch game id, 20 loads a synced game and resets rematch, 30
                // handles a decline; other values change nothing.
                byte replyCode = inputStream.readByte();

                if (replyCode == 10) {
                    BattleCanvas.rematchGameId = inputStream.readInt();

                } else if (replyCode == 20) {
                    handleSync(inputStream);
                    BattleCanvas.rematch = 0;

                } else if (replyCode == 30) {
                    // rematch, also sent as "rem", equal to 1 gets the decline dialog; any
                    // other value goes to screen 12.
                    if (BattleCanvas.rematch == 1) {
                        TcMIDlet.screen.showDialog("Rematch", "Opponent has declined a rematch",
                                12);
                        BattleCanvas.rematch = 0;
                    } else {
                        TcMIDlet.screen.switchScreen(12);
                    }
                }

                break;

            case 70:

                // 0 means success: credits are stored, firstRun is cleared and saved, and a dialog
                // built from two server strings is shown. Any other code shows an error Alert with
                // no timeout, and Display opens AccountForm 20 once it is dismissed.
                byte rcode = inputStream.readByte();

                if (rcode == 0) {

                    GameCanvas.credits = inputStream.readInt();
                    GameCanvas.firstRun = false;
                    TcMIDlet.midlet.saveRecord(1);

                    String title = inputStream.readUTF();
                    String text = inputStream.readUTF();
                    TcMIDlet.screen.showDialog(title, text,
                            1);
                    TcMIDlet.midlet.showScreen(TcMIDlet.screen);
                } else {

                    Alert alert = new Alert("Error", inputStream.readUTF(), null, null);
                    alert.setTimeout(Alert.FOREVER);
                    alert.setType(AlertType.ERROR);
                    Display disp = Display.getDisplay(TcMIDlet.midlet);
                    disp.setCurrent(alert, new AccountForm(20));
                }

                break;

            case 59:

                TcMIDlet.screen.switchScreen(1);

                break;

            case 80:
                GameCanvas.topUpInfo = inputStream.readUTF();
                if (GameCanvas.debugMode) {
                    GameCanvas.topUpInfo += "\n" + inputStream.readUTF();
                } else {
                    GameCanvas.topUpInfo = inputStream.readUTF();
                }

                TcMIDlet.midlet.showDefaultScreen();
                break;

        }

        // This line is reached only when the reply parsed without an IOException, so a good reply
        // clears the failure count that handleError builds up.
        retryCount = 0;

    } catch (IOException ex) {
        ex.printStackTrace();
    }
}

/**
 * State is loaded only when BattleCanvas.resourcesReady is false and no BattleCanvas is the current
 * sub-screen; otherwise the sync bytes stay unread. Every caller reads nothing after this call, so
 * skipped bytes do no harm.
 */
private static void handleSync(DataInputStream input) throws IOException {
    if (!BattleCanvas.resourcesReady &&
            !(TcMIDlet.screen.screen instanceof BattleCanvas)) {

        readGameState(input);
        // The switch to screen 10 comes after readGameState, so that screen starts with the new
        // game values already set.
        TcMIDlet.screen.switchScreen(10);

        if (!(Display.getDisplay(
                TcMIDlet.midlet).getCurrent() instanceof Canvas)) {
            TcMIDlet.midlet.showScreen(TcMIDlet.screen);
        }
    }

}

/**
 * Reads one game's setup in a fixed order: who starts, both start tiles, the game id, the
 * opponent's name, mech, level and image, the credits, the tile sheet, the board size, the map
 * tiles and a table of colour ints. gameReady and initialMode are reset before the new values are
 * read.
 */
private static void readGameState(DataInputStream inputStream) throws IOException {

    if (inputStream.readBoolean()) {
        BattleCanvas.playerStarts = true;
    } else {
        BattleCanvas.playerStarts = false;
    }

    BattleCanvas.gameReady = false;
    BattleCanvas.initialMode = 0;
    BattleCanvas.startTileX = inputStream.readInt();
    BattleCanvas.startTileY = inputStream.readInt();
    BattleCanvas.opponentStartX = inputStream.readInt();
    BattleCanvas.opponentStartY = inputStream.readInt();

    BattleCanvas.gameId = inputStream.readInt();
    GameCanvas.opponentName = inputStream.readUTF();
    GameCanvas.opponentMechType = inputStream.readInt();
    GameCanvas.opponentLevel = inputStream.readByte();
    GameCanvas.credits = inputStream.readShort();
    GameCanvas.opponentImageData = new byte[checkLength(inputStream, inputStream.readShort())];
    inputStream.read(GameCanvas.opponentImageData);

    BattleCanvas.tileSheetData = new byte[checkLength(inputStream,
            inputStream.readShort())];
    inputStream.read(BattleCanvas.tileSheetData);
    // boardSize is filled in place, so its existing length decides how many bytes are read.
    // mapTiles then takes boardSize[0] * boardSize[1] bytes, e.g. 8 and 10 give 80.
    inputStream.read(GameCanvas.boardSize);
    GameCanvas.mapTiles = new byte[checkLength(inputStream, GameCanvas.boardSize[0] *
            GameCanvas.boardSize[1])];
    inputStream.read(GameCanvas.mapTiles);

    // The colour count is a signed byte, so a value above 127 reads as negative and checkLength
    // throws; a count of 0 gives an empty table.
    GameCanvas.tileColors = new int[checkLength(inputStream, inputStream.readByte())];

    for (int i = 0; i < GameCanvas.tileColors.length; i++) {
        GameCanvas.tileColors[i] = inputStream.readInt();
    }

}

/**
 * Guards every length that comes from the server before an array is built. For example, 0 passes,
 * -1 throws, and 120 with 100 bytes left throws. available() on this stream is the number of bytes
 * in the ByteArrayInputStream not yet read.
 */
private static int checkLength(DataInputStream input, int length) throws IOException {
    if (length < 0 || length > input.available()) {
        throw new IOException();
    }
    return length;
}

/**
 * The two leading bytes are summed and only a total of 2 is accepted, e.g. 0 and 2 or 1 and 1.
 * Codes 3 and 20 route by firstRun; other codes show two server strings. Any other header or failed
 * read goes to the catch block.
 */
public static final void handleError(byte[] data, int reqID) {

    try {

        DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(data));
        byte sizeCode1 = inputStream.readByte();
        byte sizeCode2 = inputStream.readByte();
        short packetSize = (short) (sizeCode1 + sizeCode2);
        inputStream.readByte();
        int errorCode = inputStream.readInt();

        if (packetSize == 2) {

            if (errorCode != 3 && errorCode != 20) {
                String title = inputStream.readUTF();
                String text = inputStream.readUTF();

                TcMIDlet.midlet.showScreen(TcMIDlet.screen);
                TcMIDlet.screen.showDialog(title, text,
                        1);


            } else {

                if (GameCanvas.firstRun) {
                    TcMIDlet.screen.switchScreen(4);
                } else {
                    TcMIDlet.midlet.showPage(21);
                }
            }
        } else {
            throw new IOException();
        }
    } catch (IOException ex) {
        // Requests 51, 2 and 1 get four silent failures, and the fifth shows the network error,
        // for example when retryCount goes from 4 to 5. Any other request shows the error at once
        // without counting.
        if (reqID == 51 || reqID == 2
                || reqID == 1) {

            retryCount++;
            if (reqID == 2) {
                // Clearing requestPending allows request 2 to be sent again after a failure.
                BattleCanvas.instance.requestPending = false;
            }
            if (retryCount >= 5) {
                TcMIDlet.midlet.showScreen(TcMIDlet.screen);
                TcMIDlet.screen.showNetworkError(0, 1);
            }
        } else {

            TcMIDlet.midlet.showScreen(TcMIDlet.screen);
            TcMIDlet.screen.showNetworkError(0, 1);
        }

    }
}

/**
 * Appends field=value& to the shared buffer. Each backslash or newline in the value is preceded by
 * a backslash, so a, backslash, b is written as a, two backslashes, b. A null field writes
 * nothing, and a null value writes an empty one.
 */
public static final void appendParam(String field, String param) {

    if (field != null) {

        GameCanvas.textBuffer.append(field + "=");

        if (param != null) {

            for (int i = 0; i < param.length(); i++) {

                char c = param.charAt(i);

                if (c == '\\' || c == '\n') {
                    GameCanvas.textBuffer.append('\\');
                }

                GameCanvas.textBuffer.append(c);
            }

        } else {
            GameCanvas.textBuffer.append("");
        }

        GameCanvas.textBuffer.append('&');
    }
}
}
