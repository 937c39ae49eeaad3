/*
 * Plays bundled sound resources through MMAPI Players, one player slot for each row of the sounds
 * table. The constructor loads the rows marked for preloading. play finds a row by id, stops
 * lower-priority rows and starts the sound directly or through SoundThread. Only one slot is
 * tracked as playing, and while that player is STARTED no other sound starts. The static helpers
 * give SoundThread the row index and the private load and start methods.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundManager {
	/**
	 * Parallel to the sounds rows; a slot stays null until load creates a player for it.
	 */
	Object[] players;
	
	/**
	 * Slot last started; startPlayer refuses to start another sound while this player is STARTED.
	 */
	private int playingIndex;
	
	/**
	 * Row found by the latest play call, which SoundThread reads through getIndex.
	 */
	private int index;
	
	// columns: id, file number, preload, keep player, format, loops, -, own thread, priority
	public byte[][] sounds = { {
		(byte)0, (byte)0, (byte)1, (byte)1, (byte)6, (byte)0, (byte)0, (byte)0, (byte)0
	}
	, { (byte)1, (byte)1, (byte)1, (byte)1, (byte)6, (byte)0, (byte)0, (byte)0, (byte)0
	}, { (byte)2, (byte)2, (byte)1, (byte)1, (byte)6, (byte)0, (byte)0, (byte)0, (byte)0
	}, { (byte)3, (byte)3, (byte)1, (byte)1, (byte)6, (byte)0, (byte)0, (byte)0, (byte)2
	}, { (byte)4, (byte)4, (byte)1, (byte)1, (byte)6, (byte)0, (byte)0, (byte)0, (byte)0
	}, { (byte)5, (byte)5, (byte)1, (byte)1, (byte)6, (byte)0, (byte)0, (byte)0, (byte)0
	}, { (byte)6, (byte)6, (byte)1, (byte)1, (byte)6, (byte)0, (byte)0, (byte)0, (byte)0
	}, { (byte)7, (byte)7, (byte)1, (byte)1, (byte)6, (byte)0, (byte)0, (byte)0, (byte)1
	}, { (byte)8, (byte)8, (byte)1, (byte)1, (byte)6, (byte)0, (byte)0, (byte)0, (byte)1
	} };
	
	public void play(final int id) {
		if (IsoRPG.soundEnabled[0]) {
			index = this.findIndex(id);
			if (index < 0)
				return;
			// stop takes an id, and i works as one because each row's id equals its position in
			// the table.
			for (int i = 0; i < players.length; ++i) {
				// Column 8 is priority: playing row 3 (priority 2) stops all rows with priority 0
				// or 1, while equal priorities are left alone.
				if (sounds[i][8] < sounds[index][8])
					this.stop(i);
			}
			if (sounds[index][7] == 1) {
				new SoundThread(this).start();
			} else {
				// Preloaded rows already hold a player; other rows are loaded just before
				// starting.
				if (sounds[index][2] == 1)
					this.startPlayer(index);
				else {
					this.load(index);
					this.startPlayer(index);
				}
			}
		}
	}
	
	public void stop(final int id) {
		final int slot = this.findIndex(id);
		if (slot < 0)
			return;
		this.stopPlayer(slot);
	}
	
	private void stopPlayer(final int i) {
		// Only format codes 6, 7 and 9 ever get a player, so other codes have nothing to stop.
		switch (sounds[i][4]) {
		case 6:
		case 7:
		case 9:
			if (players[i] != null) {
				final Player player = (Player)players[i];
				try {
					player.stop();
					// Rewinds so that the next start plays from the beginning.
					player.setMediaTime(0);
				} catch (Exception e) {}
			}
			break;
		default:
			break;
		}
	}
	
	private void load(final int slot) {
		if (players[slot] == null) {
			String extension = null;
			String mimeType = null;
			// The format code selects the file extension and MIME type; any other code leaves both
			// null, so nothing is loaded.
			switch (sounds[slot][4]) {
			case 6:
				extension = ".mid";
				mimeType = "audio/midi";
				break;
			case 7:
				extension = ".iml";
				mimeType = "audio/imelody";
				break;
			case 9:
				extension = ".amr";
				mimeType = "audio/amr";
			}
			if (players[slot] == null && extension != null && mimeType != null) {
				// The path is "/sounds/" plus the file number and extension, for example
				// "/sounds/3.mid" for file 3 in format 6.
				final InputStream stream = this.getClass().getResourceAsStream(new StringBuffer().append("/sounds/").append(sounds[slot][1]).append(extension).toString());
				try {
					players[slot] = Manager.createPlayer(stream, mimeType);
					// Prefetching moves the player to PREFETCHED, the only state startPlayer will
					// start from.
					if (players[slot] != null) ((Player)players[slot]).prefetch();
				} catch (Exception e) {}
			}
		}
	}
	
	private void startPlayer(final int slot) {
		switch (sounds[slot][4]) {
		case 6:
		case 7:
		case 9:
			if (players[slot] != null) {
				final Player player = (Player)players[slot];
				// A player that is already running is STARTED rather than PREFETCHED, so it must
				// be stopped before it can replay.
				if (player.getState() == Player.PREFETCHED && (players[playingIndex] == null || ((Player)players[playingIndex]).getState() != Player.STARTED)) {
					// Column 5 gives extra repeats: a negative value loops forever, and 0 plays
					// once (loop count 1).
					if (sounds[slot][5] < 0)
						player.setLoopCount(-1);
					else
						player.setLoopCount(sounds[slot][5]+1);
					try {
						try {
							player.setMediaTime(0);
						} catch (Exception e) {}
						player.start();
						playingIndex = slot;
					} catch (Exception e) {}
					// When column 3 is 0, the reference is dropped after starting, so the next
					// play must load the sound again.
					if (sounds[slot][3] == 0) players[slot] = null;
				}
			}
		default:
			break;
		}
	}
	
	private int findIndex(final int id) {
		for (int i = 0; i < sounds.length; ++i) {
			// Returns the first row with a matching id; -1 tells callers to do nothing.
			if (sounds[i][0] == id) return i;
		}
		return -1;
	}
	
	public SoundManager() {
		players = new Object[sounds.length];
		for (int i = 0; i < sounds.length; i++) {
			if (sounds[i][2] == 1)
				this.load(i);
		}
	}

	static int getIndex(SoundManager sm) {
		return sm.index;
	}
	
	static void startAt(SoundManager sm, int index) {
		sm.startPlayer(index);
	}
	
	static void loadAt(SoundManager sm, int index) {
		sm.load(index);
	}
}
