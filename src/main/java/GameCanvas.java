/*
 * Runs the game's frame loop and provides a set of static helpers shared by the screens. A thread
 * started in the constructor calls update on the current BaseScreen about seven times a second,
 * then repaints and waits for that paint to finish. Paint and key events go to the same screen,
 * and switchScreen, showDialog and openScreen replace it. Static fields hold session, board, list,
 * queue and sound state outside any one screen. On the grid, computeDistances fills distances and
 * bestCosts through recursive spreadDistance calls and returns x, y, cost triples in the layout
 * that tracePath and findLowestNeighbor walk back over, while drawList and moveListCursor share
 * selectedIndex, topIndex and needsRedraw.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Each instance starts its own frame thread in the constructor, and run keeps looping only while
 * that thread is the one stored in gameThread.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Compared with the running thread on every frame, so pointing this field at anything else
     * makes run return after the current frame.
     */
    private Thread gameThread = new Thread(this);
    /**
     * Receives every update, paint, key press and key release; each of those paths checks for null
     * and simply skips the call.
     */
    BaseScreen screen;
    static int credits;
    static boolean firstRun = true;
    static boolean musicOn;
    static String playerName = "";
    static String gameTime;
    static byte level;
    static byte mechType = 0;
    static String mobileNumber;
    static String password = "";
    static StringBuffer textBuffer = new StringBuffer();
    static StringBuffer logBuffer = new StringBuffer();
    static String alertText;
    static int wins;
    static int losses;
    static int draws;
    static int score;
    /**
     * Both loadout fields are computed once, during class initialisation, from the mechType value
     * 0; assigning mechType later does not recompute them.
     */
    static int[] loadout = Mech.getLoadout(mechType);
    static int loadoutSize = Mech.getLoadoutSize(mechType);
    static byte[] mechImageData = new byte[0];
    static String opponentName = "";
    static byte opponentLevel;
    static int opponentMechType = 0;
    static byte[] opponentImageData;
    static boolean vibrationOn = true;
    static boolean canPlaySound = true;
    /**
     * Per-cell flood state, indexed by tileIndex and rebuilt on each computeDistances call: 0
     * marks an unvisited cell inside the range diamond, 10 a cell the flood reached, 20 a cell it
     * must not enter.
     */
    static int[] distances;
    /**
     * Fewest steps found so far for each cell, Integer.MAX_VALUE until the flood reaches it; a
     * lower value overwrites it and restarts spreading from that cell.
     */
    static int[] bestCosts;
    public static String topUpInfo;
    public static boolean debugMode = false;
    /**
     * Board width in element 0 and height in element 1; tileIndex, inBounds, findReachable and
     * buildRangeTiles all read these bounds.
     */
    static byte[] boardSize = new byte[2];
    /**
     * One entry per cell in tileIndex order; spreadDistance treats a negative entry as a wall that
     * the flood cannot pass.
     */
    static byte[] mapTiles;
    static int[] tileColors;
    /**
     * Cache of the font strip drawText last loaded, with fontKind naming which one and 0 meaning
     * none; drawText reloads only when the requested kind differs, and makeTextImage clears both.
     */
    static Image fontImage = null;
    static int fontKind = 0;

    /**
     * Shared zero-length result that splitString returns for an empty string.
     */
    static final String[] emptyStrings = new String[0];
    /**
     * Logical screen size used for full-screen clips and fills; the fixed coordinates in
     * drawSoftKeys and drawList also assume a 128 by 128 layout.
     */
    static int screenWidth = 128;
    static int screenHeight = 128;
    static int[] playerIds;
    static String[] playerNames;
    static String[] playerDetails;
    static boolean playerListRequested = false;
    static boolean searchRequested = false;
    static boolean ready = false;
    /** Set when How to play is opened from the online menu, so closing it returns there. */
    static boolean returnPending = false;
    /**
     * Read during class initialisation, so TcMIDlet.midlet must already be assigned before
     * GameCanvas is first used, or initialisation fails with a NullPointerException.
     */
    static String billingFlag = TcMIDlet.midlet.getAppProperty("Billing");
    /**
     * Two independent FIFO queues of Node, linked through next; a null head means the queue is
     * empty, and the tail lets appends run in constant time.
     */
    static Node queueHead;
    static Node queueTail;
    static Node altQueueHead;
    static Node altQueueTail;
    /**
     * Scroll state shared by drawList and moveListCursor: selectedIndex is the highlighted item
     * and topIndex the first visible one.
     */
    static int selectedIndex = 0;
    static int topIndex = 0;
    static boolean cursorMode = true;
    static int listKind = 0;
    static int cursorKind = 1;
    /**
     * List layout: rows 8 pixels apart, 12 rows visible, and a 77-pixel scroll track that the
     * thumb height and offset are scaled to.
     */
    static int rowHeight = 8;
    static int visibleRows = 12;
    static int scrollTrackHeight = 77;
    /**
     * Set by moveListCursor and cleared by drawList, so a list is redrawn only after input has
     * moved it or a caller has set this flag.
     */
    static boolean needsRedraw = false;
    static byte currentSound;
    /**
     * Indexed by the sound ids that loadAllSounds assigns, 0 to 11; currentSound and playingSound
     * track the sound started last.
     */
    static Player[] sounds = new Player[12];
    static Player playingSound;

    public GameCanvas() {
        // The thread starts before screen is assigned, so the first frames may see a null screen,
        // which both run and paint skip.
        this.gameThread.start();
        setFullScreenMode(true);
        this.screen = new MenuScreen(0);
    }

    protected final void paint(Graphics graphics) {
        if (this.screen != null) {
            this.screen.paint(graphics);
        }

    }

    /**
     * Forwarded to the current screen; nothing happens while screen is null.
     */
    protected final void keyPressed(int keyCode) {
        if (this.screen != null) {
            this.screen.handleKey(keyCode);
        }

    }

    public final void run() {
        // Loops until gameThread stops referring to this thread or the sleep is interrupted; an
        // interrupt ends the loop silently.
        Thread current = Thread.currentThread();

        try {
            while (current == this.gameThread) {
                long frameStart = System.currentTimeMillis();
                if (this.screen != null) {
                    this.screen.update();
                }

                this.repaint();
                // serviceRepaints blocks until paint has run, so each update is followed by a
                // complete frame before the timing check.
                this.serviceRepaints();
                // keep roughly 7 frames per second
                long elapsed;
                // A frame that took 40 ms sleeps 102 ms, while a frame of 142 ms or longer goes
                // straight to the next update without waiting.
                if ((elapsed = System.currentTimeMillis() - frameStart) < 142L) {
                    Thread.sleep(142L - elapsed);
                }
            }

        } catch (InterruptedException interrupted) {
        }
    }

    public final void showDialog(String caption, String body, int kind) {
        // Kind 1 calls BattleCanvas.releaseResources before the dialog screen replaces the current
        // one.
        if (kind == 1) {
            BattleCanvas.releaseResources();
        }

        this.screen = new MenuScreen(caption, body, kind);
    }

    public final void showNetworkError(int reason, int kind) {
        // Reason 1 gives the caption Time Out! and any other reason gives Error; the dialog goes
        // through TcMIDlet.screen rather than this instance, so it appears on whichever canvas
        // that field holds.
        String caption = "Error";
        if (reason == 1) {
            caption = "Time Out!";
        }

        TcMIDlet.screen.showDialog(caption, "Network connection lost. Please try again or try the following:\n1.Go somewhere with better reception\n2.Restart the game\n3.Restart your phone", kind);
    }

    final void switchScreen(int screenId) {
        // Each id selects the screen class built for it and passes the id on; an id that is not
        // listed leaves the current screen in place.
        switch(screenId) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 22:
            case 41:
                this.screen = new MenuScreen(screenId);
                break;
            case 12:
            case 40:
            case 51:
            case 52:
                this.screen = new LobbyScreen(screenId);
                break;
            case 17:
            case 19:
            case 25:
                this.screen = new MechSelectScreen(screenId);
                break;
            case 30:
                this.screen = new BattleCanvas();
                break;
            default:
                break;
        }

    }

    final void openScreen(String text, int kind) {
        this.screen = new MenuScreen(text, kind);
    }

    protected final void keyReleased(int keyCode) {
        if (this.screen != null) {
            this.screen.handleKeyRelease(keyCode);
        }

    }

    /**
     * Sum of the absolute axis differences: (1, 2) to (4, 0) gives 3 + 2 = 5.
     */
    public static final int manhattan(int x1, int y1, int x2, int y2) {
        int dx;
        if ((dx = x2 - x1) < 0) {
            dx *= -1;
        }

        int dy;
        if ((dy = y2 - y1) < 0) {
            dy *= -1;
        }

        return dx + dy;
    }

    // Walks back from the target over decreasing costs and returns the path from the start
    public static final int[] tracePath(int fromX, int fromY, int toX, int toY, int maxSteps, int[] tiles) {
        int current;
        // tiles holds x, y, cost triples; a target that is not among them yields null.
        if ((current = indexOfTile(toX, toY, tiles, 3, tiles.length)) >= 0) {
            // Room for maxSteps + 1 points, counting both the target and the start, so the walk
            // may add at most maxSteps - 1 tiles between them.
            int[] path = new int[(maxSteps + 1) * 2];
            path[0] = toX;
            path[1] = toY;
            int pos = 2;

            // Each pass moves to the cheapest listed neighbour of the current tile;
            // findLowestNeighbor returns -1 once the current tile has cost 1 or has no listed
            // neighbour, which ends the walk.
            while(current >= 0) {
                if ((current = findLowestNeighbor(current, tiles)) >= 0) {
                    int tileX = tiles[current * 3];
                    int tileY = tiles[current * 3 + 1];
                    // The start tile is skipped here because it is appended once, after the walk
                    // ends.
                    if (tileX == fromX && tileY == fromY) {
                        continue;
                    }

                    path[pos++] = tileX;
                    path[pos++] = tileY;
                }
            }

            path[pos++] = fromX;
            path[pos++] = fromY;
            int[] reversed = new int[pos];
            int out = 0;

            // Copies the points back to front, so the result begins at the start and ends at the
            // target: points collected as 2,1 1,1 0,1 for a move from (0,1) to (2,1) become 0,1
            // 1,1 2,1.
            for(int step = pos / 2; step > 0; --step) {
                reversed[out++] = path[(step - 1) * 2];
                reversed[out++] = path[(step - 1) * 2 + 1];
            }

            return reversed;
        } else {
            return null;
        }
    }

    /**
     * Works on x, y, cost triples and returns the record index, not the array offset, of the
     * cheapest of the four neighbours, checked left, right, up, down. Ties keep the earlier
     * direction, and a cost of 99 or more is never chosen. For example, a left neighbour at cost 3
     * and an upper one at cost 2 give the upper one.
     */
    public static final int findLowestNeighbor(int index, int[] tiles) {
        // A tile of cost 1 has no cheaper step to take, so the walk stops there.
        if (tiles[index * 3 + 2] == 1) {
            return -1;
        } else {
            int best = -1;
            int bestCost = 99;
            int x = tiles[index * 3];
            int y = tiles[index * 3 + 1];
            int nx = x;
            int ny = y;
            nx--;
            int found;
            int cost;
            if ((found = indexOfTile(nx, ny, tiles, 3, tiles.length)) >= 0 && (cost = tiles[found * 3 + 2]) < 99) {
                bestCost = cost;
                best = found;
            }

            nx = x;
            ny = y;
            ++nx;
            if ((found = indexOfTile(nx, ny, tiles, 3, tiles.length)) >= 0 && (cost = tiles[found * 3 + 2]) < bestCost) {
                bestCost = cost;
                best = found;
            }

            nx = x;
            ny = y;
            --ny;
            if ((found = indexOfTile(nx, ny, tiles, 3, tiles.length)) >= 0 && (cost = tiles[found * 3 + 2]) < bestCost) {
                bestCost = cost;
                best = found;
            }

            nx = x;
            ny = y;
            ++ny;
            if ((found = indexOfTile(nx, ny, tiles, 3, tiles.length)) >= 0 && (cost = tiles[found * 3 + 2]) < bestCost) {
                // bestCost is not read after the last direction, so only best is updated here.
                best = found;
            }

            return best;
        }
    }

    /**
     * Returns x, y pairs, column by column, for every board tile whose Manhattan distance from (x,
     * y) is at most range. Near an edge the diamond is cut off: range 1 at (0, 0) gives (0,0),
     * (0,1) and (1,0).
     */
    public static final int[] findReachable(int x, int y, int range) {
        byte width = boardSize[0];
        byte height = boardSize[1];
        // Room for 8*range²+2 ints. The full diamond of range 3 takes 25 tiles, 50 ints of 74;
        // range 1 takes 5 tiles, 10 ints of 10.
        int[] result = new int[range * range * 8 + 2];
        int count = 0;
        // The bounding square is clamped to the board first, so the distance test never sees an
        // off-board tile.
        int minX;
        if ((minX = x - range) < 0) {
            minX = 0;
        }

        int maxX;
        if ((maxX = x + range) >= width) {
            maxX = width - 1;
        }

        int minY;
        if ((minY = y - range) < 0) {
            minY = 0;
        }

        int maxY;
        if ((maxY = y + range) >= height) {
            maxY = height - 1;
        }

        for(int col = minX; col <= maxX; ++col) {
            for(int row = minY; row <= maxY; ++row) {
                if (manhattan(col, row, x, y) <= range) {
                    result[count++] = col;
                    result[count++] = row;
                }
            }
        }

        return copyPrefix(result, count);
    }

    // Uses a diamond-shaped mask for ranges 5 and 2, a larger one otherwise
    public static final int[] buildRangeTiles(int x, int y, int range) {
        // Room for 8 * range² ints; the tiles found are copied out at the end by copyPrefix.
        int[] result = new int[range * range * 8];
        int count = 0;
        int originX = x - range;
        int originY = y - range;
        byte[][] mask;
        int tileX;
        int tileY;
        // Each mask has an odd side length and is laid over the board with its top-left corner at
        // (x - range, y - range).
        if (range == 5) {
            byte[][] shape = new byte[11][];
            shape[0] = new byte[]{0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0};
            shape[1] = new byte[]{0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0};
            shape[2] = new byte[]{0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0};
            shape[3] = new byte[]{0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0};
            shape[4] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
            shape[5] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
            shape[6] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
            shape[7] = new byte[]{0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0};
            shape[8] = new byte[]{0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0};
            shape[9] = new byte[]{0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0};
            shape[10] = new byte[]{0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0};
            mask = shape;
        } else if (range == 2) {
            byte[][] shape = new byte[5][];
            shape[0] = new byte[]{0, 0, 1, 0, 0};
            shape[1] = new byte[]{0, 1, 1, 1, 0};
            shape[2] = new byte[]{1, 1, 1, 1, 1};
            shape[3] = new byte[]{0, 1, 1, 1, 0};
            shape[4] = new byte[]{0, 0, 1, 0, 0};
            mask = shape;
        } else {
            byte[][] shape = new byte[21][];
            shape[0] = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            shape[1] = new byte[]{0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0};
            shape[2] = new byte[]{0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0};
            shape[3] = new byte[]{0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0};
            shape[4] = new byte[]{0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0};
            shape[5] = new byte[]{0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0};
            shape[6] = new byte[]{0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0};
            shape[7] = new byte[]{0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0};
            shape[8] = new byte[]{0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0};
            shape[9] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
            shape[10] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
            shape[11] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
            shape[12] = new byte[]{0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0};
            shape[13] = new byte[]{0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0};
            shape[14] = new byte[]{0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0};
            shape[15] = new byte[]{0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0};
            shape[16] = new byte[]{0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0};
            shape[17] = new byte[]{0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0};
            shape[18] = new byte[]{0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0};
            shape[19] = new byte[]{0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0};
            shape[20] = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            mask = shape;
        }

        // The first mask index steps along x and the second along y; cells that fall off the board
        // are dropped, so a tile near an edge returns fewer points.
        for(int row = 0; row < mask.length; ++row) {
            // mask[0].length is used for every row, so each row of a mask must be as long as the
            // first.
            for(int col = 0; col < mask[0].length; ++col) {
                tileX = originX + row;
                tileY = originY + col;
                boolean insideX = tileX > -1 && tileX < boardSize[0];
                boolean insideY = tileY > -1 && tileY < boardSize[1];
                if (insideX && insideY && mask[row][col] == 1) {
                    result[count++] = tileX;
                    result[count++] = tileY;
                }
            }
        }

        return copyPrefix(result, count);
    }

    // Returns x, y and step cost for every tile that can be reached within the range
    static final int[] computeDistances(int x, int y, int range) {
        byte width = boardSize[0];
        byte height = boardSize[1];
        int[] reachable;
        // The candidates are the Manhattan diamond from findReachable, and tileCount is the number
        // of its pairs.
        int tileCount = (reachable = findReachable(x, y, range)).length / 2;
        int cellCount;
        distances = new int[(cellCount = width * height) * 2];
        bestCosts = new int[cellCount * 2];
        int index = 0;

        // Rows are the outer loop and columns the inner, so index equals tileIndex(col, row).
        // Cells inside the diamond start at state 0, all others at 20, and every cost starts at
        // Integer.MAX_VALUE.
        for(int row = 0; row < height; ++row) {
            for(int col = 0; col < width; ++col) {
                if (indexOfTile(col, row, reachable, 2, reachable.length) >= 0) {
                    distances[index] = 0;
                } else {
                    distances[index] = 20;
                }

                bestCosts[index++] = Integer.MAX_VALUE;
            }
        }

        // The flood starts from the unit's own tile with cost 0 and fills distances and bestCosts
        // before the filter below reads them.
        spreadDistance(x, y, 0);
        int count = 0;
        int[] result = new int[tileCount * 3];

        for(int i = 0; i < tileCount; ++i) {
            int tileX = reachable[i * 2];
            int tileY = reachable[i * 2 + 1];
            int cell = tileIndex(tileX, tileY);
            // A tile is kept only if the flood reached it and its step count fits the range; with
            // range 2, a tile two squares away that needs a four-step detour around a wall is left
            // out.
            if (distances[cell] == 10 && bestCosts[cell] <= range) {
                result[count++] = tileX;
                result[count++] = tileY;
                result[count++] = bestCosts[cell];
            }
        }

        return copyPrefix(result, count);
    }

    /**
     * Row-major cell index: on a board 8 wide, (3, 2) maps to 2 * 8 + 3 = 19.
     */
    public static final int tileIndex(int x, int y) {
        return y * boardSize[0] + x;
    }

    /**
     * Depth-first relaxation. Each in-board neighbour not in state 20 either becomes a wall or,
     * when cost + 1 beats its best cost, takes that cost and spreads onward. A cell is re-entered
     * whenever a shorter route turns up later, so the final bestCosts are the fewest steps through
     * allowed cells. Costs rise by one at each level of recursion, so no cell repeats in a chain
     * and the depth stays within the number of allowed cells.
     */
    public static final void spreadDistance(int x, int y, int cost) {
        int[] adjacent = neighbors(x, y);

        for(int i = 0; i < adjacent.length / 2; ++i) {
            int nx = adjacent[i * 2];
            int ny = adjacent[i * 2 + 1];
            int nextCost;
            int cell;
            int state;
            if ((state = distances[cell = tileIndex(nx, ny)]) != 20) {
                // A wall cell (mapTiles value below zero) is set to state 20 on first contact, so
                // later visits skip it.
                if (mapTiles[cell] < 0) {
                    distances[cell] = 20;
                    bestCosts[cell] = Integer.MAX_VALUE;
                } else {
                    // A cell inside the diamond is marked as reached on the first visit; the cost
                    // test below still runs on later visits.
                    if (state == 0) {
                        distances[cell] = 10;
                    }

                    if ((nextCost = cost + 1) < bestCosts[cell]) {
                        bestCosts[cell] = nextCost;
                        spreadDistance(nx, ny, nextCost);
                    }
                }
            }
        }

    }

    public static final boolean inBounds(int x, int y) {
        return x >= 0 && x < boardSize[0] && y >= 0 && y < boardSize[1];
    }

    /**
     * Returns the in-board neighbours as x, y pairs in the order left, right, up, down; a corner
     * such as (0, 0) yields only (1, 0) and (0, 1).
     */
    public static final int[] neighbors(int x, int y) {
        int[] result = new int[8];
        int count = 0;
        int nx = x;
        int ny = y;
        --nx;
        if (inBounds(nx, ny)) {
            result[count++] = nx;
            result[count++] = ny;
        }

        nx = x;
        ny = y;
        ++nx;
        if (inBounds(nx, ny)) {
            result[count++] = nx;
            result[count++] = ny;
        }

        nx = x;
        ny = y;
        --ny;
        if (inBounds(nx, ny)) {
            result[count++] = nx;
            result[count++] = ny;
        }

        nx = x;
        ny = y;
        ++ny;
        if (inBounds(nx, ny)) {
            result[count++] = nx;
            result[count++] = ny;
        }

        return copyPrefix(result, count);
    }

    /**
     * Linear search over records of stride ints, matching the first two values of each, and
     * returning the record index or -1. length is counted in ints and divided by stride, so a
     * partial record at the end is ignored.
     */
    public static final int indexOfTile(int x, int y, int[] tiles, int stride, int length) {
        for(int i = 0; i < length / stride; ++i) {
            if (x == tiles[i * stride] && y == tiles[i * stride + 1]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * length must not exceed source.length; a length of 0 gives an empty array.
     */
    public static final int[] copyPrefix(int[] source, int length) {
        int[] copy = new int[length];

        for(int i = 0; i < copy.length; ++i) {
            copy[i] = source[i];
        }

        return copy;
    }

    /**
     * Loads /name.png from the application's resources; an IOException, such as for a missing
     * file, gives null, which every caller in this class checks before drawing.
     */
    static final Image loadImage(String name) {
        Image image = null;

        try {
            image = Image.createImage((new StringBuffer("/")).append(name).append(".png").toString());
        } catch (IOException e) {
        }

        return image;
    }

    static final void fillBackground(Graphics graphics, int color) {
        // The clip is reset first because drawText and drawList leave narrow clips behind that
        // would otherwise limit the fill.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Two lowercase digits per byte, high nibble first; masking before the shift keeps negative
     * bytes in range, so -1 becomes ff and 10 becomes 0a.
     */
    static final String toHex(byte[] bytes) {
        char[] digits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        int length;
        char[] chars = new char[(length = bytes.length) << 1];
        int pos = 0;

        for(int i = 0; i < length; ++i) {
            chars[pos++] = digits[(240 & bytes[i]) >>> 4];
            chars[pos++] = digits[15 & bytes[i]];
        }

        return new String(chars);
    }

    /**
     * Returns DataOutputStream.writeUTF output: a two-byte big-endian length followed by modified
     * UTF-8, so AB becomes 0, 2, 65, 66. Any exception, such as null text or text over 65535
     * encoded bytes, leaves the empty array as the result.
     */
    public static final byte[] encodeUtf(String text) {
        byte[] bytes = new byte[0];

        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeUTF(text);
            bytes = byteStream.toByteArray();
            dataStream.close();
            byteStream.close();
        } catch (Exception e) {
        }

        return bytes;
    }

    /**
     * Appends to first every x, y pair of second that first does not already contain; a pair
     * repeated within second is added each time. For example, 1,1 merged with 1,1 2,2 gives 1,1
     * 2,2.
     */
    static final int[] mergeTiles(int[] first, int[] second) {
        int[] merged = new int[first.length + second.length];
        int count = 0;

        // count advances with i, so after this loop it equals first.length and the appended pairs
        // follow straight on.
        for(int i = 0; i < first.length; ++count) {
            merged[i] = first[i];
            ++i;
        }

        for(int i = 0; i < second.length / 2; ++i) {
            int tileX = second[i * 2];
            int tileY = second[i * 2 + 1];
            if (indexOfTile(tileX, tileY, first, 2, first.length) == -1) {
                merged[count++] = tileX;
                merged[count++] = tileY;
            }
        }

        return copyPrefix(merged, count);
    }

    /**
     * Checks the upper-cased text for digits and A to Z only, and an empty string passes; for
     * example ab1 passes and a_b fails.
     */
    static final boolean isAlphanumeric(String text) {
        String upper = text.toUpperCase();

        for(int i = 0; i < upper.length(); ++i) {
            char ch;
            if ((ch = upper.charAt(i)) < '0' || ch > '9' && ch < 'A' || ch > 'Z') {
                return false;
            }
        }

        return true;
    }

    // Draws text with a bitmap font strip; returns the number of line breaks drawn
    static final int drawText(Graphics graphics, String text, int x, int y, int font) {
        int line = 0;
        int glyphWidth = 5;
        int glyphHeight = 6;
        int firstChar = 33;
        String[] rows = null;
        // Font 3 is font 1 with 8-pixel line spacing.
        if (font == 3) {
            glyphHeight = 8;
            font = 1;
        }

        // Only fonts 1, 4 and 5 load a strip; any other font keeps the 5 by 6 layout starting at
        // character 33 and draws from whichever strip is cached.
        if (font == 1 && fontKind != 1) {
            fontImage = loadImage("f_char2");
            fontKind = 1;
        } else if (font == 4) {
            glyphWidth = 4;
            glyphHeight = 6;
            firstChar = 65;
            if (fontKind != 4) {
                fontImage = loadImage("f_menu");
                fontKind = 4;
            }
        } else if (font == 5) {
            glyphWidth = 11;
            glyphHeight = 10;
            firstChar = 65;
            if (fontKind != 5) {
                fontImage = loadImage("f_sp");
                fontKind = 5;
            }

            // Font 5 needs its lines before drawing so that each one can be centred.
            rows = splitString(text, '\n');
        }

        // Null text draws nothing and returns 0, although the font strip may already have been
        // loaded above.
        if (text != null) {
            String upper = text.toUpperCase();
            int drawX = x;
            int drawY = y;
            // Font 5 centres lines on x = 64 at 11/2 px per char, so a 4-char line starts at 42.
            if (font == 5 && rows != null && 0 < rows.length) {
                drawX = 64 - rows[0].length() * 11 / 2;
            }

            for(int i = 0; i < upper.length(); ++i) {
                char ch;
                // A space advances the pen by one glyph without drawing anything.
                if ((ch = upper.charAt(i)) == ' ') {
                    drawX += glyphWidth;
                } else if (ch == '\n') {
                    ++line;
                    if (font == 5 && rows != null && line < rows.length) {
                        drawX = 64 - rows[line].length() * 11 / 2;
                    } else {
                        drawX = x;
                    }

                    drawY += glyphHeight;
                } else if (ch >= firstChar - 1 && ch <= '`') {
                    // The strip holds glyphs side by side from firstChar, and clipping to one cell
                    // while shifting the strip left by glyph * glyphWidth shows only that glyph;
                    // with font 4, C is glyph 2 and the strip is drawn 8 pixels left of the pen.
                    // The clip is left on the last glyph cell, so callers reset it before drawing
                    // more.
                    int glyph = ch - firstChar;
                    graphics.setClip(drawX, drawY, glyphWidth, glyphHeight);
                    if (fontImage != null) {
                        graphics.drawImage(fontImage, drawX - glyph * glyphWidth, drawY, Graphics.TOP | Graphics.LEFT);
                    }

                    drawX += glyphWidth;
                }
            }

            return line;
        } else {
            return line;
        }
    }

    /**
     * Reloads the image from resources on every call and draws nothing when it is missing.
     */
    static final void drawImageNamed(Graphics graphics, String name, int x, int y) {
        Image image;
        if ((image = loadImage(name)) != null) {
            graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Measures each character separately and returns the widest one, or 0 for an empty string.
     */
    static final int maxCharWidth(String text, Font font) {
        int widest = 0;
        int length = text.length();

        int width;
        for(int i = 0; i < length; ++i) {
            if ((width = font.stringWidth(String.valueOf(text.charAt(i)))) > widest) {
                widest = width;
            }
        }

        return widest;
    }

    /**
     * Greedy wrap using a fixed charWidth per character: each newline-separated paragraph is cut
     * into lines whose estimated width stays under maxWidth, and null text gives null.
     */
    public static final String[] wrapText(String text, int charWidth, int maxWidth) {
        String[] lines = null;
        if (text != null) {
            Vector wrapped = new Vector();
            String[] paragraphs = splitString(text, '\n');

            for(int p = 0; p < paragraphs.length; ++p) {
                int length = paragraphs[p].length();
                int pos = 0;
                int consumed = 0;
                StringBuffer buffer = new StringBuffer();

                while (consumed < length) {
                    buffer.delete(0, buffer.length());
                    boolean firstWord = true;

                    // Each piece runs from pos to the next space after it, so every word after the
                    // first carries its leading space, which trim removes once the line is
                    // finished.
                    while (buffer.toString().length() * charWidth < maxWidth && pos < length) {
                        int wordEnd;
                        if ((wordEnd = paragraphs[p].indexOf(" ", pos + 1)) == -1) {
                            wordEnd = paragraphs[p].length();
                        }

                        // a word too long for one line is cut to the line width
                        if (firstWord && paragraphs[p].substring(pos, wordEnd).length() * charWidth >= maxWidth) {
                            // For example, with charWidth 5 and maxWidth 20, abcdefghij is cut
                            // into abcd, efgh and ij.
                            int fit = maxWidth / charWidth;
                            buffer.append(paragraphs[p].substring(pos, pos + fit));
                            pos += fit;
                            firstWord = false;
                            continue;
                        }

                        // With charWidth 5 and maxWidth 40, in hello world the word hello fits at
                        // 25, but adding the piece with world would reach 55, so the line breaks;
                        // the next line takes that piece at 30 and trims it to world.
                        if ((buffer.toString().length() + paragraphs[p].substring(pos, wordEnd).length()) * charWidth >= maxWidth) {
                            break;
                        }

                        buffer.append(paragraphs[p].substring(pos, wordEnd));
                        pos = wordEnd;
                        firstWord = false;
                    }

                    // consumed counts the characters taken, including the spaces carried by
                    // pieces, and ends the paragraph once it reaches the paragraph's length.
                    consumed += buffer.length();
                    wrapped.addElement(buffer.toString().trim());
                }
            }

            lines = new String[wrapped.size()];

            for(int i = lines.length; i > 0; --i) {
                lines[i - 1] = (String)wrapped.elementAt(i - 1);
            }

            return lines;
        } else {
            return lines;
        }
    }

    // Splits on the separator and skips empty parts
    public static final String[] splitString(String text, char separator) {
        // Null gives null and an empty string gives the shared emptyStrings; a, newline, newline,
        // b, newline gives just a and b.
        if (text == null) {
            return null;
        } else {
            int length;
            if ((length = text.length()) == 0) {
                return emptyStrings;
            } else {
                Vector parts = new Vector();
                int pos = 0;
                int start = 0;
                boolean inPart = false;

                while (pos < length) {
                    if (text.charAt(pos) == separator) {
                        if (inPart) {
                            parts.addElement(text.substring(start, pos));
                            inPart = false;
                        }

                        pos++;
                        start = pos;
                        continue;
                    }

                    inPart = true;
                    pos++;
                }

                if (inPart) {
                    parts.addElement(text.substring(start, pos));
                }

                String[] result = new String[parts.size()];

                for(int i = 0; i < parts.size(); ++i) {
                    result[i] = (String)parts.elementAt(i);
                }

                return result;
            }
        }
    }

    /**
     * Renders the text once into a mutable image that is 5 pixels per character plus 2 wide and 6
     * high, with font 1 glyphs drawn from x = 1 on a black fill; abc gives a 17 by 6 image.
     */
    public static final Image makeTextImage(String text) {
        int length = text.length();
        Image image;
        Graphics graphics = (image = Image.createImage(length * 5 + 2, 6)).getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, length * 5 + 2, 6);
        drawText(graphics, text, 1, 0, 1);
        // Clears the font cache afterwards, so the next drawText call for font 1, 4 or 5 loads its
        // strip again.
        fontImage = null;
        fontKind = 0;
        return image;
    }

    /**
     * The queue must not be empty, since the head is read before any check; removing the last node
     * also clears the tail.
     */
    static final void removeQueueHead() {
        Node next;
        if ((next = queueHead.next) != null) {
            queueHead = next;
        } else {
            queueHead = queueTail = null;
        }

    }

    /**
     * Links node after the current tail, or makes it both head and tail when the queue is empty.
     */
    static final void addToQueue(Node node) {
        if (queueHead == null) {
            queueTail = queueHead = node;
        } else {
            queueTail.next = node;
            queueTail = node;
        }

    }

    /**
     * Same as removeQueueHead, but for the second queue.
     */
    static final void removeAltQueueHead() {
        Node next;
        if ((next = altQueueHead.next) != null) {
            altQueueHead = next;
        } else {
            altQueueHead = altQueueTail = null;
        }

    }

    static final void addToAltQueue(Node node) {
        if (altQueueHead == null) {
            altQueueTail = altQueueHead = node;
        } else {
            altQueueTail.next = node;
            altQueueTail = node;
        }

    }

    /**
     * Each layout number picks a left and a right label, and a null label draws nothing; the two
     * bottom corner boxes and the corner image are drawn every time, with the image reloaded on
     * each call.
     */
    static final void drawSoftKeys(Graphics graphics, int layout) {
        Image corner = loadImage("h_corn");
        String leftLabel;
        String rightLabel;
        switch(layout) {
            case 1:
                leftLabel = "CLOSE";
                rightLabel = "MAP";
                break;
            case 2:
                leftLabel = "MENU";
                rightLabel = "MAP";
                break;
            case 3:
                leftLabel = "BACK";
                rightLabel = "FIRE";
                break;
            case 4:
            case 11:
                leftLabel = "SELECT";
                rightLabel = "QUIT";
                break;
            case 5:
            case 8:
            case 9:
            case 14:
            case 15:
            case 21:
                leftLabel = "SELECT";
                rightLabel = "BACK";
                break;
            case 6:
            case 16:
            case 20:
            case 27:
                leftLabel = null;
                rightLabel = "BACK";
                break;
            case 7:
            case 12:
            case 18:
                leftLabel = "Yes";
                rightLabel = "No";
                break;
            case 10:
            case 13:
            case 17:
            case 22:
            case 26:
            case 28:
                leftLabel = "OK";
                rightLabel = null;
                break;
            case 19:
            case 24:
                leftLabel = "Reply";
                rightLabel = "Done";
                break;
            case 23:
                leftLabel = "OK";
                rightLabel = "REMATCH";
                break;
            case 25:
                leftLabel = "CLOSE";
                rightLabel = null;
                break;
            default:
                leftLabel = null;
                rightLabel = null;
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(3355443);
        graphics.fillRect(0, 121, 27, 7);
        graphics.fillRect(101, 121, 27, 7);
        if (corner != null) {
            graphics.drawImage(corner, 20, 121, Graphics.TOP | Graphics.LEFT);
        }

        if (corner != null) {
            graphics.drawImage(corner, 94, 121, Graphics.TOP | Graphics.LEFT);
        }

        drawText(graphics, leftLabel, 1, 122, 4);
        // REMATCH is 7 glyphs of 4 pixels, 28 in all: from x 99 it ends at 127, while from 107 it
        // would run past the 128-pixel screen.
        if (layout == 23) {
            drawText(graphics, rightLabel, 99, 122, 4);
        } else {
            drawText(graphics, rightLabel, 107, 122, 4);
        }

        // Restores the full clip that drawText narrowed.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    static final void drawList(Graphics graphics, String[] items, int kind) {
        // Draws only when the list is non-empty and needsRedraw is set, but clears the flag in
        // every case.
        if (items.length != 0 && needsRedraw) {
            // topIndex and selectedIndex are pulled back into range first, in case the list has
            // shrunk since the last move.
            if (topIndex > items.length - 1) {
                topIndex = items.length > visibleRows ? items.length - visibleRows : 0;
            }

            if (selectedIndex > items.length - 1) {
                selectedIndex = items.length - 1;
            }

            // Only the cursor kind shows the highlight bar behind the selected row.
            if (kind == cursorKind) {
                graphics.setColor(16737792);
                graphics.setClip(2, 16 + (selectedIndex - topIndex) * rowHeight, 111, 7);
                graphics.fillRect(2, 16 + (selectedIndex - topIndex) * rowHeight, 111, 7);
            }

            int index = topIndex;
            int row = 0;

            for(; index < items.length && index < topIndex + visibleRows; ++index) {
                drawText(graphics, items[index], 6, 17 + row * rowHeight, 3);
                ++row;
            }

            int thumbOffset = 0;
            int thumbHeight;
            // The thumb height is the visible share of the track, kept between 2 and 77 pixels; 24
            // items give 12 * 77 / 24 = 38.
            if ((thumbHeight = visibleRows * scrollTrackHeight / items.length) > scrollTrackHeight) {
                thumbHeight = scrollTrackHeight;
            } else if (thumbHeight < 2) {
                thumbHeight = 2;
            }

            // After the row loop, index is one past the last row drawn. With 24 items and topIndex
            // 12 it is 24, which gives an offset of 12 * 39 / 12 = 39, so the thumb's bottom meets
            // the end of the track at 77.
            if (items.length > visibleRows && index > visibleRows) {
                thumbOffset = (index - visibleRows) * (scrollTrackHeight - thumbHeight) / (items.length - visibleRows);
            }

            graphics.setColor(3750201);
            graphics.setClip(119, 14, 9, 96);
            graphics.drawRect(119, 14, 8, 95);
            graphics.setClip(121, 17, 5, 3);
            drawImageNamed(graphics, "arrow", 121, 17);
            graphics.setClip(121, 104, 5, 3);
            drawImageNamed(graphics, "arrow", 121, 101);
            graphics.setClip(121, 23, 5, 77);
            graphics.fillRect(121, 23 + thumbOffset, 5, thumbHeight);
        }

        needsRedraw = false;
    }

    static final void moveListCursor(int itemCount, int kind, int action, boolean inputMode) {
        // In listKind mode only the window scrolls; in cursorKind mode the selection moves and
        // drags the window with it. Either way, this happens only when inputMode matches
        // cursorMode. UP and DOWN step one row, LEFT and RIGHT a page.
        if (kind == listKind && inputMode == cursorMode && itemCount != 0) {
            // action is compared with the Canvas game-action constants, so callers must pass a
            // game action, not a raw key code.
            switch(action) {
                case Canvas.UP:
                    if (topIndex > 0) {
                        --topIndex;
                    }
                    break;
                case Canvas.LEFT:
                    if (topIndex - visibleRows > 0) {
                        topIndex -= visibleRows;
                        break;
                    }

                    topIndex = 0;
                    break;
                case Canvas.RIGHT:
                    // A page right stops where the last page fills the window: with 30 items and
                    // topIndex 12, the value 24 would pass 18, so topIndex becomes 18.
                    if (topIndex + visibleRows <= itemCount - visibleRows) {
                        topIndex += visibleRows;
                    } else {
                        topIndex = itemCount - visibleRows;
                    }

                    if (topIndex < 0) {
                        topIndex = 0;
                    }
                    break;
                case Canvas.DOWN:
                    if (topIndex < itemCount - visibleRows) {
                        ++topIndex;
                    }
                    break;
                default:
                    break;
            }
        } else if (kind == cursorKind && inputMode == cursorMode) {
            switch(action) {
                case Canvas.UP:
                    if (selectedIndex > 0) {
                        --selectedIndex;
                    }

                    if (topIndex > 0 && selectedIndex < topIndex) {
                        --topIndex;
                    }
                    break;
                case Canvas.LEFT:
                    if (selectedIndex - visibleRows > 0) {
                        selectedIndex -= visibleRows;
                    } else {
                        selectedIndex = 0;
                    }

                    if (topIndex - visibleRows > 0) {
                        topIndex -= visibleRows;
                        break;
                    }

                    topIndex = 0;
                    break;
                case Canvas.RIGHT:
                    // With 30 items, a selection at 5 jumps to 17, while one at 10 jumps straight
                    // to the last item, 29.
                    if (selectedIndex + visibleRows <= itemCount - visibleRows) {
                        selectedIndex += visibleRows;
                    } else {
                        selectedIndex = itemCount - 1;
                    }

                    if (topIndex + visibleRows <= itemCount - visibleRows) {
                        topIndex += visibleRows;
                    } else {
                        topIndex = itemCount - visibleRows;
                    }

                    if (topIndex < 0) {
                        topIndex = 0;
                    }
                    break;
                case Canvas.DOWN:
                    if (selectedIndex < itemCount - 1) {
                        ++selectedIndex;
                    }

                    // The window follows the selection down one row when it steps past the last
                    // visible row.
                    if (topIndex < itemCount - visibleRows && selectedIndex > topIndex + visibleRows - 1) {
                        ++topIndex;
                    }
                    break;
                default:
                    break;
            }
        }

        // needsRedraw is set even when nothing moved, so the list repaints after any call.
        needsRedraw = true;
    }

    /**
     * Opens /name.mid from the resources and creates a MIDI player set to play once; any failure
     * prints its stack trace and returns whatever player exists by then, possibly null.
     */
    static final Player loadMidi(String name) {
        Player player = null;

        try {
            InputStream stream = TcMIDlet.midlet.getClass().getResourceAsStream((new StringBuffer("/")).append(name).append(".mid").toString());
            player = Manager.createPlayer(stream, "audio/midi");
            player.setLoopCount(1);
            return player;
        } catch (Exception e) {
            e.printStackTrace();
            return player;
        }
    }

    /**
     * Fills sounds in a fixed order of ids 0 to 11, which playSound indexes by; the sound at id 5
     * is set to loop until stopped.
     */
    static final void loadAllSounds() {
        sounds[0] = loadMidi("draw");
        sounds[1] = loadMidi("exp");
        sounds[2] = loadMidi("fire_o");
        sounds[3] = loadMidi("fire_s");
        sounds[4] = loadMidi("lose");
        sounds[5] = loadMidi("mv_h");
        if (sounds[5] != null) {
            try {
                sounds[5].setLoopCount(-1);
            } catch (Exception e) {
            }
        }

        sounds[6] = loadMidi("mv_l");
        sounds[7] = loadMidi("mv_to");
        sounds[8] = loadMidi("open");
        sounds[9] = loadMidi("pb");
        sounds[10] = loadMidi("start");
        sounds[11] = loadMidi("win");
    }

    static final void playSound(byte soundId) {
        // Does nothing when canPlaySound is false. soundId indexes sounds outside any try, so an
        // id outside 0 to 11 throws, while a null entry fails only inside the try around start.
        if (canPlaySound) {
            try {
                // The previous player is deallocated only when a different sound is requested;
                // repeating the same id calls start on the same player again.
                if (playingSound != null && currentSound != soundId) {
                    playingSound.deallocate();
                }
            } catch (Exception e) {
            }

            playingSound = sounds[soundId];
            currentSound = soundId;

            try {
                playingSound.start();
            } catch (Exception e) {
            }
        }
    }

    // Sine of an angle in degrees, scaled by 10000, interpolated from a 15-degree table
    public static final int sinDeg(int degrees) {
        // Entries left at zero stand for 0, 180 and 360 degrees.
        int[] table = new int[25];
        table[1] = 2588;
        table[2] = 5000;
        table[3] = 7071;
        table[4] = 8660;
        table[5] = 9659;
        table[6] = 10000;
        table[7] = 9659;
        table[8] = 8660;
        table[9] = 7071;
        table[10] = 5000;
        table[11] = 2588;
        table[13] = -2588;
        table[14] = -5000;
        table[15] = -7071;
        table[16] = -8660;
        table[17] = -9659;
        table[18] = -10000;
        table[19] = -9659;
        table[20] = -8660;
        table[21] = -7071;
        table[22] = -5000;
        table[23] = -2588;
        // Normalises any angle, negative ones included, into the range 0 to 359: -30 becomes 330.
        int angle = (degrees % 360 + 360) % 360;
        int lower;
        // Table entries sit at multiples of 15 degrees, and index 24 exists so that angles up to
        // 359 still have an upper point.
        int upper = (lower = angle / 15) + 1;
        // Linear interpolation: 20 degrees uses 2588 and 5000 and adds 5 * 2412 / 15 = 804, giving
        // 3392.
        int delta = (angle - lower * 15) * (table[upper] - table[lower]) / 15;
        return delta + table[lower];
    }

    // Cosine of an angle in degrees, scaled by 10000, interpolated from a 15-degree table
    public static final int cosDeg(int degrees) {
        // Entries left at zero stand for 90 and 270 degrees.
        int[] table = new int[25];
        table[0] = 10000;
        table[1] = 9659;
        table[2] = 8660;
        table[3] = 7071;
        table[4] = 5000;
        table[5] = 2588;
        table[7] = -2588;
        table[8] = -5000;
        table[9] = -7071;
        table[10] = -8660;
        table[11] = -9659;
        table[12] = -10000;
        table[13] = -9659;
        table[14] = -8660;
        table[15] = -7071;
        table[16] = -5000;
        table[17] = -2588;
        table[19] = 2588;
        table[20] = 5000;
        table[21] = 7071;
        table[22] = 8660;
        table[23] = 9659;
        table[24] = 10000;
        int angle = (degrees % 360 + 360) % 360;
        int lower;
        int upper = (lower = angle / 15) + 1;
        // For 100 degrees, lower is index 6 with value 0 and upper is index 7 with -2588, giving
        // 10 * -2588 / 15 = -1725 after truncation.
        int delta = (angle - lower * 15) * (table[upper] - table[lower]) / 15;
        return delta + table[lower];
    }
}
