/*
 * Holds one file-list entry: a DocumentFile with its name, last-modified epoch time, size and
 * directory flag, plus a checked flag that starts false and changes only through setChecked.
 */
package info.lantador.ebpocketfree;

import androidx.documentfile.provider.DocumentFile;

public class FileItem {
	  
	  DocumentFile item;
	  String filename;
	  long lastModified;	// epoch
	  long size;
	  boolean isDirectory;
	  private boolean checked;

	  public FileItem(DocumentFile dfile,String name,  long lm,long filesize, boolean isDirectory) {
	    this.item = dfile;
	    this.filename = name;
	    this.lastModified = lm;
	    this.size = filesize;
	    this.isDirectory = isDirectory;
	    checked = false;
	  }
	  public boolean getChecked() {
		  return checked;
	  }
	  public void setChecked(boolean setChecked) {
		  this.checked = setChecked;
	  }
}
