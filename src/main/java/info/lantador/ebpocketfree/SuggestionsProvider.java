/*
 * Records recent search queries for system search suggestions under AUTHORITY, in queries-only
 * mode.
 */
package info.lantador.ebpocketfree;

import android.content.SearchRecentSuggestionsProvider;

public class SuggestionsProvider extends SearchRecentSuggestionsProvider {
	public static final String AUTHORITY =
			"info.lantador.ebpocketfree.SuggestionsProvider";
	public static final int MODE = DATABASE_MODE_QUERIES;

	public SuggestionsProvider() {
		super();

		setupSuggestions(AUTHORITY, MODE);
	}
}
