import org.junit.Test;

import javax.microedition.lcdui.List;

import static org.junit.Assert.assertEquals;

public class StartTest extends GameTest {
	@Test
	public void theSplashEndsInTheMainMenu() {
		List menu = (List)current();
		assertEquals(1, game.screen);
		assertEquals("New game", menu.getString(0));
		assertEquals(5, menu.size());
	}
}
