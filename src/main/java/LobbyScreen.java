/*
 * Drives a lobby canvas whose screenId picks one of several views: the main menu, actions on a
 * chosen player, an invite-sent notice, search results, a player profile, the online player list
 * and an alert for queued incoming items. buildItems fills the title and labels for the current
 * screenId, paint draws that view, and handleKey acts on keys and changes screenId, calling
 * buildItems after each change. When called, update re-requests the player list every
 * refreshInterval milliseconds. Whenever GameCanvas.queueHead holds an item, update switches to
 * the alert view and saves the old screenId so goBack can restore it once the queue is empty.
 * Requests go out through Protocol.sendRequest, with values such as messageText left in static
 * fields beforehand.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LobbyScreen extends BaseScreen {
	/**
	 * Selects the view used by paint, handleKey and buildItems; only values with a case in those
	 * switches draw anything or react to keys.
	 */
	private int screenId;
    /**
     * The view to return to after the alert view; it is written only when update switches into
     * view 53.
     */
    private int previousScreenId;
	private String title;
	/**
	 * Static, so the refresh timer carries over between LobbyScreen instances; update compares it
	 * with the current time.
	 */
	static long lastRefreshTime;
	private String[] items;
	/**
	 * Index into items for the boxed menus (views 12 and 37); moveSelection keeps it within
	 * 0..items.length-1.
	 */
	private int selectedIndex = 0;
	/**
	 * Set together with inviteeId just before request 53 is sent from the player action menu.
	 */
	static int gameType = 0;
	static int inviteeId = 0;
	/**
	 * Parsed from the text of an accepted invite before request 54 is sent.
	 */
	static int inviteId;
	static int pendingId;
	/**
	 * Text for request 55; MessageBox sets it on Send, and declining an invite sets it to a fixed
	 * refusal.
	 */
	static String messageText;
	/**
	 * The id the message goes to: either the chosen player or the sender of the alert being
	 * answered.
	 */
	static int recipientId;
	static String selectedName;
	static int selectedId;
	/**
	 * The chosen player's comma-separated details, split into fields; paint reads index 0 as the
	 * mech type code and 1 to 5 as level, wins, losses, draws and score.
	 */
	static String[] selectedDetails;
	/**
	 * Milliseconds between player-list polls in update.
	 */
	public static long refreshInterval = 10000L;
	/**
	 * Number of search matches shown by view 40; any value of 1 or less gets the singular wording.
	 */
	public static int matchCount = 0;
	public static String searchName;

	/**
	 * Clears the pending player-list flag and builds labels for the starting view; items must
	 * exist before the first paint because the menu views index into it.
	 */
	public LobbyScreen(int screen) {
		GameCanvas.playerListRequested = false;
		screenId = screen;
		buildItems();
    }

	final void paint(Graphics g) {
        int itemY = 0;
        switch(screenId) {
            case 12:
                drawHeader(g);
                for(int i = 0; i < items.length; i++) {
                    // Rows are 11 px apart from y 20, each in a 90x9 box; with 8 items the last
                    // row starts at y 97. The clip keeps each label inside its own box.
                    itemY = 20 + i * 11;
                    g.setClip(19, itemY, 90, 9);
                    if(i == selectedIndex) {
                        g.setColor(16737792);
                        g.fillRect(19, itemY, 90, 9);
                    } else {
                        g.setColor(26112);
                        g.drawRect(19, itemY, 89, 8);
                    }
                    GameCanvas.drawText(g, items[i], 21, itemY + 2, 1);
                }
                GameCanvas.drawSoftKeys(g, 11);
                break;
            case 37:
                drawHeader(g);
                for(int i = 0; i < items.length; i++) {
                    // Same layout, but starting lower at y 29; for example, the third item ("View
                    // Profile") sits at y 51.
                    itemY = 29 + i * 11;
                    g.setClip(19, itemY, 90, 9);
                    if(i == selectedIndex) {
                        g.setColor(16737792);
                        g.fillRect(19, itemY, 90, 9);
                    } else {
                        g.setColor(26112);
                        g.drawRect(19, itemY, 89, 8);
                    }
                    GameCanvas.drawText(g, items[i], 21, itemY + 2, 1);
                }
                GameCanvas.drawSoftKeys(g, 15);
                break;
            case 38:
                drawHeader(g);
                for(int i = 0; i < items.length; i++) {
                    GameCanvas.drawText(g, items[i], 6, 20 + i * 8, 1);
                }
                GameCanvas.drawSoftKeys(g, 17);
                break;
            case 40:
                drawHeader(g);
                for(int i = 0; i < items.length; i++) {
                    GameCanvas.drawText(g, items[i], 6, 20 + i * 8, 1);
                }
                GameCanvas.drawSoftKeys(g, 22);
                break;
            case 42:
                BattleCanvas.releaseResources();
                drawHeader(g);
                // The profile reads fixed positions in selectedDetails; Integer.parseInt throws if
                // field 0 is not numeric.
                GameCanvas.drawText(g, new StringBuffer("NAME     : ").append(selectedName).toString(), 20, 32, 1);
                GameCanvas.drawText(g, new StringBuffer("LEVEL    : ").append(selectedDetails[1]).toString(), 20, 42, 1);
                GameCanvas.drawText(g, new StringBuffer("MECH TYPE: ").append(Mech.getTypeName(Integer.parseInt(selectedDetails[0]))).toString(), 20, 52, 1);
                GameCanvas.drawText(g, new StringBuffer("WINS     : ").append(selectedDetails[2]).toString(), 20, 62, 1);
                GameCanvas.drawText(g, new StringBuffer("LOSSES   : ").append(selectedDetails[3]).toString(), 20, 72, 1);
                GameCanvas.drawText(g, new StringBuffer("DRAW     : ").append(selectedDetails[4]).toString(), 20, 82, 1);
                GameCanvas.drawText(g, new StringBuffer("SCORE     : ").append(selectedDetails[5]).toString(), 20, 92, 1);
                GameCanvas.drawSoftKeys(g, 26);
                break;
            case 51:
                // The list is drawn only once names have arrived and needsRedraw is set
                // (buildItems sets it on entering view 51); otherwise this paint draws nothing.
                if(GameCanvas.playerNames != null && GameCanvas.needsRedraw) {
                    drawHeader(g);
                    // An empty list shows a notice with its own soft keys and returns early.
                    if(GameCanvas.playerNames.length == 0) {
                        GameCanvas.drawText(g, "No players online", 22, 60, 1);
                        GameCanvas.drawSoftKeys(g, 16);
                        return;
                    }
                    GameCanvas.drawList(g, GameCanvas.playerNames, GameCanvas.cursorKind);
                    GameCanvas.drawSoftKeys(g, 14);
                }
                break;
            case 53:
                drawHeader(g);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                String[] wrappedLines = null;
                int textHeight = 0;
                int yOffset = 0;
                // The text and soft keys depend on the kind of item at the head of the incoming
                // queue: 10 an invite, 20 a message, 30 a system notice.
                switch(GameCanvas.queueHead.kind) {
                    case 10:
                        wrappedLines = GameCanvas.wrapText(new StringBuffer(String.valueOf(GameCanvas.queueHead.senderName)).append(" is inviting you for a game. \n \nAccept?").toString(), 7, 112);
                        GameCanvas.drawSoftKeys(g, 18);
                        break;
                    case 20:
                        // Message text is wrapped with the widest character width measured from
                        // its own text in the small system font, while the other two kinds pass a
                        // fixed 7; all three pass 112 as the last argument.
                        int charWidth = GameCanvas.maxCharWidth(GameCanvas.queueHead.text, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        wrappedLines = GameCanvas.wrapText(new StringBuffer("From: ").append(GameCanvas.queueHead.senderName).append("\n \n").append(GameCanvas.queueHead.text).toString(), charWidth, 112);
                        GameCanvas.drawSoftKeys(g, 19);
                        break;
                    case 30:
                        wrappedLines = GameCanvas.wrapText(new StringBuffer("System Msg\n").append(GameCanvas.queueHead.text).toString(), 7, 112);
                        GameCanvas.drawSoftKeys(g, 28);
                }
                g.setColor(13434624);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                for(int i = 0; i < wrappedLines.length; i++) {
                    // Lines are 12 px apart.
                    g.drawString(wrappedLines[i], 15, 20 + i * 12, Graphics.TOP | Graphics.LEFT);
                }
        }
	}

	/**
	 * Clears the background and builds the top bar from two images by clipping. h_sides is drawn
	 * at x 107 for the right end and shifted to x -9, so only its columns from 9 show at the left.
	 * h_bottom is drawn twice; the second copy is offset to x 9, so the window from x 66 shows the
	 * image from column 57 and extends the strip to x 107.
	 */
	private void drawHeader(Graphics g) {
		GameCanvas.fillBackground(g, 0);
		g.setClip(107, 0, 28, 12);
		GameCanvas.drawImageNamed(g, "h_sides", 107, 0);
		g.setClip(0, 0, 21, 12);
		GameCanvas.drawImageNamed(g, "h_sides", -9, 0);
		g.setClip(21, 10, 45, 3);
		GameCanvas.drawImageNamed(g, "h_bottom", 21, 10);
		g.setClip(66, 10, 41, 3);
		GameCanvas.drawImageNamed(g, "h_bottom", 9, 10);
		if(title != null) {
			// Centres the title on x 64, assuming 5 px per character: "MENU" is 20 px wide and
			// starts at x 54.
			int textWidth = title.length() * 5;
			GameCanvas.drawText(g, title, 64 - (textWidth >> 1), 2, 1);
        }
	}

	final void update() {
        // Poll the server for the player list at most once per refresh interval
        long currentTime;
        // Example: with the default 10000 ms, a call 10001 ms after the last refresh sends the
        // request. The time is stored even when sending is skipped because net already holds id
        // 51.
        if((currentTime = System.currentTimeMillis()) - lastRefreshTime > refreshInterval) {
            lastRefreshTime = currentTime;
            if(!TcMIDlet.net.containsId(51)) {
                Protocol.sendRequest(51);
            }
        }
        // An item at the queue head pre-empts any other view, and previousScreenId is saved first
        // so goBack can return to it. While the alert view is already showing, further items wait
        // for goBack.
        if(screenId != 53 && GameCanvas.queueHead != null) {
            previousScreenId = screenId;
            screenId = 53;
            buildItems();
        }
	}

	/**
	 * Raw keycodes -6, -5 and -7 are checked alongside the game actions.
	 */
	final void handleKey(int keyCode) {
        // The game action is looked up once; each view then accepts either raw soft-key codes or
        // actions.
        int action = TcMIDlet.screen.getGameAction(keyCode);
        switch(screenId) {
            case 12:
                if(keyCode == -6 || keyCode == -5 || action == Canvas.FIRE) {
                    // Menu entries map by position to the labels built for view 12; position 6 is
                    // the billing-dependent entry.
                    switch(selectedIndex) {
                        case 0:
                            // The wait screen is shown and the list requested before the request
                            // goes out.
                            TcMIDlet.screen.openScreen("Please wait...\nContact game server...\n Retrieving available\n players...", 5);
                            TcMIDlet.midlet.showScreen(TcMIDlet.screen);
                            GameCanvas.playerListRequested = true;
                            Protocol.sendRequest(51);
                            break;
                        case 1:
                            TcMIDlet.midlet.showPage(24);
                            break;
                        case 2:
                            TcMIDlet.screen.switchScreen(17);
                            break;
                        case 3:
                            TcMIDlet.screen.switchScreen(19);
                            break;
                        case 4:
                            TcMIDlet.screen.switchScreen(25);
                            break;
                        case 5:
                            GameCanvas.returnPending = true;
                            TcMIDlet.screen.switchScreen(22);
                            break;
                        case 6:
                            TcMIDlet.screen.switchScreen(5);
                            // Here the view switches before request 80 is sent; for LOGOUT below,
                            // the request goes out first.
                            Protocol.sendRequest(80);
                            break;
                        case 7:
                            Protocol.sendRequest(59);
                            TcMIDlet.screen.switchScreen(5);
                    }
                } else if(keyCode == -7) {
                    if(screenId == 9) {
                        TcMIDlet.screen.switchScreen(1);
                    } else {
                        TcMIDlet.screen.switchScreen(7);
                    }
                } else if(action == Canvas.LEFT || action == Canvas.UP) {
                    moveSelection(-1);
                } else if(action == Canvas.RIGHT || action == Canvas.DOWN) {
                    moveSelection(1);
                }
                break;
            case 37:
                if(action == Canvas.FIRE || keyCode == -6 || keyCode == -5) {
                    switch(selectedIndex) {
                        case 0:
                            // sendRequest takes only a request number, so the invitee and game
                            // type are stored in static fields before request 53. The view then
                            // changes to the invite-sent notice.
                            inviteeId = selectedId;
                            gameType = 10;
                            Protocol.sendRequest(53);
                            screenId = 38;
                            buildItems();
                            break;
                        case 1:
                            recipientId = selectedId;
                            // recipientId is stored before the box opens; MessageBox itself only
                            // sets messageText before sending request 55.
                            TcMIDlet.midlet.showScreen(new MessageBox(new StringBuffer("To: ").append(selectedName).toString()));
                            break;
                        case 2:
                            screenId = 42;
                            buildItems();
                    }
                } else if(keyCode == -7) {
                    // The back key returns to the player list, not to the main menu.
                    screenId = 51;
                    buildItems();
                } else if(action == Canvas.LEFT || action == Canvas.UP) {
                    moveSelection(-1);
                } else if(action == Canvas.RIGHT || action == Canvas.DOWN) {
                    moveSelection(1);
                }
                break;
            case 38:
                if(action == Canvas.FIRE || keyCode == -6 || keyCode == -5) {
                    screenId = 51;
                    buildItems();
                }
                break;
            case 40:
                if(action == Canvas.FIRE || keyCode == -6 || keyCode == -5) {
                    // Leaving the results clears the search flag before showing the player list.
                    GameCanvas.searchRequested = false;
                    screenId = 51;
                    buildItems();
                }
                break;
            case 42:
                if(action == Canvas.FIRE || keyCode == -6 || keyCode == -5) {
                    screenId = 51;
                    buildItems();
                }
                break;
            case 51:
                // A pick needs a non-empty list; playerNames, playerIds and playerDetails are read
                // in parallel at the list cursor.
                if((action == Canvas.FIRE || keyCode == -6 || keyCode == -5) && GameCanvas.playerNames != null && GameCanvas.playerNames.length != 0) {
                    try {
                        selectedName = GameCanvas.playerNames[GameCanvas.selectedIndex];
                        selectedId = GameCanvas.playerIds[GameCanvas.selectedIndex];
                        selectedDetails = GameCanvas.splitString(GameCanvas.playerDetails[GameCanvas.selectedIndex], ',');
                        screenId = 37;
                        buildItems();
                    } catch(Exception ex) {
                        // Any failure while reading the arrays or splitting the details resets the
                        // cursor to 0 and stays on the list.
                        GameCanvas.selectedIndex = 0;
                    }
                } else if(keyCode == -7) {
                    TcMIDlet.screen.switchScreen(12);
                } else if(GameCanvas.playerNames != null) {
                    // Other keys move the list cursor within the number of players.
                    GameCanvas.moveListCursor(GameCanvas.playerNames.length, GameCanvas.cursorKind, action, GameCanvas.cursorMode);
                }
                break;
            case 53:
                switch(GameCanvas.queueHead.kind) {
                    case 10:
                        if(keyCode == -6 || action == Canvas.FIRE || keyCode == -5) {
                            // The invite id is read from the head before removeQueueHead discards
                            // it; then the view switches to 5 and request 54 goes out.
                            inviteId = Integer.parseInt(GameCanvas.queueHead.text);
                            GameCanvas.removeQueueHead();
                            TcMIDlet.screen.switchScreen(5);
                            Protocol.sendRequest(54);
                        }
                        if(keyCode == -7) {
                            // Declining sends a fixed refusal as a message (request 55) to the
                            // inviter. The sender id is read before goBack removes the head.
                            messageText = "Sorry, no thanks";
                            recipientId = GameCanvas.queueHead.senderId;
                            goBack();
                            Protocol.sendRequest(55);
                        }
                        break;
                    case 20:
                        if(keyCode == -6 || action == Canvas.FIRE || keyCode == -5) {
                            // Replying keeps the message in the queue; only the back key removes
                            // it, through goBack.
                            recipientId = GameCanvas.queueHead.senderId;
                            try {
                                TcMIDlet.midlet.showScreen(new MessageBox(new StringBuffer("To: ").append(GameCanvas.queueHead.senderName).toString()));
                            } catch(Exception ex) {
                            }
                        }
                        if(keyCode == -7) {
                            goBack();
                        }
                        break;
                    case 30:
                        // Any key dismisses a system notice.
                        goBack();
                }
        }
	}

	/**
	 * Drops the head item. If another item is queued, the alert view stays and paint shows the
	 * next one; otherwise the saved view returns. Example: entered from view 51 with two queued
	 * items, the first call stays on 53 and the second restores 51.
	 */
	final void goBack() {
		GameCanvas.removeQueueHead();
		if(GameCanvas.queueHead == null) {
			screenId = previousScreenId;
			buildItems();
        }
	}

	final void moveSelection(int direction) {
		// Wraps at both ends: with 3 items, 2+1 gives 0 and 0-1 gives 2.
		int nextIndex = selectedIndex + direction;
        if(nextIndex >= items.length) {
            nextIndex = 0;
        } else if(nextIndex < 0) {
            nextIndex = items.length - 1;
        }
		selectedIndex = nextIndex;
	}

	final void buildItems() {
        switch(screenId) {
            case 12:
                items = new String[]{"AVAILABLE PLAYERS", "FIND A FRIEND", "PROFILE", "CHANGE MECH", "WEAPON INFO", "HOW TO PLAY", "TOP UP INFO", "LOGOUT"};
                // The billing flag replaces the label of entry 6 when it starts with S or L; any
                // other value keeps TOP UP INFO.
                if(GameCanvas.billingFlag.startsWith("S")) {
                    items[6] = "SUBSCRIPTION";
                } else if(GameCanvas.billingFlag.startsWith("L")) {
                    items[6] = "BILLING INFO";
                }
                title = "MENU";
                break;
            case 37:
                items = new String[]{"Play now", "Send message", "View Profile"};
                title = selectedName;
                break;
            case 38:
                items = new String[]{"Your request has been", "sent. Please wait. You", "will receive a reply", "soon."};
                title = selectedName;
                break;
            case 40:
                // The wording follows the count: 3 gives "3 matches found", while 1 and 0 give "1
                // match found" and "0 match found".
                if(matchCount > 1) {
                    items = new String[]{new StringBuffer(String.valueOf(matchCount)).append(" matches found").toString(), " ", "Results will be", "displayed at", "top of next page"};
                } else {
                    items = new String[]{new StringBuffer(String.valueOf(matchCount)).append(" match found").toString(), " ", "Results will be", "displayed at", "top of next page"};
                }
                title = "RESULTS";
                break;
            // The profile view draws from selectedDetails, so items keeps its earlier contents.
            case 42:
                title = selectedName;
                break;
            case 51:
                // Setting needsRedraw lets paint draw the list on its next call.
                GameCanvas.needsRedraw = true;
                title = "Available";
                items = new String[]{"Invite for game", "Message", "Cancel"};
                break;
            case 53:
                title = "Alert";
                // Labels follow the kind of the current queue head; update enters this view only
                // when queueHead is set.
                if(GameCanvas.queueHead.kind == 10) {
                    items = new String[]{"Join", "Sorry no thanks", "Back"};
                } else if(GameCanvas.queueHead.kind == 20) {
                    items = new String[]{"Reply", "Done", "Back"};
                } else if(GameCanvas.queueHead.kind == 30) {
                    items = new String[]{"Done", "Back"};
                }
        }
	}
}
