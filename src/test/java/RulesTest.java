/*
 * Drives the rules of level 0 through real key presses. The tests cover kills with experience and
 * rank, levers and plates, a message tile, a pickup, the spawner and the locked door. Each test
 * starts a new game and places the hero.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// level 0: zombie tiles 1 and 2 (unit slots 0 and 1), lever 3, plate 4, message 5,
// pickups 6 and 7 (7 hidden), locked door 8 to level 1, spawner 9
public class RulesTest extends GameTest {
	@Test
	public void aKillGivesExperienceRankAndOpensTheDoorOnItsList() throws Exception {
		newGame("Ada", "", "Ada");
		place(4, 5, 1);
		// one blow that cannot miss kills the zombie
		game.map.tileData[game.map.tileIndex[1]+4] = 1;
		game.map.tileData[game.map.tileIndex[1]+9] = -1;
		// 10 below rank 1's threshold of 100.
		game.map.experience = 90;
		play();
		fire();
		assertEquals(-1, game.map.units[1].actions[0]);
		// 90 plus the award adds up to 134, past 100, so the rank becomes 1.
		assertEquals(90+40+1+3+0, game.map.experience);
		assertEquals(1, game.map.rank);
		assertTrue(game.map.flashTimer > 0);
		// The kill opened the door, state 0, and set the event text.
		assertEquals(0, tileState(8));
		assertEquals("A door has opened.", game.event);
	}

	@Test
	public void aLeverAndAPlateTurnOnTheirTargets() throws Exception {
		newGame("Ada", "", "Ada");
		// Facing the lever.
		place(1, 4, 2);
		play();
		fire();
		assertEquals(0, tileState(8));
		assertEquals(1, game.map.tileData[game.map.tileIndex[3]+4]);
		newGame("Ada", "", "Ada");
		place(4, 3, 2);
		play();
		assertEquals(1, tileState(7));
		// Stepping onto the plate shows hidden pickup 7, whose state goes from 1 to 0.
		press(50);
		waitFor(new Check() { boolean ok() { return tileState(7) == 0; } });
		assertEquals(1, game.map.tileData[game.map.tileIndex[4]+4]);
	}

	@Test
	public void aMessageTileStopsPlayWithItsTextUntilAKey() throws Exception {
		newGame("Ada", "", "Ada");
		place(3, 2, 0);
		play();
		fire();
		// The message holds play in state 0 with text 77.
		assertEquals(0, game.state);
		assertEquals(77, game.map.messageId);
		// Key -1 does not end the message; play() with key 49 does.
		press(-1);
		assertEquals(0, game.state);
		play();
	}

	@Test
	public void aPickupRaisesTheStatsAndIsUsedUp() throws Exception {
		newGame("Ada", "", "Ada");
		place(1, 2, 0);
		int tile = game.map.playerTile;
		byte[] data = game.map.tileData;
		// Byte 4 is set to 50 before use; afterwards it is at least 66.
		data[tile+4] = 50;
		play();
		fire();
		assertEquals(1, tileState(6));
		assertEquals(12+2, data[tile+6]);
		assertEquals(10+2, data[tile+7]);
		assertEquals(1+1, data[tile+8]);
		assertEquals(10+2, data[tile+9]);
		assertTrue(data[tile+4] >= 50+20-4);
	}

	@Test
	public void theSpawnerBringsADeadZombieBackOnePeriodLaterBesideAHeroOnItsCorpse() throws Exception {
		newGame("Ada", "", "Ada");
		final Unit hero = game.map.units[0];
		final Unit zombies = game.map.units[1];
		assertEquals(1, tileState(9));
		// zombie 1 lies dead out of the way
		zombies.actions[0] = -1;
		place(5, 1, 1);
		play();
		killZombieTwo();
		// Zombie 2 rises again, and its tile goes back to state 0.
		waitFor(new Check() { boolean ok() { return zombies.actions[1] == 0; } });
		assertEquals(0, tileState(2));
		assertEquals(1, tileState(9));
		// It rises beside its cell, at x 6.
		assertEquals(6, zombies.coordX[1]);
		killZombieTwo();
		// The hero steps onto the corpse at x 6, so the zombie rises at 5, 1.
		press(50);
		waitFor(new Check() { boolean ok() { return hero.coordX[0] == 6 && hero.getAction(0) == 0; } });
		waitFor(new Check() { boolean ok() { return zombies.actions[1] == 0; } });
		assertEquals(1, tileState(9));
		assertEquals(5, zombies.coordX[1]);
		assertEquals(1, zombies.coordZ[1]);
		// The hero can still turn after the zombie rises.
		press(52);
		waitFor(new Check() { boolean ok() { return hero.getDirection(0) != 1; } });
	}

	// one blow that cannot miss kills zombie 2, which turns the spawner on; waits for the corpse
	private void killZombieTwo() throws Exception {
		game.map.tileData[game.map.tileIndex[2]+4] = 1;
		game.map.tileData[game.map.tileIndex[2]+9] = -1;
		fire();
		assertEquals(-1, game.map.units[1].actions[1]);
		assertEquals(0, tileState(9));
		// Waits for the corpse state, 1, on tile 2.
		waitFor(new Check() { boolean ok() { return tileState(2) == 1; } });
	}

	@Test
	public void theLockedDoorHoldsUntilOpenedThenLeadsToLevelOne() throws Exception {
		newGame("Ada", "", "Ada");
		place(1, 3, 3);
		play();
		// The locked door blocks the step and sets the event text.
		press(-1);
		assertEquals("The door is locked.", game.event);
		assertEquals(0, game.map.levelIndex);
		game.map.tileData[game.map.tileIndex[8]+2] = 0;
		press(-1);
		waitFor(new Check() { boolean ok() { return game.state == 1; } });
		assertEquals(1, game.map.levelIndex);
		assertEquals(null, game.map.message);
		Unit hero = game.map.units[0];
		assertEquals(1, hero.coordX[0]);
		assertEquals(1, hero.coordY[0]);
		assertEquals(2, hero.coordZ[0]);
		// Level 1 gives the zombies variant 1.
		assertEquals(1, game.map.units[1].variant);
	}
}
