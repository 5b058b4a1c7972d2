import javax.microedition.lcdui.Graphics;

/**
 * Base screen with empty hooks; subclasses override only what they use.
 */
public class MenuScreen3
{

    public MenuScreen3()
    {
    }

    void paint(Graphics graphics)
    {
    }

    void reset()
    {
    }

    void handleKey(int i)
    {
    }

    public void onSelect(int i)
    {
    }
}
