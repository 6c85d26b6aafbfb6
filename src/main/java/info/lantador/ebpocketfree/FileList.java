package info.lantador.ebpocketfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

/**
 * Lets the user pick a file (MODE "OPEN") through FileListDialog2, starting at ROOTPATH, and
 * returns its path as FILEPATH.
 */
public class FileList extends Activity implements FileListDialog2.onFileListDialogListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String root = getIntent().getStringExtra("ROOTPATH");
		if (root == null) {
			root = FileListDialog2.getExternalStorageDirectories(this).get(0);
		}
		FileListDialog2 dialog = new FileListDialog2(this);
		dialog.setOnFileListDialogListener(this);
		dialog.show(root, root);
	}

	@Override
	public void onClickFileList(File file) {
		setResult(RESULT_OK, new Intent().putExtra("FILEPATH", file.getAbsolutePath()));
		finish();
	}
}
