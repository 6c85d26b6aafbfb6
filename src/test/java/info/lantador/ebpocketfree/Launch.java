package info.lantador.ebpocketfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The start command: runs the app in Robolectric as Android would. It resolves the launcher
 * intent from the manifest, takes that activity through its lifecycle, prints what the screen
 * shows and writes a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	/**
	 * Sets up what a device has before the app starts: external storage mounted, and
	 * <ANDROID_DATA>/data/<package> leading to the app's own data folder.
	 */
	public static void prepareDevice() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A new process: the dictionary engine starts unset.
		Dictionary.getInstance().terminate();
		Context context = RuntimeEnvironment.getApplication();
		File link = new File(Settings.getDataPath(context));
		link.getParentFile().mkdirs();
		Files.deleteIfExists(link.toPath());
		Files.createSymbolicLink(link.toPath(), context.getDataDir().toPath());
	}

	/** Starts the activity that the launcher intent resolves to. */
	public static Activity startLauncher() throws Exception {
		prepareDevice();
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	@Test
	public void start() throws Exception {
		Activity activity = startLauncher();
		WebView greeting = activity.findViewById(R.id.greeting);
		System.out.println("Title: " + activity.getTitle());
		System.out.println("Greeting: " + org.robolectric.Shadows.shadowOf(greeting).getLastLoadDataWithBaseURL().data
				.replaceAll("(?s)<head>.*</head>|<[^>]*>", " ").replaceAll("\\s+", " ").trim());
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");
	}
}
