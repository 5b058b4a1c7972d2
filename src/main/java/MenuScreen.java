import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One class covers the splash, menus, dialogs and loading screens, and screenId selects what
 * paint, update and handleKey do. Most screens draw once and clear dirty; the main menu, settings,
 * login and spinner screens redraw every frame.
 */
final class MenuScreen extends BaseScreen {
    /**
     * Starts true, so every screen draws at least once. Screens guarded by it clear it after
     * drawing.
     */
    private boolean dirty = true;
    String[] lines;
    /** current menu selection, shared across screens */
    static int cursor = 0;
    /** number of selectable items */
    static int cursorCount;
    /**
     * Spinner and progress-bar value, kept within 0 to 84.
     */
    int progress = 0;
    /** screen type */
    int screenId;
    String heading;
    private long startTime;
    /** screen to return to when the dialog is confirmed */
    int returnTo;

    /** start time for connection-attempt timeout */
    static long timeoutStart;

    /** wall-clock time of last connection retry */
    static long lastRetry;

    /** timestamp of last battle-start loading step */
    long lastStep;

    /** current battle-start loading step */
    int step;

    /** display text for the registration and login error screens */
    String message;

    /**
     * Constructs a screen with wrapped body text.
     * @param message text to display
     * @param type screen type constant
     */
    public MenuScreen(String message, int type) {
        lines = GameCanvas.wrapText(message, 5, 112);
        this.screenId = type;
        // Both timestamps are static, so this restarts the connection timeout and retry clock for
        // every screen.
        timeoutStart = System.currentTimeMillis();
        lastRetry = System.currentTimeMillis();
    }

    /**
     * Constructs a titled message dialog (screen type 8).
     *
     * @param title header text
     * @param message body text
     * @param returnTo screen to return to on confirm
     */
    public MenuScreen(String title, String message, int returnTo) {
        this.screenId = 8;
        this.heading = title;
        this.lines = GameCanvas.wrapText(message, 7, 112);
        this.returnTo = returnTo;
    }

    /**
     * Constructs a screen of the given type.
     * @param type screen type constant
     */
    public MenuScreen(int type) {
        this.screenId = type;
        // Types 5 and 39 restart the shared timeout, then fall into type 11's LOADING text. Type
        // 22 falls into default and returns, so only types 0 and 1 reach the cursor setup below.
        switch (screenId) {
            case 0: // splash screen
                startTime = System.currentTimeMillis();
                break;
            case 1: // main menu
                // main-menu text items are hardcoded in paint()
                break;
            case 2: // alert
                heading = "MESSAGE";
                if (GameCanvas.alertText != null) {
                    lines = GameCanvas.wrapText(GameCanvas.alertText, 7, 112);
                }
                return;
            case 3: // registration / login
            case 4: // login error
                // cursor is static and shared, so each menu constructor resets it to 0 to keep it
                // within its own cursorCount.
                cursorCount = 2;
                cursor = 0;
                return;
            case 5: // battle connecting
            case 39: // waiting for opponent
                timeoutStart = System.currentTimeMillis();
            case 11: // battle loading progress
                lines = GameCanvas.wrapText("LOADING", 7, 112);
                return;
            case 9: // settings menu
                cursorCount = 2;
                cursor = 0;
                return;
            case 22: // how-to-play page
                lines = GameCanvas.wrapText(
                        "The objective is to locate and destroy your opponent "
                        + "hidden within the shroud. Each player is given two "
                        + "actions per turn. Scouts can be used to help locate "
                        + "enemies. A player can fire a maximum of 5 scouts.\n"
                        + " \n"
                        + "Fire Mode:\n"
                        + "2 & 8 to change weapons\n"
                        + "4 & 6 to aim\n"
                        + "5 to fire\n"
                        + " \n"
                        + "Move Mode:\n"
                        + "2, 4, 6 & 8 plot move\n"
                        + "5 to execute\n"
                        + " \n"
                        + "Center Mech:\n"
                        + "Press 0\n"
                        + "This is an online game so online registration is required. "
                        + "Registration is simple and FREE!\nMetal Unit V"
                        + TcMIDlet.midlet.getAppProperty("MIDlet-Version") + "\n"
                        + " Ch " + TcMIDlet.midlet.getAppProperty("Player-Group") + " "
                        + TcMIDlet.midlet.getAppProperty("Billing") + "\n"
                        + "Examplesoft Copyright 2004. All Rights Reserved.", 5, 112);
                GameCanvas.needsRedraw = true;
            default:
                return;
        }
        // splash screen and main menu have three selectable items
        cursorCount = 3;
        cursor = 0;
    }

