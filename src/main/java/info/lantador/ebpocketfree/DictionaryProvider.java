/*
 * Exposes dictionary lookups to the platform search framework as a read-only content provider.
 * Query URIs are matched to suggestion lists, shortcut refreshes or full word searches; both
 * search kinds set up the shared Dictionary singleton from Settings, run searchWord on it and turn
 * its matches into MatrixCursor rows. Word searches return each entry's body as HTML with anchors
 * removed and, on API 26 and later, local images inlined as base64 data URIs. Every query changes
 * the singleton's search mode and selected item, so all users of that instance share one search
 * state.
 */
package info.lantador.ebpocketfree;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DictionaryProvider extends ContentProvider {
	/**
	 * UriMatcher compares this with each incoming URI's authority, so it has to equal the
	 * authority the provider is registered under.
	 */
	public static String AUTHORITY = "info.lantador.ebpocketfree.DictionaryProvider";
	/**
	 * Pieces of one matched img tag: the whole tag text, the text before src, the file path
	 * without its extension, and the extension.
	 */
	static class ImgPathInfo {
		String tagText;
		String attr;
		String filepath;
		String ext;
	}

	private static final String SEARCH_URI_PATH = "search";
	private static final int SEARCH_SUGGEST = 0;
	private static final int SHORTCUT_REFRESH = 1;
	private static final int SEARCH_WORD = 2;
	/**
	 * columnValuesOfWord returns values in exactly this order: id, display text, dictionary name,
	 * item number as intent data, and shortcut id.
	 */
	private static final String[] COLUMNS = { "_id", // must include this column
			SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_TEXT_2,
			SearchManager.SUGGEST_COLUMN_INTENT_DATA,
			SearchManager.SUGGEST_COLUMN_SHORTCUT_ID };

	private Dictionary mDictionary = null;

	private static final UriMatcher sURIMatcher = buildUriMatcher();

	private static UriMatcher buildUriMatcher() {
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY,
				SEARCH_SUGGEST);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*",
				SEARCH_SUGGEST);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT,
				SHORTCUT_REFRESH);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*",
				SHORTCUT_REFRESH);
		matcher.addURI(AUTHORITY, SEARCH_URI_PATH, SEARCH_WORD);
		matcher.addURI(AUTHORITY, SEARCH_URI_PATH + "/*", SEARCH_WORD);

		return matcher;
	}

	/**
	 * Sets up the singleton only once per process: if another component already initialized it,
	 * its paths, group and dictionary stay as they are. When external storage is reported removed,
	 * only the paths are set and no group or dictionary is selected.
	 */
	@Override
	public boolean onCreate() {
		Context aContext = getContext();
		aContext.getResources();

		mDictionary = Dictionary.getInstance();

		if (!mDictionary.mInitialized) {
			mDictionary.initialize();

			String grpname = Settings.getGrpName(aContext);

			{
				String datapath = Settings.getDataPath(aContext);
				String dictdir = Settings.getDictPath(aContext);
				int dictno = Settings.getDictNumber(aContext);
				boolean autoScan = Settings.getAutoScanDict(aContext);

				mDictionary.setDictionaryPath(dictdir);
				mDictionary.setDataPath(datapath);
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_REMOVED)) {
					mDictionary.selectGroup(grpname, autoScan);
					mDictionary.selectDictionary(dictno);
				}
			}

		}


		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Results come only from the URI path, so selection, selection arguments and sort order
		// are refused.
		if (!TextUtils.isEmpty(selection)) {
			throw new IllegalArgumentException("selection not allowed for "
					+ uri);
		}
		if (selectionArgs != null && selectionArgs.length != 0) {
			throw new IllegalArgumentException(
					"selectionArgs not allowed for " + uri);
		}
		if (!TextUtils.isEmpty(sortOrder)) {
			throw new IllegalArgumentException("sortOrder not allowed for "
					+ uri);
		}

		switch (sURIMatcher.match(uri)) {
		case SEARCH_SUGGEST:
			// For ".../search_suggest_query/apple" there are two segments and the query is
			// "apple"; the bare path has one segment and gives null, which getSuggestions searches
			// as an empty string.
			String query = uri.getPathSegments().size() > 1 ? uri
					.getLastPathSegment().toLowerCase() : null;

			return getSuggestions(query, projection, false);
		case SHORTCUT_REFRESH:
			String shortcutId = null;
			if (uri.getPathSegments().size() > 1) {
				shortcutId = uri.getLastPathSegment();
			}
			return refreshShortcut(shortcutId, projection);
		case SEARCH_WORD:
			String query2;
			if (uri.getPathSegments().size() > 1) {
				query2 = uri.getLastPathSegment().toLowerCase();
			} else {
				query2 = null;
			}
			return getSuggestions(query2, projection, true);
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}		
	}

	/**
	 * Retrieves a list of search suggestions.
	 * 
	 * @param query
	 *            the search query
	 * @param projection
	 *            the columns to return
	 * @param wordSearch
	 *            true for a word search returning the item text as HTML
	 * @return the suggestions in a Cursor
	 */
	private Cursor getSuggestions(String query, String[] projection,
			boolean wordSearch) {
		String text = query == null ? "" : query.toLowerCase();

		Context c = getContext();
		int search_method = Settings.getSearchMethod(c);
		boolean search_dict = Settings.getSearchAllDict(c);
		// Word searches turn off incremental and continuous mode; suggestion searches turn
		// incremental on but leave continuous mode as it was last set.
		if( wordSearch ) {			
			mDictionary.setIncrementalSearch(false);
			mDictionary.setContinuousMode(false);
		} else {
			mDictionary.setIncrementalSearch(true);
		}
		// Search method and all-dictionary flag are read from Settings on every call, so a
		// preference change applies to the next query.
		mDictionary.selectSearchMethod( search_method );
		mDictionary.setSearchAllDict(search_dict);
		mDictionary.searchWord( text );
				
		// Reads the matches produced by the searchWord call just made on the singleton.
		List<Dictionary.Word> lc = mDictionary.getMatches(false);

		final MatrixCursor cursor = new MatrixCursor(COLUMNS);

		// Ids count only rows actually added, so they run 0, 1, 2 even when web entries are
		// skipped.
		long id = 0;
		for (Dictionary.Word c1 : lc) {
			// Entries numbered from WEB_DICTIONARY_BASE up are left out of word searches;
			// suggestion lists keep them.
			if (wordSearch && c1.dictionaryNumber >= WebDictionary.WEB_DICTIONARY_BASE)
				continue;
			cursor.addRow(columnValuesOfWord(id++, c1, wordSearch));
		}
		return cursor;
	}

	/**
	 * Gets the column values that represent a given Word.
	 */
	private Object[] columnValuesOfWord(long id, Dictionary.Word word, boolean html) {
		String text;

		// Selects the entry first so getText below returns its body; the selection stays on the
		// singleton after this call.
		mDictionary.selectItem( word.itemNumber );
		if (html) {
		    // The lazy, DOTALL match removes each opening anchor tag, even one spanning lines,
		    // while keeping the link text; closing tags are removed next.
		    Pattern p = Pattern.compile("<a .+?>", Pattern.DOTALL);
			Matcher m = p.matcher( mDictionary.getText() );
			text = m.replaceAll("");
			text = text.replaceAll("</a>", "");
            // <img tag if exist.
            p = Pattern.compile("<img (.*?)src=[\"\'](.*?)\\.(bmp|gif|jpg|jpeg|png)[\"\'] */>");
            m = p.matcher(text);
			// java.util.Base64, used by fileToBase64, exists only from API 26, so older versions
			// replace every matched tag with a box character.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
				ArrayList<ImgPathInfo> imgPathInfoList = new ArrayList<ImgPathInfo>();
				LOOP_IMGTAG:
                while (m.find()) {
                    if (m.groupCount() == 3) {
                        ImgPathInfo imgPathInfo = new ImgPathInfo();
                        imgPathInfo.tagText = m.group();
                        imgPathInfo.attr = m.group(1);
                        imgPathInfo.filepath = m.group(2);
                        imgPathInfo.ext = m.group(3);
                        // 重複判定
                        for (ImgPathInfo temp : imgPathInfoList) {
                            if (temp.tagText.compareTo(imgPathInfo.tagText) == 0) {
                                continue LOOP_IMGTAG; // 重複あり
                            }
                        }
                        // Each distinct tag text is kept once, so a picture used several times is
                        // read and encoded once; String.replace below swaps all of its copies.
                        imgPathInfoList.add(imgPathInfo);
                    }
                }
                for (ImgPathInfo imgPathInfo : imgPathInfoList) {
                    String base64EncodeString = fileToBase64(imgPathInfo.filepath + '.' + imgPathInfo.ext);
                    if (base64EncodeString != null) {
                        // Example: <img class="x" src="pic/a.png" /> gives attr class="x" , path
                        // pic/a and ext png; pic/a.png is read and the tag becomes an img with the
                        // same attributes and src data:image/png;base64,...
                        text = text.replace(imgPathInfo.tagText, "<img "+imgPathInfo.attr+" src=\"data:image/"+imgPathInfo.ext+";base64,"+base64EncodeString+"\" />");
                    } else {
                        // A file that cannot be read leaves a box character in place of the
                        // picture.
                        text = text.replace(imgPathInfo.tagText, "□");
                    }
                }
			} else {
				text = m.replaceAll( "□" );
			}
		} else
			text = Pattern.compile("<.+?>", Pattern.DOTALL).matcher(word.word).replaceAll("").replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&amp;", "&");

		// The intent data carries the item number; the shortcut id is the same fixed string on
		// every row.
		return new Object[] { id, // _id
				text, // text1
				word.dictionaryName, // text2
				word.itemNumber, // intent data
				"_-1", // shortcut id
		};
	}

	/**
	 * 指定ファイルをbase64文字列に変換
	 * @param path ファイルパス
	 * @return base64文字列
	 */
	private String fileToBase64(String path) {
        try {
			if( path.startsWith("file://") ) path = path.substring(7);
            BufferedInputStream in = new BufferedInputStream( new FileInputStream(path), BUFFER_SIZE);
            File file = new File(path);
            long fileSize = file.length();
            byte[] readBuf = new byte[BUFFER_SIZE];
            // The whole file is held in one array sized from File.length and filled by 4 KiB reads
            // at a moving offset.
            byte[] bytes = new byte[(int) fileSize];
            int len;
            int offset = 0;
            while ((len = in.read(readBuf)) != -1) {
                System.arraycopy(readBuf, 0, bytes, offset, len);
                offset += len;
            }
            in.close();
			// Below API 26 the bytes are read but null is returned, since java.util.Base64 is
			// unavailable there.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
				return Base64.getEncoder().encodeToString(bytes);
			else
				return null;
        } catch (IOException e) {
            // A missing file raises FileNotFoundException, an IOException, so it is logged here
            // and null is returned.
            Log.e("error", e.getMessage(), e);
        }
        return null;
    }

    /**
     * 4096 bytes, used both as the stream's buffer size and as the read chunk.
     */
    private static final int BUFFER_SIZE = 4 * 1024;

	/**
	 * Suggestion lists report SearchManager's directory MIME type; shortcut and word URIs report a
	 * single-item type.
	 */
	@Override
	public String getType(Uri uri) {
		switch (sURIMatcher.match(uri)) {
		case SEARCH_SUGGEST:
			return SearchManager.SUGGEST_MIME_TYPE;
		case SHORTCUT_REFRESH:
			return "vnd.android.cursor.item/vnd.android.search.suggest";
		case SEARCH_WORD:
			return "vnd.android.cursor.item/vnd.android.search.suggest";
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	/**
	 * The provider only answers queries; every write operation throws.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	private Cursor refreshShortcut(String shortcutId, String[] projection) {
		return null;
	}
}
