import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game: ten games of five levels. A level is six rounds; each round shows a digit and the
 * player presses that digit key before the round time runs out. A level scored 3 or more opens
 * the next one, and passing the last level of a game opens the next game.
 */
public final class GameCanvas {

	/** stateCode while no menu change is asked for. */
	static final int STATE_READY = -1;
	/** stateCode for the games menu, after a game was opened. */
	static final int STATE_OPTION_A = 2;
	/** stateCode for the dialog after the last game. */
	static final int STATE_OPTION_B = 3;

	/**
	 * Both differ from 0, the state cancel, clear and finish leave.
	 */
	private static final int PLAYING = 20;
	private static final int SCORE = 21;
	private static final int ROUNDS = 6;

	static GameCanvas instance;

	int width = 128;
	int height = 128;
	/** PLAYING while a level runs, SCORE while its score shows. */
	int state;
	/** The menu to go to: STATE_READY, 0 the level menu, 1 the level menu after quitting, 2, 3. */
	int stateCode = STATE_READY;
	/**
	 * The game index, 0 to 9.
	 */
	int slot;
	int level;
	/** The level to select when the level menu returns. */
	int timer;
	/** Best score per game * 10 + level. */
	int[] values = new int[100];
	/** The highest open level per game, -1 while the game is locked. */
	int[] menuStates = new int[10];
	boolean pendingLoad;
	boolean pendingApply;
	boolean pendingSelect;
	boolean resultReady;
	boolean counterSet;
	int delay;
	int progress;
	int menuCursor;
	Image splashImage;
	/** The loading bar: barFill px filled of barWidth px. */
	int barFill;
	int barWidth;
	private boolean flag;

	private final Random random = new Random();
	private int round;
	private int score;
	private int digit;
	private int roundTime;
	private int timeLeft;
	private boolean pauseAsked;

	void init() {
		OptionMenu.game = this;
		instance = this;
		restart();
	}

	/** Locks every game but the first and clears the scores. */
	void restart() {
		for (int i = 0; i < values.length; ++i) {
			values[i] = 0;
		}
		for (int i = 0; i < menuStates.length; ++i) {
			menuStates[i] = -1;
		}
		menuStates[0] = 0;
	}

	/** Opens the next locked game. */
	void advance() {
		// Games open in order, so the first locked one is the next; with every game open nothing
		// changes.
		for (int i = 0; i < menuStates.length; ++i) {
			if (menuStates[i] == -1) {
				menuStates[i] = 0;
				return;
			}
		}
	}

	void select(int game) {
		slot = game;
	}

	/** Shows the highest open level of the selected game. */
	void step() {
		level = menuStates[slot];
	}

	void update(int level) {
		this.level = level;
	}

	/** Starts the level at the given round. */
	void adjust(int first) {
		state = PLAYING;
		score = 0;
		// nextRound adds one, so adjust(1) starts at round 1; rounds count 1 to 6.
		round = first - 1;
		nextRound();
	}

	/** Ends the level without counting it. */
	void cancel() {
		state = 0;
		stateCode = 1;
		pendingApply = true;
	}

	void clear() {
		state = 0;
	}

	void refresh() {
		barFill = 0;
	}

	void setFlag(boolean on) {
		flag = on;
	}

	void applyFlag(boolean on, Object value) {
		flag = on;
	}

	int randomStep() {
		return random.nextInt(10);
	}

	/** Returns 1 when the player asks for the pause menu, else 0. */
	int tick(int ms) {
		// A pause request comes back before any time is taken off, so the round keeps its time.
		if (pauseAsked) {
			pauseAsked = false;
			return 1;
		}
		if (state == PLAYING || state == SCORE) {
			timeLeft -= ms;
			// A round ends only when more than its time has passed; a round that runs out scores
			// nothing.
			if (timeLeft < 0) {
				if (state == PLAYING) {
					nextRound();
				} else {
					finish();
				}
			}
		}
		return 0;
	}

