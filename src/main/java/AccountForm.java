/*
 * Builds one Form whose fields, title and commands depend on the mode number given to the
 * constructor. commandAction switches on that same stored mode to decide what each command does.
 * Modes 7, 13 and 25 show a registration notice whose Next opens a fresh mode 20 signup form. Mode
 * 21 is login, 23 shows top-up text and 24 is a name search. Entered values go into static fields
 * of GameCanvas or LobbyScreen before the screen changes or Protocol.sendRequest is called.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class AccountForm extends Form implements CommandListener {

	private final Command nextCommand = new Command("Next", Command.SCREEN, 1);
	private final Command doneCommand = new Command("Done", Command.SCREEN, 1);
	private final Command backCommand = new Command("Back", Command.BACK, 1);	

	private TextField nameField;
	private TextField passwordField;
	private TextField mobileField;	
	/**
	 * Set once in the constructor and read again in commandAction. A mode that matches no case
	 * gives an untitled, empty form with no commands, and every command on it is ignored.
	 */
	private int formMode;

	public AccountForm(int mode) {
		super("");
        formMode = mode;			
        setCommandListener(this);
       	// nameField, passwordField and mobileField stay null outside the modes that create them.
       	// commandAction only reads them in those same modes.
       	switch (formMode) {
		case 20:
		    setTitle("Signup");
			nameField = new TextField("Name*", GameCanvas.playerName, 8, TextField.ANY);
			append(nameField);
		    passwordField = new TextField("Password*","",8,TextField.ANY);
			append(passwordField);
			// The mobile field is always created but only shown when the MSISDN app property is
			// "form". Otherwise its getString() still returns the prefilled GameCanvas.mobileNumber.
			String mcode = TcMIDlet.midlet.getAppProperty("MSISDN");
			mobileField = new TextField("Mobile No", GameCanvas.mobileNumber, 15, TextField.PHONENUMBER);
			if (mcode!=null && mcode.equals("form")) {
			    append(mobileField);				
			}
		    addCommand(doneCommand);
		    addCommand(backCommand);
			break;	
        case 21:
		    setTitle("Login");
			nameField = new TextField("Name", GameCanvas.playerName, 8, TextField.ANY);
			append(nameField);
			// Unlike signup, the login password is masked and prefilled from GameCanvas.password.
			passwordField = new TextField("Password",GameCanvas.password,8,TextField.ANY|TextField.PASSWORD);
			append(passwordField);
		    addCommand(doneCommand);
		    addCommand(backCommand);
			break;	
		case 25:
		// Three mode numbers share the same notice screen and are routed the same way in
		// commandAction.
		case 13:		
		case 7:
		    setTitle("Registration");
			StringItem txtitem = new StringItem("","Complete your free registration to challenge other players online, improve your skills and become the best Mech pilot! Registration is FREE. Click \"Next\" to proceed.");
			append(txtitem);			
		    addCommand(nextCommand);
		    break;			
		case 23:
		    setTitle("Top Up Info");
			StringItem moreinfo = new StringItem("",GameCanvas.topUpInfo);
			append(moreinfo);			
			addCommand(doneCommand);
		    break;
		case 24:
		    setTitle("Search");
			nameField = new TextField("Name",GameCanvas.opponentName,8,TextField.ANY);
			append(nameField);
		    addCommand(backCommand);
		    addCommand(doneCommand);
			break;	
		}
	}

	public final void commandAction(Command c, Displayable d) {
        switch(formMode) {
		case 25:	
		case 13:
		case 7:
		    if(c.equals(nextCommand)) {
			    // Next shows a new signup form instead of rebuilding this one.
			    TcMIDlet.midlet.showScreen(new AccountForm(20));	
			}
		    break;
        case 20:
		    if(c.equals(backCommand)) {
                TcMIDlet.screen.switchScreen(3);
                TcMIDlet.midlet.showScreen(TcMIDlet.screen);
            }
			else if (c.equals(doneCommand)) {
                String text = null;
                // The name is uppercased before it is checked and stored, so "ab1" is saved as
                // "AB1".
                String name = nameField.getString().toUpperCase();
				String mobile = mobileField.getString();
				// The checks run in order and the first one that fails picks the message, so an
				// empty name is reported before an empty password.
				if (name.equals("")) {
				    text = "Please enter a name.";
				}
                else if (passwordField.getString().equals("")) {
				    text = "Enter a valid password.";
					passwordField.setString("");
				}
                else if (!GameCanvas.isAlphanumeric(name)) {				
				    text = "Only letters and numbers are allowed in the name.";
				}				
                // On an error the method returns before any GameCanvas value changes, so nothing
                // is stored and no request is sent.
                if (text != null) {
				   Alert alert = new Alert("Error", text, null, null);
                   // The error stays until the user dismisses it.
                   alert.setTimeout(Alert.FOREVER);
                   alert.setType(AlertType.ERROR);
				   TcMIDlet.midlet.showScreen(alert);
				   return;
			    }
				else {
                    // This alert closes itself after 20000 ms. The name, mobile number and
                    // password are stored before request 70 goes out.
                    Alert alert = new Alert("Please Wait", "Registration in progress", null, null);
                    alert.setTimeout(20000);
					alert.setType(AlertType.INFO);
					TcMIDlet.midlet.showScreen(alert);
					GameCanvas.playerName = name;
					GameCanvas.mobileNumber = mobile;					
					GameCanvas.password = passwordField.getString();
					Protocol.sendRequest(70);
				}
			}
            break;	
        case 21:
		    if (c.equals(backCommand)) {
                TcMIDlet.screen.switchScreen(3);
                TcMIDlet.midlet.showScreen(TcMIDlet.screen);
            }
			else if (c.equals(doneCommand)) {
				// Login stores the name and password as typed, with no checks and no uppercasing,
				// then saves record 1 before moving to screen 1.
				GameCanvas.playerName = nameField.getString();
				GameCanvas.password = passwordField.getString();				
                TcMIDlet.midlet.saveRecord(1);
                TcMIDlet.screen.switchScreen(1);
                TcMIDlet.midlet.showScreen(TcMIDlet.screen);
			}
			break;
		case 23:
		    if (c.equals(doneCommand)) {
		        TcMIDlet.screen.switchScreen(12);
                TcMIDlet.midlet.showScreen(TcMIDlet.screen);	
            }
            break;
		case 24:		
		    if(c.equals(doneCommand)) {
				// The search name and searchRequested flag are set before the waiting screen
				// appears and request 51 is sent.
				LobbyScreen.searchName = nameField.getString();
                GameCanvas.searchRequested = true;				
				TcMIDlet.screen.openScreen("Please wait...\nSearching in progress...\n",39);
				TcMIDlet.midlet.showScreen(TcMIDlet.screen);
				Protocol.sendRequest(51);
			}
			else if (c.equals(backCommand)) {
				TcMIDlet.screen.switchScreen(12);
                TcMIDlet.midlet.showScreen(TcMIDlet.screen);
            }
			break;	
		}		
	}
}
