/*
 * Turns key presses into a shared bit mask of held inputs and watches recent keys for a fixed
 * five-key sequence. keyPressed sets bits and keyReleased clears them. inputPending and
 * keyPressCount record activity until every bit is released. The input fields are static, so all
 * instances share them and each constructor resets them. The run, paint, pause and resume hooks
 * are empty here.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Holds the key codes that keyCodes labels as *, #, 1, 1, #; they must match keyHistory slot
	 * for slot.
	 */
	public static final int[] cheatCode = {42, 35, 49, 49, 35};
	public static boolean cheatActivated = false;
	public static int[] keyHistory = {0, 0, 0, 0, 0};
	public static int keyHistoryCount = 0;
	public int[] keyCodes = {49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
	public String[] keyLabels = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"};

	public int ticks;

	public int pauseCount;

	public int speed;
	public static byte state;
	public static int keyState;
	public static int keyPressCount;
    public static int inputPending;
    public static int lastKey;

	public boolean running;

	public Thread thread;
	public int frame;

	// Keeps the last five key codes, shifting out the oldest
	public static void logKey(int keyCode) {
		if (keyHistoryCount == 5) {
			for(int i = 0; i < 4; ++i) {
				keyHistory[i] = keyHistory[i + 1];
			}

			keyHistory[4] = keyCode;
		} else {
			keyHistory[keyHistoryCount] = keyCode;
			++keyHistoryCount;
		}

		for(int i = 0; i < 5; ++i) {
			// Prints the history to standard output after each key.
			System.out.print(new StringBuffer().append(keyHistory[i]).append(",").toString());
		}

		System.out.println("");
	}

	/**
	 * Needs five keys logged, because unfilled slots stay 0 and 0 matches no code. Once the
	 * sequence is activated, keyPressed stops logging, so the flag stays set.
	 */
	public static void checkCheatCode() {
		for(int i = 0; i < 5; ++i) {
			if (keyHistory[i] != cheatCode[i]) {
				cheatActivated = false;
				return;
			}
		}

		cheatActivated = true;
	}

	public GameCanvas() {
		this.ticks = 0;
		this.frame = 0;
		this.pauseCount = 0;
		this.speed = 0;
		this.setFullScreenMode(true);
		this.thread = null;
		state = 0;
		keyState = 0;
		keyPressCount = 0;
		inputPending = 0;
		lastKey = 0;
		this.running = false;
	}

	public void run() {
	}

	public void paint(Graphics g) {
	}

	public void pauseGame() {
	}

	public void resumeGame() {
	}

	/**
	 * Visibility changes drive the pause and resume hooks.
	 */
	public void showNotify() {
		this.resumeGame();
	}

	public void hideNotify() {
		this.pauseGame();
	}

	/**
	 * Always 220, whatever the canvas size.
	 */
	public final int getGameHeight() {
		return 220;
	}

	/**
	 * Direction bits pair off as 1 with 2 and 4 with 8, and each direction press clears its
	 * opposite first. Diagonals set two bits: keyCodes[0] masks with 65525 to clear 2 and 8, then
	 * sets 1 and 4. keyCodes[4], -5 and -6 replace the whole mask with 256, and -7 or -11 replace
	 * it with 512, dropping any held directions.
	 */
	public void keyPressed(int keyCode) {
		lastKey = keyCode;
		if (!cheatActivated) {
			logKey(keyCode);
			checkCheatCode();
		}

		if (lastKey == keyCodes[4] || lastKey == -5) {
			keyState = 256;
		} else if (lastKey == keyCodes[9]) {
			keyState |= 32;
		} else if (lastKey == keyCodes[10]) {
			keyState |= 64;
		} else if (lastKey == keyCodes[11]) {
			keyState |= 128;
		} else if (lastKey != keyCodes[1] && lastKey != -1) {
			if (lastKey != keyCodes[7] && lastKey != -2) {
				if (lastKey != keyCodes[3] && lastKey != -3) {
					if (lastKey != keyCodes[5] && lastKey != -4) {
						if (lastKey == keyCodes[0]) {
							keyState &= 65525;
							keyState |= 5;
						} else if (lastKey == keyCodes[2]) {
							keyState &= 65529;
							keyState |= 9;
						} else if (lastKey == keyCodes[6]) {
							keyState &= 65526;
							keyState |= 6;
						} else if (lastKey == keyCodes[8]) {
							keyState &= 65530;
							keyState |= 10;
						} else if (lastKey == -6) {
							keyState = 256;
						} else if (lastKey == -7 || lastKey == -11) {
							keyState = 512;
						}
					} else {
						keyState &= 65531;
						keyState |= 8;
					}
				} else {
					keyState &= 65527;
					keyState |= 4;
				}
			} else {
				keyState &= 65534;
				keyState |= 2;
			}
		} else {
			keyState &= 65533;
			keyState |= 1;
		}

		++keyPressCount;
		if (keyPressCount > Integer.MAX_VALUE) {
			keyPressCount = Integer.MAX_VALUE;
		}

		inputPending = 1;
	}

	/**
	 * Repeats count as presses but leave keyState unchanged.
	 */
	public void keyRepeated(int keyCode) {
		++keyPressCount;
		if (keyPressCount > Integer.MAX_VALUE) {
			keyPressCount = Integer.MAX_VALUE;
		}
	}

	/**
	 * Clears the bits a key's press set; for example, a keyCodes[0] release masks with 65530 to
	 * remove 1 and 4. Once no bit remains, the press counter and inputPending reset.
	 */
	public void keyReleased(int keyCode) {
		lastKey = keyCode;
		if (lastKey == keyCodes[4] || lastKey == -5) {
			keyState &= 65279;
		} else if (lastKey == keyCodes[9]) {
			keyState &= 65503;
		} else if (lastKey == keyCodes[10]) {
			keyState &= 65471;
		} else if (lastKey == keyCodes[11]) {
			keyState &= 65407;
		} else if (lastKey != keyCodes[1] && lastKey != -1) {
			if (lastKey != keyCodes[7] && lastKey != -2) {
				if (lastKey != keyCodes[3] && lastKey != -3) {
					if (lastKey != keyCodes[5] && lastKey != -4) {
						if (lastKey == keyCodes[0]) {
							keyState &= 65530;
						} else if (lastKey == keyCodes[2]) {
							keyState &= 65526;
						} else if (lastKey == keyCodes[6]) {
							keyState &= 65529;
						} else if (lastKey == keyCodes[8]) {
							keyState &= 65525;
						} else if (lastKey == -6) {
							keyState &= 65279;
						} else if (lastKey == -7 || lastKey == -11) {
							keyState &= 65023;
						}
					} else {
						keyState &= 65527;
					}
				} else {
					keyState &= 65531;
				}
			} else {
				keyState &= 65533;
			}
		} else {
			keyState &= 65534;
		}

		lastKey = 0;
		if (keyState == 0) {
			keyPressCount = 0;
			inputPending = 0;
		}

	}
}
