/*
 * Lets the user choose which web dictionaries are in use and open one for editing. The rows are
 * the entry titles in the same order as the WebDictionary singleton, so a row position doubles as
 * the entry index in every handler here. Checkboxes start from each entry's use flag; OK copies
 * the checked state back and saves. A long press offers edit, which starts WebDictionaryInfo for
 * that position and reloads the titles when it returns RESULT_OK.
 */
package info.lantador.ebpocketfree;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

public class WebDictionaryList extends ListActivity implements View.OnClickListener {

    private ListView mListView;
	private ArrayAdapter<String> mAdapter;
	private WebDictionary mWebDictionary;
	
	private Button mOkButton;
	private Button mCancelButton;

	private static final int CONTEXT_MENUID_DELETE = 1000;
	private static final int CONTEXT_MENUID_EDIT = 1001;
	private static final int CONTEXT_MENUID_CANCEL = 1002;
	private static final int REQCODE_WEB_EDIT = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_dictionary_list);

		// Starts empty; the rows are added from the dictionary just after.
		mAdapter = new ArrayAdapter<String>(
				getApplicationContext(),
				R.layout.checked_list_row,
				new ArrayList<String>());
		
        setListAdapter(mAdapter);
        
        mWebDictionary = WebDictionary.getInstance();
		int max = mWebDictionary.size();
		for (int i = 0; i < max; i++) {
			addStringData(mWebDictionary.get(i).title);
		}

		mListView = getListView();
        registerForContextMenu(mListView);		
        mListView.setItemsCanFocus(true);
		// Multiple choice mode is what makes getCheckedItemPositions in onClick report a checkbox
		// state per row.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		for (int i = 0; i < max; i++) {
			if (mWebDictionary.get(i).use) {
				mListView.setItemChecked(i, true);
			}
		}

		mOkButton = (Button) findViewById(R.id.okButton);
		mCancelButton = (Button) findViewById(R.id.cancelButton);
        
        mOkButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
    }
	
	public void onClick(View v) {
		if (v.getId() == R.id.okButton) {
			// Positions the list never recorded are absent from the array, and get() returns false
			// for them, so those rows switch their entry's use flag off.
			SparseBooleanArray checked = mListView.getCheckedItemPositions();
			int max = mWebDictionary.size();
			for (int i = 0; i < max; i++) {
				mWebDictionary.setUse(i, checked.get(i));
			}
			// Saving happens only on OK; cancel skips this call and the loop above, so the use
			// flags stay as they were.
			mWebDictionary.save(this);
		    Intent data = new Intent();
		    setResult(RESULT_OK, data);
		}
		finish();
	}

	private void addStringData(String data) {
		mAdapter.add(data);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The header shows the title of the long-pressed row.
		menu.setHeaderTitle(mAdapter.getItem(info.position));
		menu.add(0, CONTEXT_MENUID_EDIT, 0, R.string.ctxt_edit);
		menu.add(0, CONTEXT_MENUID_CANCEL, 0, R.string.cancel);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

	    switch (item.getItemId()) {
	    case CONTEXT_MENUID_EDIT:
	    	Intent i = new Intent();
	    	i.setClass(this, WebDictionaryInfo.class);
	    	// The row position is the entry index that WebDictionaryInfo reads back.
	    	i.putExtra(WebDictionaryInfo.INTENT_POSITION, info.position);
	    	startActivityForResult(i, REQCODE_WEB_EDIT);
	    	break;
	    case CONTEXT_MENUID_CANCEL:
	    	// The menu just closes; returning true marks the item as handled.
	    	break;
	    default:
	        return super.onContextItemSelected(item);
	    }
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQCODE_WEB_EDIT && resultCode == RESULT_OK) {
			// All titles are rebuilt rather than one row, since the edited entry's title may have
			// changed; the list view's checked positions are left untouched.
			mAdapter.clear();
			
			int max = mWebDictionary.size();
			for (int i = 0; i < max; i++) {
				addStringData(mWebDictionary.get(i).title);
			}
			mAdapter.notifyDataSetChanged();
			mListView.invalidateViews();
		}
	}
}
