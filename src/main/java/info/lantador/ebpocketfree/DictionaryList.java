/*
 * Shows a pick list of dictionaries and hands the choice back to the activity that started it. Row
 * 0 is a "search all dictionaries" entry and row n stands for dictionary n-1 of the shared
 * Dictionary instance, so every conversion between rows and dictionary numbers shifts by one. The
 * launching intent's extras decide which row starts checked, and a tap returns both values through
 * setResult and closes the screen. The options menu, the edit button and the long-press menu open
 * GroupEditor or DictionaryInfo, and a successful group edit rebuilds the rows from the
 * dictionary.
 */
package info.lantador.ebpocketfree;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

public class DictionaryList extends ListActivity implements View.OnClickListener {

	// intent parameter
	public static final String INTENT_SEARCH_ALL_DICT = "SEARCHALLDICT";
	/**
	 * This key and INTENT_SEARCH_ALL_DICT are read from the launching intent in onCreate and
	 * written into the result intent on a tap, so the caller sends and receives under the same
	 * keys.
	 */
	public static final String INTENT_DICTNO = "DICTNO";

	/**
	 * Request codes for startActivityForResult; onActivityResult acts only on REQCODE_GROUP_EDIT,
	 * so a result from the info screen changes nothing here.
	 */
	public static final int REQCODE_GROUP_EDIT=0;
	public static final int REQCODE_DICT_INFO=1;
	
	/**
	 * Singleton shared with DictionaryProvider, which also calls Dictionary.getInstance(); its
	 * dictionary count and names fill the rows.
	 */
	Dictionary mDictionary;

	ListView mListView;
	ArrayAdapter<String> mAdapter;
	/**
	 * True when the caller's current choice is all dictionaries; row 0 then starts checked
	 * whatever m_dictNumber holds.
	 */
	public boolean m_SearchAllDict;
	/**
	 * Zero-based dictionary index from the intent, 0 when absent; the options-menu edit passes it
	 * to GroupEditor unchanged.
	 */
	private int m_dictNumber;

