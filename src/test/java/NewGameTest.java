import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class NewGameTest extends GameTest {
	@Test
	public void aNewGamePlacesTheHeroOnLevelZero() throws Exception {
		newGame("Ada", "", "Ada");
		System.out.println("state " + game.state + " visible " + game.canvas.visible + " running " + game.canvas.running + " menuOpen " + game.map.menuOpen);
		press(49);
		Thread.sleep(500);
		System.out.println("state " + game.state + " visible " + game.canvas.visible + " running " + game.canvas.running);
		assertEquals(3, game.state);
	}

	static void newGame(String hero, String code, String player) throws Exception {
		choose(0);
		waitFor(new Check() { boolean ok() { return current() instanceof Form; } });
		Form names = (Form)current();
		((TextField)names.get(0)).setString(hero);
		((TextField)names.get(1)).setString(code);
		((TextField)names.get(2)).setString(player);
		game.commandAction(new Command("OK", Command.OK, 1), names);
		Thread.sleep(3000); System.out.println("S " + game.state + " " + game.map.loaded + " " + game.map.units + " " + game.screen + " " + current());
		waitFor(new Check() { boolean ok() { return game.state == 1; } });
	}

	static void press(int key) throws InterruptedException {
		game.canvas.keyPressed(key);
		Thread.sleep(300);
		game.canvas.keyReleased(key);
	}
}
