/**
 * Drives the GameCanvas. When flag bit 12 is set, it loops while running, updating and repainting
 * only while visible, then sleeping out the rest of the interval: a 200 ms interval with 70 ms of
 * work sleeps 130 ms. Otherwise it waits until the timeout passes or keyReleased notifies it, then
 * calls setFlag with bit 10 added.
 */
public class RepaintThread extends Thread {
	private final GameCanvas owner;
	
	public void run() {
		if ((GameCanvas.getFlags(owner)&1<<12) != 0)
			do {
				GameCanvas.setLastTime(owner, System.currentTimeMillis());
				if (owner.visible) {
					GameCanvas.getGame(owner).update();
					owner.repaint();
					// Forces the paint to finish before the elapsed time is measured, so the
					// drawing time counts against the interval.
					owner.serviceRepaints();
				}
				final long elapsed = System.currentTimeMillis()-GameCanvas.getLastTime(owner);
				if (elapsed < GameCanvas.getInterval(owner))
					try {
						this.sleep(GameCanvas.getInterval(owner)-elapsed);
					} catch (final InterruptedException ex) {}
			} while (owner.running);
		else {
			synchronized (this) {
				try {
					// A timeout of 0 waits until notified, as Object.wait defines.
					this.wait(GameCanvas.getTimeout(owner));
				} catch (Exception e) {}
			}
			GameCanvas.getGame(owner).setFlag(GameCanvas.getFlags(owner)|1<<10, false);
		}
	}
	
	public RepaintThread(final GameCanvas canvas) {
		owner = canvas;
	}
}
