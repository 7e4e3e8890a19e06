/*
 * Draws one frame of an image strip made of equal-width frames laid side by side, and steps that
 * frame through a start/end range. setImage divides the image width by the frame count, and
 * setFrameRange and setFrameDelay choose which frames play and how often. paint clips to one frame
 * and shifts the strip left so only that frame shows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
    public int			x;
    public int			y;
    // bit 1: stop on the last frame instead of wrapping, bit 2: animation finished
    public int			flags;
    public Image		image;
    
    public int			frame;
    public int			startFrame;
    public int			endFrame;
    public int			frameCount;
    public int			frameWidth;
    public int			frameHeight;

    private int			frameDelay;
    private int			delayCounter;

    public Sprite( Image img, int frameCnt )
    {
        setImage( img, frameCnt );
        flags = 0;
        frameDelay = 1;
		// Starting far off screen keeps paint from drawing the sprite until setPosition is called.
		x = y = 5000;
    }

	public void release()
	{
		image = null;
	}

    public void setImage( Image image_, int frameCnt )
    {
    	// Passing the image already set keeps the current frame and range, so a sprite can be
    	// reused without restarting its animation.
    	if( image != image_ )
    	{
			image = image_;
	        frame = 0;
			frameCount   = frameCnt;
	        startFrame   = 0;
			endFrame	 = frameCnt;
	
			if( image != null
				&& frameCnt > 0)
			{
				frameWidth   = image.getWidth() / frameCnt;
				frameHeight  = image.getHeight();
			}
		}
    }

    public void setFrameRange( int sf, int numFrames )
    {
        // A range running past frameCount is ignored; with 10 frames, (3, 1) plays only frame 3,
        // while (8, 3) changes nothing.
        if( sf < frameCount && 
				( sf + numFrames) <= frameCount )
		{
            startFrame = sf;  
            endFrame   = sf + numFrames;
            if( frame < startFrame ||
            	frame >= endFrame )
            {
            	frame = startFrame;
            }
		}
    }

    public void setFrameDelay( int delay )
    {
		frameDelay    = delay;
		delayCounter = delay;
    }
    
    public void paint(Graphics g)
    {  
		if( null == image )
	       return;	
	
		if(    x > Game.screenWidth  || x + frameWidth  < 0
			|| y > Game.screenHeight || y + frameHeight < 0 )
		{
			return;
		}
		
		g.setClip( x, y, frameWidth, frameHeight );
        g.drawImage( image, x - (frame * frameWidth), y, Graphics.TOP | Graphics.LEFT );
    }
    
    public void setPosition(int x, int y)
    {
	        this.x = x;
	        this.y = y;
    }
    
    public void advanceFrame()
    {
        // With delay d the frame moves once every d calls: delay 2 sets the counter to 2, the
        // first call lowers it to 1 and returns, and the second lowers it to 0 and advances.
        if( 0 != (flags & 2) ||
            --delayCounter > 0 )
        {
            return;
        }
        
		delayCounter = frameDelay;
        
        frame    += 1;
        if( frame >= endFrame )
        {
            if( 0 != (flags & 1) )
            {
                flags |= 2;
	            frame = endFrame-1;
            }
            else
            {
	            frame = startFrame;
	        }
        }
        else
        {
            if( frame < startFrame )
            {
	            if( 0 != (flags & 1) )
                {
                    flags |= 2;
	                frame = startFrame;
                }
	            else 
	            	if( 0 == (flags & 1) )
                {
                    frame = endFrame;
	            }
            }
        }      
    }
}