	private static final int MENUID_EDIT = 1;
	/**
	 * Context ids start at 1000 so none equals MENUID_EDIT, which onMenuItemSelected matches by id
	 * alone without looking at the feature id.
	 */
	private static final int CONTEXT_MENUID_DELETE = 1000;
	private static final int CONTEXT_MENUID_EDIT = 1001;
	private static final int CONTEXT_MENUID_COPYRIGHT = 1002;
	private static final int CONTEXT_MENUID_DICTINFO = 1003;
	private static final int CONTEXT_MENUID_CANCEL = 1004;
	private Button mEditButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dictionary_list);
		
		Bundle bundle = getIntent().getExtras();
		// getExtras returns null when the intent carries no extras; the screen then starts on
		// dictionary 0 with search-all off, which checks row 1.
		if (bundle!=null){ 
			m_dictNumber = bundle.getInt(INTENT_DICTNO, 0);
			m_SearchAllDict = bundle.getBoolean(INTENT_SEARCH_ALL_DICT);
		} else {
			m_dictNumber = 0;
			m_SearchAllDict = false;
		}
		// Starts empty and is filled only through addStringData, so the adapter's order is the row
		// numbering every handler relies on.
		mAdapter = new ArrayAdapter<String>(getApplicationContext(),
												R.layout.list_row, new ArrayList<String>());
		setListAdapter(mAdapter);

		mDictionary = Dictionary.getInstance();

		// Row 0 has to be added first: every handler treats position 0 as search-all and position
		// n as dictionary n-1.
		addStringData(getString(R.string.pref_searchAllDict));
		int count = mDictionary.getDictionaryCount();
		for (int i = 0; i < count; i++) {
			addStringData(mDictionary.getDictionaryName(i));
		}

		mListView = getListView();
		// Long-pressing a row then calls onCreateContextMenu with that row's position in the menu
		// info.
		registerForContextMenu(mListView);
		mListView.setItemsCanFocus(true);
		// Single-choice mode keeps exactly one row checked, which onClick later reads with
		// getCheckedItemPosition.
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Row to check: 0 for search-all, otherwise the dictionary index plus one, so dictionary 2
		// is row 3.
		int iSelect = 0;
		if (!m_SearchAllDict) {
			iSelect = m_dictNumber + 1;
		}
			
		mListView.setItemChecked(iSelect, true);
		mListView.setSelection(iSelect);
		
		// The stored group file name is turned into a display alias; when it matches none of the
		// generated group file names getGrpName gives null and the activity keeps its default
		// title.
		String grpName =  Settings.getGrpName(DictionaryList.this);
		grpName = getGrpName(grpName);
		if(grpName != null) setTitle(grpName);
		
		mEditButton =(Button)findViewById(R.id.editButton);
		mEditButton.setOnClickListener(this);

	}

	private void addStringData(String item) {
		mAdapter.add(item);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent intent = new Intent();
		// Inverse of the mapping in onCreate: row 0 gives search-all true with dictionary -1, row
		// 3 gives search-all false with dictionary 2.
		intent.putExtra(INTENT_SEARCH_ALL_DICT, position == 0);
		intent.putExtra(INTENT_DICTNO, position - 1);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Adds the single group-edit item; its selection is handled in onMenuItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Edit
		menu.add(Menu.NONE, MENUID_EDIT, Menu.NONE,
				 R.string.ctxt_groupedit);
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		String s = mAdapter.getItem(info.position);
		menu.setHeaderTitle(s);

		if( info.position > 0 ) {
			{
				MenuItem item = menu.add(0, CONTEXT_MENUID_COPYRIGHT, 0,R.string.ctxt_copyright);
				if( mDictionary.getCopyright(info.position - 1) == null )
					item.setEnabled(false);
			}
				
			{
				menu.add(0, CONTEXT_MENUID_EDIT, 0, R.string.ctxt_groupedit);
				menu.add(0, CONTEXT_MENUID_DICTINFO, 0, R.string.ctxt_editinfo);
			}
		}
		
		menu.add(0, CONTEXT_MENUID_CANCEL, 0, R.string.cancel);
	}

	/**
	 * The group editor opens on the dictionary passed in the launching intent, not on the
	 * currently checked row as the edit button does.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);

		switch (item.getItemId()) {
		case MENUID_EDIT:
			Intent intent = new Intent();
			intent.setClass( this, GroupEditor.class );
			intent.putExtra( "POSITION", m_dictNumber );
			startActivityForResult( intent, REQCODE_GROUP_EDIT );
                
            return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		switch (item.getItemId()) {
		case CONTEXT_MENUID_DELETE:
			break;
		case CONTEXT_MENUID_EDIT:
			{
				Intent intent = new Intent();
				intent.setClass( this, GroupEditor.class );
				intent.putExtra( "POSITION", info.position - 1 );
				startActivityForResult( intent, REQCODE_GROUP_EDIT );
			}
			return true;
		case CONTEXT_MENUID_COPYRIGHT:
			showCopyright( info.position - 1 );
			return true;
			
		case CONTEXT_MENUID_DICTINFO:
			{
				Intent intent = new Intent();
				intent.setClass( this, DictionaryInfo.class );
				intent.putExtra( "POSITION", info.position - 1 );
				startActivityForResult( intent, REQCODE_DICT_INFO );
			}
			return true;
			
		case CONTEXT_MENUID_CANCEL:
			return true;
		}
		return super.onContextItemSelected(item);
	}

	private void showCopyright(int position) {
		if( position < 0 ) return;
		String s = mDictionary.getCopyright(position);
		if( s != null ) {
			WebView contentView = new WebView(this);
			// A plain WebViewClient keeps link navigation inside this view instead of handing it
			// to another app.
			contentView.setWebViewClient(new WebViewClient());
			
			StringBuffer body = new StringBuffer();
			
			body.append("<html><head>\n");
			body.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n");
			// 横固定
			body.append("<meta name=\"viewport\" content=\"width=320\">\n");
			body.append("<title>help</title>\n");
			body.append("</head><body>\n");
			
			if(s != null)
				body.append( s );
			body.append("</body></html>");				

			// With null base and history URLs the page is rendered from the string alone, decoded
			// as UTF-8 to match the meta tag.
			contentView.loadDataWithBaseURL (null,body.toString(),"text/html","utf-8",null);

	        new AlertDialog.Builder(this)
	            .setTitle(R.string.ctxt_copyright).setView(contentView)
					.setNeutralButton("YES", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_OK from GroupEditor rebuilds the rows, since the edit may change which
        // dictionaries the group holds; the rebuild repeats onCreate's order with search-all
        // first.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQCODE_GROUP_EDIT:
					mAdapter.clear();
					addStringData(getString(R.string.pref_searchAllDict));
					int count = mDictionary.getDictionaryCount();
					for (int i = 0; i < count; i++) {
						addStringData(mDictionary.getDictionaryName(i));
					}
					// Tells the list the data changed and redraws the visible rows so the new
					// names show.
					mAdapter.notifyDataSetChanged();
					mListView.invalidateViews();
				break;
            }
        }
    }

    /**
     * Opens GroupEditor on the checked row's dictionary: row 3 gives 2, row 0 (search-all) gives
     * -1, and no checked row (-1) stays -1.
     */
    public void onClick(View v) {
		switch( v.getId() ) {
			case R.id.editButton:
				int select = mListView.getCheckedItemPosition();
				if( select > -1 )
					select -= 1;
				Intent intent = new Intent();
				intent.setClass( this, GroupEditor.class );
				intent.putExtra( "POSITION", select );
				startActivityForResult( intent, REQCODE_GROUP_EDIT );
	       		break;
		}
	}

	/**
	 * Maps a group file name to its display name. Index 0 is "EBPOCKET.GRP" and index i is
	 * "EBPOCKET#<i+1>.GRP", so three groups give EBPOCKET.GRP, EBPOCKET#2.GRP and EBPOCKET#3.GRP.
	 * A non-empty alias at the same index in the tab-separated settings string wins, otherwise
	 * "Group#<i+1>" is used; unknown names give null.
	 */
	private String getGrpName( String name )
	{
		ArrayList<String> names = new ArrayList<String>();
		int maxgroups = Settings.getMaxGroups(this);
		for( int i = 0; i < maxgroups; i++ ) {
			String s = i == 0 ? "EBPOCKET.GRP" : String.format( "EBPOCKET#%d.GRP", i + 1 );
			names.add( s );
		}
		
		String alias = Settings.getGrpNamesArray(this);
		// String.split drops trailing empty strings, so the array can be shorter than the group
		// count, e.g. "Work\t\t" gives one element; the bounds check below covers that.
		String[] list = alias.split( "\t" );

		for( int i = 0; i < names.size(); i++ ) {
			String s = names.get( i );
			// Exact, case-sensitive match against the generated file name.
			if( s.compareTo( name ) == 0 ) {
				if( i < list.length && list[i].length() > 0 )
					name = list[i];
				else
					name = String.format( "Group#%d", i + 1 );
				return name;
			}
		}
		return null;
	}
	

}
