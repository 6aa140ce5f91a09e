import javax.microedition.lcdui.Canvas;

/**
 * The game's canvas and loop. The loop thread ticks the scene with the time since the last
 * tick and repaints it; keys are handed on as press 0 and release 3, the soft keys as 1 (left)
 * and 5 (right), and the canvas being hidden (the MIDlet paused) as action 0.
 */
public abstract class Scene extends Canvas implements Runnable {

	static OptionMenu menu;

	protected Scene() {
		Assets.canvas = this;
	}

	public abstract void tick(int interval);

	public abstract void onKey(int id, int value);

	public abstract void onAction(int id);

	public void run() {
		long last = System.currentTimeMillis();
		while (true) {
			long now = System.currentTimeMillis();
			// The interval is the real time since the last tick.
			tick((int) (now - last));
			last = now;
			repaint();
			// Waits for the paint, so a tick never runs while the scene paints.
			serviceRepaints();
		}
	}

	protected void keyPressed(int keyCode) {
		keyCode = toKey(keyCode);
		// The state is set before onKey so onKey can clear it and the release is then skipped.
		Assets.setKeyState(keyCode, 1);
		onKey(keyCode, 0);
	}

	protected void keyReleased(int keyCode) {
		keyCode = toKey(keyCode);
		// A key whose state was cleared since its press (OptionMenu.deselect) is not released.
		if (Assets.getKeyValue(keyCode) != 0) {
			onKey(keyCode, 3);
			// Cleared after onKey, which still sees the key as held.
			Assets.setKeyState(keyCode, 0);
		}
	}

	protected void hideNotify() {
		onAction(0);
	}

	private static int toKey(int keyCode) {
		switch (keyCode) {
		case -6:
			return 1;
		case -7:
			return 5;
		}
		return keyCode;
	}
}
