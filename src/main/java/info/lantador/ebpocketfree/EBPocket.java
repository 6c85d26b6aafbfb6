/*
 * Main screen of a dictionary viewer: it applies the night mode, theme and locale, inflates a
 * single-pane or list-plus-details layout, prepares the shared Dictionary singleton and feeds
 * queries into doSearch. Queries arrive from the toolbar SearchView, incoming intents (search,
 * send, process-text, view), the clipboard, voice input and history entries. doSearch configures
 * Dictionary and fills the word list, and a chosen Word goes through launchWord to showDetail.
 * showDetail either replaces the details fragment (when mDualPane is set) or starts WordActivity.
 * Settings are mirrored into the m_* fields by loadPreferences and written back by
 * savePreferences, and several static fields (mDualPane, last_word, mNightModeFlags, mWordAdapter)
 * are shared with other classes. mSearchView exists only after onCreateOptionsMenu has run, so
 * query helpers must tolerate its absence.
 */
package info.lantador.ebpocketfree;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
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
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.navigation.NavigationView;

import info.lantador.ebpocketfree.Dictionary.Word;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One activity serves as the drawable-click target for the search field's right icon (onClick),
 * the touch handler for dragging the pane border (onTouch) and the navigation drawer listener
 * (onNavigationItemSelected).
 */
