/*
 * Checks that a DSL text dictionary is indexed into a file named with .ebd appended, then added as
 * a catalog and read as a T_SQL book. The tests cover headword, suffix and exact searches, the
 * HTML the engine renders, references by ID, and the GroupEditor path that indexes a picked file.
 * Setup resets the shared engine over a dictionary folder that holds no books, then copies the
 * sample source into the data folder.
 */
package info.lantador.ebpocketfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** DSL dictionaries: indexed into x.dsl.ebd and read as T_SQL dictionaries. */
@RunWith(RobolectricTestRunner.class)
public class DslTest {
	Dictionary dic;
	File dsl;

	@Before
	public void copySource() throws Exception {
		dic = Dictionary.getInstance();
		dic.terminate();
		dic.initialize();
		File data = RuntimeEnvironment.getApplication().getDataDir();
		dic.setDictionaryPath(new File(data, "none").getPath());
		dic.setDictionaryPath2("");
		dic.setDataPath(data.getPath());
		dic.selectGroup("EBPOCKET.GRP", true);
		dsl = new File(data, "sample.dsl");
		Files.copy(new File("src/test/dsl/sample.dsl").toPath(), dsl.toPath());
	}

	String firstHit(int method, String query) {
		dic.selectSearchMethod(method);
		dic.searchWord(query);
		dic.selectItem(0);
		return dic.getText();
	}

	@Test
	public void indexedFileIsSearchedAndRead() {
		// Both steps return 0 on success; the index sits beside the source and becomes book 0.
		assertEquals(0, dic.CreateDSLIndex(dsl.getPath(), 1, 4));
		assertEquals(0, dic.addCatalog(dsl.getPath() + ".ebd"));
		assertEquals("Sample DSL", dic.getDictionaryName(0));
		dic.selectDictionary(0);
		assertEquals(Dictionary.T_SQL, dic.getEBType());
		// The upper-case query MO finds mouse, so the headword match ignores case.
		assertEquals("<b>mouse</b><BR><div style=\"margin-left:1em\"><u>mouse</u>, plural mice</div>",
				firstHit(Dictionary.ST_SEARCH_WORD, "MO"));
		assertTrue(firstHit(Dictionary.ST_SEARCH_ENDWORD, "ce").startsWith("<b>mouse</b>"));
		String cat = firstHit(Dictionary.ST_SEARCH_EXACT, "cat");
		assertTrue(cat, cat.contains("<i>noun</i></div><BR><div style=\"margin-left:1em\">a small animal kept as a pet</div>"));
		assertTrue(cat, cat.endsWith("<A HREF=\"cat.wav\">cat.wav</A> <IMG SRC=\"cat.png\">"));
		assertTrue(dic.haveSearchMethod(0, Dictionary.ST_SEARCH_EXACT));
		assertFalse(dic.haveSearchMethod(0, Dictionary.ST_SEARCH_KEYWORD));
		assertEquals("Sample DSL<BR>English<BR>English", dic.getCopyright(0));
	}

	@Test
	public void referenceLeadsToItsEntry() {
		dic.CreateDSLIndex(dsl.getPath(), 1, 4);
		dic.addCatalog(dsl.getPath() + ".ebd");
		dic.selectDictionary(0);
		assertTrue(firstHit(Dictionary.ST_SEARCH_EXACT, "dog").contains("see <A HREF=\"#cat\">cat</A>"));
		// SearchByID looks an entry up by headword and returns a row ID for GetTextByRowId, or -1
		// when no such entry exists.
		int id = dic.SearchByID("cat");
		assertTrue(dic.GetTextByRowId(id).startsWith("<b>cat</b>"));
		assertEquals(-1, dic.SearchByID("horse"));
	}

	GroupEditor pickInGroupEditor(File file) throws Exception {
		GroupEditor editor = Robolectric.buildActivity(GroupEditor.class).setup().get();
		editor.findViewById(R.id.addButton).performClick();
		Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(FileList.class.getName(), pick.getComponent().getClassName());
		// Hands the editor the result that FileList returns, which is the picked path under
		// FILEPATH.
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("FILEPATH", file.getPath()));
		// Indexing finishes after the pick, and the first toast ends the wait; this polls up to
		// 200 times, 25 ms apart, idling the main looper.
		for (int i = 0; i < 200 && ShadowToast.shownToastCount() == 0; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return editor;
	}

	@Test
	public void groupEditorIndexesAndAddsADsl() throws Exception {
		GroupEditor editor = pickInGroupEditor(dsl);
		assertTrue(new File(dsl.getPath() + ".ebd").exists());
		assertEquals(1, dic.getDictionaryCount());
		assertEquals("Sample DSL", ((ListView) editor.findViewById(R.id.list)).getAdapter().getItem(0));
	}

	@Test
	public void unreadableFileShowsTheIndexingError() throws Exception {
		pickInGroupEditor(new File(dsl.getParent(), "missing.dsl"));
		// A missing file makes the editor show the indexing error toast, and no book is added.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_indexing_dsl_error), ShadowToast.getTextOfLatestToast());
		assertEquals(0, dic.getDictionaryCount());
	}
}
