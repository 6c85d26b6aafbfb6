/*
 * Drives the file manager that EBPocket's navigation drawer opens, on the dictionary folder that
 * Books.start fills with the sample book. Helpers find rows by name, tap or long-click them, call
 * the fragment's private handlers by reflection in place of popup menu items, and answer the
 * latest dialog. The tests cover browsing, selection, new folders, copy, move, rename and delete.
 * They also cover importing a folder through a document tree that FolderProvider serves, after
 * which leaving the filer reloads the group.
 */
package info.lantador.ebpocketfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The file manager: FilerActivity and FilerFragment on the dictionary folder. */
@RunWith(RobolectricTestRunner.class)
public class FilerTest {
	EBPocket main;
	ActivityController<FilerActivity> controller;
	FilerFragment filer;
	File root;

	void open() throws Exception {
		main = Books.start(Books.main()).get();
		root = new File(Settings.getDictPath(main));
		NavigationView nav = main.findViewById(R.id.nav_view);
		main.onNavigationItemSelected(nav.getMenu().findItem(R.id.menu_filer));
		// The drawer item only starts FilerActivity, so the activity is built from the intent that
		// EBPocket started.
		controller = Robolectric.buildActivity(FilerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		filer = (FilerFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	ListView list() {
		return filer.getView().findViewById(R.id.filerList);
	}

	List<String> names() {
		List<String> names = new ArrayList<String>();
		// Folders are listed with a trailing slash and the parent as .., so names look like
		// sample/ or CATALOGS.
		for (int i = 0; i < list().getAdapter().getCount(); i++) names.add(((FileItem) list().getAdapter().getItem(i)).filename);
		return names;
	}

	View row(String name) {
		int i = names().indexOf(name);
		// Builds the row view from the adapter, so that a click has a view to pass.
		return list().getAdapter().getView(i, null, list());
	}

	void tap(String name) {
		int i = names().indexOf(name);
		list().performItemClick(row(name), i, i);
	}

	void longClick(String name) {
		int i = names().indexOf(name);
		list().getOnItemLongClickListener().onItemLongClick(list(), row(name), i, i);
	}

	/** Runs what a popup menu item runs: the fragment's own method for it. */
	Object call(String method, Object... args) throws Exception {
		// Runs the first declared method with a matching name and argument count, then idles the
		// main looper so that the work it posts completes.
		for (Method m : FilerFragment.class.getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				Object r = m.invoke(filer, args);
				Books.idle();
				return r;
			}
		}
		throw new NoSuchMethodException(method);
	}

	static void okWithText(String text) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editText)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Books.idle();
	}

	/** Chooses a folder below the current one in FileListDialog2 and presses OK. */
	static void chooseTarget(String folder) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView rows = d.findViewById(R.id.filerList);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// Dialog rows name folders with a trailing slash; clicking the matching one selects it
			// before OK is pressed.
			if (rows.getAdapter().getItem(i).equals(folder + "/")) shadowOf(rows).performItemClick(i);
		}
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Books.idle();
	}

	@Test
	public void browseSelectAndMakeAFolder() throws Exception {
		open();
		assertEquals(root.getPath(), ((TextView) filer.getView().findViewById(R.id.pathname)).getText().toString());
		tap("sample/");
		// Inside sample, the list shows .., the catalog file and the SAMPLE folder.
		assertTrue(names().containsAll(List.of("..", "CATALOGS", "SAMPLE/")));
		tap("..");
		assertEquals(List.of("sample/"), names());
		// A long click enters selection mode, shown by the second header bar; the close button
		// leaves that mode before the folder is made.
		longClick("sample/");
		assertEquals(View.VISIBLE, filer.getView().findViewById(R.id.headerBar2).getVisibility());
		filer.getView().findViewById(R.id.closeButton).performClick();
		call("createFolder");
		okWithText("new");
		assertTrue(new File(root, "new").isDirectory());
		call("SelectAll");
		assertEquals(List.of("new/", "sample/"), call("GetCheckedFileList"));
	}

	@Test
	public void copyMoveRenameAndDelete() throws Exception {
		open();
		new File(root, "a").mkdir();
		new File(root, "b").mkdir();
		tap("sample/");
		longClick("CATALOGS");
		// The handler copies the list checked by the long click; the target chooser opens inside
		// sample, so SAMPLE is a folder below it.
		call("copyFiles", call("GetCheckedFileList"));
		chooseTarget("SAMPLE");
		assertTrue(new File(root, "sample/SAMPLE/CATALOGS").exists());
		tap("..");
		longClick("a/");
		call("moveFiles", call("GetCheckedFileList"));
		chooseTarget("b");
		assertTrue(new File(root, "b/a").isDirectory());
		longClick("b/");
		call("renameFile", "b/");
		okWithText("c");
		assertTrue(new File(root, "c/a").isDirectory());
		longClick("c/");
		// The dialog's neutral button confirms the delete, after which c is gone together with the
		// a folder inside it.
		filer.getView().findViewById(R.id.deleteButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Books.idle();
		assertFalse(new File(root, "c").exists());
	}

	/** A document tree over a folder of this machine, as a documents app hands one to the picker's caller. */
	public static class FolderProvider extends ContentProvider {
		/**
		 * The document ID is the file's absolute path, as the import test passes it to
		 * buildTreeDocumentUri.
		 */
		static File file(Uri uri) {
			return new File(DocumentsContract.getDocumentId(uri));
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			File f = file(uri);
			// A URI ending in /children lists the folder's files; any other URI describes the
			// document itself.
			File[] rows = uri.getPath().endsWith("/children") ? f.listFiles() : new File[] {f};
			for (File r : rows) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					// Only the display name and document ID columns are filled; every other
					// requested column is null.
					values[i] = projection[i].equals(DocumentsContract.Document.COLUMN_DISPLAY_NAME) ? r.getName()
						: projection[i].equals(DocumentsContract.Document.COLUMN_DOCUMENT_ID) ? r.getPath() : null;
				}
				c.addRow(values);
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// Folders report DocumentsContract's directory type, and files report a generic binary
			// type.
			return file(uri).isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream";
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void importedFolderIsCopiedAndTheGroupReloadsOnLeaving() throws Exception {
		open();
		Robolectric.setupContentProvider(FolderProvider.class, "folders.test");
		// The add button opens a dialog whose positive button starts the tree picker for a result.
		filer.getView().findViewById(R.id.addButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Books.idle();
		Intent pick = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
		Uri tree = DocumentsContract.buildTreeDocumentUri("folders.test", new File("target/books/other").getAbsolutePath());
		// Returns the tree of target/books/other as the picked folder; the copy finishes later,
		// and the first toast ends the wait.
		shadowOf(controller.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
		for (int i = 0; i < 200 && ShadowToast.shownToastCount() == 0; i++) {
			Thread.sleep(25);
			Books.idle();
		}
		assertTrue(new File(root, "other/OTHER/DATA/HONMON").exists());
		// The group holds only the sample book until the activity is destroyed; then it reloads
		// and counts the copied one too.
		assertEquals(1, Dictionary.getInstance().getDictionaryCount());
		controller.pause().stop().destroy();
		assertEquals(2, Dictionary.getInstance().getDictionaryCount());
	}
}
