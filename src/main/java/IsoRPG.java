/*
 * Runs the game as a MIDlet. startApp loads the English text lines, the sound manager and the map,
 * and shows a splash canvas; setFlag with bit 10 set then brings up the main menu list. The menu,
 * the pause list, the names form and the score and help forms all report to commandAction, which
 * starts the new-game, load and help threads, toggles sound or exits. update and draw advance and
 * paint the map, and the key methods take keys from the canvas. The canvas, the map and those
 * threads hand control back and forth through the shared fields keyCode, keyLocked, state,
 * loadingPhase, pauseRequested and loading. Saves go to one record per slot in a record store.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class IsoRPG extends MIDlet implements CommandListener {
	/**
	 * Sound switch, flipped by the menu's fourth entry; that entry's label is chosen from it, when
	 * the list is built and after each flip.
	 */
	public static boolean[] soundEnabled = { true };
	
	/**
	 * Lines of the text_en resource, read by getText; they are filled in startApp before anything
	 * else there runs.
	 */
	private static String[] texts;
	
	public GameCanvas canvas;
	
	public GameMap map;
	
	// 0 the player's name, 1 the score code, 2 the hero's name, 3 the code
	public String[] profile = { "", "", "", "" };
	
	/**
	 * 65535 means no key is held; onKeyPressed stores a key here unless keyLocked is set, and
	 * onKeyReleased resets it only in the end state.
	 */
	public int keyCode = 65535;
	
	public boolean keyLocked;
	
	public boolean skipKey;
	
	/**
	 * Id last passed to setScreen: 1 main menu, 2 score, 4 no-save alert, 8 help, 13 game, 14
	 * pause.
	 */
	public int screen;
	
	/**
	 * 0 shows the map's message, 1 waits for a key after a load, 3 is play, and 4 is the end,
	 * which stops the canvas; setState never stores 2, the starting value.
	 */
	public int state = 2;
	
	public int mode = 13;
	
	public int delay;
	
	public boolean pauseRequested;
	
	public int pendingAction = 65535;
	
	public boolean paused;
	
	public int pauseMode;
	
	/**
	 * When this is 1, the next update sets it back to 0, clears the map's message and puts the
	 * game into the wait state 1.
	 */
	public int loadingPhase;
	
	private boolean loading;
	
	private int selection = -1;
	
	/**
	 * Screen shown by the key that leaves the end state; it falls back to the menu after each use.
	 */
	private int nextScreen = 1;
	
	String event;
	
	/**
	 * Counts update calls left to show the event text; showEvent sets it to 10.
	 */
	private int eventTicks;
	
	/**
	 * Emptied by the Help entry, then filled through setHelpText.
	 */
	StringBuffer helpText = new StringBuffer();
	
	SoundManager sounds;
	
	private Display display;
	
	private List menu;
	
	private List pauseList;
	
	private Form names;
	
	private final Command ok = new Command("OK", Command.OK, 1);
	
	private final Command back = new Command("Back", Command.BACK, 1);
	
	protected void startApp() {
		// A later call to startApp, for example after a pause, keeps the screens and the game
		// already built.
		if (display != null)
			return;
		display = Display.getDisplay(this);
		texts = readEntries("text_en");
		sounds = new SoundManager();
		map = new GameMap(this);
		// Reads the names saved under slot 1, so a restarted game gets back the player name and
		// score code that were saved before.
		map.loadNames(1);
		canvas = new GameCanvas(this, 0, 1<<12);
		final GameCanvas splash = new GameCanvas(this, 3000, 0);
		display.setCurrent(splash);
		splash.startRepaint(true, true);
	}
	
	protected void pauseApp() {
	}
	
	protected void destroyApp(final boolean unconditional) {
		// Clearing running halts the game canvas, as the end state does.
		canvas.running = false;
	}
	
	// the splash is over when bit 10 is set
	public void setFlag(final int flags, final boolean on) {
		// Only bit 10 (value 1024) counts; any flags without it, and the on argument, leave the
		// screen as it is.
		if ((flags&1<<10) != 0)
			setScreen(1);
	}
	
	public void setScreen(final int id) {
		screen = id;
		// The main menu is shown for id 1, for any id without a case, and after the alert of case
		// 4.
		Displayable next = menu();
		switch (id) {
		case 2:
			final Form score = new Form(getText(18));
			score.append(new StringBuffer().append(getText(73)).append(map.experience).toString());
			// profile[1] holds the score code stored at the end of the game; Back returns to the
			// menu.
			score.append(new StringBuffer().append("\n").append(getText(74)).append(profile[1]).toString());
			next = withBack(score);
			break;
		case 4:
			// The alert shows first and the menu after it, so the method returns here to avoid
			// replacing the alert.
			display.setCurrent(new Alert(null, getText(67), null, AlertType.INFO), next);
			return;
		case 8:
			final Form help = new Form(getText(58));
			help.append(helpText.toString());
			next = withBack(help);
			break;
		case 13:
			next = canvas;
			// Only a stopped canvas is restarted, as after the pause screen.
			if (!canvas.running)
				canvas.startRepaint(true, true);
			break;
		case 14:
			// Built once and reused for each pause.
			if (pauseList == null) {
				pauseList = new List(getText(49), List.IMPLICIT, new String[] { getText(62), getText(63), getText(64) }, null);
				pauseList.setCommandListener(this);
			}
			// the pause screen hides the game canvas: that hide is no call for the status screen
			delay = 1;
			next = pauseList;
			break;
		}
		display.setCurrent(next);
	}
	
	private List menu() {
		if (menu == null) {
			menu = new List(getText(0), List.IMPLICIT, new String[] { getText(56), getText(57), getText(58), getText(soundEnabled[0] ? 59 : 60), getText(61) }, null);
			menu.setCommandListener(this);
		}
		return menu;
	}
	
	private Displayable withBack(final Displayable d) {
		d.addCommand(back);
		d.setCommandListener(this);
		return d;
	}
	
	/**
	 * Commands are told apart by their screen. For the menus, the selected index picks the action;
	 * any other command, including Back, returns to the menu.
	 */
	public void commandAction(final Command c, final Displayable d) {
		if (d == menu)
			switch (menu.getSelectedIndex()) {
			case 0:
				// The form is built once, so text typed earlier is still there next time; its
				// fields hold the hero's name, the code and the player's name, in that order.
				if (names == null) {
					names = new Form(getText(56));
					names.append(new TextField(getText(68), profile[2], 16, TextField.ANY));
					names.append(new TextField(getText(69), profile[3], 16, TextField.ANY));
					names.append(new TextField(getText(70), profile[0], 16, TextField.ANY));
					names.addCommand(ok);
					withBack(names);
				}
				display.setCurrent(names);
				break;
			case 1:
				// Continue starts from a fresh map; with no save it ends in the alert of screen 4.
				map = new GameMap(this);
				new LoadGameThread(this).start();
				break;
			case 2:
				// Cleared first, so a second Help does not show the text twice.
				helpText.setLength(0);
				new HelpTextThread(this).start();
				break;
			case 3:
				soundEnabled[0] = !soundEnabled[0];
				// The label is replaced in place, so the list keeps its five entries.
				menu.set(3, getText(soundEnabled[0] ? 59 : 60), null);
				break;
			default:
				destroyApp(true);
				notifyDestroyed();
			}
		else if (d == pauseList)
			switch (pauseList.getSelectedIndex()) {
			case 0:
				setScreen(13);
				break;
			case 1:
				// Saves to slot 2. A count above zero gives text 65, "Saved." in the tests, and
				// anything else gives text 66; either way the alert returns to the pause list.
				display.setCurrent(new Alert(null, getText(map.saveState(2) > 0 ? 65 : 66), null, AlertType.INFO), pauseList);
				break;
			default:
				// The third entry leaves to the menu; the canvas was already stopped when the
				// pause began.
				setScreen(1);
			}
		else if (d == names && c.getCommandType() == Command.OK) {
			profile[2] = ((TextField)names.get(0)).getString();
			profile[3] = ((TextField)names.get(1)).getString();
			profile[0] = ((TextField)names.get(2)).getString();
			// The names are saved before the new map is made, so a restart reads them back.
			map.saveNames(1);
			map = new GameMap(this);
			mode = 13;
			// draw shows the loading text instead of the map until loading is cleared through
			// setLoading.
			loading = true;
			new NewGameThread(this).start();
		} else
			setScreen(1);
	}
	
	public void setState(final int newState) {
		// a key after a message or a load: play goes on
		state = newState == 2 ? 3 : newState;
		// The end state stops the canvas, which freezes the units, and lets onKeyReleased leave
		// the game.
		if (state == 4)
			canvas.running = false;
	}
	
	// the screen that follows the end of the game
	public void enterScreen(final int id) {
		nextScreen = id;
	}
	
	public void setMenu(final int newMode) {
		mode = newMode;
	}
	
	public void update() {
		// A pause request is handled first: the canvas stops and the pause list shows, and the map
		// does not advance in that call.
		if (pauseRequested) {
			pauseRequested = false;
			canvas.running = false;
			setScreen(14);
			return;
		}
		if (loadingPhase == 1) {
			loadingPhase = 0;
			map.message = null;
			state = 1;
		}
		if (eventTicks > 0)
			--eventTicks;
		// The map advances on every call that is not a pause.
		map.update();
	}
	
	public void draw(final Graphics g) {
		// the game is drawn at 128x128: the rest of a larger screen stays black
		g.setColor(0);
		g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		// Text 48 shows while loading, and text 0 before the map has units.
		if (loading || map.units == null) {
			drawText(g, getText(loading ? 48 : 0));
			return;
		}
		map.render(g);
		// With the status screen open, no text covers the map.
		if (map.menuOpen)
			return;
		// Only the first of these is drawn: the map's message, then the message or end text, then
		// the wait text, then a recent event.
		if (map.message != null)
			drawText(g, map.message);
		else if (state == 0 || state == 4)
			drawText(g, getText(map.messageId));
		else if (state == 1)
			drawText(g, getText(1));
		else if (eventTicks > 0)
			drawText(g, event);
	}
	
	// the text in a box across the middle of the screen, broken into lines at spaces
	private void drawText(final Graphics g, final String text) {
		final Font font = Font.getDefaultFont();
		final Vector lines = new Vector();
		int start = 0;
		int end = 0;
		while (end < text.length()) {
			// Each pass takes the next word: end is the space before it and next the space, or the
			// text's end, after it.
			int next = text.indexOf(' ', end+1);
			if (next < 0)
				next = text.length();
			// If the words from start through this one are wider than 120 pixels, the line breaks
			// at end. The check end > start keeps at least one word on each line, so a single word
			// wider than 120 pixels stays whole.
			if (end > start && font.stringWidth(text.substring(start, next)) > 120) {
				lines.addElement(text.substring(start, end));
				start = end+1;
			}
			end = next;
		}
		lines.addElement(text.substring(start));
		final int height = lines.size()*font.getHeight();
		// The box is centred on y 64, the middle of the 128-pixel area.
		final int top = 64-height/2;
		g.setColor(0);
		g.fillRect(0, top-2, 128, height+4);
		g.setColor(16777215);
		g.setFont(font);
		for (int i = 0; i < lines.size(); ++i)
			g.drawString((String)lines.elementAt(i), 64, top+i*font.getHeight(), 17);
	}
	
	public void onKeyPressed(final int key) {
		if (!keyLocked)
			keyCode = key;
	}
	
	// a key pressed after the end leaves it
	public void onKeyReleased(final int key) {
		// Only the release of the held key leaves the end state. keyCode is reset so the key is
		// not read again, and nextScreen falls back to the menu.
		if (state == 4 && keyCode == key) {
			keyCode = 65535;
			setScreen(nextScreen);
			nextScreen = 1;
		}
	}
	
	public void showEvent(final int bits) {
		// Bit 3 (value 8) chooses text 75, otherwise text 76; the event stays on screen for 10
		// updates.
		event = getText((bits&8) != 0 ? 75 : 76);
		eventTicks = 10;
	}
	
	public void playSounds(final int mask) {
		// Bit i of the mask plays sound i, so a mask of 2 plays sound 1 only; bits past the number
		// of sounds are ignored.
		for (int i = 0; i < sounds.sounds.length; ++i)
			if ((mask&1<<i) != 0)
				sounds.play(i);
	}
	
	public void playSound(final int id) {
		sounds.play(id);
	}
	
	// the experience and a check made from the name and the experience
	public static String encodeScore(final String name, final long experience) {
		final String signed = new StringBuffer().append(name).append('/').append(experience).toString();
		// For "Bea" and 77 the hash is taken of "Bea/77", and the code is "77-" followed by that
		// hash in hex.
		return new StringBuffer().append(experience).append('-').append(Integer.toHexString(signed.hashCode())).toString();
	}
	
	public int saveRecord(final byte[] data, final int slot) {
		try {
			// The store name is "IsoRPG" followed by the slot, so slot 2 gives "IsoRPG2", and the
			// store is created if it is missing. The first save adds a record, which RMS numbers
			// 1, and later saves overwrite record 1.
			final RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("IsoRPG").append(slot).toString(), true);
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
			return 1;
		} catch (Exception e) {
			// Any failure to open or write gives 0, and a success gives 1.
			return 0;
		}
	}
	
	public byte[] loadRecord(final int slot) {
		try {
			// Here a missing store is not created; it throws, and the method returns null.
			final RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("IsoRPG").append(slot).toString(), false);
			final byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Reads the whole resource again on each call.
	 */
	public String getString(final int index, final String name) {
		return readEntries(name)[index];
	}
	
	public static String getText(final int index) {
		return texts[index];
	}
	
	// the lines of a text resource
	private static String[] readEntries(final String name) {
		final Vector entries = new Vector();
		try {
			final InputStream in = IsoRPG.class.getResourceAsStream(new StringBuffer().append("/").append(name).toString());
			final InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			final StringBuffer line = new StringBuffer();
			int c;
			// Reads UTF-8 characters and ends a line at each \n. \r is dropped, so CRLF line ends
			// give the same lines.
			while ((c = reader.read()) != -1)
				if (c == '\n') {
					entries.addElement(line.toString());
					line.setLength(0);
				} else if (c != '\r')
					line.append((char)c);
			// The text after the last \n is added as well, so a trailing newline gives an empty
			// last entry; if an exception stops the reading, the lines already read are kept.
			entries.addElement(line.toString());
			reader.close();
		} catch (Exception e) {}
		final String[] result = new String[entries.size()];
		entries.copyInto(result);
		return result;
	}
	
	static int getMode(final IsoRPG game) {
		return game.mode;
	}
	
	/**
	 * Clearing this ends the loading text in draw.
	 */
	static void setLoading(final IsoRPG game, final boolean isLoading) {
		game.loading = isLoading;
	}
	
	static void setSelection(final IsoRPG game, final int index) {
		game.selection = index;
	}
	
	static void setHelpText(final IsoRPG game, final String text) {
		game.helpText.append(text);
	}
}