    /** Paints the screen content. */
    final void paint(Graphics g) {
        switch (screenId) {
            case 0: // splash screen
                // only repaint when dirty
                if (!dirty) {
                    break;
                }
                GameCanvas.fillBackground(g, 0x000000);
                GameCanvas.drawImageNamed(g, "mikoishi", 10, 50);
                GameCanvas.drawText(g, "www.game.example", 7, 72, 1);

                dirty = false;
                break;

            case 1: // main menu
            {
                GameCanvas.fillBackground(g, 0x000000);
                GameCanvas.drawImageNamed(g, "logo", 15, 0);

                GameCanvas.drawText(g, "Play Online", 63, 88, 1);
                GameCanvas.drawText(g, "How to play", 63, 88 + 10, 1);
                GameCanvas.drawText(g, "Settings", 63, 88 + 10 * 2, 1);

                // selected item marker
                g.setClip(53, 85 + 10 * cursor, 6, 10);
                GameCanvas.drawImageNamed(g, "arrows", 47, 85 + 10 * cursor);

                GameCanvas.drawSoftKeys(g, 4);
                break;
            }

            case 2: // alert
            {
                if (!dirty) {
                    break;
                }
                GameCanvas.fillBackground(g, 0x000000);

                g.setClip(107, 0, 28, 12);// fill top-right corner of dialog
                GameCanvas.drawImageNamed(g, "h_sides", 107, 0);
                g.setClip(0, 0, 21, 12);// fill top-left corner of dialog
                GameCanvas.drawImageNamed(g, "h_sides", -9, 0);
                g.setClip(21, 10, 45, 3);// fill left half of top edge
                GameCanvas.drawImageNamed(g, "h_bottom", 21, 10);
                g.setClip(66, 10, 41, 3);// fill right half of top edge
                GameCanvas.drawImageNamed(g, "h_bottom", 9, 10);

                // heading (centered)
                if (heading != null) {
                    // Centers on x 64 assuming 5 px per character. "MESSAGE" (7 characters) starts
                    // at 64 - 17 = 47.
                    GameCanvas.drawText(g, heading, 64 - (heading.length() * 5 >> 1), 2, 1);
                }
                // body
                if (lines != null) {
                    int i = 0, n = lines.length;
                    for (; i < n; i++) {
                        if (lines[i] != null) {
                            GameCanvas.drawText(g, lines[i], 6, 20 + i * 8, 1);
                        }
                    }
                }
                GameCanvas.drawSoftKeys(g, 10);

                // restore full clip
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                dirty = false;
                break;
            }

            case 3: // registration / login
            case 4: // login error
            {
                // message is rebuilt on every paint because this screen has no dirty check.
                if (screenId == 3) {
                    message = "Please register for\nan online account\n"
                            + "to play Metal Unit.\nRegistration is FREE!\n"
                            + "Existing users, please \n"
                            + "login with your\nusername and password\n";
                } else {
                    message = "Invalid username or\npassword.\nPlease try again.\n"
                            + "If you don't\nhave an account,\nplease register\n";
                }

                GameCanvas.fillBackground(g, 0x000000);

                g.setClip(107, 0, 28, 12);// fill top-right corner of dialog
                GameCanvas.drawImageNamed(g, "h_sides", 107, 0);

                g.setClip(0, 0, 21, 12);// fill top-left corner of dialog
                GameCanvas.drawImageNamed(g, "h_sides", -9, 0);

                g.setClip(21, 10, 45, 3);// fill left half of top edge
                GameCanvas.drawImageNamed(g, "h_bottom", 21, 10);

                g.setClip(66, 10, 41, 3);// fill right half of top edge
                GameCanvas.drawImageNamed(g, "h_bottom", 9, 10);

                // Same marker with 9 px row spacing for the two-line Register/Login text.
                g.setClip(30, 85 + 9 * cursor, 6, 10);
                GameCanvas.drawImageNamed(g, "arrows", 24, 85 + 9 * cursor);

                GameCanvas.drawText(g, message, 10, 20, 3);
                GameCanvas.drawText(g, "Register \nLogin", 42, 88, 3);
                if (screenId == 3) {
                    GameCanvas.drawText(g, "Unregistered", 34, 1, 1);
                } else {
                    GameCanvas.drawText(g, "Error", 52, 1, 1);
                }

                GameCanvas.drawSoftKeys(g, 8);
                break;
            }

            // These screens never clear dirty, so they redraw every frame and the spinner follows
            // progress.
            case 5: // battle connecting
            case 11: // battle loading progress
            case 39: // waiting for opponent
                // only repaint when dirty
                if (!dirty) {
                    break;
                }

                GameCanvas.fillBackground(g, 0x000000);

                if (lines != null) {
                    int i = 0;
                    int n = lines.length;
                    for (; i < n; i++) {
                        if (lines[i] != null) {
                            GameCanvas.drawText(g, lines[i], 15, 3 + i * 10, 1);
                        }
                    }
                }

                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // spinner dots: dim base, then one bright dot per progress segment
                    g.setColor(0x666666);
                    g.fillArc(63, 98, 4, 4, 0, 360);
                    g.fillArc(70, 102, 4, 4, 0, 360);
                    g.fillArc(70, 110, 4, 4, 0, 360);
                    g.fillArc(63, 114, 4, 4, 0, 360);
                    g.fillArc(55, 110, 4, 4, 0, 360);
                    g.fillArc(55, 102, 4, 4, 0, 360);
                    g.setColor(0xCCFF00);
                // progress runs from 0 to 84, giving segments 0 to 6. Segment 6 is only progress
                // 84 and shares the last dot. Example: progress 30 gives 2, the dot at (70, 110).
                switch (progress / 14) {
                    case 0: g.fillArc(63, 98, 4, 4, 0, 360); break;
                    case 1: g.fillArc(70, 102, 4, 4, 0, 360); break;
                    case 2: g.fillArc(70, 110, 4, 4, 0, 360); break;
                    case 3: g.fillArc(63, 114, 4, 4, 0, 360); break;
                    case 4: g.fillArc(55, 110, 4, 4, 0, 360); break;
                    case 5: case 6: g.fillArc(55, 102, 4, 4, 0, 360); break;
                }

                break;

            case 7: // quit confirmation
            {
                if (!dirty) {
                    break;
                }
                GameCanvas.fillBackground(g, 0x000000);

                g.setClip(107, 0, 28, 12);
                GameCanvas.drawImageNamed(g, "h_sides", 107, 0);
                g.setClip(0, 0, 21, 12);
                GameCanvas.drawImageNamed(g, "h_sides", -9, 0);
                g.setClip(21, 10, 45, 3);
                GameCanvas.drawImageNamed(g, "h_bottom", 21, 10);
                g.setClip(66, 10, 41, 3);
                GameCanvas.drawImageNamed(g, "h_bottom", 9, 10);

                GameCanvas.drawText(g, "Quit", 54, 3, 1);

                GameCanvas.drawText(g, "Do you really", 32, 49, 1);
                GameCanvas.drawText(g, "Want to quit?", 34, 59, 1);

                GameCanvas.drawSoftKeys(g, 12);

                break;
            }

            case 8: // titled message dialog
            {
                if (!dirty) {
                    break;
                }

                GameCanvas.fillBackground(g, 0x000000);

                g.setClip(107, 0, 28, 12);
                GameCanvas.drawImageNamed(g, "h_sides", 107, 0);
                g.setClip(0, 0, 21, 12);
                GameCanvas.drawImageNamed(g, "h_sides", -9, 0);
                g.setClip(21, 10, 45, 3);
                GameCanvas.drawImageNamed(g, "h_bottom", 21, 10);
                g.setClip(66, 10, 41, 3);
                GameCanvas.drawImageNamed(g, "h_bottom", 9, 10);

                if (heading != null) {
                    GameCanvas.drawText(g, heading, 64 - (heading.length() * 5 >> 1), 1, 1);
                }

                if (lines != null) {
                    // vertically center the lines block
                    int i = 0;
                    // The block is 8 px per line, centered on y 55, or on y 64 when a heading is
                    // present. Four lines start at 39, or at 48 with a heading.
                    int top = 55 - (lines.length * 8 >> 1);
                    if (heading != null) {
                        top = 64 - (lines.length * 8 >> 1);
                    }
                    int n = lines.length;
                    for (; i < n; i++) {
                        if (lines[i] != null) {
                            // Each line is centered on x 64 with the same 5 px-per-character
                            // estimate.
                            GameCanvas.drawText(g, lines[i], 64 - (lines[i].length() * 5 >> 1), top + i * 8, 1);
                        }
                    }
                }

                // restore full clip
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                GameCanvas.drawSoftKeys(g, 13);

                dirty = false;
                break;
            }

            case 9: // settings menu
            {
                GameCanvas.fillBackground(g, 0x000000);
                GameCanvas.drawImageNamed(g, "logo", 15, 0);
                GameCanvas.drawText(g, "Sound " + (GameCanvas.canPlaySound ? "On" : "Off"), 63, 88, 1);
                GameCanvas.drawText(g, "Vibration " + (GameCanvas.vibrationOn ? "On" : "Off"), 63, 98, 1);
                g.setClip(53, 85 + 10 * cursor, 6, 10);
                GameCanvas.drawImageNamed(g, "arrows", 47, 85 + 10 * cursor);
                GameCanvas.drawSoftKeys(g, 5);
                break;
            }

            case 10: // battle loading progress
            {
                if (dirty) {
                    GameCanvas.fillBackground(g, 0x000000);

                    GameCanvas.drawImageNamed(g, "h_circle", 3, 46);
                    GameCanvas.drawImageNamed(g, "h_circle", 94, 46);
                    g.setColor(0xCCFF00);
                    g.drawRect(14, 4, 100, 27);
                    g.drawRect(14, 83, 100, 27);
                    g.drawLine(6, 26, 14, 26);
                    g.drawLine(6, 26, 6, 49);
                    g.fillArc(5, 48, 5, 5, 0, 359);
                    g.drawLine(114, 96, 122, 96);
                    g.drawLine(122, 96, 122, 73);
                    g.fillArc(120, 72, 5, 5, 0, 359);
                    GameCanvas.drawImageNamed(g, "img_vs", 40, 51);
                    // lazy-create playerImage from mechImageData
                    if (GameCanvas.mechImageData != null && BattleCanvas.playerImage == null) {
                        try {
                            BattleCanvas.playerImage = Image.createImage(
                                GameCanvas.mechImageData, 0, GameCanvas.mechImageData.length);
                        } catch (Exception e) {}
                    }
                    if (BattleCanvas.playerImage != null) {
                        g.setClip(4, 46, 32, 32);
                        g.drawImage(BattleCanvas.playerImage, 4, 46, Graphics.TOP | Graphics.LEFT);
                    }
                    // lazy-create opponentImage from opponentImageData, then release the bytes
                    if (GameCanvas.opponentImageData != null && BattleCanvas.opponentImage == null) {
                        try {
                            BattleCanvas.opponentImage = Image.createImage(
                                GameCanvas.opponentImageData, 0, GameCanvas.opponentImageData.length);
                            // opponentImageData is released once decoded, so this decode happens at
                            // most once and loading step 8 reuses opponentImage.
                            GameCanvas.opponentImageData = null;
                        } catch (Exception e) {}
                    }
                    if (BattleCanvas.opponentImage != null) {
                        g.setClip(95, 46, 32, 32);
                        g.drawImage(BattleCanvas.opponentImage, 95, 46, Graphics.TOP | Graphics.LEFT);
                    }
                    // name plates
                    g.setClip(20, 6, 40, 7);
                    GameCanvas.drawImageNamed(g, "h_name", 20, -(70 - 13));
                    g.setClip(20, 14, 40, 7);
                    GameCanvas.drawImageNamed(g, "h_name", 20, -(70 - 14));
                    g.setClip(20, 22, 40, 7);
                    GameCanvas.drawImageNamed(g, "h_name", 20, -(70 - 15));

                    g.setClip(20, 70 + 16, 40, 7);
                    GameCanvas.drawImageNamed(g, "h_name", 20, 23);
                    g.setClip(20, 70 + 24, 40, 7);
                    GameCanvas.drawImageNamed(g, "h_name", 20, 24);
                    g.setClip(20, 70 + 32, 40, 7);
                    GameCanvas.drawImageNamed(g, "h_name", 20, 25);

                    // logBuffer is shared, so it is emptied before each block is built.
                    GameCanvas.logBuffer.delete(0, GameCanvas.logBuffer.length());
                    GameCanvas.logBuffer.append(GameCanvas.playerName);
                    // The top block shows mechType, the type later passed to the local Mech. The
                    // bottom block uses opponentMechType, the type passed to the remote one.
                    GameCanvas.logBuffer.append("\n").append(Mech.getTypeName(GameCanvas.mechType));
                    GameCanvas.logBuffer.append("\n").append(GameCanvas.level);
                    GameCanvas.drawText(g, GameCanvas.logBuffer.toString(), 62, 7, 3);

                    GameCanvas.logBuffer.delete(0, GameCanvas.logBuffer.length());
                    GameCanvas.logBuffer.append(GameCanvas.opponentName);
                    GameCanvas.logBuffer.append("\n").append(Mech.getTypeName(GameCanvas.opponentMechType));
                    GameCanvas.logBuffer.append("\n").append(GameCanvas.opponentLevel);
                    GameCanvas.drawText(g, GameCanvas.logBuffer.toString(), 62, 70 + 16, 3);

                    dirty = false;

                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(0x006600);
                    g.drawRect(21, 118, 84, 5);
                }
                // progress bar fill
                g.setColor(0xCCFF00);
                // Drawn on every frame outside the dirty block, so the fill grows over the
                // background painted once. Its width is progress, at most 84, matching the
                // outline's width.
                g.fillRect(22, 119, progress, 3);
                break;
            }

            case 22: // how-to-play page
            {
                if (!dirty) {
                    break;
                }

                GameCanvas.fillBackground(g, 0x000000);
                g.setClip(107, 0, 28, 12);
                GameCanvas.drawImageNamed(g, "h_sides", 107, 0);
                g.setClip(0, 0, 21, 12);
                GameCanvas.drawImageNamed(g, "h_sides", -9, 0);
                g.setClip(21, 10, 45, 3);
                GameCanvas.drawImageNamed(g, "h_bottom", 21, 10);
                g.setClip(66, 10, 41, 3);
                GameCanvas.drawImageNamed(g, "h_bottom", 9, 10);

                GameCanvas.drawText(g, "How to play", 37, 1, 1);

                GameCanvas.drawList(g, lines, GameCanvas.listKind);

                GameCanvas.drawSoftKeys(g, 6);
                dirty = false;
                break;
            }

            case 41: // round complete (summary)
            {
                if (!dirty) {
                    break;
                }
                // Battle resources are freed before drawing, and only once because of the dirty
                // check.
                BattleCanvas.releaseResources();

                GameCanvas.fillBackground(g, 0x000000);

                g.setClip(107, 0, 28, 12);// fill top-right corner of dialog
                GameCanvas.drawImageNamed(g, "h_sides", 107, 0);
                g.setClip(0, 0, 21, 12);// fill top-left corner of dialog
                GameCanvas.drawImageNamed(g, "h_sides", -9, 0);
                g.setClip(21, 10, 45, 3);// fill left half of top edge
                GameCanvas.drawImageNamed(g, "h_bottom", 21, 10);
                g.setClip(66, 10, 41, 3);// fill right half of top edge
                GameCanvas.drawImageNamed(g, "h_bottom", 9, 10);
                GameCanvas.drawText(g, "Results", 47, 3, 1);

                GameCanvas.drawText(g, "NAME  : " + GameCanvas.playerName + ",LVL" + GameCanvas.level, 16, 22, 1);

                GameCanvas.drawText(g, "TIME  : " + GameCanvas.gameTime, 16, 22 + 10, 1);

                GameCanvas.drawText(g, "WINS  : " + GameCanvas.wins, 16, 22 + 10 * 2, 1);

                GameCanvas.drawText(g, "LOSSES: " + GameCanvas.losses, 16, 22 + 10 * 3, 1);

                GameCanvas.drawText(g, "DRAWS : " + GameCanvas.draws, 16, 22 + 10 * 4, 1);

                GameCanvas.drawText(g, "SCORE : " + GameCanvas.score, 16, 22 + 10 * 5, 1);

                GameCanvas.drawSoftKeys(g, 23);

                dirty = false;
                break;
            }
        }
    }

