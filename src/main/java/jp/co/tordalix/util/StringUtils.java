/*
 * Static string helpers: the hex SHA-1 of UTF-8 text, removal of a file extension, a byte count as
 * B/KB/MB/GB text, and a null default.
 */
package jp.co.tordalix.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class StringUtils {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * 文字列 (UTF-8) の SHA-1 を小文字の16進文字列で返す。
	 */
	public static String sha1(String text) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] digest = md.digest(text.getBytes(Charset.forName("UTF-8")));
		StringBuilder sb = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			// Masking after the shift keeps negative bytes correct. For 0xAB the byte is -85; -85
			// >> 4 is -6, and -6 & 0xF is 10, which gives 'a'. Then -85 & 0xF is 11, which gives
			// 'b'.
			sb.append(HEX[(b >> 4) & 0xF]);
			sb.append(HEX[b & 0xF]);
		}
		return sb.toString();
	}

	/**
	 * 最後の "." 以降を取り除く ("a.swf" → "a")。"." がなければそのまま返す。
	 */
	public static String removeFileExtension(String fileName) {
		if (fileName == null) {
			return null;
		}
		// Only the last dot counts, and path separators are not considered: "a.b.swf" gives "a.b"
		// and ".cfg" gives "".
		int dot = fileName.lastIndexOf('.');
		if (dot < 0) {
			return fileName;
		}
		return fileName.substring(0, dot);
	}

	/**
	 * バイト数を読みやすい表記にする (例: 512B, 1.5KB, 36.0MB, 1.2GB)。
	 */
	public static String NumberToMemory(long bytes) {
		// Negative counts also land here, so -5 gives "-5B".
		if (bytes < 1024L) {
			return bytes + "B";
		}
		if (bytes < 1024L * 1024L) {
			// Rounding can show the next unit's boundary: 1048575 bytes is 1023.999 KB and prints
			// "1024.0KB". Locale.US keeps the decimal separator a dot.
			return String.format(Locale.US, "%.1fKB", bytes / 1024.0);
		}
		if (bytes < 1024L * 1024L * 1024L) {
			return String.format(Locale.US, "%.1fMB", bytes / (1024.0 * 1024.0));
		}
		return String.format(Locale.US, "%.1fGB", bytes / (1024.0 * 1024.0 * 1024.0));
	}

	/**
	 * value が null なら defaultValue、それ以外は value の文字列表現を返す。
	 */
	public static String defaultIfNull(Object value, String defaultValue) {
		return value == null ? defaultValue : value.toString();
	}
}
