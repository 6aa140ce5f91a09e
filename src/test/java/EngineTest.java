/*
 * Drives a fresh DCTotem through Driver in each test and checks start-up painting, moving over a
 * menu with arrow, digit and soft keys, the text table and sprite frame timing, reading private
 * fields by reflection and painted pixels from the screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EngineTest extends Driver {

	@Test
	public void startUpPaintsTheLoadingBarThroughSixStepsThenShowsTheSplash() {
		int last = -1;
		for (int step = 0; step < 7; ++step) {
			tick(80);
			int width = 0;
			// Counts the run of bar-coloured pixels going right from x 33 on row 65; that width
			// must never shrink from one tick to the next.
			while (pixel(33 + width, 65) == 0xCC6600) {
				width++;
			}
			assertTrue(width >= last);
			last = width;
		}
		assertTrue(last > 40);
		settle();
		assertEquals(36, node());
	}

	@Test
	public void aScreenInAMenuGroupLoadsTheGroupAndThenItsOwnText() {
		settle();
		((int[]) get(scene, "nodeIds"))[44] = 0;
		tick(3100);
		settle();
		assertEquals(44, node());
		assertEquals(Assets.getText(41), board("message"));
	}

	@Test
	public void softKeysSelectAndGoBackAndArrowsOrDigitKeysMoveOverTheShownItemsOnly() {
		toMainMenu(true);
		assertEquals(0, node());
		assertEquals(1, menu().selectedIndex);
		press(-2);
		assertEquals(3, menu().selectedIndex);
		press(56);
		// Keypad 8 moves down like the down arrow, so the cursor goes 1, 3, 7 and then wraps back
		// to 1.
		assertEquals(7, menu().selectedIndex);
		press(-2);
		assertEquals(1, menu().selectedIndex);
		press(-1);
		press(-1);
		// Up twice from item 1 goes to 7 and then 3, so the left soft key enters node 3.
		press(-6);
		assertEquals(3, node());
		press(-7);
		assertEquals(0, node());
	}

	@Test
	public void backOnTheMainMenuStaysAndLeavesTheBackStackWorking() {
		toMainMenu(true);
		press(-7);
		assertEquals(0, node());
		press(-5);
		assertEquals(14, node());
		press(-7);
		assertEquals(0, node());
	}

	@Test
	public void textTableAnswersNullForUnknownAndNegativeIds() {
		assertEquals("Game 1", Assets.getText(57));
		assertNull(Assets.getText(-1));
		assertNull(Assets.getText(9999));
	}

	@Test
	public void spriteAnimationPlaysOnceOrLoops() {
		short[] twoFrames = { 7, 4, 3, 2, 100, 9, 6, 4, 3, 100 };
		Sprite sprite = new Sprite(new short[][] { twoFrames }, true);
		sprite.setFrame(0, 1, true);
		// Each frame lasts 100 ms: 150 ms leaves frame 1 with 50 ms spare, and 60 more makes 110,
		// which ends the only loop and stays on frame 1, height 6.
		sprite.update(150);
		assertEquals(6, sprite.getHeight());
		assertFalse(sprite.isDone());
		sprite.update(60);
		assertTrue(sprite.isDone());
		assertEquals(6, sprite.getHeight());
		sprite.setFrame(0, -1, true);
		// Looping for ever, 1000 ms is ten whole frames, which ends back on frame 0, height 4.
		sprite.update(1000);
		assertFalse(sprite.isDone());
		assertEquals(4, sprite.getHeight());
	}
}
