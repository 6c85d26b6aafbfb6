/*
 * When the confirm button is pressed, clears the search history list and the recent search
 * suggestions stored through SuggestionsProvider.
 */
package info.lantador.ebpocketfree;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.provider.SearchRecentSuggestions;
import android.util.AttributeSet;

public final class ClearHistPreference extends DialogPreference  {
	 public ClearHistPreference(Context context, AttributeSet attrs) {
		 super(context, attrs);
	 }


	@Override
	public void onClick(DialogInterface dialog, int which) {
		 if(which == DialogInterface.BUTTON_POSITIVE) {
			 History hist = History.getInstance();
			 hist.clear();
			 // Clears the suggestions kept under the provider's authority, which are stored apart
			 // from the History list.
			 new SearchRecentSuggestions(getContext(), 
					 SuggestionsProvider.AUTHORITY, SuggestionsProvider.MODE).
					 clearHistory();
		 }
	 }
}
