/*
 * Downloads one file over HTTP on an AsyncTask worker thread and reports the outcome to a
 * DownloadListener on the UI thread. The URL passed to execute also serves, minus a fixed prefix,
 * as the relative save path under mOutLocation. If a file already exists there, it is copied to
 * mFilename and no request is made. Otherwise the body is streamed to a temporary file, renamed
 * into place and copied the same way. onPostExecute maps the returned length, zero or null to
 * success, already-updated or fail.
 */
package jp.co.evbelio.wol.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;

import jp.co.tordalix.util.Trace;

public class DownloadFile extends AsyncTask<String, Integer, Long>
{
	/**
	 * Paths are built by plain concatenation, so this needs a trailing separator: "/data/x/" +
	 * "a/b.js" gives "/data/x/a/b.js".
	 */
	private String mOutLocation = null;
	private String mDownloadUrl = null;
	private String mJsCallback = null;
	private String mFilename = null;
	private String mCacheMode = null;
	private Context mContext = null;
	/**
	 * Milliseconds applied to the mFilename copy after a positive result.
	 */
	private long   mLastModTime = 0;

	private ProgressDialog mDialog = null;
	
	private DownloadListener mListener;
    /**
     * Only stores the arguments; work starts when execute is called with the URL.
     */
    public DownloadFile(
    		final String outlocation,
    		final String filename,
    		final String cache,
    		final long lastmodified,
    		final String jsCallback,
    		final Context context,
    		final ProgressDialog dialog,
    		final DownloadListener listener)
    {
        this.mOutLocation = outlocation;
        this.mFilename = filename;
        this.mLastModTime = lastmodified;
        this.mJsCallback = jsCallback;
        this.mCacheMode = cache;
        this.mListener = listener;
        this.mDialog = dialog;
        this.mContext = context;
    }

    /**
     * Returns the cached or downloaded byte count, or null when the server answers other than 200
     * or an IOException is thrown.
     */
    @Override
    protected Long doInBackground(String... Url) 
    {
    	HttpURLConnection c = null;
		HttpURLConnection c0 = null;
    	Long ret = null;
		try
		{
			long lengthOfFile = 0;
			mDownloadUrl = Url[0];
			String savePath = Url[0];
			// Removing the host prefix leaves the relative save path; a URL without that prefix is
			// appended to mOutLocation whole.
			savePath = savePath.replace("http://cdn.example/jalow/", "");
			// Any ".." segment is rejected so the save path stays under mOutLocation; the
			// exception is caught below and the result is null.
			if (hasParentSegment(savePath))
				throw new IOException("Invalid path: " + savePath);
			
			String localFilename  = mOutLocation+savePath;
			String filename  = mOutLocation+mFilename;
			File oldfile = new File(localFilename);
			Trace.log(Log.DEBUG, "getAbsolutePath=" + oldfile.getAbsolutePath());
			Trace.log(Log.DEBUG, "mOutLocation=" + mOutLocation);
			Trace.log(Log.DEBUG, "filterURL=" + savePath);
			
			// Nonzero means a local file existed and was recopied, so the network is skipped; an
			// existing empty file gives 0 and is downloaded again.
			long cachedLength = checkFile(localFilename, filename);
			if(cachedLength != 0){
				Trace.log(Log.DEBUG, "localFilename=" + localFilename + ", oldfile!=null" + ", length=" + cachedLength);
				ret = cachedLength;
			}
			else{
				// The parent directory is everything before the last '/', so localFilename must
				// contain one.
				int pos = localFilename.lastIndexOf('/');
				String sDirectory = localFilename.substring(0,pos);
				
				Trace.log(Log.DEBUG, "sDirectory=" + sDirectory);
				createDirectory(sDirectory);
				
				Trace.log(Log.DEBUG, "localFilename=" + localFilename + ", oldfile==null");
	            Trace.log(Log.DEBUG, "fail=" + filename);
	    		URL url = new URL(mDownloadUrl);
	    		c = (HttpURLConnection) url.openConnection();
	    		c.setRequestMethod("GET");
	    		c.connect();
	    		// Any other status leaves ret null.
	    		if(c.getResponseCode()==HttpURLConnection.HTTP_OK){

		    		// The body goes to a ".downloaded" sibling first, so a failed stream leaves no
		    		// partial file under the real name.
		    		String filetmp = localFilename+".downloaded";
					
		            InputStream in = new BufferedInputStream(c.getInputStream()); 
		            OutputStream out = new FileOutputStream(filetmp);
		            
		            lengthOfFile = 0;
		            byte[] buf = new byte[1024];
		            int count;
		            try
		            {
		            	while ((count = in.read(buf)) != -1)
		            	{
		            		lengthOfFile += count;
		            		out.write(buf, 0, count);
		            	}
		            	out.flush();
		            }
		            finally
		            {
		            	// Closing in finally releases both streams even when read or write throws;
		            	// the exception still reaches the outer catch.
		            	out.close();
		            	in.close();
		            }
		
					// Download to a temporary file first, then move it into place
					File newfile = new File(filetmp);
			        if(newfile!=null && newfile.exists())
			        {
			        	newfile.renameTo(oldfile);
			        }

			        // Copies the renamed file to filename, giving the caller its copy under
			        // mOutLocation + mFilename.
			        checkFile(localFilename, filename);
			        // A 200 response with an empty body returns 0, which onPostExecute reports as
			        // already updated.
			        ret = lengthOfFile;
	    		}
			}
		}
		catch (IOException e)
		{
			Trace.log(Log.ERROR, e.toString(), e);
		}
		finally
		{
			if (c != null)
				c.disconnect();
			if (c0 != null)
				c0.disconnect();
		}
		return ret;
    }
    
