/**
 * Loads and then starts one sound, the manager's current index, on a thread of its own.
 */
public class SoundThread extends Thread {
	private final SoundManager manager;
	
	public void run() {
		final int index = SoundManager.getIndex(manager);
		SoundManager.loadAt(manager, index);
		SoundManager.startAt(manager, index);
	}
	
	public SoundThread(final SoundManager owner) {
		manager = owner;
	}
}
