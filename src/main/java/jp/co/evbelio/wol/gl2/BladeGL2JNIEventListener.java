/*
 * Callback contract that hands a single result string to a listener.
 */
package jp.co.evbelio.wol.gl2;

public interface BladeGL2JNIEventListener
{
	void OnResultCallback(String result);
}
