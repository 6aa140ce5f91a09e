import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

	@Test
	public void theMidletShowsTheSceneFullScreenAndItsLoopLoadsTheFirstScreens() throws Exception {
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "DCTotemMIDlet" });
		Displayable shown = null;
		int node = -1;
		// The splash lasts 3 s, then the loop enters the text screen 44.
		for (int i = 0; i < 150 && node != 44; ++i) {
			Thread.sleep(100);
			shown = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
			if (shown instanceof DCTotem) {
				node = (Integer) Driver.get(shown, "currentNode");
			}
		}
		assertTrue(shown instanceof DCTotem);
		assertEquals(44, node);
		assertEquals(128, OptionMenu.game.width);
	}
}
