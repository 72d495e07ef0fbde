/*
 * Asks for a player name of up to 4 characters. On OK, it stores GameCanvas.score with that name
 * in the last high-score slot, sorts and saves the table, sets GameCanvas.nextScreen and returns
 * to the previous screen. Only mode 9 builds the field and command and handles input; any other
 * mode leaves an empty form with no commands.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NameInputForm extends Form implements CommandListener {

	private TextField nameField;
	private Command okCommand;
	private boolean submitted;
	private byte mode;
	private byte resultState;

	/**
	 * These are static yet assigned through this in the constructor, so each new form replaces the
	 * display and previous screen that every instance uses.
	 */
	private static Display display;
	private static Displayable previous;

	public NameInputForm(final Display display, final Displayable previous, final int mode, final String title,
			final int resultState, final int maxLen) {
		super(title);

		this.display = display;
		this.previous = previous;
		this.mode = (byte) mode;
		this.resultState = (byte) resultState;

		submitted = false;

		switch (mode) {
		case 9:
			buildUi();
			break;
		}

	} // end of NameInputForm constructor

	public final void commandAction(final Command c, final Displayable d) {
		// ignore commands once the name has been submitted
		if (submitted)
			return;

		switch (mode) {
		case 9:
			onOkCommand(c);
			break;
		}

	} // end of commandAction

	// --------------------------//
	// //
	// UTILITY FUNCTIONS //
	// //
	// --------------------------//

	private void buildUi() {

		nameField = new TextField("Name(1-4)", "",
				4, TextField.ANY);
		okCommand = new Command("确认", Command.OK, 1);

		append(nameField);
		addCommand(okCommand);
		setCommandListener(this);

	} // end of buildUi()

	private void onOkCommand(final Command c) {
		if (c == okCommand) {
			final String nameString = nameField.getString().trim();
			if (nameString.length() > 0) {
				submitted = true;
				// Slot 14 is the last of the 15 saved entries. Writing there and then sorting lets
				// the new score take its ranked place, and whatever was in slot 14 is overwritten.
				GameCanvas.scores[14] = GameCanvas.score;
				GameCanvas.scoreNames[14] = nameString;
				GameCanvas.sortScores();
				Main.saveScores(GameCanvas.scoreNames, GameCanvas.scores);
				GameCanvas.nextScreen = resultState;
				display.setCurrent(previous);
			} else {
				// A timeout of -1 skips setTimeout, so the alert keeps the platform's default
				// timeout.
				showAlert("Can not be empty", -1);
			}
		}
	} // end of onOkCommand()

	private static void showAlert(final String message, final int timeout) {
		final Alert alert = new Alert("");
		alert.setString(message);
		if (timeout >= 0) {
			alert.setTimeout(timeout);
		}
		display.setCurrent(alert);
	}

} // end of NameInputForm class
