/*
 * Keeps a static pool of 32 tiles on a 10 by 10 grid of 18-pixel cells, together with the shared
 * images, score and combo popups. initPool must run before the other pool methods. spawn fills a
 * free slot, and move slides every alive tile in one direction with growing speed until it meets
 * the grid edge or a taken cell. findClusters links same-type neighbours and marks groups of three
 * or more as clearing, and animate then plays their clear animation and frees the slots.
 * updateScreenPositions, updatePositions and paint map field pixels to the screen and draw the
 * tiles and popups.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Tile
{
	/**
	 * Kept between 8 and 15 by spawn; tiles link only to tiles of equal type, and countLonely
	 * groups types by their low three bits.
	 */
	public int			type;

	public static Image	normalImage;
	public static Image	bonusImage;
	public static Image	clearImage;
	public static Image	popupImage;

    // 0 = free slot, 1 = alive, 2 = clearing
    public int			state;
   
    public int			fieldX;
    public int			fieldY;
    public int			dx;
    public int			dy;
    public int			screenX;
    public int			screenY;
    /**
     * Speed in 16.16 fixed point; move adds half a pixel per step, and alignToGrid or the end of a
     * slide resets it to 0.
     */
    public int			moveTimer;
  
    /**
     * The occupied cell and the cell that the pending dx, dy would reach, both set by computeCells
     * before move's collision passes.
     */
    public int			cellX;
    public int			cellY;
    public int			cellEndX;
    public int			cellEndY;

    public int			moving		= 0;	
    public Sprite		sprite		= new Sprite( null, 0 );
      
  	private Tile	leftNeighbor;
  	private Tile	rightNeighbor;
  	private Tile	downNeighbor;
  	private Tile	upNeighbor;
  	
	private static  Tile[]	pool;
    private static  Tile[]	cluster;
    private static int		clusterSize;
    
	public static int		comboCount	= 0;
    private static int		minScreenX;
    private static int		maxScreenX;
    private static int		minScreenY;
    private static int		maxScreenY;
	
	/**
	 * Up to three combo popups; each slot keeps its base position and age in the parallel arrays
	 * below, and a null slot is free.
	 */
	private static Sprite[]	popups;
	private static int[]	popupX;
    private static int[]	popupY;
    private static int[]	popupAge;

	public static int		score;

	/**
	 * Indexed by level >> 2, so level must stay below 100 to stay within the 25 entries; the value
	 * selects a group of four frames in spawn.
	 */
	public static final byte[]	tileTable		= 
    {
        0, 0, 1, 1, 1,
        0, 0, 1, 4, 1,
        2, 0, 3, 4, 4,
        2, 2, 3, 3, 4,
        2, 2, 3, 3, 4
    };

	private static int[]		typeCounts;
	/**
	 * Indexed by move's slide: 0 gives +y, 4 gives +x, 8 gives -y and 12 gives -x; every other
	 * index gives no motion.
	 */
	private static final int[]	deltaX			= { 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0 };
	private static final int[]	deltaY			= { 1, 0, 0, 0, 0, 0, 0, 0,-1, 0, 0, 0,  0, 0, 0, 0 };
	
	private static int	lastMovedCount	= 0;
		
	public Tile()
	{
		// The first tile built, or the first after releaseResources, allocates the shared popup
		// arrays.
		if (null == popups)
		{
			popups	 = new Sprite[3];
			popupX	 = new int   [3];
			popupY	 = new int   [3];
			popupAge = new int   [3];
		}
	}
	
	/**
	 * After this, initPool must run again; its new Tile objects also rebuild the popup arrays.
	 */
	public static void releaseResources()
	{
		popups	 = null;
		popupX	 = null; 
		popupY	 = null; 
		popupAge = null;

		normalImage	= null;
		bonusImage	= null;
		clearImage	= null;
		popupImage	= null;

		pool	= null;
		cluster	= null;
	}
	
	public static void initPool()
	{
		pool    = new Tile[32];
        for (int i = 0; i < 32; i++)
        {
        	if (null == pool[i])
        		pool[i] = new Tile();
        	pool[i].state = 0;
        	pool[i].moving	= 0;
        }
        cluster		= new Tile	[ 32 ];
        typeCounts	= new int	[ 8 ];
	}
	
	public static void spawn( int t, int cx, int cy, int level )
	{
		Tile newTile = null;
		// Takes the first free slot; when all 32 are in use, the spawn is skipped.
		for( int i=0; i< 32; i++ )
			if( pool[i].state == 0 )
			{
				newTile = pool[i];
				break;
			}
		
		if( null == newTile ||
			null == newTile.sprite )
		{
			return;
		}
        
		if( t < 8 || t >= 16 )
			t = 8;
		
		// frames 10 and up live in the bonus image
		int frame = (tileTable[level >> 2] << 2) + (t - 8);
		// For example, level 48 reads tileTable[12] = 3, so a type 8 tile gets frame 12, which
		// becomes frame 2 of the bonus strip.
		if (frame >= 10)
		{
			newTile.sprite.setImage( bonusImage, 10 );
			frame	-= 10;
		}
		else
			newTile.sprite.setImage( normalImage, 10 );

		newTile.sprite.setFrameRange( frame, 1 );
		newTile.sprite.flags = 0;
		newTile.leftNeighbor  = null;
		newTile.rightNeighbor = null;
		newTile.downNeighbor  = null;
		newTile.upNeighbor    = null;
		
		newTile.type  = t;
		newTile.fieldX    = cx * 18;
		newTile.fieldY    = cy * 18;
		newTile.state = 1;
		newTile.moveTimer = 0;
		newTile.screenX = newTile.fieldX;
		newTile.screenY = newTile.fieldY;
		newTile.moving = 0;		
	}

    public static void clearAll()
    {
        for (int i = 0; i < 32; i++)
        	pool[i].state = 0;
    }
	
    public static Tile get(int i)
    {
        if (i >= 32 || i < 0)
            i = 0;
        
        return pool[i];
    }	
    
	public static int countActive()
	{
		int c = 0;
        for	( int i=0; i<32; i++ )
        {
        	if( pool[i].state != 0 )
        		c++;
        }
        return c;
	}

	/**
	 * Counts types with only one or two alive tiles, which can never reach the three tiles
	 * findClusters needs.
	 */
	public static int countLonely()
	{
		int loneTypeCount = 0;
		
        for	(int i = 0; i < 8; i++)
        	typeCounts[i] = 0;
        
        for	(int i = 0; i < 32; i++)
        {
        	if (pool[i].state == 1)
        		typeCounts[pool[i].type & 7]++;
        }

        for	(int i = 0; i < 8; i++)
        	if (typeCounts[i] > 0 && typeCounts[i] < 3)
        		loneTypeCount++;

        return loneTypeCount;
	}
    
    public static void animate()
    {
        for (int i = 0; i < 32; i++)
        {
            final Tile tile = pool[i];
            if (tile.state == 1)
                tile.sprite.advanceFrame();
            else if (tile.state == 2)
            {
                // A clearing tile frees its slot once its one-shot clear animation sets the
                // sprite's finished bit.
                tile.sprite.advanceFrame();
                if (0 != (tile.sprite.flags & 2))
                {
                    tile.state = 0;
                }
            }
        }
    }
    
    /**
     * Only alive tiles get new sprite positions, so a clearing tile stays where it was drawn when
     * it was cleared.
     */
    public static void updatePositions()
    {
        for (int i = 0; i < 32; i++)
        {
            final Tile tile = pool[i];
            if (tile.state == 1)
                tile.sprite.setPosition( tile.screenX, tile.screenY );
        }
    }
    
	/**
	 * Uses transform w from Game, whose offsets and 2x2 scales are 16.16 fixed point; after adding
	 * 589824 the sum is shifted down 16 bits to pixels, and 9 is subtracted to reach the sprite's
	 * top-left corner.
	 */
	public void computeScreenPos(int w)
    {
		screenX = Game.offsetX[w] +
				  589824             +
				  fieldX*Game.scaleXX[w]	 +
				  fieldY*Game.scaleXY[w];

		screenY = Game.offsetY[w] +
				  589824             +
				  fieldX*Game.scaleYX[w]	 +
				  fieldY*Game.scaleYY[w];
		
		screenX >>= 16;
		screenY >>= 16;

		screenX -= 9;
		screenY -= 9;
    }

    public static void updateScreenPositions(int w)
    {
        for (int i = 0; i < 32; i++)
        {
            final Tile tile = pool[i];
            if (tile.state != 0)
				tile.computeScreenPos(w);
        }
    }	

    /**
     * Sets dx, dy to the distance to the next grid line in the direction of travel; fieldX 40
     * moving right gets dx 14 and lands on 54, while moving left it gets dx -4 and lands on 36.
     */
    private void alignToGrid()
    {
        final int tileSize = 18;
        moveTimer = 0;
        
        if( fieldX % tileSize != 0 )
        {
            if( dx < 0 )
                dx = -(fieldX % tileSize);
            else 
                dx = tileSize - (fieldX % tileSize);
        }
        else 
            dx = 0;
        if( fieldY % tileSize != 0 )
        {
            if( dy < 0 )
                dy = -(fieldY % tileSize);
            else
                dy = tileSize - (fieldY % tileSize);
        }
        else 
            dy = 0;
    }
    
    private void computeCells(final byte[] world)
    {
        final int tileSize = 18;
        
        // In the positive direction, 17 is added so the cell is taken from the leading edge;
        // fieldX 36 with dx 1 gives cellX 2 and cellEndX 54 / 18 = 3.
        int cx = this.fieldX;
        if( dx > 0 ) cx += tileSize-1;
        cellX	  = cx / tileSize;
		cellEndX = (cx + dx) / tileSize;
        int cy = this.fieldY;
        if( dy > 0 )   cy += tileSize-1;
        cellY    = cy / tileSize;
		cellEndY = (cy + dy) / tileSize;
 
		// Division truncates toward zero, so fieldX 0 with dx -1 gives cellEndX 0; lowering it to
		// -1 lets the edge test see that the move leaves the field.
		if(     0 == cellEndX
			&& this.fieldX + dx < 0 )
		{
			cellEndX -= 1;
		}
			
        // the field is 10 x 10 cells; bit 0x80 marks a cell as taken this step
        if (cellX != cellEndX
            && (cellEndX < 0
                || cellEndX >= 10))
        {
	        // A move off the field snaps the tile and claims its current cell, so other tiles stop
	        // against it.
	        alignToGrid();
	        int index = cellY * 10 + cellX;
	        if( index >= 0  && index < 100 )
                world[index] |= 0x80;
            return;
        }
 
		if(     0 == cellEndY 
			&& this.fieldY + dy < 0 )
        {
			cellEndY -= 1;
        }
        
		if (cellY != cellEndY
            && (cellEndY < 0
                || cellEndY >= 10))
		{
	        alignToGrid();
	        int i = cellY * 10 + cellX;
            if( i >= 0 && i < 100 )
                world[i] |= 0x80;
		}
	}

    /**
     * Runs one step of a slide and returns how many tiles shifted; a result of 0 means the slide
     * has settled. world must have 100 cells, and the 0x80 claims live only during this call.
     */
    public static int move(final int slide, final byte[] world)
    {
        final int maxTiles = 32;
        int result = 0;     
        for (int i = 0; i < maxTiles; ++i)
        {
            final Tile tile = pool[i];
            if (tile.state == 1)
            {
				// speed grows by half a pixel per step (16.16 fixed point)
				tile.moveTimer   += 32768;
                // Step 1 gives 32768 >> 16 = 0 pixels, step 2 gives 1 and step 4 gives 2 in the
                // positive direction.
                tile.dx   = ((deltaX[slide] * tile.moveTimer) >> 16);
				tile.dy   = ((deltaY[slide] * tile.moveTimer) >> 16);
			}
			else
            {
                tile.moveTimer    = 0;
                tile.dy = tile.dx = 0;
            }				
        }              

        for (int i = 0; i < maxTiles; ++i)
        {
            final Tile tile = pool[i];
            if (tile.state != 0 && tile.moveTimer != 0)
                tile.computeCells( world );
        }    

        // One pass per tile lets a blockage travel back along a line of tiles, whatever the pool
        // order: a tile stopped in one pass claims its cell, which can stop the tile behind it in
        // the next pass.
        for (int pass = 0; pass < maxTiles; ++pass)
        {
        	for (int i = 0; i < maxTiles; ++i)
        	{
        		final Tile tile = pool[i];
				if( tile.state == 0)
					continue;

                if ( (tile.dx | tile.dy) != 0 )
                {
                    int idx = tile.cellEndY * 10 + tile.cellEndX;
                    // Any bit in 0xf8 blocks the target, covering this call's 0x80 claims as well
                    // as the higher bits world keeps for its own cells.
                    if(     idx < 0 
                        ||  idx >= 100
                        ||  0 != (world[idx] & 0xf8) )
                    {
                    	tile.alignToGrid();
                    	int i2 = tile.cellY * 10 + tile.cellX;
                        if( i2 >= 0 && i2 < 100 )
                            world[i2] |= 0x80;

                    }
                }
                else
                {
                    // Stationary tiles, including ones still clearing, claim their cell so that
                    // moving tiles stop against them.
                    int i2 = tile.cellY * 10 + tile.cellX;
                    if( i2 >= 0 && i2 < 100 )
                     world [i2] |= 0x80;
                    if( tile.moving > 0 )
	                    	tile.moving = 0;				
                }
        	}        	
        }

        for (int i = 0; i < maxTiles; ++i)
        {
            final Tile tile = pool[i];
            if ( (tile.dx | tile.dy) != 0 )
            {
                tile.fieldX += tile.dx;
                tile.fieldY += tile.dy;
				tile.moving = 1;
                ++result;
            }
        }

        for (int i = 0; i < 100; ++i)
            world[i] &= 0x7f;

        // When a slide that was moving tiles now moves none, every speed resets, so the next slide
        // starts from rest.
        if( lastMovedCount != 0 && result == 0 )
        {
        	for (int i=0; i< maxTiles; ++i)
        		pool[i].moveTimer = 0;
            lastMovedCount = 0;
        }	
        else
        	lastMovedCount = result;
        return result;
    }      

	public static int countClearing()
    {
		int c = 0;
        for (int i = 0; i < 32; i++)
        {
        	if( pool[i].state == 2 )
        		c++;
        }
        return c;
    }        
     
  	/**
  	 * Compares all pairs of tiles, using the cells from the last computeCells, and links same-type
  	 * alive tiles in adjacent cells.
  	 */
  	private static void linkNeighbors()
  	{
  		for( int i=0; i<32; i++ )
  		{
  			Tile tile = get( i );
  			tile.leftNeighbor  = null;
  			tile.rightNeighbor = null;
  			tile.downNeighbor  = null;
  			tile.upNeighbor    = null;
  			
  			if( tile.state == 1 )
  			{
  				for( int j=0; j<32; j++ )
  				{
  					Tile other = get( j );
  					if(    other == tile ||
  						   other.state != 1 ||
  						   tile.type != other.type )
  					{
  						continue;
  					}
                
  					if( tile.cellX == other.cellX )
  					{
                        if( other.cellY == tile.cellY + 1 )
  							tile.downNeighbor  = other;
                        if( other.cellY == tile.cellY - 1 )
  							tile.upNeighbor    = other;
  					}
  					else if( tile.cellY == other.cellY )
  					{
  						if( other.cellX == tile.cellX - 1 )
  							tile.leftNeighbor  = other;
  						else if( other.cellX == tile.cellX + 1 )
  							tile.rightNeighbor = other;
  					}
  				}
  			}
  		}
  	}
  	
  	private static int	inCluster( Tile tile )
  	{
  		for( int i=0; i< clusterSize; i++ )
  			if( cluster[i] == tile )
  				return 1;
            
  		return 0;
  	}
    
    /**
     * A recursive flood fill over the links; inCluster stops repeats, so clusterSize never exceeds
     * the 32-slot array.
     */
    private static void    collectCluster( Tile tile )
    {
        if( null == tile )
            return;

        if( tile.state != 1 )
            return;
        
        if( 0 == inCluster( tile ) )
        {
            cluster[clusterSize++] = tile;
            collectCluster( tile.leftNeighbor );
            collectCluster( tile.rightNeighbor );
            collectCluster( tile.downNeighbor );
            collectCluster( tile.upNeighbor );
        }
    }
  	
  	private static void markCleared()
  	{
  		for( int i=0; i < clusterSize; i++ )
  		{
  			cluster[i].state = 2;
  			cluster[i].sprite.setImage( clearImage, 5 );
  			// Clear animations use the 5-frame clear strip, stop on their last frame and advance
  			// on every second animate call.
  			cluster[i].sprite.flags |= 1;
  			cluster[i].sprite.setFrameDelay( 2 );
  		}
  	}
  	
    private static void computeClusterBounds()
  	{
        final int cellSize = 18;
        minScreenX = 32767;
        maxScreenX = 0;
        minScreenY = 32767;
        maxScreenY = 0;
        
        for (int idx = 0; idx < clusterSize; ++idx)
  		{
            final Tile tile = cluster[idx];
            int sx = tile.screenX;
            int sy = tile.screenY;
            
            if( sx < minScreenX ) minScreenX = sx;
            if( sy < minScreenY ) minScreenY = sy;
            if( sx + cellSize > maxScreenX ) maxScreenX = sx + cellSize;
            if( sy + cellSize > maxScreenY ) maxScreenY = sy + cellSize;
        }
  	}
  	
    public static void findClusters()
    {
        linkNeighbors();
        // Tiles marked by an earlier cluster are no longer alive, so collectCluster skips them and
        // each group is counted once.
        for( int i=0; i< 32; i++ )
        {
            clusterSize = 0;
            collectCluster( get(i) );
            if( clusterSize >= 3 )
            {
                markCleared();

                comboCount++;
                // Each cluster adds to the score; for example 4 tiles at combo 2 add 400.
                score += 50 * clusterSize * comboCount;

                // comboCount is not reset here, so it keeps growing across calls; the second and
                // later clusters get sound 1 and a popup.
                if( comboCount > 1 )
                {
					Game.sound.playSfx( 1 );
                    computeClusterBounds();
                    spawnPopup( comboCount );
                }
                else
					Game.sound.playSfx( 0 );
            }
        }
    }
    
    public static void paint(Graphics g)
    {
        for (int i = 0; i < 32; i++)
        {
            Tile tile = pool[i];
            // Clearing tiles are drawn too, so their animation shows; popups are drawn last, on
            // top.
            if (tile.state != 0)
                tile.sprite.paint(g);				
        }
	
		for (int i=0; i< 3; i++)
            if (null != popups[i])
				popups[i].paint(g);
    }    

    public static void spawnPopup( int combo )
	{
		if( combo < 2 )
			return;
		
		int idx = 0;
		for( ; idx < 3; idx++ )
			if( null == popups[idx] )
			{
				break;
			}
		
		if( idx >= 3 )
			return;
		
		popups[idx] = new Sprite( popupImage, 5 );		
		// Centres the popup on the cluster's bounds; bounds 36..90 with a 30-pixel frame give x =
		// 63 - 15 = 48.
		popupX[idx]   = (maxScreenX + minScreenX >> 1) - (popups[idx].frameWidth>>1);
		popupY[idx]   = (maxScreenY + minScreenY >> 1) - (popups[idx].frameHeight>>1);
		popupAge[idx] = 0;
        
		popups[idx].setPosition( popupX[idx], popupY[idx] );
		// The frame is combo - 2, so combo 3 shows frame 1 and every combo of 6 or more shows
		// frame 4.
		if( combo >= 6 )
			popups[idx].setFrameRange( 4, 1 );
		else
			popups[idx].setFrameRange( combo-2, 1 );	
	}
	
	public static void removePopup( int idx )
	{
		if( idx >= 3 )
			return;
			
		if( null != popups[idx] )
		{
			popups[idx].release();
			popups[idx] = null;
		}
	}
	
	public static int countPopups()
	{
		int c = 0;
		for( int i=0; i< 3; i++ )
			if( null != popups[i]	)
				c++;
				
		return c;
	}

	public static void updatePopups()
    {
        for( int i=0; i<3; i++ )
        {
            Sprite popup = popups[i];  
			if (null != popup)
			{
				popup.x = popupX[i];
				popup.y = popupY[i] - popupAge[i];
				popupAge[i]++;
                // The popup rises one pixel per call and is removed once its age passes 36, after
                // 37 calls.
                if (popupAge[i] > 36)
					removePopup( i );
			}
		}
    }
}
