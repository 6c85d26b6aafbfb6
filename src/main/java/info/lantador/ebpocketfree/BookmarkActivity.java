/*
 * Shows the bookmark, recent and history lists as three tabs and lets the user open, delete, clear
 * or share their entries. Each tab's list view gets an adapter over the list held by the matching
 * singleton (UserBookmark, Recent, History), so edits made through an adapter or a singleton
 * change the same data. The starting tab comes from the launching intent's mode, or from Settings
 * when the mode is -1, and each later tab change is saved back to Settings. Picking a history
 * entry, or a bookmark or recent entry in dual-pane mode, returns the choice to the caller through
 * setResult and closes; otherwise a bookmark opens WordActivity directly.
 */
package info.lantador.ebpocketfree;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TwoLineListItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.security.NoSuchAlgorithmException;
import java.util.List;

public class BookmarkActivity extends AppCompatActivity {
	/**
	 * Keys and values for the result intent and the launching intent's extras; INTENT_THEME and
	 * INTENT_CUSTOM_FONT are also forwarded to WordActivity.
	 */
	public static final String	INTENT_MODE			= "MODE";
	public static final String	MODE_HISTORY		= "HISTORY";	
	public static final String	MODE_BOOKMARK		= "BOOKMARK";
	public static final String	INTENT_HISTWORD		= "HISTWORD";
	public static final String	INTENT_BMDICTNO		= "BMDICTNO";
	public static final String	INTENT_BMPAGE		= "BMPAGE";
	public static final String	INTENT_BMOFFS		= "BMOFFS";
	public static final String	INTENT_BMWORD		= "BMWORD";
    public static final String INTENT_THEME = "theme";
    public static final String INTENT_CUSTOM_FONT = "customFont";
	
	private ListView 		bmListView = null;
	private ListView		rcListView = null;
	private ListView 		histListView = null;
	
	private BookmarkAdapter mRecentAdapter = null;
	private ArrayAdapter<String> mHistAdapter = null;
	private BookmarkAdapter mBookmarkAdapter = null;
	private TabHost	mTabs = null;
	