    /** Advances animation and handles screenId-specific timeout/exit logic. */
    final void update() {
        long now = System.currentTimeMillis();
        switch (screenId) {
            case 0: // splash timeout
                // The splash moves to the main menu after 3 s. startTime is set only by the type 0
                // constructor.
                if (System.currentTimeMillis() - startTime > 3000L) {
                    TcMIDlet.screen.switchScreen(1);
                }
                break;
            case 5: // battle connecting timeout
                // while waiting for a match, poll the server periodically and give up after the timeout
                if (BattleCanvas.rematch == 1) {
                    if (now - lastRetry > LobbyScreen.refreshInterval) {
                        Protocol.sendRequest(57);
                        lastRetry = now;
                    }
                    // The break skips the general timeout below, so only one error is shown.
                    // Clearing rematch stops later polling.
                    if (now - timeoutStart > 90000L) {
                        BattleCanvas.rematch = 0;
                        Protocol.sendRequest(57);
                        TcMIDlet.screen.showDialog("Time Out!", "Network or opponent is busy", 1);
                        System.gc();
                        break;
                    }
                }
                // timeoutStart is static and is reset by the String constructor and by the int
                // constructor for types 5 and 39. Creating another such screen therefore restarts
                // the 90 s clock.
                if (now - timeoutStart > 90000L) {
                    TcMIDlet.screen.showNetworkError(1, 1);
                    System.gc();
                    break;
                }
                // Each call adds 4 to progress, which drives the spinner.
                advance();
                break;
            case 10: // battle loading progress
            case 11:
                if (!BattleCanvas.gameReady) {
                    // spread loading over steps at least 500ms apart to avoid an allocation burst
                    long sinceLastStep = System.currentTimeMillis() - lastStep;
                    // lastStep starts at 0, so the first step runs at once. Each later step runs
                    // on the first call more than 500 ms after the previous one, so the 11 steps
                    // take over five seconds.
                    if (sinceLastStep > 500L) {
                        switch (step) {
                            case 0:
                                BattleCanvas.resourcesReady = true;
                                break;
                            case 1:
                                BattleCanvas.scrollArrowsImage = GameCanvas.loadImage("img_dir2");
                                System.gc();
                                break;
                            case 2:
                                break;
                            case 3:
                                System.gc();
                                break;
                            case 4:// tally the weapon slot types and counts
                                Mech.slotTypes[0] = 1;
                                Mech.slotTypes[1] = 2;
                                Mech.slotCounts[0] = 0x0FFFFFFF;
                                Mech.slotCounts[1] = 5;
                                // Slots 0 and 1 are fixed to types 1 and 2 with preset counts.
                                // Each further distinct value from loadout takes the next slot
                                // from 2 upward, so slotCount ends as 2 plus the number of
                                // new values. Example: loadout {1, 3, 3, 2} gives types {1, 2,
                                // 3}, counts {0x10000000, 6, 2} and a count of 3.
                                int nextSlot = 2;
                                for (int i = 2; i < 7; i++) {
                                    Mech.slotTypes[i] = 0;
                                    Mech.slotCounts[i] = 0;
                                }
                                for (int i = 0; i < GameCanvas.loadoutSize; i++) {
                                    int weapon = GameCanvas.loadout[i];
                                    boolean found = false;
                                    int slot = 0;
                                    for (; slot < 7; slot++) {
                                        if (Mech.slotTypes[slot] == weapon) { found = true; break; }
                                    }
                                    if (found) {
                                        Mech.slotTypes[slot] = weapon;
                                        Mech.slotCounts[slot]++;
                                    } else {
                                        Mech.slotTypes[nextSlot] = weapon;
                                        Mech.slotCounts[nextSlot] = 1;
                                        nextSlot++;
                                    }
                                }
                                Mech.slotCount = nextSlot;

                                System.gc();

                                break;
                            case 5:// cut the tile sheet into 16x16 tiles
                            {
                                Image sheet = null;
                                try {
                                    if (BattleCanvas.tileSheetData != null) {
                                        sheet = Image.createImage(
                                            BattleCanvas.tileSheetData, 0, BattleCanvas.tileSheetData.length);
                                        // The bytes are dropped only after a successful decode. If
                                        // decoding throws, they stay and no tiles are built on
                                        // this pass.
                                        BattleCanvas.tileSheetData = null;
                                    }
                                } catch (Exception e) {}
                                if (sheet != null) {
                                    int cols = sheet.getWidth() / 16;
                                    int rows = sheet.getHeight() / 16;
                                    // cols + (rows - 1) * cols equals rows * cols, one tile per
                                    // 16x16 cell in row-major order. A 64x48 sheet gives 4
                                    // columns, 3 rows and 12 tiles. Pixels past the last full 16
                                    // are dropped.
                                    BattleCanvas.tileImages = new Image[cols + (rows - 1) * cols];
                                    int tileIndex = 0;
                                    for (int row = 0; row < rows; row++) {
                                        for (int col = 0; col < cols; col++) {
                                            BattleCanvas.tileImages[tileIndex] = Image.createImage(16, 16);
                                            // The negative offset shifts the sheet so the cell at
                                            // (col, row) lands on the tile's origin.
                                            BattleCanvas.tileImages[tileIndex].getGraphics().drawImage(sheet, -(col * 16), -(row * 16), Graphics.TOP | Graphics.LEFT);
                                            tileIndex++;
                                        }
                                    }
                                    // make sure every tile has a tint, defaulting to white
                                    if (GameCanvas.tileColors != null) {
                                        if (GameCanvas.tileColors.length < BattleCanvas.tileImages.length) {
                                            int[] grown = new int[BattleCanvas.tileImages.length];
                                            System.arraycopy(GameCanvas.tileColors, 0, grown, 0, GameCanvas.tileColors.length);
                                            for (int idx = GameCanvas.tileColors.length; idx < BattleCanvas.tileImages.length; idx++) {
                                                grown[idx] = 0xFFFFFF;
                                            }
                                            GameCanvas.tileColors = grown;
                                        }
                                    } else {
                                        GameCanvas.tileColors = new int[BattleCanvas.tileImages.length];
                                        for (int idx = BattleCanvas.tileImages.length - 1; idx >= 0; idx--) {
                                            GameCanvas.tileColors[idx] = 0xFFFFFF;
                                        }
                                    }
                                }
                                System.gc();
                                break;
                            }
                            case 6:
                                System.gc();

                                break;
                            case 7:// create the local unit
                                // Retries the decode in case paint has not already made
                                // playerImage. mechImageData is kept either way.
                                if (GameCanvas.mechImageData != null && BattleCanvas.playerImage == null) {
                                    try {
                                        BattleCanvas.playerImage = Image.createImage(
                                            GameCanvas.mechImageData, 0, GameCanvas.mechImageData.length);
                                    } catch (Exception e) {}
                                }
                                BattleCanvas.localUnit = new Mech(BattleCanvas.playerImage, GameCanvas.mechType);
                                BattleCanvas.localUnit.setCellX(BattleCanvas.startTileX);
                                BattleCanvas.localUnit.setCellY(BattleCanvas.startTileY);
                                BattleCanvas.localUnit.local = true;

                                System.gc();

                                break;
                            case 8:// create the opponent's unit
                                // If paint already decoded opponentImageData, it is null and
                                // opponentImage is reused. Unlike paint, this path keeps
                                // opponentImageData after decoding.
                                if (GameCanvas.opponentImageData != null && BattleCanvas.opponentImage == null) {
                                    try {
                                        BattleCanvas.opponentImage = Image.createImage(
                                            GameCanvas.opponentImageData, 0, GameCanvas.opponentImageData.length);
                                    } catch (Exception e) {}
                                }
                                BattleCanvas.opponent = new Mech(BattleCanvas.opponentImage, GameCanvas.opponentMechType);
                                BattleCanvas.opponent.setCellX(BattleCanvas.opponentStartX);
                                BattleCanvas.opponent.setCellY(BattleCanvas.opponentStartY);
                                BattleCanvas.opponent.local = false;

                                System.gc();

                                break;
                            case 9:// create the battle screen
                                BattleCanvas.instance = new BattleCanvas();
                                BattleCanvas.updateTintMap();

                                System.gc();

                                break;
                            // Reached at step 10. The following update call sees gameReady set and
                            // hands the canvas to instance.
                            default:
                                // last loading step done — flip to battle state
                                BattleCanvas.gameReady = true;
                                BattleCanvas.resourcesReady = false;
                                GameCanvas.fontImage = null;
                                GameCanvas.fontKind = 0;
                                break;
                        }
                        // Progress reflects the step just run. Step 5 gives 42, and the final step
                        // 10 gives 84, which is the full bar width and also the last spinner dot
                        // (84 / 14 = 6).
                        progress = step * 84 / 10;
                        step++;
                        lastStep = System.currentTimeMillis();
                    }
                    break;
                }

                // Runs on every call once gameReady is true, not only the first.
                TcMIDlet.screen.screen = BattleCanvas.instance;
                System.gc();

                break;
            case 39: // waiting for opponent
                if (now - timeoutStart > 90000L) {
                    TcMIDlet.screen.showNetworkError(1, 12);
                    System.gc();
                    break;
                }
                advance();
                break;
        }
    }

