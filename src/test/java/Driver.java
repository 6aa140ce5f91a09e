import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Before;

/** Runs a DCTotem in a headless MicroEmulator the way the MIDlet's loop does, one tick at a time. */
public abstract class Driver {

	/**
	 * The headless device is started once and shared by every test of the run.
	 */
	private static boolean deviceReady;

	DCTotem scene;
	Image screen;

	@Before
	public void startScene() {
		if (!deviceReady) {
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader" });
			deviceReady = true;
		}
		// Off-screen image the size of GameCanvas's 128 x 128 screen.
		screen = Image.createImage(128, 128);
		scene = new DCTotem();
	}

	void tick(int ms) {
		scene.tick(ms);
		scene.paint(screen.getGraphics());
	}

	/** Ticks until the scene has finished every node change asked for. */
	void settle() {
		// At least two ticks, then until nothing loads and no node change waits; 200 ticks of 80
		// ms caps it at 16 s of game time.
		for (int i = 0; i < 200 && (i < 2 || (Boolean) get(scene, "loading") || (Integer) get(scene, "nextNode") != -1); ++i) {
			tick(80);
		}
	}

	void press(int key) {
		scene.keyPressed(key);
		settle();
		// Settling between press and release lets the scene handle the press first.
		scene.keyReleased(key);
		settle();
	}

	void pressAll(int... keys) {
		for (int i = 0; i < keys.length; ++i) {
			press(keys[i]);
		}
	}

	/** From the start to the main menu, answering the sound prompt with fire (Yes) or down and fire (No). */
	void toMainMenu(boolean sound) {
		settle();
		tick(3100);
		settle();
		tick(3100);
		settle();
		if (!sound) {
			press(-2);
		}
		press(-5);
	}

	int node() {
		return (Integer) get(scene, "currentNode");
	}

	OptionMenu menu() {
		return (OptionMenu) get(scene, "currentMenu");
	}

	GameCanvas game() {
		return OptionMenu.game;
	}

	Object board(String field) {
		return get(get(scene, "board"), field);
	}

	int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	static Object get(Object owner, String field) {
		try {
			// getDeclaredField finds only fields declared by the object's own class, not inherited
			// ones.
			Field f = owner.getClass().getDeclaredField(field);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}
}
