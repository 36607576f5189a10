/*
 * Wraps every failure talking to the server in one checked exception, optionally carrying an HTTP
 * status code.
 */
package jp.co.evbelio.wol.api;

/**
 * 中間サーバ通信の例外を共通化するためのクラス
 *
 */
public class BladeApiException extends Exception {

	private static final long serialVersionUID = -7328425305736541935L;
	
	/**
	 * Stays 0 unless a constructor taking a code is used.
	 */
	private int m_code;

    public BladeApiException(int code) {
        super();
        m_code = code;
    }

    public BladeApiException(String message) {
        super(message);
    }

    public BladeApiException(Throwable throwable) {
        super(throwable);
    }

    public BladeApiException(String detailMessage,
                             Throwable throwable) {
        super(detailMessage, throwable);
    }

    public BladeApiException(Throwable throwable, int code) {
    	super(throwable);
    	m_code = code;
    }
    
    /**
     * Returns 0 for exceptions wrapping transport, parse or crypto failures.
     */
    public int getCode()
    {
    	return m_code;
    }
}