    /**
     * Activates the selected item of the main menu or settings menu.
     */
    final void activate() {
        switch (screenId) {
            case 1: // main menu
                switch (cursor) {
                    case 0:
                        TcMIDlet.screen.switchScreen(5);
                        Protocol.sendRequest(15);
                        break;
                    case 1:
                        TcMIDlet.screen.switchScreen(22);
                        break;
                    case 2:
                        TcMIDlet.screen.switchScreen(9);
                        break;
                    default:
                        collectGarbage();
                        break;
                }
                break;
            case 9: // settings menu
                switch (cursor) {
                    case 0:
                        GameCanvas.canPlaySound = !GameCanvas.canPlaySound;
												break;
                    case 1:
                        // This flag is shown as the "Vibration" setting in paint.
                        GameCanvas.vibrationOn = !GameCanvas.vibrationOn;
												break;
                }
                break;
        }
    }

   /**
    * Moves the cursor by delta, wrapping around at both ends.
    */
    final void moveSelection(int delta) {
        // Wraps by one position only. With 3 items, 2 + 1 gives 0 and 0 - 1 gives 2. A delta
        // larger than 1 snaps to the first or last item rather than wrapping modulo.
        int n = cursor + delta;
        if (n >= cursorCount) {
            n = 0; // wrap to first
        } else if (n < 0) {
            n = cursorCount - 1; // wrap to last
        }
        cursor = n;
    }