    @Override
    public void onProgressUpdate(Integer... progress)
    {
    	mDialog.setProgress(progress[0]);
    }
 
    @Override
    protected void onPostExecute(Long result)
    {
    	Trace.log(Log.DEBUG, "Downloaded " + result + " bytes");

        // Null means neither the cache nor a download produced a length; an existing copy still
        // counts as already updated.
        if(result == null)
        {
            String filename  = mOutLocation+mFilename;
            File file = new File(filename);
            if(file!=null && file.exists())
            	mListener.onDownloadAlreadyUpdated(mDownloadUrl, mJsCallback);
            else
            	mListener.onDownloadFail(mDownloadUrl, mJsCallback);
        }
        else if(result > 0)
        {
        	// Cached and downloaded lengths both arrive here, e.g. a 2048-byte cached file gives
        	// onDownloadSuccess(url, 2048, callback); the timestamp is set after the listener
        	// returns.
        	mListener.onDownloadSuccess(mDownloadUrl, result, mJsCallback);
            
            String filename  = mOutLocation+mFilename;
            File file = new File(filename);
            if(file!=null && file.exists())
            {
            	file.setLastModified(mLastModTime);
            }
        }
        else
        {
        	mListener.onDownloadAlreadyUpdated(mDownloadUrl, mJsCallback);
        }
	}
	
	/**
	 * Splits on '/' and '\' and matches whole segments only: "a/../b" gives true, "a..b/c" gives
	 * false.
	 */
	private static boolean hasParentSegment(String path)
	{
		for (String part : path.split("[/\\\\]"))
		{
			if (part.equals(".."))
				return true;
		}
		return false;
	}
	
	/**
	 * If mkdirs fails, opening the temp file later throws and the task returns null.
	 */
	public void createDirectory(String sfilename)
	{
		File file = new File(sfilename);
		if(!file.exists())
		{
			Trace.log(Log.DEBUG, "mkdir=" + file);
			file.mkdirs();
		}
	}
	
	/**
	 * Returns the internal data directory path; the other roots are only printed, with the
	 * external one printed as null when not mounted.
	 */
	public String getSDPath()
	{ 
		File sdDir = null;
		File dataDir = null;
		File rootDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);  
		if (sdCardExist)
        {                               
			sdDir = Environment.getExternalStorageDirectory();//获取根目录  
		}
		dataDir = Environment.getDataDirectory();
		rootDir = Environment.getRootDirectory();
		System.out.println("getExternalStorageDirectory():   " + sdDir);
		System.out.println("getDataDirectory():  " + dataDir.toString());
		System.out.println("getRootDirectory():  " + rootDir.toString());
		return dataDir.toString();
	}
	
	/**
	 * Returns the copy's length, or 0 when the source is missing or the copy throws, so callers
	 * read 0 as nothing cached.
	 */
	public long checkFile(String localFilename, String filename)
	{
		long length = 0;
		Trace.log(Log.DEBUG, "[checkFile] localFilename="+localFilename+", filename="+filename);
		File oldLocalfile = new File(localFilename);
        if(!oldLocalfile.exists())
        {
        	Trace.log(Log.DEBUG, "[checkFile] 1");
        }
        else
        {
	        File newfile = new File(filename);
			try 
			{
				Trace.log(Log.DEBUG, "[checkFile] 3");
				copyFileUsingFileChannels(oldLocalfile, newfile);
			} catch (IOException e)
			{
				Trace.log(Log.DEBUG, "[checkFile] 4");
				return length;
			}
        	Trace.log(Log.DEBUG, "[checkFile] localFilename="+localFilename+", filename="+filename);
	        length = newfile.length();
        }
		return length;
	}

	/**
	 * Creates or truncates dest, then transfers the source from offset 0; both channels are closed
	 * in finally.
	 */
	public static void copyFileUsingFileChannels(File source, File dest) throws IOException
	{
		Trace.log(Log.DEBUG, "[checkFile] 5");
		FileChannel inputChannel = null;
		FileChannel outputChannel = null;
		try 
		{
			inputChannel = new FileInputStream(source).getChannel();
			outputChannel = new FileOutputStream(dest).getChannel();
			inputChannel.transferTo(0, inputChannel.size(), outputChannel);
			Trace.log(Log.DEBUG, "[checkFile] 6");
		} 
		finally 
		{
			if (inputChannel != null) inputChannel.close();
			if (outputChannel != null) outputChannel.close();
		}
	}
}
