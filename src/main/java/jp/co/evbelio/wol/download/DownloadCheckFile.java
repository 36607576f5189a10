/*
 * Downloads one file in the background into a local directory and skips the transfer when a ".sum"
 * file next to the target already holds the expected MD5. doInBackground maps the URL to a path
 * under the output location and checks the sum. It then streams the body into a ".downloaded"
 * temporary file while hashing it, and only on a matching digest renames it into place and writes
 * the new sum. The Long result tells onPostExecute the outcome: a byte count on success, 0 when
 * the file is already current, and null on any failure.
 */
package jp.co.evbelio.wol.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.co.tordalix.util.Trace;

public class DownloadCheckFile extends AsyncTask<String, Integer, Long> {

	private DownloadListener mListener;
	private ProgressDialog mDialog;
	private String mOutLocation = null;
	private String mDownloadUrl = null;
	private String mJsCallback = null;
	private String mFilename = null;
	private String mCacheMode = null;
	private String mMD5 = null;
	private Context mContext = null;

	public DownloadCheckFile(String outlocation,
			String filename, String md5, String callback, Context context, ProgressDialog progressDialog, DownloadListener listener) {
		this.mOutLocation = outlocation;
		this.mFilename = filename;
		this.mJsCallback = callback;
		this.mCacheMode = md5;
		this.mMD5 = md5;
		this.mListener = listener;
		this.mDialog = progressDialog;
		this.mContext = context;
	}

	@Override
	protected Long doInBackground(String... uri) {
		int count;
		HttpURLConnection urlConnection = null;
		HttpURLConnection dlConnection = null;
		try {
			// Only the first URL argument is used; it is kept in mDownloadUrl so onPostExecute can
			// report it to the listener.
			mDownloadUrl = uri[0];
			String filterURL = uri[0];
			filterURL = filterURL.replace("http://content-host.example/jalow/", "");
			String filenameOrg = mOutLocation + filterURL;
			String filename = mOutLocation + mFilename;

			// Rejects paths that resolve outside mOutLocation, such as ones climbing out with
			// "../", before anything is read or written.
			if (!isInsideDirectory(mOutLocation, filenameOrg)) {
				Trace.log(Log.DEBUG, "out of location: " + filterURL);
				return null;
			}

			File oldfile = new File(filenameOrg);
			Trace.log(Log.DEBUG, "getAbsolutePath="+oldfile.getAbsolutePath());
			Trace.log(Log.DEBUG, "mOutLocation="+mOutLocation);
			Trace.log(Log.DEBUG, "filterURL="+filterURL);

			// the stored checksum matches, so the local copy is current
			if(checkMD5File(filenameOrg,mMD5) == 1){
				// Returning 0 rather than null makes onPostExecute report the file as already
				// updated.
				return 0L;
			}

			// Everything before the last '/' is the parent directory, created first so the
			// temporary file can be opened.
			int len = filenameOrg.lastIndexOf('/');
			String sDirectory = filenameOrg.substring(0, len);

			Trace.log(Log.DEBUG, "sDirectory="+sDirectory);
			createDirectory(sDirectory);

			Trace.log(Log.DEBUG, "localFilename="+filenameOrg+", oldfile==null");
			Trace.log(Log.DEBUG, "fail="+filename);

			URL url = new URL(mDownloadUrl);
			dlConnection = (HttpURLConnection) url
					.openConnection();
			dlConnection.setRequestMethod("GET");

			dlConnection.connect();
			if (dlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// Writing to a side file keeps the existing file intact until the new content has
				// been verified.
				String cacheFilename = filenameOrg + ".downloaded";
				MessageDigest digest = MessageDigest.getInstance("MD5");

				// download the file
				InputStream input = new BufferedInputStream(
						dlConnection.getInputStream());
				OutputStream output = new FileOutputStream(cacheFilename);

				byte data[] = new byte[1024];
				long total = 0;

				try {
					while ((count = input.read(data)) != -1) {
						total += count;
						output.write(data, 0, count);
						digest.update(data, 0, count);
					}

					output.flush();
				} finally {
					output.close();
					input.close();
				}
				oldfile = new File(cacheFilename);
				// Only content with the checksum it is stored under takes the file's place.
				if (!String.format("%032x", new BigInteger(1, digest.digest())).equalsIgnoreCase(mMD5)) {
					oldfile.delete();
					return null;
				}
				if (oldfile.exists()) {
					oldfile.renameTo(new File(filenameOrg));
				}

				Trace.log(Log.DEBUG, "mMD5="+mMD5);
				// The sum records the expected MD5, so the next run with the same checksum returns
				// early at checkMD5File.
				saveLocal(filenameOrg,mMD5);
				return total;
				
			} else {
				// Any status other than 200, redirects included, is a failure and no temporary
				// file is created.
				return null;
			}
		}catch(IOException e){
			Trace.log(Log.ERROR, e.toString(), e);
			return null;
		}catch(NoSuchAlgorithmException e){
			Trace.log(Log.ERROR, e.toString(), e);
			return null;
		}
		finally{
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			if (dlConnection != null) {
				dlConnection.disconnect();
			}
		}
		
		
	}  

