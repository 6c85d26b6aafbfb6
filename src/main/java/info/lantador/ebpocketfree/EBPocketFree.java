/*
 * Runs the main search screen of a dictionary app. Queries come from a text field or an action-bar
 * SearchView, incoming intents, the clipboard and speech recognition, and matches are listed
 * through WordAdapter. A chosen word opens either in a WordFragment inside the details pane (dual
 * pane) or in a separate WordActivity. Most settings live in the m_ fields, which loadPreferences
 * fills and savePreferences writes back to SharedPreferences. The shared Dictionary singleton is
 * handed those settings through its setters before each searchWord or selectItem call. The static
 * last_word, last_definition and last_graphMenu fields remember the page shown last, so a gesture
 * can reopen it full screen.
 */
package info.lantador.ebpocketfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.speech.RecognizerIntent;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EBPocketFree extends FragmentActivity implements View.OnClickListener, GestureOverlayView.OnGesturePerformedListener, DrawableClickListener, View.OnTouchListener {

	/**
	 * Build-time switches for this variant; copyDictionaryFromAsset and INTERNAL_DICT_VERSION
	 * belong to the internal-dictionary case.
	 */
	public static final boolean freeVersion = true;
	public static final boolean customVersion = false;
	public static final boolean internalDictionary = false;
	
	/**
	 * Used only as the name of a marker folder under the data path; copyDictionaryFromAsset starts
	 * a copy when that folder does not exist.
	 */
	public static final String INTERNAL_DICT_VERSION = "20130328";

	/**
	 * Default word-group name; loadPreferences replaces it with the stored value before any group
	 * is selected.
	 */
	public String m_strGrpName = "EBPOCKET.GRP";
	public String m_strDictionaryPath;				// search dictionary path
	public String m_strDictionaryPath2;				// search reference dictionary path
	public String m_strDataPath;					// temporary path for images
	/**
	 * Index of the selected dictionary inside the current group. Word entries with a
	 * dictionaryNumber at or above WebDictionary.WEB_DICTIONARY_BASE are web dictionaries and
	 * never become this value.
	 */
	public int m_dictNumber;
	/**
	 * Search method code: 10 incremental, 0 forward, 1 backward, 2 complete, and 5 runs the search
	 * on a worker thread. It also indexes m_methodShortName for the button label. Codes 7, 8 and 9
	 * are actions in handleSearchMethod and are not stored here.
	 */
	public int m_searchMethod;
	public int m_maxHit;
	/**
	 * 1 locks landscape, 2 locks portrait, and any other value lets the sensor decide; it is
	 * applied in onCreate.
	 */
	public int m_orientation = 0;
	public boolean m_SearchAllDict;
	public boolean m_ContinuousMode;
	public boolean m_PDicPhonetic;
	public boolean m_IncrementalSearch;
	public boolean m_Romakana;
	public boolean m_UseUnicode;
	public boolean m_wordInflect;
	public boolean m_ResearchDict;
	public int m_theme;
	/**
	 * Pane layout mode compared against Settings.PANE_SINGLE and Settings.PANE_DUAL_LANDSCAPE when
	 * the content view is chosen.
	 */
	public int m_paneMode;
	public String m_customFont;
	/**
	 * Captured in onPrepareOptionsMenu so the search-method checkmarks can be refreshed after a
	 * dialog or activity result; it stays null until the menu is first prepared, and
	 * updateSearchMethodOnOptionsMenu tolerates that.
	 */
	private Menu mOptionsMenu;
	public boolean m_zoom;
	public boolean m_Highlight;
	public boolean m_Wikipedia;
	public boolean m_Gesture;
	public int m_fontSize;
	public int m_titleFontSize;
	public boolean m_UseKeyboard;
	public boolean m_LinkUnderLine;
	
	public static final String PREFERENCES_FILE = "Preferences.txt";
	public static final String PROFILE_FILE = "profile.ini";
	public static final String HISTORY_FILE = "history.txt";
	public static final String RECENT_FILE = "recent2.txt";
	public static final String BOOKMARK_FILE = "bookmark.txt";
	private static final String mimeType = "text/html";
	private static final String encoding = "utf-8";
	/**
	 * Static adapter that also serves as the list's item click listener; each show/clear method
	 * re-attaches it after replacing its items.
	 */
	public static WordAdapter mWordAdapter;
	private ArrayAdapter<CharSequence> searchMethodAdapter;
	private static final int CONTEXT_MENUID_RECOGNIZE = 1000;
	private TitlesFragment mTitlesFragment;
	private SearchView mSearchView = null;
	private CustomEditText mEditText;
	private Button mSearchMethodButton;
	private TextView m_border;
	Dictionary mDictionary = null;
	WebDictionary mWebDictionary = null;
	private ClipboardManager.OnPrimaryClipChangedListener mClipListener;
	public History mHistory = null;
	public Recent mRecent = null;
	public UserBookmark mBookmark = null;
	SearchRecentSuggestions mSuggestions = null;
	public ListView mListView;
	private WebView mWebView;
	private Display m_display;
	private GestureLibrary mLibrary;
	private GestureOverlayView mGestureOverlayView;
	/**
	 * Recomputed in onCreate as 40% of the shorter display side, so a 720x1280 screen needs a
	 * stroke of 288 pixels before a gesture counts.
	 */
	public static float m_gestureStrokeLengthThreshold = 50.0f;
	/**
	 * True when the layout has a visible details frame; it decides between fragment replacement
	 * and starting WordActivity throughout the class.
	 */
	public static boolean mDualPane;
	/**
	 * The last page shown, written by saveLastPage and the back stack listener; the left gesture
	 * reads these three fields to reopen the page full screen.
	 */
	public static String last_definition = null;
	public static Dictionary.Word last_word = null;
	public static int last_graphMenu;
	/**
	 * Drag state for the separator bar: the raw touch position from the previous event and the
	 * bar's current left/top position.
	 */
	private int screenX, screenY;
	private int targetLocalX, targetLocalY;
	/**
	 * Set by doSearch and put back into the SearchView whenever the options menu is rebuilt, so a
	 * recreated action bar keeps the query.
	 */
	private String m_lastQueryString;
	
	/**
	 * Tracks which icon is drawn at the right end of the text field; UITextWatcher swaps it
	 * between the speak icon and the clear icon.
	 */
	public int rightDrawable;
	
	/**
	 * Request codes that onActivityResult switches on to know which activity returned.
	 */
	private static final int REQCODE_SEARCH_METHOD = 1;
	private static final int REQCODE_SETTINGS = 2;
	private static final int REQCODE_BOOKMARKS = 3;
	private static final int REQCODE_COMPLEX_SEARCH = 4;
	private static final int REQCODE_RECOGNIZE = 5;
	private static final int REQCODE_GROUPLIST = 6;
	private static final int REQCODE_CUSTOM_FONT = 7;
	private static final int REQCODE_DICTLIST = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set Theme
		setCurrentTheme(this);
		// ActionBar
		if(isHoneycomb()) getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

		// Theme and action-bar feature are set before super.onCreate and setContentView, because
		// both must be in place before the window content is built. The order below matters:
		// preferences first, since the layout, orientation, gesture state and dictionary selection
		// all read the m_ fields.
		super.onCreate(savedInstanceState);
		// Setting 
		loadPreferences();
		// Setting ContentView
		if (m_paneMode == Settings.PANE_SINGLE) setContentView(R.layout.main);
		else {
			// Large and xlarge screens on Honeycomb or later get the fragment layout in any
			// orientation; other devices in PANE_DUAL_LANDSCAPE mode get it only in landscape.
			Configuration config = getResources().getConfiguration(); 
			if (isHoneycombTablet(this)) setContentView(R.layout.main_fragment);
			else {
				if ( m_paneMode == Settings.PANE_DUAL_LANDSCAPE && config.orientation != Configuration.ORIENTATION_LANDSCAPE) setContentView(R.layout.main);
				else setContentView(R.layout.main_fragment);
			}
		}
		// Setting orientation
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			// Orientation lock is applied only from Gingerbread on, where FULL_SENSOR exists.
			switch (m_orientation) {
			case 1:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case 2:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			default:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
				break;
			}
		}
		// Setting Gesture
		WindowManager windowmanager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		m_display = windowmanager.getDefaultDisplay();
		// The gesture library comes from a raw resource; if it cannot load, the activity is asked
		// to finish, but the rest of onCreate still runs.
		mLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
		if (!mLibrary.load()) {
			finish();
		}
		mGestureOverlayView = (GestureOverlayView) findViewById(R.id.gestures);
		mGestureOverlayView.addOnGesturePerformedListener(this);
		mGestureOverlayView.setEnabled(m_Gesture);
		// Both thresholds scale with the screen: on a 720x1280 display the length threshold is 288
		// and the squareness threshold 96.
		m_gestureStrokeLengthThreshold = Math.min(m_display.getWidth(), m_display.getHeight()) * 0.4f;
		mGestureOverlayView.setGestureStrokeLengthThreshold(m_gestureStrokeLengthThreshold);
		mGestureOverlayView.setGestureStrokeSquarenessTreshold(m_gestureStrokeLengthThreshold / 3.0f);
		// Holds the method code for each row of the search-method dialog; 11 slots cover every
		// code up to 10, while searchMethodMenu fills at most six.
		m_methodIDs = new int[11];
		// Setting Data Files
		mHistory = History.getInstance();
		mHistory.load(this, HISTORY_FILE);
		mRecent = Recent.getInstance();
		mRecent.load(this, RECENT_FILE);
		mBookmark = UserBookmark.getInstance();
		mBookmark.load(this, BOOKMARK_FILE);
		// Search Text Field or EditText
		mEditText = (CustomEditText) findViewById(R.id.textField);
		// Setting ListView
        m_border = (TextView) findViewById(R.id.h_border);
		// The list view is owned by TitlesFragment, so it must be looked up after setContentView
		// has inflated the fragment.
		mTitlesFragment = (TitlesFragment) getSupportFragmentManager().findFragmentById(R.id.list);
		mListView = mTitlesFragment.getListView();
		mWordAdapter = new WordAdapter(this);
		// Must run after mListView is set, because it installs the list's key listener.
		setUseKeyboard();
		// "Separator Bar"
        if (m_border != null) {
            // The separator bar exists only in some layouts; dragging it resizes the list pane
            // through onTouch.
            m_border.setOnTouchListener(this);
            m_border.setBackgroundColor(getThemeColor(android.R.attr.colorBackground));
        }
		// Search Button
		ImageButton searchButton = (ImageButton)findViewById(R.id.searchButton);
        // The search and method buttons are present only in layouts with their own search bar;
        // mSearchMethodButton stays null otherwise and later uses check for that.
        if (searchButton != null) {
            searchButton.setOnClickListener(this);
            searchButton.setImageResource(R.drawable.ic_btn_search);
            // Search Method Button
            mSearchMethodButton = (Button)findViewById(R.id.searchMethodButton);
            mSearchMethodButton.setOnClickListener(this);
        }
		// Search Text Field or EditText
		if (mEditText != null) {
			// The context menu on the text field carries the speech-recognition item on
			// pre-Honeycomb devices.
			registerForContextMenu(mEditText);
            mEditText.setImeOptions ( EditorInfo.IME_FLAG_NO_EXTRACT_UI | 
            		  EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
		}
		// Array of method names (short)
		m_methodShortName = new String[11];
		// Slots 0 to 6 and 10 hold labels matching the method codes; slots 7 to 9 stay null.
		m_methodShortName[0] = getString(R.string.method_s_fwd);
		m_methodShortName[1] = getString(R.string.method_s_bwd);
		m_methodShortName[2] = getString(R.string.method_s_comp);
		m_methodShortName[3] = getString(R.string.method_s_cross);
		m_methodShortName[4] = getString(R.string.method_s_kwd);
		m_methodShortName[5] = getString(R.string.method_s_full);
		m_methodShortName[6] = getString(R.string.method_s_auto);
		m_methodShortName[10] = getString(R.string.method_s_inc);
		if (mSearchMethodButton != null) mSearchMethodButton.setText(m_methodShortName[m_searchMethod]);

		if (mEditText != null) {
			// Enter is consumed on both key down and key up so the field gets no newline, but the
			// search runs only on key up, giving one search per press.
			mEditText.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View view, int keyCode, KeyEvent event)
				{
					boolean bProcessed = false;
					if( keyCode == KeyEvent.KEYCODE_ENTER ) {
						bProcessed = true;
						// [ENTER] pressed
						if( event.getAction() == KeyEvent.ACTION_UP ) {
							String strQuery = getQueryString();
							doSearch(strQuery, false);
							showTopItem();
						}
					}
					return bProcessed;
				}
			});
			
			// The field starts showing the speak icon; the drawable click listener decides between
			// voice input and clearing the text.
			mEditText.setDrawableClickListener(this);
			rightDrawable = android.R.drawable.ic_btn_speak_now;

			mEditText.addTextChangedListener(new UITextWatcher());
			
			// Losing focus hides the soft keyboard so it does not stay over the list.
			mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) hideIME();
				}
			});

		}

		// Setting Dictionary
		mDictionary = Dictionary.getInstance();
		// Web dictionary definitions are loaded once and reused for list entries at or above
		// WEB_DICTIONARY_BASE.
		mWebDictionary = WebDictionary.getInstance();
		mWebDictionary.ensureLoaded(this);
		String sdstate = Environment.getExternalStorageState();
		// The Dictionary singleton outlives this activity, so paths and group are set only on its
		// first initialization; a recreated activity only reselects the dictionary.
		if (!mDictionary.mInitialized) {
			mDictionary.initialize();
			mDictionary.setDictionaryPath(m_strDictionaryPath);
			mDictionary.setDictionaryPath2(m_strDictionaryPath2);
			mDictionary.setDataPath(m_strDataPath);
			// With no external storage the group and dictionary are not selected, leaving the
			// singleton initialized but empty.
			if (sdstate.equals(Environment.MEDIA_REMOVED)) {
		        Toast.makeText(this, "SD CARD not found...", Toast.LENGTH_SHORT).show();
			} else {
				// select a word group
				mDictionary.selectGroup(m_strGrpName, true);
				// select a dictionary
				mDictionary.selectDictionary(m_dictNumber);
			}
		} else {
			// Reselect a dictionary
			if (!sdstate.equals(Environment.MEDIA_REMOVED)) {
				mDictionary.selectDictionary(m_dictNumber);
			}
		}

		// Helper files are copied before any definition that may reference them is displayed.
		copyAssets();

		// Bitmap colors follow the theme's text and background colors.
		setBMPColor(m_theme);

		mWebView = (WebView) findViewById(R.id.greeting);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// The greeting page fills the web view until the first search result hides it; before
		// Honeycomb the title is shown here, later in onCreateOptionsMenu.
		showGreeting(getGreetingHtml());
		if (!isHoneycomb()) showTitle();

		// Dark themes get a gradient behind the list to match the window.
		if (m_theme == Settings.THEME_DARKBLUE) mListView.setBackgroundResource(R.drawable.gradient_dark_blue);
		else if (m_theme == Settings.THEME_DARKGRAY) mListView.setBackgroundResource(R.drawable.gradient_dark_gray);

		// Dual-Pane Mode
		View detailsFrame = findViewById(R.id.details);
		// The details frame exists only in the fragment layout, so this also reflects the
		// pane-mode choice made above.
		mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;

		if (mDualPane) {
			View borderFrame = findViewById(R.id.border);
			if (borderFrame != null && detailsFrame != null) {
				// The border view becomes a 1-pixel column as tall as the display.
				borderFrame.setLayoutParams(new LinearLayout.LayoutParams(1, m_display.getHeight()));
			}
			Configuration config = getResources().getConfiguration(); 
			// In portrait the list pane takes the saved split ratio of the display height; a ratio
			// of 40 on a 1280-pixel display gives 512 pixels.
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				View listFrame = findViewById(R.id.LinearLayoutListPane);
				if (listFrame != null) {
					float vsplit_ratio = (float)(Settings.getVSplitRatio(this) / 100.0);
					listFrame.setLayoutParams(new LinearLayout.LayoutParams(m_display.getWidth(), (int)(m_display.getHeight() * vsplit_ratio)));
				}
			}
		}

		if (isHoneycomb()) {
			ClipboardManager cm =  (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// The listener is kept in mClipListener so onDestroy can remove it. New clipboard text
			// is searched at once unless the method is 5 or the detect setting is off;
			// getClipboardText limits it to the first line of at most 64 characters.
			cm.addPrimaryClipChangedListener(mClipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
				@Override
				public void onPrimaryClipChanged() {
					ClipboardManager cm =  (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					if (m_searchMethod != 5 
							&& Settings.getClipboardChangeDetect(EBPocketFree.this) 
							&& cm != null && cm.getText() != null && cm.getText().length() > 0) {
						String queryString = getClipboardText(cm.getText());
						if (queryString != null) {
							setQueryString(queryString);
							doSearch(queryString, false);						
						}
					}
				}
			});
		}

		// After the fragment back stack changes, the details pane may show a word from another
		// dictionary. The listener reselects that dictionary, saves it and refreshes the title,
		// then records the word as the last page so the left gesture reopens what is on screen.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {

				getSupportFragmentManager().getBackStackEntryCount();

				if (mDualPane) {
					WordFragment _wordFragment =
							(WordFragment) getSupportFragmentManager().findFragmentById(R.id.details);
					if (_wordFragment != null) {
						Dictionary.Word theWord = _wordFragment.getLastWord();
						// getLastWord is dereferenced directly, so a WordFragment found in the
						// details frame must hold a word.
						if (theWord.dictionaryNumber != m_dictNumber) {
							m_dictNumber = theWord.dictionaryNumber;
							mDictionary.selectDictionary(m_dictNumber);
							savePreferences();
							showTitle();
						}
						last_word = theWord;
						last_definition = _wordFragment.getLastDefinitionStr();
					}
				}
			}
		});
		
		// The launching intent is handled last, once the views, dictionary and dual-pane flag are
		// ready.
		handleIntent(getIntent());

	}

	/**
	 * Keyboard navigation works only in dual pane. The setting is read on each key event, so
	 * toggling it needs no reinstall. Up/down (on key up) opens the selected word in the details
	 * pane, Enter opens it in WordActivity, and Delete moves focus to the SearchView. Web
	 * dictionary entries are skipped.
	 */
	private void setUseKeyboard() {

		mListView.setOnKeyListener(new ListView.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean bProcessed = false;
				boolean useKeyboard = Settings.getUseKeyboard(EBPocketFree.this);
				if (useKeyboard) {
					ListView listView = (ListView) v;
					if (mDualPane) {
						if(keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
							if(event.getAction() == KeyEvent.ACTION_UP ) {
								int pos = listView.getSelectedItemPosition();
								// getSelectedItemPosition returns -1 when nothing is selected, so
								// the pos check keeps getItem from being called with it.
								if (mDictionary.getCount() > 0 && pos >= 0) {
									Dictionary.Word theWord = (Dictionary.Word)mWordAdapter.getItem(pos);
									if (theWord != null && theWord.dictionaryNumber < WebDictionary.WEB_DICTIONARY_BASE) {
										launchWord(theWord, 0);
									}
								}
							}
						} else if (keyCode == KeyEvent.KEYCODE_ENTER) {
							if(event.getAction() == KeyEvent.ACTION_UP ) {
								int pos = listView.getSelectedItemPosition();
								if (mDictionary.getCount() > 0 && pos >= 0) {
									Dictionary.Word theWord = (Dictionary.Word)mWordAdapter.getItem(pos);
									if (theWord != null && theWord.dictionaryNumber < WebDictionary.WEB_DICTIONARY_BASE) {
										String definition;
										// PDIC, SQL and STAR dictionaries deliver text for the
										// current selection through getText; other types are read
										// by page and offset.
										if (mDictionary.getEBType() != Dictionary.T_PDIC &&
												mDictionary.getEBType() != Dictionary.T_SQL &&
												mDictionary.getEBType() != Dictionary.T_STAR) {
											definition = mDictionary.getTextByAddr(theWord.page, theWord.offs);
										} else {
											definition = mDictionary.getText();
										}
										Intent next = new Intent();
										next.setClass(EBPocketFree.this, WordActivity.class);
										next.putExtra("word", theWord.word);
										next.putExtra("definition", definition);
										next.putExtra("dictionaryName", theWord.dictionaryName);
										next.putExtra("dictionaryNumber", theWord.dictionaryNumber);
										next.putExtra("page", theWord.page);
										next.putExtra("offs", theWord.offs);
										next.putExtra("graph_menu", 0);
										next.putExtra("theme", m_theme);
										next.putExtra("customFont", m_customFont);					
										startActivity(next);
									}
								}
							}
						} else if (keyCode == KeyEvent.KEYCODE_DEL) {
							if (mSearchView != null && !mSearchView.hasFocus()) {
								mSearchView.requestFocus();
								bProcessed = true;
							}
						}
					}
				}
				return bProcessed;
			}
		});
	}

	@Override
	protected void onNewIntent( Intent intent ) {
		handleIntent(intent);
	}

	/**
	 * Dispatches by action. SEARCH runs the query; SEND runs shared text only when it is 1 to 63
	 * characters; VIEW opens a match by index. Any other action searches the clipboard if the
	 * setting allows, otherwise shows existing results or the dictionary menu.
	 */
	private void handleIntent(Intent intent) {
		String queryAction = intent.getAction();
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			String queryString = intent.getStringExtra(SearchManager.QUERY);
			setQueryString(queryString);
			doSearch(queryString, false);
			showTopItem();
		} else if (Intent.ACTION_SEND.equals(queryAction)) {
			Bundle extras = intent.getExtras();
			String queryString;
			if (extras != null) {
				Object ext = extras.getCharSequence(Intent.EXTRA_TEXT);
				if (ext != null) { 
					queryString = ext.toString(); 
					if (queryString.length() > 0 && queryString.length() < 64) {
						setQueryString(queryString);
						doSearch(queryString, false);
						showTopItem();
					}
				}
			}
		} else if (Intent.ACTION_VIEW.equals(queryAction)) {
			String numstr = intent.getDataString();
			// The data string must be a decimal index into the current match list;
			// Integer.parseInt throws on anything else and get throws when out of range.
			Dictionary.Word theWord = Dictionary.getInstance().getMatches(false).get(Integer.parseInt(numstr));
			if (mDualPane) {
				// launchWord is bypassed here, so the display settings it would push are set
				// before selectItem.
				mDictionary.setContinuousMode(m_ContinuousMode);
				mDictionary.setPDicPhonetic(m_PDicPhonetic);
				mDictionary.setUseUnicode(m_UseUnicode);
				mDictionary.setHighlight(m_Highlight);
				mDictionary.setWikipedia(m_Wikipedia);
				mDictionary.setFontSize(m_fontSize);

				mDictionary.selectItem(theWord.itemNumber);
				String definition = mDictionary.getText();
				
				showDetail(definition, theWord, 0);
			} else {
				// In single pane the word opens in WordActivity and this activity finishes.
				launchWord(theWord, 0);
				finish();
			}
		} else {
			android.text.ClipboardManager cm = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// Clipboard text is searched on launch only when the method is not 5 and the setting
			// is on; an empty clipboard falls through to the else branch.
			if (m_searchMethod != 5 && Settings.getClipboardSearch(this) 
					&& cm != null && cm.getText() != null && cm.getText().length() > 0) {
				String queryString = getClipboardText(cm.getText());
				if (queryString != null) {
					setQueryString(queryString);
					doSearch(queryString, false);
					showTopItem();
				}
			} else {
				// With no clipboard query, existing matches are redisplayed, or the dictionary
				// menu is shown when there are none.
				if (mDictionary.getCount() > 0) {
					showSearchResult();
					showTopItem();
				} else {
					showMenu();
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Preferences are reloaded on each start because the settings screen writes them while
		// this activity is stopped.
		loadPreferences();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Everything persisted is written on stop, covering the case where the process is later
		// killed without onDestroy.
		savePreferences();
		mHistory.save(this, HISTORY_FILE);
		mRecent.save(this, RECENT_FILE, 100);
		mBookmark.save(this, BOOKMARK_FILE, 0);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The clipboard listener holds a reference to this activity, so it is unregistered here.
		if (mClipListener != null) {
			((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(mClipListener);
		}
		// Removes extracted media files under the data path's files folder (see cleanupFolder).
		if (m_strDataPath != null) {
			File f = new File(m_strDataPath + "/files");
			cleanupFolder(f, 0);
		}
	}

	/**
	 * Splits the theme's foreground and background into 8-bit channels after dropping alpha; a
	 * foreground of 0xFF112233 gives R 17, G 34, B 51.
	 */
	private void setBMPColor(int theme) {
		int fg = getThemeColor(android.R.attr.textColorPrimary) & 0xffffff;
		int bg = getThemeColor(android.R.attr.colorBackground) & 0xffffff;
		int fR = (fg >> 16) & 0xff;
		int fG = (fg >> 8) & 0xff;
		int fB = fg & 0xff;
		int bR = (bg >> 16) & 0xff;
		int bG = (bg >> 8) & 0xff;
		int bB = bg & 0xff;
		mDictionary.setBMPColor(fR, fG, fB, bR, bG, bB);
	}

    /**
     * Picks the menu for the current pane mode. On Honeycomb or later it sets up the SearchView:
     * incremental searches run on each text change, and submit hides the keyboard and returns
     * false, so the SearchView sends the search intent that reaches onNewIntent.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

    	MenuInflater inflater = getMenuInflater();
    	if (mDualPane) inflater.inflate(R.menu.main_dual_pane, menu);
    	else inflater.inflate(R.menu.main, menu);

    	if (isHoneycomb()) {

    		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
    		mSearchView = (SearchView)findViewById(R.id.search);
    		mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
    		mSearchView.setIconifiedByDefault(false);
    		mSearchView.setSubmitButtonEnabled(true);
    		mSearchView.setIconified(false);
    		mSearchView.setQueryHint(getString(R.string.search_hint));
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
    			mSearchView.setImeOptions (EditorInfo.IME_FLAG_NO_EXTRACT_UI | 
    					EditorInfo.IME_FLAG_NO_FULLSCREEN);
    		}
    		// Restores the last query without submitting it, since the menu is rebuilt whenever
    		// the activity is recreated.
    		if (m_lastQueryString != null && m_lastQueryString.length() > 0) {
    			mSearchView.setQuery(m_lastQueryString, false);
    		}

    		// A null adapter turns off the suggestion dropdown.
    		mSearchView.setSuggestionsAdapter(null); 
    		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
    			@Override
    			public boolean onQueryTextChange(String newText) {
    				if (m_IncrementalSearch) {
    					String queryString = mSearchView.getQuery().toString();
    					if (queryString.length() > 0) {
    						doSearch(queryString, true);
    					}
    				}
    				return false;
    			}
    			@Override
    			public boolean onQueryTextSubmit(String query) {
    				hideIME();
    				return false;
    			}
    		});

    		// Disable the ActionBar home button
    		getActionBar().setHomeButtonEnabled(false);
    	}

    	// Called here because the match count or dictionary may have changed before the menu was
    	// built.
    	showTitle();
    	
    	return true;
    }
	
	/**
	 * Enables and checks the items of the search-method submenu. An item is enabled when
	 * all-dictionary mode is on or the current dictionary reports that capability code; forward is
	 * enabled unconditionally. Menu and graphic menu are actions, so they are never checked.
	 */
	private void updateSearchMethodOnOptionsMenu(Menu menu) {
		if (menu == null) return;
		MenuItem search_method_item = menu.findItem(R.id.menu_search_method);
		if (search_method_item == null) return;

		SubMenu submemu = search_method_item.getSubMenu();

		for (int i=0; i < submemu.size(); i++) {
			MenuItem item = submemu.getItem(i);
			boolean enabled = false;
			boolean checked = false;
			switch(item.getItemId()) {
			case R.id.menu_method_inc:
				// Incremental search shares capability code 0 with forward search.
				if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, 0)) enabled = true;
				if (m_searchMethod == 10) checked = true;
				break;
			case R.id.menu_method_fwd:
				enabled = true;
				if (m_searchMethod == 0) checked = true;
				break;
			case R.id.menu_method_bwd:
				if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, 1)) enabled = true;
				if (m_searchMethod == 1) checked = true;
				break;
			case R.id.menu_method_comp:
				if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, 2)) enabled = true;
				if (m_searchMethod == 2) checked = true;
				break;
			case R.id.menu_method_menu:
				if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, 8)) enabled = true;
				break;
			case R.id.menu_method_graph_menu:
				if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, 9)) enabled = true;
				break;
			}

			submemu.getItem(i).setEnabled(enabled);
			submemu.getItem(i).setChecked(checked);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Remembered so later code can refresh checkmarks without waiting for the next prepare.
		mOptionsMenu = menu;
		updateSearchMethodOnOptionsMenu(menu);
		return true;
	}

	/**
	 * Returns true for every item, including ones no case handles. Copy, bookmark, share and find
	 * act on the details fragment and do nothing in single pane.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		WordFragment _wordFragment = null;

		if (mDualPane) {
			_wordFragment =
			(WordFragment) getSupportFragmentManager().findFragmentById(R.id.details);
		}
		
		switch (item.getItemId()) {
		case R.id.menu_open:
			// The dictionary list receives the current selection and returns DICTNO and
			// SEARCHALLDICT under REQCODE_DICTLIST.
			Intent intent = new Intent(this, DictionaryList.class);
			intent.putExtra("DICTNO", m_dictNumber);
			intent.putExtra("SEARCHALLDICT", m_SearchAllDict);
			startActivityForResult(intent, REQCODE_DICTLIST);
			break;
		case R.id.menu_settings:
			intent = new Intent(this, Settings.class);
			startActivityForResult(intent, REQCODE_SETTINGS);
			break;
		case R.id.menu_about:
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/manual/android/"));
			startActivity(intent);
			break;
		// Menu items map to the same method codes used by searchMethodMenu and m_searchMethod.
		case R.id.menu_method_inc:
			handleSearchMethod(10);
			break;
		case R.id.menu_method_fwd:
			handleSearchMethod(0);
			break;
		case R.id.menu_method_bwd:
			handleSearchMethod(1);
			break;
		case R.id.menu_method_comp:
			handleSearchMethod(2);
			break;
		case R.id.menu_method_menu:
			handleSearchMethod(8);
			break;
		case R.id.menu_method_graph_menu:
			handleSearchMethod(9);
			break;
		case R.id.menu_copy:
			if (mDualPane && _wordFragment != null) _wordFragment.selectAndCopyText();
			break;
		case R.id.menu_bookmark:
			if (mDualPane && _wordFragment != null) _wordFragment.doBookmark();
			break;
		case R.id.menu_share:
			if (mDualPane && _wordFragment != null) _wordFragment.share();
			break;
		case R.id.menu_search:
			if (mDualPane && _wordFragment != null) _wordFragment.findDialog();
			break;
		}
		return true;
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The speech item is added only before Honeycomb; newer versions use the right-hand icon
		// instead.
		if (mEditText != null && v == mEditText && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			menu.add(Menu.NONE, CONTEXT_MENUID_RECOGNIZE, Menu.NONE, R.string.recognizeSpeech);
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case CONTEXT_MENUID_RECOGNIZE:
			VoiceRecognition();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Each Back press performs one step. In dual pane with fragments on the back stack the default
	 * handling pops one; otherwise focus returns to the text field, then a non-empty query is
	 * cleared, and only then the dictionary state is cleared and the activity finishes. Other keys
	 * return false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
			if (mDualPane && backStackCount != 0) {
				return super.onKeyDown(keyCode, event);
			} else {
				String queryString = getQueryString();
				if (mEditText != null && !mEditText.hasFocus()) {
					mEditText.requestFocus();
					// Puts the cursor at the end of the trimmed query.
					mEditText.setSelection(queryString.length());
					return true;
				}
				if (queryString.length() > 0) {
					// Passing null clears the field or SearchView (see setQueryString).
					setQueryString(null);
					if (mSearchView != null && !mSearchView.hasFocus()) {
						mSearchView.requestFocus();
					}
					return true;
				}
				// Only PDIC, SQL and STAR dictionaries have their search state cleared on exit.
				if (mDictionary.getEBType() == Dictionary.T_PDIC
						|| mDictionary.getEBType() == Dictionary.T_SQL
						|| mDictionary.getEBType() == Dictionary.T_STAR) {
					mDictionary.clear();
				}
				finish();
				return super.onKeyDown(keyCode, event);
			}
		}
		return false;
	}

    /**
     * Starts free-form speech recognition; the result comes back under REQCODE_RECOGNIZE. Without
     * a recognizer a toast is shown instead.
     */
    private void VoiceRecognition() {
    	try{
    		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "EBPocket"); 
    		startActivityForResult(intent, REQCODE_RECOGNIZE);
    	} catch(ActivityNotFoundException e) {
    		Toast.makeText(this, "voicesearch not installed!", Toast.LENGTH_LONG).show();
    	}
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQCODE_DICTLIST:
			// A cancelled dictionary list leaves the selection untouched.
			if(resultCode == RESULT_OK) {
				int _dictNumber = data.getIntExtra("DICTNO", 0);
				boolean _searchAllDict = data.getBooleanExtra("SEARCHALLDICT", false);
				// In all-dictionary mode m_dictNumber keeps its previous value.
				if (_searchAllDict) {
					m_SearchAllDict = true;
					savePreferences();
					showTitle();
				} else {
					m_SearchAllDict = false;
					m_dictNumber = _dictNumber;
					mDictionary.selectDictionary(m_dictNumber);
					savePreferences();
					showTitle();
					// With the research option the current query is rerun against the new
					// dictionary, falling back to its menu when nothing matches; without it the
					// old result list is cleared.
					if (m_ResearchDict) {
						String queryString = getQueryString();
						doSearch(queryString, false);
						if (mDictionary.getCount() > 0) {
							showTopItem();
						} else {
							showMenu();
						}
					} else {
						clearList();
					}
				}
				// The new dictionary may support other search methods, so the submenu state is
				// recomputed.
				updateSearchMethodOnOptionsMenu(mOptionsMenu);
			}
			break;
		case REQCODE_SETTINGS :
			// back from a settings activity
			boolean bRestart = false;
			// Theme, orientation, pane mode and link underlining take effect only in onCreate, so
			// a change in any of them sets bRestart; the other settings are copied into fields and
			// used from the next search.
			if (Settings.getTheme(this) != m_theme) {
				m_theme = Settings.getTheme(this);
				setBMPColor(m_theme);
				// Clear WebView Cache
				WebView webview = new WebView(this);
				// The temporary WebView exists only to call clearCache; false keeps files on disk.
				webview.clearCache( false );
				bRestart = true;
			}
			if (Settings.getScreenOrientation(this) != m_orientation) {
				m_orientation = Settings.getScreenOrientation(this);
				bRestart = true;
			}
			m_SearchAllDict = Settings.getSearchAllDict(this);
			m_ContinuousMode = Settings.getContinuousMode(this);
			m_PDicPhonetic = Settings.getPDicPhonetic(this);
			m_maxHit = Settings.getMaxHit(this);
			m_IncrementalSearch = Settings.getIncrementalSearch(this);
			m_Romakana = Settings.getRomakana(this);
			m_UseUnicode = Settings.getUseUnicode(this);
			if (Settings.getPaneMode(this) != m_paneMode) {
				m_paneMode = Settings.getPaneMode(this);
				bRestart = true;
			}
			m_wordInflect = Settings.getWordInflect(this);
			m_ResearchDict = Settings.getResearchDict(this);
			m_zoom = Settings.getZoom(this);
			m_Highlight = Settings.getHighlight(this);
			m_Wikipedia = Settings.getWikipedia(this);
			m_Gesture = Settings.getGesture(this);
			m_fontSize = Settings.getFontSize(this);
			m_titleFontSize = Settings.getTitleFontSize(this);
			// The keyboard listener reads the setting itself on each key, so only the field needs
			// updating.
			if (Settings.getUseKeyboard(this) != m_UseKeyboard) {
				m_UseKeyboard = Settings.getUseKeyboard(this);
			}
			if (Settings.getLinkUnderLine(this) != m_LinkUnderLine) {
				m_LinkUnderLine = Settings.getLinkUnderLine(this);
				bRestart = true;
			}
			// The main path is replaced only with a non-null, changed value, while the reference
			// path is copied unconditionally, null included.
			String s = Settings.getDictPath(this);
			if (s != null && !s.equals(m_strDictionaryPath)) {
				m_strDictionaryPath = s;
				mDictionary.setDictionaryPath(m_strDictionaryPath);
			}
			s = Settings.getDictPath2(this);
			m_strDictionaryPath2 = s;
			mDictionary.setDictionaryPath2(m_strDictionaryPath2);
			mGestureOverlayView.setEnabled(m_Gesture);
			savePreferences();
			showTitle();
			mListView.invalidateViews();
			// The restart is posted rather than run inline, so onActivityResult returns before
			// SplashActivity starts and this activity finishes.
			if (bRestart) {
				Handler hdl = new Handler();
				hdl.postDelayed(new restartHandler(), 0);
			}
			break;

		case REQCODE_BOOKMARKS :
			// back from an bookmarks/history activity
			if (resultCode == RESULT_OK) {
				// MODE must be present; HISTORY reruns a past query and BOOKMARK opens a saved
				// entry directly.
				String mode = data.getStringExtra("MODE");
				if (mode.equals("HISTORY")) {
					String queryString = data.getStringExtra("HISTWORD");
					setQueryString(queryString);
					doSearch(queryString, false);
					showTopItem();
				} else if (mode.equals("BOOKMARK")) {
					// Search Bookmark
					int dictNumber = data.getIntExtra("BMDICTNO", -1);
					// A bookmark is opened only when the dictionary number is non-negative and the
					// page is positive.
					int page = data.getIntExtra("BMPAGE", 0);
					int offs = data.getIntExtra("BMOFFS", 0);
					String word = data.getStringExtra("BMWORD");
					if (dictNumber >= 0 && page > 0) {
						if (dictNumber != m_dictNumber) {
							m_dictNumber = dictNumber;
							mDictionary.selectDictionary(m_dictNumber);
							savePreferences();
							showTitle();
						}
						// Show definition directly without list
						mDictionary.selectDictionary(dictNumber);
						// Text is fetched by address from the bookmark's dictionary, not through a
						// search.
						String definition = mDictionary.getTextByAddr(page, offs);
						// itemNumber -1 marks a word carrying its own definition, so launchWord
						// would use that definition instead of calling selectItem.
						Dictionary.Word theWord = new Dictionary.Word(word,
								definition,
								mDictionary.getDictionaryName(dictNumber),
								-1,
								dictNumber,
								page,
								offs,
								null, 0);
						// The list shows only the bookmarked entry so it matches the details pane.
						showBookmarkResult(theWord);
						showDetail(definition, theWord, 0);
					}
				}
			} else {
				// When the bookmarks screen is cancelled, m_dictNumber is realigned with whatever
				// dictionary the shared Dictionary now has selected.
				int dictNumber = mDictionary.getDictionaryNumber();
				if (dictNumber != m_dictNumber) {
					m_dictNumber = dictNumber;
					mDictionary.selectDictionary(m_dictNumber);
					savePreferences();
					showTitle();
				}
			}
			break;

		case REQCODE_COMPLEX_SEARCH:
			if (resultCode == RESULT_OK) showSearchResult();
			break;

		case REQCODE_RECOGNIZE:
			if(resultCode == RESULT_OK){
				// With several recognition results the user picks one; a single result is used
				// directly. Either way only the query text is set, so a search runs only if
				// incremental search reacts to the change.
				ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				final ArrayList<String> results2 = results;
				String[] str_array = results.toArray(new String[0]);
				if (results.size() > 1) {
					new AlertDialog.Builder(this)
					.setTitle(R.string.recognizeDidYouMean)
					.setItems(str_array, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setQueryString( results2.get(which) );
						}
					})
					.create()
					.show();
				} else if (results.size() == 1) {
					setQueryString( results.get(0) );
				}
			}
			break;

		case REQCODE_GROUPLIST:
			if (resultCode == RESULT_OK) {
				String newGrpName = data.getStringExtra("GROUPNAME");
				// A new group resets the selection to its first dictionary, because old indexes
				// may not exist in the new group.
				if (newGrpName != null && newGrpName.length() > 0) {
					m_strGrpName = newGrpName;
					// select a word group
					mDictionary.selectGroup(m_strGrpName, true);
					// save the word group
					mDictionary.saveGroup(m_strGrpName);
					// select a dictionary
					m_dictNumber = 0;
					mDictionary.selectDictionary(m_dictNumber);
					savePreferences();
					showTitle();
				}
			}
			break;

		case REQCODE_CUSTOM_FONT:
			if (resultCode == RESULT_OK) {
				String fontName = data.getStringExtra("FONTNAME");
				m_customFont = fontName;
				savePreferences();
			}
			break;
		}   	
    }

	public void onClick(View v) {
		// Runs the search, opens the first match in dual pane, and hides the keyboard.
		if (v.getId() == R.id.searchButton) {
			String queryString = getQueryString();
			doSearch(queryString, false);
			showTopItem();
			hideIME();
		} else if (v.getId() == R.id.searchMethodButton) {
			searchMethodMenu();
		}
	}

	/**
	 * The window token comes from whichever input view is active: the SearchView when it exists,
	 * otherwise the text field.
	 */
	public void hideIME() {
		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (isHoneycomb()) {
			if (mSearchView != null) inputMethodManager.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
			else inputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		} else {
			inputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		}
	}
 
	/**
	 * m_methodIDs maps each dialog row to a method code and is rebuilt each time the dialog opens;
	 * m_methodShortName maps codes to button labels.
	 */
	int[] m_methodIDs;
	String[] m_methodShortName;
	/**
	 * Lists only the methods the current dictionary supports, or all of them in all-dictionary
	 * mode. If a dictionary reports codes 0 and 2 only, the rows are incremental, forward and
	 * complete, with m_methodIDs [10, 0, 2]. Unlike the options menu, forward here is gated by
	 * code 0.
	 */
	private void searchMethodMenu() {
		List<String> list = new ArrayList<String>();
		int nItems = 0;
		if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, 0)) {
			list.add(getString(R.string.method_inc));
			m_methodIDs[nItems] = 10;
			nItems++;
			list.add(getString(R.string.method_fwd));
			m_methodIDs[nItems] = 0;
			nItems++;
		}
		if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, 1)) {
			list.add(getString(R.string.method_bwd));
			m_methodIDs[nItems] = 1;
			nItems++;
		}
		if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, 2)) {
			list.add(getString(R.string.method_comp));
			m_methodIDs[nItems] = 2;
			nItems++;
		}
		if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, 8)) {
			list.add(getString(R.string.method_menu));
			m_methodIDs[nItems] = 8;
			nItems++;
		}
		if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, 9)) {
			list.add(getString(R.string.method_graph_menu));
			m_methodIDs[nItems] = 9;
			nItems++;
		}
		
		int i;
		for (i=0; i<nItems; i++) {
			if (m_searchMethod == m_methodIDs[i]) break;
		}

		String[] items = list.toArray(new String[0]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.search_method_title));
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	// The tapped row index is turned back into its method code through the table built
		    	// above.
		    	int menuId = m_methodIDs[item];
		    	handleSearchMethod(menuId);
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Codes 8 and 9 display the text menu or graphic menu without changing the stored method; 7
	 * opens the complex search screen. Any other code becomes the current method: the button label
	 * is updated, incremental search is on only for 10, and the choice is saved.
	 */
	private void handleSearchMethod(int menuId) {
		if (menuId == 8) {
			// show Menu
			String definition = mDictionary.getMenu(m_dictNumber);
			// A dictionary without a menu returns null and nothing is shown.
			if (definition != null) {
				// parseMenu fills the match list with the menu entries, which showSearchResult
				// then lists next to the menu text.
				mDictionary.parseMenu(m_dictNumber);
				showSearchResult();
				showTopItem();
				Dictionary.Word theWord = new Dictionary.Word("", definition,
						mDictionary.getDictionaryName(m_dictNumber), 0, m_dictNumber, 0, 0, null, 0);
				showDetail(definition, theWord, 0);
			}
		} else if (menuId == 9) {
			// show Graph Menu
			String definition = mDictionary.getGraphicMenu(m_dictNumber);
			if (definition != null) {
				Dictionary.Word theWord = new Dictionary.Word("", definition,
						mDictionary.getDictionaryName(m_dictNumber), 0, m_dictNumber, 0, 0, null, 0);
				// Graph menu 1 tells the word view to render the graphic menu.
				showDetail(definition, theWord, 1);
			}
		} else if (menuId == 7) {
			// The complex search screen runs its own search, so only the hit limit is pushed here;
			// showSearchResult runs when it returns OK.
			mDictionary.setMaxHit(m_maxHit);
			Intent intent = new Intent(this, ComplexSearch.class);
			intent.putExtra("DICTNO", m_dictNumber);
			intent.putExtra("DICTNAME", mDictionary.getDictionaryName(m_dictNumber));
			intent.putExtra("graph_menu", 0);
			startActivityForResult(intent, REQCODE_COMPLEX_SEARCH);
		} else {
			m_searchMethod = menuId;
			Button b =(Button)findViewById(R.id.searchMethodButton);
			if (b != null) b.setText(m_methodShortName[m_searchMethod]);
			m_IncrementalSearch = (m_searchMethod == 10 ? true : false);
			savePreferences();
			updateSearchMethodOnOptionsMenu(mOptionsMenu);
		}
	}

	/**
	 * A null query is ignored and an empty one clears the list. Every setting is pushed into the
	 * shared Dictionary before each search, since other screens can change its state. Incremental
	 * searches are capped at 10 hits to stay fast while typing.
	 */
	private void doSearch(String queryString, boolean incrementalSearch) {
		if (queryString == null) return;
		if (queryString.length() == 0) {
			clearList();
			return;
		}
		m_lastQueryString = queryString;
		mDictionary.setMaxHit(incrementalSearch ? 10 : m_maxHit);
		mDictionary.selectSearchMethod(m_searchMethod);
		mDictionary.setSearchAllDict(m_SearchAllDict);
		mDictionary.setContinuousMode(m_ContinuousMode);
		mDictionary.setPDicPhonetic(m_PDicPhonetic);
		mDictionary.setIncrementalSearch(incrementalSearch);
		mDictionary.setRomakana(m_Romakana);
		mDictionary.setUseUnicode(m_UseUnicode);
		mDictionary.setWordInflect(m_wordInflect);
		mDictionary.setHighlight(m_Highlight);
		mDictionary.setWikipedia(m_Wikipedia);
		mDictionary.setFontSize(m_fontSize);
		// Method 5 searches on a worker thread behind a progress dialog; the others search
		// synchronously and list the results at once.
		if (m_searchMethod == 5) {
			searchInBackground();
		} else {
			mDictionary.searchWord(queryString);
			showSearchResult();
		}
	}

	private void clearList() {
		// Empties the list, clears the dictionary's matches, and blanks the details pane in dual
		// pane.
		mWordAdapter.setItems(Collections.EMPTY_LIST);
		mListView.setAdapter(mWordAdapter);
		mListView.setOnItemClickListener(mWordAdapter);
		mDictionary.clear();
		showTitle();
		if (mDualPane) {
			WordFragment _wordFragment =
			(WordFragment) getSupportFragmentManager().findFragmentById(R.id.details);
			if (_wordFragment != null) {
				_wordFragment.loadData("");
			}
		}
		
	}

	private void clearStackEntry (int N) {

	}

	/**
	 * Rebuilds the list from the current matches and hides the greeting page.
	 */
	private void showSearchResult() {
		mWordAdapter.setItems(mDictionary.getMatches(true));
		mListView.setAdapter(mWordAdapter);
		mListView.setOnItemClickListener(mWordAdapter);
		showTitle();
		mWebView.setVisibility(View.GONE);
	}

	/**
	 * Acts only in dual pane when there are matches, and opens only local dictionary entries.
	 */
	private void showTopItem() {
		if (mDualPane && mDictionary.getCount() > 0) {
			Dictionary.Word theWord = (Dictionary.Word) mWordAdapter.getItem(1);
			if (theWord != null && theWord.dictionaryNumber < WebDictionary.WEB_DICTIONARY_BASE) {
				launchWord(theWord, 0);
			}
		}
	}

	private void showCopyright() {
		String s = mDictionary.getCopyright(m_dictNumber);
		if (mDualPane) {
			Dictionary.Word theWord = new Dictionary.Word("", "",
					mDictionary.getDictionaryName(m_dictNumber),
					0, m_dictNumber, 0, 0, null, 0);
			if (s == null) s = "";
			showDetail(s, theWord, 0);
		}
	}

	private void showMenu() {
		if (mDualPane) {
			// show Menu
			String definition = mDictionary.getMenu(m_dictNumber);
			if (definition != null) {
				mDictionary.parseMenu(m_dictNumber);
				showSearchResult();
				Dictionary.Word theWord = new Dictionary.Word("", definition,
						mDictionary.getDictionaryName(m_dictNumber), 0, m_dictNumber, 0, 0, null, 0);
				showDetail(definition, theWord, 0);
			} else {
				// show Graph Menu
				definition = mDictionary.getGraphicMenu(m_dictNumber);
				if (definition != null) {
					Dictionary.Word theWord = new Dictionary.Word("", definition,
							mDictionary.getDictionaryName(m_dictNumber), 0, m_dictNumber, 0, 0, null, 0);
					showDetail(definition, theWord, 1);
				} else {
					showCopyright();
				}
			}
		}
	}

	/**
	 * Replaces the list with one entry without touching the dictionary's match list.
	 */
	private void showBookmarkResult(Dictionary.Word theWord) {
		List<Dictionary.Word> list = new ArrayList<Dictionary.Word>();
		list.add(theWord);
		mWordAdapter.setItems(list);
		mListView.setAdapter(mWordAdapter);
		mListView.setOnItemClickListener(mWordAdapter);
	}

	/**
	 * The search runs on a new thread and posts arg1 = 100 when done. The Handler is created on
	 * the UI thread, so handleMessage runs there to update the list and dismiss the dialog. Cancel
	 * calls stop on the dictionary.
	 */
	private void searchInBackground () {
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("Searching...");
		progressDialog.setMax(100);
		progressDialog.setButton("Cancel", 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mDictionary.stop();
				progressDialog.cancel();
			}
		});
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int total = msg.arg1;
				progressDialog.setProgress(total);
				if (total >= 100) {
					showSearchResult();
					showTopItem();
					progressDialog.dismiss();
				}
			}
		};

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The query is read again from the input view on the worker thread, not taken from
				// doSearch's argument.
				String queryString = getQueryString();
				mDictionary.searchWord(queryString);
				Message msg = handler.obtainMessage();
				msg.arg1 = 100;
				handler.sendMessage(msg);
			}
		});
		thread.start();
		progressDialog.show();
	}

	/**
	 * Entries at or above WEB_DICTIONARY_BASE open a browser URL built as prefix + query + suffix;
	 * a prefix "host?q=", query "cat" and empty suffix give "host?q=cat". An empty query does
	 * nothing. Local entries reselect their dictionary if needed, fetch the definition and show
	 * it.
	 */
	public void launchWord(Dictionary.Word theWord, int _graphMenu) {
		if (theWord.dictionaryNumber >= WebDictionary.WEB_DICTIONARY_BASE) {
			String queryString = getQueryString();
			if (queryString.length() > 0) {
				String url;
				int dictno = theWord.dictionaryNumber - WebDictionary.WEB_DICTIONARY_BASE;
				WebDictionary.Info info = mWebDictionary.get(dictno);
				url = info.pre + queryString + info.post;
				Uri uri = Uri.parse(url);
				Intent next = new Intent();
				next.setAction(Intent.ACTION_VIEW);
				next.setData(uri);
				startActivity(next);
			}
			return;
		}
		// Display settings are pushed before selectItem so the fetched text reflects them.
		mDictionary.setContinuousMode(m_ContinuousMode);
		mDictionary.setPDicPhonetic(m_PDicPhonetic);
		mDictionary.setUseUnicode(m_UseUnicode);
		mDictionary.setHighlight(m_Highlight);
		mDictionary.setWikipedia(m_Wikipedia);
		mDictionary.setFontSize(m_fontSize);
		if (m_dictNumber != theWord.dictionaryNumber) {
			m_dictNumber = theWord.dictionaryNumber;
			mDictionary.selectDictionary(m_dictNumber);
			savePreferences();
			showTitle();
		}
		String definition;
		// Entries with itemNumber -1 carry their definition already; others select the item first
		// and stop if selectItem returns -1.
		if (theWord.itemNumber > -1) {
			int ret = mDictionary.selectItem(theWord.itemNumber);
			if (ret == -1) return;
			if (mDictionary.getEBType() == Dictionary.T_PDIC ||
					mDictionary.getEBType() == Dictionary.T_SQL ||
					mDictionary.getEBType() == Dictionary.T_STAR) {
				definition = mDictionary.getText();
			} else {
				definition = mDictionary.getTextByAddr(theWord.page, theWord.offs);
			}
		} else {
			definition = theWord.definition;
		}

		// Only entries with a positive page go into the recent list; add can throw
		// NoSuchAlgorithmException, which is printed while the page is still shown.
		if (theWord.page > 0) {
			try {
				Recent mRecent = Recent.getInstance();
				mRecent.add(theWord);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}

		showDetail(definition, theWord, _graphMenu);
	}

	/**
	 * Null words are ignored. The page is recorded as the last one, then placed in the details
	 * pane or passed to WordActivity as extras.
	 */
	public void showDetail(String definition, Dictionary.Word theWord, int _graphMenu) {
		if (theWord == null) return;
		saveLastPage(definition, theWord, _graphMenu);
		if (mDualPane) {
			WordFragment df = WordFragment.newInstance(theWord.word,
					definition,
					theWord.dictionaryName,
					theWord.itemNumber,
					theWord.dictionaryNumber,
					theWord.page,
					theWord.offs,
					_graphMenu,
					m_theme,
					m_customFont);

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.details, df);
			// commitAllowingStateLoss lets the replacement happen after the state is saved, as
			// when called from onActivityResult or a Handler message.
			ft.commitAllowingStateLoss();
		} else {
			Intent next = new Intent();
			next.setClass(this, WordActivity.class);
			next.putExtra("word", theWord.word);
			next.putExtra("definition", definition);
			next.putExtra("dictionaryName", theWord.dictionaryName);
			next.putExtra("dictionaryNumber", theWord.dictionaryNumber);
			next.putExtra("page", theWord.page);
			next.putExtra("offs", theWord.offs);
			next.putExtra("graph_menu", _graphMenu);
			next.putExtra("theme", m_theme);
			next.putExtra("customFont", m_customFont);					
			startActivity(next);
		}
	}

	/**
	 * Static so it can be called from other classes holding no reference to this activity.
	 */
	public static void saveLastPage(String definition, Dictionary.Word theWord, int _graphMenu) {
		last_definition = definition;
		last_word = theWord;
		last_graphMenu = _graphMenu;
	}

	protected void loadPreferences() {
		m_strGrpName = Settings.getGrpName(this);
		m_strDictionaryPath = Settings.getDictPath(this);
		m_strDictionaryPath2 = Settings.getDictPath2(this);
		m_strDataPath = Settings.getDataPath(this);
		// Without a stored data path, the external storage root is used.
		if (m_strDataPath == null) {
			m_strDataPath = Environment.getExternalStorageDirectory().getPath();
		}
		m_dictNumber = Settings.getDictNumber(this);
		m_searchMethod = Settings.getSearchMethod(this);
		m_maxHit = Settings.getMaxHit(this);
		m_SearchAllDict = Settings.getSearchAllDict(this);
		m_ContinuousMode = Settings.getContinuousMode(this);
		m_PDicPhonetic = Settings.getPDicPhonetic(this);
		m_IncrementalSearch = Settings.getIncrementalSearch(this);
		m_Romakana = Settings.getRomakana(this);
		m_UseUnicode = Settings.getUseUnicode(this);
		m_theme = Settings.getTheme(this);
		m_paneMode = Settings.getPaneMode(this);
		m_wordInflect = Settings.getWordInflect(this);
		m_ResearchDict = Settings.getResearchDict(this);
		m_customFont = Settings.getCustomFont(this);
		m_zoom = Settings.getZoom(this);
		m_Highlight = Settings.getHighlight(this);
		m_Wikipedia = Settings.getWikipedia(this);
		m_Gesture = Settings.getGesture(this);
		m_fontSize = Settings.getFontSize(this);
		m_titleFontSize = Settings.getTitleFontSize(this);
		m_orientation = Settings.getScreenOrientation(this);
		m_UseKeyboard = Settings.getUseKeyboard(this);
		m_LinkUnderLine = Settings.getLinkUnderLine(this);
	}

	/**
	 * Keys must match what the Settings getters read. Max hits, theme, pane mode, font sizes and
	 * orientation are written as strings, as string-list preferences store them, while the
	 * dictionary number and method are ints. commit writes synchronously.
	 */
	protected void savePreferences() {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefEditor = pref.edit();

		prefEditor.putString("GrpName", m_strGrpName);
		prefEditor.putString("DictPath", m_strDictionaryPath);
		prefEditor.putString("DictPath2", m_strDictionaryPath2);
		prefEditor.putString("DataPath", m_strDataPath);
		prefEditor.putInt("DictNum", m_dictNumber);
		prefEditor.putInt("SearchMethod", m_searchMethod);
		prefEditor.putString("MaxHit", Integer.toString(m_maxHit));
		prefEditor.putBoolean("SearchAllDict", m_SearchAllDict);
		prefEditor.putBoolean("ContinuousMode", m_ContinuousMode);
		prefEditor.putBoolean("PDicPhonetic", m_PDicPhonetic);
		prefEditor.putBoolean("IncrementalSearch", m_IncrementalSearch);
		prefEditor.putBoolean("Romakana", m_Romakana);
		prefEditor.putBoolean("UseUnicode", m_UseUnicode);
		prefEditor.putString("Theme", Integer.toString(m_theme));
		prefEditor.putString("PaneMode", Integer.toString(m_paneMode));
		prefEditor.putBoolean("WordInflect", m_wordInflect);
		prefEditor.putString("CustomFont", m_customFont);
		prefEditor.putBoolean("ResearchDict", m_ResearchDict);
		prefEditor.putBoolean("Zoom", m_zoom);
		prefEditor.putBoolean("Highlight", m_Highlight);
		prefEditor.putBoolean("Wikipedia", m_Wikipedia);
		prefEditor.putBoolean("Gesture", m_Gesture);
		prefEditor.putString("FontSize", Integer.toString(m_fontSize));
		prefEditor.putString("TitleFontSize", Integer.toString(m_titleFontSize));
		prefEditor.putString("ScreenOrientation", Integer.toString(m_orientation));
		prefEditor.putBoolean("UseKeyboard", m_UseKeyboard);
		prefEditor.putBoolean("LinkUnderLine", m_LinkUnderLine);
		prefEditor.commit();
	}

	/**
	 * Returns the trimmed query from the SearchView when it exists, otherwise from the text field.
	 */
	public String getQueryString() {
		if (isHoneycomb()) {
			if (mSearchView != null) return mSearchView.getQuery().toString().trim();
			return mEditText.getText().toString().trim();
		}
		return mEditText.getText().toString().trim();
	}

	/**
	 * null clears the input. setQuery with false does not submit, but the text change still
	 * triggers incremental search through the text listeners.
	 */
	public void setQueryString(String queryString) {
		if (isHoneycomb()) {
			if (mSearchView != null) mSearchView.setQuery(queryString, false);
			else if (mEditText != null) mEditText.setText(queryString);
		} else if (mEditText != null) {
			mEditText.setText(queryString);
		}
	}

	/**
	 * The help dialog leaves a 40-pixel margin and caps width at 780; a 1080-pixel display gives
	 * 780.
	 */
	private void showAbout() {
		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient());
		WebSettings webset = webView.getSettings();
		webset.setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
			webView.loadUrl("file:///android_asset/www/help.html");
		} else {
			webView.loadUrl("file:///android_asset/help.html");
		}
		WindowManager windowmanager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display disp = windowmanager.getDefaultDisplay();
		int width = disp.getWidth() - 40;
		int height = disp.getHeight() - 40;
		if (width > 780) width = 780;
	
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(webView, new LinearLayout.LayoutParams(width, height));
		dialog.show();
	}	

	/**
	 * Walks the folder tree and deletes files ending in bmp, jpg, mp3 or wav; indent is only
	 * passed down. An unreadable folder returns null and is skipped.
	 */
	private static void cleanupFolder(File dir, int indent) {

		String[] contents = dir.list();
		if (contents == null) return;
		for (int i=0; i<contents.length; i++) {
			File sdir = new File(dir, contents[i]);
			if (sdir.isDirectory()) {
				cleanupFolder(sdir, indent+1);
			} else {
				String sf = getSuffix(contents[i]);
				if (sf.equals("bmp") || sf.equals("jpg") || sf.equals("mp3") || sf.equals("wav")) sdir.delete();
			}
		}
	}

	/**
	 * Returns the text after the last dot, so "a.b.mp3" gives "mp3"; a name without a dot is
	 * returned whole. The comparison in cleanupFolder is case-sensitive, so "X.MP3" is kept.
	 */
	private static String getSuffix(String fileName) {
		if (fileName == null) return null;
		int point = fileName.lastIndexOf(".");
		if (point != -1) {
			return fileName.substring(point + 1);
		}
		return fileName;
	}

	/**
	 * Copies each file in the "common" asset folder, then sound.png and movie.png, into the app's
	 * private files. A file is skipped when a file of that name already exists under the data
	 * path's files folder. Any I/O error is logged and stops the remaining copies.
	 */
	private void copyAssets() {
		OutputStream out;
		String[] assetsFileList;
		String outFilePath;
		byte buf[];
		InputStream in;
		try {
			assetsFileList = getAssets().list("common");
			for (String filename : assetsFileList) {
				outFilePath = m_strDataPath + "/files/" + filename;
				File dictDir = new File(outFilePath);
				if (!dictDir.exists()) {
					in = getAssets().open("common/" + filename);
					// Each asset is read with a single read call into a buffer sized by
					// available().
					buf = new byte[in.available()];
					in.read(buf);
					out = openFileOutput(filename, Context.MODE_PRIVATE);
					out.write(buf);
					out.close();
					in.close();
				}
			}
			// Sound Icon
			outFilePath = m_strDataPath + "/files/sound.png";
			File dictDir = new File(outFilePath);
			if (!dictDir.exists()) {
				in = getAssets().open("sound.png");
				buf = new byte[in.available()];
				in.read(buf);
				out = openFileOutput("sound.png", Context.MODE_PRIVATE);
				out.write(buf);
				out.close();
				in.close();
			}
			// Movie Icon
			outFilePath = m_strDataPath + "/files/movie.png";
			dictDir = new File(outFilePath);
			if (!dictDir.exists()) {
				in = getAssets().open("movie.png");
				buf = new byte[in.available()];
				in.read(buf);
				out = openFileOutput("movie.png", Context.MODE_PRIVATE);
				out.write(buf);
				out.close();
				in.close();
			}

		} catch (FileNotFoundException e) {
			Log.e("error", e.toString());
		} catch (IOException e) {
			Log.e("error", e.toString());
		}
	}

	private void copyDictionaryFromAsset() {
		// The folder named by INTERNAL_DICT_VERSION marks a completed copy; without it an
		// asynchronous copy task starts.
		String outFilePath = m_strDataPath + "/files/" + INTERNAL_DICT_VERSION;
		File dictDir = new File(outFilePath);
		if (!dictDir.exists()) {
			CopyDictionaryTask task = new CopyDictionaryTask(this);
			task.execute(new String[] { m_strDataPath });
		}
	}

	/**
	 * Returns the saved group name only when it is one of the tab-separated names from Settings,
	 * otherwise null.
	 */
	private String getGrpName() {
		String s = null;
		String grpName = Settings.getGrpName(this);
		if (grpName != null) {
			String[] grpNamesArray = Settings.getGrpNamesArray(this).split("\t");
			for (int ix=0; ix<grpNamesArray.length; ix++) {
				if (grpName.compareTo(grpNamesArray[ix]) == 0) return grpNamesArray[ix];
			}
			return s;
		}
		return s;
	}

	/**
	 * The title is the dictionary name, or the all-dictionary label plus group title, with the
	 * match count appended when non-zero, such as "Name (25)".
	 */
	private void showTitle() {
		StringBuffer sb = new StringBuffer();
		if (m_SearchAllDict){
			String s = Settings.getGroupTitle(this);
			sb.append(getString(R.string.pref_searchAllDict) + s);
		} else {
			String s = mDictionary.getDictionaryName(m_dictNumber);
			if (s != null) {
				sb.append(s);
			}
		}
		if (mDictionary.getCount() > 0) {
			sb.append(" (" + String.format("%d", mDictionary.getCount()) + ")");
		}
		String title = sb.toString();
		if (title != null) setTitle(title);
	}

	/**
	 * A message box whose YES button only dismisses it.
	 */
	private void showDialog(String msg) {
	    new AlertDialog.Builder(this)
	    .setMessage(msg)
	    .setNeutralButton("YES",new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        }
	    })
	    .show();
	}

	private String getGreetingHtml(){
		StringBuffer sb = new StringBuffer();
		sb.append("<div align=\"center\"><h2><b>EBPocket</b></h2>");
		String packageName = "";
		String versionNumber = "";

		try {
			packageName = getPackageName();
			// The version name is read from package info; on failure it stays empty and the
			// greeting still renders.
			PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
			versionNumber = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		sb.append("<p><i>Free Version &nbsp;" + versionNumber + "</i></p>");
		sb.append("<p>&copy;2010-2015 Sample Author</p>");
		sb.append("<hr/></div>");
		return sb.toString();
	}

	/**
	 * Wraps the given HTML in a full page whose body colors follow the theme; a background of
	 * 0xFFFFFF becomes "#FFFFFF" through %06X. A null fragment yields an empty body.
	 */
	public void showGreeting(String data) {
		mWebView.setVisibility(View.VISIBLE);
		StringBuffer sb = new StringBuffer();
		sb.append("<html><head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n");
		sb.append("<meta name=\"viewport\" content=\"width=device-width\">\n");
		sb.append("<title>help</title>\n");
		sb.append("<style type=\"text/css\"><!--");
		sb.append("h2 {\tfont-family: Verdana, Helvetica, sans-serif;\n\tfont-weight: bold;");
		sb.append("\n\tfont-size:32pt;\n\tmargin-top:30px;\n\ttext-shadow:5px 5px 5px lightgray;\n}\n");
		// Get current theme colors
		int fg = getThemeColor(android.R.attr.textColorPrimary) & 0xffffff;
		int bg = getThemeColor(android.R.attr.colorBackground) & 0xffffff;
		sb.append(String.format("body,p,div { background-color:#%06X; color:#%06X; } \n", bg, fg));
		sb.append("</style></head><body>\n");
		if (data != null) sb.append(data);
		sb.append("</body></html>");
		// The null base URL means the page can reference no relative resources.
		mWebView.loadDataWithBaseURL(null, sb.toString(), mimeType, encoding, null);
	}
	
    /**
     * Resolves a theme attribute to its color. The attribute must point to a color resource,
     * because a literal value leaves resourceId at 0, which getColor cannot load.
     */
    public int getThemeColor(int id) {
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(id, typedValue, true);
        int color = getResources().getColor(typedValue.resourceId);
        return color;
    }

	/**
	 * Must run before the content view is created, so the activity calls it first in onCreate; an
	 * unknown theme value falls back to Theme_White.
	 */
	public static final void setCurrentTheme(Context context) {
		switch (Settings.getTheme(context)) {
		case Settings.THEME_LIGHT:
			context.setTheme(R.style.Theme_White);
			break;
		case Settings.THEME_BLACK:
			context.setTheme(R.style.Theme_Dark);
			break;
		case Settings.THEME_LIGHTYELLOW:
			context.setTheme(R.style.Theme_LightYellow);
			break;
		case Settings.THEME_DARKBLUE:
			context.setTheme(R.style.Theme_DarkBlue);
			break;
		case Settings.THEME_LIGHTBLUE:
			context.setTheme(R.style.Theme_LightBlue);
			break;
		case Settings.THEME_DARKGRAY:
			context.setTheme(R.style.Theme_DarkGray);
			break;
		default:
			context.setTheme(R.style.Theme_White);
			break;
		}
	}
	
	public static boolean isHoneycomb() {
	    // Can use static final constants like HONEYCOMB, declared in later versions
	    // of the OS since they are inlined at compile time. This is guaranteed behavior.
	    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
	
	/**
	 * Masks the screen-size bits of the configuration; only large and xlarge count, and only on
	 * Honeycomb or later.
	 */
	public static boolean isHoneycombTablet(Context context) {
		int screenLayout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	    return isHoneycomb() && (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE
	    		|| screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	}
	
	/**
	 * Reports true only when an active network exists, is available, and is connected or
	 * connecting.
	 */
	public static boolean checkConnectivity(Context context) {
		ConnectivityManager connectivity =
		(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info == null) { // No active network
			return false;
		} else {
			if (!info.isAvailable()) return false;
			if (!info.isConnectedOrConnecting()) return false;
		}
		return true;
	}
	
	/**
	 * Uses only the best prediction and only when its score exceeds 1. "right" sends a Back
	 * key-down through dispatchKeyEvent, running the same steps as a Back press; "left" in dual
	 * pane reopens the last page full screen in WordActivity.
	 */
	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		ArrayList<Prediction> predictions = mLibrary.recognize(gesture);

		if (predictions.size() > 0) {
			Prediction prediction = predictions.get(0);
            if (prediction.score > 1) {
            	if ("right".equals(prediction.name)) {
            		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
             		dispatchKeyEvent(event);
                 } else if ("left".equals(prediction.name) && mDualPane && last_word != null && last_definition != null) {
                	 {
         				Intent next = new Intent();
         				next.setClass(this, WordActivity.class);
         				next.putExtra("word", last_word.word);
         				next.putExtra("definition", last_definition);
         				next.putExtra("dictionaryName", last_word.dictionaryName);
         				next.putExtra("dictionaryNumber", last_word.dictionaryNumber);
         				next.putExtra("page", last_word.page);
         				next.putExtra("offs", last_word.offs);
         				next.putExtra("graph_menu", last_graphMenu);
         				next.putExtra("theme", m_theme);
         				next.putExtra("customFont", m_customFont);					
         				startActivity(next);                		 
                	 }
                 }
            }
		}
	}
	
	/**
	 * A tap on the right icon clears a non-empty query, or starts voice input when the field is
	 * empty; the choice follows the query length, which UITextWatcher keeps in step with the icon.
	 */
	@Override 
    public void onClick(DrawablePosition target) { 
        switch (target) {
        case RIGHT: 
    		String queryString = getQueryString();
    		if (queryString.length() > 0) {
    			setQueryString(null); 
    		} else VoiceRecognition();
            break; 
        default:
            break; 
        } 
    }

	/**
	 * Takes the text before the first tab, carriage return or newline and accepts it only at 1 to
	 * 64 characters. "apple\tfruit" gives "apple"; "\nword" gives an empty first piece and returns
	 * null.
	 */
	protected String getClipboardText(CharSequence cs) {
		String queryString;
		if (cs == null) return null;
		if (cs.length() == 0) return null;
		String[] sarray = cs.toString().split("[\t\r\n]");
		// String.split drops trailing empty strings, so clipboard text made only of separators
		// yields an empty array.
		if (sarray.length == 0) return null;
		queryString = sarray[0];
		if (queryString.length() == 0) return null;
		if (queryString.length() > 64) return null;
		return queryString;
	}

	/**
	 * Drags the separator bar to resize the list pane. The listener returns true for every event,
	 * so the bar consumes the whole touch sequence.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int localX, localY;
		int screenX2, screenY2;
		int left_pos, top_pos, right_pos, bottom_pos;

		screenX2 = (int)event.getRawX();
		screenY2 = (int)event.getRawY();
		
		View listFrame = findViewById(R.id.LinearLayoutListPane);
		
		switch(event.getAction())
		{
		// Records the start position and highlights the bar while it is held.
		case MotionEvent.ACTION_DOWN:
			localX = m_border.getLeft();
			localY = m_border.getTop();
			screenX = screenX2;
			screenY = screenY2;
			targetLocalX = localX;
			targetLocalY = localY;
			left_pos = targetLocalX;
			right_pos = left_pos + m_border.getWidth();
			top_pos = targetLocalY;
			bottom_pos = top_pos + m_border.getHeight();
			m_border.layout(left_pos, top_pos, right_pos, bottom_pos);
			m_border.setBackgroundColor(0xffbbbbbb);
			break;
		// Restores the bar color and stores the list height as a percentage of the display; a
		// 512-pixel list on a 1280-pixel display saves 40, which onCreate reapplies in portrait.
		case MotionEvent.ACTION_UP:
			screenX = screenX2;
			screenY = screenY2;
			left_pos = targetLocalX;
			right_pos = left_pos + m_border.getWidth();
			top_pos = targetLocalY;
			bottom_pos = top_pos + m_border.getHeight();
			m_border.layout(left_pos, top_pos, right_pos, bottom_pos);
			m_border.setBackgroundColor(getThemeColor(android.R.attr.colorBackground));
			if (listFrame != null) {
				int ratio = (int) (listFrame.getHeight() * 100.0 / m_display.getHeight());
				Settings.setVSplitRatio(getApplicationContext(), ratio);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (listFrame != null) {
				// diffY is the previous raw Y minus the current one, so moving the finger down 10
				// pixels gives -10 and the list grows by 10. A move is accepted only while the bar
				// stays below the list top and above 75% of the display height.
				int diffY = screenY - screenY2;
				if (targetLocalY - diffY > listFrame.getTop() && targetLocalY - diffY < m_display.getHeight() * 0.75) {
					targetLocalY -= diffY;
					screenX = screenX2;
					screenY = screenY2;
					left_pos = targetLocalX;
					right_pos = left_pos + m_border.getWidth();
					top_pos = targetLocalY;
					bottom_pos = top_pos + m_border.getHeight();
					m_border.layout(left_pos, top_pos, right_pos, bottom_pos);
					listFrame.setLayoutParams(new LinearLayout.LayoutParams(listFrame.getWidth(), listFrame.getHeight() - diffY));
				}
			}
			break;
		}
		return true;
	}
	
	/**
	 * Keeps the right-hand icon in step with the text and runs an incremental search on each
	 * change while that mode is on.
	 */
	public class UITextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {	
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			String queryString = getQueryString();
			if (mEditText != null) {
				// The icon is swapped only on the transitions between empty and non-empty, not on
				// every keystroke.
				if (rightDrawable == android.R.drawable.ic_btn_speak_now) {
					if (queryString.length() > 0) {
						rightDrawable = R.drawable.ic_clear_search_api_holo_light;
						mEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, 
								getResources().getDrawable(rightDrawable), null);
					}
				} else if (queryString.length() == 0) {
					rightDrawable = android.R.drawable.ic_btn_speak_now;
					mEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, 
							getResources().getDrawable(rightDrawable), null);
				}
			}
			if (m_IncrementalSearch && queryString.length() > 0) {
				doSearch(queryString, true);
			}
		}
	}
	
	/**
	 * Restarts through SplashActivity and finishes this instance, so onCreate reapplies the theme,
	 * orientation and pane layout.
	 */
	class restartHandler implements Runnable{
		public void run(){
			 Intent intent = new Intent(getApplication(), SplashActivity.class);
             startActivity(intent);
             finish();
		}
    }
	
	/**
	 * On KitKat and later, hides the status and navigation bars in sticky immersive mode while
	 * laying content out as if they were hidden, so it does not resize when they reappear.
	 */
	private void hideSystemUI() {
		// Set the IMMERSIVE flag.
		// Set the content to appear under the system bars so that the content
		// doesn't resize when the system bars hide and show.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
					| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	/**
	 * Brings the system bars back while keeping the stable full-screen layout flags, so content
	 * does not jump.
	 */
	private void showSystemUI() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
	}
}
