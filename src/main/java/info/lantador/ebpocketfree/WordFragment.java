/*
 * Shows one dictionary definition in a WebView and sends the user's taps, links and menu actions
 * back into the app. newInstance packs the entry into the fragment arguments. onCreateView reads
 * them into fields, configures the view and calls loadPage, which rewrites the definition markup
 * for the current Dictionary.getEBType() and wraps it in HTML with CSS built from the theme and
 * Settings. Links in that HTML call the AndroidBridge object registered as window.android, and
 * most bridge methods post their work to the shared handler. Jumps build a new WordFragment
 * through launchNewPage, which first stores the current scroll position in this fragment's
 * arguments so onStart can restore it later. Sound and speech state live in mMediaPlayer and the
 * static EBPocket.tts, and onPause stops both.
 */
package info.lantador.ebpocketfree;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.zip.ZipFile;

public class WordFragment extends Fragment {
	/**
	 * Headword of the shown entry. It is used for the activity title, and it becomes the bookmark
	 * word for the T_PDIC, T_SQL, T_STAR and T_MDICT types.
	 */
	private String mSearchWord;
	/**
	 * Raw definition markup as it was passed in, before loadPage rewrites it. Sharing, speech
	 * fallback and bookmark word extraction read this unrewritten form.
	 */
	private String mDefinitionStr;
	private String mDictionaryName;
	/**
	 * Index given to Dictionary.getCatalog. It also names the per-dictionary resource folder
	 * through %03d, so 7 gives "/files/007/".
	 */
	private int mDictionaryNumber;
    /**
     * Entry address. doBookmark and addRecent store an entry only when the page is above zero.
     */
    private int mPage;
	private int mItemNumber;
	private int moffs;
	/**
	 * When this equals 1, loadPage never appends the next-page button.
	 */
	private int mGraphMenu;
	private CustomWebView mWebView;
	private static final String TAG = "EBPocket";
    /**
     * True when the host activity shows a visible R.id.details view. It decides the title, whether
     * an options menu is offered, which container launchNewPage replaces, and whether
     * searchSelectedText finishes the activity.
     */
    private boolean mDualPane;
	/**
	 * Created with the fragment, so posted runnables run on the Looper of the thread that built
	 * the fragment. Bridge calls are posted here because WebView calls JavascriptInterface methods
	 * on a background thread.
	 */
	private final Handler handler = new Handler();
    /**
     * One of the Settings.THEME_* values. loadPage uses it to pick a CSS block, and it is passed
     * on to every page and activity opened from here.
     */
    private int m_theme;
    private String m_customFont;
    
    /**
     * The argument keys written here must match the ones onCreateView reads. "scrollY" is not set
     * here; launchNewPage adds it later.
     */
    public static WordFragment newInstance(String searchWord, String definitionStr, String dictionaryName, int itemNumber, int dictionaryNumber,
    		int page,int offs,int graph_menu, int theme, String customFont) {
    	WordFragment f = new WordFragment();

    	Bundle args = new Bundle();

    	args.putString("word", searchWord);
    	args.putString("definition", definitionStr);
    	args.putString("dictionaryName", dictionaryName);
    	args.putInt("itemNumber", itemNumber);
    	args.putInt("dictionaryNumber", dictionaryNumber);
    	args.putInt("page",page);
    	args.putInt("offs",offs);
    	args.putInt("graph_menu",graph_menu);
        args.putInt("theme", theme);
        args.putString("customFont", customFont);

    	f.setArguments(args);

    	return f;
    }

    // parse pdic text like "<INDENT=05>"
    public static final Pattern pat_pdic_head    = Pattern.compile("<INDENT=[0-9]*>");

    /// parse pdic text like "<A HREF=\"#id\">"
    public static final Pattern pat_sql_idkey    = Pattern.compile("<A HREF=\"#(.*?)\">");
    /// parse pdic sound links (wav, mp4, mp3)
    public static final Pattern pat_sql_mmpath    = Pattern.compile("<A HREF=[\"'](.*?)\\.(wav|mp4|mp3)[\"'](.*?)>");

    /// parse star dict text like "<a href=\"bword://word\">"
    public static final Pattern pat_star_idkey    = Pattern.compile("<a href=[\"']bword://(.*?)[\"']>");
    /// parse star dict sound links (wav, mp4, mp3)
    public static final Pattern pat_star_mmpath    = Pattern.compile("<a href=[\"'](.*?)\\.(wav|mp4|mp3)[\"'](.*?)>");

    /// parse mdict text like "<a href=\"entry://word\">"
    public static final Pattern pat_mdict_entry    = Pattern.compile("<a (.*?)href=[\"']entry://(.*?)[\"']");
    public static final Pattern pat_mdict_entry2    = Pattern.compile("<a (.*?)href=[\"']entry://#(.*?)[\"']");
    /// parse mdict image paths (bmp, gif, jpg, jpeg, png)
    public static final Pattern pat_mdict_imgpath    = Pattern.compile("<img (.*?)src=[\"'](.*?)\\.(bmp|gif|jpg|jpeg|png)[\"']");
    /// parse sound files in mdd.
    public static final Pattern pat_mdict_mmpath    = Pattern.compile("<a (.*?)href=[\"']sound://(.*?)[\"']");

    /// parse css files in mdd.
    public static final Pattern pat_mdict_csspath    = Pattern.compile("<link (.*?)href=[\"'](.*?)[\"']");

    /// parse url
    public static final Pattern pat_url = Pattern.compile("(http://|https://){1}[\\w\\.\\,\\-/:\\#\\?\\=\\&\\;\\%\\~\\+\\@]+");

    // matches kana and CJK ideographs
    public static final Pattern pat_CJK    = Pattern.compile("[\\u3041-\\u3096\\u30A1-\\u30FA\\u3400-\\u9FFF]");

    /**
     * Shared by loadPage and loadData as the loadDataWithBaseURL content type and charset.
     */
    private final String mimeType = "text/html";
    private final String encoding = "utf-8";
    /**
     * At most one player exists at a time. playData releases the old player before creating a new
     * one, and onPause releases it and sets it to null.
     */
    private MediaPlayer mMediaPlayer;

