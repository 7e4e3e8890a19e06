/*
 * Defines the calls a sound player must answer: init, loading tunes and samples, playing,
 * resuming, stopping and release. Every method here does nothing and returns 127. A subclass that
 * leaves a method unoverridden therefore reports that nonzero code, which Log treats as a failure.
 */
package unnamed;

abstract public class PlayerBase {

	public int loadSamples( byte[][] samples, byte[] sampleTypes, Class resourceClass )
	{
		return 127;
	}// End: PlayerBase::loadSamples()


	public int loadTune( byte[][] tunes, byte[] tuneTypes, int tuneIndex )
	{
		return 127;
	}// End: PlayerBase::loadTune()


	public int loadTunes( byte[][] tunes, byte[] tuneTypes, Class resourceClass )
	{
		return 127;
	}// End: PlayerBase::loadTunes()


	public int release()
	{
		return 127;
	}// End: PlayerBase::release()


	public int stop( boolean tunes, boolean sounds )
	{
		return 127;
	}// End: PlayerBase::stop()


	public int init( int tuneCount, int sampleCount )
	{
		return 127;
	}// End: PlayerBase::init()


	public int playTune( int tuneIndex )
	{
		return 127;
	}// End: PlayerBase::playTune()


	public int resumeTune( int tuneIndex )
	{
		return 127;
	}// End: PlayerBase::resumeTune()


	public int playSfx( int sampleIndex )
	{
		return 127;
	}// End: PlayerBase::playSfx()

}// End: class PlayerBase
