/*
 * Plays the real game through the Sydetra_2 MIDlet that MicroEmulator's Headless runner starts
 * without a window. All tests share one static Game whose tick thread keeps running between them,
 * so backToTitle resets state and sound first. Keys go through press, a keyPressed and keyReleased
 * pair. Results that the tick thread reaches later are awaited by polling every 25 ms for up to 5
 * s.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The player's jobs, through the Game that Sydetra_2 builds, run by MicroEmulator with no window.
 * Keys go to the screen as the emulator hands them on.
 */
public class GameTest
{
	static final int FIRE = 53, LEFT = -3, RIGHT = -4, STAR = 42, HASH = 35, ONE = 49, ZERO = 48;

	static Game game;

	@BeforeClass
	public static void startMidlet() throws Exception
	{
		Headless.main( new String[] { "--appclassloader", "system", "Sydetra.Sydetra_2" } );
		// Polls every 50 ms for up to 5 s until the current displayable is the Game; current gives
		// null until a MIDlet is registered.
		for( int i = 0; i < 100 && !(current() instanceof Game); i++ )
			Thread.sleep( 50 );
		game = (Game) current();
	}

	static Object current()
	{
		return null == MIDletBridge.getCurrentMIDlet() ? null
				: Display.getDisplay( MIDletBridge.getCurrentMIDlet() ).getCurrent();
	}

	static void press( int keyCode )
	{
		// The release matters: Game.keyPressed acts only on bits the press adds to keyState, so a
		// key still held from an earlier press would be ignored the next time.
		game.keyPressed( keyCode );
		game.keyReleased( keyCode );
	}

	interface Condition { boolean holds(); }

	static void await( String what, Condition condition ) throws InterruptedException
	{
		for( int i = 0; i < 200 && !condition.holds(); i++ )
			Thread.sleep( 25 );
		assertTrue( what, condition.holds() );
	}

	static void awaitStill() throws InterruptedException
	{
		// still becomes true only after two ticks that moved nothing, with nothing clearing and
		// the angle at its target, and turn keys are ignored until then.
		await( "the field comes to rest", () -> game.still );
	}

	/** Every test begins on the title screen, as after the last level. */
	@Before
	public void backToTitle() throws Exception
	{
		// tick and press read state under the game's lock, so it is set under it too; clearing
		// cheatActivated stops one test's cheat from clearing another test's level.
		synchronized( game )
		{
			GameCanvas.state = Game.STATE_TITLE;
			GameCanvas.cheatActivated = false;
		}
		Game.sound.setMusicEnabled( true );
		Game.sound.setSfxEnabled( true );
	}

	static int tuneState()
	{
		return ((MidiPlayer) Game.sound.players[2]).players[0].getState();
	}

	/** Starts level 0 from the title: four red tiles, three green, all resting in row 9 or 8. */
	static void startLevelZero() throws InterruptedException
	{
		press( FIRE );
		assertEquals( Game.STATE_PLAY, GameCanvas.state );
		assertEquals( 0, game.level );
		awaitStill();
	}

	@Test
	public void fireOnTheTitleStartsLevelZeroAndTheTilesFallToTheBottom() throws Exception
	{
		startLevelZero();
		assertEquals( "the level's tune plays", Player.STARTED, tuneState() );
		assertEquals( 7, Tile.countActive() );
		for( int i = 0; i < 32; i++ )
		{
			Tile tile = Tile.get( i );
			if( tile.state == 1 )
				assertTrue( "tile rests at the bottom",
						tile.fieldY >= 8 * 18 && tile.fieldY % 18 == 0 );
		}
		// Field row 9 is drawn at the bottom of the game area at angle 0.
		Tile floor = Tile.get( 5 );
		assertEquals( 9 * 18, floor.fieldY );
		// Row 9 (fieldY 162) lies 81 below the field centre, the tile's top edge is 9 above its
		// own centre, and 110 is the game area's middle.
		assertEquals( 110 + 81 - 9, floor.screenY );
	}

