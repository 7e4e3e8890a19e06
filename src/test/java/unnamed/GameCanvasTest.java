/*
 * Checks GameCanvas's cheat detection directly on its static key history, with no emulator. noKeys
 * empties the history and the flag before each test, and type hands each key to logKey and then
 * checkCheatCode.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The cheat sequence over the last five keys; no emulator. */
public class GameCanvasTest
{
	@Before
	public void noKeys()
	{
		GameCanvas.keyHistoryCount = 0;
		GameCanvas.cheatActivated = false;
	}

	static void type( int[] keys )
	{
		for( int i = 0; i < keys.length; i++ )
		{
			GameCanvas.logKey( keys[i] );
			GameCanvas.checkCheatCode();
		}
	}

	@Test
	public void theLastFiveKeysMustBeStarHashOneOneHash()
	{
		type( new int[] { 42, 35, 49, 49 } );
		assertFalse( GameCanvas.cheatActivated );
		type( new int[] { 35 } );
		assertTrue( GameCanvas.cheatActivated );
	}

	@Test
	public void earlierKeysShiftOutAndAWrongKeyBreaksTheSequence()
	{
		type( new int[] { 53, 53, 42, 35, 49, 49, 35 } );
		assertTrue( GameCanvas.cheatActivated );

		// Resetting mid-test makes the second sequence start from an empty history.
		noKeys();
		type( new int[] { 42, 35, 49, 50, 35 } );
		assertFalse( GameCanvas.cheatActivated );
	}
}
