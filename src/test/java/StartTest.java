/*
 * Checks that the splash is its own canvas, separate from the game canvas, and ends in the
 * five-entry main menu.
 */
import org.junit.Test;

import javax.microedition.lcdui.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends GameTest {
	@Test
	public void theSplashEndsInTheMainMenu() {
		assertTrue(splash instanceof GameCanvas);
		assertTrue(splash != game.canvas);
		List list = (List)menu;
		assertEquals(5, list.size());
		assertEquals("New game", list.getString(0));
		assertEquals("Continue", list.getString(1));
		assertEquals("Help", list.getString(2));
	}
}
