/*
 * Checks the Help entry: menu index 2 shows screen 8, a form holding the game text followed by the
 * key list, and the Back command returns to the menu list.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HelpTest extends GameTest {
	@Test
	public void helpShowsTheGameTextAndTheKeysThenLeadsBack() throws Exception {
		toMenu();
		choose(2);
		waitFor(new Check() { boolean ok() { return current() instanceof Form; } });
		assertEquals(8, game.screen);
		String text = ((StringItem)((Form)current()).get(0)).getText();
		assertTrue(text.startsWith("IsoRPG: lead your hero"));
		assertTrue(text.indexOf("\n\nUp, 2: step forward\nDown, 8: step back\n") > 0);
		assertTrue(text.indexOf("\n}: pause\n") > 0);
		// Back falls through commandAction to setScreen(1).
		game.commandAction(new Command("Back", Command.BACK, 1), current());
		waitFor(new Check() { boolean ok() { return game.screen == 1 && current() instanceof List; } });
	}
}
