/*
 * Provides a settings screen and static accessors over the app's default SharedPreferences, with a
 * file-based backup of those settings. The activity inflates the settings XML and keeps each list
 * preference's summary showing its chosen entry. The static getters read one key each with a fixed
 * default, and a few setters commit values back. save writes most settings as key=value lines to
 * Preferences.txt in internal file storage, then copies that folder's GRP, txt, ini and db files
 * into a Settings folder in app-specific external storage. load reverses this and feeds
 * Preferences.txt back into the preferences.
 */
package info.lantador.ebpocketfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * The activity part and the static part share only the key constants below. The static methods use
 * no instance state, so any Context, such as a service or another activity, can call them.
 */
public class Settings extends PreferenceActivity {

	/**
	 * Each constant is a SharedPreferences key. For the preferences bound in onCreate it must also
	 * equal the android:key in the settings XML, or findPreference returns null. load and save
	 * spell the same keys as string literals, so renaming a constant here needs the matching
	 * literals changed too.
	 */
	public static final String DICT_NUM = "DictNum";
	public static final String CURRENT_TAB = "CurrentTab";
	public static final String VSPLIT_RATIO = "VSplitRatio";
    public static final String SEARCH_METHOD = "SearchMethod";
    public static final String MAX_HIT = "MaxHit";
    public static final String SEARCH_ALL_DICT = "SearchAllDict";
    public static final String CONTINUOUS_MODE = "ContinuousMode";
    public static final String CLIPBOARD_SEARCH = "ClipboardSearch";
    public static final String CLIPBOARD_CHANGE_DETECT = "ClipboardChangeDetect";
    public static final String PDIC_PHONETIC = "PDicPhonetic";
    public static final String INCREMENTAL_SEARCH = "IncrementalSearch";
    public static final String ROMA_KANA = "Romakana";
    public static final String USE_UNICODE = "UseUnicode";
    public static final String AUTO_SCAN_DICT = "AutoScanDict";
	/**
	 * Theme codes are stored as strings by the list preference and parsed back by getTheme.
	 * THEME_DAYNIGHT is -1, the same number that getNightMode's default "-1" parses to.
	 */
	public static final String THEME = "Theme";
	public static final int THEME_LIGHT = 0;
	public static final int THEME_BLACK = 1;
	public static final int THEME_LIGHTYELLOW = 2;
	public static final int THEME_DARKBLUE = 3;
	public static final int THEME_LIGHTBLUE = 4;
	public static final int THEME_DARKGRAY = 5;
    public static final int THEME_DAYNIGHT = -1;
    public static final String FONTSIZE = "FontSize";
    public static final String TITLEFONTSIZE = "TitleFontSize";
	public static final String LINEGAP = "LineGap";
	public static final String PANE_MODE = "PaneMode";
	/**
	 * Pane codes are compared against the int that getPaneMode parses from the stored string.
	 */
	public static final int PANE_SINGLE = 0;
	public static final int PANE_DUAL_ALWAYS = 1;
	public static final int PANE_DUAL_LANDSCAPE = 2;
	public static final String WORD_INFLECTOR = "WordInflect";
	public static final String UNACCENTED_STRING = "UnaccentedString";
	public static final String USE_KEYBOARD = "UseKeyboard";
	public static final String HIGHLIGHT = "Highlight";
	public static final String ZOOM = "Zoom";
	public static final String WIKIPEDIA = "Wikipedia";
	public static final String GESTURE = "Gesture";
	public static final String DATA_PATH = "DataPath";
	public static final String RESEARCH_DICT = "ResearchDict";
	public static final String GRP_NAME = "GrpName";
	public static final String DICT_PATH = "DictPath";
	public static final String DICT_PATH2 = "DictPath2";
	public static final String CUSTOM_FONT = "CustomFont";
	public static final String MAX_GROUPS = "MaxGroups";
	public static final String GRP_NAMES_ARRAY = "GrpNamesArray";
    public static final String LOCALE = "Locale";
    public static final String TTS_LOCALE = "TTSLocale";
    public static final String SCREEN_ORIENTATION = "ScreenOrientation";
    public static final String LAST_FOLDER = "LastFolder";
    public static final String LINKUNDERLINE = "LinkUnderLine";
    public static final String ABOUT = "about";
    public static final String SEPARATOR = "Separator";
    public static final String NIGHT_MODE = "nightMode";
    public static final String SUGGESTION = "SuggestionHistory";
    public static final String OVERSCROLL = "OverScroll";
    public static final String SHOWALLITEMS = "showAllItems";
    /**
     * getSpeechPitch and getSpeechSpeed read these keys through equal string literals, not through
     * these constants.
     */
    public static final String SPEECH_PITCH = "speechPitch";
    public static final String SPEECH_SPEED = "speechSpeed";

