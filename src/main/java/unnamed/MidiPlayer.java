/*
 * Plays tunes and sound effects through the MIDP media API, with one MIDI Player per slot. init
 * must run first to size the two slot arrays. loadTunes, loadTune and loadSamples then build a
 * realized and prefetched player from each byte array whose type byte is 2, keeping the same
 * index. playTune and playSfx first stop every player, while resumeTune restarts one tune and
 * leaves the others alone. Each method returns 0 on success and a fixed nonzero code for each kind
 * of failure.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MidiPlayer extends PlayerBase
{
	/**
	 * Slots follow the indexes of the data and type arrays given to the load methods; a slot is
	 * null until it is loaded, and again after release.
	 */
	public Player[] 	players;
	public Player[]		sfxPlayers;
	
	/**
	 * Must run before any other method, because all of them dereference these arrays; the two
	 * sizes fix the highest slot a load or play call can reach.
	 */
	public int init( int maxTunes, int maxFx )
	{
		players 	= new Player[maxTunes];
		sfxPlayers 	= new Player[maxFx];
		
		Log.log( "crlPlayMidi.init()");
		
		return 0;
	}
	
	public int loadTunes( byte[][] data, byte[] types, Class c )
	{
		Log.log( "crlPlayMidi.loadTunes() : enter (using data from BIN file)" );
		
		try 
		{
			// Slot i of data fills slot i of players. An index past maxTunes throws inside the
			// try, so the method returns 71 with the earlier slots already loaded.
			for( int i=0; i<types.length; i++ )
			{
				if( types[i] == 2 )
				{
					ByteArrayInputStream midiStream = new ByteArrayInputStream( data[i] );
					players[i] = Manager.createPlayer( midiStream, "audio/midi" );
					// Realizing and prefetching here moves decoding and resource setup to load
					// time, so a later start has less to do.
					players[i].realize();
					players[i].prefetch();
					players[i].setLoopCount( 1 );
				}
            }
		} 
		catch( Exception e ) 
		{ 
			Log.log( e.toString() ); 
			return 71; 
		}

		Log.log( "crlPlayMidi.loadTunes() : exit" );
		return 0;
	}
	
	/**
	 * Closes the old player before building the new one from data[i], which frees its resources
	 * first; a type other than 2 leaves the slot as it was.
	 */
	public int loadTune( byte[][] data, byte[] types, int i )
	{
		Log.log( "crlPlayMidi.loadTune() : enter (using data from BIN file)" );
		
		try 
		{
			if( types[i] == 2 )
			{
				if( null != players[i] )
				{
					players[i].close();
				}
				players[i] = null;
				
				ByteArrayInputStream midiStream = new ByteArrayInputStream( data[i] );
				players[i] = Manager.createPlayer( midiStream, "audio/midi" );
				players[i].realize();
				players[i].prefetch();
				players[i].setLoopCount( 1 );
			}
		} 
		catch( Exception e ) 
		{ 
			Log.log( e.toString() ); 
			return 71; 
		}
		
		Log.log( "crlPlayMidi.loadTune() : exit" );
		return 0;
	}		
	
	public int loadSamples( byte[][] data, byte[] types, Class c )
	{		
		Log.log( "crlPlayerMidi.loadSamples() : enter (using data from BIN file)" );
		
		try 
		{
			for( int i=0; i<types.length; i++ )
			{
				if( types[i] == 2 )
				{
					ByteArrayInputStream midiStream = new ByteArrayInputStream( data[i] );
					sfxPlayers[i] = Manager.createPlayer( midiStream, "audio/midi" );
					sfxPlayers[i].realize();
					sfxPlayers[i].prefetch();
					sfxPlayers[i].setLoopCount( 1 );
				}
            }
		} 
		catch( Exception e ) 
		{ 
			Log.log( e.toString() ); 
			return 71; 
		}

		Log.log( "crlPlayerMidi.loadSamples() : exit" );
		return 0;
	}
    
	public int release() 
	{ 
		Log.log( "crlPlayerMidi.release() : enter" );
		
		// Stops everything before deallocating and closing; afterwards every slot is null, and
		// play calls return 75 until the slots are loaded again.
		this.stop( true, true );   

		for( int i=0; i<players.length; i++ )
		{
			if( null != players[i] )
			{
				players[i].deallocate();
				players[i].close();
				players[i] = null;
			}				
		}

		for( int i=0; i<sfxPlayers.length; i++ )
		{
			if( null != sfxPlayers[i] )
			{
				sfxPlayers[i].deallocate();
				sfxPlayers[i].close();
				sfxPlayers[i] = null;
			}				
		}
		
		Log.log( "crlPlayerMidi.release() : exit" );
		return 0; 
	}
	
	public int playTune( int t )
	{
		// Stops tunes and effects alike, so only one sound plays at a time; it also leaves the
		// player stopped, which setLoopCount requires.
		this.stop( true, true );   
		
		if( t < players.length )
		{		
			try
			{
				if( null != players[t] )
				{
					Log.log( "crlPlayerMidi.playTune() : Starting Song: "+t );
					
					// The large count keeps the tune repeating; the load methods set it to 1, and
					// resumeTune keeps whatever count was last set.
					players[t].setLoopCount( 9999 );
					players[t].start();
					return 0;
				}

				Log.log( "crlPlayerMidi.playTune() : Player [" + t + "] == null" );
				// Codes: 72 means the index is past the array, 75 means the slot was never loaded,
				// and 73 means start threw.
				return 75;
			}
			catch( Exception e )
			{
				Log.log( "crlPlayerMidi.playTune() : ERROR Starting Song: " + t + " " + e.toString() );
				Log.logException(e);
				return 73;
			}
		}
		else
		{
			Log.log( "crlPlayerMidi.playTune() : Song Out of Range: " + t );
			return 72;
		}
	}//playTune
	
	/**
	 * Unlike playTune, this neither stops other players nor changes the loop count, so a stopped
	 * tune continues from where it paused, with its previous looping.
	 */
	public int resumeTune( int t ) 
	{
		Log.log("crlPlayerMidi.resumeTune() : enter");

		if (t < players.length)
		{
			try
			{
				if (null != players[t]) 
				{
					Log.log("crlPlayerMidi.resumeTune() : Starting Song: " + t);
					players[t].start();
					return 0;
				}

				Log.log("crlPlayerMidi.resumeTune() : Player [" + t + "] == null");
				return 75;
			} 
			catch (Exception e) 
			{
				Log.log("crlPlayerMidi.resumeTune() : ERROR Starting Song: " + t + " " + e.toString() );
				Log.logException(e);
				return 73;
			}
		}
		
		Log.log("crlPlayerMidi.resumeTune() : Song Out of Range: " + t );
		return 72;
	}//resumeTune

 
	/**
	 * Effects keep the loop count of 1 set at load, so each plays once; because stop(true, true)
	 * runs first, an effect also silences the current tune.
	 */
	public int playSfx( int s ) 
	{
		this.stop( true, true );   

        if( s < sfxPlayers.length )
		{
			try
			{
				if( null != sfxPlayers[s] )
				{
					Log.log( "crlPlayerMidi.playSfx() : Starting Effect : " + s );
					
					sfxPlayers[s].start();
					return 0;
				}
				
				Log.log( "crlPlayerMidi.playSfx() : Player [" + s + "] == null" );
				return 75;
			}
			catch( Exception e )
			{
				Log.log( "crlPlayerMidi.playSfx() : ERROR Starting Song: " + s + " " + e.toString() );
				Log.logException(e);
				return 73;
			}
		}
		else
		{
			Log.log( "crlPlayerMidi.playSfx() : Effect Out of Range: " + s );
			return 72;
		}
	}//playSfx

	/**
	 * Each player is stopped in its own try, so one failure does not skip the rest; the result is
	 * 74 if any stop threw, and 0 otherwise.
	 */
	public int stop( boolean tunes, boolean sounds )
	{		
		Log.log("crlPlayerMidi.stop() : enter");
		
		int returnValue = 0;

		if( tunes )
		{
			for( int i=0; i < players.length; i++ )
			{
				if( null != players[i] )
				{
					try
					{						
						players[i].stop();
					}
					catch( Exception e ){ Log.log("Error Stopping Tune: " + e.toString() );returnValue = 74; }
				}
			}
		}
		
		if( sounds )
		{
			for( int i=0; i< sfxPlayers.length; i++ )
			{
				if( null != sfxPlayers[i] )
				{
					try
					{
						sfxPlayers[i].stop();
					}
					catch( Exception e ){ Log.log("Error Stopping Sfx: " + e.toString() );returnValue = 74; }
				}
			}
		}
		
		Log.log("crlPlayerMidi.stop() : exit");
		
		return returnValue;
	} 
}//MidiPlayer