public class EBPocket extends AppCompatActivity
        implements DrawableClickListener,
        View.OnTouchListener,
        NavigationView.OnNavigationItemSelectedListener {
    /**
     * Log tag; in the shown code it is used only by the storage-permission callback.
     */
    private static final String TAG = "EBPocket";
    /**
     * Name of a marker file under the data path's files folder; copyDictionaryFromAsset starts a
     * copy only while a file with this name is absent.
     */
    public static final String INTERNAL_DICT_VERSION = "20191227";    /* 内蔵辞書のバージョン */

    /**
     * Request codes tell onActivityResult which screen answered; each startActivityForResult call
     * in this class passes one of them, and REQCODE_PERMISSION instead tags the runtime permission
     * request answered in onRequestPermissionsResult.
     */
    private static final int REQCODE_DICTLIST = 0;
    private static final int REQCODE_SEARCH_METHOD = 1;
    private static final int REQCODE_SETTINGS = 2;
    private static final int REQCODE_BOOKMARKS = 3;
    private static final int REQCODE_COMPLEX_SEARCH = 4;
    private static final int REQCODE_RECOGNIZE = 5;
    private static final int REQCODE_GROUPLIST = 6;
    private static final int REQCODE_CUSTOM_FONT = 7;
    private static final int REQCODE_GROUPNAME = 10;
    private static final int REQCODE_PERMISSION = 11;

    /**
     * Context menu item id that onContextItemSelected maps to VoiceRecognition.
     */
    private static final int CONTEXT_MENUID_RECOGNIZE = 1000;
    /**
     * Base id for group entries in the drawer: group i gets id MENUID_GROUPS + i, so with five
     * groups the ids run 101 to 105, and onNavigationItemSelected recovers i by subtracting the
     * base.
     */
    private static final int MENUID_GROUPS = 101;
    /**
     * Ids of the two editing entries added under the group list; they are 1 and 2, below
     * MENUID_GROUPS, so the group range test in onNavigationItemSelected cannot mistake them for a
     * group.
     */
    private static final int MENUID_GROUP_EDIT = 1;
    private static final int MENUID_GROUP_NAME_EDIT = 2;

    // Whether or not the activity is in two-pane mode, i.e. running on a tablet
    // device.
    public static boolean mDualPane;

    /**
     * Screen orientation setting as read from Settings: 1 forces landscape, 2 forces portrait and
     * any other value leaves it unspecified (see onCreate).
     */
    public int m_orientation = 0;

    /**
     * Snapshot of the last shown page (word, definition HTML and graphic-menu flag), written by
     * saveLastPage and by the back-stack listener in onCreate.
     */
    public static int last_graphMenu;
    public static Word last_word;
    public static String last_definition;

    public static final boolean freeVersion = true;
    public static final boolean customVersion = false;
    public static final boolean internalDictionary = false;
    public static final boolean manageExternalStorage = false;
    /**
     * Text-to-speech engine created in onCreate with no init listener; it is static so it can be
     * reached as EBPocket.tts.
     */
    public static TextToSpeech tts;

    /**
     * Set in onCreateOptionsMenu; until then getQueryString returns null and setQueryString does
     * nothing.
     */
    private SearchView mSearchView = null;
    /**
     * MIME type and charset passed with every loadDataWithBaseURL call in this class.
     */
    private static final String mimeType = "text/html";
    private static final String encoding = "utf-8";

    /**
     * Assigned from the singletons in onCreate; the Dictionary instance outlives this activity, so
     * its selected dictionary, matches and item selection are shared with other screens.
     */
    Dictionary mDictionary = null;
    WebDictionary mWebDictionary = null;
    /**
     * Kept so onDestroy can unregister the clipboard listener it was registered as.
     */
    private ClipboardManager.OnPrimaryClipChangedListener mClipListener;

    /**
     * Singletons loaded from their files in onCreate and saved back in onStop.
     */
    public Recent mRecent;
    public History mHistory;
    public UserBookmark mBookmark;

    public ListView mListView;

    /**
     * Greeting view shown at start; showSearchResult hides it once results are listed.
     */
    private WebView mWebView;
    /**
     * Draggable border between list and details panes; only some layouts contain it, so it may be
     * null.
     */
    private TextView m_border;
    private Display m_display;
    /**
     * Drag state for onTouch: screenY is the last raw finger Y, targetLocalX/Y the border's
     * current left/top inside its parent.
     */
    private int screenX;
    private int screenY;
    private int targetLocalX;
    private int targetLocalY;

    /**
     * Group file name; the default is replaced by loadPreferences before it is used.
     */
    public String m_strGrpName = "EBPOCKET.GRP";
    public String m_strDictionaryPath;
    public String m_strDictionaryPath2;
    public String m_strDataPath;
    /**
     * Index of the selected dictionary in the current group; launchWord sets it to -1 for a moment
     * while collecting items across all dictionaries.
     */
    public int m_dictNumber;
    /**
     * One of the SEARCH_METHOD_* values; handleSearchMethod stores only the methods that are
     * search modes.
     */
    public int m_searchMethod;
    private ActionMode mActionMode = null;
    public boolean m_IncrementalSearch;
    public boolean m_ContinuousMode;
    public boolean m_PDicPhonetic;
    public boolean m_SearchAllDict;
    public boolean m_Romakana;
    public boolean m_UseUnicode;
    /**
     * Settings.THEME_DAYNIGHT is stored here as a placeholder in night mode, and savePreferences
     * then skips writing the theme key.
     */
    public int m_theme;
    public boolean m_ResearchDict;
    public boolean m_wordInflect;
    public boolean m_zoom;
    public boolean m_Highlight;
    public boolean m_Wikipedia;
    public int m_fontSize;
    public int m_titleFontSize;
    public boolean m_UseKeyboard;
    public boolean m_LinkUnderLine;
    public boolean m_Suggestion;
    public boolean m_OverScroll;
    public boolean m_showAllItems;
    public int rightDrawable;
    public String m_locale;

    public static final String PREFERENCES_FILE = "Preferences.txt";
    public static final String PROFILE_FILE = "profile.ini";

    public static final String BOOKMARK_FILE = "bookmark.txt";
    public static final String HISTORY_FILE = "history.txt";
    public static final String RECENT_FILE = "recent2.txt";

    /**
     * Static so the same adapter instance backs the list across this activity and its fragments;
     * it is recreated in each onCreate.
     */
    public static WordAdapter mWordAdapter;  /* 辞書検索結果表示。 */

    /**
     * One of the Settings.PANE_* values, compared in onCreate to pick the layout.
     */
    public int m_paneMode;

    /**
     * Hit limit for normal searches; incremental searches use 10 instead (see doSearch).
     */
    public int m_maxHit;

    public String m_customFont;

    /**
     * Fragment declared in the layout under R.id.list; its ListView becomes mListView.
     */
    private TitlesFragment mTitlesFragment;

    /**
     * Registered as a field initializer, because the activity result API requires registration
     * before the activity is started. The callback checks for all-files access on API 30 and above
     * and shows a toast when it is missing.
     */
    private ActivityResultLauncher<Intent> storageActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // The result code is not read; the outcome is taken from
                    // Environment.isExternalStorageManager, which only exists from API 30 on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (Environment.isExternalStorageManager()) {
                            Log.d(TAG, "onActivityResult: Manage External Storage Permissions Granted");
                        } else {
                            Toast.makeText(EBPocket.this, "Storage Permissions Denied", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

    /**
     * Expands the search view when run; posting it lets the expansion happen after the current
     * layout pass.
     */
    private final Runnable setIconifiedFunc = new Runnable() {
        @Override
        public void run() {
            mSearchView.setIconified(false);
        }
    };

    /* ソフトキーボードで検索実行時にアクセスされる */
    public class UITextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable arg0) {
            String queryString = getQueryString();
            if (m_IncrementalSearch && queryString.length() > 0) {
                doSearch(queryString, true);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    private String m_lastQueryString;
    private ArrayAdapter<CharSequence> searchMethodAdapter;

    /**
     * Accepts only "en", "ja", "zh-rCN" and "zh-rTW"; the two Chinese codes use resource-qualifier
     * spelling and are split into language and country, e.g. "zh-rTW" becomes zh_TW. Any other
     * value returns with the locale unchanged. Updating the resources only affects views inflated
     * afterwards, which is why onCreate calls this before setContentView.
     */
    public void setLocale(String lang) {
        Locale locale;
        if (lang.equals("en") || lang.equals("ja")) {
            locale = new Locale(lang);
        } else if (lang.equals("zh-rCN")) {
            locale = new Locale("zh", "CN");
        } else if (lang.equals("zh-rTW")) {
            locale = new Locale("zh", "TW");
        } else {
            return;
        }
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, null);
    }

    /**
     * Back first closes an open drawer; only a closed drawer lets the default back handling run.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Order matters here: the night mode and theme must be applied before super.onCreate and
     * inflation, and the preferences must be loaded before the layout is chosen, because the pane
     * mode and orientation come from them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setting the default night mode before super.onCreate lets AppCompat inflate with the
        // right mode on the first pass.
        AppCompatDelegate.setDefaultNightMode(Settings.getNightMode(this));

        // mNightModeFlags mirrors the mode: explicit YES and NO map directly, and any other mode
        // follows the system, e.g. a follow-system setting on a device in dark mode gives (uiMode
        // & UI_MODE_NIGHT_MASK) == UI_MODE_NIGHT_YES, so true.
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            mNightModeFlags = true;
        } else if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_NO) {
            mNightModeFlags = false;
        } else {
            mNightModeFlags = (getResources().getConfiguration().uiMode
                            & Configuration.UI_MODE_NIGHT_MASK)
                            == Configuration.UI_MODE_NIGHT_YES;
        }

        // setCurrentTheme reads mNightModeFlags, so it has to come after the flag is computed, and
        // setTheme has to precede super.onCreate to take effect.
        setCurrentTheme(this);

        super.onCreate(savedInstanceState);
        // onStart calls loadPreferences again, so values changed while the activity was stopped
        // are picked up there too.
        loadPreferences();

        // Only the four supported codes are passed on; any other stored value keeps the system
        // locale.
        String localeStr = Settings.getLocale(this);
        if (localeStr.equals("en") || localeStr.equals("ja") || localeStr.equals("zh-rCN") || localeStr.equals("zh-rTW")) {
            setLocale(localeStr);
        }

        setContentView(R.layout.activity_main);

        CoordinatorLayout v
                = (CoordinatorLayout) findViewById(R.id.app_bar_main);

        // Layout choice: PANE_SINGLE always uses the list-only layout and large or xlarge screens
        // use the fragment layout. Otherwise PANE_DUAL_LANDSCAPE drops to the list-only layout
        // when the screen is not landscape, e.g. a phone held in portrait gets R.layout.main, and
        // every remaining case uses the fragment layout.
        if (m_paneMode == Settings.PANE_SINGLE) {
            LayoutInflater inflater = getLayoutInflater();
            inflater.inflate(R.layout.main, v);
        } else if (isHoneycombTablet(this)) {
            LayoutInflater inflater = getLayoutInflater();
            inflater.inflate(R.layout.main_fragment, v);
        } else {
            if (m_paneMode == Settings.PANE_DUAL_LANDSCAPE && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                LayoutInflater inflater = getLayoutInflater();
                inflater.inflate(R.layout.main, v);
            } else {
                LayoutInflater inflater = getLayoutInflater();
                inflater.inflate(R.layout.main_fragment, v);
            }
        }

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (m_orientation == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (m_orientation == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // Display kept for the pane sizing in onCreate and for the split ratio limits in onTouch.
        m_display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        // Sized 11 so it can hold every row of the search-method dialog; searchMethodMenu fills at
        // most six entries.
        m_methodIDs = new int[11];
        // The history, recent and bookmark stores are singletons, so loading here refreshes the
        // shared instances from their files.
        mHistory = History.getInstance();
        mHistory.load(this, HISTORY_FILE);
        mRecent = Recent.getInstance();
        mRecent.load(this, RECENT_FILE);
        mBookmark = UserBookmark.getInstance();
        mBookmark.load(this, BOOKMARK_FILE);

        // The layout must contain TitlesFragment under R.id.list; both inflated layouts are
        // expected to provide it, since its list view is used without a null check.
        mTitlesFragment = (TitlesFragment) getSupportFragmentManager()
                .findFragmentById(R.id.list);

        mListView = mTitlesFragment.getListView();

        mWordAdapter = new WordAdapter(this);
        tts = new TextToSpeech(this, null);

        // Installs the hardware-key handling on the result list; the handler checks the keyboard
        // setting on every key, so it can be installed unconditionally.
        setUseKeyboard();

        // The border exists only in layouts with a resizable split, hence the null check before
        // attaching the drag handler.
        m_border = (TextView) findViewById(R.id.h_border);
        if (m_border != null) {
            m_border.setOnTouchListener(this);
            m_border.setBackgroundColor(getThemeColor(android.R.attr.colorBackground));
        }

        // Indexed by SEARCH_METHOD_* value; slots 7, 8 and 9 (complex search, menu, graphic menu)
        // stay null.
        m_methodShortName = new String[11];
        m_methodShortName[SEARCH_METHOD_FORWARD] = getString(R.string.method_s_fwd);
        m_methodShortName[SEARCH_METHOD_BACKWARD] = getString(R.string.method_s_bwd);
        m_methodShortName[SEARCH_METHOD_COMPLEX] = getString(R.string.method_s_comp);
        m_methodShortName[SEARCH_METHOD_CROSS] = getString(R.string.method_s_cross);
        m_methodShortName[SEARCH_METHOD_KWIC] = getString(R.string.method_s_kwd);
        m_methodShortName[SEARCH_METHOD_FULL] = getString(R.string.method_s_full);
        m_methodShortName[SEARCH_METHOD_FULL2] = getString(R.string.method_s_auto);
        m_methodShortName[SEARCH_METHOD_INC2] = getString(R.string.method_s_inc);

        // Uses m_strDataPath, which loadPreferences has already filled.
        copyAssets();
        // From API 33 on, the bundled dictionary is copied here when the dictionary folder does
        // not exist yet; below that, the copy happens in onRequestPermissionsResult once storage
        // permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            copyDictionaryFromAsset2();
        }
        Settings.loadIni(this);

        /* 辞書データ取得 */
        mDictionary = Dictionary.getInstance();
        mWebDictionary = WebDictionary.getInstance();
        mWebDictionary.ensureLoaded(this);

        String state = Environment.getExternalStorageState();

        if (mDictionary.mInitialized == false) {
            mDictionary.initialize();
            mDictionary.setDictionaryPath(m_strDictionaryPath);
            mDictionary.setDictionaryPath2(m_strDictionaryPath2);
            mDictionary.setDataPath(m_strDataPath);
            // With the card removed no group is loaded; the toast is the only feedback.
            if (state.equals(Environment.MEDIA_REMOVED)) {
                Toast.makeText(this, "SD CARD not found...", Toast.LENGTH_SHORT).show();
            } else {
                mDictionary.selectGroup(m_strGrpName, true);
                mDictionary.selectDictionary(m_dictNumber);
            }
        } else {
            if (!state.equals(Environment.MEDIA_REMOVED)) {
                mDictionary.selectDictionary(m_dictNumber);
            }
        }
        // Opening all dictionaries ahead of time is only needed when searches span the whole
        // group.
        if (m_SearchAllDict) { /* SearchAllDict */
            mDictionary.preOpen();
        }
        // Must follow the Dictionary assignment, since setBMPColor passes the colours to
        // mDictionary.
        setBMPColor(m_theme);

        mWebView = (WebView) findViewById(R.id.greeting);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        showGreeting(getGreetingHtml());

        // mDualPane is derived from the inflated layout: true only when a details frame exists and
        // is visible, so it follows whichever layout branch ran above.
        View detailsFrame = findViewById(R.id.details);
        mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;

        if (mDualPane) { /* landscape */
            View borderLine = findViewById(R.id.border);
            if (borderLine != null && detailsFrame != null) {
                // Gives the divider a width of one pixel and the full display height.
                borderLine.setLayoutParams(new LinearLayout.LayoutParams(1, m_display.getHeight()));
            }

            // On a portrait dual-pane screen the list pane height comes from the stored split
            // percentage, e.g. 40 percent of a 1920-pixel display gives 0.4 * 1920 = 768 pixels.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                View dualPaneList = findViewById(R.id.LinearLayoutListPane);
                if (dualPaneList != null) {
                    float ratio = (float) (Settings.getVSplitRatio(this) / 100.0);
                    LinearLayout.LayoutParams params
                            = new LinearLayout.LayoutParams(m_display.getWidth(),
                            (int) (m_display.getHeight() * ratio));
                    dualPaneList.setLayoutParams(params);
                }
            }

        }

        // The completion listener is empty; the banner request in loadBanner does not wait for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        adContainerView = findViewById(R.id.adView_frame);
        // Posting to the container defers loadBanner until after layout, so getAdSize can read a
        // measured width instead of 0.
        adContainerView.post(new Runnable() {
            @Override
            public void run() {
                loadBanner();
            }
        });

        // isHoneycomb returns true, so this listener is registered on every creation.
        if (isHoneycomb()) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // When the clipboard changes, clipboard detection is on and the search method is not
            // full text, the first line (1 to 64 characters, see getClipboardText) is sent back to
            // this activity as an ACTION_SEARCH intent. Clearing the clipboard first stops the
            // same text from being searched again on focus. The clear fires this listener once
            // more, but the empty text fails the length check, so it does not loop.
            clipboard.addPrimaryClipChangedListener(mClipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
                public void onPrimaryClipChanged() {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (m_searchMethod != SEARCH_METHOD_FULL) {
                        if (Settings.getClipboardChangeDetect(EBPocket.this) && clipboard != null && clipboard.getText() != null) {
                            if (clipboard.getText().length() > 0) {
                                String queryString = getClipboardText(clipboard.getText());
                                if (queryString != null) {
                                    clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
                                    Intent intent = new Intent(EBPocket.this, EBPocket.class);
                                    intent.setAction(Intent.ACTION_SEARCH);
                                    intent.putExtra(SearchManager.QUERY, queryString);
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                }
            });
        }
        // After a back-stack change in dual-pane mode, the details fragment may show a word from
        // another dictionary (for instance after an all-dictionary search). The current dictionary
        // is then switched to match it, persisted, and the title refreshed. The last-page snapshot
        // is also updated so it matches what is on screen.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                int num = getSupportFragmentManager().getBackStackEntryCount();

                if (mDualPane) { /* landscape */
                    WordFragment detailsFragment = (WordFragment)
                            getSupportFragmentManager().findFragmentById(R.id.details);
                    if (detailsFragment != null) {
                        // Search all dictionaries
                        Word word1 = detailsFragment.getLastWord();
                        if (word1.dictionaryNumber != m_dictNumber) {
                            m_dictNumber = word1.dictionaryNumber;
                            mDictionary.selectDictionary(m_dictNumber);
                            savePreferences();
                            showTitle();
                        }
                        last_word = word1;
                        last_definition = detailsFragment.getLastDefinitionStr();
                    }
                }
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Opening the drawer hides the soft keyboard; closing it while the group list is shown
        // (m_navigationViewType 1) restores the normal drawer menu for the next opening.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                hideIME();
            }
            @Override
            public void onDrawerClosed(View drawerView) {
                if (m_navigationViewType != 0) {
                    changeNavigationViewNormal();
                }
           }
        };
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The header button toggles the drawer between the normal menu and the group list, and
        // changes its arrow to match.
        navigationView.getHeaderView(0).findViewById(R.id.nav_header_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (m_navigationViewType == 0) {
                    changeNavigationViewGroup();
                } else {
                    changeNavigationViewNormal();
                }
            }
        });

        // The intent that started the activity goes through the same handling as later ones
        // delivered to onNewIntent.
        Intent intent = getIntent();
        this.handleIntent(intent);

    }

    /**
     * Static so the static isNightMode and setCurrentTheme can read it; it holds the value
     * computed by the latest onCreate.
     */
    private static boolean mNightModeFlags;

    private AdView mAdView;
    private FrameLayout adContainerView;

    /**
     * Builds a fresh AdView on each call and replaces whatever the container held, so repeated
     * calls never stack banners.
     */
    private void loadBanner() {
        mAdView = new AdView(this);
        mAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        adContainerView.removeAllViews();
        adContainerView.addView(mAdView);

        // The ad size is set before loadAd, because an AdView needs its size fixed before it loads
        // a request.
        AdSize adSize = getAdSize();
        mAdView.setAdSize(adSize);

        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);
    }

    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Dividing a pixel width by the density gives dp, so 1080 px at density 2.625 gives 411 dp.
        float density = outMetrics.density;
        float adWidth = adContainerView.getWidth();

        // An unmeasured container reports width 0, so the full screen width is used instead.
        if (adWidth == 0) {
            adWidth = outMetrics.widthPixels;
        }

        int adWidths = (int) (adWidth / density);

        // The width is truncated to whole dp, e.g. 411.4 dp becomes 411, before the adaptive size
        // is requested.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidths);
    }

    /**
     * Key handling on the result list acts only while the keyboard setting is on and the screen is
     * in dual-pane mode. It returns false in every case except the delete key moving focus to the
     * search view, so the list still performs its own selection movement.
     */
    private void setUseKeyboard() {
        mListView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (Settings.getUseKeyboard(EBPocket.this)) {
                    int selected;
                    ListView listView = (ListView) v;

                    if (mDualPane) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                            case KeyEvent.KEYCODE_DPAD_UP:
                                // Acting on key release reads the position after the list has
                                // moved its selection on key press, so the details follow the
                                // newly highlighted row.
                                if (event.getAction() == KeyEvent.ACTION_UP) {
                                    selected = listView.getSelectedItemPosition();
                                    if (mDictionary.getCount() > 0) {
                                        if (selected >= 0) {
                                            Word word1 = (Word) mWordAdapter.getItem(selected);
                                            // Entries numbered from WEB_DICTIONARY_BASE upward are
                                            // web lookups and are skipped by arrow-key browsing.
                                            if (word1 != null && word1.dictionaryNumber < WebDictionary.WEB_DICTIONARY_BASE) {
                                                launchWord(word1, 0);
                                            }
                                        }
                                    }
                                }
                                break;
                            case KeyEvent.KEYCODE_DEL:
                                // Delete while the list has focus sends focus back to the search
                                // box and consumes the key, so the next delete edits the query.
                                if (mSearchView != null) {
                                    if (!mSearchView.hasFocus()) {
                                        mSearchView.requestFocus();
                                        return true;
                                    }
                                }
                                break;
                            case KeyEvent.KEYCODE_ENTER:
                                if (event.getAction() == KeyEvent.ACTION_UP) {
                                    selected = listView.getSelectedItemPosition();
                                    if (mDictionary.getCount() > 0 && selected >= 0) {
                                        Word word2 = (Word) mWordAdapter.getItem(selected);
                                        if (word2 != null && word2.dictionaryNumber < WebDictionary.WEB_DICTIONARY_BASE) {
                                            String def = null;
                                            // These four dictionary types return the text of the
                                            // currently selected item, while the others fetch the
                                            // definition by the word's page and offset.
                                            if (mDictionary.getEBType() == Dictionary.T_PDIC
                                                    || mDictionary.getEBType() == Dictionary.T_SQL
                                                    || mDictionary.getEBType() == Dictionary.T_STAR
                                                    || mDictionary.getEBType() == Dictionary.T_MDICT) {

                                                def = mDictionary.getText();
                                            } else {
                                                def = mDictionary.getTextByAddr(word2.page, word2.offs);
                                            }

                                            // Enter opens the word in a full WordActivity even
                                            // though the screen is in dual-pane mode; graph_menu 0
                                            // marks normal text.
                                            Intent intent = new Intent();
                                            intent.setClass(EBPocket.this, WordActivity.class);
                                            intent.putExtra("word", word2.word);
                                            intent.putExtra("definition", def);
                                            intent.putExtra("dictionaryName", word2.dictionaryName);
                                            intent.putExtra("dictionaryNumber", word2.dictionaryNumber);
                                            intent.putExtra("page", word2.page);
                                            intent.putExtra("offs", word2.offs);
                                            intent.putExtra("graph_menu", 0);
                                            intent.putExtra("theme", m_theme);
                                            intent.putExtra("customFont", m_customFont);
                                            startActivity(intent);
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                return false;
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    private boolean m_standalone_search = false;
    /**
     * A storage permission gate runs first. Then the intent action picks the path: a search,
     * shared or processed text, a view of a listed match, or a plain launch that reuses the
     * clipboard or the previous results. m_standalone_search starts false, so only the first
     * intent handled by this instance may finish the activity right after showing a word.
     */
    private void handleIntent(Intent intent) {
        /* 権限付き再起動（EDICT2辞書ファイルコピーのため）後の処理から始める */
        boolean storageWriteable = checkStoragePermissions();
        // Below API 33 both storage permissions are required; when they are missing the permission
        // is requested and this call returns without handling the intent, and
        // onRequestPermissionsResult then performs the dictionary setup.
        if (storageWriteable || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQCODE_PERMISSION);
            return;
        }
        String queryString = null;
        String action = intent.getAction();
        // ACTION_SEARCH comes from the SearchView submission or the clipboard listener. The first
        // time it is treated as a one-shot lookup: the word at adapter position 1 is shown and the
        // activity finishes. After that the top item is shown in place.
        if (Intent.ACTION_SEARCH.equals(action)) {
            queryString = intent.getStringExtra(SearchManager.QUERY);
            setQueryString(queryString);
            doSearch(queryString, false);
            if (m_standalone_search) {
                showTopItem();
            } else {
                if (mDictionary.getCount() > 0) {
                    // The word is taken from adapter position 1 and used only when it is a local
                    // dictionary entry.
                    Word word = (Word) mWordAdapter.getItem(1);
                    if (word != null && word.dictionaryNumber < WebDictionary.WEB_DICTIONARY_BASE) {
                        if (m_SearchAllDict) {
                            showTopItem();
                        } else {
                            // Clearing mDualPane makes launchWord, through showDetail, start
                            // WordActivity instead of replacing a fragment that is about to go
                            // away with finish().
                            mDualPane = false;
                            /* 単語表示のあと、この検索用の本体を終了。 */
                            launchWord(word, 0);
                            finish();
                        }
                    }
                }
            }
        } else if (Intent.ACTION_SEND.equals(action)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                CharSequence extraText = extras.getCharSequence(Intent.EXTRA_TEXT);
                if (extraText != null) {
                    queryString = extraText.toString();
                    if (queryString != null && queryString.length() > 0 && queryString.length() < 64) {
                        setQueryString(queryString);
                        doSearch(queryString, false);
                        showTopItem();
                    }
                }
            }
        } else if (Intent.ACTION_PROCESS_TEXT.equals(action)) {  // Android API 23
            Bundle extras = intent.getExtras();
            if (extras != null) {
                CharSequence extraText = extras.getCharSequence(Intent.EXTRA_PROCESS_TEXT);
                if (extraText != null) {
                    queryString = extraText.toString();
                    if (queryString != null && queryString.length() > 0 && queryString.length() < 64) {
                        setQueryString(queryString);
                        doSearch(queryString, false);
                        if (mDictionary.getCount() > 0) {
                            Word word = (Word) mWordAdapter.getItem(1);
                            if (word != null && word.dictionaryNumber < WebDictionary.WEB_DICTIONARY_BASE) {
                                if (m_SearchAllDict || m_standalone_search) {
                                    showTopItem();
                                } else {
                                    mDualPane = false;
                                    /* 単語表示のあと、この検索用の本体はfinish()。ただしActionbarのsearchからの
                                    呼び出しの場合は除く */
                                    launchWord(word, 0);
                                    finish();
                                }
                            }
                        }
                    }
                }
            }
        } else if (Intent.ACTION_VIEW.equals(action)) {
            String wordID = intent.getDataString();
            if (wordID == null) {
                return;
            }
            Word word = Dictionary.getInstance().getMatches(false).get(Integer.parseInt(wordID));
            if (mDualPane) {
                // The display options are copied into Dictionary before selectItem and getText,
                // since the returned HTML is produced with them.
                mDictionary.setContinuousMode(m_ContinuousMode);
                mDictionary.setPDicPhonetic(m_PDicPhonetic);
                mDictionary.setUseUnicode(m_UseUnicode);
                mDictionary.setHighlight(m_Highlight);
                mDictionary.setWikipedia(m_Wikipedia);
                mDictionary.setFontSize(m_fontSize);

                mDictionary.selectItem(word.itemNumber);
                String def = mDictionary.getText();
                showDetail(def, word, 0);
            } else {
                launchWord(word, 0);
                finish();
            }

        } else {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (m_searchMethod != SEARCH_METHOD_FULL && Settings.getClipboardSearch(this) && clipboard != null && clipboard.getText() != null
                    && clipboard.getText().length() > 0) {
                String queryString1 = getClipboardText(clipboard.getText());
                if (queryString1 != null) {
                    setQueryString(queryString1);
                    doSearch(queryString1, false);
                    showTopItem();
                }
            } else {  // mainlauncherでの起動の場合は順当に前回の続きを実行
                if (mDictionary.getCount() > 0) {
                    showSearchResult();
                    showTopItem();
                } else {
                    showMenu();
                }
            }
        }
        // Set after the first handled intent, so later search intents keep this activity open
        // instead of finishing it.
        m_standalone_search = true;
    }

    /**
     * True only when both the read and the write storage permissions are granted.
     */
    public boolean checkStoragePermissions() {
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        return (readPermission == PackageManager.PERMISSION_GRANTED) && (writePermission == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * On grant, the dictionary folder is created if missing, and an empty folder triggers the
     * bundled dictionary copy with a fixed title. The group and dictionary are then reselected so
     * the new files are seen. Only the first result entry is checked, which matches the single
     * permission requested in handleIntent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQCODE_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                File dir = new File(m_strDictionaryPath);
                if (!dir.exists()) {
                    dir.mkdir();
                }
                // listFiles returns null when the path is not a readable directory; then no copy
                // is started.
                File[] filelist = dir.listFiles();
                if (filelist != null) {
                    if (filelist.length == 0) {
                        new CopyDictionaryTask2(this).execute(m_strDictionaryPath);
                        this.setTitle("EDICT2");
                    }
                }
                m_standalone_search = true;
                mDictionary.selectGroup(m_strGrpName, true);
                mDictionary.selectDictionary(m_dictNumber);

            }
        }
    }

    /**
     * From API 29 on, the clipboard can only be read while the app has input focus, so the
     * clipboard search runs here on each focus gain. It applies when either clipboard option is on
     * and the method is not full text, and the text must pass getClipboardText's checks.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                ClipboardManager clipboard = (ClipboardManager)
                        getSystemService(Context.CLIPBOARD_SERVICE);
                if (m_searchMethod != SEARCH_METHOD_FULL && (Settings.getClipboardChangeDetect(this)
                        || Settings.getClipboardSearch(this))) {
                    if (clipboard != null && clipboard.getText() != null) {
                        if (clipboard.getText().length() > 0) {
                            String queryString = getClipboardText(clipboard.getText());
                            if (queryString != null) {
                                setQueryString(queryString);
                                doSearch(queryString, false);
                                showTopItem();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reloads every setting on each start, so changes made by other screens while this one was
     * stopped take effect.
     */
    @Override
    protected void onStart() {
        super.onStart();
        loadPreferences();
    }

    /**
     * Everything that must survive the process is written when the activity stops: the preferences
     * plus the history, recent and bookmark files.
     */
    @Override
    protected void onStop() {
        super.onStop();
        savePreferences();
        mHistory.save(this, HISTORY_FILE);
        mRecent.save(this, RECENT_FILE, 100);
        mBookmark.save(this, BOOKMARK_FILE, 0);
    }

    /**
     * On destroy, the clipboard listener is unregistered and cached media files under the data
     * path's files folder are deleted. The Settings state is then saved.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mClipListener != null) {
            ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(mClipListener);
        }
        if (m_strDataPath != null) {
            File dir = new File(m_strDataPath + "/files");
            cleanupFolder(dir, 0);
        }
        Settings.save(this);
    }

    /**
     * Splits the theme colours into 8-bit channels for the images Dictionary renders. The alpha
     * byte is masked off first, e.g. a text colour of 0xFF212121 becomes 0x212121 and gives r = g
     * = b = 0x21. In night mode the foreground is forced to white (255, 255, 255), and the
     * background always comes from the theme.
     */
    private void setBMPColor(int theme) {
        final int textColor = 0x00ffffff & this.getThemeColor(android.R.attr.textColorPrimary);
        final int backColor = 0x00ffffff & this.getThemeColor(android.R.attr.colorBackground);
        int fore_r, fore_g, fore_b;
        int back_r, back_g, back_b;

        if (isNightMode()) {
            fore_r = (0xffffff >> 16) & 0xff;
            fore_g = (0xffffff >> 8) & 0xff;
            fore_b = (0xffffff >> 0) & 0xff;
        } else {
            fore_r = (textColor >> 16) & 0xff;
            fore_g = (textColor >> 8) & 0xff;
            fore_b = (textColor >> 0) & 0xff;
        }
        back_r = (backColor >> 16) & 0xff;
        back_g = (backColor >> 8) & 0xff;
        back_b = (backColor >> 0) & 0xff;

        mDictionary.setBMPColor(fore_r, fore_g, fore_b, back_r, back_g, back_b);

    }

    /**
     * The menu resource depends on the pane mode. The SearchView is looked up by id in the toolbar
     * hierarchy after inflation and set up expanded, with a submit button and without the
     * fullscreen keyboard. It also gets the last query text and, when suggestions are turned off,
     * no suggestion adapter.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (mDualPane) {
            inflater.inflate(R.menu.main_dual_pane, menu);
        } else {
            inflater.inflate(R.menu.main, menu);
        }

        SearchManager sm = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        mSearchView = (SearchView) findViewById(R.id.search);
        mSearchView.setSearchableInfo(sm.getSearchableInfo(this.getComponentName()));
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setSubmitButtonEnabled(true);
        mSearchView.setIconified(false);

        mSearchView.setQueryHint(getString(R.string.search_hint));
        mSearchView.setImeOptions(
                EditorInfo.IME_FLAG_NO_EXTRACT_UI
                        | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        if (m_lastQueryString != null) {
            if (m_lastQueryString.length() > 0) {
                mSearchView.setQuery(m_lastQueryString, false);
            }
        }
        if (!Settings.getSuggestion(this)) {
            mSearchView.setSuggestionsAdapter(null);
        }
        // Text changes run an incremental search only when the mode is on. Submit hides the
        // keyboard and returns false, which lets SearchView send its ACTION_SEARCH intent, and
        // that intent arrives through onNewIntent and handleIntent.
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
        // Refreshes the title here because the SearchView's query affects nothing else and the
        // menu is created after onCreate's first title update.
        showTitle();

        return true;
    }

    /**
     * Group entries, the two group editing entries and the fixed drawer items are told apart by
     * id. Selecting another group loads it, saves it, resets the dictionary to index 0 and
     * persists. The rename entry returns early when it finds the current group, leaving the drawer
     * open behind the editor.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        int group = Settings.getMaxGroups(this);

        if (id == MENUID_GROUP_EDIT) {
            Intent intent = new Intent();
            intent.setClass(this, GroupEditor.class);
            intent.putExtra("POSITION", m_dictNumber);
            startActivity(intent);
            changeNavigationViewNormal();
        } else if (id == MENUID_GROUP_NAME_EDIT) {
            ArrayList<String> groupFnames = getGroupFileNames();
            ArrayList<String> groupNames = getGroupNamesArray();
            String grpName = Settings.getGrpName(this);
            String grpNameSelected = null;
            // Finds the index of the current group file among the generated file names and takes
            // the display name at the same index; if none matches, nothing is opened.
            for (int i = 0; i < group; i++) {
                if (i < groupFnames.size()) {
                    if (grpName.compareTo(groupFnames.get(i)) == 0) {
                        grpNameSelected = groupNames.get(i);
                        break;
                    }
                }
            }
            if (grpNameSelected != null) {
                Intent intent = new Intent();
                intent.setClass(this, GroupNameEdit.class);
                intent.putExtra("GRPNAME", grpNameSelected);
                startActivityForResult(intent, REQCODE_GROUPNAME);
                return true;
            }
        } else if (id == R.id.menu_copyright) {
            showDictionaryCopyright(m_dictNumber);
        } else if (id == R.id.menu_settings) {
            // The night mode is recorded before Settings opens so onActivityResult can tell
            // whether it changed.
            sv_nightmode = Settings.getNightMode(this);
            Intent intent = new Intent(this, Settings.class);
            startActivityForResult(intent, REQCODE_SETTINGS);
        } else if (id == R.id.menu_filer) {
            Intent intent = new Intent(this, FilerActivity.class);
            startActivity(intent);
        } else if (id == R.id.menu_about) {
            showManual();
        } else if (id == R.id.menu_custom_font) {
            startActivityForResult(new Intent(this, CustomFontList.class), REQCODE_CUSTOM_FONT);
        } else if (id >= MENUID_GROUPS && id < MENUID_GROUPS + group) {
            ArrayList<String> groupFnames = getGroupFileNames();
            int group_position = id - MENUID_GROUPS;
            String grpName = groupFnames.get(group_position);
            if (grpName != null && grpName.length() > 0) {
                if (m_strGrpName.compareTo(grpName) != 0) {
                    m_strGrpName = grpName;
                    /* データ更新 */
                    mDictionary.selectGroup(grpName, true);
                    mDictionary.saveGroup(m_strGrpName);
                    m_dictNumber = 0;
                    mDictionary.selectDictionary(0);
                    savePreferences();
                    showTitle();
                }
            }
            changeNavigationViewNormal();
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void showDictionaryCopyright(int position) {
        if (position < 0) {
            return;
        }
        String cname = mDictionary.getCopyright(position);
        if (cname != null) {
            LayoutInflater factory = LayoutInflater.from(this);
            final View copyrightView = factory.inflate(R.layout.help, null);
            WebView helpView = (WebView) copyrightView.findViewById(R.id.help);

            StringBuffer line = new StringBuffer();
            line.append("<html><head>\n"
                    + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n");
            line.append("<meta name=\"viewport\" content=\"width=320\">\n");
            line.append("<title>help</title>\n");
            line.append("</head><body>\n");
            if (cname != null) {
                line.append(cname);
            }
            line.append("</body></html>");
            helpView.loadDataWithBaseURL(null, line.toString(), mimeType, encoding, null);
            new AlertDialog.Builder(this).setTitle(R.string.ctxt_copyright)
                    .setView(copyrightView)
                    .setNeutralButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
        }
    }

    /**
     * Restores the drawer's normal menu resource and marks the state as 0, which the drawer close
     * handler and header button read.
     */
    private void changeNavigationViewNormal() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
        menu.clear();
        navigationView.inflateMenu(R.menu.activity_main_drawer);
        m_navigationViewType = 0;
        TextView headerButton = (TextView) findViewById(R.id.nav_header_button);
        headerButton.setText("▼");
    }

    /**
     * Rebuilds the drawer as the group list. The groups are added first, so menu.getItem(i) is
     * group i, and that lets the current group be checked by index. The two editing entries follow
     * in menu group 1, and the state is set to 1.
     */
    private void changeNavigationViewGroup() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
        menu.clear();
        menu.setGroupCheckable(Menu.NONE, true, true);
        int group = Settings.getMaxGroups(this);
        ArrayList<String> groupNames = getGroupNamesArray();
        for (int i = 0; i < group; i++) {
            menu.add(Menu.NONE, i + MENUID_GROUPS, Menu.NONE, groupNames.get(i));
        }
        menu.add(1, MENUID_GROUP_EDIT, Menu.NONE, R.string.ctxt_groupedit);
        menu.add(1, MENUID_GROUP_NAME_EDIT, Menu.NONE, R.string.str_rename);

        ArrayList<String> groupFnames = getGroupFileNames();
        String grpName = Settings.getGrpName(this);
        for (int i = 0; i < group; i++) {
            if (i < groupFnames.size()) {
                if (grpName.compareTo(groupFnames.get(i)) == 0) {
                    menu.getItem(i).setChecked(true);
                    break;
                }
            }
        }
        m_navigationViewType = 1;
        TextView headerButton = (TextView) findViewById(R.id.nav_header_button);
        headerButton.setText("▲");
    }

    /**
     * Group file names follow a fixed pattern: index 0 is "EBPOCKET.GRP", and index i > 0 is
     * "EBPOCKET#(i+1).GRP", e.g. index 2 gives "EBPOCKET#3.GRP".
     */
    private ArrayList<String> getGroupFileNames() {
        int group = Settings.getMaxGroups(this);

        ArrayList<String> groupFnames = new ArrayList<String>();
        for (int i = 0; i < group; i++) {
            String groupStr = "EBPOCKET.GRP";
            if (i != 0) {
                groupStr = String.format("EBPOCKET#%d.GRP", i + 1);
            }
            groupFnames.add(groupStr);
        }
        return groupFnames;
    }

    /**
     * Display names come from one tab-separated setting; an empty or missing entry becomes
     * "Group#n". For example, "Work\t\tHome" with four groups gives Work, Group#2, Home, Group#4,
     * since split drops trailing empty strings and the loop fills the rest.
     */
    private ArrayList<String> getGroupNamesArray() {
        int group = Settings.getMaxGroups(this);
        String grpNames = Settings.getGrpNamesArray(this);
        String[] groupNames = grpNames.split("\t");
        ArrayList<String> groupNamesArray = new ArrayList<String>();
        for (int i = 0; i < group; i++) {
            String gname = null;
            if (i < groupNames.length) {
                if (groupNames[i].length() > 0) {
                    gname = groupNames[i];
                }
            }
            if (gname == null) {
                gname = String.format("Group#%d", i + 1);
            }
            groupNamesArray.add(gname);
        }
        return groupNamesArray;
    }

    /**
     * Opens the online manual in whatever app handles ACTION_VIEW for the URL.
     */
    private void showManual() {
        Uri uri = Uri.parse("https://docs.example/manual/android/");
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Enables and checks the search-method submenu for the current dictionary. Each method is
     * enabled when all dictionaries are searched or the current dictionary supports it, and the
     * incremental entry depends on forward search support. Only the active method is checked; the
     * menu, graphic menu and complex entries are actions and are never checked. A null menu
     * (before the first onPrepareOptionsMenu) or a menu without the submenu is ignored.
     */
    private void updateSearchMethodOnOptionsMenu(Menu menu) {
        if (menu == null) {
            return;
        }

        MenuItem mi = menu.findItem(R.id.menu_search_method);
        if (mi == null) {
            return;
        }
        SubMenu sm = mi.getSubMenu();
        boolean enabled = false;
        boolean checked = false;
        for (int i = 0; i < sm.size(); i++) {
            int id = sm.getItem(i).getItemId();
            switch (id) {
                case R.id.menu_method_fwd:
                    enabled = true;
                    if (m_searchMethod == SEARCH_METHOD_FORWARD) {
                        checked = true;
                    } else {
                        checked = false;
                    }
                    break;
                case R.id.menu_method_bwd:
                    if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, SEARCH_METHOD_BACKWARD)) {
                        enabled = true;
                    } else {
                        enabled = false;
                    }
                    if (m_searchMethod == SEARCH_METHOD_BACKWARD) {
                        checked = true;
                    } else {
                        checked = false;
                    }
                    break;
                case R.id.menu_method_comp:
                    if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, SEARCH_METHOD_COMPLEX)) {
                        enabled = true;
                    } else {
                        enabled = false;
                    }
                    if (m_searchMethod == SEARCH_METHOD_COMPLEX) {
                        checked = true;
                    } else {
                        checked = false;
                    }
                    break;
                case R.id.menu_method_inc:
                    if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, SEARCH_METHOD_FORWARD)) {
                        enabled = true;
                    } else {
                        enabled = false;
                    }
                    if (m_searchMethod == SEARCH_METHOD_INC2) {
                        checked = true;
                    } else {
                        checked = false;
                    }
                    break;
                case R.id.menu_method_menu:
                    if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, SEARCH_METHOD_MENU)) {
                        enabled = true;
                    } else {
                        enabled = false;
                    }
                    checked = false;
                    break;
                case R.id.menu_method_graph_menu:
                    if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, SEARCH_METHOD_GRAPHMENU)) {
                        enabled = true;
                    } else {
                        enabled = false;
                    }
                    checked = false;
                    break;
                case R.id.menu_method_complex:
                    enabled = m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, SEARCH_METHOD_COMPLEX_SEARCH);
                    checked = false;
                    break;
                default:
                    enabled = false;
                    checked = false;
                    break;
            }
            sm.getItem(i).setEnabled(enabled);
            sm.getItem(i).setChecked(checked);
        }
    }

    /**
     * Kept from onPrepareOptionsMenu so onActivityResult and handleSearchMethod can refresh the
     * submenu; it stays null until the menu is first prepared.
     */
    private Menu mOptionsMenu;
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        mOptionsMenu = menu;

        updateSearchMethodOnOptionsMenu(menu);
        return true;
    }

    /**
     * The details fragment is looked up only in dual-pane mode, so bookmark, share and find do
     * nothing on a single-pane screen. Home finishes the activity, and the search-method items go
     * through handleSearchMethod. Unhandled ids go to the superclass, so drawer toggle clicks
     * still work.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        /* Item selection**/
        int id = item.getItemId();
        WordFragment detailsFragment = null;
        if (mDualPane) {
            detailsFragment = (WordFragment)
                    getSupportFragmentManager().findFragmentById(R.id.details);
        }
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_method_fwd:
                handleSearchMethod(SEARCH_METHOD_FORWARD);
                break;
            case R.id.menu_method_bwd:
                handleSearchMethod(SEARCH_METHOD_BACKWARD);
                break;
            case R.id.menu_method_comp:
                handleSearchMethod(SEARCH_METHOD_COMPLEX);
                break;
            case R.id.menu_method_inc:
                handleSearchMethod(SEARCH_METHOD_INC2);
                break;
            case R.id.menu_method_menu:
                handleSearchMethod(SEARCH_METHOD_MENU);
                break;
            case R.id.menu_method_graph_menu:
                handleSearchMethod(SEARCH_METHOD_GRAPHMENU);
                break;
            case R.id.menu_method_complex:
                handleSearchMethod(SEARCH_METHOD_COMPLEX_SEARCH);
                break;
            case R.id.menu_bookmarks: {
                Intent intent = new Intent(this, BookmarkActivity.class);
                intent.putExtra("MODE", -1);
                startActivityForResult(intent, REQCODE_BOOKMARKS);
                break;
            }

            case R.id.menu_bookmark:
                if (mDualPane) {
                    int dictionaryType = mDictionary.getEBType();
                    // The bookmark action is offered only for dictionary types that have page and
                    // offset addresses; the four text-based types are skipped.
                    if (detailsFragment != null && dictionaryType != Dictionary.T_PDIC
                            && dictionaryType != Dictionary.T_SQL
                            && dictionaryType != Dictionary.T_STAR
                            && dictionaryType != Dictionary.T_MDICT) {
                        detailsFragment.doBookmark();
                    }
                }

                break;
            case R.id.menu_open: {
                Intent intent = new Intent(this, DictionaryList.class);
                intent.putExtra("DICTNO", m_dictNumber);
                intent.putExtra("SEARCHALLDICT", m_SearchAllDict);
                startActivityForResult(intent, REQCODE_DICTLIST);
                break;
            }
            case R.id.menu_share:
                if (mDualPane) {
                    if (detailsFragment != null) {
                        detailsFragment.share();
                    }
                }
                break;
            case R.id.menu_search:
                if (mDualPane) {
                    if (detailsFragment != null) {
                        detailsFragment.findDialog();
                    }
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // No items are added here; CONTEXT_MENUID_RECOGNIZE is only acted on in
        // onContextItemSelected.
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        /* Item selection**/
        switch (item.getItemId()) {
            case CONTEXT_MENUID_RECOGNIZE:
                VoiceRecognition();
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;

    }

    /**
     * Back in single-pane mode, or with an empty fragment back stack, first clears a non-empty
     * query and consumes the key. A second back clears the results of the four text-based
     * dictionary types and finishes. The superclass handling runs in every back case that does not
     * return early.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                FragmentManager fm = getSupportFragmentManager();
                int backStackEntryCount = fm.getBackStackEntryCount();
                if (!mDualPane || backStackEntryCount == 0) {
                    if (getQueryString().length() > 0) {
                        setQueryString(null);
                        if (mSearchView != null) {
                            if (!mSearchView.hasFocus()) {
                                mSearchView.requestFocus();
                            }
                        }
                        return true;
                    }
                    if (mDictionary.getEBType() == Dictionary.T_PDIC
                            || mDictionary.getEBType() == Dictionary.T_SQL
                            || mDictionary.getEBType() == Dictionary.T_STAR
                            || mDictionary.getEBType() == Dictionary.T_MDICT) {
                        mDictionary.clear();
                    }
                    finish();
                }

                result = super.onKeyDown(keyCode, event);
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Search method codes shared with Settings and Dictionary; INC2 is 10 and GRAPHMENU 9, so
     * arrays indexed by method need 11 slots.
     */
    private static final int SEARCH_METHOD_FORWARD = 0;
    private static final int SEARCH_METHOD_BACKWARD = 1;
    private static final int SEARCH_METHOD_COMPLEX = 2;
    private static final int SEARCH_METHOD_CROSS = 3;
    private static final int SEARCH_METHOD_KWIC = 4;
    private static final int SEARCH_METHOD_FULL = 5;
    private static final int SEARCH_METHOD_FULL2 = 6;
    private static final int SEARCH_METHOD_COMPLEX_SEARCH = 7;
    private static final int SEARCH_METHOD_MENU = 8;
    private static final int SEARCH_METHOD_INC2 = 10;
    private static final int SEARCH_METHOD_GRAPHMENU = 9;

    String m_methodShortName[];

    /**
     * Night mode setting captured before opening Settings, compared on return to decide whether to
     * restart.
     */
    private int sv_nightmode;
    /**
     * 0 while the drawer shows its normal menu, 1 while it shows the group list.
     */
    private int m_navigationViewType = 0;

    /**
     * Starts the speech recognizer with the free-form language model; the literal strings are the
     * values of the RecognizerIntent action and extra constants. When no recognizer is installed
     * the launch throws ActivityNotFoundException, which becomes a toast.
     */
    private void VoiceRecognition() {
        try {
            Intent voice = new Intent("android.speech.action.RECOGNIZE_SPEECH");
            // Specify free form input
            voice.putExtra("android.speech.extra.LANGUAGE_MODEL",
                    "free_form");
            voice.putExtra("android.speech.extra.PROMPT", "EBPocket");
            this.startActivityForResult(voice, REQCODE_RECOGNIZE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "voicesearch not installed!",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each request code updates state and then the view. Every branch that changes the selected
     * dictionary persists it with savePreferences and refreshes the title.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // The dictionary list returns either all-dictionary mode or one dictionary number. In
            // single mode the current query is searched again when that setting is on, falling
            // back to the menu when nothing matches. Otherwise the list is cleared, because old
            // matches belong to the previous dictionary.
            case REQCODE_DICTLIST:
                if (resultCode == RESULT_OK) {
                    int dictionaryNo = intent.getIntExtra("DICTNO", 0);
                    boolean allDictionarySearch = intent.getBooleanExtra("SEARCHALLDICT", false);
                    if (allDictionarySearch) {
                        m_SearchAllDict = true;
                        savePreferences();
                        showTitle();
                    } else {
                        m_SearchAllDict = false;
                        m_dictNumber = dictionaryNo;
                        mDictionary.selectDictionary(m_dictNumber);
                        savePreferences();
                        showTitle();
                        if (m_ResearchDict) {
                            doSearch(getQueryString(), false);
                            if (mDictionary.getCount() > 0) {
                                showTopItem();
                            } else {
                                showMenu(); /* 検索結果なければ目次。 */
                            }
                        } else {
                            clearList(); /* 検索結果をクリア。 */
                        }
                    }
                    updateSearchMethodOnOptionsMenu(mOptionsMenu);
                }
                break;

            // History returns a word to search, while a bookmark returns an address. A bookmark is
            // opened only with a dictionary number of at least 0 and a page above 0.
            case REQCODE_BOOKMARKS:
                if (resultCode == RESULT_OK) {
                    String mode = intent.getStringExtra("MODE");
                    if (mode.equals("HISTORY")) {
                        String queryString = intent.getStringExtra("HISTWORD");
                        setQueryString(queryString);
                        doSearch(queryString, false);
                        /* 単語表示あり */
                        showTopItem();
                    } else if (mode.equals("BOOKMARK")) {
                        int dictionaryNumber = intent.getIntExtra("BMDICTNO", -1);
                        int page = intent.getIntExtra("BMPAGE", 0);
                        int offs = intent.getIntExtra("BMOFFS", 0);
                        String word = intent.getStringExtra("BMWORD");

                        if (dictionaryNumber >= 0 && page > 0) {
                            /* 辞書を選択。 */
                            if (dictionaryNumber != m_dictNumber) {
                                m_dictNumber = dictionaryNumber;
                                mDictionary.selectDictionary(m_dictNumber);
                                savePreferences();
                                showTitle();
                            }

                            // Selected again even when unchanged, so the address read below is
                            // taken from the bookmark's dictionary.
                            mDictionary.selectDictionary(dictionaryNumber);
                            String def = mDictionary.getTextByAddr(page, offs);

                            // itemNumber -1 marks a word given by address rather than by match
                            // index, which makes launchWord skip item selection if the entry is
                            // opened again.
                            Word w = new Dictionary.Word(word, def, mDictionary.getDictionaryName(dictionaryNumber), -1, dictionaryNumber, page, offs, null, 0);
                            showBookmarkResult(w);
                            showDetail(def, w, 0);
                        }
                    }
                } else { /* RESULT_CANCEL */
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
                if (resultCode == RESULT_OK) {
                    showSearchResult();
                    showTopItem();
                }
                break;
            // Several candidates open a chooser and a single one is used directly. Either way the
            // query text is only set, not submitted, so a search follows only if incremental
            // search reacts to the text change.
            case REQCODE_RECOGNIZE:
                if (resultCode == RESULT_OK) {
                    final ArrayList<String> results = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    String strlist[] = results.toArray(new String[0]);
                    if (results.size() > 1) {
                        AlertDialog selectDialog = new AlertDialog.Builder(this).setTitle(R.string.recognizeDidYouMean)
                                .setItems(strlist, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        String result = results.get(which);
                                        setQueryString(result);
                                    }
                                }).create();
                        selectDialog.show();
                    } else if (results.size() == 1) {
                        String result1 = results.get(0);
                        setQueryString(result1);
                    }
                }
                break;
            // Selecting a group resets the dictionary to index 0, because indexes refer to
            // positions within the group just loaded.
            case REQCODE_GROUPLIST:
                if (resultCode == RESULT_OK) {
                    String grpName = intent.getStringExtra("GROUPNAME");
                    if (grpName != null && grpName.length() > 0) {
                        m_strGrpName = grpName;
                        /* データ更新 */
                        mDictionary.selectGroup(grpName, true);
                        mDictionary.saveGroup(m_strGrpName);
                        m_dictNumber = 0;
                        mDictionary.selectDictionary(0);
                        savePreferences();
                        showTitle();
                    }
                }
                break;
            case REQCODE_CUSTOM_FONT:
                if (resultCode == RESULT_OK) {
                    String fontFile = intent.getStringExtra("FONTNAME");
                    m_customFont = fontFile;
                    savePreferences();
                }
                break;
            // Only the current group's display name is replaced; the list is then joined with a
            // tab after every entry, e.g. ["A", "B"] becomes "A\tB\t", stored, and the drawer
            // group list rebuilt.
            case REQCODE_GROUPNAME:
                if (resultCode == RESULT_OK) {
                    String newGrpName = intent.getStringExtra("NEW_GRPNAME");
                    if (newGrpName != null) {
                        ArrayList<String> groupNames = getGroupNamesArray();
                        ArrayList<String> groupFnames = getGroupFileNames();
                        int group = Settings.getMaxGroups(this);
                        String grpName = Settings.getGrpName(this);
                        for (int i = 0; i < group; i++) {
                            if (i < groupFnames.size()) {
                                if (grpName.compareTo(groupFnames.get(i)) == 0) {
                                    groupNames.set(i, newGrpName);
                                    break;
                                }
                            }
                        }
                        String grpNames = "";
                        for (int i = 0; i < group; i++) {
                            grpNames += groupNames.get(i) + "\t";
                        }
                        Settings.setGrpNamesArray(this, grpNames);
                        changeNavigationViewGroup();
                    }
                }
                break;
            // Values that change the look or the layout (theme, night mode, orientation,
            // suggestions, over-scroll, pane mode, link underline, locale) set reloadFlag. The
            // other values are copied over without a restart. The theme is compared only outside
            // night mode, where m_theme holds the placeholder. Changing the theme also clears the
            // WebView cache, so pages are redrawn with the new colours.
            case REQCODE_SETTINGS:
                boolean reloadFlag = false;
                if (!isNightMode()) {

                    if (Settings.getTheme(this) != m_theme) {
                        m_theme = Settings.getTheme(this);
                        setBMPColor(m_theme);
                        new WebView(this).clearCache(false);
                        reloadFlag = true;
                    }
                }
                if (sv_nightmode != Settings.getNightMode(this)) {
                    m_theme = Settings.getTheme(this);
                    reloadFlag = true;
                }
                if (Settings.getScreenOrientation(this) != m_orientation) {
                    m_orientation = Settings.getScreenOrientation(this);
                    reloadFlag = true;
                }
                if (Settings.getSuggestion(this) != m_Suggestion) {
                    m_Suggestion = Settings.getSuggestion(this);
                    reloadFlag = true;
                }
                if (Settings.getOverScroll(this) != m_OverScroll) {
                    m_OverScroll = Settings.getOverScroll(this);
                    reloadFlag = true;
                }
                m_SearchAllDict = Settings.getSearchAllDict(this);
                m_ContinuousMode = Settings.getContinuousMode(this);
                m_PDicPhonetic = Settings.getPDicPhonetic(this);
                m_maxHit = Settings.getMaxHit(this);
                m_IncrementalSearch = Settings.getIncrementalSearch(this);
                m_Romakana = Settings.getRomakana(this);
                m_UseUnicode = Settings.getUseUnicode(this);
                m_showAllItems = Settings.getShowAllItems(this);

                if (Settings.getPaneMode(this) != m_paneMode) {
                    m_paneMode = Settings.getPaneMode(this);
                    reloadFlag = true;
                }
                m_wordInflect = Settings.getWordInflect(this);
                m_ResearchDict = Settings.getResearchDict(this);
                m_zoom = Settings.getZoom(this);
                m_Highlight = Settings.getHighlight(this);
                m_Wikipedia = Settings.getWikipedia(this);
                m_fontSize = Settings.getFontSize(this);
                m_titleFontSize = Settings.getTitleFontSize(this);
                if (Settings.getUseKeyboard(this) != m_UseKeyboard) {
                    m_UseKeyboard = Settings.getUseKeyboard(this);
                }
                if (Settings.getLinkUnderLine(this) != m_LinkUnderLine) {
                    m_LinkUnderLine = Settings.getLinkUnderLine(this);
                    reloadFlag = true;
                }
                if (Settings.getLocale(this).compareTo(m_locale) != 0) {
                    m_locale = Settings.getLocale(this);
                    reloadFlag = true;
                }
                final String dictPath = Settings.getDictPath(this);
                // The Dictionary path is updated only for a non-null, different path; the second
                // path is always copied across.
                if (dictPath != null && !dictPath.equals(m_strDictionaryPath)) {
                    m_strDictionaryPath = dictPath;
                    mDictionary.setDictionaryPath(m_strDictionaryPath);
                }
                m_strDictionaryPath2 = Settings.getDictPath2(this);
                mDictionary.setDictionaryPath2(m_strDictionaryPath2);

                savePreferences();
                showTitle();
                mListView.invalidateViews();
                if (reloadFlag) {
                    // A zero delay still defers the restart until onActivityResult has returned.
                    new Handler().postDelayed(new restartHandler(), 0);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Needs a window token from the SearchView, so nothing happens before the options menu exists.
     */
    public void hideIME() {
        InputMethodManager imm =
                (InputMethodManager) this.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        if (mSearchView != null) {
            imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
        }
    }

    /**
     * Maps a row of the search-method dialog to its method code, filled by searchMethodMenu.
     */
    int m_methodIDs[];

    /**
     * Lists only the methods available for the current dictionary, or all of them when every
     * dictionary is searched. For example, a dictionary with forward and backward search gives the
     * rows incremental, forward, backward and m_methodIDs 10, 0, 1.
     */
    private void searchMethodMenu() {
        int nitems = 0;
        List<String> mlistItems = new ArrayList<String>();
        if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, SEARCH_METHOD_FORWARD)) {
            mlistItems.add(getString(R.string.method_inc));
            m_methodIDs[nitems++] = SEARCH_METHOD_INC2;
            mlistItems.add(getString(R.string.method_fwd));
            m_methodIDs[nitems++] = SEARCH_METHOD_FORWARD;
        }
        if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, SEARCH_METHOD_BACKWARD)) {
            mlistItems.add(getString(R.string.method_bwd));
            m_methodIDs[nitems++] = SEARCH_METHOD_BACKWARD;
        }
        if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, SEARCH_METHOD_COMPLEX)) {
            mlistItems.add(getString(R.string.method_comp));
            m_methodIDs[nitems++] = SEARCH_METHOD_COMPLEX;
        }
        if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, SEARCH_METHOD_MENU)) {
            mlistItems.add(getString(R.string.method_menu));
            m_methodIDs[nitems++] = SEARCH_METHOD_MENU;
        }
        if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, SEARCH_METHOD_GRAPHMENU)) {
            mlistItems.add(getString(R.string.method_graph_menu));
            m_methodIDs[nitems++] = SEARCH_METHOD_GRAPHMENU;
        }

        int position = 0;
        for (int i = 0; i < nitems; i++) {
            if (m_searchMethod == m_methodIDs[i]) {
                position = i;
                break;
            }
        }

        String[] items = mlistItems.toArray(new String[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.search_method_title));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                int method = m_methodIDs[item];
                handleSearchMethod(method);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Menu, graphic menu and complex search are one-off actions that leave m_searchMethod
     * unchanged. Any other code becomes the stored method, and incremental mode is on only for
     * INC2.
     */
    private void handleSearchMethod(int method) {
        if (method == SEARCH_METHOD_MENU) {
            // The text menu is parsed into the match list so its entries can be picked like search
            // results, while the menu page itself is shown as the detail.
            String def = mDictionary.getMenu(m_dictNumber);
            if (def != null) {
                mDictionary.parseMenu(m_dictNumber);
                showSearchResult();
                showTopItem();
                Word w = new Dictionary.Word("", def, mDictionary.getDictionaryName(m_dictNumber), 0, m_dictNumber, 0, 0, null, 0);
                showDetail(def, w, 0);
            }
        } else if (method == SEARCH_METHOD_GRAPHMENU) {
            String def = mDictionary.getGraphicMenu(m_dictNumber);
            if (def != null) {
                Word w = new Dictionary.Word("", def, mDictionary.getDictionaryName(m_dictNumber), 0, m_dictNumber, 0, 0, null, 0);
                showDetail(def, w, 1);
            }
        } else if (method == SEARCH_METHOD_COMPLEX_SEARCH) {
            mDictionary.setMaxHit(m_maxHit);
            Intent intent = new Intent(this, ComplexSearch.class);
            intent.putExtra("DICTNO", m_dictNumber);
            intent.putExtra("DICTNAME", mDictionary.getDictionaryName(m_dictNumber));
            intent.putExtra("graph_menu", 0);
            startActivityForResult(intent, REQCODE_COMPLEX_SEARCH);
        } else {
            m_searchMethod = method;
            m_IncrementalSearch = method == SEARCH_METHOD_INC2 ? true : false;
            savePreferences();
            updateSearchMethodOnOptionsMenu(mOptionsMenu);
        }
    }

    /**
     * A null query is ignored and an empty one clears the results. later marks an incremental
     * search: it adds no history or suggestion entry and limits hits to 10, while normal searches
     * use m_maxHit. Every option is pushed into the shared Dictionary before each search, because
     * other screens may have changed it.
     */
    private void doSearch(String queryString, boolean later) {
        if (queryString == null) {
            return;
        }
        if (queryString.length() == 0) {
            clearList();
            return;
        }

        if (!later) {
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, SuggestionsProvider.AUTHORITY, SuggestionsProvider.MODE);
            suggestions.saveRecentQuery(queryString, null);
            mHistory.add(queryString);
        }

        m_lastQueryString = queryString;

        int maxItems = 0;
        if (!later) {
            maxItems = m_maxHit;
        } else {
            maxItems = 10;
        }
        mDictionary.setMaxHit(maxItems);
        mDictionary.selectSearchMethod(m_searchMethod);
        mDictionary.setSearchAllDict(m_SearchAllDict);
        mDictionary.setContinuousMode(m_ContinuousMode);
        mDictionary.setPDicPhonetic(m_PDicPhonetic);
        mDictionary.setIncrementalSearch(later);
        mDictionary.setRomakana(m_Romakana);
        mDictionary.setUseUnicode(m_UseUnicode);
        mDictionary.setWordInflect(m_wordInflect);
        mDictionary.setHighlight(m_Highlight);
        mDictionary.setWikipedia(m_Wikipedia);
        mDictionary.setFontSize(m_fontSize);

        // Full-text search can be slow, so it runs on a worker thread behind a progress dialog;
        // the other methods run synchronously and list at once.
        if (m_searchMethod == SEARCH_METHOD_FULL) {
			/* 全文検索はバックグラウンドで実行。 */
            searchInBackground(queryString);
        } else {
			/* 通常の検索。 */
            mDictionary.searchWord(queryString);
            showSearchResult();
        }
    }

    /**
     * Clears the adapter and the Dictionary's matches; the title then drops its count, and in
     * dual-pane mode the details page is blanked.
     */
    private void clearList() {
        mWordAdapter.setItems(Collections.<Word>emptyList());
        mListView.setAdapter(mWordAdapter);
        mListView.setOnItemClickListener(mWordAdapter);
        mDictionary.clear();
        showTitle();
        if (mDualPane) {
            WordFragment detailsFragment = (WordFragment)
                    getSupportFragmentManager().findFragmentById(R.id.details);
            if (detailsFragment != null) {
                String loadData = "";
                detailsFragment.loadData(loadData);
            }
        }

    }

    /**
     * Rebinds the list to the Dictionary's current matches and hides the greeting page.
     */
    private void showSearchResult() {
        mWordAdapter.setItems(mDictionary.getMatches(true));
        mListView.setAdapter(mWordAdapter);
        mListView.setOnItemClickListener(mWordAdapter);
        showTitle();
        mWebView.setVisibility(View.GONE);
    }

    private void clearStackEntry(int count) {
    }

    /**
     * Returns true unconditionally.
     */
    public static boolean isHoneycomb() {
        return true;
    }

    /**
     * Only acts in dual-pane mode, where the word at adapter position 1 is shown in the details
     * pane if it is a local dictionary entry; on single pane it does nothing, so no activity opens
     * by itself.
     */
    private void showTopItem() {
        // この呼び出しの段階で既に該当したデータがDictionaryに設定されている
        if (mDualPane == false) {
            return;
        }

        Word word;
        if (mDictionary.getCount() > 0) {
            word = (Word) mWordAdapter.getItem(1);

            if (word != null && word.dictionaryNumber < WebDictionary.WEB_DICTIONARY_BASE) {
                launchWord(word, 0);
            }
        }
    }

    private void showCopyright() {
        /* 検索内容がない場合は表示内容初期化 */

        String def = mDictionary.getCopyright(m_dictNumber);
        if (mDualPane) {
            if (def == null) {
                def = "";
            }
            Word w = new Dictionary.Word("", "", mDictionary.getDictionaryName(m_dictNumber), 0, m_dictNumber, 0, 0, null, 0);
            showDetail(def, w, 0);
        }
    }

    private void showMenu() {
        if (mDualPane) {
            String def = mDictionary.getMenu(m_dictNumber);
            if (def != null) {
                mDictionary.parseMenu(m_dictNumber);
                showSearchResult();
                Word w = new Dictionary.Word("", def, mDictionary.getDictionaryName(m_dictNumber), 0, m_dictNumber, 0, 0, null, 0);
                showDetail(def, w, 0);
            } else {
                def = mDictionary.getGraphicMenu(m_dictNumber);
                if (def != null) {
                    Word w = new Dictionary.Word("", def, mDictionary.getDictionaryName(m_dictNumber), 0, m_dictNumber, 0, 0, null, 0);
                    showDetail(def, w, 1);
                } else {
                    /* 検索なし、メニューなし */
                    showCopyright();
                }
            }
        }
    }

    /**
     * Replaces the list with the single bookmarked word.
     */
    private void showBookmarkResult(Word word) {
        List<Word> items = new ArrayList<Word>();
        items.add(word);
        mWordAdapter.setItems(items);
        mListView.setAdapter(mWordAdapter);
        mListView.setOnItemClickListener(mWordAdapter);

    }

    /**
     * The worker thread runs searchWord and then posts arg1 = 100. The Handler is created on the
     * calling UI thread, so its handleMessage lists the matches and closes the dialog there.
     * Cancel asks Dictionary to stop and closes the dialog. A stopped search still posts 100, so
     * whatever was found is then listed.
     */
    private void searchInBackground(final String queryString) {
        final ProgressDialog progressDialog = new ProgressDialog(this);

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Searching...");
        progressDialog.setMax(100);
        progressDialog.setButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDictionary.stop();
                progressDialog.cancel();
            }

        });

        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int value = msg.arg1;

                progressDialog.setProgress(value);
                if (value >= 100) {
                    showSearchResult();
                    showTopItem();
                    progressDialog.dismiss();
                }
            }
        };

        new Thread(new Runnable() {

            @Override
            public void run() {
                mDictionary.searchWord(queryString);

                Message msg = handler.obtainMessage();
                msg.arg1 = 100;
                handler.sendMessage(msg);
            }

        }).start();
        progressDialog.show();
    }

    public void launchWord(Word word, int graph_menu) {
        /* Web辞書のセレクト。 */
        if (word.dictionaryNumber >= WebDictionary.WEB_DICTIONARY_BASE) {
            String queryString = getQueryString();

            if (queryString.length() > 0) {
                WebDictionary.Info info = mWebDictionary.get(word.dictionaryNumber - WebDictionary.WEB_DICTIONARY_BASE);

                if (mDualPane) {
                    WordFragment detailsFragment = (WordFragment)
                            getSupportFragmentManager().findFragmentById(R.id.details);
                    if (detailsFragment != null) {
                        String loadUrl = info.pre + queryString + info.post;
                        detailsFragment.loadUrl(loadUrl);
                    }
                } else {
                    Uri uri = Uri.parse(info.pre + queryString + info.post);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    startActivity(intent);
                }
            }
        } else {
            /* 辞書のセレクト。 */
            mDictionary.setPDicPhonetic(m_PDicPhonetic);
            mDictionary.setUseUnicode(m_UseUnicode);
            mDictionary.setHighlight(m_Highlight);
            mDictionary.setWikipedia(m_Wikipedia);
            mDictionary.setFontSize(m_fontSize);

            String def = null;
            // With "show all items" on and the first match chosen, the definitions from that match
            // to the end of the list are joined into one page. A bracketed dictionary heading is
            // inserted whenever the source dictionary changes. In all-dictionary mode m_dictNumber
            // is set to -1 first, so the first item always gets a heading.
            if (m_showAllItems && word.itemNumber == 0) {
                /* すべての候補を表示 */
                if (word.itemNumber > -1) {
                    mDictionary.setContinuousMode(false);
                    int saved_dictionaryNumber = m_dictNumber;
                    int item = word.itemNumber;
                    StringBuilder sb = new StringBuilder();

                    if (m_SearchAllDict) {
                        m_dictNumber = -1;
                    }
                    for (int i = item; i < mDictionary.getCount(); i++) {
                        // selectItem returning -1 ends the collection early; the page then holds
                        // the items gathered so far.
                        if (mDictionary.selectItem(i) == -1) { // 候補をセレクト
                            break;
                        }

                        if (m_dictNumber != mDictionary.ebxGetCurrentDictionaryNumber()) {
                            m_dictNumber = mDictionary.ebxGetCurrentDictionaryNumber();
                            mDictionary.selectDictionary(m_dictNumber);
                            sb.append("<h3>[").append(mDictionary.getDictionaryName(m_dictNumber)).append("]</h3>\n");
                        }

                        if (mDictionary.getEBType() == Dictionary.T_PDIC
                                || mDictionary.getEBType() == Dictionary.T_SQL
                                || mDictionary.getEBType() == Dictionary.T_STAR
                                || mDictionary.getEBType() == Dictionary.T_MDICT) {

                            String s = mDictionary.getText();
                            sb.append(s);
                        } else {
                            String s = mDictionary.getTextByAddr(mDictionary.ebxGetPage(), mDictionary.ebxGetOffs());
                            sb.append(s);
                        }
                        if (Settings.getSeparator(this)) {
                            sb.append("<hr/>\n");
                        }
                    }

                    def = sb.toString();
                    // Restores the caller's dictionary and selected item, which the loop changed;
                    // if the item can no longer be selected, nothing is shown.
                    m_dictNumber = saved_dictionaryNumber;
                    mDictionary.selectDictionary(m_dictNumber);

                    if (mDictionary.selectItem(word.itemNumber) == -1) {
                        return;
                    }

                } else {
                    def = word.definition;
                }
            } else { /* 通常の動作。 */
                mDictionary.setContinuousMode(m_ContinuousMode);

                // Opening a word from another dictionary (as all-dictionary search produces)
                // switches the current dictionary and persists it.
                if (m_dictNumber != word.dictionaryNumber) {/* 辞書を選択。 */
                    m_dictNumber = word.dictionaryNumber;
                    mDictionary.selectDictionary(m_dictNumber);
                    savePreferences();
                    showTitle();
                }
                if (word.itemNumber > -1) { /* 文字列指定の場合は itemNumber = -1 で呼び出されるのでItem選択はスキップ。 */
                    if (mDictionary.selectItem(word.itemNumber) == -1) {
                        return;
                    }

                    if (mDictionary.getEBType() == Dictionary.T_PDIC
                            || mDictionary.getEBType() == Dictionary.T_SQL
                            || mDictionary.getEBType() == Dictionary.T_STAR
                            || mDictionary.getEBType() == Dictionary.T_MDICT) {

                        def = mDictionary.getText();
                    } else {
                        def = mDictionary.getTextByAddr(word.page, word.offs);
                    }
                } else {
                    def = word.definition;
                }

                /* 本文を取得できた場合に。 */
                if (word.page > 0) {
                    /* 履歴に追加。 */
                    try {
                        Recent.getInstance().add(word);
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                }
            }
            showDetail(def, word, graph_menu);
        }
    }

    /**
     * Records the page with saveLastPage, then shows it in the details fragment (dual pane) or in
     * a new WordActivity. A null word shows nothing.
     */
    public void showDetail(String def, Word word, int graph_menu) {
        if (word == null)
            return;

        saveLastPage(def, word, graph_menu);

        if (mDualPane) {
            WordFragment details = WordFragment.newInstance(word.word, def, word.dictionaryName,
                    word.itemNumber, word.dictionaryNumber, word.page,
                    word.offs, graph_menu, m_theme, m_customFont);

			/* Execute a transaction, replacing any existing fragment with this one inside the frame. */
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.details, details);

            // This can run from onActivityResult or a posted message after the state was saved,
            // where commit() would throw; commitAllowingStateLoss avoids that.
            ft.commitAllowingStateLoss();
        } else {
            Intent intent = new Intent();
            intent.setClass(this, WordActivity.class);
            intent.putExtra("word", word.word);
            intent.putExtra("definition", def);
            intent.putExtra("dictionaryName", word.dictionaryName);
            intent.putExtra("dictionaryNumber", word.dictionaryNumber);
            intent.putExtra("page", word.page);
            intent.putExtra("offs", word.offs);
            intent.putExtra("graph_menu", graph_menu);
            intent.putExtra("theme", m_theme);
            intent.putExtra("customFont", m_customFont);
            startActivity(intent);
        }
    }

    /**
     * Static so code without this instance can record the page currently shown.
     */
    public static void saveLastPage(String def, Word word, int graph_menu) {
        last_definition = def;
        last_word = word;
        last_graphMenu = graph_menu;
    }

    /**
     * Copies every setting into the fields. The data path falls back to the external storage root
     * below API 29 and to the app's own external files folder from API 29 on.
     */
    protected void loadPreferences() {
        m_strGrpName = Settings.getGrpName(this);
        m_strDictionaryPath = Settings.getDictPath(this);
        m_strDictionaryPath2 = Settings.getDictPath2(this);
        m_strDataPath = Settings.getDataPath(this);
        if (m_strDataPath == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                m_strDataPath = Environment.getExternalStorageDirectory().getPath();
            } else {
                m_strDataPath = getExternalFilesDir(null).getAbsolutePath();
            }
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
        if (isNightMode()) {
            // In night mode the placeholder keeps the light-mode theme choice from being
            // overwritten, because savePreferences skips this value.
            m_theme = Settings.THEME_DAYNIGHT;   /* Dummy */
        } else {
            m_theme = Settings.getTheme(this);
        }
        m_paneMode = Settings.getPaneMode(this);
        m_wordInflect = Settings.getWordInflect(this);
        m_ResearchDict = Settings.getResearchDict(this);
        m_customFont = Settings.getCustomFont(this);
        m_zoom = Settings.getZoom(this);
        m_Highlight = Settings.getHighlight(this);
        m_Wikipedia = Settings.getWikipedia(this);
        m_fontSize = Settings.getFontSize(this);
        m_titleFontSize = Settings.getTitleFontSize(this);
        m_orientation = Settings.getScreenOrientation(this);
        m_UseKeyboard = Settings.getUseKeyboard(this);
        m_LinkUnderLine = Settings.getLinkUnderLine(this);
        m_Suggestion = Settings.getSuggestion(this);
        m_OverScroll = Settings.getOverScroll(this);
        m_locale = Settings.getLocale(this);
        m_showAllItems = Settings.getShowAllItems(this);

    }

    /**
     * Settings backed by list preferences are stored as strings and others as ints or booleans,
     * matching how Settings reads them. commit() writes synchronously, so the values are on disk
     * before the callers continue (for example before a restart).
     */
    protected void savePreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = prefs.edit();
        e.putString("GrpName", m_strGrpName);
        e.putString("DictPath", m_strDictionaryPath);
        e.putString("DictPath2", m_strDictionaryPath2);
        e.putString("DataPath", m_strDataPath);
        e.putInt("DictNum", m_dictNumber);
        e.putInt("SearchMethod", m_searchMethod);
        e.putString("MaxHit", Integer.toString(m_maxHit));
        e.putBoolean("SearchAllDict", m_SearchAllDict);
        e.putBoolean("ContinuousMode", m_ContinuousMode);
        e.putBoolean("PDicPhonetic", m_PDicPhonetic);
        e.putBoolean("IncrementalSearch", m_IncrementalSearch);
        e.putBoolean("Romakana", m_Romakana);
        e.putBoolean("UseUnicode", m_UseUnicode);
        if (m_theme != Settings.THEME_DAYNIGHT) {
            e.putString("Theme", Integer.toString(m_theme));
        }
        e.putString("PaneMode", Integer.toString(m_paneMode));
        e.putBoolean("WordInflect", m_wordInflect);
        e.putString("CustomFont", m_customFont);
        e.putBoolean("ResearchDict", m_ResearchDict);
        e.putBoolean("Zoom", m_zoom);
        e.putBoolean("Highlight", m_Highlight);
        e.putBoolean("Wikipedia", m_Wikipedia);
        e.putString("FontSize", Integer.toString(m_fontSize));
        e.putString("TitleFontSize", Integer.toString(m_titleFontSize));
        e.putString("ScreenOrientation", Integer.toString(m_orientation));
        e.putBoolean("UseKeyboard", m_UseKeyboard);
        e.putBoolean("LinkUnderLine", m_LinkUnderLine);
        e.putBoolean("SuggestionHistory", m_Suggestion);
        e.putBoolean("OverScroll", m_OverScroll);
        e.putString("Locale", m_locale);
        e.putBoolean("showAllItems", m_showAllItems);

        e.commit();
    }

    /**
     * Returns the trimmed query, or null before the options menu has created the SearchView.
     */
    public String getQueryString() {
        String queryString = null;
        if (mSearchView != null) {
            queryString = mSearchView.getQuery().toString();
            queryString = queryString.trim();
        }
        return queryString;
    }

    public void setQueryString(String queryString) {
        if (mSearchView != null) {
            mSearchView.setQuery(queryString, false);
        }
    }

    /**
     * The help page goes in a dialog 40 pixels smaller than the display in each direction, with
     * the width capped at 780, e.g. a 1080 by 1920 display gives 780 by 1880.
     */
    private void showAbout() {
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/www/help.html");

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        int w = display.getWidth() - 40;
        int h = display.getHeight() - 40;
        if (w > 780)
            w = 780;
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(webView, new LinearLayout.LayoutParams(w, h));
        dialog.show();
    }

    /**
     * Walks the folder tree and deletes files ending in bmp, jpg, mp3 or wav, which are cached
     * media. level is only passed down, and a path that cannot be listed is skipped.
     */
    private static void cleanupFolder(File dirPath, int level) {
        String[] files = dirPath.list();
        if (files == null) {
            return;
        }

        for (int i = 0; i < files.length; i++) {
            File tmp = new File(dirPath, files[i]);
            if (tmp.isDirectory()) {
                cleanupFolder(tmp, level + 1);
            } else {
                String suffix = getSuffix(files[i]);

                if (suffix.equals("bmp") || suffix.equals("jpg")
                        || suffix.equals("mp3") || suffix.equals("wav")) {
                    tmp.delete();
                }
            }
        }
    }

    /**
     * Returns the text after the last dot, or the whole name when there is none, e.g. "a.tar.gz"
     * gives "gz" and "README" gives "README". The match is case-sensitive, so "JPG" is not deleted
     * by cleanupFolder.
     */
    private static String getSuffix(String fileName) {
        if (fileName == null) return null;

        int point = fileName.lastIndexOf(".");

        if (point != -1) {
            fileName = fileName.substring(point + 1);
        }

        return fileName;
    }

    /**
     * Copies each file from the assets folder "common", plus the two icon images, into the app's
     * private files folder. Files already present under the data path are skipped, so user copies
     * are not overwritten. Any I/O failure is logged and stops the remaining copies.
     */
    private void copyAssets() {
        try {
            String assetsPath = "common";
            String[] list = getAssets().list(assetsPath);
            for (String s : list) {
                File dest = new File(m_strDataPath + "/files/" + s);
                if (dest.exists()) {
                    continue;
                }
                InputStream is = getAssets().open(assetsPath + "/" + s);
                // The whole asset is read into one buffer sized by available(), so each asset is
                // copied in a single read.
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                OutputStream os = openFileOutput(s, MODE_PRIVATE);
                os.write(buffer);
                os.close();
                is.close();
            }

            File dest = new File(m_strDataPath + "/files/sound.png");
            if (!dest.exists()) {
                InputStream is = getAssets().open("sound.png");
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                OutputStream os = openFileOutput("sound.png", MODE_PRIVATE);
                os.write(buffer);
                os.close();
                is.close();
            }
            dest = new File(m_strDataPath + "/files/movie.png");
            if (!dest.exists()) {
                InputStream is = getAssets().open("movie.png");
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                OutputStream os = openFileOutput("movie.png", MODE_PRIVATE);
                os.write(buffer);
                os.close();
                is.close();
            }
        } catch (FileNotFoundException e) {
            Log.e("error", e.toString());
        } catch (IOException e) {
            Log.e("error", e.toString());
        }
    }

    private void copyDictionaryFromAsset() {
        File dest = new File(m_strDataPath + "/files/" + INTERNAL_DICT_VERSION);
        if (!dest.exists()) {
            new CopyDictionaryTask(this).execute(m_strDataPath);
        }
    }

    /**
     * The copy runs only when the dictionary folder is missing; mkdir creates just the last path
     * level.
     */
    private void copyDictionaryFromAsset2() {
        File dir = new File(m_strDictionaryPath);
        if (!dir.exists()) {
            dir.mkdir();
            new CopyDictionaryTask2(this).execute(m_strDictionaryPath);
        }
    }

    /**
     * Returns the entry of the tab-separated name list that equals the stored group file name, or
     * null when there is none or no group is stored.
     */
    private String getGrpName() {
        String grpName = Settings.getGrpName(this);
        if (grpName == null) {
            return null;
        }
        String grpNames = Settings.getGrpNamesArray(this);
        String[] groupNames = grpNames.split("\t");
        for (int i = 0; i < groupNames.length; i++) {
            if (grpName.compareTo(groupNames[i]) == 0) {
                return groupNames[i];
            }
        }
        return null;
    }

    /**
     * The title shows the all-dictionary label with the group title, or the current dictionary's
     * name, followed by the hit count when there are matches, e.g. "Name (25)". The drawer header
     * gets the same text without the count.
     */
    private void showTitle() {
        StringBuffer sb = new StringBuffer();
        if (m_SearchAllDict) {
            String grpNameStr = Settings.getGroupTitle(this);
            sb.append(getString(R.string.pref_searchAllDict) + grpNameStr);
        } else {
            String dictname = mDictionary.getDictionaryName(m_dictNumber);
            if (dictname != null) {
                sb.append(dictname);
            }
        }
        String dicname = sb.toString();
        if (mDictionary.getCount() > 0) {
            sb.append(" (" + String.format("%d", mDictionary.getCount()) + ")");
        }
        String title = sb.toString();
        if (title != null) {
            setTitle(title);
        }
        TextView headerDictName = (TextView) findViewById(R.id.nav_header_dictname);
        if (headerDictName != null) {
            headerDictName.setText(dicname);
        }
    }

    /**
     * Message dialog whose single button only closes it.
     */
    private void showDialog(String mesg) {
        new AlertDialog.Builder(this).setMessage(mesg)
                .setNeutralButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {

                    }
                }).show();
    }

    /**
     * Version text comes from the package info; if the lookup fails, the version stays empty and
     * the rest of the greeting is still built.
     */
    private String getGreetingHtml() {
        StringBuffer sb = new StringBuffer("<div align=\"center\"><h2><b>EBPocket</b></h2>");
        String versionName = "";
        try {
            String packageName = this.getPackageName();
            PackageInfo info = getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        sb.append("<p><i>Free Version &nbsp;" + versionName + "</i></p>");
        sb.append("<p>&copy;2010-2016 taro</p><hr/></div>");
        return sb.toString();
    }

    /**
     * Wraps the text in a page whose colours follow the current theme. The alpha byte is masked
     * off so each colour fits six hex digits, e.g. 0xFF000000 becomes "#000000"; a null text gives
     * an empty body.
     */
    public void showGreeting(String text) {
        mWebView.setVisibility(View.VISIBLE);
        StringBuffer preHTML = new StringBuffer();
        preHTML.append("<html><head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n");
        preHTML.append("<meta name=\"viewport\" content=\"width=device-width\">\n<title>help</title>\n");
        preHTML.append("<style type=\"text/css\"><!--h2 {\tfont-family: Verdana, Helvetica, sans-serif;\n");
        preHTML.append("\tfont-weight: bold;\n\tfont-size:32pt;\n\tmargin-top:30px;\n\ttext-shadow:5px 5px 5px lightgray;\n}\n");
        final int textColor = 0x00FFFFFF & this.getThemeColor(android.R.attr.textColorPrimary);
        final int backColor = 0x00FFFFFF & this.getThemeColor(android.R.attr.colorBackground);

        preHTML.append(String.format("body,p,div { background-color:#%06X; color:#%06X; } \n", backColor, textColor));

        preHTML.append("</style></head><body>\n");

        StringBuffer postHTML = new StringBuffer();
        postHTML.append("</body></html>");


        StringBuffer body = new StringBuffer();

        body.append(preHTML);
        if (text != null) {
            body.append(text);
        }
        body.append(postHTML);
        mWebView.loadDataWithBaseURL(null, body.toString(), mimeType, encoding, null);
    }

    /**
     * Reads the attribute's resource id rather than its raw value, so the attribute must point at
     * a colour resource.
     */
    public int getThemeColor(int colorAttr) {
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(colorAttr, typedValue, true);

        return getResources().getColor(typedValue.resourceId);
    }

    /**
     * In night mode the day-night theme wins over the stored choice. An unknown theme value falls
     * back to the white theme, as THEME_LIGHT does.
     */
    public static final void setCurrentTheme(final Context context) {
        if (EBPocket.isNightMode()) {
            context.setTheme(R.style.Theme_DayNight);
            return;
        }

        final int theme = Settings.getTheme(context);
        switch (theme) {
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

    /**
     * True for large and extra-large screen layouts; isHoneycomb returns true, so only the size
     * decides.
     */
    public static boolean isHoneycombTablet(Context context) {
        int layout
                = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return isHoneycomb()
                && (layout == Configuration.SCREENLAYOUT_SIZE_LARGE
                || layout == Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    /**
     * Restarts through the splash screen and finishes this instance, so the next onCreate applies
     * the changed theme, locale and layout settings from scratch.
     */
    class restartHandler implements Runnable {
        @Override
        public void run() {
            Intent intent = new Intent(getApplication(), SplashActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * True only when an active network exists, is available and is connected or connecting.
     */
    public static boolean checkConnectivity(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnectedOrConnecting();
    }

    @Override
    public void onClick(DrawablePosition target) {
        // The right-hand icon in the search field either clears a non-empty query or, when the
        // query is empty, starts voice input.
        switch (target) {
            case RIGHT:
                String queryString = getQueryString();
                if (queryString.length() > 0) {
                    setQueryString(null);
                } else {
                    VoiceRecognition();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Takes the text before the first tab, carriage return or line feed and accepts it only when
     * it is 1 to 64 characters long. For example, "apple\tfruit" gives "apple", while "\nabc"
     * gives null because the first piece is empty.
     */
    protected String getClipboardText(CharSequence cs) {
        if (cs == null) {
            return null;
        }
        if (cs.length() == 0) {
            return null;
        }
        String[] line = cs.toString().split("[\t\r\n]");
        if (line.length == 0) {
            return null;
        }
        String firstLine = line[0];
        if (firstLine.length() == 0) {
            return null;
        }
        if (firstLine.length() > 64) {
            return null;
        }
        return firstLine;
    }

    /**
     * Dragging the border resizes the list pane. On down the border is highlighted and its
     * position recorded; each move shifts it by the finger's change while the new top stays below
     * the list pane's top and above 75 percent of the display height. On up the colour is restored
     * and the list pane's share is stored as a percentage.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        View dualPane = findViewById(R.id.LinearLayoutListPane);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                targetLocalX = m_border.getLeft();
                targetLocalY = m_border.getTop();
                screenY = y;

                m_border.layout(targetLocalX, targetLocalY, targetLocalX + m_border.getWidth(), targetLocalY + m_border.getHeight());
                m_border.setBackgroundColor(0xffbbbbbb);
                break;
            case MotionEvent.ACTION_UP:
                screenY = y;
                m_border.layout(targetLocalX, targetLocalY, targetLocalX + m_border.getWidth(), targetLocalY + m_border.getHeight());
                m_border.setBackgroundColor(getThemeColor(android.R.attr.colorBackground));
                if (dualPane != null) { /* save new layout */
                    // Example: a 768-pixel list pane on a 1920-pixel display stores (int) (768 *
                    // 100 / 1920.0) = 40.
                    int vSplitRatio = (int) (dualPane.getHeight() * 100 / (double) m_display.getHeight());
                    Settings.setVSplitRatio(getApplicationContext(), vSplitRatio);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dualPane != null) {
                    // diffY is positive when the finger moves up; moving down by 20 pixels gives
                    // diffY = -20, so the border moves 20 pixels down and the list pane grows by
                    // 20.
                    int diffY = screenY - y;
                    if (targetLocalY - diffY > dualPane.getTop()
                            && targetLocalY - diffY < m_display.getHeight() * 0.75) {
                        targetLocalY = targetLocalY - diffY;
                        screenY = y;
                        m_border.layout(targetLocalX, targetLocalY, targetLocalX + m_border.getWidth(), targetLocalY + m_border.getHeight());

                        dualPane.setLayoutParams(new LinearLayout.LayoutParams(dualPane.getWidth(), dualPane.getHeight() - diffY));
                    }
                }
                break;
        }
        return true;
    }

    public static final String htmlToUnicodeText(String htmlContent) {
        // Image tags with a height attribute become "_" before the general tag removal, which
        // would otherwise drop them without a trace. The matches are case-sensitive, so only
        // "<BR>" in upper case becomes a line break.
        String replaceHtml = htmlContent.replaceAll("<hr/>", "\n");
        replaceHtml = replaceHtml.replaceAll("<BR>", "\n");
        replaceHtml = replaceHtml.replaceAll("<SUB>", "(");
        replaceHtml = replaceHtml.replaceAll("</SUB>", ")");
        replaceHtml = replaceHtml.replaceAll("<img height=.+?/>", "_");
        replaceHtml = replaceHtml.replaceAll("<.+?>", "");
        // These three entities are dropped rather than turned into characters.
        replaceHtml = replaceHtml.replaceAll("&amp;", "");
        replaceHtml = replaceHtml.replaceAll("&lt;", "");
        replaceHtml = replaceHtml.replaceAll("&gt;", "");

        // Decimal references become characters, so "&#65;" becomes "A". Values are cast to char,
        // so only code points up to 65535 map one to one.
        String regex = "&#[0-9]+;";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(replaceHtml);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int number = Integer.parseInt(m.group().substring(2, m.group().length() - 1), 10);
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) number)));
        }
        m.appendTail(sb);
        return new String(sb);
    }

    /**
     * Adds the app's own selection actions (search and speech) only to menus for read-only text. A
     * menu containing paste or cut belongs to an editable field, and a menu holding only
     * select-all is left alone too. Only the first action mode is changed until
     * onActionModeFinished clears mActionMode.
     */
    @Override
    public void onActionModeStarted(ActionMode mode) {
        if (mActionMode == null) {
            mActionMode = mode;
            Menu menu = mActionMode.getMenu();
            boolean flag = false;
            MenuItem item = null;
            for (int i = 0; i < menu.size(); i++) {
                item = menu.getItem(i);
                if (item.getItemId() == android.R.id.paste || item.getItemId() == android.R.id.cut) {
                    flag = true;
                    break;
                }
            }
            // After the loop, item is the last item examined, so a one-item menu whose item is
            // select-all is detected here.
            if (menu.size() == 1 && item != null && item.getItemId() == android.R.id.selectAll) {
                flag = true;
            }
            if (flag) {

            } else {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.menu_action_mode, menu);
            }
        }
        super.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        mActionMode = null;
        super.onActionModeFinished(mode);
    }

    /**
     * The search action works only in dual-pane mode. Both actions close the action mode
     * afterwards so the selection handles go away.
     */
    public boolean onActionItemClicked(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_menu_item_search:
                if (mDualPane) {
                    WordFragment detailsFragment = (WordFragment)
                            getSupportFragmentManager().findFragmentById(R.id.details);
                    if (detailsFragment != null) {
                        detailsFragment.getSelectedTextAndSearch();
                    }
                }
                if (mActionMode != null) {
                    mActionMode.finish();
                }
                return true;
            // Reads the text selected in the details pane aloud, then closes the action mode.
            case R.id.action_menu_item_tts:
                WordFragment detailsFragment = (WordFragment)
                        getSupportFragmentManager().findFragmentById(R.id.details);
                if (detailsFragment != null) {
                    detailsFragment.getSelectedTextAndSpeech();
                }
                if (mActionMode != null) {
                    mActionMode.finish();
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the flag computed in the latest onCreate.
     */
    public static boolean isNightMode() {
        return mNightModeFlags;
    }
}
