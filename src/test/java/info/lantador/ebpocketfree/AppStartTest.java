/*
 * Starts the app through its launcher intent and checks the first screen, which is EBPocket with
 * its greeting page, drawer menu and header. It then checks that the first start installs the
 * bundled book, so that the book is listed and can be searched.
 */
package info.lantador.ebpocketfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void launcherStartsEBPocketWithGreetingAndDrawer() throws Exception {
		Activity activity = Launch.startLauncher();
		assertTrue(activity instanceof EBPocket);
		WebView greeting = activity.findViewById(R.id.greeting);
		assertTrue(shadowOf(greeting).getLastLoadDataWithBaseURL().data.contains("<h2><b>EBPocket</b></h2>"));
		NavigationView nav = activity.findViewById(R.id.nav_view);
		assertNotNull(nav.getMenu().findItem(R.id.menu_settings));
		assertNotNull(activity.findViewById(R.id.nav_header_dictname));
	}

	@Test
	public void firstStartInstallsTheBundledBookAndListsIt() throws Exception {
		Launch.startLauncher();
		Dictionary dic = Dictionary.getInstance();
		// The book may not be there yet when setup returns, so this polls up to 200 times, 25 ms
		// apart, and idles the main looper until a dictionary is counted.
		for (int i = 0; i < 200 && dic.getDictionaryCount() == 0; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		DictionaryList list = Robolectric.buildActivity(DictionaryList.class).setup().get();
		assertEquals("EDICT2", list.getListAdapter().getItem(1));
		dic.selectDictionary(0);
		dic.selectSearchMethod(Dictionary.ST_SEARCH_WORD);
		assertEquals(1, dic.searchWord("ねこ"));
	}
}