	/**
	 * Tab indexes follow the order in which onCreate adds the tabs (bookmark, recent, history), so
	 * TabHost.getCurrentTab() can be compared with them directly.
	 */
	private static final int TAB_HISTORY	= 2;
	private static final int TAB_RECENT 	= 1;
	private static final int TAB_BOOKMARK	= 0;
	private static final int	MENUID_SHARE	= 2;
	private static final int	MENUID_CLEAR	= Menu.FIRST;
	/**
	 * Starting tab index from the intent; stays 0 (the bookmark tab) when no extras are present.
	 */
	private int		m_mode = 0;
    private int m_theme;
    private String m_customFont;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmarks);
		
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
		    ab.setDisplayHomeAsUpEnabled(true);
		}
		
	    Bundle extras = getIntent().getExtras();
	    if(extras != null) {
	    	m_theme = extras.getInt(INTENT_THEME, 0);
	    	m_customFont = extras.getString(INTENT_CUSTOM_FONT);
	    	m_mode = extras.getInt(INTENT_MODE, 0);
	    } 
	    
		mTabs = (TabHost)findViewById(R.id.tabhost);
		mTabs.setup();

		// ブックマークタブを作成
		TabHost.TabSpec spec = mTabs.newTabSpec("tab3");
		spec.setIndicator(getString(R.string.bookmarks_open),
		  getResources().getDrawable(android.R.drawable.ic_input_get));
		spec.setContent(R.id.content3);
		mTabs.addTab(spec);

		// 最近のタブを作成
		spec = mTabs.newTabSpec("tab2");
		spec.setIndicator(getString(R.string.str_recent),
		  getResources().getDrawable(android.R.drawable.ic_menu_view));
		spec.setContent(R.id.content2);
		mTabs.addTab(spec);

		// 履歴タブを作成
		spec = mTabs.newTabSpec("tab1");
		spec.setIndicator(getString(R.string.str_history),
		  getResources().getDrawable(R.drawable.ic_dialog_time));
		spec.setContent(R.id.content1);
		mTabs.addTab(spec);

        // A mode of -1 restores the tab last saved by the change listener below; any other value
        // is used as the tab index.
        if (m_mode > -1) {
        	mTabs.setCurrentTab(m_mode);
        } else {
        	mTabs.setCurrentTab(Settings.getCurrentTab(this));
        }
        
		// Set after the initial setCurrentTab, so the startup selection is not written back to
		// Settings.
		mTabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if(tabId == "tab1") {
					Settings.setCurrentTab(BookmarkActivity.this, TAB_HISTORY);
				} else if(tabId == "tab2") {
					Settings.setCurrentTab(BookmarkActivity.this, TAB_RECENT);
				} else if(tabId == "tab3") {
					Settings.setCurrentTab(BookmarkActivity.this, TAB_BOOKMARK);
				}
		}});
		
		histListView = new ListView(this);
		LinearLayout layout = (LinearLayout)findViewById(R.id.content1);
		layout.addView(histListView, new LinearLayout.LayoutParams(
			  ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		History hist = History.getInstance();
		// The adapter wraps History's own list, so hist.clear() followed by notifyDataSetChanged()
		// updates this view.
		mHistAdapter = new ArrayAdapter<String>(
				getApplicationContext(), R.layout.list_row, hist.mList);

		histListView.setAdapter(mHistAdapter);
		histListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				   Intent intent = new Intent();
		            
		            intent.putExtra(INTENT_MODE, MODE_HISTORY); 
		            // Sends back the tapped history word; the caller handles the lookup once this
		            // activity finishes.
		            intent.putExtra(INTENT_HISTWORD, mHistAdapter.getItem(position));
		            setResult(RESULT_OK, intent);
		            
		            BookmarkActivity.this.finish();
			}
		});
        registerForContextMenu(histListView);

        rcListView = new ListView(this);
		layout = (LinearLayout)findViewById(R.id.content2);
        layout.addView(rcListView, new LinearLayout.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        Recent recent = Recent.getInstance();
        // Passing recent.mList itself means removals through the adapter also change the Recent
        // singleton's data.
        mRecentAdapter = new BookmarkAdapter(recent.mList);
        rcListView.setAdapter(mRecentAdapter);        
        // The adapter doubles as the click handler, so its onItemClick resolves and opens the
        // tapped entry.
        rcListView.setOnItemClickListener(mRecentAdapter);        
        registerForContextMenu(rcListView);
        
        bmListView = new ListView(this);
		layout = (LinearLayout)findViewById(R.id.content3);
        layout.addView(bmListView, new LinearLayout.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        UserBookmark bookmark = UserBookmark.getInstance();
        mBookmarkAdapter = new BookmarkAdapter(bookmark.mList);
        bmListView.setAdapter(mBookmarkAdapter);
        bmListView.setOnItemClickListener(mBookmarkAdapter);        
        registerForContextMenu(bmListView);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // MENUID_CLEAR is Menu.FIRST and MENUID_SHARE is 2; the two IDs must stay distinct for the
        // switch below.
        menu.add(0, MENUID_CLEAR, 0, R.string.ctxt_clear);
        menu.add(0, MENUID_SHARE, 0, R.string.str_share);

		return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENUID_CLEAR:
			new AlertDialog.Builder(this)
	        .setMessage(getString(R.string.str_clear_yesno))
	        .setNeutralButton("YES",new DialogInterface.OnClickListener() {
	            // Empties only the list of the tab visible when YES is pressed; the adapter is
	            // then told to refresh because it shares that list.
	            public void onClick(DialogInterface dialog, int whichButton){
	            	int tabIdx = mTabs.getCurrentTab();
	            	if(tabIdx == TAB_HISTORY) {
    	            	History hist = History.getInstance();
    	            	hist.clear();
    					mHistAdapter.notifyDataSetChanged();
    					histListView.invalidateViews();
	            	} else if(tabIdx == TAB_RECENT) {
    	            	Recent recent = Recent.getInstance();
    	            	recent.clear();
    					mRecentAdapter.notifyDataSetChanged();
    					rcListView.invalidateViews();
	            	} else if(tabIdx == TAB_BOOKMARK) {
	            		UserBookmark bookmark = UserBookmark.getInstance();
			            bookmark.clear();
    					mBookmarkAdapter.notifyDataSetChanged();
    					bmListView.invalidateViews();
	            	}
	            }           
			})
	        .setNegativeButton("No",new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog,int whichButton){
	            	dialog.cancel();
	            }
			})
	        .show();
			break;

		case MENUID_SHARE:
			// An empty list gives an empty string rather than null, so the share chooser still
			// opens; null comes only from an unknown tab index.
			String text = convertArrayToText(mTabs.getCurrentTab());
			if(text != null) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(Intent.createChooser(intent, getString(R.string.str_share_select)));
			}
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true; 
	}
	
	/**
	 * Builds plain text for sharing: one history word per line, or for recent and bookmark entries
	 * the HTML word turned into Unicode text, a tab, then the dictionary name, e.g.
	 * "apple\tMyDict\n".
	 */
	private String convertArrayToText(int tabIdx) {
		StringBuffer sb = new StringBuffer();

		if(tabIdx == TAB_HISTORY) {
			History hist = History.getInstance();
			for(int i = 0; i < hist.mList.size(); ++i) {
				sb.append(hist.mList.get(i) + "\n");
			}
		} else 	if(tabIdx == TAB_RECENT) {
        	Recent recent = Recent.getInstance();
        	for(int i = 0; i < recent.mList.size(); ++i) {
        		Dictionary.Word	rw = recent.mList.get(i);
        		sb.append(EBPocket.htmlToUnicodeText(rw.word) + "\t");
        		sb.append(rw.dictionaryName + "\n");
        	}
		} else 	if(tabIdx == TAB_BOOKMARK) {
        	UserBookmark bookmark = UserBookmark.getInstance();
        	for(int i = 0; i < bookmark.mList.size(); ++i) {
        		Dictionary.Word	bmw = bookmark.mList.get(i);
        		sb.append(EBPocket.htmlToUnicodeText(bmw.word) + "\t");
        		sb.append(bmw.dictionaryName + "\n");
        	}
		} else {
			return null;
		}
		
		return sb.toString();
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// No menu items are added; a long press instead opens a delete confirmation for the
		// pressed row, whose position is captured here for the YES handler.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
	    if(v == bmListView) {
	    	new AlertDialog.Builder(this)
	        .setMessage(getString(R.string.str_delete_yesno))
	        .setNeutralButton("YES",new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton){
	            	mBookmarkAdapter.remove(info.position);
	            	mBookmarkAdapter.notifyDataSetChanged();
	            	bmListView.invalidateViews();
	            }           
			})
	        .setNegativeButton("No",new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog,int whichButton){
	            	dialog.cancel();
	            }
			})
	        .show();
	    } else if(v == rcListView) {
	    	new AlertDialog.Builder(this)
	        .setMessage(getString(R.string.str_delete_yesno))
	        .setNeutralButton("YES",new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton){
	            	mRecentAdapter.remove(info.position);
	            	mRecentAdapter.notifyDataSetChanged();
	            	rcListView.invalidateViews();
	            }           
			})
	        .setNegativeButton("No",new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog,int whichButton){
	            	dialog.cancel();
	            }
			})
	        .show();
	    } else if(v == histListView) {
	    	new AlertDialog.Builder(this)
	        .setMessage(getString(R.string.str_delete_yesno))
	        .setNeutralButton("YES",new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton){
	            	// ArrayAdapter.remove deletes by value, so the item is looked up by position
	            	// first; with repeated words the first equal entry is the one removed.
	            	mHistAdapter.remove(mHistAdapter.getItem(info.position));
	            	mHistAdapter.notifyDataSetChanged();
	            	histListView.invalidateViews();
	            }           
			})
	        .setNegativeButton("No",new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog,int whichButton){
	            	dialog.cancel();
	            }
			})
	        .show();
	    }
	}	
    
    /**
     * List adapter and click handler over a list of dictionary words, drawing each as a two-line
     * row (word as HTML, dictionary name below).
     */
    class BookmarkAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    	/**
    	 * Held by reference, not copied, so it stays the singleton's list.
    	 */
    	private List<Dictionary.Word> mWords;
    	private final LayoutInflater mInflater;

    	public BookmarkAdapter(List<Dictionary.Word> words){
    		mWords = words;
    		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    	}

    	public void add(Dictionary.Word word){
    		mWords.add(word);
    	}

    	/**
    	 * Removes by index, so the position must be valid for the current list.
    	 */
    	public void remove(int position){
    		mWords.remove(position);
    	}

    	public int getCount() {
    		return mWords.size();
    	}

    	public Object getItem(int position) {
    		// Positions past the end give null rather than throwing.
    		if(position < mWords.size()) {
    			return mWords.get(position);
    		}
    		return null;
    	}

    	public long getItemId(int position) {
    		return position;
    	}

    	public View getView(int position, View convertView, ViewGroup parent) {
    		TwoLineListItem view;

    		// Recycled rows are assumed to be TwoLineListItem, since createView is the only
    		// producer of rows for this adapter.
    		if (convertView != null) {
    			view = (TwoLineListItem)convertView;
    		} else {
    			view = createView(parent);
    		}

    		bindView(view, mWords.get(position));

    		return view;
    	}

    	private TwoLineListItem createView(ViewGroup parent){
    		TwoLineListItem view = (TwoLineListItem)mInflater.inflate(
    				android.R.layout.simple_list_item_2, parent, false);
    		// Single line with an end ellipsis keeps long words and dictionary names from growing
    		// the row height.
    		view.getText1().setSingleLine();
    		view.getText1().setEllipsize(TextUtils.TruncateAt.END);
    		view.getText2().setSingleLine();
    		view.getText2().setEllipsize(TextUtils.TruncateAt.END);
    		return view;
    	}

    	private void bindView(TwoLineListItem view, Dictionary.Word word) {
    		Html.ImageGetter imgGetter = new Html.ImageGetter() {
    		    @Override
    		    public Drawable getDrawable(String source) {
    		    	String s = source.replaceAll("file://", "");
    		    	Drawable d = Drawable.createFromPath(s);
    		    	
    		    	// When the image cannot be loaded the null is returned unchanged; otherwise
    		    	// its bounds are set to its intrinsic size so Html.fromHtml can place it.
    		    	if(d != null) {
    		    		d.setBounds(0,0,d.getIntrinsicWidth(),d.getIntrinsicHeight());
    		    	}
    		        return d;
    		    }
    		};
        	Spanned sp = Html.fromHtml(word.word, imgGetter, null);
    		view.getText1().setText(sp);
    		view.getText2().setText(word.dictionaryName);
    	}

    	@Override
    	public void onItemClick(AdapterView<?> parent, View v,
    							int position, long id) {
    		Intent intent = new Intent();
    		int dictionary = -1;
    		Dictionary.Word word = mWords.get(position); 
    		
    		try {
    			// Finds the number of the dictionary that the saved word belongs to; it stays -1
    			// if none is found or the hash algorithm is unavailable.
    			dictionary = Bookmark.getDictionaryNumber(word);
    		} catch (NoSuchAlgorithmException e) {
    			e.printStackTrace();
    		}

    		// An unresolved dictionary makes the tap do nothing.
    		if(dictionary == -1) {
    			return;
    		}
    		// In dual-pane mode the address is returned to the caller to show in its own pane;
    		// otherwise the definition is read here and shown in a new WordActivity.
    		if(EBPocket.mDualPane) {
	    	    intent.putExtra(INTENT_BMDICTNO, dictionary); 
	    	    intent.putExtra(INTENT_BMPAGE, word.page); 
	    	    intent.putExtra(INTENT_BMOFFS, word.offs); 
	    	    intent.putExtra(INTENT_BMWORD, word.word); 
	    	    intent.putExtra(INTENT_MODE, MODE_BOOKMARK);
				
				BookmarkActivity.this.setResult(RESULT_OK, intent);
				BookmarkActivity.this.finish();
	        } else {
	        	Dictionary mDict = Dictionary.getInstance();
				// Must come before getTextByAddr, which reads page and offset from the selected
				// dictionary.
				mDict.selectDictionary(dictionary);
				String definition = mDict.getTextByAddr(word.page, word.offs);

				Intent newIntent = new Intent();
				newIntent.setClass(BookmarkActivity.this, WordActivity.class);
				newIntent.putExtra("word", word.word);
				newIntent.putExtra("definition",definition);
				newIntent.putExtra("dictionaryName",mDict.getDictionaryName(dictionary));
				newIntent.putExtra("dictionaryNumber",dictionary);
				newIntent.putExtra("page", word.page);
				newIntent.putExtra("offs", word.offs);
				newIntent.putExtra("graph_menu", 0);
                newIntent.putExtra(INTENT_THEME, m_theme);
                newIntent.putExtra(INTENT_CUSTOM_FONT, m_customFont);
	    		startActivity(newIntent);
	        }
    	}
    }
}
