/*
 * Drives Log through the MidiPlayer that Game.initialize puts in slot 2, using the running
 * MIDlet's Game.sound. quiet turns music and effects back on and stops both before each test, so a
 * tune left playing or a switch left off cannot carry into the next test. Results are read as
 * Log's return codes and as Player states through GameTest.tuneState.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Log through the MidiPlayer in slot 2 on the shipped crabdata.bin, as Game joins them, inside
 * the MIDlet that MicroEmulator runs.
 */
public class SoundTest
{
	static Log			sound;
	static MidiPlayer	midi;

	@BeforeClass
	public static void startMidlet() throws Exception
	{
		GameTest.startMidlet();
		sound = Game.sound;
		midi  = (MidiPlayer) sound.players[2];
	}

	@Before
	public void quiet()
	{
		sound.setMusicEnabled( true );
		sound.setSfxEnabled( true );
		sound.stop( true, true );
	}

	@Test
	public void createLoadsEveryTuneAndEffectIntoTheMidiPlayer()
	{
		PlayerBase[] players = new PlayerBase[11];
		MidiPlayer player = new MidiPlayer();
		players[2] = player;
		// A fresh Log and MidiPlayer, apart from the running ones, load one tune and two effects;
		// release frees them at the end.
		assertEquals( 0, new Log().create( players, Game.class ) );
		assertEquals( 1, player.players.length );
		assertNotNull( player.players[0] );
		assertEquals( 2, player.sfxPlayers.length );
		assertNotNull( player.sfxPlayers[0] );
		assertNotNull( player.sfxPlayers[1] );
		player.release();
	}

	@Test
	public void playsAnswerZeroOnGoodIndicesAndTheirCodesOnBadOnes()
	{
		assertEquals( 0, sound.playTune( 0 ) );
		assertEquals( Player.STARTED, GameTest.tuneState() );
		// Index 1 is past the single tune and 2 is past the two effects, so these calls answer
		// codes instead of 0.
		assertEquals( 67, sound.playTune( 1 ) );
		assertEquals( 67, sound.resumeTune( -1 ) );
		assertEquals( 68, sound.playSfx( 2 ) );

		assertEquals( 0, sound.playSfx( 1 ) );
		assertEquals( Player.STARTED, midi.sfxPlayers[1].getState() );
		assertEquals( "an effect cuts the tune off", Player.PREFETCHED, GameTest.tuneState() );

		// With every slot empty, create still answers 0, but each play answers a code because no
		// player is there to reach.
		Log noPlayers = new Log();
		assertEquals( 0, noPlayers.create( new PlayerBase[11], Game.class ) );
		assertEquals( 75, noPlayers.playTune( 0 ) );
		assertEquals( 75, noPlayers.resumeTune( 0 ) );
		assertEquals( 70, noPlayers.playSfx( 0 ) );
	}

	@Test
	public void withMusicOrEffectsOffPlaysAnswerZeroAndPlayNothing()
	{
		sound.setMusicEnabled( false );
		sound.setSfxEnabled( false );
		assertEquals( 0, sound.playTune( 0 ) );
		assertEquals( 0, sound.playSfx( 0 ) );
		assertEquals( Player.PREFETCHED, GameTest.tuneState() );
		assertEquals( Player.PREFETCHED, midi.sfxPlayers[0].getState() );
	}

	@Test
	public void onlyAStopThatResetsTuneTrackingLetsResumeTuneReachThePlayer() throws Exception
	{
		assertEquals( 0, sound.playTune( 0 ) );
		// Stopping the Player without going through Log leaves Log taking tune 0 as playing, so
		// resumeTune does nothing until stop resets that tracking.
		midi.players[0].stop();
		assertEquals( 0, sound.resumeTune( 0 ) );
		assertEquals( "the current tune is taken as playing", Player.PREFETCHED, GameTest.tuneState() );

		sound.stop( true, true );
		assertEquals( 0, sound.resumeTune( 0 ) );
		assertEquals( Player.STARTED, GameTest.tuneState() );
	}

	@Test
	public void aTuneThatFailsToResumeIsClosedReloadedAndTakenAsPlaying() throws Exception
	{
		final boolean[] closed = { false };
		midi.players[0].close();
		// The proxy throws on start and records close, so resumeTune's recovery runs: the failing
		// player is closed and a new one is loaded and started.
		midi.players[0] = (Player) Proxy.newProxyInstance( Player.class.getClassLoader(),
				new Class[] { Player.class }, ( proxy, method, args ) -> {
					if( method.getName().equals( "start" ) )
						throw new MediaException( "the device is busy" );
					closed[0] |= method.getName().equals( "close" );
					return null;
				} );
		assertEquals( 0, sound.resumeTune( 0 ) );
		assertTrue( "the player that failed is closed", closed[0] );
		assertEquals( Player.STARTED, GameTest.tuneState() );

		// The reloaded tune is tracked as playing, so a direct stop again keeps resumeTune from
		// restarting it.
		midi.players[0].stop();
		assertEquals( 0, sound.resumeTune( 0 ) );
		assertEquals( "the reloaded tune is taken as playing", Player.PREFETCHED, GameTest.tuneState() );
	}
}
