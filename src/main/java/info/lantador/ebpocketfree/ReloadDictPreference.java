/*
 * Preference dialog that, on confirm, copies both dictionary paths from Settings into the shared
 * Dictionary instance, shows them in a toast and reloads its groups.
 */
package info.lantador.ebpocketfree;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

public final class ReloadDictPreference extends DialogPreference
{
	Context saveContext;

	/**
	 * Constructor for dialog class
	 * @param _context
	 * @param attr
	 */
	public ReloadDictPreference(Context _context, AttributeSet attr)
	{
		super(_context, attr);

		saveContext = _context;
	}

	/**
	 * onClick : 辞書パスを設定し直して辞書を再読み込みする
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
            // When external storage reports removed, the dialog returns without touching the
            // dictionary.
            if ((Environment.getExternalStorageState()).equals(Environment.MEDIA_REMOVED)) {
            	return;
            }

			Dictionary dict;

			dict = Dictionary.getInstance();

			if (saveContext != null) {
				String sDictPath;

				sDictPath = Settings.getDictPath(saveContext);
				// A null first path leaves the current path in place. The second path is passed on
				// even when null.
				if (sDictPath != null)
					dict.setDictionaryPath(sDictPath);

				String sDictPath2;

				sDictPath2 = Settings.getDictPath2(saveContext);
				dict.setDictionaryPath2(sDictPath2);

				Toast.makeText(saveContext, String.format("%s %s", sDictPath, sDictPath2), Toast.LENGTH_LONG).show();
			}

			// Runs even when saveContext is null, using whatever paths the Dictionary already
			// holds.
			dict.reloadGroup(null);
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			break;
		}
	}

}
