/*
 * Checks a new game: the hero stands on level 0 at 3, 1, 3 facing 1, steps, turns and toggles the
 * status screen. It also checks that only the code "17" with the given hero name starts boss mode.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NewGameTest extends GameTest {
	@Test
	public void theHeroStartsOnLevelZeroWalksTurnsAndOpensTheStatusScreen() throws Exception {
		newGame("", "", "Ada");
		play();
		final Unit hero = game.map.units[0];
		assertEquals(0, game.map.levelIndex);
		assertEquals(3, hero.coordX[0]);
		assertEquals(1, hero.coordY[0]);
		assertEquals(3, hero.coordZ[0]);
		assertEquals(1, hero.getDirection(0));
		press(-2);
		waitFor(new Check() { boolean ok() { return hero.coordX[0] == 2 && hero.getAction(0) == 0; } });
		press(-4);
		assertEquals(2, hero.getDirection(0));
		// Key 48 opens the status screen and a second press closes it.
		press(48);
		assertTrue(game.map.menuOpen);
		press(48);
		assertFalse(game.map.menuOpen);
	}

	@Test
	public void theBossNameAndCodePlayTheBoss() throws Exception {
		newGame("HGZombie", "17", "Ada");
		assertTrue(game.map.bossMode);
		assertEquals(50, game.map.tileData[game.map.playerTile+8]);
		// The same name with a different code plays the normal game.
		newGame("HGZombie", "16", "Ada");
		assertFalse(game.map.bossMode);
	}
}
