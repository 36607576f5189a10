/*
 * Counts frames, and once more than a second of uptime has passed it publishes that window's count
 * as fps and starts a new window.
 */
package jp.co.evbelio.wol.gl2;

import android.os.SystemClock;

public class FPS
{
    private int frame = 0;
    private int fps = 0;
    private long prevTime = 0;

    public FPS()
    {
    }

    public void calc()
    {
    	long currentTime = SystemClock.uptimeMillis();
    	++frame;
    	// prevTime starts at 0, so the first call closes a window at once.
    	if(currentTime - prevTime>1000)
    	{
        	fps = this.frame;
        	frame = 0;
    		prevTime = currentTime;
    	}
    }

    public int getFps()
    {
        return fps;
    }

    public int getFrame()
    {
        return frame;
    }
}
