/*
 * Extracts every entry of a zip file into a destination directory and creates any missing
 * directories. unzipToCacheFile streams each file entry through one 1 MiB buffer and relies on
 * resolveEntry to map entry names onto paths inside the destination. Any exception, including a
 * rejected entry name, stops extraction and makes it return false, while files already written
 * stay in place.
 */
package jp.co.evbelio.wol.resource;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {
	//ZIPファイルからデーターベース格納フォルダーにデーターベースを展開する
	public static boolean unzipToCacheFile(File zipFile,File databasePath){
		boolean returnValue = false;
		// サイズが大きいファイルの場合はバッファーサイズを大きくしたほうがいいかも
		byte[] buf = new byte[ 1024 * 1024 ];
		ZipInputStream zin = null;
		BufferedOutputStream bos = null;

		try {
            FileInputStream fin = new FileInputStream(zipFile);
            zin = new ZipInputStream(fin);

            while (true) {
                ZipEntry ze = zin.getNextEntry();
                if (ze == null)
                    break;

                if (ze.isDirectory()) {
                    File f = resolveEntry( databasePath , ze.getName() );
                    if (!f.isDirectory())
                        f.mkdirs();
                } else {
                    // File entries also create their parent directory, since a zip need not list a
                    // directory before the files in it.
                    File target = resolveEntry( databasePath , ze.getName() );
                    File f = target.getParentFile();
                    if (!f.isDirectory())
                        f.mkdirs();

                    FileOutputStream fout = new FileOutputStream( target );
                    bos = new BufferedOutputStream(fout, buf.length);
                    int len=0;
                    // read returns -1 at the end of the current entry, not at the end of the whole
                    // archive.
                    while ((len=zin.read(buf , 0, buf.length))!=-1){
                        bos.write(buf, 0, len);
                    }
                    bos.flush();
                    bos.close();
                }
            }

            zin.close();

            returnValue = true;
        }catch (Exception e){
            // What was open when the extraction failed is closed.
            try {
                if (zin != null) zin.close();
                if (bos != null) bos.close();
            } catch (IOException ignored) {
            }
        }
		
		return returnValue;
	}

	// 展開先フォルダーの外を指すエントリーは拒否する
	private static File resolveEntry(File destDir, String name) throws IOException {
		File f = new File( destDir , name );
		String destPath = destDir.getCanonicalPath();
		String path = f.getCanonicalPath();
		// With destination /data/db, the entry ../x resolves to /data/x, and /data/db2/x starts
		// with /data/db but not /data/db/, so both throw.
		if (!path.equals(destPath) && !path.startsWith(destPath + File.separator)) {
			throw new IOException("Invalid zip entry: " + name);
		}
		return f;
	}
}
