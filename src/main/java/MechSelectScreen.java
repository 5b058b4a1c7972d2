/*
 * Draws one of three menu screens, chosen by the mode passed to the constructor, and reacts to
 * keys on them. Mode 17 shows a profile with the current loadout and player figures, 19 lets the
 * player cycle through six mech types and confirm one, and 25 cycles through five missile entries
 * with their description and stat bars. initialize sets the per-mode title, list length and image,
 * and loadMech refreshes the subtitle, stats and loadout for the current mech. handleKey moves the
 * cursor or leaves the screen and sets dirty, and paint redraws the whole screen only while dirty
 * is set, then clears it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MechSelectScreen extends BaseScreen
{

    /**
     * mode must be set before initialize runs, because initialize switches on it; an unknown mode
     * leaves every field at its default and paint draws only the frame.
     */
    public MechSelectScreen(int mode)
    {
        dirty = true;
        selected = 0;
        highlightIndex = 0;
        highlighted = false;
        this.mode = mode;
        initialize();
    }

    /**
     * Nothing is drawn while dirty is false, so any state change that should show must set dirty,
     * as handleKey and initialize do.
     */
    final void paint(Graphics graphics)
    {
        if(dirty)
        {
            GameCanvas.fillBackground(graphics, 0);
            GameCanvas.drawImageNamed(graphics, "h_sides", -16, 0);
            GameCanvas.drawImageNamed(graphics, "h_sides", 112, 0);
            GameCanvas.drawImageNamed(graphics, "h_bottom", 14, 9);
            GameCanvas.drawImageNamed(graphics, "h_circle", 49, 14);
            // In mode 25 the loadout boxes and the name strip are skipped, because that screen
            // uses the same area for wrapped text.
            if(mode != 25)
            {
                graphics.setColor(26112);
                // Boxes are 16 px on an 18 px stride. The highlighted box is drawn in 0xff3300 and
                // the colour is restored for the rest. values needs at least loadoutSize entries.
                for(int j = 0; j < GameCanvas.loadoutSize; j++)
                {
                    if(highlighted && j == highlightIndex)
                        graphics.setColor(0xff3300);
                    graphics.drawRect(20 + j * 18, 70, 16, 16);
                    if(highlighted && j == highlightIndex)
                        graphics.setColor(26112);
                    GameCanvas.drawImageNamed(graphics, String.valueOf(values[j]), 21 + j * 18, 71);
                }

                // Each setClip here limits the next h_name draw to a strip 7 px high, so only that
                // band of the drawn image appears.
                graphics.setClip(20, 61, 31, 7);
                GameCanvas.drawImageNamed(graphics, "h_name", 20, 61);
            }
            if(mode == 17)
            {
                graphics.setClip(20, 88, 32, 7);
                GameCanvas.drawImageNamed(graphics, "h_name", 20, 81);
                graphics.setClip(20, 96, 32, 7);
                GameCanvas.drawImageNamed(graphics, "h_name", 20, 82);
                // The credits row is drawn only when billingFlag starts with C or L.
                if(GameCanvas.billingFlag.startsWith("C") || GameCanvas.billingFlag.startsWith("L"))
                {
                    graphics.setClip(20, 104, 32, 7);
                    GameCanvas.drawImageNamed(graphics, "h_name", 20, 83);
                    GameCanvas.drawText(graphics, String.valueOf(GameCanvas.credits), 61, 105, 1);
                }
                // The level is appended after ",lv", so a name X at level 3 reads "X,lv3".
                GameCanvas.drawText(graphics, (new StringBuffer(String.valueOf(GameCanvas.playerName))).append(",lv").append(GameCanvas.level).toString(), 61, 89, 1);
                GameCanvas.drawText(graphics, String.valueOf(GameCanvas.score), 61, 97, 1);
                GameCanvas.drawSoftKeys(graphics, 20);
            } else
            if(mode == 19)
            {
                graphics.setClip(19, 88, 27, 7);
                GameCanvas.drawImageNamed(graphics, "h_name", 19, 39);
                graphics.setClip(19, 96, 37, 7);
                GameCanvas.drawImageNamed(graphics, "h_name", 19, 40);
                // Bars scale to 51 px inside the 54 px frame against a reference entry, so a
                // maximum health equal to getMaxHealth(5) fills the bar. The clip keeps larger
                // values inside the frame.
                graphics.setClip(59, 88, 55, 23);
                graphics.setColor(26112);
                graphics.drawRect(59, 88, 54, 22);
                graphics.setColor(39219);
                graphics.fillRect(61, 90, Mech.getMaxHealth(selected) * 51 / Mech.getMaxHealth(5), 3);
                graphics.setColor(0xff9933);
                // Move range is scaled against entry 0 in the same way: a range equal to
                // getMoveRange(0) fills all 51 px, and half of it gives 25 px after integer
                // division.
                graphics.fillRect(61, 98, Mech.getMoveRange(selected) * 51 / Mech.getMoveRange(0), 3);
                GameCanvas.drawSoftKeys(graphics, 21);
            } else
            if(mode == 25)
            {
                // wrapText may return null or leave null slots, so both cases are skipped below;
                // missile entries are 1-based, hence selected + 1.
                lines = GameCanvas.wrapText(Missile.getDescription(selected + 1), 5, 112);
                if(lines != null)
                {
                    int k = lines.length;
                    for(int l = 0; l < k; l++)
                    {
                        if(lines[l] == null)
                            continue;
                        // Each line is centred on x = 64 at 5 px per character and spaced 8 px
                        // apart from y = 64, so a 10-character line starts at 64 - 25 = 39.
                        GameCanvas.drawText(graphics, lines[l], 64 - (lines[l].length() * 5 >> 1), 64 + l * 8, 1);
                    }

                }
                graphics.setClip(19, 88, 27, 7);
                GameCanvas.drawImageNamed(graphics, "h_name", 19, 60);
                graphics.setClip(19, 96, 37, 7);
                GameCanvas.drawImageNamed(graphics, "h_name", 19, 61);
                graphics.setClip(19, 104, 37, 7);
                GameCanvas.drawImageNamed(graphics, "h_name", 19, 62);
                graphics.setClip(59, 88, 55, 31);
                graphics.setColor(26112);
                graphics.drawRect(59, 88, 54, 22);
                graphics.setColor(0xff9933);
                // Entry 2 shows N/A in place of the cost and power bars.
                if(selected + 1 == 2)
                    GameCanvas.drawText(graphics, "N/A", 61, 90, 1);
                else
                    graphics.fillRect(61, 90, Missile.getCost(selected + 1) * 51 / Missile.getCost(5), 3);
                graphics.setColor(16776960);
                if(selected + 1 == 2)
                    GameCanvas.drawText(graphics, "N/A", 61, 98, 1);
                else
                    graphics.fillRect(61, 98, Missile.getPower(selected + 1) * 51 / Missile.getPower(3), 3);
                graphics.setClip(59, 88, 55, 31);
                graphics.setColor(0xff3333);
                graphics.fillRect(61, 106, Missile.getSpeed(selected + 1) * 51 / Missile.getSpeed(1), 3);
                GameCanvas.drawSoftKeys(graphics, 27);
                // The subtitle is set during paint, so the centred subtitle drawn further down in
                // this same pass already shows the new missile type.
                subtitle = Missile.getTypeName(selected + 1);
            }
            // Mode 25 draws the image named by the 1-based entry number; the other modes use the
            // image chosen in initialize.
            if(mode == 25)
                GameCanvas.drawImageNamed(graphics, Integer.toString(selected + 1), 57, 23);
            else
            if(image != null)
            {
                // The image is centred on (66, 31), so a 16 x 16 image gets its top left corner at
                // (58, 23).
                int x = 66 - (imageWidth >> 1);
                int y = 31 - (imageHeight >> 1);
                graphics.setClip(x, y, imageWidth, imageHeight);
                // Shifting the image left by selected*16 brings the 16 px column for selected
                // under the clip.
                graphics.drawImage(image, (x - offsetX) - selected * 16, y - offsetY, Graphics.TOP | Graphics.LEFT);
            }
            Image arrows;
            // The arrows appear only when kind is 1, which initialize sets for modes 19 and 25.
            // The second draw is placed at 81 but clipped from 87, so image columns 6 to 11 appear
            // there.
            if((arrows = GameCanvas.loadImage("arrows")) != null && kind == 1)
            {
                graphics.setClip(38, 26, 6, 10);
                graphics.drawImage(arrows, 38, 26, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(87, 26, 6, 10);
                graphics.drawImage(arrows, 81, 26, Graphics.TOP | Graphics.LEFT);
            }
            if(title != null)
                GameCanvas.drawText(graphics, title, 64 - (title.length() * 5 >> 1), 1, 1);
            if(subtitle != null)
                GameCanvas.drawText(graphics, subtitle, 64 - (subtitle.length() * 5 >> 1), 49, 1);
            // The clip is reset to the full screen so that later drawing is not confined to the
            // last strip set above.
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            dirty = false;
        }
    }

    final void update()
    {
    }

    /**
     * Key -7 leaves all three modes for screen 12. Only mode 17 returns early; mode 25 breaks out
     * of the switch, and mode 19 returns after setting dirty, so these two redraw after any key.
     */
    final void handleKey(int keyCode)
    {
        // The negative values are raw key codes.
        int gameAction = TcMIDlet.screen.getGameAction(keyCode);
        switch(mode)
        {
        default:
            break;

        case 17:
            if(gameAction == Canvas.FIRE || keyCode == -7 || keyCode == -5)
            {
                TcMIDlet.screen.switchScreen(12);
                TcMIDlet.midlet.showScreen(TcMIDlet.screen);
                return;
            }
            break;

        case 19:
            if(gameAction == Canvas.FIRE || keyCode == -6 || keyCode == -5)
            {
                // Confirming stores the choice as the mech type and posts request 4 behind a wait
                // screen.
                GameCanvas.mechType = (byte)selected;
                // The loadout is reloaded for the confirmed type before the request is posted.
                GameCanvas.loadout = Mech.getLoadout(GameCanvas.mechType);
                TcMIDlet.screen.openScreen("Please wait...\nUpdate game server...\n", 5);
                Protocol.sendRequest(4);
            } else
            if(keyCode == -7)
            {
                TcMIDlet.screen.switchScreen(12);
                TcMIDlet.midlet.showScreen(TcMIDlet.screen);
            } else
            if(gameAction == Canvas.LEFT || gameAction == Canvas.UP)
            {
                // Moving the cursor in mode 19 reloads the subtitle, stats and loadout, so paint
                // shows the newly selected mech.
                moveCursor(-1);
                dirty = true;
                loadMech(selected);
            } else
            if(gameAction == Canvas.RIGHT || gameAction == Canvas.DOWN)
            {
                moveCursor(1);
                dirty = true;
                loadMech(selected);
            }
            dirty = true;
            return;

        case 25:
            if(keyCode == -7)
            {
                TcMIDlet.screen.switchScreen(12);
                TcMIDlet.midlet.showScreen(TcMIDlet.screen);
            } else
            if(gameAction == Canvas.LEFT || gameAction == Canvas.UP)
            {
                // Mode 25 only moves the cursor; paint reads the missile data for the new entry
                // directly.
                moveCursor(-1);
                dirty = true;
            } else
            if(gameAction == Canvas.RIGHT || gameAction == Canvas.DOWN)
            {
                moveCursor(1);
                dirty = true;
            }
            dirty = true;
            break;
        }
    }

    /**
     * Wraps around at both ends: with count 6, moving +1 from 5 gives 0 and moving -1 from 0 gives
     * 5. count must be set first, so mode 17, which never sets it, never calls this.
     */
    final void moveCursor(int i)
    {
        if((i += selected) >= count)
            i = 0;
        else
        if(i < 0)
            i = count - 1;
        selected = i;
    }

    final void initialize()
    {
        switch(mode)
        {
        default:
            break;

        case 17:
            // In mode 17, values refers to the same array object as GameCanvas.loadout, not a
            // copy.
            values = GameCanvas.loadout;
            highlighted = false;
            title = "PROFILE";
            subtitle = Mech.getTypeName(GameCanvas.mechType);
            kind = 0;
            // logBuffer is a shared static buffer. It is cleared and refilled with name,
            // wins/losses, level and credits, one per line, and loadMech overwrites it the same
            // way.
            GameCanvas.logBuffer.delete(0, GameCanvas.logBuffer.length()).append(GameCanvas.playerName);
            GameCanvas.logBuffer.append("\n").append(GameCanvas.wins).append("/").append(GameCanvas.losses);
            GameCanvas.logBuffer.append("\n").append(GameCanvas.level);
            GameCanvas.logBuffer.append("\n").append(GameCanvas.credits);
            imageWidth = 32;
            imageHeight = 32;
            offsetY = 0;
            offsetX = 0;
            // The mech image is built from mechImageData. If that throws for any reason, the
            // ico_mech image is used instead, with its own 26 x 35 size.
            try
            {
                image = Image.createImage(GameCanvas.mechImageData, 0, GameCanvas.mechImageData.length);
            }
            catch(Exception e)
            {
                image = GameCanvas.loadImage("ico_mech");
                imageWidth = 26;
                imageHeight = 35;
                offsetY = 0;
                offsetX = 0;
            }
            break;

        case 19:
            values = Mech.getLoadout(GameCanvas.mechType);
            highlighted = false;
            title = "SELECT MECH";
            kind = 1;
            // Selection starts on the current mech type, and count is set here before any
            // moveCursor.
            selected = GameCanvas.mechType;
            // loadMech runs here, so subtitle, loadoutSize and values match the current mech
            // before the first paint.
            loadMech(GameCanvas.mechType);
            count = 6;
            // The heads image holds one 16 px column per mech, which paint selects by selected.
            image = GameCanvas.loadImage("heads");
            imageWidth = 16;
            imageHeight = 16;
            offsetY = 0;
            offsetX = 0;
            break;

        case 25:
            // No image is set in mode 25, because paint draws the missile picture by name instead.
            values = Mech.getLoadout(GameCanvas.mechType);
            highlighted = false;
            title = "WEAPON INFO";
            kind = 1;
            selected = 0;
            count = 5;
            imageWidth = 16;
            imageHeight = 16;
            offsetY = 0;
            offsetX = 0;
            break;
        }
        dirty = true;
    }

    /**
     * Sets subtitle, rewrites logBuffer with maximum health and move range on two lines, and
     * updates the static loadoutSize along with values, so both stay in step for the next paint.
     */
    final void loadMech(int type)
    {
        subtitle = Mech.getTypeName(type);
        GameCanvas.logBuffer.delete(0, GameCanvas.logBuffer.length());
        GameCanvas.logBuffer.append(Mech.getMaxHealth(type));
        GameCanvas.logBuffer.append("\n").append(Mech.getMoveRange(type));
        // loadoutSize decides how many boxes paint draws from values.
        GameCanvas.loadoutSize = Mech.getLoadoutSize(type);
        values = Mech.getLoadout(type);
    }

    /**
     * Set whenever the screen must be redrawn and cleared at the end of paint.
     */
    private boolean dirty;
    private int mode;
    private String title;
    private String subtitle;
    private String lines[];
    /**
     * A value of 1 makes paint draw the arrows.
     */
    private int kind;
    /**
     * Number of entries the cursor cycles through: 6 in mode 19 and 5 in mode 25.
     */
    private int count;
    /**
     * Index of the current entry, from 0 to count - 1; missile lookups add 1 to it.
     */
    private int selected;
    Image image;
    int offsetX;
    int offsetY;
    int imageWidth;
    int imageHeight;
    /**
     * Loadout values drawn in the boxes; paint reads the first loadoutSize entries.
     */
    private int values[];
    int highlightIndex;
    /**
     * initialize clears it in all three modes; while it is true, paint outlines the box at
     * highlightIndex in a different colour.
     */
    boolean highlighted;
}
