/*
 * Appends timestamped lines to log.txt in the blade folder on external storage, and echoes each
 * one through Trace. Each line is prefixed with the caller's method, file and line. Every call
 * creates the folder if needed, then opens, appends to and closes the file, and mEnabled gates the
 * whole method.
 */
package jp.co.tordalix.util;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SdLog {
	private static final String LOGDIR = Environment.getExternalStorageDirectory().getPath() + "/blade/";
	private static final String SAVEFILE	= LOGDIR + "log.txt";
	private static boolean mEnabled = true;
	
	public static void log(String str) {
		if (!mEnabled) return;
		
		// 現在日付取得
		Date time = new Date();

		BufferedWriter buf = null;
		
		// 呼び出し元ファンクション名・行数を取得
		StackTraceElement[] stack = (new Throwable()).getStackTrace();
		// Stack index 0 is log itself, so index 1 is its caller.
		str = stack[1].getMethodName() + "(" + stack[1].getFileName() + ":" + stack[1].getLineNumber() + ") " + str;
		
		// A makeDir failure ends the call. An encoding or open failure leaves buf null, and the
		// null check below ends the call.
		try {
			try {
				// logdirが無かったら作成
				makeDir(LOGDIR);
				
				// ファイルオープン
				FileOutputStream file = new FileOutputStream( SAVEFILE
						                                    , true);
				buf = new BufferedWriter(new OutputStreamWriter(file, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} catch(IOException e) {
			e.printStackTrace();
			return ;
		}
		
		// ファイルが開けなかった場合は中断
		if (buf == null) {
			return;
		}
		
		try {
			// 引数をデータを書き込み
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy'/'MM'/'dd'/' kk':'mm':'ss");
			buf.append(sdf.format(time) + "\t" + str + "\n");
			Trace.log(Trace.DEBUG, sdf.format(time) + "\t" + str + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			buf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true only when it created the folder, and false when the folder already existed. A
	 * path that exists but is not a directory, or a failed mkdirs, throws IOException.
	 */
	public static boolean makeDir(File dstDir) throws IOException {
		boolean bChange = false;
		
		if (!dstDir.exists()) {
			if (!dstDir.mkdirs()) {
				throw new IOException("File.mkdirs() failed.");
			}
			bChange = true;
		} else if (!dstDir.isDirectory()) {
			throw new IOException("Cannot create path. " + dstDir.toString() +
			    " already exists and is not a directory.");
		}
		return bChange;
	}
	public static boolean makeDir(String path) throws IOException {
		File dstDir = new File(path);
		return makeDir(dstDir);
	}
}
