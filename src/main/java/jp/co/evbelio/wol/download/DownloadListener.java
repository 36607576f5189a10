/*
 * Callbacks for download outcomes; DownloadFile passes the download URL as message.
 */
package jp.co.evbelio.wol.download;

public interface DownloadListener
{
    public void onDownloadFail(String message, String jsCallback);
    
    public void onDownloadAlreadyUpdated(String message, String jsCallback);
    
    public void onDownloadSuccess(String message, Long size, String jsCallback);

}
