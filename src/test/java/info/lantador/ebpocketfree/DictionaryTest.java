/*
 * Exercises the dictionary engine directly on two test books under target/books. Setup resets the
 * shared Dictionary, points it at the books folder and a data folder, loads group EBPOCKET.GRP and
 * selects the sample book. Each test picks a search method, searches, selects a hit and reads its
 * HTML. Results are compared as a flat list in which each book header appears as its name with its
 * hit count.
 */
package info.lantador.ebpocketfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The EPWING engine, through Dictionary's own methods, on the test books of target/books. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {
	static final String BOOKS = new File("target/books").getAbsolutePath();
	static final int OTHER = 0, SAMPLE = 1;
	Dictionary dic;
	File files;

	@Before
	public void openGroup() {
		// getInstance hands out one shared engine, so terminate and initialize clear what earlier
		// tests left before the paths are set.
		dic = Dictionary.getInstance();
		dic.terminate();
		dic.initialize();
		File data = RuntimeEnvironment.getApplication().getDataDir();
		files = new File(data, "files");
		files.mkdirs();
		dic.setDictionaryPath(BOOKS);
		dic.setDictionaryPath2("");
		dic.setDataPath(data.getPath());
		dic.selectGroup("EBPOCKET.GRP", true);
		dic.selectDictionary(SAMPLE);
		dic.setMaxHit(100);
		dic.setSearchAllDict(false);
		dic.setHighlight(false);
	}

	/**
	 * The method is set before searchWord, which uses the selected one; the hits come back
	 * flattened by wordsOfMatches.
	 */
	List<String> search(int method, String query) {
		dic.selectSearchMethod(method);
		dic.searchWord(query);
		return wordsOfMatches();
	}

	@Test
	public void groupIsScannedSelectedSavedAndLoaded() {
		assertEquals(2, dic.getDictionaryCount());
		assertEquals("Other Book", dic.getDictionaryName(OTHER));
		assertEquals("Sample Book", dic.getDictionaryName(SAMPLE));
		assertEquals(BOOKS + "/sample/CATALOGS", dic.getCatalog(SAMPLE));
		assertEquals(Dictionary.T_EPWING, dic.getEBType());
		// Moves the sample book to the front and saves that order as TEST.GRP; reading the group
		// back with false keeps both the saved order and the count.
		dic.moveDictionary(SAMPLE, OTHER);
		dic.saveGroup("TEST.GRP");
		dic.selectGroup("TEST.GRP", false);
		assertEquals("Sample Book", dic.getDictionaryName(0));
		assertEquals(2, dic.getDictionaryCount());
		dic.delDictionary(0);
		assertEquals("Other Book", dic.getDictionaryName(0));
		assertEquals(-1, dic.selectDictionary(1));
		dic.saveGroup("TEST.GRP");
		assertEquals(1, dic.selectGroup("TEST.GRP", true));
		assertEquals(2, dic.reloadGroup(null));
		assertEquals(2, dic.selectGroup("TEST.GRP", true));
	}

	@Test
	public void romajiIsAlsoSearchedAsKana() {
		dic.selectDictionary(OTHER);
		// Without romaji conversion the ASCII query finds nothing; after setRomakana the same
		// query finds the entry listed as orange.
		assertEquals(List.of(), search(Dictionary.ST_SEARCH_WORD, "orenji"));
		dic.setRomakana(true);
		assertEquals(List.of("Other Book(1)", "orange"), search(Dictionary.ST_SEARCH_WORD, "orenji"));
	}

	@Test
	public void wordThatFindsNothingIsSearchedAsItsBaseForms() {
		dic.setWordInflect(true);
		// The plural and past forms find nothing as typed, so with setWordInflect the engine
		// searches the base forms grape and apple instead.
		assertEquals(List.of("Sample Book(1)", "grape"), search(Dictionary.ST_SEARCH_EXACT, "grapes"));
		assertEquals(List.of("Sample Book(1)", "apple"), search(Dictionary.ST_SEARCH_EXACT, "appled"));
	}

	@Test
	public void eachSearchMethodFindsItsEntries() {
		assertEquals(List.of("Sample Book(1)", "pineapple"), search(Dictionary.ST_SEARCH_WORD, "pine"));
		assertTrue(search(Dictionary.ST_SEARCH_ENDWORD, "on").containsAll(List.of("lemon", "melon")));
		assertEquals(List.of("Sample Book(1)", "apple"), search(Dictionary.ST_SEARCH_EXACT, "apple"));
		assertEquals(List.of("Sample Book(1)", "lemon"), search(Dictionary.ST_SEARCH_KEYWORD, "fruit yellow"));
		assertEquals(List.of(), search(Dictionary.ST_SEARCH_WORD, "zebra"));
		assertTrue(dic.haveSearchMethod(SAMPLE, Dictionary.ST_SEARCH_MENU));
		assertFalse(dic.haveSearchMethod(SAMPLE, Dictionary.ST_SEARCH_GRAPH_MENU));
		// With a hit limit of 2 the header counts 2, and only the first two fruit entries are
		// listed.
		dic.setMaxHit(2);
		assertEquals(List.of("Sample Book(2)", "apple", "grape"), search(Dictionary.ST_SEARCH_KEYWORD, "fruit"));
	}

	@Test
	public void duplicateHitsAtOneEntryCountOnce() {
		dic.selectDictionary(OTHER);
		// orange is hit more than once at the same entry, yet it is listed once and counted as 1.
		assertEquals(List.of("Other Book(1)", "orange"), search(Dictionary.ST_SEARCH_WORD, "orange"));
	}

	@Test
	public void referenceLeadsToTheAddressThatJumpPageReceives() {
		search(Dictionary.ST_SEARCH_EXACT, "apple");
		dic.selectItem(0);
		String text = dic.getText();
		assertTrue(text.startsWith("<b>apple</b><BR>A red or green fruit.<BR>"));
		// References come out as jumpPage links holding two hex numbers; parsed in base 16, they
		// are the two arguments that getTextByAddr takes.
		Matcher m = Pattern.compile("window\\.android\\.jumpPage\\('([0-9A-F]+):([0-9A-F]+)'\\)\">grape</a>").matcher(text);
		assertTrue(text, m.find());
		dic.selectDictionary(SAMPLE);
		String target = dic.getTextByAddr(Integer.parseInt(m.group(1), 16), Integer.parseInt(m.group(2), 16));
		assertTrue(target.startsWith("<b>grape</b>"));
	}

	@Test
	public void nextAndPreviousEntries() {
		search(Dictionary.ST_SEARCH_EXACT, "grape");
		dic.selectItem(0);
		// getText reads grape first, so that next and previous step from it: lemon, then melon,
		// then back to lemon.
		dic.getText();
		assertTrue(dic.getNextText().startsWith("<b>lemon</b>"));
		assertTrue(dic.getNextText().startsWith("<b>melon</b>"));
		assertTrue(dic.getPrevText().startsWith("<b>lemon</b>"));
		search(Dictionary.ST_SEARCH_EXACT, "pineapple");
		dic.selectItem(0);
		assertTrue(dic.getText().endsWith("<!-- EOF -->"));
		assertNull(dic.getNextText());
	}

	@Test
	public void highlightMarksTheQueryOutsideTags() {
		dic.setHighlight(true);
		search(Dictionary.ST_SEARCH_KEYWORD, "red");
		dic.selectItem(0);
		// The query is wrapped in a yellow background span inside the text; after
		// setHighlight(false) the next getText holds no span at all.
		assertTrue(dic.getText().contains("A <span style=\"background-color:#FFFF66\">red</span> or green fruit."));
		dic.setHighlight(false);
		assertFalse(dic.getText().contains("<span"));
	}

	@Test
	public void gaijiShowsAPlaceholderOrTheTextOfTheProfilesMap() throws Exception {
		search(Dictionary.ST_SEARCH_EXACT, "melon");
		dic.selectItem(0);
		// Without a map, a gaiji character shows as a placeholder. A map file and a profile
		// section that names it for the sample book are then written, with profile.ini in the
		// MS932 code page, and after reloadProfile the same entry shows the mapped text.
		assertTrue(dic.getText().contains("hard rind \u3013."));
		Files.write(new File(files, "test.map").toPath(), "zA121\t\u2605\n".getBytes("UTF-8"));
		Files.write(new File(files, "profile.ini").toPath(), "[Sample Book]\nDICT=sample\nGAIJIMAP=test.map\n".getBytes("MS932"));
		dic.reloadProfile();
		assertTrue(dic.getText().contains("hard rind \u2605."));
	}

	@Test
	public void mediaOfATextAreWrittenToTheFilesFolder() throws Exception {
		search(Dictionary.ST_SEARCH_EXACT, "grape");
		dic.selectItem(0);
		Matcher m = Pattern.compile("image\\('([^']+\\.bmp)'\\).*mediaPlayer\\('([^']+\\.wav)'\\)").matcher(dic.getText());
		assertTrue(m.find());
		// The media are named in the image and mediaPlayer calls and written under files; read as
		// ISO-8859-1, their first bytes are the BMP and WAV signatures BM and RIFF.
		assertEquals("BM", new String(Files.readAllBytes(new File(files, m.group(1)).toPath()), 0, 2, "ISO-8859-1"));
		assertEquals("RIFF", new String(Files.readAllBytes(new File(files, m.group(2)).toPath()), 0, 4, "ISO-8859-1"));
	}

	@Test
	public void menuItemsBecomeHitsAndCopyrightIsHtml() {
		assertTrue(dic.getMenu(SAMPLE).startsWith("Contents<BR><a href=\"javascript:window.android.jumpPage("));
		assertEquals(2, dic.parseMenu(SAMPLE));
		assertEquals(List.of("Sample Book(2)", "apple", "grape"), wordsOfMatches());
		dic.selectItem(1);
		assertTrue(dic.getText().startsWith("<b>grape</b>"));
		assertNull(dic.getGraphicMenu(SAMPLE));
		assertEquals("Sample book copyright 2026 test.<BR>", dic.getCopyright(SAMPLE));
		assertNull(dic.getCopyright(OTHER));
		assertNull(dic.getMenu(OTHER));
	}

	List<String> wordsOfMatches() {
		List<String> words = new ArrayList<String>();
		for (Dictionary.Word w : dic.getMatches(true)) {
			// A negative itemNumber marks a book header line such as Sample Book(1); real hits add
			// their word instead.
			words.add(w.itemNumber < 0 ? w.dictionaryName : w.word);
		}
		return words;
	}

	@Test
	public void searchAllDictionariesListsEachWithItsHeader() {
		dic.setSearchAllDict(true);
		assertEquals(List.of("Other Book(1)", "orange", "Sample Book(1)", "apple"), search(Dictionary.ST_SEARCH_EXACT, "apple"));
		dic.selectItem(1);
		assertEquals(SAMPLE, dic.getDictionaryNumber());
	}

	@Test
	public void catalogThatCannotBeOpenedIsRefused() {
		// A missing catalog and a plain text file are both refused with -1, and the two books stay
		// in place in the same order.
		assertEquals(-1, dic.addCatalog(BOOKS + "/missing/CATALOGS"));
		assertEquals(-1, dic.addCatalog(new File("src/test/books/sample.txt").getAbsolutePath()));
		assertEquals(2, dic.getDictionaryCount());
		assertArrayEquals(new String[] {"Other Book", "Sample Book"}, new String[] {dic.getDictionaryName(0), dic.getDictionaryName(1)});
	}
}
