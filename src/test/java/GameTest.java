import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

// Starts the real IsoRPG in MicroEmulator with no display, once for all tests, and drives it
// through its own screens and the game canvas's keys.
public abstract class GameTest {
	static IsoRPG game;

	// what the game showed first, and after it
	static Displayable splash, menu;

	@BeforeClass
	public static void start() throws Exception {
		// game is static, so the emulator starts once for all test classes; each test begins from
		// toMenu or newGame.
		if (game != null)
			return;
		Headless.main(new String[] { "--usesystemclassloader", "IsoRPG" });
		game = (IsoRPG)MIDletBridge.getCurrentMIDlet();
		waitFor(new Check() { boolean ok() { return current() != null; } });
		splash = current();
		waitFor(new Check() { boolean ok() { return current() instanceof List; } });
		menu = current();
	}

	static abstract class Check { abstract boolean ok(); }

	static void waitFor(Check check) throws InterruptedException {
		// At most 200 waits of 50 ms, 10 seconds, then a last check that fails the test.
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

	// stops a game in play and shows the main menu
	static void toMenu() throws Exception {
		game.canvas.running = false;
		// Gives the canvas time to see running cleared before the menu shows.
		Thread.sleep(400);
		game.setScreen(1);
		// Five entries tell the main menu from the three-entry pause list.
		waitFor(new Check() { boolean ok() { return current() instanceof List && ((List)current()).size() == 5; } });
	}

	// New game from the main menu, with the names asked for; waits for level 0 and a key
	static void newGame(String hero, String code, String player) throws Exception {
		toMenu();
		choose(0);
		waitFor(new Check() { boolean ok() { return current() instanceof Form; } });
		Form names = (Form)current();
		((TextField)names.get(0)).setString(hero);
		((TextField)names.get(1)).setString(code);
		((TextField)names.get(2)).setString(player);
		game.commandAction(new Command("OK", Command.OK, 1), names);
		waitFor(new Check() { boolean ok() { return game.state == 1 && current() == game.canvas; } });
	}

	// the key that ends the wait after a load or a message
	static void play() throws Exception {
		press(49);
		waitFor(new Check() { boolean ok() { return game.state == 3; } });
	}

	// before play: stands the hero on the floor at x, z, facing dir, as a step of his would
	static void place(int x, int z, int dir) {
		GameMap map = game.map;
		Unit hero = map.units[0];
		// The cell index at y 1: with height 4 and depth 8, x 3 and z 3 give 3*32+8+3 = 107.
		int from = hero.coordX[0]*map.mapHeight*map.mapDepth+map.mapDepth+hero.coordZ[0];
		int to = x*map.mapHeight*map.mapDepth+map.mapDepth+z;
		byte cell = map.cellGrid[from];
		// What was under the hero goes back to his old cell, and savedTiles keeps what lies under
		// the new one.
		map.cellGrid[from] = hero.savedTiles[0];
		hero.savedTiles[0] = map.cellGrid[to];
		map.cellGrid[to] = cell;
		hero.setPosition(x, 1, z, 0);
		hero.setDirection(dir, 0);
	}

	// the state byte of tile record id
	static byte tileState(int id) {
		return game.map.tileData[game.map.tileIndex[id]+2];
	}

	// fire: attacks or uses what is in front, and waits for the blow to end
	static void fire() throws Exception {
		press(53);
		waitFor(new Check() { boolean ok() { return game.map.units[0].getAction(0) == 0; } });
	}

	// a key on the game canvas, held until the game has read it
	static void press(final int key) throws InterruptedException {
		waitFor(new Check() { boolean ok() { return !game.keyLocked; } });
		game.canvas.keyPressed(key);
		// The game takes the key by changing keyCode, so the release comes only after that.
		waitFor(new Check() { boolean ok() { return game.keyCode != key; } });
		game.canvas.keyReleased(key);
	}
}
