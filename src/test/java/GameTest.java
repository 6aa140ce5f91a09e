/*
 * Plays levels through the real menus and checks scoring, unlocking, the menu a level returns to,
 * pause and quit, the loading screen and resetting progress. A level is six key presses checked
 * against the game's private digit, then fire to leave its score screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameTest extends Driver {

	/** From the main menu, into the level menu of the game selected there. */
	private void toLevels(int gameDown) {
		press(-5);
		for (int i = 0; i < gameDown; ++i) {
			press(-2);
		}
		press(-5);
	}

	/** Plays the selected level with this many right keys, then waits for the menu it goes back to. */
	private void play(int right) {
		press(-5);
		assertEquals(43, node());
		for (int round = 0; round < 6; ++round) {
			int digit = (Integer) get(game(), "digit");
			// A wrong key is the next digit round the ten, so it can never match.
			press(48 + (round < right ? digit : (digit + 1) % 10));
		}
		// Fire leaves the score screen before its 2000 ms run out; that keeps the score and picks
		// the menu to return to.
		press(-5);
	}

	@Test
	public void rightDigitsScoreAndTheLevelMenuReturnsWithTheNextLevelSelected() {
		toMainMenu(false);
		toLevels(0);
		play(6);
		assertEquals(15, node());
		assertEquals(1, menu().selectedIndex);
		assertEquals(6, game().values[0]);
		assertEquals("6/6", OptionMenu.itemTexts[0]);
		assertEquals(1, game().menuStates[0]);
	}

	@Test
	public void twoRightKeepsTheNextLevelLockedAndThreeOpensIt() {
		toMainMenu(false);
		toLevels(0);
		play(2);
		assertEquals(0, menu().selectedIndex);
		assertEquals(0, game().menuStates[0]);
		assertEquals(2, game().values[0]);
		play(3);
		assertEquals(1, menu().selectedIndex);
		assertEquals(1, game().menuStates[0]);
		assertEquals(3, game().values[0]);
	}

	@Test
	public void aWrongKeyOrTheTimeRunningOutScoresNothing() {
		toMainMenu(false);
		toLevels(0);
		press(-5);
		int digit = (Integer) get(game(), "digit");
		press(48 + (digit + 1) % 10);
		assertEquals(2, get(game(), "round"));
		// Game 0, level 0 gives a round time of 3000 - 200 * 0 - 100 * 0 = 3000 ms, so 3100 ms
		// runs it out and moves on a round without scoring.
		tick(3100);
		assertEquals(3, get(game(), "round"));
		assertEquals(0, get(game(), "score"));
	}

	@Test
	public void passingTheFifthLevelOpensTheNextGameAndTheGamesMenuSelectsIt() {
		toMainMenu(false);
		toLevels(0);
		for (int level = 0; level < 5; ++level) {
			play(6);
		}
		// Passing level 4 of game 0 moves the selection to game 1, raises its entry from -1 to 0
		// and asks for the games menu, node 14.
		assertEquals(14, node());
		assertEquals(1, menu().selectedIndex);
		assertEquals(0, game().menuStates[1]);
	}

	@Test
	public void passingTheLastGameShowsTheAllDoneDialog() {
		toMainMenu(false);
		for (int i = 0; i < 9; ++i) {
			// Nine runs of the secret sequence each open the next locked game, leaving all ten
			// open; the 6100 ms tick then runs out the help box it shows.
			pressAll(56, 54, 56, 51, 54, 48);
		}
		tick(6100);
		toLevels(0);
		assertEquals(16, node());
		for (int level = 0; level < 5; ++level) {
			play(3);
		}
		// The game counts as the last only at index 9; a score of 3 is enough to pass each of its
		// levels.
		assertEquals(29, node());
		press(-5);
		assertEquals(14, node());
	}

	@Test
	public void pauseContinuesTheSameRoundAndQuitDoesNotCountTheLevel() {
		toMainMenu(false);
		toLevels(0);
		press(-5);
		press(48 + (Integer) get(game(), "digit"));
		// The right soft key reaches the game as key 5, which asks for the pause menu, node 9.
		press(-7);
		assertEquals(9, node());
		press(-5);
		assertEquals(43, node());
		assertEquals(2, get(game(), "round"));
		assertEquals(1, get(game(), "score"));
		// Hiding the canvas opens the pause menu as well.
		scene.hideNotify();
		settle();
		assertEquals(9, node());
		press(-7);
		assertEquals(43, node());
		press(-7);
		pressAll(-1, -5);
		// Quitting ends the level without keeping its score or opening the next level.
		assertEquals(15, node());
		assertEquals(0, game().values[0]);
		assertEquals(0, game().menuStates[0]);
	}

	@Test
	public void leavingTheGameShowsTheBlueLoadingBar() {
		toMainMenu(false);
		toLevels(0);
		play(6);
		assertEquals(15, node());
		press(-5);
		for (int round = 0; round < 6; ++round) {
			press(48);
		}
		// The key is only pressed, with no settling, so the ticks stop on the loading screen: blue
		// background, and the bar's white left edge drawn over rows 128 / 2 - 4 = 60 to 67.
		scene.keyPressed(-5);
		tick(80);
		tick(80);
		assertEquals(0x4F51E8, pixel(0, 0));
		assertEquals(0xFFFFFF, pixel(0, 64));
	}

	@Test
	public void resetProgressLocksEveryGameButTheFirstAndClearsTheScores() {
		toMainMenu(false);
		pressAll(56, 54, 56, 51, 54, 48, -1, -1);
		toLevels(0);
		play(6);
		// Two backs reach the main menu; down and fire open the options, down and fire the reset
		// prompt, and fire answers it, back at node 3.
		pressAll(-7, -7, -2, -5, -2, -5, -5);
		assertEquals(3, node());
		assertEquals(0, game().values[0]);
		assertEquals(-1, game().menuStates[1]);
		assertEquals(0, game().menuStates[0]);
	}
}