	@Override
	public void onProgressUpdate(Integer... progress) {
		mDialog.setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(Long result) {
		Trace.log(Log.DEBUG, "Downloaded " + result + " bytes");
		// A null result is reported as already updated when mOutLocation + mFilename exists and as
		// a failure otherwise, so a failed download with an older copy on disk still counts as
		// current.
		if (result == null) {
			String filename = mOutLocation + mFilename;
			File file = new File(filename);
			if( file != null && file.exists()){
				mListener.onDownloadAlreadyUpdated(mDownloadUrl, mJsCallback);
			}else{
				mListener.onDownloadFail(mDownloadUrl, mJsCallback);
			}
		} else if (result > 0) {
			mListener.onDownloadSuccess(mDownloadUrl, result, mJsCallback);
		} else {
			mListener.onDownloadAlreadyUpdated(mDownloadUrl, mJsCallback);
		}
		
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links, against the base plus a
	 * trailing separator: with base "/data/out", "/data/out/x" passes while "/data/out2/x" and the
	 * base itself fail.
	 */
	private static boolean isInsideDirectory(String base, String path) throws IOException {
		String basePath = new File(base).getCanonicalPath();
		String targetPath = new File(path).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}

	/**
	 * Creates missing parent directories as well; an existing path, even a plain file, is left
	 * alone.
	 */
	public void createDirectory(String sfilename){
		File file = new File(sfilename);
		if(!file.exists()){   //ディレクトリが存在しない場合
			Trace.log(Log.DEBUG, "mkdir="+file);
			file.mkdirs();          //ディレクトリ作成
		}
	}
	/**
	 * Prints the external storage, data and root directories to standard output but always returns
	 * the data directory path.
	 */
	public String getSDPath(){ 
		File sdDir = null; 
		File dataDir= null; 
		File rootDir= null; 
		boolean sdCardExist = Environment.getExternalStorageState() 
		.equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在 
		if   (sdCardExist)   
		{                               
			sdDir = Environment.getExternalStorageDirectory();
		}   
		dataDir = Environment.getDataDirectory();
		rootDir= Environment.getRootDirectory();
		System.out.println("getExternalStorageDirectory():   "+sdDir);
		System.out.println("getDataDirectory():  "+dataDir.toString());
		System.out.println("getRootDirectory():  "+rootDir.toString());
		return dataDir.toString();   

	}     

	/**
	 * Copies localFilename over filename and returns the copy's length; 0 means the source was
	 * missing, the copy failed or the source was empty.
	 */
	public long checkFile(String localFilename, String filename) {
		long findFileSize = 0;
		Trace.log(Log.DEBUG, "[checkFile] localFilename=" + localFilename + ", filename="+filename);		
		File oldLocalfile = new File(localFilename);
		if(oldLocalfile.exists() == false){
			Trace.log(Log.DEBUG, "[checkFile] 1");
		}else{
			File newfile = new File(filename);
			try {
				Trace.log(Log.DEBUG, "[checkFile] 3");
				copyFileUsingFileChannels(oldLocalfile, newfile);
			} catch (IOException e) {
				Trace.log(Log.DEBUG, "[checkFile] 4");
				return findFileSize;
			}
			Trace.log(Log.DEBUG, "[checkFile] localFilename=" + localFilename + ", filename="+filename);
			findFileSize = newfile.length();
		}
		return findFileSize; 
	}

	/**
	 * Returns 1 only when localFilename + ".sum" exists and its text equals MD5 exactly, case
	 * included; a missing or different sum gives 0.
	 */
	public int checkMD5File(String localFilename, String MD5) {

		Trace.log(Log.DEBUG, "[checkMD5File] localFilename=" + localFilename);
		String filenameMD5 = localFilename + ".sum";
		File md5file = new File(filenameMD5);
		if(md5file.exists() == false){
			Trace.log(Log.DEBUG, "[checkMD5File] exists");		
		}else{
			String md5Data = readFromFile(md5file);

			if (md5Data.equals(MD5)) {
				Trace.log(Log.DEBUG, "[checkMD5File] md5dataequals=" + md5Data);		
				return 1;
			}else{
				Trace.log(Log.DEBUG, "[checkMD5File] md5data_not_equals=" + md5Data);		
			}
		}
		return 0; 
	}


	public static void copyFileUsingFileChannels(File source,
			File dest) throws IOException {
		Trace.log(Log.DEBUG, "[checkFile] 5");
		FileChannel inputChannel = null;
		FileChannel outputChannel = null;
		try {
			inputChannel = new FileInputStream(source).getChannel();
			outputChannel = new FileOutputStream(dest).getChannel();
			inputChannel.transferTo(0, inputChannel.size(),
					outputChannel);
			Trace.log(Log.DEBUG, "[checkFile] 6");
		} finally {
			// Each channel is closed on its own, so a failure opening the destination still closes
			// the source.
			if (inputChannel != null) {
				inputChannel.close();
			}
			if (outputChannel != null) {
				outputChannel.close();
			}
		}
	}
	/**
	 * Replaces any older sum file with MD5 as its whole contents; write errors are only printed,
	 * so checkMD5File will not match next time and the file is downloaded again.
	 */
	public void saveLocal(String localFilename, String MD5) {
		String sumFilename = localFilename + ".sum";
		Trace.log(Log.DEBUG, "[checkMD5File] sumFilename=" + sumFilename);
		try {
			OutputStream fos;
			fos = new FileOutputStream( sumFilename );
			fos.write( MD5.getBytes(), 0, MD5.length() );
			fos.flush();
			fos.close();
        } catch (IOException e) {
	        e.printStackTrace();
        }
	}
	/**
	 * Read a string that is stored in a file.
	 * @param  fin	The file that stores the string.
	 * @return The stored string.
	 */
	private String readFromFile(File fin) {
		// Lines are joined with their breaks dropped, so a sum with a trailing newline still
		// compares equal; any read error returns whatever was collected, possibly an empty string.
		StringBuilder data = new StringBuilder();

		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(
					new FileInputStream(fin), "utf-8"));
			String buf = "";

			while ((buf = in.readLine()) != null) {
				data.append(buf);
			}
		} catch (Exception e) {
		} finally {
			try {
				in.close();
			} catch (Exception e2) {
			}
		}
		return data.toString();
	}
}
