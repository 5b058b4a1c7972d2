/*
 * Models one battlefield unit: its type-based stats, a time-driven frame animation per state,
 * movement along a waypoint path, aiming and firing. A caller invokes update() repeatedly to turn
 * the aim, advance frames and states, and move the pixel position toward the current waypoint;
 * paint() draws the result by clipping single frames out of strip images. A path set by setPath
 * drives the sequence IDLE, ARMING, MOVING, FIRING and back to IDLE, and at the end of FIRING the
 * local mech refreshes visibleCells and reachableCells. Slot tables, aim-line points and three
 * images are static and shared by every mech.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Mech {
    private int height;
    private int width;
    /**
     * Column index into this state's row of every animation table; setState resets it to 0.
     */
    private int frame;
    /**
     * Time in milliseconds when the current frame began; update compares the elapsed time against
     * frameDelays.
     */
    private long lastFrameTime;
    /**
     * Holds a STATE_ value and is used as a row index. jetFrames, smokeFrames and yOffsets have
     * only four rows, so drawMech reads them only in states 0 to 3.
     */
    int state;
    /**
     * Counts how often a looping state has wrapped back to frame 0; setState clears it.
     */
    private int cycles;
    private Image sprite;
    int moveRange;
    boolean local;
    int type;
    int health;
    int displayHealth;
    public int cellX;
    public int cellY;

    public int firedFromX;
    public int firedFromY;
    public int[] visibleCells;
    public int[] reachableCells;
    /**
     * Flat cell pairs x0,y0,x1,y1,...; non-null only while a move is pending, and update clears it
     * after the last waypoint while route keeps the reference.
     */
    int[] path;
    int[] route;
    /**
     * Pair being approached; pair i sits at path[2i] and path[2i+1].
     */
    int pathIndex;
    /**
     * Pixel position of the current waypoint, cell times 16.
     */
    int targetX;
    int targetY;
    /**
     * 1 or -1 for horizontal moves, 10 or -10 for vertical moves. update multiplies by 8 or by
     * 8/10, so each call moves 8 pixels and a 16-pixel cell takes two calls.
     */
    int stepDelta;
    /**
     * Shared by every mech: per-slot weapon type and remaining count; only the first slotCount
     * entries are in use.
     */
    static int[] slotTypes = new int[7];
    static int[] slotCounts = new int[7];
    static int slotCount = 7;
    boolean turningLeft;
    boolean turningRight;
    /**
     * Grows on every turning call, so it serves as the turn acceleration.
     */
    int ticks;
    boolean powerRising;
    boolean idle;

    /**
     * Gives null for any index outside 0 to 5.
     */
    static final String getTypeName(int index) {
        String[] names = {"SNIPER", "ASSAULT", "BLASTER", "HUNTER", "BUNKER", "FORTRESS"};
        if (index > -1 && index < names.length) {
            return names[index];
        }
        return null;
    }

    /**
     * The maximum is also the starting health and the full health-bar scale, so an unknown type
     * giving 0 makes drawMech divide by zero.
     */
    static final int getMaxHealth(int type) {
        int cost = 0;
        switch (type) {
            case 0:
                cost = 1500;
                break;
            case 1:
                cost = 2000;
                break;
            case 2:
                cost = 1500;
                break;
            case 3:
                cost = 2000;
                break;
            case 4:
                cost = 2000;
                break;
            case 5:
                cost = 3000;
                break;
        }
        return cost;
    }

    /**
     * Unknown types give 0; the value limits the distance passed to computeDistances after firing.
     */
    static final int getMoveRange(int type) {
        int moveRange = 0;
        switch (type) {
            case 0:
                moveRange = 10;
                break;
            case 1:
                moveRange = 8;
                break;
            case 2:
                moveRange = 6;
                break;
            case 3:
                moveRange = 8;
                break;
            case 4:
                moveRange = 6;
                break;
            case 5:
                moveRange = 4;
                break;
        }
        return moveRange;
    }

    /**
     * Unknown types give a loadout size of 0.
     */
    static final int getLoadoutSize(int type) {
        int speed = 0;
        switch (type) {
            case 0:
            case 1:
            case 3:
            case 5:
                speed = 3;
                break;
            case 2:
                speed = 5;
                break;
            case 4:
                speed = 4;
        }
        return speed;
    }

    /**
     * Always five entries; an unknown type gets all zeros, and every call builds a new array.
     */
    static final int[] getLoadout(int type) {
        switch (type) {
            case 0:
                return new int[]{4, 4, 4, 0, 0};
            case 1:
                return new int[]{5, 5, 4, 0, 0};
            case 2:
                return new int[]{3, 3, 5, 4, 4};
            case 3:
                return new int[]{3, 3, 3, 0, 0};
            case 4:
                return new int[]{3, 3, 5, 4, 0};
            case 5:
                return new int[]{3, 4, 5, 0, 0};
        }
        return new int[5];
    }

    /**
     * Row indices into spriteColumns and frameDelays, which have seven rows each.
     */
    static byte STATE_IDLE = 0;
    static byte STATE_ARMING = 1;
    static byte STATE_MOVING = 2;
    static byte STATE_FIRING = 3;
    static byte STATE_HIT = 4;
    static byte STATE_EXPLODING = 5;
    static byte STATE_DEAD = 6;
    /**
     * Per state, the sprite-strip column shown by each frame; the row length sets that state's
     * frame count, and column 3 also brings in the shadow.
     */
    byte[][] spriteColumns = new byte[][]{
                                            {0, 1, 2, 1},
                                            {3, 3, 3, 3},
                                            {3, 3},
                                            {3, 3, 3, 3, 2, 1},
                                            {0},
                                            {0, 1, 2, 3},
                                            {0}};
    /**
     * Per state and frame, the 36-pixel jet column to draw, or -1 for none.
     */
    byte[][] jetFrames = new byte[][]{
                                            {-1, -1, -1, -1},
                                            {0, 0, 0, 0},
                                            {0, 1},
                                            {-1, -1, -1, -1, -1, -1}};
    /**
     * Per state and frame, an index into smokeWidths and smokeOffsets, or -1 for no smoke.
     */
    byte[][] smokeFrames = new byte[][]{
                                            {-1, -1, -1, -1},
                                            {0, 1, 2, 3},
                                            {-1, -1},
                                            {-1, -1, -1, 0, 1, 2}};
    /**
     * Width of each smoke frame; smokeOffsets gives the x position where that frame starts inside
     * the smoke image.
     */
    byte[] smokeWidths = new byte[]{46, 58, 54, 58};
    short[] smokeOffsets = new short[]{0, 46, 108, 158};
    /**
     * Vertical shift of the sprite per frame; negative values lift it.
     */
    byte[][] yOffsets = new byte[][]{
                                            {0, 0, 0, 0},
                                            {0, -2, -4, -6},
                                            {-5, -6},
                                            {-5, -4, -3, 0, 0, 0}};
    /**
     * Milliseconds each frame lasts. A 0 lets the frame advance as soon as any millisecond has
     * passed.
     */
    int[][] frameDelays = new int[][]{
                                            {150, 100, 150, 100},
                                            {100, 100, 100, 150},
                                            {100, 150},
                                            {100, 100, 0, 100, 150, 100},
                                            {150},
                                            {150, 150, 150, 150},
                                            {100}};
    /**
     * Current exp2 column of each of five bursts, with negatives meaning hidden. drawMech advances
     * them on every paint and wraps 3 to -4, so each burst shows four frames and then hides for
     * four paints. The different starting values keep the bursts out of step.
     */
    byte[] explosionFrames = new byte[]{0, -2, -4, -5, -6};
    /**
     * Pairs of x,y offsets, one pair per burst, measured from the sprite's top-left corner.
     */
    byte[] explosionOffsets = new byte[]{5, 2, -5, -9, -3, 15, 13, -4, 10, 10};
    /**
     * Passed to GameCanvas.sinDeg and cosDeg for the aim line and to the Missile when firing.
     */
    int angle;
    boolean aiming;
    /**
     * Shared by all mechs; index 0 is never written.
     */
    static int[] aimLineX = new int[10];
    static int[] aimLineY = new int[10];
    int weapon;
    int power;
    int pixelX;
    int pixelY;

    /**
     * Loaded once when the class initialises and shared by every mech.
     */
    static Image jetImage = GameCanvas.loadImage("jet");
    static Image shadowImage = GameCanvas.loadImage("shadow");
    static Image smokeImage = GameCanvas.loadImage("smoke");
    /**
     * Both are loaded lazily inside drawMech.
     */
    Image deadImage;
    Image explosionImage;

    public Mech(Image sprite, int type) {
        local = false;
        moveRange = 4;
        visibleCells = null;
        reachableCells = null;
        path = null;
        route = null;
        pathIndex = 0;
        targetX = 0;
        targetY = 0;
        stepDelta = 0;
        turningLeft = false;
        turningRight = false;
        ticks = 0;
        powerRising = true;
        cellX = 0;
        cellY = 0;
        pixelX = 0;
        pixelY = 0;
        angle = 0;
        aiming = false;
        // slotTypes must already hold the loadout when a mech is built, because the weapon is
        // fixed from the first slot here.
        weapon = Mech.slotTypes[0];
        height = 0;
        width = 0;
        frame = 0;
        lastFrameTime = 0;
        state = 0;
        cycles = 0;
        this.sprite = null;
        firedFromX = -1;
        firedFromY = -1;
        height = 32;
        width = 32;
        this.sprite = sprite;
        // The sprite must be non-null, since it is dereferenced here.
        this.sprite.getHeight();
        this.sprite.getWidth();
        // state is already 0, so this call changes nothing and lastFrameTime stays 0; the first
        // update therefore advances a frame at once.
        setState(Mech.STATE_IDLE);
        this.type = type;
        // Starting at the maximum means the health bar opens full width.
        this.health = getMaxHealth(type);
        this.moveRange = getMoveRange(type);
    }

    public final void paint(Graphics graphics) {
        // The clip is reset before and after, so the small clips set by drawMech do not carry over
        // to other drawing.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // The local mech is always drawn; any other only when the current game holds its cell.
        if (local) {
            drawMech(graphics);
        } else if (BattleCanvas.instance.isTileVisible(this.cellX, this.cellY)) {
            drawMech(graphics);
        }

        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    private void drawMech(Graphics graphics) {
        // Converts to screen coordinates. The offsets place the 32x32 sprite centred horizontally
        // on its 16-pixel cell, with its bottom on the cell's bottom edge.
        int x = (this.pixelX - BattleCanvas.cameraX) - 8;
        int y = (this.pixelY - BattleCanvas.cameraY) - 16;
        int shownHealth;

        if (this.state != STATE_DEAD && this.state != STATE_EXPLODING && this.state != STATE_HIT) {
            byte smokeCol;
            
            if ((smokeCol = this.smokeFrames[this.state][this.frame]) > -1) {

                // Centres the smoke frame on the sprite: a 58-wide frame starts at x + 16 - 29 = x
                // - 13.
                graphics.setClip((x + (this.width / 2)) - (this.smokeWidths[smokeCol] / 2),  y - 14, this.smokeWidths[smokeCol], 46);
                graphics.drawImage(smokeImage, ((x + (this.width / 2)) - (this.smokeWidths[smokeCol] / 2)) - this.smokeOffsets[smokeCol], y - 14, Graphics.TOP | Graphics.LEFT);
            }

            if (this.jetFrames[this.state][this.frame] > -1) {

                graphics.setClip(x - 2,  y + 10, 36, 17);
                graphics.drawImage(jetImage, (x - 2) - (this.jetFrames[this.state][this.frame] * 36), y + 10, Graphics.TOP | Graphics.LEFT);
            }

            if (this.spriteColumns[this.state][this.frame] == 3) {
                graphics.setClip(x + 7, y + 24, 36, 17);
                graphics.drawImage(shadowImage, x + 7, y + 24, Graphics.TOP | Graphics.LEFT);
            }

            graphics.setClip(x, y + this.yOffsets[this.state][this.frame], this.width, this.height); 
            // The clip shows one strip cell; shifting the image left by column * width brings that
            // cell under it.
            graphics.drawImage(this.sprite, x - (this.spriteColumns[this.state][this.frame] * this.width), y + this.yOffsets[this.state][this.frame], Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            shownHealth = health;

            // In these two BattleCanvas states the bar shows displayHealth instead of health.
            if (BattleCanvas.instance.state == 42 || BattleCanvas.instance.state == 43) {
                shownHealth = displayHealth;
            }

            int w;

            // A 33-pixel bar scaled by health over the maximum: 750 of 1500 gives 16. Any health
            // left keeps at least 1 pixel after integer division.
            if ((w = (shownHealth * 33) / getMaxHealth(type)) == 0 && shownHealth > 0) {
                w = 1;
            }

            graphics.setColor(0xffffff);
            // A white 35x5 frame behind a green fill 3 pixels high.
            graphics.fillRect(x - 2, y + 37, 35, 5);
            graphics.setColor(0xcc00);
            graphics.fillRect(x - 1, y + 38, w, 3); // health
            return;

        }
        
        // A hit mech shows the first strip column without animation, with bursts drawn over it.
        if (this.state == STATE_HIT) {

            graphics.setClip(x,  y, this.width, this.height);
            graphics.drawImage(sprite, x, y, Graphics.TOP | Graphics.LEFT);

            int i;

            if (explosionImage == null) {
                explosionImage = GameCanvas.loadImage("exp2");
            }

            if (explosionImage != null) {
                i = 0;

                while (i < 5) {
                    if (this.explosionFrames[i] > -1) {
                        graphics.setClip((x + explosionOffsets[i * 2]), (y + explosionOffsets[(i * 2) + 1]), 22, 22);
                        graphics.drawImage(explosionImage, (x + explosionOffsets[i * 2]) - (explosionFrames[i] * 22), (y + explosionOffsets[(i * 2) + 1]), Graphics.TOP | Graphics.LEFT);
                    }

                    if (explosionFrames[i] + 1 > 3) {
                        explosionFrames[i] = -4;
                    } else {
                        explosionFrames[i]++;
                    }
                    i++;
                }

            }

            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            return;
        } 
        
        // Uses the current frame index, 0 to 3, as the exp2 column for three fixed bursts.
        if (state == STATE_EXPLODING) {
            if (deadImage == null) {
                deadImage = GameCanvas.loadImage("dead");
            }
            
            if (deadImage != null) {   
                graphics.drawImage(deadImage, x, y + 10, Graphics.TOP | Graphics.LEFT);
            }

            // Drawn only if the image was loaded during STATE_HIT.
            if (explosionImage != null) {
                graphics.setClip((x + 5), y - 2, 22, 22);
                graphics.drawImage(explosionImage, (x + 5) - (frame * 22), y - 2, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(x - 2,  y - 6, 22, 22);
                graphics.drawImage(explosionImage, (x - 2) - (frame * 22), y - 6, Graphics.TOP | Graphics.LEFT);
                graphics.setClip((x + 12), y - 5, 22, 22);
                graphics.drawImage(explosionImage, (x + 12) - (frame * 22), y - 5, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // In the remaining state, DEAD, the explosion image is released and the wreck is drawn
            // if EXPLODING loaded it.
            explosionImage = null;

            if (deadImage != null) {
                graphics.drawImage(deadImage, x, y + 10, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void update() {
        
        // ticks grows each call, so the angle turns faster: three calls add 1 + 2 + 3 = 6.
        // Turning left wins and subtracts.
        if (turningRight || turningLeft) {
            ticks++;

            int step = ticks;

            if (turningLeft) {
                step = -ticks;
            }

            angle += step;
            updateAimLine();
        }

        if (System.currentTimeMillis() - lastFrameTime > frameDelays[state][frame]) {

            lastFrameTime = System.currentTimeMillis();
            
            if (frame < spriteColumns[state].length - 1) {
                frame++;
            } else {

                // ARMING, FIRING and EXPLODING hand over to their next state after the last frame;
                // other states wrap to frame 0.
                if (state != STATE_IDLE && state != STATE_MOVING && state != STATE_DEAD && state != STATE_HIT) {

                    if (state == STATE_ARMING) {
                        setState(STATE_MOVING);
                        GameCanvas.playSound((byte) 5);
                    } else if (state == STATE_FIRING) {

                        setState(STATE_IDLE);
                        if (local) {
                            // Both are recomputed from the cell the mech stopped on, so they
                            // reflect the finished move.
                            visibleCells = BattleCanvas.instance.computeVisibleTiles();
                            reachableCells = GameCanvas.computeDistances(this.cellX,  this.cellY, this.moveRange);
                        }

                        idle = false;
                    } else {
                        if (state == STATE_EXPLODING) {
                            setState(STATE_DEAD);
                        }
                    }
                } else {
                    frame = 0;
                    cycles++;
                }
            }
        }

        if (path != null) {

            // A path set while idle first plays the ARMING animation; movement starts only when
            // ARMING ends in MOVING.
            if (state == STATE_IDLE) {
                setState(STATE_ARMING);
                GameCanvas.playSound((byte) 7);
            }

            if (state == STATE_MOVING) {
                if (this.stepDelta == -1 || stepDelta == 1) {
                    pixelX += this.stepDelta * 8;
                } else {
                    pixelY += this.stepDelta * 8 / 10;
                }
                
                // The cell is floored from the pixels, so halfway through a step it still shows
                // the cell with the lower coordinate.
                cellX = pixelX / 16;
                cellY = pixelY / 16;

                // Exact equality works because 8-pixel steps from a 16-aligned start land on every
                // multiple of 16. Each waypoint must differ from the one before it on only one
                // axis.
                if (pixelX == targetX && pixelY == targetY) {

                    pathIndex++;

                    // With path length 6 there are three pairs, so the move finishes when
                    // pathIndex reaches 3.
                    if (pathIndex * 2 >= path.length) {

                        this.path = null;
                        setState(STATE_FIRING);
                        GameCanvas.playSound((byte) 6);

                    } else {
                        nextWaypoint();
                    }
                }
            }
        }
    }

    /**
     * Reads the pair at pathIndex and the pair before it, so pathIndex must be at least 1. When
     * both pairs are equal, stepDelta keeps its previous value.
     */
    private void nextWaypoint() {
        int nextX = path[pathIndex * 2];
        int nextY = path[(pathIndex * 2) + 1];
        targetX = nextX * 16;
        targetY = nextY * 16;
        int prevX = path[(pathIndex * 2) - 2];
        int prevY = path[(pathIndex * 2) - 1];

        if (nextX > prevX) {
            stepDelta = 1;     // Moving EAST
        } else {
            if (nextX < prevX) {
                stepDelta = -1; // Moving WEST
            } else {
                if (nextY > prevY) {
                    stepDelta = 10; // Moving SOUTH
                } else {
                    if (nextY < prevY) {
                        stepDelta = -10; // Moving NORTH
                    }
                }
            }
        }
    }

    /**
     * Pair 0 is taken as the starting cell, so the path needs at least two pairs. The mech's pixel
     * position should already match pair 0, for example through setCellX and setCellY.
     */
    public final void setPath(int[] path) {
        this.path = path;
        route = path;
        pathIndex = 1;
        nextWaypoint();
    }

    /**
     * visibleCells holds x,y pairs; the loop steps by two. It must be non-null, and is set only
     * when the local mech finishes STATE_FIRING.
     */
    public final boolean canSee(int x, int y) {
        for (int i = 0; i < visibleCells.length; i++, i++) {
            if (visibleCells[i] == x && visibleCells[i + 1] == y) {
                return true;
            }
        }
        return false;
    }

    public final boolean canReach(int x, int y) {
        for (int i = 0; i < reachableCells.length; i += 2, i++) {
            if (reachableCells[i] == x && reachableCells[i + 1] == y) {
                return true;
            }
        }
        return false;
    }

    /**
     * sinDeg and cosDeg are treated as scaled by 10000: speed 50 and i = 5 give dist 25, and a
     * cosine of 10000 gives aimLineX 25.
     */
    public final void updateAimLine() {
        aiming = true;
        int speed = Missile.getSpeed(weapon);
        int sinValue = GameCanvas.sinDeg(angle);
        int cosValue = GameCanvas.cosDeg(angle);

        for (int i = 1; i < 10; i++) {
            int dist = speed * i / 10;
            aimLineX[i] = dist * cosValue / 10000;
            aimLineY[i] = dist * sinValue / 10000;
        }
    }

    /**
     * Uses up one unit of the selected slot and launches a missile from this cell with the current
     * angle.
     */
    public final void fire() {
        // The slot is the one selected in BattleCanvas; an emptied slot is closed up by shifting
        // the later slots one place left.
        slotCounts[BattleCanvas.instance.weaponIndex] = slotCounts[BattleCanvas.instance.weaponIndex] - 1;
        if (slotCounts[BattleCanvas.instance.weaponIndex] == 0) {
            for (int i = BattleCanvas.instance.weaponIndex + 1; i < slotCount; i++) {
                slotTypes[i - 1] = slotTypes[i];
                slotCounts[i - 1] = slotCounts[i];
            }

            // Zeroes the entries from slotCount - 1 up to the end; with slotCount 5 that clears
            // indices 4 and 5.
            for (int i = slotCount; i < 7; i++) {
                slotTypes[i - 1] = 0;
                slotCounts[i - 1] = 0;
            }
            slotCount--;
            // If the selection falls past the end, it goes back to 1, or to 0 when one slot is left.
            if (BattleCanvas.instance.weaponIndex >= slotCount) {
                BattleCanvas.instance.weaponIndex = slotCount > 1 ? 1 : 0;
            }
        }
        aiming = false;
        turningLeft = false;
        turningRight = false;
        BattleCanvas.missile = new Missile(this.weapon, this.cellX, this.cellY, this.power, this.angle, true);
        idle = false;
    }

    final void damage(int amount) {
        // Clamps at 0, so health never goes negative.
        health = health - amount < 0 ? 0 : health - amount;
    }

    public final void setState(int state) {
        // Setting the current state again does nothing, so its frame and timer keep running.
        if (this.state != state) {
            lastFrameTime = System.currentTimeMillis();
            this.state = state;
            frame = 0;
            cycles = 0;
        }
    }

    public final void setCellX(int cellX) {
        // Keeps the pixel and cell coordinates in step; movement in update starts from pixelX and
        // pixelY.
        this.pixelX = cellX * 16;
        this.cellX = cellX;
    }

    public final void setCellY(int cellY) {
        this.pixelY = cellY * 16;
        this.cellY = cellY;
    }
    
}
