/*
 * Opens the Settings screen from EBPocket's drawer and checks its preferences. It covers their
 * keys and value ranges, the theme restart, downloading a zipped book from a local HTTP server,
 * saving and loading settings and group files, the clear, reload and folder preferences, and the
 * backup agent's preference group. Dialog preferences are driven by calling onClick with the
 * positive button, through confirm or directly on the preference.
 */
package info.lantador.ebpocketfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Settings, download, saving and loading settings, and the backup agent. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * LISTS must all be ListPreferences whose values parse as integers, except Locale and
	 * TTSLocale. CHECKS must all be CheckBoxPreferences.
	 */
	static final String[] LISTS = {"MaxHit", "PaneMode", "Theme", "nightMode", "FontSize", "TitleFontSize", "LineGap",
		"ScreenOrientation", "Locale", "TTSLocale", "MaxGroups"};
	static final String[] CHECKS = {"SearchAllDict", "ResearchDict", "AutoScanDict", "IncrementalSearch", "ContinuousMode",
		"showAllItems", "Separator", "Highlight", "LinkUnderLine", "Zoom", "OverScroll", "UseUnicode", "PDicPhonetic",
		"Romakana", "WordInflect", "UnaccentedString", "Wikipedia", "Gesture", "UseKeyboard", "ClipboardSearch",
		"ClipboardChangeDetect", "SuggestionHistory"};

	/**
	 * Picks the drawer's settings item and returns the intent it started, which receiveResult
	 * needs later.
	 */
	static Intent settingsIntent(EBPocket a) {
		NavigationView nav = a.findViewById(R.id.nav_view);
		a.onNavigationItemSelected(nav.getMenu().findItem(R.id.menu_settings));
		return ScreensTest.started(a);
	}

	static Settings openSettings(EBPocket a) {
		return Robolectric.buildActivity(Settings.class, settingsIntent(a)).setup().get();
	}

	/** Presses a dialog preference's OK, as its dialog's positive button does. */
	@SuppressWarnings("deprecation")
	static DialogPreference confirm(Settings s, String key) {
		DialogPreference p = (DialogPreference) s.findPreference(key);
		// The dialog argument is null because the dialog is never shown.
		p.onClick(null, DialogInterface.BUTTON_POSITIVE);
		return p;
	}

	@Test
	@SuppressWarnings("deprecation")
	public void settingsHoldEveryKeyAndRestartWhenTheLookChanges() throws Exception {
		EBPocket a = Books.start(Books.main()).get();
		Intent open = settingsIntent(a);
		Settings s = Robolectric.buildActivity(Settings.class, open).setup().get();
		for (String key : LISTS) {
			ListPreference p = (ListPreference) s.findPreference(key);
			for (CharSequence v : p.getEntryValues()) {
				// parseInt throws NumberFormatException on a value that is not numeric, and that
				// fails the test.
				if (!key.equals("Locale") && !key.equals("TTSLocale")) Integer.parseInt(v.toString());
			}
			// findIndexOfValue returns -1 when the stored value is not one of the entries, so each
			// default must be a listed value.
			assertTrue(key, p.findIndexOfValue(p.getValue()) >= 0);
		}
		for (String key : CHECKS) assertTrue(key, s.findPreference(key) instanceof CheckBoxPreference);
		for (String key : new String[] {"DictPath", "DictPath2"}) assertTrue(s.findPreference(key) instanceof FolderSelectPreference);
		assertEquals("1.0", s.findPreference("about").getSummary());

		((ListPreference) s.findPreference("Theme")).setValue("1");
		// After Theme changes, a RESULT_OK from settings makes EBPocket start SplashActivity and
		// finish itself.
		shadowOf(a).receiveResult(open, Activity.RESULT_OK, new Intent());
		Books.idle();
		assertEquals(SplashActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void downloadedZipIsUnpackedIntoTheDictionaryFolder() throws Exception {
		EBPocket a = Books.start(Books.main()).get();
		Dictionary.getInstance().delDictionary(0);
		Path book = new File("target/books/other").toPath();
		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/other.zip.images", exchange -> {
			// A length of 0 sends the body chunked, because the zip's size is unknown up front.
			exchange.sendResponseHeaders(200, 0);
			try (ZipOutputStream zip = new ZipOutputStream(exchange.getResponseBody()); Stream<Path> files = Files.walk(book)) {
				for (Path f : (Iterable<Path>) files::iterator) {
					if (Files.isDirectory(f)) continue;
					// Entries are prefixed "other/" so that unpacking recreates the book's own
					// folder.
					zip.putNextEntry(new ZipEntry("other/" + book.relativize(f)));
					Files.copy(f, zip);
				}
			}
		});
		server.start();
		try {
			Settings s = openSettings(a);
			DialogPreference p = (DialogPreference) s.findPreference("download");
			p.performClick(s.getPreferenceScreen());
			EditText url = p.getDialog().findViewById(R.id.web_URL);
			// The second path has no context on the server, which answers 404, and the last toast
			// must report it.
			for (String path : new String[] {"/other.zip.images", "/missing.zip"}) {
				url.setText("http://127.0.0.1:" + server.getAddress().getPort() + path);
				p.onClick(p.getDialog(), DialogInterface.BUTTON_POSITIVE);
				int shown = ShadowToast.shownToastCount();
				// Waits up to 200 × 25 ms = 5 s for a new toast, idling each time so the
				// download's posted work can run on the main looper.
				for (int i = 0; i < 200 && ShadowToast.shownToastCount() == shown; i++) {
					Thread.sleep(25);
					Books.idle();
				}
			}
			assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
		} finally {
			server.stop(0);
		}
		File dir = new File(Settings.getDictPath(a));
		assertTrue(new File(dir, "other/CATALOGS").exists());
		// The zip must be gone once it is unpacked, and the rescan must list Other Book first
		// among two books.
		assertFalse(new File(dir, "other.zip").exists());
		assertEquals(2, Dictionary.getInstance().getDictionaryCount());
		assertEquals("Other Book", Dictionary.getInstance().getDictionaryName(0));
	}

	@Test
	public void savedSettingsAndGroupFilesAreLoadedBack() throws Exception {
		EBPocket a = Books.start(Books.main()).get();
		Dictionary.getInstance().saveGroup("EBPOCKET.GRP");
		Books.set("MaxHit", "500");
		Settings s = openSettings(a);
		// Save writes Preferences.txt and EBPOCKET.GRP under the external "Settings" folder. Load
		// then restores MaxHit 500 over 100 and the deleted group file.
		confirm(s, "save");
		File backup = new File(a.getExternalFilesDir(null), "Settings");
		assertTrue(new File(backup, "Preferences.txt").exists());
		assertTrue(new File(backup, "EBPOCKET.GRP").exists());
		Books.set("MaxHit", "100");
		new File(a.getFilesDir(), "EBPOCKET.GRP").delete();
		confirm(s, "load");
		assertEquals(500, Settings.getMaxHit(a));
		assertTrue(new File(a.getFilesDir(), "EBPOCKET.GRP").exists());
		assertEquals("preference loaded", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Clearing history and bookmarks empties both lists, and reload after installing "other" finds
	 * two books. For DictPath, the chooser's positive button keeps the current folder. The
	 * preference's own positive button then stores it, so the saved DictPath equals getDictPath.
	 */
	@Test
	@SuppressWarnings("deprecation")
	public void customPreferencesClearReloadAndChooseAFolder() throws Exception {
		EBPocket a = MainScreenTest.search(Books.start(Books.main()), "grape");
		MainScreenTest.click(a, 1);
		UserBookmark.getInstance().add(Recent.getInstance().mList.get(0));
		Settings s = openSettings(a);
		confirm(s, "clearHistory");
		assertTrue(History.getInstance().mList.isEmpty());
		confirm(s, "clearBookmark");
		assertTrue(UserBookmark.getInstance().mList.isEmpty());
		Books.install("other");
		confirm(s, "reload");
		assertEquals(2, Dictionary.getInstance().getDictionaryCount());

		DialogPreference folder = (DialogPreference) s.findPreference("DictPath");
		folder.performClick(s.getPreferenceScreen());
		android.app.AlertDialog chooser = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(chooser.findViewById(R.id.filerList) != null);
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Books.idle();
		((android.app.AlertDialog) folder.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Books.idle();
		assertEquals(Settings.getDictPath(a), android.preference.PreferenceManager.getDefaultSharedPreferences(a).getString("DictPath", ""));
	}

	@Test
	public void backupAgentBacksUpTheDefaultPreferences() throws Exception {
		EBPocket a = Books.start(Books.main()).get();
		assertEquals(MyPrefsBackupAgent.class.getName(),
				a.getPackageManager().getApplicationInfo(a.getPackageName(), 0).backupAgentName);
		MyPrefsBackupAgent agent = Robolectric.buildBackupAgent(MyPrefsBackupAgent.class).create().get();
		// getDispatcher is reached through the agent's superclass, and reflection reads its
		// private helper map. The helper under "ebpocket_preferences" must back up the default
		// preferences file, which is named after the package plus "_preferences".
		Object dispatcher = agent.getClass().getSuperclass().getMethod("getDispatcher").invoke(agent);
		Field helpers = dispatcher.getClass().getDeclaredField("mHelpers");
		helpers.setAccessible(true);
		Object helper = ((java.util.Map<?, ?>) helpers.get(dispatcher)).get("ebpocket_preferences");
		Field groups = SharedPreferencesBackupHelper.class.getDeclaredField("mPrefGroups");
		groups.setAccessible(true);
		assertEquals("info.lantador.ebpocketfree_preferences", ((String[]) groups.get(helper))[0]);
	}
}
