/*
 * Lets the user pick a display font from a list made of two fixed entries followed by every .ttf,
 * .otf or .ttc file in the app's private files directory. On start the list is filled from that
 * directory and the entry matching the saved custom font is checked. The Add button opens
 * FileList, and the path it returns is checked, copied into the directory and appended. A long
 * press offers deletion of a copied font, removing both the file and the row, and OK returns the
 * checked name in the FONTNAME extra. customFontlist and the adapter hold the same names in the
 * same order, so one position indexes both.
 */
package info.lantador.ebpocketfree;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class CustomFontList extends ListActivity implements View.OnClickListener {
	/**
	 * Result extra key; its value is the chosen name, or null when the first entry is checked.
	 */
	public static final String INTENT_FONT_NAME = "FONTNAME";

	private Button mAddButton;
	private Button mCancelButton;
	private Button mOkButton;
	private ListView mListView;
	/**
	 * Names shown in the list, kept position for position with mAdapter; entries 0 and 1 are fixed
	 * labels, the rest are file names found in _filesPath.
	 */
	private List<String> customFontlist;
	private ArrayAdapter<String> mAdapter;
	private static final int CONTEXT_MENUID_DELETE = 1000;
	private static final int CONTEXT_MENUID_CANCEL = CONTEXT_MENUID_DELETE + 1;
	/**
	 * Absolute path of the app's private files directory, where fonts are copied to and listed
	 * from.
	 */
	private String _filesPath;

	private final static int REQCODE_CUSTOM_FONT = 0;
	/**
	 * Request code for the FileList activity, matched in onActivityResult.
	 */
	private final static int REQCODE_FILELIST = REQCODE_CUSTOM_FONT + 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.custom_font_list);

		mAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.checked_list_row, new ArrayList<String>());
		setListAdapter(mAdapter);

		_filesPath = getFilesDir().getAbsolutePath();
		customFontlist = new ArrayList<String>();

		int fontpos = 0;
		int cnt = 0;

		// getFontList reads _filesPath, so it must run after that is set; the two labels are then
		// put in front, which moves the file names to positions 2 and up.
		customFontlist = getFontList();
		customFontlist.add(0, "(System Font)");
		customFontlist.add(1, "(Serif)");

		String cf = Settings.getCustomFont(this);

		// Fills the adapter and finds the saved font by case-insensitive name; with no match
		// fontpos stays 0, so the first entry is checked. E.g. a saved "a.ttf" with one font file
		// in the directory gives position 2.
		for (String fonts : customFontlist) {
			addStringData(fonts);
			if (fonts.equalsIgnoreCase(cf))
				fontpos = cnt;
			cnt++;
		}

		mListView = getListView();
		registerForContextMenu(mListView);
		mListView.setItemsCanFocus(true);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setItemChecked(fontpos, true);
		mListView.setSelection(fontpos);

		mAddButton = (Button) findViewById(R.id.addButton);
		mOkButton = (Button) findViewById(R.id.okButton);
		mCancelButton = (Button) findViewById(R.id.cancelButton);

		mAddButton.setOnClickListener(this);
		mOkButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The first entry gets no context menu.
		if (info.position == 0)
			return;

		menu.setHeaderTitle(mAdapter.getItem(info.position));
		menu.add(Menu.NONE, CONTEXT_MENUID_DELETE, Menu.NONE, R.string.ctxt_delete);
		menu.add(Menu.NONE, CONTEXT_MENUID_CANCEL, Menu.NONE, R.string.cancel);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		String fd;
		AlertDialog.Builder builder;
		AlertDialog alert;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
		case CONTEXT_MENUID_DELETE:
			// Position 1 still gets a menu but cannot be deleted; returning false leaves the item
			// unhandled.
			if (info.position <= 1)
				return false;
			fd = String.format("Do you really delete %s?", customFontlist.get(info.position));

			builder = new AlertDialog.Builder(this);
			builder.setMessage(fd).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The file is deleted first, then the list and the adapter drop the same
					// position so they stay aligned.
					removeFont(customFontlist.get(info.position));
					customFontlist.remove(info.position);

					final String tmp = mAdapter.getItem(info.position);
					mAdapter.remove(tmp);

					mAdapter.notifyDataSetChanged();
					mListView.invalidateViews();
					dialog.cancel();
				}
			}).setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			alert = builder.create();
			alert.show();
			return true;
		case CONTEXT_MENUID_CANCEL:
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQCODE_FILELIST && resultCode == RESULT_OK) {
			String str = data.getStringExtra("FILEPATH");
			File file = new File(str);
			String filename = file.getName();
			int i;

			// A name already listed, compared ignoring case, is refused before the extension is
			// checked; e.g. picking A.TTF when a.ttf is listed only shows a toast.
			for (i = 0; i < customFontlist.size(); i++) {
				if (customFontlist.get(i).equalsIgnoreCase(filename)) {
					Toast.makeText(this, "already selected", Toast.LENGTH_SHORT).show();
					return;
				}
			}

			// Only ttf, otf and ttc extensions in any case pass; a name without a dot is compared
			// whole and so fails.
			if (getSuffix(filename).compareToIgnoreCase("ttf") != 0 && getSuffix(filename).compareToIgnoreCase("otf") != 0 && getSuffix(filename).compareToIgnoreCase("ttc") != 0) {
				Toast.makeText(this, "invalid file name", Toast.LENGTH_SHORT).show();
				return;
			}

			Toast.makeText(this, str, Toast.LENGTH_SHORT).show();

			// The copy is skipped when a file of that name already exists there; the adapter is
			// then rebuilt from customFontlist.
			copyAssets(file);
			customFontlist.add(file.getName());
			mAdapter.clear();
			for (i = 0; i < customFontlist.size(); i++)
				addStringData(customFontlist.get(i));
			mAdapter.notifyDataSetChanged();
			mListView.invalidateViews();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.addButton) {
			Intent intent = new Intent(this, FileList.class);
			intent.putExtra("MODE", "OPEN");
			startActivityForResult(intent, REQCODE_FILELIST);
		} else if (v.getId() == R.id.okButton) {
			Intent intent = new Intent();
			String fontname = null;
			// getCheckedItemPosition gives -1 when nothing is checked, which also leaves the name
			// null.
			final int pos = mListView.getCheckedItemPosition();
			if (pos > 0) { // 0 is default
				fontname = customFontlist.get(pos);
			}
			intent.putExtra(INTENT_FONT_NAME, fontname);
			setResult(RESULT_OK, intent);
			finish();
		} else if (v.getId() == R.id.cancelButton) {
			finish();
		}
	}

	/**
	 * Deletes the first plain file in the files directory whose name equals fontName ignoring
	 * case, then stops.
	 */
	private void removeFont(String fontName) {
		final File pathFile = new File(_filesPath);
		String[] files = pathFile.list();

		for (int i = 0; i < files.length; i++) {
			File file = new File(pathFile, files[i]);
			if (file.isDirectory() == false) {
				if (fontName.equalsIgnoreCase(file.getName())) {
					file.delete();
					return;
				}
			}
		}
	}

	/**
	 * Collects the names of plain files in the files directory whose extension is ttf, otf or ttc
	 * in any case, in the order File.list returns them.
	 */
	private List<String> getFontList() {
		List<String> customfontlist = new ArrayList<String>();
		final File pathFile = new File(_filesPath);
		String[] files = pathFile.list();

		for (int i = 0; i < files.length; i++) {
			File file = new File(pathFile, files[i]);
			if (file.isDirectory() == false) {
				String suffix = getSuffix(files[i]);

				if (suffix.equalsIgnoreCase("ttf") || suffix.equalsIgnoreCase("otf") || suffix.equalsIgnoreCase("ttc")) {
					customfontlist.add(files[i]);
				}
			}
		}
		return customfontlist;
	}

	/**
	 * Returns the text after the last dot, the whole name when there is no dot, or null for null;
	 * e.g. "Font.v2.TTF" gives "TTF".
	 */
	public static String getSuffix(String filename) {
		if (filename == null) {
			return null;
		}
		int index = filename.lastIndexOf(".");
		if (index != -1) {
			filename = filename.substring(index + 1);
		}
		return filename;
	}

	private void addStringData(String str) {
		mAdapter.add(str);
	}

	/**
	 * Copies the chosen file into the private files directory under its own name with
	 * MODE_PRIVATE, in one read into a buffer sized by available(); errors are logged and not
	 * rethrown.
	 */
	private void copyAssets(File file) {
		String fn = file.getName();
		File dst = new File(_filesPath + "/" + fn);

		try {
			if (dst.exists() == false) {
				FileInputStream fis = new FileInputStream(file);
				byte[] bfile = new byte[fis.available()];
				fis.read(bfile);
				OutputStream fos = openFileOutput(fn, MODE_PRIVATE);
				fos.write(bfile);
				fos.close();
				fis.close();
			}
		} catch (FileNotFoundException e) {
			Log.e("error", e.toString());
		} catch (IOException e) {
			Log.e("error", e.toString());
		}
	}

}
