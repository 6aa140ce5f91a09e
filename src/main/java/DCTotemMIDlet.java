import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Starts the game: shows the scene full-screen and runs its loop. */
public class DCTotemMIDlet extends MIDlet {

	private DCTotem scene;

	protected void startApp() {
		// startApp runs again when the MIDlet resumes; the scene is made once.
		if (scene == null) {
			scene = new DCTotem();
			scene.setFullScreenMode(true);
			Display.getDisplay(this).setCurrent(scene);
			// The loop runs on its own thread, so startApp returns at once.
			new Thread(scene).start();
		}
	}

	/** MicroEmulator pauses a MIDlet (its window minimised) without hiding the canvas, so the pause is handed on here. */
	protected void pauseApp() {
		// Action 0 is the same call hideNotify makes.
		scene.onAction(0);
	}

	protected void destroyApp(boolean unconditional) {
	}
}
