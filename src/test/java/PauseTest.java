/*
 * Checks Continue and the pause list. Without a save, Continue shows the no-save alert. A game
 * saved on level 1 comes back with its place, facing, experience, rank and door state. A save made
 * on a zombie's cell comes back with that cell left free.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PauseTest extends GameTest {
	static void pause() throws Exception {
		// Key 125 asks for the pause.
		press(125);
		waitFor(new Check() { boolean ok() { return game.screen == 14 && current() instanceof List; } });
	}

	@Test
	public void continueFindsNoSaveThenRestoresTheSavedGame() throws Exception {
		toMenu();
		choose(1);
		waitFor(new Check() { boolean ok() { return current() instanceof Alert; } });
		assertEquals(4, game.screen);
		assertEquals("No saved game.", ((Alert)current()).getString());

		newGame("Ada", "", "Ada");
		game.map.tileData[game.map.tileIndex[8]+2] = 0;
		// Stands before the opened door, facing it.
		place(1, 3, 3);
		// at rank 1's threshold, where a kill ranks up, a load ranks up too
		game.map.experience = 100;
		play();
		press(-1);
		waitFor(new Check() { boolean ok() { return game.map.levelIndex == 1 && game.state == 1; } });
		pause();
		assertTrue(!game.canvas.running);
		choose(1);
		waitFor(new Check() { boolean ok() { return current() instanceof Alert; } });
		assertEquals("Saved.", ((Alert)current()).getString());
		// Shows the pause list again without waiting for the alert.
		game.setScreen(14);
		waitFor(new Check() { boolean ok() { return current() instanceof List; } });
		choose(0);
		waitFor(new Check() { boolean ok() { return current() == game.canvas && game.canvas.running; } });
		pause();
		// The third entry leaves to the menu.
		choose(2);

		// A new game replaces the one in play, so the values below come from the save.
		newGame("Ada", "", "Ada");
		toMenu();
		choose(1);
		waitFor(new Check() { boolean ok() { return current() == game.canvas && game.state == 1; } });
		Unit hero = game.map.units[0];
		assertEquals(1, game.map.levelIndex);
		assertEquals(1, hero.coordX[0]);
		assertEquals(2, hero.coordZ[0]);
		assertEquals(3, hero.getDirection(0));
		assertEquals(100, game.map.experience);
		assertEquals(1, game.map.rank);
		assertEquals(0, tileState(8));
		play();

		// saved on zombie 1's first cell: on Continue the zombie steps aside and leaves that cell free
		newGame("Ada", "", "Ada");
		place(5, 5, 1);
		pause();
		choose(1);
		waitFor(new Check() { boolean ok() { return current() instanceof Alert; } });
		toMenu();
		choose(1);
		waitFor(new Check() { boolean ok() { return current() == game.canvas && game.state == 1; } });
		// The zombie has stepped aside to x 4, and the hero holds no cell under him.
		assertEquals(4, game.map.units[1].coordX[0]);
		assertEquals(-1, game.map.units[0].savedTiles[0]);
	}
}
