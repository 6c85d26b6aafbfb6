/*
 * Drives EBPocket and the screens it launches under Robolectric, checking each hand-off. The main
 * activity starts a screen for a result, the test builds that screen from the captured intent and
 * acts on it, then hands the screen's result intent back through receiveResult. The static helpers
 * set up a device with both books installed, read the toolbar's options menu, take the next
 * started intent and press dialog buttons. Dictionary, History, UserBookmark and Recent are read
 * through getInstance, so assertions check what the screens left there. Books.idle runs after
 * starts and clicks so that queued work finishes before anything is asserted.
 */
package info.lantador.ebpocketfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

/** The screens that EBPocket opens for dictionaries, groups, bookmarks, complex search and fonts. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Prepares the device and installs the "other" and "sample" books before building EBPocket
	 * through the whole lifecycle with setup. The idle afterwards lets work queued during startup
	 * run before a test looks at the screen.
	 */
	static ActivityController<EBPocket> startBoth() throws Exception {
		Launch.prepareDevice();
		Books.install("other", "sample");
		ActivityController<EBPocket> c = Robolectric.buildActivity(EBPocket.class, Books.main()).setup();
		Books.idle();
		return c;
	}

	/**
	 * Same start, for tests that need only the activity and not its controller.
	 */
	static EBPocket startWithBothBooks() throws Exception {
		return startBoth().get();
	}

	/** A context menu's items, given the row they were opened on. */
	static void setMenuInfo(Menu menu, ContextMenu.ContextMenuInfo info) throws Exception {
		// The menu info is set through a non-public MenuItemImpl method, so reflection is needed
		// to reach it; every item gets the same info, and getMenuInfo on these items returns it.
		java.lang.reflect.Method set = com.android.internal.view.menu.MenuItemImpl.class.getDeclaredMethod("setMenuInfo", ContextMenu.ContextMenuInfo.class);
		set.setAccessible(true);
		for (int i = 0; i < menu.size(); i++) set.invoke(menu.getItem(i), info);
	}

	/**
	 * The toolbar owns the menu. Calling onPrepareOptionsMenu before returning lets the activity
	 * enable or disable items for its current state, which the complex-search test reads.
	 */
	static Menu optionsMenu(EBPocket a) {
		Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
		a.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Starts what the item starts, for a result, and returns the intent. */
	static Intent started(Activity a) {
		// Each call takes the next queued start from the shadow, so two calls in a row return two
		// different starts. The intent returned here is the one receiveResult later needs to route
		// a result back.
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	/**
	 * Presses a button on the AlertDialog shown last, where button is one of AlertDialog's BUTTON_
	 * constants, then idles so the handler and any posted work have run.
	 */
	static void clickDialog(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		Books.idle();
	}

	/**
	 * After "apple" is searched across both books, row 1 is "orange". In DictionaryList, row 0 is
	 * the search-all entry, so the book rows come after it and Sample Book is at position 2.
	 */
	@Test
	public void dictionaryListChoosesADictionaryAndSearchesAgain() throws Exception {
		EBPocket a = MainScreenTest.search(startBoth(), "apple");
		assertEquals("orange", ((Dictionary.Word) a.mListView.getAdapter().getItem(1)).word);
		a.onOptionsItemSelected(optionsMenu(a).findItem(R.id.menu_open));
		Intent open = started(a);
		DictionaryList list = Robolectric.buildActivity(DictionaryList.class, open).setup().get();
		assertEquals(getString(R.string.pref_searchAllDict), list.getListAdapter().getItem(0));
		assertEquals("Sample Book", list.getListAdapter().getItem(2));

		// Opening a context menu on position 2 yields four items. The test checks three of them:
		// item 0 shows a dialog, item 1 starts GroupEditor and item 2 starts DictionaryInfo.
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		View row = list.getListView();
		list.onCreateContextMenu(menu, row, new AdapterView.AdapterContextMenuInfo(row, 2, 2));
		assertEquals(4, menu.size());
		// Items built by ContextMenuBuilder carry no row until setMenuInfo gives each of them
		// position 2, the row the menu was opened on.
		setMenuInfo(menu, new AdapterView.AdapterContextMenuInfo(row, 2, 2));
		list.onContextItemSelected(menu.getItem(0));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		list.onContextItemSelected(menu.getItem(1));
		assertEquals(GroupEditor.class.getName(), started(list).getComponent().getClassName());
		list.onContextItemSelected(menu.getItem(2));
		assertEquals(DictionaryInfo.class.getName(), started(list).getComponent().getClassName());

		// Clicking Sample Book's row sets the list's result. Handing it to EBPocket retitles the
		// main screen "Sample Book (1)" and repeats the search in that one book, so row 1 becomes
		// "apple" where "orange" used to be.
		shadowOf(list.getListView()).performItemClick(2);
		shadowOf(a).receiveResult(open, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		assertEquals("Sample Book (1)", a.getTitle().toString());
		assertEquals("apple", ((Dictionary.Word) a.mListView.getAdapter().getItem(1)).word);
	}

	/**
	 * Reads a string resource from the running test application, so the expected row text matches
	 * whatever that resource holds.
	 */
	static String getString(int id) {
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Writes a gaiji map file, fills in DictionaryInfo for position 1 and presses OK, then reads
	 * profile.ini. That file must begin with a section named after the book plus its DICT folder,
	 * and must hold the map name, stop code and stop count. A second DictionaryInfo shows the
	 * stored map name again. An exact "melon" search in dictionary 1 must show the map's "*" in
	 * the entry text.
	 */
	@Test
	public void dictionaryInfoWritesTheProfile() throws Exception {
		EBPocket a = startWithBothBooks();
		Files.write(new File(a.getFilesDir(), "gaiji.map").toPath(), "zA121\t*\n".getBytes("UTF-8"));
		DictionaryInfo info = Robolectric.buildActivity(DictionaryInfo.class, new Intent().putExtra("POSITION", 1)).setup().get();
		((EditText) info.findViewById(R.id.gaiji_mapname)).setText("gaiji.map");
		((EditText) info.findViewById(R.id.stopcode)).setText("1F41");
		((EditText) info.findViewById(R.id.stopcount)).setText("2");
		info.findViewById(R.id.okButton).performClick();
		// profile.ini is decoded as MS932, and "\n" line ends are expected.
		String ini = new String(Files.readAllBytes(new File(a.getFilesDir(), "profile.ini").toPath()), Charset.forName("MS932"));
		assertTrue(ini, ini.startsWith("[Sample Book]\nDICT=sample\n"));
		assertTrue(ini.contains("GAIJIMAP=gaiji.map\n") && ini.contains("STOP=1F41\n") && ini.contains("STOPCOUNT=2\n"));
		info = Robolectric.buildActivity(DictionaryInfo.class, new Intent().putExtra("POSITION", 1)).setup().get();
		assertEquals("gaiji.map", ((EditText) info.findViewById(R.id.gaiji_mapname)).getText().toString());
		Dictionary dic = Dictionary.getInstance();
		dic.selectDictionary(1);
		dic.selectSearchMethod(Dictionary.ST_SEARCH_EXACT);
		dic.searchWord("melon");
		dic.selectItem(0);
		assertTrue(dic.getText().contains("hard rind *."));
	}

	/**
	 * Selecting row 1 and pressing up moves Sample Book to the top, and down moves it back. Delete
	 * removes the selected row and leaves one book, and a confirmed delete-all empties Dictionary.
	 * Add opens FileList. The first click on row 2 enters the sample folder, where row 2 is
	 * CATALOGS, and the second click returns that file's full path.
	 */
	@Test
	public void groupEditorAddsDeletesMovesAndSaves() throws Exception {
		EBPocket a = startWithBothBooks();
		GroupEditor editor = Robolectric.buildActivity(GroupEditor.class).setup().get();
		ListView rows = editor.findViewById(R.id.list);
		shadowOf(rows).performItemClick(1);
		editor.findViewById(R.id.upButton).performClick();
		assertEquals("Sample Book", rows.getAdapter().getItem(0));
		editor.findViewById(R.id.downButton).performClick();
		assertEquals("Other Book", rows.getAdapter().getItem(0));
		editor.findViewById(R.id.deleteButton).performClick();
		assertEquals(1, rows.getAdapter().getCount());
		editor.findViewById(R.id.deleteAllButton).performClick();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, Dictionary.getInstance().getDictionaryCount());
		editor.findViewById(R.id.addButton).performClick();
		Intent pick = started(editor);
		// FileList shows its entries in an AlertDialog, so the rows are read from the latest
		// dialog's filerList.
		FileList files = Robolectric.buildActivity(FileList.class, pick).setup().get();
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.filerList);
		shadowOf(choices).performItemClick(2);
		assertEquals("CATALOGS", choices.getAdapter().getItem(2));
		shadowOf(choices).performItemClick(2);
		assertEquals(new File(Settings.getDictPath(a), "sample/CATALOGS").getPath(), shadowOf(files).getResultIntent().getStringExtra("FILEPATH"));
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, shadowOf(files).getResultIntent());
		// Complete ends with RESULT_OK. Reselecting EBPOCKET.GRP from its file then gives exactly
		// one book, Sample Book, which shows the edited group was written there.
		editor.findViewById(R.id.completeButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		Dictionary.getInstance().selectGroup("EBPOCKET.GRP", false);
		assertEquals(1, Dictionary.getInstance().getDictionaryCount());
		assertEquals("Sample Book", Dictionary.getInstance().getDictionaryName(0));
	}

	/**
	 * The sample book is installed and its folder renamed to "copy". Starting with both books then
	 * adds more rows, so row 2 exists and two rows can share one book name. Moving and deleting
	 * must keep every row naming the book at its own index. A row matched by name alone could land
	 * on the wrong book.
	 */
	@Test
	public void groupEditorRowsStayWithTheirBooksWhenNamesRepeat() throws Exception {
		Launch.prepareDevice();
		Books.install("sample");
		File dict = new File(Settings.getDictPath(org.robolectric.RuntimeEnvironment.getApplication()));
		Files.move(new File(dict, "sample").toPath(), new File(dict, "copy").toPath());
		startWithBothBooks();
		GroupEditor editor = Robolectric.buildActivity(GroupEditor.class).setup().get();
		ListView rows = editor.findViewById(R.id.list);
		shadowOf(rows).performItemClick(2);
		editor.findViewById(R.id.upButton).performClick();
		assertRowsAreTheBooks(rows);
		editor.findViewById(R.id.downButton).performClick();
		editor.findViewById(R.id.deleteButton).performClick();
		assertRowsAreTheBooks(rows);
	}

	/**
	 * Equal counts plus equal names at every index show that the rows and Dictionary's books were
	 * reordered together.
	 */
	static void assertRowsAreTheBooks(ListView rows) {
		assertEquals(Dictionary.getInstance().getDictionaryCount(), rows.getAdapter().getCount());
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			assertEquals(Dictionary.getInstance().getDictionaryName(i), rows.getAdapter().getItem(i));
		}
	}

	/**
	 * The header button switches the drawer to the group list, where item 102 is "Group#2", item 1
	 * edits and item 2 renames. The button is pressed before each pick so that the group list is
	 * what is showing. Picking 102 stores EBPOCKET#2.GRP as the group file. Rename sends the
	 * current name as GRPNAME, and the NEW_GRPNAME in the result retitles item 102.
	 */
	@Test
	public void drawerHeaderSwitchesToGroupsToChooseEditAndRename() throws Exception {
		EBPocket a = startWithBothBooks();
		NavigationView nav = a.findViewById(R.id.nav_view);
		nav.getHeaderView(0).findViewById(R.id.nav_header_button).performClick();
		Menu menu = nav.getMenu();
		assertEquals("Group#2", menu.findItem(102).getTitle().toString());
		a.onNavigationItemSelected(menu.findItem(1));
		assertEquals(GroupEditor.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		nav.getHeaderView(0).findViewById(R.id.nav_header_button).performClick();
		a.onNavigationItemSelected(nav.getMenu().findItem(102));
		assertEquals("EBPOCKET#2.GRP", Settings.getGrpName(a));
		nav.getHeaderView(0).findViewById(R.id.nav_header_button).performClick();
		a.onNavigationItemSelected(nav.getMenu().findItem(2));
		Intent rename = started(a);
		assertEquals("Group#2", rename.getStringExtra("GRPNAME"));
		shadowOf(a).receiveResult(rename, Activity.RESULT_OK, new Intent().putExtra("NEW_GRPNAME", "Fruit"));
		assertEquals("Fruit", nav.getMenu().findItem(102).getTitle().toString());
	}

	/**
	 * Opening grape's row 1 records it in Recent, from where it is bookmarked, and a later "melon"
	 * search adds to the history. The bookmarks menu item starts the screen with MODE -1. In MODE
	 * 2 the history list is used: a context menu whose neutral button deletes row 0 leaves "melon"
	 * first, and the clear option's neutral button empties History.
	 */
	@Test
	public void bookmarkScreenOpensHistoryAndBookmarksDeletesClearsAndShares() throws Exception {
		ActivityController<EBPocket> c = Books.start(Books.main());
		EBPocket a = MainScreenTest.search(c, "grape");
		MainScreenTest.click(a, 1);
		UserBookmark.getInstance().add(Recent.getInstance().mList.get(0));
		MainScreenTest.search(c, "melon");
		a.onOptionsItemSelected(optionsMenu(a).findItem(R.id.menu_bookmarks));
		Intent open = started(a);
		assertEquals(-1, open.getIntExtra("MODE", 0));

		BookmarkActivity b = Robolectric.buildActivity(BookmarkActivity.class, open).setup().get();
		// The options items are built by hand with IDs 2 here and Menu.FIRST below, because
		// BookmarkActivity's menu is never inflated in this test.
		b.onOptionsItemSelected(new com.android.internal.view.menu.MenuBuilder(b).add(0, 2, 0, "share"));
		// Sharing starts a chooser, so the shared text sits in the intent wrapped in EXTRA_INTENT,
		// one "word, tab, book name" line per bookmark.
		Intent share = shadowOf(b).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("grape\tSample Book\n", share.getStringExtra(Intent.EXTRA_TEXT));
		// Each tab's list is the first child of its container: content3 holds the bookmarks and
		// content1 the history.
		ListView bookmarks = (ListView) ((android.view.ViewGroup) b.findViewById(R.id.content3)).getChildAt(0);
		shadowOf(bookmarks).performItemClick(0);
		shadowOf(a).receiveResult(open, Activity.RESULT_OK, shadowOf(b).getResultIntent());
		Books.idle();
		assertTrue(Books.shownText(a, R.id.details).contains("grows in bunches"));

		b = Robolectric.buildActivity(BookmarkActivity.class, new Intent().putExtra("MODE", 2)).setup().get();
		ListView history = (ListView) ((android.view.ViewGroup) b.findViewById(R.id.content1)).getChildAt(0);
		shadowOf(history).performItemClick(1);
		shadowOf(a).receiveResult(open, Activity.RESULT_OK, shadowOf(b).getResultIntent());
		assertEquals("grape", ((Dictionary.Word) a.mListView.getAdapter().getItem(1)).word);
		assertEquals("melon", history.getAdapter().getItem(1));
		b.onCreateContextMenu(new ContextMenuBuilder(b), history, new AdapterView.AdapterContextMenuInfo(history, 0, 0));
		clickDialog(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("melon", History.getInstance().mList.get(0));
		b.onOptionsItemSelected(new com.android.internal.view.menu.MenuBuilder(b).add(0, Menu.FIRST, 0, "clear"));
		clickDialog(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(History.getInstance().mList.isEmpty());
	}

	/**
	 * With PaneMode "0", clicking a bookmark from another book starts WordActivity straight from
	 * the bookmark screen. Even a cancelled result must leave dictionary 1 selected, both in the
	 * activity and in the stored settings.
	 */
	@Test
	public void bookmarkOfAnotherBookReadInSinglePaneBecomesTheDictionaryOnReturn() throws Exception {
		Books.set("PaneMode", "0");
		EBPocket a = MainScreenTest.search(startBoth(), "apple");
		assertEquals("orange", ((Dictionary.Word) a.mListView.getAdapter().getItem(1)).word);
		UserBookmark.getInstance().add(new Dictionary.Word("grape", null, "Sample Book", 0, 1, 2, 0x82, null, 0));
		a.onOptionsItemSelected(optionsMenu(a).findItem(R.id.menu_bookmarks));
		Intent open = started(a);
		BookmarkActivity b = Robolectric.buildActivity(BookmarkActivity.class, open).setup().get();
		shadowOf((ListView) ((android.view.ViewGroup) b.findViewById(R.id.content3)).getChildAt(0)).performItemClick(0);
		assertEquals(WordActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
		shadowOf(a).receiveResult(open, Activity.RESULT_CANCELED, null);
		assertEquals(1, a.m_dictNumber);
		assertEquals(1, Settings.getDictNumber(a));
	}

	/**
	 * After prepare the complex-search item reports disabled, yet selecting it still starts
	 * ComplexSearch. Building that screen from the intent must not throw.
	 */
	@Test
	public void complexSearchFollowsHaveSearchMethod() throws Exception {
		EBPocket a = startWithBothBooks();
		MenuItem complex = optionsMenu(a).findItem(R.id.menu_method_complex);
		assertFalse(complex.isEnabled());
		a.onOptionsItemSelected(complex);
		Intent open = started(a);
		assertEquals(ComplexSearch.class.getName(), open.getComponent().getClassName());
		Robolectric.buildActivity(ComplexSearch.class, open).setup();
	}

	/**
	 * The add button asks for a file. A FILEPATH result pointing at a four-byte Test.ttf in the
	 * cache copies it into the files folder. Checking position 2 and pressing OK returns that
	 * choice to EBPocket, and the word view's shown text must then name Test.ttf.
	 */
	@Test
	public void customFontIsAddedChosenAndUsedByTheWordView() throws Exception {
		EBPocket a = MainScreenTest.search(Books.start(Books.main()), "apple");
		NavigationView nav = a.findViewById(R.id.nav_view);
		a.onNavigationItemSelected(nav.getMenu().findItem(R.id.menu_custom_font));
		Intent open = started(a);
		CustomFontList fonts = Robolectric.buildActivity(CustomFontList.class, open).setup().get();
		fonts.findViewById(R.id.addButton).performClick();
		File font = new File(a.getCacheDir(), "Test.ttf");
		Files.write(font.toPath(), new byte[] {0, 1, 0, 0});
		shadowOf(fonts).receiveResult(started(fonts), Activity.RESULT_OK, new Intent().putExtra("FILEPATH", font.getPath()));
		assertTrue(new File(a.getFilesDir(), "Test.ttf").exists());
		fonts.getListView().setItemChecked(2, true);
		fonts.findViewById(R.id.okButton).performClick();
		shadowOf(a).receiveResult(open, Activity.RESULT_OK, shadowOf(fonts).getResultIntent());
		MainScreenTest.click(a, 1);
		assertTrue(Books.shownText(a, R.id.details).contains("Test.ttf"));
	}

	@Test
	public void drawerShowsTheDictionaryCopyright() throws Exception {
		EBPocket a = Books.start(Books.main()).get();
		NavigationView nav = a.findViewById(R.id.nav_view);
		a.onNavigationItemSelected(nav.getMenu().findItem(R.id.menu_copyright));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		android.webkit.WebView help = dialog.findViewById(R.id.help);
		assertNotNull(help);
		assertTrue(shadowOf(help).getLastLoadDataWithBaseURL().data.contains("Sample book copyright 2026 test."));
	}
}
