/*
 * Hosts the game on a full-screen canvas and hands painting and key events to the IsoRPG owner.
 * Bit 12 of flags picks between two modes. When it is set, keys go to the game and RepaintThread
 * runs a timed update and repaint loop. When it is clear, a key release replaces the flags and
 * wakes the waiting RepaintThread. The static accessors give RepaintThread the private fields it
 * reads.
 */
import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCn {
	private long lastTime;
	
	private int interval = 200;
	
	private RepaintThread repaintThread;
	
	private IsoRPG game;
	
	private int timeout;
	
	private int flags;
	
	public boolean running;
	
	public boolean visible;
	
	public void setInterval(int newInterval) {
		interval = newInterval;
	}
	
	/**
	 * keyReleased synchronizes on repaintThread when bit 12 is clear, so this must have run before
	 * any key is released in that mode.
	 */
	public void startRepaint(boolean isRunning, boolean isVisible) {
		running = isRunning;
		visible = isVisible;
		repaintThread = new RepaintThread(this);
		repaintThread.start();
	}
	
	public void paint(final Graphics graphics) {
		game.draw(graphics);
	}
	
	protected void keyPressed(final int keyCode) {
		// Keys reach the game only in the bit-12 mode; otherwise presses are ignored.
		if ((flags&1<<12) != 0)
			game.onKeyPressed(keyCode);
	}
	
	protected void keyRepeated(final int keyCode) {
		if ((flags&1<<12) != 0)
			game.onKeyPressed(keyCode);
	}
	
	protected void keyReleased(final int keyCode) {
		if ((flags&1<<12) != 0)
			game.onKeyReleased(keyCode);
		else {
			// Overwrites every flag with bit 2 alone (value 4), clearing bit 12, before waking the
			// thread that waits on repaintThread.
			flags = 1<<2;
			synchronized (repaintThread) {
				repaintThread.notifyAll();
			}
		}
	}
	
	public void hideNotify() {
		visible = false;
		// In modes 1 and 5, hiding asks for a pause, and in other modes it opens the map menu; a
		// positive delay instead uses up one step and skips both.
		if (game.mode == 1 || game.mode == 5)
			if (game.delay <= 0)
				game.pauseRequested = true;
			else
				--game.delay;
		else if (game.delay <= 0)
			game.map.menuOpen = true;
		else
			--game.delay;
	}
	
	public void showNotify() {
		// The screen may have been covered, so the map is marked for a full redraw.
		game.map.needsRedraw = true;
		visible = true;
	}
	
	public GameCanvas(final IsoRPG owner, final int timeout, final int canvasFlags) {
		game = owner;
		this.timeout = timeout;
		flags = canvasFlags;
	}
	
	static int getFlags(GameCanvas canvas) {
		return canvas.flags;
	}
	
	static long setLastTime(GameCanvas canvas, long time) {
		canvas.lastTime = time;
		return time;
	}
	
	static IsoRPG getGame(GameCanvas canvas) {
		return canvas.game;
	}
	
	static long getLastTime(GameCanvas canvas) {
		return canvas.lastTime;
	}
	
	static int getInterval(GameCanvas canvas) {
		return canvas.interval;
	}
	
	static int getTimeout(GameCanvas canvas) {
		return canvas.timeout;
	}
}
