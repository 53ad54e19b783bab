/*
 * Plays a sine tone through Java Sound, using signed 8-bit mono samples at 8000 Hz. initialize
 * fills the shared static buffer with msecs worth of samples and opens a line. tone() then plays
 * those samples and blocks until they have finished. initialize must run before tone or close.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class Sound 
{
    static AudioFormat af;

    static SourceDataLine sdl;

    static int msecs, hz;
    static double vol;
    /**
     * Holds 8000 samples, which is one second at the 8000 Hz sample rate.
     */
    static byte[] buf = new byte[8000];
    public static float SAMPLE_RATE = 8000.0f;


    public static void initialize(int hz, int msecs, double vol) throws LineUnavailableException
    {
    	af = new AudioFormat(SAMPLE_RATE, 8, 1, true, false);
    	if (sdl != null) close(); // the previous measurement's line
    	try
    	{
    		sdl = AudioSystem.getSourceDataLine(af);
    	} catch (IllegalArgumentException e) { // no sound device at all
    		throw new LineUnavailableException(e.getMessage());
    	}
    	
    	Sound.msecs = msecs;
    	Sound.hz    = hz;
    	Sound.vol   = vol;

    	// At 8000 Hz there are 8 samples per millisecond, so 250 ms fills 2000 samples.
    	for (int i=0; i<Sound.msecs*8; i++) 
    	{
    		double angle = 
    			i / (Sound.SAMPLE_RATE / Sound.hz) * 2.0 * Math.PI;
    		// vol scales the peak amplitude, so vol 1.0 gives samples from -127 to 127.
    		buf[i] = (byte)(Math.sin(angle) * 127.0 * Sound.vol);
    	}
    	
    	sdl.open(af);
    }

    public static void close() throws LineUnavailableException
    {
    	sdl.close();
    }

    public static void tone() throws LineUnavailableException
    {
    	tone(hz, msecs, vol);
    }

    // Plays the buffer prepared by initialize(); hz and vol are not used here.
    public static void tone(int hz, int msecs, double vol) throws LineUnavailableException
    {
    	sdl.start();
    	sdl.write(buf, 0, msecs*8);
    	// drain blocks until every written sample has played, and only then is the line stopped.
    	sdl.drain();
    	sdl.stop();
    }
}
