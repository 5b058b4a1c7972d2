/*
 * A text box that handles its own Send and Back commands. Whichever command fires, control ends on
 * a shared path that restores any battle state and then redisplays the main canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Text entry for a chat message. Send on top of LobbyScreen sends request 55 with its messageText.
 * Anywhere else it sends request 23 with BattleCanvas.messageText. Both commands return to
 * TcMIDlet.screen.
 */
public final class MessageBox extends TextBox implements CommandListener {
	private final Command sendCommand = new Command("Send", Command.SCREEN, 1);
	private final Command backCommand = new Command("Back", Command.BACK, 1);

	public MessageBox(String title) {
		// At most 75 characters.
		super(title, null, 75, TextField.ANY);
		setCommandListener(this);
		addCommand(sendCommand);
		addCommand(backCommand);
	}

	public final void commandAction(Command cmd, Displayable disp) {
		if(cmd.equals(sendCommand)) {
			// The type of the canvas's current view, not whoever opened the box, decides the
			// request.
			if(TcMIDlet.screen.screen != null && TcMIDlet.screen.screen instanceof LobbyScreen) {
				LobbyScreen.messageText = getString();
				Protocol.sendRequest(55);
			} else {
				BattleCanvas.messageText = getString();
				Protocol.sendRequest(23);
            }
		} else if(cmd.equals(backCommand)) {
        }
		// Both Send and Back reach here. In a battle view, mode 30 moves to state 35, 10 to 14 and
		// 60 to 61, other modes keep their state, and the view is marked for redraw.
		if(TcMIDlet.screen.screen != null && TcMIDlet.screen.screen instanceof BattleCanvas) {
			if(BattleCanvas.instance.mode == 30) {
				BattleCanvas.instance.state = 35;
			} else if(BattleCanvas.instance.mode == 10) {
				BattleCanvas.instance.state = 14;
			} else if(BattleCanvas.instance.mode == 60) {
				BattleCanvas.instance.state = 61;
            }
			BattleCanvas.instance.redrawNeeded = true;
		}
		TcMIDlet.midlet.showScreen(TcMIDlet.screen);
	}
}
