/*
 * Preference dialog whose positive button runs Settings.save with the context kept at construction
 * and reports the boolean outcome in a short toast. The negative button does nothing.
 */
package info.lantador.ebpocketfree;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

public final class SavePreference extends DialogPreference {

	Context context;

	/**
	 * Constructor for dialog class
	 * @param _context
	 * @param attr
	 */
	public SavePreference(Context _context, AttributeSet attr)
	{
		super(_context, attr);

		context = _context;
	}

	/**
	 * onClick : ボタンが押された時に処理を行う
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
	        // The toast text depends only on the boolean that Settings.save returns.
	        if (Settings.save(context)) {
	            Toast.makeText(context, "preference saved", Toast.LENGTH_SHORT).show();
	        } else {
	            Toast.makeText(context, "Failed when saving files", Toast.LENGTH_SHORT).show();
	        }
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			break;
		}
	}

}