	@Test
	public void rightTurnsAQuarterThroughThreeStepsAndTheTilesSlideDown() throws Exception
	{
		startLevelZero();
		int steps = 0, lastAngle = 0;
		press( RIGHT );
		assertEquals( 4, game.targetAngle );
		// Polling every 5 ms against the 50 ms tick sees each step: 1, 2 and 3 are counted, 4 ends
		// the loop, and the starting 0 is not counted.
		while( game.angle != 4 )
		{
			if( game.angle != lastAngle )
			{
				steps++;
				lastAngle = game.angle;
			}
			Thread.sleep( 5 );
		}
		assertEquals( "three in-between angles", 3, steps );
		await( "the tiles slide and clear", () -> Tile.countClearing() > 0 );
		synchronized( game )
		{
			// Row 9 packs into columns 4 to 9 and the tile of row 8 into column 9.
			for( int i = 0; i < 32; i++ )
			{
				Tile tile = Tile.get( i );
				if( tile.state != 0 )
					assertTrue( "tile slid to the +x side",
							tile.fieldX >= 4 * 18 && tile.fieldX % 18 == 0 );
			}
		}
	}

	@Test
	public void releasingFireClearsItsBitSoTheNextKeyReadsAlone() throws Exception
	{
		press( FIRE );
		assertEquals( 0, GameCanvas.keyState );
		assertEquals( 0, GameCanvas.inputPending );
		awaitStill();
		// RIGHT alone sets bit 8, and targetAngle goes from 0 to 4 on the press itself, before the
		// release.
		game.keyPressed( RIGHT );
		assertEquals( 8, GameCanvas.keyState );
		game.keyReleased( RIGHT );
		assertEquals( 4, game.targetAngle );
		press( FIRE );
		assertEquals( "a second fire restarts the level", 0, game.targetAngle );
	}

	@Test
	public void aClearScoresFiftyPerTileTimesTheComboAndASecondClearShowsThePopup() throws Exception
	{
		startLevelZero();
		press( RIGHT );
		await( "the level clears", () -> GameCanvas.state == Game.STATE_CLEARED );
		// Four red tiles at combo 1 then three green at combo 2, both in one pass.
		assertEquals( 50 * 4 * 1 + 50 * 3 * 2, game.score );
		assertEquals( 2, Tile.comboCount );
		assertEquals( 1, Tile.countPopups() );
	}

	@Test
	public void fireGoesOnToTheNextLevelAndAfterTheLastBackToTheTitle() throws Exception
	{
		startLevelZero();
		press( RIGHT );
		await( "the level clears", () -> GameCanvas.state == Game.STATE_CLEARED );
		press( FIRE );
		assertEquals( 1, game.level );
		assertEquals( Game.STATE_PLAY, GameCanvas.state );
		assertEquals( 0, game.angle );
		assertEquals( 10, Tile.countActive() );

		synchronized( game )
		{
			// From the last level, the next fire pushes level to LEVEL_COUNT, 5, which goes to the
			// title instead of startLevel.
			game.level = Game.LEVEL_COUNT - 1;
			GameCanvas.state = Game.STATE_CLEARED;
		}
		press( FIRE );
		assertEquals( Game.STATE_TITLE, GameCanvas.state );
	}

	@Test
	public void aTypeLeftWithOneTileLosesAndFireRestartsWithTheLevelsScore() throws Exception
	{
		startLevelZero();
		// LEFT sets targetAngle 12; after the slide one tile has no partner, and once the field
		// settles the level is lost.
		press( LEFT );
		await( "the level is lost", () -> GameCanvas.state == Game.STATE_LOST );
		assertEquals( 1, Tile.countLonely() );
		assertTrue( game.score > 0 );

		// Fire after a loss sets score back to levelScore, which is 0 at the start of level 0.
		press( FIRE );
		assertEquals( Game.STATE_PLAY, GameCanvas.state );
		assertEquals( 0, game.score );
		assertEquals( 7, Tile.countActive() );

		awaitStill();
		press( LEFT );
		await( "a clear scores", () -> game.score > 0 );
		press( FIRE );
		assertEquals( "fire in play restarts the level", 0, game.score );
		assertEquals( 7, Tile.countActive() );
	}

