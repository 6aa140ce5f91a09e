/*
 * Steps through the menu screens one at a time: the splash and text screens, the sound prompt, the
 * options and the reset prompt, help pages and scrolling, the secret key sequence, locked games,
 * the level menu and empty menu data. Each test gets to its screen by key presses and checks node
 * numbers and menu fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends Driver {

	@Test
	public void splashAndTextScreensWaitThreeSecondsOrFire() {
		settle();
		assertEquals(36, node());
		tick(2500);
		// Key 49 is not fire, so the splash stays; the press's two settles add at least 320 ms,
		// and the 200 ms tick below takes the total to at least 3020 ms, past three seconds.
		press(49);
		assertEquals(36, node());
		tick(200);
		settle();
		assertEquals(44, node());
		press(-5);
		assertEquals(6, node());
	}

	@Test
	public void answeringYesPlaysTheTuneFromTheMainMenuOn() {
		toMainMenu(true);
		assertEquals(0, node());
		// After Yes the same command is still recorded once the games menu is entered, while No
		// leaves -1.
		assertEquals(65539, GameScreen.lastCommand);
		press(-5);
		assertEquals(65539, GameScreen.lastCommand);
	}

	@Test
	public void answeringNoLeavesTheTuneOff() {
		toMainMenu(false);
		assertEquals(0, node());
		assertEquals(-1, GameScreen.lastCommand);
	}

	@Test
	public void optionsTurnTheSoundAndShowItAgainAndAskBeforeAReset() {
		toMainMenu(false);
		pressAll(-2, -5);
		assertEquals(3, node());
		assertEquals(0, menu().optionIndex[0]);
		// The right arrow turns the sound on and the left one off, and entering the options again
		// shows the setting it was left at.
		press(-4);
		assertEquals(Boolean.TRUE, board("soundOn"));
		pressAll(-7, -5);
		assertEquals(3, node());
		assertEquals(1, menu().optionIndex[0]);
		press(-3);
		assertEquals(Boolean.FALSE, board("soundOn"));
		pressAll(-2, -5);
		// Down and fire open the reset prompt, node 11, and down and fire there go back to the
		// options.
		assertEquals(11, node());
		pressAll(-2, -5);
		assertEquals(3, node());
	}

	@Test
	public void helpTurnsItsThirtyPagesBothWaysAndScrollsALongPage() {
		toMainMenu(false);
		pressAll(-1, -5);
		assertEquals(28, node());
		assertEquals(0, OptionMenu.currentPage);
		press(-2);
		assertTrue(menu().scrollOffset > 0);
		// Left from the first page wraps to page 29 and scrolls back to the top; right twice then
		// reaches page 1.
		press(-3);
		assertEquals(29, OptionMenu.currentPage);
		assertEquals(0, menu().scrollOffset);
		pressAll(-4, -4);
		assertEquals(1, OptionMenu.currentPage);
		pressAll(-2, -2);
		assertTrue(menu().scrollOffset > 0);
		assertTrue(menu().scrollOffset < (Integer) Driver.get(menu(), "contentHeight"));
		press(-1);
		assertEquals(0, menu().scrollOffset);
		press(-7);
		assertEquals(0, node());
		// A level in between rebuilds the help while page 2 is current; it opens on page 1 again.
		pressAll(-2, -5, -5, -5, -7, -1, -5, -7, -7, -1, -5);
		assertEquals(28, node());
		assertEquals(0, OptionMenu.currentPage);
		pressAll(-2, -2);
		assertTrue(menu().scrollOffset > (Integer) Driver.get(menu(), "pageHeight"));
	}

	@Test
	public void secretSequenceShowsTheHelpBoxForSixSecondsAndOpensTheNextGame() {
		toMainMenu(false);
		// The first five keys of the sequence show nothing; the sixth starts the help timer above
		// 5000 ms and opens only game 1.
		pressAll(56, 54, 56, 51, 54);
		assertEquals(0, ((Integer) board("helpTimer")).intValue());
		press(48);
		assertTrue((Integer) board("helpTimer") > 5000);
		assertEquals(0, game().menuStates[1]);
		assertEquals(-1, game().menuStates[2]);
		// 80 ticks of 80 ms make 6400 ms, enough to run the timer out.
		for (int i = 0; i < 80; ++i) {
			tick(80);
		}
		assertTrue((Integer) board("helpTimer") <= 0);
	}

	@Test
	public void aLockedGameOpensTheLockedDialogWhichFireOrEitherSoftKeyCloses() {
		toMainMenu(false);
		press(-5);
		assertEquals(14, node());
		int[] closers = { -5, -6, -7 };
		for (int i = 0; i < closers.length; ++i) {
			pressAll(-2, -5);
			assertEquals(25, node());
			press(closers[i]);
			assertEquals(14, node());
			// Up moves back to the open first game before the next pass of the loop.
			press(-1);
		}
	}

	@Test
	public void anOpenGameShowsItsFiveLevelsWithTheHighestOpenOneSelected() {
		toMainMenu(false);
		game().menuStates[0] = 2;
		game().values[1] = 4;
		pressAll(-5, -5);
		assertEquals(15, node());
		assertEquals("Game 1", ((String[]) Driver.get(menu(), "titleLines"))[0]);
		// The title is painted one row and one arrow above the first row: whole, under the header.
		int titleY = (Integer) Driver.get(menu(), "contentY") - ((int[]) Driver.get(menu(), "itemBounds"))[3] - OptionMenu.upArrow.getHeight();
		assertTrue(titleY >= (Integer) Driver.get(menu(), "headerHeight"));
		assertEquals("Levels", ((String[]) Driver.get(menu(), "headerLines"))[0]);
		assertEquals(2, menu().selectedIndex);
		// Scores are kept at game * 10 + level, so values[1] is game 0, level 1, shown as "4/6".
		assertEquals("4/6", OptionMenu.itemTexts[1]);
		pressAll(-2, -2, -2);
		// Three downs from level 2 go to 3, 4 and wrap to 0; up then picks level 4, still locked,
		// and fire opens node 27.
		assertEquals(0, menu().selectedIndex);
		pressAll(-1, -5);
		assertEquals(27, node());
		press(-7);
		assertEquals(15, node());
	}

	@Test
	public void noneBytesAndMissingTextsLeaveEventsAndLabelsEmpty() {
		toMainMenu(false);
		assertFalse(menu().hasHeader);
		// The empty event list reads null, while the pair data and item states read -1.
		assertNull(((int[][]) Driver.get(scene, "menuEvents"))[0]);
		assertEquals(-1, ((int[][]) Driver.get(scene, "pairData"))[0][0]);
		assertEquals(-1, ((int[]) Driver.get(menu(), "itemStates"))[0]);
	}
}
