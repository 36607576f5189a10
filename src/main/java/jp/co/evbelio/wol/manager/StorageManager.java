/*
 * Copies an asset tree into app storage: initData walks the asset path recursively, mirroring
 * folders, copying plain files and extracting each .zip into the folder where it sits. Every
 * written file bumps a counter that is pushed to the activity's progress display, so the context
 * passed to the constructor must be a BladeActivity. setState and getState keep the init step
 * number in the default shared preferences, and deleteData removes the whole target tree.
 */
package jp.co.evbelio.wol.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.tordalix.util.Trace;

/**
 * 初期化・リソース読み込みプロセス
 * assets内のファイルをコピーし、.zipファイルは解凍して保存していく
 *
 */
public class StorageManager {
    /* 判定用 */
    public static final int PREFERENCE_INIT = 0;
    /**
     * Values for the InitAppState preference; getState returns PREFERENCE_INIT when the key has
     * never been written.
     */
    public static final int PREFERENCE_BOOTED = 1;

    /* バッファサイズ */
    private static final int BUFFER_SIZE = 1024;

    /**
     * Cast to BladeActivity in writeData; any other Context type fails there with a
     * ClassCastException.
     */
    private Context mContext = null;

    /**
     * Counts the files written since construction, one per copied asset or extracted zip entry; it
     * is the value sent to updateProgress.
     */
    private int mStoredProgress = 0;

    /* 格納先ディレクトリ */
    public final File mDataDir;
    private final AssetManager mAssetManager;
    private final String mPath;

    public StorageManager(final Context context, final String directoryName) {
        this(context, directoryName, false);
    }

    public StorageManager(final Context context, final String directoryName, final boolean useExternalStorage) {
        mContext = context;
        mStoredProgress = 0;

        mPath = directoryName;
        mAssetManager = context.getResources().getAssets();

        // External storage uses the external root, then the package name, then directoryName;
        // internal storage always uses files/swf and ignores directoryName, which still names the
        // asset root in mPath.
        this.mDataDir = useExternalStorage ? new File(new File(
                Environment.getExternalStorageDirectory(),
                context.getPackageName()), directoryName)
                : new File(context.getFilesDir(), "/swf");
    }

    /**
     * ステップ番号を設定.
     *
     */
    public void setState(Context context, int state) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the step is saved by the time this returns.
        sp.edit().putInt("InitAppState", state).commit();

        Trace.log(Log.DEBUG, String.valueOf(state));
    }

    /**
     * ステップ番号を取得
     *
     */
    public int getState(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int state = sp.getInt("InitAppState", PREFERENCE_INIT);

        Trace.log(Log.DEBUG, String.valueOf(state));

        return state;
    }

    /**
     * リソースをディレクトリ指定して初期化
     *
     * @throws IOException
     */
    public void initData() throws IOException {
        copyFiles(null, mPath, mDataDir);
    }

    /**
     * ゲームデータを削除
     * @throws IOException
     */
    public void deleteData() throws IOException {
    	deleteAll(mDataDir);
    }

    /**
     * current is the asset folder walked so far (null at the root), and directory is the target
     * path for assetpath itself. For example, asset swf/a.zip with target .../swf/a.zip extracts
     * into .../swf, while swf/b.png is written to .../swf/b.png.
     */
    private void copyFiles(String current, String path, File directory) throws IOException {
        String assetpath;

        if (current != null) {
            assetpath = current + File.separator + path;
        } else {
            assetpath = path;
        }

        if (isDirectory(assetpath)) {
            if (!directory.exists()) {
                directory.mkdirs();
            }

            for (String file : mAssetManager.list(assetpath)) {
                copyFiles(assetpath, file, new File(directory, file));
            }
        } else {
            if (assetpath.toLowerCase().endsWith(".zip")) {
                // Streaming access mode, because the zip is read once from start to end.
                InputStream is = mAssetManager.open(assetpath, AssetManager.ACCESS_STREAMING);
                unzip(is, directory.getParentFile());
            } else {
                InputStream is = mAssetManager.open(assetpath);
                OutputStream os = new FileOutputStream(new File(directory.getParentFile(), path));
                copyData(is, os);

                // 最終更新日を設定
                Date date = new Date(1);
                // Stamps the copied file with a modified time 1 ms after the epoch.
                directory.setLastModified(date.getTime());
            }
        }
    }

    /**
     * AssetManager has no directory test. A path with children counts as a folder, and a childless
     * path that opens counts as a file. One that fails with FileNotFoundException is taken as an
     * empty folder, and other IOExceptions propagate.
     */
    private boolean isDirectory(String path) throws IOException {
        boolean ret = false;

        try {
            int len = mAssetManager.list(path).length;

            if (len > 0) {
                ret = true;
            } else {
                mAssetManager.open(path).close();
            }
        } catch (FileNotFoundException e) {
            ret = true;
        }

        return ret;
    }

    private void deleteAll(File directory) {
        if (directory.isDirectory()) {
            // Depth-first, so children are removed before their folder, because File.delete fails
            // on a non-empty directory.
            for (File file : directory.listFiles()) {
                deleteAll(file);
            }
        }
        directory.delete();
    }

    private void unzip(InputStream is, File outputDirectory) throws IOException {
        ZipInputStream zipis = null;
        try {
            zipis = new ZipInputStream(is);
            ZipEntry entry = null;
            while ((entry = zipis.getNextEntry()) != null) {
                // Backslashes in entry names become the platform separator before the name is
                // resolved against the output folder.
                String entryFilePath = entry.getName().replace('\\', File.separatorChar);
                File outFile = new File(outputDirectory, entryFilePath);

                if (entry.isDirectory()) {
                    outFile.mkdirs();
                    continue;
                }

                // 解凍したファイルの書き出し
                writeData(zipis, new FileOutputStream(outFile));
                // writeData has already closed the output file but not zipis, so the stream stays
                // open for the next entry.
                zipis.closeEntry();
            }
        } finally {
            if (zipis != null) {
                try {
                    zipis.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void copyData(final InputStream in, final OutputStream out)
            throws IOException {
        // Closing the buffer in finally also closes the asset stream; writeData closes out.
        final BufferedInputStream bis = new BufferedInputStream(in);
        try {
            this.writeData(bis, out);
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void writeData(final InputStream in, final OutputStream out)
            throws IOException {
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(out);
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            // Copies in chunks of up to 1024 bytes until read reports the end of the stream.
            while ((len = in.read(buffer, 0, buffer.length)) > 0) {
                bos.write(buffer, 0, len);
            }
            bos.flush();
            // Counted only after a successful flush, so a failed write does not advance the
            // progress.
            mStoredProgress++;

            BladeActivity activity = (BladeActivity)mContext;
            // No progress update is sent once the activity is finishing.
            if (activity != null && ! activity.isFinishing()) {
            	activity.updateProgress(mStoredProgress);
            }
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
