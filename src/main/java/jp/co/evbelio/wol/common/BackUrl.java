/*
 * Holds a back-navigation URL with a flag that records whether it has been used; the constructor
 * always starts the flag as false.
 */
package jp.co.evbelio.wol.common;

public class BackUrl  {
	private String mBackUrl;
	private boolean mUsedUrl;
	
	public BackUrl(String url) {
		this.mBackUrl = url;
		this.mUsedUrl = false;
	}
	
	public String getBackUrl() {
		return mBackUrl;
	}
	public void setBackUrl(String backUrl) {
		this.mBackUrl = backUrl;
	}
	public boolean getUsed() {
		return mUsedUrl;
	}
	public void setUsed(boolean usedUrl) {
		this.mUsedUrl = usedUrl;
	}
}
