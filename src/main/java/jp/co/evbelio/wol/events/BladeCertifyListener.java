/*
 * Callbacks for certification progress, a final status code, and errors.
 */
package jp.co.evbelio.wol.events;

public interface BladeCertifyListener 
{
	public void certifyProgress(Integer... progress);
	public void certifyFinished(int status);
	public void certifyError();
}