	@Test
	public void pauseAppHoldsTheGameAndStartAppGoesOn() throws Exception
	{
		press( FIRE );
		MIDletAccess access = MIDletBridge.getMIDletAccess( MIDletBridge.getCurrentMIDlet() );
		access.pauseApp();
		assertEquals( "the sound stops", Player.PREFETCHED, tuneState() );
		int ticks, y;
		// Ticks and tile 0's height are read under the lock; 300 ms is six tick periods, so any
		// tick would show.
		synchronized( game )
		{
			ticks = game.ticks;
			y = Tile.get( 0 ).fieldY;
		}
		Thread.sleep( 300 );
		assertEquals( ticks, game.ticks );
		assertEquals( y, Tile.get( 0 ).fieldY );

		// As Game.showNotify describes, startApp ends with a queued resumeGame that clears paused
		// and resumes the tune.
		access.startApp();
		await( "ticks go on", () -> game.ticks > ticks + 5 );
		assertEquals( "the tune goes on", Player.STARTED, tuneState() );
	}

	@Test
	public void starAndZeroOnTheTitleTurnMusicAndEffectsOffAndOn() throws Exception
	{
		// On the title STAR flips music and ZERO flips effects; with music off, starting the level
		// plays nothing, so the tune stays PREFETCHED.
		press( STAR );
		press( ZERO );
		assertFalse( Game.sound.getMusicEnabled() );
		assertFalse( Game.sound.getSfxEnabled() );
		press( FIRE );
		assertEquals( "no tune plays", Player.PREFETCHED, tuneState() );

		GameCanvas.state = Game.STATE_TITLE;
		press( STAR );
		press( ZERO );
		assertTrue( Game.sound.getMusicEnabled() );
		assertTrue( Game.sound.getSfxEnabled() );
	}

	@Test
	public void typingTheCheatThenHashClearsTheLevel() throws Exception
	{
		startLevelZero();
		press( HASH );
		assertEquals( Game.STATE_PLAY, GameCanvas.state );
		int[] cheat = { STAR, HASH, ONE, ONE, HASH };
		for( int i = 0; i < cheat.length; i++ )
			press( cheat[i] );
		assertTrue( GameCanvas.cheatActivated );
		// The sequence's last HASH does not clear yet: keyPressed reads cheatActivated before
		// super.keyPressed updates it, so only the next HASH takes the cheat branch.
		assertEquals( Game.STATE_PLAY, GameCanvas.state );
		press( HASH );
		assertEquals( Game.STATE_CLEARED, GameCanvas.state );
		assertEquals( 0, Tile.countActive() );
	}

	@Test
	public void theTileArtReadsWholeFromAStreamThatHandsItOverInPieces() throws Exception
	{
		ResourceReader reader = new ResourceReader();
		reader.open( "/res/tiles.bin" );
		// Wrapped after open, every read returns at most 64 bytes, so readImage has to keep
		// reading until each image is whole.
		reader.input = new FilterInputStream( reader.input )
		{
			public int read( byte[] b, int off, int len ) throws IOException
			{
				return super.read( b, off, Math.min( len, 64 ) );
			}
		};
		Image[] loaded = { Tile.normalImage, Tile.bonusImage, Tile.clearImage, Tile.popupImage };
		for( int i = 0; i < loaded.length; i++ )
			assertEquals( loaded[i].getWidth(), reader.readImage().getWidth() );
		reader.close();
	}

	@Test
	public void atAngleFourTheFieldsPlusXSideIsAtTheBottomOfTheScreen()
	{
		Tile probe = new Tile();
		probe.fieldY = 4 * 18;
		probe.fieldX = 9 * 18;
		// At angle 4 sin is 1 and cos is 0, so screenY follows fieldX: 162 lands 81 below the
		// middle and 0 lands 81 above, while screenX, from the same fieldY, stays put.
		probe.computeScreenPos( 4 );
		int rightSideY = probe.screenY;
		int x = probe.screenX;
		probe.fieldX = 0;
		probe.computeScreenPos( 4 );
		assertEquals( 110 + 81 - 9, rightSideY );
		assertEquals( 110 - 81 - 9, probe.screenY );
		assertEquals( x, probe.screenX );
	}
}
