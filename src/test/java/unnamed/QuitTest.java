/*
 * Starts the shared MIDlet through GameTest.startMidlet, presses key -7, and checks that every
 * sound player and the tile images are released, the loop stops and another MIDlet, or none, is
 * current. It runs in its own JVM because quitting ends that MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Its own JVM: quitting ends the MIDlet that GameTest plays. */
public class QuitTest
{
	@Test
	public void theRightSoftKeyQuitsTheMidlet() throws Exception
	{
		GameTest.startMidlet();
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		MidiPlayer midi = (MidiPlayer) Game.sound.players[2];
		GameTest.press( -7 );
		assertNull( "every player is released", midi.players[0] );
		assertNull( midi.sfxPlayers[0] );
		assertNull( midi.sfxPlayers[1] );
		assertFalse( GameTest.game.running );
		assertNull( "the tile images are released", Tile.normalImage );
		assertNotSame( midlet, MIDletBridge.getCurrentMIDlet() );
	}
}
