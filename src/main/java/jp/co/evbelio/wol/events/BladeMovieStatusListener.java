/*
 * Single callback receiving a boolean that enables or disables video status.
 */
package jp.co.evbelio.wol.events;

public interface BladeMovieStatusListener 
{
    public void setVideoStatus(boolean enable);
}
