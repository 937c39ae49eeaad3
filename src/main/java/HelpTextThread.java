/**
 * Builds the help text off the UI thread and then switches to screen 8. It first passes the
 * language-specific "add_" string resource to setHelpText, then passes a key list assembled from
 * numbered text entries, with lines of the form "keys: action" and a closing entry after a blank
 * line.
 */
class HelpTextThread extends Thread {
	private final IsoRPG game;
	
	public void run() {
		// The resource key is "add_" plus the lowercased language code, giving "add_en".
		IsoRPG.setHelpText(game, game.getString(0, new StringBuffer().append("add_").append("EN".toLowerCase()).toString()));
		IsoRPG.setHelpText(game, new StringBuffer("\n\n").append(IsoRPG.getText(35)).append(", ").append(IsoRPG.getText(24)).append(": ").append(IsoRPG.getText(54)).append("\n").append(IsoRPG.getText(36)).append(", ").append(IsoRPG.getText(26)).append(": ").append(IsoRPG.getText(55)).append("\n").append(IsoRPG.getText(37)).append(", ").append(IsoRPG.getText(22)).append(": ").append(IsoRPG.getText(14)).append("\n").append(IsoRPG.getText(34)).append(", ").append(IsoRPG.getText(28)).append(": ").append(IsoRPG.getText(6)).append("\n").append(IsoRPG.getText(33)).append(", ").append(IsoRPG.getText(30)).append(", ").append(IsoRPG.getText(25)).append(": ").append(IsoRPG.getText(13)).append("\n").append(IsoRPG.getText(27)).append(": ").append(IsoRPG.getText(50)).append("\n").append(IsoRPG.getText(29)).append(": ").append(IsoRPG.getText(51)).append("\n").append(IsoRPG.getText(20)).append(": ").append(IsoRPG.getText(47)).append("\n").append(IsoRPG.getText(31)).append(": ").append(IsoRPG.getText(49)).append("\n\n").append(IsoRPG.getText(41)).toString());
		// The screen changes only after both setHelpText calls, so screen 8 never appears before
		// the text has been built.
		game.setScreen(8);
	}
	
	HelpTextThread(final IsoRPG owner) {
		game = owner;
	}
}
