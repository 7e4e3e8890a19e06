/*
 * The play screen. It turns the 10 x 10 field a quarter at a time on the player's keys, lets the
 * tiles slide toward the bottom of the screen, clears groups of three or more and keeps the
 * score. One thread ticks the field about every 50 ms; key presses and painting take the same
 * lock, so a tick is never seen half done.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import Sydetra.Sydetra_2;

public class Game extends GameCanvas
{
	/** Levels in /res/levels.bin, 100 bytes each. */
	public static final int LEVEL_COUNT = 5;

	public static final byte STATE_TITLE	= 0;
	public static final byte STATE_PLAY		= 1;
	public static final byte STATE_CLEARED	= 2;
	public static final byte STATE_LOST		= 3;

	public static int		screenWidth;
	public static int		screenHeight;

	/**
	 * Entry w turns the field by w x 22.5 degrees clockwise about its centre and puts that centre
	 * on the middle of the game area (16.16 fixed point).
	 */
	public static int[]		offsetX	= new int[16];
	public static int[]		offsetY	= new int[16];
	public static int[]		scaleXX	= new int[16];
	public static int[]		scaleXY	= new int[16];
	public static int[]		scaleYX	= new int[16];
	public static int[]		scaleYY	= new int[16];

	public static Log		sound;

	/** sin of 0, 22.5, 45, 67.5 and 90 degrees in 16.16 fixed point */
	private static final int[]	SINE	= { 0, 25080, 46341, 60547, 65536 };

	private Sydetra_2	midlet;
	private byte[]		world	= new byte[100];
	/** Not in the pool; only turns wall cells onto the screen. */
	private Tile		wallCell;
	private boolean		paused;

	int		level;
	int		score;
	int		levelScore;
	int		angle;
	int		targetAngle;
	/** Tiles that moved on the last tick; a level starts as if they had. */
	int		lastMoved;
	boolean	still;

	public Game( Sydetra_2 midlet )
	{
		this.midlet = midlet;
	}

	private static int sine( int w )
	{
		w &= 15;
		if( w <= 4 )	return  SINE[w];
		if( w <= 8 )	return  SINE[8 - w];
		if( w <= 12 )	return -SINE[w - 8];
		return -SINE[16 - w];
	}

	public void initialize()
	{
		screenWidth  = getWidth();
		screenHeight = getHeight();

		for( int w = 0; w < 16; w++ )
		{
			int sin = sine( w );
			int cos = sine( w + 4 );
			scaleXX[w] = cos;
			scaleXY[w] = -sin;
			scaleYX[w] = sin;
			scaleYY[w] = cos;
			// A tile's centre lies 81 pixels plus its fieldX, fieldY from the field's centre; Tile
			// adds 9.0 before the shift, which is taken off here, and 0.5 rounds.
			offsetX[w] = ( (screenWidth / 2) << 16 ) + 32768 - 81 * (cos - sin) - 589824;
			offsetY[w] = ( (getGameHeight() / 2) << 16 ) + 32768 - 81 * (sin + cos) - 589824;
		}

		try
		{
			ResourceReader reader = new ResourceReader();
			reader.open( "/res/tiles.bin" );
			Tile.normalImage = reader.readImage();
			Tile.bonusImage  = reader.readImage();
			Tile.clearImage  = reader.readImage();
			Tile.popupImage  = reader.readImage();
			reader.close();
		}
		catch( Exception e )
		{
			Log.logException( e );
		}

		Tile.initPool();
		wallCell = new Tile();

		sound = new Log();
		PlayerBase[] players = new PlayerBase[11];
		players[2] = new MidiPlayer();
		sound.create( players, getClass() );

		state = STATE_TITLE;
	}

	/** Clears the pool, loads the world of the current level afresh and spawns its tiles. */
	private void startLevel()
	{
		Tile.clearAll();
		try
		{
			ResourceReader reader = new ResourceReader();
			reader.open( "/res/levels.bin" );
			for( int i = 0; i < level; i++ )
				reader.readBytes( 100 );
			world = reader.readBytes( 100 );
			reader.close();
		}
		catch( Exception e )
		{
			Log.logException( e );
		}

		for( int i = 0; i < 100; i++ )
		{
			if( world[i] >= 8 && world[i] <= 11 )
			{
				Tile.spawn( world[i], i % 10, i / 10, level );
				world[i] = 0;
			}
		}

		angle		= 0;
		targetAngle	= 0;
		still		= false;
		lastMoved	= 1;
		levelScore	= score;
		Tile.score	= 0;
		Tile.comboCount = 0;
		Tile.updateScreenPositions( angle );
		Tile.updatePositions();
		state = STATE_PLAY;
		sound.playTune( 0 );
	}

	public void appStarted()
	{
		if( !running )
		{
			running = true;
			thread  = new Thread( this );
			thread.start();
		}
	}

	public void appPaused()
	{
		running = false;
	}

	public synchronized void appDestroyed()
	{
		running = false;
		sound.destroy();
		Tile.releaseResources();
	}

	public void pauseGame()
	{
		paused = true;
		sound.stop( true, true );
	}

	public void resumeGame()
	{
		paused = false;
		if( state == STATE_PLAY )
			sound.resumeTune( 0 );
	}

	/**
	 * MicroEmulator answers Sydetra_2.startApp's setCurrent of the screen that is already shown
	 * with this showNotify and a hideNotify queued behind it, which would leave the shown game
	 * paused; resuming again after the display's queued events keeps it going.
	 */
	public void showNotify()
	{
		super.showNotify();
		Display.getDisplay( midlet ).callSerially( new Runnable()
		{
			public void run()
			{
				resumeGame();
			}
		} );
	}

	public void run()
	{
		Thread self = Thread.currentThread();
		while( running && thread == self )
		{
			long start = System.currentTimeMillis();
			synchronized( this )
			{
				if( running && !paused )
					tick();
			}
			repaint();

			long rest = start + 50 - System.currentTimeMillis();
			try
			{
				Thread.sleep( rest > 0 ? rest : 1 );
			}
			catch( InterruptedException e ) { }
		}
	}

	/** One step of play; outside play the field only finishes its animations. */
	void tick()
	{
		if( state == STATE_TITLE )
			return;
		ticks++;

		if( angle != targetAngle )
			angle = ( angle + ( ((targetAngle - angle) & 15) < 8 ? 1 : 15 ) ) & 15;

		int moved = Tile.move( angle, world );
		if( moved == 0 && angle == targetAngle )
		{
			Tile.findClusters();
			score += Tile.score;
			Tile.score = 0;
		}

		Tile.animate();
		Tile.updatePopups();
		Tile.updateScreenPositions( angle );
		Tile.updatePositions();

		// A tile that has just started gains speed for a tick before it moves, so the field is
		// settled only after two ticks in which nothing moved.
		boolean settled = moved == 0 && lastMoved == 0 && Tile.countClearing() == 0;
		lastMoved = moved;
		still = settled && angle == targetAngle;
		if( state == STATE_PLAY )
		{
			if( Tile.countActive() == 0 )
				state = STATE_CLEARED;
			else if( settled && Tile.countLonely() > 0 )
				state = STATE_LOST;
		}
	}

	/** Acts once on each key as it goes down, on the bits that the press added to keyState. */
	public void keyPressed( int keyCode )
	{
		int		held  = keyState;
		boolean cheat = cheatActivated;
		super.keyPressed( keyCode );
		synchronized( this )
		{
			press( keyState & ~held, cheat );
		}
	}

	private void press( int keys, boolean cheat )
	{
		if( 0 != (keys & 512) )
		{
			midlet.quit();
			return;
		}

		boolean fire = 0 != (keys & 256);
		switch( state )
		{
		case STATE_TITLE:
			if( fire )
			{
				level = 0;
				score = 0;
				startLevel();
			}
			if( 0 != (keys & 32) )
				sound.setMusicEnabled( !sound.getMusicEnabled() );
			if( 0 != (keys & 64) )
				sound.setSfxEnabled( !sound.getSfxEnabled() );
			break;

		case STATE_PLAY:
			if( fire )
			{
				score = levelScore;
				startLevel();
			}
			else if( cheat && 0 != (keys & 128) )
			{
				Tile.clearAll();
				state = STATE_CLEARED;
			}
			else if( still && 0 != (keys & 12) )
			{
				targetAngle = ( targetAngle + ( 0 != (keys & 4) ? 12 : 4 ) ) & 15;
				Tile.comboCount = 0;
				still = false;
			}
			break;

		case STATE_CLEARED:
			if( fire )
			{
				if( ++level < LEVEL_COUNT )
					startLevel();
				else
					state = STATE_TITLE;
			}
			break;

		case STATE_LOST:
			if( fire )
			{
				score = levelScore;
				startLevel();
			}
			break;
		}
	}

	public void paint( Graphics g )
	{
		synchronized( this )
		{
			g.setClip( 0, 0, screenWidth, screenHeight );
			g.setColor( 0x000000 );
			g.fillRect( 0, 0, screenWidth, screenHeight );

			g.setColor( 0xffffff );
			int top = Graphics.TOP | Graphics.LEFT;
			if( state == STATE_TITLE )
			{
				g.drawString( "SYDETRA", 2, 2, top );
				g.drawString( "5: start", 2, 40, top );
				g.drawString( new StringBuffer().append( "*: music " )
						.append( sound.getMusicEnabled() ? "on" : "off" ).toString(), 2, 60, top );
				g.drawString( new StringBuffer().append( "0: effects " )
						.append( sound.getSfxEnabled() ? "on" : "off" ).toString(), 2, 80, top );
				return;
			}

			g.setColor( 0x808080 );
			for( int i = 0; i < 100; i++ )
			{
				if( world[i] == 16 )
				{
					wallCell.fieldX = (i % 10) * 18;
					wallCell.fieldY = (i / 10) * 18;
					wallCell.computeScreenPos( angle );
					g.fillRect( wallCell.screenX, wallCell.screenY, 18, 18 );
				}
			}
			Tile.paint( g );

			g.setClip( 0, 0, screenWidth, screenHeight );
			g.setColor( 0xffffff );
			g.drawString( new StringBuffer().append( "Level " ).append( level + 1 )
					.append( "  Score " ).append( score ).toString(), 2, 2, top );
			if( state == STATE_CLEARED )
				g.drawString( "Level cleared - 5: next", 2, getGameHeight() - 20, top );
			else if( state == STATE_LOST )
				g.drawString( "Level lost - 5: retry", 2, getGameHeight() - 20, top );
		}
	}
}
