/*
 * Tests the two ends of a game. The hero's death reaches state 4 with text 19, the canvas stopped
 * and the zombies frozen, and a key then returns to the menu. The final exit from level 1 reaches
 * state 4 with text 18 and stores the score code in profile[1]; a key then shows the score form,
 * and a fresh MIDlet reads the code back.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class EndTest extends GameTest {
	// a key on the ended game, whose canvas no longer reads keys in a loop
	static void endKey() {
		game.canvas.keyPressed(49);
		game.canvas.keyReleased(49);
	}

	@Test
	public void theHerosDeathEndsTheGameWithText19AndStopsTheUnits() throws Exception {
		newGame("Ada", "", "Ada");
		place(4, 5, 1);
		game.map.tileData[game.map.playerTile+4] = 1;
		game.map.tileData[game.map.playerTile+9] = 0;
		press(49);
		waitFor(new Check() { boolean ok() { return game.state == 4; } });
		assertEquals(19, game.map.messageId);
		assertFalse(game.canvas.running);
		Unit zombies = game.map.units[1];
		// Zombie 2's position is taken and checked again after a second; with the canvas stopped
		// it has not moved.
		int x = zombies.coordX[1], z = zombies.coordZ[1];
		Thread.sleep(1000);
		assertEquals(x, zombies.coordX[1]);
		assertEquals(z, zombies.coordZ[1]);
		// No screen was set for after the death, so the key leads to the menu, screen 1.
		endKey();
		waitFor(new Check() { boolean ok() { return current() instanceof List; } });
		assertEquals(1, game.screen);
	}

	@Test
	public void theFinalExitShowsAndKeepsTheScoreCode() throws Exception {
		newGame("Ada", "", "Bea");
		// State 0 opens the locked door to level 1.
		game.map.tileData[game.map.tileIndex[8]+2] = 0;
		place(1, 3, 3);
		play();
		press(-1);
		waitFor(new Check() { boolean ok() { return game.map.levelIndex == 1 && game.state == 1; } });
		place(2, 1, 0);
		// Set before the final exit, so the score is 77.
		game.map.experience = 77;
		play();
		press(-1);
		waitFor(new Check() { boolean ok() { return game.state == 4; } });
		assertEquals(18, game.map.messageId);
		String code = IsoRPG.encodeScore("Bea", 77);
		assertEquals(code, game.profile[1]);
		// Changing the name or the experience gives a different code.
		assertNotEquals(code, IsoRPG.encodeScore("Bee", 77));
		assertNotEquals(code, IsoRPG.encodeScore("Bea", 78));
		endKey();
		waitFor(new Check() { boolean ok() { return current() instanceof Form; } });
		Form score = (Form)current();
		assertEquals("Experience: 77", ((StringItem)score.get(0)).getText());
		assertTrue(((StringItem)score.get(1)).getText().endsWith(code));

		// A second MIDlet instance reads the saved names from the record store in startApp.
		IsoRPG restarted = new IsoRPG();
		restarted.startApp();
		assertEquals("Bea", restarted.profile[0]);
		assertEquals(code, restarted.profile[1]);
	}
}
