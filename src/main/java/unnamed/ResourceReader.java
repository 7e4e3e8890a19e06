/*
 * Reads images from a resource stream in which each image is a five-character decimal length
 * followed by that many image bytes. open sets the shared stream, readImage and readBytes consume
 * it in order, and close drops it; loadImage loads a named image without the stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceReader
{
	public InputStream 	input  = null;
	public int 			length = 0;
	public byte[]      	data   = null;
	public byte[]      	header = new byte[ 5 ];

	public void open( String filename ) throws Exception
	{
		input = this.getClass().getResourceAsStream( filename );
	}

	public Image readImage() throws Exception
	{
		// The header digits give the byte count; for example "01234" reads 1234 image bytes, and
		// text that is not digits makes parseInt throw.
		new DataInputStream( input ).readFully( header );
		String strHeader = new String( header );
		length    = Integer.parseInt( strHeader );
		data      = new byte[ length ];
		new DataInputStream( input ).readFully( data );
		return Image.createImage( data, 0, length );
	}

	public void close() throws Exception
	{
		data   = null;
		header = null;

		input.close();
		input = null;
	}

	/** static image loader */
	public static Image loadImage( String filename )
	{
		Image img  = null;
		try
		{
			img = Image.createImage( filename );
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
        return img;
	}

	public byte[] readBytes( int numberBytes ) throws Exception
	{
		byte[] buffer = new byte[ numberBytes ];
		new DataInputStream( input ).readFully( buffer );
		return buffer;
	}

}
