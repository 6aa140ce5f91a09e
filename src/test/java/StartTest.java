import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

	private DCTotem scene;

	/** Waits for the MIDlet's own loop to reach a node; returns the node it is on. */
	private int await(int node) throws InterruptedException {
		int now = -1;
		// Polls every 100 ms for up to 10 s.
		for (int i = 0; i < 100 && now != node; ++i) {
			Thread.sleep(100);
			now = (Integer) Driver.get(scene, "currentNode");
		}
		return now;
	}

	private void press(int key, int next) throws InterruptedException {
		// The loop finishes entering a node in the ticks after it is current.
		Thread.sleep(300);
		scene.keyPressed(key);
		scene.keyReleased(key);
		assertEquals(next, await(next));
	}

	@Test
	public void theMidletRunsTheSceneFullScreenAndPausingItInPlayOpensThePauseMenu() throws Exception {
		// A 128 x 128 device, so a full-screen canvas is the whole screen.
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "128", "128", "DCTotemMIDlet" });
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		// Waits up to 5 s for the MIDlet to show its canvas.
		for (int i = 0; i < 50 && scene == null; ++i) {
			Thread.sleep(100);
			if (Display.getDisplay(midlet).getCurrent() instanceof DCTotem) {
				scene = (DCTotem) Display.getDisplay(midlet).getCurrent();
			}
		}
		assertTrue(scene.getHeight() == 128 && scene.getWidth() == 128);
		// The splash lasts 3 s, then the loop enters the text screen 44.
		assertEquals(44, await(44));
		press(-5, 6);
		press(-5, 0);
		press(-5, 14);
		press(-5, 15);
		press(-5, 43);
		// startApp after the pause makes no new scene; the pause has opened the pause menu, 9.
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		assertEquals(9, await(9));
	}
}
