/*
 * Runs a two-player, turn-based artillery battle between localUnit and opponent on a tiled map
 * where only some tiles are visible, drawn either as 16 px tiles or as a minimap with 4 px per
 * tile. During a local turn the player takes up to two actions (fire, move, or end the game).
 * saveState encodes each finished action into actionData, and the pair is sent through Protocol by
 * sendTurn. While waiting, update polls every pollInterval ms, and each opponent record is
 * replayed in turn through loadState and a chain of camera pans, missile flights and damage
 * banners. Most steps share stepStarted as a run-once guard, the panFrom/panTo/panStep fields for
 * camera pans and messageVisible with its timer for banners, so each state resets them before
 * handing over.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle screen run as a two-level state machine. mode picks the phase: 0 opening map, 10 local
 * turn, 30 waiting for the opponent, 40 replaying the opponent's actions, 60 game over. state
 * picks the step within that phase. update() advances it each tick, handleKey reacts to keys and
 * paint draws it.
 */
public final class BattleCanvas
  extends BaseScreen
{
  /**
   * Tile where the move cursor starts; the constructor copies it into cursorX and cursorY rather
   * than using the unit's own cell.
   */
  static int startTileX;
  static int startTileY;
  static int opponentStartX;
  static int opponentStartY;
  /**
   * Copied into mode by the constructor, so it chooses the phase the screen opens in.
   */
  static byte initialMode;
  /**
   * Both readiness flags are cleared by releaseResources.
   */
  static boolean resourcesReady = false;
  static boolean gameReady = false;
  /**
   * Decides who acts first. In mode 0 state 3 it leads either to the local menu (mode 10) or to
   * waiting (mode 30), and at the end of a replay it gates the turnNumber increment.
   */
  static boolean playerStarts;
  static int gameId;
  /**
   * Reset to -1 each time a canvas is constructed.
   */
  static int rematchGameId = -1;
  /**
   * Set once mode 60 has run for more than 2000 ms. From then on paint shows PRESS ANY KEY, and
   * any key sends request 21 and switches to screen 5.
   */
  static boolean awaitingKey = false;
  
  // 0 = move, 1 = fire, 2 = pass, 3 = self destruct
  byte actionType = 2;
  /**
   * Outcome code, set once in mode 60: 10 for a win, 20 for a loss, 30 for a draw and 40 for a
   * loss by self destruct while waiting. It keeps 90 until then, including when both units are
   * still alive.
   */
  int resultCode = 90;
  
  /**
   * Top-left corner of the view in map pixels, kept in range by clampCamera. cameraRight and
   * cameraBottom are this corner plus the screen size, and drawWorld derives the visible tile
   * range from all four.
   */
  static int cameraX;
  static int cameraY;
  static int cameraRight;
  static int cameraBottom;
  
  /**
   * Which edges the view can still move towards. clampCamera sets them and drawScrollArrows shows
   * them as arrows.
   */
  boolean canScrollLeft = false;
  boolean canScrollRight = false;
  boolean canScrollDown = false;
  boolean canScrollUp = false;
  
  /**
   * The two units are shared statically. The constructor, resetTurnState and most update branches
   * dereference them, so both must exist before a canvas is built.
   */
  static Mech localUnit;
  static Mech opponent;
  /**
   * The shell in flight. It is cleared before the local unit fires, built here from the opponent's
   * loaded weapon, power and angle when a fire record is replayed, and set to null again once it
   * lands.
   */
  static Missile missile;
  static Image scrollArrowsImage;
  static Image playerImage;
  static Image opponentImage;
  static Image arrowImage = GameCanvas.loadImage("arrow");
  static Image powerBarImage = GameCanvas.loadImage("powerbar");
  static Image markImage = GameCanvas.loadImage("mark");
  /**
   * Rendered text such as "25 Damage" that drawOverlay places above a unit; it is cleared when the
   * banner timer expires.
   */
  Image damageImage;
  /**
   * Static handle used by updateTintMap and by parts of update. updateTintMap does nothing while
   * it is null, and releaseResources sets it to null.
   */
  static BattleCanvas instance;
  /**
   * Indexed by Math.abs(mapTiles[i]) - 1, so map values 3 and -3 both select tileImages[2].
   */
  static Image[] tileImages = null;
  static byte[] tileSheetData;
  /**
   * Local scout marks stored as x, y tile pairs, with -1 for unused pairs. They widen the local
   * view in computeVisibleTiles, are drawn with Missile.shadowImage and are appended to every
   * saved record.
   */
  static int[] scoutMarkers;
  /**
   * Opponent scout marks in the same pair layout, drawn with Missile.explodeShadowImage. They are
   * filled only by copying pendingScoutMarkers when a replayed type 2 missile lands.
   */
  static int[] opponentScoutMarkers;
  /**
   * Marks read from the latest opponent record by loadState, held here until the replay reaches
   * the missile's landing.
   */
  static int[] pendingScoutMarkers;
  /**
   * Map size in pixels at 16 px per tile; a board of 20 by 15 tiles gives 320 by 240.
   */
  int mapWidth;
  int mapHeight;
  static String messageText;
  
  // camera pan from (panFromX, panFromY) to (panToX, panToY)
  int panFromX;
  int panFromY;
  int panToX;
  int panToY;
  /**
   * Index of the next pan frame. Callers pass panStep++ to advancePath on each tick and reset it
   * to 0, together with panDone = false, when starting a new pan.
   */
  int panStep;
  boolean panDone = false;
  
  byte mode;
  byte state;
  /**
   * State to return to when leaving the map view, which is state 13 in mode 10 and state 36 in
   * mode 30.
   */
  byte pendingState;
  /**
   * 0 while the first of the turn's two actions is chosen or replayed, 1 for the second. It
   * selects which slot of actionData is written or read.
   */
  int actionIndex = 0;
  /**
   * Turn counter that indexes turnSent. In this class it advances only at the end of a replay, and
   * only when playerStarts is true.
   */
  int turnNumber = 0;
  private static final byte[] EMPTY = new byte[0];
  /**
   * One saved record per action of the turn, both starting as the shared zero-length EMPTY array.
   * On the local side saveState fills them; in mode 40 loadState reads them.
   */
  byte[][] actionData = { EMPTY, EMPTY };
  
  /**
   * Results of the local unit's current shot. States 19 to 21 read them, saveState writes them
   * into the fire record, and they are cleared between the two actions and by resetTurnState.
   */
  boolean hit;
  int damageDealt;
  boolean criticalHit;
  boolean selfHit;
  int selfDamage;
  /**
   * True once both actions are recorded or the minute has run out; in state 22 it switches the
   * step from recording to sending.
   */
  boolean turnOver;
  boolean gameOver;
  /**
   * Set only when the local unit self-destructs while waiting (state 50). It selects result 40 and
   * stops mode 60 from sending a final turn.
   */
  boolean selfDestructed;
  /**
   * Checked at turnNumber before each send. This class never sets an entry, so state 22 and mode
   * 60 call sendTurn on every tick while turnSent[turnNumber] is false.
   */
  boolean[] turnSent = new boolean[100];
  /**
   * Route read from an opponent move record, handed to opponent.setPath when state 47 begins.
   */
  int[] opponentRoute;
  /**
   * Keeps state 41 from loading the same record twice; setTurn clears it before the next record.
   */
  boolean actionLoaded;
  /**
   * Outcome of the opponent's replayed shot, filled by loadState. tookDamage is just damageTaken >
   * 0, and opponentSelfHit is opponentSelfDamage > 0.
   */
  boolean tookDamage;
  boolean opponentSelfHit;
  boolean tookCritical;
  int opponentSelfDamage;
  int damageTaken;
  /**
   * Whether the opponent did anything the local side could notice. Any fire record sets it, and so
   * does seeing the opponent move in state 47. If it is still false at the end of a replay, NO
   * ACTION DETECTED is shown.
   */
  boolean opponentActed;
  /**
   * Whether the opponent is currently in sight. The first sighting triggers a pan and an Enemy
   * Spotted banner. In state 47 it is cleared whenever the opponent drops out of sight, so a later
   * sighting shows the banner again.
   */
  boolean enemySpotted;
  /**
   * While paused, update counts pauseElapsed up to pauseDuration and skips all state logic,
   * including the banner timer.
   */
  boolean paused = false;
  long pauseDuration;
  long pauseElapsed;
  /**
   * Move cursor in tile coordinates; it is shifted left by 4 (times 16) to get pixels.
   */
  int cursorX;
  int cursorY;
  /**
   * Time of the previous update call; the difference to the current time is the elapsed value fed
   * to every timer.
   */
  long lastRepaint;
  /**
   * Milliseconds used in the current local turn, counted only in the interactive states that
   * update lists.
   */
  long turnTime;
  /**
   * Time since the last poll in mode 30, compared against pollInterval.
   */
  long pollTimer;
  long messageElapsed;
  static long pollInterval = 5000L;
  /**
   * Time spent in mode 60; once it passes 2000 ms, awaitingKey is set.
   */
  long endTimer;
  /**
   * Position of the selected weapon in Mech.slotTypes; in fire mode it wraps over Mech.slotCount.
   */
  int weaponIndex = 0;
  /**
   * Highlighted row of the open menu: 0 to 2 in the action menu, 0 to 1 in the other two.
   */
  int menuIndex = 0;
  /**
   * Banner state set by showMessage, shown until messageElapsed passes messageDuration. A null
   * messageLine1 combined with damageImage is how the floating damage text is shown.
   */
  boolean messageVisible;
  String messageLine1;
  String messageLine2;
  long messageDuration;
  boolean messageBoxVisible;
  /**
   * Flips on each drawMinimap call, so unit highlights and the fired-from mark appear only on
   * alternate frames.
   */
  boolean blink = false;
  /**
   * Some paint states draw only while this is set and then clear it, leaving the last picture on
   * screen until a key press or a finished banner sets it again.
   */
  boolean redrawNeeded = true;
  /**
   * Run-once guard for the entry work of the current step, such as a banner, a sound or a menu
   * reset. Each transition clears it so the next state's entry work runs.
   */
  boolean stepStarted = false;
  /**
   * Retry bookkeeping for sendTurn: the time of the last request, how many have gone out, and
   * whether one is still awaiting an answer. requestPending also blocks new polls in mode 30.
   */
  long lastRequestTime;
  int requestAttempts = 0;
  boolean requestPending;
  static int rematch = 0;
  /**
   * Per-tile product codes built by updateTintMap and read by drawMinimap, one int per tile in
   * row-major order.
   */
  static int[] tintMap;
  
  public BattleCanvas()
  {
    // Setup runs inside one catch-all handler, so an exception part way through leaves only the
    // fields assigned up to that point.
    try
    {
      rematchGameId = -1;
      this.mode = initialMode;
      this.state = 2;
      
      scoutMarkers = new int[Mech.slotCounts[1] * 2];
      
      for (int i = 0; i < scoutMarkers.length; i++) {
        scoutMarkers[i] = -1;
      }
      opponentScoutMarkers = new int[Mech.slotCounts[1] * 2];
      
      for (int i = 0; i < opponentScoutMarkers.length; i++) {
        opponentScoutMarkers[i] = -1;
      }
      pendingScoutMarkers = new int[Mech.slotCounts[1] * 2];
      
      for (int i = 0; i < pendingScoutMarkers.length; i++) {
        pendingScoutMarkers[i] = -1;
      }
      mapWidth = GameCanvas.boardSize[0] * 16;
      mapHeight = GameCanvas.boardSize[1] * 16;
      
      // Centres the view on the unit; near the map edges clampCamera pulls it back inside the map.
      clampCamera(localUnit.pixelX - GameCanvas.screenWidth / 2, localUnit.pixelY - GameCanvas.screenHeight / 2);
      
      // At this point every scout marker is still -1, so only the radius-10 area around the unit
      // is visible.
      localUnit.visibleCells = computeVisibleTiles();
      // Reachable tiles for this turn. They are used by drawWorld's outline, by cursor movement in
      // state 16 and by tracePath.
      localUnit.reachableCells = GameCanvas.computeDistances(localUnit.cellX, localUnit.cellY, localUnit.moveRange);
      
      // face towards the centre of the map
      if (localUnit.pixelX > mapWidth / 2)
      {
        // Example: on a map 320 px wide and 240 px tall, a unit at pixel (300, 40) is right of
        // centre and in the upper half, so it starts at angle 135.
        if (localUnit.pixelY > mapHeight / 2) {
          localUnit.angle = 225;
        } else {
          localUnit.angle = 135;
        }
      }
      else if (localUnit.pixelY > mapHeight / 2) {
        localUnit.angle = 315;
      } else {
        localUnit.angle = 45;
      }
      cursorX = startTileX;
      cursorY = startTileY;
      
      lastRepaint = System.currentTimeMillis();
      // Needs opponent to be set. It clears the turn fields, makes the local unit idle and makes
      // the opponent active.
      resetTurnState();
    }
    catch (Exception e) {}
  }
  
  private void drawMessageBox(Graphics graphics) {
    if (messageVisible) {
      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      graphics.setColor(3355443);
      
      if (messageBoxVisible) {
        graphics.fillRect(20, 28, 86, 60);
      }
      if (messageLine1 != null) {
        GameCanvas.drawText(graphics, messageLine1, 25, 45, 5);
      }
      if (messageLine2 != null) {
        GameCanvas.drawText(graphics, messageLine2, 25, 67, 1);
      }
      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
  }
  
  /**
   * Draws damageImage at a screen position while the banner is active. Callers pass the unit's
   * screen position moved 8 px left and 30 px up, so the text floats above the unit.
   */
  private void drawOverlay(Graphics graphics, int x, int y) {
    if (messageVisible) {
      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      
      if (damageImage != null)
        graphics.drawImage(damageImage, x, y, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  /**
   * All four arrows come from one strip image, and each clip window shows a different part because
   * the image is shifted. For the right arrow the clip starts at x 113 and the image at x 98,
   * exposing the strip from x 15; the down, up and left arrows expose it from x 30, 45 and 0.
   */
  private void drawScrollArrows(Graphics graphics) {
    if (scrollArrowsImage != null) {
      if (canScrollLeft) {
        graphics.setClip(0, 57, 15, 13);
        graphics.drawImage(scrollArrowsImage, 0, 57, Graphics.TOP | Graphics.LEFT);
      }
      if (canScrollRight) {
        graphics.setClip(113, 57, 15, 13);
        graphics.drawImage(scrollArrowsImage, 98, 57, Graphics.TOP | Graphics.LEFT);
      }
      if (canScrollDown) {
        graphics.setClip(57, 113, 15, 13);
        graphics.drawImage(scrollArrowsImage, 27, 113, Graphics.TOP | Graphics.LEFT);
      }
      if (canScrollUp) {
        graphics.setClip(57, 0, 15, 13);
        graphics.drawImage(scrollArrowsImage, 12, 0, Graphics.TOP | Graphics.LEFT);
      }
      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
  }
  
  private void drawMenu(Graphics graphics, byte menu)
  {
    graphics.setColor(3355443);
    graphics.fillRect(20, 28, 87, 69);
    
    if (menu == 2) {
      GameCanvas.drawImageNamed(graphics, "arrow", 45, 63 + menuIndex * 8);
    } else {
      GameCanvas.drawImageNamed(graphics, "arrow", 45, 55 + menuIndex * 8);
    }
    // With mechType 2 the sheet is drawn at x -9, so its columns 32 to 47 fall inside the clip.
    graphics.setClip(23, 31, 16, 16);
    // The clip shows one 16x16 frame of "heads", chosen by GameCanvas.mechType.
    GameCanvas.drawImageNamed(graphics, "heads", 23 - GameCanvas.mechType * 16, 31);
    
    String text;
    if (menu == 0) {
      // actionIndex decides whether the prompt says 1st or 2nd.
      text = "Choose your\n" + (actionIndex == 0 ? "1st" : "2nd") + " action\n \n  FIRE\n  MOVE\n  END GAME";
    } else if (menu == 2) {
      text = "Are you sure\nyou want to\nend game?\n \n  Yes\n  No";
    } else {
      text = "\n \n \n  SEND MSG\n  END GAME";
    }
    GameCanvas.drawText(graphics, text, 45, 31, 3);
    
    GameCanvas.drawText(graphics, "PRESS GSG TO SELECT", 25, 89, 4);
    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }
  
  /**
   * Draws the whole board at 4 px per tile, shifted 8 px down to leave room for the title bar.
   * Only tiles whose tintMap code is even, meaning seen, are filled; unseen tiles stay black.
   */
  public final void drawMinimap(Graphics graphics) {
    blink = !blink;
    graphics.setColor(0);
    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    
    int index = 0;
    int px = 0;
    int py = 0;
    boolean markerFound = false;
    
    for (int y = 0; y < GameCanvas.boardSize[1]; y++)
    {
      for (int x = 0; x < GameCanvas.boardSize[0]; x++)
      {
        int tint = tintMap[index++];
        
        if (tint % 2 == 0)
        {
          int idx = y * GameCanvas.boardSize[0] + x;
          int tileId = Math.abs(GameCanvas.mapTiles[idx]) - 1;
          int color = GameCanvas.tileColors[tileId];
          
          graphics.setColor(color);
          
          boolean isHighlighted = false;
          
          // On blink frames a tile holding a unit becomes a white 4x4 square with a 2x2 coloured
          // centre, one colour for the own unit (factor 3) and another for the opponent (factor
          // 5). Factor 5 is tested after 3, so it wins if both divide. Example: code 6 (seen, own
          // unit) takes only the first branch.
          if (blink) {
            if (tint % 3 == 0)
            {
              color = 255;
              isHighlighted = true;
            }
            
            if (tint % 5 == 0)
            {
              color = 16711680;
              isHighlighted = true;
            }
          }
          if (isHighlighted)
            graphics.setColor(16777215);
          graphics.fillRect(x * 4, y * 4 + 8, 4, 4);
          if (isHighlighted) {
            graphics.setColor(color);
            graphics.fillRect(x * 4 + 1, y * 4 + 1 + 8, 2, 2);
          }
        }
        // The fired-from mark is tested whether or not the tile is seen. If several tiles match,
        // the last one wins, and it is drawn after the loop on blink frames only.
        if (tint % 7 == 0)
        {
          markerFound = true;
          px = x;
          py = y;
        }
      }
    }
    
    if (markerFound && blink) {
      graphics.drawImage(markImage, px * 4 + 1, py * 4 + 1 + 8, Graphics.TOP | Graphics.HCENTER);
    }
  }
  
  /**
   * Draws the visible 16 px tiles under the camera, the move-range outline and the scout marks.
   * The loops span one extra row and column to cover partly shown tiles. The camera tests come
   * first in the condition, so mapTiles is read only for tiles overlapping the view. Tiles with
   * map value 0, hidden tiles and tiles without an image stay black.
   */
  final void drawWorld(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    
    int firstCol = cameraX / 16;
    int firstRow = cameraY / 16;
    int lastCol = cameraRight / 16 + 1;
    int lastRow = cameraBottom / 16 + 1;
    
    for (int row = firstRow; row <= lastRow; row++) {
      for (int col = firstCol; col <= lastCol; col++) {
        int idx = row * GameCanvas.boardSize[0] + col;
        int tileId;
        if (col * 16 + 16 > cameraX && col * 16 < cameraRight && row * 16 + 16 > cameraY && row * 16 < cameraBottom
            && (tileId = Math.abs(GameCanvas.mapTiles[idx]) - 1) >= 0 && isTileVisible(col, row) && tileImages[tileId] != null) {
          graphics.drawImage(tileImages[tileId], col * 16 - cameraX, row * 16 - cameraY, Graphics.TOP | Graphics.LEFT);
          
          // outline the edges of the reachable area while choosing a move
          if (mode == 10 && state == 16 && localUnit.canReach(col, row)) {
            graphics.setColor(255, 0, 0);
            // A red edge is drawn on each side whose neighbour is not in reachableCells, which
            // outlines the reachable area.
            if (GameCanvas.indexOfTile(col - 1, row, localUnit.reachableCells, 3, localUnit.reachableCells.length) < 0) {
              graphics.drawLine(col * 16 - cameraX + 1, row * 16 - cameraY + 1, col * 16 - cameraX + 1, row * 16 - cameraY + 16 - 1);
            }
            if (GameCanvas.indexOfTile(col + 1, row, localUnit.reachableCells, 3, localUnit.reachableCells.length) < 0) {
              graphics.drawLine(col * 16 - cameraX + 16 - 1, row * 16 - cameraY + 1, col * 16 - cameraX + 16 - 1,
                  row * 16 - cameraY + 16 - 1);
            }
            if (GameCanvas.indexOfTile(col, row - 1, localUnit.reachableCells, 3, localUnit.reachableCells.length) < 0) {
              graphics.drawLine(col * 16 - cameraX + 1, row * 16 - cameraY + 1, col * 16 - cameraX + 16 - 1, row * 16 - cameraY + 1);
            }
            if (GameCanvas.indexOfTile(col, row + 1, localUnit.reachableCells, 3, localUnit.reachableCells.length) < 0) {
              graphics.drawLine(col * 16 - cameraX + 1, row * 16 - cameraY + 16 - 1, col * 16 - cameraX + 16 - 1,
                  row * 16 - cameraY + 16 - 1);
            }
          }
        }
      }
    }
    // Scans the pairs from the front and stops at the first -1, so marks must be filled from index
    // 0 upwards. The length - 1 bound keeps i + 1 inside the array.
    for (int i = 0; i < scoutMarkers.length - 1 && scoutMarkers[i] != -1; i += 2) {
      if (isTileVisible(scoutMarkers[i], scoutMarkers[i + 1]) && Missile.shadowImage != null) {
        graphics.drawImage(Missile.shadowImage, scoutMarkers[i] * 16 - cameraX + 2, scoutMarkers[i + 1] * 16 + 5 - cameraY, Graphics.TOP | Graphics.LEFT);
      }
    }
    for (int i = 0; i < opponentScoutMarkers.length - 1 && opponentScoutMarkers[i] != -1; i += 2) {
      if (isTileVisible(opponentScoutMarkers[i], opponentScoutMarkers[i + 1]) && Missile.explodeShadowImage != null) {
        graphics.drawImage(Missile.explodeShadowImage, opponentScoutMarkers[i] * 16 - cameraX + 2, opponentScoutMarkers[i + 1] * 16 + 5 - cameraY, Graphics.TOP | Graphics.LEFT);
      }
    }
  }
  
  final boolean isTileVisible(int x, int y) {
    // during shot animations and at the end of the game the whole map is shown
    boolean showAll = state == 18 || state == 19 || state == 20 || state == 21 || state == 42 || state == 43 || state == 44
        || state == 45 || state == 46 || state == 49 || mode == 60;
    // Otherwise the answer comes from localUnit.canSee, so what is hidden follows the local unit's
    // view.
    if (!showAll && !localUnit.canSee(x, y)) {
      return false;
    }
    return true;
  }
  
  // Each minimap cell is a product of primes: 2 = visible, 3 = own unit,
  // 5 = opponent, 7 = opponent's last firing position.
  static final void updateTintMap() {
    // Builds a fresh array and assigns it only at the end, so drawMinimap never sees a half-filled
    // map. Example: a seen tile holding the local unit codes as 2 * 3 = 6; the tile the opponent
    // last fired from codes as 7 when hidden and 14 when seen.
    if (instance != null) {
      int[] values = new int[GameCanvas.mapTiles.length];
      int index = 0;
      
      for (int y = 0; y < GameCanvas.boardSize[1]; y++) {
        for (int x = 0; x < GameCanvas.boardSize[0]; x++) {
          int visible = 1;
          int own = 1;
          int enemy = 1;
          int firedFrom = 1;
          
          if (localUnit.canSee(x, y))
          {
            visible = 2;
            
            // The opponent counts only when its tile is seen; on an unseen tile enemy stays 1.
            if (x == opponent.cellX && y == opponent.cellY) {
              enemy = 5;
            }
            if (x == localUnit.cellX && y == localUnit.cellY) {
              own = 3;
            }
          }
          
          // Skipped when the opponent is shown on the same tile, so a code never carries both 5
          // and 7.
          if (enemy != 5 && x == opponent.firedFromX && y == opponent.firedFromY) {
            firedFrom = 7;
          }
          
          values[index++] = visible * own * enemy * firedFrom;
        }
      }
      tintMap = values;
    }
  }
  
  /**
   * Soft keys arrive as the raw codes -5, -6 and -7, beside the game actions.
   */
  public final void handleKey(int key)
  {
    // The game action is read from the key first, and the soft keys are then tested on the raw key
    // code.
    int action = TcMIDlet.screen.getGameAction(key);
    
    // The opening map ignores keys; its steps advance on timers in update.
    if (mode == 0) {
      return;
    }
    if (mode == 10) {
      switch (state)
      {
      // Free scrolling over the battlefield. Select keys open the menu (state 14), -7 opens the
      // map with state 12 as the return point, and every key is also passed to scrollByAction.
      case 12: 
        if (key != -6 && action != Canvas.FIRE && key != -5) {
          if (key == -7) {
            pendingState = 12;
            state = 13;
          }
        } else {
          stepStarted = false;
          state = 14;
          redrawNeeded = true;
        }
        scrollByAction(action, key);
        redrawNeeded = true;
        return;
      // Any key leaves the map view for the state saved in pendingState.
      case 13: 
        state = pendingState;
        redrawNeeded = true;
        return;
      // Action menu. -5 and the FIRE action take the same branches: row 0 enters fire mode with
      // power 0, row 1 enters move mode centred on the cursor, and row 2 opens the end-game
      // confirmation with No (row 1) preselected.
      case 14: 
        if (key == -7) {
          pendingState = 14;
          state = 13;
          return;
        }
        if (key == -6) {
          state = 12;
          return;
        }
        if (key == -5) {
          if (menuIndex == 0) {
            state = 15;
            actionType = 1;
            localUnit.weapon = Mech.slotTypes[weaponIndex];
            localUnit.power = 0;
            localUnit.updateAimLine();
          } else if (menuIndex == 1) {
            state = 16;
            actionType = 0;
            clampCamera((cursorX << 4) - GameCanvas.screenWidth / 2, (cursorY << 4) - GameCanvas.screenHeight / 2);
          } else if (menuIndex == 2) {
            menuIndex = 1;
            state = 26;
          }
        } else {
          switch (action) {
          case Canvas.UP: 
            moveMenuCursor(-1, (byte)0);
            break;
          case Canvas.DOWN: 
            moveMenuCursor(1, (byte)0);
            break;
          case Canvas.FIRE: 
            if (menuIndex == 0) {
              state = 15;
              actionType = 1;
              localUnit.weapon = Mech.slotTypes[weaponIndex];
              localUnit.power = 0;
              localUnit.updateAimLine();
              break;
            }
            if (menuIndex == 1) {
              state = 16;
              actionType = 0;
              clampCamera((cursorX << 4) - GameCanvas.screenWidth / 2, (cursorY << 4) - GameCanvas.screenHeight / 2);
              break;
            }
            if (menuIndex == 2) {
              menuIndex = 1;
              state = 26;
            }
            break;
          default: 
            break;
          }
        }
        redrawNeeded = true;
        return;
      // Aiming. -6 cancels back to the menu and leaves the action as a pass.
      case 15: 
        if (key == -6) {
          state = 14;
          redrawNeeded = true;
          actionType = 2;
          localUnit.aiming = false;
          return;
        }
        // FIRE, -7 or -5 fires. Up and down cycle weapons with wraparound, left and right start
        // turning left or right. handleKeyRelease clears those last two.
        if (action != Canvas.FIRE && key != -7 && key != -5) {
          // Example: with Mech.slotCount 3, UP from index 2 wraps to 0 and DOWN from index 0 wraps
          // to 2; each change refreshes the aim line.
          if (action == Canvas.UP) {
            weaponIndex++;
            if (weaponIndex >= Mech.slotCount) {
              weaponIndex = 0;
            }
            localUnit.weapon = Mech.slotTypes[weaponIndex];
            localUnit.updateAimLine();
            return;
          }
          if (action == Canvas.DOWN) {
            int previous;
            if (weaponIndex - 1 < 0) {
              previous = Mech.slotCount - 1;
            } else {
              previous = weaponIndex - 1;
            }
            weaponIndex = previous;
            localUnit.weapon = Mech.slotTypes[weaponIndex];
            localUnit.updateAimLine();
            return;
          }
          if (action == Canvas.LEFT) {
            localUnit.turningLeft = true;
            return;
          }
          if (action == Canvas.RIGHT) {
            localUnit.turningRight = true;
            return;
          }
          break;
        }
        // Firing moves to state 18 and pauses update for 500 ms before the flight is animated.
        state = 18;
        actionType = 1;
        missile = null;
        localUnit.fire();
        startPause(500L);
        return;
      // Move mode. -7 opens the map but returns to the menu (14) rather than to move mode; -6
      // cancels and puts the cursor back on the unit.
      case 16: 
        if (key == -7) {
          pendingState = 14;
          state = 13;
          return;
        }
        if (key == -6) {
          state = 14;
          redrawNeeded = true;
          actionType = 2;
          cursorX = localUnit.cellX;
          cursorY = localUnit.cellY;
          return;
        }
        // -5 and FIRE both confirm. A route is set only if the cursor tile is reachable, and state
        // 17 first pans the camera from the cursor back to the unit.
        if (key == -5) {
          state = 17;
          actionType = 0;
          // A path is traced only if the cursor's tile is in reachableCells. The camera then pans
          // from the cursor back to the unit.
          if (GameCanvas.indexOfTile(cursorX, cursorY, localUnit.reachableCells, 3, localUnit.reachableCells.length) >= 0) {
            localUnit.setPath(GameCanvas.tracePath(localUnit.cellX, localUnit.cellY, cursorX, cursorY, localUnit.moveRange, localUnit.reachableCells));
          }
          panFromX = cursorX << 4;
          panFromY = cursorY << 4;
          panToX = localUnit.pixelX;
          panToY = localUnit.pixelY;
          panStep = 0;
          panDone = false;
          stepStarted = false;
        } else {
          switch (action) {
          case Canvas.UP: 
            // The cursor may only step onto tiles present in reachableCells and inside the map.
            if (cursorY > 0 && GameCanvas.indexOfTile(cursorX, cursorY - 1, localUnit.reachableCells, 3, localUnit.reachableCells.length) >= 0)
              cursorY--;
            break;
          case Canvas.LEFT: 
            if (cursorX > 0 && GameCanvas.indexOfTile(cursorX - 1, cursorY, localUnit.reachableCells, 3, localUnit.reachableCells.length) >= 0)
              cursorX--;
            break;
          case Canvas.RIGHT: 
            if (cursorX + 1 < GameCanvas.boardSize[0] && GameCanvas.indexOfTile(cursorX + 1, cursorY, localUnit.reachableCells, 3, localUnit.reachableCells.length) >= 0)
              cursorX++;
            break;
          case Canvas.DOWN: 
            if (cursorY + 1 < GameCanvas.boardSize[1] && GameCanvas.indexOfTile(cursorX, cursorY + 1, localUnit.reachableCells, 3, localUnit.reachableCells.length) >= 0)
              cursorY++;
            break;
          case Canvas.FIRE: 
            state = 17;
            actionType = 0;
            if (GameCanvas.indexOfTile(cursorX, cursorY, localUnit.reachableCells, 3, localUnit.reachableCells.length) >= 0) {
              localUnit.setPath(GameCanvas.tracePath(localUnit.cellX, localUnit.cellY, cursorX, cursorY, localUnit.moveRange, localUnit.reachableCells));
            }
            panFromX = cursorX << 4;
            panFromY = cursorY << 4;
            panToX = localUnit.pixelX;
            panToY = localUnit.pixelY;
            panStep = 0;
            panDone = false;
            stepStarted = false;
            break;
          default: 
            break;
          }
        }
        // Every key that did not return above keeps the view centred on the cursor.
        clampCamera((cursorX << 4) - GameCanvas.screenWidth / 2, (cursorY << 4) - GameCanvas.screenHeight / 2);
        return;
      // End-game confirmation during the local turn. Yes (row 0) records a self destruct
      // (actionType 3), puts the unit into STATE_HIT and deals damage equal to its health; No
      // returns to the menu.
      case 26: 
        if (key == -7) {
          pendingState = 14;
          state = 13;
          return;
        }
        if (key == -6) {
          state = 14;
          return;
        }
        if (key == -5) {
          if (menuIndex == 0) {
            state = 25;
            actionType = 3;
            localUnit.idle = false;
            localUnit.setState(Mech.STATE_HIT);
            localUnit.damage(localUnit.health);
            stepStarted = false;
          } else if (menuIndex == 1) {
            state = 14;
            stepStarted = false;
          }
        } else {
          switch (action) {
          case Canvas.UP: 
            moveMenuCursor(-1, (byte)2);
            break;
          case Canvas.DOWN: 
            moveMenuCursor(1, (byte)2);
            break;
          case Canvas.FIRE: 
            if (menuIndex == 0) {
              state = 25;
              actionType = 3;
              localUnit.idle = false;
              localUnit.setState(Mech.STATE_HIT);
              localUnit.damage(localUnit.health);
              stepStarted = false;
              break;
            }
            if (menuIndex == 1) {
              state = 14;
              stepStarted = false;
            }
            break;
          default: 
            break;
          }
        }
        redrawNeeded = true;
        return;
      default: 
        return;
      }
    }
    // Waiting for the opponent. The confirmation here leads to mode 40 state 50, which runs the
    // self-destruct animation with selfDestructed set, so no final turn is sent.
    if (mode == 30) {
      switch (state)
      {
      case 26: 
        if (key == -6) {
          state = 35;
          stepStarted = false;
        } else if (key == -7) {
          pendingState = 35;
          state = 36;
        } else if (key == -5) {
          if (menuIndex == 0) {
            mode = 40;
            state = 50;
            localUnit.idle = false;
            localUnit.setState(Mech.STATE_HIT);
            localUnit.damage(localUnit.health);
            stepStarted = false;
          } else if (menuIndex == 1) {
            state = 35;
            stepStarted = false;
          }
        } else {
          switch (action) {
          case Canvas.UP: 
            moveMenuCursor(-1, (byte)2);
            break;
          case Canvas.DOWN: 
            moveMenuCursor(1, (byte)2);
            break;
          case Canvas.FIRE: 
            if (menuIndex == 0) {
              mode = 40;
              state = 50;
              localUnit.idle = false;
              localUnit.setState(Mech.STATE_HIT);
              localUnit.damage(localUnit.health);
              stepStarted = false;
              break;
            }
            if (menuIndex == 1) {
              state = 35;
              stepStarted = false;
            }
            break;
          default: 
            break;
          }
        }
        redrawNeeded = true;
        return;
      // Incoming message. Select keys open a MessageBox addressed to the opponent, and state 32
      // draws nothing meanwhile; -7 drops the message and returns to scrolling. update puts the
      // screen back to state 33 while GameCanvas.altQueueHead is not null.
      case 33: 
        if (action != Canvas.FIRE && key != -6 && key != -5) {
          if (key == -7) {
            GameCanvas.removeAltQueueHead();
            state = 34;
            return;
          }
          return;
        }
        state = 32;
        TcMIDlet.midlet.showScreen(new MessageBox("To: " + GameCanvas.opponentName));
        return;
      // Same scrolling as state 12, but the menu and the map are the waiting ones (35 and 36).
      case 34: 
        if (key != -6 && action != Canvas.FIRE && key != -5) {
          if (key == -7) {
            pendingState = 34;
            state = 36;
          }
        } else {
          stepStarted = false;
          state = 35;
        }
        scrollByAction(action, key);
        redrawNeeded = true;
        return;
      // Waiting menu: row 0 writes a message, and row 1 opens the end-game confirmation with No
      // preselected.
      case 35: 
        if (key == -6) {
          stepStarted = false;
          state = 34;
          redrawNeeded = true;
        } else if (key == -7) {
          pendingState = 35;
          state = 36;
        } else if (key == -5) {
          if (menuIndex == 0) {
            state = 32;
            TcMIDlet.midlet.showScreen(new MessageBox("To: " + GameCanvas.opponentName));
          } else if (menuIndex == 1) {
            menuIndex = 1;
            state = 26;
          }
        } else {
          switch (action) {
          case Canvas.UP: 
            moveMenuCursor(-1, (byte)1);
            break;
          case Canvas.DOWN: 
            moveMenuCursor(1, (byte)1);
            break;
          case Canvas.FIRE: 
            if (menuIndex == 0) {
              state = 32;
              TcMIDlet.midlet.showScreen(new MessageBox("To: " + GameCanvas.opponentName));
              break;
            }
            if (menuIndex == 1) {
              menuIndex = 1;
              state = 26;
            }
            break;
          default: 
            break;
          }
        }
        redrawNeeded = true;
        return;
      case 36: 
        state = pendingState;
        break;
      default: 
        break;
      }
      return;
    }
    if (mode == 40) {
      return;
    }
    // After the game, the first key press once awaitingKey is set sends request 21 and leaves for
    // screen 5.
    if (mode == 60 && awaitingKey) {
      Protocol.sendRequest(21);
      TcMIDlet.screen.switchScreen(5);
    }
  }
  
  /**
   * Ends the turning left or right started by left or right in fire mode, and sets ticks to 1.
   */
  public final void handleKeyRelease(int key) {
    int action = TcMIDlet.screen.getGameAction(key);
    
    switch (state) {
    case 15: 
      if (action == Canvas.LEFT) {
        localUnit.turningLeft = false;
        localUnit.ticks = 1;
        return;
      }
      if (action == Canvas.RIGHT) {
        localUnit.turningRight = false;
        localUnit.ticks = 1;
      }
      break;
    default: 
      break;
    }
  }
  
  /**
   * Sets the camera from a wanted top-left corner, clamped to the map, and updates the
   * scroll-arrow flags; the right and bottom tests come first. Example: with a map 320 px wide and
   * a screen 128 px wide, x 250 becomes 192 with only the left arrow, x -10 becomes 0 with only
   * the right arrow, and x 100 is kept with both arrows.
   */
  final void clampCamera(int x, int y)
  {
    if (x >= mapWidth - GameCanvas.screenWidth) {
      cameraX = mapWidth - GameCanvas.screenWidth;
      canScrollRight = false;
      canScrollLeft = true;
    } else if (x <= 0) {
      cameraX = 0;
      canScrollLeft = false;
      canScrollRight = true;
    }
    else {
      cameraX = x;
      canScrollLeft = true;
      canScrollRight = true;
    }
    cameraRight = cameraX + GameCanvas.screenWidth;
    
    if (y >= mapHeight - GameCanvas.screenHeight) {
      cameraY = mapHeight - GameCanvas.screenHeight;
      canScrollDown = false;
      canScrollUp = true;
    } else if (y <= 0) {
      cameraY = 0;
      canScrollUp = false;
      canScrollDown = true;
    }
    else {
      cameraY = y;
      canScrollUp = true;
      canScrollDown = true;
    }
    cameraBottom = cameraY + GameCanvas.screenHeight;
  }
  
  /**
   * Drops the shared static references so the images and units can be collected. With instance
   * null, updateTintMap does nothing until a new instance is assigned, and System.gc() only
   * requests a collection.
   */
  public static final void releaseResources() {
    gameReady = false;
    resourcesReady = false;
    scrollArrowsImage = null;
    tileImages = null;
    localUnit = null;
    opponent = null;
    instance = null;
    opponentImage = null;
    playerImage = null;
    System.gc();
  }
  
  /**
   * Draws whatever the current mode and state call for; the only state change made here is in mode
   * 0 state 2, when the map is first shown.
   */
  public final void paint(Graphics graphics)
  {
    if (mode == 0) {
      switch (state) {
      case 1: 
        break;
      // First frame of the opening map: it draws the map, holds update for 2000 ms, then moves to
      // state 3 so that update shows who starts.
      case 2: 
        if (redrawNeeded) {
          redrawNeeded = false;
          drawMinimap(graphics);
          drawTitleBar(graphics, "MAP");
          startPause(2000L);
          state = 3;
          redrawNeeded = true;
        }
        break;
      case 3: 
        // Redraws only while a banner is up and a redraw was requested, drawing the map again
        // under the start banner.
        if (redrawNeeded && messageVisible) {
          redrawNeeded = false;
          drawMinimap(graphics);
          drawTitleBar(graphics, "MAP");
          drawMessageBox(graphics);
        }
        break;
      default: 
        break;
      }
    } else if (mode == 10) {
      switch (state)
      {
      case 11: 
        drawWorld(graphics);
        if (opponent != null) {
          opponent.paint(graphics);
        }
        localUnit.paint(graphics);
        if (messageVisible) {
          drawMessageBox(graphics);
        }
        break;
      case 12: 
        drawWorld(graphics);
        if (opponent != null) {
          opponent.paint(graphics);
        }
        localUnit.paint(graphics);
        GameCanvas.drawSoftKeys(graphics, 2);
        drawScrollArrows(graphics);
        drawTimer(graphics);
        break;
      case 13: 
        drawMinimap(graphics);
        drawTitleBar(graphics, "MAP");
        GameCanvas.drawSoftKeys(graphics, 25);
        drawTimer(graphics);
        break;
      // The menu is redrawn on every paint here, even though redrawNeeded is cleared.
      case 14: 
        redrawNeeded = false;
        drawWorld(graphics);
        if (opponent != null) {
          opponent.paint(graphics);
        }
        localUnit.paint(graphics);
        drawTitleBar(graphics, "MENU");
        GameCanvas.drawSoftKeys(graphics, 1);
        drawMenu(graphics, (byte)0);
        drawTimer(graphics);
        break;
      case 15: 
        drawMinimap(graphics);
        // Unit pixels are shifted right by 2 to match the minimap's 4 px tiles, and moved 8 px
        // down like drawMinimap's rows. Since + binds tighter than >>, the end point is (pixelX +
        // aimLineX[9]) >> 2. Example: pixelX 100 gives minimap x 25.
        if (localUnit.aiming) {
          graphics.setColor(16711680);
          graphics.drawLine(localUnit.pixelX >> 2, (localUnit.pixelY >> 2) + 8, localUnit.pixelX + Mech.aimLineX[9] >> 2,
              (localUnit.pixelY + Mech.aimLineY[9] >> 2) + 8);
        }
        graphics.setColor(3355443);
        graphics.fillRect(112, 0, 16, GameCanvas.screenHeight);
        graphics.drawImage(powerBarImage, 116, 19, Graphics.TOP | Graphics.LEFT);
        // Covers the empty part of the bar from the top: power 50 hides 32 of 64 px, and power 100
        // hides none.
        graphics.fillRect(117, 20, 7, 64 - localUnit.power * 64 / 100);
        drawTimer(graphics);
        Missile.drawIcon(graphics, 112, 100);
        // The two arrow glyphs beside the weapon icon come from arrowImage through two 5x3 clips;
        // the lower image is drawn 3 px higher, so its clip exposes rows 3 to 5 of the image
        // instead of rows 0 to 2.
        graphics.setClip(117, 95, 5, 3);
        graphics.drawImage(arrowImage, 117, 95, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(117, 117, 5, 3);
        graphics.drawImage(arrowImage, 117, 114, Graphics.TOP | Graphics.LEFT);
        drawTitleBar(graphics, "FIRE MODE");
        GameCanvas.drawSoftKeys(graphics, 3);
        break;
      case 16: 
        drawWorld(graphics);
        if (opponent != null) {
          opponent.paint(graphics);
        }
        drawCursor(graphics);
        localUnit.paint(graphics);
        drawTitleBar(graphics, "MOVE MODE");
        GameCanvas.drawSoftKeys(graphics, 2);
        drawTimer(graphics);
        break;
      case 17: 
      case 23: 
      case 24: 
        drawWorld(graphics);
        if (opponent != null) {
          opponent.paint(graphics);
        }
        localUnit.paint(graphics);
        if (messageVisible) {
          drawMessageBox(graphics);
        }
        break;
      case 18: 
        drawWorld(graphics);
        if (opponent != null) {
          opponent.paint(graphics);
        }
        localUnit.paint(graphics);
        break;
      case 19: 
        drawWorld(graphics);
        if (opponent != null) {
          opponent.paint(graphics);
        }
        localUnit.paint(graphics);
        if (missile != null) {
          missile.draw(graphics);
        }
        if (messageVisible) {
          drawMessageBox(graphics);
        }
        break;
      case 20: 
        drawWorld(graphics);
        if (opponent != null) {
          opponent.paint(graphics);
        }
        localUnit.paint(graphics);
        if (messageVisible) {
          drawOverlay(graphics, opponent.pixelX - cameraX - 8, opponent.pixelY - cameraY - 30);
        }
        break;
      case 21: 
        drawWorld(graphics);
        if (opponent != null) {
          opponent.paint(graphics);
        }
        localUnit.paint(graphics);
        if (messageVisible) {
          drawOverlay(graphics, localUnit.pixelX - cameraX - 8, localUnit.pixelY - cameraY - 30);
        }
        break;
      case 22: 
        drawWorld(graphics);
        if (opponent != null) {
          opponent.paint(graphics);
        }
        localUnit.paint(graphics);
        if (messageVisible) {
          drawMessageBox(graphics);
        }
        break;
      case 25: 
        drawWorld(graphics);
        if (opponent != null) {
          opponent.paint(graphics);
        }
        localUnit.paint(graphics);
        if (messageVisible) {
          drawMessageBox(graphics);
        }
        break;
      case 26: 
        redrawNeeded = false;
        drawWorld(graphics);
        if (opponent != null) {
          opponent.paint(graphics);
        }
        localUnit.paint(graphics);
        drawTitleBar(graphics, "MENU");
        GameCanvas.drawSoftKeys(graphics, 1);
        drawMenu(graphics, (byte)2);
        drawTimer(graphics);
        break;
      default: 
        break;
      }
    } else if (mode == 30) {
      switch (state) {
      // The waiting-mode menus (states 26 and 35) are painted only when redrawNeeded is set, so
      // they stay as drawn until the next key.
      case 26: 
        if (redrawNeeded) {
          redrawNeeded = false;
          drawWorld(graphics);
          drawTitleBar(graphics, "MENU");
          GameCanvas.drawSoftKeys(graphics, 1);
          drawMenu(graphics, (byte)2);
        }
        break;
      case 31: 
        drawWorld(graphics);
        if (opponent != null) {
          opponent.paint(graphics);
        }
        localUnit.paint(graphics);
        if (messageVisible) {
          drawMessageBox(graphics);
        }
        break;
      // Nothing is painted while the MessageBox screen is shown.
      case 32: 
        break;
      // Message screen: header artwork, then the sender name and text wrapped by
      // GameCanvas.wrapText, drawn one line every 12 px from y 20.
      case 33: 
        GameCanvas.fillBackground(graphics, 0);
        graphics.setClip(107, 0, 28, 12);
        GameCanvas.drawImageNamed(graphics, "h_sides", 107, 0);
        graphics.setClip(0, 0, 21, 12);
        GameCanvas.drawImageNamed(graphics, "h_sides", -9, 0);
        graphics.setClip(21, 10, 45, 3);
        GameCanvas.drawImageNamed(graphics, "h_bottom", 21, 10);
        graphics.setClip(66, 10, 41, 3);
        GameCanvas.drawImageNamed(graphics, "h_bottom", 9, 10);
        
        GameCanvas.drawText(graphics, "Message", 54, 2, 1);
        
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        
        int charWidth = GameCanvas.maxCharWidth(GameCanvas.altQueueHead.text, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        
        String[] lines = GameCanvas.wrapText("From: " + GameCanvas.altQueueHead.senderName + "\n" + GameCanvas.altQueueHead.text, charWidth, 112);
        
        GameCanvas.drawSoftKeys(graphics, 24);
        
        graphics.setColor(13434624);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        
        for (int i = 0; i < lines.length; i++) {
          graphics.drawString(lines[i], 15, 20 + i * 12, Graphics.TOP | Graphics.LEFT);
        }
        break;
      case 34: 
        drawWorld(graphics);
        if (opponent != null) {
          opponent.paint(graphics);
        }
        localUnit.paint(graphics);
        GameCanvas.drawSoftKeys(graphics, 2);
        drawScrollArrows(graphics);
        break;
      case 35: 
        if (redrawNeeded) {
          redrawNeeded = false;
          drawWorld(graphics);
          drawTitleBar(graphics, "MENU");
          GameCanvas.drawSoftKeys(graphics, 1);
          drawMenu(graphics, (byte)1);
        }
        break;
      case 36: 
        drawMinimap(graphics);
        drawTitleBar(graphics, "MAP");
        GameCanvas.drawSoftKeys(graphics, 25);
        break;
      default: 
        break;
      }
    } else if (mode == 40) {
      switch (state)
      {
      // Nothing is painted while a record is being loaded.
      case 41: 
        break;
      case 42: 
        drawWorld(graphics);
        if (opponent != null) {
          opponent.paint(graphics);
        }
        localUnit.paint(graphics);
        if (missile != null) {
          missile.draw(graphics);
        }
        break;
      case 43: 
        drawWorld(graphics);
        if (opponent != null) {
          opponent.paint(graphics);
        }
        localUnit.paint(graphics);
        if (missile != null) {
          missile.draw(graphics);
        }
        if (messageVisible) {
          drawMessageBox(graphics);
        }
        break;
      case 44: 
        drawWorld(graphics);
        if (opponent != null) {
          opponent.paint(graphics);
        }
        localUnit.paint(graphics);
        if (messageVisible) {
          drawOverlay(graphics, localUnit.pixelX - cameraX - 8, localUnit.pixelY - cameraY - 30);
        }
        break;
      case 45: 
        drawWorld(graphics);
        if (opponent != null) {
          opponent.paint(graphics);
        }
        localUnit.paint(graphics);
        if (messageVisible) {
          drawOverlay(graphics, opponent.pixelX - cameraX - 8, opponent.pixelY - cameraY - 30);
        }
        break;
      case 46: 
        drawWorld(graphics);
        if (opponent != null) {
          opponent.paint(graphics);
        }
        localUnit.paint(graphics);
        if (messageVisible) {
          drawMessageBox(graphics);
        }
        break;
      case 47: 
        drawWorld(graphics);
        if (opponent != null) {
          opponent.paint(graphics);
        }
        localUnit.paint(graphics);
        if (missile != null) {
          missile.draw(graphics);
        }
        break;
      case 48: 
        drawWorld(graphics);
        if (opponent != null) {
          opponent.paint(graphics);
        }
        localUnit.paint(graphics);
        if (missile != null) {
          missile.draw(graphics);
        }
        if (messageVisible) {
          drawMessageBox(graphics);
        }
        break;
      case 49: 
        drawWorld(graphics);
        if (opponent != null) {
          opponent.paint(graphics);
        }
        localUnit.paint(graphics);
        if (messageVisible) {
          drawMessageBox(graphics);
        }
        break;
      case 50: 
        drawWorld(graphics);
        if (opponent != null) {
          opponent.paint(graphics);
        }
        localUnit.paint(graphics);
        if (messageVisible) {
          drawMessageBox(graphics);
        }
        break;
      default: 
        break;
      }
    } else if (mode == 60)
    {
      // drawWorld shows every tile here, because isTileVisible treats mode 60 as show-all.
      drawWorld(graphics);
      if (opponent != null) {
        opponent.paint(graphics);
      }
      localUnit.paint(graphics);
      
      if (messageVisible) {
        drawMessageBox(graphics);
      }
      
      if (awaitingKey)
      {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(31, 66, 67, 7);
        GameCanvas.drawText(graphics, "PRESS ANY KEY", 32, 67, 1);
      }
    }
  }
  
  /**
   * Drawn only in the interactive local-turn states, which are also the states where turnTime
   * counts and ends the turn past 60000 ms.
   */
  private void drawTimer(Graphics graphics)
  {
    graphics.setColor(16768256);
    
    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    
    // Whole seconds left of the 60 s turn, rounded down: 45500 ms used shows 14.
    graphics.drawString(String.valueOf((60000L - turnTime) / 1000L), 127, 1, Graphics.TOP | Graphics.RIGHT);
  }
  
  /**
   * Draws three nested ellipses of 26x10, 30x14 and 28x12, with the red one between the two white
   * ones, all centred on the cursor tile's centre. Each left edge is tile x + 8 minus half the
   * width, and each top works out to tile y + 8 minus half the height; for the 10 px ellipse that
   * is y + 16 - 13 = y + 3.
   */
  final void drawCursor(Graphics graphics)
  {
    graphics.setColor(16777215);
    graphics.drawArc((cursorX << 4) + 8 - cameraX - 13, (cursorY << 4) + 16 - cameraY - 13, 26, 10, 0, 359);
    
    graphics.drawArc((cursorX << 4) + 8 - cameraX - 15, (cursorY << 4) + 16 - cameraY - 15, 30, 14, 0, 359);
    
    graphics.setColor(16711680);
    graphics.drawArc((cursorX << 4) + 8 - cameraX - 14, (cursorY << 4) + 16 - cameraY - 14, 28, 12, 0, 359);
  }
  
  /**
   * Draws the tab at the top with a corner image on each side; the image is fetched through
   * GameCanvas.loadImage on every call. The text is centred on x 64 at 4 px per character, so MAP
   * starts at 64 - 6 = 58 and FIRE MODE at 46. A null text draws nothing.
   */
  private void drawTitleBar(Graphics graphics, String text)
  {
    if (text != null) {
      Image img = GameCanvas.loadImage("h_corn");
      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      graphics.setColor(3355443);
      graphics.fillRect(29, 0, 58, 7);
      
      if (img != null) {
        graphics.drawImage(img, 22, -7, Graphics.TOP | Graphics.LEFT);
      }
      if (img != null) {
        graphics.drawImage(img, 80, -7, Graphics.TOP | Graphics.LEFT);
      }
      GameCanvas.drawText(graphics, text, 64 - text.length() * 2, 1, 4);
      
      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
  }
  
  /**
   * Advances everything by the real time since the previous call: the turn clock, pans, missile
   * and unit animation, polling, and banners.
   */
  final void update()
  {
    long elapsed = System.currentTimeMillis() - lastRepaint;
    lastRepaint = System.currentTimeMillis();
    
    // On the tick where the pause ends, the method returns without running any state.
    if (paused) {
      pauseElapsed += elapsed;
      if (pauseElapsed > pauseDuration) {
        paused = false;
        pauseElapsed = 0L;
        pauseDuration = 0L;
        return;
      }
    } else {
      if (mode == 0) {
        switch (state) {
        case 3: 
          // The first tick of state 3 plays sound 10 and shows the start banner for 2000 ms. When
          // the banner expires, the local player gets the menu; otherwise waiting begins in
          // scrolling state 34.
          if (!stepStarted) {
            stepStarted = true;
            GameCanvas.playSound((byte)10);
            if (playerStarts) {
              showMessage("You\nStart", null, 2000L, false);
            } else {
              showMessage("Opponent\nStarts", null, 2000L, false);
            }
          }
          
          if (!messageVisible) {
            if (playerStarts) {
              mode = 10;
              state = 14;
              redrawNeeded = true;
              break;
            }
            mode = 30;
            state = 34;
            redrawNeeded = true;
          }
          break;
        default: 
          break;
        }
        
      } else if (mode == 10) {
        if (state == 12 || state == 13 || state == 14 || state == 15 || state == 16 || state == 26)
        {
          // a turn lasts at most one minute
          turnTime += elapsed;
          // Example: if the minute runs out during the first action, actionType is set to 2 first,
          // so both actionData slots get pass records and state 22 sends them. During the second
          // action only slot 1 is written.
          if (turnTime > 60000L) {
            turnOver = true;
            this.actionType = 2;
            
            cursorX = localUnit.cellX;
            cursorY = localUnit.cellY;
            
            localUnit.aiming = false;
            stepStarted = false;
            
            actionData[actionIndex] = saveState();
            
            if (actionIndex == 0) {
              actionIndex = 1;
              actionData[actionIndex] = saveState();
            }
            
            state = 22;
          }
        }
        // Both units are animated on every tick of the local turn, before the step logic below.
        localUnit.update();
        opponent.update();
        
        switch (state) {
        // Your Turn banner for 2000 ms, then the action menu.
        case 11: 
          if (!stepStarted) {
            stepStarted = true;
            showMessage("Your\nTurn", null, 2000L, false);
          }
          if (!messageVisible && stepStarted) {
            state = 14;
            redrawNeeded = true;
            stepStarted = false;
          }
          break;
        // Entering the menu puts the highlight on FIRE once.
        case 14: 
          if (!stepStarted) {
            menuIndex = 0;
            stepStarted = true;
          }
          break;
        case 15: 
          // power oscillates between 1 and 100 while aiming
          if (localUnit.aiming) {
            // Example: starting from 0, the rising power goes 10, 20 … 100, then falls 90 … 10.
            // The next step would reach 0, so power becomes 1 and rises 11, 21 … 91, 100.
            if (localUnit.powerRising) {
              if (localUnit.power + 10 > 100) {
                localUnit.power = 100;
                localUnit.powerRising = false;
                break;
              }
              localUnit.power = localUnit.power + 10;
              break;
            }
            if (localUnit.power - 10 <= 0) {
              localUnit.power = 1;
              localUnit.powerRising = true;
              break;
            }
            localUnit.power = localUnit.power - 10;
          }
          break;
        // Move: first the pan from the cursor to the unit, then the camera tracks the unit. The
        // step leaves on a tick where localUnit.idle is false: it refreshes the minimap codes
        // once, then goes to 23 on the first sighting of the opponent, or straight to 24.
        case 17: 
          if (!panDone) {
            panDone = advancePath(panFromX, panFromY, panToX, panToY, panStep++);
            break;
          }
          clampCamera(localUnit.pixelX - GameCanvas.screenWidth / 2, localUnit.pixelY - GameCanvas.screenHeight / 2);
          
          if (!localUnit.idle) {
            if (!stepStarted) {
              stepStarted = true;
              updateTintMap();
            }
            if (isTileVisible(opponent.cellX, opponent.cellY)) {
              if (!enemySpotted) {
                enemySpotted = true;
                panFromX = localUnit.pixelX;
                panFromY = localUnit.pixelY;
                panToX = opponent.pixelX;
                panToY = opponent.pixelY;
                panDone = false;
                panStep = 0;
                state = 23;
                stepStarted = false;
                break;
              }
              panDone = true;
              state = 24;
              stepStarted = false;
              break;
            }
            panDone = true;
            state = 24;
            stepStarted = false;
          }
          break;
        // Steps the new missile for one tick before the tracking state.
        case 18: 
          if (missile != null) {
            missile.update();
          }
          state = 19;
          stepStarted = false;
          break;
        // Tracks the missile until its state is 3 or 5, then marks dead units as hit and shows
        // Enemy Spotted, Miss, Critical or Hit for 1000 ms. After the banner, a hit pans to the
        // opponent (20) and anything else pans back to the unit (21).
        case 19: 
          if (missile != null) {
            missile.update();
          }
          if (missile != null) {
            if (missile.state != 3 && missile.state != 5) {
              clampCamera(missile.posX - GameCanvas.screenWidth / 2, missile.posY - GameCanvas.screenHeight / 2);
            } else {
              if (localUnit.health <= 0) {
                localUnit.setState(Mech.STATE_HIT);
              }
              if (opponent.health <= 0) {
                opponent.setState(Mech.STATE_HIT);
              }
              panFromX = missile.targetPixelX;
              panFromY = missile.targetPixelY;
              
              // A type 2 missile that spots no opponent skips straight to the pan back to the
              // local unit.
              if (missile.type == 2) {
                if (!missile.opponentSpotted) {
                  state = 21;
                  panToX = localUnit.pixelX;
                  panToY = localUnit.pixelY;
                  panStep = 0;
                  panDone = false;
                  stepStarted = false;
                  break;
                }
                stepStarted = true;
                showMessage("Enemy\nSpotted", null, 1000L, false);
              } else if (!hit) {
                stepStarted = true;
                showMessage("Miss", null, 1000L, false);
              } else {
                stepStarted = true;
                if (criticalHit) {
                  showMessage("Critical\nHitB", null, 1000L, false);
                } else {
                  showMessage("Hit", null, 1000L, false);
                }
              }
              missile = null;
            }
          }
          if (!messageVisible && stepStarted) {
            if (hit) {
              state = 20;
              panToX = opponent.pixelX;
              panToY = opponent.pixelY;
            } else {
              state = 21;
              panToX = localUnit.pixelX;
              panToY = localUnit.pixelY;
            }
            panStep = 0;
            panDone = false;
            stepStarted = false;
          }
          break;
        // After the pan, a destroyed opponent first plays its explosion, and the damage text waits
        // until it reaches STATE_DEAD. With opponent health 0 and the local unit alive, the game
        // ends as a local win. If both are dead, it pans back so that state 21 ends the game,
        // where mode 60 scores a draw.
        case 20: 
          if (!panDone) {
            panDone = advancePath(panFromX, panFromY, panToX, panToY, panStep++);
            break;
          }
          if (!stepStarted) {
            clampCamera(opponent.pixelX - GameCanvas.screenWidth / 2, opponent.pixelY - GameCanvas.screenHeight / 2);
            
            if (opponent.health <= 0) {
              if (opponent.state != Mech.STATE_EXPLODING && opponent.state != Mech.STATE_DEAD) {
                opponent.setState(Mech.STATE_EXPLODING);
              } else if (opponent.state == Mech.STATE_DEAD) {
                stepStarted = true;
                damageImage = GameCanvas.makeTextImage(damageDealt + " Damage");
                showMessage(null, null, 1000L, false);
              }
            }
            else
            {
              stepStarted = true;
              damageImage = GameCanvas.makeTextImage(damageDealt + " Damage");
              showMessage(null, null, 1000L, false);
            }
          }
          if (!messageVisible && stepStarted) {
            boolean proceed = true;
            if (opponent.health <= 0) {
              if (localUnit.health > 0) {
                proceed = false;
                state = 61;
                mode = 60;
                gameOver = true;
                stepStarted = false;
              }
            }
            else {
              proceed = true;
            }
            if (proceed) {
              panStep = 0;
              panDone = false;
              panFromX = opponent.pixelX;
              panFromY = opponent.pixelY;
              panToX = localUnit.pixelX;
              panToY = localUnit.pixelY;
              state = 21;
              stepStarted = false;
            }
          }
          break;
        // Same pattern for damage the shot did to the local unit: an explosion if it died, then
        // the self-damage text. A dead local unit ends the game; otherwise the action is recorded
        // in state 22.
        case 21: 
          if (!panDone) {
            panDone = advancePath(panFromX, panFromY, panToX, panToY, panStep++);
            break;
          }
          if (!stepStarted) {
            clampCamera(localUnit.pixelX - GameCanvas.screenWidth / 2, localUnit.pixelY - GameCanvas.screenHeight / 2);
            
            if (selfHit) {
              if (localUnit.health <= 0) {
                if (localUnit.state != Mech.STATE_EXPLODING && localUnit.state != Mech.STATE_DEAD) {
                  localUnit.setState(Mech.STATE_EXPLODING);
                } else if (localUnit.state == Mech.STATE_DEAD) {
                  stepStarted = true;
                  damageImage = GameCanvas.makeTextImage(selfDamage + " Damage");
                  showMessage(null, null, 1000L, false);
                }
              }
              else
              {
                stepStarted = true;
                damageImage = GameCanvas.makeTextImage(selfDamage + " Damage");
                showMessage(null, null, 1000L, false);
              }
            }
            else {
              stepStarted = true;
            }
          }
          if (!messageVisible && stepStarted) {
            if (localUnit.health <= 0) {
              mode = 60;
              state = 61;
              gameOver = true;
              stepStarted = false;
              break;
            }
            state = 22;
            stepStarted = false;
          }
          break;
        // Without turnOver, this records the finished action. After the first action it clears the
        // shot results and returns to the menu for the second; after the second it sets turnOver
        // so the following ticks send. The minimap codes are refreshed in both cases.
        case 22: 
          if (!turnOver) {
            localUnit.aiming = false;
            actionData[actionIndex] = saveState();
            if (actionIndex == 0) {
              actionIndex = 1;
              this.actionType = 2;
              localUnit.idle = true;
              opponent.idle = false;
              state = 14;
              redrawNeeded = true;
              hit = false;
              selfHit = false;
              criticalHit = false;
              damageDealt = 0;
              selfDamage = 0;
            } else {
              turnOver = true;
            }
            updateTintMap();
            break;
          }
          // Sends on every tick until turnSent[turnNumber] becomes true; sendTurn itself limits
          // how often a request actually goes out.
          if (!turnSent[turnNumber]) {
            sendTurn();
          }
          if (!stepStarted) {
            clampCamera(localUnit.pixelX - GameCanvas.screenWidth / 2, localUnit.pixelY - GameCanvas.screenHeight / 2);
          }
          break;
        // Shows the opponent just spotted during a move, then pans back to the unit.
        case 23: 
          if (!panDone) {
            panDone = advancePath(panFromX, panFromY, panToX, panToY, panStep++);
            break;
          }
          if (!stepStarted) {
            stepStarted = true;
            showMessage("Enemy\nSpotted", null, 1000L, false);
          }
          if (!messageVisible && stepStarted)
          {
            panFromX = opponent.pixelX;
            panFromY = opponent.pixelY;
            panToX = localUnit.pixelX;
            panToY = localUnit.pixelY;
            panDone = false;
            panStep = 0;
            state = 24;
            stepStarted = false;
          }
          break;
        // Finishes the pan back and then records the move in state 22.
        case 24: 
          if (!panDone) {
            panDone = advancePath(panFromX, panFromY, panToX, panToY, panStep++);
            break;
          }
          if (!stepStarted) {
            state = 22;
            stepStarted = false;
          }
          break;
        // Local self destruct: a 2000 ms banner, the explosion until STATE_DEAD, then game over
        // with gameOver set and selfDestructed left false. As a result, mode 60 sends a final turn
        // whose record carries actionType 3.
        case 25: 
          if (!stepStarted) {
            stepStarted = true;
            clampCamera(localUnit.pixelX - GameCanvas.screenWidth / 2, localUnit.pixelY - GameCanvas.screenHeight / 2);
            showMessage("SELF\nDESTRUCTB", null, 2000L, false);
          }
          if (!messageVisible && stepStarted) {
            if (localUnit.state != Mech.STATE_EXPLODING && localUnit.state != Mech.STATE_DEAD) {
              localUnit.setState(Mech.STATE_EXPLODING);
              break;
            }
            if (localUnit.state == Mech.STATE_DEAD) {
              mode = 60;
              state = 61;
              gameOver = true;
              stepStarted = false;
            }
          }
          break;
        case 26: 
          if (!stepStarted) {
            menuIndex = 1;
            stepStarted = true;
          }
          break;
        default: 
          break;
        }
        
      } else if (mode == 30) {
        // poll the server for the opponent's turn
        pollTimer += elapsed;
        if (pollTimer > pollInterval) {
          pollTimer = 0L;
          // Nothing in mode 30 clears requestPending, so while it stays set no further polls go
          // out.
          if (!requestPending) {
            requestPending = true;
            Protocol.sendRequest(2);
          }
        }
        
        // Any queued message takes over the screen, whatever the current waiting state.
        if (state != 33 && GameCanvas.altQueueHead != null) {
          state = 33;
        }
        
        opponent.update();
        localUnit.update();
        switch (state) {
        case 26: 
          if (!stepStarted) {
            menuIndex = 1;
            stepStarted = true;
          }
          break;
        // Opponent Turn banner for 2000 ms, then free scrolling.
        case 31: 
          if (!stepStarted) {
            stepStarted = true;
            showMessage("Opponent\nTurn", null, 2000L, false);
          }
          if (!messageVisible && stepStarted) {
            state = 34;
            redrawNeeded = true;
            stepStarted = false;
          }
          break;
        case 35: 
          if (!stepStarted) {
            menuIndex = 0;
            stepStarted = true;
          }
          break;
        default: 
          break;
        }
        
      } else if (mode == 40) {
        switch (state)
        {
        // Loads the record for actionIndex once and picks the replay path by its actionType. 1
        // pans to the opponent and fires (42), 3 destroys the opponent (49), 0 pans to the local
        // unit and walks the route (47), and 2 pans to the local unit and ends (46). Each pan
        // starts from the current view centre.
        case 41: 
          if (actionData[actionIndex] != null && !actionLoaded) {
            actionLoaded = true;
            loadState(actionData[actionIndex]);
            if (actionType == 1)
            {
              stepStarted = false;
              state = 42;
              panFromX = cameraX + GameCanvas.screenWidth / 2;
              panFromY = cameraY + GameCanvas.screenHeight / 2;
              panToX = opponent.pixelX;
              panToY = opponent.pixelY;
              panStep = 0;
              panDone = false;
              break;
            }
            if (actionType == 3) {
              stepStarted = false;
              panFromX = cameraX + GameCanvas.screenWidth / 2;
              panFromY = cameraY + GameCanvas.screenHeight / 2;
              panToX = opponent.pixelX;
              panToY = opponent.pixelY;
              panStep = 0;
              opponent.setState(Mech.STATE_HIT);
              opponent.damage(opponent.health);
              state = 49;
              panDone = false;
              break;
            }
            panFromX = cameraX + GameCanvas.screenWidth / 2;
            panFromY = cameraY + GameCanvas.screenHeight / 2;
            panToX = localUnit.pixelX;
            panToY = localUnit.pixelY;
            panStep = 0;
            panDone = false;
            if (actionType == 0) {
              state = 47;
            } else if (actionType == 2) {
              state = 46;
            }
            stepStarted = false;
          }
          break;
        case 42: 
          if (!panDone) {
            panDone = advancePath(panFromX, panFromY, panToX, panToY, panStep++);
            break;
          }
          // Rebuilds the opponent's shot from the loaded weapon, power and angle, starting at the
          // opponent's cell.
          if (!stepStarted) {
            missile = new Missile(opponent.weapon, opponent.cellX, opponent.cellY, opponent.power, opponent.angle, false);
            state = 43;
            stepStarted = false;
          }
          localUnit.update();
          opponent.update();
          break;
        // Like state 19, seen from the receiving side: it follows the missile, then shows Damage,
        // Critical or Miss, while a type 2 missile shows nothing. After the banner it pans to the
        // local unit if it took damage (44), otherwise to the opponent if it hurt itself (45),
        // otherwise ends the action (46), panning back only for the second action.
        case 43: 
          localUnit.update();
          opponent.update();
          
          if (missile != null) {
            missile.update();
            
            if (missile.state != 3 && missile.state != 5) {
              clampCamera(missile.posX - GameCanvas.screenWidth / 2, missile.posY - GameCanvas.screenHeight / 2);
            } else {
              if (localUnit.health <= 0) {
                localUnit.setState(Mech.STATE_HIT);
              }
              if (opponent.health <= 0) {
                opponent.setState(Mech.STATE_HIT);
              }
              
              panFromX = missile.targetPixelX;
              panFromY = missile.targetPixelY;
              
              if (missile.type == 2) {
                // The markers read by loadState only become visible as opponentScoutMarkers after
                // the opponent's type 2 missile lands.
                for (int i = 0; i < pendingScoutMarkers.length; i++) {
                  opponentScoutMarkers[i] = pendingScoutMarkers[i];
                }
                stepStarted = true;
              }
              else if (tookDamage) {
                stepStarted = true;
                if (tookCritical) {
                  showMessage("Critical\nDamageB", null, 1000L, false);
                } else {
                  showMessage("Damage", null, 1000L, false);
                }
              }
              else {
                stepStarted = true;
                showMessage("Miss", null, 1000L, false);
              }
              missile = null;
            }
          }
          
          if (!messageVisible && stepStarted) {
            if (tookDamage) {
              state = 44;
              panToX = localUnit.pixelX;
              panToY = localUnit.pixelY;
              panDone = false;
              panStep = 0;
            } else if (opponentSelfHit) {
              state = 45;
              panToX = opponent.pixelX;
              panToY = opponent.pixelY;
              panDone = false;
              panStep = 0;
            }
            else {
              state = 46;
              if (actionIndex == 0) {
                panDone = true;
              } else {
                panToX = localUnit.pixelX;
                panToY = localUnit.pixelY;
                panDone = false;
                panStep = 0;
              }
            }
            stepStarted = false;
          }
          break;
        // Shows the damage taken, exploding the local unit first if it died. If the opponent also
        // hurt itself, it goes on to 45 unless the local unit is dead and the opponent alive.
        // Otherwise a dead local unit ends the game. These paths leave gameOver false, so mode 60
        // sends no final turn.
        case 44: 
          localUnit.update();
          opponent.update();
          
          if (!panDone) {
            panDone = advancePath(panFromX, panFromY, panToX, panToY, panStep++);
            break;
          }
          if (!stepStarted) {
            clampCamera(localUnit.pixelX - GameCanvas.screenWidth / 2, localUnit.pixelY - GameCanvas.screenHeight / 2);
            
            if (localUnit.health <= 0) {
              if (localUnit.state != Mech.STATE_EXPLODING && localUnit.state != Mech.STATE_DEAD) {
                localUnit.setState(Mech.STATE_EXPLODING);
              } else if (localUnit.state == Mech.STATE_DEAD) {
                stepStarted = true;
                damageImage = GameCanvas.makeTextImage(damageTaken + " Damage");
                showMessage(null, null, 1000L, false);
              }
            }
            else
            {
              stepStarted = true;
              damageImage = GameCanvas.makeTextImage(damageTaken + " damage");
              showMessage(null, null, 1000L, false);
            }
          }
          if (!messageVisible && stepStarted) {
            if (opponentSelfHit) {
              if (localUnit.health <= 0 && opponent.health > 0) {
                state = 61;
                mode = 60;
              } else {
                panStep = 0;
                panDone = false;
                panFromX = localUnit.pixelX;
                panFromY = localUnit.pixelY;
                panToX = opponent.pixelX;
                panToY = opponent.pixelY;
                state = 45;
              }
            } else if (localUnit.health <= 0) {
              state = 61;
              mode = 60;
            }
            else {
              panDone = true;
              state = 46;
            }
            stepStarted = false;
          }
          break;
        // Shows the opponent's self-damage, exploding it first if it died. A dead opponent ends
        // the game; otherwise the action ends in state 46.
        case 45: 
          localUnit.update();
          opponent.update();
          
          if (!panDone) {
            panDone = advancePath(panFromX, panFromY, panToX, panToY, panStep++);
            break;
          }
          if (!stepStarted) {
            clampCamera(opponent.pixelX - GameCanvas.screenWidth / 2, opponent.pixelY - GameCanvas.screenHeight / 2);
            
            if (opponent.health <= 0) {
              if (opponent.state != Mech.STATE_EXPLODING && opponent.state != Mech.STATE_DEAD) {
                opponent.setState(Mech.STATE_EXPLODING);
              } else if (opponent.state == Mech.STATE_DEAD) {
                stepStarted = true;
                damageImage = GameCanvas.makeTextImage(opponentSelfDamage + " damage");
                showMessage(null, null, 1000L, false);
              }
            }
            else
            {
              stepStarted = true;
              damageImage = GameCanvas.makeTextImage(opponentSelfDamage + " damage");
              showMessage(null, null, 1000L, false);
            }
          }
          if (!messageVisible && stepStarted) {
            if (opponent.health <= 0) {
              mode = 60;
              state = 61;
              stepStarted = false;
              break;
            }
            if (actionIndex == 0) {
              panDone = true;
            } else {
              panStep = 0;
              panDone = false;
              panFromX = opponent.pixelX;
              panFromY = opponent.pixelY;
              panToX = localUnit.pixelX;
              panToY = localUnit.pixelY;
            }
            state = 46;
            stepStarted = false;
          }
          break;
        // After the first record, setTurn(false) selects the second and state 41 loads it. After
        // the second, NO ACTION DETECTED appears if nothing was seen, and then the local turn
        // starts in state 11 with the turn fields reset.
        case 46: 
          localUnit.update();
          opponent.update();
          
          if (!panDone) {
            panDone = advancePath(panFromX, panFromY, panToX, panToY, panStep++);
            break;
          }
          if (actionIndex == 0) {
            setTurn(false);
            state = 41;
            break;
          }
          if (!stepStarted) {
            stepStarted = true;
            if (!opponentActed) {
              showMessage("NO\nACTION\nDETECTED", null, 2000L, false);
            }
          }
          if (!messageVisible && stepStarted) {
            mode = 10;
            state = 11;
            stepStarted = false;
            resetTurnState();
            if (playerStarts && mode != 60) {
              turnNumber++;
            }
            updateTintMap();
          }
          break;
        // Walks the opponent along opponentRoute. While it is in sight the camera follows it; the
        // first sighting diverts to state 48 for a pan and an Enemy Spotted banner, after which
        // state 47 resumes. The step ends, going to 46, on a tick with no new sighting while
        // opponent.idle is false.
        case 47: 
          if (!panDone) {
            panDone = advancePath(panFromX, panFromY, panToX, panToY, panStep++);
            break;
          }
          if (!stepStarted) {
            stepStarted = true;
            opponent.setPath(opponentRoute);
          }
          localUnit.update();
          opponent.update();
          
          boolean finished = false;
          // These visibility tests go through the static instance rather than this.
          if (instance.isTileVisible(opponent.cellX, opponent.cellY)) {
            if (!opponentActed) {
              opponentActed = true;
            }
            if (!enemySpotted) {
              enemySpotted = true;
              panFromX = cameraX + GameCanvas.screenWidth / 2;
              panFromY = cameraY + GameCanvas.screenHeight / 2;
              panToX = opponent.pixelX;
              panToY = opponent.pixelY;
              panDone = false;
              panStep = 0;
              state = 48;
              stepStarted = false;
            } else {
              if (instance.isTileVisible(opponent.cellX, opponent.cellY))
                clampCamera(opponent.pixelX - GameCanvas.screenWidth / 2, opponent.pixelY - GameCanvas.screenHeight / 2);
              finished = true;
            }
          } else {
            enemySpotted = false;
            finished = true;
          }
          if (finished && !opponent.idle) {
            if (actionIndex == 0) {
              panDone = true;
            }
            else {
              panFromX = cameraX + GameCanvas.screenWidth / 2;
              panFromY = cameraY + GameCanvas.screenHeight / 2;
              panToX = localUnit.pixelX;
              panToY = localUnit.pixelY;
              panDone = false;
              panStep = 0;
            }
            state = 46;
            stepStarted = false;
          }
          break;
        case 48: 
          if (!panDone) {
            panDone = advancePath(panFromX, panFromY, panToX, panToY, panStep++);
            break;
          }
          if (!stepStarted) {
            stepStarted = true;
            showMessage("ENEMY\nSPOTTED", null, 1000L, false);
          }
          localUnit.update();
          opponent.update();
          if (!messageVisible && stepStarted) {
            state = 47;
          }
          break;
        // Replays the opponent's self destruct: banner, explosion until STATE_DEAD, then game
        // over.
        case 49: 
          localUnit.update();
          opponent.update();
          
          if (!panDone) {
            panDone = advancePath(panFromX, panFromY, panToX, panToY, panStep++);
            break;
          }
          if (!stepStarted) {
            stepStarted = true;
            clampCamera(opponent.pixelX - GameCanvas.screenWidth / 2, opponent.pixelY - GameCanvas.screenHeight / 2);
            showMessage("SELF\nDESTRUCTB", null, 2000L, false);
          }
          if (!messageVisible && stepStarted) {
            if (opponent.state != Mech.STATE_EXPLODING && opponent.state != Mech.STATE_DEAD) {
              opponent.setState(Mech.STATE_EXPLODING);
              break;
            }
            if (opponent.state == Mech.STATE_DEAD) {
              mode = 60;
              state = 61;
              gameOver = true;
              stepStarted = false;
            }
          }
          break;
        // Self destruct chosen while waiting. The sequence is the same for the local unit, but
        // selfDestructed is set, which makes the result 40 and skips the final send.
        case 50: 
          localUnit.update();
          opponent.update();
          if (!stepStarted) {
            stepStarted = true;
            clampCamera(localUnit.pixelX - GameCanvas.screenWidth / 2, localUnit.pixelY - GameCanvas.screenHeight / 2);
            showMessage("SELF\nDESTRUCTB", null, 2000L, false);
          }
          if (!messageVisible && stepStarted) {
            if (localUnit.state != Mech.STATE_EXPLODING && localUnit.state != Mech.STATE_DEAD) {
              localUnit.setState(Mech.STATE_EXPLODING);
              break;
            }
            if (localUnit.state == Mech.STATE_DEAD) {
              mode = 60;
              state = 61;
              gameOver = true;
              selfDestructed = true;
              stepStarted = false;
            }
          }
          break;
        default: 
          break;
        }
        
      } else if (mode == 60) {
        // After 2000 ms, any key leaves the screen.
        endTimer += elapsed;
        
        if (endTimer > 2000L) {
          awaitingKey = true;
        }
        
        // The result is decided once from the two health values. The banner gets 268435455 ms, so
        // in effect it does not time out.
        if (!stepStarted) {
          stepStarted = true;
          
          if (localUnit.health <= 0 && opponent.health > 0)
          {
            if (selfDestructed)
            {
              instance.resultCode = 40;
            }
            else
            {
              instance.resultCode = 20;
            }
            GameCanvas.playSound((byte)4);
            showMessage("YOU\nLOSEB", null, 268435455L, false);
          }
          else if (localUnit.health > 0 && opponent.health <= 0)
          {
            instance.resultCode = 10;
            GameCanvas.playSound((byte)11);
            showMessage("YOU\nWINB", null, 268435455L, false);
          }
          else if (localUnit.health <= 0 && opponent.health <= 0)
          {
            instance.resultCode = 30;
            GameCanvas.playSound((byte)0);
            showMessage("YOU\nDRAWB", null, 268435455L, false);
          }
        }
        // Only endings that set gameOver without selfDestructed send a final turn. The records are
        // rebuilt, with slot 1 given a second copy of the same action if only one was taken, and
        // sendTurn is retried on every tick until turnSent[turnNumber] is true.
        if (gameOver && !selfDestructed && !turnSent[turnNumber]) {
          actionData[actionIndex] = saveState();
          if (actionIndex == 0) {
            actionIndex = 1;
            actionData[actionIndex] = saveState();
          }
          sendTurn();
        }
      }
      
      // Banner timer, run in every mode after the state logic. Hiding the banner clears both lines
      // and the damage text and requests a redraw.
      if (messageVisible) {
        messageElapsed += elapsed;
        
        if (messageElapsed > messageDuration) {
          messageVisible = false;
          messageDuration = 0L;
          messageLine1 = null;
          messageLine2 = null;
          damageImage = null;
          redrawNeeded = true;
        }
      }
    }
  }
  
  private void scrollByAction(int action, int key)
  {
    // The 0 key re-centres on the unit. Arrows move the view 32 px, two tiles, per press.
    if (key == Canvas.KEY_NUM0) {
      clampCamera(localUnit.pixelX - GameCanvas.screenWidth / 2, localUnit.pixelY - GameCanvas.screenHeight / 2);
      return;
    }
    
    switch (action) {
    case Canvas.UP: 
      clampCamera(cameraX, cameraY - 32);
      break;
    case Canvas.LEFT: 
      clampCamera(cameraX - 32, cameraY);
      break;
    case Canvas.RIGHT: 
      clampCamera(cameraX + 32, cameraY);
      break;
    case Canvas.DOWN: 
      clampCamera(cameraX, cameraY + 32);
      break;
    default: 
      break;
    }
  }
  
  /**
   * false selects the second opponent record; true goes back to the first and clears opponentActed
   * unless the opponent is currently in sight. Either way the local unit is made active, the
   * opponent idle, and the next record may be loaded.
   */
  public final void setTurn(boolean turn) {
    if (turn) {
      if (!enemySpotted)
      {
        opponentActed = false;
      }
      actionIndex = 0;
    } else {
      actionIndex = 1;
    }
    
    localUnit.idle = false;
    opponent.idle = true;
    
    actionLoaded = false;
  }
  
  // moves the camera one step of a pan; returns true once the pan is complete
  private boolean advancePath(int fromX, int fromY, int toX, int toY, int step)
  {
    // Uses 8 frames when the squared distance exceeds 6400 (more than 80 px), otherwise 4, and
    // centres the view at step / steps of the way. Example: from (0,0) to (160,0), steps 0 to 7
    // centre the view at x 0, 20 … 140, and step 8 returns true without moving, so callers
    // recentre afterwards where needed.
    int steps;
    if ((toX - fromX) * (toX - fromX) + (toY - fromY) * (toY - fromY) > 6400) {
      steps = 8;
    } else {
      steps = 4;
    }
    boolean done = false;
    if (step < steps)
    {
      int x = fromX + (toX - fromX) * step / steps;
      int y = fromY + (toY - fromY) * step / steps;
      
      clampCamera(x - GameCanvas.screenWidth / 2, y - GameCanvas.screenHeight / 2);
    } else {
      done = true;
    }
    return done;
  }
  
  /**
   * Starts a banner that lasts dur ms from now, replacing any current one. With msg2 null the box
   * is never filled, whatever line2Visible says.
   */
  private void showMessage(String msg1, String msg2, long dur, boolean line2Visible)
  {
    messageDuration = dur;
    messageElapsed = 0L;
    
    messageLine1 = msg1;
    messageLine2 = msg2;
    
    messageVisible = true;
    
    if (messageLine2 == null) {
      messageBoxVisible = false;
      return;
    }
    messageBoxVisible = line2Visible;
  }
  
  /**
   * Tiles within 10 of the unit, plus tiles within 5 of every used scout marker. Pairs with a
   * negative coordinate are skipped.
   */
  public final int[] computeVisibleTiles() {
    // Called here only by the constructor, at a point when every marker is still -1.
    int[] tiles = GameCanvas.buildRangeTiles(localUnit.cellX, localUnit.cellY, 10);
    
    for (int i = 0; i < scoutMarkers.length / 2; i++) {
      int tx = scoutMarkers[i * 2];
      int ty = scoutMarkers[i * 2 + 1];
      
      if (tx >= 0 && ty >= 0) {
        tiles = GameCanvas.mergeTiles(tiles, GameCanvas.buildRangeTiles(tx, ty, 5));
      }
    }
    
    return tiles;
  }
  
  /**
   * Prepares a fresh local turn: clock back to 0, first action, default pass, shot results
   * cleared, local unit idle and opponent active. Called from the constructor and when a replay
   * hands over to the local turn.
   */
  public final void resetTurnState()
  {
    turnOver = false;
    localUnit.idle = true;
    opponent.idle = false;
    turnTime = 0L;
    actionIndex = 0;
    actionType = 2;
    hit = false;
    selfHit = false;
    criticalHit = false;
    damageDealt = 0;
    selfDamage = 0;
  }
  
  /**
   * Moves the highlight with wraparound; menu 0 has three rows, menus 1 and 2 have two. Example:
   * in menu 0, down from row 2 gives 0 and up from row 0 gives 2; in menu 2, down from row 1 gives
   * 0.
   */
  final void moveMenuCursor(int delta, byte menu)
  {
    int next = menuIndex + delta;
    
    if ((menu == 0 && next >= 3) || (menu == 1 && next >= 2) || (menu == 2 && next >= 2))
    {
      next = 0;
    } else if (next < 0) {
      if (menu == 0) {
        next = 2;
      } else {
        next = 1;
      }
    }
    menuIndex = next;
  }
  
  /**
   * Serialises one action as: int local health, int opponent health, byte actionType. A move (0)
   * then adds an int count and that many route ints. A fire (1) adds weapon, power, angle,
   * damageDealt, selfDamage and a boolean critical flag. Pass (2) and self destruct (3) add
   * nothing. Every record ends with all scoutMarkers as ints. For example, a pass with 4 marker
   * ints is 4+4+1+16 = 25 bytes. Returns null if a write throws.
   */
  public final byte[] saveState()
  {
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bout);
      out.writeInt(localUnit.health);
      out.writeInt(opponent.health);
      out.writeByte(actionType);
      if (actionType == 0) {
        if (localUnit.route != null) {
          out.writeInt(localUnit.route.length);
          for (int i = 0; i < localUnit.route.length; i++) {
            out.writeInt(localUnit.route[i]);
          }
        } else {
          out.writeInt(0);
        }
      } else if (actionType == 1)
      {
        out.writeInt(localUnit.weapon);
        out.writeInt(localUnit.power);
        out.writeInt(localUnit.angle);
        out.writeInt(damageDealt);
        out.writeInt(selfDamage);
        out.writeBoolean(criticalHit);
      }
      
      for (int i = 0; i < scoutMarkers.length; i++) {
        out.writeInt(scoutMarkers[i]);
      }
      
      // Closing a ByteArrayOutputStream does not discard its contents, so toByteArray still
      // returns the record.
      out.close();
      bout.close();
      return bout.toByteArray();
    }
    catch (IOException e) {
      return null;
    }
  }
  
  // sends the turn data, giving up after three attempts
  final void sendTurn() {
    long now = System.currentTimeMillis();
    // After three requests have gone out and the third has had 15 s for its answer, the next call
    // opens screen (0, 1).
    if (requestAttempts > 0 && requestAttempts >= 3 && now - lastRequestTime > 15000L) {
      TcMIDlet.screen.showNetworkError(0, 1);
      return;
    }
    // Example: attempt 1 goes out at 0 s, and calls before 15 s do nothing while it is pending.
    // After 15 s the flag is cleared and attempt 2 goes out, then attempt 3 another 15 s later,
    // and a call more than 15 s after that opens the error screen.
    if (requestAttempts > 0 && requestAttempts < 3 && now - lastRequestTime > 15000L) {
      requestPending = false;
    }
    if (!requestPending) {
      requestPending = true;
      requestAttempts++;
      lastRequestTime = now;
      Protocol.sendRequest(1);
    }
  }
  
  /**
   * Applies one opponent record, with reads that mirror saveState's layout. A move keeps the route
   * in opponentRoute, and a fire updates the opponent's weapon, power and angle plus the damage
   * fields. Every record ends with the marker pairs, which go into pendingScoutMarkers. On a read
   * failure the method returns, keeping whatever it had already changed.
   */
  public final void loadState(byte[] data) {
    try {
      ByteArrayInputStream bin = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bin);
      // The opponent's record lists its own unit's health first, so the first int goes to opponent
      // and the second to localUnit. This is the reverse of the order saveState writes them in.
      // Each unit's old health is kept in displayHealth before it is overwritten.
      opponent.displayHealth = opponent.health;
      opponent.health = in.readInt();
      localUnit.displayHealth = localUnit.health;
      localUnit.health = in.readInt();
      actionType = in.readByte();
      if (actionType == 0) {
        int routeLength = in.readInt();
        // Rejects a count that is negative or needs more bytes than remain, at four bytes per int.
        // With 20 bytes left, any count above 5 fails before anything is allocated.
        if (routeLength < 0 || routeLength > bin.available() / 4) {
          throw new IOException();
        }
        opponentRoute = new int[routeLength];
        for (int i = 0; i < opponentRoute.length; i++) {
          opponentRoute[i] = in.readInt();
        }
      } else if (actionType == 1) {
        opponentActed = true;
        // The opponent's cell at load time becomes the fired-from mark that updateTintMap codes as
        // 7.
        opponent.firedFromX = opponent.cellX;
        opponent.firedFromY = opponent.cellY;
        opponent.weapon = in.readInt();
        opponent.power = in.readInt();
        opponent.angle = in.readInt();
        damageTaken = in.readInt();
        opponentSelfDamage = in.readInt();
        tookCritical = in.readBoolean();
        if (damageTaken > 0) {
          tookDamage = true;
        } else {
          tookDamage = false;
        }
        if (opponentSelfDamage > 0) {
          opponentSelfHit = true;
        } else {
          opponentSelfHit = false;
        }
      }
      // Reads exactly pendingScoutMarkers.length ints. Both ends size this array and scoutMarkers
      // as Mech.slotCounts[1] * 2, and the sizes must agree or the read runs out of data.
      for (int i = 0; i < pendingScoutMarkers.length; i++) {
        pendingScoutMarkers[i] = in.readInt();
      }
      in.close();
      bin.close();
    } catch (IOException e) {
      return;
    }
  }
  
  /**
   * While paused, update() only counts time until duration has passed.
   */
  final void startPause(long duration) {
    // A new call replaces any running pause and starts counting from zero.
    this.pauseDuration = duration;
    pauseElapsed = 0L;
    paused = true;
  }
}