    /**
     * These are suffixes appended to the external storage root. getDictPath probes them in this
     * order on platforms below Q, so an earlier entry wins when several folders exist.
     */
    public static final String defaultDictPath[] = {"/EBPocket", "/EBPOCKET", "/EPWING",
    		                                        "/external_sd/EBPocket", "/external_sd/EBPOCKET", "/external_sd/EPWING"};

	
    /**
     * One listener instance is shared by every list preference registered in onCreate; it only
     * forwards to the method below.
     */
    private OnPreferenceChangeListener listPreference_OnPreferenceChangeListener
        = new OnPreferenceChangeListener() {
            
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return listPreference_OnPreferenceChange(preference, newValue);
            }
        };
        
    /**
     * newValue is the selected entry value as a string. findIndexOfValue finds its position in the
     * entry values, and the same position in getEntries gives the label the user saw. For example,
     * picking the third value shows the third label as the summary. Returning true lets the
     * framework save the new value.
     */
    private boolean listPreference_OnPreferenceChange(Preference preference, Object newValue) {
        ListPreference lp = (ListPreference)preference;
        int index = lp.findIndexOfValue(((String)newValue));
        preference.setSummary((lp.getEntries())[index]);
        return true;
    }
    
    /**
     * Same forwarding pattern as the list listener, for text preferences whose summary should echo
     * the typed value.
     */
    private OnPreferenceChangeListener editTextPreference_OnPreferenceChangeListener
        = new OnPreferenceChangeListener() {
            
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return editTextPreference_OnPreferenceChange(preference, newValue);
            }
        };

    /**
     * toString is used so that any value type the preference passes becomes the summary text;
     * returning true accepts the change.
     */
    private boolean editTextPreference_OnPreferenceChange(Preference preference, Object newValue) {
        preference.setSummary(newValue.toString());
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// super.onCreate and addPreferencesFromResource must run before any findPreference call,
    	// because lookups return nothing until the XML is inflated.
    	super.onCreate(savedInstanceState);
   		addPreferencesFromResource(R.xml.settings_free);

    	// Each list preference gets the listener for later changes, and its summary is set now
    	// from getEntry so the current choice shows as soon as the screen opens.
    	ListPreference lp = (ListPreference)findPreference(MAX_HIT);
    	lp.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
   		lp.setSummary(lp.getEntry());

    	lp = (ListPreference)findPreference(PANE_MODE);
    	lp.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
   		lp.setSummary(lp.getEntry());

    	lp = (ListPreference)findPreference(THEME);
    	lp.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
   		lp.setSummary(lp.getEntry());

    	lp = (ListPreference)findPreference(FONTSIZE);
    	lp.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
   		lp.setSummary(lp.getEntry());

    	lp = (ListPreference)findPreference(TITLEFONTSIZE);
    	lp.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
   		lp.setSummary(lp.getEntry());

    	lp = (ListPreference)findPreference(LINEGAP);
    	lp.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
   		lp.setSummary(lp.getEntry());
        
        lp = (ListPreference)findPreference(SCREEN_ORIENTATION);
        lp.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
        lp.setSummary(lp.getEntry());
        
        lp = (ListPreference)findPreference(LOCALE);
        lp.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
        lp.setSummary(lp.getEntry());

        // Only this preference is null-checked, so the screen still opens when the XML has no
        // night-mode entry. The others above are cast and used directly and must exist in the XML.
        lp = (ListPreference)findPreference(NIGHT_MODE);
        if (lp != null) {
            lp.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
            lp.setSummary(lp.getEntry());
        }

        // The About row's summary shows the installed versionName. If the package lookup fails,
        // the trace is printed and the summary is left as the XML set it.
        AboutPreference ap = (AboutPreference)findPreference(ABOUT);
        String packageName = getPackageName();
        try {
        	PackageInfo p = getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
        	ap.setSummary(p.versionName);
        } catch (NameNotFoundException e) {
    	   e.printStackTrace();
        }
    }
    
	/**
	 * Like every getter here, it returns the stored value, or the default given in the call when
	 * the key has never been written.
	 */
	public static int getDictNumber(Context context) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getInt(DICT_NUM, 0);
	}
	
	public static int getCurrentTab(Context context) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getInt(CURRENT_TAB, 0);
	}

	/**
	 * commit writes synchronously before returning, so a reader called right after sees the new
	 * tab. Its boolean result is not checked.
	 */
	public static void setCurrentTab(Context context, int tab) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = pref.edit();
		editor.putInt(CURRENT_TAB, tab);
		editor.commit();
	}
	
	/**
	 * Stored as an int, unlike the list-backed numeric settings. The default is 23 when nothing
	 * has been saved.
	 */
	public static int getVSplitRatio(Context context) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getInt(VSPLIT_RATIO, 23);
	}
	
	public static void setVSplitRatio(Context context, int ratio) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = pref.edit();
		editor.putInt(VSPLIT_RATIO, ratio);
		editor.commit();
	}
	
	public static int getSearchMethod(Context context) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getInt(SEARCH_METHOD, 0);
	}	
    
    /**
     * List preferences keep numbers as strings, so the value is parsed here. Text that is not a
     * decimal integer makes Integer.parseInt throw NumberFormatException.
     */
    public static int getScreenOrientation(Context context) {
    	SharedPreferences pref;
    	pref = PreferenceManager.getDefaultSharedPreferences(context);
        String orientation = pref.getString(SCREEN_ORIENTATION, "0");
        return Integer.parseInt(orientation);	    
    }

	public static boolean getSearchAllDict(Context context) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(SEARCH_ALL_DICT, false);
	}
		
	public static boolean getContinuousMode(Context context) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(CONTINUOUS_MODE, true);
	}
	
	public static boolean getIncrementalSearch(Context context) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(INCREMENTAL_SEARCH, false);
	}

	public static boolean getRomakana(Context context) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(ROMA_KANA, false);
	}
		
	public static boolean getUseUnicode(Context context) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(USE_UNICODE, true);
	}
	
	public static boolean getClipboardSearch(Context context) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(CLIPBOARD_SEARCH, false);
	}
	
	public static boolean getClipboardChangeDetect(Context context) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(CLIPBOARD_CHANGE_DETECT, false);
	}
		
	public static boolean getWordInflect(Context context) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(WORD_INFLECTOR, false);
	}

	public static boolean getUnaccentedString(Context context) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(UNACCENTED_STRING, false);
	}
	
	public static boolean getLinkUnderLine(Context context) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(LINKUNDERLINE, true);
	}

    public static boolean getSeparator(Context context) {
   		SharedPreferences pref;
   		pref = PreferenceManager.getDefaultSharedPreferences(context);
   		return pref.getBoolean(SEPARATOR, true);
    }

    public static boolean getSuggestion(Context context) {
   		SharedPreferences pref;
   		pref = PreferenceManager.getDefaultSharedPreferences(context);
   		return pref.getBoolean(SUGGESTION, false);
    }

    public static boolean getOverScroll(Context context) {
    	SharedPreferences pref;
    	pref = PreferenceManager.getDefaultSharedPreferences(context);
    	return pref.getBoolean(OVERSCROLL, true);
    }

    /**
     * List preferences store their values as strings, so getters like this one parse them, and
     * their defaults must be numeric text. Here the default "1" equals PANE_DUAL_ALWAYS.
     */
    public static int getPaneMode(Context context) {
    	SharedPreferences pref;
    	pref = PreferenceManager.getDefaultSharedPreferences(context);
        String mode = pref.getString(PANE_MODE, "1");
        return Integer.parseInt(mode);
    }
		
	public static boolean getPDicPhonetic(Context context) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(PDIC_PHONETIC, true);
	}
	
	public static boolean getUseKeyboard(Context context) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(USE_KEYBOARD, true);
	}
	
	/**
	 * The folder is chosen by platform level. On R and above, any stored value is ignored and the
	 * app-specific external folder plus /EPWING is returned. On Q, the stored value is used unless
	 * it is null or empty, falling back to that same folder without saving it. Below Q, an empty
	 * value triggers a search of the shared storage root.
	 */
	public static String getDictPath(Context context) {
		String dictPath;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            dictPath = context.getExternalFilesDir(null).getAbsolutePath() + "/EPWING";
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			SharedPreferences pref;
			pref = PreferenceManager.getDefaultSharedPreferences(context);
			dictPath = pref.getString(DICT_PATH, "");
			if (dictPath == null || (dictPath != null && dictPath.length() == 0)) {
				dictPath = context.getExternalFilesDir(null).getAbsolutePath() + "/EPWING";
			}
		} else {
			SharedPreferences pref;
			pref = PreferenceManager.getDefaultSharedPreferences(context);
			dictPath = pref.getString(DICT_PATH, "");
			if (dictPath == null || (dictPath != null && dictPath.length() == 0)) {
				// For example, with a root of /sdcard where /sdcard/EPWING exists but the two
				// EBPocket spellings before it do not, /sdcard/EPWING is stored and returned.
				String sdPath = Environment.getExternalStorageDirectory().getPath();
				String state = Environment.getExternalStorageState();
				// When the storage state is MEDIA_REMOVED, nothing is probed or stored and the
				// empty string read above is returned.
				if (!state.equals(Environment.MEDIA_REMOVED)) {
					boolean exists = false;
					String path;
					for (int i = 0; i < defaultDictPath.length; i++) {
						File dir = new File(sdPath + defaultDictPath[i]);
						if (dir.exists()) {
							path = sdPath + defaultDictPath[i];
							setDictPath(context, path);
							dictPath = path;
							exists = true;
							break;
						}
					}
					// If no candidate exists, /EBPocket is created under the root. The path is
					// stored and returned even when mkdir fails, and the failure is only logged.
					if (!exists) {
						path = sdPath + "/EBPocket";
						File dir = new File(path);
						boolean ok = dir.mkdir();
						if (!ok) {
							Log.v("mkdir failed: ", path);
						}
						setDictPath(context, path);
						dictPath = path;
					}
				}
			}
		}
		return dictPath;
	}

	public static void setDictPath(Context context, String path) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = pref.edit();
		editor.putString(DICT_PATH, path);
		editor.commit();
	}
	
	/**
	 * There is no fallback here: the empty string comes back when no second path was ever stored.
	 */
	public static String getDictPath2(Context context) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getString(DICT_PATH2, "");
	}
	
	/**
	 * The path is built from the system data directory and the package name, not read from
	 * preferences. load and save append /files to it as the folder they copy to and from external
	 * storage.
	 */
	public static String getDataPath(Context context) {
		String path = Environment.getDataDirectory().getPath() + "/data/" + context.getPackageName();
		return path;
	}
	
	/**
	 * The default "1000" is text because the list preference stores strings; the result is parsed
	 * as a decimal integer.
	 */
	public static int getMaxHit(Context context) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
        String hit = pref.getString(MAX_HIT, "1000");
        return Integer.parseInt(hit);
	}
	
	public static boolean getResearchDict(Context context) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(RESEARCH_DICT, true);
	}
	
	/**
	 * The default equals the file name that getGroupTitle assigns to the first group.
	 */
	public static String getGrpName(Context context) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getString(GRP_NAME, "EBPOCKET.GRP");
	}

	public static String getCustomFont(Context context) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getString(CUSTOM_FONT, "");
	}

	/**
	 * The default "0" parses to THEME_LIGHT.
	 */
	public static int getTheme(Context context) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		String theme = pref.getString(THEME, "0");
		return Integer.parseInt(theme);
	}

	/**
	 * The defaults are 16 for body text, 18 for titles (below) and 125 for the line gap. Each is
	 * parsed from the stored string.
	 */
	public static int getFontSize(Context context) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		String size = pref.getString(FONTSIZE, "16");
		return Integer.parseInt(size);
	}
	
	public static int getTitleFontSize(Context context) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		String size = pref.getString(TITLEFONTSIZE, "18");
		return Integer.parseInt(size);
	}
	
	public static int getLineGap(Context context) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		String size = pref.getString(LINEGAP, "125");
		return Integer.parseInt(size);
	}

	public static boolean getZoom(Context context) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(ZOOM, true);
	}
	
	public static boolean getHighlight(Context context) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(HIGHLIGHT, true);
	}
	
	public static boolean getWikipedia(Context context) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(WIKIPEDIA, true);
	}
	
	public static boolean getGesture(Context context) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(GESTURE, false);
	}

	/**
	 * Stored as a string and parsed. It bounds both the default name list and the search in
	 * getGroupTitle.
	 */
	public static int getMaxGroups(Context context) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		String max = pref.getString(MAX_GROUPS, "5");
		return Integer.parseInt(max);
	}
	
	/**
	 * The default is built on every call, even when a stored value exists, and is returned only
	 * when the key is absent.
	 */
	public static String getGrpNamesArray(Context context) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		int max = getMaxGroups(context);
		String names = "";
		for (int i = 0; i < max; i++) {
			// With five groups the default is "Group#1\tGroup#2\tGroup#3\tGroup#4\tGroup#5\t".
			// String.split drops the trailing empty field, so callers that split on tabs get five
			// names.
			names += String.format("Group#%d", i + 1) + "\t";
		}
		String array = pref.getString(GRP_NAMES_ARRAY, names);
		return array;
	}

	public static void setGrpNamesArray(Context context, String array) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = pref.edit();
		editor.putString(GRP_NAMES_ARRAY, array);
		editor.commit();
	}
	
	/**
	 * The default "system" is returned as is; turning it into a Locale is left to the caller.
	 */
	public static String getLocale(Context context) {
	    SharedPreferences pref;
	    pref = PreferenceManager.getDefaultSharedPreferences(context);
	    String locale = pref.getString(LOCALE, "system");
	    return locale;
	}
	
	public static String getTTSLocale(Context context) {
        SharedPreferences pref;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        String locale = pref.getString(TTS_LOCALE, "ja");
        return locale;
    }
	
    /**
     * The default is false, so the feature is off until the user enables it.
     */
    public static boolean getShowAllItems(Context context) {
        SharedPreferences pref;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(SHOWALLITEMS, false);
    }

    public static boolean getAutoScanDict(Context context) {
   		SharedPreferences pref;
   		pref = PreferenceManager.getDefaultSharedPreferences(context);
   		return pref.getBoolean(AUTO_SCAN_DICT, true);
    }
	

	/**
	 * Maps the current group file name back to its display name. Group index i uses the file name
	 * EBPOCKET.GRP for i 0 and EBPOCKET#(i+1).GRP otherwise. For example, "EBPOCKET#3.GRP" matches
	 * i 2 and returns names[2], or "Group#3" when the stored list has fewer than three names. A
	 * file name outside the first maxGroups groups, or one that differs even in letter case,
	 * yields the empty string.
	 */
	public static String getGroupTitle(Context context) {
		String grp = getGrpName(context);
		String[] names = getGrpNamesArray(context).split("\t");
		int maxGroups = getMaxGroups(context);
		String fileName;
		for (int i = 0; i < maxGroups; i++) {
			if (i == 0) {
				fileName = "EBPOCKET.GRP";
			} else {
				fileName = String.format("EBPOCKET#%d.GRP", i+1);
			}
			if (fileName.compareTo(grp) == 0) {
				if (i < names.length) {
					return names[i];
				} else {
					return String.format("Group#%d", i + 1);
				}
			}
		}
		return "";
	}

    /**
     * The steps run in order: delete old files, make sure the external Settings folder exists,
     * copy its GRP, txt, ini and db files into internal storage, then parse Preferences.txt. The
     * copy must come before parsing so that a backed-up Preferences.txt replaces the local one.
     * The method returns false only when createSDDataPath returns null. An IOException, including
     * a missing file, is logged and true is still returned.
     */
    public static boolean load(Context context) {
    	
    	deleteOldSettings(context);
    	
        String sdDataPath = createSDDataPath(context);
        if (sdDataPath == null) {
            return false;
    	}
    	
    	copyFiles(sdDataPath, getDataPath(context) + "/files");
        
        try {
        	FileInputStream in = context.openFileInput("Preferences.txt");
        	BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        	
        	SharedPreferences pref;
        	pref = PreferenceManager.getDefaultSharedPreferences(context);
        	Editor editor = pref.edit();
        	
        	String key;
        	String value;
        	while (true) {
        		String line = reader.readLine();
                if (line == null) {
                	break;
                }

        		// The key is the text before the first '=', and the value is everything after it,
        		// so values that contain '=' survive. For example, "DictPath=/a=b" gives the key
        		// DictPath and the value "/a=b".
        		String[] item = line.split("=");
        		key = item[0];
        		value = line.substring(key.length() + 1);
        		
        		// Each put must use the type that the matching getter reads. List-backed settings
        		// such as MaxHit, Theme, FontSize and MaxGroups are strings, DictNum and
        		// SearchMethod are ints, and switches are booleans; a mismatched type makes the
        		// getter throw ClassCastException. Keys not listed here are skipped.
        		// Boolean.parseBoolean returns false for anything but "true" in any letter case.
        		if (key.equals("GrpName")) {
        			editor.putString("GrpName", value);
        		} else if (key.equals("DictPath")) {
        			editor.putString("DictPath", value);
        		} else if (key.equals("DictPath2")) {
        			editor.putString("DictPath2", value);
        		} else if (key.equals("DataPath")) {
        			editor.putString("DataPath", value);
        		} else if (key.equals("DictNum")) {
        			editor.putInt("DictNum", Integer.parseInt(value));
        		} else if (key.equals("SearchMethod")) {
        			editor.putInt("SearchMethod", Integer.parseInt(value));
        		} else if (key.equals("MaxHit")) {
        			editor.putString("MaxHit", value);
        		} else if (key.equals("SearchAllDict")) {
        			editor.putBoolean("SearchAllDict", Boolean.parseBoolean(value));
        		} else if (key.equals("ContinuousMode")) {
        			editor.putBoolean("ContinuousMode", Boolean.parseBoolean(value));
        		} else if (key.equals("PDicPhonetic")) {
        			editor.putBoolean("PDicPhonetic", Boolean.parseBoolean(value));
        		} else if (key.equals("ClipboardSearch")) {
        			editor.putBoolean("ClipboardSearch", Boolean.parseBoolean(value));
        		} else if (key.equals("ClipboardChangeDetect")) {
        			editor.putBoolean("ClipboardChangeDetect", Boolean.parseBoolean(value));
        		} else if (key.equals("IncrementalSearch")) {
        			editor.putBoolean("IncrementalSearch", Boolean.parseBoolean(value));
        		} else if (key.equals("Romakana")) {
        			editor.putBoolean("Romakana", Boolean.parseBoolean(value));
        		} else if (key.equals("UseUnicode")) {
            		editor.putBoolean("UseUnicode", Boolean.parseBoolean(value));
        		} else if (key.equals("Theme")) {
        			editor.putString("Theme", value);
        		} else if (key.equals("FontSize")) {
        			editor.putString("FontSize", value);
        		} else if (key.equals("TitleFontSize")) {
        			editor.putString("TitleFontSize", value);
        		} else if (key.equals("LineGap")) {
        			editor.putString("LineGap", value);
        		} else if (key.equals("PaneMode")) {
        			editor.putString("PaneMode", value);
        		} else if (key.equals("WordInflect")) {
            		editor.putBoolean("WordInflect", Boolean.parseBoolean(value));
        		} else if (key.equals("UnaccentedString")) {
            		editor.putBoolean("UnaccentedString", Boolean.parseBoolean(value));
        		} else if (key.equals("CustomFont")) {
        			editor.putString("CustomFont", value);
        		} else if (key.equals("ResearchDict")) {
        			editor.putBoolean("ResearchDict", Boolean.parseBoolean(value));
        		} else if (key.equals("Zoom")) {
        			editor.putBoolean("Zoom", Boolean.parseBoolean(value));
        		} else if (key.equals("Highlight")) {
        			editor.putBoolean("Highlight", Boolean.parseBoolean(value));
        		} else if (key.equals("Wikipedia")) {
        			editor.putBoolean("Wikipedia", Boolean.parseBoolean(value));
        		} else if (key.equals("Gesture")) {
        			editor.putBoolean("Gesture", Boolean.parseBoolean(value));
        		} else if (key.equals("GrpNamesArray")) {
        			// This goes through setGrpNamesArray, which commits its own editor at once,
        			// separate from the batch editor committed after the loop.
        			setGrpNamesArray(context, value);
        		} else if (key.equals("ScreenOrientation")) {
        			editor.putString("ScreenOrientation", value);
        		} else if (key.equals("UseKeyboard")) {
        			editor.putBoolean("UseKeyboard", Boolean.parseBoolean(value));
        		} else if (key.equals("MaxGroups")) {
        			editor.putString("MaxGroups", value);
        		} else if (key.equals("LinkUnderLine")) {
            		editor.putBoolean("LinkUnderLine", Boolean.parseBoolean(value));
            	} else if (key.equals("Separator")) {
            		editor.putBoolean("Separator", Boolean.parseBoolean(value));
            	} else if (key.equals("SuggestionHistory")) {
            		editor.putBoolean("SuggestionHistory", Boolean.parseBoolean(value));
            	} else if (key.equals("OverScroll")) {
                	editor.putBoolean("OverScroll", Boolean.parseBoolean(value));
                }
        	}
        	
        	// All other parsed values are saved by this single commit. If reading throws partway
        	// through, control jumps to the catch, and none of the batched values are stored.
        	editor.commit();
        	reader.close();
        } catch (IOException e) {
        	Log.e("EBPocket", e.toString());
	    }

    	return true;
    }

    /**
     * Unlike load, this copies only ini files from external Settings into internal storage. It
     * deletes nothing and parses nothing.
     */
    public static void loadIni(Context context) {
        String sdDataPath = createSDDataPath(context);
        if (sdDataPath == null) {
            return;
        }
        copyIni(sdDataPath, getDataPath(context) + "/files");
    }
    
	/**
	 * MODE_PRIVATE replaces any earlier Preferences.txt. Ints are written with %d and booleans
	 * with %b, and these are the textual forms load parses back. Settings not written here, such
	 * as Locale, NightMode or the TTS and speech values, are not carried by the file.
	 */
	public static boolean save(Context context) {
        try {
        	FileOutputStream out = context.openFileOutput("Preferences.txt", Context.MODE_PRIVATE);
        	PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
            writer.format("%s=%s\n", "GrpName", getGrpName(context));
            // Below Q, getDictPath may also store a newly found folder as a side effect of this
            // call.
            writer.format("%s=%s\n", "DictPath", getDictPath(context));
            writer.format("%s=%s\n", "DictPath2", getDictPath2(context));
            writer.format("%s=%s\n", "DataPath", getDataPath(context));
            writer.format("%s=%d\n", "DictNum", getDictNumber(context));
            writer.format("%s=%d\n", "SearchMethod", getSearchMethod(context));
            // Written as a number but read back by load as a string. The decimal text is the same
            // form that getMaxHit parses.
            writer.format("%s=%d\n", "MaxHit", getMaxHit(context));
            writer.format("%s=%b\n", "SearchAllDict", getSearchAllDict(context));
            writer.format("%s=%b\n", "ContinuousMode", getContinuousMode(context));
            writer.format("%s=%b\n", "PDicPhonetic", getPDicPhonetic(context));
			writer.format("%s=%b\n", "ClipboardSearch", getClipboardSearch(context));
			writer.format("%s=%b\n", "ClipboardChangeDetect", getClipboardChangeDetect(context));
			writer.format("%s=%b\n", "IncrementalSearch", getIncrementalSearch(context));
			writer.format("%s=%b\n", "Romakana", getRomakana(context));
			writer.format("%s=%b\n", "UseUnicode", getUseUnicode(context));
            writer.format("%s=%d\n", "Theme", getTheme(context));
            writer.format("%s=%d\n", "FontSize", getFontSize(context));
            writer.format("%s=%d\n", "PaneMode", getPaneMode(context));
            writer.format("%s=%b\n", "WordInflect", getWordInflect(context));
            writer.format("%s=%b\n", "UnaccentedString", getUnaccentedString(context));
            writer.format("%s=%b\n", "ResearchDict", getResearchDict(context));
            writer.format("%s=%s\n", "CustomFont", getCustomFont(context));
            writer.format("%s=%b\n", "Zoom", getZoom(context));
            writer.format("%s=%b\n", "Highlight", getHighlight(context));
            writer.format("%s=%b\n", "Wikipedia", getWikipedia(context));
            writer.format("%s=%b\n", "Gesture", getGesture(context));
            // The tab-separated list is written unchanged, so the tabs stay inside one line and
            // load reads the whole list as one value.
            writer.format("%s=%s\n", "GrpNamesArray", getGrpNamesArray(context));
            writer.format("%s=%d\n", "TitleFontSize", getTitleFontSize(context));
            writer.format("%s=%d\n", "ScreenOrientation", getScreenOrientation(context));
            writer.format("%s=%d\n", "LineGap", getLineGap(context));
            writer.format("%s=%b\n", "UseKeyboard", getUseKeyboard(context));
            writer.format("%s=%d\n", "MaxGroups", getMaxGroups(context));
            writer.format("%s=%b\n", "LinkUnderLine", getLinkUnderLine(context));
            writer.format("%s=%b\n", "Separator", getSeparator(context));
            writer.format("%s=%b\n", "SuggestionHistory", getSuggestion(context));
            writer.format("%s=%b\n", "OverScroll", getOverScroll(context));
            // Closing flushes the buffered text to the file. PrintWriter does not throw on write
            // errors, so the catch sees only failures from opening the file or setting up the
            // encoding.
            writer.close();
        } catch (IOException e) {
            Log.e("EBPocket", e.getMessage());
        }

        // The copy runs after the file is written, so the external copy includes the
        // Preferences.txt just produced.
        String sdDataPath = createSDDataPath(context);
        if (sdDataPath == null) {
            return false;
        }
        copyFiles(getDataPath(context) + "/files", sdDataPath);
        return true;
    }
	
    /**
     * Returns the Settings folder under the app-specific external files directory. Only this one
     * level is created, the mkdir result is ignored, and the path is returned either way.
     */
    private static String createSDDataPath(Context context) {
    	String sdDataPath = context.getExternalFilesDir(null).getAbsolutePath() + "/Settings";
        File mkDir = new File(sdDataPath);
        if (!mkDir.exists()) {
            mkDir.mkdir();
        }
        return sdDataPath;
    }

    /**
     * Copies only regular files directly inside from, without recursing into folders. The suffix
     * check ignores letter case, and a same-named file in to is overwritten. An exception on one
     * file is printed and the loop moves on to the next.
     */
    private static void copyFiles(String from, String to) {
    	File sd = new File(from);
        File[] files = sd.listFiles();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if(file.isFile()){
                //GRP、txt、ini、dbファイルをコピーする
                String suffix = getSuffix(file.getName());
                if (suffix.equalsIgnoreCase("GRP") ||
                    suffix.equalsIgnoreCase("txt") ||
                    suffix.equalsIgnoreCase("ini") || 
                    suffix.equalsIgnoreCase("db")) {
                    File copyFile = new File(to + File.separator
                        + file.getName());
                    try {
                        InputStream in = new FileInputStream(file);
                        // The buffer size is taken from available() before the single read, and
                        // those bytes become the whole copied file.
                        int size = in.available();
                        byte[] data = new byte[size];
                        in.read(data);

                        OutputStream out = new FileOutputStream(copyFile);
                        out.write(data);
                        out.close();
                        in.close();

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }

	/**
	 * Same copy procedure as copyFiles, restricted to the ini suffix in any letter case.
	 */
	private static void copyIni(String from, String to) {
    	File sd = new File(from);
        File[] files = sd.listFiles();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if(file.isFile()){
                //iniファイルをコピーする
                String suffix = getSuffix(file.getName());
                if (suffix.equalsIgnoreCase("ini")) {
                    File copyFile = new File(to + File.separator + file.getName());
                    try {
                        InputStream in = new FileInputStream(file);
                        int size = in.available();
                        byte[] data = new byte[size];
                        in.read(data);

                        OutputStream out = new FileOutputStream(copyFile);
                        out.write(data);
                        out.close();
                        in.close();

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }

	/**
	 * Runs only when profile.ini exists at the root of the app-specific external files directory.
	 * It then deletes each non-folder there whose suffix is exactly txt, ini, db or GRP. This
	 * match is case-sensitive, unlike the one in copyFiles. profile.ini itself has the ini suffix
	 * and is removed, so later calls return at the first check. The Settings folder is a directory
	 * and is left alone.
	 */
	private static void deleteOldSettings(Context context) {
		
		File file = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/profile.ini");
		if (!file.exists()) {
			return;
		}
		
		file = new File(context.getExternalFilesDir(null).getAbsolutePath());
    	String[] files = file.list();
    	
    	File fl;
    	for (int i = 0; i < files.length; i++) {
    		fl = new File(file, files[i]);
    		if (false == fl.isDirectory()) {
    			String suffix = getSuffix(files[i]);
    			if (suffix.equals("txt") == true ||
    				suffix.equals("ini") == true ||
    				suffix.equals("db") == true  ||
    				suffix.equals("GRP") == true) {
    				fl.delete();
    			}
    		}
    	}
    }

	/**
	 * Returns the text after the last dot, for example "ini" for "a.b.ini" and "txt" for ".txt". A
	 * null name gives null. A name with no dot is returned whole, so a file named just "db"
	 * matches the db check in the copy and delete loops.
	 */
	private static String getSuffix(String fileName){
        if(fileName == null){
            return null;
        }
        int point = fileName.lastIndexOf(".");
        if (point != -1) {
            return fileName.substring(point + 1);
        }
        return fileName;
    }
	
    /**
     * Speech settings are stored as ints, not strings, and both default to 5.
     */
    public static int getSpeechSpeed(Context context) {
        SharedPreferences pref;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        int speed = pref.getInt("speechSpeed", 5);
        return speed;
    }
    
    public static int getSpeechPitch(Context context) {
        SharedPreferences pref;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        int pitch = pref.getInt("speechPitch", 5);
        return pitch;
    }
    
    /**
     * The list preference stores the mode as a string; the default "-1" parses to -1.
     */
    public static int getNightMode(Context context) {
    	SharedPreferences pref;
    	pref = PreferenceManager.getDefaultSharedPreferences(context);
    	String mode = pref.getString(NIGHT_MODE, "-1");
    	return Integer.parseInt(mode);
	}

    /**
     * The default is the same /EPWING folder under app-specific external storage that getDictPath
     * uses on R and above.
     */
    public static String getLastFolder(Context context) {
        String path = context.getExternalFilesDir(null).getAbsolutePath() + "/EPWING";
        SharedPreferences pref;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(LAST_FOLDER, path);
    }

    /**
     * commit stores the folder synchronously, so the next getLastFolder call returns it.
     */
    public static void setLastFolder(Context context, String folder) {
        SharedPreferences pref;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        editor.putString(LAST_FOLDER, folder);
        editor.commit();
    }

}
