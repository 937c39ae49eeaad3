import java.util.Vector;

import javax.microedition.lcdui.List;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SoundTest extends GameTest {
	/**
	 * Players that reached END_OF_MEDIA.
	 */
	final Vector played = new Vector();

	// uses the pickup, whose sound is id 1 (mask 2)
	void pickUp() throws Exception {
		newGame("Ada", "", "Ada");
		place(1, 2, 0);
		play();
		fire();
		Thread.sleep(1000);
	}

	@Test
	public void thePickupPlaysItsSoundOnlyWhileTheMenuHasSoundOn() throws Exception {
		// Listens on each player before the sound is switched.
		for (int i = 0; i < game.sounds.players.length; ++i)
			((Player)game.sounds.players[i]).addPlayerListener(new PlayerListener() {
				public void playerUpdate(Player player, String event, Object data) {
					if (event == END_OF_MEDIA)
						played.addElement(player);
				}
			});
		toMenu();
		// The menu's fourth entry switches sound off, and its label follows.
		choose(3);
		assertEquals("Sound: off", ((List)current()).getString(3));
		pickUp();
		// With sound off, the pickup played nothing.
		assertTrue(played.isEmpty());
		toMenu();
		choose(3);
		assertEquals("Sound: on", ((List)current()).getString(3));
		pickUp();
		// With sound on, player 1 played to its end.
		assertTrue(played.contains(game.sounds.players[1]));
	}
}
