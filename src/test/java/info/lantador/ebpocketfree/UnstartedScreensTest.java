/*
 * Starts four Android screens directly under Robolectric and checks what each one saves, shows or
 * returns. The two web-engine tests share the WebDictionary singleton, so they call engines()
 * first to wait until its list has loaded before an activity reads it. Edits made through either
 * screen then appear on that same instance. The video and group tests supply their input through
 * intent extras or a Books setting, then read back the view state or the result intent.
 */
package info.lantador.ebpocketfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The screens that nothing in this version starts, started directly. */
@RunWith(RobolectricTestRunner.class)
public class UnstartedScreensTest {
	static WebDictionary engines() throws Exception {
		WebDictionary web = WebDictionary.getInstance();
		web.ensureLoaded(RuntimeEnvironment.getApplication());
		// Polls at most 200 times at 10 ms, about two seconds, until 16 engines are loaded; it
		// returns even if the count never reaches 16, and the later count assertions then fail.
		for (int i = 0; i < 200 && web.size() < 16; i++) Thread.sleep(10);
		return web;
	}

	@Test
	public void webDictionaryListSavesTheChosenEngines() throws Exception {
		WebDictionary web = engines();
		WebDictionaryList list = Robolectric.buildActivity(WebDictionaryList.class).setup().get();
		assertEquals("Web search", list.getListAdapter().getItem(0));
		assertEquals(16, list.getListAdapter().getCount());
		list.getListView().setItemChecked(0, true);
		list.findViewById(R.id.okButton).performClick();
		String saved = new String(Files.readAllBytes(new File(list.getFilesDir(), "engines.txt").toPath()), "UTF-8");
		// Each saved line holds tab-separated fields, and the first engine's line ends in true
		// because row 0 was checked.
		assertTrue(saved, saved.startsWith("Web search\thttps://search.example/?q=\t\tutf8\ttrue\n"));
		// Sixteen lines means one line per loaded engine.
		assertEquals(16, saved.split("\n").length);
		assertTrue(web.get(0).use);
	}

	@Test
	public void webDictionaryInfoEditsAnEngine() throws Exception {
		WebDictionary web = engines();
		// POSITION 1 opens the second engine, so the edits land on web.get(1).
		WebDictionaryInfo info = Robolectric.buildActivity(WebDictionaryInfo.class, new Intent().putExtra("POSITION", 1)).setup().get();
		((EditText) info.findViewById(R.id.web_title)).setText("Other search");
		((EditText) info.findViewById(R.id.web_URL)).setText("https://other.example/?w=");
		((RadioButton) info.findViewById(R.id.RadioEUC)).setChecked(true);
		info.findViewById(R.id.okButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
		assertEquals("Other search", web.get(1).title);
		assertEquals("https://other.example/?w=", web.get(1).pre);
		// Checking the EUC radio button before OK is what selects WEB_ENCODE_EUC.
		assertEquals(WebDictionary.WEB_ENCODE_EUC, web.get(1).encode);
	}

	@Test
	public void videoActivityPlaysThePath() {
		VideoActivity video = Robolectric.buildActivity(VideoActivity.class,
				new Intent().putExtra("moviePath", "/data/movie.mpg").putExtra("dictionaryName", "Sample Book")).setup().get();
		assertEquals("Sample Book", video.getTitle().toString());
		assertEquals("/data/movie.mpg", shadowOf((VideoView) video.findViewById(R.id.video)).getVideoPath());
	}

	@Test
	public void groupListReturnsTheChosenGroupFile() {
		Books.set("GrpNamesArray", "Main\tFruit\t");
		GroupList groups = Robolectric.buildActivity(GroupList.class).setup().get();
		assertEquals("Fruit", groups.getListAdapter().getItem(1));
		// The stored string names only two groups, so the third row falls back to Group#3.
		assertEquals("Group#3", groups.getListAdapter().getItem(2));
		shadowOf(groups.getListView()).performItemClick(1);
		// Clicking row 1 returns file number 2, the row index plus one.
		assertEquals("EBPOCKET#2.GRP", shadowOf(groups).getResultIntent().getStringExtra("GROUPNAME"));
	}
}
