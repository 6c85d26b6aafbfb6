/*
 * Reads zip archives through the Apache Ant zip classes. It can list file entries, read one entry
 * into memory, or unpack a whole archive to a directory. Entry names are decoded as MS932 first,
 * and the archive is reopened as UTF-8 when that throws UnmappableCharacterException; extractFiles
 * uses MS932 only. An instance keeps one archive open for repeated lookups, while the static
 * methods open the archive within a single call. Errors are printed and returned as failure values
 * such as false, -1, null or an empty list.
 */
package info.lantador.ebpocketfree;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.UnmappableCharacterException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.tools.zip.Zip64RequiredException;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class ZipHelper {
	/**
	 * Null when the archive could not be opened; every instance method checks for this first.
	 */
	private ZipFile mZipFile;
	private String mZipFileName;
	
	/**
	 * 指定したファイルを開く必要がある場合
	 */
	public ZipHelper(String fileName) {
		mZipFileName = fileName;
		mZipFile = null;
		try {
			mZipFile = new ZipFile(mZipFileName, "MS932");
		} catch (UnmappableCharacterException e) {
			try {
				mZipFile = new ZipFile(mZipFileName, "UTF-8");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} catch (Zip64RequiredException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Zip 内にEntryがあるか確認
	 */
	public boolean isExists(String fileName) {
		if (mZipFile == null) return false;
		return mZipFile.getEntry(fileName) != null;
	}
	
	/**
	 * Entry(ファイル)のサイズを取得する。
	 */
	public long getSize(String fileName) {
		// -1 stands both for an archive that is not open and for a missing entry.
		if (mZipFile == null) return -1;
		ZipEntry entry = mZipFile.getEntry(fileName);
		if (entry == null) return -1;
		return entry.getSize();
	}
	
	/**
	 * Entry(ファイル)の一覧を取得する。
	 */
	public ArrayList<String> getEntryList() {
		ArrayList<String> list = new ArrayList<String>();
		
		if (mZipFile == null) return list;
		Enumeration<ZipEntry> entries = mZipFile.getEntries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			// Directory entries and names whose first character is "." are skipped, so ".DS_Store"
			// is left out while "dir/.x" is kept.
			if (entry.isDirectory()) continue;
			String name = entry.getName();
			if (!name.startsWith(".")) {
				list.add(name);
			}
		}

		return list;
	}


	/**
	 * Zip 展開(バイト配列取込み)
	 */
	public byte[] extract(String fileName) {
		byte[] content = null;
		if (mZipFile == null) return null;
    	try	{
    		ZipEntry entry = mZipFile.getEntry(fileName);
    		if (entry == null) return null;
    		InputStream ins = mZipFile.getInputStream(entry);
    		// Content is returned only when the stored name equals the requested one exactly;
    		// otherwise the stream is closed and null is returned.
    		if (entry.getName().compareTo(fileName) == 0) {
    			content = readAll(ins);
        		ins.close();
        		return content;
    		}
    		ins.close();
    	} catch(FileNotFoundException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
		return null;
	}
	
	/**
	 * Zipファイルを開いてEntry(ファイル)の一覧を取得する。
	 */
	public static ArrayList<String> getEntryList(String fileName) {
		ArrayList<String> list = new ArrayList<String>();

		ZipFile zipfile;
		try {
			zipfile = new ZipFile(fileName, "MS932");
		} catch (UnmappableCharacterException e) {
			try {
				zipfile = new ZipFile(fileName, "UTF-8");
			} catch (IOException e1) {
				e1.printStackTrace();
				return list;
			}
		} catch (Zip64RequiredException e) {
			e.printStackTrace();
			return list;
		} catch (IOException e) {
			e.printStackTrace();
			return list;
		} 
		Enumeration<ZipEntry> entries = zipfile.getEntries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			if (entry.isDirectory()) continue;
			String name = entry.getName();
			if (!name.startsWith(".")) {
				list.add(name);
			}
		}
		// Closes without reporting errors, since the list has already been built.
		ZipFile.closeQuietly(zipfile);

		return list;
	}
	
	/**
	 * Zip から指定したファイルを展開する
	 */
	public static byte[] extract(String fileName, String targetPath) {
        try	{
    		byte content[] = null;
        	
        	ZipFile zipfile;
            try {
            	zipfile = new ZipFile(fileName, "MS932");
            } catch (UnmappableCharacterException e) {
            	// とりあえずUTF-8と推測して
            	zipfile = new ZipFile(fileName, "UTF-8");
            }
        	
        	// This overload catches its own read errors, so the close below runs whenever the
        	// archive opened.
        	content = extract(zipfile, targetPath);
        	
        	zipfile.close();
        	return content;
    	} catch(FileNotFoundException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        }
    	return null;
	}
	
	/**
	 * ZipFileから指定したファイルを展開する
	 */
	public static byte[] extract(ZipFile zipfile, String targetPath) {
		byte[] content = null;
		// Works on an archive the caller opened and leaves it open; closing it stays with the
		// caller.
		if (zipfile == null) return null;
    	try	{
    		ZipEntry entry = zipfile.getEntry(targetPath);
    		if (entry == null) return null;
    		InputStream ins = zipfile.getInputStream(entry);
    		if (entry.getName().compareTo(targetPath) == 0) {
    			content = readAll(ins);
        		ins.close();
        		return content;
    		}
    		ins.close();
    	} catch(FileNotFoundException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	return null;
	}
	
	/**
	 * Reads to the end of the stream in 1024-byte chunks and returns all the bytes; the caller
	 * closes the stream.
	 */
	private static byte[] readAll(InputStream ins) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int bytesRead;
		while ((bytesRead = ins.read(buf)) != -1) {
			out.write(buf, 0, bytesRead);
		}
		return out.toByteArray();
	}

	/**
	 * Zip 展開(File)
	 * @param fileName 展開するzipファイル名
	 * @param destDirectory 展開先ディレクトリ
	 */
	@SuppressWarnings("rawtypes")
	public static void extractFiles(String fileName, final String destDirectory) {
		// 展開先ディレクトリ作成
        File app_dir = new File(destDirectory);
        // mkdir creates only the last level, so the parent of destDirectory must already exist.
        if (!app_dir.exists()) app_dir.mkdir();
    	try	{
    		ZipFile zipfile = new ZipFile(fileName, "MS932");
    		// The trailing separator makes the prefix test below match whole directory names: with
    		// destination /data/x, an entry resolving to /data/xy/f fails the test, just as ../y/f
    		// resolving to /data/y/f does.
    		String destCanonical = app_dir.getCanonicalPath() + File.separator;

    		ZipEntry entry;
    		for (Enumeration e = zipfile.getEntries(); e.hasMoreElements();)
    		{
    			entry = (ZipEntry)e.nextElement();
    			if (entry.isDirectory()) continue;
    			// 展開先ディレクトリの外を指すエントリは展開しない
    			if (!new File(destDirectory, entry.getName()).getCanonicalPath().startsWith(destCanonical)) continue;
    			
    			InputStream ins = zipfile.getInputStream(entry);
    			
    			String path = destDirectory;
    			File f = new File(entry.getName());
    			// Builds the entry's parent directories one level at a time: entry a/b/c.txt under
    			// /d creates /d/a and then /d/a/b, and the last part becomes the file name.
    			String[] p = f.getPath().split("/");
    			for (int i = 0; i < p.length -1; i++) {
    				path = path + "/" + p[i];
    				File dir = new File(path);
    				if (!dir.exists()) dir.mkdir();
    			}
    			
    			f = new File(entry.getName());
    			String tmpPath = f.getPath();
    			// Any existing file at this path is overwritten.
    			BufferedOutputStream dest = new BufferedOutputStream(
    					new FileOutputStream(destDirectory + "/" + tmpPath));
    			byte w[] = new byte[1024];
    			int n = 0;
    			while ((n = ins.read(w)) != -1) {
    				dest.write(w, 0, n);
    			}
    			dest.close();
    			ins.close();
    		}

    		zipfile.close();
    	} catch(FileNotFoundException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
	}
}
