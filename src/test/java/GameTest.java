import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

// Starts the real IsoRPG in MicroEmulator with no display, once for all tests, and drives it
// through its own screens and the game canvas's keys.
public abstract class GameTest {
	static IsoRPG game;

	@BeforeClass
	public static void start() throws Exception {
		if (game != null)
			return;
		Headless.main(new String[] { "--usesystemclassloader", "IsoRPG" });
		game = (IsoRPG)MIDletBridge.getCurrentMIDlet();
		waitFor(new Check() { boolean ok() { return current() instanceof List; } });
	}

	static abstract class Check { abstract boolean ok(); }

	static void waitFor(Check check) throws InterruptedException {
		for (int i = 0; i < 200 && !check.ok(); ++i)
			Thread.sleep(50);
		assertTrue(check.ok());
	}

	static Displayable current() {
		return Display.getDisplay(game).getCurrent();
	}

	// picks entry i of the list showing
	static void choose(int i) {
		List list = (List)current();
		list.setSelectedIndex(i, true);
		game.commandAction(List.SELECT_COMMAND, list);
	}
}
