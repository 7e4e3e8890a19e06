package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Tile's slide and clear rules on a bare field; no emulator. */
public class TileTest
{
	byte[] world = new byte[100];

	@Before
	public void emptyPool()
	{
		Game.sound = new Log();
		Tile.initPool();
		Tile.score = 0;
		Tile.comboCount = 0;
	}

	/** Moves until two steps in a row move nothing, as the field settles in Game's tick. */
	void settle( int slide )
	{
		int last = 1;
		for( int i = 0; i < 200; i++ )
		{
			int moved = Tile.move( slide, world );
			if( moved == 0 && last == 0 )
				return;
			last = moved;
		}
	}

	@Test
	public void aSlideStopsAtWallsAtOtherTilesAndAtTheEdge()
	{
		world[6 * 10 + 3] = 16;
		Tile.spawn( 8, 3, 0, 0 );
		Tile.spawn( 9, 3, 3, 0 );
		Tile.spawn( 10, 0, 2, 0 );
		settle( 0 );
		assertEquals( "on the tile below", 4 * 18, Tile.get( 0 ).fieldY );
		assertEquals( "on the wall", 5 * 18, Tile.get( 1 ).fieldY );
		assertEquals( "on the floor", 9 * 18, Tile.get( 2 ).fieldY );
		assertEquals( 16, world[6 * 10 + 3] );

		settle( 4 );
		assertEquals( 9 * 18, Tile.get( 0 ).fieldX );
		assertEquals( 9 * 18, Tile.get( 2 ).fieldX );
		assertEquals( 4 * 18, Tile.get( 0 ).fieldY );
	}

	@Test
	public void threeOrMoreTouchingClearAndASecondClusterCountsAsACombo()
	{
		// An L of four type 8, a row of three type 9, and two type 10 that stay lonely.
		Tile.spawn( 8, 0, 9, 0 );
		Tile.spawn( 8, 1, 9, 0 );
		Tile.spawn( 8, 2, 9, 0 );
		Tile.spawn( 8, 2, 8, 0 );
		Tile.spawn( 10, 3, 9, 0 );
		Tile.spawn( 10, 3, 8, 0 );
		Tile.spawn( 9, 4, 9, 0 );
		Tile.spawn( 9, 5, 9, 0 );
		Tile.spawn( 9, 6, 9, 0 );
		settle( 0 );
		assertEquals( 1, Tile.countLonely() );

		Tile.findClusters();
		assertEquals( 7, Tile.countClearing() );
		assertEquals( 2, Tile.comboCount );
		assertEquals( "both clusters score", 50 * 4 * 1 + 50 * 3 * 2, Tile.score );
		assertEquals( 1, Tile.countPopups() );
		assertEquals( 2, Tile.countActive() - Tile.countClearing() );
		assertEquals( 1, Tile.countLonely() );
	}

	@Test
	public void twoTouchingTilesDoNotClear()
	{
		Tile.spawn( 8, 0, 9, 0 );
		Tile.spawn( 8, 1, 9, 0 );
		Tile.spawn( 9, 2, 9, 0 );
		settle( 0 );
		Tile.findClusters();
		assertEquals( 0, Tile.countClearing() );
		assertEquals( 0, Tile.score );
		assertEquals( 2, Tile.countLonely() );
	}
}
