/*
 * Runs EBPocket on the sample book as the launcher would and checks the main screen from end to
 * end: searches, the method submenu, the word view and its JavaScript bridge, figures, single-pane
 * mode, the book menu, text from other apps and from the clipboard, the providers, bookmarks,
 * sharing, speech, and what is kept across starts. Helpers deliver queries as new ACTION_SEARCH
 * intents, click list rows, and call the object that the WebView registers as android. Results are
 * read from the hit list, the title, and the last HTML that a word view loaded.
 */
package info.lantador.ebpocketfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.view.Menu;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

/** Searching and reading on the main screen, started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/** A query submitted in the SearchView, as the search manager hands it to the searchable activity. */
	static EBPocket search(ActivityController<EBPocket> c, String query) {
		// The query arrives through newIntent, as a redelivered search reaches the running
		// activity; idling then runs the work the activity posts.
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
		Books.idle();
		return c.get();
	}

	static ListView list(EBPocket a) {
		return a.mListView;
	}

	static void click(EBPocket a, int position) {
		ListView lv = list(a);
		// Passes a row view built from the adapter; the first hit sits at position 1, after the
		// book header.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		Books.idle();
	}

	/** Calls the word view's JavaScript bridge as a link in the page would. */
	static void bridge(EBPocket a, String method, String arg) throws Exception {
		WordFragment f = (WordFragment) a.getSupportFragmentManager().findFragmentById(R.id.details);
		// The page calls methods on the object registered as android, as in
		// window.android.jumpPage; reflection picks the form with no argument or with one String.
		Object b = shadowOf((android.webkit.WebView) f.getView()).getJavascriptInterface("android");
		Method m = arg == null ? b.getClass().getMethod(method) : b.getClass().getMethod(method, String.class);
		m.setAccessible(true);
		if (arg == null) m.invoke(b);
		else m.invoke(b, arg);
		Books.idle();
	}

	/** SuggestionsProvider's recent queries; SearchRecentSuggestions saves on a thread of its own. */
	static Cursor recentQueries(Context context) throws InterruptedException {
		// Retries up to 100 times, 20 ms apart, while the cursor stays empty; the empty selection
		// argument is how this helper asks for the saved queries.
		Uri uri = Uri.parse("content://" + SuggestionsProvider.AUTHORITY + "/search_suggest_query");
		Cursor c = context.getContentResolver().query(uri, null, null, new String[] {""}, null);
		for (int i = 0; i < 100 && c.getCount() == 0; i++) {
			Thread.sleep(20);
			c = context.getContentResolver().query(uri, null, null, new String[] {""}, null);
		}
		return c;
	}

	@Test
	public void submittedQueryIsListedTitledAndKept() throws Exception {
		ActivityController<EBPocket> c = Books.start(Books.main());
		EBPocket a = search(c, "apple");
		// The two rows are the book header and the single apple hit. The title carries the book
		// name and hit count, and the query is kept both in History and as a recent suggestion.
		assertEquals(2, list(a).getAdapter().getCount());
		assertEquals("apple", ((Dictionary.Word) list(a).getAdapter().getItem(1)).word);
		assertEquals("Sample Book (1)", a.getTitle().toString());
		assertEquals("apple", History.getInstance().mList.get(0));
		Cursor recent = recentQueries(a);
		assertTrue(recent.moveToFirst());
		assertEquals("apple", recent.getString(recent.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
	}

	@Test
	public void incrementalSearchWhileTypingAndEmptyQueryClears() throws Exception {
		Books.set("IncrementalSearch", true);
		ActivityController<EBPocket> c = Books.start(Books.main());
		SearchView sv = c.get().findViewById(R.id.search);
		sv.setQuery("gr", false);
		// With IncrementalSearch on, typing without submitting lists hits at once, but nothing is
		// added to History.
		assertEquals("grape", ((Dictionary.Word) list(c.get()).getAdapter().getItem(1)).word);
		assertTrue(History.getInstance().mList.isEmpty());
		// An empty submitted query empties the list and leaves the details page with an empty body
		// div.
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, ""));
		assertEquals(0, list(c.get()).getAdapter().getCount());
		assertTrue(Books.shownText(c.get(), R.id.details).endsWith("<div>\n</div></body></html>"));
	}

	@Test
	public void fullTextSearchFromAnIntentAtStartSearchesItsQuery() throws Exception {
		// Stores search method number 5 as an int. The query of the starting ACTION_SEARCH intent
		// then runs behind a progress dialog, which the loop waits out for up to 100 × 20 ms.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt(Settings.SEARCH_METHOD, 5).commit();
		Books.start(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "apple"));
		android.app.Dialog progress = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 100 && progress.isShowing(); i++) {
			Thread.sleep(20);
			Books.idle();
		}
		assertEquals("apple", Dictionary.getInstance().m_lastQuery);
	}

	@Test
	public void searchMethodSubmenuFollowsTheBook() throws Exception {
		EBPocket a = Books.start(Books.main()).get();
		Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
		a.onPrepareOptionsMenu(menu);
		// The submenu lists seven methods with forward search checked; on the sample book the menu
		// method is enabled but the graphic menu is not.
		assertEquals(7, menu.findItem(R.id.menu_search_method).getSubMenu().size());
		assertTrue(menu.findItem(R.id.menu_method_fwd).isChecked());
		assertTrue(menu.findItem(R.id.menu_method_bwd).isEnabled());
		assertTrue(menu.findItem(R.id.menu_method_menu).isEnabled());
		assertFalse(menu.findItem(R.id.menu_method_graph_menu).isEnabled());
		// Choosing a method checks only that one and stores it, as Settings.getSearchMethod reads
		// back.
		a.onOptionsItemSelected(menu.findItem(R.id.menu_method_comp));
		assertTrue(menu.findItem(R.id.menu_method_comp).isChecked());
		assertFalse(menu.findItem(R.id.menu_method_fwd).isChecked());
		assertEquals(Dictionary.ST_SEARCH_EXACT, Settings.getSearchMethod(a));
	}

	@Test
	public void hitOpensInDetailsAndReferencesNextPreviousAndBackWork() throws Exception {
		EBPocket a = search(Books.start(Books.main()), "apple");
		click(a, 1);
		assertTrue(Books.shownText(a, R.id.details).contains("A red or green fruit"));
		// The address 2:82 opens the grape entry; nextPage and prevPage then step to lemon and
		// back.
		bridge(a, "jumpPage", "2:82");
		assertTrue(Books.shownText(a, R.id.details).contains("grows in bunches"));
		bridge(a, "nextPage", null);
		assertTrue(Books.shownText(a, R.id.details).contains("sour yellow"));
		bridge(a, "prevPage", null);
		assertTrue(Books.shownText(a, R.id.details).contains("grows in bunches"));
		// The first Back still shows the grape entry, and the second returns to apple.
		a.onBackPressed();
		assertTrue(Books.shownText(a, R.id.details).contains("grows in bunches"));
		a.onBackPressed();
		assertTrue(Books.shownText(a, R.id.details).contains("A red or green fruit"));
	}

	@Test
	public void imageLinkShowsTheFigure() throws Exception {
		EBPocket a = search(Books.start(Books.main()), "grape");
		click(a, 1);
		// The grape entry links its figure through image('…'); passing that argument to the bridge
		// starts FigureActivity, which must decode it into a bitmap.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("image\\('([^']+)'\\)").matcher(Books.shownText(a, R.id.details));
		assertTrue(m.find());
		bridge(a, "image", m.group(1));
		Intent figure = shadowOf(a).getNextStartedActivity();
		assertEquals(FigureActivity.class.getName(), figure.getComponent().getClassName());
		FigureActivity f = Robolectric.buildActivity(FigureActivity.class, figure).setup().get();
		android.view.ViewGroup content = f.findViewById(android.R.id.content);
		assertNotNull(((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) content.getChildAt(0)).getDrawable()).getBitmap());
	}

	@Test
	public void singlePaneOpensTheHitInWordActivityWithItsMenu() throws Exception {
		// PaneMode 0 gives the single-pane layout, where a click starts WordActivity with the hit
		// instead of filling a details pane.
		Books.set("PaneMode", "0");
		EBPocket a = search(Books.start(Books.main()), "apple");
		click(a, 1);
		Intent word = shadowOf(a).getNextStartedActivity();
		assertEquals(WordActivity.class.getName(), word.getComponent().getClassName());
		WordActivity w = Robolectric.buildActivity(WordActivity.class, word).setup().get();
		Books.idle();
		assertTrue(Books.shownText(w, R.id.item_detail_container).contains("A red or green fruit"));
		Menu menu = ((Toolbar) w.findViewById(R.id.detail_toolbar)).getMenu();
		assertNotNull(menu.findItem(R.id.menu_tts));
		assertNotNull(menu.findItem(R.id.menu_bookmark));
	}

	@Test
	public void dictionaryMenuShowsAtStartAndOpensItsItems() throws Exception {
		EBPocket a = Books.start(Books.main()).get();
		// At start the sample book's menu page is shown and its items fill the list, with grape at
		// position 2; choosing the menu method shows the page again.
		assertTrue(Books.shownText(a, R.id.details).contains("Contents"));
		assertEquals("grape", ((Dictionary.Word) list(a).getAdapter().getItem(2)).word);
		click(a, 2);
		assertTrue(Books.shownText(a, R.id.details).contains("grows in bunches"));
		Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
		a.onOptionsItemSelected(menu.findItem(R.id.menu_method_menu));
		Books.idle();
		assertTrue(Books.shownText(a, R.id.details).contains("Contents"));
	}

	@Test
	public void textFromOtherAppsAndTheClipboardIsLookedUp() throws Exception {
		// Text shared through ACTION_SEND is looked up at start, and its entry is shown.
		EBPocket a = Books.start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "lemon")).get();
		assertTrue(Books.shownText(a, R.id.details).contains("sour yellow"));

		Books.set("ClipboardSearch", true);
		ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		// With ClipboardSearch on, the clipboard is searched at start; the clip holds melon, a tab
		// and fruit, and melon is the hit listed.
		cm.setPrimaryClip(ClipData.newPlainText("", "melon\tfruit"));
		a = Books.start(Books.main()).get();
		assertEquals("melon", ((Dictionary.Word) list(a).getAdapter().getItem(1)).word);

		a = Books.start(new Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "pine")).get();
		// ACTION_PROCESS_TEXT starts another activity with the first hit as its word extra and
		// finishes the main screen.
		assertEquals("pineapple", shadowOf(a).getNextStartedActivity().getStringExtra("word"));
		assertTrue(a.isFinishing());

		ActivityController<EBPocket> c = Books.start(Books.main());
		search(c, "pine");
		// An ACTION_VIEW intent with data 0, sent after the pine search, puts that entry's text
		// into the details pane.
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("0")));
		assertTrue(Books.shownText(c.get(), R.id.details).contains("tropical"));
	}

	@Test
	public void clipboardChangesAreLookedUpUntilTheScreenIsDestroyed() throws Exception {
		Books.set("ClipboardChangeDetect", true);
		ActivityController<EBPocket> c = Books.start(Books.main());
		ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		// With ClipboardChangeDetect on, a new clip starts an activity with the clip as its search
		// query; once the screen is destroyed, a new clip starts nothing.
		cm.setPrimaryClip(ClipData.newPlainText("", "grape"));
		assertEquals("grape", shadowOf(c.get()).getNextStartedActivity().getStringExtra(SearchManager.QUERY));
		c.pause().stop().destroy();
		cm.setPrimaryClip(ClipData.newPlainText("", "lemon"));
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}

	@Test
	public void providersAnswerSuggestionsAndKeepRecentQueries() throws Exception {
		EBPocket a = Books.start(Books.main()).get();
		// DictionaryProvider answers suggestions for a prefix given in the path, and full lookups
		// whose first text column holds the entry's text.
		Cursor c = a.getContentResolver().query(Uri.parse("content://" + DictionaryProvider.AUTHORITY + "/search_suggest_query/lem"), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("lemon", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		c = a.getContentResolver().query(Uri.parse("content://" + DictionaryProvider.AUTHORITY + "/search/melon"), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertTrue(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)).contains("hard rind"));

		SearchRecentSuggestions recent = new SearchRecentSuggestions(a, SuggestionsProvider.AUTHORITY, SuggestionsProvider.MODE);
		recent.saveRecentQuery("grape", null);
		assertEquals(1, recentQueries(a).getCount());
		recent.clearHistory();
		Uri uri = Uri.parse("content://" + SuggestionsProvider.AUTHORITY + "/search_suggest_query");
		assertEquals(0, a.getContentResolver().query(uri, null, null, new String[] {""}, null).getCount());
	}

	@Test
	public void wordViewBookmarksSharesFindsSearchesSelectionAndReadsAloud() throws Exception {
		EBPocket a = search(Books.start(Books.main()), "apple");
		click(a, 1);
		Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
		// Bookmarking opens a dialog whose neutral button adds the shown entry to UserBookmark.
		a.onOptionsItemSelected(menu.findItem(R.id.menu_bookmark));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Books.idle();
		assertEquals("apple", UserBookmark.getInstance().mList.get(0).word);

		a.onOptionsItemSelected(menu.findItem(R.id.menu_share));
		Intent chooser = shadowOf(a).getNextStartedActivity();
		// Sharing starts a chooser whose wrapped intent carries the headword, a newline and the
		// entry as plain text.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("apple\nA red or green fruit."));
		// htmlToUnicodeText turns numeric character references into their characters.
		assertEquals("$5 C:\\", EBPocket.htmlToUnicodeText("&#36;5 C:&#92;"));

		a.onOptionsItemSelected(menu.findItem(R.id.menu_search));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		Menu actions = new androidx.appcompat.view.menu.MenuBuilder(a);
		a.getMenuInflater().inflate(R.menu.menu_action_mode, actions);
		// The action-mode items come from a menu inflated here; the selected text itself comes
		// back through the bridge's searchSelectedText, which starts a search for it.
		assertTrue(a.onActionItemClicked(actions.findItem(R.id.action_menu_item_search)));
		bridge(a, "searchSelectedText", "grape");
		assertEquals("grape", shadowOf(a).getNextStartedActivity().getStringExtra(SearchManager.QUERY));

		// An empty speechText reads the shown entry, which starts with apple; a non-empty one
		// reads exactly its argument.
		bridge(a, "speechText", "");
		assertTrue(shadowOf(EBPocket.tts).getLastSpokenText().startsWith("apple"));
		assertTrue(a.onActionItemClicked(actions.findItem(R.id.action_menu_item_tts)));
		WordFragment f = (WordFragment) a.getSupportFragmentManager().findFragmentById(R.id.details);
		// The speak action asks the page for its selection by JavaScript that passes the selection
		// to speechText.
		assertTrue(shadowOf((android.webkit.WebView) f.getView()).getLastEvaluatedJavascript().contains("window.android.speechText(txt)"));
		bridge(a, "speechText", "grape");
		assertEquals("grape", shadowOf(EBPocket.tts).getLastSpokenText());
	}

	@Test
	public void historyRecentAndBookmarksAreKeptAcrossStarts() throws Exception {
		ActivityController<EBPocket> c = Books.start(Books.main());
		EBPocket a = search(c, "grape");
		click(a, 1);
		// Recent's newest item is the entry just opened. After destroy the three lists are cleared
		// in memory, so what the next start shows has to come from what the first run stored.
		UserBookmark.getInstance().add(Recent.getInstance().mList.get(0));
		c.pause().stop().destroy();
		History.getInstance().clear();
		Recent.getInstance().clear();
		UserBookmark.getInstance().clear();
		Robolectric.buildActivity(EBPocket.class, Books.main()).setup();
		assertEquals("grape", History.getInstance().mList.get(0));
		assertEquals("grape", Recent.getInstance().mList.get(0).word);
		assertEquals("grape", UserBookmark.getInstance().mList.get(0).word);
	}

	@Test
	public void bookmarksSavedWithoutADigestCanBeAddedToAndRemoved() throws Exception {
		// Before start, a bookmark line in the older tab-separated layout, without a digest, is
		// written so that it loads first.
		Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), EBPocket.BOOKMARK_FILE).toPath(), "old\tdef\tSample Book\t0\t0\t2\t82\n".getBytes("UTF-8"));
		EBPocket a = search(Books.start(Books.main()), "apple");
		click(a, 1);
		UserBookmark marks = UserBookmark.getInstance();
		Dictionary.Word old = marks.mList.get(0);
		marks.add(Recent.getInstance().mList.get(0));
		assertEquals("apple", marks.mList.get(0).word);
		// That old bookmark resolves to no book (-1), yet it can still be removed, which leaves
		// only the new one.
		assertEquals(-1, Bookmark.getDictionaryNumber(old));
		marks.remove(old);
		assertEquals(1, marks.mList.size());
	}
}