    /**
     * Handles key presses for the current screen type.
     * @param keyCode the pressed key code
     */
    final void handleKey(int keyCode) {
        // The game action is computed for every key, even keys that are handled by key code.
        int action = TcMIDlet.screen.getGameAction(keyCode);
        switch (screenId) {
            case 1:// main menu
                // -6 and -5 activate the selection, and -7 opens the quit confirmation. Other keys
                // go through their game action.
                if (keyCode == -6 || keyCode == -5) {
                    activate();
                } else if (keyCode == -7) {
                    TcMIDlet.screen.switchScreen(7);
                } else {
                    onGameAction(action);
                }
                dirty = true;
                break;

            case 4: // login error
            case 3: // registration / login
                // The 5 key is also accepted as confirm here.
                if (keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
                    // Cursor 0 is "Register" and opens page 25; cursor 1 is "Login" and opens page
                    // 21. Clearing screen leaves the canvas with no active screen while the page
                    // shows.
                    if (cursor == 1) {
                        TcMIDlet.midlet.showPage(21);
                    } else {
                        TcMIDlet.midlet.showPage(25);
                    }
                    TcMIDlet.screen.screen = null;
                } else if (keyCode == -7) {
                    TcMIDlet.screen.switchScreen(1);
                } else {
                    onGameAction(action);
                }
                break;

            case 2: // alert
                if (keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
                    TcMIDlet.screen.switchScreen(12);
                    TcMIDlet.midlet.showScreen(TcMIDlet.screen);
                    break;
                }
                break;

            case 7: // quit confirmation
                if (keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
                    TcMIDlet.midlet.exitApp();
                } else if (keyCode == -7) {
                    TcMIDlet.screen.switchScreen(1);
                }
                break;

            case 8: // titled message dialog
                // confirm dismisses and returns to the given screen
                if (keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
                    // Only return targets 1 and 12 are handled; any other value leaves the dialog
                    // open.
                    switch (returnTo) {
                        case 1:
                            TcMIDlet.screen.switchScreen(1);
                            TcMIDlet.midlet.showScreen(TcMIDlet.screen);
                            break;
                        case 12:
                            TcMIDlet.screen.switchScreen(12);
                            TcMIDlet.midlet.showScreen(TcMIDlet.screen);
                            break;
                    }
                    break;
                }
                break;

            case 9: // settings menu
                if (keyCode == -6 || keyCode == -5) {
                    activate();
                } else if (keyCode == -7) {
                    TcMIDlet.screen.switchScreen(1);
                } else {
                    onGameAction(action);
                }
                dirty = true;
                break;

            case 22: // how-to-play page
                // Here -7 also closes the page. returnPending decides between screen 12 and the
                // main menu and is cleared when used.
                if (keyCode == -7 || keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
                    if (GameCanvas.returnPending) {
                        TcMIDlet.screen.switchScreen(12);
                        GameCanvas.returnPending = false;
                    } else {
                        TcMIDlet.screen.switchScreen(1);
                    }
                } else {
                    // other keys scroll the text
                    GameCanvas.moveListCursor(lines.length, GameCanvas.listKind, action, GameCanvas.cursorMode);
                }

                dirty = true;
                break;

            case 41: // round complete (summary)
                // Confirm leaves polling off and returns to the connecting screen. Back turns
                // polling on (rematch 1), which update uses to resend request 57 while waiting.
                if (keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
                    BattleCanvas.rematch = 0;
                    Protocol.sendRequest(57);
                    TcMIDlet.screen.switchScreen(5);
                } else if (keyCode == -7) {
                    BattleCanvas.rematch = 1;
                    TcMIDlet.screen.openScreen("Waiting for opponent...", 5);
                }
                break;
        }
    }

    final void onGameAction(int action) {
        switch (action) {
            case Canvas.UP:
            case Canvas.LEFT:
                moveSelection(-1);
                break;
            case Canvas.DOWN:
            case Canvas.RIGHT:
                moveSelection(1);
                break;
            case Canvas.FIRE:
                activate();
                break;
        }
    }

    final void collectGarbage() {
        System.gc();
    }

    /** Advances the progress bar by 4 units; resets to 0 and flags dirty at 84. */
    final void advance() {
        // progress visits 0, 4, ..., 84 and then drops to 0, so a full cycle takes 22 calls.
        if (progress < 84) {
            progress += 4;
        } else {
            progress = 0;
            dirty = true;
        }
    }
}
