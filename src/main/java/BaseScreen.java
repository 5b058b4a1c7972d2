/*
 * Declares empty paint, update and key hooks that a screen subclass overrides as needed.
 */
import javax.microedition.lcdui.Graphics;

public class BaseScreen
{

    public BaseScreen()
    {
    }

    void paint(Graphics graphics)
    {
    }

    void update()
    {
    }

    void handleKey(int keyCode)
    {
    }

    public void handleKeyRelease(int keyCode)
    {
    }
}