 	@Override
 	public void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
 	}
 	
 	/**
 	 * Returns null when there is no container to attach to. The arguments are read again on each
 	 * call, so a recreated fragment rebuilds its whole state from the Bundle.
 	 */
 	@Override
 	public View onCreateView(LayoutInflater inflater, ViewGroup container,
 			Bundle savedInstanceState) {
 		if (container == null) {
 			return null;
 		}
 		
 		mSearchWord = getArguments().getString("word");
 		mDefinitionStr = getArguments().getString("definition");
 		mDictionaryName = getArguments().getString("dictionaryName");
 		mItemNumber = getArguments().getInt("itemNumber",0);
 		mDictionaryNumber = getArguments().getInt("dictionaryNumber",0);
	 	mPage = getArguments().getInt("page",0);
 		moffs = getArguments().getInt("offs",0);
 		mGraphMenu = getArguments().getInt("graph_menu",0);
 		m_theme = getArguments().getInt("theme",0);
 		m_customFont = getArguments().getString("customFont");

 		mWebView = new CustomWebView(getActivity());
 		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
 		// Uses the same theme attribute that loadPage writes into the body background, so the
 		// empty view and the loaded page share one color.
 		mWebView.setBackgroundColor(getThemeColor(android.R.attr.colorBackground));
 		if (Settings.getOverScroll(getActivity())) {
 			mWebView.setOverScroll(View.OVER_SCROLL_ALWAYS);
 		}
 		else {
 			mWebView.setOverScroll(View.OVER_SCROLL_NEVER);
 		}
 		mMediaPlayer = null;
 		// Dual-pane mode is detected from the activity layout, not from an argument.
 		View detailsFrame = getActivity().findViewById(R.id.details);
 		mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
		if (!mDualPane) {
			// The title is plain text produced by htmlToUnicodeText. An empty headword leaves only
			// the dictionary name in the title.
			if (mSearchWord.length() > 0) {
				String word = EBPocket.htmlToUnicodeText(mSearchWord);
				getActivity().setTitle(word + " : " + mDictionaryName);
			}
			else {
				getActivity().setTitle(mDictionaryName);
			}
		}
		 
		// enable build-in zoom if ZoomControl key is ON.
		boolean zoom;
 		zoom = Settings.getZoom(getActivity());
 		
 		WebSettings webSettings = mWebView.getSettings();
 		webSettings.setBuiltInZoomControls(zoom);
 		webSettings.setDisplayZoomControls(false);
 		webSettings.setAllowFileAccess(true);
		int defaultSize = Settings.getFontSize(getActivity());
		// A stored size outside 10..48 is ignored and the WebView default stays; for example 8
		// leaves the default.
		if (defaultSize >= 10 && defaultSize <= 48) {
			webSettings.setDefaultFontSize(defaultSize);
		}

 		// A null or empty definition leaves the view blank. In that case the JavaScript bridge
 		// used by the selection helpers is never registered.
 		if (mDefinitionStr != null && mDefinitionStr.length() > 0) {
 			loadPage(mDefinitionStr);
 		}

 		registerForContextMenu(mWebView);
 		// The options menu is only offered in single-pane mode; in dual-pane mode
 		// onCreateOptionsMenu is not invoked.
 		setHasOptionsMenu(! mDualPane);

		// in dual pane mode, double tap opens the last word in its own activity.
 		final GestureDetector gesture = new	GestureDetector(getActivity(),
 				new GestureDetector.SimpleOnGestureListener() {
 			
 	        @Override
 	        public boolean onDoubleTap(MotionEvent e) {
 	        	// In dual-pane mode this opens the word last saved in EBPocket in its own
 	        	// WordActivity, carrying the current theme and font. Otherwise, or when nothing is
 	        	// saved, the default double-tap handling applies.
 	        	if (mDualPane) {
 	        		if (EBPocket.last_word != null && EBPocket.last_definition != null) {
 	        			Dictionary.Word word = EBPocket.last_word;

 	        			Intent intent = new Intent();
 	        			intent.setClass(getActivity(), WordActivity.class);
 	        			intent.putExtra("word", word.word);
 	        			intent.putExtra("definition", EBPocket.last_definition);
 	        			intent.putExtra("dictionaryName", word.dictionaryName);
 	        			intent.putExtra("dictionaryNumber", word.dictionaryNumber);
 	        			intent.putExtra("page",word.page);
 	        			intent.putExtra("offs",word.offs);
 	        			intent.putExtra("graph_menu", EBPocket.last_graphMenu);
 	                    intent.putExtra("theme", m_theme);
 	                    intent.putExtra("customFont", m_customFont);
 	        			
 	        			startActivity(intent);
 	        			return true;
 	        		}
 	        	}
 	            return super.onDoubleTap(e);
 	        }
 	        
 	        // wait to guess double-tap, then do onSingleTap 
 	        // later if double tap doesn't launched.
 	        @Override
 	        public boolean onSingleTapConfirmed (MotionEvent e) {
 	        	// search selected text if exists
    			getSelectedTextAndSearch();
 	            // The selection search started above runs asynchronously, so this return value
 	            // does not depend on it.
 	            return super.onSingleTapConfirmed(e);
 	        }

 		});

 		// Any touch stops speech that is in progress. The detector's result decides whether the
 		// event counts as consumed.
 		mWebView.setOnTouchListener(new View.OnTouchListener() {
 			public boolean onTouch(View v, MotionEvent event) {
 				// stop tts immediately
 				if (EBPocket.tts != null) {
 					if (EBPocket.tts.isSpeaking()) {
 						EBPocket.tts.stop();
 					}
 				}
 				return gesture.onTouchEvent(event);
 			}
 		});

 		mWebView.setOnKeyListener(new View.OnKeyListener() {
 		    public boolean onKey(View v, int keyCode, KeyEvent event) {
 		        final int action = event.getAction();
 		        // Only the release of Enter starts the selection search. The press and every other
 		        // key return false, so the WebView still handles them.
 		        if(keyCode == KeyEvent.KEYCODE_ENTER){
 		            if (action == KeyEvent.ACTION_UP) {
 		            	// search if exists selection text
 	 	    			getSelectedTextAndSearch();
 		            	return true;
 		            }
 		        }
 		        return false;
 		    }
 		});
 		
 		return mWebView;
    }

	/**
	 * The script's result is not read here (the callback is null). The script reports back through
	 * window.android.searchSelectedText, which exists only after loadPage has registered
	 * AndroidBridge.
	 */
	protected void getSelectedTextAndSearch() {
		mWebView.evaluateJavascript(
				"javascript:(function getSelectedText() {" +
						"var txt;" +
						"if (window.getSelection) {" +
						"txt = window.getSelection().toString();" +
						"} else if (window.document.getSelection) {" +
						"txt = window.document.getSelection().toString();" +
						"} else if (window.document.selection) {" +
						"txt = window.document.selection.createRange().text;" +
						"}" +
						// call back to java, then search.
						"window.android.searchSelectedText(txt);" +
						"})()", null);
	}

    @Override
    public void onActivityCreated(Bundle savedState) {
    	super.onActivityCreated(savedState);
    }
 	
    @Override
    public void onSaveInstanceState(Bundle outstate) {
    	super.onSaveInstanceState(outstate);
    }

    /**
     * "scrollY" is present only after launchNewPage saved it, when this fragment was replaced by a
     * pushed page and later came back from the back stack. The restore is posted and calls
     * scrollToY, the script function that loadPage defines.
     */
    @Override
    public void onStart() {
    	super.onStart();
    	
		int scrollY = getArguments().getInt("scrollY", 0);
		if (scrollY > 0) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					int scrollY = getArguments().getInt("scrollY", 0);
					if (mWebView != null) {
						mWebView.loadUrl("javascript:scrollToY(" + Integer.toString(scrollY) + ")");
					}
				}
				
			});
		}
     }
 	
    @Override
	public void onPause() {
        super.onPause();
        
        // The player is released so it does not keep playing after the fragment leaves the screen.
        if (mMediaPlayer != null) {
        	mMediaPlayer.stop();
        	mMediaPlayer.release();
        	mMediaPlayer = null;
        }

        if (EBPocket.tts != null) {
        	if (EBPocket.tts.isSpeaking()) {
        		EBPocket.tts.stop();
        	}
        }
    }
    
    /**
     * Chooses the sound URI. For T_STAR, T_MDICT and T_SQL, loadPage has already given links an
     * absolute path. For other types a "file:" URI is used as is, and anything else is taken
     * relative to the app files folder, so "snd/a.wav" becomes "<filesDir>/snd/a.wav".
     * MediaPlayer.create returns null when it cannot prepare the URI, and the exception that
     * follows is swallowed by the outer catch, so nothing plays.
     */
    private void playData(String uriStr) {
    	try {
    		Dictionary dict = Dictionary.getInstance();
            Uri uri = null;

    		if (dict.getEBType() == Dictionary.T_STAR || dict.getEBType() == Dictionary.T_MDICT || dict.getEBType() == Dictionary.T_SQL) {
    			uri = Uri.parse(uriStr);
    		}
    		else if (uriStr.startsWith("file:")) {
        		uri = Uri.parse(uriStr);
    		}
    		else {
    			String imagePath = getActivity().getFilesDir().getAbsolutePath() + "/";
        		uri = Uri.parse(imagePath + uriStr);
    		}

    		if (uri != null) {
    			// The old player is stopped and released before a new one is created, so sounds
    			// never overlap.
    			if (mMediaPlayer != null) {
    				mMediaPlayer.stop();
    				mMediaPlayer.release();
    				mMediaPlayer = null;
    			}
    			mMediaPlayer = MediaPlayer.create(getActivity(), uri);
    			mMediaPlayer.seekTo(0);
    			mMediaPlayer.start();
    		}
    	}
    	catch (Exception e) {
    		
    	}
    }

    private void showImage(String uriStr) {
    	if (uriStr != null) {
    		String imagePath = getActivity().getFilesDir().getAbsolutePath() + "/";

    		Intent intent = new Intent();
    		intent.setClass(getActivity(), FigureActivity.class);
    		if(uriStr.startsWith("file:")) {
        		intent.putExtra("imagePath", uriStr);
     		}
    		else {
        		intent.putExtra("imagePath", "file://" + imagePath + uriStr);
    		}
    		intent.putExtra("dictionaryName", mDictionaryName);
    		startActivity(intent);
 	   }
    }
    
    /**
     * Movie playback only shows a toast.
     */
    private void playMovie(String uriStr) {
    	Toast.makeText(getActivity(), "not supported", Toast.LENGTH_LONG).show();
    }
    
    /**
     * Launch a new webview page.
     */
    private void launchNewPage(String definitionStr, int page, int offs, boolean isPush) {
    	// save scroll position
    	int scrollY = mWebView.getScrollY();
    	// The scroll position is saved in this fragment's own arguments, so onStart can restore it
    	// when the back stack brings this fragment back.
    	getArguments().putInt("scrollY", scrollY);
    	
    	// The new page copies every field of this one except the definition, page and offset.
    	WordFragment fragment = WordFragment.newInstance(mSearchWord, definitionStr, 
    			mDictionaryName, mItemNumber, mDictionaryNumber, page, offs, mGraphMenu, m_theme, m_customFont);
    	
    	FragmentManager fm = getFragmentManager();
    	if (fm == null) {
    		return;
    	}

    	FragmentTransaction ft = fm.beginTransaction();
    	if (ft == null) {
    		return;
    	}

    	// The replaced container follows the pane mode that was detected in onCreateView.
    	if (mDualPane) {
    		ft.replace(R.id.details, fragment);
    	}
    	else {
    		ft.replace(R.id.item_detail_container, fragment);
    	}
    	ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    	
    	// A push (used by jumps and nextPage) adds a back-stack entry. A non-push (used by
    	// prevPage) adds none and copies the new address and text into this instance's fields.
    	if (isPush) {
    		ft.addToBackStack(null);
    	}
    	else {
    		mPage = page;
    		moffs = offs;
    		mDefinitionStr = definitionStr;
    	}

    	// commitAllowingStateLoss lets the jump happen even after the activity saved its state, at
    	// the cost that the transaction may not be restored.
    	ft.commitAllowingStateLoss();

    	// Records the shown page in EBPocket so the double-tap handler and later sessions can
    	// reopen it.
    	EBPocket.saveLastPage(definitionStr, new Dictionary.Word(mSearchWord, null, mDictionaryName, mItemNumber, mDictionaryNumber, page,offs, null, 0), mGraphMenu);
    }
    
    /**
     * Rewrites the definition for the current dictionary type (resource paths, word links, sound
     * links, plain URLs), then builds a full HTML page: theme colors, table and link styles, font,
     * line height, a scrollToY helper and an optional next-page button. It then enables
     * JavaScript, registers AndroidBridge as "android" and loads the page with the app files
     * folder as base URL.
     */
    public void loadPage(String definitionStr) {
		Dictionary dict = Dictionary.getInstance();
		StringBuffer buf = new StringBuffer();
		// Base URL for relative resources. Any literal occurrence of it in the definition is
		// stripped later, so such paths resolve relative to it.
		String basePath = "file://" + getActivity().getFilesDir().getAbsolutePath() + "/";
	 	String defstr = definitionStr;
	 	String tmplt = "";
		
	    // For T_PDIC, continuous mode turns level-01 indents into separators, then every indent
	    // tag is removed; "<INDENT=01>foo" becomes "<hr/>foo" in continuous mode and "foo"
	    // otherwise.
	    if (dict.getEBType() == Dictionary.T_PDIC) {
	    	if (Settings.getContinuousMode(getActivity())) {
	    		defstr = defstr.replaceAll("<INDENT=01>", "<hr/>");
	    	}
			Matcher mat = pat_pdic_head.matcher(defstr);
			defstr = mat.replaceAll("");
	    }

	    // For T_SQL, resources come from a zip next to the catalog file: "x.ebd" is tried as
	    // "x.files.zip", then as "x.dz.files.zip", and with neither present no zip is used.
	    if (dict.getEBType() == Dictionary.T_SQL) {
		    String dictionaryName = dict.getCatalog(mDictionaryNumber);
		    String resPath = dictionaryName;
			String zipFile = dictionaryName.replace(".ebd", ".files.zip");
			if(!new File(zipFile).exists()) {
				zipFile = dictionaryName.replace(".ebd", ".dz.files.zip");
				if(!new File(zipFile).exists()) {
					zipFile = null;
				}
			}
			boolean isDsl = dict.getCatalog(mDictionaryNumber).endsWith(".dsl.ebd");
			if (zipFile != null) {
				// Per-dictionary extraction folder; dictionary 3 gives "<data path>/files/003/".
				String directoryPath = Settings.getDataPath(getActivity()) + String.format("/files/%03d/", mDictionaryNumber);
				File mkDir = new File(directoryPath); 
				// Creates each directory level in turn. Splitting "/a/b" gives ["", "a", "b"], so
				// the loop starts at 1 and creates "/a" and then "/a/b".
				String[] mkPath = mkDir.getPath().split("/"); 
				String mkMkdir = ""; 
				for(int i = 1; i < mkPath.length; i++){ 
					mkMkdir = mkMkdir + "/" + mkPath[i]; 
					mkDir = new File(mkMkdir); 
					if(mkDir.exists() == false){ 
					mkDir.mkdir(); 
					}
				} 
				ZipFile zip;
				try {
					zip = new ZipFile(zipFile);
	
					// Extracts every image named in an IMG SRC into the folder, unless it already
					// exists. isInsideFolder rejects names that resolve outside it, such as
					// "../x". A failure on one file is logged and the loop moves on.
					Pattern imgFile = Pattern.compile("<IMG SRC=\"(.+?)\"");
					Matcher imatcher = imgFile.matcher(defstr);
					while (imatcher.find()) {
	 	  	           	String file = imatcher.group(1);
					
	 	  	           	try {
	 	  	           		File target = new File(directoryPath + file);
	 	  	           		if(isInsideFolder(new File(directoryPath), target) && !target.exists()) {
	 	  	           			byte[] data = ZipHelper.extract(zip, file);
		 		  	           	FileOutputStream fileOutputStream = new FileOutputStream(target);
		 		  	           	fileOutputStream.write(data); 
		 		                fileOutputStream.close();
	 	  	           		}
	
	 				  	} catch (Exception e) {
	 				  		e.printStackTrace();
	 				  	} 
	 				}
					
					// Extracts link targets the same way as images. "#id" targets are skipped,
					// because they are entry ids that pat_sql_idkey turns into jumps.
					Pattern soundFile = Pattern.compile("<A HREF=\"(.+?)\"");
					Matcher smatcher = soundFile.matcher(defstr);
					while (smatcher.find()) {
						String file = smatcher.group(1);
						if(file.startsWith("#")) continue;
						
		 	  	       	try {
		 	  	       		File target = new File(directoryPath + file);
		 	  	       		if(isInsideFolder(new File(directoryPath), target) && !target.exists()) {
		 	  	       			byte[] data = ZipHelper.extract(zip, file);
			  	           		FileOutputStream fileOutputStream = new FileOutputStream(target);
			  	           		fileOutputStream.write(data); 
			  	           		fileOutputStream.close();
		 	  	       		}
	
		 				  } catch (Exception e) {
		 				  	e.printStackTrace();
		 				 } 
					}
		
					zip.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// With a zip, resources are read from the extraction folder. Otherwise they are
				// read from the folder that holds the catalog file, with a trailing slash.
				resPath = directoryPath;
			}
			else {
		 		int offset = dictionaryName.lastIndexOf("/");
		 		if (offset > 0) {
		 			resPath = dictionaryName.substring(0, offset) + "/";
		 		}
			}

			// Image sources are prefixed with resPath. The uppercase tag is rewritten in
			// lowercase.
			defstr = defstr.replaceAll("<IMG SRC=\"", "<img src=\"" + resPath);
	 		Matcher m;
	 		m = pat_sql_idkey.matcher(defstr);
	 		// find() only checks that a match exists, because replaceAll resets the matcher and
	 		// rewrites every match. Catalogs ending in ".dsl.ebd" treat the id as a headword to
	 		// search for; the others jump by id.
	 		if (m.find()) {
	 			// word link for dsl
	 			if (isDsl) {
		 			tmplt = "<a href=\"#\" onclick=\"window.android.searchWord('$1')\">";
		 			defstr = m.replaceAll(tmplt);
	 			}
	 			else {
		 			tmplt = "<a href=\"#\" onclick=\"window.android.jumpById('$1')\">";
		 			defstr = m.replaceAll(tmplt);
	 			}
	 		}
	 		m = pat_sql_mmpath.matcher(defstr);
			if (m.find()) {
				// sound link
				tmplt = "<a href=\"#\" onclick=\"window.android.mediaPlayer('" + resPath + "$1\\.$2')\">";
				defstr = m.replaceAll(tmplt);
			}
	    }

	    // For T_STAR, resources live in a "res" folder beside the catalog file; "/sd/dic/x.ifo"
	    // gives "/sd/dic/res/".
	    if (dict.getEBType() == Dictionary.T_STAR) {
		 	String dictionaryName = dict.getCatalog(mDictionaryNumber);
		 	String resPath = dictionaryName;
		 	int offset = dictionaryName.lastIndexOf("/");
		 	if (offset > 0) {
		 		resPath = dictionaryName.substring(0, offset) + "/res/";
		 	}

		 	defstr = defstr.replaceAll("<img src=\"", "<img src=\"" + resPath);
	 		Matcher m;
	 		m = pat_star_idkey.matcher(defstr);
	 		if (m.find()) {
	 			// word link
	 			tmplt = "<a href=\"#\" onclick=\"window.android.searchWord('$1')\">";
	 			defstr = m.replaceAll(tmplt);
	 		}
	 		m = pat_star_mmpath.matcher(defstr);
			if (m.find()) {
				// sound link
				tmplt = "<a href=\"#\" onclick=\"window.android.mediaPlayer('" + resPath + "$1\\.$2')\">";
				defstr = m.replaceAll(tmplt);
			}
	    }

		if (dict.getEBType() == Dictionary.T_MDICT) {
			int dictionaryNumber = mDictionaryNumber;
			int offset;

			// For T_MDICT, images, sounds and stylesheets are all addressed in the per-dictionary
			// files folder; CopyMDictCss below fills it with stylesheets.
			String resPath = Settings.getDataPath(getActivity()) + String.format("/files/%03d/", dictionaryNumber);
			Matcher m;
			m = pat_mdict_imgpath.matcher(defstr);
			if (m.find()) {
				tmplt = "<img $1src=\"" + resPath + "$2\\.$3\"";
				defstr = m.replaceAll(tmplt);
			}
			m = pat_mdict_entry2.matcher(defstr);
			if (m.find()) {
				// word link
				tmplt = "<a $1href=\"#$2\"";
				defstr = m.replaceAll(tmplt);
			}
			m = pat_mdict_entry.matcher(defstr);
			if (m.find()) {
				// word link
				tmplt = "<a $1href=\"#\" onclick=\"window.android.searchWord('$2')\"";
				defstr = m.replaceAll(tmplt);
			}
			m = pat_mdict_mmpath.matcher(defstr);
			if (m.find()) {
				// sound link
				tmplt = "<a $1href=\"#\" onclick=\"window.android.mediaPlayer('" + resPath + "$2')\"";
				defstr = m.replaceAll(tmplt);
			}
			m = pat_mdict_csspath.matcher(defstr);
			if (m.find()) {
				// css
				tmplt = "<link $1href=\"" + resPath + "$2\"";
				defstr = m.replaceAll(tmplt);
			}
			String dictionaryName = dict.getCatalog(dictionaryNumber);
			offset = dictionaryName.lastIndexOf("/");
			// The folder that holds the catalog file, with a trailing slash. Its .css files are
			// copied into resPath so the rewritten link tags find them.
			final String mddFolder = offset > 0 ? dictionaryName.substring(0, offset) + "/" : dictionaryName;
			// Copy css files next to the dictionary into the resource folder.
			this.CopyMDictCss(mddFolder, resPath);
		}
	
	    if (dict.getEBType() != Dictionary.T_STAR && dict.getEBType() != Dictionary.T_MDICT) {
			Matcher pat = pat_url.matcher(defstr);
			if (pat.find()) {
				tmplt = "<a href=\"$0\">$0</a>";
				defstr = pat.replaceAll(tmplt);
			}
		}
	 	
	 	buf.append("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">"+
	 			"<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0 user-scalable=yes\" />"+
	 			"<style>"
			);
	 	final int textColor = getThemeColor(android.R.attr.textColorPrimary);
	 	// Masking with 0xFFFFFF drops the alpha byte so %06X gives six digits; 0xFF202020 becomes
	 	// "202020".
	 	final int bgColor = getThemeColor(android.R.attr.colorBackground) & 0xFFFFFF;

	 	int fontColor;
	 	// Night mode forces white text whatever the theme says.
	 	if (EBPocket.isNightMode()) { // display in White always if night mode
	 		fontColor = 0xFFFFFF;
	 	}
	 	else {
	 		fontColor = textColor & 0xFFFFFF;
	 	}
		buf.append(String.format("body,p,div { background-color:#%06X; color:#%06X; } \n",
			bgColor,
			fontColor
		));
	 	
	    // Table styling is added for every type except T_STAR and T_MDICT. Of the two table rules,
	    // the later one has no width, so the browser keeps the 280px width from the first.
	    boolean useTitle = (dict.getEBType() == Dictionary.T_STAR || dict.getEBType() == Dictionary.T_MDICT) ? false : true;
	    if (useTitle) {
		 	// default value 
	 		buf.append(String.format("table{width:280px;border-collapse:collapse;border-width:thin;border-style:solid;border-color:darkgray;}\n"));
	 		buf.append(String.format("table{border-collapse:collapse;border-width:thin;border-style:solid;border-color:darkgray;}\n"));
	 		buf.append(String.format("td{border-width:thin;border-style:solid;padding:0.3em;}\n"));
	    }
		
	 	// keyword style (lemonchiffon)
	 	int red = 0xff;
	 	int green = 0xfa;
	 	int blue = 0xcd;

	 	// link color
	 	int link_blue = 255;
	 	int link_green = 0;
	 	int link_red = 0;

		switch (m_theme) {
			case Settings.THEME_LIGHT: // light colors
			 	if (useTitle) {
			 		buf.append(String.format("td.th{background:lightgray;border-color:darkgray;}\n"));
			 		buf.append(String.format("td{background:#eeeeee;border-color:darkgray;}\n"));
			 	}

			 	buf.append(".head {font-size:large; color:brown; }\n");
				break;
				
			case Settings.THEME_BLACK: // dark colors
				red = 0x00;
			 	green = 0x72;
			 	blue = 0x99;
			 	
			 	link_blue = 235;
			 	link_green = 206;
			 	link_red = 135; // lightskyblue
			 	
			 	if (useTitle) {
				 	buf.append(String.format("td.th{background:gray;border-color:lightgray;}\n"));
				 	buf.append(String.format("td{background:#aaaaaa;border-color:lightgray;}\n"));
			 	}
			 	
				buf.append(".head {font-size:large;}\na {color:lightblue;}\n");
				break;

			case Settings.THEME_LIGHTYELLOW: // light colors
			 	if (useTitle) {
				 	buf.append(String.format("td.th{background:lightgray;border-color:darkgray;}\n"));
				 	buf.append(String.format("td{background:#eeeeee;border-color:darkgray;}\n"));
			 	}

			 	buf.append(".head {font-size:large; color:brown; }\n");
				break;

			case Settings.THEME_DARKBLUE: // dark colors
			 	red = 0x00;
			 	green = 0x72;
			 	blue = 0x99;

			 	link_blue = 235;
			 	link_green = 206;
			 	link_red = 135; // lightskyblue
			 	
			 	if (useTitle) {
			 		buf.append(String.format("td.th{background:gray;border-color:lightgray;}\n"));
			 		buf.append(String.format("td{background:#aaaaaa;border-color:lightgray;}\n"));
			 	}

				buf.append(".head {font-size:large;}\na {color:lightblue;}\n");
				break;

			case Settings.THEME_LIGHTBLUE: // light colors
			 	if (useTitle) {
			 		buf.append(String.format("td.th{background:lightgray;border-color:darkgray;}\n"));
			 		buf.append(String.format("td{background:#eeeeee;border-color:darkgray;}\n"));
			 	}

				buf.append(".head {font-size:large; color:brown; }\n");
				break;

			case Settings.THEME_DARKGRAY: // dark colors
			 	red = 0x00;
			 	green = 0x72;
			 	blue = 0x99;

			 	link_blue = 235;
			 	link_green = 206;
			 	link_red = 135; // lightskyblue
			 	
			 	if (useTitle) {
			 		buf.append(String.format("td.th{background:gray;border-color:lightgray;}\n"));
			 		buf.append(String.format("td{background:#aaaaaa;border-color:lightgray;}\n"));
			 	}

				buf.append(".head {font-size:large;}\na {color:lightblue;}\n");
				break;

			// The day-night theme uses the light table colors in both modes; only the heading and
			// keyword/link colors follow night mode.
			case Settings.THEME_DAYNIGHT:  // follows night mode
			 	if (useTitle) {
			 		buf.append(String.format("td.th{background:lightgray;border-color:darkgray;}\n"));
			 		buf.append(String.format("td{background:#eeeeee;border-color:darkgray;}\n"));
			 	}

			 	if (EBPocket.isNightMode()) {
			 		buf.append(".head {font-size:large; color:tomato; }\n");

			 		red = 0x00;
			 		green = 0x72;
			 		blue = 0x99;

			 		link_blue = 235;
			 		link_green = 206;
			 		link_red = 135; // lightskyblue
			 	}
			 	else {
			 		buf.append(".head {font-size:large; color:brown; }\n");
			 	}
				break;

			// An unknown theme adds no extra rules and keeps the default keyword and link colors.
			default:
				break;
		}
		
	 	// The \r characters only separate CSS declarations, because CSS treats them as whitespace.
	 	buf.append(String.format(".key{background:#%02X%02X%02X;\r",
	 			red,
	 			green,
	 			blue
	 			));
		buf.append("\t" + 
				"-webkit-border-radius:0.2em; \r" + 
				"\t-webkit-box-shadow:1px 1px 1px gray;\r"+
				"}\r");
		buf.append(" button { width:100%; padding:0.5em 0 0.5em 0; }\n");
		buf.append(".i2{margin-left:8px;}\n"+
				".i3{margin-left:16px;}\n"+
				".i4{margin-left:24px;}\n"+
				".i5{margin-left:32px;}\n"+
				".i6{margin-left:40px;}\n"+
				".i7{margin-left:48px;}\n"+
				".i8{margin-left:56px;}\n"+
				".i9{margin-left:64px;}\n"+
				".i10{margin-left:72px;}\n");

		if (m_customFont != null && m_customFont.length() > 0) {
	 		if (m_customFont.compareTo("(Serif)") == 0) {
		 		// serif font
	 			buf.append("body,p,div{font-family: serif;}\n");
	 		}
	 		else {
		 		// font-face to specify the font family in .ttf file in css.
				buf.append("@font-face {font-family: 'cool_font';\nsrc: url('");
				buf.append(m_customFont);
				buf.append("');}\nbody,p,div{font-family: 'cool_font', Verdana, sans-serif;}\n");
	 		}
	 	}
		
		// make url word-breaking on web view.
		buf.append("a{word-break:break-all;}\n");

		// interprets underline key
		if (Settings.getLinkUnderLine(getActivity())) {
			buf.append("a{text-decoration: none;" +
					// show underline in dotted line.
					"border-bottom-style : dotted;\t" +
					"border-bottom-width : 1px;}\n");
		}
		else {
			buf.append("a{text-decoration: none;" +
					// don't show underline line.
					"border-bottom-style : none;}\n");
		}
		
		// These pseudo-class rules are more specific than the plain "a {color:lightblue;}" added
		// by the dark themes, so links take the color computed above.
		buf.append(String.format("a:link {color:#%02X%02X%02X;}\n", 
				link_red, link_green, link_blue));
		buf.append(String.format("a:hover {color:#%02X%02X%02X;}\n",
				link_red, link_green, link_blue));
		buf.append(String.format("a:active {color:#%02X%02X%02X;}\n",
				link_red, link_green, link_blue));
		buf.append(String.format("a:visited {color:#%02X%02X%02X;}\n",
				link_red, link_green, link_blue));
		
		// limit image width in paragraphs of class resizeimage
		buf.append("p.resizeimage img{max-width:100%}\n");
		
	 	// For T_STAR, elements named k are hidden and blockquote margins are reduced.
	 	if (dict.getEBType() == Dictionary.T_STAR){
	 		buf.append("blockquote{ margin:0.25em 10px;}\nk{ display:none;}\n");
	 	}

		// line-height
	    int lineHeight = Settings.getLineGap(getActivity()); 
	    if (lineHeight <= 100 || lineHeight > 200) {
	    	lineHeight = 125; 
	    }
	 	buf.append(
	 			String.format("body{line-height:%d%%;}\n",
	 					lineHeight
	 					));

	 	buf.append("</style><script>function scrollToY(y) { window.scrollTo(0, y); }</script>\n</head><body><div>\n");
	    // With separators turned off, every <hr/> is removed, including the ones made from
	    // level-01 indents above.
	    if (Settings.getSeparator(getActivity())) {
	    	buf.append(defstr.replaceAll(basePath, ""));
	    }
	    else {
	    	buf.append(defstr.replaceAll(basePath, "").replaceAll("<hr/>", "")); // but removing hr as any separator...
	    }
	    
	    // The next-page button is only for types other than T_PDIC, T_SQL, T_STAR and T_MDICT. It
	    // also needs graph_menu not equal to 1, continuous mode on, show-all-items off, and a
	    // definition that does not end with "<!-- EOF -->".
	    if (mGraphMenu != 1 && dict.getEBType() != Dictionary.T_PDIC && dict.getEBType() != Dictionary.T_SQL && dict.getEBType() != Dictionary.T_STAR && dict.getEBType() != Dictionary.T_MDICT) {
		    if (Settings.getContinuousMode(getActivity()) && ! Settings.getShowAllItems(getActivity())) {
		 		if (!defstr.endsWith("<!-- EOF -->")) {
		 			buf.append("<button onclick=\"window.android.nextPage()\">" + getString(R.string.str_nextPage) + "</button>");
		 		}
		    }
	    }
	    buf.append("</div></body></html>");

	    // Passing false clears only the in-memory cache and keeps cached files on disk.
	    mWebView.clearCache(false);

	    WebSettings webSettings = mWebView.getSettings();
	    webSettings.setJavaScriptEnabled(true);
	    // JavaScript and the bridge must be set up before the load so the onclick handlers written
	    // above can reach window.android.
	    mWebView.addJavascriptInterface(new AndroidBridge(), "android");
	    mWebView.loadDataWithBaseURL(basePath, buf.toString(), mimeType, encoding, null);
    }

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
	 * stops "/a/files" from accepting "/a/files2/x".
	 */
	private static boolean isInsideFolder(File folder, File target) throws IOException {
		String base = folder.getCanonicalPath() + File.separator;
		return target.getCanonicalPath().startsWith(base);
	}

	/**
	 * Copies every regular .css file in mddFolder into basePath and overwrites existing copies.
	 * Each file is read as in.available() bytes in a single read. An I/O failure on one file is
	 * logged and the loop continues with the rest.
	 */
	private void CopyMDictCss(String mddFolder, String basePath) {
		File mkdir = new File(mddFolder);
		File[] list = mkdir.listFiles();
		for (int lsIdx = 0; lsIdx < list.length; lsIdx++) {
			if(list[lsIdx].isFile() && list[lsIdx].getName().endsWith(".css")) {
				// Copy css files from mddFolder to basePath.
				File cssDest = new File(basePath + File.separator + list[lsIdx].getName());
				try {
					InputStream in = new FileInputStream(list[lsIdx]);
					byte[] buffer = new byte[in.available()];
					in.read(buffer);
					OutputStream out = new FileOutputStream(cssDest);
					out.write(buffer);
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

	/**
	 * Wraps arbitrary markup in a minimal page with theme colors only. Unlike loadPage it sets no
	 * base URL, does no rewriting and registers no bridge.
	 */
	public void loadData(String defstr) {
		StringBuffer buf = new StringBuffer("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">"+
	 			"<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0 user-scalable=yes\" />"+
	 			"<style>"
			);
	 	final int textColor = getThemeColor(android.R.attr.textColorPrimary);
	 	final int bgColor = getThemeColor(android.R.attr.colorBackground) & 0xFFFFFF;

	 	int fontColor = textColor & 0xFFFFFF;
		buf.append(String.format("body,p,div { background-color:#%06X; color:#%06X; } \n",
			bgColor,
			fontColor
		));
	 	buf.append("</style></head><body><div>\n");
		
	 	buf.append(defstr);
	    buf.append("</div></body></html>");

	    mWebView.loadDataWithBaseURL(null, buf.toString(), mimeType, encoding, null);
	}    
	/**
	 * A client that returns false keeps every clicked link inside this WebView and does not hand
	 * it to another app.
	 */
	public void loadUrl(String url)
	{
		mWebView.setWebViewClient(
				new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						// load every url in this view
						return false;
					}   
				}
				);

		mWebView.loadUrl(url);
		mWebView.requestFocus();
	}
	
 	/**
 	 * Menu ids are mapped to the actions below; any other id goes to the superclass handler.
 	 */
 	@Override
    public boolean onOptionsItemSelected (MenuItem item) {
		switch (item.getItemId()) {
		
		case R.id.menu_search:
			findDialog();
			return true;
			
		case R.id.menu_share:
			share();
			return true;
			
		case R.id.menu_bookmark:
			doBookmark();
			return true;
			
		case R.id.menu_tts:
			tts();
			return true;
			
		default:
			return super.onContextItemSelected(item);
		}
	}
 	
	/**
	 * Asks for a search string; findAllAsync highlights matches in the page without blocking.
	 */
	public void findDialog() { 
		final EditText txt = new EditText(getActivity());

		new AlertDialog.Builder(getActivity()) 
		.setTitle(getString(R.string.search_hint))
		.setView(txt) 
		.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) { 
				String find = txt.getText().toString();
				mWebView.findAllAsync(find);
		} })
		.show(); 
	} 

	/**
	 * Sends a left-shift key press to the WebView. Any failure is rethrown as AssertionError.
	 */
	public void selectAndCopyText() {
		try {
			final KeyEvent shiftPressEvent = new KeyEvent(0,0, KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_SHIFT_LEFT,0,0);
			shiftPressEvent.dispatch(mWebView); 
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Bookmarks only after confirmation. For other types the word is the first <BR> segment that
	 * is non-empty once tags are stripped: "<b></b><BR><b>apple</b>" gives "apple". The item
	 * number is saved as 0, and an entry whose page is not above zero is silently skipped.
	 */
	public void doBookmark() {
		new AlertDialog.Builder(getActivity()) 
		.setMessage(getString(R.string.str_bookmark_yesno))
		.setNeutralButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String word = "";

				Dictionary dict = Dictionary.getInstance();
				if (dict.getEBType() == Dictionary.T_PDIC || dict.getEBType() == Dictionary.T_SQL || dict.getEBType() == Dictionary.T_STAR || dict.getEBType() == Dictionary.T_MDICT) {
					word = mSearchWord;
				}
				else {
					String[] defstr = mDefinitionStr.split("<BR>");
					for (int idx = 0; idx < defstr.length; idx ++) {
						word = defstr[idx].replaceAll("<.+?>", "");
						if (word.length() > 0) {
							break;
						}
					}
				}

				Dictionary.Word dictWord = new Dictionary.Word(word, null, mDictionaryName, 0, mDictionaryNumber, mPage, moffs, null, 0);
				if (dictWord.page > 0) {
					UserBookmark bookmark= UserBookmark.getInstance();
					try {
						bookmark.add(dictWord);
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					}
				}
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		})
		.show(); 
	}

	/**
	 * Derives the history word the same way doBookmark does and stores the jump target in Recent,
	 * but only when its page is above zero. jumpById passes a row id as the page.
	 */
	private void addRecent(int page, int offs, String box) {
		String word = "";
		
		String[] defstr = box.split("<BR>");
		
		for (int idx = 0; idx < defstr.length; idx ++) {
			word = defstr[idx].replaceAll("<.+?>", "");
			if (word.length() > 0) {
				break;
			}
		}
		
		Dictionary.Word dictword = new Dictionary.Word(word, null, mDictionaryName, 0, mDictionaryNumber, page,offs, null, 0);
		if (dictword.page > 0) {
			Recent recent = Recent.getInstance();
			
			
			try {
				recent.add(dictword);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shares the definition as plain text followed by "[dictionary name]" and a newline; a null or
	 * empty definition shares nothing.
	 */
	public void share() {
   		if (mDefinitionStr == null) return;
		if (mDefinitionStr.length() == 0) return;

		String bword;
		bword = EBPocket.htmlToUnicodeText(mDefinitionStr);

		// append the dictionary name
		bword += "[" + mDictionaryName + "]\n";
		
		Intent intent = new Intent(Intent.ACTION_SEND);  
	    intent.setType("text/plain");  
	    intent.putExtra(Intent.EXTRA_TEXT, bword);  
	    startActivity(Intent.createChooser(intent, getString(R.string.str_share_select)));  
	}

	/**
	 * Speaks the selection through speechText. Nothing happens when the engine is missing.
	 */
	public void tts() {
		if (EBPocket.tts != null) {
			getSelectedTextAndSpeech();
		}
	}

	/**
	 * Like getSelectedTextAndSearch, the result comes back through a bridge call, here speechText,
	 * which then runs text_to_speech on the handler.
	 */
	public void getSelectedTextAndSpeech() {
		mWebView.evaluateJavascript(
				"javascript:(function getSelectedText() {" +
						"var txt;" +
						"if (window.getSelection) {" +
						"txt = window.getSelection().toString();" +
						"} else if (window.document.getSelection) {" +
						"txt = window.document.getSelection().toString();" +
						"} else if (window.document.selection) {" +
						"txt = window.document.selection.createRange().text;" +
						"}" +
						// call back to java, then speak.
						"window.android.speechText(txt);" +
						"})()", null);
	}

	/**
	 * With no selection, speaks the whole definition as plain text with the next-page label
	 * removed. Middle dots used as word separators are deleted. When speech is already running,
	 * the call only stops it, so a second tap works as a toggle.
	 */
	public void text_to_speech(String in) {
		if (EBPocket.tts != null) {
			String wstr;
			
			if (in == null || ((in != null) && (in.length() == 0))) {
				if (mDefinitionStr == null) return;
				if (mDefinitionStr.length() == 0) return;
				wstr = EBPocket.htmlToUnicodeText(mDefinitionStr);
				wstr = wstr.replace(getString(R.string.str_nextPage), "");
			}
			else {
				wstr = in;
			}
			
			// remove dot for word-separators.
			wstr = wstr.replaceAll("[・·]", ""); // remove interpuct between words

			if (wstr.length() > 0) {
				if (EBPocket.tts.isSpeaking()) {
					EBPocket.tts.stop();
				}
				else {
					// Any kana or CJK character picks Chinese when the TTS locale setting is "cn",
					// and Japanese otherwise; all other text uses English. An unavailable locale
					// is logged and the engine keeps its current language.
					Locale locale = Locale.ENGLISH;
					if (pat_CJK.matcher(wstr).find()) {
						if (Settings.getTTSLocale(getActivity()).compareTo("cn") == 0) {
							locale = Locale.CHINESE;
						}
						else {
							locale = Locale.JAPANESE;
						}
					}
					if (EBPocket.tts.isLanguageAvailable(locale) >= 0) {
						EBPocket.tts.setLanguage(locale);
					}
					else {
						Log.d(TAG, "Error SetLocale");
					}

					int rate = Settings.getSpeechSpeed(getContext());
					int pitch = Settings.getSpeechPitch(getContext());
					// Settings values are clamped to at least 1 and divided by 5, so 5 gives the
					// normal 1.0, 10 gives 2.0, and 0 is raised to 1, giving 0.2.
					if (pitch < 1) {
						pitch = 1;
					}
					if (rate < 1) {
						rate = 1;
					}
					setSpeechRate(rate/5f);
					setSpeechPitch(pitch/5f);

					// QUEUE_FLUSH drops any queued speech. "messageID" is the utterance id that
					// the progress listener logs.
					EBPocket.tts.speak(wstr, TextToSpeech.QUEUE_FLUSH, null, "messageID");
					setTtsListener();
				}
			}
		}
	}

	private void setSpeechRate(float rate) {
		if (EBPocket.tts != null) {
			EBPocket.tts.setSpeechRate(rate);
		}
	}
	
	private void setSpeechPitch(float pitch) {
		if (EBPocket.tts != null) {
			EBPocket.tts.setPitch(pitch);
		}
	}
	
	/**
	 * The listener only logs start, done and error for each utterance; a failed registration is
	 * logged as an error.
	 */
	private void setTtsListener() {
			int listenerResult =
					EBPocket.tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
						@Override
						public void onDone(String utteranceId){
							Log.d(TAG, "progress on Done " + utteranceId);
						}

						@Override
						public void onError(String utteranceId){
							Log.d(TAG, "progress on Error " + utteranceId);
						}

						@Override
						public void onStart(String utteranceId){
							Log.d(TAG, "progress on Start " + utteranceId);
						}
					});
			if (listenerResult != TextToSpeech.SUCCESS) {
				Log.e(TAG, "failed to add utterance progress listener");
			}
	}

	/**
	 * Plain message dialog whose button only closes it.
	 */
	private void showDialog(String str)
	{
		new AlertDialog.Builder(getActivity())
		.setMessage(str)
		.setNeutralButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.show();
	}		

	/**
	 * Reads the color through the resolved resourceId, so the attribute must point to a color
	 * resource.
	 */
	public int getThemeColor(int colorAttr) {
		TypedValue typedValue = new TypedValue();
		
		Resources.Theme theme = getActivity().getTheme();
		theme.resolveAttribute(colorAttr, typedValue, true);
		return getResources().getColor(typedValue.resourceId);
	}
	
	void show_toast(String str) {
		Toast.makeText(this.getActivity(), str,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Snapshot of the shown entry's address. The definition text is not part of it.
	 */
	public Dictionary.Word getLastWord() {
		return new Dictionary.Word(mSearchWord, null, mDictionaryName, mItemNumber, mDictionaryNumber, mPage, moffs, null, 0);
	}

	public String getLastDefinitionStr() {
		return mDefinitionStr;
	}


	/* implements java script interface */
	private class AndroidBridge {
		/**
		 * Expects "page:offs" or "page:offs:dict", with page and offset in hex and the dictionary
		 * in decimal. "1A:2F:3" jumps to page 26, offset 47 of dictionary 3 and switches the
		 * shared Dictionary when it differs. Any other token count or a negative page does
		 * nothing.
		 */
		@android.webkit.JavascriptInterface
		public void jumpPage(final String jmpstr) {
			handler.post(new Runnable() {

				public void run() {
					StringTokenizer st = new StringTokenizer(jmpstr, ":");
					int count = st.countTokens();

					if (count != 2 && count != 3) {
						return;
					}
					int newPage = Integer.parseInt(st.nextToken(), 16);
					int newOffs = Integer.parseInt(st.nextToken(), 16);
					int newDictNumber;

					if (newPage < 0) {
						return;
					}
					
					// select dictionary
					if (count == 3) { 
						newDictNumber = Integer.parseInt(st.nextToken(), 10);
						if (mDictionaryNumber != newDictNumber) {
							Dictionary dict = Dictionary.getInstance();
							dict.selectDictionary(newDictNumber);
							mDictionaryNumber = newDictNumber;
							mDictionaryName = dict.getDictionaryName(newDictNumber);
						}					
					}

					Dictionary dict = Dictionary.getInstance();
					String wstr = dict.getTextByAddr(newPage, newOffs);

					addRecent(newPage, newOffs, wstr);
					launchNewPage(wstr, newPage, newOffs, true);
				}
			});			
		}

		/**
		 * Does nothing when show-all-items and search-all-dictionaries are both on. SearchByID
		 * returns a row id, or a negative value when not found; the row id is used as the page
		 * with offset 0.
		 */
		@android.webkit.JavascriptInterface
		public void jumpById(final String jmpstr) {
			if (Settings.getShowAllItems(getActivity())) {
				if (Settings.getSearchAllDict(getActivity())) {
					return;
				}
			}
			handler.post(new Runnable() {
				public void run() {
					int newPage;
					int newOffs = 0;

					// select definition
					newPage = Dictionary.getInstance().SearchByID(jmpstr);
					if (newPage < 0) return;

					Dictionary dict = Dictionary.getInstance();
					String wstr = dict.GetTextByRowId(newPage);
					
					addRecent(newPage, newOffs, wstr);
					launchNewPage(wstr, newPage, newOffs, true);
				}
			});			
		}
		
		/**
		 * Only the text before the first '#' is searched, so "apple#2" searches "apple". The
		 * search intent is limited to this app's package and marked as an individual search.
		 */
		@android.webkit.JavascriptInterface
		public void searchWord(final String word) {
			handler.post(new Runnable() {
				public void run() {
					String word2 = word;
					String[] str = word.split("#");
					if (str.length > 1) word2 = str[0];

					String pkgName = getActivity().getPackageName();
					Intent intent = new Intent(Intent.ACTION_SEARCH);
					intent.setPackage(pkgName);
					intent.putExtra(SearchManager.QUERY, word2);
					intent.putExtra("individual", true);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					startActivity(intent);
				}
			});
		}
		
		/**
		 * Does nothing when show-all-items is on. Page and offset are read from Dictionary before
		 * getNextText is called. The new page goes on the back stack, and an empty result leaves
		 * the view unchanged.
		 */
		@android.webkit.JavascriptInterface
		public void nextPage() {
			if (Settings.getShowAllItems(getActivity())) {
				return;
			}
			handler.post(new Runnable() {
				public void run() {
					int newPage = Dictionary.getInstance().ebxGetPage();
					int newOffs = Dictionary.getInstance().ebxGetOffs();
					String defstr = Dictionary.getInstance().getNextText();
					
					if (defstr != null && defstr.length() > 0) {
						launchNewPage(defstr, newPage, newOffs, true);
						mWebView.scrollTo(0, 0);
					}
				}
			});
		}
		
		/**
		 * Works like nextPage, except that the previous page replaces this one without a
		 * back-stack entry.
		 */
		@android.webkit.JavascriptInterface
		public void prevPage() {
			if (Settings.getShowAllItems(getActivity())) {
				return;
			}
			handler.post(new Runnable() {
				public void run() {
					int newPage = Dictionary.getInstance().ebxGetPage();
					int newOffs = Dictionary.getInstance().ebxGetOffs();
					String defstr = Dictionary.getInstance().getPrevText();
					
					if (defstr != null && defstr.length() > 0) {
						launchNewPage(defstr, newPage, newOffs, false);
						mWebView.scrollTo(0, 0);
					}
				}
			});
		}

    	/**
    	 * Posts to playData so the MediaPlayer is created and started on the handler's thread.
    	 */
    	@android.webkit.JavascriptInterface
	    public void mediaPlayer(final String uri) {
      	
    	handler.post(new Runnable() {
    		
				@Override
				public void run() {
					playData(uri);
				}
			});
    }

    	/**
    	 * Posted for symmetry with the other bridge calls; playMovie only shows a toast.
    	 */
    	@android.webkit.JavascriptInterface
	    public void moviePlayer(final String uri) {
    	
    	handler.post(new Runnable() {
				@Override
				public void run() {
					playMovie(uri);
				}
			});
    }
		
		/**
		 * Opens the image viewer on the handler's thread.
		 */
		@android.webkit.JavascriptInterface
		public void image(final String imgStr) {
			handler.post(new Runnable() {
				public void run() {
					showImage(imgStr);
				}
			});
		}
		
		/**
		 * Not posted: it runs on the caller's thread. An empty or null selection does nothing. In
		 * single-pane mode the host activity is finished before the search starts.
		 */
		@android.webkit.JavascriptInterface
		public void searchSelectedText(String txt) {
			if (txt != null && txt.length() > 0) {
				// close this WebView if it is not DualPane
				if (!mDualPane) {
					getActivity().finish();
				}

				String pkgName = getActivity().getPackageName();
				Intent intent = new Intent(Intent.ACTION_SEARCH);
				intent.setPackage(pkgName);
				intent.putExtra(SearchManager.QUERY, txt);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				startActivity(intent);
			}
		}

		/**
		 * Any selection text, empty or null included, is passed on; text_to_speech then falls back
		 * to the whole definition.
		 */
		@android.webkit.JavascriptInterface
		public void speechText(String in) {
			handler.post(new Runnable() {
				public void run() {
					text_to_speech(in);
				}
			});
		}
    }

 	/**
 	 * Only called when setHasOptionsMenu was given true, which happens in single-pane mode.
 	 */
 	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.word, menu);
	}
}
