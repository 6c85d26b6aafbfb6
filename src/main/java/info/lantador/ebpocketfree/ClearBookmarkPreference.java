/*
 * When the confirm button is pressed, clears the recent list, the user bookmarks and the gaiji
 * cache of the shared Dictionary.
 */
package info.lantador.ebpocketfree;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public final class ClearBookmarkPreference extends DialogPreference  {
	 public ClearBookmarkPreference(Context context, AttributeSet attrs) {
		 super(context, attrs);
	 }


	@Override
	public void onClick(DialogInterface dialog, int which) {
		 // Any other button, such as cancel, leaves everything as it is.
		 if(which == DialogInterface.BUTTON_POSITIVE) {
			 Recent hist = Recent.getInstance();
			 hist.clear();
			 UserBookmark bookmark = UserBookmark.getInstance();
			 bookmark.clear();
			 Dictionary.getInstance().clearGaijiCache();
		 }
	 }
}
