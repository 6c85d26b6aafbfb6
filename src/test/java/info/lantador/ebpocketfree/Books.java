package info.lantador.ebpocketfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/** Test helpers: the test books in the dictionary folder, settings, and EBPocket started on them. */
class Books {
	/** Copies books of target/books into the app's dictionary folder (Settings.getDictPath). */
	static void install(String... names) throws IOException {
		Path dir = new File(Settings.getDictPath(RuntimeEnvironment.getApplication())).toPath();
		for (String name : names) {
			Path from = new File("target/books", name).toPath();
			try (Stream<Path> files = Files.walk(from)) {
				for (Path f : (Iterable<Path>) files::iterator) {
					Path to = dir.resolve(name).resolve(from.relativize(f).toString());
					if (Files.isDirectory(f)) Files.createDirectories(to);
					else Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	static void set(String key, Object value) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
		else e.putString(key, value.toString());
		e.commit();
	}

	/** Starts EBPocket with the intent on the sample book. */
	static ActivityController<EBPocket> start(Intent intent) throws Exception {
		Launch.prepareDevice();
		install("sample");
		ActivityController<EBPocket> c = Robolectric.buildActivity(EBPocket.class, intent).setup();
		idle();
		return c;
	}

	static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** The HTML that the word view on an activity shows last. */
	static String shownText(Activity activity, int container) {
		WordFragment f = (WordFragment) ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentById(container);
		android.webkit.WebView web = (android.webkit.WebView) f.getView();
		return Shadows.shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	static Intent main() {
		return new Intent(Intent.ACTION_MAIN);
	}
}
