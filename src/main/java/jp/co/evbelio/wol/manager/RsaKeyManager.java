/*
 * Keeps one in-memory RSA key pair for the process, generated the first time it is requested. The
 * private key decrypts the Base64 shared key sent by the server. setSharedKey can only work if the
 * server encrypted with this same pair's public key, and getSharedKey returns null until it
 * succeeds.
 */
package jp.co.evbelio.wol.manager;

import android.content.Context;
import android.util.Base64;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import jp.co.evbelio.wol.util.BladeCryptoException;
import jp.co.evbelio.wol.util.Rsa;

public class RsaKeyManager {
	private static RsaKeyManager s_instance=null;
	private KeyPair m_RSAKeyPair = null;
	private byte[] m_SharedKey = null;
	
	public static RsaKeyManager getInstance(){
		if(s_instance==null){
			s_instance=new RsaKeyManager();
		}
		return s_instance;
	}
	/**
	 * 公開鍵と秘密鍵がセットされたKeyPairを取得する
	 */
	public KeyPair getRSAKeyPair(Context context) {
		// The pair exists only in memory, so a new process makes a new pair, and a shared key
		// encrypted for the earlier public key cannot be decrypted.
		if (m_RSAKeyPair == null) {
			m_RSAKeyPair = Rsa.generateKeyPair();
		}
		return m_RSAKeyPair;
	}
	
	/**
	 * 公開鍵だけ取得
	 */
	public PublicKey getRSAPublickey(Context context) {
		return getRSAKeyPair(context).getPublic();
	}
	
	/**
	 * エンコード済み公開鍵だけ取得
	 */
	public String getEncodedRSAPublicKey(Context context) {
		
		return Base64.encodeToString(getRSAPublickey(context).getEncoded(), Base64.DEFAULT);
	}
	
	/**
	 * 秘密鍵だけ取得
	 */
	public PrivateKey getRSAPrivateKey(Context context) {
		return getRSAKeyPair(context).getPrivate();
	}


	/**
	 * サーバーから送られてきた共通鍵をBase64デコードして、セットする
	 * @throws BladeCryptoException
	 */
	public void setSharedKey(final String sharedKeyBase64, Context context) throws BladeCryptoException {
		byte[] target = Base64.decode(sharedKeyBase64, Base64.DEFAULT);
		// If decryption fails, BladeCryptoException is thrown before the assignment, so any
		// earlier shared key is kept.
		byte[] decrypted = Rsa.decrypt(target, getRSAPrivateKey(context));
		m_SharedKey = decrypted;
	}

	/**
	 * ゲッタちゃんー
	 */
	public byte[] getSharedKey() {
		return m_SharedKey;
	}
}