	void handleKey(int key, int param) {
		// Only a press (0) counts; the release (3) is ignored.
		if (param != 0) {
			return;
		}
		if (state == PLAYING) {
			// 5 is the right soft key as Scene hands it on.
			if (key == 5) {
				pauseAsked = true;
			} else if (key >= 48 && key <= 57) {
				if (key - 48 == digit) {
					score++;
				}
				nextRound();
			}
		} else if (state == SCORE && Assets.getKeyType(key) == 53) {
			finish();
		}
	}

	private void nextRound() {
		// After round 6 the score shows for 2 s, or until fire.
		if (round == ROUNDS) {
			state = SCORE;
			timeLeft = 2000;
			return;
		}
		round++;
		digit = randomStep();
		// Each game takes 200 ms off and each level 100 ms: game 0 level 0 has 3000 ms, game 9
		// level 4 has 800 ms, so roundTime is never 0.
		roundTime = timeLeft = 3000 - 200 * slot - 100 * level;
	}

	/** Keeps the score and opens what it earns, then asks for the menu to go back to. */
	private void finish() {
		state = 0;
		// Index slot * 10 + level; level runs 0 to 4, so half of each game's ten entries go
		// unused.
		if (score > values[slot * 10 + level]) {
			values[slot * 10 + level] = score;
		}
		timer = level;
		stateCode = 0;
		if (score >= 3) {
			if (level < 4) {
				// max keeps a replay of a lower level from locking a higher one.
				menuStates[slot] = Math.max(menuStates[slot], level + 1);
				timer = level + 1;
			} else if (slot == menuStates.length - 1) {
				stateCode = STATE_OPTION_B;
			} else {
				slot++;
				// max leaves a game already opened at its open level.
				menuStates[slot] = Math.max(menuStates[slot], 0);
				pendingLoad = true;
				stateCode = STATE_OPTION_A;
			}
		}
	}

	void paint(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		g.setColor(0xFFFFFF);
		g.setFont(Font.getDefaultFont());
		if (state == SCORE) {
			g.drawString("Score " + score + "/" + ROUNDS, width / 2, height / 2, Graphics.BASELINE | Graphics.HCENTER);
			return;
		}
		g.drawString("Round " + round + "/" + ROUNDS, 2, 2, Graphics.TOP | Graphics.LEFT);
		g.drawString(String.valueOf(score), width - 2, 2, Graphics.TOP | Graphics.RIGHT);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
		g.drawString(String.valueOf(digit), width / 2, height / 2, Graphics.BASELINE | Graphics.HCENTER);
		// The bar shrinks with the time left: 1500 of 3000 ms gives 64 of 128 px; max keeps it
		// from going negative.
		g.fillRect(0, height - 6, Math.max(0, timeLeft) * width / roundTime, 6);
	}

	/** Starts a loading screen; with bar set it starts empty. */
	void showProgress(boolean bar, Object label) {
		if (bar) {
			barFill = 0;
		}
	}

	/** Paints the loading screen: the blue background when asked, and the bar. */
	void paintProgress(Graphics g, boolean bar, Object label, boolean background) {
		if (background) {
			g.setColor(0x4F51E8);
			g.fillRect(0, 0, width, height);
		}
		if (bar) {
			g.setColor(0xFFFFFF);
			// A drawRect of barWidth - 1 by 7 covers barWidth by 8 px, the same area as the fill.
			g.drawRect(0, height / 2 - 4, barWidth - 1, 7);
			g.fillRect(0, height / 2 - 4, barFill, 8);
		}
	}

	/** Drops the pictures the game keeps. */
	void clearCache() {
		splashImage = null;
	}

	void clearSplash() {
		splashImage = null;
	}

	/** How much of the distance left a slide covers now: half, or all of it once time is up. */
	static int ease(int time, int duration, int distance) {
		// Halving a distance of 1 gives 0, so it is covered whole; otherwise a slide would never
		// arrive. A distance of 10 moves 5.
		if (time >= duration || distance / 2 == 0) {
			return distance;
		}
		return distance / 2;
	}
}
