/*
 * Checked exception thrown by RC4 and Rsa. It carries either a message about bad input or the
 * security exception that caused the failure.
 */
package jp.co.evbelio.wol.util;

/**
 * 暗号化・復号の失敗を表す例外 (RC4 / RSA)
 */
public class BladeCryptoException extends Exception {

	private static final long serialVersionUID = 4117935862307460221L;

	public BladeCryptoException(String message) {
		super(message);
	}

	public BladeCryptoException(Throwable throwable) {
		super(throwable);
	}
}
