/*
 * Receives a BladeWebViewScrollEvent holding the x and y offsets.
 */
package jp.co.evbelio.wol.events;

public interface BladeWebViewScrollListener 
{
	public void onScroll(BladeWebViewScrollEvent event);
}
